/*
 * Bundles two integers, index and mitem, with an event session and an assessment session so they
 * can be passed around together as one Serializable object; nothing here is mapped to XML or the
 * database.
 */
package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;

public class DialogSelection implements Serializable{
	private static final long serialVersionUID = 1L;
	private int index;
	private int mitem;

	public EventSessions getEventSession() {
		return eventSession;
	}

	public void setEventSession(EventSessions eventSession) {
		this.eventSession = eventSession;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getMitem() {
		return mitem;
	}

	public void setMitem(int mitem) {
		this.mitem = mitem;
	}

	private EventSessions eventSession;
	private AssessmentSession session;

	public AssessmentSession getSession() {
		return session;
	}

	public void setSession(AssessmentSession session) {
		this.session = session;
	}
}
