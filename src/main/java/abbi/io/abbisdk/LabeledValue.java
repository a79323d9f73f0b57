package abbi.io.abbisdk;

public class LabeledValue {

	public final String label;
	public String value;
	public String link;
	public final boolean flagged;
	public int index;

	public LabeledValue(String label, String value, String link, boolean flagged) {
		// Null label and value become empty strings. The link may stay null.
		this.label = label != null ? label : "";
		this.value = value != null ? value : "";
		this.link = link;
		this.flagged = flagged;
	}
}
