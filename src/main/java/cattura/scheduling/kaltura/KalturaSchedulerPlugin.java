/*
 * Feeds a Kaltura-backed event source into the capture scheduler and, when a scheduled capture's
 * graph is being built, has a KalturaLiveStreamSessionBuilder attach streaming nodes to it.
 * onSchedulerStartEvent creates _eventSource only if the Kaltura publishing plugin is found, and
 * the handlers and services that use it check it for null first. _liveStreamBuilder is created
 * lazily on the first matching capture, once the capture module has scanned its plugins. Stream
 * configurations are kept in the injected data store under "streamConfigs:<id>" keys and are read
 * back in id order to feed the builder. The builder calls back into
 * parseKalturaConfigFromGraphNode to turn a publishing node's config into a session.
 */
package cattura.scheduling.kaltura;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.kaltura.KalturaSessionConfig;
import cattura.kaltura.vos.MediaEntry;
import cattura.scheduling.scheduler.model.CaptureScheduler;
import cattura.scheduling.scheduler.model.events.SchedulerStartEvent;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.utils.os.OSSystemState;
import cattura.utils.settings.Settings;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.google.common.base.Strings;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.xeoh.plugins.base.annotations.PluginImplementation;

/**
 * The KalturaSchedulerPlugin allows customers that use Kaltura as their authoritative schedule to configure
 * a Capture Session using the configuration within this plugin and sync it with their Kaltura schedule.
 * <p>
 * Creates a {@link KalturaEventSource} to populate a {@link cattura.scheduling.scheduler.model.CaptureScheduler}
 * with events from Kaltura.
 * <p>
 * Subscribes to {@link SchedulerStartEvent} to register the {@link KalturaEventSource} with the
 * {@link cattura.scheduling.scheduler.model.CaptureScheduler} to start the event source supplying
 * {@link cattura.scheduler.model.abstracts.Event} objects to that Scheduler.
 * <p>
 * Listens for {@link DeleteLectureTemplateRequestEvent} to prevent the user from removing a Template that the
 * Schedule is currently using and gives them a clear message as to why they are unable to delete it.
 * <p>
 * Listens to {@link SettingsUpdatedEvent} to update the {@link KalturaEventSource}'s Unit information when it changes.
 */
@PluginImplementation
@Plugin.AlsoKnownAs("com.cattura.plugins.schedule.kaltura.KalturaSchedulerPlugin")
public class KalturaSchedulerPlugin implements Plugin {
    /**
     * Keys looked up in the injected system settings _settings.
     */
    private static final class PluginSettingNames {
        private static final String SYSTEM_NAME_PATTERN = "system-name-pattern";
        public static final String RTMP_STREAMER_PLUGIN_ID = "rtmp-streamer-plugin-id";
        public static final String SESSION_PRIVILEGES = "session-privileges";
    }

    /**
     * Fallback values used when _settings has no value for the matching key in PluginSettingNames.
     */
    private static final class SettingDefaults {
        public static final String RTMP_STREAMER_PLUGIN_ID = "cattura.encoding.rtmp.RTMPStreamingPlugin";
        public static final String SESSION_PRIVILEGES = "disableentitlement";
    }

    private static final Logger LOGGER = Logger.getLogger(KalturaSchedulerPlugin.class.getName());
    public static final String NAME = KalturaSchedulerPlugin.class.getName();
    /**
     * Format for data store keys: id 3 gives "streamConfigs:3", and "*" gives the pattern
     * getStreamConfigurations uses to select every stored configuration.
     */
    private static final String STREAM_CONFIGURATION_KEY = "streamConfigs:%s";

    /**
     * Plugin ID looked up in the publishing module; if it is absent the scheduler does not start
     * its event source.
     */
    private static final String KALTURA_PLUGIN_ID = "cattura.publishing.kaltura.KalturaPlugin";

    @Plugin.Inject.Facade
    private ApplicationFacade _facade;

    @Plugin.Inject.Info
    private PluginInfo _info;

    /**
     * The initial value keeps the field non-null if no system settings are injected.
     */
    @Plugin.Inject.SystemSettings
    private Settings _settings = Settings.EMPTY;

