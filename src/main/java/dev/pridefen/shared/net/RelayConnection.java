/*
 * Keeps a line-delimited JSON session with a relay alive on one daemon thread. run loops over
 * session, which dials, sends hello, answers the challenge by passing a hash of both nonces to
 * Identity.joinServer, sends auth and, on welcome, sets loggedIn and starts a writer thread. The
 * writer drains outbox and sends pings, while the reader hands each message other than a pong to
 * the Listener. When a session ends, run reports OFFLINE and sleeps per the backoff table, unless
 * the connection was stopped or a refusal forbids retrying. stop, send and isOnline run on other
 * threads and share the volatile fields.
 */
package dev.pridefen.shared.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wire-protocol client for the Pridefen relay: line-delimited JSON over a
 * socket, with a hello/challenge/auth/welcome handshake.
 *
 * <p>Reconnects with backoff until stopped or refused for good.</p>
 */
public final class RelayConnection {

  /**
   * Sent as hello.v.
   */
  private static final int PROTOCOL = 2;

  /** {@code hello.client} values — why we're here. */
  public static final String CLIENT_GAME = "game";
  public static final String CLIENT_LAUNCHER = "launcher";

  /** Reads time out after this long without any incoming line. */
  private static final int READ_TIMEOUT_MS = 70_000;

  private static final long PING_INTERVAL_MS = 25_000;
  /**
   * Indexed by the failure count and clamped to the last entry, so after five failures every wait
   * is 60 s.
   */
  private static final long[] BACKOFF_MS = {1000, 2000, 5000, 10000, 30000, 60000};

  public enum State { CONNECTING, ONLINE, OFFLINE }

  /** Everything comes in on the network thread. */
  public interface Listener {
    /** Connection state changes; {@code detail} explains an OFFLINE state. */
    void onState(State state, String detail);

    void onMessage(JsonObject message);
  }

  /** Supplies the identity proof during the handshake. */
  public interface Identity {
    String name();

    /** Proves this identity for the given server id. */
    void joinServer(String serverId) throws Exception;
  }

  private final RelayAddress address;
  private final Identity identity;
  private final Listener listener;
  private final String client;

  /**
   * offer drops messages once 2048 are waiting.
   */
  private final BlockingQueue<String> outbox = new LinkedBlockingQueue<>(2048);

  private volatile boolean stopped;
  private volatile boolean loggedIn;
  private volatile Socket socket;
  private Thread thread;

  public RelayConnection(RelayAddress address, Identity identity, Listener listener) {
    this(address, identity, listener, CLIENT_GAME);
  }

  public RelayConnection(RelayAddress address, Identity identity, Listener listener, String client) {
    this.address = address;
    this.identity = identity;
    this.listener = listener;
    this.client = client;
  }

