// Stand-in for the capture agent's scheduler: an event that comes from another calendar system.
package cattura.scheduling.scheduler.model.vos;

import cattura.scheduler.model.abstracts.Event;

public abstract class ExternalEvent extends Event {
    public abstract String getSourceID();

    public abstract String getSourceName();
}
