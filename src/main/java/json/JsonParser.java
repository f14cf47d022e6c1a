package json;

import com.google.gson.Gson;

/**
 * Maps JSON text onto a bean whose field names are the JSON keys (the com.ellazo.javabean
 * classes): nested beans and lists of beans are filled, unknown keys are skipped, numbers are
 * read into String fields.
 */
public class JsonParser {

    final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
