// Stand-in for the capture agent's template proxy: the capture templates by id.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;

import java.util.Arrays;
import java.util.Optional;

public class CaptureTemplateProxy {
    public static final String NAME = "CaptureTemplateProxy";

    private final TemplateGraph[] _templates;

    public CaptureTemplateProxy(TemplateGraph... templates) {
        _templates = templates;
    }

    public Optional<TemplateGraph> getTemplate(String id) {
        return Arrays.stream(_templates).filter(template -> template.getID().equals(id)).findFirst();
    }
}
