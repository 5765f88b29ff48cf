package pelnerel.busstop.Models.XmlModels;

import i.b.a.a_2;
import i.b.a.f_2;

import java.io.Serializable;

/**
 * Attribute-only element parsed inside Recommendation; the attribute names are case-sensitive,
 * "Tagid" included.
 */
@f_2
public class Tag implements Serializable
{
    private static final long serialVersionUID = 1L;

    @a_2(name = "Tagid")
    private String Tagid;

    @a_2(name = "Text")
    private String Text;

    @a_2(name = "Color")
    private String Color;

    @a_2(name = "GroupId")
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
