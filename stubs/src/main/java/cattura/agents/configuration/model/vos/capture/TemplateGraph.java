// Stand-in for the capture agent's capture template.
package cattura.agents.configuration.model.vos.capture;

import com.cattura.agents.bridge.model.GraphBuilder;

import lombok.Value;

@Value
public class TemplateGraph {
    private String _ID;
    private String _title;
    private GraphBuilder.Graph _graph;
}
