package app.contacts;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's folders: everything lives under getStorageRoot (the app's external files folder, or its
 * internal one when no external storage is mounted).
 */
public class FileUtils {

    public static String getStorageRoot(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getAbsolutePath();
    }

    static String getDir(Context context, String name) {
        File dir = new File(getStorageRoot(context), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getLogDir(Context context) {
        return getDir(context, "log");
    }

    public static String getAvatarDir(Context context) {
        return getDir(context, "avatar");
    }

    /** A content Uri for a file of the app, served by the FileProvider declared in the manifest. */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Deletes the files directly in dir that were last modified more than days ago. */
    public static void deleteOlderThan(File dir, int days) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit) {
                f.delete();
            }
        }
    }
}
