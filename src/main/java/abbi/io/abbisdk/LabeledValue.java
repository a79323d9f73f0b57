/*
 * Holds a labeled value. A null label or value becomes an empty string, so key and tableId start
 * non-null, while content may be null.
 */
package abbi.io.abbisdk;

public class LabeledValue {

	public final String key;
	public String tableId;
	public String content;
	public final boolean encrypted;
	public int uid;

	public LabeledValue(String label, String value, String link, boolean flagged) {
		this.key = label != null ? label : "";
		this.tableId = value != null ? value : "";
		this.content = link;
		this.encrypted = flagged;
	}
}
