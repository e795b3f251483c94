/*
 * Decodes audio files into per-path lists of channel-0 16-bit samples, turns them into waveform
 * bar heights for the Flutter side, copies an audio track unchanged into an MP4 file, and plays or
 * pauses one AudioOutput per path from render nodes. loadSamples runs initAudio and then
 * audioDecode under a lock on the instance, and the result lands in samplesByPath. getSamples and
 * getSamples2 resample on a background coroutine and post "newAudioSamples" over the method
 * channel on the main thread. extraAudio copies the track on a new thread and reports through
 * mHandler, which posts "extraAudioDone". render and render2 gather the paths active in one call
 * and pause every other output.
 */
package texture.render

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.absoluteValue
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AudioOutput

class AudioRender {

    companion object {

        private val TAG = "AudioRender"
        private val MIME_AUDIO_PREFIX = "audio/"

        /**
         * Reads the container duration in milliseconds and returns it in seconds, so 12345 ms
         * gives 12.345. The !! throws when the file has no duration metadata, and release is then
         * skipped.
         */
        fun getAudioInfo(filePath:String):Map<String,Any>{
            val mmr = MediaMetadataRetriever()
            val context = AppContextHolder.Instance.context
            mmr.setDataSource(
                context,
                Uri.fromFile(File(filePath))
            )
            var duration = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                .toLong()) / 1000.0
            mmr.release()
            return  mutableMapOf(
                "duration" to duration
            )
        }

    }

    var disposed = false
    /**
     * Guards getSamples and getSamples2 so that only one resample is started at a time. The
     * coroutine clears it once resampling ends.
     */
    var sampling = false
    /**
     * Set from the selected track's format by initAudioDecoder.
     */
    var sampleRate : Int = 0
    val methodChannel = MethodChannel(AppContextHolder.Instance.messenger,"com.futouapp.vcvp/event_1");


    /**
     * Holds the channel-0 samples of each decoded file, keyed by path. audioDecode writes an entry
     * only after the whole file is decoded. resample and getWaveFormData read it.
     */
    private  val samplesByPath  = ConcurrentHashMap<String,ArrayList<Short>>()
    /**
     * Marks the paths whose decode has been started. Nothing in this class removes entries, so
     * loadSamples starts at most one decode per path for each instance.
     */
    private  val loadingPaths  = mutableMapOf<String,Int>()


    /**
     * initAudio and initAudioDecoder set these shared fields, and audioDecode consumes and clears
     * them.
     */
    private var mediaExtractor: MediaExtractor? = null
    private var audioDecoder: MediaCodec? = null
    private lateinit var audioMediaFormat: MediaFormat
    /**
     * Number of interleaved channels in the selected track. getSamplesForChannel uses it as its
     * stride.
     */
    var channelCount = 1
    lateinit var context : Context

    /**
     * Holds one player per file path. A player is created the first time its path is seen and is
     * kept afterwards.
     */
    var audioOutputs : MutableMap<String,AudioOutput> = mutableMapOf<String,AudioOutput>()
    lateinit var mHandler: Handler

    /**
     * Feeds at most one compressed sample into a free decoder input buffer, with a timeout of 0 so
     * it never waits. It returns true only when the extractor is exhausted, after it has queued an
     * empty buffer flagged end of stream. If no input buffer is free it returns false, and
     * audioDecode tries again on its next pass.
     */
    private fun putBufferToCoder(
        audioExtractor:MediaExtractor,
        decoder:MediaCodec,
        inputBuffers:Array<ByteBuffer>
    ): Boolean {

        var isInputAacEnd = false
        val inputBufferIndex = decoder.dequeueInputBuffer(0)
        if (inputBufferIndex >= 0) {
            val inputBuffer = inputBuffers[inputBufferIndex]
            var sampleSize = audioExtractor.readSampleData(inputBuffer, 0)
            if (sampleSize < 0) {
                isInputAacEnd = true
                decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            } else {
                val presentationTimeUs = audioExtractor.sampleTime
                decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0)
                // The advance comes only after queuing, so the next call reads the following
                // sample.
                audioExtractor.advance()
            }
        }
        return isInputAacEnd
    }

    init {
        val context = AppContextHolder.Instance.context
        channelCount = 1
        this.context = context;
        // The no-argument Handler binds to the looper of the constructing thread. This instance
        // must therefore be built on a thread with a looper, and extraAudioDone is invoked there.
        mHandler = object : Handler() {


            override fun handleMessage(msg: Message) {

                println(" handleMessage.... ")

                var data = msg.data

               // extraAudioProcess always puts both keys, so the !! holds for messages sent from
               // there.
               var map = mapOf<String,String>(
                   "filePath" to data.getString("filePath")!!,
                   "audioPath" to data.getString("audioPath")!!
               )

                methodChannel.invokeMethod("extraAudioDone", map);
            }
        }
    }

    /**
     * Does nothing unless status is exactly "playing", and in that case nothing is paused either.
     * Otherwise every output whose path renderAudio did not reach in this call is paused.
     */
    fun render(data:Map<String,Any?>, currentTime:Double, status:String){
        if(status != "playing") return;

        val activeAudios = ArrayList<String>();

        renderAudio(data,currentTime,activeAudios)

        for(entry in audioOutputs){
            var key = entry.key
            var value = entry.value
            if(!(activeAudios.indexOf(key) >= 0)){
                value.pause();
            }
        }
    }

    /**
     * Walks the tree depth-first and visits the children under "nodes" before the node itself.
     * Only nodes of type "audio" register. Every node needs a "type" string, because a missing
     * type fails the cast.
     */
    fun renderAudio(data:Map<String,Any?>, currentTime:Double,activeAudios:ArrayList<String>,){
        if(data.get("nodes") != null ){
           val nodes= data.get("nodes") as ArrayList<Map<String,Any>>
           if(nodes.size >= 1)
               nodes.forEach { n->
                   renderAudio(n,currentTime,activeAudios)
               }
        }
        val type = data.get("type") as String
        if( type == "audio"){
            this.registerAudioNode(data, currentTime, activeAudios);
        }
    }

    /**
     * Cuts the samples into width buckets of step = floor(size / width) each. For each bucket it
     * averages the absolute values at the bucket's 1/4, 1/2 and 3/4 positions. For example, 1000
     * samples at width 100 give a step of 10, and bucket 0 uses indices 2, 5 and 7. Samples past
     * width*step are ignored. With fewer samples than width, step is 0 and the result is empty.
     */
    fun resample(filePath : String, width:Int, maxHeight:Double):List<Int>{

        var allSamples = this.samplesByPath[filePath]
        println(" resample ${width} maxHeight: ${maxHeight} ")

        // The path must already be decoded, or the !! throws. getSamples checks this before it
        // calls.
        val step = floor((allSamples!!.size.toDouble() / width)).toInt()

        val result = mutableListOf<Int>()

        var max = -9999999
        var min =  9999999

        for (i in 0 until width) {

            var samples = mutableListOf<Short>()
            for (m in 0 until step) {
                var index = i * step + m
                if (index < allSamples.size) {
                    samples.add(allSamples[index])
                }
            }

            if(samples.size > 0){
                val sum =  (samples.get(samples.size/4)).toInt().absoluteValue +
                          (samples.get(samples.size/2)).toInt().absoluteValue +
                          (samples.get(samples.size*3/4)).toInt().absoluteValue

                val value = sum / 3;

                result.add(value)
                if(value > max) max = value
                if(value < min) min = value
            }
        }
        // Maps a full-scale 32767 to maxHeight. With a maxHeight of 50, an average of 16384
        // becomes 25.
        val scale = maxHeight / 32767

        return  result.map { m-> (m * scale).toInt() }
    }

    /**
     * Replaces the shared extractor with a new one. An IOException from setDataSource is printed
     * and not rethrown, and decoder setup still runs.
     */
    fun initAudio(filePath : String){
        mediaExtractor = MediaExtractor()
        try {
            mediaExtractor!!.setDataSource(filePath )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        initAudioDecoder()
    }

    /**
     * Reads the decoder's output bytes as 16-bit values in native byte order. The view starts at
     * the buffer's current position.
     */
    fun toShortBuffer( outputBuffer: ByteBuffer): ShortBuffer {
        return outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer()
    }



    /**
     * Configures and starts the decoder prepared by initAudioDecoder. Each pass of the loop feeds
     * one input sample until input ends, polls one output without waiting, and appends channel 0
     * of every non-empty output. An output flagged end of stream ends the loop. The samples are
     * then stored under filePath and the codec and extractor are released and cleared. If no
     * decoder exists, only the extractor is released and nothing is stored.
     */
    fun audioDecode(filePath : String) {

        if(audioDecoder != null){

            audioDecoder!!.configure(this.audioMediaFormat, null, null, 0);
            audioDecoder!!.start();

            var isCodeOver = false
            var isInputEnd = false
            val info = MediaCodec.BufferInfo()

            // These buffer arrays are indexed by the codec's buffer indices, and outputBuffers is
            // refetched whenever the codec reports that they changed.
            var inputBuffers = audioDecoder!!.getInputBuffers();
            var outputBuffers = audioDecoder!!.getOutputBuffers();

            var samples = ArrayList<Short>()

            while (!isCodeOver) {
                    if (!isInputEnd) {
                        isInputEnd = putBufferToCoder(this.mediaExtractor!!, this.audioDecoder!!, inputBuffers!!)
                    }
                    val outputBufferIndex = audioDecoder!!.dequeueOutputBuffer(info,0)
                    when (outputBufferIndex) {
                        MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                            outputBuffers = audioDecoder!!.outputBuffers
                            Log.v(TAG, "output buffers changed")
                        }
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Log.v(TAG, "format changed")
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Log.v(TAG, "音频解码当前帧超时")
                        else -> {
                            val outputBuffer = outputBuffers!![outputBufferIndex]
                            if (info.size > 0) {
                                toShortBuffer(outputBuffer).let {
                                    // Keeps channel 0 only, so a stereo buffer of 4096 shorts adds
                                    // 2048 samples.
                                    var result = this.getSamplesForChannel(it, 0);
                                    if(result != null){
                                        samples.addAll(result.toList())
                                    }
                                }

                            }
                            // Each dequeued output buffer must go back to the codec, or it runs
                            // out of buffers to fill.
                            audioDecoder!!.releaseOutputBuffer(outputBufferIndex, true)
                        }
                    }
                    // Output is drained until the end-of-stream flag, which ends decoding.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        Log.v(TAG, "buffer stream end")
                        break
                    }
                }
            println("filePath: $filePath samples result: ${samples.size} ")
            samplesByPath[filePath] = samples;
            audioDecoder!!.stop()
            audioDecoder!!.release()
            audioDecoder = null
        }
        mediaExtractor!!.release()
        mediaExtractor = null
    }

    /**
     * Pairs bytes into shorts in native order, and a trailing odd byte is dropped, so 5 bytes give
     * 2 shorts.
     */
    fun byteArrayToShortArray(byteArray: ByteArray): ShortArray {
        val shortArray = ShortArray(byteArray.size / 2)
        val byteBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.nativeOrder())
        byteBuffer.asShortBuffer().get(shortArray)
        return shortArray
    }


    /**
     * Releases the extractor and decoder if they exist, and pauses every output while leaving it
     * in the map.
     */
    fun dispose(){
        this.disposed = true;
        if(mediaExtractor != null){
           mediaExtractor!!.release();
        }
        if (audioDecoder != null) {
            audioDecoder!!.stop()
            audioDecoder!!.release()
        }
        for (entry in this.audioOutputs) {
            val value = entry.value
            value.pause();
        }
    }

    /**
     * Runs the copy on its own thread so the caller returns at once. The result arrives later
     * through mHandler.
     */
    fun extraAudio(filePath: String, audioPath:String){
        val thread = Thread {
            extraAudioProcess(filePath,audioPath)
        };
        thread.start()
    }

    /**
     * Copies the first track whose MIME type starts with "audio/" into an MP4 at audioPath, one
     * sample at a time and without decoding. It then posts a message carrying both paths.
     */
    fun extraAudioProcess(filePath: String, audioPath:String){

        val muxer = MediaMuxer(audioPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val extractor = MediaExtractor()
        extractor.setDataSource(filePath)
        var bufferSize = 0
        var numTracks = extractor.trackCount
        var targerTrackIndex = -1
        for (i in 0 until numTracks){
            var format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            if(mime.startsWith(MIME_AUDIO_PREFIX)){
                extractor.selectTrack(i)
                targerTrackIndex = muxer!!.addTrack(format)
                if(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize =  format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                break
            }
        }

        // The muxer has to be started after addTrack and before any sample is written.
        muxer.start()


        println(" max_input_size: $bufferSize bufferSize: 0" )

        // Capacity comes from the track's maximum input size and is 2 MiB when that key is absent.
        val buffer = ByteBuffer.allocate(if(bufferSize <= 0) 2 * 1024 * 1024 else bufferSize )

        val bufferInfo = MediaCodec.BufferInfo()



        println(" playing ")
        while (true){
            // Every read fills the buffer from offset 0, so position and limit are reset to cover
            // exactly the bytes read before the write.
            bufferInfo.offset = 0
            bufferInfo.size = extractor.readSampleData(buffer,0)

            // readSampleData returns a negative size once the track is exhausted.
            if(bufferInfo.size < 0){
                bufferInfo.size = 0
                println(" bufferInfo.size = 0 break ")
                break
            }
            bufferInfo.presentationTimeUs = extractor.sampleTime

            println("targerTrackIndex: $targerTrackIndex bufferInfo.presentationTimeUs: ${bufferInfo.presentationTimeUs/1000.0} ")

            // Passes the extractor's flags for each sample on to the muxer unchanged.
            bufferInfo.flags = extractor.sampleFlags

            buffer.position(bufferInfo.offset)
            buffer.limit(bufferInfo.offset + bufferInfo.size)


            muxer.writeSampleData(targerTrackIndex, buffer,bufferInfo)
            extractor.advance()
        }

        println(" filepath: $filePath audioPath: $audioPath ")


        // Calling stop before release finalizes the output file.
        muxer.stop()
        muxer.release()
        extractor.release()

        // The paths travel in a Bundle to mHandler, so the channel call happens on the handler's
        // thread and not on this worker thread.
        var message = Message()
        var bundle = Bundle()
        bundle.putString("filePath", filePath)
        bundle.putString("audioPath", audioPath)
        message.setData(bundle)
        mHandler.sendMessage(message);
    }

    /**
     * Posts only when the file is already decoded, and it never starts a decode itself.
     */
    fun getSamples(filePath:String, width:Int, maxHeight:Double){

        // While a resample is running, or before the file is decoded, requests are dropped, not
        // queued. The flag is cleared before the result is posted.
        if(sampling || this.samplesByPath[filePath] == null)return

        sampling = true


        CoroutineScope(Dispatchers.Default).launch {
            var resampled = resample(filePath,width,maxHeight)

            sampling = false;
            // Results go out on Main because Flutter method channel calls must be made on the
            // platform main thread.
            withContext(Dispatchers.Main) {
                methodChannel.invokeMethod("newAudioSamples", mapOf(
                    "samples" to resampled,
                    "width" to width,
                    "file_path" to filePath
                ));
            }
        }
    }

    /**
     * Unlike getSamples, starts a decode when the path has no samples yet and then returns without
     * posting. Nothing posts when the load finishes, so the caller must ask again.
     */
    fun getSamples2(filePath:String, width:Int, maxHeight:Double){

        if(sampling)return

        sampling = true

        var  samples = this.samplesByPath[filePath]
        if(samples  == null ){
            loadSamples(filePath)
            sampling = false;
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            var resampled = resample(filePath,width,maxHeight)

            sampling = false;
            withContext(Dispatchers.Main) {
                methodChannel.invokeMethod("newAudioSamples", mapOf(
                    "samples" to resampled,
                    "width" to width,
                    "file_path" to filePath
                ));
            }
        }
    }


    /**
     * De-interleaves by taking every channelCount-th value starting at channelIx. With 2 channels
     * and the values L R L R L R, channel 0 takes indices 0, 2 and 4. An out-of-range channel
     * gives null, and a partial last frame is dropped.
     */
    fun getSamplesForChannel(samples : ShortBuffer, channelIx : Int): ShortArray? {
        if (channelIx < 0 || channelIx >= this.channelCount) {
            return null
        }
        val res = ShortArray(samples.remaining() / this.channelCount)
        for (i in res.indices) {
            res[i] = samples.get(i * this.channelCount + channelIx)
        }
        return res
    }

    /**
     * Returns null when the path has not been decoded.
     */
    fun getWaveFormData(filePath:String):List<Int>?{
        return this.samplesByPath[filePath]?.map { sample->sample.toInt() }
    }

    /**
     * Works like getAudioInfo but uses this instance's context.
     */
    fun getAudioDuration(filePath:String):Map<String,Any>{
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(
            this.context,
            Uri.fromFile(File(filePath))
        )
        var duration = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            .toLong()) / 1000.0
        mmr.release()
        return  mutableMapOf(
            "duration" to duration
        )
    }

    /**
     * Selects the first audio track, records its format, sample rate and channel count, and
     * creates a decoder for its MIME type. If creating the decoder throws, the trace is printed
     * and audioDecode then skips decoding.
     */
    fun initAudioDecoder(){

        for (i in 0 until mediaExtractor!!.trackCount) {
            val format = mediaExtractor!!.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            if (mime.startsWith(MIME_AUDIO_PREFIX)) {
                audioMediaFormat = format
                mediaExtractor!!.selectTrack(i)
                this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val channelConfiguration = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                val minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                try {
                    audioDecoder =
                        MediaCodec.createDecoderByType(mime) //初始化一个解码器，mime为音频类型
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                break
            }
        }
    }

    /**
     * Starts a background decode only when the path has neither samples nor a load in progress.
     * The lock on the instance makes the initAudio and audioDecode pairs run one after another.
     */
    fun loadSamples(filePath:String){
        val samples = this.samplesByPath[filePath]
        val loadingSamples = this.loadingPaths[filePath];
        if(samples == null && loadingSamples == null){
            this.loadingPaths[filePath] = 1;
            CoroutineScope(Dispatchers.Default).launch {
                // initAudio replaces the shared extractor and decoder fields, which audioDecode
                // then uses, so one path is decoded at a time.
                synchronized(this@AudioRender) {
                    this@AudioRender.initAudio(filePath)
                    this@AudioRender.audioDecode(filePath)
                }
            }
        }
    }

    fun pause(){
        for (entry in this.audioOutputs) {
            val value = entry.value
            value.pause();
        }
    }

    /**
     * The first time a path is seen, its output is created but not played. On later calls it plays
     * at diff_time + start_at, so 2.5 and 1.0 give 3.5. Both values must be present as Doubles.
     */
    fun  registerAudioNode(data:Map<String,Any?>, currentTime:Double, activeAudios:ArrayList<String>){
        val path = data.get("file_path") as String;
        var output = this.audioOutputs.get(path);
        if(output == null){
            output = AudioOutput(path);
            this.audioOutputs[path] = output;
        }else{
            val diff_time = data.get("diff_time") as Double;
            val start_at = data.get("start_at") as Double;
            output.play(diff_time+start_at);
        }
        activeAudios.add(path);
    }

    /**
     * Works on a flat list and returns before pausing anything when the list is null or the status
     * is not "playing". Each known path plays at currentTime - delay + start_at, so 10.0 - 4.0 +
     * 1.5 gives 7.5.
     */
    fun render2(nodes:ArrayList<Map<String,Any?>>?,currentTime: Double, status:String){
        if(nodes == null) return
        if(status != "playing") return;

        val activeAudios = mutableListOf<String>();

        nodes?.forEach { n ->

            val path = n.get("file_path") as String;
            var output = this.audioOutputs.get(path);
            if(output == null){
                output = AudioOutput(path);
                this.audioOutputs[path] = output;
            }else{
                val delay = n.get("delay") as Double;
                val start_at = n.get("start_at") as Double;
                output.play(currentTime-delay+start_at);
            }
            activeAudios.add(path);
        }

        // Pauses every output whose path did not appear in this call's list.
        for(entry in audioOutputs){
            var key = entry.key
            var value = entry.value
            if(!(activeAudios.indexOf(key) >= 0)){

                  value.pause();

            }
        }

    }
}
