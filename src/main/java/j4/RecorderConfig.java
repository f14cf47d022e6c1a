/*
 * Holds the settings AudioRecorder reads field by field: the error listener, the handler that
 * error reports are posted through, and the debug flag for logging failures.
 */
package j4;

import android.os.Handler;

/** Settings of an AudioRecorder: where its errors go (through the handler's thread) and debug logging. */
public class RecorderConfig {
    AudioRecorder.RecorderErrorListener errorListener;
    Handler handler;
    boolean debug;

    /**
     * Each setter writes into one config object and returns the builder for chaining. build()
     * returns that same object, so later setter calls still change it.
     */
    public static class RecorderConfigBuilder {
        private final RecorderConfig config = new RecorderConfig();

        public RecorderConfigBuilder setErrorListener(AudioRecorder.RecorderErrorListener errorListener) {
            config.errorListener = errorListener;
            return this;
        }

        public RecorderConfigBuilder setHandler(Handler handler) {
            config.handler = handler;
            return this;
        }

        public RecorderConfigBuilder setDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public RecorderConfig build() {
            return config;
        }
    }
}
