// Stand-in for the maker's Kaltura client library: how a session is opened.
package cattura.kaltura;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class KalturaSessionConfig {
    private final String _url;
    private final String _ks;
    private final String _applicationTokenID;
    private final String _applicationToken;
    private final String _secret;
    private final String _userID;
    /**
     * Null for a session given as a ks.
     */
    private final Integer _partnerId;
    private final Duration _expiry;
    private final String _privileges;

    public static KalturaSessionConfig withKs(String url, String ks) {
        return new KalturaSessionConfig(url, ks, null, null, null, null, null, null, null);
    }

    public static KalturaSessionConfig withApplicationToken(String url, String tokenID, String token, int partnerId) {
        return new KalturaSessionConfig(url, null, tokenID, token, null, null, partnerId, null, null);
    }

    public static KalturaSessionConfig withSecret(String url, String secret, String userID, int partnerId,
                                                  Duration expiry, String privileges) {
        return new KalturaSessionConfig(url, null, null, null, secret, userID, partnerId, expiry, privileges);
    }
}
