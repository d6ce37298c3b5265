/*
 * Copies the cropped region of a YUV_420_888 Image into three tightly packed direct buffers. A
 * Pool fixes the crop size and hands out at most three frames, which it creates lazily. copy
 * checks the format, the crop and the bounds of every plane before it takes a free frame. It
 * returns null when all three frames are leased or the pool is closed. Callers close a frame to
 * return it, which zeroes its buffers and scratch row before reuse. Pool.close zeroes idle frames,
 * and leased frames are zeroed when they are closed.
 */
package cn.selvilin.tv;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Owns a tightly cropped CPU copy of a YUV_420_888 Image, leased from a small pool.
 */
final class OwnedYuv420 implements AutoCloseable {
    final int width;
    final int height;
    final ByteBuffer y;
    final ByteBuffer u;
    final ByteBuffer v;
    long ptsUs;
    /**
     * The chroma size actually copied, which depends on crop parity and may be smaller than the
     * allocated planes.
     */
    int chromaWidth;
    int chromaHeight;
    /**
     * The low bit of the crop's left and top edges, showing whether chroma starts half a sample
     * before the luma crop.
     */
    int cropParityX;
    int cropParityY;

    private final Pool pool;
    /**
     * Four bytes per pixel because copyPlane reads a span of (width-1)*pixelStride+1 bytes, and
     * validate caps pixelStride at 4.
     */
    private final byte[] rowScratch;
    private boolean leased;

    private static final byte[] ZERO_BYTES = new byte[4096];
    private OwnedYuv420(Pool pool, int width, int height) {
        this.pool = pool;
        this.width = width;
        this.height = height;
        rowScratch = new byte[width * 4];
        y = ByteBuffer.allocateDirect(width * height);
        // Sized for the largest chroma plane that copy can produce: width 5 with an odd crop edge
        // gives (5+1+1)/2 = 3 columns, the same as (5+2)/2 = 3.
        int chromaSize = ((width + 2) / 2) * ((height + 2) / 2);
        u = ByteBuffer.allocateDirect(chromaSize);
        v = ByteBuffer.allocateDirect(chromaSize);
    }

    @Override public void close() { pool.recycle(this); }

    private void wipe() {
        wipe(y); wipe(u); wipe(v); Arrays.fill(rowScratch, (byte) 0); ptsUs = 0;
    }

    private static void wipe(ByteBuffer b) {
        b.clear();
        // Zeroes the buffer in 4096-byte pieces from a shared zero array; the final clear leaves
        // position 0 and limit at capacity.
        while (b.hasRemaining()) {
            int n = Math.min(b.remaining(), ZERO_BYTES.length); b.put(ZERO_BYTES, 0, n);
        }
        b.clear();
    }

    static final class Pool implements AutoCloseable {
        private final int width;
        private final int height;
        private final OwnedYuv420[] frames = new OwnedYuv420[3];
        private boolean closed;

        Pool(int width, int height) {
            // The area limit is tighter than 4096 by 4096, so 4096x4096 is refused while 3840x2304
            // passes.
            if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                    || (long) width * height > 3840L * 2304) {
                throw new IllegalArgumentException("yuv_dimensions");
            }
            this.width = width;
            this.height = height;
        }

