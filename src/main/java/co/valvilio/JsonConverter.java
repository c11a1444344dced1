/*
 * Turns an org.json object tree into MapDataRecord maps and ArrayList lists. parseObject builds
 * the root record, keeps the source JSONObject on it, and passes each value to convertValue, which
 * recurses through convertJsonObject, convertArray and convertList. Each nested record built below
 * the root gets the root as its parent, because the same parent argument is passed down unchanged
 * rather than the record just built. JSONObject.NULL values become null and are then dropped from
 * maps and lists, so a key that held null is absent from the result.
 */
package co.valvilio;

import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.IContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonConverter {

    IContext context;
    SecuredPreferences securedPrefs;
    DataNode source;
    TaskQueues listener;
    SettingsStore parserHelper;
    ConfigCallback callbackHelper;

    JsonConverter(IContext context, SettingsStore parserHelper, DataNode source, SecuredPreferences securedPreferences, TaskQueues listener, ConfigCallback callbackHelper) {
        this.source = source;
        this.context = context;
        this.parserHelper = parserHelper;
        this.callbackHelper = callbackHelper;
        this.securedPrefs = securedPreferences;
        this.listener = listener;
    }

    JsonConverter() {
    }

    /**
     * Maps and JSONObjects become MapDataRecords, Lists and JSONArrays become ArrayLists, and
     * JSONObject.NULL becomes null. Any other value (string, number, boolean) is returned as is. A
     * raw Map is wrapped directly, so its own values are not converted. A null value reaches
     * value.equals and throws NullPointerException, which parseObject passes on.
     */
    private static Object convertValue(Object value, MapDataRecord parent) throws org.json.JSONException, NullPointerException {
        if (value instanceof Map)
            value = new MapDataRecord((Map) value, parent);
        else if (value instanceof JSONObject)
            value = convertJsonObject((JSONObject) value, parent);
        else if (value instanceof List)
            value = convertList((List<Object>) value, parent);
        else if (value instanceof JSONArray)
            value = convertArray((JSONArray) value, parent);
        else if (value.equals(JSONObject.NULL))
            return null;
        return value;
    }

    /**
     * Keys whose converted value is null are skipped. For example {"a":1,"b":null} yields a map
     * holding only a.
     */
    private static MapDataRecord convertJsonObject(JSONObject jsonObject, MapDataRecord parent) throws JSONException {
        Map<String, Object> inMap = new HashMap<String, Object>();
        Iterator<String> keyIterator = jsonObject.keys();
        String key;
        Object toPut;

        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            toPut = convertValue(jsonObject.get(key), parent);
            if (toPut != null)
                inMap.put(key, toPut);
        }

        // The new record's parent is the caller's parent, not this record, so every level points
        // at the same root.
        return new MapDataRecord(inMap, parent);
    }

    /**
     * Entry point: returns the root record, with a null parent and jsonData set to the source
     * object. The record is created before the loop so that it can be passed as the parent of
     * every nested value. NullPointerException and JSONException propagate, while any other
     * Throwable makes the method return null.
     */
    static MapDataRecord parseObject(JSONObject jsonObject) throws JSONException, NullPointerException {
        try {
            Map<String, Object> inMap = new HashMap<String, Object>();
            MapDataRecord ret = new MapDataRecord(inMap, null);
            ret.jsonData = jsonObject;

            {
                Iterator<String> keyIterator = jsonObject.keys();
                String key;
                Object toPut;

                while (keyIterator.hasNext()) {
                    key = keyIterator.next();
                    toPut = convertValue(jsonObject.get(key), ret);
                    if (toPut != null)
                        inMap.put(key, toPut);
                }
            }

            return ret;

        } catch (NullPointerException e) {
            throw e;
        } catch (JSONException e) {
            throw e;
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * len slots are reserved, but dropped nulls can make the list shorter than the array. For
     * example [1,null,2] gives [1,2].
     */
    private static ArrayList convertArray(JSONArray jsonArray, MapDataRecord parent) throws JSONException {
        int len = jsonArray.length();
        ArrayList inArray = new ArrayList<Object>(len);
        Object toPut;

        for (int i = 0; i < len; i++) {
            toPut = convertValue(jsonArray.get(i), parent);
            if (toPut != null)
                inArray.add(toPut);
        }

        return inArray;
    }

    /**
     * Same as convertArray, but for java.util.List input read index by index with get.
     */
    private static ArrayList convertList(List<Object> jsonArray, MapDataRecord parent) throws JSONException {
        int len = jsonArray.size();
        ArrayList inArray = new ArrayList<Object>(len);
        Object toPut;

        for (int i = 0; i < len; i++) {
            toPut = convertValue(jsonArray.get(i), parent);
            if (toPut != null)
                inArray.add(toPut);
        }

        return inArray;
    }
}
