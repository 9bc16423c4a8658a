package com.dalvomex;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a query against one class and serializes its constraints, paging, ordering, includes and
 * selected keys into REST parameters. Setters refuse changes while the query is marked running,
 * and cache entries are keyed on the serialized query plus the current session token.
 */
public class MLQuery<T extends MLObject> {
    /**
     * Enum representing the cache policy
     */
    public enum CachePolicy {
        /**
         * Ignore the cache
         */
        IGNORE_CACHE,

        /**
         * Get result only in cache.
         */
        CACHE_ONLY,

        /**
         * Get result only via network.
         */
        NETWORK_ONLY,

        /**
         * Get result from cache, if not exist, get from network.
         */
        CACHE_ELSE_NETWORK,

        /**
         * Get result from network, if failed, get from cache.
         */
        NETWORK_ELSE_CACHE,

        /**
         * Get result[s] from cache, then from network.
         */
        CACHE_THEN_NETWORK
    }

    /**
     * Top-level "where" map: key name to either a plain value (equality) or a KeyConstraints map
     * of operators.
     */
    static class QueryConstraints extends HashMap<String, Object> {
        private static final long serialVersionUID = 3869593792063392549L;
    }

    /**
     * Operator map for a single key, e.g. {"$gt": 5, "$lt": 10}. Its distinct type lets
     * addCondition tell it apart from a plain equality value.
     */
    static class KeyConstraints extends HashMap<String, Object> {
        private static final long serialVersionUID = 1335482851171864584L;
    }

    /**
     * Payload for "$relatedTo"; both key and object are required, so null input fails at
     * construction instead of at encoding time.
     */
    static class RelationConstraint {
        private String key;
        private MLObject object;

        public RelationConstraint(String key, MLObject object) {
            if (key == null || object == null) {
                throw new IllegalArgumentException("Arguments must not be null.");
            }

            this.key = key;
            this.object = object;
        }

        String getKey() {
            return key;
        }

        MLObject getObject() {
            return object;
        }

        public MLRelation<MLObject> getRelation() {
            return object.getRelation(key);
        }

        /**
         * The related object is encoded through the given strategy, so the caller decides how it
         * appears (for example as a pointer).
         */
        public JSONObject encode(MLObjectEncodingStrategy strategy) {
            JSONObject json = new JSONObject();
            try {
                json.put(MLQuery.JSON.KEY, key);
                json.put(MLQuery.JSON.OBJECT, strategy.encodeRelatedObject(object));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return json;
        }
    }

    private static class JSON {
        public static final String KEY = "key";
        public static final String OBJECT = "object";
    }

    private static final String TAG = "ML[MLQuery]";

    private MLLocalCache queryCache;

    private String className;

    private String orders;

    private int limit;

    private int skip;

    private QueryConstraints where;

    private List<String> include;

    private List<String> selectedKeys;

    private long maxCacheAge;

    private Object isRunningLock = new Object();
    private volatile boolean isRunning;

    private CachePolicy cachePolicy;

    private boolean trace;

    private long queryParse;
    private long querySent;
    private long queryEnd;

    /**
     * The class name comes from the MLObject subclass, so typed and string-based queries build the
     * same REST request.
     */
    public MLQuery(Class<T> clazz) {
        this(MLObject.getClassName(clazz));
    }

    public MLQuery(String className) {
        this.className = className;
        // -1 means no limit was set: toREST sends "limit" only when it is above 0, and or()
        // rejects subqueries whose limit is 0 or more.
        limit = -1;
        skip = 0;
        cachePolicy = CachePolicy.IGNORE_CACHE;
        where = new QueryConstraints();
        include = new ArrayList<String>();
        maxCacheAge = Long.MAX_VALUE;
        trace = false;
        // Each query opens a local cache of 2 MB (1024 * 1024 * 2 bytes) with a 1000 count limit
        // in the shared "QueryCache" subdirectory, so clearAllCachedResults affects every query
        // using that directory.
        queryCache = new MLLocalCache(DalvoMex.getSubCacheDir("QueryCache"),
                DalvoMex.Constants.MAX_QUERY_CACHE_BYTES, DalvoMex.Constants.MAX_QUERY_CACHE_FILES);
    }

