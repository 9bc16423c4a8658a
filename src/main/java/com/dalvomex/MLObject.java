package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.MLUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data object of one server class. The server data is the last state the server reported; local
 * changes are kept as field operations on top of it, and the estimated data is the server data with
 * every pending operation applied. Getters read the estimated data.
 */
public class MLObject {
    private static final String TAG = "ML[MLObject]";
    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_UPDATED_AT = "updatedAt";
    /**
     * put rejects these keys; their values change only through mergeFromServer, and className and
     * updatedAt are never taken from server JSON.
     */
    private static final Set<String> RESERVED_KEYS = new HashSet<String>(Arrays.asList(
            KEY_CLASS_NAME, KEY_OBJECT_ID, KEY_CREATED_AT, KEY_UPDATED_AT));

    /**
     * Server class name to the subclass that create(String) and the decoders instantiate.
     */
    private static final Map<String, Class<? extends MLObject>> sSubclasses =
            new ConcurrentHashMap<String, Class<? extends MLObject>>();

    /**
     * Guards every field below. isDirty and copyChangesFrom copy values out under one object's
     * lock and walk other objects after releasing it.
     */
    final Object mutex = new Object();
    /**
     * Pending operations. New changes go into the last map; startSave opens a new one, so every
     * earlier map belongs to a save under way and a size above 1 means a save has not finished.
     */
    final LinkedList<Map<String, FieldOperation>> operationSetQueue = new LinkedList<Map<String, FieldOperation>>();
    /**
     * Estimated data is always this map with every queued operation map applied, oldest first;
     * rebuildEstimatedData restores that after any change here.
     */
    private final Map<String, Object> serverData = new HashMap<String, Object>();
    private final Map<String, Object> estimatedData = new HashMap<String, Object>();
    /**
     * Encoded hashes of the container values in the estimated data, to notice lists and maps that
     * were changed in place.
     */
    private final Map<Object, CacheItem> hashedObjects = new IdentityHashMap<Object, CacheItem>();
    private String className;
    private String objectId;
    private Date createdAt;
    /**
     * False only for a pointer made by createWithoutData (or a deleted object) until data arrives.
     */
    private boolean hasBeenFetched = true;

    /**
     * The class name comes from the runtime class's @MLClassName.
     */
    public MLObject() {
        // Null when the runtime class has no @MLClassName; create(String) then overwrites it.
        className = getClassName(getClass());
        // The queue always holds at least one map, so getLast never fails.
        operationSetQueue.add(new HashMap<String, FieldOperation>());
    }

    static void registerMLSubclasses() {
        registerSubclass(MLUser.class);
        registerSubclass(MLInstallation.class);
    }

    private static void registerSubclass(Class<? extends MLObject> subclass) {
        sSubclasses.put(getClassName(subclass), subclass);
    }

    /**
     * Returns null when the class has no @MLClassName.
     */
    static String getClassName(Class<? extends MLObject> clazz) {
        MLClassName annotation = clazz.getAnnotation(MLClassName.class);
        return annotation == null ? null : annotation.value();
    }

    /**
     * A registered subclass for its class name, else a plain MLObject of that class.
     */
    public static MLObject create(String className) {
        Class<? extends MLObject> subclass = className == null ? null : sSubclasses.get(className);
        // A null or unregistered name gives a plain MLObject whose className is the given name,
        // null included.
        MLObject object = subclass == null ? new MLObject() : create(subclass);
        object.className = className;
        return object;
    }

