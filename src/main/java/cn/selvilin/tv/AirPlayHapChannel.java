/*
 * Wraps a pair of byte streams in length-framed encrypted records, with one 32-byte key and one
 * 64-bit counter per direction. Each record is a 2-byte little-endian plaintext length of 1 to
 * 1024 followed by length + 16 sealed bytes. The length bytes serve as associated data, and the
 * counter, little-endian in nonce bytes 4..11, serves as the nonce. input() opens whole records
 * into a pending buffer that reads drain, and output() splits writes into records. Any I/O or
 * crypto error closes the channel, wiping keys and buffered plaintext.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class AirPlayHapChannel implements AutoCloseable {
    static final int MAX_FRAME = 1024;
    private final InputStream wireIn;
    private final OutputStream wireOut;
    private final byte[] receiveKey;
    private final byte[] sendKey;
    /**
     * Plaintext of the current record; cursor is the next unread index into it.
     */
    private byte[] pending = new byte[0];
    private int cursor;
    private long receiveCounter;
    private long sendCounter;
    private boolean closed;

    /**
     * Both keys must be exactly 32 bytes; they are cloned so close wipes only the channel's
     * copies.
     */
    AirPlayHapChannel(InputStream in, OutputStream out, byte[] receiveKey, byte[] sendKey) {
        if (receiveKey.length != 32 || sendKey.length != 32) {
            throw new IllegalArgumentException("hap_channel_keys");
        }
        this.wireIn = in;
        this.wireOut = out;
        this.receiveKey = receiveKey.clone();
        this.sendKey = sendKey.clone();
    }

    /**
     * A negative value means the counter has passed Long.MAX_VALUE, so it is refused rather than
     * reusing a nonce. Example: 1 yields twelve bytes in which only index 4 is 1.
     */
    static byte[] nonce(long value) throws IOException {
        if (value < 0) throw new IOException("hap_nonce_exhausted");
        byte[] out = new byte[12];
        for (int index = 0; index < 8; index++) {
            out[index + 4] = (byte) (value >>> (index * 8));
        }
        return out;
    }

    private void requireOpen() throws IOException {
        if (closed) throw new IOException("hap_channel_closed");
    }

    /**
     * Loops because read may return fewer bytes than asked; end of stream before count bytes is an
     * error.
     */
    private byte[] exact(int count) throws IOException {
        byte[] out = new byte[count];
        int cursor = 0;
        try {
            while (cursor < count) {
                int read = wireIn.read(out, cursor, count - cursor);
                if (read < 0) throw new IOException("hap_frame_truncated");
                cursor += read;
            }
            return out;
        } catch (IOException error) {
            AirPlayHapCrypto.wipe(out);
            throw error;
        }
    }

    /**
     * Returns true while buffered plaintext remains; otherwise it wipes the spent buffer and reads
     * one record. End of stream exactly at a record boundary closes the channel and returns false,
     * while end of stream after one length byte or mid-record throws.
     */
    private boolean refill() throws IOException {
        requireOpen();
        if (cursor < pending.length) return true;
        AirPlayHapCrypto.wipe(pending);
        pending = new byte[0];
        cursor = 0;
        byte[] aad = null;
        byte[] frame = null;
        try {
            int low = wireIn.read();
            if (low < 0) {
                close();
                return false;
            }
            int high = wireIn.read();
            if (high < 0) throw new IOException("hap_header_truncated");
            // Example: bytes 0x00 0x04 give 1024, the largest allowed; zero-length records are
            // refused.
            int length = low | (high << 8);
            if (length < 1 || length > MAX_FRAME) throw new IOException("hap_frame_length");
            aad = new byte[] { (byte) low, (byte) high };
            frame = exact(length + 16);
            pending = AirPlayHapCrypto.aead(false, receiveKey, nonce(receiveCounter), aad, frame);
            // The counter advances only after a record opens, so the next record uses the next
            // nonce.
            receiveCounter++;
            return true;
        } catch (IOException error) {
            close();
            throw error;
        } finally {
            AirPlayHapCrypto.wipe(aad);
            AirPlayHapCrypto.wipe(frame);
        }
    }

    InputStream input() {
        return new InputStream() {
            @Override public int read() throws IOException {
                if (!refill()) return -1;
                return pending[cursor++] & 0xff;
            }

            // Returns at most what remains of the current record, so callers may get fewer bytes
            // than requested.
            @Override public int read(byte[] target, int offset, int length) throws IOException {
                if (offset < 0 || length < 0 || offset > target.length - length) {
                    throw new IndexOutOfBoundsException();
                }
                if (length == 0) return 0;
                if (!refill()) return -1;
                int count = Math.min(length, pending.length - cursor);
                System.arraycopy(pending, cursor, target, offset, count);
                cursor += count;
                return count;
            }

            @Override public void close() {
                AirPlayHapChannel.this.close();
            }
        };
    }

    OutputStream output() {
        return new OutputStream() {
            @Override public void write(int value) throws IOException {
                write(new byte[] { (byte) value });
            }

            @Override public void write(byte[] source, int offset, int length) throws IOException {
                requireOpen();
                if (offset < 0 || length < 0 || offset > source.length - length) {
                    throw new IndexOutOfBoundsException();
                }
                int position = offset;
                int end = offset + length;
                // Example: 2500 bytes go out as records of 1024, 1024 and 452; a zero-length write
                // sends nothing.
                while (position < end) {
                    try {
                        int count = Math.min(MAX_FRAME, end - position);
                        byte[] plain = Arrays.copyOfRange(
                                source, position, position + count);
                        byte[] header = {
                                (byte) count,
                                (byte) (count >>> 8)
                        };
                        byte[] encrypted = null;
                        try {
                            encrypted = AirPlayHapCrypto.aead(
                                    true, sendKey, nonce(sendCounter), header, plain);
                            wireOut.write(header);
                            wireOut.write(encrypted);
                            // The counter advances only after both header and body have been
                            // written.
                            sendCounter++;
                        } finally {
                            AirPlayHapCrypto.wipe(plain);
                            AirPlayHapCrypto.wipe(encrypted);
                        }
                        position += count;
                    } catch (IOException error) {
                        close();
                        throw error;
                    }
                }
            }

            @Override public void flush() throws IOException {
                requireOpen();
                wireOut.flush();
            }

            @Override public void close() {
                AirPlayHapChannel.this.close();
            }
        };
    }

    @Override
    public void close() {
        // Repeated calls do nothing; errors while closing the wire streams are ignored.
        if (closed) return;
        closed = true;
        AirPlayHapCrypto.wipe(receiveKey);
        AirPlayHapCrypto.wipe(sendKey);
        AirPlayHapCrypto.wipe(pending);
        pending = new byte[0];
        cursor = 0;
        try { wireIn.close(); } catch (IOException ignored) {}
        try { wireOut.close(); } catch (IOException ignored) {}
    }
}
