/*
 * Receives encrypted RTP audio on one UDP socket and control packets on another, both bound to the
 * local address of the given TCP connection, and passes decrypted audio units to an Output. start
 * runs one daemon thread per socket; their work, along with flush and close, synchronizes on the
 * receiver, which guards the pending queue, the timeline state and the counters. Datagrams must
 * come from the TCP peer's address, and the data source port is pinned by the first packet that
 * decrypts. Without a shared clock each unit is delivered at once with a target derived from its
 * sample count; with one, units wait in a queue until 20-byte control packets of type 212 let the
 * clock map their timestamps.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Consumer;

/** Encrypted-HAP receiver; UDP peer-learning happens only after RTP authentication. */
final class AirPlayHapAudioReceiver implements AutoCloseable {
  static final int MAX_AAC = 8192;
  /**
   * Largest accepted datagram: 29 + 8192 + 16 = 8237 bytes.
   */
  static final int MAX_WIRE = 29 + MAX_AAC + 16;

  interface Output {
    /** Receives a decrypted audio packet with its target time. */
    void onAudioPacket(byte[] aacEld, long targetTime) throws IOException;
    void onAudioDiscontinuity() throws IOException;
    void onAudioActivity();
    /** Reports that the data receive loop failed. */
    void onAudioFatal();
  }

  /**
   * Longest a queued unit may wait for the shared clock: one second, compared against
   * System.nanoTime differences.
   */
  private static final long MAX_CLOCK_HOLD = 1_000_000_000L;

  /**
   * A queued unit awaiting a shared-clock target; it owns a plaintext copy that close zeroes, and
   * records its arrival for the expiry check in drainPending.
   */
  private static final class Pending {
    final byte[] bytes;
    final long stamp;
    final int port;
    final long arrival;

    Pending(byte[] bytes, long stamp, int port) {
      this.bytes = bytes.clone();
      this.stamp = stamp;
      this.port = port;
      arrival = System.nanoTime();
    }

    void close() {
      Arrays.fill(bytes, (byte) 0);
    }
  }

  private final InetAddress peer;
  private final AirPlayHapAudioPackets cipher;
  private final DatagramSocket data;
  private final DatagramSocket control;
  private final ArrayDeque<Pending> pending = new ArrayDeque<>();
  private final AirPlayHapAudioFormat format;
  private final Consumer<String> event;
  private final Output output;
  private final AirPlaySharedClock shared;
  private final long sharedGeneration;
  /**
   * Zero until the first authenticated data packet; after that only that source port is accepted.
   */
  private int peerPort;
  /**
   * totalSamples, lastTimestamp and clock form the relative timeline; clock stays false until the
   * first delivery and again after flush or close.
   */
  private long totalSamples;
  private long lastTimestamp;
  private boolean clock;
  /**
   * Volatile so both loops see close without taking the lock.
   */
  private volatile boolean closed;
  private long received;
  private long received96;
  private long received97;
  private long authenticated96;
  private long authenticated97;
  private long authenticated;
  /**
   * Set when units were dropped or held back for the shared clock, so that the next delivery
   * rebases and signals a discontinuity.
   */
  private boolean reprime;
  private long delivered;
  private long dropped;
  private boolean flushBound;
  /**
   * Meaningful only while flushBound is set; units with earlier RTP timestamps are dropped.
   */
  private long flushTimestamp;
  private boolean started;

  AirPlayHapAudioReceiver(
      Socket controlSocket,
      AirPlayHapAudioFormat format,
      byte[] key,
      Consumer<String> event,
      AirPlaySharedClock shared,
      Output output)
      throws IOException {
    this.format = format;
    this.event = event;
    this.output = output;
    this.shared = shared;
    // Registers with the shared clock at the stream's sample rate; the returned generation tags
    // every later call to it.
    sharedGeneration = shared == null ? 0L : shared.startAudio(format.rate);
    if (controlSocket == null || controlSocket.isClosed() || !controlSocket.isConnected()) {
      if (shared != null) shared.stopAudio(sharedGeneration);
      throw new IOException("hap_audio_control");
    }
    peer = controlSocket.getInetAddress();
    cipher = new AirPlayHapAudioPackets(key, format.spf, format.redundancy);
    // If the second bind fails, the first socket is closed, the cipher released and the shared
    // clock generation stopped, so a failed constructor leaves nothing open.
    DatagramSocket createdData = null;
    DatagramSocket createdControl = null;
    try {
      createdData = AirPlayMirrorTransport.SYSTEM_BINDER.udp(controlSocket.getLocalAddress());
      createdControl = AirPlayMirrorTransport.SYSTEM_BINDER.udp(controlSocket.getLocalAddress());
    } catch (IOException failed) {
      if (createdData != null) createdData.close();
      if (createdControl != null) createdControl.close();
      cipher.close();
      if (shared != null) shared.stopAudio(sharedGeneration);
      throw new IOException("hap_audio_bind");
    }
    data = createdData;
    control = createdControl;
  }

