/*
 * One work order entry, read from an Order element's Name, Code, Id and GroupId attributes and
 * saved by ORMLite as its own row. It belongs to an OrderType through a foreign key column holding
 * that type's generated ID. The reference is not auto-refreshed, so after a query only its id is
 * filled until the caller refreshes it.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList
@DatabaseTable
public class Orders implements Serializable
{
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    int ID;
    /**
     * XML parsing leaves this null, so setOrderType must be called before saving, otherwise the
     * row has no parent.
     */
    @DatabaseField(columnName = "OrderType", foreign = true)
    private OrderType OrderType;

    @Attribute(name = "Name")
    @DatabaseField
    private String Order;

    @Attribute(name = "Code")
    @DatabaseField
    private String OrderCode;

    /**
     * The XML id is kept as a string column, whereas OrderType stores its own id as an int.
     */
    @Attribute(name = "Id")
    @DatabaseField
    private String OrderId;

    @Attribute(name = "GroupId")
    @DatabaseField
    private String GroupId;

    public Orders()
    {

    }

    public String getGroupId()
    {
        return GroupId;
    }

    public int getID()
    {
        return ID;
    }

    public String getOrder()
    {
        return Order;
    }

    public String getOrderCode()
    {
        return OrderCode;
    }

    public String getOrderId()
    {
        return OrderId;
    }

    public OrderType getOrderType()
    {
        return OrderType;
    }

    public void setGroupId(String pGroupId)
    {
        this.GroupId = pGroupId;
    }

    public void setID(int id)
    {
        this.ID = id;
    }


    public void setOrder(String order)
    {
        this.Order = order;
    }

    public void setOrderCode(String orderCode)
    {
        this.OrderCode = orderCode;
    }

    public void setOrderId(String orderId)
    {
        this.OrderId = orderId;
    }

    public void setOrderType(OrderType pOrderType)
    {
        this.OrderType = pOrderType;
    }
}
