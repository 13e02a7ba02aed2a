package cattura.scheduling.kaltura;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.KalturaSessionConfig;
import cattura.kaltura.vos.MediaEntry;
import cattura.scheduling.kaltura.vos.ScheduleEvent;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The Kaltura Live Stream Session Builder allows the KalturaSchedulerPlugin to add Cattura Streamer nodes to
 * a GraphBuilder.Graph that will stream to the URIs specified in the template entry for each event.
 */
public class KalturaLiveStreamSessionBuilder {
    /**
     * Keys shared by the writer node's config, the stream info group and the streamer node's
     * config; the streamer reads the values under these exact strings.
     */
    private static final class Keys {
        private static final String ID = "id";
        private static final String VIDEO = "video";
        private static final String AUDIO = "audio";
        private static final String URI = "uri";
        private static final String STREAM_NAME = "stream_name_or_key";
        private static final String STREAM_INFO = "stream_information";
    }

    private static final Logger LOGGER = Logger.getLogger(KalturaLiveStreamSessionBuilder.class.getName());
    private final Retryer _retryer;
    private final MediaProcessingModule.Plugin _publishingPlugin;
    private final MediaProcessingModule.Plugin _rtmpPlugin;
    private final KalturaSchedulerPlugin _schedulerPlugin;

    public KalturaLiveStreamSessionBuilder(KalturaSchedulerPlugin schedulerPlugin,
                                           MediaProcessingModule.Plugin kalturaPublishingPlugin,
                                           MediaProcessingModule.Plugin rtmpStreamerPlugin) {
        // Fetching the template entry goes through this retryer. It retries any exception except
        // InterruptedException and makes at most 20 attempts. Waits grow exponentially from 50 ms
        // steps and are capped at five minutes.
        _retryer = RetryerBuilder.newBuilder()
                .withRetryListener(new RetryListener() {
                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {
                        // onRetry also fires after successful attempts, so only failed ones are
                        // logged.
                        if (!attempt.hasException())
                            return;

                        LOGGER.log(Level.WARNING,
                                "Attempt {0} failed due to a {1} (message={2})...",
                                new Object[]{attempt.getAttemptNumber(),
                                        attempt.getExceptionCause().getClass().getName(),
                                        attempt.getExceptionCause().getLocalizedMessage()});
                    }
                })
                .retryIfException(throwable -> !(throwable instanceof InterruptedException))
                .withWaitStrategy(WaitStrategies.exponentialWait(50, 5, TimeUnit.MINUTES))
                .withStopStrategy(StopStrategies.stopAfterAttempt(20))
                .build();

        _schedulerPlugin = schedulerPlugin;
        _publishingPlugin = kalturaPublishingPlugin;
        _rtmpPlugin = rtmpStreamerPlugin;
    }

