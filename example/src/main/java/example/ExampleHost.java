// Does the capture agent's part, which cannot be had here: builds the host's objects from the
// stand-ins in stubs/, loads KalturaSchedulerPlugin as the agent does (its @Plugin.Inject fields,
// its @Processor.Subscribe events) and drives its jobs against a Kaltura.
package example;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.kaltura.KalturaEvent;
import cattura.scheduling.kaltura.KalturaEventSource;
import cattura.scheduling.kaltura.KalturaSchedulerPlugin;
import cattura.scheduling.kaltura.KalturaSchedulerStatusEvent;
import cattura.scheduling.scheduler.model.CaptureScheduler;
import cattura.scheduling.scheduler.model.events.SchedulerStartEvent;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.utils.settings.Settings;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Plays the capture agent's part for KalturaSchedulerPlugin. The constructor registers the
 * proxies, sets the plug-in's annotated fields and sends the scheduler start. After that, callers
 * drive the plug-in through send and read what it reports through _statuses.
 */
public class ExampleHost {
    /**
     * The Kaltura publishing plug-in's ID. newCaptureGraph adds a node with it only when the
     * publishing module offers this plug-in.
     */
    public static final String KALTURA_PLUGIN_ID = "cattura.publishing.kaltura.KalturaPlugin";
    /**
     * Tests find the streamer nodes that the plug-in adds to a live-stream graph by this ID.
     */
    public static final String STREAMER_PLUGIN_ID = "cattura.encoding.rtmp.RTMPStreamingPlugin";
    /**
     * Registered with the template through CaptureTemplateProxy and passed as "template" when
     * configuring the event source.
     */
    public static final String TEMPLATE_ID = "kaltura-lecture";
    /**
     * The resource that the events of stubs/kaltura-data.json are booked on.
     */
    public static final String SYSTEM_NAME = "hall-a";

    /**
     * Also handed to the plug-in through PluginInfo, and used for warnings about notifications
     * that are not statuses; tests attach a handler to it.
     */
    private static final Logger LOGGER = Logger.getLogger(ExampleHost.class.getName());

    /**
     * The plug-ins the capture graph may use, each with its processor type and the element types
     * it handles. The throttle, resampler and streamer are among them so that the plug-in can add
     * them to a live-stream graph.
     */
    private final MediaProcessingModule _captureModule = new MediaProcessingModule(
            new MediaProcessingModule.Plugin("cattura.video.CameraSource", Processor.TYPE.SOURCE,
                    ImmutableSet.of(Element.TYPE.VIDEO_FRAME)),
            new MediaProcessingModule.Plugin("cattura.encoding.FileWriter", Processor.TYPE.WRITE, ImmutableSet.of()),
            new MediaProcessingModule.Plugin("com.cattura.plugins.video.FPSThrottlePlugin", Processor.TYPE.PROCESS,
                    ImmutableSet.of(Element.TYPE.VIDEO_FRAME)),
            new MediaProcessingModule.Plugin("com.cattura.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin",
                    Processor.TYPE.PROCESS, ImmutableSet.of(Element.TYPE.VIDEO_FRAME)),
            new MediaProcessingModule.Plugin(STREAMER_PLUGIN_ID, Processor.TYPE.INTEGRATION, ImmutableSet.of()));
    /**
     * Either the Kaltura publishing plug-in alone, or no plug-ins. This decides whether a graph
     * gets a Kaltura node.
     */
    private final MediaProcessingModule _publishingModule;
    /**
     * Used as is for the config of the Kaltura node in every graph.
     */
    private final Map<String, Object> _kalturaNodeConfig;
    @Getter
    private final TemplateGraph _template;
    @Getter
    private final CaptureScheduler _scheduler = new CaptureScheduler();
    @Getter
    private final KalturaSchedulerPlugin _plugin = new KalturaSchedulerPlugin();
    /**
     * Unbounded, filled by the facade as statuses arrive; awaitStatus takes them one at a time,
     * oldest first.
     */
    @Getter
    private final BlockingQueue<KalturaEventSource.Status> _statuses = new LinkedBlockingQueue<>();
    /**
     * Status events are queued by the "status" entry of their data; every other notification only
     * becomes a warning in the log.
     */
    private final ApplicationFacade _facade = new ApplicationFacade() {
        @Override
        public void sendNotification(String name, Object body) {
            if (body instanceof KalturaSchedulerStatusEvent)
                _statuses.add((KalturaEventSource.Status) ((KalturaSchedulerStatusEvent) body).getData().get("status"));
            else
                LOGGER.log(Level.WARNING, name + ": " + body);
        }
    };

