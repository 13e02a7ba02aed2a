// Stand-in for the capture agent's environment proxy; the plug-in only hands it on.
package cattura.agents.configuration.model.proxies;

public class EnvironmentProxy {
    public static final String NAME = "EnvironmentProxy";
}
