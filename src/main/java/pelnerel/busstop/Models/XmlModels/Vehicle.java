/*
 * Maps a vehicle both to an ORMLite table and to an XML element, so an object read from XML can be
 * stored with the same fields. Id, Name and VehicleTypeId come from required attributes and fill
 * the matching columns.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@DatabaseTable
@ElementList
public class Vehicle implements Serializable{

    /**
     * Id is the table's primary key (id = true), so each stored vehicle needs a distinct Id.
     */
    @Attribute(name = "Id")
    @DatabaseField(id = true)
    private String Id;
    @Attribute(name = "Name")
    @DatabaseField(columnName = "Name")
    private String Name;
    @Attribute(name = "VehicleTypeId")
    @DatabaseField(columnName = "VehicleTypeId")
    private String VehicleTypeId;

    public String getId() {
        return Id;
    }
    /**
     * Returns the name, so any view that shows this object through toString displays the vehicle's
     * name. It returns null if Name was never set.
     */
    @Override
    public String toString() {
        return Name;
    }
    public String getName() {
        return Name;
    }

    public String getVehicleTypeId() {
        return VehicleTypeId;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        VehicleTypeId = vehicleTypeId;
    }



}
