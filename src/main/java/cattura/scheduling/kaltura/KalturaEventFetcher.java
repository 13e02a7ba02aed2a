package cattura.scheduling.kaltura;

import cattura.kaltura.KalturaClient;
import cattura.scheduling.kaltura.vos.ScheduleEvent;
import cattura.scheduling.kaltura.vos.ScheduleEvents;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class takes a filter parameters and queries Kaltura for
 * the returned {@link cattura.scheduling.kaltura.vos.ScheduleEvent}
 */
public class KalturaEventFetcher {

	private static final Logger LOGGER = Logger.getLogger( KalturaEventFetcher.class.getName() );

	private static final String SCHEDULE_EVENT_SERVICE = "schedule_scheduleevent";

	private final KalturaClient _wrapper;
	private final int _pageSize = 100;

	public KalturaEventFetcher( KalturaClient client ) {
		_wrapper = client;
	}

	/**
	 * Requests pages of 100 from index 1 until the total from the first page has been collected,
	 * or until an empty page arrives while events are still expected. The filter is merged after
	 * objectType, so a filter key named "objectType" makes build() throw IllegalArgumentException.
	 */
	public List<ScheduleEvent> getSchedulePages( Map<String, Object> filter ) throws InterruptedException, ExecutionException {

		List<ScheduleEvent> allEvents = Lists.newArrayList();
		int total = -1;

		for( int page = 1; true; ++page ) {

			ScheduleEvents response = _wrapper.execute( SCHEDULE_EVENT_SERVICE, "list", ImmutableMap.of(
				"filter", ImmutableMap.builder()
					.put( "objectType", "KalturaScheduleEventFilter" )
					.putAll( filter )
					.build(),
				"pager", ImmutableMap.of(
					"objectType", "KalturaPager",
					"pageIndex", page,
					"pageSize", _pageSize
				)
			) , ScheduleEvents.class ).getOrRethrow();

			// Only the first page's total counts; totals reported by later pages are ignored.
			if( total == -1 ) { // if total hasn't been set yet
				total = response.getTotalCount();
			}

			// An empty page is accepted when the total is already reached, so a total of 0 ends
			// after one request.
			if( !response.getObjects().isEmpty() || total <= allEvents.size() ) {
				// if there were some objects found, or there were not expected to be more
				allEvents.addAll( response.getObjects() );

			} else {
				// No more objects were found even though there were expected to be more
				LOGGER.log( Level.WARNING, "Expected {0} total events but only found {1}!", new Object[]{ total, allEvents.size() } );
				break;

			}

			if( total < -1 || total > allEvents.size() ) {
				// If the page results say there should be objects yet to be found
			} else {
				// All expected objects have been found
				break;
			}
		}

		return Collections.unmodifiableList( allEvents );
	}
}
