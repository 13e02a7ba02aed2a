// Stand-in for the capture agent's media processing proxy: the capture module's plug-ins.
package cattura.agents.configuration.model.proxies.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MediaProcessingProxy {
    public static final String NAME = "MediaProcessingProxy";

    private final MediaProcessingModule _captureModule;
}
