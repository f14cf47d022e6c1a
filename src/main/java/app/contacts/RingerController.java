/*
 * Process-wide controller for the incoming-call ringtone, a looping busy tone, a looping
 * notification tone and ring vibration. init must run first: it keeps the application context and
 * the vibrator. Several methods return early while the context is null, which release sets again
 * after stopping everything. Each tone is created lazily from a resource or a stored preference
 * and kept in a field, so a repeated play call while it is sounding does nothing. The device
 * ringer mode decides the behaviour: silent plays nothing, vibrate uses the vibrator, and normal
 * plays sound.
 */
package app.contacts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;

import contacts.AppPreferences;
import ng.stn.app.enterprise.R;

public class RingerController {

    static RingerController instance = new RingerController();
    private static Context appContext;

    protected Ringtone ringTone;
    private Ringtone busyTone;
    private Ringtone notificationTone;

    /**
     * Any nonzero value makes startRinging play the busy tone instead of ringing.
     */
    int callAction = 0;

    boolean ringDefault;
    boolean vibrateDefault;

    /**
     * Counts startRinging calls made in vibrate mode, so that stopRinging cancels the vibration
     * only when every start has been matched by a stop.
     */
    int vibrateCount = 0;
    Vibrator vibrator = null;

    private RingerController() {
    }

    public static RingerController getInstance() {
        return instance;
    }

    /**
     * Anything other than silent or vibrate, that is normal mode, counts as ringing; without a
     * context it reports false.
     */
    private synchronized boolean isRingingMode(int ringerMode) {
        if (appContext == null) {
            return false;
        }
        AppPreferences.getInstance();

        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return false;
        }

