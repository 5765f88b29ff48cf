package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;

/**
 * One task status of the task list service (STATUSID, STATUSNAME); plain holder, neither stored
 * nor bound from XML.
 */
public class Status implements Serializable {
	private static final long serialVersionUID = 1L;

	private String statusId;
	private String status;

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
