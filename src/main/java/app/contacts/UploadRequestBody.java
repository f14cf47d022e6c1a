/*
 * Abstract OkHttp request body that keeps the media type, request context and response listener
 * for subclasses, which must write the content; source and bufferSize are only declared here.
 */
package app.contacts;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Source;

public abstract class UploadRequestBody extends RequestBody {

    protected final MediaType mediaType;
    protected final HttpClient.RequestContext requestTag;
    protected final HttpClient.ResponseListener listener;
    protected final int bufferSize = 2048;

    protected Source source;

    public UploadRequestBody(final MediaType contentType, final HttpClient.RequestContext tag, final HttpClient.ResponseListener listener) {
        this.mediaType = contentType;
        this.requestTag = tag;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return this.mediaType;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getDescription() {
        return null;
    }
}