        return true;
    }

    private synchronized boolean isVibrateMode(int ringerMode) {
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        }
        return false;
    }

    // Older platforms have no Ringtone.setLooping, so loop the internal player via reflection
    private void enableLooping(Ringtone rt) {
        // If the field is absent or inaccessible, the exception is swallowed and the tone plays
        // once without looping.
        try {
            Field mLocalPlayerField = Ringtone.class.getDeclaredField("mLocalPlayer");
            mLocalPlayerField.setAccessible(true);
            MediaPlayer mp = (MediaPlayer) mLocalPlayerField.get(rt);
            mp.setLooping(true);
        } catch (Exception ex) {
        }
    }

    public synchronized void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

        ringDefault = appContext.getResources().getBoolean(R.bool.prefrence_ring_default);
        vibrateDefault = appContext.getResources().getBoolean(R.bool.prefrence_vibrate_default);
    }

    /**
     * Skipped while the ringtone is sounding. The tone is built once and kept after stopBusyTone,
     * so later calls replay the same looping instance. Before Android P the audio mode is also
     * switched to ringtone mode.
     */
    public synchronized void playBusyTone() {
        if (ringTone != null && ringTone.isPlaying()) {
            return;
        }

        if (busyTone == null) {
            Uri uri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.callwaiting);
            busyTone = RingtoneManager.getRingtone(appContext, uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                busyTone.setLooping(true);
            } else {
                AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_RINGTONE);
                enableLooping(busyTone);
            }

        }

        if (busyTone != null && !busyTone.isPlaying()) {
            busyTone.play();
        }
    }

    /**
     * Plays one short alert. In normal mode a new Ringtone is created from the stored notification
     * URI, falling back to the system default notification sound. The force-vibrate preference
     * adds a 300 ms pulse in any ringer mode. In vibrate or silent mode without that preference,
     * nothing happens. If creating or playing the ringtone throws, the vibration is skipped too.
     */
    public void playAlert() {
        if (appContext == null) {
            return;
        }

        AppPreferences pref = AppPreferences.getInstance();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String ringtoneUri = pref.getString(appContext, "gfdsg", uri == null ? "" : uri.toString());
        AppPreferences.getInstance().getBoolean(appContext, "48fdjqgynb", false);
        boolean forceVibrate = AppPreferences.getInstance().getBoolean(appContext, "sgfdty", false);
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();

        if (isRingingMode(ringerMode) || forceVibrate) {
            Uri finalUri = null;

            if (isRingingMode(ringerMode)) {

                try {
                    if (!TextUtils.isEmpty(ringtoneUri)) {
                        finalUri = Uri.parse(ringtoneUri);
                    }

                    if (finalUri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, finalUri);
                        ringtone.play();
                    }
                } catch (Exception ex) {
                    return;
                }
            }

            if (forceVibrate) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(300);
                    }
                }
            }
        }
    }

    public void setCallAction(int action) {
        callAction = action;
    }

    /**
     * Builds the looping chat tone on first use. stopNotificationTone discards it, so the next
     * call rebuilds it. A failure while building leaves nothing playing.
     */
    public synchronized void playNotificationTone() {
        if (appContext == null) {
            return;
        }

        if (notificationTone != null && notificationTone.isPlaying()) {
            return;
        }
        if (notificationTone == null && appContext != null) {
            try {
                Uri uri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.chat);
                notificationTone = RingtoneManager.getRingtone(appContext, uri);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    notificationTone.setLooping(true);
                } else {
                    AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                    am.setMode(AudioManager.MODE_RINGTONE);
                    enableLooping(notificationTone);
                }

            } catch (Exception ex) {

                return;
            }
        }
        if (notificationTone != null) {
            synchronized (notificationTone) {
                notificationTone.play();
            }
        }
    }

    /**
     * In vibrate mode the pattern waits 1 s, vibrates 2 s, pauses 1 s and vibrates 2 s, then
     * repeats from the first vibration until cancelled. In normal mode any vibration is cancelled.
     * The ringtone URI is the system default unless a non-empty one is stored in preferences.
     */
    public synchronized void startRinging() {
        if (appContext == null) {
            return;
        }

        if (callAction != 0) {
            Log.d("TelephonyManagercallAction", "callAction" + callAction + "playBusytone");
            playBusyTone();
            return;
        }

        AppPreferences pref = AppPreferences.getInstance();
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = am.getRingerMode();

        if (!isRingingMode(ringerMode) && !isVibrateMode(ringerMode)) {
            return;
        }
        if (isVibrateMode(ringerMode) && vibrator.hasVibrator()) {
            vibrateCount++;
            vibrator.vibrate(new long[]{1000, 2000, 1000, 2000}, 1);
        } else {
            vibrator.cancel();
        }

        if (isRingingMode(ringerMode)) {
            if (ringTone != null && ringTone.isPlaying()) {
                return;
            }
            if (ringTone == null && appContext != null) {

                try {
                    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE);
                    String ringtoneUri = pref.getString(appContext, "retewt", null);
                    if (!TextUtils.isEmpty(ringtoneUri)) {
                        uri = Uri.parse(ringtoneUri);
                    }
                    if (uri != null) {
                        ringTone = RingtoneManager.getRingtone(appContext, uri);
                    }
                } catch (Exception ex) {

                    return;
                }
            }
            if (ringTone != null) {
                synchronized (ringTone) {
                    am.setMode(AudioManager.MODE_RINGTONE);
                    ringTone.play();
                }
            }
        } else {
            // In vibrate mode, a ringtone left sounding is stopped and dropped.
            if (ringTone != null) {
                synchronized (ringTone) {
                    if (ringTone.isPlaying()) {
                        ringTone.stop();
                        ringTone = null;
                    }
                }
            }
        }
    }

    /**
     * The busy tone is stopped through stopRinging; the result is always true.
     */
    public boolean stopAll() {
        stopNotificationTone();
        stopRinging();

        return true;
    }

    public void stopBusyTone() {
        if (busyTone != null) {
            if (busyTone.isPlaying()) {
                busyTone.stop();
            }
        }
    }

    public synchronized void stopNotificationTone() {
        if (appContext == null) {
            return;
        }

        if (notificationTone != null) {
            notificationTone.stop();
            notificationTone = null;
        }
    }

    /**
     * Two starts in vibrate mode leave vibrateCount at 2. The first stop lowers it to 1 and the
     * vibration continues; the second stop cancels it. Outside vibrate mode the count is reset and
     * the vibration cancelled at once. The ringtone is stopped and dropped in every mode, so the
     * next start reloads its URI.
     */
    public synchronized void stopRinging() {
        if (appContext == null) {
            return;
        }

        stopBusyTone();

        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();

        if (!isVibrateMode(ringerMode)) {
            vibrateCount = 0;
            vibrator.cancel();
        } else {
            vibrateCount--;

            if (vibrateCount <= 0) {
                vibrator.cancel();
                vibrateCount = 0;
            }
        }

        if (isRingingMode(ringerMode)) {
            if (ringTone != null) {
                ringTone.stop();
                ringTone = null;
            }
        } else {
            if (ringTone != null) {
                ringTone.stop();
                ringTone = null;
            }
        }
    }

    /**
     * The stops must run before appContext is cleared, because stopNotificationTone and
     * stopRinging return early without a context.
     */
    public synchronized void release() {
        stopNotificationTone();
        stopRinging();
        stopBusyTone();
        appContext = null;
    }
}
