/*
 * Holds one assessment session in two forms at once. ORMLite persists the @DatabaseField columns
 * in its own table: times, supervisor, location, status, form data and object path. Simple XML
 * reads only the inline EventSession entries into meventSessions, and because strict is false it
 * ignores any other content. The remaining fields, such as the mode, the unique id, the task id,
 * the chosen recommendation and the three in-memory lists, are neither stored nor read from XML,
 * so they exist only on the object, including through Java serialization.
 */
package pelnerel.busstop.Models.XmlModels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@DatabaseTable
@Root(name = "AssessmentSession", strict = false)
public class AssessmentSession implements Serializable {

	/**
	 * Fixed so Java serialization does not derive a version from the class shape; changing it
	 * makes earlier serialized sessions unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns this key when the row is created, so it is 0 on a session that has not
	 * been stored yet.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;

	@DatabaseField(columnName = "START_TIME")
	private String startTime;

	@DatabaseField(columnName = "SUPERVISOR_NAME")
	private String supervisor_name;

	@DatabaseField(columnName = "SUPERVISOR_ID")
	private String supervisor_id;

	@DatabaseField(columnName = "END_TIME")
	private String endTime;

	@DatabaseField(columnName = "LOCATION")
	private String location;

	@DatabaseField(columnName = "STATUS")
	private String assessmentStatus;

	@DatabaseField(columnName = "FORM_type")
	private String formType;

	@DatabaseField(columnName = "FORM_NAME")
	private String formName;

	@DatabaseField(columnName = "FORM_ID")
	private int formId;

	@DatabaseField(columnName = "OBJECT_PATH")
	private String object_path;

	/**
	 * Starts as an empty string rather than null, so it can be compared without a null check
	 * before any mode is set.
	 */
	private String assessmentMode = "";

	private boolean isLocationNew = false;

	private UUID uniqueId;

	public String getAssessmentMode() {
		return assessmentMode;
	}

	public void setAssessmentMode(String assessmentMode) {
		this.assessmentMode = assessmentMode;
	}

	/**
	 * These three lists start empty and are filled in memory. The setters replace the list
	 * reference rather than copying it, so a caller that keeps the list it passed in shares that
	 * list with the session.
	 */
	private ArrayList<EventSessions> eventSessions = new ArrayList<>();
	private ArrayList<AssetItem> categoryGroup = new ArrayList<>();
	private ArrayList<SupervisorDetails> supervisorDetails = new ArrayList<>();

	/**
	 * Filled only from XML. Entries appear directly under AssessmentSession with no wrapper
	 * element, and because they are optional the field stays null when a document has none, unlike
	 * eventSessions, which starts as an empty list.
	 */
	@ElementList(entry = "EventSession", inline = true, required = false)
	private List<EventSessions> meventSessions;

	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(UUID uniqueId) {
		this.uniqueId = uniqueId;
	}

	public List<EventSessions> getMeventSessions() {
		return meventSessions;
	}

	public void setMeventSessions(List<EventSessions> meventSessions) {
		this.meventSessions = meventSessions;
	}

	private String taskId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	private Recommendation selectedRecommendation;

	public ArrayList<SupervisorDetails> getSupervisorDetails() {
		return supervisorDetails;
	}

	public void setSupervisorDetails(
			ArrayList<SupervisorDetails> supervisorDetails) {
		this.supervisorDetails = supervisorDetails;
	}

	/**
	 * Returns the categoryGroup list; the accessor name and the field name differ but refer to the
	 * same data.
	 */
	public ArrayList<AssetItem> getAssetItems() {
		return categoryGroup;
	}

	public void setAssetItems(ArrayList<AssetItem> categoryGroup) {
		this.categoryGroup = categoryGroup;
	}

	public ArrayList<EventSessions> getEventSessions() {
		return this.eventSessions;
	}

	public void setEventSessions(ArrayList<EventSessions> eventSessions) {
		this.eventSessions = eventSessions;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public boolean isLocationNew() {
		return isLocationNew;
	}

	public void setLocationNew(boolean isLocationNew) {
		this.isLocationNew = isLocationNew;
	}

	public String getAssessmentStatus() {
		return assessmentStatus;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAssessmentStatus(String assessmentStatus) {
		this.assessmentStatus = assessmentStatus;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getSupervisor_name() {
		return supervisor_name;
	}

	public void setSupervisor_name(String supervisor_name) {
		this.supervisor_name = supervisor_name;
	}

	public String getSupervisor_id() {
		return supervisor_id;
	}

	public void setSupervisor_id(String supervisor_id) {
		this.supervisor_id = supervisor_id;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getObject_path() {
		return object_path;
	}

	public void setObject_path(String object_path) {
		this.object_path = object_path;
	}

	public Recommendation getSelectedRecommendation() {
		return selectedRecommendation;
	}

	public void setSelectedRecommendation(
			Recommendation selectedRecommendation) {
		this.selectedRecommendation = selectedRecommendation;
	}

	/**
	 * Declared after its use in the id annotation, which is allowed because it is a compile-time
	 * constant.
	 */
	private static final String ID = "ID";

}
