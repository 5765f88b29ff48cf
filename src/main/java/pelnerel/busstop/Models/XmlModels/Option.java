/*
 * One answer choice for an asset question, read from XML attributes and stored by ORMLite. In the
 * database it links to its AssetItemQuestion through a foreign key column that is loaded on query,
 * while the XML gives the question only as an id string, which is not persisted. Attached images
 * and the selection state live only in memory, in three image collections and an int flag.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@ElementList
@DatabaseTable
public class Option implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String quesID = "QUESTION_ID";
    private static final String ID = "ID";
    private static final String OPTION = "OPTION";

    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    @Attribute(name = "OptionValue")
    @DatabaseField(columnName = OPTION)
    private String option;

    /**
     * Starts as an empty string; the XML attribute is required by default, so parsing replaces it.
     */
    @DatabaseField(columnName = "OPTION_ID")
    @Attribute(name = "AssetQuestionOptionID")
    private String optionId = "";

    @Attribute(name = "AssetItemQuestionId")
    private String questionId;

    /**
     * Only the question's id is stored in QUESTION_ID; foreignAutoRefresh loads the full question
     * whenever an Option is queried.
     */
    @DatabaseField(columnName = quesID, foreign = true, foreignAutoRefresh = true)
    private AssetItemQuestion assetQuestion;
    /**
     * Not persisted: image bytes, image strings keyed by integer and image URIs start empty so
     * callers can add to them at once, but the setters replace them with whatever is passed,
     * including null.
     */
    private ArrayList<byte[]> imagesData = new ArrayList<>();
    private HashMap<Integer, String> images_with_key = new HashMap<>();
    private ArrayList<String> images_uri = new ArrayList<>();
    /**
     * Selection state as an int, 0 until set; getIsSelected boxes it and setIsSelected unboxes its
     * argument, so passing null throws NullPointerException.
     */
    private int isSelected;

    public Option()
    {

    }

    public AssetItemQuestion getAssetQuestion()
    {
        return assetQuestion;
    }

    public int getId()
    {
        return id;
    }

    public ArrayList<byte[]> getImagesData()
    {
        return imagesData;
    }

    public ArrayList<String> getImages_uri()
    {
        return images_uri;
    }

    public HashMap<Integer, String> getImages_with_key()
    {
        return images_with_key;
    }

    public Integer getIsSelected()
    {
        return isSelected;
    }

    public String getOption()
    {
        return option;
    }

    public String getOptionId()
    {
        return optionId;
    }

    public String getQuestionId()
    {
        return questionId;
    }

    public void setAssetQuestion(AssetItemQuestion pQuestion)
    {
        this.assetQuestion = pQuestion;
    }

    public void setId(int pID)
    {
        this.id = pID;
    }

    public void setImagesData(ArrayList<byte[]> pImagesData)
    {
        this.imagesData = pImagesData;
    }

    public void setImages_uri(ArrayList<String> pImages_uri)
    {
        this.images_uri = pImages_uri;
    }

    public void setImages_with_key(HashMap<Integer, String> pImagesWithKey)
    {
        this.images_with_key = pImagesWithKey;
    }

    public void setIsSelected(Integer isSelected)
    {
        this.isSelected = isSelected;
    }

    /**
     * Null is stored as an empty string, so after this setter runs getOption does not return null;
     * before it runs the field may still be null.
     */
    public void setOption(String pOption)
    {
        if (pOption != null)
        {
            this.option = pOption;
        }
        else
        {
            this.option = "";
        }
    }

    public void setOptionId(String pOptID)
    {
        this.optionId = pOptID;
    }

    public void setQuestionId(String pID)
    {
        this.questionId = pID;
    }
}