  AirPlayHapAudioReceiver(
      Socket controlSocket,
      AirPlayHapAudioFormat format,
      byte[] key,
      Consumer<String> event,
      Output output)
      throws IOException {
    this(controlSocket, format, key, event, null, output);
  }

  int dataPort() {
    return data.getLocalPort();
  }

  int controlPort() {
    return control.getLocalPort();
  }

  /**
   * Idempotent: later calls, and calls after close, start no threads.
   */
  synchronized void start() {
    if (closed || started) return;
    started = true;
    final var thread = new Thread(this::receive, "hap-audio-data");
    thread.setDaemon(true);
    thread.start();
    final var controlThread = new Thread(this::controlLoop, "hap-audio-control");
    controlThread.setDaemon(true);
    controlThread.start();
  }

  private void receive() {
    // One byte larger than MAX_WIRE, so an oversize datagram arrives with length MAX_WIRE + 1 and
    // is rejected by accept rather than truncated to a valid length.
    final var receiver = new byte[MAX_WIRE + 1];
    try {
      while (!closed) {
        final var packet = new DatagramPacket(receiver, receiver.length);
        try {
          data.receive(packet);
        } catch (SocketTimeoutException expired) {
          // A receive timeout still drains the queue, so held units can expire or go out even when
          // no data arrives.
          synchronized (this) {
            drainPending();
          }
          continue;
        }
        // Copies only the received bytes; both buffers are zeroed afterwards, whatever accept
        // does.
        final var copy = Arrays.copyOf(receiver, packet.getLength());
        try {
          accept(copy, packet.getAddress(), packet.getPort());
        } finally {
          Arrays.fill(copy, (byte) 0);
          Arrays.fill(receiver, (byte) 0);
        }
      }
    } catch (IOException | RuntimeException failure) {
      // Closing the sockets makes the blocked receive throw, so a failure after close is the
      // normal exit and is not reported as fatal.
      if (!closed) {
        event.accept("probe_audio_fatal");
        output.onAudioFatal();
      }
    } finally {
      Arrays.fill(receiver, (byte) 0);
      // Any exit from the loop closes the whole receiver, which also ends the control thread.
      close();
    }
  }

  synchronized void accept(byte[] wire, InetAddress address, int port) throws IOException {
    if (closed) {
      reject("closed");
      return;
    }
    received++;
    // The address must match the TCP peer, and once peerPort is learned, other source ports are
    // rejected; rejected datagrams still count as received.
    if (!peer.equals(address) || port < 1 || port > 65_535 || peerPort != 0 && peerPort != port) {
      reject("peer");
      return;
    }
    if (wire == null || wire.length < 37 || wire.length > MAX_WIRE) {
      reject("length");
      return;
    }
    final var physicalType = wire[1] & 0x7f;
    if (physicalType == 96) received96++;
    else if (physicalType == 97) received97++;
    // The shape is logged only while the overall received count is at most four, so datagrams
    // rejected earlier use up those slots.
    if (received <= 4) {
      event.accept("probe_audio_packet_shape length=" + wire.length
          + " version=" + ((wire[0] >>> 6) & 3)
          + " pt=" + (wire[1] & 0x7f)
          + " cc=" + (wire[0] & 0x0f)
          + " extension=" + ((wire[0] & 0x10) != 0)
          + " padding=" + ((wire[0] & 0x20) != 0));
    }
    try (var batch = cipher.decrypt(wire)) {
      authenticated++;
      if (physicalType == 96) authenticated96++;
      else if (physicalType == 97) authenticated97++;
      // The port is learned only after decryption succeeds, so unauthenticated datagrams cannot
      // pin it.
      if (peerPort == 0) peerPort = port;
      for (final var item : batch.units) {
        // Wrap-safe check for units before the frontier: with flushTimestamp 1000, an item at 900
        // gives (900 - 1000) & 0xffffffff = 0xFFFFFF9C, which is at least 0x80000000, so it is
        // dropped; items at 1000 or later pass.
        if (flushBound && ((item.timestamp - flushTimestamp) & 0xffff_ffffL) >= 0x8000_0000L) {
          reject("before_flush");
          continue;
        }
        if (shared == null) {
          deliver(item.clear, item.timestamp, port);
          continue;
        }
        // Caps the queue at 32 units: the oldest is zeroed and dropped, and reprime forces a
        // rebase on the next delivery.
        if (pending.size() >= 32) {
          pending.removeFirst().close();
          reject("clock_pending_overflow");
          reprime = true;
        }
        pending.addLast(new Pending(item.clear, item.timestamp, port));
      }
      // Drains at once, so units the clock can already place go out within this call.
      drainPending();
    } catch (AirPlayHapAudioRtpCipher.PacketRejectedException rejected) {
      reject(rejected.reason.name());
    } catch (AirPlayHapAudioPackets.Rejected rejected) {
      reject(rejected.getMessage());
    }
  }

