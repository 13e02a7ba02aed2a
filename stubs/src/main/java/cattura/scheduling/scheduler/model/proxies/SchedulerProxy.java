// Stand-in for the capture agent's scheduler proxy.
package cattura.scheduling.scheduler.model.proxies;

import cattura.scheduling.scheduler.model.CaptureScheduler;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SchedulerProxy {
    public static final String NAME = "SchedulerProxy";

    private final CaptureScheduler _scheduler;
}
