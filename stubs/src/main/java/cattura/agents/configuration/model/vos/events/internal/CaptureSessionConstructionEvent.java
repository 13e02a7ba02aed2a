// Stand-in for the capture agent's event: a capture session's graph is being built.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.GraphBuilder;

import lombok.Value;

@Value
public class CaptureSessionConstructionEvent {
    private CaptureRequest _request;
    private GraphBuilder.Graph _graph;
}
