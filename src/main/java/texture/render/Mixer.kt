/*
 * Decodes audio clips with MediaExtractor and MediaCodec into 16-bit PCM samples, plays each
 * decoded chunk through an AudioTrack, and mixes the collected samples. Each addAudio call opens a
 * fresh extractor, then initAudioDecoder builds the decoder and track and fills audioMediaFormat,
 * then audioRunner decodes the requested window and releases all three. Each finished clip's
 * samples go into lists. mixAllAudios later turns lists into little-endian PCM bytes, combining
 * only the first two clips. The disposed flag, shared with callers, stops a decode in progress.
 */
package texture.render

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds per-clip decoding state that addAudio replaces on each call, plus the sample lists
 * gathered across calls.
 */
class Mixer constructor(duration: Long) {

    private var mediaExtractor: MediaExtractor? = null
    private lateinit var audioDecoder: MediaCodec
    private lateinit var audioTrack: AudioTrack
    private lateinit var audioMediaFormat: MediaFormat
    /**
     * Read at the top of every decode loop pass, so setting it to true from outside ends the
     * current clip's decoding early, keeping the samples gathered so far.
     */
    var disposed = false

    /**
     * One sample list per addAudio call, in call order; mixAudios reads only indexes 0 and 1.
     */
    var lists: ArrayList<ArrayList<Short>> = ArrayList()

    var maxDuration = 0L
    init {
        maxDuration = duration
    }


    private fun putBufferToCoder(
        extractor: MediaExtractor,
        codec: MediaCodec,
        inputBuffers: Array<ByteBuffer>
    ): Boolean {
        var isMediaExtractorEOS = false
        // With a zero timeout this returns at once, and a negative id means no input slot was
        // free, so false is returned and the caller simply tries again on its next pass.
        val inputBufferId = codec.dequeueInputBuffer(TIMEOUT_US)
        if (inputBufferId >= 0) {
            val inputBuffer = inputBuffers[inputBufferId]
            val sampleSize = extractor.readSampleData(inputBuffer, 0)
            // readSampleData gives a negative size once the track has no more samples, so an empty
            // buffer carrying the end-of-stream flag is queued instead.
            if (sampleSize < 0) {
                codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                isMediaExtractorEOS = true
            } else {
                codec.queueInputBuffer(
                    inputBufferId,
                    0,
                    sampleSize,
                    extractor.sampleTime,
                    0
                )
                extractor.advance()
            }
        }

        return isMediaExtractorEOS
    }


