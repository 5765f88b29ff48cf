/*
 * Root object for a GroupData XML document, a flat list of Group entries; unlike FormData and
 * GradesData it keeps strict mode, so unexpected elements make the read fail.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "GroupData")
public class GroupData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Group elements sit directly under the root; when none are present the list stays null.
     */
    @ElementList(entry = "Group", inline = true, required = false)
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
