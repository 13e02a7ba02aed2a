// Stand-in for the capture agent's publishing proxy: the publishing module's plug-ins.
package cattura.agents.configuration.model.proxies.integration;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PublishingProxy {
    public static final String NAME = "PublishingProxy";

    private final MediaProcessingModule _publishingMediaProcessingModule;
}
