// Stand-in for Firebase Realtime Database (not served here): an unchanging view of one node, with mapping onto Java classes.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /** Integer keys first, numerically; then the other keys lexicographically. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = integerKey(a);
        Integer y = integerKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(Nodes.get(node, Nodes.split(path)));
    }

    /** String, Long, Double, Boolean, a copy Map<String, Object> for a node, or null when absent. */
    public Object getValue() {
        // Integer-keyed children come back as a Map with string keys, whereas Firebase returns a
        // List when a node's children look like an array.
        return Nodes.copy(node);
    }

    /**
     * Null when absent. String, Long, Integer, Double, Float, Boolean and Map give the value itself;
     * other classes are made with their no-arg constructor and filled through setters or fields.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(node, type, type);
    }

    /** The children ordered by key; empty for a leaf or an absent node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> map = Nodes.asMap(node);
            for (String key : sortedKeys(map)) {
                children.add(new DataSnapshot(map.get(key)));
            }
        }
        return children;
    }

    private static Object convert(Object value, Class<?> type, Type genericType) {
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            return Nodes.copy(value);
        }
        if (type == String.class) {
            return require(value, String.class);
        }
        if (type == Boolean.class || type == boolean.class) {
            return require(value, Boolean.class);
        }
        if (type == Long.class || type == long.class) {
            return require(value, Number.class).longValue();
        }
        if (type == Integer.class || type == int.class) {
            // A Long outside the int range silently wraps here, whereas Firebase throws for a
            // number out of 32-bit range.
            return require(value, Number.class).intValue();
        }
        if (type == Double.class || type == double.class) {
            return require(value, Number.class).doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return require(value, Number.class).floatValue();
        }
        if (Map.class.isAssignableFrom(type)) {
            return Nodes.copy(require(value, Map.class));
        }
        if (List.class.isAssignableFrom(type)) {
            // Any map becomes a list of its values in key order, so sparse or string-keyed
            // children still convert; Firebase makes a List only from array-like nodes and throws
            // otherwise.
            return toList(Nodes.asMap(require(value, Map.class)), genericType);
        }
        return toObject(Nodes.asMap(require(value, Map.class)), type);
    }

    /** The values ordered by key, each converted to the list's element class when it is known. */
    private static List<Object> toList(Map<String, Object> node, Type listType) {
        Type elementType = Object.class;
        if (listType instanceof ParameterizedType) {
            elementType = ((ParameterizedType) listType).getActualTypeArguments()[0];
        }
        Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType : Object.class;
        List<Object> list = new ArrayList<>();
        for (String key : sortedKeys(node)) {
            list.add(convert(node.get(key), elementClass, elementType));
        }
        return list;
    }

    /** Fills a new instance: the public setter set<Key> if there is one, else the field named key. */
    private static Object toObject(Map<String, Object> node, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                // Setters and fields are matched by name only; @PropertyName and @Exclude are not
                // read, unlike Firebase's mapper.
                Method setter = findSetter(type, entry.getKey());
                if (setter != null) {
                    setter.invoke(object, convert(entry.getValue(),
                            setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, entry.getKey());
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, convert(entry.getValue(), field.getType(), field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            // Mapping failures throw a plain RuntimeException here, where Firebase throws
            // DatabaseException.
            throw new RuntimeException("Can't map a database node onto " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String key) {
        if (key.isEmpty()) {
            return null;
        }
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static <T> T require(Object value, Class<T> type) {
        if (!type.isInstance(value)) {
            throw new RuntimeException("Can't convert a database value of type "
                    + value.getClass().getSimpleName() + " to " + type.getSimpleName());
        }
        return type.cast(value);
    }

    private static List<String> sortedKeys(Map<String, Object> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys, KEY_ORDER);
        return keys;
    }

    /** The key as an int when it is written as one ("7", "-3"; not "07" or "+7"), else null. */
    private static Integer integerKey(String key) {
        try {
            int number = Integer.parseInt(key);
            return String.valueOf(number).equals(key) ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
