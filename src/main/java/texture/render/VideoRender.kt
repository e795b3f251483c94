/*
 * Encodes frames rendered onto a MediaCodec input surface as H.264 and writes them through a
 * MediaMuxer into an MP4 in the app cache directory, then passes that file to VideoMixer to merge
 * with audio or to export a PNG. Construction configures the encoder and creates its input
 * surface. start then opens the muxer and starts the codec for the "video" target, drainFrameAt
 * pulls encoded output after each frame, and complete finishes the stream. The codec, muxer,
 * bufferInfo, track index and muxer-started flag are shared between drainEncoder and these calls.
 */
package texture.render

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.util.Log
import android.view.Surface
import java.io.File
import java.io.IOException

/**
 * options must hold Int "width" and "height"; "bitrate", "fps" and "frame_interval" are optional
 * Int overrides, and a non-Int value throws ClassCastException.
 */
class VideoRender(var options: Map<String, Any>) {
    private val TAG = "VideoRender"
    private val MIME_TYPE = "video/avc"  // H.264 Advanced Video Coding
    /**
     * Largest presentTime seen by drainFrameAt; complete passes it to the mixer as the video
     * length.
     */
    var duration: Long = 0
    var width  = 0
    var height = 0
    lateinit var target: String
    lateinit var filePath: String
    lateinit var mediaFormat: MediaFormat
    var bitrate: Int = 0
    var fps: Int = 25
    var frame_interval: Int = 5
    private var encoding = false
    lateinit var videoFilePath: String
    private var mTrackIndex = 0
    /**
     * Set once the muxer has its track; samples written before this point would have no started
     * muxer to go to.
     */
    private var mMuxerStarted = false
    lateinit var codec: MediaCodec
    lateinit var inputSurface: Surface
    private var muxer: MediaMuxer? = null
    lateinit var bufferInfo: MediaCodec.BufferInfo

    /**
     * Moves finished output buffers from the encoder into the muxer. Without endOfStream it
     * returns as soon as no output is ready; with it, it signals end of input and loops until the
     * buffer flagged end of stream is written.
     */
    private fun drainEncoder(endOfStream: Boolean) {
        if (endOfStream)
            codec.signalEndOfInputStream()

        var encoderOutputBuffers = codec.getOutputBuffers()
        while (true) {
            // Waits at most 1000 microseconds for an output buffer before reporting
            // try-again-later.
            val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000) //微秒
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (endOfStream) {
                    // keep polling until the end-of-stream buffer arrives
                } else {
                    break
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers()
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A muxer accepts its tracks only before start, so a second format change cannot
                // add the track again.
                if (mMuxerStarted) {
                    throw Exception("format changed twice")
                }
                val  newFormat= codec.outputFormat
                mTrackIndex = muxer!!.addTrack(newFormat)
                muxer!!.start()
                mMuxerStarted = true
            } else if (encoderStatus < 0) {
                // other negative status values are ignored
            } else {
                val encoderOutputBuffer = encoderOutputBuffers[encoderStatus]
                if (encoderOutputBuffer == null) {
                    throw Exception("encoderOutputBuffer " + encoderOutputBuffer + " was null")
                }

                // Codec config data is dropped here because the output format given to addTrack
                // already carries it to the muxer.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    bufferInfo.size = 0
                }

                if (bufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw Exception("muxerStarted hasn't started")
                    }

                    // Limits the buffer to the valid encoded bytes the encoder reported, so the
                    // muxer reads only that range.
                    encoderOutputBuffer.position(bufferInfo.offset)
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    muxer!!.writeSampleData(mTrackIndex, encoderOutputBuffer, bufferInfo)
                }

