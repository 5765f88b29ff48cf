/*
 * A recommendation that as XML holds a list of Tag entries and as a database row stores one tag's
 * group id, tag id, text and colour. None of the row columns are read from XML and the Tag list is
 * not persisted, so values pass between the two only when code copies them. The end time and brief
 * note exist only in memory and default to empty strings.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "Recommendation")
@Element
public class Recommendation implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Used as the key column name in the annotation below; a final String field with a literal
     * initializer is a constant expression, so an annotation can refer to it.
     */
    private final String ID = "ID";

    @DatabaseField(generatedId = true, columnName = ID)
    int id;

    @DatabaseField(columnName = "GroupId")
    private String groupID;

    @DatabaseField(columnName = "Tagid")
    private String TagID;

    @DatabaseField(columnName = "Text")
    private String Text;

    @DatabaseField(columnName = "Color")
    private String Color;

    /**
     * Tag elements sit directly under this element; when there are none the list stays null.
     */
    @ElementList(inline = true, entry = "Tag", required = false)
    private List<Tag> detailTag;
    private String endTime = "";
    private String briefNote = "";

    public Recommendation()
    {

    }

    public String getBriefNote()
    {
        return briefNote;
    }

    public String getColor()
    {
        return Color;
    }

    public List<Tag> getDetailTag()
    {
        return detailTag;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public String getGroupID()
    {
        return groupID;
    }

    public int getId()
    {
        return id;
    }

    public String getTagID()
    {
        return TagID;
    }

    public String getText()
    {
        return Text;
    }

    public void setBriefNote(String briefNote)
    {
        this.briefNote = briefNote;
    }

    public void setColor(String color)
    {
        this.Color = color;
    }

    public void setDetailTag(List<Tag> detailTag)
    {
        this.detailTag = detailTag;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public void setGroupID(String pGrID)
    {
        this.groupID = pGrID;
    }

    public void setId(int pId)
    {
        this.id = pId;
    }

    public void setTagID(String tagID)
    {
        this.TagID = tagID;
    }

    public void setText(String text)
    {
        this.Text = text;
    }

    /**
     * Returns the text, so any display relying on toString shows it; the result is null until
     * setText runs.
     */
    @Override
    public String toString()
    {
        return this.Text;
    }
}
