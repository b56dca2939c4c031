package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the pocketsphinx speech engine's Assets (no package provides the engine here),
 * written from this project's callers (VoiceActivity): copies the grammar files (*.gram, the only
 * assets the stand-in reads) from the app's assets to a "sync" folder and returns that folder.
 */
public class Assets {
    private final Context context;

    public Assets(Context context) {
        this.context = context;
    }

    public File syncAssets() throws IOException {
        File dir = new File(context.getFilesDir(), "sync");
        dir.mkdirs();
        AssetManager assets = context.getAssets();
        for (String name : assets.list("")) {
            if (name.endsWith(".gram")) {
                try (InputStream in = assets.open(name)) {
                    Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }
}