    /**
     * Combines queries on one class with "$or". Only each subquery's where map is carried over;
     * whereSatisfiesAnyOf rejects paging, ordering, includes and selected keys. Mismatched class
     * names and an empty list throw IllegalArgumentException.
     */
    public static <T extends MLObject> MLQuery<T> or(List<MLQuery<T>> queries) {
        List<MLQuery<? extends T>> queryParts = new ArrayList<MLQuery<? extends T>>();
        String clsName = null;
        for (MLQuery<T> query : queries) {
            if (clsName != null && !query.className.equals(clsName)) {
                throw new IllegalArgumentException(
                        "All of the queries in an or query must be on the same class ");

            }

            clsName = query.getClassName();
            queryParts.add(query);
        }

        if (queryParts.size() == 0) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }
        return new MLQuery<T>(clsName).whereSatisfiesAnyOf(queryParts);
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        checkIfRunning();
        this.cachePolicy = cachePolicy;
    }

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * Guards every mutator. The flag is set in startQuery and cleared only in setResult, so a
     * query whose result never arrives stays locked.
     */
    private void checkIfRunning() {
        synchronized (isRunningLock) {
            if (isRunning) {
                throw new RuntimeException(
                        "This query has an outstanding network connection. You have to wait until it's done.");
            }
        }
    }

    public static <T extends MLObject> MLQuery<T> getQuery(Class<T> clazz) {
        return new MLQuery<T>(clazz);
    }

    public static <T extends MLObject> MLQuery<T> getQuery(String className) {
        return new MLQuery<T>(className);
    }

