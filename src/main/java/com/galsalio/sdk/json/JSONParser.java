/*
 * Converts between org.json objects and annotated model instances by reflection. parse builds the
 * instance through readObject, which collects the annotated fields with jsonFields, names each
 * with keyOf and converts each present value with readValue, recursing into nested objects, arrays
 * and collections. toJSON walks the same fields the other way through writeValue and writeItem.
 * Inner (non-static) classes are built with the object being filled as their enclosing instance. A
 * failure makes parse return null, while toJSON logs and skips only the field that failed.
 */
package com.galsalio.sdk.json;

import com.galsalio.sdk.logging.DefaultLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps JSON to model objects and back through their {@link JsonProperty} fields (of any
 * visibility, in the class and its superclasses). The key is the annotation's value, or the field
 * name when that is empty. Keys that are missing or null leave the field's default. Numbers and
 * booleans are also read from strings.
 */
public class JSONParser {

	private static final String TAG = DefaultLogger.makeLogTag(JSONParser.class);

	/** The object read from the JSON, or null when it doesn't fit the class. */
	public static <T> T parse(JSONObject json, Class<T> cls) {
		if (json == null) return null;
		try {
			// Any reflection error, a cast of a JSON value to the wrong type or an unknown enum
			// name aborts the whole parse, so no partly filled object is returned.
			return cls.cast(readObject(json, cls, null));
		} catch (Exception e) {
			DefaultLogger.e(TAG, "Unable to parse " + cls.getSimpleName(), e);
			return null;
		}
	}

	/** The JSON of the object's {@link JsonProperty} fields; null fields are left out. */
	public static JSONObject toJSON(Object obj) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : jsonFields(obj.getClass())) {
				try {
					Object value = f.get(obj);
					// Each field is written on its own, so one failing field is logged and the
					// other fields still appear in the result.
					if (value != null) json.put(keyOf(f), writeValue(value));
				} catch (Exception e) {
					DefaultLogger.e(TAG, "Unable to write " + obj.getClass().getSimpleName() + "." + f.getName(), e);
				}
			}
		} catch (Exception e) {
			DefaultLogger.e(TAG, "Unable to write " + obj.getClass().getSimpleName(), e);
		}
		return json;
	}

	private static List<Field> jsonFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(JsonProperty.class) && !Modifier.isStatic(f.getModifiers())) {
					// This lets private and protected fields be read and set as well.
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static String keyOf(Field f) {
		String key = f.getAnnotation(JsonProperty.class).value();
		return key.length() == 0 ? f.getName() : key;
	}

	private static Object readObject(JSONObject json, Class<?> cls, Object outer) throws Exception {
		Object obj;
		if (cls.getEnclosingClass() != null && !Modifier.isStatic(cls.getModifiers())) {
			// an inner class is made with the object that holds the field
			Constructor<?> c = cls.getDeclaredConstructor(cls.getEnclosingClass());
			c.setAccessible(true);
			obj = c.newInstance(outer);
		} else {
			// Every other class needs a no-argument constructor; without one
			// getDeclaredConstructor throws and the parse fails.
			Constructor<?> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			obj = c.newInstance();
		}
		for (Field f : jsonFields(cls)) {
			String key = keyOf(f);
			if (json.has(key) && !json.isNull(key)) {
				// The generic type is passed so collection fields can learn their item class, and
				// obj becomes the owner of inner-class items.
				f.set(obj, readValue(json.get(key), f.getType(), f.getGenericType(), obj));
			}
		}
		return obj;
	}

	private static Object readValue(Object v, Class<?> type, Type generic, Object owner) throws Exception {
		if (v == null || v == JSONObject.NULL) {
			// Only array and collection items reach this, since readObject skips null keys; a
			// primitive item gets its zero, e.g. 0 for int or false for boolean, read from a fresh
			// one-element array.
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
		if (type == String.class) return v.toString();
		// Text goes through double, so "3.9" gives 3, truncated toward zero.
		if (type == int.class || type == Integer.class) return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString().trim());
		// parseLong tries an exact long first, so large values keep every digit, and falls back to
		// double for text like "12.5", which gives 12.
		if (type == long.class || type == Long.class) return v instanceof Number ? ((Number) v).longValue() : parseLong(v.toString().trim());
		if (type == double.class || type == Double.class) return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
		if (type == float.class || type == Float.class) return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim());
		if (type == boolean.class || type == Boolean.class) {
			if (v instanceof Boolean) return v;
			// intValue truncates first, so 2 gives true but 0.5 gives false.
			if (v instanceof Number) return ((Number) v).intValue() != 0;
			String s = v.toString().trim();
			// Only "true" or "false" in any case, "1" and "0" are accepted; anything else throws
			// and fails the whole parse.
			if ("true".equalsIgnoreCase(s) || "1".equals(s)) return true;
			if ("false".equalsIgnoreCase(s) || "0".equals(s)) return false;
			throw new IllegalArgumentException("not a boolean: " + s);
		}
		if (type == JSONObject.class || type == JSONArray.class || type == Object.class) return v;
		// The text must match a constant's name exactly, as written by writeValue.
		if (type.isEnum()) return enumValue(type, v.toString());
		if (type.isArray()) {
			JSONArray a = (JSONArray) v;
			Class<?> item = type.getComponentType();
			Object array = Array.newInstance(item, a.length());
			for (int i = 0; i < a.length(); i++) Array.set(array, i, readValue(a.get(i), item, item, owner));
			return array;
		}
		if (Collection.class.isAssignableFrom(type)) {
			JSONArray a = (JSONArray) v;
			// A raw collection, or one whose item type is itself parameterized, falls back to
			// Object items, which keep the raw JSON values.
			Type itemType = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
			Class<?> item = itemType instanceof Class ? (Class<?>) itemType : Object.class;
			// The result is always an ArrayList, so a field typed as a Set or another list class
			// cannot take it and the parse fails.
			List<Object> list = new ArrayList<Object>(a.length());
			for (int i = 0; i < a.length(); i++) list.add(readValue(a.get(i), item, itemType, owner));
			return list;
		}
		return readObject((JSONObject) v, type, owner);
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> type, String name) {
		return Enum.valueOf((Class) type, name);
	}

	private static Object writeValue(Object v) {
		if (v instanceof String || v instanceof Number || v instanceof Boolean
				|| v instanceof JSONObject || v instanceof JSONArray) return v;
		if (v instanceof Enum) return ((Enum<?>) v).name();
		if (v.getClass().isArray()) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < Array.getLength(v); i++) a.put(writeItem(Array.get(v, i)));
			return a;
		}
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object item : (Collection<?>) v) a.put(writeItem(item));
			return a;
		}
		// Any other object becomes a nested JSON object of its own annotated fields.
		return toJSON(v);
	}

	private static Object writeItem(Object v) {
		// Null items keep their place in arrays as JSON null.
		return v == null ? JSONObject.NULL : writeValue(v);
	}
}
