/*
 * Serializable holder for a task list. It carries a text field, a count, four boolean flags for
 * adding, completing, editing and deleting tasks, a list of Status values and a list of Tasks. It
 * has no XML or database annotations.
 */
package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;
import java.util.List;

public class TaskList implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The flags default to false until a setter changes them.
     */
    private  boolean addTask;
    private  boolean completeTask;
    private  boolean editTask;
    /**
     * taskCount is set on its own. Nothing here keeps it equal to the size of tasks, so the two
     * can disagree.
     */
    private  int taskCount;
    private  String taskList;
    /**
     * Both lists stay null until set. For Java serialization of this object to succeed, every
     * element in them must itself be serializable; Tasks is.
     */
    private  List<Status> taskStatus;
    private  boolean deleteTask;
    private  List<Tasks> tasks;

    public  int getTaskCount() {
        return taskCount;
    }

    public  String getTaskList() {
        return taskList;
    }

    public  List<Status> getTaskStatus() {
        return taskStatus;
    }

    public  List<Tasks> getTasks() {
        return tasks;
    }

    public  boolean isAddTask() {
        return addTask;
    }

    public  boolean isCompleteTask() {
        return completeTask;
    }

    public  boolean isDeleteTask() {
        return deleteTask;
    }

    public  boolean isEditTask() {
        return editTask;
    }

    public  void setAddTask(boolean addTask) {
        this.addTask = addTask;
    }

    public  void setCompleteTask(boolean completeTask) {
        this.completeTask = completeTask;
    }

    public  void setDeleteTask(boolean deleteTask) {
        this.deleteTask = deleteTask;
    }

    public  void setEditTask(boolean editTask) {
        this.editTask = editTask;
    }

    public  void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public  void setTaskList(String taskList) {
        this.taskList = taskList;
    }

    public  void setTaskStatus(List<Status> taskStatus) {
        this.taskStatus = taskStatus;
    }

    public  void setTasks(List<Tasks> tasks) {
        this.tasks = tasks;
    }
}
