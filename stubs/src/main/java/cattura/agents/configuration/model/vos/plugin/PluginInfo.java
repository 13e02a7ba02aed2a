// Stand-in for what the capture agent tells a plug-in about itself.
package cattura.agents.configuration.model.vos.plugin;

import java.util.logging.Logger;

import lombok.Value;

@Value
public class PluginInfo {
    private Logger _logger;
}
