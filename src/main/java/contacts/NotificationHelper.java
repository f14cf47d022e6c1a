/*
 * Posts and cancels the app's notifications through one shared NotificationManager held by a
 * lazily created singleton. On Android O and later, building the instance removes three older
 * channel IDs and creates the "msg", "call" and "app" channels when they are absent; the show
 * methods then post to these. Each kind of notice uses a fixed notification ID, so a new post
 * replaces the last one of its kind and the matching cancel method removes it. The IDs are 492372
 * for ongoing and app notices, 492374 for messages, 492375 for incoming and in-call notices, and
 * the call ID's hash plus 492376 for each parked call. Call and park notices carry custom views
 * whose buttons send accept intents to the in-call activity and reject intents to the SIP service.
 */
package contacts;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ellazo.PortApplication;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortIncallActivity;
import com.ellazo.ui.PortParkActivity;

import app.contacts.StringUtils;
import app.contacts.SipUriUtils;

import java.util.Random;

import ng.stn.app.enterprise.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    /**
     * Created on the first getInstance call. Only the NotificationManager is kept, not the Context
     * passed in.
     */
    private static NotificationHelper instance = null;
    private NotificationManager manager;

    int counter = 0;

    private NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from O on. Before that, the constructor does nothing beyond fetching
        // the manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The two name-based IDs are the app name, a fixed suffix and the package name. They
            // and "call channel" are deleted each time an instance is built, whether or not they
            // exist.
            String oldServiceChannel = context.getString(R.string.app_name) + " Service" + context.getPackageName();
            String oldNotificationChannel = context.getString(R.string.app_name) + " Notification" + context.getPackageName();

            //destroy old channel
            manager.deleteNotificationChannel(oldServiceChannel);
            manager.deleteNotificationChannel(oldNotificationChannel);
            manager.deleteNotificationChannel("call channel");

            // init message channel
            if (getChannel(context, "msg") == null) {
                // High importance with the default notification sound lets messages appear as
                // heads-up notices.
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String ch_name = context.getString(R.string.channel_message);
                String ch_des = context.getString(R.string.channel_message_detail);
                NotificationChannel sc = new NotificationChannel("msg", ch_name, NotificationManager.IMPORTANCE_HIGH);
                sc.enableVibration(true);
                sc.enableLights(true);
                sc.setShowBadge(false);
                sc.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                sc.setDescription(ch_des);
                sc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(sc);
            }

            // init call
            if (getChannel(context, "call") == null) {
                String ch_name = context.getString(R.string.channel_call);
                String ch_des = context.getString(R.string.channel_call_detail);
                // No sound is set on the call channel, so it keeps the platform default that a new
                // channel gets.
                NotificationChannel callChannel = new NotificationChannel("call", ch_name, NotificationManager.IMPORTANCE_HIGH);
                callChannel.setDescription(ch_des);
                callChannel.enableVibration(true);
                callChannel.enableLights(true);
                callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                callChannel.setShowBadge(false);
                manager.createNotificationChannel(callChannel);
            }

            // init info
            if (getChannel(context, "app") == null) {
                String ch_name = context.getString(R.string.channel_others);
                String ch_des = context.getString(R.string.channel_others_detail);
                // Low importance, a null sound and vibration off make ongoing and app notices
                // silent.
                NotificationChannel sc = new NotificationChannel("app", ch_name, NotificationManager.IMPORTANCE_LOW);
                sc.setDescription(ch_des);
                sc.enableVibration(false);
                sc.enableLights(false);
                sc.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                sc.setShowBadge(false);
                manager.createNotificationChannel(sc);
            }
        }
    }

    /**
     * Reports the app-wide notification switch, not the state of any single channel.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Double-checked lock: only the first caller's context builds the instance, and contexts
     * passed on later calls are ignored.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * On O and later this opens the app's notification page, and before O the app details page. If
     * starting the activity throws, it falls back to PermissionUtils.openAppSettings with code
     * 0.
     */
    public static void openNotificationSettings(Activity activity) {
        try {
            Intent intent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            PermissionUtils.openAppSettings(activity, 0);
        }
    }

    /**
     * On O and later this opens the settings page for one channel. Earlier versions have no
     * channels, so they get the app notification page instead, and openNotificationSettings
     * handles its own failure. A failure here also falls back to the app settings page.
     */
    public static void openChannelSettings(Activity activity, String channelId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);
                activity.startActivity(intent);
            } else {
                openNotificationSettings(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PermissionUtils.openAppSettings(activity, 0);
        }
    }

    /**
     * Before O, sound and vibration live on each notification rather than on a channel, so this
     * copies the user's prompt settings from the "setting" preferences onto it. On O and later, or
     * for a null notification, it returns at once and the "msg" channel decides.
     */
    private void applyLegacySoundAndVibration(Context context, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || notification == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean promptRingDefault = context.getResources().getBoolean(R.bool.prefrence_ring_default);
        boolean promptVibrateDefault = context.getResources().getBoolean(R.bool.prefrence_vibrate_default);
        // Each stored value falls back to a resource default when unset. The ring falls back to
        // the default notification sound, or to an empty string when the platform returns none.
        boolean enablePromptRing = sharedPreferences.getBoolean("sdgdsg", promptRingDefault);
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String promptRing = sharedPreferences.getString("gfdsg", defaultRingtoneUri == null ? "" : defaultRingtoneUri.toString());
        boolean enablePromptVibrate = sharedPreferences.getBoolean("sgfdty", promptVibrateDefault);
        Uri uri = enablePromptRing ? Uri.parse(promptRing) : null;
        // The pattern alternates off and on: no delay, vibrate for 200 ms, then a zero-length
        // pause and a zero-length vibration, so the result is one short buzz.
        long[] vibration = enablePromptVibrate ? new long[]{0, 200, 0, 0} : null;
        notification.sound = uri;
        notification.vibrate = vibration;
    }

    public void cancelAll(Context context) {
        manager.cancelAll();
    }

    /**
     * Removes the ongoing notice, which showAppNotification also posts under the same ID.
     */
    public void cancelOngoing(Context context) {
        manager.cancel(492372);
    }

    public void cancelMessage(Context context) {
        manager.cancel(492374);
    }

    /**
     * The park notice ID is the call ID's hash plus 492376, the same sum showParkNotification
     * posts under. Int overflow wraps the same way on both sides, so the IDs still match. The
     * broadcast is sent even when callId is empty, so listeners hear that the park ended whether
     * or not a notice was removed.
     */
    public void cancelPark(Context context, String callId) {
        if (StringUtils.isNotEmpty(callId)) {
            manager.cancel(callId.hashCode() + 492376);
        }
        Intent intent = new Intent("ng.stn.app.enterprise.action.PARK");
        intent.putExtra("state", "terminated");
        context.sendBroadcast(intent);
    }

    public void cancelCall(Context context) {
        manager.cancel(492375);
    }

    /**
     * Returns null before O, where channels don't exist.
     */
    public NotificationChannel getChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return manager.getNotificationChannel(channelId);
        }
        return null;
    }

    /**
     * Request code 492372 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
     * replaces its extras with the latest intent's.
     */
    public void showOngoingNotification(Context context, int icon, String title, String content, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 492372, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("app");
        }

        Notification notification = builder.build();
        // With the ongoing flag set, the user can't swipe the notice away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        manager.notify(492372, notification);
        // When called from a Service, the same notification and ID promote that service to the
        // foreground, so the foreground notice and the ongoing notice are one and the same. From Q
        // on, the service types are passed explicitly; earlier versions take none.
        if (context instanceof Service) {
            PortApplication.getEngine().log("PortAudioSDK", "Foreground service");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((Service) context).startForeground(492372, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK |
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL |
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA |
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                );
            } else {
                ((Service) context).startForeground(492372, notification);
            }

        }
    }

    /**
     * Uses ID 492375, the same ID as showIncomingCall, so it replaces the ringing notification.
     * isVideo only picks the video or audio label.
     */
    public void showIncallNotification(Context context, boolean isVideo, int icon, String title, String content, Intent intent) {
        // Request code 0 is used without FLAG_UPDATE_CURRENT, so if an equal PendingIntent already
        // exists the system hands back that one with its earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.headsup_incall_layout);
        customView.setTextViewText(R.id.tv_remote, content);
        customView.setTextViewText(R.id.tv_calltype, isVideo ? context.getString(R.string.string_Video) : context.getString(R.string.string_audio));
        customView.setTextViewText(R.id.tv_time, context.getString(R.string.app_incall));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setCustomContentView(customView)
                .setCategory("call");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setChannelId("call");
        Notification notification = builder.build();
        manager.notify(492375, notification);
    }

    public void showMessage(Context context, int icon, String title, String message) {
        showMessageNotification(context, icon, title, message, 1);
    }

    /**
     * entry reaches the login activity as the "Entry" extra when the notice is tapped, and
     * showMessage always passes 1. The one message PendingIntent uses request code 492374 with
     * FLAG_UPDATE_CURRENT, so the latest entry value wins.
     */
    public void showMessageNotification(Context context, int icon, String title, String content, int entry) {
        Intent intent = new Intent(context, PortActivityLogin.class);
        intent.putExtra("Entry", entry);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 492374, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "msg")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(title)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setChannelId("msg")
                .setCategory("msg");

        Notification notification = builder.build();

        // Runs after build, so the pre-O sound and vibration are written onto the finished
        // notification before it is posted.
        applyLegacySoundAndVibration(context, notification);
        manager.notify(492374, notification);
        // When the screen is off, a wake lock with ACQUIRE_CAUSES_WAKEUP turns it on dimly. The
        // lock isn't reference counted and is taken with a 2000 ms timeout, so it releases itself
        // and needs no release call.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isInteractive()) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag:messageIncoming");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(2000);
        }
    }

    /**
     * message is the park event as JSON with eight string keys: call_id, parked_uri, parker_uri,
     * state, call_type, retrieve_number, parked_display_name and parker_display_name. All eight
     * are copied into extras for the park activity.
     */
    public void showParkNotification(Context context, int icon, String title, String message) {
        Intent parkIntent = new Intent(context, PortParkActivity.class);

        String callId = null, parkedIdentity = null, parkerIdentity = null, state = null, call_type = null, retrieve_number = null, parked_display_name = null, parker_display_name = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            callId = jsonObject.getString("call_id");
            parkedIdentity = jsonObject.getString("parked_uri");
            parkerIdentity = jsonObject.getString("parker_uri");
            state = jsonObject.getString("state");
            call_type = jsonObject.getString("call_type");
            retrieve_number = jsonObject.getString("retrieve_number");
            parked_display_name = jsonObject.getString("parked_display_name");
            parker_display_name = jsonObject.getString("parker_display_name");
            parkIntent.putExtra("call-id", callId);
            parkIntent.putExtra("state", state);
            parkIntent.putExtra("parked-identity", parkedIdentity);
            parkIntent.putExtra("parked-display", parked_display_name);
            parkIntent.putExtra("parker-identity", parkerIdentity);
            parkIntent.putExtra("parker-display", parker_display_name);
            parkIntent.putExtra("call-type", call_type);
            parkIntent.putExtra("retrieve-number", retrieve_number);
        } catch (JSONException e) {
            // an incomplete park message shows no notification
            retrieve_number = null;
            e.printStackTrace();
        }

        // Also rejects a message that parsed but carries an empty retrieve_number or parked_uri.
        if (TextUtils.isEmpty(retrieve_number) || TextUtils.isEmpty(parkedIdentity)) {
            return;
        }
        Log.d("processParkMesage", "parkIntent in " + retrieve_number + "parked" + parkedIdentity + "parker" + parkerIdentity);

        PendingIntent pendingIntent;

        final String info =
                context.getString(R.string.string_park_tips);
        final String info_cancel_park =
                context.getString(R.string.string_cancelpark_Tips);

        // The label is the parked display name, a space, and the user part of the parked URI. An
        // empty display name still leaves the leading space.
        String displayName = parked_display_name == null ? "" : parked_display_name;
        displayName = displayName + " " + SipUriUtils.getUserName(parkedIdentity);

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.headsup_notification_layout);

        // A terminated state replaces the park notice with a plain notice under the same ID, with
        // no buttons and no tap action.
        if ("terminated".equalsIgnoreCase(state)) {
            Notification notification;
            String content;
            //cancel park notification
            content = info_cancel_park + displayName;
            // Cancelled first so the notice is posted fresh rather than updating the heads-up in
            // place; an open park screen hears the park ended and closes.
            cancelPark(context, callId);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call")
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setCategory("call");
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // The builder started on "call", but this overrides it, so the ended notice follows
            // the message channel's sound and importance.
            builder.setChannelId("msg");
            notification = builder.build();
            // callId can't be null here, because reaching this point needs a successful parse.
            manager.notify(callId.hashCode() + 492376, notification);
        } else {
            // Tapping the notice, or its full-screen intent, opens the park activity with the
            // parsed extras.
            pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), parkIntent, PendingIntent.FLAG_MUTABLE);
            String parkText = info + displayName;
            // show park notification
            Intent audio = new Intent(context, PortIncallActivity.class);
            audio.setAction("ng.stn.app.enterprise.action.ACCEPT");
            audio.putExtra("CALL_TYPE", "PARK");
            audio.putExtra("retrieve_number", retrieve_number);
            audio.putExtra("CALLID", callId);
            // The ACCEPT action and PortIncallActivity also match the audio accept in
            // showIncomingCall. Extras don't tell PendingIntents apart, so a random request code
            // keeps this one separate.
            customView.setOnClickPendingIntent(R.id.iv_audio, PendingIntent.getActivity(context, new Random().nextInt(),
                    audio, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            // The video button stays hidden unless call_type is "video". In that case it gets its
            // own accept intent with the video extra set.
            customView.setViewVisibility(R.id.iv_video, View.GONE);
            if ("video".equalsIgnoreCase(call_type)) {
                Intent video = new Intent(context, PortIncallActivity.class);
                video.setAction("ng.stn.app.enterprise.action.ACCEPT");
                video.putExtra("video", true);
                video.putExtra("CALL_TYPE", "PARK");
                video.putExtra("CALLID", callId);
                video.putExtra("retrieve_number", retrieve_number);
                customView.setOnClickPendingIntent(R.id.iv_video, PendingIntent.getActivity(context, new Random().nextInt(),
                        video, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                customView.setViewVisibility(R.id.iv_video, View.VISIBLE);
            }

            Intent deny = new Intent(context, PortSipService.class);
            deny.setAction("ng.stn.app.enterprise.action.REJECT");
            deny.putExtra("CALL_TYPE", "PARK");
            deny.putExtra("CALLID", callId);
            // FLAG_CANCEL_CURRENT replaces any matching PendingIntent outright rather than
            // updating its extras.
            PendingIntent denyIntent = PendingIntent.getService(context,
                    new Random().nextInt(), deny, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            customView.setOnClickPendingIntent(R.id.iv_hangup, denyIntent);

            customView.setTextViewText(R.id.tv_remote, parkText);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call")
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(parkText)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, true)
                    .setCustomContentView(customView)
                    .setCategory("call");
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setChannelId("call");
            Notification notification = builder.build();
            // Uses the same ID as the ended notice and cancelPark, so later events for this call
            // replace or remove this notice.
            manager.notify(callId.hashCode() + 492376, notification);
        }
    }

    /**
     * callId is an int here, unlike the string call ID used for parked calls. Fixed request codes
     * keep one PendingIntent per button: accept uses 0, and video and reject both use 1. Video and
     * reject don't clash because one is an activity PendingIntent and the other a service one.
     * FLAG_UPDATE_CURRENT overwrites the CALLID left by an earlier call.
     */
    public void showIncomingCall(Context context, int callId, boolean isVideo, int icon, String title, String message, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.headsup_notification_layout);

        //accept audio
        Intent accept = new Intent(context, PortIncallActivity.class);
        accept.setAction("ng.stn.app.enterprise.action.ACCEPT");
        accept.putExtra("video", false);
        accept.putExtra("CALLID", callId);
        accept.putExtra("CALL_TYPE", "NORMAL");
        PendingIntent acceptIntent = PendingIntent.getActivity(context, 0, accept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        //accept video
        if (isVideo) {
            Intent video = new Intent(context, PortIncallActivity.class);
            video.setAction("ng.stn.app.enterprise.action.ACCEPT");
            video.putExtra("video", true);
            video.putExtra("CALLID", callId);
            video.putExtra("CALL_TYPE", "NORMAL");
            PendingIntent videoIntent = PendingIntent.getActivity(context, 1, video, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            customView.setOnClickPendingIntent(R.id.iv_video, videoIntent);
        } else {
            customView.setViewVisibility(R.id.iv_video, View.GONE);
        }

        //deny
        Intent deny = new Intent(context, PortSipService.class);
        deny.setAction("ng.stn.app.enterprise.action.REJECT");
        deny.putExtra("CALLID", callId);
        deny.putExtra("CALL_TYPE", "NORMAL");
        PendingIntent denyIntent = PendingIntent.getService(context, 1, deny, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        customView.setOnClickPendingIntent(R.id.iv_audio, acceptIntent);
        customView.setOnClickPendingIntent(R.id.iv_hangup, denyIntent);
        customView.setTextViewText(R.id.tv_remote, message);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setCustomContentView(customView)
                .setCategory("call");

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setChannelId("call");
        Notification notification = builder.build();
        // Posted under 492375, which cancelCall removes and showIncallNotification overwrites.
        manager.notify(492375, notification);
    }

    /**
     * Posts a quiet, persistent notice on the "app" channel under 492372, the ongoing notice's ID,
     * so the two replace each other. Auto-cancel is off, so tapping leaves the notice in place,
     * and only the first post alerts while it stays shown.
     */
    public void showAppNotification(Context context, int icon, String title, String content, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "app");
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setTicker(content);
        builder.setContentText(content);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory("call");
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        manager.notify(492372, notification);
    }
}
