/*
 * Location schedule resource; its object type is a final constant, so Lombok generates only a
 * getter for it.
 */
package cattura.scheduling.kaltura.vos;

import lombok.Data;

@Data
public class ScheduleResource {

    private final String _objectType = "KalturaLocationScheduleResource";

    private int _id;
    private String _name;
    private String _systemName;

}
