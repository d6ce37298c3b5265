/*
 * Runs one paired, verified mirroring session over a control socket and feeds its media to a
 * render target. setup() is called twice. The first request has no streams: it claims a render
 * target and advances stage to 1. The second lists video (type 110) and/or audio (type 96). For
 * each it derives a per-stream key, builds the cipher or audio receiver, and advances stage to 2.
 * The transport then drives the Listener callbacks: mirror packets are decrypted, stamped by the
 * shared clock and checked by the H.264 syntax stage, whose output reaches the target and
 * key-frame events. close() releases everything and zeroes key material. A media_eof close opens a
 * two-second window in which teardown is still answered.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class AirPlayHapMediaProbe
        implements AutoCloseable, AirPlayMirrorTransport.Listener {
    /**
     * Caps how many audio key fingerprints one probe remembers. Once 8192 are stored, any further
     * audio setup fails with hap_audio_key_history_budget instead of growing the list.
     */
    private static final int MAX_AUDIO_KEY_EPOCHS = 8192;
    /**
     * Passed as-is to renderFactory.claim when stage one claims a render target; it may be null.
     */
    private final AirPlayProbeServer source;
    /**
     * Shared by the transport, the audio receiver and this probe. onClosed and closeControl close
     * it, possibly after the drain window.
     */
    private final Socket control;
    private final AirPlayHapPairing hap;
    private final Consumer<String> event;
    private final AirPlayHapRenderTarget.Factory renderFactory;
    private final AirPlaySharedClock sharedClock;
    private final AirPlayMirrorTransport transport;
    private final AirPlayH264Media syntax;
    private final AirPlayHapEvents keyFrames;
    /**
     * SHA-256 digests of each audio key accepted by this probe, so a later setup cannot reuse a
     * key. They are zeroed and cleared in close().
     */
    private final List<byte[]> audioKeyFingerprints = new ArrayList<byte[]>();
    /**
     * Volatile because the audio output callbacks and metadata() read it without holding the
     * probe's lock. close() sets it back to null.
     */
    private volatile AirPlayHapRenderTarget target;
    /**
     * 0 before the stage-one setup, 1 after it, and 2 once a stream setup succeeds. armed(),
     * ready(), flush(), audioMode() and onMirrorPacket gate on it.
     */
    private int stage;
    private boolean closed;
    /**
     * Non-null only after a video stream was set up. Its presence blocks a second video setup and
     * is reported as video_active / video_preserved in events.
     */
    private AirPlayHapMirrorCipher cipher;
    /**
     * streamConnectionID of the video stream. onMirrorPacket rejects packets from any other
     * channel, and close() resets it to 0.
     */
    private long id;
    /**
     * Packets, configs, decrypted units and access units are counted only for logging. The first
     * few of each get detailed events, and close() logs the totals.
     */
    private long packets;
    private long configs;
    private long authenticated;
    private long accessUnits;
    /**
     * Both counters limit their timing events to the first four calls.
     */
    private int timingShapes;
    private int timingMetadata;
    private AirPlayHapAudioReceiver audio;
    /**
     * Recorded by audioMode(); in the code shown it only selects which mode name is logged.
     */
    private boolean movieAudioMode;
    /**
     * A System.nanoTime deadline, where 0 means no drain window was opened. It is volatile because
     * awaitingTeardown() and the drain thread read it without the lock.
     */
    private volatile long teardownDrainUntilNs;

    /**
     * Without a render factory no target is ever claimed, so any audio stream in setup is refused
     * with hap_audio_sink_unsupported.
     */
    AirPlayHapMediaProbe(
            Socket control,
            AirPlayHapPairing pairing,
            Consumer<String> event) throws IOException {
        this(control, pairing, event, null, null);
    }

    AirPlayHapMediaProbe(
            Socket control,
            AirPlayHapPairing pairing,
            Consumer<String> event,
            AirPlayHapRenderTarget.Factory renderFactory,
            AirPlayProbeServer source) throws IOException {
        this.renderFactory = renderFactory;
        this.source = source;
        // Verification is checked before any field or transport is built, so an unverified pairing
        // leaves nothing to clean up.
        if (!pairing.verified()) {
            throw new IOException("hap_media_requires_verified");
        }
        this.control = control;
        this.hap = pairing;
        this.event = event;
        sharedClock = new AirPlaySharedClock();
        // The output callbacks below receive clear video after decryption. They update the
        // counters and forward to the target only when one has been claimed, so without a target
        // syntax is still validated and logged.
        syntax = AirPlayH264Media.forAuthenticatedClear(
                new AirPlayH264Media.Output() {
                    @Override
                    public void onConfig(int w, int h) throws IOException {
                        if (target != null) {
                            target.onConfig(w, h);
                        }
                        configs++;
                        // The first config logs that the syntax is valid. Dimensions are logged
                        // for the first four configs only, which keeps event volume bounded on
                        // streams that resend configs.
                        if (configs == 1) {
                            event.accept("probe_mirror_config_syntax_valid");
                        }
                        if (configs <= 4L) {
                            event.accept("probe_mirror_config_dimensions"
                                    + " width=" + w + " height=" + h);
                        }
                    }

                    @Override
                    public void onAccessUnit(
                            byte[] accessUnit,
                            boolean idr,
                            long presentationUs) throws IOException {
                        // IDR access units are reported to the key-frame event channel before the
                        // frame goes to the target.
                        if (idr) {
                            keyFrames.authenticatedIdr();
                        }
                        if (target != null) {
                            target.onAccessUnit(
                                    accessUnit, idr, presentationUs);
                        }
                        accessUnits++;
                        if (accessUnits == 1L) {
                            event.accept(
                                    "probe_mirror_h264_syntax_valid");
                        }
                    }
                });
        // The transport gets this probe as its listener, so the packet, timing, event-channel and
        // close callbacks further down are all driven from it.
        transport = new AirPlayMirrorTransport(control, this,
                new AirPlayMirrorTransport.Options(
                        20000, 30000, 10000),
                AirPlayMirrorTransport.SYSTEM_BINDER);
        // Links the shared clock's timing part to the transport. onMirrorPacket and onTimingSample
        // later ask that same object whether a network mapping is ready.
        transport.attachTimingClock(sharedClock.timing);
        // Key-frame events leave through the transport's event channel. cancel() only marks that
        // channel closed on the transport side.
        keyFrames = hap.events(new AirPlayHapEvents.Wire() {
            @Override
            public void write(byte[] encrypted) throws IOException {
                transport.writeEvent(encrypted);
            }

            @Override
            public void cancel() {
                transport.eventClosed();
            }
        }, event);
    }

    /**
     * Static pre-check that needs no probe instance. It parses the request and throws if the root
     * or any stream dictionary carries legacy key or encryption-type fields. The parsed tree is
     * wiped in the finally block, whether the check passes or not.
     */
    static void rejectLegacyOffer(byte[] request) throws IOException {
        Object value = null;
        try {
            try {
                // Any parser exception becomes the fixed reason hap_setup_plist, so parser
                // messages never reach callers.
                value = LelinkPlist.parseAirPlay(request);
            } catch (Exception malformed) {
                throw new IOException("hap_setup_plist");
            }
            if (!(value instanceof Map)) {
                throw new IOException("hap_setup_dict");
            }
            rejectLegacyEncryption((Map<?, ?>) value);
        } finally {
            wipe(value);
        }
    }

    /**
     * Checks the root first, then each dictionary inside a "streams" list. A non-list streams
     * value or non-map list items are skipped here because setup() rejects those separately.
     */
    private static void rejectLegacyEncryption(Map<?, ?> root)
            throws IOException {
        rejectLegacyFields(root);
        if (!(root.get("streams") instanceof List)) {
            return;
        }
        for (Object item : (List<?>) root.get("streams")) {
            if (item instanceof Map) {
                rejectLegacyFields((Map<?, ?>) item);
            }
        }
    }

    /**
     * Key fields are tested before "et", so a dictionary carrying both reports
     * hap_setup_legacy_key.
     */
    private static void rejectLegacyFields(Map<?, ?> dictionary)
            throws IOException {
        if (dictionary.containsKey("ekey")
                || dictionary.containsKey("eiv")
                || dictionary.containsKey("legacykey")) {
            throw new IOException("hap_setup_legacy_key");
        }
        if (dictionary.containsKey("et")) {
            throw new IOException(
                    "hap_setup_encryption_type_unsupported");
        }
    }

    /**
     * Handles both setup phases, depending on whether "streams" is present. Any IOException from
     * either phase closes the whole probe, so a failed setup cannot be retried on it. The parsed
     * request is wiped on every path, and the derived video key is zeroed in the outer finally.
     */
    synchronized byte[] setup(byte[] request) throws IOException {
        // Pairing verification is rechecked here, not only in the constructor, in case it was
        // revoked after the probe was built.
        if (closed || !hap.verified()) {
            throw new IOException("hap_media_closed");
        }
        Object value = null;
        byte[] key = null;
        try {
        // Two nested try blocks. The inner one handles failure and wipes the parsed plist. The
        // outer one zeroes the video key after that, including when the failure is rethrown.
        try {
            try {
                value = LelinkPlist.parseAirPlay(request);
            } catch (Exception malformed) {
                throw new IOException("hap_setup_plist");
            }
            if (!(value instanceof Map)) {
                throw new IOException("hap_setup_dict");
            }
            Map<?, ?> dictionary = (Map<?, ?>) value;
            rejectLegacyEncryption(dictionary);
            // A request without a streams key is the stage-one request. A second one throws
            // setup_duplicate_stage1, which the catch below turns into a full close.
            if (!dictionary.containsKey("streams")) {
                if (stage != 0) {
                    throw new IOException("setup_duplicate_stage1");
                }
                if (renderFactory != null) {
                    // closeControl is handed to the target as its shutdown hook. The clock and
                    // key-frame events are attached before the transport sees the request, so the
                    // target is complete before any media can flow.
                    target = renderFactory.claim(
                            source, control, hap,
                            this::closeControl);
                    target.onSharedClock(sharedClock);
                    target.setKeyFrameEvents(keyFrames);
                }
                // The stage-one request bytes go to the transport unchanged, and its reply is
                // returned as-is.
                byte[] reply = transport.setup(request);
                stage = 1;
                event.accept("probe_mirror_setup_stage1");
                return reply;
            }
            Object rawStreams = dictionary.get("streams");
            // Stream setup needs stage one done and a list of one or two entries. For example,
            // three entries or an empty list both fail with hap_setup_streams.
            if (stage < 1 || !(rawStreams instanceof List)
                    || ((List<?>) rawStreams).isEmpty()
                    || ((List<?>) rawStreams).size() > 2) {
                throw new IOException("hap_setup_streams");
            }
            Map<?, ?> videoStream = null;
            Map<?, ?> audioStream = null;
            for (Object rawStream : (List<?>) rawStreams) {
                if (!(rawStream instanceof Map)) {
                    throw new IOException("hap_setup_stream");
                }
                Map<?, ?> stream = (Map<?, ?>) rawStream;
                Object rawType = stream.get("type");
                // Types are matched as Long values, which is the type the parser yields for
                // integers checked elsewhere (instanceof Long). An Integer 110 would not match.
                if (Long.valueOf(110L).equals(rawType)) {
                    // Rejects a second video entry in this request, and also video after an
                    // earlier setup already created a cipher.
                    if (videoStream != null || cipher != null) {
                        throw new IOException("hap_setup_streams");
                    }
                    videoStream = stream;
                } else if (Long.valueOf(96L).equals(rawType)) {
                    // Metadata is logged before the duplicate check, so even a rejected duplicate
                    // audio entry is recorded.
                    event.accept(
                            AirPlayHapAudioFormat.metadata(stream));
                    if (audioStream != null || audio != null) {
                        throw new IOException("hap_audio_duplicate");
                    }
                    audioStream = stream;
                } else {
                    throw new IOException(
                            "hap_setup_type_unsupported");
                }
            }
            // The audio format is parsed and validated before the sink check, so format errors
            // take priority over hap_audio_sink_unsupported.
            AirPlayHapAudioFormat audioFormat = null;
            if (audioStream != null) {
                audioFormat =
                        AirPlayHapAudioFormat.parse(audioStream);
                if (target == null) {
                    throw new IOException(
                            "hap_audio_sink_unsupported");
                }
                byte[] audioKey = null;
                try {
                    // An explicit "shk" value must be exactly 32 bytes of data. It is cloned so
                    // that zeroing audioKey later does not depend on the parsed tree, which is
                    // wiped separately. Otherwise the key is derived from a nonzero
                    // streamConnectionID.
                    if (audioStream.containsKey("shk")) {
                        Object authoritative =
                                audioStream.get("shk");
                        if (!(authoritative instanceof byte[])
                                      || ((byte[]) authoritative)
                                               .length != 32) {
                            throw new IOException("hap_audio_key_length");
                        }
                        audioKey =
                                ((byte[]) authoritative).clone();
                    } else {
                        long streamId =
                                AirPlayHapAudioFormat
                                        .integer(audioStream,
                                                "streamConnectionID",
                                                true, 0L);
                        if (streamId == 0L) {
                            throw new IOException("hap_audio_stream_id");
                        }
                        audioKey = hap.deriveMirrorOutputKey(
                                streamId);
                    }
                    // Only a SHA-256 digest of each key is kept for the reuse check, never the key
                    // itself. A missing algorithm is reported as hap_audio_key_history.
                    byte[] fingerprint;
                    try {
                        fingerprint = MessageDigest.getInstance("SHA-256")
                                .digest(audioKey);
                    } catch (NoSuchAlgorithmException unavailable) {
                        throw new IOException("hap_audio_key_history");
                    }
                    // The budget is checked first, then every earlier digest is compared with
                    // MessageDigest.isEqual. On rejection the new digest is zeroed. On success the
                    // list holds it until close().
                    try {
                        if (audioKeyFingerprints.size()
                                        >= MAX_AUDIO_KEY_EPOCHS) {
                            throw new IOException(
                                    "hap_audio_key_history_budget");
                        }
                        for (byte[] previous : audioKeyFingerprints) {
                            if (MessageDigest.isEqual(
                                    previous, fingerprint)) {
                                throw new IOException(
                                        "hap_audio_key_reused");
                            }
                        }
                        audioKeyFingerprints.add(fingerprint);
                    } catch (Throwable rejected) {
                        Arrays.fill(fingerprint, (byte) 0);
                        throw rejected;
                    }
                    // The receiver is built from the local key, which the finally below zeroes
                    // whether construction succeeds or fails.
                    audio = new AirPlayHapAudioReceiver(
                            control, audioFormat, audioKey, event,
                            sharedClock,
                            new AirPlayHapAudioReceiver.Output() {
                                @Override
                                public void onAudioPacket(
                                        byte[] data,
                                        long presentationUs)
                                        throws IOException {
                                    // target is read once into a local because close() may null
                                    // the volatile field between the check and the call. A missing
                                    // target is reported as hap_audio_sink_closed.
                                    AirPlayHapRenderTarget current =
                                            target;
                                    if (current == null) {
                                        throw new IOException(
                                                "hap_audio_sink_closed");
                                    }
                                    current.onAudioPacket(
                                            data, presentationUs);
                                }

                                @Override
                                public void onAudioDiscontinuity()
                                        throws IOException {
                                    AirPlayHapRenderTarget current =
                                            target;
                                    if (current == null) {
                                        throw new IOException(
                                                "hap_audio_sink_closed");
                                    }
                                    current.onAudioDiscontinuity();
                                }

                                @Override
                                public void onAudioActivity() {
                                    // Audio packets count as media activity for the transport, so
                                    // an audio-only session is not treated as idle.
                                    transport.authenticatedMediaActivity();
                                }

                                @Override
                                public void onAudioFatal() {
                                    // A fatal audio error tears down the control socket and the
                                    // probe. During a teardown drain closeControl returns without
                                    // doing anything.
                                    closeControl();
                                }
                            });
                    // The target learns the audio format only after the receiver exists, so a
                    // receiver failure leaves the target unconfigured.
                    target.onAudioConfig(audioFormat);
                } finally {
                    if (audioKey != null) {
                        Arrays.fill(audioKey, (byte) 0);
                    }
                }
            }
            // Collects the stream entries for the reply: video entries from the transport's
            // answer, then a locally built audio entry.
            List<Object> streams = new ArrayList<Object>();
            if (videoStream != null) {
                // The video streamConnectionID must be an integer, otherwise the setup fails as
                // hap_setup_type_unsupported.
                if (!(videoStream.get("streamConnectionID")
                        instanceof Long)) {
                    throw new IOException("hap_setup_type_unsupported");
                }
                // key is held in the method-scope variable so the outer finally can zero it after
                // the cipher is created.
                id = (Long) videoStream.get("streamConnectionID");
                key = hap.deriveMirrorOutputKey(id);
                cipher = new AirPlayHapMirrorCipher(key);
                // The transport gets a freshly built XML plist holding only the type and the ID,
                // not the sender's dictionary. The ID is printed unsigned, so an ID of -1 appears
                // as 18446744073709551615.
                String reply = "<plist version=\"1.0\"><dict>"
                        + "<key>streams</key><array><dict>"
                        + "<key>type</key><integer>110</integer>"
                        + "<key>streamConnectionID</key>"
                        + "<integer>"
                        + Long.toUnsignedString(id)
                        + "</integer></dict></array></dict>"
                        + "</plist>";
                byte[] transportBody = reply.getBytes(
                        StandardCharsets.UTF_8);
                byte[] sourceReply = null;
                Object sourceObject = null;
                IOException transportFailure = null;
                // The transport's reply is parsed and its "streams" entries are copied into the
                // reply list. IOExceptions keep their reason. Any other exception, such as a
                // non-dictionary reply or a missing streams list, becomes hap_setup_plist.
                try {
                    sourceReply = transport.setup(transportBody);
                    sourceObject = LelinkPlist.parseAirPlay(sourceReply);
                    streams.addAll((List<?>)
                            ((Map<?, ?>) sourceObject).get("streams"));
                } catch (IOException failure) {
                    transportFailure = failure;
                } catch (Exception malformed) {
                    transportFailure =
                            new IOException("hap_setup_plist");
                } finally {
                    // The sent body, the raw reply and the parsed reply are zeroed before any
                    // stored failure is rethrown, so the error path clears them too.
                    Arrays.fill(transportBody, (byte) 0);
                    if (sourceReply != null) {
                        Arrays.fill(sourceReply, (byte) 0);
                    }
                    wipe(sourceObject);
                    if (transportFailure != null) {
                        throw transportFailure;
                    }
                }
            }
            // The audio entry reports the ports chosen by the receiver, taken after it was built.
            if (audioStream != null) {
                streams.add(LelinkPlist.map(
                        "type", 96,
                        "dataPort", audio.dataPort(),
                        "controlPort", audio.controlPort()));
            }
            // stage becomes 2 only after the reply is encoded, so an encoding failure leaves the
            // probe closed via the catch, never half-ready.
            byte[] reply = AirPlaySetupReply.encode(
                    LelinkPlist.map("streams", streams));
            stage = 2;
            if (videoStream != null) {
                event.accept("probe_mirror_setup_type110");
            }
            if (audioStream != null) {
                event.accept("probe_audio_setup_type96");
                // The audio receiver is started last, after everything that could throw has
                // succeeded.
                audio.start();
            }
            return reply;
        } catch (IOException failure) {
            if (target != null) {
                target.fail(
                        "airplay_setup_failed");
            }
            close();
            event.accept("probe_mirror_setup_rejected_"
                    + fixedReason(failure.getMessage()));
            throw failure;
        } finally {
            wipe(value);
        }
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /**
     * True once the stage-one setup succeeded and the probe is not closed.
     */
    synchronized boolean armed() {
        return !closed && stage >= 1;
    }

    /**
     * True only after a stream setup succeeded and while the probe is open.
     */
    synchronized boolean ready() {
        return !closed && stage == 2;
    }

    /**
     * Not synchronized, so control traffic can refresh the transport's activity tracking while
     * another thread holds the probe's lock.
     */
    void controlActivity() {
        transport.controlActivity();
    }

    /**
     * Validates a teardown body and returns true when the whole session should end, false when
     * only audio is retired. A closed probe is accepted only inside the drain window. For a live
     * probe, [{type:96}] returns false and [{type:110}] returns true.
     */
    synchronized boolean prepareTeardown(byte[] body)
            throws IOException {
        if (closed && !awaitingTeardown()) {
            throw new IOException("hap_media_closed");
        }
        // An empty body, a dictionary without streams, or an empty streams list each mean a
        // session-wide teardown.
        if (body.length == 0) {
            event.accept("probe_teardown_metadata body_empty=true"
                    + " scope=session");
            return true;
        }
        Object root = null;
        try {
            try {
                root = LelinkPlist.parseAirPlay(body);
            } catch (Exception malformed) {
                throw new IOException("hap_teardown_plist");
            }
            if (!(root instanceof Map)) {
                throw new IOException("hap_teardown_dictionary");
            }
            Map<?, ?> dictionary = (Map<?, ?>) root;
            if (!dictionary.containsKey("streams")) {
                event.accept("probe_teardown_metadata body_empty=false"
                        + " streams_present=false scope=session");
                return true;
            }
            Object rawStreams = dictionary.get("streams");
            if (!(rawStreams instanceof List)) {
                throw new IOException("hap_teardown_streams");
            }
            List<?> streams =
                    (List<?>) rawStreams;
            event.accept("probe_teardown_metadata body_empty=false"
                    + " streams_present=true"
                    + " count=" + streams.size());
            if (streams.isEmpty()) {
                return true;
            }
            // Inside the drain window the probe is already closed, so any listed streams are
            // treated as a session teardown. That also relaxes the check for video without a
            // cipher.
            boolean sessionTeardown = closed;
            if (streams.size() > 2) {
                throw new IOException("hap_teardown_streams");
            }
            boolean audioSeen = false;
            boolean videoSeen = false;
            for (Object rawStream : streams) {
                if (!(rawStream instanceof Map)) {
                    throw new IOException("hap_teardown_streams");
                }
                Map<?, ?> stream = (Map<?, ?>) rawStream;
                Object rawType = stream.get("type");
                Object rawStreamId = stream.get("streamID");
                event.accept("probe_teardown_stream type_integer="
                        + (rawType instanceof Long)
                        + " type=" + (rawType instanceof Long
                                ? rawType : -1)
                        + " stream_id_present="
                        + stream.containsKey("streamID")
                        + " stream_id_integer="
                        + (rawStreamId instanceof Long)
                        + " stream_id_zero="
                        + Long.valueOf(0L).equals(rawStreamId)
                        + " audio_active=" + (audio != null)
                        + " video_active=" + (cipher != null)
                        + " retired=" + sessionTeardown);
                // These locals shadow the audio field, so inside this loop "audio" means the
                // boolean stream-type flag, not the receiver.
                boolean audio = Long.valueOf(96L).equals(rawType);
                boolean video = Long.valueOf(110L).equals(rawType);
                // && binds tighter than ||. A type other than 96 or 110 always fails, and video
                // fails only on a live probe that never set up video.
                if (!audio && !video || (!sessionTeardown
                        && (video && cipher == null))) {
                    throw new IOException(
                            "hap_teardown_type_unsupported");
                }
                if (audio && audioSeen || video && videoSeen) {
                    throw new IOException("hap_teardown_streams");
                }
                audioSeen |= audio;
                videoSeen |= video;
                // streamID is optional, but when present it must be the integer 0. For example,
                // streamID 5 or the string "0" both fail.
                if (stream.containsKey("streamID")
                        && (!(rawStreamId instanceof Long)
                                    || !Long.valueOf(0L)
                                               .equals(rawStreamId))) {
                    throw new IOException("hap_teardown_stream_id");
                }
            }
            return sessionTeardown || videoSeen;
        } catch (IOException failure) {
            event.accept("probe_teardown_rejected_"
                    + fixedReason(failure.getMessage()));
            throw failure;
        } finally {
            wipe(root);
        }
    }

    /**
     * Needs stage one and a verified pairing. The body must be 8 to 2048 bytes, declared as a
     * binary plist, and start with the ASCII magic "bplist00". Shape failures are logged before
     * any parsing.
     */
    synchronized void audioMode(byte[] body, String contentType)
            throws IOException {
        if (closed || stage < 1 || !hap.verified()) {
            throw new IOException("hap_audio_mode_state");
        }
        if (!"application/x-apple-binary-plist"
                .equalsIgnoreCase(contentType)
                || body.length < 8 || body.length > 2048
                || body[0] != 'b' || body[1] != 'p'
                || body[2] != 'l' || body[3] != 'i'
                || body[4] != 's' || body[5] != 't'
                || body[6] != '0' || body[7] != '0') {
            event.accept("probe_audio_mode_shape root=invalid");
            throw new IOException("hap_audio_mode_plist");
        }
        Object root = null;
        try {
            try {
                root = LelinkPlist.parseAirPlay(body);
            } catch (Exception malformed) {
                event.accept("probe_audio_mode_shape root=invalid");
                throw new IOException("hap_audio_mode_plist");
            }
            if (!(root instanceof Map)) {
                event.accept("probe_audio_mode_shape root="
                        + "non_dictionary");
                throw new IOException("hap_audio_mode_dictionary");
            }
            Map<?, ?> dictionary = (Map<?, ?>) root;
            Object rawMode = dictionary.get("audioMode");
            String mode;
            // Only two string values map to named modes; everything else, including non-strings,
            // is logged as "other".
            if ("default".equals(rawMode)) {
                mode = "default";
            } else if ("moviePlayback".equals(rawMode)) {
                mode = "movie_playback";
            } else {
                mode = "other";
            }
            // The value's type is logged only for diagnostics and is not used to decide anything.
            String valueType = rawMode == null ? "absent"
                    : rawMode instanceof String ? "string"
                    : rawMode instanceof Long ? "integer"
                    : rawMode instanceof Boolean ? "boolean"
                    : rawMode instanceof byte[] ? "data"
                    : rawMode instanceof List ? "array"
                    : rawMode instanceof Map ? "dictionary" : "other";
            // The field count is capped at 16 in the log. unknown_keys is true when the dictionary
            // has any key besides audioMode.
            event.accept("probe_audio_mode_shape root=dictionary"
                    + " fields_capped="
                    + Math.min(dictionary.size(), 16)
                    + " audio_mode_present="
                    + dictionary.containsKey("audioMode")
                    + " value_type=" + valueType
                    + " mode=" + mode
                    + " unknown_keys="
                    + (dictionary.size() > (dictionary.containsKey(
                            "audioMode") ? 1 : 0)));
            // Only a one-key dictionary whose audioMode is "default" or "moviePlayback" is
            // applied. An extra key, even with a valid mode, is rejected.
            if (dictionary.size() != 1 || !(rawMode instanceof String)
                    || "other".equals(mode)) {
                throw new IOException(
                        "hap_audio_mode_unsupported");
            }
            movieAudioMode = "movie_playback".equals(mode);
            event.accept("probe_audio_mode_applied"
                    + " mode=" + (movieAudioMode
                            ? "movie_playback" : "default")
                    + " pipeline_preserved=true");
        } finally {
            wipe(root);
        }
    }

    /**
     * Requires an empty body. The optional audioInfo must be "seq=N;rtptime=M" in either order, at
     * most 96 characters. For example, "seq=12; rtptime=4000" passes and flushes audio at RTP time
     * 4000.
     */
    synchronized void flush(byte[] body, String audioInfo)
            throws IOException {
        if (closed || stage < 1 || !hap.verified()) {
            throw new IOException("hap_flush_state");
        }
        if (body.length != 0) {
            throw new IOException("hap_flush_body");
        }
        Long flushRtpTime = null;
        if (audioInfo != null) {
            if (audioInfo.length() > 96) {
                throw new IOException("hap_flush_rtp_info");
            }
            // The -1 limit keeps empty trailing tokens, so "seq=1;rtptime=2;" fails on the empty
            // last token.
            String[] tokens = audioInfo.split(";", -1);
            boolean sequence = false;
            for (String token : tokens) {
                String[] assignment = token.trim().split("=", -1);
                // The regex allows at most ten digits, so parseLong cannot overflow. The range
                // checks then hold seq to 65535 and rtptime to 0xffffffff.
                if (assignment.length != 2
                        || !assignment[1].matches("[0-9]{1,10}")) {
                    throw new IOException("hap_flush_rtp_info");
                }
                long value;
                try {
                    value = Long.parseLong(assignment[1]);
                } catch (NumberFormatException malformed) {
                    throw new IOException("hap_flush_rtp_info");
                }
                // Each key is accepted once. A repeated key, an unknown key or an out-of-range
                // value all fail as hap_flush_rtp_info.
                if ("seq".equals(assignment[0]) && !sequence
                        && value <= 65535L) {
                    sequence = true;
                } else if ("rtptime".equals(assignment[0])
                        && flushRtpTime == null
                        && value <= 0xffffffffL) {
                    flushRtpTime = value;
                } else {
                    throw new IOException("hap_flush_rtp_info");
                }
            }
            if (!sequence || flushRtpTime == null) {
                throw new IOException("hap_flush_rtp_info");
            }
        }
        // Only audio is flushed, with a null RTP time when no audioInfo was given. Video state is
        // left untouched.
        AirPlayHapAudioReceiver activeAudio = audio;
        if (activeAudio != null) {
            activeAudio.flush(flushRtpTime);
        }
        event.accept("probe_mirror_flush_audio_only audio_active="
                + (audio != null)
                + " video_preserved=" + (cipher != null));
    }

    synchronized boolean retired() {
        return closed;
    }

    /**
     * Reads the volatile deadline without locking. It is true only between onClosed's media_eof
     * handling and the end of the two-second window.
     */
    boolean awaitingTeardown() {
        long deadline = teardownDrainUntilNs;
        return deadline != 0L && System.nanoTime() < deadline;
    }

    /**
     * Acknowledges without action inside the drain window. A session teardown is handed to the
     * transport. Otherwise it retires only the audio stream of a live probe, and a closed probe
     * outside the window throws.
     */
    synchronized void teardown(boolean sessionTeardown)
            throws IOException {
        if (closed && awaitingTeardown()) {
            event.accept("probe_teardown_retired_ack");
            return;
        }
        if (sessionTeardown) {
            transport.teardown();
            return;
        }
        if (!closed) {
            // Nulling audio lets a later setup add a new audio stream. The key-fingerprint history
            // is kept, so that new stream still cannot reuse an old key.
            AirPlayHapAudioReceiver activeAudio = audio;
            if (activeAudio != null) {
                activeAudio.close();
                audio = null;
                if (target != null) {
                    target.onAudioStop();
                }
            }
            event.accept("probe_audio_stream_retired video_preserved="
                    + (cipher != null));
            return;
        }
        throw new IOException("hap_media_closed");
    }

    /**
     * Without a target, pipeline metadata falls back to OFF, so the tracing hooks below can always
     * be called.
     */
    private AirPlayHapPipelineMetadata metadata() {
        AirPlayHapRenderTarget current = target;
        return current == null
                ? AirPlayHapPipelineMetadata.OFF
                : current.pipelineMetadata();
    }

    @Override
    public boolean tracePackets() {
        return metadata().enabled();
    }

    /**
     * Records the packet-read point for the current pipeline generation at the wall time the
     * transport supplies.
     */
    @Override
    public void onPacketRead(long wallNs) {
        AirPlayHapPipelineMetadata current = metadata();
        current.pointAt(
                AirPlayHapPipelineMetadata.Stage.PACKET,
                current.generation, wallNs);
    }

    /**
     * Accepts packets only in stage 2 with video set up and on the negotiated channel. header[4]
     * is read as an unsigned type: 0 is video, 1 is config, and 2 or 5 are keepalive. Decryption
     * and dispatch are timed separately.
     */
    @Override
    public synchronized void onMirrorPacket(
            long channel, byte[] header, byte[] encrypted)
            throws IOException {
        if (closed || stage != 2 || cipher == null
                || channel != id) {
            throw new IOException("hap_media_state");
        }
        int type = header[4] & 255;
        packets++;
        if (packets == 1L) {
            event.accept("probe_mirror_packet_received");
        }
        if (packets <= 4L) {
            event.accept("probe_mirror_packet_shape"
                    + " type=" + type
                    + " length=" + encrypted.length);
        }
        AirPlayHapPipelineMetadata current = metadata();
        long dispatchStarted = current.start(
                AirPlayHapPipelineMetadata.Stage.DISPATCH,
                current.generation);
        byte[][] plain = null;
        try {
            long authStarted = current.start(
                    AirPlayHapPipelineMetadata.Stage.AUTH,
                    current.generation);
            try {
                plain = cipher.decrypt(header, encrypted);
            } finally {
                current.finish(
                        AirPlayHapPipelineMetadata.Stage.AUTH,
                        current.generation, authStarted);
            }
            // authenticated counts decrypted units. The first video packet logs whether the shared
            // clock already has a network mapping.
            if (type == 0) {
                if (authenticated == 0L) {
                    event.accept("probe_mirror_video_authenticated"
                            + " clock_mode="
                            + (sharedClock.timing.ready(
                                    System.nanoTime())
                                    ? "network_mapped"
                                    : "video_fallback_unsynchronized"));
                }
                authenticated += plain.length;
            } else if (type == 1) {
                if (configs < 4L) {
                    event.accept("probe_mirror_type_config_clear");
                }
            } else if (type == 2 || type == 5) {
                if (packets <= 4L) {
                    event.accept("probe_mirror_type_keepalive");
                }
            }
            // Only video packets get a timestamp from the header. Other types pass 0.
            long pts = type == 0
                    ? sharedClock.video(
                            header, System.nanoTime()) : 0L;
            // True on the first video packet, because the counter was zero before it was added to.
            if (type == 0 && authenticated == plain.length) {
                event.accept("probe_clock_video_origin "
                        + sharedClock.videoOriginMetadata());
            }
            // Every decrypted unit goes to the syntax stage with the packet's type and timestamp.
            // Its callbacks above then reach the target.
            for (byte[] unit : plain) {
                syntax.acceptSharedClear(type, pts, unit);
            }
        } catch (IOException failure) {
            String reason = failure.getMessage();
            if (target != null) {
                target.fail("airplay_decoder_prepare"
                        .equals(reason) ? "decoder_error"
                        : "hap_mirror_authentication"
                        .equals(reason)
                        ? "media_authentication_failed"
                        : type == 1
                        ? "airplay_config_invalid"
                        : "airplay_media_invalid");
            }
            event.accept(
                    "probe_mirror_packet_rejected_"
                    + fixedReason(reason));
            event.accept(
                    "hap_mirror_authentication"
                            .equals(reason)
                    ? "probe_mirror_authentication_rejected"
                    : "hap_mirror_type_unsupported"
                            .equals(reason)
                    ? "probe_mirror_type_unsupported"
                    : type == 1
                    ? "probe_mirror_config_rejected"
                    : "probe_mirror_protocol_rejected");
            throw failure;
        } finally {
            // Decrypted units are zeroed after dispatch or failure, and the dispatch timing is
            // always finished.
            if (plain != null) {
                for (byte[] unit : plain) {
                    Arrays.fill(unit, (byte) 0);
                }
            }
            current.finish(
                    AirPlayHapPipelineMetadata.Stage.DISPATCH,
                    current.generation, dispatchStarted);
        }
    }

    @Override
    public void onTimingWire(
            int length, int protocol, boolean matchedPeer) {
        // The post-increment lets the first four calls log and suppresses later ones.
        if (timingShapes++ < 4) {
            event.accept("probe_clock_wire"
                    + " length=" + length
                    + " type=" + protocol
                    + " negotiated_peer=" + matchedPeer);
        }
    }

    /**
     * The round trip is logged in microseconds, for example 1_500_000 ns becomes 1500, along with
     * the mapping and media-domain readiness.
     */
    @Override
    public void onTimingSample(boolean accepted, long rttNanos) {
        if (timingMetadata++ < 4) {
            event.accept("probe_clock_timing"
                    + " valid=" + accepted
                    + " rtt_us=" + (rttNanos / 1000L)
                    + " mapping_ready="
                    + sharedClock.timing.ready(System.nanoTime())
                    + " media_domain_ready="
                    + sharedClock.synchronizedAt(
                            System.nanoTime())
                    + " " + sharedClock.timing.metadata());
        }
    }

    /**
     * The three event-channel callbacks pass their signals straight to the key-frame events
     * object.
     */
    @Override
    public void onEventConnected() {
        keyFrames.connected();
    }

    @Override
    public void onEventData(byte[] plaintext) throws IOException {
        keyFrames.feed(plaintext);
    }

    @Override
    public void onEventEof() throws IOException {
        keyFrames.eof();
    }

    /**
     * The drain window opens only for a media_eof on a still-open, verified probe. The deadline is
     * set under the lock before close(), so awaitingTeardown() is already true when close() runs.
     */
    @Override
    public void onClosed(String reason) {
        event.accept("probe_mirror_transport_closed");
        event.accept("probe_mirror_transport_closed_"
                + fixedReason(reason));
        boolean drain;
        synchronized (this) {
            drain = !closed && "media_eof".equals(reason)
                    && hap.verified();
            if (drain) {
                teardownDrainUntilNs = System.nanoTime()
                        + 2_000_000_000L;
            }
        }
        close();
        if (drain) {
            event.accept("probe_control_teardown_drain"
                    + " milliseconds=2000");
            // The daemon thread sleeps out what is left of the window and then closes the control
            // socket. Sleep takes milliseconds plus nanoseconds, so 1_500_000_123 ns remaining
            // becomes 1500 ms and 123 ns.
            Thread cleanup = new Thread(() -> {
                try {
                    long remaining = teardownDrainUntilNs
                            - System.nanoTime();
                    if (remaining > 0L) {
                        Thread.sleep(remaining / 1_000_000L,
                                (int) (remaining % 1_000_000L));
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                try {
                    control.close();
                } catch (IOException ignored) {
                    // Best-effort close.
                }
            }, "hap-teardown-drain");
            cleanup.setDaemon(true);
            cleanup.start();
        } else {
            try {
                control.close();
            } catch (IOException ignored) {
                // Best-effort close.
            }
        }
    }

    /**
     * Skipped during the drain window so the control socket stays open for the teardown exchange.
     * Otherwise it closes the socket, then the probe.
     */
    private void closeControl() {
        if (awaitingTeardown()) {
            return;
        }
        try {
            control.close();
        } catch (IOException ignored) {
            // Best-effort close.
        }
        close();
    }

    /**
     * Runs once; later calls return immediately. It shuts down the transport, events, audio,
     * cipher and syntax, logs the clock summary before closing the clock, zeroes fingerprints, and
     * closes the target. The counters are not reset, so the final counts event reflects the whole
     * session.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        transport.controlClosed();
        keyFrames.close();
        AirPlayHapAudioReceiver activeAudio = audio;
        if (activeAudio != null) {
            activeAudio.close();
        }
        audio = null;
        AirPlayHapMirrorCipher activeCipher = cipher;
        if (activeCipher != null) {
            activeCipher.close();
        }
        cipher = null;
        syntax.close();
        event.accept("probe_clock_summary "
                + sharedClock.timing.summary());
        sharedClock.close();
        id = 0L;
        for (byte[] fingerprint : audioKeyFingerprints) {
            Arrays.fill(fingerprint, (byte) 0);
        }
        audioKeyFingerprints.clear();
        if (target != null) {
            target.close();
        }
        target = null;
        event.accept("probe_mirror_counts packets=" + packets
                + " configs=" + configs
                + " authenticated=" + authenticated
                + " access_units=" + accessUnits);
    }

    /**
     * Limits logged reasons to a fixed whitelist. Any other message, including null, becomes
     * "other", so event names come from a known set.
     */
    private static String fixedReason(String reason) {
        if (reason == null) {
            return "other";
        }
        switch (reason) {
            case "setup_stream_count":
            case "setup_stream_unsupported":
            case "setup_stream_type":
            case "setup_stream_id":
            case "setup_stream_state":
            case "setup_duplicate_stage1":
            case "setup_audio_unsupported":
            case "setup_timing_unsupported":
            case "setup_dictionary":
            case "setup_plist":
            case "setup_error":
            case "setup_bind_failed":
            case "setup_timing_port":
            case "setup_closed":
            case "control_closed":
            case "connect_timeout":
            case "media_timeout":
            case "media_eof":
            case "media_end":
            case "event_end":
            case "event_write_end":
            case "event_write_timeout":
            case "timing_end":
            case "teardown":
            case "idle_timeout":
            case "interrupted":
            case "closed":
            case "airplay_owner_busy":
            case "airplay_owner_retired":
            case "airplay_decoder_prepare":
            case "airplay_config_missing":
            case "mirror_config_missing":
            case "mirror_empty_video":
            case "mirror_pts_nonmonotonic":
            case "mirror_clock_limit":
            case "mirror_clock_reversed":
            case "sps_chroma": case "sps_dimensions":
            case "sps_ue_limit": case "sps_truncated":
            case "sps_poc_type": case "sps_poc_cycles":
            case "avcc_truncated": case "avcc_header":
            case "avcc_au_limit": case "avcc_au_length":
            case "avcc_au_header": case "avcc_au_empty":
            case "avcc_nal_length_size": case "avcc_sps_count":
            case "avcc_sps": case "avcc_pps_count": case "avcc_pps":
            case "avcc_extension_sps_mismatch":
            case "avcc_extension_profile":
            case "avcc_extension_depth":
            case "avcc_extension_reserved":
            case "avcc_extension_truncated":
            case "avcc_sps_ext_unsupported":
            case "avcc_tail_unsupported":
            case "avcc_nal_type": case "avcc_profile_mismatch":
            case "avcc_size_limit": case "avcc_reserved":
            case "hap_setup_plist": case "hap_setup_dict":
            case "hap_setup_legacy_key":
            case "hap_setup_encryption_type_unsupported":
            case "hap_setup_streams": case "hap_setup_stream":
            case "hap_setup_type_unsupported":
            case "hap_audio_format": case "hap_audio_type":
            case "hap_audio_connections":
            case "hap_audio_channels_conflict":
            case "hap_audio_rate_conflict":
            case "hap_audio_spf": case "hap_audio_bind":
            case "hap_audio_control": case "hap_audio_control_port":
            case "hap_audio_decoder_prepare":
            case "hap_audio_duplicate":
            case "hap_audio_sink_closed":
            case "hap_audio_format_conflict":
            case "hap_audio_field_type":
            case "hap_audio_ct_conflict":
            case "hap_audio_redundant":
            case "hap_audio_sink_unsupported":
            case "hap_audio_stream_id": case "hap_audio_key_length":
            case "hap_audio_legacy_key":
            case "hap_audio_key_history":
            case "hap_audio_key_reused":
            case "hap_audio_key_history_budget":
            case "hap_teardown_plist": case "hap_teardown_dictionary":
            case "hap_teardown_streams":
            case "hap_teardown_stream_id":
            case "hap_teardown_type_unsupported":
            case "hap_audio_retirement_pending":
            case "hap_media_state":
            case "hap_mirror_frame_shape":
            case "hap_mirror_payload_limit":
            case "hap_mirror_payload_length":
            case "hap_mirror_clear_length":
            case "hap_mirror_authentication":
            case "hap_mirror_type_unsupported":
            case "hap_mirror_tag_truncated":
            case "hap_mirror_nonce_exhausted":
            case "hap_mirror_split_length":
            case "hap_mirror_crypto_failure":
            case "hap_mirror_crypto_cleanup":
                return reason;
            default:
                return "other";
        }
    }

    /**
     * Recursively zeroes byte arrays inside map values and list elements. Strings, numbers and map
     * keys are left as they are.
     */
    private static void wipe(Object value) {
        if (value instanceof byte[]) {
            Arrays.fill((byte[]) value, (byte) 0);
        } else if (value instanceof Map<?, ?>) {
            for (Object child : ((Map<?, ?>) value).values()) {
                wipe(child);
            }
        } else if (value instanceof List<?>) {
            for (Object child : (List<?>) value) {
                wipe(child);
            }
        }
    }
}
