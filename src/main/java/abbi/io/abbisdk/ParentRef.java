/*
 * A promotion marker that only holds a reference to an ActionNameCollector.
 */
package abbi.io.abbisdk;

public class ParentRef implements PromotionMarker {

    public final ActionNameCollector collector;

    public ParentRef(ActionNameCollector collector){
        this.collector  = collector;
    }
}
