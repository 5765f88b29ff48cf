package pelnerel.busstop.Models.XmlModels;

import i.b.a.f_2;
import i.b.a.o;

import java.io.Serializable;
import java.util.List;

@o(name = "GroupData")
public class GroupData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Inline and optional: Group elements repeat directly under GroupData, and the list is null
     * when there are none.
     */
    @f_2(entry = "Group", inline = true, required = false)
    private List<Group> assetGroups;

    public List<Group> getAssetGroups()
    {
        return assetGroups;
    }

    public void setAssetGroups(List<Group> assetGroups)
    {
        this.assetGroups = assetGroups;
    }
}
