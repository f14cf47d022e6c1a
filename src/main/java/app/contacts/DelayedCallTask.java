/*
 * Timer task that, when run, forwards a remote call to a number and then ends the matching local
 * call session. The forwarding manager reports success as 0. Only then is the session looked up by
 * its remote id and ended.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import java.util.TimerTask;

public class DelayedCallTask extends TimerTask {

    final long callId;
    final int delaySeconds;
    final String number;
    final com.ellazo.manager.CallManager2 manager;
    com.ellazo.manager.CallManager callManager;
    final Context context;

    public DelayedCallTask(final long mRemoteCallId, final int mDelaySeconds, final String mNumber, final com.ellazo.manager.CallManager2 mCallForwardManager, final com.ellazo.manager.CallManager mCallManager, final Context ctx) {
        delaySeconds = mDelaySeconds;
        number = mNumber;
        manager = mCallForwardManager;
        callId = mRemoteCallId;
        callManager = mCallManager;
        context = ctx;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    /**
     * A task with zero or negative delay counts as invalid, and run does nothing for it.
     */
    public boolean isValid() {
        return delaySeconds > 0;
    }

    @Override
    public void run() {

        if (!TextUtils.isEmpty(number) && delaySeconds > 0 && manager != null) {
            int result = manager.forwardCall(callId, number);

            // A nonzero result leaves the local session running.
            if (result == 0) {
                // get CallSession by remoteid
                com.ellazo.manager.CallSession callSession = callManager.getCallByRemoteId(callId);
                if (callSession != null) {
                    callSession.endCall(context);
                }
            }
        }
    }
}
