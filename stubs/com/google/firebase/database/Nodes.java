// Stand-in for Firebase Realtime Database (not served here): helpers for the in-memory JSON tree.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node is a leaf (String, Long, Double, Boolean) or a non-empty Map<String, Object> of nodes.
 * Published nodes are never changed: writes copy the maps along the written path.
 */
final class Nodes {
    private Nodes() {
        // Static helpers only.
    }

    /** "a//b/c/" becomes [a, b, c]. */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> concat(List<String> first, List<String> second) {
        List<String> joined = new ArrayList<>(first);
        joined.addAll(second);
        return Collections.unmodifiableList(joined);
    }

    /** The node at path below node, or null when absent. */
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * A copy of node with value (already normalized) at path.subList(from); a null value removes
     * the node, and maps left empty are removed too.
     */
    static Object put(Object node, List<String> path, int from, Object value) {
        if (from == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>(asMap(node)) : new HashMap<String, Object>();
        String key = path.get(from);
        Object child = put(copy.get(key), path, from + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * Turns a value given by a caller into a node: integral numbers become Long, other numbers Double,
     * maps and org.json objects become maps, lists and arrays become maps keyed "0", "1", ...
     */
    static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            // A whole Double such as 2.0 stays Double here, whereas Firebase reads whole numbers
            // back as Long.
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    // Keys are kept as given, even with '.', '#', '$', '[', ']' or '/', which
                    // Firebase rejects; a key holding '/' can't be reached by child, which splits
                    // on it.
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            Map<String, Object> byIndex = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                byIndex.put(String.valueOf(i), list.get(i));
            }
            return normalize(byIndex);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> byKey = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                byKey.put(key, object.opt(key));
            }
            return normalize(byKey);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(array.opt(i));
            }
            return normalize(items);
        }
        throw new IllegalArgumentException("Unsupported database value type: " + value.getClass().getName());
    }

    /** A deep copy, so callers can change what they get without touching the tree. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : asMap(node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }
}
