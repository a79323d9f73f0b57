/*
 * Converts two kinds of source records into list entries, copying the id, name and modification
 * time and clearing the flag. Both methods catch any exception and return the entries built so
 * far.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

public class ScreenEntry {
    public String key;
    public String title = "";
    public String description = "";
    public boolean flag;

    public long lastUpdated;

    /**
     * A null list throws inside the try and yields an empty list. A null name or id leaves
     * whatever value the ModelHolder constructor set.
     */
    public static List<ModelHolder> convertPromoList(List<ElementInfo> screens){

        List<ModelHolder> list =  new ArrayList<>();

        try {
            for (int i = 0; i < screens.size(); i++) {
                ElementInfo s = screens.get(i);

                ModelHolder item = new ModelHolder(s);
                if(s.name != null){
                    item.title = s.name;
                }
                if(s.id != null){
                    item.key = s.id;
                }
                item.lastUpdated = s.modificationTs;
                item.flag = false;
                list.add(item);
            }
        }
        catch (Exception e){
            SynoTorLog.error(e.toString());
        }

       return list;
    }



    /**
     * A null field keeps the default: key stays null, and title and description stay empty
     * strings.
     */
    public static List<ScreenEntry> parseScreenObjects(List<ChatEvent> screens) {

        List<ScreenEntry> list =  new ArrayList<>();
        if(screens == null || screens.size() == 0) return list;
        try {
            ScreenEntry item = null;
            for (int i = 0; i < screens.size(); i++) {
                ChatEvent s = screens.get(i);

                item = new ScreenEntry();
                if(s.id != null){
                    item.key = s.id;
                }
                if(s.name != null){
                    item.title = s.name;
                }
                if(s.data != null){
                    item.description = s.data;
                }
                item.lastUpdated = s.modificationTs;
                item.flag = false;
                list.add(item);
            }
        }
        catch (Exception e){
            SynoTorLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return list;
    }
}
