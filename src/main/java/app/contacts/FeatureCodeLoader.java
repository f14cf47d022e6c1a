/*
 * Fetches the PBX's feature access codes and stores the voicemail access code on the account.
 * handleRequest keeps the account and context in fields and starts an asynchronous request tagged
 * PBX_FEATURE; the response later arrives in onSuccess or onFailure, which read those fields. When
 * the inherited responseHandler is set, the raw response is passed to it instead, and failures
 * reach only that handler.
 */
package app.contacts;

import android.content.Context;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates Access Codes associated with Features
 * 
 */
public class FeatureCodeLoader extends AbstractRequestHandler implements HttpClient.ResponseListener {

	Context context;
	
	Account savedAccount;


	@Override
	public void handleRequest(Account savedAccount, Context context, HashMap<String, String> authHeaders) {
		// Both fields are set before the request is sent, because the callbacks that run after it
		// completes read them.
		this.savedAccount = savedAccount;
		this.context = context;
		String url = PbxApi.buildApiUrl("/api/feature_access_codes");
		
		HttpClient.getInstance().sendRequest(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_FEATURE), url, 0, authHeaders, null, this);
		
	}
	
	
	


	@Override
	public void onSuccess(HttpClient.RequestContext context, Request request, int code, Headers headers, String responseString) {
        switch (context.getAction()) {
            case PBX_FEATURE: {
                // With a responseHandler set, the raw response goes to it and nothing is parsed here.
                if (responseHandler != null) {
                    responseHandler.onAccountEvent(savedAccount, responseString);
                } else {
                    if (StringUtils.isNotEmpty(responseString)) {
                        try {
                            JSONObject jObj = new JSONObject(responseString);
                            // A body without an items array throws JSONException, which the catch
                            // below logs, leaving the account unchanged.
                            JSONArray items = jObj.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject featureObj = (JSONObject) items.get(i);
                                String feature = featureObj.getString("feature");
                                // Matching ignores case; if several entries name this feature,
                                // each one is saved in turn and the last one's code remains.
                                if ("ACCESSING_VOICEMAIL".equalsIgnoreCase(feature)) {
                                    String accessCode = featureObj.getString("code");
                                    // Without a context or account the code is parsed but not
                                    // saved.
                                    if (this.context != null && savedAccount != null) {
                                        savedAccount.setVoicemailAccessCode(accessCode);
                                        AccountManager.updateAccount(this.context, savedAccount, false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
	}
	


	@Override
	public void onFailure(HttpClient.RequestContext context, Request request, String responseString) {
        switch (context.getAction()) {
            case PBX_FEATURE:
                // Failures are passed on only when a responseHandler is set; otherwise they are
                // dropped.
                if (responseHandler != null) {
                    responseHandler.onAccountEvent(savedAccount, responseString);
                }
                break;
            default:
                break;
        }

	}

	
	/**
	 * Upload and download progress is not used by this loader.
	 */
	@Override
	public void onProgress(HttpClient.RequestContext context, String urlString,
			long bytesWritten, long totalSize) {
		
	}
	
	

}
