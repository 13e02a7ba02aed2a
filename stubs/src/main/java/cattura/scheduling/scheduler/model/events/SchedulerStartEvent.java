// Stand-in for the capture agent's scheduler: the event sent when the scheduler starts, through
// which a plug-in gives the scheduler its event source.
package cattura.scheduling.scheduler.model.events;

import cattura.scheduling.scheduler.model.CaptureScheduler;
import cattura.scheduling.scheduler.model.ExternalEventSource;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SchedulerStartEvent {
    private final CaptureScheduler _scheduler;

    public void registerEventSource(ExternalEventSource source) {
        _scheduler.setEventSource(source);
    }
}
