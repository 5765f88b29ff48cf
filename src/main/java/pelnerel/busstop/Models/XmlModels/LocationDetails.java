package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Element
public class LocationDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Location entries sit directly under LocationDetails. The import reads the list without a
     * null check, so it starts empty.
     */
    @ElementList(entry = "Location", inline = true, required = false)
    private List<Locations> locationsList = new ArrayList<>();

    public List<Locations> getLocationsList() {
        return locationsList;
    }
}
