package cattura.scheduling.kaltura;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.vos.MediaEntry;
import cattura.utils.data_structures.Either;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class is intended to fetch the media entries for an input list of
 * objectIDs.  It is used by {@link cattura.scheduling.kaltura.KalturaEventGenerator}.
 */
public class KalturaEntryFetcher {
	private static final String MEDIA_SERVICE = "media";

	private final KalturaClient _wrapper;

	public KalturaEntryFetcher( KalturaClient client ) {
		_wrapper = client;
	}

	public Either<MediaEntry> getEntryById( String entryId ) {
		return _wrapper.execute( MEDIA_SERVICE, "get", ImmutableMap.of( "entryId", entryId ), MediaEntry.class );
	}

	/**
	 * Sends one media "get" per id in a single multi-request. The map keeps the input order, and
	 * each value holds that entry or its own failure.
	 */
	public Either<Map<String, Either<MediaEntry>>> getEntriesById( Collection<String> entryIds ) {
		return _wrapper.executeMulti( entryIds.stream().map( entryId -> ImmutableMap.<String, Object>of(
			"service", MEDIA_SERVICE,
			"action", "get",
			"entryId", entryId
		) ).collect( Collectors.toList() ), objectType -> MediaEntry.class ).map( result -> {
			Map<String, Either<MediaEntry>> entries = Maps.newLinkedHashMap();

			// results come back in the same order as the requested ids
			Iterator<String> iterator = entryIds.iterator();
			// Pairs the i-th result with the i-th id, so the result must hold at least
			// entryIds.size() items. Duplicate ids collapse to one key, and the later result wins.
			for( int i = 0; i < entryIds.size(); ++i ) {
				entries.put( iterator.next(), (Either<MediaEntry>) result.get( i ) );
			}

			return Collections.unmodifiableMap( entries );
		} );
	}
}
