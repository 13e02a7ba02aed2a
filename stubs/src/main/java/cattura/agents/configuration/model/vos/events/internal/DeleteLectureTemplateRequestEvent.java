// Stand-in for the capture agent's event: a template is about to be deleted, unless a
// subscriber vetoes it.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DeleteLectureTemplateRequestEvent {
    private final TemplateGraph _template;
    private String _vetoReason;

    public void veto(String reason) {
        _vetoReason = reason;
    }
}
