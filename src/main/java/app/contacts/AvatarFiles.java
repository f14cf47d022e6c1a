/*
 * Holds three avatar file locations in the app's avatar directory and writes bitmaps to disk as
 * JPEG, returning a Uri for the written file. The constructor looks up the directory once through
 * FileUtils and builds one File for each fixed name. saveBitmap is static and works on any path.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarFiles {
    File avatarFile1;
    File avatarFile2;
    File avatarFile3;

    static String avatarName1 = "avatar1.jpg";
    static String avatarName2 = "avatar2.jpg";
    static String avatarName3 = "avatar3.jpg";

    int width = 400;
    int height = 400;

    public AvatarFiles(Activity context) {
        String cacheDir = FileUtils.getAvatarDir(context);
        avatarFile1 = new File(cacheDir, avatarName1);
        avatarFile2 = new File(cacheDir, avatarName2);
        avatarFile3 = new File(cacheDir, avatarName3);
    }


    /**
     * Writes the bitmap as JPEG to the given path, replacing any existing file.
     *
     * @return Uri or null if failed
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        Uri uri = null;

        try {
            if (file.exists()) {
                file.delete();
            }
            // Any existing file is deleted and recreated first, so a null bitmap leaves an empty
            // file and returns null. An IOException is printed and also yields null.
            file.createNewFile();
            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                uri = FileUtils.getUriForFile(context, file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }
}
