/*
 * Runs the Kaltura scheduler plug-in's network jobs against a local Kaltura server loaded from
 * stubs/kaltura-data.json. Each test calls sync, which builds a fresh ExampleHost and configures
 * its event source, then waits for the first status that the plug-in reports. The test then checks
 * that status, the resources the server holds and the events, tasks or capture graphs the plug-in
 * produces. startKaltura starts a server before each test and stop closes the host's event source
 * and then the server. restartKaltura swaps in a server with extra events, so it must run before
 * sync.
 */
package cattura.scheduling.kaltura;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.kaltura.KalturaClient;
import cattura.kaltura.KalturaSessionConfig;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.kaltura.vos.ScheduleEvent;
import cattura.scheduling.kaltura.vos.ScheduleResource;
import cattura.utils.os.OSSystemState;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.ExampleHost;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kaltura.standin.KalturaStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs that talk to Kaltura, against the stand-in loaded with stubs/kaltura-data.json.
 */
public class KalturaScheduleSyncTest {
    /**
     * The admin secret the server accepts; ksApplicationTokenAndAdminSecretEachReachKaltura passes
     * "wrong" instead to get a failing session.
     */
    private static final String SECRET = "stand-in-admin-secret";
    /**
     * The event IDs that the first sync should hand the scheduler; their count of 4 matches the
     * "Successfully pulled 4 events" status message.
     */
    private static final Set<String> ACTIVE_EVENTS_IN_RANGE = ImmutableSet.of(
            "1001@kaltura", "1002@kaltura", "1004@kaltura", "1005@kaltura");

    private KalturaStandInServer _kaltura;
    private ExampleHost _host;

    @Before
    public void startKaltura() throws IOException {
        try (Reader data = new FileReader("stubs/kaltura-data.json")) {
            // The server is given port 0, and url() reads the real port back through getPort
            // instead of assuming it.
            _kaltura = new KalturaStandInServer(0, data);
        }
    }

    /**
     * The event source is closed before the server so that its poll stops; _host stays null when a
     * test fails before sync, and the source can be null.
     */
    @After
    public void stop() {
        if (_host != null && _host.getEventSource() != null)
            _host.getEventSource().close();
        _kaltura.close();
    }

