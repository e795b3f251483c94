/*
 * Mixes several audio sources into one AAC file, and also copies a finished video into the
 * device's video collection. mergeAudios picks an output path and calls audioMix. audioMix has
 * pcmDecode turn each source's audio track into a trimmed raw PCM file, then has pcmMix combine
 * those files in 32 KiB rounds through normalizationMix and mergeArray. The mixed PCM goes to
 * AacEncoder, and the temporary files are deleted. Separately, encodePcmToAac drains a
 * lock-guarded queue filled by putPCMData until decodeOver is set, writing ADTS-framed AAC.
 */
package texture.render

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import android.content.ContentValues
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and

class AudioMixer {

    /**
     * encodePcmToAac leaves its loop only when this is true and the queue is empty, so a producer
     * must set it after its last putPCMData.
     */
    var decodeOver = false

    /**
     * Used as the dequeue timeout in pcmDecode, so dequeue calls there return at once instead of
     * waiting.
     */
    val timeoutUsec = 0

    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so handleMessage runs on
     * that thread.
     */
    var mHandler: Handler = MixHandler()

    class MixHandler : Handler() {
        override fun handleMessage(msg: Message) {
            println(" handleMessage.... ")
            // The message bundle must hold "output"; the !! below throws if it is missing. The
            // path is then sent to the Dart side as "videoPath" through "videoWithAudioDone".
            val res = msg.data.getString("output")
            val channel =
                MethodChannel(AppContextHolder.Instance.getMessenger(), "com.futouapp.vcvp/event_1")
            val params: MutableMap<String, Any> = mutableMapOf()
            params["videoPath"] = res!!
            channel.invokeMethod("videoWithAudioDone", params)
        }
    }

    fun takePcmData(): ByteArray? {

        var pcmData: ByteArray? = null

        // The lock is the class object, shared by every AudioMixer instance, the same lock
        // putPCMData takes. The oldest chunk is removed and returned, or null when the queue is
        // empty.
        synchronized(AudioMixer::class.java) {
            if (!pcmChunks!!.isEmpty()) {
                pcmData = pcmChunks!![0]
                pcmChunks!!.remove(pcmData)
            }
        }

        return pcmData

    }

    /**
     * FIFO queue of raw PCM chunks; putPCMData appends and takePcmData removes from the front.
     */
    private var pcmChunks: ArrayList<ByteArray>? = arrayListOf()

    private fun putPCMData(bytes: ByteArray?) {
        // A null argument is ignored, and the list is recreated if it is null, so takePcmData can
        // rely on it existing.
        synchronized(AudioMixer::class.java) {
            if (pcmChunks == null) {
                pcmChunks = arrayListOf<ByteArray>()
            }
            bytes?.let {pcmChunks!!.add(it)}
        }
    }

