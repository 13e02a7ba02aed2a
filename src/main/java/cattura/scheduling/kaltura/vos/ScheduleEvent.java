/*
 * Value object for one Kaltura schedule event, with Lombok-generated accessors, equals and
 * hashCode, plus two checks derived from its type and recurrence fields.
 */
package cattura.scheduling.kaltura.vos;

import java.io.Serializable;

import lombok.Data;

@Data
public class ScheduleEvent implements Serializable {

    public static final int ACTIVE = 2;
    private static final String LIVE_STREAM_EVENT_TYPE = "KalturaLiveStreamScheduleEvent";

    private String _objectType;
    private int _id;
    private int _parentId;
    private String _summary;
    private String _ownerId;
    private long _startDate;
    private long _duration;
    private int _status;
    private String _templateEntryId;
    private String _tags;
    private String _organizer;
    private String _categoryIds;
    private Object _recurrence;


    public boolean isRecurringEvent(){
        // Any non-null recurrence value, whatever its contents, marks the event as recurring.
        return _recurrence != null;
    }

    public boolean isLiveStreamEvent(){
        // Exact, case-sensitive match on the object type; a null _objectType yields false.
        return LIVE_STREAM_EVENT_TYPE.equals(_objectType);
    }

}
