/*
 * Serializable bean for a single task. It holds identifiers, title, description, asset and
 * location details, assignee, due date, priority, source and status, plus its attachments and
 * comments. Every value is stored and returned as given, with no parsing or validation.
 */
package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;
import java.util.ArrayList;

public class Tasks implements Serializable {

    private static final long serialVersionUID = 1L;
    private  String assetCode;
    private  String assetLocation;
    private  String assignTo;
    private  String assignToName;
    /**
     * The due date is held as a raw string, so any date format or comparison is up to the caller.
     */
    private  String dueDate;
    private  String formId;
    private  String source;
    private  String locName;
    private  String priority;
    /**
     * The status text and statusID are separate fields; setting one does not change the other.
     */
    private  String status;
    private  String taskDesc;
    private  String taskGUID;
    private  String taskId;
    private  String taskTitle;
    /**
     * The field is named isCompleted, so its accessors are isCompleted() and
     * setCompleted(boolean). It defaults to false.
     */
    private  boolean isCompleted;
    private  int statusID;
    /**
     * Both lists start empty, so a new task returns an empty list rather than null until a setter
     * replaces it. If a setter passes null, the getter returns null afterward. Serializing the
     * task also serializes these lists, so their elements must be serializable for that to
     * succeed.
     */
    private ArrayList<TaskAttachments> taskAttachments=new ArrayList<>();
    private ArrayList<Comments> taskComments =new ArrayList<>();

    public  String getAssetCode() {
        return assetCode;
    }

    public  String getAssetLocation() {
        return assetLocation;
    }

    public  String getAssignTo() {
        return assignTo;
    }

    public  String getAssignToName() {
        return assignToName;
    }

    public  String getDueDate() {
        return dueDate;
    }

    public  String getFormId() {
        return formId;
    }

    public  String getLocName() {
        return locName;
    }

    public  String getPriority() {
        return priority;
    }

    public String getSource() {
        return source;
    }

    public  String getStatus() {
        return status;
    }

    public  int getStatusID() {
        return statusID;
    }

    /**
     * Returns the task's own list, not a copy, so adding or removing entries through it changes
     * this task.
     */
    public  ArrayList<TaskAttachments> getTaskAttachments() {
        return taskAttachments;
    }

    public  ArrayList<Comments> getTaskComments() {
        return taskComments;
    }

    public  String getTaskDesc() {
        return taskDesc;
    }

    public  String getTaskGUID() {
        return taskGUID;
    }

    public  String getTaskId() {
        return taskId;
    }

    public  String getTaskTitle() {
        return taskTitle;
    }

    public  boolean isCompleted() {
        return isCompleted;
    }

    public  void setAssetCode(String assetCode) {
        this.assetCode = assetCode;
    }

    public  void setAssetLocation(String assetLocation) {
        this.assetLocation = assetLocation;
    }

    public  void setAssignTo(String assignTo) {
        this.assignTo = assignTo;
    }

    public  void setAssignToName(String assignToName) {
        this.assignToName = assignToName;
    }

    public  void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public  void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public  void setFormId(String formId) {
        this.formId = formId;
    }

    public  void setLocName(String locName) {
        this.locName = locName;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public  void setStatus(String status) {
        this.status = status;
    }

    public  void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    /**
     * Stores the given list by reference, so later changes the caller makes to that list show up
     * in this task.
     */
    public  void setTaskAttachments(ArrayList<TaskAttachments> taskAttachments) {
        this.taskAttachments = taskAttachments;
    }

    public  void setTaskComments(ArrayList<Comments> taskComments) {
        this.taskComments = taskComments;
    }

    public  void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public  void setTaskGUID(String taskGUID) {
        this.taskGUID = taskGUID;
    }

    public  void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public  void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }
}
