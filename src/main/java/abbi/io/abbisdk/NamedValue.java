package abbi.io.abbisdk;

public class NamedValue {
    /**
     * name is never null, because a null argument keeps the empty string; value may be null.
     */
    public String name = "";
    public String value;
    /**
     * Row id of the WMData entity (bound by the WmData adapters); 0 lets the database assign it.
     */
    public int index;

    public NamedValue(String name, String value)
    {
        if (name!=null)
            this.name = name;

        this.value = value;
    }

}