    /**
     * Builds a live stream session for the given graph. Nothing is attached unless the event has a template
     * entry ID.
     * <p>
     * The event's template entry is fetched to determine whether it is a Live Stream Entry. If it is, a Cattura
     * Streamer Plugin node is attached to the graph for each stream configuration, streaming to the
     * URI/stream name specified by the template entry.
     *
     * @param streamConfigs A {@link Collection} of the stream configurations from the {@link KalturaSchedulerPlugin}
     *                      service to be attached to the graph
     * @param graph         The graph that should receive a streaming node
     * @param event         The {@link ScheduleEvent} with the information on whether we should continue with
     *                      creating this event
     */
    public void build(ScheduleEvent event, Collection<Map<String, Object>> streamConfigs,
                      GraphBuilder.Graph graph) {
        String entryID = event.getTemplateEntryId();
        if (Strings.isNullOrEmpty(entryID))
            return;

        // The session configuration is taken from the Kaltura publishing node, if the graph has one.
        KalturaSessionConfig sessionConfig = graph.findNode(
                node -> _publishingPlugin.getNames().contains(node.pluginID()))
                .flatMap(_schedulerPlugin::parseKalturaConfigFromGraphNode)
                .orElse(null);

        if (sessionConfig == null)
            return;

        MediaEntry entry;
        try {
            KalturaClient client = KalturaClient.withSession(sessionConfig);
            // The cast is needed because the retryer is raw, so call returns Object. If all 20
            // attempts fail, the resulting exception is wrapped below.
            entry = (MediaEntry) _retryer.call(() ->
                    client.execute("media", "get",
                            ImmutableMap.of("entryId", event.getTemplateEntryId()),
                            MediaEntry.class).getOrRethrow());

            // A template entry that isn't a live stream entry attaches nothing and leaves the
            // publishing nodes in place.
            if (!entry.isLiveStreamEntry())
                return;
        } catch (Exception exception) {
            throw new RuntimeException("Failed to get template entry for live stream session",
                    exception);
        }

        // With no stored configurations, one streamer is still attached with an empty config. It
        // takes the writer's audio/video settings and stream index 1.
        if (streamConfigs == null || streamConfigs.isEmpty())
            streamConfigs = ImmutableList.of(Collections.emptyMap());

        GraphBuilder.Graph.Node writerNode = graph.findNode(Predicates::isPrimaryWriterNode)
                .orElse(null);
        // Without a primary writer nothing is attached, and the publishing nodes are kept because
        // this returns before removal.
        if (writerNode == null)
            return;

        try {
            // The index starts at 1 and follows the order of streamConfigs. It replaces "%i" in
            // the stream name, so "room_%i" becomes "room_1", "room_2", and so on.
            int index = 1;
            for (Map<String, Object> streamConfig : streamConfigs) {
                attachStreamingNode(entry, streamConfig, index++, graph, writerNode);
            }
        } catch (Exception exception) {
            throw new RuntimeException("Failed to attach streamer node", exception);
        }

        // If the event is marked as a LiveStreamEvent, then we must remove the publishing nodes from the graph.
        if (event.isLiveStreamEvent())
            removePublishingNodes(graph);
    }

    private void attachStreamingNode(MediaEntry entry, Map<String, Object> streamConfig, int index,
                                     GraphBuilder.Graph graph, GraphBuilder.Graph.Node writerNode) {
        Map<String, Object> writerConfig = writerNode.config();
        Map<String, Object> nodeConfig = Maps.newLinkedHashMap();
        // The order of puts matters: putAll below lets a stream configuration override
        // stream_information, audio and video taken from the writer.
        nodeConfig.put(Keys.STREAM_INFO, createStreamInfoForEntry(index, entry));

        // Mapping audio and video settings from the writer into the streaming plugin
        if (writerConfig.containsKey(Keys.AUDIO))
            nodeConfig.put(Keys.AUDIO, writerConfig.get(Keys.AUDIO));

        // asVideoFrame returns a new frame, so the resize further down never changes the writer's
        // own config object.
        if (writerConfig.containsKey(Keys.VIDEO))
            nodeConfig.put(Keys.VIDEO, asVideoFrame(writerConfig.get(Keys.VIDEO)));

        // Mapping other configurations...
        nodeConfig.putAll(streamConfig);

        // This is a copy, so swapping the video parent doesn't alter the writer's parent set. The
        // writer must have a parent with video output; otherwise get() throws and build fails.
        Set<GraphBuilder.Graph.Node> parents = Sets.newHashSet(writerNode.parents());
        GraphBuilder.Graph.Node videoParent = parents.stream()
                .filter(node -> node.output(Element.TYPE.VIDEO_FRAME).isPresent())
                .findFirst()
                .get();

        parents.remove(videoParent);

        // The fps key is taken out of nodeConfig and handed to an FPSThrottlePlugin node placed between
        // the videoParent and the streamer.
        if (nodeConfig.containsKey("fps"))
            videoParent = graph.add("com.cattura.plugins.video.FPSThrottlePlugin")
                    .linkParents(videoParent)
                    .configure(ImmutableMap.of("fps", nodeConfig.remove("fps")));

        // The size key is taken out of nodeConfig and used for a video resampler node placed between
        // the videoParent and the streamer.
        if (nodeConfig.containsKey("size")) {
            // The size key is removed even if parsing fails below, so the streamer never receives
            // it.
            Object sizeValue = nodeConfig.remove("size");
            try {
                // The format is WIDTHxHEIGHT; "1280x720" gives [1280, 720].
                List<Integer> size = Splitter.on('x').splitToList((String) sizeValue)
                        .stream()
                        .map(Integer::parseInt)
                        .collect(Collectors.toList());
                VideoFrame videoFrame = (VideoFrame) nodeConfig.get(Keys.VIDEO);


                // A resampler is only inserted when the requested size differs from the writer's
                // frame.
                if ((videoFrame.getWidth() != size.get(0)) || (videoFrame.getHeight() != size.get(1))) {
                    videoFrame.setSize(size.get(0), size.get(1));
                    videoParent = graph
                            .add("com.cattura.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin")
                            .linkParents(videoParent).configure(ImmutableMap.of(Keys.VIDEO, videoFrame));

                    nodeConfig.put(Keys.VIDEO, videoFrame);
                }
            } catch (Exception exception) {
                // we will attempt to continue with the default resolution of the output video frame.
                LogRecord record = new LogRecord(Level.WARNING,
                        "Failed to create resampler plugin with size value: {0}");

                record.setThrown(exception);
                record.setParameters(new Object[]{sizeValue});
                LOGGER.log(record);
            }
        }

        // The last node of the video chain (original parent, throttle or resampler) goes back in
        // with the other parents, e.g. audio.
        parents.add(videoParent);

        graph.add(_rtmpPlugin.getID())
                .linkParents(parents)
                .configure(nodeConfig);
    }

