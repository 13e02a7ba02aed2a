// Stand-in for the maker's Kaltura client library: Kaltura's JSON API over HTTP. A request is a POST
// of its params and the ks as JSON to {url}/api_v3/service/{service}/action/{action}?format=1; JSON
// names are the field names less the "_".
package cattura.kaltura;

import cattura.utils.data_structures.Either;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KalturaClient {
    private static final int ADMIN_SESSION = 2;
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(field -> field.getName().replaceFirst("^_", ""))
            .create();

    private Logger _logger = Logger.getLogger(KalturaClient.class.getName());
    private String _url;
    private String _ks;

    public void setLogger(Logger logger) {
        _logger = logger;
    }

    public static KalturaClient withSession(KalturaSessionConfig config) throws Exception {
        KalturaClient client = new KalturaClient();
        client.startSession(config);
        return client;
    }

    /**
     * Opens a session by the config's ks, application token or admin secret, and uses it for the
     * calls that follow.
     */
    public String startSession(KalturaSessionConfig config) throws Exception {
        String url = config.getUrl();
        _url = url.contains("://") ? url : "https://" + url;
        _ks = null;
        if (config.getKs() != null) {
            _ks = config.getKs();
        } else if (config.getApplicationToken() != null) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("widgetId", "_" + config.getPartnerId());
            _ks = execute("session", "startWidgetSession", params, JsonObject.class).getOrRethrow()
                    .get("ks").getAsString();
            params.clear();
            params.put("id", config.getApplicationTokenID());
            params.put("tokenHash", Hashing.sha256()
                    .hashString(_ks + config.getApplicationToken(), Charsets.UTF_8).toString());
            _ks = execute("apptoken", "startSession", params, JsonObject.class).getOrRethrow()
                    .get("ks").getAsString();
        } else {
            Map<String, Object> params = Maps.newHashMap();
            params.put("secret", config.getSecret());
            params.put("userId", config.getUserID());
            params.put("type", ADMIN_SESSION);
            params.put("partnerId", config.getPartnerId());
            params.put("expiry", config.getExpiry().getSeconds());
            params.put("privileges", config.getPrivileges());
            _ks = execute("session", "start", params, String.class).getOrRethrow();
        }
        return _ks;
    }

    public <T> Either<T> execute(String service, String action, Map<String, ?> params, Class<T> type) {
        return post("service/" + service + "/action/" + action, params)
                .map(reply -> read(reply, type));
    }

    public Either<Object> execute(String service, String action, Map<String, ?> params) {
        return execute(service, action, params, Object.class);
    }

    /**
     * Sends the requests (each with its "service" and "action") as one multi-request. Each result
     * is read as the type that its objectType maps to, or holds its own failure.
     */
    public Either<List<Either<?>>> executeMulti(List<? extends Map<String, ?>> requests,
                                               Function<String, Class<?>> types) {
        if (requests.isEmpty())
            return Either.make(ImmutableList.of());

        Map<String, Object> params = Maps.newLinkedHashMap();
        for (int i = 0; i < requests.size(); ++i)
            params.put(String.valueOf(i + 1), requests.get(i));

        return post("service/multirequest", params).map(reply -> {
            ImmutableList.Builder<Either<?>> results = ImmutableList.builder();
            for (JsonElement result : reply.getAsJsonArray()) {
                String objectType = result.isJsonObject() && result.getAsJsonObject().has("objectType")
                        ? result.getAsJsonObject().get("objectType").getAsString()
                        : null;
                results.add(Either.make(result).map(element -> read(element, types.apply(objectType))));
            }
            return results.build();
        });
    }

    private Either<JsonElement> post(String path, Map<String, ?> params) {
        try {
            JsonObject body = GSON.toJsonTree(params).getAsJsonObject();
            if (_ks != null && !body.has("ks"))
                body.addProperty("ks", _ks);

            _logger.log(Level.FINER, "Kaltura request {0}: {1}", new Object[]{path, body});
            HttpURLConnection connection = (HttpURLConnection) new URL(_url + "/api_v3/" + path + "?format=1")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(Charsets.UTF_8));
            }
            InputStream input = connection.getResponseCode() < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            try (InputStreamReader reader = new InputStreamReader(input, Charsets.UTF_8)) {
                return Either.make(JsonParser.parseString(CharStreams.toString(reader)));
            }
        } catch (Exception exception) {
            return Either.make(exception);
        }
    }

    /**
     * A KalturaAPIException reply is thrown, with its message and code.
     */
    private static <T> T read(JsonElement reply, Class<T> type) throws Exception {
        if (reply.isJsonObject() && reply.getAsJsonObject().has("objectType")
                && reply.getAsJsonObject().get("objectType").getAsString().equals("KalturaAPIException")) {
            JsonObject error = reply.getAsJsonObject();
            throw new Exception(error.get("message").getAsString() + " (" + error.get("code").getAsString() + ")");
        }
        return GSON.fromJson(reply, type);
    }
}
