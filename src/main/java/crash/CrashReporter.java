package crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import app.contacts.FileUtils;

/**
 * Writes the stack trace of an uncaught exception to crash-<time>.log in the log folder, then
 * hands the exception on to the handler that was installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    static final CrashReporter instance = new CrashReporter();
    Context context;
    Thread.UncaughtExceptionHandler previous;

    public static CrashReporter getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // a second init keeps the first one's previous handler, so the chain never loops to this
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        File file = new File(FileUtils.getLogDir(context), "crash-" + System.currentTimeMillis() + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            e.printStackTrace(writer);
        } catch (Exception ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