    fun addAudio(data: Map<String, Any>) {
        // The map must hold Doubles under these keys and a String path, or these casts throw
        // ClassCastException.
        val startAt = data["start_at"] as Double
        val delay = data["delay"] as Double
        val duration = data["duration"] as Double
        val audioSrc = data["file_path"] as String

        mediaExtractor = MediaExtractor()
        try {
            mediaExtractor!!.setDataSource(audioSrc)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        initAudioDecoder()
        // Seconds to microseconds to match presentationTimeUs, e.g. start_at 1.5 gives 1,500,000
        // and duration 2.0 makes the end 3,500,000.
        val startFrom = (startAt * 1000 * 1000).toLong()
        val list = ArrayList<Short>()
        // leading silence for the delay: its frames at the clip's sample rate, one sample per channel
        val delayArr = ShortArray((delay * audioMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)).toInt() *
            audioMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        delayArr.fill(0)
        list.addAll(delayArr.toList())
        audioRunner(startFrom, startFrom + (duration * 1000 * 1000).toLong(), list)
        lists.add(list)
    }


    fun audioRunner(start_at: Long, end_at: Long, list: ArrayList<Short>) {
        val codec = audioDecoder
        val bufferInfo = MediaCodec.BufferInfo()
        var outputBufferId: Int
        var endOfStreamFlag = false
        val inputBuffers = codec.inputBuffers
        // A var because the decoder can swap its output buffer array, which it signals with
        // INFO_OUTPUT_BUFFERS_CHANGED.
        var outputBuffers = codec.outputBuffers
        var inProcess = true
        while (inProcess) {
            if (disposed) {
                break
            }
            if (!endOfStreamFlag) {
                endOfStreamFlag = putBufferToCoder(
                    mediaExtractor!!,
                    codec,
                    inputBuffers!!
                )
            }

            outputBufferId = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.v(TAG, "format changed")
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.outputBuffers
            } else if ((outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER) && bufferInfo.size != 0) {
                if (bufferInfo.presentationTimeUs > end_at) {
                    inProcess = false
                } else {

                    // The extractor is never seeked, so everything before start_at is decoded and
                    // dropped, and a chunk stamped even slightly before it, such as 1,490,000
                    // against 1,500,000, is dropped whole.
                    if (bufferInfo.presentationTimeUs >= start_at) {
                        val outBuffer = outputBuffers!![outputBufferId]
                        // The bytes are copied out because the buffer goes back to the decoder on
                        // release; the same copy is both played and kept as samples.
                        val temp = ByteArray(bufferInfo.size)
                        outBuffer!!.position(bufferInfo.offset)
                        outBuffer[temp, 0, bufferInfo.size]
                        outBuffer.clear()
                        audioTrack.write(temp, 0, bufferInfo.size)
                        list.addAll(byteArrayToShortArray(temp).toList())


                    }
                }
                // Only real output buffers are returned to the codec; the format-changed,
                // buffers-changed and try-again codes carry no buffer to release.
                codec.releaseOutputBuffer(outputBufferId, false)
            }

            // The decoder marks its last output with this flag, which ends the loop even when
            // end_at lies beyond the clip.
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.v(TAG, "buffer stream end")
                break

            }


        }
        // The extractor, decoder and track are released here, so each addAudio call must create new
        // ones through initAudioDecoder.
        mediaExtractor!!.release()
        audioDecoder.release()
        audioTrack.release()
    }


    /**
     * Used on each decoded chunk so audioRunner can append samples to the clip's list.
     */
    fun byteArrayToShortArray(byteArray: ByteArray): ShortArray {

        val size = byteArray.size
        val shorts = ShortArray(size / 2)

        // Pairs bytes little-endian, as decoders write PCM, e.g. 0x02, 0x01 becomes 258; an odd
        // trailing byte is dropped because size / 2 rounds down.
        ByteBuffer.wrap(byteArray)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .get(shorts)


        return shorts

    }


    fun initAudioDecoder() {
        val numTracks = mediaExtractor!!.trackCount
        var i = 0
        while (i < numTracks) {
            val format = mediaExtractor!!.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            // Picks the first track whose MIME type starts with the audio prefix; later audio
            // tracks are ignored.
            if (mime!!.startsWith(KEY_AUDIO)) {
                mediaExtractor!!.selectTrack(i)
                audioMediaFormat = format
                val rateInHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val channelConfig =
                    if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                val audioFormat = AudioFormat.ENCODING_PCM_16BIT
                // The track is given four times this minimum size; any channel count other than 1
                // is configured as stereo.
                val minBufferSize = AudioTrack.getMinBufferSize(rateInHz, channelConfig, audioFormat)
                val bitRate = if (format.containsKey("bitrate")) format.getInteger("bitrate") else null
                println(" rateInHz: $rateInHz minBufferSize: $minBufferSize ")
                println("channelCount: $channelCount  ")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioTrack = AudioTrack.Builder()
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(rateInHz)
                                .setChannelMask(channelConfig)
                                .build()
                        )
                        .setBufferSizeInBytes(minBufferSize * 4)
                        .build()
                } else {
                    audioTrack = AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        rateInHz, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize * 4,
                        AudioTrack.MODE_STREAM
                    )
                }



                println("channelCount: $channelCount rateInHz: $rateInHz bitrate: $bitRate minBufferSize: $minBufferSize ")
                // Playback starts before decoding so that each audioRunner write is heard as it
                // arrives.
                audioTrack.play()
                audioDecoder = MediaCodec.createDecoderByType(mime)
                audioDecoder.configure(format, null, null, 0)
                audioDecoder.start()
                break
            }
            i++
        }
        // i only equals numTracks when the loop ran out without the break, meaning no track
        // matched.
        if (i == numTracks) throw IOException("no audio track")
    }


    fun mixAllAudios(): ByteArray? {
        return mixAudios(lists)
    }

    fun mixAudios(lists: ArrayList<ArrayList<Short>>?): ByteArray? {
        // Null or empty input yields null rather than an empty array.
        if (lists == null || lists.size == 0) return null
        if (lists.size == 1) {
            val shortArray = lists[0].toShortArray()
            return  toByteArray(shortArray)
        }
        val lens1 = lists[0].size
        val lens2 = lists[1].size
        // The shorter clip is padded with zeros up to the longer one's length.
        val max = if (lens2>lens1) lens2 else  lens1
        val ret = ShortArray(max)
        var data1: Double
        var data2: Double
        var r: Double
        // mixes the first two tracks, softening the sum when both samples share a sign
        if (max > 0) for (i in 0 until max) {
            data1 = if (i < lens1) lists.get(0).get(i)*1.0 else 0.0
            data2 = if (i < lens2) lists.get(1).get(i)*1.0 else 0.0

            if (data1 < 0 && data2 < 0) {
                // Two negatives are softened toward the limit, e.g. -16384 and -16384 give -32768
                // + 8192 = -24576 instead of the plain sum -32768.
                r = data1 + data2 - data1 * data2 / Short.MIN_VALUE
                if (r > Short.MAX_VALUE) { ret[i] = Short.MAX_VALUE
                    continue }
                if (r < Short.MIN_VALUE) { ret[i] = Short.MIN_VALUE
                    continue }
                ret[i] = r.toInt().toShort()
            } else if (data1 > 0 && data2 > 0) {
                // Two positives are softened the same way, e.g. 16384 and 16384 give 32768 -
                // 8192.25 = 24575.75, truncated to 24575.
                r = data1 + data2 - data1 * data2 / Short.MAX_VALUE
                if (r > Short.MAX_VALUE) { ret[i] = Short.MAX_VALUE
                    continue }
                if (r < Short.MIN_VALUE) { ret[i] = Short.MIN_VALUE
                    continue }
                ret[i] = r.toInt().toShort()
            } else {
                // Opposite signs or a zero are summed plainly, e.g. 1000 and -3000 give -2000,
                // then clamped to the short range.
                r = data1 + data2
                if (r > Short.MAX_VALUE) { ret[i] = Short.MAX_VALUE
                    continue }
                if (r < Short.MIN_VALUE) { ret[i] = Short.MIN_VALUE
                    continue }
                ret[i] = r.toInt().toShort()
            }
        }
        return toByteArray(ret)

    }


   /**
    * Each sample becomes two bytes, low byte first, so the result is twice the sample count long.
    */
   fun toByteArray(shortArray: ShortArray): ByteArray {
        val byteArray = ByteArray(shortArray.size * 2)
        for (i in shortArray.indices) {
            byteArray[i * 2] = shortArray[i].toByte()
            // The shift keeps the sign, so -1 becomes the bytes 0xFF, 0xFF and 258 becomes 0x02,
            // 0x01.
            byteArray[i * 2 + 1] = (shortArray[i].toInt() shr 8).toByte()
        }
        return byteArray
    }


    companion object {
        private const val TAG = "Mixer"
        /**
         * Zero makes every dequeue call return at once instead of waiting, so the decode loop
         * polls.
         */
        private const val TIMEOUT_US = 0L
        /**
         * Compared against the start of each track's MIME type when choosing the track to decode.
         */
        private const val KEY_AUDIO = "audio/"
    }
}
