/*
 * Wraps the AssetItem elements that sit directly inside its XML element; the list is optional, so
 * it stays null rather than empty when there are none.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@Element
public class FormAsset implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@ElementList (entry = "AssetItem", inline = true, required = false)
	private List<AssetItem> formAssets;

	public List<AssetItem> getFormAssets() {
		return formAssets;
	}

	public void setFormAssets(List<AssetItem> formAssets) {
		this.formAssets = formAssets;
	}

}
