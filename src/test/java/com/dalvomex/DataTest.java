/*
 * Saves, deep-saves, batch-saves, fetches and deletes MLObjects through MLDataManager against the
 * fake server, then checks both the server's stored JSON and the local objects. Each helper hands
 * a callback to a background call and wraps its error in a one-element array before passing it to
 * await. @Before starts the SDK before each test.
 */
package com.dalvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Objects end to end: MLDataManager save, deep save, batch save, fetch and delete. */
public class DataTest extends SdkTestBase {
    /**
     * The time has a millisecond part (123), so a round trip that drops milliseconds would fail
     * the equality checks.
     */
    private static final Date WHEN = new Date(1434000000123L);
    /**
     * A well-formed 24-hex-character id that the server holds no object for. A malformed id such
     * as "123" gives INVALID_OBJECT_ID instead.
     */
    private static final String ABSENT_ID = "0123456789abcdef01234567";

    @Before
    public void startSdk() {
        start(options());
    }

    /** An unsaved object with a field of each type, its pointer to a saved "Owner". */
    private MLObject typed(String name) {
        // The owner is saved first, so the returned object points to a stored "Owner".
        MLObject owner = MLObject.create("Owner");
        owner.put("name", "o-" + name);
        assertNull(save(owner));
        MLObject o = MLObject.create("Thing");
        o.put("name", name);
        o.put("score", 42);
        o.put("flag", true);
        o.put("when", WHEN);
        o.put("bytes", new byte[]{1, 2, 3});
        o.put("where", new MLGeoPoint(30.5, 114.25));
        o.put("tags", Arrays.asList("a", "b"));
        o.put("meta", Collections.singletonMap("k", "v"));
        o.put("owner", owner);
        return o;
    }

    static MLException save(MLObject o) {
        // Wrapping the error in an array keeps a successful null error distinct from an empty
        // reference.
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.saveInBackground(o, new SaveCallback() {
            @Override
            public void done(MLException e) {
                r.set(new Object[]{e});
            }
        });
        return (MLException) await(r)[0];
    }

    private static MLException saveAll(List<MLObject> objects) {
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.saveAllInBackground(objects, new SaveCallback() {
            @Override
            public void done(MLException e) {
                r.set(new Object[]{e});
            }
        });
        return (MLException) await(r)[0];
    }

    private static MLException fetch(MLObject o) {
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.fetchInBackground(o, new GetCallback<MLObject>() {
            @Override
            public void done(MLObject object, MLException e) {
                r.set(new Object[]{e});
            }
        });
        return (MLException) await(r)[0];
    }

    private static MLException delete(MLObject o) {
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.deleteInBackground(o, new DeleteCallback() {
            @Override
            public void done(MLException e) {
                r.set(new Object[]{e});
            }
        });
        return (MLException) await(r)[0];
    }

    private static MLException deleteAll(List<MLObject> objects) {
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.deleteAllInBackground(objects, new DeleteCallback() {
            @Override
            public void done(MLException e) {
                r.set(new Object[]{e});
            }
        });
        return (MLException) await(r)[0];
    }

    @Test
    public void saveCreatesThenSendsOnlyTheChangeAndDeletesAKey() throws Exception {
        MLObject o = typed("A");
        assertNull(save(o));
        String id = o.getObjectId();
        // New ids are 24 lower-case hex characters.
        assertTrue(id.matches("[0-9a-f]{24}"));
        assertNotNull(o.getCreatedAt());
        assertFalse(o.isDirty());
        JSONObject stored = server.object("Thing", id);
        // Dates and pointers are stored as JSON objects with a "__type" marker.
        assertEquals("Date", stored.getJSONObject("when").getString("__type"));
        assertEquals("Pointer", stored.getJSONObject("owner").getString("__type"));

        // A second instance changes score to 7 on the server. Since o then saves with only "name"
        // changed, score keeps that 7, which shows only changed keys are sent.
        MLObject other = MLObject.createWithoutData("Thing", id);
        other.put("score", 7);
        assertNull(save(other));
        o.put("name", "B");
        assertNull(save(o));
        stored = server.object("Thing", id);
        assertEquals("B", stored.getString("name"));
        assertEquals(7, stored.getInt("score"));

        // Deleting a key and saving removes it from both the server copy and the local object.
        o.delete("flag");
        assertNull(save(o));
        assertFalse(server.object("Thing", id).has("flag"));
        assertFalse(o.has("flag"));
    }

    @Test
    public void deepSaveSavesTheNewChildFirst() throws Exception {
        MLObject child = MLObject.create("Child");
        child.put("n", 1);
        MLObject parent = MLObject.create("Parent");
        parent.put("child", child);
        // The unsaved child inside a list must be saved too, so the parent's list can hold its
        // objectId.
        parent.put("list", Collections.singletonList(MLObject.create("Child")));
        assertNull(save(parent));
        assertNotNull(child.getObjectId());
        JSONObject stored = server.object("Parent", parent.getObjectId());
        // The parent's stored pointer carries the child's new id, so the child was saved before
        // the parent.
        assertEquals(child.getObjectId(), stored.getJSONObject("child").getString("objectId"));
        String inList = stored.getJSONArray("list").getJSONObject(0).getString("objectId");
        assertNotNull(server.object("Child", inList));
        assertEquals(1, server.object("Child", child.getObjectId()).getInt("n"));
    }

    @Test
    public void saveAllSendsOneBatch() throws Exception {
        MLObject a = MLObject.create("Thing"), b = MLObject.create("Thing");
        a.put("name", "a");
        b.put("name", "b");
        int before = server.batches();
        assertNull(saveAll(Arrays.asList(a, b)));
        // Saving two new objects raises the server's batch count by exactly one.
        assertEquals(before + 1, server.batches());
        assertEquals("a", server.object("Thing", a.getObjectId()).getString("name"));
        assertEquals("b", server.object("Thing", b.getObjectId()).getString("name"));
    }

