/*
 * Plain holder for a comment's text and who wrote it; it carries no XML or database mapping and
 * travels only as a Serializable object.
 */
package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;

public class Comments implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;

	public String getCommentedBy() {
		return commentedBy;
	}

	public void setCommentedBy(String commentedBy) {
		this.commentedBy = commentedBy;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String commentedBy;
}
