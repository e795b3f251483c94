package unnamed;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import kotlin.Metadata;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Metadata(d1 = {"\u0000f\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0000\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0010\b\n\u0002\b\u0005\n\u0002\u0010\t\n\u0002\b\u0005\n\u0002\u0010\u000b\n\u0002\b\u0005\n\u0002\u0010\u0006\n\u0000\n\u0002\u0018\u0002\n\u0002\b\t\n\u0002\u0018\u0002\n\u0002\b\u0010\n\u0002\u0010\u0002\n\u0002\b\u000f\n\u0002\u0010\u0011\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\u0000 O2\u00020\u0001:\u0001OB\u000f\b\u0016\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J\u0016\u0010:\u001a\u00020;2\u0006\u0010<\u001a\u00020\u00122\u0006\u0010=\u001a\u00020\u0018J\u0006\u0010>\u001a\u00020;J\u0006\u0010?\u001a\u00020;J\u0006\u0010@\u001a\u00020;J\u0006\u0010A\u001a\u00020\u001eJ\u000e\u0010B\u001a\u00020\f2\u0006\u0010C\u001a\u00020\fJ\u0006\u0010D\u001a\u00020;J\u0006\u0010E\u001a\u00020;J\u000e\u0010F\u001a\u00020;2\u0006\u0010<\u001a\u00020\u001eJ+\u0010G\u001a\u00020\u00182\u0006\u0010H\u001a\u00020*2\u0006\u0010I\u001a\u00020\u00062\f\u0010J\u001a\b\u0012\u0004\u0012\u00020L0KH\u0002\u00a2\u0006\u0002\u0010MJ\u0006\u0010N\u001a\u00020;R\u0010\u0010\u0005\u001a\u0004\u0018\u00010\u0006X\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u0010\u0010\u0007\u001a\u0004\u0018\u00010\bX\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u0010\u0010\t\u001a\u0004\u0018\u00010\nX\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u001a\u0010\u000b\u001a\u00020\fX\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b\r\u0010\u000e\"\u0004\b\u000f\u0010\u0010R\u001a\u0010\u0011\u001a\u00020\u0012X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b\u0013\u0010\u0014\"\u0004\b\u0015\u0010\u0016R\u001a\u0010\u0017\u001a\u00020\u0018X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b\u0019\u0010\u001a\"\u0004\b\u001b\u0010\u001cR\u000e\u0010\u001d\u001a\u00020\u001eX\u0082\u000e\u00a2\u0006\u0002\n\u0000R\"\u0010\u001f\u001a\n !*\u0004\u0018\u00010 0 X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b\"\u0010#\"\u0004\b$\u0010%R\u0010\u0010\u0002\u001a\u0004\u0018\u00010\u0003X\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u001a\u0010&\u001a\u00020\u0018X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b\'\u0010\u001a\"\u0004\b(\u0010\u001cR\u0010\u0010)\u001a\u0004\u0018\u00010*X\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u000e\u0010+\u001a\u00020\u0018X\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u001a\u0010,\u001a\u00020\fX\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b-\u0010\u000e\"\u0004\b.\u0010\u0010R\u001a\u0010/\u001a\u00020\u0018X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b0\u0010\u001a\"\u0004\b1\u0010\u001cR\u001a\u00102\u001a\u00020\u0018X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b3\u0010\u001a\"\u0004\b4\u0010\u001cR\u001a\u00105\u001a\u00020\u0018X\u0086\u000e\u00a2\u0006\u000e\n\u0000\u001a\u0004\b6\u0010\u001a\"\u0004\b7\u0010\u001cR\u000e\u00108\u001a\u00020\u0018X\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u000e\u00109\u001a\u00020\u0012X\u0082\u000e\u00a2\u0006\u0002\n\u0000\u00a8\u0006P"}, d2 = {"LAudioOutput;", "", "filePath", "", "(Ljava/lang/String;)V", "audioDecoder", "Landroid/media/MediaCodec;", "audioMediaFormat", "Landroid/media/MediaFormat;", "audioTrack", "Landroid/media/AudioTrack;", "channelCount", "", "getChannelCount", "()I", "setChannelCount", "(I)V", "currentVideoTime", "", "getCurrentVideoTime", "()J", "setCurrentVideoTime", "(J)V", "disposed", "", "getDisposed", "()Z", "setDisposed", "(Z)V", "duration", "", "executor", "Ljava/util/concurrent/ExecutorService;", "kotlin.jvm.PlatformType", "getExecutor", "()Ljava/util/concurrent/ExecutorService;", "setExecutor", "(Ljava/util/concurrent/ExecutorService;)V", "inited", "getInited", "setInited", "mediaExtractor", "Landroid/media/MediaExtractor;", "playing", "rateInHz", "getRateInHz", "setRateInHz", "readEnd", "getReadEnd", "setReadEnd", "running", "getRunning", "setRunning", "seeked", "getSeeked", "setSeeked", "seeking", "seekingTo", "audioRunner", "", "time", "willPlay", "audioStart", "calcAudioInfo", "dispose", "durationInDouble", "getValueFor", "value", "initAudioDecoder", "pause", "play", "putBufferToCoder", "extractor", "decoder", "inputBuffers", "", "Ljava/nio/ByteBuffer;", "(Landroid/media/MediaExtractor;Landroid/media/MediaCodec;[Ljava/nio/ByteBuffer;)Z", "setup", "Companion", "texture_render_release"}, k = 1, mv = {1, 5, 1}, xi = 48)
public final class AudioOutput {
    @NotNull
    private static final String TAG = "AudioOutput";
    @NotNull
    private static final String KEY_VIDEO = "video/";
    @NotNull
    private static final String KEY_AUDIO = "audio/";
    private static final long TIMEOUT_US = 0L;
    @NotNull
    public static final AudioOutput.Companion Companion = new AudioOutput.Companion((DefaultConstructorMarker) null);
    @Nullable
    private MediaExtractor mediaExtractor;
    @Nullable
    private MediaCodec audioDecoder;
    @Nullable
    private AudioTrack audioTrack;
    @Nullable
    private MediaFormat audioMediaFormat;
    private double duration;
    private boolean seeking;
    private boolean playing;
    private long seekingTo;
    private volatile boolean disposed;
    private volatile boolean running;
    private boolean readEnd;
    private boolean inited;
    private boolean seeked;
    private ExecutorService executor;
    private long currentVideoTime;
    private int channelCount;
    private int rateInHz;
    @Nullable
    private String filePath;

