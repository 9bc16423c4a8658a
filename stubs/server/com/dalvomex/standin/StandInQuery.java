// A stand-in for the SDK's cloud backend, which can't be had here: this part evaluates the "where"
// of a find against the objects the stand-in server keeps, in memory only.
package com.dalvomex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Every where-operator MLQuery sends: equality, $ne $lt $gt $lte $gte $in $nin $all $exists,
 * $regular ("/pattern/flags"), $inQuery $notInQuery $select $dontSelect $relatedTo $or,
 * $nearSphere (+$maxDistance in meters) and $within {$box}. Anything else is a bad query (102).
 * Values compare by type: numbers as numbers, Dates and ISO date strings as instants, pointers by
 * class and id, maps and lists by content; equality on a list field means "contains".
 */
final class StandInQuery {
    private static final Pattern ISO = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z");
    private final Function<String, Collection<JSONObject>> tables;

    StandInQuery(Function<String, Collection<JSONObject>> tables) {
        this.tables = tables;
    }

    static JSONObject parseWhere(Object where) {
        try {
            if (where == null || where == JSONObject.NULL) return new JSONObject();
            if (where instanceof JSONObject) return (JSONObject) where;
            if (where instanceof String) return new JSONObject((String) where);
        } catch (JSONException e) {
            throw bad("where is not JSON: " + e.getMessage());
        }
        throw bad("where must be a JSON object");
    }

    static StandInServer.Fail bad(String message) {
        return new StandInServer.Fail(400, 102, message);
    }

