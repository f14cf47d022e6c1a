package app.contacts;

import android.content.Context;

import com.ellazo.manager.Account;

import java.util.HashMap;

/**
 * A noop RequestHandler. This class sends no HTTP requests.
 * 
 */
public class NoopFeatureLoader extends AbstractRequestHandler {

	/**
	 * Sends no request and calls no listener, so callers never receive a response.
	 */
	@Override
	public void handleRequest(Account savedAccount, Context context, HashMap<String, String> authHeaders) {
		// no-op		
	}

}
