/*
 * Fetches the user's balance over HTTP and relays the outcome to a caller. fetch remembers the
 * caller's listener and sends a request tagged PBX_BALANCE, naming this object as the response
 * listener, so the HTTP client calls back here first. onSuccess dispatches on the request's
 * action. A PBX_USER_GET reply triggers a follow-up balance request. A PBX_BALANCE reply is parsed
 * into the shared static BillingRequest.balance before the caller is told. Failures reach the
 * caller with a fresh PBX_BALANCE context, a null request and a fixed message.
 */
package app.contacts;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONObject;

public class BalanceFetcher extends BillingRequest implements HttpClient.ResponseListener {

    /**
     * Only one caller is held, so a second fetch made before the first reply arrives sends both
     * replies to the newer listener.
     */
    HttpClient.ResponseListener callerListener;
    final String balanceKey = "balance";

    public BalanceFetcher() {

    }

    @Override
    public void fetch(HttpClient.ResponseListener listener, Context context, HashMap<String, String> headers) {
        callerListener = listener;
        String url = PbxApi.buildApiUrl("/api/user/balance");
        HttpClient.RequestContext rc = new HttpClient.RequestContext(PbxApi.ApiAction.PBX_BALANCE);
        HttpClient.getInstance().sendRequest(rc, url, 0,
                new HashMap<String, String>(), new HashMap<String, String>(),
                BalanceFetcher.this);
    }

    @Override
    public void onProgress(HttpClient.RequestContext requestTag, String phase, long current, long total) {
    }

    @Override
    public void onFailure(HttpClient.RequestContext requestTag, Request request, String errorMessage) {
        if (callerListener != null) {
            // The original context, request and error text are not passed on, so the caller sees
            // only this fixed message.
            callerListener.onFailure(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_BALANCE), null, "error url");
        }
    }

    @Override
    public void onSuccess(HttpClient.RequestContext requestTag, Request request, final int statusCode,
                           Headers headers, String output) {
        switch (requestTag.getAction()) {
            case PBX_USER_GET:
                try {
                    JSONObject json = new JSONObject(output);
                    String id = json.getString("id");
                    String url = PbxApi.buildApiUrl(String.format("/api/user/balance", id));
                    HttpClient.RequestContext rc = new HttpClient.RequestContext(PbxApi.ApiAction.PBX_BALANCE);
                    HttpClient.getInstance().sendRequest(rc, url, 0,
                            new HashMap<String, String>(), new HashMap<String, String>(),
                            BalanceFetcher.this);
                } catch (Exception e) {
                }

                break;
            case PBX_BALANCE:
                try {
                    JSONObject json = new JSONObject(output);
                    // keep the raw value if it cannot be formatted
                    BillingRequest.balance = json.getString("balance");
                    // The value is reformatted to two decimals, so "12.5" becomes "12.50";
                    // BillingRequest.balance holds the formatted text once this step completes.
                    float fl = Float.parseFloat(BillingRequest.balance);
                    DecimalFormat df = new DecimalFormat("0.00");
                    BillingRequest.balance = df.format(fl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The caller is notified even when parsing failed, and it receives the unparsed
                // response body; the parsed value is only available through
                // BillingRequest.balance.
                if (callerListener != null) {
                    callerListener.onSuccess(requestTag, request, statusCode, headers, output);
                }
                break;
            default:
                break;
        }
    }
}
