package texture.render;

import android.media.MediaCodec;
import android.media.MediaFormat;


import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AacEncoder {
    private final int bitrate;
    private final int sampleRate;
    private final int channelCount;
    private int freqIdx;
    @Nullable
    private android.media.MediaCodec mediaCodec;
    @Nullable
    private android.media.MediaFormat mediaFormat;
    @Nullable
    private java.nio.ByteBuffer[] codecInputBuffers;
    @Nullable
    private java.nio.ByteBuffer[] codecOutputBuffers;
    @Nullable
    private android.media.MediaCodec.BufferInfo bufferInfo;
    private int totalBytesRead;
    private long presentationTimeUs;
    @Nullable
    private byte[] tempBuffer;
    @NotNull
    private static final java.lang.String mimeType = "audio/mp4a-latm";
    private static final int timeoutUs = 5000;
    private static final int aacProfile = 2;
    @NotNull
    private static final int[] sampleRates;
    
    public AacEncoder(int bitrate, int sampleRate, int channelCount) {
        super();
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        freqIdx = -1;
        for (int index = 0; index < sampleRates.length; index++) {
            if (this.sampleRate == sampleRates[index]) {
                freqIdx = index;
                break;
            }
        }
        if (freqIdx == -1) {
            throw new IllegalArgumentException("Not support sample rate " + this.sampleRate);
        }
    }
    
    private final void prepare() {
        try {
            mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
            mediaFormat.setInteger("aac-profile", aacProfile);
            mediaFormat.setInteger("bitrate", bitrate);
            mediaCodec = MediaCodec.createEncoderByType(mimeType);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            codecInputBuffers = mediaCodec.getInputBuffers();
            codecOutputBuffers = mediaCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
            totalBytesRead = 0;
            presentationTimeUs = 0L;
            tempBuffer = new byte[sampleRate * 2];
        } catch (IOException ignored) {
        }
    }
    
    private final boolean readInputs(java.io.InputStream inputStream) throws java.io.IOException {
        boolean hasMoreInput = true;
        int inputBufferIndex = 0;
        int bytesReadThisPass = 0;
        while (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && hasMoreInput && bytesReadThisPass <= sampleRate * 50) {
            inputBufferIndex = mediaCodec.dequeueInputBuffer(timeoutUs);
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = codecInputBuffers[inputBufferIndex];
                ((Buffer) buffer).clear();
                int read = inputStream.read(tempBuffer, 0, buffer.limit());
                if (read == -1) {
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    hasMoreInput = false;
                    continue;
                }
                totalBytesRead += read;
                bytesReadThisPass += read;
                buffer.put(tempBuffer, 0, read);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, read, presentationTimeUs, 0);
                presentationTimeUs = totalBytesRead / channelCount / 2 * 1000000L / sampleRate;
            }
        }
        return hasMoreInput;
    }
    
    private final void stop() {
        mediaCodec.stop();
        mediaCodec.release();
    }
    
    @android.annotation.SuppressLint(value = {"WrongConstant"})
    private final void writeOutputs(java.io.OutputStream outputStream) throws java.io.IOException {
        int outputBufferIndex = 0;
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outputBufferIndex >= 0) {
                // Codec config data with content is not written out
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    continue;
                }
                int packetLen = bufferInfo.size + 7;
                byte[] packet = new byte[packetLen];
                addADTStoPacket(packet, packetLen);
                ByteBuffer buffer = codecOutputBuffers[outputBufferIndex];
                ((Buffer) buffer).position(bufferInfo.offset);
                ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
                buffer.get(packet, 7, bufferInfo.size);
                ((Buffer) buffer).clear();
                outputStream.write(packet, 0, packetLen);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                continue;
            }
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mediaCodec.getOutputBuffers();
                continue;
            }
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mediaFormat = mediaCodec.getOutputFormat();
            }
        }
    }
    
    // Fills the first 7 bytes with an ADTS header for a frame of packetLen bytes.
    private final void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = aacProfile;
        int freqIndex = freqIdx;
        int channelConfig = channelCount;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (channelConfig >> 2));
        packet[3] = (byte) (((channelConfig & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
    
    public final void encode(@NotNull
    java.io.InputStream inputStream, @NotNull
    java.io.OutputStream outputStream) throws java.io.IOException {
        prepare();
        try {
            boolean hasMoreInput = true;
            while (hasMoreInput) {
                hasMoreInput = readInputs(inputStream);
                writeOutputs(outputStream);
            }
            // The codec may still hold frames after the end-of-stream input: drain up to its end of stream
            while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                writeOutputs(outputStream);
            }
        } finally {
            inputStream.close();
            outputStream.close();
            stop();
        }
    }
    
    static {
        sampleRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    }
}
