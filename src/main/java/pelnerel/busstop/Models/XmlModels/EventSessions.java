/*
 * Pairs the XML-read asset item and questions of one event session with in-memory model objects:
 * the AssetItem, an AssessmentSession reference and a question collection that starts empty. Only
 * the two @Element fields come from XML. Neither is optional, so a session element missing
 * AssetItem or Questions fails to parse.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels.xmlAssetItem;
import pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels.xmlQuestions;

@ElementList(name = "EventSession")
public class EventSessions implements Serializable {

	/**
	 * A no-argument constructor lets Simple XML create the object before filling its annotated
	 * fields.
	 */
	public EventSessions() {

	}

	private static final long serialVersionUID = 1L;

	@Element(name = "AssetItem")
	private xmlAssetItem xassetItem;

	private AssetItem assetItem;

	@Element(name = "Questions")
	private xmlQuestions eventQuestions;

	int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	private AssessmentSession session;

	public xmlAssetItem getXassetItem() {
		return xassetItem;
	}

	public void setXassetItem(xmlAssetItem xassetItem) {
		this.xassetItem = xassetItem;
	}

	public xmlQuestions getEventQuestions() {
		return eventQuestions;
	}

	public void setEventQuestions(xmlQuestions eventQuestions) {
		this.eventQuestions = eventQuestions;
	}

	/**
	 * Uses the same field as getAssetItem, so either accessor pair reads and writes assetItem.
	 */
	public AssetItem getCategoryItem() {
		return assetItem;
	}

	public void setCategoryItem(AssetItem categoryItem) {
		this.assetItem = categoryItem;
	}

	public AssetItem getAssetItem() {
		return assetItem;
	}

	public void setAssetItem(AssetItem assetItem) {
		this.assetItem = assetItem;
	}

	public AssessmentSession getSession() {
		return session;
	}

	public void setSession(AssessmentSession session) {
		this.session = session;
	}

	private Collection<AssetItemQuestion> formQuestions = new ArrayList<>();

	public Collection<AssetItemQuestion> getFormQuestions() {
		return formQuestions;
	}

	public void setFormQuestions(Collection<AssetItemQuestion> formQuestions) {
		this.formQuestions = formQuestions;
	}

}
