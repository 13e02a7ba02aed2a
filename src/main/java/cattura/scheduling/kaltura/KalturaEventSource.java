/*
 * Pulls scheduled capture events from Kaltura for this unit and turns them into capture tasks with
 * Kaltura publishing overrides. configure reads the settings and starts a daemon timer. The timer
 * first builds a KalturaEventGenerator from the publishing node of the selected capture template
 * and calls pushToKaltura on it, then runs refreshAll on a fixed delay. refreshAll collects the
 * generator's events, hands them to notifySubscribers and records a Status. The cached generator
 * and the latest Status are shared between the timer thread and callers, and every change or
 * failure is reported to the registered onStatusUpdate and onException callbacks. close cancels
 * the timer.
 */
package cattura.scheduling.kaltura;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.kaltura.KalturaClient;
import cattura.kaltura.vos.MediaEntry;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.kaltura.vos.ScheduleEvent;
import cattura.scheduling.kaltura.vos.ScheduleResource;
import cattura.scheduling.scheduler.model.ExternalEventSource;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.utils.data_structures.Either;
import cattura.utils.data_structures.Tuple;
import cattura.utils.os.OSSystemState;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import lombok.Data;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KalturaEventSource extends ExternalEventSource implements AutoCloseable {
    public static final String SOURCE = KalturaSchedulerPlugin.NAME;

    private static final String DEFAULT_SYSTEM_NAME_PATTERN = "capturecast:%s";

    /**
     * The splitter trims each piece, so a tag string like "math , live" yields "math" and "live".
     */
    private static final Splitter TAG_SPLITTER = Splitter.on(',').trimResults();
    private static final String TEMPLATE_ENTRY_NOT_FOUND = "Kaltura template entry [%s] not found. This often means the entry was deleted in the KMC.";

    private KalturaEventGenerator _eventGenerator; // Cache lookups
    private static final Duration DEFAULT_POLL_PERIOD = Duration.of(5, ChronoUnit.MINUTES);
    private static final boolean DEFAULT_USE_PREFIX = false;

    /**
     * These are the keys read from the configuration map passed to configure.
     */
    private static final class SettingNames {
        public static final String TEMPLATE = "template";
        public static final String POLL_PERIOD_SEC = "poll-period-sec";
        public static final String USE_PREFIX = "use-prefix";
    }

    /**
     * Events flow only from Kaltura into the scheduler, never back.
     */
    public boolean canWriteEvents() {
        return false;
    }

    /**
     * Lombok builds the constructor from the final fields that have no initializer, in declaration
     * order: success, enabled, message, registered, resourceName. _timestamp is set when the
     * object is created.
     */
    @Data
    public static class Status {
        private final boolean _success;
        private final boolean _enabled;
        private final String _message;
        private final long _timestamp = System.currentTimeMillis();
        private final boolean _registered;
        private final String _resourceName;

        /**
         * A status is marked registered exactly when a resource is passed.
         */
        public static final Status fromException(Exception exception, ScheduleResource resource) {
            return new Status(false, true, exception.getLocalizedMessage(), resource != null, resource != null ? resource.getName() : null);
        }

        /**
         * Resource must be non-null, since its name is read.
         */
        public static final Status fromSuccessfulRefresh(List<Event> events, ScheduleResource resource ) {
            return new Status(true, true, "Successfully pulled " + events.size() + " events", true, resource.getName());
        }

        public static final Status unknown() {
            return new Status(false, true, "Unknown", false, null);
        }

        public static final Status disabled() {
            return new Status(false, false, "Disabled", false, null);
        }
    }

    private final Logger _logger;
    /**
     * Copy-on-write sets let the timer thread iterate while other threads register callbacks.
     * Adding the same callback twice has no effect.
     */
    private Set<Consumer<Throwable>> _onExceptionCallbacks = new CopyOnWriteArraySet<>();
    private Set<Consumer<Status>> _onStatusUpdate = new CopyOnWriteArraySet<>();
    private Status _status = Status.unknown();
    private Duration _refreshInterval = DEFAULT_POLL_PERIOD;
    private Timer _refreshTimer;

    private final KalturaSchedulerPlugin _schedulerPlugin;
    private final MediaProcessingModule.Plugin _publishingPlugin;
    private final CaptureTemplateProxy _templateProxy;
    private final String _systemNamePattern;
    private String _unitName;

    private String _captureTemplateId;
    private boolean _usePrefix = false;

    public KalturaEventSource(Logger logger,
                              KalturaSchedulerPlugin plugin,
                              MediaProcessingModule.Plugin publishingPlugin,
                              CaptureTemplateProxy templateProxy,
                              EnvironmentProxy environmentProxy,
                              String unitName,
                              String systemNamePattern) {
        super(environmentProxy);
        _schedulerPlugin = plugin;
        _publishingPlugin = publishingPlugin;
        _logger = logger;
        _templateProxy = templateProxy;
        _unitName = unitName;
        _systemNamePattern = MoreObjects.firstNonNull(systemNamePattern, DEFAULT_SYSTEM_NAME_PATTERN);
    }

    @Override
    public String getSourceName() {
        return SOURCE;
    }

    /**
     * If no template id is given, this returns false and no polling starts. A bad poll period or
     * use-prefix value is reported through the status and the exception callbacks, but polling
     * still starts and the method still returns true. In that case, any setting not yet assigned
     * keeps its earlier value.
     */
    public boolean configure(Map<String, Object> configuration) {
        try {
            _captureTemplateId = (String) configuration.get(SettingNames.TEMPLATE);
            if (_captureTemplateId == null) {
                return false;
            }
            // A poll-period-sec of 120 gives a 120-second interval. A missing or non-integer
            // string falls back to five minutes.
            _refreshInterval = tryParseNumber(configuration.get(SettingNames.POLL_PERIOD_SEC))
                    .map(parsedSeconds -> Duration.of(parsedSeconds, ChronoUnit.SECONDS))
                    .orElse(DEFAULT_POLL_PERIOD);
            // A non-Boolean use-prefix value throws ClassCastException here, which the catch below
            // reports.
            _usePrefix = (Boolean)configuration.getOrDefault(SettingNames.USE_PREFIX, DEFAULT_USE_PREFIX);
        } catch(Exception exception) {
            updateStatus(Status.fromException(exception, getRegisteredScheduleResource().orElse(null)));
            _onExceptionCallbacks.forEach(callback -> callback.accept(exception));
        }

        // The timer period must be positive, so a poll period of zero or less makes Timer.schedule
        // throw IllegalArgumentException out of this method.
        startPollThread();
        return true;
    }

    public KalturaEventSource onStatusUpdate(Consumer<Status> callback) {
        _onStatusUpdate.add(callback);
        return this;
    }

    public KalturaEventSource onException(Consumer<Throwable> callback) {
        _onExceptionCallbacks.add(callback);
        return this;
    }

    /**
     * Order is significant. And so is side-effect ordering! Do no reorder the collections in this
     * method.
     */
    public synchronized List<Event> refreshAll() {
        // A missing generator is built on demand. updateKalturaEventGenerator itself calls back
        // into refreshAll. Both methods synchronize on this instance, so the reentrant lock lets
        // that nested call proceed on the same thread.
        try {
            KalturaEventGenerator eventGenerator = getEventGenerator()
                    .orElseGet(() -> updateKalturaEventGenerator().getOrRethrow().first());
            ScheduleResource resource = getRegisteredScheduleResource()
                    .orElseGet(() -> {
                        _logger.log(Level.INFO, "Failed to find registered Kaltura Schedule Resource, recreating");
                        return updateKalturaEventGenerator().getOrRethrow().second();
                    });

            List<Event> retval = new ArrayList<>();

            retval.addAll(eventGenerator.get());
            // Subscribers see the events before the status reports the refresh as successful.
            notifySubscribers(retval);

            updateStatus(Status.fromSuccessfulRefresh(retval, resource));
            return Collections.unmodifiableList(retval);
        } catch (Exception exception) {
            // The status is updated before the exception is rethrown to the caller, or to the
            // timer task that invokes this method.
            updateStatus(Status.fromException(exception, getRegisteredScheduleResource().orElse(null)));
            throw exception;
        }
    }

    /**
     * Returns null when no template is configured. The event must be a KalturaEvent, or the cast
     * below throws.
     */
    public CaptureTask createTaskForEvent(Event event) {
        if (Strings.isNullOrEmpty(_captureTemplateId)) {
            return null;
        }

        CaptureRequest request = new CaptureRequest();
        request.setTemplateID(_captureTemplateId);
        KalturaEvent kalturaEventWrapper = (KalturaEvent)event;
        ScheduleEvent kalturaEvent = kalturaEventWrapper.getKalturaEvent();

        String kalturaTags = kalturaEvent.getTags();
        // Tags are split on commas and trimmed: "math, live" gives "math" and "live".
        if (!Strings.isNullOrEmpty(kalturaTags)) {
            request.setTags(TAG_SPLITTER.splitToList(kalturaTags));
        }

        // Null the mediapackage ID on our end.
        CaptureTask task = new CaptureTask(event.getID(), request);
        task.setMediaPackageID(null);

        // Set the distribution requirements
        Map<String, Object> publishingConfig = Maps.newLinkedHashMap();
        if (kalturaEvent.getOrganizer() != null) {
            publishingConfig.put("ownerID", kalturaEvent.getOrganizer());
        }
        if (kalturaEvent.getCategoryIds() != null) {
            publishingConfig.put("categories", kalturaEvent.getCategoryIds());
        }
        if (kalturaEvent.getTemplateEntryId() != null) {
            publishingConfig.put("templateEntryID", kalturaEvent.getTemplateEntryId());
        }
        task.setPublishingOverrides(ImmutableMap.of("kaltura", publishingConfig));

        // A missing template entry does not stop the task from being created. The task carries the
        // error message instead.
        if (kalturaEventWrapper.getTemplateEntry() == null) {
            task.setErrorMessage(String.format(TEMPLATE_ENTRY_NOT_FOUND, kalturaEvent.getTemplateEntryId()));
        }
        return task;
    }

    public Either<MediaEntry> getTemplateEntryForEvent(Event event) {
        // Events from other sources, or with no template entry id, yield an empty result instead
        // of a cast failure or a lookup of a null id.
        if (!(event instanceof KalturaEvent) || ((KalturaEvent) event).getKalturaEvent().getTemplateEntryId() == null) {
            return Either.make(null);
        }

        KalturaEvent kalturaEventWrapper = (KalturaEvent)event;
        return Either.fromOptional(getEventGenerator())
                .map(eventGenerator -> {
                    // A session is started before each lookup, so the media "get" call runs
                    // against the cached generator's client. getOrRethrow turns a failed call into
                    // a thrown exception inside the mapping.
                    eventGenerator.startSession();
                    KalturaClient wrapper = eventGenerator.getWrapper();

                    return wrapper.execute("media", "get", ImmutableMap.of(
                            "entryId", kalturaEventWrapper.getKalturaEvent().getTemplateEntryId()
                    ), MediaEntry.class).getOrRethrow();
                });
    }

    public Status getStatus() {
        return _status;
    }

    @Override
    public void close() {
        // The timer is created only by startPollThread, so it stays null if configure never
        // reached polling.
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
    }

    public void setUnitName(String unitName) {
        // The resource name depends on the unit name, so the generator is rebuilt right away on
        // the caller's thread, one rebuild or refresh at a time.
        _unitName = unitName;
        updateKalturaEventGenerator();
    }

    /**
     * Any earlier timer is cancelled first, so calling configure again leaves only one set of
     * tasks running. The timer thread is a daemon, so it does not keep the JVM alive.
     */
    private void startPollThread() {
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = new Timer("KalturaScheduleRefreshTimer", true);
        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This one-shot task builds and registers the generator. Its failures are already
                // caught and reported inside updateKalturaEventGenerator.
                updateKalturaEventGenerator();
            }
        }, 0);
        // This task runs with a fixed delay between runs, for example 300000 ms for the default
        // five minutes. The catch matters because an uncaught exception in a TimerTask ends the
        // Timer thread and cancels all later runs.
        _refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    refreshAll();
                } catch(Exception exception) {
                    _onExceptionCallbacks.forEach(callback -> callback.accept(exception));
                }
            }
        }, 0, _refreshInterval.toMillis());
    }

    /**
     * Callbacks run on whichever thread reports the status, either the timer thread or the caller.
     */
    private Status updateStatus(Status status) {
        this._status = status;
        _onStatusUpdate.forEach(callback -> callback.accept(status));
        return status;
    }

    private synchronized Either<Tuple.TwoTuple<KalturaEventGenerator, ScheduleResource>> updateKalturaEventGenerator() {
        try {
            TemplateGraph template = getSelectedTemplate()
                    .orElseThrow(() -> new IllegalArgumentException("No such template: " + _captureTemplateId));
            KalturaEventGenerator eventGenerator = createKalturaEventGeneratorFromTemplate(template)
                    .orElseThrow(() -> new IllegalArgumentException("Not a valid Kaltura template"));

            // The field is replaced only after pushToKaltura returns. If the push throws, the
            // previous generator stays cached.
            eventGenerator.pushToKaltura();

            _eventGenerator = eventGenerator;

            ScheduleResource registeredScheduleResource = getRegisteredScheduleResource()
                    .orElse(null);
            // No registered resource means no schedule to pull yet; the result says so, for
            // refreshAll to report, instead of being empty.
            if (registeredScheduleResource == null) {
                return Either.make(new IllegalStateException("Kaltura Schedule Resource is not registered"));
            }

            // refreshAll notifies the subscribers and updates the status.
            refreshAll();

            // If refreshAll throws, the catch below reports the exception again and returns it as
            // the result instead.
            return Either.make(Tuple.TwoTuple.make(eventGenerator, registeredScheduleResource));

        } catch(Exception exception) {
            // Exception callbacks fire before the status changes. The resource lookup here reads
            // whatever generator is cached at that moment.
            _onExceptionCallbacks.forEach(callback -> callback.accept(exception));
            updateStatus(Status.fromException(exception, getRegisteredScheduleResource().orElse(null)));
            return Either.make(exception);
        }
    }

    /**
     * Uses the first graph node whose plugin id belongs to the publishing plugin. The result is
     * empty when no such node exists or its Kaltura configuration cannot be parsed. Each generator
     * gets a fresh ScheduleResource built from the current unit name and prefix setting.
     */
    private Optional<KalturaEventGenerator> createKalturaEventGeneratorFromTemplate(TemplateGraph template) {
        return template.getGraph()
                .findNode(node -> _publishingPlugin.getNames().contains(node.pluginID()))
                .flatMap(_schedulerPlugin::parseKalturaConfigFromGraphNode)
                .map(config -> new KalturaEventGenerator(
                        _logger,
                        createScheduleResource(),
                        config));
    }

    /**
     * With the default pattern and a machine named room-101, the system name is
     * "capturecast:room-101". With the prefix enabled, a unit named Lab 2 gets the name
     * "CaptureCast: Lab 2".
     */
    private ScheduleResource createScheduleResource() {
        String machineName = OSSystemState.getMachineName();
        ScheduleResource resource = new ScheduleResource();
        resource.setSystemName(String.format(_systemNamePattern, machineName));
        resource.setName(_usePrefix ? "CaptureCast: " + _unitName : _unitName);
        return resource;
    }

    /**
     * A failure while asking the generator for its resource is reported to the exception callbacks
     * and treated as not registered.
     */
    private Optional<ScheduleResource> getRegisteredScheduleResource() {
        try {
            return getEventGenerator()
                    .flatMap(KalturaEventGenerator::getScheduleResource);
        } catch(Exception exception) {
            _onExceptionCallbacks.forEach(callback -> callback.accept(exception));
            return Optional.empty();
        }
    }

    private Optional<KalturaEventGenerator> getEventGenerator() {
        return Optional.ofNullable(_eventGenerator);
    }

    private Optional<TemplateGraph> getSelectedTemplate() {
        return _templateProxy.getTemplate(_captureTemplateId);
    }

    /**
     * Numbers are truncated to long, so 90.7 becomes 90. Strings go through Ints.tryParse, which
     * does not trim, so "60" gives 60 while " 60" or "abc" gives empty. Any other type throws
     * IllegalArgumentException, which configure catches.
     */
    private static Optional<Long> tryParseNumber(Object arg) {
        if (arg == null) {
            return Optional.empty();
        }
        if (arg instanceof Number) {
            return Optional.of(((Number)arg).longValue());
        }
        else if (arg instanceof String) {
            return Optional.ofNullable(Ints.tryParse((String)arg))
                    .map(Integer::longValue);
        }
        else {
            throw new IllegalArgumentException("Cannot parse argument " + arg);
        }
    }

    /**
     * Returns null before configure has stored a template id, or when the configuration had none.
     */
    public String getCaptureTemplateId() {
        return _captureTemplateId;
    }
}
