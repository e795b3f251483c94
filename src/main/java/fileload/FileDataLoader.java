package fileload;

import java.io.File;

/**
 * Adds nothing to g1.b. The given File passes straight through.
 */
public class FileDataLoader extends g1.b<File> {
    public FileDataLoader(File data) {
        super(data);
    }
}
