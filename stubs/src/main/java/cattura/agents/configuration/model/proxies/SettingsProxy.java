// Stand-in for the capture agent's settings proxy, registered as "SettingsProxy".
package cattura.agents.configuration.model.proxies;

import cattura.utils.settings.Settings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SettingsProxy {
    private final Settings _userSettings;
}
