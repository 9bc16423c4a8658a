// A stand-in for the SDK's cloud backend (the real one can't be had here): the public and private
// file calls. It keeps all its state in memory only.
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public files: {@code PUT files/{name}} keeps the bytes and answers {@code {"name", "url"}}; a plain
 * GET of that url ({@code files/{id}/{name}}, no SDK headers needed) serves them back.
 * <p>
 * Private files ({@code privateFiles/...}): one tree of paths ("/" is the root folder; a path
 * arrives as one %2F-encoded segment and is decoded). Parent folders are made as needed. A path
 * is answered as {@code {"path", "name", "is_dir", "size", "hash", "mime_type", "is_deleted",
 * "modified"}} (a delete answers with {@code "is_deleted": true}); metaData with {@code list=true}
 * on a folder adds {@code "contents"}, its children after {@code skip} and {@code limit}. Errors: 600 (PATH_EXIST),
 * 601 (PATH_NOT_EXIST), 117 for a hash that does not match the bytes. Batch delete is
 * {@code POST privateFiles/batchDelete}.
 * <p>
 * A test reaches it with {@code StandInFiles.of(server)}: {@link #publicData(String)},
 * {@link #privateData(String)}, {@link #exists(String)}, {@link #isDirectory(String)} and
 * {@link #setTransferDelay(int)} (a pause per 8 KB of private and public file data, so a transfer
 * can be cancelled while it runs).
 */
public final class StandInFiles {
    private static final Map<StandInServer, StandInFiles> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private static final int CHUNK = 8192;

    private final String base;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, byte[]> publicData = new ConcurrentHashMap<>();
    private final Map<String, String> publicTypes = new ConcurrentHashMap<>();
    /** Guarded by itself. Keys are normalized paths: a leading "/", no trailing "/". */
    private final TreeMap<String, Node> tree = new TreeMap<>();
    private volatile int delayMs;

    private StandInFiles(String base) {
        this.base = base;
        tree.put("/", new Node(null, null));
    }

    public static StandInFiles mount(StandInServer s) {
        StandInFiles files = new StandInFiles(s.baseUrl());
        s.context("files/", guard(files::publicFiles));
        s.context("privateFiles/", guard(files::privateFiles));
        ALL.put(s, files);
        return files;
    }

    public static StandInFiles of(StandInServer s) {
        return ALL.get(s);
    }

    /** The bytes a public upload stored under the url it was answered with, or null. */
    public byte[] publicData(String url) {
        String prefix = base + "/files/";
        return url.startsWith(prefix) ? publicData.get(url.substring(prefix.length())) : null;
    }

    /** The bytes of a private file, or null when the path is no file. */
    public byte[] privateData(String path) {
        synchronized (tree) {
            Node n = tree.get(norm(path));
            return n == null ? null : n.data;
        }
    }

    public boolean exists(String path) {
        synchronized (tree) {
            return tree.containsKey(norm(path));
        }
    }

    public boolean isDirectory(String path) {
        synchronized (tree) {
            Node n = tree.get(norm(path));
            return n != null && n.isDir();
        }
    }

    public void setTransferDelay(int millisPerChunk) {
        delayMs = millisPerChunk;
    }

    // ---- public files ----

    private void publicFiles(HttpExchange ex) throws Exception {
        String key = ex.getRequestURI().getRawPath().substring("/2.0/files/".length());
        if ("PUT".equals(ex.getRequestMethod())) {
            if (!StandInServer.checkKeys(ex)) return;
            byte[] body = readSlowly(ex);
            String id = ids.incrementAndGet() + "/" + key;
            publicData.put(id, body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            publicTypes.put(id, type == null ? "application/octet-stream" : type);
            StandInServer.replyJson(ex, new JSONObject()
                    .put("name", URLDecoder.decode(key, "UTF-8")).put("url", base + "/files/" + id));
        } else if ("GET".equals(ex.getRequestMethod()) && publicData.containsKey(key)) {
            send(ex, publicTypes.get(key), publicData.get(key));
        } else {
            StandInServer.error(ex, 404, 101, "No file at " + key);
        }
    }

    // ---- private files ----

    private void privateFiles(HttpExchange ex) throws Exception {
        if (!StandInServer.checkKeys(ex)) return;
        String rest = ex.getRequestURI().getRawPath().substring("/2.0/privateFiles/".length());
        int slash = rest.indexOf('/');
        String op = slash < 0 ? rest : rest.substring(0, slash);
        String path = norm(slash < 0 ? "" : URLDecoder.decode(rest.substring(slash + 1), "UTF-8"));
        Map<String, String> q = StandInServer.query(ex);
        String method = ex.getRequestMethod();
        try {
            if ("fileop".equals(op) && "PUT".equals(method)) {
                upload(ex, path, q);
            } else if ("fileop".equals(op) && "GET".equals(method)) {
                Node n;
                synchronized (tree) {
                    n = file(path);
                }
                send(ex, n.type, n.data);
            } else if ("fileop".equals(op) && "DELETE".equals(method)) {
                synchronized (tree) {
                    JSONObject meta = meta(path, existing(path)).put("is_deleted", true);
                    remove(path);
                    StandInServer.replyJson(ex, meta);
                }
            } else if ("createFolder".equals(op)) {
                synchronized (tree) {
                    if (tree.containsKey(path)) throw new Fail(400, 600, path + " already exists");
                    makeParents(path);
                    tree.put(path, new Node(null, null));
                    StandInServer.replyJson(ex, meta(path, tree.get(path)));
                }
            } else if ("metaData".equals(op)) {
                metaData(ex, path, q);
            } else if ("move".equals(op) || "copy".equals(op)) {
                String to = norm(q.get("to_path"));
                synchronized (tree) {
                    transfer(norm(q.get("from_path")), to, "true".equals(q.get("overwrite")), "move".equals(op));
                    StandInServer.replyJson(ex, meta(to, tree.get(to)));
                }
            } else if ("statistics".equals(op)) {
                int count = 0;
                long size = 0;
                synchronized (tree) {
                    for (Node n : tree.values()) {
                        if (!n.isDir()) {
                            count++;
                            size += n.data.length;
                        }
                    }
                }
                StandInServer.replyJson(ex, new JSONObject().put("fileNum", count).put("fileCap", size));
            } else if ("batchMove".equals(op) || "batchCopy".equals(op) || "batchDelete".equals(op)) {
                batch(ex, op);
            } else {
                StandInServer.error(ex, 404, 101, "Unknown private file call " + method + " " + op);
            }
        } catch (Fail f) {
            StandInServer.error(ex, f.status, f.code, f.getMessage());
        }
    }

    private void upload(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        byte[] body;
        try {
            body = readSlowly(ex);
        } catch (IOException e) {
            // The client went away (a cancelled upload): nothing is stored.
            ex.close();
            return;
        }
        String hash = q.get("hash");
        if (hash != null && !hash.equalsIgnoreCase(md5(body))) {
            throw new Fail(400, 117, "The hash does not match the uploaded bytes");
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        synchronized (tree) {
            Node old = tree.get(path);
            if (old != null && (old.isDir() || !"true".equals(q.get("overwrite")))) {
                throw new Fail(400, 600, path + " already exists");
            }
            makeParents(path);
            tree.put(path, new Node(body, type == null ? "application/octet-stream" : type));
            StandInServer.replyJson(ex, meta(path, tree.get(path)));
        }
    }

    private void metaData(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        synchronized (tree) {
            Node n = existing(path);
            JSONObject meta = meta(path, n);
            if (n.isDir() && "true".equals(q.get("list"))) {
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 200;
                int skip = q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0;
                JSONArray list = new JSONArray();
                int i = 0;
                for (String child : subtree(path)) {
                    if (child.equals(path) || child.lastIndexOf('/') != prefix(path).length() - 1) continue;
                    if (i++ >= skip && list.length() < limit) list.put(meta(child, tree.get(child)));
                }
                meta.put("contents", list);
            }
            StandInServer.replyJson(ex, meta);
        }
    }

    private void batch(HttpExchange ex, String op) throws Exception {
        JSONArray paths = ((JSONObject) StandInServer.readJson(ex)).getJSONArray("paths");
        JSONArray done = new JSONArray();
        boolean delete = "batchDelete".equals(op);
        synchronized (tree) {
            for (int i = 0; i < paths.length(); i++) {
                Object item = paths.get(i);
                if (delete != item instanceof String) {
                    throw new Fail(400, 107, op + " takes " + (delete ? "path strings" : "{from, to} pairs"));
                }
                try {
                    if (delete) {
                        existing(norm((String) item));
                        remove(norm((String) item));
                    } else {
                        JSONObject pair = (JSONObject) item;
                        transfer(norm(pair.getString("from")), norm(pair.getString("to")), false, "batchMove".equals(op));
                    }
                    done.put(item);
                } catch (Fail f) {
                    // The path is left out of the completed list; the others go on.
                }
            }
        }
        boolean all = done.length() == paths.length();
        StandInServer.replyJson(ex, delete
                ? new JSONObject().put("is_all_deleted", all).put("deleted_paths", done)
                : new JSONObject().put("is_all_completed", all).put("completed_paths", done));
    }

    // ---- the tree (callers hold its lock) ----

    private Node existing(String path) throws Fail {
        Node n = tree.get(path);
        if (n == null) throw new Fail(404, 601, path + " does not exist");
        return n;
    }

    private Node file(String path) throws Fail {
        Node n = existing(path);
        if (n.isDir()) throw new Fail(400, 601, path + " is a folder, not a file");
        return n;
    }

    private void makeParents(String path) throws Fail {
        if ("/".equals(path)) return;
        String parent = parent(path);
        Node n = tree.get(parent);
        if (n == null) {
            makeParents(parent);
            tree.put(parent, new Node(null, null));
        } else if (!n.isDir()) {
            throw new Fail(400, 600, parent + " is a file");
        }
    }

    /** The path and everything under it. */
    private List<String> subtree(String path) {
        List<String> keys = new ArrayList<>();
        if (tree.containsKey(path)) keys.add(path);
        String prefix = prefix(path);
        keys.addAll(tree.subMap(prefix, false, prefix + '\uffff', true).keySet());
        return keys;
    }

    /** Removes the path and everything under it; the root folder itself stays. */
    private void remove(String path) {
        for (String key : subtree(path)) {
            if (!"/".equals(key)) tree.remove(key);
        }
    }

    private void transfer(String from, String to, boolean overwrite, boolean move) throws Fail {
        existing(from);
        if (tree.containsKey(to) && !overwrite) throw new Fail(400, 600, to + " already exists");
        if (to.startsWith(prefix(from)) || "/".equals(from)) {
            throw new Fail(400, 117, "Cannot put " + from + " inside itself");
        }
        Map<String, Node> moved = new LinkedHashMap<>();
        for (String key : subtree(from)) {
            Node n = tree.get(key);
            moved.put(to + key.substring(from.length()), move ? n : new Node(n.data, n.type));
        }
        if (move) remove(from);
        remove(to);
        makeParents(to);
        tree.putAll(moved);
    }

    private static JSONObject meta(String path, Node n) throws Exception {
        return new JSONObject()
                .put("path", path)
                .put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("is_dir", n.isDir())
                .put("size", n.isDir() ? 0 : n.data.length)
                .put("hash", n.isDir() ? "" : n.hash)
                .put("mime_type", n.isDir() ? "" : n.type)
                .put("is_deleted", false)
                .put("modified", n.time);
    }

    private static String norm(String path) {
        if (path == null) return "/";
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String prefix(String path) {
        return "/".equals(path) ? "/" : path + "/";
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- transfers ----

    private void pause() {
        if (delayMs <= 0) return;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] readSlowly(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[CHUNK];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            pause();
        }
        return out.toByteArray();
    }

    private void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            for (int i = 0; i < data.length; i += CHUNK) {
                pause();
                os.write(data, i, Math.min(CHUNK, data.length - i));
                os.flush();
            }
        } finally {
            ex.close();
        }
    }

    // ---- shared by the stand-in's parts ----

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Turns an unexpected failure into a 500 error reply instead of a dropped exchange. */
    static HttpHandler guard(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                try {
                    StandInServer.error(ex, 500, -1, String.valueOf(e));
                } catch (Exception ignored) {
                    // The reply was already under way; the client sees a cut connection.
                } finally {
                    ex.close();
                }
            }
        };
    }

    private static final class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Node {
        private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            ISO.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        final byte[] data;
        final String type;
        final String hash;
        final String time;

        /** A null data makes a folder. */
        Node(byte[] data, String type) {
            this.data = data;
            this.type = type;
            String h = null;
            try {
                h = data == null ? null : md5(data);
            } catch (Exception ignored) {
                // MD5 is always there.
            }
            this.hash = h;
            synchronized (ISO) {
                this.time = ISO.format(new Date());
            }
        }

        boolean isDir() {
            return data == null;
        }
    }
}