    @Throws(IOException::class)
    fun encodePcmToAac(encodeType: String, outputFile: String) {
        // The encoder is set to 44.1 kHz stereo AAC-LC at 96 kbps. The 500 KiB maximum input size
        // is the largest PCM chunk that fits one input buffer.
        val encodeFormat = MediaFormat.createAudioFormat(encodeType, 44100, 2)
        encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000)
        encodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 500 * 1024)

        var encoder = MediaCodec.createEncoderByType(encodeType)
        encoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()

        val encodeInputBuffers = encoder.getInputBuffers();
        var encodeOuputBuffers = encoder.getOutputBuffers();
        var encodeBufferInfo = MediaCodec.BufferInfo()

        val outFile = File(outputFile)
        val fo = FileOutputStream(outFile)
        val outputStream = BufferedOutputStream(fo, 500 * 1024);

        Log.e("hero", "--encodeBufferInfo---"+encodeBufferInfo.size)
        while (true) {
            if (pcmChunks!!.isEmpty() && decodeOver) {
                break;
            }
            println(" encodeBufferInfo ..............11 encodeInputBuffers.size: ${encodeInputBuffers.size} ")
            //送pcm数据给编码器编码
            for (k in 0..encodeInputBuffers.size - 1 - 1) {
                val chunkPCM = takePcmData()
                if (chunkPCM == null) {
                    print("chunkPCM == null break...  ")
                    break
                }

                Log.e("hero", "--AAC编码器--取数据---"+chunkPCM.size)
                // A timeout of -1 blocks until an input buffer is free.
                val encodeInputIndex = encoder.dequeueInputBuffer(-1)
                var encodeInputBuffer = encodeInputBuffers[encodeInputIndex];
                encodeInputBuffer.clear();
                encodeInputBuffer.limit(chunkPCM.size);
                encodeInputBuffer.put(chunkPCM);//填充要编码的数据
                // Each chunk is queued with presentation time 0 and no flags.
                encoder.queueInputBuffer(encodeInputIndex, 0, chunkPCM.size, 0,0);//把数据传给编码器编码

            }

            var encodeOutputIndex = -1
            do{
                // Waits up to 10 ms per output buffer and keeps draining until none is ready.
                encodeOutputIndex = encoder.dequeueOutputBuffer(encodeBufferInfo,10000)
                if (encodeOutputIndex >= 0) {
                    var encodeOutSize = encodeBufferInfo.size
                    // Adds 7 bytes for the ADTS header placed before the payload; 371 encoded
                    // bytes give a 378-byte frame.
                    var length = encodeOutSize + 7
                    var encodeOutputBuffer :  ByteBuffer?  = null;
                    // getOutputBuffer exists from API 21; older devices index the array fetched
                    // before the loop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    encodeOutputBuffer = encoder.getOutputBuffer(encodeOutputIndex);
                    } else {
                        encodeOutputBuffer = encodeOuputBuffers[encodeOutputIndex];
                    }

                    encodeOutputBuffer!!.position(encodeBufferInfo.offset);

                    encodeOutputBuffer!!.limit(encodeBufferInfo.offset + encodeOutSize);

                    var chunkAudio = ByteArray(length);

                    // The header fills bytes 0–6, so the payload is copied in from index 7.
                    addADTStoPacket(chunkAudio,length); //添加ADTS
                    encodeOutputBuffer!!.get(chunkAudio,7,encodeOutSize);//将编码得到的AAC数据  取出到byte[]中
                    encodeOutputBuffer!!.position(encodeBufferInfo.offset);

                    try {
                     
                        Log.e("hero", "---保存文件----"+length)
                        outputStream.write(chunkAudio,0,chunkAudio.size);
                        outputStream.flush();
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Returns the buffer to the codec so it can be refilled; without this the
                    // encoder runs out of output buffers.
                    encoder.releaseOutputBuffer(encodeOutputIndex,false)
                } else {
                    encodeOutputIndex = -1 
                }
            } while (encodeOutputIndex >= 0);
        }
        // outputStream is flushed after every write, so closing fo loses none of the buffered
        // bytes written before this point.
        encoder.stop();
        encoder.release();
        fo.close()
    }

    fun addADTStoPacket(packet:ByteArray,packetLen:Int) {
        // Profile is stored as profile - 1, so 2 is written as 1 (AAC LC). With freqIdx 4 and
        // chanCfg 2, byte 2 is (1 shl 6) + (4 shl 2) + 0 = 80 and byte 3 begins with 2 shl 6 =
        // 128.
        var profile = 2
        var freqIdx = 4     //44.1kHz
        var chanCfg = 2     //CPE

        packet[0] = 0xFF.toByte()
        packet[1] = 0xF9.toByte()
        packet[2] = (((profile - 1) shl 6) + (freqIdx shl 2) + (chanCfg shr 2)).toByte()
        // packetLen is the 13-bit ADTS frame length, header included. Its top 2 bits go here, the
        // middle 8 bits into byte 4, and the low 3 bits into the top of byte 5. For 378: 0 here,
        // byte 4 is 47, byte 5 is (2 shl 5) + 0x1F = 95.
        packet[3] = (((chanCfg and 3) shl 6) + (packetLen shr 11)).toByte()
        packet[4] = ((packetLen and 0x7FF) shr 3).toByte()
        packet[5] = (((packetLen and 7) shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    } 

    
    fun audioMix(audios: ArrayList<Map<String, Any>>, maxDuration: Long, outPath: String) {
        // Decodes every source to PCM, mixes them into one PCM file, encodes that to outPath, then
        // removes the PCM files. The whole process runs on the calling thread.
        val context = AppContextHolder.Instance.getContext()!!
        val pcmDirPath =
            context.getExternalFilesDir("audio/outputPCM")!!.absolutePath

        for (i in 0 until audios.count()) {
            val audio: Map<String, Any> = audios[i]
            // The name comes from the current millisecond, so each source gets its own file only
            // if the timestamps differ.
            val pcmPath = pcmDirPath + "PCM_" + System.currentTimeMillis() + ".pcm"

            val newAudio = audio.toMutableMap()
            newAudio["pcm_file"] = File(pcmPath)
            newAudio["maxDuration"] = maxDuration

            // The list entry is replaced so pcmMix and the cleanup loop below find pcm_file.
            // pcmDecode also reads maxDuration from this map.
            audios[i] = newAudio.toMap()

            getPCMFromAudio(audio = newAudio, audioSavePath = pcmPath)
        }

        val mixPCMPath = pcmDirPath + "PCM_" + System.currentTimeMillis() + ".pcm"
        this.pcmMix(audios, mixPCMPath)



        val encoder = AacEncoder(320000, 44100, 2)
        val fis = FileInputStream(mixPCMPath)
        val fos = FileOutputStream(outPath)
        try {
            // An IOException while encoding is only printed, so the cleanup below still runs.
            encoder.encode(fis, fos)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        //变换完成后，删掉文件，节省储存空间
        for (audio in audios) {
            val file_pcm = audio["pcm_file"] as File
            file_pcm.delete()
        }
        val file_mix_pcm = File(mixPCMPath)
        file_mix_pcm.delete()

    }

    companion object {
        private val TAG = "VideoMix"
        private val AUDIO_MIME_PREFIX = "audio/"
        private val VIDEO_MIME_PREFIX = "video/"
    }

    fun getPCMFromAudio(audio: Map<String, Any>, audioSavePath: String) {
        // file_path must be a String path that MediaExtractor can open. The first track whose MIME
        // starts with "audio/" is the one decoded.
        val path = audio["file_path"] as String
        val extractor = MediaExtractor()
        extractor.setDataSource(path)

        var audioTrackIndex = -1
        val trackCount = extractor.getTrackCount()
        for (i in 0 until trackCount) {
            val trackFormat = extractor.getTrackFormat(i)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            if (mime!!.startsWith("audio/")) {
                audioTrackIndex = i
                break
            }
        }

        //选择信道，获取音轨
        extractor.selectTrack(audioTrackIndex)
        pcmDecode(extractor, audioTrackIndex, audio, audioSavePath)
        extractor.release()
    }

    /**
     * 混合两个PCM采样值，结果限制在16位范围内
     */
    fun mix(d1: Double, d2: Double): Double {
        var result: Double
        // Same-sign samples are softened by subtracting their product over the 16-bit limit.
        // Opposite signs are simply summed, and every branch clamps to -32768..32767.
        if (d1 < 0 && d2 < 0)
        // 如果两个数都为负数
        {
            result = d1 + d2 - d1 * d2 / Short.MIN_VALUE
            if (result > 32767)
                return 32767.0
            if (result < -32768)
                return (-32768).toDouble()
            return result
        } else if (d1 > 0 && d2 > 0)
        // 如果两个数都为正数
        {
            // For 20000 and 20000 this gives 40000 - 400000000 / 32767 ≈ 27792.6. Two samples of
            // -20000 give about -27793.0.
            result = d1 + d2 - d1 * d2 / Short.MAX_VALUE
            if (result > 32767)
                return 32767.0
            if (result < -32768)
                return (-32768).toDouble()
            return result
        } else {
            // 有一正 和 一负
            result = d1 + d2
            if (result > 32767)
                return 32767.0
            if (result < -32768)
                return (-32768).toDouble()
            return result
        }
    }

    fun mergeArray(data: Array<Double>): Short {
        // Mixes samples pairwise in list order until one remains, and truncates that value toward
        // zero. An empty array gives 0.
        if (data.size == 0) {
            return 0
        }
        if (data.size == 1) {
            return data[0].toInt().toShort()
        }
        val newArray = Array<Double>(Math.ceil(data.size / 2.0).toInt(), { 0.0 })
        // Five inputs a..e become [mix(a,b), mix(c,d), e], then [mix(mix(a,b),mix(c,d)), e], then
        // one value.
        for ( k in 0..Math.floor(data.size / 2.0).toInt() - 1 ) {
            newArray[k] = mix(data[k * 2], data[k * 2 + 1])
        }
        // 奇数个时，最后一个直接进入下一轮混音
        if (data.size % 2 == 1) {
            newArray[newArray.size - 1] = data[data.size - 1]
        }
        return mergeArray(newArray)
    }

    fun mergeAudios(inputAudios: ArrayList<Map<String, Any>>?, maxDuration: Long, complete: (String?) -> Unit) {
        // Runs synchronously: complete gets null for no input, otherwise the path after audioMix
        // has returned.
        if (inputAudios == null || inputAudios.size == 0) {
            complete(null)
            return
        }
        var outputFilePath = ""
        val context = AppContextHolder.Instance.getContext()!!
        // The AAC output is named .mp4 inside the app's external cache directory.
        outputFilePath =
            context.externalCacheDir!!.absolutePath + "/audios-merge-" + System.currentTimeMillis() + ".mp4"

        val outputFile = File(outputFilePath)
        // Any file already at this path is removed before writing.
        if (outputFile.exists()) {
            outputFile.delete()
        }

        audioMix(inputAudios!!, maxDuration, outputFilePath)
        complete(outputFilePath)
    }

    fun normalizationMix(allAudios: ArrayList<Map<String, Any>>): ByteArray? {
        // Each map holds a little-endian 16-bit PCM chunk under "bytes" and a Double gain under
        // "volume". An empty list gives null, which pcmMix treats as nothing to write.
        if (allAudios.size == 0) {
            println(" allAudios is null or allAudios size is 0 " )
            return null
        }

        // A single stream is only scaled by its volume, held within the 16-bit range.
        if (allAudios.size == 1) {
            val audio: Map<String, Any> = allAudios[0]
            val pcmBytes = audio["bytes"] as ByteArray
            val volume = audio["volume"] as Double
            val samples = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // mix(x, 0.0) takes the opposite-sign branch, so it only clamps; a sample of 30000 at
            // volume 1.5 becomes 32767.
            return toByteArray(ShortArray(pcmBytes.size / 2) { mix(samples[it] * volume, 0.0).toInt().toShort() })
        }

        val audioCount = allAudios.count()

        val firstBytes = allAudios[0]["bytes"] as ByteArray
        // The sample count comes from the first chunk, so the other chunks must be at least as
        // long; pcmMix always passes full 32 KiB chunks.
        val shortBuffSize = firstBytes.size / 2
        val bytesBuffer = Array<ShortArray>(allAudios.count(), { _ -> ShortArray(shortBuffSize)})

        for (i in 0..audioCount-1) {
            val audio = allAudios[i]
            val audioBytes = audio["bytes"] as ByteArray
            for (j in 0..shortBuffSize-1) {
                // Low byte first, then high byte shifted left 8; bytes 0x34, 0x12 give 0x1234 =
                // 4660.
                val newV = ((audioBytes[2 * j].toInt() and 0xff) or (audioBytes[2 * j + 1].toInt() and 0xff shl 8)).toShort()
                bytesBuffer[i][j] = newV
            }
        }

        var mixValues = ShortArray(shortBuffSize)

        for (i in 0..shortBuffSize-1) {
            val vs = Array<Double>(audioCount, {_ -> 0.0})
            for (j in 0..audioCount - 1) {
                val audio = allAudios[j]
                val volume: Double = audio["volume"] as Double

                // Each source's sample is scaled by its own volume before mixing. Samples of 1000
                // at 1.0 and 2000 at 0.5 both give 1000, which mix to 1969.
                vs[j] = bytesBuffer[j][i] * volume
            }

            val mixValue = mergeArray(vs)
            mixValues[i] = mixValue
        }
        return toByteArray(mixValues)
    }

    /**
     * 将short数组按小端转为字节序列
     */
    fun toByteArray(src: ShortArray): ByteArray {
        // Inverse of the read in normalizationMix: -2 (0xFFFE) is written as 0xFE then 0xFF.
        val count: Int = src.size
        val dest = ByteArray(count shl 1)
        for (i in 0 until count) {
            dest[i * 2] = (src[i] and 0xff.toShort()).toByte()
            dest[i * 2 + 1] = (src[i].toInt() shr 8).toShort().toByte()
        }
        return dest
    }

    /**
     * 将音频轨道在指定时间段内解码成PCM文件
     */
    @Throws(IOException::class)
    fun pcmDecode(extractor: MediaExtractor, index: Int, audio: Map<String, Any>, mPcmFilePath: String) {
        // start_at, duration and delay are seconds and are converted to microseconds below.
        // maxDuration is subtracted from microsecond values as it is.
        val start_at = audio["start_at"] as Double
        val duration = audio["duration"] as Double
        val delay = audio["delay"] as Double
        val maxDuration = audio["maxDuration"] as Long

        val start_at_long: Long = (start_at * 1000.0 * 1000.0).toLong()
        val duration_long = duration * 1000.0 * 1000.0
        //delay 要是大于总视频长度就没意义了
        val delay_long = delay * 1000.0 * 1000.0
        //限制pcm的长度， 从开始到结束
        var end_at_long: Long

        // The end is start + min(duration, maxDuration - delay). With start 2 s, duration 10 s,
        // delay 3 s and maxDuration 8000000, the end is 2000000 + 5000000 = 7000000 µs.
        if (duration_long.toLong() <= (maxDuration - delay_long).toLong()) {
            end_at_long = start_at_long + duration_long.toLong()
        } else {
            end_at_long = start_at_long + (maxDuration - delay_long).toLong()
        }
        var s = "maxDuration: " + maxDuration
        s += " pcmDecode from "
        s += "start_at_long: " + start_at_long
        s += " to " + end_at_long
        s += "   " + (start_at_long / 1000.0 / 1000.0) + " to " + (end_at_long / 1000.0 / 1000.0)
        s += " "
        println(s)


        var decodeDone = false
        var audioDecodeeDone = false
        val format = extractor.getTrackFormat(index)
        val mime = format.getString(MediaFormat.KEY_MIME)
        val decoder = MediaCodec.createDecoderByType(mime!!)
        decoder.configure(format, null, null, 0)
        decoder.start()
        // Input buffers always come from this array. Output buffers use it only below API 21, and
        // it is refreshed when the codec reports a change.
        val inputBuffers = decoder.inputBuffers
        var decoderOutputBuffers = decoder.outputBuffers
        val bufferInfo = MediaCodec.BufferInfo()
        val info = MediaCodec.BufferInfo()

        val fos = FileOutputStream(mPcmFilePath)
        while (!decodeDone) {
            if (!audioDecodeeDone) {               //如果数据输出完了 就不在读
                // Each pass offers up to one sample per input buffer; with a zero timeout,
                // unavailable buffers are skipped rather than waited for.
                for (i in 0..inputBuffers.size - 1) {
                    //判断是否取完
                    val inputIndex = decoder.dequeueInputBuffer(timeoutUsec.toLong())
                    if (inputIndex >= 0) {
                        val inputBuffer = inputBuffers[inputIndex]
                        //添加数据之前，要把之前的clear掉
                        inputBuffer.clear()
                        val chunkSize: Int
                        //从MediaExtractor中读取数据，最终换成pcm通过mediacodec解码
                        //readSampleData作用是由extractor读取指定的track的sample数据，到buffer中
                        chunkSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples. Queuing
                        // end-of-stream lets the decoder later emit a buffer with that flag, which
                        // ends the outer loop.
                        if (chunkSize < 0) {
                            // End of stream -- send empty frame with EOS flag set.
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            audioDecodeeDone = true

                        } else {
                            // bufferInfo的数据
                            info.offset = 0
                            info.size = chunkSize                     //读取的数据大小
                            info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME  //关键帧
                            info.presentationTimeUs = extractor.sampleTime //当前的时间戳

                            val presentationTimeUs = info.presentationTimeUs   // 当前inputBufer的时间

                            // Only the offset, size and extractor timestamp reach the decoder; the
                            // flags are passed as 0.
                            decoder.queueInputBuffer(inputIndex, info.offset, chunkSize, presentationTimeUs, 0)
                            extractor.advance()
                        }
                    }
                }
            }

            var decoderOutputAvailable = false
            // Drains every ready output buffer until the decoder answers INFO_TRY_AGAIN_LATER.
            while (!decoderOutputAvailable) {
                val decodeOutputIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUsec.toLong())
                if (decodeOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    decoderOutputAvailable = true
                } else if (decodeOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderOutputBuffers = decoder.outputBuffers
                } else if (decodeOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val newFormat = decoder.outputFormat
                } else if (decodeOutputIndex >= 0) {
                    val outputBuffer: ByteBuffer?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = decoder.getOutputBuffer(decodeOutputIndex)
                    } else {
                        outputBuffer = decoderOutputBuffers[decodeOutputIndex]
                    }
                    var timestamp = bufferInfo.presentationTimeUs
                    // Only frames whose start time lies in [start, end] are written, so trimming
                    // works per decoded frame. No resampling happens here, while pcmMix's delay
                    // math assumes 44.1 kHz stereo 16-bit data.
                    if (bufferInfo.size > 0
                        && timestamp >= start_at_long
                        && timestamp <= end_at_long) {
                        val outData = ByteArray(bufferInfo.size)
                        outputBuffer!!.get(outData)
                        outputBuffer.clear()
                        //将该帧数据写入文件
                        fos.write(outData)
                        fos.flush()
                    }
                    decoder.releaseOutputBuffer(decodeOutputIndex, false)
                    // Decoding stops once a frame starts after the end or end-of-stream arrives,
                    // and the codec and extractor are released.
                    if (bufferInfo.presentationTimeUs > end_at_long ||
                        bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        decodeDone = true
                        decoderOutputAvailable = true
                        extractor.release()
                        decoder.stop()
                        decoder.release()
                    }
                }
            }
        }
        fos.close()
    }

    @Throws(FileNotFoundException::class)
    fun pcmMix(pcms: ArrayList<Map<String, Any>>, outFile: String) {
        // 32 KiB is 8192 stereo 16-bit frames, the unit of each mixing round.
        val buffSize = 32 * 1024 // 缓存
        val readBuffer = ByteArray(buffSize)
        val silence = ByteArray(buffSize)
        silence.fill(0.toByte())


        println(" start pcmMix ...pcms: " + pcms.size + " ")

        val fos = FileOutputStream(outFile)
        val pcmCount = pcms.size

        //打开流
        for (i in 0..pcmCount - 1) {
            val audio = pcms[i]
            val pcm_file = audio["pcm_file"] as File
            val delay = audio["delay"] as Double
            val fis = FileInputStream(pcm_file)

            val audio_mutable = audio.toMutableMap()
            audio_mutable["pcm_stream"] = fis
            // delay is in seconds, turned into a byte offset of whole frames for 44.1 kHz, 2 channels,
            // 2 bytes per sample. For example, 0.5 s gives 22050 * 2 * 2 = 88200 bytes.
            audio_mutable["delayPos"] = (delay * 44100).toInt() * 2 * 2

            pcms[i] = audio_mutable.toMap()
        }

        //完成标识
        val finishedFlags: Array<Boolean> = Array(pcmCount, { false })

        // i is the byte position of the current round in the output timeline; it grows by buffSize
        // each round.
        var i = 0
        //开始pcm数据混音
        while (true) {
            //每循环一次, 创建一个列表
            val bytesToMix: ArrayList<Map<String, Any>> = arrayListOf()
            for (j in 0..pcmCount - 1) {
                val finished = finishedFlags[j]
                val audio = pcms[j]
                val delayPos = audio["delayPos"] as Int
                val fis = audio["pcm_stream"] as FileInputStream

                if (finished) {
                    continue
                }
                //延时判断
                if (i + buffSize <= delayPos){
                    // 延时未到，使用静音数据
                    // silence is shared and never written, so every silent chunk reuses the same zero
                    // bytes.
                    val item = mapOf<String, Any>("bytes" to silence, "volume" to audio["volume"]!!)
                    bytesToMix.add(item)
                } else {
                    // If the delay ends inside this chunk, zeros lead up to it and the stream starts there.
                    val skip = Math.max(delayPos - i, 0)
                    readBuffer.fill(0.toByte(), 0, skip)
                    var length = fis.read(readBuffer, skip, buffSize - skip)
                    if (length != -1) {
                        // Every chunk is a full 32 KiB, zero-filled before the delay's end and past
                        // what was read, so no bytes of an earlier read are replayed.
                        // normalizationMix takes its sample count from the first chunk and relies
                        // on this.
                        val pcmChunk = readBuffer.copyOf(skip + length).copyOf(buffSize)
                        // 把每个文件的数据和volume记录下来
                        val item = mapOf<String, Any>("bytes" to pcmChunk, "volume" to audio["volume"]!!)
                        bytesToMix.add(item)
                    } else {  //遇到空跳过继续，处理下一个音频
                        // At end of file the source is marked finished and closed, so it adds
                        // nothing to later rounds.
                        finishedFlags[j] = true
                        fis.close()
                    }
                }
            }
            i += buffSize

            // Null only happens when every source finished in this round, and then nothing is
            // written.
            var mixBytes = normalizationMix(bytesToMix)
            if (mixBytes != null ) {
                fos.write(mixBytes)
                fos.flush()
            } else {
                println(" mixBytes is null when i: " + i + " ")

            }

            // Mixing ends once every source has reached end of file.
            var allFileIsFinished = true
            for (i in 0..pcmCount - 1) {
                if (!finishedFlags[i]) {
                    allFileIsFinished = false
                }
            }

            if (allFileIsFinished) {
                break
            }
        }
        fos.close()
    }

    // 保存文件
    ///////////////////////////
    ///////////////////////////
    private fun createDirIfNotExist(dirPath: String): String? {
        // Returns the path when the directory exists or mkdirs creates it, and null when creation
        // fails.
        val file = File(dirPath)
        if (!file.exists()) {
            if (file.mkdirs()) {
                return file.path
            }
        } else {
            return file.path
        }
        return null
    }
    private fun getAlbumFolderPath(parentFolderName: String?, mediaType: MediaType): String {
        // An empty or null folder name picks the public Pictures folder for images and Movies
        // otherwise. A named folder is created under the storage root, which is also the fallback
        // when creation fails.
        val externalStorage = Environment.getExternalStorageDirectory().path
        if (TextUtils.isEmpty(parentFolderName)) {
            val mediaTypeStr: String = if (mediaType == MediaType.image) {
                Environment.DIRECTORY_PICTURES
            } else {
                Environment.DIRECTORY_MOVIES
            }
            val publicFolderPath = Environment.getExternalStoragePublicDirectory(mediaTypeStr).path
            val path = createDirIfNotExist(publicFolderPath)
            return path ?: externalStorage
        }
        val path = externalStorage + File.separator + parentFolderName
        return createDirIfNotExist(path) ?: externalStorage
    }

    fun saveVideo(inputPath: String) {
        // Inserts a row into MediaStore's external video collection with DATA pointing into the
        // public Movies folder, then copies the file into the returned URI.
        val context = AppContextHolder.Instance.getContext()
        val contentResolver = context.contentResolver

        val inputSourceFile = File(inputPath)
        // The MIME type is taken from the file extension.
        val extension = MimeTypeMap.getFileExtensionFromUrl(inputSourceFile.toString())
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        val dirPath = getAlbumFolderPath("", MediaType.video)
        val savePath = File(dirPath, inputSourceFile.name).absolutePath

        val values = ContentValues()
        // The column constants are borrowed from Images.Media, but the row goes into
        // Video.Media.EXTERNAL_CONTENT_URI.
        values.put(MediaStore.Images.Media.DATA, savePath)
        values.put(MediaStore.Images.Media.TITLE, inputSourceFile.name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, inputSourceFile.name)
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

        val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        // When insert returns null, or no output stream opens, nothing is copied; use closes both
        // streams.
        FileInputStream(inputSourceFile).use { inputStream ->
            uri?.let {
                contentResolver.openOutputStream(it)?.use { outputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
        }
    }

}
