/*
 * Combines several MP4 files into one, and rotates or mirrors bitmaps. mergeVideos parses each
 * input path with mp4parser and sorts every track by its handler into sound and video lists. It
 * joins each list end to end into a single appended track and writes the resulting movie to the
 * output path. The bitmap methods draw the source through a transformation matrix into a new
 * bitmap. They return that new bitmap and recycle the source, or return the untouched source when
 * allocation fails.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class MediaUtils {
    /**
     * Inputs are joined in list order, so the first path supplies the start of both the audio and
     * the video timeline. A null list returns without writing anything, and an empty list is not
     * rejected here.
     */
    public static void mergeVideos(Context context, String output, List<String> videos) throws IOException {
        if (videos == null)
            return;
        int size = videos.size();
        Movie[] inMovies = new Movie[size];
        int index = 0;
        for (String video : videos) {
            inMovies[index] = MovieCreator.build(video);
            ++index;
        }

        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();
        // Tracks whose handler is neither soun nor vide are left out of the merged movie.
        for (int i = 0; i < inMovies.length; i++) {
            for (Track t : inMovies[i].getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }

        Movie result = new Movie();
        // An output track is added only when at least one input had that kind, so merging only
        // silent clips yields a file with video and no audio.
        if (audioTracks.size() > 0) {
            result.addTrack(new AppendTrack(audioTracks
                    .toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
            result.addTrack(new AppendTrack(videoTracks
                    .toArray(new Track[videoTracks.size()])));

        }
        Container containerWriter = new DefaultMp4Builder()
                .build(result);
        FileChannel fc = new RandomAccessFile(String.format(output), "rw")
                .getChannel();
        // The channel is closed even if writing throws.
        try {
            containerWriter.writeContainer(fc);
        } finally {
            fc.close();
        }
    }

    public static Bitmap rotateBitmap(int rotationDegree, Bitmap src) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(rotationDegree);
        Bitmap rotated = null;
        try{
            rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotationMatrix, true);
        }catch (OutOfMemoryError e){

        }
        // An OutOfMemoryError from createBitmap is swallowed, so the caller then gets src back
        // unchanged and still owns it.
        if (rotated == null)
            rotated = src;
        // src is recycled only when a distinct bitmap replaced it, so after a successful rotation
        // the caller must not use src again. createBitmap can hand back the source itself when
        // nothing changes, and that object is kept alive.
        if (src != rotated)
            src.recycle();
        return rotated;
    }

    public static Bitmap rotateAndFlip(int rotationDegree, Bitmap src, boolean flipHorizontally, boolean flipVertically) {
        Matrix rotationMatrix = new Matrix();
        // The scales are applied after the rotation, so flips act on the already rotated image.
        // Setting both flags equals a further half turn, e.g. 90 degrees plus both flips gives the
        // same result as 270 degrees.
        rotationMatrix.postRotate(rotationDegree);
        if (flipHorizontally)
            rotationMatrix.postScale(-1, 1);
        if (flipVertically)
            rotationMatrix.postScale(1, -1);
        Bitmap rotated = null;
        try{
            rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotationMatrix, true);
        }catch (OutOfMemoryError e){

        }
        if (rotated == null)
            rotated = src;
        // This follows the same ownership rule as rotateBitmap: the source is recycled only when a
        // new bitmap is returned.
        if (src != rotated)
            src.recycle();
        return rotated;
    }
}
