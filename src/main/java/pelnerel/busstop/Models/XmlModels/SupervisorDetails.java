/*
 * One detail field of an assessment form, stored as a row in SupervisorDetails and linked to its
 * form by foreign key. Its id, name, type, auto-populate flag and default option are columns,
 * while the XML side reads only a list of inline Field entries. The entered value and the image
 * bytes have no annotations, so they stay in memory and are dropped when the row is saved and
 * reloaded.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "SupervisorDetails")
@Element
public class SupervisorDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String DETAILID = "DETAIL_ID";
    private static final String DETAILNAME = "DETAIL_NAME";
    private static final String DETAILTYPE = "DETAIL_TYPE";
    private final String ID = "ID";

    /**
     * Generated key held in a boxed Integer; getId unboxes it, so calling getId on an unsaved
     * object whose Id is still null throws NullPointerException.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private Integer Id;

    @DatabaseField(columnName = DETAILID)
    private String detailId;

    /**
     * Holds the form's id; foreignAutoRefresh fills in the whole form on query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AssessmentForm mAssessmentForm;

    @DatabaseField(columnName = DETAILNAME)
    private String detailName;

    @DatabaseField(columnName = DETAILTYPE)
    private String detailType;

    @DatabaseField(columnName = "AUTO_POPULATE")
    private String autoPopulate;

    /**
     * A primitive int, so an unset value reads and stores as 0.
     */
    @DatabaseField(columnName = "DEFAULT_OPT")
    private int defaultOpt;

    /**
     * Field elements sit directly under this element; when they are absent the list stays null,
     * and the list is never persisted.
     */
    @ElementList(entry = "Field", inline = true, required = false)
    private List<Field> detailFields;

    private String detailValue;

    private byte[] imageData;

    public SupervisorDetails()
    {

    }

    public String getAutoPopulate()
    {
        return autoPopulate;
    }

    public int getDefaultOpt()
    {
        return defaultOpt;
    }

    public List<Field> getDetailFields()
    {
        return detailFields;
    }

    public String getDetailId()
    {
        return detailId;
    }

    public String getDetailName()
    {
        return detailName;
    }

    public String getDetailType()
    {
        return detailType;
    }

    public String getDetailValue()
    {
        return detailValue;
    }

    public int getId()
    {
        return Id;
    }

    public byte[] getImageData()
    {
        return imageData;
    }

    public AssessmentForm getmAssessmentForm()
    {
        return mAssessmentForm;
    }

    public void setAutoPopulate(String autoPopulate)
    {
        this.autoPopulate = autoPopulate;
    }

    public void setDefaultOpt(int defaultOpt)
    {
        this.defaultOpt = defaultOpt;
    }

    public void setDetailFields(List<Field> detailFields)
    {
        this.detailFields = detailFields;
    }

    public void setDetailId(String detailID)
    {
        this.detailId = detailID;
    }

    public void setDetailName(String detailName)
    {
        this.detailName = detailName;
    }

    public void setDetailType(String detailType)
    {
        this.detailType = detailType;
    }

    public void setDetailValue(String detailValue)
    {
        this.detailValue = detailValue;
    }

    public void setId(int id)
    {
        this.Id = id;
    }

    public void setImageData(byte[] imageData)
    {
        this.imageData = imageData;
    }

    public void setmAssessmentForm(AssessmentForm assessmentForm)
    {
        this.mAssessmentForm = assessmentForm;
    }
}
