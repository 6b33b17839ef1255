/*
 * Builds value objects from JSON by reflection: the two public methods are the entry points, toVO
 * creates the instance and walks the keys, findField picks the target field, and convert turns
 * each value into that field's type, calling toVO again for nested objects and itself for list
 * elements. An exception anywhere in a conversion aborts the whole object, and the entry point
 * turns that into null.
 */
package com.neusoft.snap.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fills value objects from server JSON: each key of the object is stored in the field of the
 * same name (declared on the class or a superclass). Nested objects become the field's own
 * class, arrays become lists of the field's element type, and strings, numbers and booleans are
 * converted to the field's type. Keys with no field are ignored; a JSON null leaves the field
 * at its default. An object that cannot be converted comes back as null.
 */
public class Reflection {

    public static Object getVOFromJSONObject(JSONObject json, Class<?> clazz) {
        if (json == null || clazz == null) {
            return null;
        }
        // One bad nested field, such as a number string that cannot be parsed, discards the whole
        // object rather than returning a partly filled one.
        try {
            return toVO(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts each object of the array; entries that cannot be converted are left out.
     */
    public static List<Object> getVOListFromJSONArray(JSONArray array, Class<?> clazz) {
        List<Object> list = new ArrayList<Object>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for entries that are not objects, so those entries are
            // dropped here as well.
            Object vo = getVOFromJSONObject(array.optJSONObject(i), clazz);
            if (vo != null) {
                list.add(vo);
            }
        }
        return list;
    }

    private static Object toVO(JSONObject json, Class<?> clazz) throws Exception {
        // The class needs a no-argument constructor, which may be private thanks to setAccessible;
        // without one, this throws and the result is null.
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object vo = constructor.newInstance();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field field = findField(clazz, key);
            // Keys whose value is JSON null are skipped, so the field keeps whatever the
            // constructor gave it.
            if (field == null || json.isNull(key)) {
                continue;
            }
            Object value = convert(json.get(key), field.getType(), field.getGenericType());
            if (value != null) {
                field.setAccessible(true);
                field.set(vo, value);
            }
        }
        return vo;
    }

    private static Field findField(Class<?> clazz, String name) {
        // Walks up from the class to just below Object, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    return field;
                }
                // A static or final field of that name ends the search with null instead of
                // looking further up, and the key is then ignored.
                return null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type, Type genericType) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are narrowed, so 3.7 becomes 3; strings are trimmed and parsed, so " 42 "
            // becomes 42, while "4.2" throws and fails the object.
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            String text = value.toString().trim();
            // Besides real booleans, "true" or "false" in any case and "1" or "0" are accepted;
            // "yes" or a number such as 1.0 fails the object.
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return Boolean.FALSE;
            }
            throw new JSONException("not a boolean: " + text);
        }
        if (List.class.isAssignableFrom(type)) {
            if (!(value instanceof JSONArray)) {
                throw new JSONException("not an array: " + value);
            }
            JSONArray array = (JSONArray) value;
            Class<?> elementType = Object.class;
            // The element type comes from the declared type argument, so List<UserVO> gives
            // UserVO. A raw list, a wildcard or a type variable leaves Object, and the elements
            // are then kept as raw JSON values.
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    elementType = (Class<?>) arg;
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                // Null entries stay as null, so the list keeps the array's length and positions.
                list.add(array.isNull(i) ? null : convert(array.get(i), elementType, elementType));
            }
            return list;
        }
        // Object fields and fields whose type already fits the parsed value, such as a JSONObject
        // field, take the value unchanged.
        if (type == Object.class || type.isInstance(value)) {
            return value;
        }
        // Any other class is treated as a nested value object and filled recursively under the
        // same failure rule.
        if (value instanceof JSONObject) {
            return toVO((JSONObject) value, type);
        }
        throw new JSONException("cannot convert " + value + " to " + type.getName());
    }
}