    private void removePublishingNodes(GraphBuilder.Graph graph) {
        Collection<GraphBuilder.Graph.Node> nodes = graph.selectNodesByType(Processor.TYPE.INTEGRATION);

        for (GraphBuilder.Graph.Node node : nodes) {
            // Every INTEGRATION node is removed except ones whose plugin ID equals the RTMP
            // streamer's, so the streamers just added are kept.
            if (GraphBuilder.Predicates.filterByPluginID(_rtmpPlugin.getID()).negate().test(node))
                node.remove();
        }
    }

    private static Group createStreamInfoForEntry(int index, MediaEntry entry) {
        TextElement uri = new TextElement("URI", entry.getPrimaryBroadcastingUrl());
        uri.setID(Keys.URI);

        // Stream name and URI come from the template entry; only "%i" is substituted.
        TextElement streamName = new TextElement("Stream Name",
                entry.getStreamName().replace("%i", String.valueOf(index)));
        streamName.setID(Keys.STREAM_NAME);

        return Group.of(uri, streamName);
    }

    private static final class Predicates {
        public static final boolean isPrimaryWriterNode(GraphBuilder.Graph.Node node) {
            if (node.type() != Processor.TYPE.WRITE)
                return false;

            Map<String, Object> configuration = node.config();
            String id = (String) configuration.get(Keys.ID);
            if (Strings.isNullOrEmpty(id))
                return false;

            // Matches "primary" or ids with a "primary:" prefix, such as "primary:1"; "primary2"
            // doesn't match.
            return id.equals("primary") || id.startsWith("primary:");
        }
    }

    /**
     * A VideoFrame input is copied through its map form, and a Map input is converted; anything
     * else throws.
     */
    private static final VideoFrame asVideoFrame(Object value) {
        if (value instanceof VideoFrame) {
            VideoFrame videoFrame = new VideoFrame();
            videoFrame.populateFromMap(((VideoFrame) value).toMap());
            return videoFrame;
        } else if (value instanceof Map) {
            VideoFrame videoFrame = new VideoFrame();
            videoFrame.populateFromMap((Map<String, Object>) value);
            return videoFrame;
        } else
            throw new IllegalArgumentException("Argument isn't a valid VideoFrame");
    }
}
