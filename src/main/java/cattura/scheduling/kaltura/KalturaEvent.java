/*
 * Presents a Kaltura schedule event, together with its template media entry, as an ExternalEvent
 * that another calendar system can hold. The public constructor derives the id, title, owner and
 * times from the ScheduleEvent, keeping times as epoch milliseconds. The getters turn those into
 * new Date objects, and the source id and name are the same constants for every instance.
 */
package cattura.scheduling.kaltura;

import cattura.kaltura.vos.MediaEntry;
import cattura.scheduling.kaltura.vos.ScheduleEvent;
import cattura.scheduling.scheduler.model.vos.ExternalEvent;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * This event reflection of a Kaltura schedule event could be contained in another calendar system
 *
 */
@Value
@NonFinal
@RequiredArgsConstructor( access = AccessLevel.PRIVATE, onConstructor = @__( @ConstructorProperties( { "kalturaEvent", "templateEntry", "iD", "title", "owner", "startTime", "stopTime", "externalEventURL" } ) ) )
@EqualsAndHashCode( callSuper = false )
public class KalturaEvent extends ExternalEvent implements Serializable {

	private final String _sourceID = KalturaEventSource.SOURCE;
	private final String _sourceName = "Kaltura";

	private final ScheduleEvent _kalturaEvent;
	private final MediaEntry _templateEntry;

	private final String _ID;
	private final String _title;
	private final String _owner;
	private final String _groupID = null;
	private final long _startTime, _stopTime;
	private final String _externalEventURL;

	public KalturaEvent( String externalURL, ScheduleEvent event, MediaEntry templateEntry ) {
		_kalturaEvent = event;
		// The id gets a source suffix, so event 42 becomes "42@kaltura".
		_ID = event.getId() + "@kaltura";
		_title = event.getSummary();
		_owner = event.getOwnerId();
		// Kaltura dates are epoch seconds, and multiplying by 1000L makes them milliseconds as a
		// long.
		_startTime = event.getStartDate() * 1000L;
		// The stop time is start plus duration. For example, start 1000 and duration 3600 give
		// 4600000 ms.
		_stopTime = (event.getStartDate() + event.getDuration()) * 1000L;
		_externalEventURL = externalURL;
		_templateEntry = templateEntry;
	}

	@Override
	public Date getStartTime() {
		// The time is held as a long, so each call builds a new Date and callers cannot change the
		// stored value.
		return new Date( _startTime );
	}

	@Override
	public Date getStopTime() {
		return new Date( _stopTime );
	}

	@Override
	public String getSourceID() {
		return _sourceID;
	}

	@Override
	public String getSourceName() {
		return _sourceName;
	}
}
