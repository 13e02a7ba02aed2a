// Stand-in for Kaltura itself, which cannot be had here: a small in-memory HTTP server that
// answers the Kaltura API calls the plug-in makes, in Kaltura's JSON wire format, from a data file
// (partners, media entries and schedule events) and from what its callers add.
package kaltura.standin;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Answers Kaltura API posts by reading each JSON request body, running single calls or numbered
 * multirequest items through one synchronized dispatcher, and replying with HTTP 200 JSON either
 * way, with errors sent as KalturaAPIException objects. Session strings live in a shared map, so a
 * caller must first start a session with the partner secret, or through a widget session plus an
 * app-token hash, before any schedule or media call will succeed.
 */
public final class KalturaStandInServer implements AutoCloseable {
    private static final String ADMIN = "admin", WIDGET = "widget";

    private static final class KalturaError extends RuntimeException {
        private final String _code;

        private KalturaError(String code, String message) {
            super(message);
            _code = code;
        }
    }

    private final HttpServer _server;
    private final JsonObject _data;
    private final Map<String, String> _sessions = Maps.newHashMap();
    private final Map<Integer, JsonObject> _resources = Maps.newTreeMap();
    private int _lastResourceId;

    /**
     * Serves the data on this machine's loopback address; port 0 takes a free port. An event's
     * "startOffset" is its start in seconds from now, so the data never goes stale.
     */
    public KalturaStandInServer(int port, Reader data) throws IOException {
        _data = JsonParser.parseReader(data).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        for (JsonObject event : objects(_data.getAsJsonArray("events")))
            event.addProperty("startDate", now + event.get("startOffset").getAsLong());

        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/api_v3/service/", this::handle);
        _server.start();
    }

