/*
 * Models one answer option from downloaded assessment XML. Two required attributes give its id and
 * type, an optional attribute gives its value, and an optional nested list holds its images.
 */
package pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

@ElementList
public class xOption implements Serializable {
    private static final long serialVersionUID = 1L;

    public void setOptID(String optID) {
        this.optID = optID;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public void setOptValue(String optValue) {
        this.optValue = optValue;
    }

    public void setImages(List<image> images) {
        this.images = images;
    }

    public String getOptID() {
        return optID;
    }

    public String getOptType() {
        return optType;
    }

    /**
     * Required attribute: if OptionId is missing, the Simple XML read fails instead of leaving the
     * field null.
     */
    @Attribute(name = "OptionId")
    private String optID;


    @Attribute(name = "Type")
    private String optType;


    /**
     * Optional attribute. When it is absent the field keeps "", so getOptValue does not return
     * null after a read.
     */
    @Attribute(name = "OptionValue", required = false)
    private String optValue = "";



    public String getOptValue() {
        return optValue;
    }


    /**
     * Images sit inside a wrapping "images" element. When that element is absent the list stays
     * null, so callers must check it before iterating.
     */
    @ElementList(name = "images", required = false)
    private List<image> images;

    public List<image> getImages() {
        return images;
    }

}
