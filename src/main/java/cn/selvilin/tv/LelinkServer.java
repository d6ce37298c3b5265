package cn.selvilin.tv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.json.JSONObject;

/** Listener: Type2 control, reverse event, video and audio streams. */
final class LelinkServer implements AutoCloseable {
  interface Host {
    boolean claim(Session session);
    boolean awaitApproval(Session session) throws InterruptedException;
    void prepare(Session session, int type) throws Exception;
    void configuration(Session session);
    void video(Session session, byte[] nal, boolean idr, long timestampMilliseconds);
    void audio(Session session, byte[] data, long timestampMilliseconds);
    void ended(Session session, String reason);
    void event(String value);
  }

  /** One overlapping source/session/listener/media admission generation. */
  static final class Session {
    final byte[] identity;
    final String transport;
    final String peer;
    final LelinkMedia.Clock clock = new LelinkMedia.Clock();
    final Object eventLock = new Object();
    final Set<AutoCloseable> resources = ConcurrentHashMap.newKeySet();
    final Set<Integer> kinds = new HashSet<>();
    ScheduledFuture<?> resumeTask;
    volatile boolean closed;
    volatile boolean approved;
    volatile long lastVideoPacketNanos;
    boolean resumeScheduled;

    Session(byte[] identity, String transport, String peer) {
      this.identity = identity.clone(); this.transport = transport; this.peer = peer;
    }

    boolean matches(byte[] candidateIdentity, String candidateTransport, String candidatePeer) {
      return !closed && transport.equals(candidateTransport) && peer.equals(candidatePeer)
          && MessageDigest.isEqual(identity, candidateIdentity);
    }

    String bindingDiagnostic(byte[] candidateIdentity, String candidateTransport, String candidatePeer) {
      return "session_binding_mismatch peer_match=" + peer.equals(candidatePeer)
          + " transport_match=" + transport.equals(candidateTransport)
          + " identity_match=" + MessageDigest.isEqual(identity, candidateIdentity)
          + " owner_closed=" + closed;
    }

    void close() {
      synchronized (eventLock) { closed = true; ScheduledFuture<?> task = resumeTask; if (task != null) task.cancel(false); }
      for (AutoCloseable resource : resources) try { resource.close(); } catch (Exception ignored) {}
      resources.clear();
      synchronized (this) { notifyAll(); }
    }
  }

