/*
 * Iterates the top-level keys and stores getString of each. A JSONException from any key
 * propagates, and the local map is then dropped, never returned partly filled.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattens a JSON reply into a map of each top-level key to its value's text.
 */
public class JsonHelper {

    public static HashMap<String, String> toMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