  public void start() {
    thread = new Thread(this::run, "Pridefen-Relay");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Closing the socket unblocks a pending readLine. The interrupt cuts short a backoff sleep.
   */
  public void stop() {
    stopped = true;
    closeSocket();
    if (thread != null) thread.interrupt();
  }

  /** Fire and forget. Dropped while offline or when the outbox is full. */
  public void send(JsonObject message) {
    // The message is turned into text on the caller's thread, at the moment it is queued.
    if (loggedIn) outbox.offer(message.toString());
  }

  public boolean isOnline() {
    return loggedIn;
  }

  // ---------------------------------------------------------------------------
  // Connection lifecycle
  // ---------------------------------------------------------------------------

  private void run() {
    int failures = 0;
    while (!stopped) {
      listener.onState(State.CONNECTING, "");
      String detail;
      boolean retry = true;
      try {
        session();
        // session() only returns cleanly when stopped.
        failures = 0;
        detail = "Connection lost.";
      } catch (RejectedException e) {
        detail = e.getMessage();
        retry = e.retry;
        // A refusal that still allows a retry waits the longest delay, 60 s.
        failures = BACKOFF_MS.length - 1;
      } catch (IOException | RuntimeException e) {
        detail = "Cannot reach relay " + address + ".";
        // A session that got past the welcome starts the backoff over.
        if (loggedIn) failures = 0;
      } finally {
        // Runs for every outcome, stop included, so nothing queued for a dead session is sent on
        // the next one.
        loggedIn = false;
        closeSocket();
        outbox.clear();
      }

      // After stop, no OFFLINE state is reported.
      if (stopped) return;
      listener.onState(State.OFFLINE, detail);
      if (!retry) return;

      try {
        // With repeated dial failures the waits are 1 s, 2 s, 5 s and so on, because failures is
        // incremented only after each sleep.
        Thread.sleep(BACKOFF_MS[Math.min(failures, BACKOFF_MS.length - 1)]);
      } catch (InterruptedException e) {
        return;
      }
      failures++;
    }
  }

  private void session() throws IOException {
    Socket s = address.dial();
    // The socket is published before stopped is checked, so a stop that runs during the dial is
    // caught either by this check or by closeSocket.
    socket = s;
    if (stopped) throw new IOException("stopped");
    s.setSoTimeout(READ_TIMEOUT_MS);

    BufferedReader in = new BufferedReader(
        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    BufferedWriter out = new BufferedWriter(
        new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));

    JsonObject hello = new JsonObject();
    hello.addProperty("t", "hello");
    hello.addProperty("v", PROTOCOL);
    hello.addProperty("client", client);
    hello.addProperty("name", identity.name());
    writeLine(out, hello.toString());

    JsonObject challenge = read(in);
    // Any reply other than a challenge, such as an error, becomes a refusal whose code decides the
    // retry.
    if (!"challenge".equals(type(challenge))) throw rejected(challenge);

    String clientNonce = randomHex(16);
    // A missing nonce throws a NullPointerException, which run treats as an unreachable relay.
    String nonce = challenge.get("nonce").getAsString();
    try {
      // The id mixes the relay's nonce with a fresh client nonce, so the proof applies only to
      // this handshake.
      identity.joinServer(serverId(nonce, clientNonce));
    } catch (Exception e) {
      // Ignored: the relay decides whether the auth holds.
    }

    JsonObject auth = new JsonObject();
    auth.addProperty("t", "auth");
    auth.addProperty("clientNonce", clientNonce);
    writeLine(out, auth.toString());

    JsonObject welcome = read(in);
    if (!"welcome".equals(type(welcome))) throw rejected(welcome);

    // Drops anything that reached the queue before login, so the welcome comes first.
    outbox.clear();
    loggedIn = true;
    listener.onState(State.ONLINE, "");
    listener.onMessage(welcome);

    // Writing runs on its own thread because this thread blocks in readLine. It ends when the
    // socket closes or on interrupt.
    Thread writer = new Thread(() -> writeLoop(out, s), "Pridefen-Relay-Writer");
    writer.setDaemon(true);
    writer.start();
    try {
      while (!stopped) {
        JsonObject m = read(in);
        if ("pong".equals(type(m))) continue;
        // Only "replaced" errors end the session here. Other errors reach the listener like normal
        // messages.
        if ("error".equals(type(m)) && isFatal(m)) throw rejected(m);
        listener.onMessage(m);
      }
    } finally {
      // The socket itself is closed later, in run's finally block.
      writer.interrupt();
    }
  }

  private void writeLoop(BufferedWriter out, Socket s) {
    long lastPing = System.currentTimeMillis();
    try {
      while (!s.isClosed()) {
        // The one-second poll lets the loop recheck the socket state and the ping timing even when
        // nothing is queued.
        String line = outbox.poll(1, TimeUnit.SECONDS);
        if (line != null) {
          out.write(line);
          out.write('\n');
          // Flush only once the queued burst has been written.
          if (outbox.isEmpty()) out.flush();
        }
        long now = System.currentTimeMillis();
        if (now - lastPing >= PING_INTERVAL_MS) {
          lastPing = now;
          out.write("{\"t\":\"ping\"}\n");
          out.flush();
        }
      }
    } catch (IOException e) {
      // Closing makes the reader's readLine fail, so a write error also ends the session.
      closeSocket();
    } catch (InterruptedException ignored) {
      // stop
    }
  }

  // ---------------------------------------------------------------------------
  // Protocol
  // ---------------------------------------------------------------------------

  /** {@code serverId = hex(sha1("pridefen-relay|" + nonce + "|" + clientNonce))}. */
  public static String serverId(String nonce, String clientNonce) {
    // The result is 40 lowercase hex characters, the SHA-1 of the joined UTF-8 string.
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1")
          .digest((PROTOCOL_NAME + "|" + nonce + "|" + clientNonce).getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static final String PROTOCOL_NAME = "pridefen-relay";

  private static boolean isFatal(JsonObject m) {
    return "replaced".equals(str(m, "code"));
  }

  private static RejectedException rejected(JsonObject m) {
    String code = str(m, "code");
    // "outdated" and "replaced" stop all retries. Any other code, including a missing one (read as
    // ""), allows a retry.
    boolean retry = !code.equals("outdated") && !code.equals("replaced");
    String message = str(m, "message");
    return new RejectedException(message.isEmpty() ? "Relay rejected the connection." : message, retry);
  }

  private static JsonObject read(BufferedReader in) throws IOException {
    String line = in.readLine();
    // End of stream is turned into an IOException. A malformed line makes the parser throw a
    // runtime exception, which run also catches.
    if (line == null) throw new IOException("closed");
    JsonElement e = JsonParser.parseString(line);
    if (!e.isJsonObject()) throw new IOException("bad message");
    return e.getAsJsonObject();
  }

  private static String type(JsonObject o) {
    return str(o, "t");
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    // A missing or non-primitive value becomes "", so callers compare without null checks.
    return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
  }

  private static void writeLine(BufferedWriter out, String line) throws IOException {
    out.write(line);
    out.write('\n');
    out.flush();
  }

  private void closeSocket() {
    Socket s = socket;
    // socket is null until the first dial.
    if (s == null) return;
    try {
      s.close();
    } catch (IOException ignored) {
      // already gone
    }
  }

  private static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    new SecureRandom().nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  /** A refusal that decides whether we retry at all. */
  private static final class RejectedException extends IOException {
    final boolean retry;

    RejectedException(String message, boolean retry) {
      super(message);
      this.retry = retry;
    }
  }
}
