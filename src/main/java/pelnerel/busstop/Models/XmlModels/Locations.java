/*
 * One location record that Simple XML reads from attributes and ORMLite stores as a row; each
 * mapped field carries both annotations, so a parsed element can be saved directly. Column names
 * come from the private constants, and static getters expose some of them for building queries.
 * The generated key, the ID string and the isActive flag are not read from XML, and isActive and
 * ID are not persisted. toString returns the location code.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList
@DatabaseTable
public class Locations implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Changing one of these constants renames the column in the annotation below and in any query
     * built from the static getters.
     */
    private static final String DESC = "DESCRIPTION";
    private static final String ADDRESS = "ADDRESS";
    private static final String LOC_CODE = "LOCATION_CODE";
    private static final String LOCATION_TYPE = "LocationType";
    private static final String LOCATION_SUBTYPE = "LocationSubtype";
    private static final String LOCATION = "Location";

    /**
     * The database assigns this key on insert, so a freshly parsed object holds 0 until it is
     * saved.
     */
    @DatabaseField(generatedId = true, columnName = "_ID")
    private int Id;

    /**
     * Every XML attribute in this class is required by default, so an element missing any of them
     * fails to deserialize. Latitude and longitude are kept as strings, so any numeric use must
     * parse them.
     */
    @DatabaseField(columnName = DESC)
    @Attribute(name = "Description")
    private String description;

    @DatabaseField(columnName = ADDRESS)
    @Attribute(name = "Address")
    private String address;

    @DatabaseField(columnName = LOCATION)
    @Attribute(name = "Location")
    private String location;

    @DatabaseField(columnName = "LATITUDE")
    @Attribute(name = "Latitude")
    private String latitude;

    @DatabaseField(columnName = "LONGITUDE")
    @Attribute(name = "Longitude")
    private String longitude;

    @DatabaseField(columnName = LOCATION_TYPE)
    @Attribute(name = "LocationType")
    private String locationType;

    @DatabaseField(columnName = LOCATION_SUBTYPE)
    @Attribute(name = "LocationSubtype")
    private String locationSubType;

    @DatabaseField(columnName = LOC_CODE)
    @Attribute(name = "LocationCode")
    private String locationCode;

    /**
     * Column name of the generated key, returned by getID; as an unannotated instance field it is
     * neither persisted nor read from XML.
     */
    private final String ID = "_ID";
    /**
     * In-memory selection flag that defaults to false; it has no annotation, so a reload from the
     * database or from XML resets it.
     */
    private boolean isActive = false;

    public Locations()
    {

    }

    public String getAddress()
    {
        return address;
    }

    public static String getADDRESS()
    {
        return ADDRESS;
    }

    public static String getDESC()
    {
        return DESC;
    }

    public String getDescription()
    {
        return description;
    }

    public int getId()
    {
        return Id;
    }

    /**
     * Returns the key's column name, not its value; getId above returns the numeric key, and the
     * two names differ only by case.
     */
    public String getID()
    {
        return ID;
    }

    public String getLatitude()
    {
        return latitude;
    }

    public String getLocation()
    {
        return location;
    }

    public static String getLocCode()
    {
        return LOC_CODE;
    }

    public String getLocationCode()
    {
        return locationCode;
    }

    public String getLocationSubType()
    {
        return locationSubType;
    }

    public String getLocationType()
    {
        return locationType;
    }

    public String getLongitude()
    {
        return longitude;
    }

    public boolean isActive()
    {
        return isActive;
    }

    public void setActive(boolean pisActive)
    {
        this.isActive = pisActive;
    }

    public void setAddress(String pAddress)
    {
        this.address = pAddress;
    }

    public void setDescription(String pDescription)
    {
        this.description = pDescription;
    }

    public void setId(int pId)
    {
        this.Id = pId;
    }

    public void setLatitude(String pLatitude)
    {
        this.latitude = pLatitude;
    }

    public void setLocation(String pLocation)
    {
        this.location = pLocation;
    }

    public void setLocationCode(String pLocationCode)
    {
        this.locationCode = pLocationCode;
    }

    public void setLocationSubType(String pLocationSubType)
    {
        this.locationSubType = pLocationSubType;
    }

    public void setLocationType(String pLocationType)
    {
        this.locationType = pLocationType;
    }

    public void setLongitude(String pLongitude)
    {
        this.longitude = pLongitude;
    }

    /**
     * Returns the location code, so any list that renders items by toString shows the code; it is
     * null on an object built by hand without setLocationCode.
     */
    @Override
    public String toString()
    {
        return locationCode;
    }
}
