package app.contacts;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger and error reporter (PortApplication.getEngine()). Lines at or above level
 * (android.util.Log levels) go to logcat. They are also appended to a daily file in
 * FileUtils.getLogDir when fileLog is set or the debug-log setting ("setting"/"ncnnc") is on;
 * reported errors always are.
 */
public class PortSipEngine {

    final Context context;
    final boolean fileLog;
    final int level;

    /** The context is first used when a line is logged, so the Application may pass itself from its constructor. */
    public PortSipEngine(Context context, boolean fileLog, int level) {
        this.context = context;
        this.fileLog = fileLog;
        this.level = level;
    }

    public void log(String tag, String msg) {
        if (Log.DEBUG >= level) {
            Log.d(tag, String.valueOf(msg));
        }
        if (fileLog || context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("ncnnc", false)) {
            write("D", tag, msg);
        }
    }

    public void reportError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    synchronized void write(String kind, String tag, String msg) {
        Date now = new Date();
        File file = new File(FileUtils.getLogDir(context), new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + kind + " " + tag + ": " + msg + "\n");
        } catch (Exception e) {
            Log.e("PortSipEngine", "log file not written", e);
        }
    }
}