    /**
     * The initial empty map-backed store keeps selects and lookups working if no data store is
     * injected.
     */
    @Plugin.Inject.DataStore
    private DataStorageProxy.Store _store = new DataStorageProxy.Store.WithMap(Collections.emptyMap());

    /**
     * Stays null until refreshStreamerPlugins succeeds during a capture that matches one of this
     * plugin's events.
     */
    private KalturaLiveStreamSessionBuilder _liveStreamBuilder;
    /**
     * Stays null until a scheduler start finds the Kaltura publishing plugin.
     */
    private KalturaEventSource _eventSource;

    @Processor.Subscribe(type = SchedulerStartEvent.class)
    public void onSchedulerStartEvent(SchedulerStartEvent event) {
        // When the publishing plugin is missing, the method returns without creating an event
        // source, so the services below report unknown status or do nothing.
        MediaProcessingModule.Plugin publisherPlugin = getKalturaPublishingPlugin().orElse(null);
        // We should not fail with an exception, we simply dont want to load this plugin anymore if no publishing
        // plugin exists...
        if (publisherPlugin == null) {
            LOGGER.log(Level.WARNING, "Kaltura Publishing Plugin is not available - Kaltura" +
                    " Scheduling Plugin cannot load");
            return;
        }

        // An absent or empty "unit-name" user setting falls back to the machine name.
        Settings userSettings = ((SettingsProxy) _facade.retrieveProxy("SettingsProxy")).getUserSettings();
        String unitName = userSettings.getString("unit-name")
                .filter(name -> !name.isEmpty())
                .orElse(OSSystemState.getMachineName());

        // The system-name-pattern setting is passed as null when it is not configured.
        _eventSource = new KalturaEventSource(_info.getLogger(), this, publisherPlugin,
                (CaptureTemplateProxy) _facade.retrieveProxy(CaptureTemplateProxy.NAME),
                (EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME),
                unitName,
                _settings
                        .getString(PluginSettingNames.SYSTEM_NAME_PATTERN)
                        .orElse(null));

        // If the EventSource catches an exception, it should delegate it to the Main Controller.
        _eventSource.onException(exception
                -> _facade.sendNotification("HANDLE_EXCEPTION", exception));

        // If the EventSource encounters a status update, it should emit that event.
        _eventSource.onStatusUpdate(status
                -> _facade.sendNotification("EMIT_EVENT",
                new KalturaSchedulerStatusEvent(status)));

        // Registration hands this source to the scheduler that raised the event.
        event.registerEventSource(_eventSource);
    }

    @Processor.Factory.Service(name = "refresh")
    public KalturaEventSource.Status refresh() {
        // Before the scheduler has started, the caller gets an unknown status instead of an
        // exception.
        if (_eventSource == null)
            return KalturaEventSource.Status.unknown();

        try {
            // A failed refresh is passed to the controller as a notification, and the current
            // status is still returned.
            _eventSource.refreshAll();
        } catch (Exception exception) {
            _facade.sendNotification("HANDLE_EXCEPTION", exception);
        }

        // Query the status after the refresh so the caller receives the refreshed status.
        return _eventSource.getStatus();
    }

    @Processor.Factory.Service(name = "getStatus")
    public KalturaEventSource.Status getStatus() {
        // Same result as refresh but without refreshing first; unknown when no event source
        // exists.
        return Optional.ofNullable(_eventSource)
                .map(KalturaEventSource::getStatus)
                .orElseGet(KalturaEventSource.Status::unknown);
    }

    @Processor.Factory.Service(name = "getTemplateEntryForEventId")
    public MediaEntry getTemplateEntryForEventId(@Processor.Factory.Service.Parameter(name = "eventId") String eventId) {
        if (_eventSource == null)
            return null;

        // An unknown event id gives null, while a failed template lookup is rethrown by
        // getOrRethrow to the service caller.
        return _eventSource.getEvent(eventId)
                .map(event -> _eventSource.getTemplateEntryForEvent(event).getOrRethrow())
                .orElse(null);
    }

    @Processor.Subscribe(type = SettingsUpdatedEvent.class)
    public void onSettingsUpdated(SettingsUpdatedEvent event) {
        // Only updates that carry "unit-name" are handled; a null or empty value falls back to the
        // machine name, as at startup.
        if (!event.getSettings().containsKey("unit-name"))
            return;

        // The event source only exists once the scheduler has started with a Kaltura publishing plugin.
        if (_eventSource == null)
            return;

        String unitName = (String) event.getSettings().get("unit-name");

        _eventSource.setUnitName(!Strings.isNullOrEmpty(unitName)
                ? unitName
                : OSSystemState.getMachineName());
    }

