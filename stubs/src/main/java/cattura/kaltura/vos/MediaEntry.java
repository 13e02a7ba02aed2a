// Stand-in for the maker's Kaltura client library: a media entry as Kaltura returns it.
package cattura.kaltura.vos;

import java.io.Serializable;

import lombok.Data;

@Data
public class MediaEntry implements Serializable {
    private static final String LIVE_STREAM_ENTRY_TYPE = "KalturaLiveStreamEntry";

    private String _objectType;
    private String _id;
    private String _name;
    private String _primaryBroadcastingUrl;
    private String _streamName;

    public boolean isLiveStreamEntry() {
        return LIVE_STREAM_ENTRY_TYPE.equals(_objectType);
    }
}
