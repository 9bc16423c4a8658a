/*
 * Keeps a TCP connection to a push node. start asks baseUrl for a node address through
 * connectCommet, seeds a CometNode with the last private message id, then calls connectSocket.
 * connectSocket opens the socket, sends the subscribe handshake, fetches offline messages over
 * HTTP, queues a heartbeat and starts a ReadThread for online messages. start reports failures to
 * the PushListener instead of throwing. Heartbeats run on a single-thread executor; when a
 * heartbeat write fails, it calls connectSocket again unless close has set closed.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLTimeoutException;
import com.dalvomex.internal.push.CometNode;
import com.dalvomex.internal.push.PushListener;
import com.dalvomex.internal.push.PushMessage;
import com.dalvomex.internal.push.PushResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class PushClient {
  private static final String TAG = "ML[PushClient]";
  private static final int MIN_RECONNECT_INTERVAL = 2000;
  private static final int MAX_RETRIES_COUNT = 4;
  /**
   * Sent as the p parameter when asking for a node address.
   */
  public static final int PROTO_TCP = 2;

  private String baseUrl;
  private String server;
  private String key;
  /**
   * Sent to the node in the handshake, as the argument after the key.
   */
  private int heartbeatSecond;
  private int proto;
  /**
   * Counts connectCommet retries; it is only ever increased, so at most MAX_RETRIES_COUNT retries
   * happen over this client's lifetime.
   */
  private int retryCommetCount;
  private PushListener pushListener;
  private ExecutorService heartbeatService;
  private CometNode cometNode;

  private Socket socket;
  /**
   * volatile so the heartbeat thread sees a close made on another thread.
   */
  private volatile boolean closed;
  private BufferedWriter bufferedWriter;
  /**
   * The socket's one reader: the handshake reply and the ReadThread read through it, so bytes read
   * ahead of the reply are kept.
   */
  private BufferedReader bufferedReader;
  /**
   * Guards each heartbeat write to bufferedWriter.
   */
  private final Object lock;

  PushClient(String baseUrl, String key, int heartbeatSecond, PushListener pushListener) {
    this.baseUrl = baseUrl;
    this.key = key;
    this.heartbeatSecond = heartbeatSecond;
    this.proto = PROTO_TCP;
    this.pushListener = pushListener;

    // One worker thread, so each heartbeat, and any reconnect it starts, runs to its end before
    // the next queued one begins.
    this.heartbeatService = Executors.newSingleThreadExecutor();

    this.lock = new Object();
  }

  /**
   * Initialize the heartbeat with server and then notify the return result.
   *
   */
  public void start(Context context, long msgId) {
    try {
      //Get commet node.
      this.server = connectCommet(context);
      // connectCommet has already reported the failure to the listener, so start just stops.
      if (this.server == null) {return;}

      this.cometNode = new CometNode(this.server);
      // Seeds the node's private id with msgId, the same id later used for the offline request.
      this.cometNode.setPreMaxPrivateMsgId(msgId);
      //Connect the comet node.
      connectSocket(context, msgId);
    }catch (MLException e) {
      pushListener.onError(e);
    }catch (SocketTimeoutException e) {
      // Reported as an MLTimeoutException; any other non-MLException is wrapped in an MLException.
      pushListener.onError(new MLTimeoutException());
    }catch (Exception e) {
      pushListener.onError(new MLException(e));
    }
  }

  /**
   * The comet nodes function is to provide the socket which we can connect the remote server
   *
   * @return node address, or null if it could not be fetched
   */
  private String connectCommet(Context context) {
    try {
      // For baseUrl B and key K this gives "B/server/get?k=K&p=2".
      String url = String.format("%s/server/get?k=%s&p=%s", this.baseUrl, this.key, this.proto);
      MLRequest request = new MLRequest.Builder().url(url)
              .headers(MLHeaders.defaultHeaders(false))
              .method(MLRequest.Method.GET)
              .build();
      MLResponse response = MLClient.newClient().execute(request);
      PushResponse pushResponse = PushResponse.fromJSONObject(response.parseResponse(JSONObject.class));
      // Only the first entry of the data's "server" array is used.
      if (pushResponse.isSuccess()) {
        MLLog.d(TAG, "1. Get a comet node address.");
        MLHeartBeatReceiver.cancelRequestCommet(context);
        return pushResponse.getData().getJSONArray("server").getString(0);
      } else {
        // Thrown inside the try, so the catch below treats a refused reply like a failed request
        // and retries it.
        throw new MLException(pushResponse.getCode(), "Unable to get a comet node address.");
      }
    }catch (MLException e) {
      pushListener.onError(e);
      // Each failure is reported and then retried recursively. Once retryCommetCount reaches
      // MAX_RETRIES_COUNT, MLHeartBeatReceiver.requestCommet is called and null is returned.
      // Starting from 0, the first call and four retries all fail, which gives five onError calls.
      if (retryCommetCount < MAX_RETRIES_COUNT) {
        retryCommetCount += 1;
        return connectCommet(context);
      } else {
        MLHeartBeatReceiver.requestCommet(context);
      }
    }catch (JSONException e) {
      // A malformed reply is reported once and not retried.
      pushListener.onError(new MLException(e));
    }
    return null;
  }

  public void connectSocket(Context context, long msgId) throws Exception {
    // Closing the old socket makes its ReadThread's readLine fail, so that thread ends.
    if (this.socket != null && !this.socket.isClosed()) {
      this.socket.close();
      this.socket = null;
    }

    //Setup the socket
    this.socket = new Socket();
    this.socket.setKeepAlive(true);
    this.socket.setTcpNoDelay(true);
    // A timeout of 0 lets the ReadThread block on readLine for as long as no data arrives.
    this.socket.setSoTimeout(0);
    SocketAddress address = new InetSocketAddress(this.cometNode.getHost(), this.cometNode.getPort());
    //Connect the comet node.
    this.socket.connect(address);
    this.bufferedWriter = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
    this.bufferedReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
    MLLog.d(TAG, "2. Connect to comet node: " + this.server);
    try {
      //Handshake
      handShake();
      MLLog.d(TAG, "3. Finish initialize heartbeat.");
      //Begin get online mseesage
      pushListener.onOpen();
      //Request offline message
      requestOfflineMessages(msgId);
    } catch (Exception e) {
      // No ReadThread will read this socket, so it is closed here.
      this.socket.close();
      // Rethrown so that start, or the heartbeat's reconnect, reports it.
      throw e;
    }
    //Send heart beat.
    sendHeartBeatPacket(context);

    // Reached only after the handshake and the offline fetch succeed, so a failed attempt queues
    // no heartbeat and starts no reader.
    MLHeartBeatReceiver.restartHeartbeat(context);
    // Starts reading only after the handshake, with the reader that read its reply.
    new ReadThread(this.socket, this.bufferedReader).start();
  }

  public void sendHeartBeatPacket(final Context context) {
    heartbeatService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          synchronized (lock) {
            // bufferedWriter is null before the first connectSocket, and the write is then skipped
            // silently.
            if (bufferedWriter == null) {return;}
            //send heartbeat packet
            bufferedWriter.write('h');
            bufferedWriter.flush();
          }
          MLLog.d(TAG, "5. Finish send heart beat.");
        }catch (IOException e) {
          pushListener.onError(new MLException(e));
          // After close, the failure is expected and no reconnect follows.
          if (closed) {return;}
          // Resumes from LPNSPushJob's last message id, not from the id that start was given.
          long msgId = LPNSPushJob.getPreMsgId();
          MLLog.d(TAG, "Try to reconnect with message id is " + msgId);
          try {
            // Runs on this executor thread; its own sendHeartBeatPacket queues the next heartbeat
            // behind this task.
            connectSocket(context, msgId);
          } catch (Exception e1) {
            pushListener.onError(new MLException(e1));
          }
        }
      }
    });
  }

  /**
   * Closes the socket for good: its read thread ends, and a failed heartbeat no longer reconnects.
   */
  public void close() {
    // Set before the socket is closed, so the heartbeat failure this close causes already sees it
    // and does not reconnect.
    closed = true;
    try {
      if (this.socket != null) {this.socket.close();}
    } catch (IOException e) {
      pushListener.onError(new MLException(e));
    }
  }

  /**
   * Request offline messages
   */
  private void requestOfflineMessages(long msID) throws MLException, JSONException {
    // For msID 42 this gives "B/msg/get?k=K&m=42".
    String url = String.format("%s/msg/get?k=%s&m=%s", this.baseUrl, this.key, msID);
    MLRequest request = new MLRequest.Builder().url(url)
            .headers(MLHeaders.defaultHeaders(false))
            .method(MLRequest.Method.GET)
            .build();
    MLResponse response = MLClient.newClient().execute(request);

    final PushResponse pushResponse = PushResponse.fromJSONObject(response.parseResponse(JSONObject.class));
    if (pushResponse.isSuccess()) {
      List<PushMessage> messages = pushResponse.parseMessages();
      // An empty list is only logged. A refused reply throws, which makes connectSocket close the
      // socket.
      if (messages.size() > 0) {
        pushListener.onReceiveOfflineMessages(messages, msID);
      } else {
        MLLog.d(TAG, "4. Offline Message not found.");
      }
    } else {
      throw new MLException(pushResponse.getCode(), "Unable to get the offline messages.");
    }
  }

  private void handShake() throws Exception {
    String intervalString = heartbeatSecond + "";
    StringBuilder cmd = new StringBuilder();
    // Builds a three-item array of length-prefixed strings: "sub", the key and the interval. For
    // key "abc" and heartbeatSecond 30 the command is
    // "*3\r\n$3\r\nsub\r\n$3\r\nabc\r\n$2\r\n30\r\n".
    cmd.append("*3\r\n");
    cmd.append("$3\r\n");
    cmd.append("sub\r\n");
    cmd.append('$').append(key.length()).append("\r\n").append(key).append("\r\n");
    cmd.append('$').append(intervalString.length()).append("\r\n").append(intervalString).append("\r\n");

    MLLog.d(TAG, "Send cmd:\n" + cmd.toString());
    // Written straight to the socket's stream rather than through bufferedWriter.
    boolean result = writeToSocket(socket, cmd.toString());
    if (!result) {
      throw new MLException(PushResponse.INTERNAL_ERROR, "Unable to make handshake.");
    }

    //Read the server response.
    String response = readFromSocket(socket);
    MLLog.d(TAG, "Response of cmd is\n" + response);
    // "+h" accepts the subscription; null or any other line throws through
    // parseHeartbeatException.
    if ("+h".equals(response)) {
      pushListener.onReceiveHeartbeatPackage();
    } else {
      parseHeartbeatException(response);
    }
  }

  /**
   * Always throws. null means the connection ended; the codes -p, -a and -c map to
   * ILLEGAL_ARGUMENTS, ILLEGAL_TOKEN and CHANNEL_NOT_FOUND; any other reply maps to INTERNAL_ERROR.
   */
  private void parseHeartbeatException(String response) throws MLException {
    if (response == null) {
      throw new MLException(PushResponse.INTERNAL_ERROR, "Unable to get heartbeat package.");
    } else if ("-p".equals(response)) {
      throw new MLException(PushResponse.ILLEGAL_ARGUMENTS, "Unable to get heartbeat package.");
    } else if ("-a".equals(response)) {
      throw new MLException(PushResponse.ILLEGAL_TOKEN, "Unable to get heartbeat package.");
    } else if ("-c".equals(response)) {
      throw new MLException(PushResponse.CHANNEL_NOT_FOUND, "Unable to get heartbeat package.");
    } else {
      throw new MLException(PushResponse.INTERNAL_ERROR, "Unable to get heartbeat package.");
    }
  }

  private boolean writeToSocket(Socket socket, String str) {
    try {
      OutputStream os = socket.getOutputStream();
      os.write(str.getBytes());
      return true;
    }catch (IOException e) {
      // The failure is reported here and again through the MLException that handShake then throws.
      pushListener.onError(new MLException(e));
      return false;
    }
  }

  private String readFromSocket(Socket socket) {
    try {
      // The shared reader keeps any bytes it read beyond the first line for the ReadThread.
      return bufferedReader.readLine();
    }catch (IOException e) {
      pushListener.onError(new MLException(e));
    }
    // Reached only after an IOException. End of stream also makes readLine return null, and either
    // way the handshake fails.
    return null;
  }

  /**
   * Keeps its own socket and reader, so after a reconnect it reads only the socket it was started
   * with, and closes it when it ends.
   */
  private class ReadThread extends Thread {

    private Socket socket;
    private BufferedReader in;

    public ReadThread(Socket socket, BufferedReader in) {
      this.socket = socket;
      this.in = in;
    }

    @Override
    public void run() {
      try {
        String line;
        String dataString;
        PushMessage message;
        // Each "$" line announces a message whose JSON is on the next line, and "-" lines are
        // errors; any other line, such as "+h", is skipped.
        while ((line = in.readLine()) != null) {
          MLLog.d(TAG, "6. Read line " + line);
          if (line.startsWith("$")) {
            dataString = in.readLine();
            message = PushMessage.fromJSONObject(new JSONObject(dataString));
            boolean isSuccess;
            if (message.isPublic()) {
              // The message reaches the listener only if cometNode accepts its id; public and
              // private ids go through separate setters.
              isSuccess = cometNode.setPreMaxPublicMsgId(message.getMessageId());
            } else {
              isSuccess = cometNode.setPreMaxPrivateMsgId(message.getMessageId());
            }
            if (isSuccess) {
              pushListener.onReceiveOnlineMessage(message);
            }
          } else if (line.startsWith("-")) {
            // This call always throws, so an error line ends the loop and the finally block closes
            // the socket.
            parseHeartbeatException(line);
          }
        }
      }catch (Exception e) {
        // Also catches a bad JSON payload, which ends reading as well.
        pushListener.onError(new MLException(e));
      } finally {
        try {
          socket.close();
        } catch (IOException e) {
          pushListener.onError(new MLException(e));
        }
      }
    }
  }
}
