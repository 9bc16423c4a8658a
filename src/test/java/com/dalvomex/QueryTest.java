/*
 * Runs MLQueryManager queries against four Score rows saved before each test, and checks which
 * rows each constraint, ordering, paging and cache policy returns. The seed method saves the rows
 * through MLDataManager. Every query helper then goes through run, which waits on a find callback
 * and returns its list and error as a two-element array. Assertions compare names in the order the
 * server returns them, so the order matters even where no sort is asked for.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvomex.exception.MLException;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Queries end to end: MLQueryManager find, get, count, and the query cache. */
public class QueryTest extends SdkTestBase {
    /**
     * Holds the rows in the order they were saved, so rows.get(0) is alpha and rows.get(1) is
     * beta; later tests read their objectIds from here.
     */
    private final List<MLObject> rows = new ArrayList<>();
    private MLObject ann;

    @Before
    public void seed() {
        start(options());
        // The two Owner objects are the targets of the owner pointers, and only rows pointing at
        // ann match the whereMatchesQuery check.
        ann = MLObject.create("Owner");
        ann.put("name", "ann");
        MLObject bob = MLObject.create("Owner");
        bob.put("name", "bob");
        // Each row is name, score, tags, location and owner. The expected lists in the tests come
        // from scores 1 to 4 and points (0,0), (0,1), (0,2) and (10,10).
        Object[][] data = {
                {"alpha", 1, Arrays.asList("x", "y"), new MLGeoPoint(0, 0), ann},
                {"beta", 2, Arrays.asList("x"), new MLGeoPoint(0, 1), bob},
                {"gamma", 3, Arrays.asList("y"), new MLGeoPoint(0, 2), ann},
                {"delta", 4, Arrays.asList("x", "y", "z"), new MLGeoPoint(10, 10), bob}};
        for (Object[] d : data) {
            MLObject o = MLObject.create("Score");
            o.put("name", d[0]);
            o.put("score", d[1]);
            o.put("tags", d[2]);
            o.put("loc", d[3]);
            o.put("owner", d[4]);
            // The owner is compared by reference, so alpha and gamma get team "ann" and the others
            // get "bob". This gives the multi-key sort a plain string to order on.
            o.put("team", d[4] == ann ? "ann" : "bob");
            rows.add(o);
        }
        // Only alpha has bonus, which is what whereExists and whereDoesNotExist split the rows on.
        rows.get(0).put("bonus", true);
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLDataManager.saveAllInBackground(rows, new SaveCallback() {
            @Override
            public void done(MLException e) {
                // The error is wrapped in an array so that a successful save with a null error
                // still sets a non-null value that await can see.
                r.set(new Object[]{e});
            }
        });
        // Fails setup if the batch save reported an error, so no test runs against partly seeded
        // data.
        assertNull(await(r)[0]);
    }

    /**
     * Returns {list, error}. The wrapping makes even a callback with a null list and a null error
     * produce a non-null array, so await ends on every outcome, including an empty CACHE_ONLY
     * answer.
     */
    private static Object[] run(MLQuery<MLObject> q) {
        AtomicReference<Object[]> r = new AtomicReference<>();
        MLQueryManager.findAllInBackground(q, new FindCallback<MLObject>() {
            @Override
            public void done(List<MLObject> list, MLException e) {
                r.set(new Object[]{list, e});
            }
        });
        return await(r);
    }

    /** The names found, in the server's order. */
    @SuppressWarnings("unchecked")
    private static List<String> names(MLQuery<MLObject> q) {
        Object[] r = run(q);
        // A server error fails the test with the MLException as the cause, instead of being read
        // as an empty result.
        if (r[1] != null) throw new AssertionError(r[1]);
        List<String> out = new ArrayList<>();
        for (MLObject o : (List<MLObject>) r[0]) out.add(o.getString("name"));
        return out;
    }

