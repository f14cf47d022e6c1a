/*
 * Plays a list of audio files in order with one MediaPlayer, which is kept for the activity's
 * life. onCreate checks the list and the start index, then calls play. play resets the player,
 * loads the file synchronously and starts it. onCompletion moves item on and calls play again
 * until the last file has ended. The button pauses or resumes, onPause pauses, and onDestroy
 * releases the player; item is the state that play, resume and onCompletion share.
 */
package com.ellazo.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import ng.stn.app.enterprise.R;

/**
 * Plays audio recordings: the paths in extra "play_set", starting at index "item"; each one that
 * ends goes on to the next. The button pauses and resumes.
 */
public class PortActivityRecordPlayer extends AppCompatActivity
        implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    ArrayList<String> playSet;
    /**
     * Index into playSet of the file now loaded; it is set in onCreate and after that only by
     * play.
     */
    int item;
    MediaPlayer player = new MediaPlayer();
    TextView nameView;
    Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_player);
        setTitle(R.string.title_record);
        nameView = (TextView) findViewById(R.id.record_player_name);
        playButton = (Button) findViewById(R.id.record_player_play);
        playButton.setOnClickListener(this);
        player.setOnCompletionListener(this);
        playSet = getIntent().getStringArrayListExtra("play_set");
        item = getIntent().getIntExtra("item", 0);
        // A missing list or an out-of-range index closes the screen before anything plays; for
        // example, item 3 with 3 paths finishes.
        if (playSet == null || item < 0 || item >= playSet.size()) {
            finish();
            return;
        }
        play(item);
    }

    void play(int index) {
        item = index;
        String path = playSet.get(index);
        nameView.setText(new File(path).getName());
        try {
            // reset puts the player back in its idle state, which setDataSource needs once an
            // earlier file has been loaded.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
            playButton.setText(R.string.record_pause);
        } catch (Exception e) {
            // Any failure to load or start shows a toast and leaves the button on play. item still
            // points at this file, so a tap goes to resume, whose fallback calls play for this
            // index again.
            Toast.makeText(this, R.string.record_cannot_find, Toast.LENGTH_SHORT).show();
            playButton.setText(R.string.record_play);
        }
    }

    @Override
    public void onClick(View v) {
        if (player.isPlaying()) {
            player.pause();
            playButton.setText(R.string.record_play);
        } else {
            resume();
        }
    }

    /** Resumes a paused file, or plays the current one again from its start. */
    void resume() {
        try {
            player.start();
            playButton.setText(R.string.record_pause);
        } catch (IllegalStateException e) {
            play(item);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With 3 paths, the end of index 1 plays index 2, and the end of index 2 stops with the
        // button back on play.
        if (item + 1 < playSet.size()) {
            play(item + 1);
        } else {
            playButton.setText(R.string.record_play);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback, and nothing restarts it on return; the user taps the
        // button.
        if (player.isPlaying()) {
            player.pause();
            playButton.setText(R.string.record_play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released last; the player can't be used after this.
        player.release();
    }
}
