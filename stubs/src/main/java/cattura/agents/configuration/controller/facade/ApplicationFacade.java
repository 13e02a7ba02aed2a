// Stand-in for the capture agent's facade: proxies by name, and notifications to the host's
// controllers, which a host receives by overriding sendNotification.
package cattura.agents.configuration.controller.facade;

import com.google.common.collect.Maps;

import java.util.Map;

public class ApplicationFacade {
    private final Map<String, Object> _proxies = Maps.newConcurrentMap();

    public void registerProxy(String name, Object proxy) {
        _proxies.put(name, proxy);
    }

    public Object retrieveProxy(String name) {
        return _proxies.get(name);
    }

    public void sendNotification(String name, Object body) {
    }
}
