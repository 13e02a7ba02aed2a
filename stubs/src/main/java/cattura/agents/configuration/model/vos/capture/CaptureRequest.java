// Stand-in for the capture agent's capture request.
package cattura.agents.configuration.model.vos.capture;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CaptureRequest {
    private String _templateID;
    private List<String> _tags;
    private final Map<String, Object> _metadata = Maps.newHashMap();

    public Object getMetadata(String key) {
        return _metadata.get(key);
    }
}
