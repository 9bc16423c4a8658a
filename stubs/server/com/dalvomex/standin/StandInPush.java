// A stand-in for the SDK's cloud backend (the real one can't be had here): the LPNS push server,
// on loopback. It keeps all its state in memory only.
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP: {@code gopush/server/get?k=&p=2} answers this part's own TCP address;
 * {@code gopush/msg/get?k=&m=} answers the messages kept for the key with a mid above m.
 * <p>
 * TCP (127.0.0.1, a free port): the {@code sub} command is answered {@code +h}; each heartbeat byte
 * {@code h} is answered {@code +h}; messages go out as {@code $<len>\r\n{"gid","mid","msg"}\r\n}.
 * A connection counts as open from its first heartbeat on, which the client sends after its
 * offline fetch, so a message is not sent both ways.
 * <p>
 * A test reaches it with {@code StandInPush.of(server)}: {@link #push(String, JSONObject)} (and a
 * public variant), {@link #isConnected(String)}, {@link #connectedKeys()},
 * {@link #heartbeats(String)}, {@link #disconnect(String)}, and the error switches {@link #setNodeLookupError(int)} and
 * {@link #setRefuseHandshake(boolean)}. Its threads are daemon threads; {@link #stop()} closes
 * the sockets.
 */
public final class StandInPush {
    private static final Map<StandInServer, StandInPush> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private final ServerSocket serverSocket;
    /** Per key, every message pushed to it, in mid order. Guarded by itself. */
    private final Map<String, List<JSONObject>> kept = new ConcurrentHashMap<>();
    private final Map<String, Connection> open = new ConcurrentHashMap<>();
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private volatile int nodeLookupError;
    private volatile boolean refuseHandshake;

    private StandInPush() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop, "StandInPush-accept").start();
    }

    public static StandInPush mount(StandInServer s) {
        StandInPush push;
        try {
            push = new StandInPush();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open the push socket", e);
        }
        s.context("gopush/", StandInFiles.guard(push::http));
        ALL.put(s, push);
        return push;
    }

    public static StandInPush of(StandInServer s) {
        return ALL.get(s);
    }

    /** Pushes a private message (gid 0) whose msg is the extras as a JSON string; returns its mid. */
    public long push(String key, JSONObject extras) {
        return push(key, extras, false);
    }

    /**
     * Keeps the message for the offline fetch and, when a connection for the key is open, sends
     * it there at once. Mids rise per key from 1.
     */
    public long push(String key, JSONObject extras, boolean isPublic) {
        JSONObject message;
        List<JSONObject> list = kept.computeIfAbsent(key, k -> new ArrayList<>());
        try {
            synchronized (list) {
                long mid = list.size() + 1;
                message = new JSONObject().put("gid", isPublic ? 1 : 0).put("mid", mid).put("msg", extras.toString());
                list.add(message);
            }
            Connection c = open.get(key);
            if (c != null) c.send(message);
            return message.getLong("mid");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isConnected(String key) {
        Connection c = open.get(key);
        return c != null && !c.socket.isClosed();
    }

    public Set<String> connectedKeys() {
        Set<String> keys = new HashSet<>();
        for (String key : open.keySet()) {
            if (isConnected(key)) keys.add(key);
        }
        return keys;
    }

    /** Heartbeat bytes received for the key so far. */
    public int heartbeats(String key) {
        Integer n = heartbeats.get(key);
        return n == null ? 0 : n;
    }

    /** Closes the key's open connection, as a dropped network would; later pushes are kept. */
    public void disconnect(String key) {
        Connection c = open.remove(key);
        if (c != null) close(c.socket);
    }

    /** A non-zero ret makes the node lookup answer {"ret": ret}; 0 restores the address. */
    public void setNodeLookupError(int ret) {
        nodeLookupError = ret;
    }

    /** While set, the {@code sub} handshake is answered {@code -a} and the connection closed. */
    public void setRefuseHandshake(boolean refuse) {
        refuseHandshake = refuse;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        synchronized (sockets) {
            for (Socket s : sockets) close(s);
            sockets.clear();
        }
        open.clear();
    }

    // ---- HTTP ----

    private void http(HttpExchange ex) throws Exception {
        String call = ex.getRequestURI().getPath().substring("/2.0/gopush/".length());
        Map<String, String> q = StandInServer.query(ex);
        String key = q.get("k");
        if ("server/get".equals(call)) {
            if (nodeLookupError != 0) {
                StandInServer.replyJson(ex, new JSONObject().put("ret", nodeLookupError));
                return;
            }
            JSONArray servers = new JSONArray().put("127.0.0.1:" + serverSocket.getLocalPort());
            StandInServer.replyJson(ex, new JSONObject().put("ret", 0).put("data", new JSONObject().put("server", servers)));
        } else if ("msg/get".equals(call)) {
            long after = q.containsKey("m") ? Long.parseLong(q.get("m")) : 0;
            JSONArray msgs = new JSONArray();
            List<JSONObject> list = key == null ? null : kept.get(key);
            if (list != null) {
                synchronized (list) {
                    for (JSONObject m : list) {
                        if (m.getLong("mid") > after) msgs.put(m);
                    }
                }
            }
            JSONObject reply = new JSONObject().put("ret", 0);
            if (msgs.length() > 0) reply.put("data", new JSONObject().put("msgs", msgs));
            StandInServer.replyJson(ex, reply);
        } else {
            StandInServer.replyJson(ex, new JSONObject().put("ret", 65534));
        }
    }

    // ---- TCP ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                sockets.add(s);
                daemon(() -> serve(s), "StandInPush-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Connection c = new Connection(socket);
        String key = null;
        try {
            InputStream in = socket.getInputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b == '*') {
                    int parts = Integer.parseInt(line(in));
                    List<String> args = new ArrayList<>();
                    for (int i = 0; i < parts; i++) {
                        line(in);
                        args.add(line(in));
                    }
                    if (args.size() < 2 || !"sub".equals(args.get(0)) || refuseHandshake) {
                        c.write(refuseHandshake ? "-a\r\n" : "-p\r\n");
                        break;
                    }
                    key = args.get(1);
                    c.write("+h\r\n");
                } else if (b == 'h' && key != null) {
                    heartbeats.merge(key, 1, Integer::sum);
                    // The first heartbeat opens the connection for pushes; a newer one replaces it.
                    if (open.get(key) != c) open.put(key, c);
                    c.write("+h\r\n");
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away or sent something unreadable: the connection ends.
        } finally {
            if (key != null) open.remove(key, c);
            sockets.remove(socket);
            close(socket);
        }
    }

    /** One line without its CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) throw new IOException("Connection closed in a command");
            if (b != '\r') out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private static final class Connection {
        final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(String text) throws IOException {
            OutputStream os = socket.getOutputStream();
            os.write(text.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        void send(JSONObject message) {
            byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
            try {
                write("$" + body.length + "\r\n" + message + "\r\n");
            } catch (IOException e) {
                // The client went away; the message stays kept for its offline fetch.
            }
        }
    }
}