    @Test
    public void scheduleSyncRegistersTheUnitAndHandsItsEventsToTheScheduler() throws Exception {
        // One sync as unit "Lecture Hall A": the status must name that unit as the resource, and
        // the server must hold exactly one resource, "hall-a:Lecture Hall A".
        KalturaEventSource.Status status = sync(secret(SECRET), "Lecture Hall A");
        assertTrue(status.isSuccess());
        assertEquals("Successfully pulled 4 events", status.getMessage());
        assertEquals("Lecture Hall A", status.getResourceName());
        assertEquals(ImmutableList.of("hall-a:Lecture Hall A"), resources());

        List<Event> events = _host.getScheduler().getEventSource().getEvents();
        assertEquals(ACTIVE_EVENTS_IN_RANGE, events.stream().map(Event::getID).collect(Collectors.toSet()));
        for (Event event : events) {
            KalturaEvent kalturaEvent = (KalturaEvent) event;
            // Each event carries the template entry that its Kaltura event names, looked up by
            // templateEntryId.
            assertEquals(kalturaEvent.getKalturaEvent().getTemplateEntryId(), kalturaEvent.getTemplateEntry().getId());
        }

        // Configuring again updates the same resource; the poll repeats until the source is closed.
        _host.getEventSource().configure(ImmutableMap.of("template", ExampleHost.TEMPLATE_ID,
                "poll-period-sec", 1, "use-prefix", true));
        // With a one-second period, four successful statuses must arrive, each within
        // awaitStatus's 30 seconds; with use-prefix the resource is renamed, not duplicated.
        for (int i = 0; i < 4; ++i)
            assertTrue(_host.awaitStatus().isSuccess());
        assertEquals(ImmutableList.of("hall-a:CaptureCast: Lecture Hall A"), resources());
        _host.getEventSource().close();
        // The sleep lets a poll already under way finish and report before the clear. No status in
        // the next 1.5 seconds, longer than the one-second period, then shows that polling stopped
        // with close.
        Thread.sleep(500);
        _host.getStatuses().clear();
        assertNull(_host.getStatuses().poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void refreshAndGetStatusServices() throws Exception {
        KalturaEventSource.Status first = sync(secret(SECRET), "Lecture Hall A");
        // refresh must give a fresh successful status, stamped no earlier than the first, which
        // getStatus then returns as well.
        KalturaEventSource.Status refreshed = _host.getPlugin().refresh();
        assertTrue(refreshed.isSuccess());
        assertTrue(refreshed.getTimestamp() >= first.getTimestamp());
        assertEquals(refreshed, _host.getPlugin().getStatus());
    }

    @Test
    public void templateEntryForEventId() throws Exception {
        sync(secret(SECRET), "Lecture Hall A");
        // Event 1001's template entry has ID "0_live"; an event ID that was never pulled gives
        // null rather than an exception.
        assertEquals("0_live", _host.getPlugin().getTemplateEntryForEventId("1001@kaltura").getId());
        assertNull(_host.getPlugin().getTemplateEntryForEventId("9999@kaltura"));
    }

    @Test
    public void removeFromKalturaRemovesTheUnitsResource() throws Exception {
        sync(secret(SECRET), "Lecture Hall A");
        // The resource only needs SYSTEM_NAME. The session config is parsed from the Kaltura node
        // of a fresh graph, so it holds the same url and credentials the host was built with.
        // After removeFromKaltura the server must hold no resource.
        ScheduleResource resource = new ScheduleResource();
        resource.setSystemName(ExampleHost.SYSTEM_NAME);
        KalturaSessionConfig config = _host.getPlugin()
                .parseKalturaConfigFromGraphNode(kalturaNode(_host.newCaptureGraph())).get();
        new KalturaEventGenerator(Logger.getAnonymousLogger(), resource, config).removeFromKaltura();
        assertEquals(ImmutableList.of(), resources());
    }

    @Test
    public void ksApplicationTokenAndAdminSecretEachReachKaltura() throws Exception {
        // A session key is first obtained with the admin secret for partner 101, valid one hour,
        // with the "disableentitlement" privilege, to test the "ks" credential.
        String ks = new KalturaClient().startSession(KalturaSessionConfig.withSecret(url(), SECRET, "user", 101,
                Duration.ofHours(1), "disableentitlement"));
        // Three kinds of credential: a ready session key, an application token with its ID and
        // partner (given here as a string), and the admin secret. Each one alone must pull the
        // same 4 events.
        List<Map<String, Object>> credentials = ImmutableList.of(
                ImmutableMap.of("url", url(), "ks", ks),
                ImmutableMap.of("url", url(), "applicationToken", "stand-in-app-token",
                        "applicationTokenID", "0_apptoken", "partnerID", "101"),
                secret(SECRET));
        for (Map<String, Object> credential : credentials) {
            KalturaEventSource.Status status = sync(credential, "Lecture Hall A");
            // The credential's text is the failure message, so a failing assertion shows which
            // kind failed.
            assertEquals(credential.toString(), "Successfully pulled 4 events", status.getMessage());
            // Closed before the next sync builds a new host, so that no two sources poll at once.
            _host.getEventSource().close();
        }

        // A wrong secret must give an unsuccessful status whose message carries the server's
        // START_SESSION_ERROR code.
        KalturaEventSource.Status status = sync(secret("wrong"), "Lecture Hall A");
        assertFalse(status.isSuccess());
        assertTrue(status.getMessage(), status.getMessage().contains("START_SESSION_ERROR"));
    }

    @Test
    public void eventsOfMoreThanOnePageAllArrive() throws Exception {
        // IDs 2000 to 2149 add 150 events, so with the data file's 4 the pull must count 154,
        // which only holds if every page of results is fetched.
        JsonArray events = new JsonArray();
        for (int id = 2000; id < 2150; ++id)
            events.add(event(id, "0_media"));
        restartKaltura(events);
        assertEquals("Successfully pulled 154 events", sync(secret(SECRET), "Lecture Hall A").getMessage());
    }

    @Test
    public void eventWhoseTemplateEntryIsGoneOrUnsetGetsATaskWithTheErrorMessage() throws Exception {
        JsonArray events = new JsonArray();
        // One event names an entry that does not exist; the other gets a JSON null for
        // templateEntryId, since addProperty with null stores a JsonNull. 4 plus 2 gives the count
        // of 6.
        events.add(event(2000, "0_gone"));
        events.add(event(2001, null));
        restartKaltura(events);
        assertEquals("Successfully pulled 6 events", sync(secret(SECRET), "Lecture Hall A").getMessage());
        Event event = _host.getEventSource().getEvent("2000@kaltura").get();
        // A missing or unset entry still yields a task, but one carrying the error message; the
        // unset ID shows as "[null]".
        assertEquals("Kaltura template entry [0_gone] not found. This often means the entry was deleted in the KMC.",
                _host.getEventSource().createTaskForEvent(event).getErrorMessage());
        assertEquals("Kaltura template entry [null] not found. This often means the entry was deleted in the KMC.",
                _host.getEventSource().createTaskForEvent(_host.getEventSource().getEvent("2001@kaltura").get())
                        .getErrorMessage());
        assertNull(_host.getPlugin().getTemplateEntryForEventId("2001@kaltura"));
        // An event whose entry exists gets a task with no error message.
        assertNull(_host.getEventSource().createTaskForEvent(_host.getEventSource().getEvent("1002@kaltura").get())
                .getErrorMessage());
    }

    @Test
    public void unitNameChangeRenamesTheResource() throws Exception {
        sync(secret(SECRET), "Lecture Hall A");
        // A settings update with a new unit name renames the same resource. An empty name falls
        // back to the machine name, as it does at scheduler start.
        _host.send(new SettingsUpdatedEvent(ImmutableMap.of("unit-name", "Lecture Hall B")));
        assertEquals(ImmutableList.of("hall-a:Lecture Hall B"), resources());
        _host.send(new SettingsUpdatedEvent(ImmutableMap.of("unit-name", "")));
        assertEquals(ImmutableList.of("hall-a:" + OSSystemState.getMachineName()), resources());
    }

    @Test
    public void deletingTheSchedulesTemplateIsVetoed() throws Exception {
        sync(secret(SECRET), "Lecture Hall A");
        // The template that the event source was configured with must be vetoed with a reason that
        // names the template; any other template gets no veto.
        DeleteLectureTemplateRequestEvent inUse = new DeleteLectureTemplateRequestEvent(_host.getTemplate());
        _host.send(inUse);
        assertEquals("Template \"Kaltura lecture\" is in use by the Kaltura Scheduler.", inUse.getVetoReason());

        DeleteLectureTemplateRequestEvent other = new DeleteLectureTemplateRequestEvent(
                new TemplateGraph("other", "Other", _host.newCaptureGraph()));
        _host.send(other);
        assertNull(other.getVetoReason());
    }

    @Test
    public void liveStreamEventGetsAStreamerPerConfiguration() throws Exception {
        sync(secret(SECRET), "Lecture Hall A");
        // Two stream configurations give two streamer nodes, in the order they were added.
        _host.getPlugin().addStreamConfiguration(ImmutableMap.of("fps", 15));
        _host.getPlugin().addStreamConfiguration(ImmutableMap.of("size", "1280x720"));
        GraphBuilder.Graph graph = startCapture("1001@kaltura");

        List<GraphBuilder.Graph.Node> streamers = graph.nodes().stream()
                .filter(node -> node.pluginID().equals(ExampleHost.STREAMER_PLUGIN_ID))
                .collect(Collectors.toList());
        assertEquals(2, streamers.size());
        // Element 1 of each streamer's "stream_information" group is the stream name: the entry ID
        // "0_live" plus the configuration's position, counted from 1.
        assertEquals(ImmutableList.of("0_live_1", "0_live_2"), streamers.stream()
                .map(node -> ((Group) node.config().get("stream_information")).getElements().get(1))
                .map(streamName -> ((TextElement) streamName).getValue())
                .collect(Collectors.toList()));
        // A configuration with "fps" puts an FPS throttle, with that same config, before its
        // streamer. One with "size" puts a resampler there instead.
        assertEquals("com.cattura.plugins.video.FPSThrottlePlugin", parent(streamers.get(0)).pluginID());
        assertEquals(ImmutableMap.of("fps", 15), parent(streamers.get(0)).config());
        assertEquals("com.cattura.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin",
                parent(streamers.get(1)).pluginID());
        // For a live-stream event the Kaltura publishing node is taken out of the graph.
        assertFalse(graph.findNode(node -> node.pluginID().equals(ExampleHost.KALTURA_PLUGIN_ID)).isPresent());

        // A recording event's template entry is not a live stream: the graph is left as it was.
        assertEquals(3, startCapture("1002@kaltura").nodes().size());
    }

    @Test
    public void emptyUnitNameAtSchedulerStartGivesTheMachineName() throws Exception {
        // An empty unit name at scheduler start makes the resource carry the machine name.
        assertEquals(OSSystemState.getMachineName(), sync(secret(SECRET), "").getResourceName());
    }

    /**
     * A new host each call, so no state carries over. The one-hour period means that only the
     * first poll runs within a test, and the status it gives is returned, or null after 30
     * seconds.
     */
    private KalturaEventSource.Status sync(Map<String, Object> kalturaNodeConfig, String unitName) throws Exception {
        _host = new ExampleHost(kalturaNodeConfig, unitName, true);
        _host.getEventSource().configure(ImmutableMap.of("template", ExampleHost.TEMPLATE_ID, "poll-period-sec", 3600));
        return _host.awaitStatus();
    }

    /**
     * The "scheduledID" metadata ties the capture to the event; the plug-in edits the fresh graph
     * in place while it handles the construction event.
     */
    private GraphBuilder.Graph startCapture(String eventID) throws Exception {
        CaptureRequest request = new CaptureRequest();
        request.getMetadata().put("scheduledID", eventID);
        GraphBuilder.Graph graph = _host.newCaptureGraph();
        _host.send(new CaptureSessionConstructionEvent(request, graph));
        return graph;
    }

    private static GraphBuilder.Graph.Node parent(GraphBuilder.Graph.Node node) {
        // A streamer's parents may include the writer; the first parent whose plug-in ID lacks
        // "Writer" is the throttle or resampler. get throws if there is none.
        return node.parents().stream().filter(parent -> !parent.pluginID().contains("Writer")).findFirst().get();
    }

    private static GraphBuilder.Graph.Node kalturaNode(GraphBuilder.Graph graph) {
        return graph.findNode(node -> node.pluginID().equals(ExampleHost.KALTURA_PLUGIN_ID)).get();
    }

    private String url() {
        return "http://localhost:" + _kaltura.getPort();
    }

    private Map<String, Object> secret(String secret) {
        return ExampleHost.kalturaNodeConfig(url(), 101, secret, "test-user");
    }

    private List<String> resources() {
        // Each resource as "systemName:name", so one assertion checks both the system it is booked
        // on and the unit name.
        return _kaltura.getResources().stream()
                .map(resource -> resource.get("systemName").getAsString() + ":" + resource.get("name").getAsString())
                .collect(Collectors.toList());
    }

    /**
     * The running server is closed and a new one is started from the data file with the extra
     * events appended to its "events" array. Its port can differ, but url() reads it afresh.
     */
    private void restartKaltura(JsonArray extraEvents) throws IOException {
        _kaltura.close();
        try (Reader reader = new FileReader("stubs/kaltura-data.json")) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            data.getAsJsonArray("events").addAll(extraEvents);
            _kaltura = new KalturaStandInServer(0, new StringReader(data.toString()));
        }
    }

    private static JsonObject event(int id, String templateEntryId) {
        // A record event booked on SYSTEM_NAME, active and lasting 3600. Its startOffset of 3600
        // plus the ID (5600 for 2000) gives each event its own start.
        JsonObject event = new JsonObject();
        event.addProperty("objectType", "KalturaRecordScheduleEvent");
        event.addProperty("id", id);
        event.addProperty("summary", "Event " + id);
        event.addProperty("startOffset", 3600 + id);
        event.addProperty("duration", 3600);
        event.addProperty("status", ScheduleEvent.ACTIVE);
        event.addProperty("templateEntryId", templateEntryId);
        JsonArray resources = new JsonArray();
        resources.add(ExampleHost.SYSTEM_NAME);
        event.add("resourceSystemNames", resources);
        return event;
    }
}
