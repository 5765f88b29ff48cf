/*
 * A category of work orders, read from an XML element whose attributes give its type, name and id
 * and whose Order children fill the orders list. ORMLite stores it with a generated ID that is
 * separate from the XML id.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@ElementList
@DatabaseTable
public class OrderType implements Serializable
{
    private static final long serialVersionUID = 1L;

    @DatabaseField
    @Attribute(name = "type")
    private String Type;

    @DatabaseField
    @Attribute(name = "Name")
    private String OrderTypeName;

    /**
     * The id from XML is a persisted column but not the table key, which is the generated ID
     * below.
     */
    @DatabaseField
    @Attribute(name = "Id")
    private int OrderId;

    @DatabaseField(generatedId = true)
    int ID;
    /**
     * Order elements sit directly under this element. The list has no DatabaseField, so it is not
     * saved with this row; Orders rows point back here through their own foreign key instead.
     */
    @ElementList(entry = "Order", inline = true)
    private List<Orders> orders;

    public OrderType()
    {

    }

    public int getID()
    {
        return ID;
    }

    public int getOrderId()
    {
        return OrderId;
    }

    public String getOrderTypeName()
    {
        return OrderTypeName;
    }

    public List<Orders> getOrders()
    {
        return orders;
    }

    public String getType()
    {
        return Type;
    }

    public void setID(int id)
    {
        this.ID = id;
    }

    public void setOrderId(int pOrderId)
    {
        this.OrderId = pOrderId;
    }

    public void setOrderTypeName(String pOrderTypeName)
    {
        this.OrderTypeName = pOrderTypeName;
    }

    public void setOrders(List<Orders> orders)
    {
        this.orders = orders;
    }

    public void setType(String pType)
    {
        this.Type = pType;
    }
}
