/*
 * Reads one form field definition from the attributes of an XML element and is not persisted. The
 * type, input, autoPopulate and label attributes have no required = false, so each must be
 * present, while id and default may be missing.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;

@ElementList
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "type")
	private String type;

	/**
	 * Optional; when the default attribute is absent the value stays 0, and a present value must
	 * parse as an integer.
	 */
	@Attribute(name = "default", required = false)
	private int defaultOpt;

	@Attribute(name = "input")
	private String input;

	@Attribute(name = "autoPopulate")
	private String autoPopulate;

	@Attribute(name = "label")
	private String label;
	
	@Attribute(name = "id", required = false)
	String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDefaultOpt() {
		return defaultOpt;
	}

	public void setDefaultOpt(int defaultOpt) {
		this.defaultOpt = defaultOpt;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getAutoPopulate() {
		return autoPopulate;
	}

	public void setAutoPopulate(String autoPopulate) {
		this.autoPopulate = autoPopulate;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
