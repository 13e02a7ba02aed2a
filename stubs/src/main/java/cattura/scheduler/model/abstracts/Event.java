// Stand-in for the capture agent's scheduler: a scheduled event.
package cattura.scheduler.model.abstracts;

import java.util.Date;

public abstract class Event {
    public abstract String getID();

    public abstract Date getStartTime();

    public abstract Date getStopTime();
}
