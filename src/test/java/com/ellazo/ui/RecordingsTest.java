/*
 * Robolectric tests of the recording screens: the record player walks a play set and pauses, the
 * VideoPress button tells a tap from a hold, the screen-recording activity asks for consent before
 * binding its service, and the camera screen deletes a retaken photo and returns a confirmed
 * video. Touch events come from MotionEvent.obtain and time is moved on by idling the main looper,
 * so gestures and playback need no real waiting.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ellazo.manager.ScreenRecordService;
import com.ellazo.view.VideoPress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ng.stn.app.enterprise.R;
import state.RecordState;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * Creates an empty file and registers it with ShadowMediaPlayer as 1000 ms long with no
     * preparation delay, so the player can prepare and complete it without real media.
     */
    static String recording(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getPath();
    }

    @Test
    public void playerPlaysTheSetFromTheItemPausesAndGoesOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortActivityRecordPlayer.class);
        intent.putExtra("play_set", new ArrayList<>(Arrays.asList(recording("a.wav"), recording("b.wav"))));
        // item is the start index into play_set, so a.wav plays first.
        intent.putExtra("item", 0);
        PortActivityRecordPlayer player = Robolectric.buildActivity(PortActivityRecordPlayer.class, intent).setup().get();
        TextView name = player.findViewById(R.id.record_player_name);
        Button play = player.findViewById(R.id.record_player_play);
        assertEquals("a.wav", name.getText().toString());
        // The button reads pause right after setup, so playback starts on its own.
        assertEquals(player.getString(R.string.record_pause), play.getText().toString());

        play.performClick();
        assertEquals(player.getString(R.string.record_play), play.getText().toString());
        play.performClick();
        // 1100 ms is past a.wav's 1000 ms length, so it completes and the player moves on to
        // b.wav.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("b.wav", name.getText().toString());
    }

    @Test
    public void recordButtonTakesPhotoOnTapAndRecordsWhileHeld() {
        final List<String> events = new ArrayList<>();
        Activity host = Robolectric.setupActivity(Activity.class);
        VideoPress button = new VideoPress(host, null);
        host.setContentView(button);
        // Every callback except onRecordCompleted logs an entry, so the list shows the order of
        // calls.
        button.setOnRecordListener(new VideoPress.OnRecordListener() {
            public void onTakePhoto() { events.add("photo"); }
            public void onStartVideoRecord() { events.add("video"); }
            public void onRecordFocus() { events.add("focus"); }
            public void onRecordStarted(int id) { events.add("end " + id); }
            public void onRecordCompleted(int id) { }
            public void onRecordStateChanged(RecordState state) { events.add(state.name()); }
        });
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // Down and up at the same instant with no time between them count as a tap: only the photo
        // callback fires.
        assertEquals(Arrays.asList("photo"), events);

        events.clear();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 600 ms of main-looper time between press and release makes the touch a hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // onRecordStarted logs as "end <id>", so the last entry shows it fires after the release,
        // with id 1, once the state is back to NONE.
        assertEquals(Arrays.asList("RECORDING", "focus", "video", "NONE", "end 1"), events);
    }

    @Test
    public void screenRecordingAsksConsentThenBindsTheService() {
        ActivityScreenRecord screen = Robolectric.buildActivity(ActivityScreenRecord.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityScreenRecord.REQUEST_CONSENT, consent.requestCode);
        // bindService for this component is answered with this service's binder, so the screen
        // connects to it.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(screen, ScreenRecordService.class), service.onBind(null));

        // Consent comes back RESULT_OK with an empty intent, which carries no screen-capture data.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // No screen capture here: the projection is missing, so the service is let go and the screen closes.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedConsentClosesTheScreen() {
        ActivityScreenRecord screen = Robolectric.buildActivity(ActivityScreenRecord.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraCaptureRetakeDeletesTheFileAndConfirmReturnsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordedActivity screen = Robolectric.buildActivity(RecordedActivity.class).setup().get();
        VideoPress button = screen.findViewById(R.id.btn_camera_record);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // A tap sets savePath to a .jpg path; nothing writes the file here, so the test creates it
        // in order to see the retake delete it.
        File photo = new File(screen.savePath);
        assertTrue(screen.savePath.endsWith(".jpg") && photo.createNewFile());
        screen.findViewById(R.id.btn_camera_back).performClick();
        assertFalse(photo.exists());
        // After the retake the record button is visible again for a new capture.
        assertEquals(View.VISIBLE, button.getVisibility());

        // A held press records a video; the renderer reports the finished file, which then loops.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // onCaptureFinished is called directly, as the renderer would call it when the file is
        // done; idling then lets the screen show the playback view.
        screen.onCaptureFinished(720);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playView).getVisibility());
        screen.findViewById(R.id.btn_camera_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Confirm sets RESULT_OK with the file path under the "fdsafasa" extra; the .mp4 ending
        // shows the held press made a video, not a photo.
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("fdsafasa").endsWith(".mp4"));
    }
}
