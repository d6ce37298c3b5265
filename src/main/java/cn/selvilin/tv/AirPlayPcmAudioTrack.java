/*
 * Plays 16-bit stereo PCM at 44.1 kHz through a streaming Android AudioTrack as the Sink that
 * receives RAOP packets; playback starts in the constructor, so writes reach the device at once.
 */
package cn.selvilin.tv;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;

final class AirPlayPcmAudioTrack implements AirPlayRaopPcm.Sink {
    private final AudioTrack track;
    private boolean closed;

    AirPlayPcmAudioTrack() throws IOException {
        int minimum = AudioTrack.getMinBufferSize(
            44100,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // A zero or negative minimum means the device cannot play this format or reported an
        // error, so no track is built.
        if (minimum <= 0) throw new IOException("raop_pcm_audio_unsupported");
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(44100)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build();
        track = new AudioTrack(
            attributes,
            format,
            Math.max(minimum * 2, 8192),
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        );
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IOException("raop_pcm_audio_init");
        }
        try {
            track.play();
        } catch (IllegalStateException error) {
            track.release();
            throw new IOException("raop_pcm_audio_play", error);
        }
    }

    @Override public void write(byte[] pcm) throws IOException {
        int offset = 0;
        // Stream mode may accept fewer bytes than offered, so the loop continues from the new
        // offset until all are queued; zero or a negative error code throws.
        while (offset < pcm.length) {
            int written = track.write(pcm, offset, pcm.length - offset);
            if (written <= 0) throw new IOException("raop_pcm_audio_write=" + written);
            offset += written;
        }
    }

    @Override public void close() {
        // Runs once; stop may throw when the track is not playing, which is ignored so release
        // still happens.
        if (closed) return;
        closed = true;
        try { track.stop(); } catch (IllegalStateException ignored) {}
        track.release();
    }
}
