/*
 * One page entry read from a Page element's Name and PageNo attributes, both required by default;
 * it is an XML model only, with no database mapping. The page number stays a string, so any
 * numeric use must parse it.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList
public class Page implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(name = "Name")
    private String name;

    @Attribute(name = "PageNo")
    private String pageNo;

    public Page()
    {

    }

    public String getName()
    {
        return name;
    }

    public String getPageNo()
    {
        return pageNo;
    }

    public void setName(String pName)
    {
        this.name = pName;
    }

    public void setPageNo(String pPageNo)
    {
        this.pageNo = pPageNo;
    }
}
