/*
 * Wraps the LocationType entries of a LocationTypes element as a list of LocationType objects.
 */
package pelnerel.busstop.Models.XmlModels.equipmentmodel;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Element;

import java.io.Serializable;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.LocationType;

@Element
public class LocationTypes implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The entries sit directly inside this element (inline). If there are none, the list stays
     * null rather than empty.
     */
    @ElementList(entry="LocationType", inline=true, required = false)
    private List<LocationType> locationsList;


    public List<LocationType> getLocationsList() {
        return locationsList;
    }

    public void setLocationsList(List<LocationType> locationsList) {
        this.locationsList = locationsList;
    }
}
