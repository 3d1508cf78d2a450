// Stand-in for the engine's message codec: a message crosses the messenger as JSON text.
package messaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Codec {
    public byte[] encode(Object message) {
        return String.valueOf(toJson(message)).getBytes(StandardCharsets.UTF_8);
    }

    /** The message that the bytes hold; whole numbers come back as Long. */
    public Object decode(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return fromJson(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Message is not JSON: " + e.getMessage(), e);
        }
    }

    /** Maps, lists, arrays, text, numbers and booleans keep their shape; an enum is its name, anything else its text. */
    protected Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof List || value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value)) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof String) return value;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        // Any value that is not a map, list, Object[], Boolean, Number, String or enum becomes its
        // String.valueOf text, and that includes a byte[]. Flutter's StandardMessageCodec instead
        // carries a byte[] as a typed array and throws IllegalArgumentException for a value it
        // does not support.
        return String.valueOf(value);
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        // Flutter's StandardMessageCodec decodes a whole number that fits in 32 bits as Integer,
        // but this stub widens it to Long, so 5 comes back as 5L. Fractions stay Double.
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json;
    }
}