    @Test
    public void fetchGivesEveryFieldWithItsType() {
        MLObject saved = typed("F");
        assertNull(save(saved));
        MLObject o = MLObject.createWithoutData("Thing", saved.getObjectId());
        assertNull(fetch(o));
        assertEquals("F", o.get("name"));
        // Each field comes back as its own type: int, Boolean, Date, byte[], MLGeoPoint, List, Map
        // and a pointer MLObject.
        assertEquals(42, o.get("score"));
        assertEquals(true, o.get("flag"));
        assertEquals(WHEN, o.get("when"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) o.get("bytes"));
        assertEquals(114.25, ((MLGeoPoint) o.get("where")).getLongitude(), 0);
        assertEquals(Arrays.asList("a", "b"), o.get("tags"));
        assertEquals("v", ((Map<?, ?>) o.get("meta")).get("k"));
        MLObject owner = (MLObject) o.get("owner");
        assertEquals("Owner", owner.getClassName());
        // The pointer comes back as an "Owner" with the owner's id, not as a copy of its fields.
        assertEquals(((MLObject) saved.get("owner")).getObjectId(), owner.getObjectId());
        assertEquals(saved.getCreatedAt(), o.getCreatedAt());
    }

    @Test
    public void fetchAllFillsThePointers() {
        MLObject a = MLObject.create("Thing"), b = MLObject.create("Thing");
        a.put("name", "a");
        b.put("name", "b");
        assertNull(saveAll(Arrays.asList(a, b)));
        // One fully saved object and one bare pointer, so fetchAll must fill the pointer.
        List<MLObject> pointers = Arrays.asList(a, MLObject.createWithoutData("Thing", b.getObjectId()));
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.fetchAllInBackground(pointers, new FindCallback<MLObject>() {
            @Override
            public void done(List<MLObject> list, MLException e) {
                r.set(new Object[]{list, e});
            }
        });
        assertNull(await(r)[1]);
        // The callback's list equals the input list, and the pointer instance itself gains the
        // data.
        assertEquals(pointers, r.get()[0]);
        assertEquals("b", pointers.get(1).getString("name"));
        assertTrue(pointers.get(1).isDataAvailable());
        MLObject pointer = MLObject.createWithoutData("Thing", a.getObjectId());
        // With a null callback the fetch still runs, so the test polls the pointer until its name
        // arrives.
        MLDataManager.fetchAllInBackground(Collections.singletonList(pointer), null);
        waitFor(() -> "a".equals(pointer.getString("name")));
    }

    @Test
    public void savingTwoNewObjectsThatPointToEachOtherCallsBackWithAnError() {
        MLObject a = MLObject.create("Thing"), b = MLObject.create("Thing");
        a.put("other", b);
        // Each new object needs the other's id before it can be saved, so the save must call back
        // with an error.
        b.put("other", a);
        assertNotNull(save(a));
    }

    @Test
    public void deleteAndDeleteAllRemoveFromTheServer() {
        MLObject a = MLObject.create("Thing"), b = MLObject.create("Thing"), c = MLObject.create("Thing");
        MLObject d = MLObject.create("Thing");
        for (MLObject o : Arrays.asList(a, b, c, d)) o.put("name", "x");
        assertNull(saveAll(Arrays.asList(a, b, c, d)));
        assertNull(delete(a));
        assertNull(server.object("Thing", a.getObjectId()));
        assertNull(deleteAll(Arrays.asList(b, c)));
        assertNull(server.object("Thing", b.getObjectId()));
        assertNull(server.object("Thing", c.getObjectId()));
        // Deleting also clears the local object's data.
        assertFalse(b.isDataAvailable());
        // The overload without a callback also deletes, so the test polls the local object and
        // then checks the server.
        MLDataManager.deleteAllInBackground(Collections.singletonList(d));
        waitFor(() -> !d.isDataAvailable());
        assertNull(server.object("Thing", d.getObjectId()));
    }

    @Test
    public void fetchOrDeleteOfAMissingObjectFailsWithTheServersCode() {
        assertEquals(MLException.OBJECT_NOT_FOUND, fetch(MLObject.createWithoutData("Thing", ABSENT_ID)).getCode());
        assertEquals(MLException.INVALID_OBJECT_ID, fetch(MLObject.createWithoutData("Thing", "123")).getCode());
        assertEquals(MLException.OBJECT_NOT_FOUND, delete(MLObject.createWithoutData("Thing", ABSENT_ID)).getCode());
        // A batch delete of a missing object reports an error, whatever its code.
        MLException e = deleteAll(Collections.singletonList(MLObject.createWithoutData("Thing", ABSENT_ID)));
        assertNotNull(e);
    }

    @Test
    public void aRefusedSaveFailsWithTheServersCodeAndKeepsTheChange() {
        MLObject o = MLObject.create("Thing");
        o.put("score", 1);
        assertNull(save(o));
        o.put("score", "high");
        // Changing score from a number to a string makes the server refuse with INCORRECT_TYPE,
        // and the object stays dirty so the change is kept.
        assertEquals(MLException.INCORRECT_TYPE, save(o).getCode());
        assertTrue(o.isDirty());
        MLObject bad = MLObject.create("Thing");
        // The server refuses the field name "_bad", so the batch reports an error. The fine object
        // is still saved and gets an id, while the refused one gets none.
        bad.put("_bad", 1);
        MLObject fine = MLObject.create("Thing");
        fine.put("name", "fine");
        assertNotNull(saveAll(Arrays.asList(fine, bad)));
        assertNotNull(fine.getObjectId());
        assertNull(bad.getObjectId());
    }
}
