/*
 * Wraps a Kaltura scheduler status change in an internal event marked for the user interface,
 * carrying the status in both the message text and the event data.
 */
package cattura.scheduling.kaltura;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.ImmutableMap;

/**
 * An event about the status changes within the scheduler.
 */
@Internal(userInterfaceEvent = true)
public class KalturaSchedulerStatusEvent extends Event {
    private final KalturaEventSource.Status _status;

    /**
     * Public constructor.
     */
    public KalturaSchedulerStatusEvent(KalturaEventSource.Status status) {
        super(EventType.OTHER_INTERNAL, "Kaltura scheduler status updated: " + status);

        _status = status;

        // The data map holds only the status under the key "status"; ImmutableMap.of rejects a
        // null value.
        setData(ImmutableMap.of("status", _status));
    }
}
