/*
 * Holds the process-wide context and messenger in one static instance. Both getters return null
 * until TextureRenderPlugin's attach has set them, and each later attach overwrites them.
 */
package texture.render;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The application context and the engine's messenger, handed in by TextureRenderPlugin on attach.
 */
public final class AppContextHolder {
    public static final AppContextHolder Instance = new AppContextHolder();

    private Context context;
    private BinaryMessenger messenger;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public BinaryMessenger getMessenger() {
        return messenger;
    }

    public void setMessenger(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
