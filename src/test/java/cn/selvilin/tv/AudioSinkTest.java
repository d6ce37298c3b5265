/*
 * Exercises AudioSink under Robolectric. Frames pushed after a valid config are counted both in
 * and out. Malformed configs, and a frame offered after release, are tallied in counters instead
 * of thrown. Polling lets the sink's own threads catch up before any counter is read.
 */
package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSinkTest {
    /** AAC-LC, 44.1 kHz, stereo. */
    private static final byte[] ASC = {0x12, 0x10};

    /**
     * Polls every 10 ms, at most 200 times (about two seconds), and returns quietly on timeout so
     * the assertion that follows reports the failure.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    @Test
    public void framesAreQueuedDecodedAndWritten() throws Exception {
        AudioSink sink = new AudioSink();
        sink.prepare(44100, 2, false, ReceiverJitterProfile.legacy());
        sink.onConfig(ASC);
        // Timestamps step by 23,000, so the five frames carry 0 up to 92,000.
        for (int i = 0; i < 5; i++) sink.onFrame(new byte[] {1, 2, 3, 4}, i * 23_000L);
        await(() -> sink.framesOut == 5);
        assertEquals(5, sink.framesIn);
        assertEquals(5, sink.framesOut);
        assertEquals(0, sink.cfgDropped);
        sink.release();
        // Release comes first, and the poll then gives worker threads time to wind down before
        // quiescence is asserted.
        await(sink::workersQuiescent);
        assertTrue(sink.workersQuiescent());
    }

    @Test
    public void badConfigurationIsCountedNotThrown() {
        AudioSink sink = new AudioSink();
        sink.prepare(44100, 2, false, ReceiverJitterProfile.legacy());
        sink.onConfig(new byte[] {0});
        sink.onConfig(new byte[] {0, 0});
        assertEquals(2, sink.cfgDropped);
        sink.release();
        // Without a session, a borrowed frame is refused and counted as a drop.
        assertFalse(sink.onBorrowedFrame(new byte[] {1}, 0));
        assertEquals(1, sink.dropped);
    }
}
