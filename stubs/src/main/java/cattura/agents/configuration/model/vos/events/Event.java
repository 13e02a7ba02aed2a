// Stand-in for the capture agent's event, as the host emits it to its user interface.
package cattura.agents.configuration.model.vos.events;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Event {
    private final EventType _type;
    private final String _message;
    @Setter
    private Map<String, Object> _data;

    public Event(EventType type, String message) {
        _type = type;
        _message = message;
    }
}