        private synchronized OwnedYuv420 acquire() {
            if (closed) return null;
            // A frame is created only when the scan reaches an empty slot, so a pool that never
            // has more than one frame out allocates only one.
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] == null) frames[i] = new OwnedYuv420(this, width, height);
                if (!frames[i].leased) {
                    frames[i].leased = true;
                    return frames[i];
                }
            }
            return null;
        }

        private synchronized void recycle(OwnedYuv420 frame) {
            // Ignores frames from another pool and frames already returned, so closing a frame
            // twice has no further effect.
            if (frame.pool != this || !frame.leased) return;
            frame.wipe();
            frame.leased = false;
        }

        @Override public synchronized void close() {
            closed = true;
            for (OwnedYuv420 frame : frames) {
                if (frame != null && !frame.leased) frame.wipe();
            }
        }

        OwnedYuv420 copy(Image image, long ptsUs) {
            if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
                throw new IllegalArgumentException("yuv_format");
            }
            Rect crop = image.getCropRect();
            Image.Plane[] planes = image.getPlanes();
            if (crop == null || crop.left < 0 || crop.top < 0 || crop.right > image.getWidth()
                    || crop.bottom > image.getHeight() || crop.width() != width
                    || crop.height() != height || planes.length != 3) {
                throw new IllegalArgumentException("yuv_crop");
            }
            // An odd crop edge makes the luma span straddle one more chroma sample: left 1 and
            // width 4 cover luma columns 1 to 4 and chroma columns 0 to 2, so (4+1+1)/2 = 3.
            int chromaWidth = (width + (crop.left & 1) + 1) / 2;
            int chromaHeight = (height + (crop.top & 1) + 1) / 2;
            // Every plane is checked before a frame is acquired, so a bad image never takes a pool
            // slot.
            validate(planes[0], crop.left, crop.top, width, height);
            validate(planes[1], crop.left / 2, crop.top / 2, chromaWidth, chromaHeight);
            validate(planes[2], crop.left / 2, crop.top / 2, chromaWidth, chromaHeight);
            OwnedYuv420 owned = acquire();
            if (owned == null) return null;
            try {
                copyPlane(planes[0], crop.left, crop.top, width, height, owned.y, owned.rowScratch);
                copyPlane(planes[1], crop.left / 2, crop.top / 2,
                    chromaWidth, chromaHeight, owned.u, owned.rowScratch);
                copyPlane(planes[2], crop.left / 2, crop.top / 2,
                    chromaWidth, chromaHeight, owned.v, owned.rowScratch);
                owned.chromaWidth = chromaWidth;
                owned.chromaHeight = chromaHeight;
                owned.cropParityX = crop.left & 1;
                owned.cropParityY = crop.top & 1;
                owned.ptsUs = ptsUs;
            } catch (RuntimeException | Error e) {
                Arrays.fill(owned.rowScratch, (byte) 0);
                owned.close();
                throw e;
            }
            // The scratch row held image data, so it is zeroed on success too.
            Arrays.fill(owned.rowScratch, (byte) 0);
            return owned;
        }

        private static void validate(Image.Plane plane, int x, int y, int width, int height) {
            ByteBuffer source = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            // The last sample of the last row must lie inside the buffer: with position 0,
            // rowStride 64, pixelStride 2, x 0, width 32 and height 16, byte 15*64+31*2 = 1022
            // must be below the limit.
            if (rowStride <= 0 || pixelStride <= 0 || pixelStride > 4 || width <= 0 || height <= 0
                    || (long) (x + width - 1) * pixelStride >= rowStride
                    || source.position()
                        + (long) (y + height - 1) * rowStride
                        + (long) (x + width - 1) * pixelStride >= source.limit()) {
                throw new IllegalArgumentException("yuv_plane_bounds");
            }
        }

        private static void copyPlane(
                Image.Plane plane, int x, int y, int width, int height, ByteBuffer target,
                byte[] rowScratch) {
            // A duplicate lets position and limit move for each row without disturbing the plane's
            // own buffer.
            ByteBuffer source = plane.getBuffer().duplicate();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int basePosition = source.position();
            target.clear();
            for (int row = 0; row < height; row++) {
                int offset = basePosition + (y + row) * rowStride + x * pixelStride;
                if (pixelStride == 1) {
                    // With a pixel stride of 1 the row is already contiguous, so it is bulk-copied
                    // through a narrowed limit.
                    source.limit(offset + width);
                    source.position(offset);
                    target.put(source);
                    source.clear();
                    continue;
                }
                int span = (width - 1) * pixelStride + 1;
                source.limit(offset + span);
                source.position(offset);
                source.get(rowScratch, 0, span);
                // 按像素步长抽取到行首，得到紧凑的一行
                for (int col = 0; col < width; col++) rowScratch[col] = rowScratch[col * pixelStride];
                target.put(rowScratch, 0, width);
                source.clear();
            }
            // Flip leaves the target readable from 0 up to the number of bytes written.
            target.flip();
        }
    }
}
