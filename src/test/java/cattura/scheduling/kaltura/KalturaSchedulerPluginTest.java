/*
 * Checks the plug-in's jobs that need no Kaltura reply: registering the event source, making
 * capture tasks, and keeping stream configurations. Every host is pointed at a port where nothing
 * listens, so any network call fails. Each test builds its own ExampleHost, and through it the
 * plug-in, with its injected fields and the scheduler start already done.
 */
package cattura.scheduling.kaltura;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.scheduling.kaltura.vos.ScheduleEvent;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import example.ExampleHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs that need no Kaltura: the plug-in's Kaltura node points at a port where nothing listens.
 */
public class KalturaSchedulerPluginTest {
    /**
     * Port 1 on localhost, where nothing listens.
     */
    private static final Map<String, Object> NO_KALTURA = ExampleHost.kalturaNodeConfig("http://localhost:1", 101,
            "secret", "user");

    @Test
    public void schedulerStartRegistersTheKalturaSourceOnlyWithThePublishingPlugin() throws Exception {
        // Only a host whose publishing module offers the Kaltura plug-in gets a scheduler event
        // source, named KalturaSchedulerPlugin.NAME. Without it there is no source, and both
        // getStatus and refresh report "Unknown".
        ExampleHost host = new ExampleHost(NO_KALTURA, "Hall A", true);
        assertEquals(KalturaSchedulerPlugin.NAME, host.getScheduler().getEventSource().getSourceName());

        ExampleHost withoutPublishing = new ExampleHost(NO_KALTURA, "Hall A", false);
        assertNull(withoutPublishing.getScheduler().getEventSource());
        assertEquals("Unknown", withoutPublishing.getPlugin().getStatus().getMessage());
        assertEquals("Unknown", withoutPublishing.getPlugin().refresh().getMessage());

        // A scheduled capture then is none of the plug-in's business: it reports no incident.
        List<LogRecord> reports = new ArrayList<>();
        // The facade logs as a warning each notification that is not a status, to ExampleHost's
        // logger. An empty list therefore shows that handling the capture sent no notification.
        Logger.getLogger(ExampleHost.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) { reports.add(record); }
            public void flush() {}
            public void close() {}
        });
        CaptureRequest request = new CaptureRequest();
        request.getMetadata().put("scheduledID", "1001@kaltura");
        withoutPublishing.send(new CaptureSessionConstructionEvent(request, withoutPublishing.newCaptureGraph()));
        assertEquals(ImmutableList.of(), reports);
    }

    @Test
    public void captureTaskForAKalturaEvent() throws Exception {
        // Before configure the source has no template, so it makes no task for the event.
        KalturaEventSource source = new ExampleHost(NO_KALTURA, "Hall A", true).getEventSource();
        ScheduleEvent scheduleEvent = new ScheduleEvent();
        scheduleEvent.setId(7);
        scheduleEvent.setTags("math, live");
        scheduleEvent.setOrganizer("teacher@example.edu");
        scheduleEvent.setCategoryIds("12,34");
        scheduleEvent.setTemplateEntryId("0_gone");
        // The event is built with no template entry, so its task must carry the not-found message
        // for "0_gone".
        KalturaEvent event = new KalturaEvent("url", scheduleEvent, null);
        assertNull(source.createTaskForEvent(event));

        source.configure(ImmutableMap.of("template", ExampleHost.TEMPLATE_ID, "poll-period-sec", 3600));
        CaptureTask task = source.createTaskForEvent(event);
        // Closed as soon as the task exists, so that the source's poll does not go on for the rest
        // of the test.
        source.close();

        assertEquals("7@kaltura", task.getId());
        assertEquals(ExampleHost.TEMPLATE_ID, task.getRequest().getTemplateID());
        // The tags "math, live" are split at commas and trimmed. Organizer, categories and entry
        // ID go into publishing overrides under "kaltura".
        assertEquals(ImmutableList.of("math", "live"), task.getRequest().getTags());
        assertEquals(ImmutableMap.of("kaltura", ImmutableMap.of("ownerID", "teacher@example.edu",
                "categories", "12,34", "templateEntryID", "0_gone")), task.getPublishingOverrides());
        assertEquals("Kaltura template entry [0_gone] not found. This often means the entry was deleted in the KMC.",
                task.getErrorMessage());
    }

    @Test
    public void streamConfigurationsAreKeptInIdOrder() throws Exception {
        // Adds get IDs 1, 2 and 3. The update replaces ID 1's config, and the delete takes its ID
        // as text. The list stays in ID order.
        KalturaSchedulerPlugin plugin = new ExampleHost(NO_KALTURA, "Hall A", true).getPlugin();
        plugin.addStreamConfiguration(ImmutableMap.of("fps", 10));
        plugin.addStreamConfiguration(ImmutableMap.of("fps", 20));
        plugin.addStreamConfiguration(ImmutableMap.of("fps", 30));
        plugin.updateStreamConfiguration(1, ImmutableMap.of("fps", 5));
        plugin.deleteStreamConfiguration("3");
        assertEquals(ImmutableList.of(1, 2), ids(plugin.getStreamConfigurations()));
        assertEquals(ImmutableMap.of("fps", 5), plugin.getStreamConfigurations().get(0).getConfiguration());

        // The highest id was deleted, so the next add takes it again.
        plugin.addStreamConfiguration(ImmutableMap.of("size", "640x360"));
        assertEquals(ImmutableList.of(1, 2, 3), ids(plugin.getStreamConfigurations()));
        assertEquals(ImmutableMap.of("size", "640x360"), plugin.getStreamConfigurations().get(2).getConfiguration());
    }

    private static List<Integer> ids(List<KalturaSchedulerPlugin.StreamConfiguration> configurations) {
        // The IDs of the configurations, in the order the plug-in lists them.
        return configurations.stream().map(KalturaSchedulerPlugin.StreamConfiguration::getId).collect(Collectors.toList());
    }
}
