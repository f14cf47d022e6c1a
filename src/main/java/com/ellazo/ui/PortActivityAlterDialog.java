/*
 * Shows event, time and remote text from intent extras in a small window without a title, and
 * closes it 2000 ms later through a Handler, or sooner when the activity pauses. launch stamps the
 * launch time into the intent. If onCreate runs more than dismissDelayMs after that time, the
 * login screen is started and finish is called.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import ng.stn.app.enterprise.R;

public class PortActivityAlterDialog extends Activity{

    TextView eventView=null,timeView=null,remoteView=null;
    int dismissDelayMs=2000;
    private Handler handler = new Handler();



    /**
     * The launch timestamp lets onCreate detect a late start. FLAG_ACTIVITY_NEW_TASK is required
     * when the context passed in is not an Activity.
     */
    public static void launch(Context context,String event,String time,String remote) {
        Intent intent = new Intent(context, PortActivityAlterDialog.class);
        intent.putExtra("event", event);
        intent.putExtra("time", time);
        intent.putExtra("currentTime",System.currentTimeMillis());
        intent.putExtra("remote", remote);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    Runnable dismissRunnable=new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

    void bindViews() {
        eventView=(TextView)findViewById(R.id.tvevent);
        timeView=(TextView)findViewById(R.id.tvtime);
        remoteView=(TextView)findViewById(R.id.tvremote);
        eventView.setText(getIntent().getStringExtra("event"));
        timeView.setText(getIntent().getStringExtra("time"));
        remoteView.setText(getIntent().getStringExtra("remote"));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long  startTime=getIntent().getLongExtra("currentTime",System.currentTimeMillis());
        // For example, launched at t and created at t+2500 ms: 2500 is greater than 2000, so the
        // login activity is started.
        if(System.currentTimeMillis()-startTime>dismissDelayMs){
            Intent loginIntent=new Intent(this,PortActivityLogin.class);
            startActivity(loginIntent);
            finish();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_autodissmiss_dialog);
        handler.postDelayed(dismissRunnable,dismissDelayMs);
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(dismissRunnable);
    }

    /**
     * Leaving the screen removes the pending dismiss and finishes at once, so the dialog is not
     * shown again when the user returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(dismissRunnable);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