    List<JSONObject> find(String className, JSONObject where) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : tables.apply(className)) {
            if (matches(className, o, where)) out.add(o);
        }
        return out;
    }

    private boolean matches(String className, JSONObject o, JSONObject where) throws JSONException {
        for (Iterator<String> it = where.keys(); it.hasNext(); ) {
            String key = it.next();
            Object c = where.get(key);
            if (key.equals("$or")) {
                JSONArray parts = (JSONArray) c;
                boolean any = false;
                for (int i = 0; i < parts.length() && !any; i++) any = matches(className, o, parts.getJSONObject(i));
                if (!any) return false;
            } else if (key.equals("$relatedTo")) {
                if (!relatedTo(className, o, (JSONObject) c)) return false;
            } else if (key.startsWith("$")) {
                throw bad("Unknown operator " + key);
            } else if (isOperators(c)) {
                JSONObject ops = (JSONObject) c;
                for (Iterator<String> i = ops.keys(); i.hasNext(); ) {
                    String op = i.next();
                    if (!test(o.opt(key), op, ops.get(op), ops)) return false;
                }
            } else if (!equal(o.opt(key), c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperators(Object c) {
        if (!(c instanceof JSONObject)) return false;
        Iterator<String> it = ((JSONObject) c).keys();
        return it.hasNext() && it.next().startsWith("$");
    }

    private boolean test(Object v, String op, Object arg, JSONObject all) throws JSONException {
        switch (op) {
            case "$ne": return !equal(v, arg);
            case "$lt": return compare(v, arg, -1, false);
            case "$lte": return compare(v, arg, -1, true);
            case "$gt": return compare(v, arg, 1, false);
            case "$gte": return compare(v, arg, 1, true);
            case "$in": return in(v, (JSONArray) arg);
            case "$nin": return !in(v, (JSONArray) arg);
            case "$all": {
                if (!(v instanceof JSONArray)) return false;
                JSONArray want = (JSONArray) arg;
                for (int i = 0; i < want.length(); i++) if (!equal(v, want.get(i))) return false;
                return true;
            }
            case "$exists": return (v != null && v != JSONObject.NULL) == Boolean.TRUE.equals(arg);
            case "$regular": return v instanceof String && regex(String.valueOf(arg)).matcher((String) v).find();
            case "$inQuery": return pointsInto(v, subquery(arg));
            case "$notInQuery": return !pointsInto(v, subquery(arg));
            case "$select": return in(v, selected((JSONObject) arg));
            case "$dontSelect": return !in(v, selected((JSONObject) arg));
            case "$nearSphere": return isGeo(v) && (!all.has("$maxDistance")
                    || distance(v, arg) <= all.getDouble("$maxDistance"));
            case "$maxDistance": return true;
            case "$within": {
                JSONArray box = ((JSONObject) arg).getJSONArray("$box");
                if (!isGeo(v)) return false;
                JSONObject p = (JSONObject) v, sw = box.getJSONObject(0), ne = box.getJSONObject(1);
                double lat = p.getDouble("latitude"), lng = p.getDouble("longitude");
                return lat >= sw.getDouble("latitude") && lat <= ne.getDouble("latitude")
                        && lng >= sw.getDouble("longitude") && lng <= ne.getDouble("longitude");
            }
            default: throw bad("Unknown operator " + op);
        }
    }

    private static Pattern regex(String s) {
        int end = s.lastIndexOf('/');
        if (!s.startsWith("/") || end <= 0) throw bad("Regex must be /pattern/flags: " + s);
        int flags = 0;
        for (char f : s.substring(end + 1).toCharArray()) {
            if (f == 'i') flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            else if (f == 'm') flags |= Pattern.MULTILINE;
            else if (f == 's') flags |= Pattern.DOTALL;
            else if (f == 'x') flags |= Pattern.COMMENTS;
            else throw bad("Unknown regex flag " + f);
        }
        try {
            return Pattern.compile(s.substring(1, end), flags);
        } catch (PatternSyntaxException e) {
            throw bad("Bad regex: " + e.getMessage());
        }
    }

    /** An encoded MLQuery: {className, where[, ...]}, its where as an object or as JSON text. */
    private List<JSONObject> subquery(Object arg) throws JSONException {
        JSONObject q = (JSONObject) arg;
        String className = q.optString("className", null);
        if (className == null) throw bad("Subquery without className");
        return find(className, parseWhere(q.opt("where")));
    }

    private JSONArray selected(JSONObject arg) throws JSONException {
        JSONArray values = new JSONArray();
        for (JSONObject o : subquery(arg.get("query"))) values.put(o.opt(arg.getString("key")));
        return values;
    }

    private static boolean pointsInto(Object v, List<JSONObject> rows) {
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) if (pointsInto(a.opt(i), rows)) return true;
            return false;
        }
        if (!(v instanceof JSONObject)) return false;
        String id = ((JSONObject) v).optString("objectId", null);
        for (JSONObject o : rows) if (o.optString("objectId").equals(id)) return true;
        return false;
    }

    /** $relatedTo {key, object}: o is listed (as a pointer) in the field key of that object. */
    private boolean relatedTo(String className, JSONObject o, JSONObject c) throws JSONException {
        JSONObject owner = c.getJSONObject("object");
        Object members = null;
        for (JSONObject x : tables.apply(owner.optString("className"))) {
            if (x.optString("objectId").equals(owner.optString("objectId"))) members = x.opt(c.getString("key"));
        }
        if (members instanceof JSONObject) members = ((JSONObject) members).opt("objects");
        JSONObject self = new JSONObject().put("__type", "Pointer").put("className", className)
                .put("objectId", o.optString("objectId"));
        return members instanceof JSONArray && equal(members, self);
    }

    static boolean isGeo(Object v) {
        return v instanceof JSONObject && "GeoPoint".equals(((JSONObject) v).optString("__type"));
    }

    /** Great-circle distance in meters. */
    static double distance(Object a, Object b) throws JSONException {
        JSONObject p = (JSONObject) a, q = (JSONObject) b;
        double la1 = Math.toRadians(p.getDouble("latitude")), la2 = Math.toRadians(q.getDouble("latitude"));
        double dLa = la2 - la1, dLo = Math.toRadians(q.getDouble("longitude") - p.getDouble("longitude"));
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static boolean in(Object v, JSONArray values) {
        for (int i = 0; i < values.length(); i++) if (equal(v, values.opt(i))) return true;
        return false;
    }

    /** Equality; a list field equals a non-list value when it contains it. */
    static boolean equal(Object v, Object q) {
        if (v instanceof JSONArray && !(q instanceof JSONArray)) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) if (Objects.equals(canon(a.opt(i)), canon(q))) return true;
            return false;
        }
        return Objects.equals(canon(v), canon(q));
    }

    private static boolean compare(Object v, Object q, int sign, boolean orEqual) {
        Integer c = order(canon(v), canon(q));
        return c != null && (c == 0 ? orEqual : Integer.signum(c) == sign);
    }

    /** Sort order of two stored values: missing first, then by value. */
    static int sortOrder(Object a, Object b) {
        Object ca = canon(a), cb = canon(b);
        if (ca == null || cb == null) return ca == null ? (cb == null ? 0 : -1) : 1;
        Integer c = order(ca, cb);
        return c != null ? c : ca.toString().compareTo(cb.toString());
    }

    @SuppressWarnings("unchecked")
    private static Integer order(Object a, Object b) {
        if (a == null || b == null || a.getClass() != b.getClass() || !(a instanceof Comparable)) return null;
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** A plain Java value to compare by: Double for numbers and dates, a tag for pointers. */
    static Object canon(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            if (!ISO.matcher((String) v).matches()) return v;
            return (double) Instant.parse((String) v).toEpochMilli();
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(canon(((JSONArray) v).opt(i)));
            return list;
        }
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            String type = j.optString("__type");
            if (type.equals("Date")) return canon(j.optString("iso"));
            if (type.equals("Pointer") || type.equals("Object")) {
                return "Pointer:" + j.optString("className") + ":" + j.optString("objectId");
            }
            TreeMap<String, Object> map = new TreeMap<>();
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, canon(j.opt(k)));
            }
            return map;
        }
        return v;
    }
}
