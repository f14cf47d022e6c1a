package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /** Call recordings. */
    public static String getRecordDirectory(Context context) {
        return getDir(context, "record");
    }

    /** Files received in chats. */
    public static String getReceivedDir(Context context) {
        return getDir(context, "received");
    }

    /** Files made to be sent or shared. */
    public static String getSentDir(Context context) {
        return getDir(context, "sent");
    }

    /** getStorageRoot, or null when external storage is not mounted. */
    public static String getStorageDirOrNull(Context context) {
        return isExternalStorageMounted() ? getStorageRoot(context) : null;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True also when the folder does not exist. */
    public static boolean isEmptyDirectory(String path) {
        String[] names = new File(path).list();
        return names == null || names.length == 0;
    }

    public static boolean fileExists(Context context, String path) {
        return path != null && new File(path).exists();
    }

    /** Names in dir that contain part. */
    public static String[] listFilesContaining(String dir, final String part) {
        String[] names = new File(dir).list((d, name) -> name.contains(part));
        return names == null ? new String[0] : names;
    }

    /** "a.b.wav" gives "a.b". */
    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Duration of an audio or video file in ms; 0 when it cannot be read. */
    public static int getLength(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Zips the files directly in dir into zipPath. */
    public static void zipDirectory(String dir, String zipPath) throws IOException {
        File[] files = new File(dir).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File f : files == null ? new File[0] : files) {
                if (!f.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /** Opens the share chooser for the file. */
    public static void shareFile(Context context, File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type == null ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Deletes what was last modified more than days ago: the file itself, or for a folder the
     * files directly in it.
     */
    public static void deleteOlderThan(File file, int days) {
        long limit = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && f.lastModified() <= limit) {
                f.delete();
            }
        }
    }
}
