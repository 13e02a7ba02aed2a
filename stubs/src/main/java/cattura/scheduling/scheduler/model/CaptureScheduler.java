// Stand-in for the capture agent's scheduler: it holds the event source it takes events from.
package cattura.scheduling.scheduler.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CaptureScheduler {
    private ExternalEventSource _eventSource;
}
