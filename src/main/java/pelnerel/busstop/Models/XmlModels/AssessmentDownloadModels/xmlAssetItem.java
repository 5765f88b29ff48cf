/*
 * Maps an AssetItem element's two required attributes, AssetId and Title, to fields with getters
 * and setters. It also exposes a fixed string through a static getter.
 */
package pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList(name = "AssetItem")
public class xmlAssetItem implements Serializable {
/*
    <AssetItem>
        <AssetId></AssetId>
        <Title></Title>
    </AssetItem>
*/
    private static final long serialVersionUID = 1L;

    /**
     * Both attributes are required, so an item lacking either one fails to read.
     */
    @Attribute(name = "AssetId")
    private String assetId;

    @Attribute(name = "Title")
    private String assetTitle;

    public String getAssetId() {
        return assetId;
    }

    public String getAssetTitle() {
        return assetTitle;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setAssetTitle(String assetTitle) {
        this.assetTitle = assetTitle;
    }

    private static final String ASSET_ID = "ASSET_ID";

    /**
     * Static and unrelated to the instance field: it always returns the constant "ASSET_ID", while
     * getAssetId (lowercase d) returns this item's parsed id.
     */
    public static String getAssetID() {
        return ASSET_ID;
    }
}