                // Hands the buffer back to the encoder; without this the encoder runs out of
                // output buffers and stalls.
                codec.releaseOutputBuffer(encoderStatus, false)

                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly")
                    }
                    break
                }

            }
        }
    }

    init {
        // Integer division rounds odd sizes down to even; 1281x721 becomes 1280x720, which gives a
        // default bitrate of 1280*720*8 = 7,372,800.
        width = (options["width"] as Int) / 2 * 2
        height = (options["height"] as Int) / 2 * 2
        bitrate = width * height * 8
        println(" ---------------- width: $width height: $height------------- ")
        if (options["bitrate"] != null) {
            bitrate = options["bitrate"] as Int
        }
        println("options fps: ${options["fps"]}  ")
        if (options["fps"] != null) {
            fps = options["fps"] as Int
        }
        if (options["frame_interval"] != null) {
            frame_interval = options["frame_interval"] as Int
        }
        // Runs after the options are read, so the encoder format uses the final bitrate, fps and
        // interval.
        setup()
    }

    fun setup(){
        setupCodec()
    }

    fun setupCodec(){
        initVideoEncoder()
    }

    /**
     * Only the "video" target opens the muxer and starts the codec; for other targets the encoder
     * stays configured but never started.
     */
    fun start(target: String, filePath: String){
        this.target = target
        this.filePath = filePath

        if (this.target == "video") {
            // The fixed name means each start replaces the previous output.mp4.
            videoFilePath = AppContextHolder.Instance.getContext().cacheDir.absolutePath + "/output.mp4"
            val file = File(videoFilePath)
            if (file.exists()) {
                file.delete()
            }

            videoFilePath = file.absolutePath

            try {
                muxer = MediaMuxer(videoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (ioe: IOException) {
                throw RuntimeException("create media muxer failed "+ioe)
            }

            codec.start()
        }
    }

    /**
     * For "video", finishes encoding and merges the MP4 with the given audios; for "png", exports
     * from filePath and frees the encoder and surface.
     */
    fun complete(audios: ArrayList<Map<String, Any>>?, handler: Handler){
        if (this.target == "video") {
            drainEnd()
            val mixer: VideoMixer = VideoMixer(handler)
            mixer.mergeVideoAndAudios(this.filePath,
                this.videoFilePath,
                audios,
                duration
            )
        } else if (this.target == "png") {

            val mixer: VideoMixer = VideoMixer(handler)
            mixer.exportPng(this.filePath, width, height)
            // drainEnd frees the encoder and its input surface for video; png frees them here.
            codec.release()
            inputSurface.release()
        }
    }

    /**
     * Order matters: the encoder is drained to end of stream before it stops, and the muxer stops
     * only after every sample is written. It needs start to have run with the "video" target, or
     * muxer!! throws.
     */
    fun drainEnd() {
            drainEncoder(true)
            codec.stop()
            codec.release()
            inputSurface.release()
            muxer!!.stop()
            muxer!!.release()
            muxer = null
    }

    /**
     * Call after each frame is rendered; the non-blocking drain keeps encoder output from backing
     * up.
     */
    fun drainFrameAt(presentTime: Long){
        if (this.target == "video") {
            if (presentTime > this.duration){
                this.duration = presentTime
            }
            drainEncoder(false)
        }
    }

    /**
     * Returns the first of the encoder's colour formats that is one of four YUV420 layouts,
     * falling back to semi-planar when none matches.
     */
    fun getColorFormat(): Int {
        val matchedForEncoders = getMediaCodecList()
        var i = 0
        while (i < matchedForEncoders.size) {
            if (matchedForEncoders[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar || matchedForEncoders[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || matchedForEncoders[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar || matchedForEncoders[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return matchedForEncoders[i]
            }

            i++
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    }

    /**
     * Picks the first encoder that lists video/avc and returns its colour formats; encoderInfo!!
     * throws if no such encoder exists.
     */
    fun getMediaCodecList(): IntArray {
        val codecCount = MediaCodecList.getCodecCount()
        var encoderInfo: MediaCodecInfo? = null
        var i = 0
        while (i < codecCount && encoderInfo == null) {
            val candidate = MediaCodecList.getCodecInfoAt(i)
            if (candidate.isEncoder) {
                val supportedTypes = candidate.supportedTypes
                var found = false
                var j = 0
                while (j < supportedTypes.size && !found) {
                    if (supportedTypes[j] == MIME_TYPE) {
                        found = true
                    }
                    j++
                }
                if (found) {
                    encoderInfo = candidate
                }
            }
            i++
        }

        Log.d(TAG, "found" + encoderInfo!!.name + "supporting " + MIME_TYPE)
        val capabilities = encoderInfo.getCapabilitiesForType(MIME_TYPE)
        return capabilities.colorFormats
    }


    /**
     * COLOR_FormatSurface makes the encoder take frames from inputSurface rather than from byte
     * buffers.
     */
    fun initVideoEncoder(){
        bufferInfo = MediaCodec.BufferInfo()
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
         mediaFormat.setInteger(
             MediaFormat.KEY_COLOR_FORMAT,
             MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
         ) // 直接surface形式
         mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel5)
         mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
         mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps) //帧率
         mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frame_interval) // 关键帧间隔
        println("bitrate: $bitrate fps: $fps frame_interval: $frame_interval ")
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        } catch (e: IOException) {
            throw RuntimeException("code c init failed "+ e)
        }
        // createInputSurface must follow configure and come before codec.start in start.
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        inputSurface = codec.createInputSurface()
    }
}
