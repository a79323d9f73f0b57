/*
 * Holds one content item's id, parent id, title and body, storing "" for a null id, title or body
 * and "-1" for a null parent id.
 */
package abbi.io.abbisdk;

public class PromotionContent {
    public final String id;
    public String parentId;
    public String title, body;
    public int index;

    public PromotionContent(String id, String parentId,String title, String body) {
        this.id = id == null ? "" : id;
        this.parentId = parentId == null ? "-1" : parentId;
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
    }

}
