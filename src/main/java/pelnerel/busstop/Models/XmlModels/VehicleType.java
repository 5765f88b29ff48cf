package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

/**
 * ORMLite table of the vehicle types from the equipment master. Id is the server's key, and
 * Vehicle.VehicleTypeId holds it.
 */
@DatabaseTable
@ElementList
public class VehicleType implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(name = "Id")
    @DatabaseField(id = true)
    private String Id;
    @Attribute(name = "Name")
    @DatabaseField(columnName = "Name")
    private String Name;

    public VehicleType() {
    }

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    /**
     * Spinners show the name.
     */
    @Override
    public String toString() {
        return Name;
    }
}
