/*
 * Page of schedule resources: a total count plus the listed objects.
 */
package cattura.scheduling.kaltura.vos;

import java.util.List;

import lombok.Data;

@Data
public class ScheduleResources {

    private int _totalCount;
    private List<ScheduleResource> _objects;

}
