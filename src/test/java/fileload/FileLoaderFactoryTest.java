/*
 * Checks that FileLoaderFactory accepts a File and decodes it into a resource that holds that same
 * File object.
 */
package fileload;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import org.junit.Test;

public class FileLoaderFactoryTest {

    @Test
    public void decodeHandsTheSameFileBack() {
        FileLoaderFactory decoder = new FileLoaderFactory();
        File file = new File("/data/clip.mp4");
        Options options = new Options();

        assertTrue(decoder.handles(file, options));
        Resource<File> resource = decoder.decode(file, 100, 100, options);
        // assertSame checks identity, not just an equal path.
        assertSame(file, resource.get());
    }
}
