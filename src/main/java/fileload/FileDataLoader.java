package fileload;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

/**
 * Adds nothing to SimpleResource. The given File passes straight through.
 */
public class FileDataLoader extends SimpleResource<File> {
    public FileDataLoader(File data) {
        super(data);
    }
}
