package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@Element
public class WorkOrderTypes implements Serializable {
    /**
     * Changing this id makes Java serialization reject objects that were written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * OrderType entries sit directly under WorkOrderTypes. The list is null unless filled.
     */
    @ElementList(entry = "OrderType", inline = true, required = false)
    private List<OrderType> orderType;

    public List<OrderType> getOrderType() {
        return orderType;
    }
}
