package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;


import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;


import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AudioOutput {
    @NotNull
    private static final String TAG = "AudioOutput";
    @NotNull
    private static final String KEY_VIDEO = "video/";
    @NotNull
    private static final String KEY_AUDIO = "audio/";
    private static final long TIMEOUT_US = 0L;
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

    private static final void audioRunner(AudioOutput output, double time, long seekTime) {
        Intrinsics.checkNotNullParameter(output, "output");
        output.setup();
        MediaCodec decoder = output.audioDecoder;
        if (decoder == null) {
            Intrinsics.throwNpe();
        }
        decoder.flush();
        output.setReadEnd(false);
        AudioTrack track = output.audioTrack;
        if (track == null) {
            Intrinsics.throwNpe();
        }
        track.flush();
        track = output.audioTrack;
        if (track == null) {
            Intrinsics.throwNpe();
        }
        track.play();
        System.out.println("AudioOutputs play ...time: " + time + " ");
        MediaExtractor extractor = output.mediaExtractor;
        if (extractor == null) {
            Intrinsics.throwNpe();
        }
        extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        output.audioStart(seekTime, output.seeking);
    }

    private final boolean putBufferToCoder(MediaExtractor extractor, MediaCodec decoder, ByteBuffer[] inputBuffers) {
        boolean endOfStream = false;
        int inputBufferId = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufferId >= 0) {
            int sampleSize = extractor.readSampleData(inputBuffers[inputBufferId], 0);
            if (sampleSize < 0) {
                decoder.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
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

        while(Math.pow(2.0D, i) < value) {
            ++i;
        }

        return (int)Math.pow(2.0D, i);
    }

    public final void audioStart(long time, boolean seeking) {
        this.running = true;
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

            int outputBufferId = decoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_US);
            if (outputBufferId != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (outputBufferId != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER) {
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

            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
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
            String durationText = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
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
                        if ((this.channelCount = format.getInteger("channel-count")) == 1) {
                            audioChannel = AudioFormat.CHANNEL_OUT_MONO;
                        } else {
                            audioChannel = AudioFormat.CHANNEL_OUT_STEREO;
                        }

                        int minBufferSize = AudioTrack.getMinBufferSize(this.rateInHz, audioChannel, AudioFormat.ENCODING_PCM_16BIT);
                        System.out.println(" rateInHz: " + this.rateInHz + " minBufferSize: " + minBufferSize + " channelCount: " + this.channelCount + "  ");
                        int minBuffer = minBufferSize * 4;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this.audioTrack = (new AudioTrack.Builder()).setAudioFormat((new AudioFormat.Builder()).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(this.rateInHz).setChannelMask(audioChannel).build()).setBufferSizeInBytes(minBuffer).build();
                        } else {
                            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.rateInHz, audioChannel, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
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
            this.executor.execute(() -> audioRunner(this, time, seekTime));
        }

    }

    public final void init() {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
