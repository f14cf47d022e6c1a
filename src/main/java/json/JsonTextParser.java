package json;

public class JsonTextParser {

    /** Throws com.google.gson.JsonParseException on malformed text. */
    public static JsonNode parse(String text) {
        return new JsonNode(com.google.gson.JsonParser.parseString(text));
    }
}
