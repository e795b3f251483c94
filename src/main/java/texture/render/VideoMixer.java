/*
 * Builds a finished video from a rendered video file and a list of audio clips, saves the current
 * GL framebuffer as a PNG, and copies videos into the device media store. mergeVideoAndAudios has
 * AudioMixer merge the clips first, and its callback calls mergeVideoWithAudio, which remuxes the
 * video tracks and one audio track into the result file through writeTrack. It then deletes both
 * inputs and posts a "complete" message to the shared Handler. savePng reports through the same
 * Handler with "pngComplete". Checked exceptions from both paths escape undeclared through
 * sneakyThrow.
 */
package texture.render;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.GLES32;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;

import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VideoMixer {

    /**
     * Receives every completion message. Each message's Bundle has a "name" key ("complete" or
     * "pngComplete") plus the path under "output" or "filepath"; the Message has no what code, so
     * receivers must read the Bundle to tell the results apart.
     */
    @NotNull
    private Handler handler;
    @NotNull
    private static final String TAG = "VideoMix";
    @NotNull
    private static final String AUDIO_MIME_PREFIX = "audio/";
    @NotNull
    private static final String VIDEO_MIME_PREFIX = "video/";

    /**
     * Copies samples from the extractor's selected tracks into one muxer track until the extractor
     * runs dry or a sample's time passes duration; a duration of zero or less means no limit. The
     * muxer must already be started. Example: with duration 5,000,000 µs, a sample at 4,966,667 is
     * written and one at 5,033,333 stops the copy.
     */
    public final void writeTrack(@NotNull MediaMuxer mediaMuxer, @NotNull MediaExtractor mediaExtractor, int trackIndex, long duration) {
        Intrinsics.checkNotNullParameter(mediaMuxer, "mediaMuxer");
        Intrinsics.checkNotNullParameter(mediaExtractor, "mediaExtractor");
        // Each sample must fit in this 2 MiB buffer (2,097,152 bytes); larger samples do not fit.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 * 1024 * 1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            bufferInfo.offset = 0;
            bufferInfo.size = mediaExtractor.readSampleData(byteBuffer, bufferInfo.offset);
            // A negative size from readSampleData means no sample is left.
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0;
                System.out.println(" bufferInfo.size = 0 break ");
                break;
            } else {
                bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                // A sample stamped exactly at duration is still written; both values are
                // microseconds.
                if (duration <= 0 || bufferInfo.presentationTimeUs <= duration) {
                    bufferInfo.flags = mediaExtractor.getSampleFlags();
                    // Position and limit frame exactly the bytes just read, so the muxer takes
                    // size bytes from offset 0.
                    byteBuffer.position(bufferInfo.offset);
                    byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
                    mediaExtractor.advance();
                } else {
                    System.out.println("The current sample is over the trim end time.");
                    break;
                }
            }
        }
    }

    /**
     * Runs savePng on the calling thread, which therefore needs the GL context whose framebuffer
     * is to be read to be current.
     */
    public final void exportPng(@NotNull final String filePath, final int width, final int height) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        savePng(filePath, width, height);
    }

    @NotNull
    public final Handler getHandler() {
        return this.handler;
    }

    /**
     * A null or empty list calls complete with null at once; otherwise AudioMixer receives the
     * list, the duration and the same callback.
     */
    public final void mergeAudios(@Nullable ArrayList<Map<String, Object>> audios, long duration, @NotNull Function1<? super String, Unit> complete) {
        if (audios == null || audios.size() == 0) {
            complete.invoke(null);
        } else {
            AudioMixer audioMix = new AudioMixer();
            audioMix.mergeAudios(audios, duration, complete);
        }
    }

    /**
     * 合成音频与视频
     */
    public final void mergeVideoAndAudios(@NotNull final String videoResultPath, @NotNull final String videoFilePath, @Nullable ArrayList<Map<String, Object>> audios, long duration) {
        // The video muxing happens inside the callback, so it runs only when and on whatever
        // thread mergeAudios invokes complete; with no audios that is immediately, on this thread.
        Intrinsics.checkNotNullParameter(videoResultPath, "videoResultPath");
        Intrinsics.checkNotNullParameter(videoFilePath, "videoFilePath");

        // 音频合成完成后，再与视频合成
        mergeAudios(audios, duration, outputPath -> {
            // outputPath is null when there were no audios, and then only the video tracks are
            // copied into the result.
            mergeVideoWithAudio(videoFilePath, outputPath, videoResultPath);
            return Unit.INSTANCE;
        });
    }

    public final void mergeVideoWithAudio(@NotNull String videoPath, @Nullable String audioPath, @NotNull String videoResultPath) {
        Intrinsics.checkNotNullParameter(videoPath, "videoPath");
        Intrinsics.checkNotNullParameter(videoResultPath, "videoResultPath");
        System.out.println(" mergeVideoWithAudio ");
        // Despite the callee's name, no thread is started; the whole mux runs on the current
        // thread.
        mergeVideoWithAudioThread(videoPath, audioPath, videoResultPath);
    }

    public final void mergeVideoWithAudioThread(@NotNull String videoPath, @Nullable String audioPath, @NotNull String videoResultPath) {
        try {
            Intrinsics.checkNotNullParameter(videoPath, "videoPath");
            Intrinsics.checkNotNullParameter(videoResultPath, "videoResultPath");
            // Format 0 is MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4.
            MediaMuxer mediaMuxer = new MediaMuxer(videoResultPath, 0);
            int videoTrackIndex = 0;
            long duration = 0L;
            // 初始化用于获取视轨的MediaExtractor
            MediaExtractor videoMediaExtractor = new MediaExtractor();
            try {
                videoMediaExtractor.setDataSource(videoPath);
            } catch (IOException e) {
                // Rethrown unchanged, so an unreadable video ends the merge before any track is
                // added.
                throw e;
            }
            // 获取并选择视频轨道
            if (videoMediaExtractor.getTrackCount() > 0) {
                // 初始化视轨
                for (int i = 0; i < videoMediaExtractor.getTrackCount(); i++) {
                    MediaFormat format = videoMediaExtractor.getTrackFormat(i);
                    String mimeType = format.getString(MediaFormat.KEY_MIME);
                    // Every video track is selected and added, not just the first; duration keeps
                    // the value of the last one matched and later bounds both the video and the
                    // audio copy.
                    if (mimeType.startsWith(VIDEO_MIME_PREFIX)) {
                        // 返回当前轨道数据的Media mime和用于mediaextractor选择轨道
                        videoMediaExtractor.selectTrack(i);
                        // 然后将该轨道的MediaFormat信息添加到mediamuxer中，并返回mediamuxer对应的TrackIndex
                        videoTrackIndex = mediaMuxer.addTrack(format);
                        duration = format.getLong(MediaFormat.KEY_DURATION);
                    }
                }
            }
            // 初始化用于获取音轨的MediaExtractor
            MediaExtractor audioMediaExtractor = new MediaExtractor();
            int audioTrackIndex = 0;
            if (audioPath != null) {
                try {
                    // A failed audio setDataSource is only printed, and the merge goes on.
                    audioMediaExtractor.setDataSource(audioPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 获取并选择音频轨道
                if (audioMediaExtractor.getTrackCount() > 0) {
                    for (int i = 0; i < audioMediaExtractor.getTrackCount(); i++) {
                        MediaFormat format = audioMediaExtractor.getTrackFormat(i);
                        String mimeType = format.getString(MediaFormat.KEY_MIME);
                        // 返回当前轨道数据的Media mime和用于mediaextractor选择轨道
                        if (mimeType.startsWith(AUDIO_MIME_PREFIX)) {
                            audioMediaExtractor.selectTrack(i);
                            // 然后将该轨道的MediaFormat信息添加到mediamuxer中，并返回mediamuxer对应的TrackIndex
                            audioTrackIndex = mediaMuxer.addTrack(format);
                            // Only the first audio track is used.
                            break;
                        }
                    }
                }
            }
            // 开始视频合成
            mediaMuxer.start();
            // 写入视频与音频数据
            writeTrack(mediaMuxer, videoMediaExtractor, videoTrackIndex, duration);
            if (audioPath != null) {
                System.out.println(" addTrack audio path: " + audioPath + " ");
                // Audio is cut at the video's duration: a 90 s merged audio under a 60 s video
                // stops after 60,000,000 µs.
                writeTrack(mediaMuxer, audioMediaExtractor, audioTrackIndex, duration);
            }
            // 合成完毕，停止合成
            mediaMuxer.stop();
            // stop has already finalized the output file; release frees the muxer and both
            // extractors.
            mediaMuxer.release();
            audioMediaExtractor.release();
            videoMediaExtractor.release();
            // 删除临时音频文件
            if (audioPath != null) {
                // Both inputs count as temporary and are deleted after a successful mux, including
                // the caller's videoPath; if anything throws earlier, neither is deleted.
                File audioPathFile = new File(audioPath);
                if (audioPathFile.exists()) {
                    audioPathFile.delete();
                }
            }
            // 删除临时视频文件
            File videoPathFile = new File(videoPath);
            if (videoPathFile.exists()) {
                videoPathFile.delete();
            }
            // 返回合成最终结果
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("output", videoResultPath);
            bundle.putString("name", "complete");
            message.setData(bundle);
            // Goes to whichever handler is set at this moment; the result path travels under
            // "output".
            handler.sendMessage(message);
        } catch (Throwable throwable) {
            // Rethrows the original throwable, checked IOException included, without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    public final void saveBitmapToFile(@NotNull Bitmap bmp, @NotNull String filename) {
        Intrinsics.checkNotNullParameter(bmp, "bmp");
        Intrinsics.checkNotNullParameter(filename, "filename");
        // Inserts into the shared images collection with filename as the title and "Image of "
        // plus filename as the description; AppContextHolder must already hold a context.
        MediaStore.Images.Media.insertImage(AppContextHolder.Instance.getContext().getContentResolver(), bmp, filename, "Image of " + filename);
    }

    /**
     * 保存图片
     */
    public final void savePng(@NotNull final String filePath, final int width, final int height) {
        try {
            Intrinsics.checkNotNullParameter(filePath, "filePath");
            // Four bytes per RGBA pixel: a 1080x1920 frame needs 8,294,400 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.rewind();
            // Reads from the framebuffer of the GL context current on this thread, starting at the
            // lower-left corner.
            GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, buffer);
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(filePath));
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                buffer.rewind();
                bmp.copyPixelsFromBuffer(buffer);
                // GL rows start at the bottom, bitmap rows at the top: mirror vertically before saving.
                Matrix flip = new Matrix();
                flip.preScale(1f, -1f);
                Bitmap flipped = Bitmap.createBitmap(bmp, 0, 0, width, height, flip, false);
                // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                flipped.compress(Bitmap.CompressFormat.PNG, 90, bos);
                // Both bitmaps are freed before the message is sent; only the file path is passed
                // on.
                flipped.recycle();
                bmp.recycle();
                // 返回合成最终结果
                final Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("filepath", filePath);
                bundle.putString("name", "pngComplete");
                message.setData(bundle);
                handler.sendMessage(message);
            } finally {
                // Closing also flushes the buffered PNG bytes, on both success and failure.
                if (bos != null) bos.close();
            }
        } catch (Throwable throwable) {
            // Same undeclared rethrow as in the merge path, so callers may get IOException or GL
            // errors unwrapped.
            throw sneakyThrow(throwable);
        }
    }


    /**
     * 保存视频到相册
     */
    public final void saveVideoToAlbum(@NotNull String inputPath) {

        // Copies the video to a new name beside it, creates a MediaStore video entry and streams
        // the copy's bytes into that entry. The copy stays on disk afterwards, and failures while
        // streaming are only logged.
        Intrinsics.checkNotNullParameter(inputPath, "inputPath");
        File inputFile = new File(inputPath);
        // Example: /data/x/out.mp4 becomes /data/x/video_ followed by the current milliseconds and
        // .mp4, in the same folder.
        String newPath = inputFile.getParent() + "/video_" + System.currentTimeMillis() + ".mp4";
        System.out.println(" inputFile1: " + inputPath + " parent: " + inputFile.getParent() + " ");
        // overwrite is false, so an existing file at newPath makes copyTo throw; this runs outside
        // the try, so that error reaches the caller.
        File copiedFile = FilesKt.copyTo(inputFile, new File(newPath), false, ConstantsKt.DEFAULT_BUFFER_SIZE);
        // The extension comes from the copy's name, which ends in .mp4, and MimeTypeMap turns it
        // into the MIME type stored below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(copiedFile.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Called for its side effect: with an empty folder name and the video type it makes sure
        // the public Movies directory exists.
        getAlbumFolderPath("", MediaType.video);

        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.TITLE, copiedFile.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, copiedFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // DATE_ADDED is stored in seconds, while DATE_TAKEN below is stored in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        ContentResolver contentResolver = AppContextHolder.Instance.getContext().getContentResolver();
        // When insert returns null, nothing is written and the method returns quietly.
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        try (FileInputStream inputStream = new FileInputStream(copiedFile)) {
            if (uri == null) {
                return;
            }
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                // Streams in 8 MiB chunks (8,388,608 bytes); a null output stream writes nothing.
                byte[] buff = new byte[1024 * 1024 * 8];
                if (outputStream != null) {
                    int count;
                    while ((count = inputStream.read(buff)) != -1) {
                        outputStream.write(buff, 0, count);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Both handlers only log, so the caller gets no sign that the save failed.
            Log.e("GallerySaver", e.getMessage());
        } catch (Exception e) {
            Log.e("GallerySaver", e.getMessage());
        }
    }

    /**
     * Returns the path when it already exists or mkdirs creates it, and null when mkdirs fails; an
     * existing plain file at that path also counts as existing.
     */
    private final String ensureDirectory(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            if (mkdirs) {
                return file.getPath();
            } else {
                return null;
            }
        } else {
            return file.getPath();
        }
    }


    /**
     * 获取图片存放文件夹路径
     *
     * @param folderName 文件夹名称
     */
    private final String getAlbumFolderPath(String folderName, MediaType mediaType) {
        // Uses the named folder under external storage when folderName is non-empty; otherwise the
        // public Pictures folder for images and Movies for any other type. If the folder cannot be
        // created, the storage root is returned instead.
        String externalBasePath = Environment.getExternalStorageDirectory().getPath();
        String folderPath;
        if (!TextUtils.isEmpty(folderName)) {//如果文件夹名字不为空，则创建该文件夹
            String namedFolderPath = externalBasePath + File.separator + folderName;
            folderPath = ensureDirectory(namedFolderPath);
        } else { //否则创建 系统默认相册文件夹
            String baseFolderName = mediaType == MediaType.image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
            String baseFolderPath = Environment.getExternalStoragePublicDirectory(baseFolderName).getPath();
            folderPath = ensureDirectory(baseFolderPath);
        }
        if (folderPath == null) {
            return externalBasePath;
        }
        return folderPath;
    }


    /**
     * Messages sent from now on go to the new handler; ones already posted stay with the old one.
     */
    public final void setHandler(@NotNull Handler handler) {
        Intrinsics.checkNotNullParameter(handler, "<set-?>");
        this.handler = handler;
    }

    /**
     * A handler is needed from the start, since the merge and PNG paths both post their results to
     * it.
     */
    public VideoMixer(@NotNull Handler handler) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        this.handler = handler;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so this throws thrown as-is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...) to satisfy the compiler.
        throw (T) thrown;
    }
}