  /**
   * A null rtpTimestamp clears the frontier; otherwise later units before it are dropped in
   * accept.
   */
  synchronized void flush(Long rtpTimestamp) throws IOException {
    if (closed) throw new IOException("hap_audio_closed");
    for (final var packet : pending) packet.close();
    pending.clear();
    if (shared != null) shared.flushAudio(sharedGeneration);
    output.onAudioDiscontinuity();
    // Resets the timeline so the next delivered unit starts at sample zero; the cipher state is
    // kept.
    clock = false;
    totalSamples = 0;
    lastTimestamp = 0;
    reprime = false;
    flushBound = rtpTimestamp != null;
    flushTimestamp = rtpTimestamp == null ? 0 : rtpTimestamp;
    event.accept("probe_audio_flushed rtp_frontier_present=" + flushBound
        + " crypto_epoch_preserved=true");
  }

  /**
   * The caller must hold the receiver lock. pending is filled only when shared is non-null, so
   * shared is set whenever this loop runs. Each head unit expires after MAX_CLOCK_HOLD, is dropped
   * if not newer than the last delivered timestamp, or is mapped by the shared clock; a not-ready
   * answer leaves it queued and stops the loop, so order is kept.
   */
  private void drainPending() throws IOException {
    while (!pending.isEmpty() && !closed) {
      final var packet = pending.peekFirst();
      final var now = System.nanoTime();
      if (now - packet.arrival > MAX_CLOCK_HOLD) {
        pending.removeFirst().close();
        reject("clock_pending_expired");
        reprime = true;
        continue;
      }
      final var gap = clock
          ? ((packet.stamp - lastTimestamp) & 0xffff_ffffL)
          : 1L;
      if (clock && (gap == 0L || gap >= 0x8000_0000L)) {
        pending.removeFirst().close();
        reject("timestamp_late");
        continue;
      }
      final long target;
      try {
        target = shared.audio(sharedGeneration, packet.stamp, now);
      } catch (IOException notReady) {
        final var reason = notReady.getMessage();
        // Only these two messages mean the clock may become ready later; any other failure drops
        // the unit.
        if (!"shared_clock_not_ready".equals(reason) && !"shared_audio_anchor_missing".equals(reason)) {
          pending.removeFirst().close();
          reject("clock_packet_invalid");
          reprime = true;
          continue;
        }
        reprime = true;
        break;
      }
      // The unit is removed before delivery, so a throwing Output cannot leave it at the head, and
      // the finally block still zeroes it.
      pending.removeFirst();
      try {
        deliver(packet.bytes, packet.stamp, packet.port, target);
      } finally {
        packet.close();
      }
    }
  }

  private void deliver(byte[] voice, long timestamp, int port) throws IOException {
    deliver(voice, timestamp, port, null);
  }

  /**
   * predeterminedTarget is null only on the direct path, which is used when shared is null; the
   * ternary below unboxes it only when shared is set.
   */
  private void deliver(byte[] voice, long timestamp, int port, Long predeterminedTarget)
      throws IOException {
    if (voice.length == 0 || voice.length > MAX_AAC) {
      reject("aac_length");
      return;
    }
    // Gap is the forward RTP distance modulo 2^32; zero, or a value of 2^31 or more, means a
    // repeated or older timestamp.
    final var gap = clock ? ((timestamp - lastTimestamp) & 0xffff_ffffL) : 0L;
    if (clock && (gap == 0L || gap >= 0x8000_0000L)) {
      reject("timestamp_late");
      return;
    }
    // Rebases when the gap exceeds two seconds of samples or after reprime, and samples then
    // restart at zero; e.g. at rate 44100 a gap of 100000 exceeds 88200.
    final var rebase = clock && (gap > format.rate * 2L || reprime);
    final var samples = rebase ? 0L : totalSamples + gap;
    if (rebase) {
      output.onAudioDiscontinuity();
      event.accept("probe_audio_clock_rebased gap_samples=" + gap);
    }
    // Caps the timeline at one day of samples, which also keeps 1_000_000 * samples well inside a
    // long.
    if (samples > format.rate * 86_400L) {
      reject("clock_limit");
      return;
    }
    // Relative target in microseconds; e.g. at rate 48000, 96000 samples give 2,000,000.
    final var microseconds = shared == null ? 1_000_000L * samples / format.rate : predeterminedTarget;
    reprime = false;
    output.onAudioPacket(voice, microseconds);
    // Timeline state advances only after the Output accepts the unit; if onAudioPacket throws, the
    // next unit is measured against the previous one.
    lastTimestamp = timestamp;
    totalSamples = samples;
    clock = true;
    if (peerPort == 0) peerPort = port;
    delivered++;
    if (delivered == 1) {
      event.accept("probe_audio_authenticated codec=" + format.objectType
          + " rate=" + format.rate + " channels=" + format.channels
          + " spf=" + format.spf + " clock_relative=" + (shared == null));
    }
    output.onAudioActivity();
  }

