/*
 * Maps one asset item from an XML element and to a database row holding the same values. The
 * element's attributes give its name, page, id, type, form id and mandatory flag. Its XML
 * questions land in assetQuestions, while questions is a separate ORMLite collection loaded from
 * AssetItemQuestion rows whose ASSET_ITEM_ID column points back here, so the two lists are filled
 * by different paths. assessmentForm links the row to its form, and the two counters are set only
 * through their setters.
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
public class AssetItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = ID, generatedId = true)
	int id;

	@DatabaseField(columnName = ASSETNAME)
	@Attribute(name = "AssetItemName")
	private String asssetName;

	/**
	 * Each AssetItemQuestion child sits directly under the asset item; the list is not marked
	 * optional, so Simple XML treats it as required.
	 */
	@ElementList(entry = "AssetItemQuestion", inline = true)
	private List<AssetItemQuestion> assetQuestions;

	@DatabaseField(columnName = "PAGE_ID")
	@Attribute(name = "Page")
	private String pageID;

	public String getPageID() {
		return pageID;
	}

	public void setPageID(String pageID) {
		this.pageID = pageID;
	}

	public List<AssetItemQuestion> getAssetQuestions() {
		return assetQuestions;
	}

	public void setAssetQuestions(List<AssetItemQuestion> assetQuestions) {
		this.assetQuestions = assetQuestions;
	}

	/**
	 * Not read from XML; ORMLite fills it lazily from the question table through the foreign
	 * assetItem field in AssetItemQuestion.
	 */
	@ForeignCollectionField
	private Collection<AssetItemQuestion> questions;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@DatabaseField(columnName = assetID)
	@Attribute(name = "AssetId")
	private String assetId;

	@DatabaseField(columnName = "Type")
	@Attribute(name = "Type")
	private String assetType;

	/**
	 * Stores the form's id in this column; foreignAutoRefresh makes ORMLite load the whole form
	 * with a further query each time an item is read.
	 */
	@DatabaseField(columnName = "ASSESSMENT_FORM", foreign = true, foreignAutoRefresh = true)
	private AssessmentForm assessmentForm;

	@DatabaseField(columnName = "FORM_ID")
	@Attribute(name = "FormID")
	private String formID;

	/**
	 * Persisted but not read from XML, unlike assetCount, which is neither stored nor mapped.
	 */
	@DatabaseField(columnName = "QUESTION_COUNT")
	private int quesCount;

	public String getFormID() {
		return formID;
	}

	public void setFormID(String formID) {
		this.formID = formID;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	@DatabaseField(columnName = IS_Mandatory)
	@Attribute(name = "Mandatary")
	private String isMandatory;

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getAsssetName() {
		return asssetName;
	}

	public void setAsssetName(String asssetName) {
		this.asssetName = asssetName;
	}

	public Collection<AssetItemQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(Collection<AssetItemQuestion> questions) {
		this.questions = questions;
	}

	private int assetCount;

	public int getAssetCount() {
		return assetCount;
	}

	public void setAssetCount(int assetCount) {
		this.assetCount = assetCount;
	}

	public String getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(String isMandatory) {
		this.isMandatory = isMandatory;
	}

	public AssessmentForm getAssessmentForm() {
		return assessmentForm;
	}

	public void setAssessmentForm(AssessmentForm assessmentForm) {
		this.assessmentForm = assessmentForm;
	}

	public int getQuesCount() {
		return quesCount;
	}

	public void setQuesCount(int quesCount) {
		this.quesCount = quesCount;
	}

	private static final String ID = "ID";
	private static final String ASSETNAME = "ASSET_ITEM_NAME";
	private static final String assetID = "ASSET_ID";
	private static final String IS_Mandatory = "MANDATORY";

}
