/*
 * Connects the Lelink server's session callbacks to ReceiverCore. claim admits a session,
 * awaitApproval waits for the user unless approval was automatic, prepare readies the video or
 * audio sink for each payload type, then video and audio data flow in, and ended returns the core
 * to WAITING. Most callbacks first check, under coreLock, that the session is still
 * core.lelinkSession and still open, so late calls from a replaced or ended session are dropped.
 * The state moves from ARMED or LELINK_APPROVAL to ARMED in prepare, then to STREAMING on the
 * first video.
 */
package cn.selvilin.tv;

import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

class LelinkHost implements LelinkServer.Host {
    LelinkHost(ReceiverCore core) { this.core = core; }

        /**
         * Admits a session only while the core is running and idle: no other Lelink session, no
         * activeCs, no busy AirPlay owner and no video fatal retirement. It returns false
         * otherwise. The activity is brought to the front after the lock is released, with a
         * reason that tells whether approval is still pending.
         */
        @Override
        public boolean claim(LelinkServer.Session session) {
            // Without automatic approval the session waits for the user's decision.
            final boolean automatic = LelinkApprovalPolicy.automaticApproval(false, false);
            synchronized (core.coreLock) {
                if (!core.running || session.closed || core.activeCs != null
                        || core.lelinkSession != null
                        || core.airPlayOwners.busy()
                        || core.videoFatalRetiring) return false;
                core.lelinkSession = session;
                if (core.telemetry != null) core.telemetry.begin(session, "lelink");
                if (automatic) session.approved = true;
                core.state = automatic ? ReceiverCore.S.ARMED : ReceiverCore.S.LELINK_APPROVAL;
                core.haveOffset = false;
            }
            core.bringActivityToFront(automatic ? "system_cast" : "system_cast_permission");
            return true;
        }

        /**
         * Blocks on the session's monitor for up to 45 seconds until it is approved or closed.
         * Math.max(1, ...) keeps the timeout positive because wait(0) would block with no limit.
         * For example, 44,999 ms elapsed gives wait(1). The loop rechecks its condition after
         * every wakeup.
         */
        @Override
        public boolean awaitApproval(LelinkServer.Session session) throws InterruptedException {
            final long deadline = SystemClock.uptimeMillis() + 45_000;
            synchronized (session) {
                while (!session.approved && !session.closed
                        && SystemClock.uptimeMillis() < deadline) {
                    session.wait(Math.max(1, deadline - SystemClock.uptimeMillis()));
                }
            }
            return session.approved && !session.closed;
        }

        /**
         * Runs entirely under coreLock and rejects any session that is not current, approved and
         * open.
         */
        @Override
        public void prepare(LelinkServer.Session session, int payloadType) throws Exception {
            synchronized (core.coreLock) {
                if (core.lelinkSession != session || !session.approved || session.closed)
                    throw new LelinkFailure("authorization_required");
                // Payload type 97 carries video; anything else is AAC-ELD audio.
                if (payloadType == 97) {
                    // Releasing before prepare makes each call start the video sink afresh.
                    core.videoSink.release();
                    core.videoSink.prepare(1920, 1080, ReceiverJitterProfile.lelink());
                    if (core.telemetry != null) core.telemetry.bind(session, core.videoSink);
                } else {
                    final MediaFormat probe = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
                    probe.setInteger(MediaFormat.KEY_AAC_PROFILE, 39);
                    // Fails with aac_eld_unavailable when no regular codec can decode the probe
                    // format, before the audio sink is touched.
                    if (new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                            .findDecoderForFormat(probe) == null)
                        throw new LelinkFailure("aac_eld_unavailable");
                    Log.i("lelink", "aac_eld_decoder_available");
                    core.audioSink.release();
                    core.audioSink.prepare(44100, 2, true, ReceiverJitterProfile.lelink());
                    // On a fatal decoder error the session is ended from a new thread. It acts
                    // only if the failed sink session is still current and this Lelink session
                    // still owns the core. It marks the session closed so later callbacks are
                    // dropped, then calls server.end after leaving coreLock.
                    core.audioSink.fatalDelegate = failed -> new Thread(() -> {
                        final LelinkServer server;
                        synchronized (core.coreLock) {
                            if (!core.audioSink.isCurrentSession(failed)
                                    || core.lelinkSession != session)
                                return;
                            session.closed = true;
                            server = core.lelink;
                        }
                        if (server != null) server.end(session, "audioDecoderFatal");
                    }, "lelink-fatal").start();
                    // A fixed codec config is handed to the sink right after prepare, ahead of any
                    // audio frame.
                    core.audioSink.onConfig(new byte[] {
                            (byte) 0xF8, (byte) 0xE8, 0x50, 0
                    });
                }
                core.state = ReceiverCore.S.ARMED;
            }
        }

        @Override
        public void configuration(LelinkServer.Session session) {
            synchronized (core.coreLock) {
                if (core.lelinkSession != session || session.closed) return;
                // Release the old decoder before preparing the replacement.
                core.videoSink.release();
                core.videoSink.prepare(1920, 1080, ReceiverJitterProfile.lelink());
                if (core.telemetry != null) core.telemetry.bind(session, core.videoSink);
                // Here mediaStartedMs restarts at the reconfigure time, whereas video only sets it
                // when it is still zero.
                core.mediaStartedMs = SystemClock.uptimeMillis();
                Log.i("lelink", "codec_reconfigure_new_sps");
            }
        }

        @Override
        public void video(LelinkServer.Session session, byte[] nalus,
                boolean configuration, long presentationUs) {
            final long epoch;
            synchronized (core.coreLock) {
                if (core.lelinkSession != session || session.closed || !session.approved) return;
                core.state = ReceiverCore.S.STREAMING;
                if (core.mediaStartedMs == 0) core.mediaStartedMs = SystemClock.uptimeMillis();
                // The epoch is read while the session checks hold, then onAccessUnit runs outside
                // coreLock.
                epoch = core.videoSink.inputEpoch();
            }
            core.videoSink.onAccessUnit(nalus, configuration, presentationUs, true, epoch);
        }

        @Override
        public void audio(LelinkServer.Session session, byte[] aac, long presentationUs) {
            synchronized (core.coreLock) {
                if (core.lelinkSession != session || session.closed || !session.approved) return;
                // Unlike video, audio frames reach the sink while coreLock is held.
                core.audioSink.onFrame(aac, presentationUs);
            }
        }

        @Override
        public void ended(LelinkServer.Session session, String reason) {
            synchronized (core.coreLock) {
                // An ended call for a session that is no longer current is ignored, so it cannot
                // stop a newer session's media.
                if (core.lelinkSession != session) return;
                core.lelinkSession = null;
                core.stopMediaLocked(reason);
                core.state = ReceiverCore.S.WAITING;
                core.lastStopReason = reason;
            }
        }

        @Override
        public void event(String event) { Log.i("lelink", event); }

    private final ReceiverCore core;
}
