// A stand-in for the SDK's cloud backend (the real one can't be had here): the in-app marketing
// calls. It keeps all its state in memory only.
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * {@code POST campaigns/query} answers the stored campaigns as a JSON array (empty when none);
 * {@code GET creatives/<name>} serves a stored creative zip, 404 when unknown; {@code POST track/event}
 * (trackEventApiUrl), {@code POST ana/at} (analyticsApiUrl) and {@code POST payments} record what they
 * are sent and answer {@code {}}.
 * <p>
 * A test reaches it with {@code StandInMarketing.of(server)}: {@link #addCampaign(JSONObject)},
 * {@link #clearCampaigns()}, {@link #putCreative(String, byte[])} (which returns the creative's url
 * for the campaign's creativeList), {@link #downloads(String)}, {@link #queries()} and
 * {@link #analytics()}.
 */
public final class StandInMarketing {
    private static final Map<StandInServer, StandInMarketing> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private final String base;
    private final List<JSONObject> campaigns = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> creatives = new ConcurrentHashMap<>();
    private final List<Object> analytics = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final AtomicInteger queries = new AtomicInteger();

    private StandInMarketing(String base) {
        this.base = base;
    }

    public static StandInMarketing mount(StandInServer s) {
        StandInMarketing m = new StandInMarketing(s.baseUrl());
        s.context("campaigns/", StandInFiles.guard(m::campaigns));
        s.context("creatives/", StandInFiles.guard(m::creative));
        s.context("track/event", StandInFiles.guard(m::record));
        s.context("ana/at", StandInFiles.guard(m::record));
        s.context("payments", StandInFiles.guard(m::record));
        ALL.put(s, m);
        return m;
    }

    public static StandInMarketing of(StandInServer s) {
        return ALL.get(s);
    }

    public void addCampaign(JSONObject campaign) {
        campaigns.add(campaign);
    }

    public void clearCampaigns() {
        campaigns.clear();
    }

    /** Keeps the zip and returns the url it is served at. */
    public String putCreative(String name, byte[] zip) {
        creatives.put(name, zip);
        return base + "/creatives/" + name;
    }

    /** How often the creative of this name was asked for, found or not. */
    public int downloads(String name) {
        return downloads.getOrDefault(name, 0);
    }

    /** How often the campaign list was asked for. */
    public int queries() {
        return queries.get();
    }

    /** What the analytics calls were sent, oldest first: the parsed JSON, or the text when it is not JSON. */
    public List<Object> analytics() {
        synchronized (analytics) {
            return new ArrayList<>(analytics);
        }
    }

    private void campaigns(HttpExchange ex) throws Exception {
        if (!StandInServer.checkKeys(ex)) return;
        if (!"/2.0/campaigns/query".equals(ex.getRequestURI().getPath()) || !"POST".equals(ex.getRequestMethod())) {
            StandInServer.error(ex, 404, 101, "Unknown campaign call " + ex.getRequestURI().getPath());
            return;
        }
        queries.incrementAndGet();
        synchronized (campaigns) {
            StandInServer.replyJson(ex, new JSONArray(campaigns));
        }
    }

    private void creative(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/2.0/creatives/".length());
        downloads.merge(name, 1, Integer::sum);
        byte[] zip = creatives.get(name);
        if (zip == null) {
            StandInServer.error(ex, 404, 101, "No creative " + name);
        } else {
            StandInServer.reply(ex, 200, "application/zip", zip);
        }
    }

    private void record(HttpExchange ex) throws Exception {
        byte[] body = StandInServer.readBody(ex);
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                // Not gzip after all: kept as sent.
            }
        }
        String text = new String(body, StandardCharsets.UTF_8);
        Object sent;
        try {
            sent = new JSONTokener(text).nextValue();
        } catch (Exception e) {
            sent = text;
        }
        analytics.add(sent);
        StandInServer.replyJson(ex, new JSONObject());
    }
}
