/*
 * One tag, read from a Tag element's Tagid, Text, Color and GroupId attributes and collected into
 * the inline list in Recommendation; it has no database mapping. All four attributes are required
 * by default, so an element missing any of them fails to deserialize.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList
public class Tag implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Attribute names are matched case by case, so the element must spell it Tagid exactly.
     */
    @Attribute(name = "Tagid")
    private String Tagid;

    @Attribute(name = "Text")
    private String Text;

    @Attribute(name = "Color")
    private String Color;

    @Attribute(name = "GroupId")
    private String groupId;

    public Tag()
    {

    }

    public String getColor()
    {
        return Color;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getTagid()
    {
        return Tagid;
    }

    public String getText()
    {
        return Text;
    }

    public void setColor(String color)
    {
        this.Color = color;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public void setTagid(String tagid)
    {
        this.Tagid = tagid;
    }

    public void setText(String text)
    {
        this.Text = text;
    }
}
