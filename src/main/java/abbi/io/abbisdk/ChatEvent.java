/*
 * Plain holder of one chat event's fields, with no behavior of its own.
 */
package abbi.io.abbisdk;

public class ChatEvent {

    public long timestamp;

    public String type;

    public String label;

    public String id;

    public String name;

    public String data;

    public long modificationTs;
}