    public AudioOutput(@NotNull String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.executor = Executors.newFixedThreadPool(1);
        this.currentVideoTime = -1L;
        this.channelCount = 2;
        this.rateInHz = 44100;
        this.filePath = filePath;
        this.init();
    }

    private static final void audioRunner(AudioOutput this$0, double time, long seekTime) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.setup();
        MediaCodec decoder = this$0.audioDecoder;
        if (decoder == null) {
            Intrinsics.throwNpe();
        }
        decoder.flush();
        this$0.setReadEnd(false);
        AudioTrack track = this$0.audioTrack;
        if (track == null) {
            Intrinsics.throwNpe();
        }
        track.flush();
        track = this$0.audioTrack;
        if (track == null) {
            Intrinsics.throwNpe();
        }
        track.play();
        String message = "AudioOutputs play ...time: " + time + " ";
        System.out.println(message);
        MediaExtractor extractor = this$0.mediaExtractor;
        if (extractor == null) {
            Intrinsics.throwNpe();
        }
        // mode 2: closest sync sample
        extractor.seekTo(seekTime, 2);
        this$0.audioStart(seekTime, this$0.seeking);
    }

    private final boolean putBufferToCoder(MediaExtractor extractor, MediaCodec decoder, ByteBuffer[] inputBuffers) {
        boolean endOfStream = false;
        int inputBufferId = decoder.dequeueInputBuffer(0L);
        if (inputBufferId >= 0) {
            int sampleSize = extractor.readSampleData(inputBuffers[inputBufferId], 0);
            if (sampleSize < 0) {
                // flag 4: end of stream
                decoder.queueInputBuffer(inputBufferId, 0, 0, 0L, 4);
                endOfStream = true;
            } else {
                decoder.queueInputBuffer(inputBufferId, 0, sampleSize, extractor.getSampleTime(), 0);
                extractor.advance();
            }
        }

        return endOfStream;
    }

    public final int getChannelCount() {
        return this.channelCount;
    }

    public final void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public final long getCurrentVideoTime() {
        return this.currentVideoTime;
    }

    public final void setCurrentVideoTime(long currentVideoTime) {
        this.currentVideoTime = currentVideoTime;
    }

    public final boolean getInited() {
        return this.inited;
    }

    public final void setInited(boolean inited) {
        this.inited = inited;
    }

    public final boolean getDisposed() {
        return this.disposed;
    }

    public final void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    public final ExecutorService getExecutor() {
        return this.executor;
    }

    public final void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public final boolean getRunning() {
        return this.running;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final int getRateInHz() {
        return this.rateInHz;
    }

    public final void setRateInHz(int rateInHz) {
        this.rateInHz = rateInHz;
    }

    public final boolean getReadEnd() {
        return this.readEnd;
    }

    public final void setReadEnd(boolean readEnd) {
        this.readEnd = readEnd;
    }

    public final boolean getSeeked() {
        return this.seeked;
    }

    public final void setSeeked(boolean seeked) {
        this.seeked = seeked;
    }

    public final int getValueFor(int value) {
        int i = 1;

        while(Math.pow(2.0D, (double)i) < (double)value) {
            ++i;
        }

        return (int)Math.pow(2.0D, (double)i);
    }

    public final void audioStart(long time, boolean seeking) {
        this.running = true;
        System.currentTimeMillis();
        MediaCodec decoder = this.audioDecoder;
        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
        if (decoder == null) {
            Intrinsics.throwNpe();
        }
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        Intrinsics.checkNotNullExpressionValue(inputBuffers, "!!.inputBuffers");
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        Intrinsics.checkNotNullExpressionValue(outputBuffers, "!!.outputBuffers");

        while(this.running && !this.disposed) {
            if (!this.readEnd) {
                MediaExtractor extractor = this.mediaExtractor;
                if (extractor == null) {
                    Intrinsics.throwNpe();
                }
                this.readEnd = this.putBufferToCoder(extractor, decoder, inputBuffers);
            }

            int outputBufferId = decoder.dequeueOutputBuffer(audioBufferInfo, 0L);
            // -3: output buffers changed, -2: format changed, -1: try again later
            if (outputBufferId != -3) {
                if (outputBufferId != -2) {
                    if (outputBufferId != -1) {
                        ByteBuffer byteBuffer = outputBuffers[outputBufferId];
                        byte[] chunk = new byte[byteBuffer.limit()];
                        ((Buffer) byteBuffer).position(0);
                        byteBuffer.get(chunk, 0, byteBuffer.limit());
                        ((Buffer) byteBuffer).clear();
                        if (audioBufferInfo.size > 0) {
                            AudioTrack track = this.audioTrack;
                            if (track == null) {
                                Intrinsics.throwNpe();
                            }
                            track.write(chunk, 0, audioBufferInfo.size);
                        }

                        decoder.releaseOutputBuffer(outputBufferId, true);
                    }
                } else {
                    Log.v(TAG, "format changed");
                }
            } else {
                outputBuffers = decoder.getOutputBuffers();
                Intrinsics.checkNotNullExpressionValue(outputBuffers, "mediaCodec.outputBuffers");
                Log.v(TAG, "output buffers changed");
            }

            if ((audioBufferInfo.flags & 4) != 0) {
                Log.v(TAG, "buffer stream end");
                break;
            }
        }

        this.running = false;
    }

    public final void setup() {
        if (this.mediaExtractor == null) {
            MediaExtractor extractor = new MediaExtractor();
            this.mediaExtractor = extractor;

            try {
                if (extractor == null) {
                    Intrinsics.throwNpe();
                }
                String path = this.filePath;
                if (path == null) {
                    Intrinsics.throwNpe();
                }
                extractor.setDataSource(path);
            } catch (IOException exception) {
                exception.printStackTrace();
            }

            this.calcAudioInfo();
            this.initAudioDecoder();
        }
    }

    public final void calcAudioInfo() {
        try {
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            metadata.setDataSource(this.filePath);
            // key 9: duration
            String durationText = metadata.extractMetadata(9);
            if (durationText == null) {
                Intrinsics.throwNpe();
            }
            this.duration = Double.parseDouble(durationText);
            metadata.release();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void dispose() {
        this.disposed = true;
        this.executor.shutdownNow();
        try {
            // The worker loop uses the extractor and decoder until it sees disposed and ends.
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            throw sneakyThrow(exception);
        }
        MediaExtractor extractor = this.mediaExtractor;
        if (extractor != null) {
            extractor.release();
        }
        MediaCodec decoder = this.audioDecoder;
        if (decoder != null) {
            decoder.stop();
        }

        decoder = this.audioDecoder;
        if (decoder != null) {
            decoder.release();
        }

        AudioTrack track = this.audioTrack;
        if (track != null) {
            track.stop();
        }

        track = this.audioTrack;
        if (track != null) {
            track.release();
        }

    }

    public final double durationInDouble() {
        return this.duration;
    }

    public final void initAudioDecoder() {
        try {
            MediaExtractor extractor = this.mediaExtractor;
            if (extractor == null) {
                Intrinsics.throwNpe();
            }
            int trackCount = extractor.getTrackCount();
            if (trackCount > 0) {
                int index = 0;

                while(true) {
                    extractor = this.mediaExtractor;
                    if (extractor == null) {
                        Intrinsics.throwNpe();
                    }
                    MediaFormat format = extractor.getTrackFormat(index);
                    Intrinsics.checkNotNullExpressionValue(format, "mediaExtractor!!.getTrackFormat(i)");
                    String mime = format.getString("mime");
                    if (mime == null) {
                        Intrinsics.throwNpe();
                    }
                    if (mime.startsWith(KEY_AUDIO)) {
                        extractor = this.mediaExtractor;
                        if (extractor == null) {
                            Intrinsics.throwNpe();
                        }
                        extractor.selectTrack(index);
                        this.audioMediaFormat = format;
                        this.rateInHz = format.getInteger("sample-rate");
                        int audioChannel;
                        // 4: mono, 12: stereo channel mask
                        if ((this.channelCount = format.getInteger("channel-count")) == 1) {
                            audioChannel = 4;
                        } else {
                            audioChannel = 12;
                        }

                        int minBufferSize = AudioTrack.getMinBufferSize(this.rateInHz, audioChannel, 2);
                        String message = " rateInHz: " + this.rateInHz + " minBufferSize: " + minBufferSize + " channelCount: " + this.channelCount + "  ";
                        System.out.println(message);
                        int minBuffer = minBufferSize * 4;
                        if (Build.VERSION.SDK_INT >= 23) {
                            this.audioTrack = (new AudioTrack.Builder()).setAudioFormat((new AudioFormat.Builder()).setEncoding(2).setSampleRate(this.rateInHz).setChannelMask(audioChannel).build()).setBufferSizeInBytes(minBuffer).build();
                        } else {
                            this.audioTrack = new AudioTrack(3, this.rateInHz, audioChannel, 2, minBuffer, 1);
                        }

                        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                        this.audioDecoder = decoder;
                        if (decoder == null) {
                            Intrinsics.throwNpe();
                        }
                        decoder.configure(format, null, null, 0);
                        decoder = this.audioDecoder;
                        if (decoder == null) {
                            Intrinsics.throwNpe();
                        }
                        decoder.start();
                        this.inited = true;
                        return;
                    }

                    if (index + 1 >= trackCount) {
                        return;
                    }

                    ++index;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void pause() {
        this.seeking = false;
        this.running = false;
        AudioTrack track = this.audioTrack;
        if (track != null) {
            track.flush();
        }

    }

    public final void play(double time) {
        if (!this.seeking) {
            this.seeking = true;
            // seconds to microseconds
            long seekTime = (long)(1000 * time * 1000L);
            AudioOutput self = this;
            Runnable task = () -> audioRunner(self, time, seekTime);
            this.executor.execute(task);
        }

    }

    public final void init() {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Metadata(
            d1 = {"\u0000\u001a\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\n\u0002\u0010\t\n\u0000\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\u0000R\u000e\u0010\u0005\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\u0000R\u000e\u0010\u0006\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\u0000R\u000e\u0010\u0007\u001a\u00020\bX\u0082T\u00a2\u0006\u0002\n\u0000\u00a8\u0006\t"},
            d2 = {"LAudioOutput$Companion;", "", "()V", "KEY_AUDIO", "", "KEY_VIDEO", "TAG", "TIMEOUT_US", "", "texture_render_release"},
            k = 1,
            mv = {1, 5, 1},
            xi = 48
    )
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
