/*
 * One asset group, read from the GroupId and GroupName attributes of a Group element and collected
 * by GroupData.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList
public class Group implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both attributes are required by default, so a Group element that lacks either one fails to
     * deserialize.
     */
    @Attribute(name = "GroupId")
    private String GroupId;

    @Attribute(name = "GroupName")
    private String GroupName;

    public Group()
    {

    }

    public String getGroupId()
    {
        return GroupId;
    }

    public String getGroupName()
    {
        return GroupName;
    }

    public void setGroupId(String pGroupId)
    {
        this.GroupId = pGroupId;
    }

    public void setGroupName(String pGroupName)
    {
        this.GroupName = pGroupName;
    }

    /**
     * Returns the group name, so any display that relies on toString shows it; the result is null
     * when no name has been set.
     */
    @Override
    public String toString()
    {
        return this.GroupName;
    }
}
