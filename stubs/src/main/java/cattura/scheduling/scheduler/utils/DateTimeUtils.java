// Stand-in for the host scheduler's date utilities: named intervals of calendar months.
package cattura.scheduling.scheduler.utils;

import cattura.utils.data_structures.Either;

import java.time.YearMonth;
import java.time.ZoneId;

import org.threeten.extra.Interval;

public final class DateTimeUtils {
    /**
     * "last month" and "next month" are whole calendar months in the system time zone; any other
     * phrase gives a failure.
     */
    public static Either<Interval> intervalFromString(String phrase) {
        YearMonth month = YearMonth.now();
        if (phrase.equals("last month"))
            month = month.minusMonths(1);
        else if (phrase.equals("next month"))
            month = month.plusMonths(1);
        else
            return Either.make(new IllegalArgumentException("Unknown interval: " + phrase));

        ZoneId zone = ZoneId.systemDefault();
        return Either.make(Interval.of(month.atDay(1).atStartOfDay(zone).toInstant(),
                month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant()));
    }
}