    public static void main(String[] args) throws IOException {
        try (Reader data = new FileReader(args[1])) {
            KalturaStandInServer server = new KalturaStandInServer(Integer.parseInt(args[0]), data);
            System.out.println("Kaltura stand-in at http://localhost:" + server.getPort());
        }
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * The schedule resources that the callers have added, in id order.
     */
    public synchronized List<JsonObject> getResources() {
        return _resources.values().stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    @Override
    public void close() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JsonObject params = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), Charsets.UTF_8)).getAsJsonObject();
        JsonElement reply;
        if (path[3].equals("multirequest")) {
            // Requests are "1", "2", ...; each takes the outer ks unless it has its own.
            JsonArray results = new JsonArray();
            for (int i = 1; params.has(String.valueOf(i)); ++i) {
                JsonObject request = params.getAsJsonObject(String.valueOf(i));
                if (!request.has("ks") && params.has("ks"))
                    request.add("ks", params.get("ks"));
                results.add(answer(request.get("service").getAsString(), request.get("action").getAsString(), request));
            }
            reply = results;
        } else {
            reply = answer(path[3], path[5], params);
        }

        byte[] body = reply.toString().getBytes(Charsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private synchronized JsonElement answer(String service, String action, JsonObject params) {
        try {
            return call(service + "." + action, params);
        } catch (KalturaError error) {
            JsonObject exception = new JsonObject();
            exception.addProperty("objectType", "KalturaAPIException");
            exception.addProperty("code", error._code);
            exception.addProperty("message", error.getMessage());
            return exception;
        }
    }

    private JsonElement call(String method, JsonObject params) {
        switch (method) {
            // Unlike Kaltura's session.start, this ignores the requested session type, user id,
            // expiry and privileges: a matching admin secret always yields an admin session.
            case "session.start": {
                JsonObject partner = partner(params.get("partnerId").getAsInt());
                if (!partner.get("adminSecret").equals(params.get("secret")))
                    throw new KalturaError("START_SESSION_ERROR", "Error while starting session for partner ["
                            + params.get("partnerId") + "]");
                return new JsonPrimitive(newSession(ADMIN));
            }
            case "session.startWidgetSession": {
                partner(Integer.parseInt(params.get("widgetId").getAsString().substring(1)));
                return session(newSession(WIDGET));
            }
            case "apptoken.startSession": {
                String ks = requireSession(params, WIDGET);
                JsonObject token = objects(_data.getAsJsonArray("partners")).stream()
                        .flatMap(partner -> objects(partner.getAsJsonArray("appTokens")).stream())
                        .filter(appToken -> appToken.get("id").equals(params.get("id")))
                        .findFirst()
                        .orElseThrow(() -> new KalturaError("APP_TOKEN_ID_NOT_FOUND",
                                "Application token id [" + params.get("id") + "] not found"));
                // The hash is always SHA-256 of the widget KS followed by the token, whereas
                // Kaltura uses the hash type stored with each app token; the session returned is
                // always an admin one, whatever the token's own session settings.
                String hash = Hashing.sha256().hashString(ks + token.get("token").getAsString(), Charsets.UTF_8)
                        .toString();
                if (!hash.equals(params.get("tokenHash").getAsString()))
                    throw new KalturaError("INVALID_APP_TOKEN_HASH", "Invalid application token hash");
                return session(newSession(ADMIN));
            }
        }

        requireSession(params, ADMIN);
        switch (method) {
            case "schedule_scheduleevent.list":
                return listEvents(params.getAsJsonObject("filter"), params.getAsJsonObject("pager"));
            case "schedule_scheduleresource.list": {
                JsonElement systemName = params.getAsJsonObject("filter").get("systemNameEqual");
                return listResponse("KalturaScheduleResourceListResponse", _resources.values().stream()
                        .filter(resource -> resource.get("systemName").equals(systemName))
                        .collect(Collectors.toList()), params.getAsJsonObject("pager"));
            }
            case "schedule_scheduleresource.add": {
                JsonObject resource = params.getAsJsonObject("scheduleResource").deepCopy();
                resource.addProperty("id", ++_lastResourceId);
                _resources.put(_lastResourceId, resource);
                return resource;
            }
            case "schedule_scheduleresource.update": {
                JsonObject resource = resource(params);
                params.getAsJsonObject("scheduleResource").entrySet()
                        .forEach(field -> resource.add(field.getKey(), field.getValue()));
                return resource;
            }
            case "schedule_scheduleresource.delete":
                _resources.remove(resource(params).get("id").getAsInt());
                return JsonNull.INSTANCE;
            case "media.get":
                return objects(_data.getAsJsonArray("entries")).stream()
                        .filter(entry -> entry.get("id").equals(params.get("entryId")))
                        .findFirst()
                        .orElseThrow(() -> new KalturaError("ENTRY_ID_NOT_FOUND",
                                "Entry id \"" + params.get("entryId").getAsString() + "\" not found"));
            default:
                throw new KalturaError("SERVICE_FORBIDDEN", "The access to service [" + method + "] is forbidden");
        }
    }

    /**
     * Without parentIdEqual only top-level events are listed: the occurrences of a recurring event
     * are listed by their parent's id.
     */
    private JsonObject listEvents(JsonObject filter, JsonObject pager) {
        List<JsonObject> events = objects(_data.getAsJsonArray("events")).stream()
                .filter(event -> !filter.has("resourceSystemNamesLike") || strings(event, "resourceSystemNames")
                        .anyMatch(name -> name.contains(filter.get("resourceSystemNamesLike").getAsString())))
                .filter(event -> !filter.has("statusEqual") || event.get("status").equals(filter.get("statusEqual")))
                .filter(event -> integer(event, "parentId") == integer(filter, "parentIdEqual"))
                .filter(event -> !filter.has("startDateGreaterThanOrEqual")
                        || integer(event, "startDate") >= integer(filter, "startDateGreaterThanOrEqual"))
                .filter(event -> !filter.has("endDateLessThanOrEqual") || integer(event, "startDate")
                        + integer(event, "duration") <= integer(filter, "endDateLessThanOrEqual"))
                .collect(Collectors.toList());
        return listResponse("KalturaScheduleEventListResponse", events, pager);
    }

    /**
     * One page of the objects, by pageIndex from 1 and pageSize (30 without a pager), and their
     * total count.
     */
    private static JsonObject listResponse(String objectType, List<JsonObject> objects, JsonObject pager) {
        long pageIndex = pager == null ? 1 : integer(pager, "pageIndex");
        long pageSize = pager == null ? 30 : integer(pager, "pageSize");
        JsonObject response = new JsonObject();
        response.addProperty("objectType", objectType);
        response.addProperty("totalCount", objects.size());
        JsonArray page = new JsonArray();
        objects.stream().skip((pageIndex - 1) * pageSize).limit(pageSize).forEach(page::add);
        response.add("objects", page);
        return response;
    }

    private JsonObject resource(JsonObject params) {
        JsonObject resource = _resources.get(params.get("scheduleResourceId").getAsInt());
        if (resource == null)
            throw new KalturaError("INVALID_OBJECT_ID", "Invalid object id [" + params.get("scheduleResourceId") + "]");
        return resource;
    }

    private JsonObject partner(int id) {
        return objects(_data.getAsJsonArray("partners")).stream()
                .filter(partner -> partner.get("id").getAsInt() == id)
                .findFirst()
                .orElseThrow(() -> new KalturaError("INVALID_PARTNER_ID", "Invalid partner id [" + id + "]"));
    }

    /**
     * Sessions here are random hex strings that never expire and carry no partner or signature,
     * unlike Kaltura's signed KS.
     */
    private String newSession(String kind) {
        String ks = UUID.randomUUID().toString().replace("-", "");
        _sessions.put(ks, kind);
        return ks;
    }

    private String requireSession(JsonObject params, String kind) {
        String ks = params.has("ks") ? params.get("ks").getAsString() : "";
        if (!kind.equals(_sessions.get(ks)))
            throw new KalturaError("INVALID_KS", "Invalid KS \"" + ks + "\"");
        return ks;
    }

    private static JsonObject session(String ks) {
        JsonObject session = new JsonObject();
        session.addProperty("objectType", "KalturaSessionInfo");
        session.addProperty("ks", ks);
        return session;
    }

    private static long integer(JsonObject object, String field) {
        return object.has(field) ? object.get(field).getAsLong() : 0;
    }

    private static Stream<String> strings(JsonObject object, String field) {
        return object.has(field)
                ? StreamSupport.stream(object.getAsJsonArray(field).spliterator(), false).map(JsonElement::getAsString)
                : Stream.empty();
    }

    private static List<JsonObject> objects(JsonArray array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsJsonObject)
                .collect(Collectors.toList());
    }
}
