package pelnerel.busstop.Models.XmlModels.equipmentmodel;

import i.b.a.XmlNode;
import i.b.a.XmlObject;

import java.io.Serializable;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.LocationType;

@XmlObject
public class LocationTypes implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * LocationType entries sit directly under this element with no wrapper. The list is null
     * unless filled.
     */
    @XmlNode(entry="LocationType", inline=true, required = false)
    private List<LocationType> locationsList;


    public List<LocationType> getLocationsList() {
        return locationsList;
    }

    public void setLocationsList(List<LocationType> locationsList) {
        this.locationsList = locationsList;
    }
}
