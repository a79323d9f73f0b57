package abbi.io.abbisdk;

public class NamedValue {
    /**
     * name is never null, because a null argument keeps the empty string; value may be null.
     */
    public String name = "";
    public String value;

    public NamedValue(String name, String value)
    {
        if (name!=null)
            this.name = name;

        this.value = value;
    }

}
