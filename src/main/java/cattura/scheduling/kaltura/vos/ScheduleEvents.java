/*
 * Page of schedule events: a total count plus the listed objects.
 */
package cattura.scheduling.kaltura.vos;

import java.util.List;

import lombok.Data;

@Data
public class ScheduleEvents {

    private int _totalCount;
    private List<ScheduleEvent> _objects;

}