    @Processor.Subscribe(type = DeleteLectureTemplateRequestEvent.class)
    public void onLectureTemplateDeleteRequest(DeleteLectureTemplateRequestEvent event) {
        SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
        CaptureScheduler scheduler = proxy.getScheduler();

        TemplateGraph template = event.getTemplate();

        // The veto is issued only when all of these hold: an event source exists with a capture
        // template ID, the scheduler's current source is this plugin (compared by NAME), and the
        // template being deleted is that one.
        if (_eventSource == null
                || Strings.isNullOrEmpty(_eventSource.getCaptureTemplateId())
                || !scheduler.getEventSource().getSourceName().equals(NAME)
                || !template.getID().equals(_eventSource.getCaptureTemplateId()))
            return;

        event.veto("Template \"" + template.getTitle() + "\" is in use by the Kaltura " +
                "Scheduler.");
    }

    @Processor.Subscribe(type = CaptureSessionConstructionEvent.class)
    public void onCaptureStart(CaptureSessionConstructionEvent event) {
        CaptureRequest request = event.getRequest();
        // The "scheduledID" metadata ties a capture request to the scheduler event that started
        // it; manual captures lack it.
        String scheduledID = (String) request.getMetadata("scheduledID");
        // Nothing to do here.  This capture was not started by a scheduled event, or without the
        // Kaltura publishing plugin there is no event source to have scheduled it.
        if (Strings.isNullOrEmpty(scheduledID) || _eventSource == null)
            return;

        try {
            // Events are matched by ID and cast to KalturaEvent, and any exception raised here or
            // in the builder is reported as an IncidentReport rather than stopping the capture
            // session construction.
            _eventSource.getEvents().stream()
                    .filter(scheduledEvent -> scheduledID.equals(scheduledEvent.getID()))
                    .map(KalturaEvent.class::cast)
                    .findAny()
                    .ifPresent(scheduledEvent -> {
                        // Creates the builder on first use; the call does nothing once the builder
                        // exists.
                        refreshStreamerPlugins();
                        // The stored configurations are passed as raw maps in ascending id order;
                        // the builder numbers them from 1, and that index replaces "%i" in the
                        // entry's stream name.
                        _liveStreamBuilder.build(scheduledEvent.getKalturaEvent(),
                                getStreamConfigurations()
                                        .stream()
                                        .map(StreamConfiguration::getConfiguration)
                                        .collect(Collectors.toList()),
                                event.getGraph());
                    });
        } catch (Exception exception) {
            _facade.sendNotification("HANDLE_EXCEPTION",
                    new IncidentReport("KalturaSchedulerPlugin failed to create " +
                            "Live Streams for event " + scheduledID, exception));
        }
    }

    public Optional<KalturaSessionConfig> parseKalturaConfigFromGraphNode(GraphBuilder.Graph.Node node) {
        Settings config = new Settings.Default(node.config());

        String url = config.getString("url").orElse("www.kaltura.com");

        // A key that is present but has no string value gives an empty result; the method does not
        // fall through to the next way of authenticating.
        if (config.keys().contains("ks")) {
            return config.getString("ks")
                    .map(ks -> KalturaSessionConfig.withKs(url, ks));
        } else if (config.keys().contains("applicationToken")) {
            return config.getString("applicationToken")
                    .map(applicationToken -> KalturaSessionConfig.withApplicationToken(url,
                            config.getString("applicationTokenID").get(),
                            applicationToken,
                            config.getInteger("partnerID").get()));
        } else {
            return config.getString("secret").map(
                    secret -> KalturaSessionConfig.withSecret(
                            config.getString("url").orElse("www.kaltura.com"),
                            secret,
                            config.getString("userID").get(),
                            config.getInteger("partnerID").get(),
                            Duration.ofSeconds(24 * 60 * 60),
                            _settings.getString(PluginSettingNames.SESSION_PRIVILEGES)
                                    .orElse(SettingDefaults.SESSION_PRIVILEGES)));
        }
    }

