package cattura.scheduling.kaltura;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.KalturaSessionConfig;
import cattura.kaltura.vos.MediaEntry;
import cattura.scheduling.kaltura.vos.ScheduleEvent;
import cattura.scheduling.kaltura.vos.ScheduleResource;
import cattura.scheduling.kaltura.vos.ScheduleResources;
import cattura.scheduling.scheduler.utils.DateTimeUtils;
import cattura.utils.data_structures.Either;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Fetches a schedule from Kaltura that can be added to a calendar or something of that sort.
 */

@Data
public class KalturaEventGenerator implements Supplier<List<KalturaEvent>> {

	private final KalturaSessionConfig _config;
	/**
	 * Both arguments must be integral for %d, otherwise String.format throws
	 * IllegalFormatConversionException.
	 */
	private static final String URL_FORMAT = "http://%d.mediaspace.kaltura.com/recscheduling/index/edit-event/eventid/%d";

	private final Logger _logger;
	private final KalturaClient _wrapper;
	private final KalturaEventFetcher _fetcher;
	private final KalturaEntryFetcher _entryFetcher;

	private ScheduleResource _scheduleResource;

	private static final String SCHEDULE_RESOURCE_SERVICE = "schedule_scheduleresource";

	public KalturaEventGenerator( Logger logger, ScheduleResource scheduleResource, KalturaSessionConfig config ) {
		_logger = logger;
		_config = config;
		_scheduleResource = scheduleResource;

		// Each generator has its own client, and both fetchers below use this same instance.
		_wrapper = new KalturaClient();
		_wrapper.setLogger( _logger );
		_fetcher = new KalturaEventFetcher( _wrapper );
		_entryFetcher = new KalturaEntryFetcher( _wrapper );
	}

	/**
	 * @return list of all KalturaEvents from the last to next month
	 */
	@Override
	public List<KalturaEvent> get() {

		// Fetches active events for the resource and expands recurring ones into their
		// occurrences. It keeps only those starting inside the date range and attaches their
		// template entries. Any failure is rethrown wrapped in a RuntimeException.
		Map<String, Object> filter = Maps.newLinkedHashMap();

		filter.put( "resourceSystemNamesLike", _scheduleResource.getSystemName() );
		filter.put( "statusEqual", ScheduleEvent.ACTIVE ); // filter to display only the schedules with status active

		_logger.log( Level.FINER, "KalturaEventFetcher being called with filter parameters {0}", filter );

		try {
			// Every public operation starts a session before its calls.
			startSession();

			List<ScheduleEvent> initialEvents = _fetcher.getSchedulePages( filter );

            _logger.log( Level.FINER, "KalturaEventFetcher fetched {0} initial events", initialEvents.size() );

            // Computed once so every event is checked against the same bounds. getRecurrences
            // computes its own range through applyDateFilters.
            final Range<Instant> dateRange = getDateRange();

			// A recurring parent is replaced by its child occurrences and is not kept itself. Only
			// the start time is checked, and the open range excludes starts exactly on a bound.
			List<ScheduleEvent> scheduleEvents = initialEvents.stream()
				.map( this::getRecurrences ) // get any recurrence events if they exist
				.flatMap( Collection::stream )
				.filter( event -> rangeContainsEvent( dateRange, event ) )
				.collect( Collectors.toList() );

			// One batched request covers all template entries; a template id shared by several
			// events is stored once. An event without a template id asks for none, and its
			// template counts as absent.
			Map<String, Either<MediaEntry>> templateEntries = _entryFetcher.getEntriesById(
				scheduleEvents.stream().map( ScheduleEvent::getTemplateEntryId ).filter( Objects::nonNull ).collect( Collectors.toList() ) )
				.getOrRethrow();

			List<KalturaEvent> events = scheduleEvents.stream().map(
				event -> new KalturaEvent( String.format( URL_FORMAT, _config.getPartnerId(), event.getId() ), event,
				                           templateEntries.getOrDefault( event.getTemplateEntryId(), Either.make( null ) ).or( null ) ) )
				.collect( Collectors.toList() );

			_logger.log( Level.INFO, "KalturaEventGenerator generated {0} events", events.size() );

			return events;

		} catch( Exception exception ) {
			throw new RuntimeException( exception );
		}
	}

	public String startSession() throws Exception {
		return _wrapper.startSession( _config );
	}

	/**
	 * Looks up by system name and returns the first match. Emptiness is decided by totalCount, not
	 * by the list size.
	 */
	public Optional<ScheduleResource> getScheduleResource() {
		try {
			startSession();
			ScheduleResources response = _wrapper.execute( SCHEDULE_RESOURCE_SERVICE, "list", ImmutableMap.of(
				"filter", ImmutableMap.of(
					"objectType", "KalturaScheduleResourceFilter",
					"systemNameEqual", _scheduleResource.getSystemName()
				)
			), ScheduleResources.class ).getOrRethrow();

			return response.getTotalCount() == 0 ? Optional.empty() : Optional.of( response.getObjects().get( 0 ) );
		} catch( Exception exception ) {
			throw new RuntimeException( exception );
		}
	}

