/*
 * Holds one image read from XML. The element's text is kept as a Base64 string and its optional
 * "id" attribute as a plain string.
 */
package pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Text;

import java.io.Serializable;

@ElementList
public class image implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Optional text content. If the element has no text, the field keeps its initial empty string,
     * so a read never leaves it null.
     */
    @Text(required = false)
    private String imageBase64 = "";

    /**
     * Optional attribute with no initial value, so getId returns null when the attribute is
     * absent.
     */
    @Attribute(name = "id", required = false)
    private String id;

    public String getImageBase64() {
        return imageBase64;
    }

    public String getId() {
        return id;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public void setId(String id) {
        this.id = id;
    }
}
