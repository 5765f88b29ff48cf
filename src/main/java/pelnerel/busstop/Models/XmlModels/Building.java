/*
 * A building or floor entry read from XML attributes. Its Id is stored as the supplied primary
 * key, so the database does not generate one.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@DatabaseTable
@ElementList
public class Building implements Serializable {

	@DatabaseField(id = true)
	@Attribute(name = "Id")
	private String Id;

	@DatabaseField(columnName = "Name")
	@Attribute(name = "Name")
	private String Name;

	@DatabaseField(columnName = "BuildingId")
	@Attribute(name = "BuildingId")
	private String BuildingId;

	@DatabaseField(columnName = "Floor")
	@Attribute(name = "Floor")
	private String Floor;

	@DatabaseField(columnName = "IsBuilding")
	@Attribute(name = "IsBuilding")
	private boolean IsBuilding;

	/**
	 * Private, so the IsBuilding flag is read only by toString.
	 */
	private boolean isBuilding() {
		return IsBuilding;
	}

	public void setBuilding(boolean isBuilding) {
		IsBuilding = isBuilding;
	}

	public String getFloor() {
		return Floor;
	}

	public void setFloor(String floor) {
		Floor = floor;

	}

	/**
	 * Shows only the name for a building and otherwise appends the floor: Name "Block A" with
	 * Floor "2" gives "Block A - 2", and a null floor prints as "null".
	 */
	@Override
	public String toString() {
		if (isBuilding())
			return Name;
		else
		    return Name+" - "+Floor;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getBuildingId() {
		return BuildingId;
	}

	public void setBuildingId(String buildingId) {
		BuildingId = buildingId;
	}

}
