/*
 * Converts objects to and from org.json text by reflecting over their public instance fields.
 * toJSON turns a collection into an array of per-item objects and turns anything else into a
 * single object. parseCollection reads an array and builds one new itemType instance per element.
 * Dates travel as formatted strings in both directions, and any failure that is not already a
 * JSONException is rewrapped as one.
 */
package yesss.affair.Common.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * org.json 的转换：对象按公有字段名，日期为 yyyy-MM-dd HH:mm:ss，null 字段不输出。
 */
public class JSONHelper {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 集合转为 JSON 数组，其他对象转为 JSON 对象 */
    public static String toJSON(Object obj) throws JSONException {
        if (obj instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) obj) {
                array.put(toJSONObject(item));
            }
            return array.toString();
        }
        return toJSONObject(obj).toString();
    }

    /** JSON 数组转为 itemType 的列表(调用方要的是 List，结果为 ArrayList) */
    public static Collection<?> parseCollection(String json, Class<?> collectionType, Class<?> itemType) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Object> result = new ArrayList<Object>();
        // Each element must itself be a JSON object; getJSONObject throws for any other element
        // type.
        for (int i = 0; i < array.length(); i++) {
            result.add(parseObject(array.getJSONObject(i), itemType));
        }
        return result;
    }

    private static JSONObject toJSONObject(Object obj) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            // getFields returns only public fields, including inherited ones, so private fields
            // are never written.
            for (Field f : obj.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value = f.get(obj);
                if (value instanceof Date) {
                    // A new SimpleDateFormat is built for each value, so no formatter instance is
                    // shared between calls.
                    value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
                }
                // JSONObject.put with a null value removes the key, which is how null fields are
                // left out of the output.
                json.put(f.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return json;
    }

    private static Object parseObject(JSONObject json, Class<?> type) throws JSONException {
        try {
            // The type needs a public no-argument constructor; otherwise the reflection exception
            // becomes a JSONException below.
            Object obj = type.newInstance();
            for (Field f : type.getFields()) {
                // Fields that are missing from the JSON or hold JSON null keep the values the
                // constructor gave them.
                if (Modifier.isStatic(f.getModifiers()) || json.isNull(f.getName())) continue;
                Class<?> t = f.getType();
                String name = f.getName();
                if (t == int.class) {
                    f.setInt(obj, json.getInt(name));
                } else if (t == Date.class) {
                    f.set(obj, new SimpleDateFormat(DATE_FORMAT).parse(json.getString(name)));
                } else {
                    // Other field types get the raw JSON value. A type mismatch, such as an
                    // Integer going into a String field, throws IllegalArgumentException, which is
                    // then rewrapped.
                    f.set(obj, json.get(name));
                }
            }
            return obj;
        } catch (JSONException e) {
            // Rethrown unchanged so the original JSON error is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }
    }
}
