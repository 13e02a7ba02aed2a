// Stand-in for the capture agent's incident report: a failure with the context it happened in.
package cattura.agents.configuration.model.vos;

public class IncidentReport extends Exception {
    public IncidentReport(String message, Exception cause) {
        super(message, cause);
    }
}
