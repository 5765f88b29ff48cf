package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

/**
 * ORMLite table of the location types from the equipment master. Id is the server's key.
 */
@DatabaseTable
@ElementList
public class LocationType implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(name = "Id")
    @DatabaseField(id = true)
    private String Id;
    @Attribute(name = "Name")
    @DatabaseField(columnName = "Name")
    private String Name;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    /**
     * Spinners show the name.
     */
    @Override
    public String toString() {
        return Name;
    }
}
