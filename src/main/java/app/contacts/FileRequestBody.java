package app.contacts;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;

import okio.BufferedSink;
import okio.Okio;

/**
 * Upload body of a file, written in pieces of bufferSize bytes; the listener's onProgress hears the
 * bytes sent after each piece.
 */
public class FileRequestBody extends UploadRequestBody {

    private final File file;

    public FileRequestBody(File file, MediaType contentType, HttpClient.RequestContext tag, HttpClient.ResponseListener listener) {
        super(contentType, tag, listener);
        this.file = file;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        source = Okio.source(file);
        try {
            long done = 0;
            for (long n; (n = source.read(sink.buffer(), bufferSize)) != -1; ) {
                sink.flush();
                listener.onProgress(requestTag, file.getPath(), done += n, contentLength());
            }
        } finally {
            source.close();
        }
    }
}
