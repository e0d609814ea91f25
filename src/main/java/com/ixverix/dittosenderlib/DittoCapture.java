/*
 * Captures the device screen through a MediaProjection virtual display that feeds an H.264 surface
 * encoder, and optionally captures playback audio through AudioRecord into an Opus encoder,
 * handing encoded frames to the DittoWrapper for sending. A worker loop (trigger) reads PCM chunks
 * into audioBuffers, the audio encoder's input callback drains them, and the output callbacks of
 * both encoders pass frames to sendAudioFrame and sendVideoFrame. Those send at once when
 * frameMode is on and every stream in use has produced output; otherwise they cache frames until
 * flushFrames(true) replays them. A capture starts with startCapture, whose consent comes back
 * through onActivityResult, and ends with stopCapture, both driven by wrapper events through
 * wrapperChangedState and didStop. Shared caches and flags are guarded by a reentrant lock wrapper
 * that records its outermost lock() owner in locker.
 */
package com.ixverix.dittosenderlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Surface;

import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.javautilities.StatsCaptureTag;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Lock by delegating to the ReentrantLock field, ThreadFactory so it can build the
 * executor's threads, and OnRecordPositionUpdateListener because it registers itself on the
 * recorder.
 */
public class DittoCapture extends DittoLoop implements DittoWrapperListener, Lock, ThreadFactory, AudioRecord.OnRecordPositionUpdateListener {

    /**
     * One raw PCM chunk read by trigger, waiting for the audio encoder's input callback; after the
     * flip in trigger, bytes spans position 0 to size, and pts is in microseconds from getPTS.
     */
    private class DittoAudioBuffer {
        public ByteBuffer bytes;
        public int size;
        public long pts;
        public boolean keyframe;

        public DittoAudioBuffer(ByteBuffer bytes, int size, long pts) {
            this.bytes = bytes;
            this.size = size;
            this.pts = pts;
        }
    }

    /**
     * An encoded video output held in framesVideo while frames are cached, keeping the dimensions
     * and SPS/PPS bytes passed in at the time it was cached.
     */
    private class DittoVideoFrame {
        public MediaCodec.BufferInfo info;
        public byte[] dataArray;
        public long pts;
        public int width;
        public int height;
        public byte[] extraData;
        public boolean keyframe;

        public DittoVideoFrame(MediaCodec.BufferInfo info, byte[] dataArray, long pts, int width, int height, byte[] extraData, boolean keyframe) {
            this.info = info;
            this.dataArray = dataArray;
            this.pts = pts;
            this.width = width;
            this.height = height;
            this.extraData = extraData;
            this.keyframe = keyframe;
        }
    }

    /**
     * An encoded audio output held in framesAudio while frames are cached, so it can be replayed
     * by flushFrames or the drain in sendAudioFrame.
     */
    private class DittoAudioFrame {
        public MediaCodec.BufferInfo info;
        public byte[] dataArray;
        public long pts;
        public boolean keyframe;

        public DittoAudioFrame(MediaCodec.BufferInfo info, byte[] dataArray, long pts, boolean keyframe) {
            this.info = info;
            this.dataArray = dataArray;
            this.pts = pts;
            this.keyframe = keyframe;
        }
    }

    private static final String TAG = "DT-Capture";
    /**
     * Used as a byte count: trigger allocates and reads 1024 bytes per pass, which with 16-bit
     * mono PCM is 512 samples, or 64 ms at 8000 Hz. It is also the unit that bufferSize is built
     * from.
     */
    private static final int samplesPerFrame = 1024;

    private static final int audioChannels = AudioFormat.CHANNEL_IN_MONO;
    private static final int audioSource = MediaRecorder.AudioSource.DEFAULT;
    /**
     * Must agree with the mono channel mask; it is given to the encoder format and to
     * sendAudioData.
     */
    private static final int channelCount = 1;
    /**
     * Audio-only bit rate in bits per second for the Opus encoder; the video encoder sets its own
     * rate.
     */
    private static final int bitRate = 64000;
    private static final String audioFormat = MediaFormat.MIMETYPE_AUDIO_OPUS;
    private static final String videoFormat = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * Checked separately for framesAudio and framesVideo; when either reaches 100 entries it is
     * emptied, the incoming frame is dropped and cacheLimitError reports it.
     */
    private static final int cacheLimitFrames = 100; //dropping after this
    /**
     * Bounds audioBuffers; at up to 1024 bytes per chunk, 10000 chunks is about 10 MB of direct
     * buffers before trigger empties the queue.
     */
    private static final int cacheLimitBuffers = 10000; //dropping after this

    /**
     * Shared by the AudioRecord format, the encoder format and every sendAudioData call, so
     * changing it changes all three together.
     */
    private static final int sampleRate = 8000;
    /**
     * Size of the virtual display and the encoder input; width and height start here and are
     * replaced by the size the encoder reports in its output format.
     */
    private static final int widthDefault = 1080;
    private static final int heightDefault = 720;

    /**
     * With samplesPerFrame this gives the default recorder buffer of 25 * 1024 = 25600 bytes; it
     * is also passed through to sendAudioData.
     */
    private static final int framesPerBuffer = 25;
    private static final int audioConfig = 2;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * True only after setupVirtualDisplay has created the display and started the video encoder,
     * and reset by stopCapture; didStop ignores stops while it is false.
     */
    private boolean isStreaming;
    /**
     * Mirrors the wrapper's last reported state as set in wrapperChangedState, and is what
     * updateUI shows.
     */
    private ConnectionState connectionState;

    /**
     * Obtained in startCapture and used by setupMediaProjection to turn the stored consent result
     * into a MediaProjection.
     */
    private MediaProjectionManager projectionManager;
    private MediaProjection projector;
    /**
     * Consent result saved by onActivityResult so setupMediaProjection can build the projection
     * from it.
     */
    private Intent projectionData;
    private int projectionResultCode;

    private MediaCodec encoderAudio;
    private MediaCodec encoderVideo;
    /**
     * Input surface created by the video encoder; the virtual display renders into it, so the
     * encoder reads frames with no per-frame copy in this class.
     */
    private Surface encoderSurface;

    /**
     * SPS bytes followed by PPS bytes, rebuilt under the lock whenever the video encoder reports a
     * new output format; sendVideoFrame sends its backing array with each frame.
     */
    private ByteBuffer extraData;

