package fileload;

import androidx.annotation.NonNull;

import java.io.File;

import w0.i_2;
import w0.k_2;

import z0.u_2;

public class FileLoaderFactory implements k_2<File, File> {
    @Override
    public u_2<File> b(@NonNull File model, int width, int height, @NonNull i_2 options) {
        // Width, height and options are ignored. The File reaches the loader unchanged.
        return new FileDataLoader(model);
    }

    @Override
    public boolean a(@NonNull File model, @NonNull i_2 options) {
        // Every File is accepted, whatever the options.
        return true;
    }
}