  final Host host;
  final boolean resumeOnce;
  final InetAddress bind;
  final String allowPeer;
  final String uid;
  final String name;
  final Ed25519PrivateKeyParameters identity = new Ed25519PrivateKeyParameters(new SecureRandom());
  final ServerSocket server = new ServerSocket();
  final Semaphore slots = new Semaphore(8);
  final Set<Connection> connections = ConcurrentHashMap.newKeySet();
  final Map<String, Connection> reverses = new HashMap<>();
  final AtomicLong connectionIds = new AtomicLong();
  /** Single daemon thread for the resume and capture timers. */
  final ScheduledExecutorService resumeTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "lelink-resume-once"); thread.setDaemon(true); return thread;
  });
  final boolean testDiagnostics;
  final File captureDirectory;
  final int resumeDelayMs;
  /** Per-process redaction key; diagnostics can correlate without exposing IDs. */
  final byte[] diagnosticSalt = new byte[16];
  Session active;
  volatile boolean closed;

  LelinkServer(Host host, InetAddress bind, String allowPeer, String uid, String name, int port) throws IOException {
    this(host, bind, allowPeer, uid, name, port, false);
  }

  LelinkServer(Host host, InetAddress bind, String allowPeer, String uid, String name, int port,
      boolean resumeOnce) throws IOException {
    this(host, bind, allowPeer, uid, name, port, resumeOnce, false);
  }

  LelinkServer(Host host, InetAddress bind, String allowPeer, String uid, String name, int port,
      boolean resumeOnce, boolean testDiagnostics) throws IOException {
    this(host, bind, allowPeer, uid, name, port, resumeOnce, testDiagnostics, null);
  }

  LelinkServer(Host host, InetAddress bind, String allowPeer, String uid, String name, int port,
      boolean resumeOnce, boolean testDiagnostics, File captureDirectory) throws IOException {
    this(host, bind, allowPeer, uid, name, port, resumeOnce, testDiagnostics, captureDirectory, 1000);
  }

  LelinkServer(Host host, InetAddress bind, String allowPeer, String uid, String name, int port,
      boolean resumeOnce, boolean testDiagnostics, File captureDirectory, int resumeDelayMs) throws IOException {
    this.resumeDelayMs = testResumeDelay(testDiagnostics, resumeDelayMs);
    this.captureDirectory = testDiagnostics ? captureDirectory : null;
    this.testDiagnostics = testDiagnostics;
    new SecureRandom().nextBytes(diagnosticSalt);
    this.host = host; this.resumeOnce = resumeOnce; this.bind = bind;
    this.allowPeer = allowPeer; this.uid = uid; this.name = name;
    server.setReuseAddress(true); server.bind(new InetSocketAddress(bind, port), 8);
  }

  /** Without test diagnostics the delay is always 1 s; otherwise it is clamped to 1–8 s. */
  static int testResumeDelay(boolean debug, int requestedMilliseconds) {
    return debug ? Math.max(1_000, Math.min(8_000, requestedMilliseconds)) : 1_000;
  }
  int port() { return server.getLocalPort(); }
  void start() {
    Thread thread = new Thread(() -> {
      while (!closed) try {
        Socket socket = server.accept();
        if (!LelinkPeerPolicy.allowed(bind, allowPeer, socket.getInetAddress(),
            LelinkDiscovery::currentLanAddress) || !slots.tryAcquire()) {
          socket.close();
          continue;
        }
        Connection connection;
        try { connection = new Connection(socket); }
        catch (IOException failure) { try { socket.close(); } finally { slots.release(); }
          host.event("connection_socket_setup_failed"); continue; }
        connections.add(connection);
        new Thread(() -> { try { connection.run(); } finally { connections.remove(connection); slots.release(); } },
            "lelink-control").start();
      } catch (IOException failure) { if (!closed) host.event("accept_failed"); }
    }, "lelink-accept");
    thread.setDaemon(true); thread.start();
  }

  /** Short per-process tag that makes duplicate generations comparable without exposing CUID. */
  String sessionTag(String value) {
    if (value.isEmpty()) return "absent";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(diagnosticSalt);
      byte[] bytes = digest.digest(LelinkCrypto.utf(value));
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 8; i++) hex.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
      return hex.toString();
    } catch (GeneralSecurityException failure) { throw new IllegalStateException(failure); }
  }

  /** Metadata-only route competition evidence. */
  synchronized void diagnoseRoute(Connection connection, String route, LelinkWire.Message message) {
    if (!testDiagnostics) return;
    String request = message.header("LeLink-Session-ID");
    host.event("binding_route connection=" + connection.diagnosticId + " route=" + route
        + " transport_tag=" + sessionTag(connection.session) + " request_tag=" + sessionTag(request)
        + " request_matches_transport=" + request.equals(connection.session)
        + " active=" + (active != null && !active.closed)
        + " owner_transport_tag=" + (active == null ? "absent" : sessionTag(active.transport)));
  }

  /** Owns `media_owner_busy`; callers receive only an isolated generation. */
  Session acquire(Connection setup) throws IOException {
    Session session;
    synchronized (this) {
      if (closed) throw new LelinkFailure("server_closed");
      if (setup.session.isEmpty()) throw new LelinkFailure("transport_session_missing");
      if (active != null && !active.closed) {
        if (setup.owner == active && active.matches(setup.client, setup.session, setup.peer)) return active;
        if (testDiagnostics) host.event(active.bindingDiagnostic(setup.client, setup.session, setup.peer));
        throw new LelinkFailure("media_owner_busy");
      }
      session = new Session(setup.client, setup.session, setup.peer);
      active = session; setup.owner = session; session.resources.add(setup);
    }
    if (!host.claim(session)) { end(session, "claim_denied"); throw new LelinkFailure("receiver_busy"); }
    if (session.closed) throw new LelinkFailure("session_closed");
    return session;
  }

  /** Single teardown owner: clears ownership before sockets/workers can restart service. */
  void end(Session session, String reason) {
    if (session == null) return;
    boolean owner;
    synchronized (session.eventLock) {
      synchronized (this) {
        owner = active == session;
        if (session.closed && !owner) return;
        session.closed = true;
        if (owner) active = null;
        reverses.values().removeIf(connection -> connection.owner == session);
      }
      ScheduledFuture<?> task = session.resumeTask; if (task != null) task.cancel(false);
    }
    session.close();
    if (owner) host.ended(session, reason);
  }

  @Override public void close() {
    closed = true; resumeTimer.shutdownNow();
    try { server.close(); } catch (IOException ignored) {}
    for (Connection connection : connections) connection.close();
    Session session; synchronized (this) { session = active; } end(session, "shutdown");
  }

  /** `/lelink-player-info` response with this receiver's identity and name. */
  Map<String, Object> player() {
    return LelinkPlist.map(
        "device-id", uid, "name", name,
        "htv", 1,
        "atv", 0, "etv", 1, "vv", 2, "mst", 2, "ast", 0,
        "hmd", "Independent Android TV", "hstv", "0.1",
        "playlist_support", false,
        "displays", Arrays.asList(LelinkPlist.map(
            "rotation", false, "refresh-rate", 30, "width", 1920, "height", 1080)));
  }

  static String bounded(String value, int maximum, boolean allowBlank) throws IOException {
    if ((!allowBlank && value.isEmpty()) || LelinkCrypto.utf(value).length > maximum
        || value.indexOf(0) >= 0) throw new LelinkFailure("string_bound");
    return value;
  }

  /** Manifest 4 accepts handler 2 with payload version 7, or version 1 when nested. */
  static int manifest4Version(Object descriptorVersion, Object payloadVersion, boolean nested)
      throws LelinkFailure {
    if (!(descriptorVersion instanceof Integer) && !(descriptorVersion instanceof Long)
        || ((Number) descriptorVersion).longValue() != 2)
      throw new LelinkFailure("manifest4_handler");
    if (!(payloadVersion instanceof Integer) && !(payloadVersion instanceof Long))
      throw new LelinkFailure("manifest4_version");
    long version = ((Number) payloadVersion).longValue();
    if (version != 7 && !(nested && version == 1)) throw new LelinkFailure("manifest4_version");
    return (int) version;
  }

  /** Metadata-only discriminator for a received manifest-4 field class. */
  static String manifestEnum(Object value) {
    if (value == null || value == JSONObject.NULL) return "missing";
    if (!(value instanceof Integer) && !(value instanceof Long)) return "non_integer";
    long number = ((Number) value).longValue();
    return number < 0 || number > 65535L ? "out_of_range" : Long.toString(number);
  }

  static void jsonShape(String json) throws IOException {
    boolean string = false; boolean escaped = false; int tokens = 0; int depth = 0;
    for (int i = 0; i < json.length(); i++) {
      char value = json.charAt(i);
      if (string) {
        if (escaped) { escaped = false; continue; }
        if (value == '\\') { escaped = true; continue; }
        if (value == '"') string = false;
        continue;
      }
      if (value == '"') { string = true; tokens++; }
      else if (value == '{' || value == '[') { depth++; tokens++; if (depth > 24) throw new LelinkFailure("json_depth"); }
      else if (value == '}' || value == ']') depth--;
      if (tokens > 2_048) throw new LelinkFailure("json_tokens");
    }
  }

  static JSONObject[] parseBusiness(LelinkWire.Message message) throws Exception {
    String mime = message.header("Content-Type").split(";", 2)[0].trim();
    if (!Arrays.asList("application/plist+xml", "application/x-apple-plist+xml",
        "application/x-apple-binary-plist").contains(mime)) throw new LelinkFailure("business_mime");
    Map<String, Object> root = dict(LelinkPlist.parse(message.body));
    Object payload = root.get("data");
    if (!(payload instanceof String) || integer(root.get("length")) != LelinkCrypto.utf((String) payload).length)
      throw new LelinkFailure("business_length");
    String text = (String) payload; String separator = "]]]]]LL[[[[[";
    int seam = text.indexOf(separator);
    if (!text.startsWith("L[[[[[") || !text.endsWith("]]]]]L") || seam < 6
        || text.indexOf(separator, seam + separator.length()) >= 0)
      throw new LelinkFailure("business_envelope");
    jsonShape(text); JSONObject descriptor = new JSONObject(text.substring(6, seam));
    JSONObject contract = new JSONObject(text.substring(seam + separator.length(), text.length() - 6));
    if (descriptor.getInt("ver") != 1 || !(descriptor.get("manifestType") instanceof Number)
        || integer(descriptor.get("manifestType")) < 0
        || integer(descriptor.get("manifestType")) > 65535L
        || integer(descriptor.get("handler")) != 1 && integer(descriptor.get("handler")) != 2)
      throw new LelinkFailure("business_descriptor");
    if (!(descriptor.get("id") instanceof String) || !(descriptor.get("sessionID") instanceof String))
      throw new LelinkFailure("business_string_type");
    bounded(descriptor.getString("id"), 256, false); bounded(descriptor.getString("sessionID"), 256, true);
    if (!descriptor.has("uid") && !descriptor.has("cuid")) throw new LelinkFailure("business_identity");
    return new JSONObject[] {descriptor, contract};
  }

  byte[] setup(LelinkWire.Message message, Session owner) throws Exception {
    Map<String, Object> root = dict(LelinkPlist.parse(message.body));
    Object streamsValue = root.get("streams");
    if (!(streamsValue instanceof List)) throw new LelinkFailure("setup_streams");
    List<?> streams = (List<?>) streamsValue;
    if (streams.isEmpty() || streams.size() > 3) throw new LelinkFailure("setup_streams");
    List<Integer> kinds = new ArrayList<>();
    for (Object object : streams) {
      Map<String, Object> stream = dict(object);
      // Empty stream dictionaries are skipped.
      if (stream.isEmpty()) continue;
      int type = (int) integer(stream.get("type"));
      if (type != 96 && type != 97
          || kinds.contains(type) || integer(stream.getOrDefault("encrypt-mode", 0)) != 0)
        throw new LelinkFailure("setup_type");
      kinds.add(type);
    }
    if (kinds.isEmpty() || integer(root.getOrDefault("encrypt-mode", 0)) != 0) throw new LelinkFailure("setup_crypto");
    if (kinds.contains(97) && integer(root.getOrDefault("mst", 2)) != 2
        || kinds.contains(96) && integer(root.getOrDefault("ast", 0)) != 0)
      throw new LelinkFailure("setup_transport");
    // `stream-time` is required only when a video stream is requested.
    String streamTime = kinds.contains(97)
        ? bounded((String) root.get("stream-time"), 128, false) : "";
    String agent = message.header("User-Agent");
    if (agent.isEmpty()) agent = "HappyCast5,0/500.0";

    List<Object> responses = new ArrayList<>();
    synchronized (owner) { for (int kind : kinds) if (owner.kinds.contains(kind)) throw new LelinkFailure("duplicate_media"); owner.kinds.addAll(kinds); }
    for (int kind : kinds) {
      if (owner.closed) throw new LelinkFailure("session_closed");
      host.prepare(owner, kind);
      MediaListener listener = new MediaListener(owner, kind, agent, streamTime,
          root.get("uuid"), message.header("LeLink-Session-ID"));
      owner.resources.add(listener);
      responses.add(LelinkPlist.map("type", kind, "data-port", listener.listener.getLocalPort(),
          kind == 97 ? "udp-port" : "control-port", 0));
      if (owner.closed) { listener.close(); throw new LelinkFailure("session_closed"); }
      listener.start();
    }
    return LelinkPlist.encode(LelinkPlist.map("streams", responses, "timing-port", 0));
  }

  static Map<String, Object> dict(Object value) throws IOException {
    if (!(value instanceof Map)) throw new LelinkFailure("plist_dictionary");
    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value; return map;
  }
  static long integer(Object value) throws IOException {
    if (!(value instanceof Long) && !(value instanceof Integer)) throw new LelinkFailure("integer_required");
    return ((Number) value).longValue();
  }

  /** The only open reverse connection of the allowed peer, or null when there is none or several. */
  synchronized Connection testUniquePeerReverse(Session session) {
    if (!testDiagnostics || !resumeOnce || allowPeer == null || !allowPeer.equals(session.peer)) return null;
    Connection unique = null;
    for (Connection candidate : reverses.values()) {
      if (candidate.reverse && !candidate.socket.isClosed() && candidate.peer.equals(session.peer)) {
        if (unique != null) return null;
        unique = candidate;
      }
    }
    return unique;
  }

  /** Schedules a single manifest-26 resume request on the reverse connection of this session. */
  void scheduleResume(Session session, Object uri, String businessSession) {
    if (!resumeOnce) return;
    synchronized (session.eventLock) {
      if (session.closed || session.resumeScheduled) return;
      session.resumeScheduled = true;
      if (!(uri instanceof String) || ((String) uri).isEmpty() || LelinkCrypto.utf((String) uri).length > 1024) {
        host.event("resume26_skipped_setup_uri"); return;
      }
      if (businessSession.isEmpty() || LelinkCrypto.utf(businessSession).length > 256) {
        host.event("resume26_skipped_setup_session"); return;
      }
      Connection target;
      synchronized (this) {
        target = testUniquePeerReverse(session);
        if (active != session || target == null) { host.event("resume26_skipped_reverse_binding"); return; }
      }
      host.event("resume26_association_test_unique_peer_reverse");
      session.resumeTask = resumeTimer.schedule(() -> {
        synchronized (session.eventLock) {
          synchronized (this) {
            if (session.closed || active != session || testUniquePeerReverse(session) != target) {
              host.event("resume26_cancelled_owner"); return;
            }
          }
          try {
            JSONObject descriptor = new JSONObject();
            descriptor.put("manifestType", 26).put("ver", 1).put("handler", 2).put("subscribe", 0)
                .put("id", UUID.randomUUID().toString()).put("uid", uid).put("sessionID", businessSession);
            JSONObject payload = new JSONObject();
            payload.put("manifestVer", 26).put("uri", uri).put("actionType", 0).put("action", 1);
            String data = "L[[[[[" + descriptor + "]]]]]LL[[[[[" + payload + "]]]]]L";
            byte[] body = LelinkPlist.encode(LelinkPlist.map("length", LelinkCrypto.utf(data).length, "data", data));
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/x-apple-plist+xml");
            headers.put("X-LeLink-Session-ID", target.session);
            target.send("POST /lelink-streaming HTTP/1.1", headers, body);
            host.event("resume26_experiment_sent_once");
          } catch (Exception failure) {
            host.event("resume26_send_failed");
          }
        }
      }, resumeDelayMs, TimeUnit.MILLISECONDS);
      host.event("resume26_experiment_scheduled delay_ms=" + resumeDelayMs);
    }
  }

  final class MediaListener implements AutoCloseable {
    final Session session;
    final int type;
    final LelinkMedia parser;
    final ServerSocket listener = new ServerSocket();
    final LelinkMediaAcceptor admission;
    LelinkUdpAudio udp;
    final AtomicInteger audioTransport = new AtomicInteger();
    final Object uri; final String businessSession; Socket accepted;
    LelinkCapture capture;
    ScheduledFuture<?> captureExpiry; boolean captureAttempted;
    long diagnosticFrames; long diagnosticAt; boolean sampleClosed;

    MediaListener(Session owner, int mediaType, String userAgent, String streamTime,
        Object resumeUri, String resumeSession) throws Exception {
      uri = resumeUri; businessSession = resumeSession; session = owner; type = mediaType;
      parser = mediaType == 97 ? new LelinkMedia(userAgent, streamTime) : null;
      listener.setReuseAddress(true); listener.bind(new InetSocketAddress(bind, 0), 1);
      listener.setSoTimeout(15_000); admission = new LelinkMediaAcceptor(listener);
      if (mediaType == 96) try {
        udp = new LelinkUdpAudio(bind, listener.getLocalPort());
      } catch (Exception failure) { admission.close(); throw failure; }
    }

    /** Bounded capture recorder owned by this media stream. */
    synchronized void sample(LelinkMedia.Frame frame) {
      if (!sampleClosed && captureDirectory != null) {
        if (!captureAttempted) { captureAttempted = true;
          capture = LelinkCapture.create(testDiagnostics, true, captureDirectory, host::event);
          if (capture != null) captureExpiry = resumeTimer.schedule(capture::close,
              15, TimeUnit.SECONDS); }
        if (capture != null) capture.append(frame.bytes, frame.idr); return;
      }
    }

    synchronized void closeSample() {
      sampleClosed = true; ScheduledFuture<?> expiry = captureExpiry;
      if (expiry != null) expiry.cancel(false);
      LelinkCapture recorder = capture; if (recorder != null) recorder.close();
    }

    @Override public void close() {
      closeSample();
      LelinkUdpAudio nativeAudio = udp; if (nativeAudio != null) nativeAudio.close();
      admission.close(); try { listener.close(); } catch (Exception ignored) {}
      try { if (accepted != null) accepted.close(); } catch (Exception ignored) {}
    }

    void start() {
      Consumer<String> sink = testDiagnostics ? host::event : phase -> {};
      LelinkUdpAudio nativeAudio = udp;
      if (nativeAudio != null) nativeAudio.start(session.peer,
          () -> session.approved && !session.closed && session.lastVideoPacketNanos != 0
              && System.nanoTime() - session.lastVideoPacketNanos < 15_000_000_000L,
          () -> session.closed, () -> audioTransport.compareAndSet(0, 2) || audioTransport.get() == 2,
          (pcm, rtp) -> { if (!session.closed) host.audio(session, pcm, session.clock.audioMillis(rtp)); },
          host::event);
      new Thread(() -> {
        try {
          accepted = type == 96
              ? admission.awaitOptionalOwner(session.peer, () -> session.closed, 15_000L,
                  () -> session.approved && !session.closed && session.lastVideoPacketNanos != 0
                      && System.nanoTime() - session.lastVideoPacketNanos < 15_000_000_000L, sink)
              : admission.awaitOwner(session.peer, () -> session.closed, 15_000L, host::event);
          if (type == 96 && !audioTransport.compareAndSet(0, 1)) {
            accepted.close(); return;
          }
          if (testDiagnostics) host.event("media_accept_metadata type=" + type + " accepted=true");
          accepted.setSoTimeout(15_000); InputStream input = accepted.getInputStream();
          int diagnosticAudioFirst = 0, diagnosticHeartbeat = 0;
          while (!session.closed) {
            byte[] header = type == 96
                ? LelinkMediaReads.audioHeader(input, () -> session.closed, sink)
                : LelinkCrypto.exact(input, type == 97 ? 128 : 12);
            int length = LelinkCrypto.le(header, type == 97 ? 0 : 8);
            if (length < 0 || length > (type == 97 ? 3 * 1024 * 1024 : 8 * 1024))
              throw new LelinkFailure("media_length");
            if (type == 96 && testDiagnostics && diagnosticAudioFirst == 0) {
              host.event("audio_first_header byte0=" + (header[0] & 0xff) + " byte1=" + (header[1] & 0xff)
                  + " declared_length=" + length);
              diagnosticAudioFirst = 1;
            }
            byte[] body = type == 96
                ? LelinkMediaReads.audioExact(input, length, "body", sink) : LelinkCrypto.exact(input, length);
            if (type == 97) {
              int kind = header[4] & 0xff;
              if (kind == 1) {
                byte[] previous = parser.config;
                byte[] replacement = parser.config(body);
                // A changed in-band configuration is reported to the host as a format change.
                if (previous != null && !Arrays.equals(previous, replacement)) host.configuration(session);
                host.event("video_config");
                if (testDiagnostics) {
                  byte[] digest = MessageDigest.getInstance("SHA-256").digest(replacement);
                  StringBuilder label = new StringBuilder();
                  for (int i = 0; i < 8; i++)
                    label.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
                  host.event("video_config_metadata changed=" + (previous != null
                      && !Arrays.equals(previous, replacement)) + " first=" + (previous == null)
                      + " bytes=" + replacement.length + " hash=" + label);
                }
              } else if (kind == 0) {
                LelinkMedia.Frame frame = parser.video(body); sample(frame);
                // Bounded frame diagnostics: counts and booleans only.
                long diagnosticNow = System.nanoTime() / 1_000_000;
                if (testDiagnostics && (++diagnosticFrames <= 6 || frame.idr
                    || diagnosticNow - diagnosticAt >= 1_000)) {
                  diagnosticAt = diagnosticNow;
                  host.event("video_nal_metadata frame=" + diagnosticFrames
                      + " mask=" + frame.nalMask + " count=" + frame.nalCount
                      + " idr=" + frame.idr + " vcl=" + frame.vcl
                      + " bytes=" + frame.bytes.length);
                }
                // Resume is scheduled by the first VCL frame.
                if (frame.vcl) scheduleResume(session, uri, businessSession);
                host.video(session, frame.bytes, frame.idr, session.clock.video(LelinkMedia.timestamp(header)));
              } else if (LelinkMediaReads.videoHeartbeat(header, true)) {
                if (diagnosticHeartbeat == 0) host.event("video_heartbeat_kind5");
                diagnosticHeartbeat = 1;
              } else if (kind != 2) {
                if (testDiagnostics) host.event("video_kind_rejected kind=" + kind);
                throw new LelinkFailure("video_kind");
              }
              // A valid media packet is the liveness signal.
              session.lastVideoPacketNanos = System.nanoTime();
            } else {
              if ((header[0] & 0xff) != 0x80 || (header[1] & 0xff) != 96)
                throw new LelinkFailure("audio_header");
              if (length > 0) host.audio(session, body, session.clock.audio(
                  Integer.toUnsignedLong(LelinkMedia.be32(header, 4))));
            }
          }
        } catch (Exception failure) {
          // A failure after the session has ended is not reported.
          if (!session.closed) {
            if (testDiagnostics && accepted == null) host.event("media_read phase=accept type="
                + type + " reason=" + LelinkFirstInput.reason(failure));
            if (testDiagnostics) host.event("media_failure_metadata type=" + type
                + " reason=" + LelinkFirstInput.reason(failure));
            host.event("media_failed_" + (failure instanceof LelinkFailure
                ? ((LelinkFailure) failure).code : "transport_failure")); end(session, "media_closed");
          }
        } finally {
          // A live UDP audio transport keeps running; only the TCP admission is closed.
          if (type == 96 && audioTransport.get() == 2 && !session.closed)
            admission.close(); else close();
        }
      }, "lelink-media-" + type).start();
    }
  }

  final class Connection implements AutoCloseable {
    final Socket socket;
    final String peer;
    final long diagnosticId = connectionIds.incrementAndGet();
    final LelinkFirstInput firstInput;
    boolean firstMessage = true;
    int plainRouteCount, unsupportedRouteCount;
    String closeReason = "local_close";
    final OutputStream output;
    InputStream input;
    LelinkCrypto.Direction tx;
    byte[] nonce, client, clientNonce, clientEphemeral, shared;
    boolean reverse, plainConnectAcknowledged;
    int acknowledgements, stage;
    String session = "";
    X25519PrivateKeyParameters ephemeral;
    Session owner;
    // Control keys installed once the final verify reply has been sent.
    byte[][] pendingUpgrade;

    Connection(Socket socket) throws IOException {
      this.socket = socket; peer = socket.getInetAddress().getHostAddress();
      socket.setSoTimeout(90_000);
      // With test diagnostics the input is wrapped to record the first request class.
      firstInput = testDiagnostics ? new LelinkFirstInput(socket.getInputStream(), this::diagnostic) : null;
      input = firstInput != null ? firstInput : socket.getInputStream();
      diagnostic("accept");
      output = socket.getOutputStream();
    }
    void diagnostic(String value) {
      if (testDiagnostics) host.event("tcp_first connection=" + diagnosticId + " " + value);
    }
    String reverseKey() { return peer + '\u0000' + session; }
    @Override public void close() { try { socket.close(); } catch (IOException ignored) {} }

    synchronized void send(String start, Map<String, String> headers, byte[] body) throws IOException {
      byte[] encoded = LelinkWire.encode(start, headers, body);
      if (tx != null) encoded = tx.seal(encoded); output.write(encoded); output.flush();
      if (start.startsWith("HTTP/") || start.startsWith("RTSP/"))
        diagnostic("response code=" + start.split(" ")[1]);
    }

    byte[] handshake(LelinkWire.Message request, String route) throws Exception {
      Map<Integer, byte[]> tlv = LelinkCrypto.tlv(request.body);
      if (!Arrays.equals(tlv.get(1), new byte[] {1})) throw new LelinkFailure("handshake_type");
      if (stage == 0 && route.equals("/lelink-setup") && Arrays.equals(tlv.get(2), new byte[] {1})) {
        // Fixed TLV suite and a 64-byte client key plus nonce.
        if (!Arrays.equals(tlv.get(0), new byte[] {0, 1, 0, 1}) || tlv.get(3) == null || tlv.get(3).length != 64)
          throw new LelinkFailure("setup_shape");
        session = bounded(request.header("LeLink-Session-ID"), 256, false);
        client = Arrays.copyOf(tlv.get(3), 32); clientNonce = Arrays.copyOfRange(tlv.get(3), 32, 64);
        nonce = new byte[32]; new SecureRandom().nextBytes(nonce);
        byte[] response = LelinkCrypto.tlv(2, 3, LelinkCrypto.cat(
            identity.generatePublicKey().getEncoded(), nonce));
        stage = 2; return response;
      }
      if (stage == 2 && route.equals("/lelink-verify") && Arrays.equals(tlv.get(2), new byte[] {3})) {
        byte[] proof = tlv.get(4);
        if (proof == null || proof.length != 64 || !MessageDigest.isEqual(client, Arrays.copyOfRange(proof, 32, 64)))
          throw new LelinkFailure("verify_identity");
        clientEphemeral = Arrays.copyOf(proof, 32);
        ephemeral = new X25519PrivateKeyParameters(new SecureRandom());
        shared = new byte[32]; ephemeral.generateSecret(new X25519PublicKeyParameters(clientEphemeral, 0), shared, 0);
        byte[] ours = ephemeral.generatePublicKey().getEncoded();
        byte[] signature = LelinkCrypto.signatureCipher(true, shared,
            LelinkCrypto.sign(identity, LelinkCrypto.cat(ours, clientEphemeral)), true);
        byte[] response = LelinkCrypto.tlv(4, 4, LelinkCrypto.cat(ours, signature));
        stage = 4; return response;
      }
      if (stage == 4 && route.equals("/lelink-verify") && Arrays.equals(tlv.get(2), new byte[] {5})) {
        byte[] signatureBlock = tlv.get(5);
        if (signatureBlock == null) throw new LelinkFailure("signature_missing");
        LelinkCrypto.verify(client, LelinkCrypto.cat(clientEphemeral, ephemeral.generatePublicKey().getEncoded()),
            LelinkCrypto.signatureCipher(false, shared, signatureBlock, false));
        byte[] response = LelinkCrypto.tlv(6, 5, nonce);
        pendingUpgrade = LelinkCrypto.controlKeys(shared, clientNonce, nonce);
        stage = 6; return response;
      }
      throw new LelinkFailure("handshake_order");
    }

    void run() {
      try {
        while (!closed && !socket.isClosed()) {
          LelinkWire.Message request = LelinkWire.read(input);
          if (request == null) { closeReason = "peer_eof"; return; }
          if (firstMessage) {
            firstMessage = false;
            diagnostic("first_message " + LelinkFirstInput.request(request.start));
          }
          if (request.start.startsWith("HTTP/") || request.start.startsWith("RTSP/")) {
            // On a reverse connection only bounded HTTP/1.x 200/204 ACKs are
            // valid, and they are never turned into replies.
            if (!reverse || ++acknowledgements > 64 || request.body.length > 4096
                || !request.start.matches("HTTP/1\\.[01] (200|204) .*"))
              throw new LelinkFailure("reverse_ack");
            continue;
          }
          String[] parts = request.start.split(" ");
          String method = parts[0], route = parts[1].split("\\?", 2)[0], version = parts[2];
          if (plainConnectAcknowledged && plainRouteCount++ < 8)
            diagnostic("after_plain_connect " + LelinkFirstInput.request(request.start));
          Map<String, String> responseHeaders = new LinkedHashMap<>();
          responseHeaders.put("Connection", "keep-alive");
          if (!request.header("CSeq").isEmpty()) responseHeaders.put("CSeq", request.header("CSeq"));
          if (!request.header("X-LeLink-Session-ID").isEmpty())
            responseHeaders.put("X-LeLink-Session-ID", request.header("X-LeLink-Session-ID"));
          int status = 200; byte[] body = new byte[0]; byte[][] upgrade = null;
          // Manifest-4 reply queued to the paired reverse channel.
          byte[] manifest4Reply = null; Connection manifestTarget = null;

          if (reverse) status = 501;
          else if (route.equals("/lelink-player-info") && (method.equals("GET") || method.equals("POST"))) {
            body = LelinkPlist.encode(player()); responseHeaders.put("Content-Type", "application/plist+xml");
          } else if (tx == null && method.equals("POST") && (route.equals("/lelink-setup") || route.equals("/lelink-verify"))) {
            body = handshake(request, route); upgrade = pendingUpgrade; pendingUpgrade = null;
            responseHeaders.put("Content-Type", "application/octet-stream");
          } else if (tx != null && route.equals("/passth-reverse")) {
            if (!method.equals("POST") || !request.header("Connection").equalsIgnoreCase("Upgrade")
                || !request.header("LeLink-Purpose").equalsIgnoreCase("event")
                || !request.header("Purpose").isEmpty() || request.body.length != 0)
              throw new LelinkFailure("reverse_upgrade");
            diagnoseRoute(this, "reverse", request);
            synchronized (LelinkServer.this) {
              if (reverses.containsKey(reverseKey())) throw new LelinkFailure("reverse_duplicate");
              reverses.put(reverseKey(), this); reverse = true;
            }
            status = 101; responseHeaders.clear();
            responseHeaders.put("Connection", "Upgrade"); responseHeaders.put("Upgrade", "PTTH/1.0");
          } else if (tx == null && stage == 0 && route.equals("/lelink-connect") && method.equals("POST")) {
            // An unauthenticated connect is acknowledged once but grants no media authority.
            if (plainConnectAcknowledged) throw new LelinkFailure("plain_connect_duplicate");
            LelinkPlainConnect.validate(request); plainConnectAcknowledged = true;
            host.event("plain_connect_ack_no_media_authority");
          } else if (tx != null && route.equals("/lelink-connect") && method.equals("POST")) {
            diagnoseRoute(this, "connect", request);
            body = LelinkPlist.encode(LelinkPlist.map("feature", 0, "h265VideoFormats", ""));
            responseHeaders.put("Content-Type", "application/plist+xml");
          } else if (tx != null && route.equals("/lelink-streaming") && method.equals("POST")) {
            diagnoseRoute(this, "streaming", request);
            synchronized (LelinkServer.this) { manifestTarget = reverses.get(reverseKey()); }
            if (manifestTarget == null || manifestTarget.socket.isClosed() || !manifestTarget.reverse)
              throw new LelinkFailure("reverse_unbound");
            JSONObject[] business = parseBusiness(request);
            JSONObject descriptor = business[0], contract = business[1];
            int handler = descriptor.getInt("manifestType");
            host.event("business_type_" + handler);
            if (handler == 4) {
              if (testDiagnostics) host.event("manifest4_contract handler="
                  + manifestEnum(descriptor.opt("handler")) + " payload_version="
                  + manifestEnum(contract.opt("manifestVer")));
              int manifestVersion = manifest4Version(descriptor.opt("handler"),
                  contract.opt("manifestVer"), true);
              JSONObject reply = new JSONObject();
              reply.put("ver", 1).put("manifestType", 4).put("handler", 2).put("subscribe", 0)
                  .put("sessionID", descriptor.getString("sessionID"))
                  .put("id", descriptor.getString("id")).put("uid", uid);
              // Version 1 replies also carry manifestVer in the descriptor.
              if (manifestVersion == 1) reply.put("manifestVer", 1);
              JSONObject payload = new JSONObject();
              payload.put("manifestVer", manifestVersion)
                  .put("model", "Independent Android TV").put("mf", "Independent")
                  .put("appID", "cn.selvilin.tv").put("sm", "4," + manifestVersion + ";");
              String data = "L[[[[[" + reply + "]]]]]LL[[[[[" + payload + "]]]]]L";
              manifest4Reply = LelinkPlist.encode(LelinkPlist.map("length", LelinkCrypto.utf(data).length, "data", data));
            } else {
              host.event("business_unsupported_" + handler);
            }
          } else if (tx != null && method.equals("SETUP")) {
            diagnoseRoute(this, "setup", request);
            owner = acquire(this); owner.resources.add(this);
            if (!host.awaitApproval(owner)) throw new LelinkFailure("authorization_denied");
            body = setup(request, owner);
            responseHeaders.put("Content-Type", "application/plist+xml");
          } else if (tx != null && method.equals("RECORD") && owner != null && !owner.closed) {
            // RECORD from the owner is acknowledged without further action.
          } else if (tx != null && (method.equals("TEARDOWN") || route.equals("/lelink-stop")
              || route.equals("/lelink-disconnect"))) {
            if (owner == null || owner.closed) {
              send(version + " 403 Forbidden", responseHeaders, body);
              host.event("media_stop_rejected_not_owner"); continue;
            }
            send(version + " 200 OK", responseHeaders, body); end(owner, "stop"); return;
          } else status = 501;

          if (testDiagnostics && status == 501 && unsupportedRouteCount++ < 8)
            diagnostic("unsupported_route " + LelinkFirstInput.request(request.start));
          send(version + " " + status + " " + (status == 200 ? "OK" : status == 101 ? "Switching Protocols" : "Not Implemented"), responseHeaders, body);
          if (upgrade != null) {
            tx = new LelinkCrypto.Direction(upgrade[0], upgrade[1]);
            input = new LelinkWire.EncryptedInput(input, new LelinkCrypto.Direction(upgrade[0], upgrade[1]));
            host.event("type1_authenticated");
          }
          if (manifest4Reply != null) {
            // The manifest-4 reply goes out on the paired reverse connection
            // after the response to this request.
            Map<String, String> notify = new LinkedHashMap<>();
            notify.put("Content-Type", "application/x-apple-plist+xml");
            notify.put("X-LeLink-Session-ID", manifestTarget.session);
            manifestTarget.send("POST /lelink-streaming HTTP/1.1", notify, manifest4Reply);
            host.event("manifest4_sent");
          }
          if (request.header("Connection").equalsIgnoreCase("close")) {
            closeReason = "request_close"; return;
          }
        }
      } catch (Exception failure) {
        closeReason = socket.isClosed() ? "local_close" : LelinkFirstInput.reason(failure);
        String reason = failure instanceof LelinkFailure ? ((LelinkFailure) failure).code : "transport_or_crypto_failure";
        host.event("connection_failed_" + reason);
        if (failure instanceof LelinkFailure && !reason.startsWith("frame_")) try {
          send("HTTP/1.1 " + (reason.contains("busy") ? "409 Conflict" : "400 Bad Request"), Collections.singletonMap("Connection", "close"), new byte[0]);
        } catch (Exception ignored) {}
      } finally {
        if (firstInput != null) firstInput.finish();
        diagnostic("closed reason=" + closeReason + " stage=" + stage);
        close();
        synchronized (LelinkServer.this) {
          if (reverses.get(reverseKey()) == this) reverses.remove(reverseKey());
        }
        if (testDiagnostics) host.event("binding_closed connection=" + diagnosticId
            + " had_owner=" + (owner != null) + " reverse=" + reverse);
        if (owner != null) end(owner, "connection_closed");
      }
    }
  }
}
