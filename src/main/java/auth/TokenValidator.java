package auth;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Checks a JSON web token: its payload must be readable and its "exp" (seconds) still ahead.
 */
public class TokenValidator {

    private final String token;

    public TokenValidator(String token) {
        this.token = token;
    }

    public void validate() throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("not a token");
        }
        String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
        long expiry = new JSONObject(payload).getLong("exp") * 1000;
        if (expiry < System.currentTimeMillis()) {
            throw new IllegalStateException("token expired");
        }
    }
}