    QueryConstraints getConstraints() {
        return where;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Keys accumulate across calls and duplicates are kept. Any call, even with an empty
     * collection, makes selectedKeys non-null, which or() then rejects.
     */
    public void selectKeys(Collection<String> keys) {
        checkIfRunning();

        if (selectedKeys == null) {
            selectedKeys = new ArrayList<String>();
        }

        selectedKeys.addAll(keys);
    }

    /**
     * Returns null, not an empty list, when selectKeys was never called. The view is read-only.
     */
    List<String> getSelectKeys() {
        if (selectedKeys == null) {
            return null;
        }

        return Collections.unmodifiableList(selectedKeys);
    }

    /**
     * Stored under the reserved "$relatedTo" key, so a second call replaces the first.
     */
    MLQuery<T> whereRelatedTo(MLObject object, String key) {
        checkIfRunning();

        where.put("$relatedTo", new RelationConstraint(key, object));
        return this;
    }

    /**
     * The timestamps use nanoTime, so they are only meaningful as differences, not as wall-clock
     * times.
     */
    void startQuery() {
        querySent = System.nanoTime();
        isRunning = true;
    }

    void endQuery() {
        queryEnd = System.nanoTime();
    }

    void endParse() {
        queryParse = System.nanoTime();
    }

    RelationConstraint getRelatedTo() {
        return (RelationConstraint) where.get("$relatedTo");
    }

    /**
     * Builds a query string such as "where=...&limit=10", each value URI-encoded. className is
     * removed because the class travels in the request path, not in the parameters. Key order
     * follows JSONObject iteration and is not fixed.
     */
    String makeURL() {
        try {
            JSONObject json = toREST();
            json.remove("className");
            boolean firstKey = true;

            StringBuilder result = new StringBuilder();
            for (Iterator<String> it = json.keys(); it.hasNext();) {

                if (!firstKey) {
                    result.append('&');
                } else {
                    firstKey = false;
                }

                String key = it.next();
                result.append(key).append("=").append(Uri.encode(json.optString(key)));
            }

            return result.toString();

        } catch (JSONException je) {
            throw MLExceptionHandler.parseJsonError(je);
        }
    }

    /**
     * Parameters are emitted only when set: limit and skip only when positive, so limit 0 is the
     * same as no limit. The output is also the cache key, so any change here changes which cache
     * entries match.
     */
    JSONObject toREST() throws JSONException {
        PointerEncodingStrategy encoder = PointerEncodingStrategy.getInstance();

        JSONObject result = new JSONObject();

        if (!where.isEmpty()) {
            result.put("where", MLEncoder.encode(where, encoder));
        }

        if (limit > 0) {
            result.put("limit", limit);
        }
        if (skip > 0) {
            result.put("skip", skip);
        }
        if (!TextUtils.isEmpty(orders)) {
            result.put("order", orders);
        }
        if (!include.isEmpty()) {
            result.put("include", MLUtils.joinCollection(include));
        }

        if (selectedKeys != null && !selectedKeys.isEmpty()) {
            result.put("keys", MLUtils.joinCollection(selectedKeys));
        }

        return result;
    }

    void setTrace(boolean trace) {
        this.trace = trace;
    }

    String loadFromCache() {
        return loadFromCache(getMaxCacheAge());
    }

    /**
     * Reads the data field of the returned entry without a null check, so queryCache.get must
     * return an entry even on a miss; a miss is seen as null data.
     */
    private String loadFromCache(long maxCacheAge) {
        IMLCache.Entry entry = createEntry();
        return queryCache.get(entry, maxCacheAge).data;
    }

    /**
     * Clears the running flag before caching, so the query can be edited again even if saving
     * fails. A null result is not cached.
     */
    void setResult(JSONObject results) {
        isRunning = false;
        if (results != null) {
            saveCache(results);
        }
    }

    /**
     * Results are saved under every policy except IGNORE_CACHE, including NETWORK_ONLY.
     */
    void saveCache(JSONObject result) {
        if (getCachePolicy() == CachePolicy.IGNORE_CACHE) {
            return;
        }

        IMLCache.Entry entry = createEntry();
        entry.data = result.toString();
        queryCache.put(entry);
    }

    public boolean hasCachedResult() {
        return loadFromCache() != null;
    }

    /**
     * The key includes the session token, so after a user change earlier cached results no longer
     * match and are not returned.
     */
    private IMLCache.Entry createEntry() {
        try {
            return IMLCache.Entry.createEntry("QueryCommend", "2.0", toREST().toString(),
                    MLUser.getCurrentSessionToken());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes only the entry for the current constraints and session; changing the query first
     * removes a different entry.
     */
    public void clearCachedResult() {
        IMLCache.Entry entry = createEntry();
        queryCache.remove(entry);
    }

    public void clearAllCachedResults() {
        queryCache.clear();
    }

    /**
     * Add a constraint that the value of the given key is equal to {@code value}.
     * 
     * @param key The key to be constrained.
     * @param value The value to match.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereEqualTo(String key, Object value) {
        // Replaces any operator map already on this key, so calling this after whereGreaterThan
        // etc. on the same key drops those conditions.
        checkIfRunning();

        where.put(key, value);
        return this;
    }

    public MLQuery<T> whereExists(String key) {
        addCondition(key, "$exists", true);
        return this;
    }

    public MLQuery<T> whereDoesNotExist(String key) {
        addCondition(key, "$exists", false);
        return this;
    }

    /**
     * Add a constraint that the value of the given key is not equal to {@code value}.
     * 
     * @param key The key to be constrained.
     * @param value The value that must not be equalled.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereNotEqualTo(String key, Object value) {
        addCondition(key, "$ne", value);
        return this;
    }

    /**
     * Add a constraint that the value of the given key is less than {@code value}.
     * 
     * @param key The key to be constrained.
     * @param value The value that provides an upper bound.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereLessThan(String key, Object value) {
        addCondition(key, "$lt", value);
        return this;
    }

    /**
     * Add a constraint that the value of the given key is greater than {@code value}.
     * 
     * @param key The key to be constrained.
     * @param value The value that provides an lower bound.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereGreaterThan(String key, Object value) {
        addCondition(key, "$gt", value);
        return this;
    }

    /**
     * Add a constraint that the value of the given key is less than or equal to {@code value}.
     * 
     * @param key The key to be constrained.
     * @param value The value that provides an upper bound.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        addCondition(key, "$lte", value);
        return this;
    }

    /**
     * Add a constraint that the value of the given key is greater than or equal to {@code value}.
     * 
     * @param key The key to be constrained.
     * @param value The value that provides an lower bound.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        addCondition(key, "$gte", value);
        return this;
    }

    /**
     * Add a constraint that the value of the given key is contained in the provided array.
     * 
     * @param key The key to be constrained.
     * @param values The possible values for the key's object.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereContainedIn(String key, Collection<?> values) {
        // Copies the collection, so later changes to the caller's collection do not alter the
        // query.
        addCondition(key, "$in", new ArrayList<Object>(values));
        return this;
    }

    /**
     * Add a constraint that the value of the given key is not contained in the provided array.
     * 
     * @param key The key to be constrained.
     * @param values The list of values the key's object should not be.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereNotContainedIn(String key, Collection<?> values) {
        addCondition(key, "$nin", new ArrayList<Object>(values));
        return this;
    }

    /**
     * Add a constraint for finding objects that contain the given key and the corresponding value is
     * an array, the array contains all the elements in the given collection
     * 
     * @param key The key that should exist and whose value can contain information.
     * @param values The elements the array must contain.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereContainsAll(String key, Collection<?> values) {
        addCondition(key, "$all", new ArrayList<Object>(values));
        return this;
    }

    public MLQuery<T> whereContains(String key, String value) {
        // Pattern.quote wraps the text in \Q...\E, so regex metacharacters in the value are
        // matched literally; this relies on the server accepting that syntax.
        whereMatches(key, "/.*" + Pattern.quote(value) + ".*/");
        return this;
    }

    /**
     * Add a constraint to the query that requires a particular key's value matches another MLQuery
     * 
     * @param key The key to query on
     * @param query The query to match
     * @return this query
     */
    public MLQuery<T> whereMatchesQuery(String key, MLQuery<?> query) {
        addCondition(key, "$inQuery", query);
        return this;
    }

    /**
     * Add a constraint to the query that requires a particular key's value does not match another
     * MLQuery
     * 
     * @param key The key to query on
     * @param query The query to not match
     * @return this query
     */
    public MLQuery<T> whereDoesNotMatchQuery(String key, MLQuery<?> query) {
        addCondition(key, "$notInQuery", query);
        return this;
    }

    public MLQuery<T> whereMatchesKeyInQuery(String key, String keyInQuery, MLQuery<?> query) {
        JSONObject subquery = new JSONObject();
        try {
            subquery.put("key", keyInQuery);
            // The MLQuery object itself is put into the JSONObject; how it gets encoded is left to
            // MLEncoder.
            subquery.put("query", query);
        } catch (JSONException e) {
            throw new RuntimeException(e); // Should not happen
        }

        addCondition(key, "$select", subquery);
        return this;
    }

    public MLQuery<T> whereDoesNotMatchKeyInQuery(String key, String keyInQuery, MLQuery<?> query) {
        JSONObject subquery = new JSONObject();
        try {
            subquery.put("key", keyInQuery);
            subquery.put("query", query);
        } catch (JSONException e) {
            throw new RuntimeException(e); // Should not happen
        }

        addCondition(key, "$dontSelect", subquery);
        return this;
    }

    /**
     * regex must be enclosed in slashes, e.g. "/abc/"
     */
    public MLQuery<T> whereMatches(String key, String regex) {
        checkRegex(regex);
        addCondition(key, "$regular", regex);
        return this;
    }

    /**
     * @param key The key to be constrained.
     * @param regex Regex enclosed in slashes.
     * @param flags Regex flags appended after the closing slash, e.g. "i".
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereMatches(String key, String regex, String flags) {
        checkRegex(regex);
        addCondition(key, "$regular", regex);

        // Both calls write "$regular" on the same key, so with non-empty flags the second value,
        // regex + flags (for example "/abc/" + "i"), overwrites the first.
        if (!TextUtils.isEmpty(flags)) {
            addCondition(key, "$regular", regex + flags);
        }

        return this;
    }

    /**
     * Needs a non-empty string with a leading and a trailing slash. A single "/" passes both
     * checks.
     */
    private void checkRegex(String regex) {
        if (TextUtils.isEmpty(regex)) {
            throw new IllegalArgumentException("Regex is illegal.");
        }

        if (!regex.startsWith("/") || !regex.endsWith("/")) {
            throw new IllegalArgumentException("Regex is illegal.");
        }
    }

    /**
     * Add a regular expression constraint for finding string values that start with the provided
     * string.
     * 
     * @param key The key that the string to match is stored in.
     * @param prefix The substring that the value must start with.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereStartsWith(String key, String prefix) {
        whereMatches(key, "/^" + Pattern.quote(prefix) + "/");
        return this;
    }

    /**
     * Add a regular expression constraint for finding string values that end with the provided
     * string.
     * 
     * @param key The key that the string to match is stored in.
     * @param suffix The substring that the value must end with.
     * @return The same instance of MLQuery to allow chaining.
     */
    public MLQuery<T> whereEndsWith(String key, String suffix) {
        whereMatches(key, "/" + Pattern.quote(suffix) + "$/");
        return this;
    }

    /**
     * Only constraints are merged. Paging or shaping options in a subquery would be silently
     * dropped, so they are rejected instead.
     */
    private MLQuery<T> whereSatisfiesAnyOf(List<MLQuery<? extends T>> queries) {
        List<Object> orConditions = new ArrayList<Object>();
        for (MLQuery<? extends T> query : queries) {
            if (query.limit >= 0) {
                throw new IllegalArgumentException(
                        "Cannot have limits in sub queries of an 'OR' query");
            }
            if (query.skip > 0) { // 0 means no skip
                throw new IllegalArgumentException(
                        "Cannot have skips in sub queries of an 'OR' query");
            }
            if (query.orders != null) {
                throw new IllegalArgumentException(
                        "Cannot have an order in sub queries of an 'OR' query");
            }
            if (!query.include.isEmpty()) {
                throw new IllegalArgumentException(
                        "Cannot have an include in sub queries of an 'OR' query");
            }
            if (query.selectedKeys != null) {
                throw new IllegalArgumentException(
                        "Cannot have an selectKeys in sub queries of an 'OR' query");
            }
            orConditions.add(query.getConstraints());
        }
        where.put("$or", orConditions);
        return this;
    }

    /**
     * Merges the operator into the key's existing KeyConstraints. If the key currently holds a
     * plain equality value, that value is replaced by a new operator map.
     */
    private void addCondition(String key, String condition, Object value) {
        checkIfRunning();

        KeyConstraints constraints = null;
        if (where.containsKey(key)) {
            Object temp = where.get(key);
            if (temp instanceof KeyConstraints) {
                constraints = (KeyConstraints) temp;
            }
        }

        if (constraints == null) {
            constraints = new KeyConstraints();
        }
        constraints.put(condition, value);
        where.put(key, constraints);
    }

    /**
     * Include nested {@link MLObject}s for the provided key.
     * 
     * @param key The key that should be included.
     */
    public void include(String key) {
        checkIfRunning();
        if (!include.contains(key)) {
            include.add(key);
        }
    }

    /**
     * Builds a comma-separated list where "-" marks descending, e.g. "a,-b". orderBy* replace the
     * whole list.
     */
    public MLQuery<T> addAscendingOrder(String key) {
        checkIfRunning();
        if (orders == null) {
            orders = key;
        } else {
            orders += MLUtils.Separator.COMMA.value() + key;
        }
        return this;
    }

    public MLQuery<T> addDescendingOrder(String key) {
        checkIfRunning();
        if (orders == null) {
            orders = "-" + key;
        } else {
            orders += MLUtils.Separator.COMMA.value() + "-" + key;
        }
        return this;
    }

    public MLQuery<T> orderByAscending(String key) {
        checkIfRunning();
        orders = key;

        return this;
    }

    public MLQuery<T> orderByDescending(String key) {
        checkIfRunning();
        orders = "-" + key;
        return this;
    }

    public void setMaxCacheAge(long maxCacheAgeMilliseconds) {
        checkIfRunning();
        maxCacheAge = maxCacheAgeMilliseconds;
    }

    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    public MLQuery<T> whereNear(String key, MLGeoPoint point) {
        addCondition(key, "$nearSphere", point);
        return this;
    }

    public MLQuery<T> whereWithinMiles(String key, MLGeoPoint point, double maxDistance) {
        // miles to kilometers
        whereWithinKilometers(key, point, maxDistance * 1.609344);
        return this;
    }

    public MLQuery<T> whereWithinKilometers(String key, MLGeoPoint point, double maxDistance) {
        addCondition(key, "$nearSphere", point);
        // The server distance is in meters: 5 km is sent as 5000.
        addCondition(key, "$maxDistance", maxDistance * 1000);
        return this;
    }

    public MLQuery<T> whereWithinRadians(String key, MLGeoPoint point, double radius) {
        // radians times the earth radius in kilometers
        whereWithinKilometers(key, point, radius * 6371.0);
        return this;
    }

    public MLQuery<T> whereWithinMeters(String key, MLGeoPoint point, double maxDistance) {
        addCondition(key, "$nearSphere", point);
        addCondition(key, "$maxDistance", maxDistance);
        return this;
    }

    public MLQuery<T> whereWithinGeoBox(String key, MLGeoPoint southwest, MLGeoPoint northeast) {
        List<Object> array = new ArrayList<Object>();
        array.add(southwest);
        array.add(northeast);
        Map<String, List<Object>> dictionary = new HashMap<String, List<Object>>();
        dictionary.put("$box", array);
        addCondition(key, "$within", dictionary);
        return this;
    }

    public MLQuery<T> setLimit(int limit) {
        checkIfRunning();
        // Accepts 0 to 1000. 0 is allowed here but is then not sent, and the limit can never go
        // back to -1, so or() rejects this query after any setLimit call.
        if (limit < 0 || limit > DalvoMex.Constants.MAX_LIMIT) {
            throw new IllegalArgumentException("limit is out of range.");
        }

        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Not range-checked; 0 or negative values are simply not sent.
     */
    public MLQuery<T> setSkip(int skip) {
        checkIfRunning();
        this.skip = skip;
        return this;
    }

    public int getSkip() {
        return skip;
    }
}
