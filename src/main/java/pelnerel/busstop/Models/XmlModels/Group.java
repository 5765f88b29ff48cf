package pelnerel.busstop.Models.XmlModels;

import i.b.a.a_2;
import i.b.a.f_2;

import java.io.Serializable;

/**
 * Each attribute maps to one field; names must match the XML exactly, including case.
 */
@f_2
public class Group implements Serializable
{
    private static final long serialVersionUID = 1L;

    @a_2(name = "GroupId")
    private String GroupId;

    @a_2(name = "GroupName")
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

    @Override
    public String toString()
    {
        // Returns the name only, so list adapters show the group name; null when no name was
        // parsed.
        return this.GroupName;
    }
}
