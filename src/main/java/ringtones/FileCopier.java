/*
 * Copies files with plain streams in 8192-byte chunks. copyToCache builds on copyFile and turns
 * its IOException into a logged null.
 */
package ringtones;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileCopier {
    private FileCopier() {
    }

    /**
     * Copies source over destination.
     */
    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies the file at sourcePath to getCacheDir()/name; null when the copy fails.
     */
    public static File copyToCache(Context context, String sourcePath, String name) {
        // name is a file name inside the app's cache directory, so reusing a name overwrites the
        // previous copy.
        File destination = new File(context.getCacheDir(), name);
        try {
            copyFile(new File(sourcePath), destination);
            return destination;
        } catch (IOException e) {
            Log.e("FileCopier", "copyToCache: " + e);
            return null;
        }
    }
}
