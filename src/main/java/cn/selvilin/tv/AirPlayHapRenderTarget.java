/*
 * Where a verified AirPlay media session delivers its video and audio: ReceiverCore's owner of the
 * shared sinks, claimed through the Factory when the first SETUP arrives.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.Socket;

interface AirPlayHapRenderTarget {
    interface Factory {
        AirPlayHapRenderTarget claim(AirPlayProbeServer server, Socket control, AirPlayHapPairing pairing,
                                     Runnable close) throws IOException;
    }

    AirPlayHapPipelineMetadata pipelineMetadata();
    void onSharedClock(AirPlaySharedClock clock) throws IOException;
    void setKeyFrameEvents(AirPlayHapEvents events) throws IOException;
    void onConfig(int width, int height) throws IOException;
    void onAccessUnit(byte[] data, boolean keyframe, long elapsedNs) throws IOException;
    void onAudioConfig(AirPlayHapAudioFormat format) throws IOException;
    void onAudioDiscontinuity() throws IOException;
    void onAudioStop() throws IOException;
    void onAudioPacket(byte[] data, long elapsedNs) throws IOException;
    void close();
    void fail(String reason);
}
