/*
 * Receives Firebase Cloud Messaging pushes and refreshed registration tokens and passes them on to
 * the SIP service or the chat store. Call, audio and video pushes, and park-info pushes that are
 * not terminated, start PortSipService with the register action. Instant-message pushes are
 * normalized (id, mime type, UTF-8 bytes) and inserted into a chat session for the default
 * account. A terminated park-info push shows a notification instead. The parser created in
 * onCreate is shared by every inserted message and is set to null in onDestroy.
 */
package com.ellazo.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;

import app.contacts.SipUriUtils;

import contacts.AppPreferences;
import contacts.NotificationHelper;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import ng.stn.app.enterprise.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PortFirebaseMessagingService extends FirebaseMessagingService {

    final int codeStart = 492371;
    final int codeEnd = 492374;
    /**
     * Only valid between onCreate and onDestroy; it is handed to insertMessage for each stored
     * instant message.
     */
    MessageParser parser;

    /**
     * Sends the token to PortSipService as the "token" extra under the token action, started
     * through startServiceCompat.
     */
    private void sendToken(final String token) {
        Intent in = new Intent(this, PortSipService.class);
        in.setAction("ng.stn.app.enterprise.action.TOKEN");
        in.putExtra("token", token);
        PortSipService.startServiceCompat(this, in);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        parser = new MessageParser(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        parser = null;
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PortApplication.getEngine().log("FirebaseMessaging", "onMessageReceived");
        Map<String, String> data = message.getData();
        // A push without a data map is dropped with nothing done.
        if (data == null) {
            return;
        }
        // This value picks the branch below; any other value, or none, is ignored.
        String msg_type = data.get("msg_type");

        // Nothing else in these pushes is read here; they only start the service with the register
        // action.
        if ("audio".equals(msg_type) || "call".equals(msg_type) || "video".equals(msg_type)) {
            Intent in = new Intent(this, PortSipService.class);
            in.setAction("ng.stn.app.enterprise.action.REGIEST");
            PortSipService.startServiceCompat(this, in);
        } else if ("im".equals(msg_type)) {
            String msg_content = data.get("msg_content");
            String send_from = data.get("send_from");
            String send_to = data.get("send_to");
            String msgId = MessageParser.getMessageId(data);
            String mime_type = data.get("mime_type");

            PortApplication.getEngine().log("onMessageReceived", msg_content + "|" + send_from + "|" + send_to + "|" + mime_type);

            // The content may be an empty string but not null, while the sender and recipient must
            // both be non-empty.
            if (msg_content == null || TextUtils.isEmpty(send_from) || TextUtils.isEmpty(send_to)) {
                return;
            }

            // A missing id is replaced with a random UUID so that each stored message still has an
            // id.
            if (TextUtils.isEmpty(msgId))
                msgId = UUID.randomUUID().toString();

            // A value without a slash, such as "text", falls back to "text/plain".
            if (TextUtils.isEmpty(mime_type) || mime_type.indexOf("/") == -1)
                mime_type = "text/plain";

            byte[] messageBodyBytes = msg_content.getBytes(Charset.forName("UTF-8"));

            if (!TextUtils.isEmpty(send_from) && !TextUtils.isEmpty(send_to)) {
                // Without a default account the message is dropped.
                Account account = AccountManager.getDefaultAccount(this);
                if (account == null) {
                    return;
                }
                // The sender is normalized against the account's domain, and its user part is
                // compared with the display name just below.
                String remoteUri = SipUriUtils.normalizeUri(send_from, account.getDomain());
                String remoteExtension = SipUriUtils.parseDisplayName(send_from, false);
                String userName = SipUriUtils.getUserName(remoteUri);
                // An extension that only repeats the user name is dropped
                if (!TextUtils.isEmpty(remoteExtension) && remoteExtension.equalsIgnoreCase(userName))
                    remoteExtension = null;


                // The session is looked up by account id, remote URI and extension; a null session
                // drops the message.
                ChatSession session = ContactDao.obtainSessionWithExtension(this, account.getId(),
                        remoteUri, remoteExtension, account.getDomain());
                if (session == null) {
                    return;
                }

                // Stamped with the current time; the length is the UTF-8 byte count, so "é" counts
                // as 2.
                MessageParser.insertMessage(session, remoteExtension, mime_type, messageBodyBytes,
                        messageBodyBytes.length, null, msgId,
                        (new Date()).getTime(), false, false, parser);

            }

        } else if ("park-info".equals(msg_type)) {
            try {
                String msg_content = data.get("msg_content");
                // Invalid JSON or a missing "state" key throws JSONException, which is caught
                // below and leaves no other effect.
                JSONObject json = new JSONObject(data.get("msg_content"));
                String parkState = json.getString("state");
                String app_name = getString(R.string.app_name);
                // When terminated, the raw content is shown in a notification and the saved
                // "msg_content" is cleared; in any other state it is sent to the service and
                // saved.
                if ("terminated".equalsIgnoreCase(parkState)) {
                    NotificationHelper.getInstance(this).showParkNotification(this, R.drawable.online, app_name, msg_content);
                    AppPreferences.getInstance().putString(this, "msg_content", "");
                } else {

                    Intent in = new Intent(this, PortSipService.class);
                    in.setAction("ng.stn.app.enterprise.action.REGIEST");
                    in.putExtra("msg_content", msg_content);
                    PortSipService.startServiceCompat(this, in);
                    AppPreferences.getInstance().putString(this, "msg_content", msg_content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Each refreshed token is forwarded at once through sendToken.
        sendToken(token);
    }
}
