package abbi.io.abbisdk;

public class NamedValue {

	public final String name;
	public String value;
	public int index;

	public NamedValue(String name, String value) {
		// Null name and value become empty strings.
		this.name = name != null ? name : "";
		this.value = value != null ? value : "";
	}
}