  private void reject(String reason) {
    dropped++;
    // Every drop is counted, but only the first twelve are reported as events.
    if (dropped <= 12) event.accept("probe_audio_drop_" + reason);
  }

  private void controlLoop() {
    final var packet = new byte[513];
    try {
      var logged = 0L;
      while (!closed) {
        final var datagram = new DatagramPacket(packet, packet.length);
        try {
          control.receive(datagram);
        } catch (SocketTimeoutException expired) {
          continue;
        }
        // With a shared clock, control packets must also come from the negotiated control port; a
        // zero port rejects all of them.
        if (!peer.equals(datagram.getAddress())
            || shared != null && (format.controlPort == 0 || datagram.getPort() != format.controlPort)) {
          Arrays.fill(packet, (byte) 0);
          continue;
        }
        // 212 is 0xD4. Only packets of exactly 20 bytes with that type feed the shared clock, and
        // a successful update may release queued units at once.
        if (shared != null && datagram.getLength() == 20 && (packet[1] & 0xff) == 212) {
          final var d4 = Arrays.copyOf(packet, 20);
          synchronized (this) {
            if (!closed) {
              try {
                shared.d4(sharedGeneration, d4);
                drainPending();
              } catch (IOException invalid) {
                reject("d4_invalid");
              }
            }
          }
          Arrays.fill(d4, (byte) 0);
        }
        logged++;
        if (logged <= 4) {
          event.accept("probe_audio_control_shape length=" + datagram.getLength()
              + " type=" + (datagram.getLength() > 1 ? packet[1] & 0x7f : -1)
              + " wire_type=" + (datagram.getLength() > 1 ? packet[1] & 0xff : -1)
              + " vpm=" + (datagram.getLength() > 0 ? packet[0] & 0xff : -1)
              + " d4_shape=" + (datagram.getLength() >= 20 && (packet[1] & 0xff) == 212));
        }
        if (logged <= 4 && datagram.getLength() >= 20 && (packet[1] & 0xff) == 212) {
          // Reads big-endian unsigned 32-bit words at offsets 4, 8, 12 and 16 for logging only,
          // and only for the first four control packets.
          final var seconds = be32(packet, 8) - AirPlayNtpClock.EPOCH;
          final var fraction = be32(packet, 12);
          event.accept("probe_audio_d4_time peer_bound=true cryptographically_authenticated=false "
              + "network_seconds=" + seconds
              + " fraction_u32=" + fraction
              + " rtp_time=" + be32(packet, 4)
              + " rtp_apply=" + be32(packet, 16));
        }
        Arrays.fill(packet, (byte) 0);
      }
    } catch (IOException ignored) {
      // Close supplies the normal exit path.
    } finally {
      Arrays.fill(packet, (byte) 0);
    }
  }

  /**
   * Reads four bytes as an unsigned big-endian value into a long; e.g. 00 00 01 02 gives 258.
   */
  private static long be32(byte[] value, int offset) {
    return ((value[offset] & 0xffL) << 24)
        | ((value[offset + 1] & 0xffL) << 16)
        | ((value[offset + 2] & 0xffL) << 8)
        | (value[offset + 3] & 0xffL);
  }

  /**
   * The order is received, authenticated, delivered, dropped.
   */
  synchronized long[] counts() {
    return new long[] {received, authenticated, delivered, dropped};
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    // Closing the sockets unblocks both receive threads, which then see closed and exit.
    data.close();
    control.close();
    cipher.close();
    event.accept(
        "probe_audio_counts received="
            + received
            + " authenticated="
            + authenticated
            + " delivered="
            + delivered
            + " dropped="
            + dropped);
    event.accept("probe_audio_payload_counts received_pt96=" + received96
        + " received_pt97=" + received97
        + " authenticated_pt96=" + authenticated96
        + " authenticated_pt97=" + authenticated97);
    // Queued units are zeroed before the shared clock generation is stopped.
    for (final var packet : pending) packet.close();
    pending.clear();
    if (shared != null) {
      try {
        shared.stopAudio(sharedGeneration);
      } catch (IOException ended) {
        // Best effort while closing.
      }
    }
    peerPort = 0;
    totalSamples = 0;
    lastTimestamp = 0;
    clock = false;
  }
}
