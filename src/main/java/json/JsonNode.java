package json;

import com.google.gson.JsonElement;

/**
 * A parsed JSON value.
 */
public class JsonNode {

    final JsonElement element;

    JsonNode(JsonElement element) {
        this.element = element;
    }

    /** This node as an object; throws IllegalStateException when it is not one. */
    public JsonNode asObject() {
        element.getAsJsonObject();
        return this;
    }

    public boolean has(String key) {
        return element.getAsJsonObject().has(key);
    }

    public JsonNode get(String key) {
        return new JsonNode(element.getAsJsonObject().get(key));
    }

    public String asString() {
        return element.getAsString();
    }
}