	/**
	 * Updates the resource with this system name if one exists, otherwise adds it. The field is
	 * then replaced with the copy Kaltura returns.
	 */
	public ScheduleResource pushToKaltura() {
		try {
			ScheduleResource resource = getScheduleResource().orElse( null );
			// getScheduleResource starts its own session, and one is started again here before the
			// write.
			startSession();

			if( resource != null ) {
				resource = _wrapper.execute( SCHEDULE_RESOURCE_SERVICE, "update", ImmutableMap.of(
					"scheduleResourceId", resource.getId(),
					"scheduleResource", ImmutableMap.of(
						"objectType", _scheduleResource.getObjectType(),
						"name", _scheduleResource.getName(),
						"systemName", _scheduleResource.getSystemName()
					)
				), ScheduleResource.class ).getOrRethrow();

			} else {
				resource = _wrapper.execute( SCHEDULE_RESOURCE_SERVICE, "add", ImmutableMap.of(
					"scheduleResource", ImmutableMap.of(
						"objectType", _scheduleResource.getObjectType(),
						"name", _scheduleResource.getName(),
						"systemName", _scheduleResource.getSystemName()
					) ), ScheduleResource.class ).getOrRethrow();

			}

			// Set the schedule resource instance field to match what's in kaltura now
			_scheduleResource = resource;

			return resource;
		} catch( Exception exception ) {
			throw new RuntimeException( exception );
		}
	}

	/**
	 * Does nothing when no resource with this system name exists.
	 */
	public void removeFromKaltura() {
		getScheduleResource().ifPresent(
			resource -> {
				try {
					startSession();

					_wrapper.execute( SCHEDULE_RESOURCE_SERVICE, "delete", ImmutableMap.of(
						"scheduleResourceId", resource.getId()
					) ).getOrRethrow();
				} catch( Exception exception ) {
					throw new RuntimeException( exception );
				}
			}
		);
	}

	/**
	 * This function will return all schedule event recurrences that the
	 * input parameter schedule event could have, since recurrences are all
	 * children events
	 * @param parentEvent a main schedule event that may have some recurrences
	 * @return the list of recurrence events
	 */
	private List<ScheduleEvent> getRecurrences ( ScheduleEvent parentEvent ){
		// Non-recurring events stand for themselves.
		if(parentEvent.getRecurrence() == null){
			return ImmutableList.of( parentEvent );
		}

		Map <String, Object> filter = Maps.newLinkedHashMap();

		filter.put( "parentIdEqual", parentEvent.getId() );
		filter.put( "statusEqual", ScheduleEvent.ACTIVE );
		// Occurrences are limited by date on the server here, then again by rangeContainsEvent in
		// get().
		applyDateFilters( filter );

		_logger.log( Level.FINER, "KalturaEventFetcher being called with filter parameters ({0})", filter );

		try {
			List<ScheduleEvent> events = _fetcher.getSchedulePages( filter );

			_logger.log( Level.FINER, "KalturaEventFetcher fetched {0} events for recurrence {1}",
				new Object[]{ events.size(), parentEvent.getId() } );

			return events;
		} catch( InterruptedException | ExecutionException exception ) {
			throw new RuntimeException( exception );
		}
	}

	/**
	 * Gets the {@link Instant start point} from the previous month and the
	 * {@link Instant end point} in the next month using {@link DateTimeUtils}.
	 * Then modifies the filter parameters to apply a start and end constraint
	 * when applied to Kaltura queries.
	 * @param filter to which to apply the date range
	 * @return the same filter with the date constraints added
	 */
	protected Map<String, Object> applyDateFilters( Map<String, Object> filter ) {
		Range<Instant> dateRange = getDateRange();

		if( dateRange.hasLowerBound() ) {
			// The filter takes epoch seconds, not milliseconds.
			filter.put( "startDateGreaterThanOrEqual", (int) dateRange.lowerEndpoint().getEpochSecond() );
		}
		if( dateRange.hasUpperBound() ) {
			filter.put( "endDateLessThanOrEqual", (int) dateRange.upperEndpoint().getEpochSecond() );
		}

		return filter;
	}

	/**
	 * The range runs from the start of the "last month" interval to the end of the "next month"
	 * interval, with both ends excluded. It throws if DateTimeUtils cannot resolve either string.
	 */
	protected Range<Instant> getDateRange() {
		return Range.open(
			DateTimeUtils.intervalFromString( "last month" ).getOrRethrow().getStart(),
			DateTimeUtils.intervalFromString( "next month" ).getOrRethrow().getEnd()
		);
	}

	private Date getAsDate( Integer value ){
		return( value != null ) ? new Date( value * 1000L ) : null;
	}

	private static boolean rangeContainsEvent( Range<Instant> range, ScheduleEvent event ) {
		// An event that starts before the range but runs into it is excluded.
		return range.contains( Instant.ofEpochSecond( event.getStartDate() ) );
	}
}