    private int width;
    private int height;
    /**
     * Each flips to true on its encoder's first output and is reset by its setup method;
     * sendAudioFrame and sendVideoFrame only send directly once every stream in use has started.
     */
    private boolean hasAudio;
    private boolean hasVideo;

    private AudioRecord recorder;
    /**
     * Byte size of the AudioRecord buffer, fixed in the constructor so it is never below the
     * platform minimum.
     */
    private int bufferSize;

    private DittoCaptureListener listener; //a general listener type

    private VirtualDisplay virtualDisplay;
    /**
     * Counts startCapture calls; didStop decrements it and only tears the capture down when it
     * falls to zero or below.
     */
    private int connections;

    private ReentrantLock lock; //recursive lock for thread safe access to media components
    /**
     * Thread that made the outermost lock() call, or null; sendAudioFrame and sendVideoFrame read
     * it to decide whether to try the lock and drain cached frames.
     */
    private AtomicReference<Thread> locker;
    /**
     * Four-thread pool built by newThread, used only to deliver the audio recording callback.
     */
    private Executor executor;

    /**
     * Counts video encoder outputs; each value tags the stats samples of one frame and is stored
     * in framePresentationIndices under its presentation time.
     */
    private int frameIndex; //track encoded frames
    private HashMap<Long, Integer> framePresentationIndices; //store presentation timestamp to quickly look up frame index

    /**
     * audioBuffers is filled by the worker thread in trigger and emptied from the head by the
     * audio encoder's input callback. frameMode true means outputs go straight to the wrapper;
     * false means they are cached in framesAudio and framesVideo.
     */
    private LockableList<DittoAudioBuffer> audioBuffers; //retain packets for sending later once valid
    private ArrayList<DittoAudioFrame> framesAudio; //retain packets for sending later once valid
    private ArrayList<DittoVideoFrame> framesVideo; //retain packets for sending later once valid
    private AtomicBoolean frameMode; //retained frames mode

    /**
     * Set by onWantPassword and cleared by onEnterPassword, always under the lock; connect reads
     * it to choose between asking for a password and reconnecting.
     */
    private boolean password;
    /**
     * Alias for this, used inside the anonymous codec and UI callbacks.
     */
    private DittoCapture that;

