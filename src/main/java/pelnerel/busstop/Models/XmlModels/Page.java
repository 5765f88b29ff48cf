package pelnerel.busstop.Models.XmlModels;

import i.b.a.a_2;
import i.b.a.f_2;

import java.io.Serializable;

@f_2
public class Page implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Attribute-only entry; pageNo is kept as a string, so sorting by it is lexical, with "10"
     * before "2".
     */
    @a_2(name = "Name")
    private String name;

    @a_2(name = "PageNo")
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
