/*
 * Turns one RTP audio datagram into a batch of decrypted audio units, each with its RTP timestamp.
 * Payload type 96 goes straight to the cipher. Payload type 97 is accepted only when redundancy
 * was negotiated: its redundant header is parsed, a payload-type 96 packet is rebuilt from it and
 * decrypted, and the authenticated plaintext is split into blocks. Intermediate buffers are closed
 * or zeroed in finally blocks, and callers must close the returned Batch. decrypt and close share
 * one lock, so closing cannot overlap a decryption.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.util.Arrays;

final class AirPlayHapAudioPackets implements AutoCloseable {
  /**
   * Carries a short reason code, which the receiver reports as a drop reason.
   */
  static final class Rejected extends IOException {
    Rejected(String reason) {
      super(reason);
    }
  }

  final static class Unit {
    final long timestamp;
    final byte[] clear;

    Unit(long timestamp, byte[] clear) {
      this.timestamp = timestamp;
      // Clones the plaintext so the unit owns its copy; Batch.close zeroes this copy, not the
      // caller's array.
      this.clear = clear.clone();
    }
  }

  /** Caller closes each batch, which clears the copied plaintext of its units. */
  final static class Batch implements AutoCloseable {
    final Unit[] units;

    Batch(Unit[] units) {
      this.units = units;
    }

    @Override
    public void close() {
      for (Unit unit : units) Arrays.fill(unit.clear, (byte) 0);
    }
  }

  private final AirPlayHapAudioRtpCipher cipher;
  private final AirPlayRedundantRtp red;
  private final boolean redundancy;
  private boolean closed;

  AirPlayHapAudioPackets(byte[] key, int samplesPerPacket, boolean redundancy) {
    cipher = new AirPlayHapAudioRtpCipher(key);
    red = new AirPlayRedundantRtp(97, 96, samplesPerPacket);
    this.redundancy = redundancy;
  }

  synchronized Batch decrypt(byte[] wirePacket) throws IOException {
    if (closed) throw new Rejected("closed");
    // Twelve bytes is the fixed RTP header, so shorter input cannot even carry a payload type.
    if (wirePacket == null || wirePacket.length < 12) throw new Rejected("length");
    // The low seven bits of the second byte are the RTP payload type; the marker bit is ignored
    // for this choice.
    final int source = wirePacket[1] & 0x7f;
    if (source != 96 && source != 97) throw new Rejected("payload_type");
    if (source == 96) {
      try (var packet = cipher.decrypt(wirePacket)) {
        return new Batch(new Unit[] {new Unit(packet.timestamp, packet.plaintext())});
      }
    }
    if (!redundancy) throw new Rejected("redundancy_not_negotiated");
    final AirPlayRedundantRtp.Envelope envelope;
    try {
      envelope = red.parseHeader(wirePacket, 24);
    } catch (IOException failed) {
      throw new Rejected("red_header");
    }
    byte[] combined = null;
    try {
      final byte[] header = envelope.header();
      final byte[] encrypted = envelope.encryptedBody();
      // Rebuild a plain payload-type 96 packet from the 12-byte RTP header and the encrypted body.
      combined = new byte[encrypted.length + 12];
      System.arraycopy(header, 0, combined, 0, 12);
      // 0x60 is 96, so the payload type becomes 96 while the original marker bit 0x80 is kept;
      // e.g. 0xE1 becomes 0xE0.
      combined[1] = (byte) (0x60 | (combined[1] & 0x80));
      System.arraycopy(encrypted, 0, combined, 12, encrypted.length);
      try (var packet = cipher.decrypt(combined)) {
        AirPlayRedundantRtp.Packet split;
        try {
          split = envelope.splitAuthenticated(packet.plaintext());
        } catch (IOException failed) {
          throw new Rejected("red_blocks");
        }
        try {
          final var parsed = split.blocks();
          final var batch = new Unit[parsed.size()];
          try {
            var index = 0;
            for (final var block : parsed) batch[index++] = new Unit(block.timestamp, block.body());
            // Orders units by how far each lies behind the packet timestamp modulo 2^32, largest
            // distance first, so older blocks come first even across wraparound; e.g. with packet
            // timestamp 100, a block at 0xFFFFFF00 (distance 356) sorts before one at 100
            // (distance 0).
            Arrays.sort(batch, (left, right) -> Long.compare((packet.timestamp - right.timestamp) & 0xffff_ffffL, (packet.timestamp - left.timestamp) & 0xffff_ffffL));
            return new Batch(batch);
          } catch (RuntimeException failed) {
            // If copying or sorting fails, units already built are zeroed before rethrowing, since
            // no Batch will own them.
            for (final var unit : batch) if (unit != null) Arrays.fill(unit.clear, (byte) 0);
            throw failed;
          }
        } finally {
          if (split != null) split.close();
        }
      }
    } finally {
      try {
        if (envelope != null) envelope.close();
      } finally {
        if (combined != null) Arrays.fill(combined, (byte) 0);
      }
    }
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    // Setting the flag first makes later decrypt calls fail with reason "closed" and repeated
    // close calls return early.
    closed = true;
    cipher.close();
    red.close();
  }
}