    public DittoCapture(DittoCaptureListener listener, Context context) {
        super();
        // Smallest buffer AudioRecord accepts for 8000 Hz, mono, 16-bit capture; the computed
        // bufferSize is kept at or above it.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, audioChannels, audioEncoding);
        this.frameIndex = 0;
        this.framePresentationIndices = new HashMap<>();
        this.audioBuffers = new LockableList<>();
        this.framesAudio = new ArrayList<>();
        this.framesVideo = new ArrayList<>();
        this.frameMode = new AtomicBoolean(false);
        this.password = false;
        this.that = this;
        this.listener = listener;
        this.extraData = null;
        this.width = widthDefault;
        this.height = heightDefault;
        this.connections = 0;
        this.lock = new ReentrantLock();
        this.locker = new AtomicReference<>();
        this.connectionState = ConnectionState.CONNECTED;
        this.projectionManager = null;
        this.projector = null;
        this.encoderAudio = null;
        this.encoderVideo = null;
        this.encoderSurface = null;
        // Passing this as the thread factory makes every pool thread come from newThread.
        this.executor = Executors.newFixedThreadPool(4, this);
        // Starts at 25 * 1024 = 25600 bytes. If the minimum were 30000, the rule below gives
        // (30000 / 1024 + 1) * 1024 * 2 = 30 * 1024 * 2 = 61440 bytes.
        this.bufferSize = framesPerBuffer * samplesPerFrame;
        if (bufferSize < minBufferSize) {
            //make sure we use more than the minimum buffer size (next multiple of samplesPerFrame, doubled)
            bufferSize = ((minBufferSize / samplesPerFrame) + 1) * samplesPerFrame * 2;
            if (bufferSize < minBufferSize) {
                bufferSize = minBufferSize; //fall back to the minimum if still insufficient
            }
        }
        // Registers with Ditto and starts the DittoLoop worker, which calls trigger; trigger
        // stalls until setupMediaProjection has created a recorder.
        begin(); //start worker thread
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * Reflects the display and encoder being live, not the network connection; see connectionState
     * for that.
     */
    public boolean getIsStreaming() {
        return this.isStreaming;
    }

    /**
     * REQUEST_MEDIA_PROJECTION_CODE matches the one passed by startCapture. The order of the setup
     * calls matters: the audio encoder needs the recorder made in setupMediaProjection, and the
     * virtual display needs the encoder surface and starts the video encoder.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
         if (requestCode == Constants.REQUEST_MEDIA_PROJECTION_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                Logger.i(TAG, "Screen capture cancelled");
                projectionManager = null; //a later startCapture may ask again
                return false; //doesn't handle capture, cancelled request
            } else {
                Logger.i(TAG, "Starting screen capture");
            }
            // Saved so setupMediaProjection, called next, can exchange them for a MediaProjection.
            this.projectionResultCode = resultCode;
            this.projectionData = data;
            //store parameters for reinitialization
            frameMode.set(false);
            // Frame mode was switched off just before this, so output from the new encoders is
            // cached until flushFrames(true) runs. Order matters: setupEncoderAudio needs the
            // recorder created here, and setupVirtualDisplay needs the encoder surface from
            // setupEncoderVideo.
            setupMediaProjection();
            // Null here when getMediaProjection threw or gave no projection; nothing is started in
            // that case.
            if (projector == null) {
                return false; //no projection to capture from, same as a cancelled request
            }
            setupEncoderAudio();
            setupEncoderVideo();
            setupVirtualDisplay();
            //start stats timer
            getDittoWrapper().startStats();
            // Runs later on the Ditto runner; when the share screen fragment is active and reports
            // it is the first, it switches to send mode right away instead of waiting for
            // didConnect.
            getDitto().run(new Runnable() {
                @Override
                public void run() {
                    if (getDittoActivity().checkActiveFragmentClass(ShareScreenFragment.class)) {
                        ShareScreenFragment shareScreenFragment = (ShareScreenFragment) getDittoActivity().getActiveFragment();
                        if (shareScreenFragment.getIsFirst()) {
                            flushFrames(true); //get data flowing already
                        }
                    }
                }
            });
            // The listener hears of the capture only after the encoders and the virtual display
            // have been set up.
            if (this.listener != null) {
                this.listener.captureBegin();
            }
            return true; //handled the capture, not canceled
        }
        return false; //doesn't handle request code other than capture media
    }

    /**
     * Copies the password flag under the lock into a local, so the wrapper calls below are made
     * without holding the lock.
     */
    public void connect() {
        boolean password = false;
        lock();
        try {
            password = this.password;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        // A pending password request takes priority; the wrapper is asked for it and no reconnect
        // is tried.
        if (password) {
            getDittoWrapper().wantsPassword();
        } else {
            // Unshare, reconnect and share always run in this order; share still runs when
            // reconnect fails, which is only logged.
            getDittoWrapper().unshare();
            if (!getDittoWrapper().reconnect()) {
                Logger.e(TAG, "Connection error!");
            }
            getDittoWrapper().share(); //connect sequence complete
        }
    }

    /**
     * stopCapture as written always returns true, so this always unshares and returns true.
     */
    public boolean disconnect() {
        if (stopCapture()) {
            getDittoWrapper().unshare();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every call bumps the connection counter, including calls that return false because a request
     * is already pending. A true result only means the consent screen was launched.
     */
    public boolean startCapture() {
        increaseConnection(); //track connections
        if (projectionManager != null) {
            return false;
        } else {
            // A non-null projectionManager marks a capture in progress; stopCapture, a cancelled
            // consent or a missing activity clears it so the next call can start again.
            projectionManager = (MediaProjectionManager) getDittoWrapper().getDittoWrapperContext().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        if (getDittoActivity() != null) {
            // The user's answer arrives through onActivityResult with
            // REQUEST_MEDIA_PROJECTION_CODE, where the capture is actually built.
            getDittoActivity().startActivityForResult(projectionManager.createScreenCaptureIntent(), Constants.REQUEST_MEDIA_PROJECTION_CODE);
        } else {
            projectionManager = null; //nothing asked, so a later call may ask
            return false;
        }
        return true;
    }

    /**
     * Asks the running video encoder to make its next frame a sync frame; the bundle value is
     * ignored by MediaCodec. Returns false when there is no video encoder or setParameters throws.
     */
    public boolean forceKeyFrame() {
        boolean status = false;
        if (encoderVideo != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                encoderVideo.setParameters(params);
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (status) {
            Logger.i(TAG, "Force Key Frame");
        }
        return status;
    }

    /**
     * Releases each component only if present and nulls it, so a second call finds nothing to
     * release and only repeats the stats stop, UI refresh, flushes and listener call. The virtual
     * display goes first, before the encoder and surface it renders into.
     */
    public boolean stopCapture() {
        // Reset to zero regardless of how many startCapture calls were counted.
        connections = 0; //overwrite
        // Clearing it lets the next startCapture ask for consent again.
        projectionManager = null;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (encoderVideo != null) {
            encoderVideo.stop();
            encoderVideo.release();
            encoderVideo = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (encoderAudio != null) {
            encoderAudio.stop();
            encoderAudio.release();
            encoderAudio = null;
        }
        if (projector != null) {
            projector.stop();
            projector = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            // With the recorder gone, the worker's next trigger pass stalls until a new recorder
            // exists.
            recorder = null;
        }
        getDittoWrapper().stopStats();
        this.isStreaming = false;
        updateUI();
        // Both run later on the Ditto runner: the first leaves send mode and drops cached encoded
        // frames, the second drops pending PCM chunks, so a new capture starts with empty queues.
        flushFrames(false);
        flushBuffers(); //ensure flushed before next capture
        if (this.listener != null) {
            this.listener.captureEnd();
        }
        return true;
    }

    /**
     * Builds the projection from the saved consent and, on Android 10 or later with RECORD_AUDIO
     * granted, a playback-capture AudioRecord. Without audio the recorder stays null, the worker
     * keeps stalling and setupEncoderAudio skips audio.
     */
    private void setupMediaProjection() {
        // Refuses to run while an earlier projection or recorder still exists, instead of
        // replacing them.
        if (projector != null || recorder != null) {
            Logger.e(TAG, "Media projection failure!"); //avoid overwriting
            return;
        }
        try {
            // Any exception here or below is caught and printed, leaving whatever was already
            // assigned.
            projector = projectionManager.getMediaProjection(projectionResultCode, projectionData);
            // The projection callback runs on the main looper and only logs the stop.
            projector.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    Logger.i(TAG, "Projector stopped");
                }
            }, new Handler(getDittoApplication().getMainLooper()));
            if (Constants.AUDIO_USAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //playback audio capture requires Android 10 API 29
                int recordPermission = ContextCompat.checkSelfPermission(getDittoActivity(), Manifest.permission.RECORD_AUDIO);
                if (recordPermission == PackageManager.PERMISSION_GRANTED) {
                    AudioFormat.Builder captureFormatBuilder = new AudioFormat.Builder();
                    AudioPlaybackCaptureConfiguration.Builder captureConfigurationBuilder = new AudioPlaybackCaptureConfiguration.Builder(projector);
                    AudioRecord.Builder builder = new AudioRecord.Builder();
                    AudioManager.AudioRecordingCallback audioRecordingCallback = new AudioManager.AudioRecordingCallback() {
                        @Override
                        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {
                            Logger.i(TAG, "Recording config changed");
                        }
                    };
                    // Only playback tagged with unknown, media or game usage is captured; other
                    // playback such as calls or notifications is not matched.
                    captureConfigurationBuilder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
                    captureConfigurationBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
                    captureConfigurationBuilder.addMatchingUsage(AudioAttributes.USAGE_GAME);
                    captureFormatBuilder.setSampleRate(sampleRate);
                    captureFormatBuilder.setEncoding(audioEncoding);
                    captureFormatBuilder.setChannelMask(audioChannels);
                    // Uses the constructor's size, which is at least the platform minimum.
                    builder.setBufferSizeInBytes(bufferSize);
                    builder.setAudioFormat(captureFormatBuilder.build());
                    builder.setAudioPlaybackCaptureConfig(captureConfigurationBuilder.build());
                    recorder = builder.build();
                    // The recording callback runs on the executor and only logs.
                    recorder.registerAudioRecordingCallback(executor, audioRecordingCallback);
                    recorder.setRecordPositionUpdateListener(this);
                    // Recording starts before unstall, so when the worker wakes, its read hits a
                    // started recorder.
                    recorder.startRecording();
                    unstall(); //capture recorder created, unblock DittoCapture worker
                } else {
                    Logger.w(TAG, "Not granted permission for recording audio!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an Opus encoder in asynchronous mode; input is fed from audioBuffers and output goes
     * to sendAudioFrame. Leaves encoderAudio null and audio off when audio is disabled, there is
     * no recorder, or creation fails.
     */
    private void setupEncoderAudio() {
        // Reset so the first output of this encoder is detected again.
        this.hasAudio = false;
        if (!Constants.AUDIO_USAGE) {
            return; //skip setup while not in use
        }
        if (recorder == null) {
            Logger.w(TAG, "Null audio recorder...");
            return; //audio recorder needed for encoding
        }
        try {
            // On failure encoderAudio stays null and hasAudio stays false.
            encoderAudio = MediaCodec.createEncoderByType(this.audioFormat);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Failed to create a media encoder!");
            return;
        }
        // 8000 Hz, one channel, 64000 bits per second.
        MediaFormat format = MediaFormat.createAudioFormat(this.audioFormat, this.sampleRate, this.channelCount);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioChannels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        // In asynchronous mode MediaCodec needs the callback set before configure, which is why it
        // comes first.
        encoderAudio.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                //callback to request buffer
                long pts = 0;
                // Defaults of size 0 and pts 0 are what get queued when no chunk is pending or the
                // copy fails.
                int size = 0;
                try {
                    // Takes the oldest PCM chunk, if any, and copies it into the codec's input
                    // slot from position 0.
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    if (buffer != null) {
                        if (!audioBuffers.isEmpty()) {
                            DittoAudioBuffer packet = audioBuffers.get(0);
                            audioBuffers.remove(0);
                            if (packet != null) {
                                pts = packet.pts;
                                size = packet.size;
                                buffer.position(0);
                                buffer.put(packet.bytes);
                            } else {
                                Logger.w(TAG, "Got null audio buffer");
                            }
                        }
                    } else {
                        Logger.w(TAG, "Got null audio input buffer @ " + index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the input slot is always handed back, empty when there was
                    // nothing to feed.
                    codec.queueInputBuffer(index, 0, size, pts, 0);
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                // First output marks audio as started; when video is disabled this alone is enough
                // to switch to send mode.
                if (!that.hasAudio) {
                    Logger.i(TAG, "First audio output buffer!");
                    that.hasAudio = true;
                    if (!Constants.VIDEO_USAGE) {
                        flushFrames(true); //submit audio-only frames if no video
                    }
                }
                // Taken with lock(), which also makes this thread the locker; sendAudioFrame then
                // sees its own thread there and skips the drain of cached frames.
                lock(); //lock the first wait indefinitely
                try {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (buffer != null) {
                        // MediaCodec sets BUFFER_FLAG_KEY_FRAME on sync outputs; a keyframe
                        // empties the cache before being appended in cache mode.
                        boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        // Only the valid range from offset to offset + size is copied into a new
                        // array, so the codec buffer can be released right after.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        // The presentation time is the pts queued with the input chunk, carried
                        // through by the encoder.
                        sendAudioFrame(info, data, info.presentationTimeUs, keyframe);
                    } else {
                        Logger.w(TAG, "Got null audio output buffer @ " + index);
                    }
                    // Output slots must be released back to the codec or it runs out of output
                    // buffers.
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    unlock();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Logger.e(TAG, "Error in media encoding: " + e);
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                Logger.i(TAG, "Output format changed for audio");
            }
        });
        encoderAudio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderAudio.start();
    }

    /**
     * Creates the H.264 encoder with a surface input; its outputs go to sendVideoFrame and its
     * format changes update width, height and extraData. It is configured here but started in
     * setupVirtualDisplay.
     */
    private void setupEncoderVideo() {
        // Reset so the first output of this encoder is detected again.
        this.hasVideo = false;
        if (!Constants.VIDEO_USAGE) {
            return; //skip setup while not in use
        }
        try {
            encoderVideo = MediaCodec.createEncoderByType(this.videoFormat);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Failed to create a media encoder!");
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(this.videoFormat, widthDefault, heightDefault);
        // 1536 * 1024 = 1,572,864 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1536 * 1024); //bits per second
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30); //not exceeding 30 fps
        // Surface color format is what allows createInputSurface to be used instead of input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // An interval of 1 asks for a sync frame about every second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            //newer versions take a float interval
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 1.0f);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }
        encoderVideo.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                //video codec input, using input surface - do nothing here
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                // First output marks video as started; when audio is disabled this alone is enough
                // to switch to send mode.
                if (!that.hasVideo) {
                    Logger.i(TAG, "First video output buffer!");
                    that.hasVideo = true;
                    if (!Constants.AUDIO_USAGE) {
                        flushFrames(true); //submit video-only frames if no audio
                    }
                }
                // Taken with lock(), which makes this thread the locker; sendVideoFrame then skips
                // the drain of cached frames.
                lock(); //lock the first wait indefinitely
                DittoWrapper dittoWrapper = getDittoWrapper();
                try {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (buffer != null) {
                        boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        // Post-increment, so the first video output is frame 0.
                        int frameNumber = frameIndex++;
                        framePresentationIndices.put(info.presentationTimeUs, frameNumber);
                        // All stage tags from screen grab to encode end are stamped back to back
                        // here, so their times differ only by call overhead; only the send-queue
                        // start and end pair brackets real work, the sendVideoFrame call.
                        if (dittoWrapper != null) { //wrapper may be missing
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_GRAB_SCREEN_START.getTag(), frameNumber);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_GRAB_SCREEN_END.getTag(), frameNumber);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_SCALE_START.getTag(), frameNumber);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_SCALE_END.getTag(), frameNumber);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_COLOR_CONVERT_START.getTag(), frameNumber);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_COLOR_CONVERT_END.getTag(), frameNumber);
                            dittoWrapper.captureCountStat(StatsCaptureTag.AP_CAPTURE_ENQUEUE.getTag(), 1);
                            dittoWrapper.captureCountStat(StatsCaptureTag.AP_CAPTURE_DEQUEUE.getTag(), 1);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_ENCODE_START.getTag(), frameNumber);
                            dittoWrapper.captureCountStat(StatsCaptureTag.AP_CAPTURE_ENCODE_SUBMISSIONS.getTag(), 1);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_CAPTURE_ENCODE_END.getTag(), frameNumber);
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_SEND_QUEUE_START.getTag(), frameNumber);
                        }
                        // Passes the current width, height and SPS/PPS, which
                        // onOutputFormatChanged may have replaced.
                        sendVideoFrame(info, data, info.presentationTimeUs, that.width, that.height, that.extraData.array(), keyframe);
                        if (dittoWrapper != null) {
                            dittoWrapper.captureTimestampStat(StatsCaptureTag.AP_SEND_QUEUE_END.getTag(), frameNumber);
                        }
                    } else {
                        Logger.w(TAG, "Got null video output buffer @ " + index);
                    }
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    unlock();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Logger.e(TAG, "Error in media encoding: " + e);
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                Logger.i(TAG, "Output format changed for video");
                // For H.264, MediaCodec reports the SPS as csd-0 and the PPS as csd-1 in the
                // output format.
                ByteBuffer spsBuffer = format.getByteBuffer("csd-0");
                ByteBuffer ppsBuffer = format.getByteBuffer("csd-1");
                if (spsBuffer != null && ppsBuffer != null) {
                    lock();
                    try {
                        // The buffer is sized from the two limits and filled SPS first, then PPS;
                        // the update is done under the lock so sendVideoFrame never reads a
                        // half-updated set.
                        that.extraData = ByteBuffer.allocate(spsBuffer.limit() + ppsBuffer.limit());
                        that.extraData.put(spsBuffer);
                        that.extraData.put(ppsBuffer);
                        // The encoder's reported size replaces the 1080 by 720 defaults.
                        that.width = format.getInteger(MediaFormat.KEY_WIDTH);
                        that.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        unlock();
                    }
                } else {
                    // extraData keeps its previous value when either parameter set is missing.
                    Logger.e(TAG, "H.264 stream does not have a valid PPS and SPS");
                }
            }
        });
        // MediaCodec only allows createInputSurface after configure and before start.
        encoderVideo.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderSurface = encoderVideo.createInputSurface();
    }

    /**
     * Skipped when there is no projection or no video encoder, so with video disabled isStreaming
     * stays false.
     */
    private void setupVirtualDisplay() {
        if (projector != null && encoderVideo != null) {
            try {
                // Mirrors the default display at 1080 by 720 and 96 dpi into the encoder's
                // surface; display callbacks run on the main looper and only log.
                virtualDisplay = projector.createVirtualDisplay("ScreenCapture",
                        widthDefault, heightDefault, 96,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoderSurface,
                        new VirtualDisplay.Callback() {
                            @Override
                            public void onPaused() {
                                super.onPaused();
                                Logger.i(TAG, "Virtual display paused");
                            }

                            @Override
                            public void onResumed() {
                                super.onResumed();
                                Logger.i(TAG, "Virtual display resumed");
                            }

                            @Override
                            public void onStopped() {
                                super.onStopped();
                                Logger.i(TAG, "Virtual display stopped");
                            }
                        }, new Handler(getDittoApplication().getMainLooper()));
                // The encoder starts only after the display is attached to its surface.
                encoderVideo.start();
                isStreaming = true;
                updateUI(); //update UI too
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to the main looper; connectionState and isStreaming are read when the post runs, not
     * when it is made.
     */
    protected void updateUI() {
        new Handler(getDittoApplication().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getDittoActivity() != null) {
                    DittoFragment baseFragment = getDittoActivity().getActiveFragment();
                    if (baseFragment != null) {
                        // Casts only after checking the active fragment's handler class against
                        // ShareScreenFragment.
                        if (Utilities.checkCompatibility(baseFragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                            ((ShareScreenFragment) baseFragment).updateUI(that.connectionState, that.isStreaming);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void wrapperChangedState(DittoWrapper wrapper, ConnectionState oldState, ConnectionState newState) {
        Logger.d(TAG, "State change: [\"" + Utilities.getIdentifier(oldState) + "\" -> \"" + Utilities.getIdentifier(newState) + "\"]");
        // Every listed state updates connectionState before the change check below.
        switch (newState) {
            case CONNECTED:
                // Returns false without a new consent request while one is pending; the sync frame
                // request affects only a running video encoder.
                startCapture(); //begin the capture process
                forceKeyFrame();
                this.connectionState = ConnectionState.CONNECTED;
                break;
            case WAITING_ON_AUTH:
                this.connectionState = ConnectionState.WAITING_ON_AUTH;
                break;
            case CONNECTING:
                this.connectionState = ConnectionState.CONNECTING;
                break;
            case DISCONNECTED:
                this.connectionState = ConnectionState.DISCONNECTED;
                // Disconnection goes through didStop, which decides from the connection count
                // whether to tear down.
                didStop(); //disconnection
                break;
            default:
                break; //don't handle state
        }
        // The UI is refreshed only when the state really changed.
        if (oldState.equals(newState)) {
            return;
        }
        updateUI();
    }

    /**
     * This and the other wrapper callbacks that follow pass the event to the listener unchanged
     * and do nothing when there is no listener.
     */
    @Override
    public void gotConfigForRoomCode(String roomCode) {
        if (listener == null) {
            return;
        }
        listener.gotConfigForRoomCode(roomCode);
    }

    @Override
    public void gettingConfigForRoomCode(String roomCode) {
        if (listener == null) {
            return;
        }
        listener.gettingConfigForRoomCode(roomCode);
    }

    @Override
    public void roomCodeConfigError(RoomError error) {
        if (listener == null) {
            return;
        }
        listener.roomCodeConfigError(error);
    }

    @Override
    public void badIPAddress(DirectConnectError error) {
        if (listener == null) {
            return;
        }
        listener.badIPAddress(error);
    }

    @Override
    public void badQuickConnectCode(DirectConnectError error) {
        if (listener == null) {
            return;
        }
        listener.badQuickConnectCode(error);
    }

    @Override
    public void badQRCode(DirectConnectError error) {
        if (listener == null) {
            return;
        }
        listener.badQRCode(error);
    }

    @Override
    public void failsSSPNegotiation(DirectConnectError error) {
        if (listener == null) {
            return;
        }
        listener.failsSSPNegotiation(error);
    }

    @Override
    public void cacheLimitError(DirectConnectError error) {
        if (listener == null) {
            return;
        }
        listener.cacheLimitError(error);
    }

    /**
     * Acts only while streaming. Example: two startCapture calls leave connections at 2; the first
     * stop lowers it to 1 and only tells the wrapper didDisconnect, the second lowers it to 0 and
     * tears down.
     */
    @Override
    public void didStop() {
        Logger.i(TAG, "Did Stop");
        if (isStreaming) {
            decreaseConnection(); //update tracking connections
            if (connections <= 0) {
                // With no application or the screen off, teardown, alert and navigation are
                // skipped but the listener is still told.
                if (getDittoApplication() != null) {
                    if (getDittoApplication().getIsScreenTurnedOn()) {
                        // Disconnect is posted to the main looper; it stops the capture, which
                        // also resets connections to zero.
                        new Handler(getDittoApplication().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                disconnect();
                            }
                        });
                        // The stop alert is built on the Ditto runner and shown on the UI thread,
                        // re-checking the application and activity first.
                        getDitto().run(new Runnable() {
                            @Override
                            public void run() {
                                if (getDittoApplication() == null) {
                                    return;
                                }
                                if (getDittoActivity() == null) {
                                    return;
                                }
                                getDittoActivity().runOnUiThread(new AlertShower(
                                        getDittoActivity().getSupportFragmentManager(),
                                        "RECEIVER_STOP",
                                        getDittoApplication().getStoppedReceiver(),
                                        getDittoActivity().getString(R.string.stopped_receiver_body, getDittoApplication().getName(DittoRole.Receiver)),
                                        ContextCompat.getColor(getDittoActivity(), R.color.color_error),
                                        null,
                                        getDittoActivity().getString(R.string.okay),
                                        "",
                                        false
                                ));
                            }
                        });
                        // The service is stopped and the room connection screen shown; the
                        // activity is checked again on the UI thread.
                        if (getDittoActivity() != null) {
                            getDittoActivity().stopService();
                            getDittoActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getDittoActivity() == null) {
                                        return;
                                    }
                                    getDittoActivity().showRoomConnectionFragment();
                                }
                            });
                        }
                    }
                }
                if (listener == null) {
                    Logger.w(TAG, "Did Stop Without Listener");
                    return;
                }
                listener.didStop(); //propagate the message
            } else {
                Logger.w(TAG, "Did Stop With Insufficient Connection Count");
                if (getDittoWrapper() != null) {
                    getDittoWrapper().didDisconnect();
                }
            }
        } else {
            Logger.w(TAG, "Did Stop While Not Streaming");
            if (getDittoWrapper() != null) {
                getDittoWrapper().didDisconnect();
            }
        }
    }

    /**
     * flushFrames(true) switches to send mode and replays cached frames; later frames go out
     * directly once every stream in use has started.
     */
    @Override
    public void didConnect() {
        flushFrames(true); //enable buffering
        if (listener == null) {
            return;
        }
        listener.didConnect();
    }

    /**
     * Leaves send mode and drops cached frames, so frames are cached again until the next
     * connection.
     */
    @Override
    public void didNotConnect() {
        flushFrames(false); //disable buffering
        if (listener == null) {
            return;
        }
        listener.didNotConnect();
    }

    @Override
    public void didNetworkChange() {
        //network change doesn't need to flush frames
        if (listener == null) {
            return;
        }
        listener.didNetworkChange();
    }

    @Override
    public void onWantPassword() {
        // Written under the same lock that connect reads it with.
        lock();
        try {
            this.password = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        if (listener == null) {
            return;
        }
        listener.onWantPassword();
    }

    @Override
    public void onEnterPassword() {
        lock();
        try {
            this.password = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        if (listener == null) {
            return;
        }
        listener.onEnterPassword();
    }

    @Override
    public void onLastActivity(long epochMilliseconds) {
        //Received Last Activity
        if (listener == null) {
            return;
        }
        listener.onLastActivity(epochMilliseconds);
    }

    @Override
    public void onUpdateRequirement(String latestVersion) {
        //Received update requirement
        if (listener == null) {
            return;
        }
        listener.onUpdateRequirement(latestVersion);
    }

    /**
     * Registers as both a handler and a thread with Ditto before DittoLoop's begin starts the
     * worker.
     */
    @Override
    public void begin() {
        Logger.i(TAG, "!!! CAPTURE BEGIN !!!");
        Ditto ditto = this.getDitto();
        if (ditto != null) {
            ditto.register((DittoHandler) this);
            ditto.register((DittoThread) this);
        }
        super.begin();
    }

    /**
     * Wakes a worker blocked in stall before unregistering, so it is not left waiting.
     */
    @Override
    public void end() {
        Logger.i(TAG, "!!! CAPTURE END !!!");
        Ditto ditto = this.getDitto();
        unstall(); //let worker die
        if (ditto != null) {
            ditto.unregister((DittoHandler) this);
            ditto.unregister((DittoThread) this);
        }
        super.end();
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return DittoCapture.class;
    }

    /**
     * Context objects come from the listener; this and the next two getters return null when there
     * is no listener.
     */
    @Override
    public DittoActivity getDittoActivity() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoActivity();
        }
    }

    @Override
    public DittoApplication getDittoApplication() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoApplication();
        }
    }

    @Override
    public DittoService getDittoService() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoService();
        }
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoWrapper();
        }
    }

    /**
     * Ditto is a process-wide singleton, independent of the listener.
     */
    @Override
    public Ditto getDitto() {
        return Ditto.getInstance();
    }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoCapture;
    }

    /**
     * Takes the lock, then records this thread as owner only if no owner is recorded, so nested
     * lock() calls keep the first owner.
     */
    @Override
    public void lock() {
        this.lock.lock();
        if (this.locker.get() == null) {
            this.locker.set(Thread.currentThread());
        }
    }

    /**
     * These acquire the lock without setting locker, so a holder through them is not seen by the
     * locker checks in sendAudioFrame and sendVideoFrame.
     */
    @Override
    public void lockInterruptibly() throws InterruptedException {
        this.lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock() {
        return this.lock.tryLock();
    }

    @Override
    public boolean tryLock(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return this.lock.tryLock(timeout, unit);
    }

    /**
     * Clears the owner only on the recorded owner's outermost release. Example: lock twice gives
     * hold count 2, the first unlock keeps locker, the second sees count 1 and clears it.
     * Unlocking without holding throws IllegalMonitorStateException from ReentrantLock.
     */
    @Override
    public void unlock() {
        if (this.locker.get() == Thread.currentThread()) {
            if (this.lock.getHoldCount() == 1) {
                this.locker.set(null);
            }
        }
        this.lock.unlock();
    }

    @NonNull
    @Override
    public Condition newCondition() {
        return this.lock.newCondition();
    }

    /**
     * Plain threads with default settings for the executor's pool.
     */
    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        return new Thread(runnable);
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * One pass of the worker: a blocking read of up to 1024 bytes of PCM into a fresh direct
     * buffer, queued with a pts for the encoder's input callback. Without a recorder the worker
     * blocks in stall instead.
     */
    @Override
    protected boolean trigger() {
        if (recorder != null) {
            try {
                ByteBuffer buffer = ByteBuffer.allocateDirect(samplesPerFrame);
                int bytes = recorder.read(buffer, samplesPerFrame);
                if (bytes > 0) {
                    if (audioBuffers.size() < cacheLimitBuffers) {
                        // AudioRecord.read into a ByteBuffer does not move its position, so
                        // position is set to the byte count and flipped to give limit = bytes and
                        // position 0, which is what the input callback's put copies.
                        buffer.position(bytes);
                        buffer.flip();
                        // Timestamped at read time from the monotonic clock, not from the
                        // recorder's sample count.
                        audioBuffers.add(new DittoAudioBuffer(buffer, bytes, getPTS()));
                    } else if (audioBuffers.size() >= cacheLimitBuffers) {
                        //dump cached buffers
                        audioBuffers.clear();
                        Logger.w(TAG, "Buffer audio cache size limit exceeded @ " + cacheLimitBuffers);
                        cacheLimitError();
                    }
                } else {
                    // Zero, or a negative AudioRecord error code, only logs; nothing is queued.
                    Logger.w(TAG, "Read no bytes from audio recorder?");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //if recorder not initiated...lock
            this.stall();
        }
        return true;
    }

    /**
     * Runs later on the Ditto runner, so chunks read before it runs are dropped too.
     */
    public void flushBuffers() {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!audioBuffers.isEmpty()) {
                        audioBuffers.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs later on the Ditto runner under the lock. With send true it enters send mode and
     * replays both caches interleaved by index: 3 video and 5 audio frames go out as V0 A0 V1 A1
     * V2 A2 A3 A4. With send false it leaves send mode and drops both caches.
     */
    public void flushFrames(final boolean send) {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                lock();
                try {
                    if (send) {
                        ArrayList<DittoVideoFrame> framesBufferedVideo = new ArrayList<>(); //frames buffered video
                        ArrayList<DittoAudioFrame> framesBufferedAudio = new ArrayList<>(); //frames buffered audio
                        // Send mode is set before the replay, so each replayed frame goes straight
                        // out when every stream in use has started; otherwise it lands back in the
                        // emptied cache.
                        frameMode.set(true); //switch to buffered mode
                        if (!framesVideo.isEmpty()) {
                            for (int i = 0; i != framesVideo.size(); i++) {
                                framesBufferedVideo.add(framesVideo.get(i)); //copy into frame buffer video
                            }
                            framesVideo.clear(); //clear video cache
                        }
                        if (!framesAudio.isEmpty()) {
                            for (int i = 0; i != framesAudio.size(); i++) {
                                framesBufferedAudio.add(framesAudio.get(i)); //copy into frame buffer audio
                            }
                            framesAudio.clear(); //clear audio cache
                        }
                        // One index walks both snapshots; audio frames left after the last video
                        // frame are sent by the second loop.
                        int bufferedFrameIndex = 0;
                        while (bufferedFrameIndex < framesBufferedVideo.size()) {
                            DittoVideoFrame videoFrame = framesBufferedVideo.get(bufferedFrameIndex);
                            sendVideoFrame(videoFrame); //send
                            if (bufferedFrameIndex < framesBufferedAudio.size()) {
                                DittoAudioFrame audioFrame = framesBufferedAudio.get(bufferedFrameIndex);
                                sendAudioFrame(audioFrame); //send
                            }
                            bufferedFrameIndex++;
                        }
                        while (bufferedFrameIndex < framesBufferedAudio.size()) {
                            DittoAudioFrame audioFrame = framesBufferedAudio.get(bufferedFrameIndex);
                            sendAudioFrame(audioFrame); //send
                            bufferedFrameIndex++;
                        }
                    } else {
                        // Frames arriving after this are cached again.
                        frameMode.set(false); //switched off after buffering
                        framesVideo.clear(); //flush cache
                        framesAudio.clear(); //flush cache
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    unlock();
                }
            }
        });
    }

    /**
     * Reported later on the Ditto runner with FRAME_BUFFER_ERROR, so the caller's lock is not held
     * while the listener runs.
     */
    private void cacheLimitError() {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                listener.cacheLimitError(DirectConnectError.FRAME_BUFFER_ERROR);
            }
        });
    }

    /**
     * A null frame is skipped and reported as false.
     */
    private boolean sendAudioFrame(DittoAudioFrame audioFrame) {
        if (audioFrame == null) {
            return false;
        }
        sendAudioFrame(audioFrame.info, audioFrame.dataArray, audioFrame.pts, audioFrame.keyframe);
        return true;
    }

    private boolean sendVideoFrame(DittoVideoFrame videoFrame) {
        if (videoFrame == null) {
            return false;
        }
        sendVideoFrame(videoFrame.info, videoFrame.dataArray, videoFrame.pts, videoFrame.width, videoFrame.height, videoFrame.extraData, videoFrame.keyframe);
        return true;
    }

    /**
     * Sends directly in send mode once every stream in use has started; otherwise caches the
     * frame. Example: with both streams enabled and only video output seen, hasAudio is false, so
     * audio is cached even in send mode.
     */
    private void sendAudioFrame(MediaCodec.BufferInfo info, byte[] dataArray, long pts, boolean keyframe) {
        boolean isMultimediaStarted = (hasVideo && hasAudio) || !Constants.VIDEO_USAGE || !Constants.AUDIO_USAGE; //must have video and audio, or one of them not in use
        if (frameMode.get() && isMultimediaStarted) {
            //buffer mode, multimedia started
            boolean shouldUnlock = false; //unlock condition
            // The drain of cached audio runs only when another thread is recorded as locker and
            // tryLock succeeds; when the caller is the recorded locker, as in the encoder
            // callbacks and flushFrames, the frame is sent without the drain.
            if (locker.get() != null) {
                if (locker.get() != Thread.currentThread()) {
                    shouldUnlock = tryLock();
                }
            }
            try {
                if (shouldUnlock) {
                    //no need to lock if already locked, buffer transition
                    if (!framesAudio.isEmpty()) {
                        int frameIndex = 0;
                        while (frameIndex != framesAudio.size()) {
                            DittoAudioFrame packetBufferedAudio = framesAudio.get(frameIndex);
                            sendAudioFrame(packetBufferedAudio);
                            frameIndex++;
                        }
                        framesAudio.clear(); //done with audio packets
                    }
                } //else, not valid thread
                // The timestamp sent comes from info, not from the pts argument.
                if (!getDittoWrapper().sendAudioData(dataArray, info.presentationTimeUs, sampleRate, channelCount, framesPerBuffer, keyframe)) {
                    Logger.e(TAG, "sendAudioData failed!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (shouldUnlock) {
                    unlock();
                }
            }
        } else {
            lock();
            try {
                // Below the limit a keyframe first empties the cache, so the cache always starts
                // at the newest keyframe.
                if (framesAudio.size() < cacheLimitFrames) {
                    Logger.d(TAG, "Frame audio cache size = " + framesAudio.size());
                    if (keyframe) {
                        Logger.d(TAG, "Keyframe clearing audio cache");
                        framesAudio.clear(); //keyframe indicates a new clean beginning
                    }
                    framesAudio.add(new DittoAudioFrame(info, dataArray, pts, keyframe)); //append to cache
                } else if (framesAudio.size() == cacheLimitFrames) {
                    //maintain and do not overflow buffer
                    framesAudio.clear();
                    // The cache was just emptied and the incoming frame is not added.
                    Logger.w(TAG, "Frame audio cache size limit exceeded @ " + cacheLimitFrames);
                    cacheLimitError();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                unlock();
            }
        }
    }

    /**
     * Same decision as sendAudioFrame for video: send directly in send mode once started,
     * otherwise cache with the given dimensions and SPS/PPS.
     */
    private void sendVideoFrame(MediaCodec.BufferInfo info, byte[] dataArray, long pts, int width, int height, byte[] extraData, boolean keyframe) {
        boolean isMultimediaStarted = (hasVideo && hasAudio) || !Constants.VIDEO_USAGE || !Constants.AUDIO_USAGE; //must have video and audio, or one of them not in use
        if (frameMode.get() && isMultimediaStarted) {
            //buffer mode, multimedia started
            boolean shouldUnlock = false; //unlock condition
            if (locker.get() != null) {
                if (locker.get() != Thread.currentThread()) {
                    shouldUnlock = tryLock();
                }
            }
            try {
                if (shouldUnlock) {
                    //no need to lock if already locked, buffer transition
                    if (!framesVideo.isEmpty()) {
                        int frameIndex = 0;
                        while (frameIndex != framesVideo.size()) {
                            DittoVideoFrame packetBufferedVideo = framesVideo.get(frameIndex);
                            sendVideoFrame(packetBufferedVideo);
                            frameIndex++;
                        }
                        framesVideo.clear(); //done with video packets
                    }
                } //else, not valid thread
                // Sends the current width, height and SPS/PPS fields, not the width, height and
                // extraData arguments, so replayed frames carry the latest values.
                if (!getDittoWrapper().sendVideoData(dataArray, info.presentationTimeUs, this.width, this.height, this.extraData.array(), keyframe)) {
                    Logger.e(TAG, "sendVideoData failed!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (shouldUnlock) {
                    unlock();
                }
            }
        } else {
            lock();
            try {
                if (framesVideo.size() < cacheLimitFrames) {
                    Logger.d(TAG, "Frame video cache size = " + framesVideo.size());
                    if (keyframe) {
                        Logger.d(TAG, "Keyframe clearing video cache");
                        framesVideo.clear(); //keyframe indicates a new clean beginning
                    }
                    // The cached frame keeps the values passed in; they are given back when it is
                    // replayed.
                    framesVideo.add(new DittoVideoFrame(info, dataArray, pts, width, height, extraData, keyframe)); //append to cache
                } else if (framesVideo.size() == cacheLimitFrames) {
                    //maintain and do not overflow buffer
                    framesVideo.clear(); //flush cache
                    Logger.w(TAG, "Frame video cache size limit exceeded @ " + cacheLimitFrames);
                    cacheLimitError();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                unlock();
            }
        }
    }

    /**
     * Bumped by startCapture and lowered by didStop; stopCapture sets it straight back to zero.
     */
    private void increaseConnection() {
        connections++;
        Logger.d(TAG, "Connection counter = " + connections);
    }

    private void decreaseConnection() {
        connections--;
        Logger.d(TAG, "Connection counter = " + connections);
    }

    /**
     * Blocks the worker on this object's monitor until unstall calls notifyAll. There is no loop:
     * any wakeup returns, and trigger checks the recorder again on its next pass.
     */
    private void stall() {
        Logger.v(TAG, "Stalling...");
        synchronized (this) {
            try {
                // Checked under the lock, so a recorder set just before unstall is not missed.
                if (recorder == null)
                    wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.v(TAG, "Stalled!");
    }

    /**
     * Called once the recorder has started recording and from end, so a stalled worker either
     * reads audio or exits.
     */
    private void unstall() {
        Logger.v(TAG, "Unstalling...");
        synchronized (this) {
            notifyAll();
        }
        Logger.v(TAG, "Unstalled!");
    }

    /**
     * Monotonic time in microseconds, the unit MediaCodec expects; 5,000,000,000 ns becomes
     * 5,000,000 us. It does not track wall-clock time.
     */
    private long getPTS() {
        return System.nanoTime() / 1000; //use more accurate nanotime converted to microseconds
    }

    public static String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public DittoCapture getDittoCapture() {
        return this;
    }

    /**
     * No notification marker is set on the recorder in this class, so nothing is done here.
     */
    @Override
    public void onMarkerReached(AudioRecord audioRecord) {

    }

    /**
     * No notification period is set on the recorder in this class, so nothing is done here.
     */
    @Override
    public void onPeriodicNotification(AudioRecord audioRecord) {

    }
}
