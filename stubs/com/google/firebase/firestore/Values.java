// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stored values are null, Boolean, Long, Double, String, Blob, List and Map&lt;String, Object&gt;,
 * as Firestore returns them. Objects are mapped to and from maps through their public fields and
 * bean getters/setters, plus private fields that back a getter.
 */
final class Values {
    private static final String TAG = "Firestore";

    private Values() {}

    /** Converts app data (maps, lists, numbers, objects) into a fresh stored value. */
    static Object encode(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Blob) return o;
        // Short and Byte are widened to Long here, while Firestore's mapper rejects them and
        // accepts only int, long, float and double numbers.
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Float || o instanceof Double) return ((Number) o).doubleValue();
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) e.getKey(), encode(e.getValue()));
            }
            return map;
        }
        // Any Collection, such as a Set, is stored as a list here, while Firestore accepts only
        // Lists and rejects other collections.
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) list.add(encode(item));
            return list;
        }
        if (o.getClass().isArray() || o instanceof Character || o instanceof Enum) {
            throw new IllegalArgumentException("Unsupported type: " + o.getClass().getName());
        }
        // Every other object is mapped through its getters and fields, with no annotation
        // handling. Firestore instead stores Date, Timestamp, GeoPoint and DocumentReference
        // values as their own types and honours @Exclude and @PropertyName. Here a Date becomes a
        // map of its bean getters.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method m : o.getClass().getMethods()) {
                String name = getterProperty(m);
                if (name != null) map.put(name, encode(m.invoke(o)));
            }
            for (Field f : o.getClass().getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !map.containsKey(f.getName())) {
                    map.put(f.getName(), encode(f.get(o)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of class " + o.getClass().getName(), e);
        }
        return map;
    }

    /** Encodes data passed to set()/add(), which must become a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        return (Map<String, Object>) encoded;
    }

    /** Converts a stored value to the requested class; null stays null. */
    @SuppressWarnings("unchecked")
    static <T> T decode(Object value, Class<T> clazz) {
        if (value == null) return null;
        Class<?> c = clazz.isPrimitive() ? boxed(clazz) : clazz;
        if (c == Object.class) return (T) copy(value);
        if (c == String.class || c == Boolean.class || c == Blob.class) {
            if (!c.isInstance(value)) throw mismatch(value, c);
            return (T) value;
        }
        if (Number.class.isAssignableFrom(c)) {
            if (!(value instanceof Number)) throw mismatch(value, c);
            Number n = (Number) value;
            // Narrowing uses intValue() with no range check, so a stored 3000000000L decodes to
            // the int -1294967296. Firestore's mapper throws when the number is outside the 32-bit
            // int range. Conversions to Long from an out-of-range Double also go unchecked here.
            if (c == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (c == Long.class) return (T) Long.valueOf(n.longValue());
            if (c == Float.class) return (T) Float.valueOf(n.floatValue());
            if (c == Double.class) return (T) Double.valueOf(n.doubleValue());
            throw mismatch(value, c);
        }
        if (c.isAssignableFrom(LinkedHashMap.class) && value instanceof Map) return (T) copy(value);
        if (c.isAssignableFrom(ArrayList.class) && value instanceof List) return (T) copy(value);
        if (!(value instanceof Map)) throw mismatch(value, c);
        return (T) toBean((Map<?, ?>) value, c);
    }

    private static Object toBean(Map<?, ?> data, Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();

            Map<String, Method> setters = new HashMap<>();
            for (Method m : clazz.getMethods()) {
                if (m.getName().startsWith("set") && m.getName().length() > 3
                        && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                    setters.put(propertyName(m.getName().substring(3)), m);
                }
            }
            Map<String, Field> fields = new HashMap<>();
            for (Field f : clazz.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    fields.put(f.getName(), f);
                }
            }
            // A private field is used when a getter names the same property.
            for (Method m : clazz.getMethods()) {
                String name = getterProperty(m);
                for (Class<?> k = clazz; name != null && k != null && !fields.containsKey(name); k = k.getSuperclass()) {
                    try {
                        Field f = k.getDeclaredField(name);
                        if (!Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            fields.put(name, f);
                        }
                    } catch (NoSuchFieldException ignored) {
                        // look in the superclass
                    }
                }
            }

            for (Map.Entry<?, ?> e : data.entrySet()) {
                String name = (String) e.getKey();
                Method setter = setters.get(name);
                Field field = fields.get(name);
                Class<?> type = setter != null ? setter.getParameterTypes()[0] : field != null ? field.getType() : null;
                if (type == null) {
                    if (!clazz.isAnnotationPresent(IgnoreExtraProperties.class)) {
                        Log.w(TAG, "No setter/field for " + name + " found on class " + clazz.getName());
                    }
                    continue;
                }
                Object value = decode(e.getValue(), type);
                if (value == null && type.isPrimitive()) continue;
                if (setter != null) setter.invoke(bean, value);
                else field.set(bean, value);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + clazz.getName(), e);
        }
    }

    /** Property name of a public bean getter (getX/isX), or null if the method is none. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) return propertyName(n.substring(3));
        if (n.startsWith("is") && n.length() > 2) return propertyName(n.substring(2));
        return null;
    }

    /** "DisplayName" becomes "displayName", "URL" becomes "url". */
    private static String propertyName(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == boolean.class) return Boolean.class;
        throw new IllegalArgumentException("Unsupported type: " + primitive);
    }

    private static RuntimeException mismatch(Object value, Class<?> clazz) {
        return new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + clazz.getName());
    }

    /** Deep copy of a stored value (Blobs are immutable and shared). */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), copy(e.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(copy(item));
            return (T) list;
        }
        return value;
    }

    /** Value at a dotted path such as "settings.lastApplicationDate", or MISSING. */
    static final Object MISSING = new Object();

    static Object get(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) return MISSING;
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /** Sets a dotted path, creating (or replacing non-map) parents as needed. */
    @SuppressWarnings("unchecked")
    static void set(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    /** Deep merge as set(data, SetOptions.merge()) does: non-empty maps merge, other values replace. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object value = e.getValue();
            Object existing = target.get(e.getKey());
            if (value instanceof Map && !((Map<?, ?>) value).isEmpty() && existing instanceof Map) {
                merge((Map<String, Object>) existing, (Map<String, Object>) value);
            } else {
                target.put(e.getKey(), copy(value));
            }
        }
    }

    /** Firestore's type order: null, boolean, number, string, bytes, array, map. */
    static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        if (v instanceof Blob) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    /** Orders stored values as Firestore does, first by type, then by value. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int byType = Integer.compare(typeOrder(a), typeOrder(b));
        if (byType != 0) return byType;
        switch (typeOrder(a)) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                // String.compareTo orders by UTF-16 code units, while Firestore orders strings by
                // their UTF-8 bytes. The two orders differ when a character outside the Basic
                // Multilingual Plane is compared with one from U+E000 to U+FFFF.
                return ((String) a).compareTo((String) b);
            case 4: {
                byte[] x = ((Blob) a).toBytes();
                byte[] y = ((Blob) b).toBytes();
                for (int i = 0; i < Math.min(x.length, y.length); i++) {
                    int c = Integer.compare(x[i] & 0xff, y[i] & 0xff);
                    if (c != 0) return c;
                }
                return Integer.compare(x.length, y.length);
            }
            case 5: {
                List<Object> x = (List<Object>) a;
                List<Object> y = (List<Object>) b;
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                    int c = compare(x.get(i), y.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(x.size(), y.size());
            }
            default: {
                Map<String, Object> x = (Map<String, Object>) a;
                Map<String, Object> y = (Map<String, Object>) b;
                List<String> xs = new ArrayList<>(new TreeSet<>(x.keySet()));
                List<String> ys = new ArrayList<>(new TreeSet<>(y.keySet()));
                for (int i = 0; i < Math.min(xs.size(), ys.size()); i++) {
                    int c = xs.get(i).compareTo(ys.get(i));
                    if (c == 0) c = compare(x.get(xs.get(i)), y.get(ys.get(i)));
                    if (c != 0) return c;
                }
                return Integer.compare(xs.size(), ys.size());
            }
        }
    }
}