    /**
     * @param kalturaNodeConfig the Kaltura publishing node's config: url and credentials
     * @param unitName          the agent's "unit-name" user setting
     */
    public ExampleHost(Map<String, Object> kalturaNodeConfig, String unitName, boolean withPublishingPlugin) throws Exception {
        _kalturaNodeConfig = kalturaNodeConfig;
        _publishingModule = withPublishingPlugin
                ? new MediaProcessingModule(new MediaProcessingModule.Plugin(KALTURA_PLUGIN_ID,
                        Processor.TYPE.INTEGRATION, ImmutableSet.of()))
                : new MediaProcessingModule();
        // The two fields above must be set first, because newCaptureGraph reads both.
        _template = new TemplateGraph(TEMPLATE_ID, "Kaltura lecture", newCaptureGraph());

        // Every proxy is registered before the fields are set and the start event is sent, so each
        // is in place for whatever the plug-in retrieves while it handles that event.
        _facade.registerProxy("SettingsProxy", new SettingsProxy(new Settings.Default(
                ImmutableMap.of("unit-name", unitName))));
        _facade.registerProxy(EnvironmentProxy.NAME, new EnvironmentProxy());
        _facade.registerProxy(CaptureTemplateProxy.NAME, new CaptureTemplateProxy(_template));
        _facade.registerProxy(MediaProcessingProxy.NAME, new MediaProcessingProxy(_captureModule));
        _facade.registerProxy(PublishingProxy.NAME, new PublishingProxy(_publishingModule));
        _facade.registerProxy(SchedulerProxy.NAME, new SchedulerProxy(_scheduler));

        // getDeclaredFields covers only fields declared in KalturaSchedulerPlugin itself. Each
        // annotated field gets a fresh value; fields with none of the four annotations are left
        // untouched.
        for (Field field : KalturaSchedulerPlugin.class.getDeclaredFields()) {
            Object value = field.isAnnotationPresent(Plugin.Inject.Facade.class) ? _facade
                    : field.isAnnotationPresent(Plugin.Inject.Info.class) ? new PluginInfo(LOGGER)
                    : field.isAnnotationPresent(Plugin.Inject.SystemSettings.class)
                    ? new Settings.Default(ImmutableMap.of("system-name-pattern", SYSTEM_NAME))
                    : field.isAnnotationPresent(Plugin.Inject.DataStore.class)
                    ? new DataStorageProxy.Store.WithMap(ImmutableMap.of())
                    : null;
            if (value != null) {
                // Needed because the injected fields need not be public.
                field.setAccessible(true);
                field.set(_plugin, value);
            }
        }
        // Sent last, once the proxies and fields are in place, so that the plug-in starts fully
        // set up.
        send(new SchedulerStartEvent(_scheduler));
    }

    /**
     * The template's graph, as the agent builds it anew for each capture session: a video source,
     * the primary writer and the Kaltura publishing node.
     */
    public GraphBuilder.Graph newCaptureGraph() {
        // A new graph on each call, so nodes the plug-in adds during one capture never reach the
        // next. It has 3 nodes when the publishing plug-in is present, 2 without.
        GraphBuilder.Graph graph = new GraphBuilder.Graph(_captureModule, _publishingModule);
        GraphBuilder.Graph.Node source = graph.add("cattura.video.CameraSource");
        VideoFrame frame = new VideoFrame();
        frame.setSize(1920, 1080);
        graph.add("cattura.encoding.FileWriter").linkParents(source)
                .configure(ImmutableMap.of("id", "primary", "video", frame));
        if (_publishingModule.hasFoundPlugins())
            graph.add(KALTURA_PLUGIN_ID).linkParents(source).configure(_kalturaNodeConfig);
        return graph;
    }

