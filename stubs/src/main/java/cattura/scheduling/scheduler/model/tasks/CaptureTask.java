// Stand-in for the capture agent's scheduler: the capture to run for a scheduled event.
package cattura.scheduling.scheduler.model.tasks;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import java.util.Map;

import lombok.Data;

@Data
public class CaptureTask {
    private final String _id;
    private final CaptureRequest _request;
    private String _mediaPackageID;
    private Map<String, Object> _publishingOverrides;
    private String _errorMessage;
}
