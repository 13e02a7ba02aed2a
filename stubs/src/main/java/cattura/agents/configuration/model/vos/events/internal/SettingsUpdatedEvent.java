// Stand-in for the capture agent's event: user settings changed.
package cattura.agents.configuration.model.vos.events.internal;

import java.util.Map;

import lombok.Value;

@Value
public class SettingsUpdatedEvent {
    private Map<String, Object> _settings;
}
