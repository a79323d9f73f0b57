/*
 * Transition settings read from JSON; a missing type or direction defaults to 0.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class TransitionConfig {


    public int direction;
    public int type = 0;

    public TransitionConfig(JSONObject json){
        type = json.optInt("type", 0);
        direction = json.optInt("direction", 0);
        int duration = json.optInt("duration", 300);

    }

    public TransitionConfig(){
    }

}