    /**
     * The RTMP streamer plugin can be swapped through the rtmp-streamer-plugin-id system setting.
     */
    private String getRTMPStreamerPluginID() {
        return _settings.getString(PluginSettingNames.RTMP_STREAMER_PLUGIN_ID)
                .orElse(SettingDefaults.RTMP_STREAMER_PLUGIN_ID);
    }


    private void refreshStreamerPlugins() {
        // The builder is built only once, so its plugin references come from the first successful
        // build.
        if (_liveStreamBuilder != null)
            return;

        // Plugin lookups need a capture module that has finished scanning; until then the builder
        // stays null and a later capture tries again.
        MediaProcessingProxy proxy = (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME);
        MediaProcessingModule module = proxy.getCaptureModule();

        //If the module isn't scanned yet - we should not refresh.
        if (!module.hasFoundPlugins())
            return;

        // get() assumes the publishing plugin is still registered, as it was when the scheduler
        // started.
        _liveStreamBuilder = new KalturaLiveStreamSessionBuilder(this,
                getKalturaPublishingPlugin().get(),
                module.getPlugin(getRTMPStreamerPluginID()));
    }

    /**
     * Gets the Kaltura Publishing Plugin from the {@link PublishingProxy} if it exists.
     * <p>
     * If it does not exist then the Kaltura Scheduler should be considered inactive for now.
     *
     * @return the Kaltura Publishing Plugin {@link MediaProcessingModule.Plugin} object if it exists
     */
    private Optional<MediaProcessingModule.Plugin> getKalturaPublishingPlugin() {
        PublishingProxy publishingProxy = (PublishingProxy) _facade.retrieveProxy(PublishingProxy.NAME);
        // A missing plugin becomes an empty Optional, which callers treat as the scheduler being
        // inactive.
        return Optional.ofNullable(publishingProxy
                .getPublishingMediaProcessingModule()
                .getPlugin(KALTURA_PLUGIN_ID));
    }

    @Processor.Factory.Service
    public List<StreamConfiguration> getStreamConfigurations() {
        // Store order is not relied on: sorting by id keeps streamer numbering stable between
        // captures.
        return _store.select(String.format(STREAM_CONFIGURATION_KEY, "*"), StreamConfiguration.class)
                .stream()
                .sorted((config1, config2) -> Integer.compare(config1.getId(), config2.getId()))
                .collect(Collectors.toList());
    }

    @Processor.Factory.Service
    public void addStreamConfiguration(@Processor.Factory.Service.Parameter(name = "configuration")
                                               Map<String, Object> configuration) {
        // New ids are one past the current maximum, e.g. stored ids 1 and 4 give 5.
        updateStreamConfiguration(getNextStreamConfigurationId(), configuration);
    }

    @Processor.Factory.Service
    public void updateStreamConfiguration(@Processor.Factory.Service.Parameter(name = "configurationId")
                                                  int streamConfigurationId,
                                          @Processor.Factory.Service.Parameter(name = "configuration")
                                                  Map<String, Object> configuration) {
        // Setting the key overwrites an existing configuration with the same id, so an unused id
        // creates a new one.
        _store.set(String.format(STREAM_CONFIGURATION_KEY, streamConfigurationId),
                new StreamConfiguration(streamConfigurationId, configuration));
    }

    @Processor.Factory.Service
    public void deleteStreamConfiguration(@Processor.Factory.Service.Parameter(name = "configurationId")
                                                  String configurationId) {
        // The id is taken as a string and inserted into the key unchanged.
        _store.remove(String.format(STREAM_CONFIGURATION_KEY, configurationId));
    }

    private int getNextStreamConfigurationId() {
        // Starting from 0 makes the first id 1 when the store is empty; ids freed by deletion are
        // not reused unless they were the highest.
        int current = 0;
        for (StreamConfiguration configuration : getStreamConfigurations()) {
            if (configuration.getId() > current)
                current = configuration.getId();
        }

        return current + 1;
    }

    /**
     * Stored value pairing an id with its streamer node settings; Lombok generates the accessors,
     * equality and both constructors used by the store and by updateStreamConfiguration.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StreamConfiguration {
        private int _id;
        private Map<String, Object> _configuration;
    }
}
