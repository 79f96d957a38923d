/*
 * Stores UTF-8 strings as files named by key inside a subdirectory of the app's cache directory.
 * get creates that directory, put writes a key's file from the start, and getAsString reads the
 * whole file back, giving null when the file is absent or reading fails.
 */
package muse.lapstudio.cc.muse;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A string cache kept as one file per key under the app's cache directory.
 */
public class ACache {
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ACache");
        // The result is ignored; if the directory is missing, put's IOException is printed and
        // swallowed.
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, String value) {
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a key never put.
     */
    public String getAsString(String key) {
        File file = new File(cacheDir, key);
        if (!file.exists()) {
            return null;
        }
        // The buffer is sized from the file's length at this moment, and readFully must fill it
        // exactly or throw.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
