package app.contacts;

/**
 * Single-method callback invoked with a string, two ints and an HttpClient response listener.
 */
public interface Callback2 {
    void onResult(String str, int i, int i2, HttpClient.ResponseListener responseListener);
}