    /**
     * Hands the event to each of the plug-in's methods that subscribe to its type.
     */
    public void send(Object event) throws Exception {
        // getMethods lists the public methods, inherited ones included. isInstance lets a method
        // subscribed to a supertype receive the event as well. Exceptions from a handler
        // propagate, wrapped in InvocationTargetException.
        for (Method method : KalturaSchedulerPlugin.class.getMethods()) {
            Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            if (subscribe != null && subscribe.type().isInstance(event))
                method.invoke(_plugin, event);
        }
    }

    public KalturaEventSource getEventSource() {
        // Null when the scheduler has no event source, as after a start without the publishing
        // plug-in.
        return (KalturaEventSource) _scheduler.getEventSource();
    }

    /**
     * The next status that the plug-in emits, or null after 30 seconds.
     */
    public KalturaEventSource.Status awaitStatus() throws InterruptedException {
        // poll waits up to 30 seconds and gives null on timeout instead of throwing.
        return _statuses.poll(30, TimeUnit.SECONDS);
    }

    /**
     * Guava's ImmutableMap.of rejects null values, so a null url, secret or user ID throws
     * NullPointerException here.
     */
    public static Map<String, Object> kalturaNodeConfig(String url, int partnerID, String secret, String userID) {
        return ImmutableMap.of("url", url, "partnerID", partnerID, "secret", secret, "userID", userID);
    }

    /**
     * Arguments: the Kaltura url, partner id, admin secret and user id.
     */
    public static void main(String[] args) throws Exception {
        // Needs four arguments. The partner ID must parse as an int, or NumberFormatException ends
        // the run.
        ExampleHost host = new ExampleHost(kalturaNodeConfig(args[0], Integer.parseInt(args[1]), args[2], args[3]),
                "Lecture Hall A", true);
        KalturaEventSource source = host.getEventSource();
        // Configuring with the template starts the source's poll; the first status reports how
        // that pull went.
        source.configure(ImmutableMap.of("template", TEMPLATE_ID));
        System.out.println("Status: " + host.awaitStatus());

        for (Event event : source.getEvents()) {
            CaptureTask task = source.createTaskForEvent(event);
            System.out.printf("Event %s \"%s\" %s - %s%n  task: %s%n", event.getID(),
                    ((KalturaEvent) event).getTitle(), event.getStartTime(), event.getStopTime(), task);
        }

        // Added before the capture, so the live-stream event's graph gets a streamer fed at 15 fps
        // and 1280x720.
        host.getPlugin().addStreamConfiguration(ImmutableMap.of("fps", 15, "size", "1280x720"));
        // Throws when no pulled event's Kaltura event is a live stream.
        Event liveEvent = source.getEvents().stream()
                .filter(event -> ((KalturaEvent) event).getKalturaEvent().isLiveStreamEvent())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No live-stream event scheduled"));
        CaptureRequest request = new CaptureRequest();
        // The plug-in matches the capture to the event by this "scheduledID" metadata.
        request.getMetadata().put("scheduledID", liveEvent.getID());
        GraphBuilder.Graph graph = host.newCaptureGraph();
        // The plug-in changes the graph in place, so the nodes printed below are the result.
        host.send(new CaptureSessionConstructionEvent(request, graph));

        System.out.println("Capture graph for " + liveEvent.getID() + ":");
        for (GraphBuilder.Graph.Node node : graph.nodes())
            System.out.printf("  %s (%s) %s%n", node.pluginID(), node.type(), node.config());
        // Stops the source's polling before main returns.
        source.close();
    }
}
