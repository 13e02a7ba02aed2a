// Stand-in for the capture agent's scheduler: a source of events from another calendar system,
// which keeps the events it was last handed.
package cattura.scheduling.scheduler.model;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.scheduler.model.abstracts.Event;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public abstract class ExternalEventSource {
    private volatile List<Event> _events = ImmutableList.of();

    public ExternalEventSource(EnvironmentProxy environmentProxy) {
    }

    public abstract String getSourceName();

    protected void notifySubscribers(List<Event> events) {
        _events = ImmutableList.copyOf(events);
    }

    public List<Event> getEvents() {
        return _events;
    }

    public Optional<Event> getEvent(String id) {
        return _events.stream().filter(event -> event.getID().equals(id)).findFirst();
    }
}
