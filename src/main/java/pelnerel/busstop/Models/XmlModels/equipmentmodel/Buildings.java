package pelnerel.busstop.Models.XmlModels.equipmentmodel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.Building;

@Element
public class Buildings implements Serializable {
    /**
     * Changing this id makes Java serialization reject objects that were written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Building entries sit directly under this element with no wrapper. The list is null
     * unless filled.
     */
    @ElementList(entry = "Building", inline = true, required = false)
    private List<Building> buildingList;

    /**
     * Returns the field itself, so a caller's changes to the list change this object.
     */
    public List<Building> getBuildingList() {
        return buildingList;
    }
}