    private static MLQuery<MLObject> q() {
        return MLQuery.getQuery("Score");
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    @Test
    public void findEvaluatesEachConstraint() {
        assertEquals(list("beta"), names(q().whereEqualTo("name", "beta")));
        assertEquals(list("alpha", "gamma", "delta"), names(q().whereNotEqualTo("name", "beta")));
        assertEquals(list("alpha"), names(q().whereLessThan("score", 2)));
        assertEquals(list("alpha", "beta"), names(q().whereLessThanOrEqualTo("score", 2)));
        assertEquals(list("delta"), names(q().whereGreaterThan("score", 3)));
        assertEquals(list("gamma", "delta"), names(q().whereGreaterThanOrEqualTo("score", 3)));
        // Two constraints on the same key combine into a range: above 1 and below 4 leaves scores
        // 2 and 3.
        assertEquals(list("beta", "gamma"), names(q().whereGreaterThan("score", 1).whereLessThan("score", 4)));
        assertEquals(list("alpha", "delta"), names(q().whereContainedIn("score", Arrays.asList(1, 4))));
        assertEquals(list("beta", "gamma"), names(q().whereNotContainedIn("score", Arrays.asList(1, 4))));
        // Both x and y must be present: alpha has [x, y] and delta has [x, y, z], while beta and
        // gamma each lack one of them.
        assertEquals(list("alpha", "delta"), names(q().whereContainsAll("tags", Arrays.asList("x", "y"))));
        assertEquals(list("alpha"), names(q().whereExists("bonus")));
        assertEquals(list("beta", "gamma", "delta"), names(q().whereDoesNotExist("bonus")));
        assertEquals(list("gamma"), names(q().whereStartsWith("name", "ga")));
        // The "i" flag lets the upper-case letters match the lowercase names, so only beta, which
        // starts with b, is left out.
        assertEquals(list("alpha", "gamma", "delta"), names(q().whereMatches("name", "/^[ADG]/", "i")));
        // The inner query selects the Owner named ann, and alpha and gamma point at that object.
        assertEquals(list("alpha", "gamma"), names(q().whereMatchesQuery("owner",
                MLQuery.getQuery("Owner").whereEqualTo("name", "ann"))));
        // or unions its subqueries: alpha matches by name and delta by score 4.
        assertEquals(list("alpha", "delta"), names(MLQuery.or(Arrays.asList(
                q().whereEqualTo("name", "alpha"), q().whereEqualTo("score", 4)))));
        // whereNear orders by distance from (0,-1): alpha, beta and gamma are 1, 2 and 3 degrees
        // away, and delta at (10,10) comes last.
        assertEquals(list("alpha", "beta", "gamma", "delta"), names(q().whereNear("loc", new MLGeoPoint(0, -1))));
        // One degree along the equator is about 111 km, so 120 km from (0,0) covers alpha (0 km)
        // and beta (about 111 km) but not gamma (about 222 km).
        assertEquals(list("alpha", "beta"), names(q().whereWithinKilometers("loc", new MLGeoPoint(0, 0), 120)));
        // The box spans -1 to 1 on the first coordinate and 0.5 to 2.5 on the second, so it
        // contains (0,1) and (0,2) but not (0,0).
        assertEquals(list("beta", "gamma"), names(q().whereWithinGeoBox("loc",
                new MLGeoPoint(-1, 0.5), new MLGeoPoint(1, 2.5))));
    }

    @Test
    public void findOrdersPagesAndSelectsKeys() {
        // Descending score gives delta(4), gamma(3), beta(2), alpha(1). Skip 1 and limit 2 then
        // leave gamma and beta.
        MLQuery<MLObject> q = q().orderByDescending("score");
        q.setSkip(1);
        q.setLimit(2);
        assertEquals(list("gamma", "beta"), names(q));
        // Team ascending puts ann's rows first. Within each team, name descending gives gamma,
        // alpha and then delta, beta.
        assertEquals(list("gamma", "alpha", "delta", "beta"),
                names(q().addAscendingOrder("team").addDescendingOrder("name")));
        MLQuery<MLObject> keys = q().whereEqualTo("name", "alpha");
        keys.selectKeys(Collections.singletonList("name"));
        @SuppressWarnings("unchecked")
        MLObject alpha = ((List<MLObject>) run(keys)[0]).get(0);
        assertEquals("alpha", alpha.getString("name"));
        // Keys outside selectKeys are absent from the result, but the objectId still comes back
        // and matches the saved row.
        assertFalse(alpha.has("score"));
        assertEquals(rows.get(0).getObjectId(), alpha.getObjectId());
    }

    @Test
    public void getFirstGetAndCount() {
        // Each call gets its own reference so each await reads only its own callback.
        AtomicReference<Object[]> first = new AtomicReference<>(), byId = new AtomicReference<>();
        MLQueryManager.getFirstInBackground(q().orderByDescending("score"), new GetCallback<MLObject>() {
            @Override
            public void done(MLObject object, MLException e) {
                first.set(new Object[]{object, e});
            }
        });
        // The first row in descending score order is the highest score, delta with 4.
        assertEquals("delta", ((MLObject) await(first)[0]).getString("name"));
        MLQueryManager.getInBackground("Score", rows.get(1).getObjectId(), new GetCallback<MLObject>() {
            @Override
            public void done(MLObject object, MLException e) {
                byId.set(new Object[]{object, e});
            }
        });
        assertEquals("beta", ((MLObject) await(byId)[0]).getString("name"));
        AtomicReference<Object[]> count = new AtomicReference<>();
        MLQueryManager.countInBackground(q().whereGreaterThan("score", 1), new CountCallback() {
            @Override
            public void done(int n, MLException e) {
                count.set(new Object[]{n, e});
            }
        });
        // Scores above 1 are 2, 3 and 4, so the count is 3. It arrives boxed as an Integer in the
        // array.
        assertEquals(3, await(count)[0]);
    }

    @Test
    public void queryCacheUnderEachPolicy() {
        // A handle carrying only alpha's id, so that put followed by save updates the stored row
        // without touching q or its cache.
        MLObject alpha = MLObject.createWithoutData("Score", rows.get(0).getObjectId());
        MLQuery<MLObject> q = q().whereEqualTo("name", "alpha");
        q.setCachePolicy(MLQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // The first CACHE_ELSE_NETWORK call finds no cache, reads 1 from the network and stores
        // that answer.
        assertEquals(1, score(q));
        alpha.put("score", 10);
        assertNull(DataTest.save(alpha));
        // The server now holds 10, but the cached answer of 1 is still returned.
        assertEquals(1, score(q));
        assertTrue(q.hasCachedResult());
        q.clearCachedResult();
        assertFalse(q.hasCachedResult());
        q.setCachePolicy(MLQuery.CachePolicy.CACHE_ONLY);
        // With the cache cleared, CACHE_ONLY gives a null list.
        assertNull(run(q)[0]);
        q.setCachePolicy(MLQuery.CachePolicy.NETWORK_ONLY);
        // NETWORK_ONLY reads 10, and the CACHE_ONLY call after it also returns 10, so the network
        // answer refreshed the cache.
        assertEquals(10, score(q));
        q.setCachePolicy(MLQuery.CachePolicy.CACHE_ONLY);
        assertEquals(10, score(q));

        alpha.put("score", 20);
        assertNull(DataTest.save(alpha));
        q.setCachePolicy(MLQuery.CachePolicy.CACHE_THEN_NETWORK);
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        // CACHE_THEN_NETWORK calls back twice, first with the cached 10 and then with the server's
        // 20. A single AtomicReference would keep only one answer, so the answers are collected in
        // a list and counted.
        MLQueryManager.findAllInBackground(q, new FindCallback<MLObject>() {
            @Override
            public void done(List<MLObject> list, MLException e) {
                answers.add(list.get(0).get("score"));
            }
        });
        waitFor(() -> answers.size() == 2);
        assertEquals(Arrays.asList(10, 20), answers);

        alpha.put("score", 30);
        assertNull(DataTest.save(alpha));
        q.setCachePolicy(MLQuery.CachePolicy.NETWORK_ELSE_CACHE);
        assertEquals(30, score(q));
        // After the REST base moves to another address, NETWORK_ELSE_CACHE still yields 30, the
        // answer cached by the call just before.
        TestUtils.useRestServer("http://127.0.0.1:1/2.0");
        assertEquals(30, score(q));
    }

    @SuppressWarnings("unchecked")
    private static int score(MLQuery<MLObject> q) {
        Object[] r = run(q);
        if (r[1] != null) throw new AssertionError(r[1]);
        return (Integer) ((List<MLObject>) r[0]).get(0).get("score");
    }

    @Test
    public void emptyOrBadQueriesFailWithTheServersCode() {
        // A class with no rows reports OBJECT_NOT_FOUND through the callback's error. An unclosed
        // bracket in the regex gives INVALID_QUERY.
        assertEquals(MLException.OBJECT_NOT_FOUND, ((MLException) run(MLQuery.getQuery("Nothing"))[1]).getCode());
        assertEquals(MLException.INVALID_QUERY, ((MLException) run(q().whereMatches("name", "/[/"))[1]).getCode());
    }
}
