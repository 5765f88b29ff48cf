/*
 * Describes one question belonging to an asset item. It is read from an XML element's attributes
 * and stored as a row that links to its AssetItem through the ASSET_ITEM_ID column. Options arrive
 * from XML in assetOptions and, once stored, are loaded by ORMLite into the separate options
 * collection. selectedOption is kept only in memory, neither stored nor mapped.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@DatabaseTable
@ElementList
public class AssetItemQuestion implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = ID, generatedId = true)
	int id;

	@Attribute(name = "AssetItemQuestionId")
	@DatabaseField(columnName = "QUESTION_ID")
	private String questionID;

	/**
	 * Read from XML but not persisted; the database link to the parent item is the assetItem field
	 * instead.
	 */
	@Attribute(name = "AssetItemId")
	private String assetId;

	@DatabaseField(columnName = QUESTITLE)
	@Attribute(name = "Title")
	private String quesTitle;

	@DatabaseField(columnName = QUESTYPE)
	@Attribute(name = "QuestionType")
	private String quesType;
	
	private Option selectedOption;

    public Option getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(Option selectedOption) {
        this.selectedOption = selectedOption;
    }

    /**
     * Optional in XML. When the attribute is absent the field keeps its empty-string default
     * rather than null, and that empty string is what gets stored.
     */
    @DatabaseField(columnName = "Is_MASTER")
    @Attribute(name = "Master", required = false)
    private String isMaster = "";

    public String getIsMaster() {
        return isMaster;
    }

    public void setIsMaster(String isMaster) {
        this.isMaster = isMaster;
    }



    @DatabaseField(columnName = "QUESTION")
	@Attribute(name = "Question")
	private String question;

	/**
	 * Holds the parent item's generated id in ASSET_ITEM_ID. AssetItem's questions collection is
	 * found through this field, and auto-refresh loads the parent on every read.
	 */
	@DatabaseField(columnName = assetID, foreign = true, foreignAutoRefresh = true)
	private AssetItem assetItem;

	/**
	 * Option entries sit directly under the question and are optional, so the list is null when a
	 * question has none.
	 */
	@ElementList(entry = "Option", inline = true, required = false)
	private List<Option> assetOptions;

	@ForeignCollectionField
	private Collection<Option> options;

	public List<Option> getAssetOptions() {
		return assetOptions;
	}

	public void setAssetOptions(List<Option> assetOptions) {
		this.assetOptions = assetOptions;
	}

	public Collection<Option> getOptions() {
		return options;
	}

	public void setOptions(Collection<Option> options) {
		this.options = options;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getQuesTitle() {
		return quesTitle;
	}

	public void setQuesTitle(String quesTitle) {
		this.quesTitle = quesTitle;
	}

	public String getQuesType() {
		return quesType;
	}

	public void setQuesType(String quesType) {
		this.quesType = quesType;
	}

	public AssetItem getAssetItem() {
		return assetItem;
	}

	public void setAssetItem(AssetItem assetItem) {
		this.assetItem = assetItem;
	}

	private static final String QUESTITLE = "TITLE";
	private static final String QUESTYPE = "TYPE";
	private static final String ID = "ID";
	private static final String assetID = "ASSET_ITEM_ID";

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

}