    public static <T extends MLObject> T create(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Lets subclasses with a private no-argument constructor be made; one without any
            // no-argument constructor fails with a RuntimeException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to create an instance of " + clazz.getName(), e);
        }
    }

    /**
     * A pointer to a saved object whose data has not been fetched.
     */
    public static MLObject createWithoutData(String className, String objectId) {
        MLObject object = create(className);
        object.objectId = objectId;
        object.hasBeenFetched = false;
        return object;
    }

    /**
     * The class name in the JSON wins over the given one.
     */
    static MLObject fromJSON(JSONObject json, String className, boolean completeData) {
        String name = json.optString(KEY_CLASS_NAME, className);
        String id = json.optString(KEY_OBJECT_ID, null);
        // With an id the object starts as an unfetched pointer; the merge marks it fetched only
        // when completeData is true.
        MLObject object = id == null ? create(name) : createWithoutData(name, id);
        object.mergeFromServer(json, MLDecoder.get(), completeData);
        return object;
    }

    /**
     * Reads a file written by saveToDisk from the SDK directory; null when it is absent or holds
     * no class name.
     */
    static MLObject getFromDisk(String fileName) {
        FileHandle file = FileHandles.absolute(DalvoMex.getSDKDir(), fileName);
        if (!file.exist()) {
            return null;
        }
        JSONObject json = file.tryReadJSONObject();
        // A file without a class name counts as absent.
        if (json == null || json.optString(KEY_CLASS_NAME, null) == null) {
            return null;
        }
        String id = json.optString(KEY_OBJECT_ID, null);
        String name = json.optString(KEY_CLASS_NAME);
        MLObject object = id == null ? create(name) : createWithoutData(name, id);
        object.mergeFromDiskJSON(json);
        return object;
    }

    /**
     * Walks the target (an object, or a collection or map of them) and collects the dirty objects,
     * children before the objects that hold them and the targets themselves included, and the
     * files not yet uploaded.
     */
    static void collectDirtyChildren(Object target, List<MLObject> dirtyChildren, List<MLFile> dirtyFiles) {
        collectDirtyChildren(target, dirtyChildren, dirtyFiles, newIdentitySet());
    }

    private static void collectDirtyChildren(Object node, List<MLObject> dirtyChildren, List<MLFile> dirtyFiles,
                                             Set<MLObject> seen) {
        if (node instanceof MLObject) {
            MLObject object = (MLObject) node;
            // Identity set: each object is visited once, which also ends cycles such as A holding
            // B holding A.
            if (!seen.add(object)) {
                return;
            }
            for (Object value : object.snapshotValues()) {
                collectDirtyChildren(value, dirtyChildren, dirtyFiles, seen);
            }
            // Added after its values were walked, so saving the list in order gives children their
            // objectId before their holder is encoded.
            if (object.isDirty(false)) {
                dirtyChildren.add(object);
            }
        } else if (node instanceof MLFile) {
            // Each file is listed once even when several values hold it.
            if (((MLFile) node).isDirty() && !dirtyFiles.contains(node)) {
                dirtyFiles.add((MLFile) node);
            }
        } else {
            // Scalars have no children, so the walk ends there.
            for (Object child : childrenOf(node)) {
                collectDirtyChildren(child, dirtyChildren, dirtyFiles, seen);
            }
        }
    }

    /**
     * The values inside a list, map or JSON container; empty for anything else.
     */
    private static List<Object> childrenOf(Object value) {
        List<Object> children = new ArrayList<Object>();
        if (value instanceof Map) {
            // Only map values are walked; keys are never objects or files.
            children.addAll(((Map<?, ?>) value).values());
        } else if (value instanceof Collection) {
            children.addAll((Collection<?>) value);
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                children.add(json.opt(it.next()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                children.add(array.opt(i));
            }
        }
        return children;
    }

    private static Set<MLObject> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<MLObject, Boolean>());
    }

    /**
     * The body of POST batch: {"requests":[{"method","path","body"}]}, one request per object in
     * list order, each path relative to the REST root ("classes/C" or "classes/C/id").
     */
    static JSONObject toJSONObjectForSaving(List<? extends MLObject> objects,
                                            List<Map<String, FieldOperation>> operationsList,
                                            MLObjectEncodingStrategy strategy) {
        JSONArray requests = new JSONArray();
        try {
            // operationsList is read by the same index, so it must match objects in size and
            // order.
            for (int i = 0; i < objects.size(); i++) {
                MLObject object = objects.get(i);
                requests.put(new JSONObject()
                        .put("method", object.getObjectId() == null ? "POST" : "PUT")
                        .put("path", object.getPath())
                        .put("body", object.toJSONObjectForSaving(operationsList.get(i), strategy)));
            }
            return new JSONObject().put("requests", requests);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("requests", e);
        }
    }

    /**
     * The batch delete body: {"requests":[{"method":"DELETE","path":"classes/C/id"}]}.
     */
    static JSONObject toJSONObjectForDeleting(List<? extends MLObject> objects) {
        JSONArray requests = new JSONArray();
        try {
            for (MLObject object : objects) {
                requests.put(new JSONObject().put("method", "DELETE").put("path", object.getPath()));
            }
            return new JSONObject().put("requests", requests);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("requests", e);
        }
    }

    private String getPath() {
        // For example "classes/Post" before the first save and "classes/Post/abc" after it.
        return "classes/" + getClassName() + (getObjectId() == null ? "" : "/" + getObjectId());
    }

    public String getClassName() {
        synchronized (mutex) {
            return className;
        }
    }

    public String getObjectId() {
        synchronized (mutex) {
            return objectId;
        }
    }

    void setObjectId(String objectId) {
        synchronized (mutex) {
            this.objectId = objectId;
        }
    }

    public Date getCreatedAt() {
        synchronized (mutex) {
            return createdAt;
        }
    }

    public boolean isDirty() {
        return isDirty(true);
    }

    /**
     * An unsaved object is always dirty; a saved one when it has changes not yet sent, or, with
     * includeChildren, when an object or file it holds is dirty.
     */
    boolean isDirty(boolean includeChildren) {
        List<Object> values;
        synchronized (mutex) {
            // Runs first so a list or map edited in place counts as a pending change.
            checkForChangesToMutableContainers();
            // Only the newest map counts, so an object whose save is still running with no newer
            // change is not dirty by itself.
            if (objectId == null || !operationSetQueue.getLast().isEmpty()) {
                return true;
            }
            if (!includeChildren) {
                return false;
            }
            values = new ArrayList<Object>(estimatedData.values());
        }
        List<MLObject> dirtyChildren = new ArrayList<MLObject>();
        List<MLFile> dirtyFiles = new ArrayList<MLFile>();
        Set<MLObject> seen = newIdentitySet();
        // Marks this object as seen, so a child that refers back to it does not count this object
        // as a dirty child.
        seen.add(this);
        for (Object value : values) {
            collectDirtyChildren(value, dirtyChildren, dirtyFiles, seen);
        }
        return !dirtyChildren.isEmpty() || !dirtyFiles.isEmpty();
    }

    boolean isTransient() {
        return getObjectId() == null;
    }

    boolean isDataAvailable() {
        synchronized (mutex) {
            return hasBeenFetched;
        }
    }

    void setHasBeenFetched(boolean hasBeenFetched) {
        synchronized (mutex) {
            this.hasBeenFetched = hasBeenFetched;
        }
    }

    /**
     * True when the object can be encoded now: every object it refers to has an objectId and every
     * file it holds has been uploaded.
     */
    boolean canBeSerialized() {
        for (Object value : snapshotValues()) {
            if (!canBeSerialized(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean canBeSerialized(Object value) {
        if (value instanceof MLObject) {
            // A referenced object needs only an objectId here; it may still have unsaved changes.
            return !((MLObject) value).isTransient();
        }
        if (value instanceof MLFile) {
            return !((MLFile) value).isDirty();
        }
        for (Object child : childrenOf(value)) {
            if (!canBeSerialized(child)) {
                return false;
            }
        }
        return true;
    }

    private List<Object> snapshotValues() {
        synchronized (mutex) {
            return new ArrayList<Object>(estimatedData.values());
        }
    }

    /**
     * Runs before every save is built, ahead of the dirty check; it sets the defaults.
     */
    void beforeSave() {
        setDefaultValues();
    }

    /**
     * Hook for subclasses; a plain object has no default values.
     */
    void setDefaultValues() {
        // Nothing to fill in for a plain object.
    }

    /**
     * Hook for subclasses; throws when the object must not be saved now.
     */
    void validateSave() {
        // Any plain object may be saved.
    }

    /**
     * Hook for subclasses; throws when the object must not be deleted now.
     */
    void validateDelete() {
        // Any plain object with an objectId may be deleted.
    }

    /**
     * Takes the pending operations for sending and opens a new map for changes made meanwhile.
     */
    Map<String, FieldOperation> startSave() {
        synchronized (mutex) {
            // Pulls in-place container edits into the map that is about to be sent.
            checkForChangesToMutableContainers();
            Map<String, FieldOperation> operations = operationSetQueue.getLast();
            // Changes made while the save runs go into this new map and stay pending.
            operationSetQueue.addLast(new HashMap<String, FieldOperation>());
            return operations;
        }
    }

    /**
     * The REST body of a save: each operated key with its encoded operation.
     */
    JSONObject toJSONObjectForSaving(Map<String, FieldOperation> operations, MLObjectEncodingStrategy strategy) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, FieldOperation> entry : operations.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue().encode(strategy));
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(entry.getKey(), e);
            }
        }
        return json;
    }

    /**
     * The sent operations become server data, then the reply (objectId, createdAt, …) is merged.
     */
    void handleSaveResult(JSONObject result, Map<String, FieldOperation> operationsBeforeSave) {
        synchronized (mutex) {
            for (Iterator<Map<String, FieldOperation>> it = operationSetQueue.iterator(); it.hasNext(); ) {
                // Matched by identity. The size check keeps at least one map so getLast stays
                // valid; if the map is no longer queued, none is removed but its operations still
                // reach the server data.
                if (it.next() == operationsBeforeSave && operationSetQueue.size() > 1) {
                    it.remove();
                    break;
                }
            }
            // The sent operations reach the server data before the reply is merged, so any key the
            // reply carries overrides them.
            for (Map.Entry<String, FieldOperation> entry : operationsBeforeSave.entrySet()) {
                applyOperation(serverData, entry.getKey(), entry.getValue());
            }
        }
        // Runs after the lock is released; the known objects make pointers in the reply decode to
        // the instances already held.
        mergeFromServer(result, new KnownMLObjectDecoder(collectKnownObjects()), false);
    }

    /**
     * After a failed save the operations it sent go back in front of the changes made since, so
     * the next save sends them again.
     */
    void afterSave(MLException e) {
        if (e == null) {
            return;
        }
        synchronized (mutex) {
            // With one map there is no save under way to give back.
            if (operationSetQueue.size() < 2) {
                return;
            }
            // Takes the oldest map as the failed one. For example, failed {a: set 1} and later {a:
            // increment 2} merge into one operation; if they cannot merge, mergeOperation sets the
            // current estimated value.
            Map<String, FieldOperation> failed = operationSetQueue.removeFirst();
            Map<String, FieldOperation> next = operationSetQueue.getFirst();
            for (Map.Entry<String, FieldOperation> entry : failed.entrySet()) {
                FieldOperation later = next.get(entry.getKey());
                next.put(entry.getKey(), later == null ? entry.getValue()
                        : mergeOperation(later, entry.getValue(), entry.getKey()));
            }
        }
    }

    void handleFetchResult(JSONObject json) {
        mergeFromServer(json, new KnownMLObjectDecoder(collectKnownObjects()), true);
    }

    /**
     * The object is gone from the server, so its data is no longer available there.
     */
    void handleDeleteResult(boolean deleted) {
        if (deleted) {
            setHasBeenFetched(false);
        }
    }

    /**
     * Merges server JSON into the server data. With completeData the JSON is the whole object, so
     * keys it lacks are dropped and the data counts as fetched. MLUser takes its own keys out
     * first, which is why every merge (disk, other objects) comes through here.
     */
    void mergeFromServer(JSONObject json, MLDecoder decoder, boolean completeData) {
        synchronized (mutex) {
            if (completeData) {
                // Cleared first so keys missing from a complete JSON are dropped.
                serverData.clear();
            }
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = json.opt(key);
                if (KEY_OBJECT_ID.equals(key)) {
                    // A non-string objectId clears the id.
                    objectId = value instanceof String ? (String) value : null;
                } else if (KEY_CREATED_AT.equals(key)) {
                    createdAt = toDate(value, decoder);
                } else if (KEY_UPDATED_AT.equals(key) || KEY_CLASS_NAME.equals(key) || "__type".equals(key)) {
                    continue;
                } else if (value == null || value == JSONObject.NULL) {
                    serverData.remove(key);
                } else {
                    Object decoded = decoder.decode(value);
                    if (decoded instanceof FieldOperation) {
                        // A decoded operation is applied on top of the current server value
                        // instead of replacing it.
                        applyOperation(serverData, key, (FieldOperation) decoded);
                    } else {
                        serverData.put(key, decoded);
                    }
                }
            }
            if (completeData) {
                hasBeenFetched = true;
            }
            // Pending operations are applied again on top of the new server data, so local changes
            // survive a merge.
            rebuildEstimatedData();
        }
    }

    private static Date toDate(Object value, MLDecoder decoder) {
        if (value instanceof String) {
            return MLUtils.stringToDate((String) value);
        }
        // Non-string shapes go through the decoder; anything that does not decode to a Date gives
        // null.
        Object decoded = decoder.decode(value);
        return decoded instanceof Date ? (Date) decoded : null;
    }

    /**
     * The disk file is the flat JSON that toJSONObjectForDataFile wrote.
     */
    void mergeFromDiskJSON(JSONObject json) {
        mergeFromServer(json, MLDecoder.get(), true);
    }

    /**
     * Takes over the other object's state as server data; this object's pending changes stay.
     */
    void mergeFromObject(MLObject other) {
        if (other == this) {
            return;
        }
        // The other object's estimated data, including its unsent changes, becomes this object's
        // server data.
        JSONObject json = other.toJSONObjectForDataFile(PointerOrLocalIdEncodingStrategy.getInstance());
        mergeFromServer(json, new KnownMLObjectDecoder(other.collectKnownObjects()), true);
    }

    /**
     * Applies the other object's unsaved changes to this one.
     */
    void copyChangesFrom(MLObject other) {
        Map<String, FieldOperation> changes;
        synchronized (other.mutex) {
            other.checkForChangesToMutableContainers();
            // Copied under the other object's lock, then applied to this one after that lock is
            // released.
            changes = new HashMap<String, FieldOperation>(other.operationSetQueue.getLast());
        }
        for (Map.Entry<String, FieldOperation> entry : changes.entrySet()) {
            performOperation(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Objects with an objectId held in the estimated data, by objectId, so decoding a reply keeps
     * the same instances.
     */
    private Map<String, MLObject> collectKnownObjects() {
        Map<String, MLObject> known = new HashMap<String, MLObject>();
        collectKnownObjects(snapshotValues(), known);
        return known;
    }

    private static void collectKnownObjects(Object value, Map<String, MLObject> known) {
        if (value instanceof MLObject) {
            String id = ((MLObject) value).getObjectId();
            if (id != null) {
                // Two instances with the same objectId keep the one found last.
                known.put(id, (MLObject) value);
            }
            // Does not descend into a found object's own values.
            return;
        }
        for (Object child : childrenOf(value)) {
            collectKnownObjects(child, known);
        }
    }

    void saveToDisk(String fileName) {
        JSONObject json = toJSONObjectForDataFile(PointerOrLocalIdEncodingStrategy.getInstance());
        // A failed write is only logged; the caller is not told.
        if (!FileHandles.absolute(DalvoMex.getSDKDir(), fileName).tryWriteJSONObject(json)) {
            MLLog.e(TAG, "Failed to write " + fileName);
        }
    }

    /**
     * Flat JSON: className, objectId and createdAt at the top level next to the estimated fields.
     */
    JSONObject toJSONObjectForDataFile(MLObjectEncodingStrategy strategy) {
        synchronized (mutex) {
            checkForChangesToMutableContainers();
            JSONObject json = new JSONObject();
            try {
                // Writes estimated data, so pending changes are stored as plain values and become
                // server data when the file is read back.
                for (Map.Entry<String, Object> entry : estimatedData.entrySet()) {
                    json.put(entry.getKey(), MLEncoder.encode(entry.getValue(), strategy));
                }
                json.put(KEY_CLASS_NAME, className);
                // org.json drops a key that is put with null, so an unsaved object's file has no
                // objectId and getFromDisk builds it with create.
                json.put(KEY_OBJECT_ID, objectId);
                if (createdAt != null) {
                    json.put(KEY_CREATED_AT, MLEncoder.encode(createdAt, strategy));
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError(className, e);
            }
            return json;
        }
    }

    /**
     * className, objectId, createdAt and updatedAt belong to the server.
     */
    boolean isKeyMutable(String key) {
        return !RESERVED_KEYS.contains(key);
    }

    public void put(String key, Object value) {
        if (!isKeyMutable(key)) {
            throw new IllegalArgumentException("The key '" + key + "' cannot be changed.");
        }
        if (!DalvoMex.isValidType(value)) {
            throw new IllegalArgumentException("Invalid type for value: "
                    + (value == null ? "null" : value.getClass().getName()));
        }
        internalPut(key, value);
    }

    void internalPut(String key, Object value) {
        // Skips put's reserved-key and type checks.
        performOperation(key, new OperationSet(value));
    }

    public void delete(String key) {
        performOperation(key, OperationDelete.getInstance());
    }

    public Object get(String key) {
        synchronized (mutex) {
            return estimatedData.get(key);
        }
    }

    /**
     * Null when the value is absent or not a String.
     */
    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean has(String key) {
        synchronized (mutex) {
            return estimatedData.containsKey(key);
        }
    }

    /**
     * Applies the operation to the estimated data and merges it into the pending changes.
     */
    void performOperation(String key, FieldOperation operation) {
        synchronized (mutex) {
            // Applied to the estimated data before merging, because mergeOperation's fallback
            // reads the value that already includes this change.
            Object value = applyOperation(estimatedData, key, operation);
            Map<String, FieldOperation> pending = operationSetQueue.getLast();
            // Keeps one operation per key, merged with the pending one.
            pending.put(key, mergeOperation(operation, pending.get(key), key));
            // Re-hashes the new container so it is not later taken as edited in place.
            hashContainer(value);
        }
    }

    /**
     * An Add after a Remove (or the reverse) has no single-operation form; then the whole
     * estimated value is set instead.
     */
    private FieldOperation mergeOperation(FieldOperation operation, FieldOperation previous, String key) {
        try {
            return operation.mergeWithPrevious(previous);
        } catch (IllegalArgumentException e) {
            Object value = estimatedData.get(key);
            // The fallback gives a delete when the field has no value.
            return value == null ? OperationDelete.getInstance() : new OperationSet(value);
        }
    }

    private Object applyOperation(Map<String, Object> data, String key, FieldOperation operation) {
        Object value = operation.apply(data.get(key), this, key);
        // An operation that yields null removes the key, so has returns false.
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
        return value;
    }

    Map<String, Object> getEstimatedData() {
        synchronized (mutex) {
            return new HashMap<String, Object>(estimatedData);
        }
    }

    Map<String, Object> getServerData() {
        synchronized (mutex) {
            return new HashMap<String, Object>(serverData);
        }
    }

    /**
     * Changes the local view of a field without a pending operation, so nothing is sent.
     */
    void updateEstimatedDataState(String key, Object value) {
        synchronized (mutex) {
            // The value exists only in the estimated data and is lost on the next rebuild, such as
            // a merge or revert.
            estimatedData.put(key, value);
            hashContainer(value);
        }
    }

    /**
     * The relation stored under the key, made on first use. It lives in the estimated data only,
     * so saving does not send it.
     */
    @SuppressWarnings("unchecked")
    <T extends MLObject> MLRelation<T> getRelation(String key) {
        synchronized (mutex) {
            Object value = estimatedData.get(key);
            if (value instanceof MLRelation) {
                return (MLRelation<T>) value;
            }
            MLRelation<T> relation = new MLRelation<T>();
            // Not hashed; like updateEstimatedDataState, the relation is lost on rebuild and a new
            // one is made on the next call.
            estimatedData.put(key, relation);
            return relation;
        }
    }

    /**
     * A list or map changed in place since it was last hashed is put again, so the change is sent.
     */
    void checkForChangesToMutableContainers() {
        synchronized (mutex) {
            // Iterates over a copy because performOperation changes the estimated data; the mutex
            // is reentrant.
            for (String key : new ArrayList<String>(estimatedData.keySet())) {
                Object value = estimatedData.get(key);
                CacheItem hashed = hashedObjects.get(value);
                if (hashed == null) {
                    continue;
                }
                try {
                    if (!hashed.equals(new CacheItem(value))) {
                        // Puts the same instance again, and performOperation stores its new hash,
                        // so one edit is detected once.
                        performOperation(key, new OperationSet(value));
                    }
                } catch (JSONException e) {
                    MLLog.e(TAG, "Unable to hash the value of " + key);
                }
            }
        }
    }

    private void hashContainer(Object value) {
        if (DalvoMex.isContainerObject(value)) {
            try {
                hashedObjects.put(value, new CacheItem(value));
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to hash a value");
            }
        }
    }

    /**
     * Drops the changes not yet sent.
     */
    void revert() {
        synchronized (mutex) {
            // Maps of saves under way are kept.
            operationSetQueue.getLast().clear();
            rebuildEstimatedData();
        }
    }

    void revert(String key) {
        synchronized (mutex) {
            operationSetQueue.getLast().remove(key);
            rebuildEstimatedData();
        }
    }

    private void rebuildEstimatedData() {
        estimatedData.clear();
        estimatedData.putAll(serverData);
        // Oldest map first, so later changes to a key win.
        for (Map<String, FieldOperation> operations : operationSetQueue) {
            for (Map.Entry<String, FieldOperation> entry : operations.entrySet()) {
                applyOperation(estimatedData, entry.getKey(), entry.getValue());
            }
        }
        // Hashes start again from the rebuilt values.
        hashedObjects.clear();
        for (Object value : estimatedData.values()) {
            hashContainer(value);
        }
    }
}
