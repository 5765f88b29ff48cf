/*
 * Page list of an assessment form with two roles. As XML it collects inline Page entries into
 * formPages; as a row in the Pages table it holds one page name and number linked to its
 * AssessmentForm. The list is not persisted and the row fields are not read from XML, so values
 * pass between the two only when code copies them.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "Pages")
@Element
public class Pages implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String PAGENAME = "PAGE_NAME";
    private static final String PAGE_No = "PAGE_NO";
    private static final String ID = "ID";

    @DatabaseField(generatedId = true, columnName = ID)
    int id;

    /**
     * Stores the form's id; foreignAutoRefresh loads the whole form when this row is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AssessmentForm mAssessmentForm;

    @DatabaseField(columnName = PAGENAME)
    private String pageName;

    @DatabaseField(columnName = PAGE_No)
    private String pageNo;

    /**
     * When no Page elements appear the list stays null, and it is never written to the table.
     */
    @ElementList(inline = true, entry = "Page", required = false)
    private List<Page> formPages;

    public Pages()
    {

    }

    public List<Page> getFormPages()
    {
        return formPages;
    }

    public int getId()
    {
        return id;
    }

    public String getPageName()
    {
        return pageName;
    }

    public String getPageNo()
    {
        return pageNo;
    }

    public AssessmentForm getmAssessmentForm()
    {
        return mAssessmentForm;
    }

    public void setFormPages(List<Page> pFormPages)
    {
        this.formPages = pFormPages;
    }

    public void setId(int pId)
    {
        this.id = pId;
    }

    public void setPageName(String pPageName)
    {
        this.pageName = pPageName;
    }

    public void setPageNo(String pPageNo)
    {
        this.pageNo = pPageNo;
    }

    public void setmAssessmentForm(AssessmentForm pAssessmentForm)
    {
        this.mAssessmentForm = pAssessmentForm;
    }
}
