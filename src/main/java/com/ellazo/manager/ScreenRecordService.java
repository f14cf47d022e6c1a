/*
 * Records the device screen into an app-private file through a bound foreground service. A caller
 * binds, gets the service from LocalBinder, then calls startRecording with a MediaProjection, the
 * screen size and one of four output modes. Modes 0 to 2 build an H.264 MediaCodec whose input
 * surface backs a VirtualDisplay, and a background thread drains it: raw buffers to a .264 file,
 * filtered NAL units to a .264 file, or samples into an MP4 MediaMuxer. Mode 3 feeds the display
 * straight into a MediaRecorder. The volatile recording flag connects the threads and
 * stopRecording, which must run before the service goes away.
 */
package com.ellazo.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Surface;

import com.ellazo.ui.ActivityScreenRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import ng.stn.app.enterprise.R;

public class ScreenRecordService extends Service {
    private static final String TAG = ScreenRecordService.class.getSimpleName();

    /**
     * Passed into startRecording and kept in listener.
     */
    public interface FrameListener {

    }

    private Context context;
    private MediaProjection mediaProjection = null;
    private final IBinder binder = new LocalBinder();
    private int width, height;
    private VirtualDisplay virtualDisplay;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * One instance is reused by whichever capture thread runs, and is refilled by every
     * dequeueOutputBuffer call.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private FrameListener listener;
    private Thread recordThread;
    /**
     * Volatile so the capture thread's loop sees the false written by stopRecording and exits.
     */
    private volatile boolean recording;
    private RandomAccessFile fileOutput = null;
    private long startTimeMs = 0;
    /**
     * Stays -1 until the muxer thread sees INFO_OUTPUT_FORMAT_CHANGED and adds the track.
     */
    private int videoTrackIndex = -1;

    // 标识通知栏
    private int notificationId = 10627;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Second-level resolution, so two recordings started within the same second get the same name.
     */
    private static String formatTimestamp() {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH_mm_ss");
        return timeStampFormat.format(new Date());
    }
    int frameRate = 15;
    /**
     * In seconds; at 15 fps this asks for a keyframe about every 30 frames.
     */
    int iFrameInterval = 2;

    /**
     * Holds the whole codec-config buffer, so it is null until the first type-7 buffer arrives.
     */
    private byte[] spsPpsBytes; // NAL unit with SPS (Sequence Parameter Set) and PPS (Picture Parameter Set)

    /**
     * Reads the H.264 NAL type from the header byte after the start code and writes only slices to
     * fileOutput, putting the cached parameter sets in front of each keyframe. Absolute get(int)
     * calls leave the buffer position alone, so the later bulk get(byte[]) copies the whole
     * buffer, start code included.
     */
    private void processNalUnit(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // A third byte of 1 means the 3-byte start code 00 00 01; otherwise a 4-byte start code 00
        // 00 00 01 is assumed.
        boolean shortNalUnit = (encodedData.get(2) == 1);

        // Sequence of bytes to identify NAL units start with 0x00 0x00 0x00 0x01
        // followed by NAL unit header byte in the next byte.
        int posNalUnitHeaderByte = shortNalUnit ? 3 : 4;
        byte nalUnitHeaderByte = encodedData.get(posNalUnitHeaderByte);
        // The low five bits are the NAL type. Example: 00 00 00 01 67 has get(2)=0, so the header
        // is at index 4, and 0x67 & 0x1f = 7, which is SPS.
        if ((nalUnitHeaderByte & 0x1f) == 0x07) {
            // SPS_Type // cache SPS and PPS NALUs
            spsPpsBytes = new byte[bufferInfo.size];
            encodedData.get(spsPpsBytes);
        } else if ((nalUnitHeaderByte & 0x1f) == 0x01) {
            // Normal frame
            byte[] normalFrameBytes = new byte[bufferInfo.size];
            encodedData.get(normalFrameBytes);
            writeRawData(normalFrameBytes);
        } else if ((nalUnitHeaderByte & 0x1f) == 0x05) {
            // keyframe: write cached NAL unit before the keyframe
            int normalFrameLength = bufferInfo.size;
            byte[] normalFrameBytes = new byte[normalFrameLength];
            encodedData.get(normalFrameBytes);
            // write into one frame
            byte[] framePSPPs = new byte[normalFrameLength + spsPpsBytes.length];
            System.arraycopy(spsPpsBytes, 0, framePSPPs, 0, spsPpsBytes.length);
            System.arraycopy(normalFrameBytes, 0, framePSPPs, spsPpsBytes.length, normalFrameLength);
            writeRawData(framePSPPs);
        }
    }
    /**
     * An IOException is printed and swallowed, so the capture thread keeps going after a failed
     * write.
     */
    private void writeRawData(byte[] data) {
        try {
            fileOutput.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set only in mode 3; stopRecording and the failure path in startRecorderCapture release it
     * and set it back to null.
     */
    MediaRecorder recorder;
    /**
     * Setter order follows MediaRecorder's state machine: source, then output format, then file,
     * size, rate and bit rate, then encoder, then prepare. A prepare failure is only printed, so
     * the caller goes on to getSurface.
     */
    public void prepareRecorder(int width,int height,String output) {
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(output);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(20);
        // One bit per pixel per second, e.g. 720x1280 gives 921600 bit/s.
        recorder.setVideoEncodingBitRate(width * height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Needs mediaProjection already set, which startRecording does first.
     */
    public void prepareEncoder(int width,int height) throws IOException{
        MediaFormat encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input: frames come from the virtual display, not from queued input buffers.
        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height);
        encoderFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        encoderFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // In microseconds: 1000000 / 15 = 66666, so a still screen keeps producing frames about
        // every 66 ms.
        encoderFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,1000000L / frameRate);

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // configure must come before createInputSurface, which MediaCodec only allows in the
        // configured state.
        encoder.configure(encoderFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        // Density 1; whatever the projection draws on this display goes into the encoder's input
        // surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("-display", width, height, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
        // The field is set only once the display exists, so an exception above leaves the earlier
        // encoder field as it was.
        this.encoder = encoder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * Goes to the foreground at once, so the service counts as a foreground service before a
     * projection is started in it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 可以跳转到其他的Activity
        Intent notifyIntent = new Intent(this, ActivityScreenRecord.class);
        notifyIntent.setAction("stop");
        // Tapping the notification opens ActivityScreenRecord with the action "stop".
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notifyIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Below API 26 there are no channels and an empty Notification is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){// < 8.0
            //启动通知
            startForeground(notificationId, new Notification());
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){// < 10.0
            String channelId = "001";
            // Android8.0和9.0的实现方式
            NotificationChannel channel = new NotificationChannel(channelId, "myChannel", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // If the NotificationManager is null, startForeground is not called in this branch.
            if (service != null) {
                service.createNotificationChannel(channel);
                //创建通知
                Notification notification = new Notification.Builder(getApplicationContext(),channelId)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.set_about_logo)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentTitle("ScreenRecordService")
                        .setContentIntent(pendingIntent)
                        .build();
                //启动通知
                startForeground(notificationId, notification);
            }
        }else {// >= 10.0
            String channelId = "001";
            NotificationChannel channel = new NotificationChannel(channelId, "myChannel", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (service != null) {
                service.createNotificationChannel(channel);
                //创建通知
                Notification notification = new Notification.Builder(getApplicationContext(),channelId)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.set_about_logo)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentTitle("ScreenRecordService")
                        .setContentIntent(pendingIntent)
                        .build();
                //启动通知
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
        }
        // Used by startRecording to find getExternalFilesDir.
        context = this;
    }
    /**
     * Only removes the notification and foreground state; encoder, display and projection are
     * released only by stopRecording.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);  //清除通知
        stopForeground(true);  //停止前台服务
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    /**
     * The fields are assigned before the null check, so a null projection still overwrites the
     * earlier one. Any format value other than 0 to 3 records nothing. Example name for format 0
     * at 14:05:09 with 720x1280: 14_05_09_____A720X1280.264 under the external files dir.
     */
    public void startRecording(FrameListener listener, MediaProjection mediaProjection, int screenWidth, int screenHeight,int format/* output fmt */) throws Exception {
        this.width = screenWidth;
        this.height = screenHeight;
        this.mediaProjection = mediaProjection;
        if (mediaProjection == null) {
            throw new RuntimeException("MediaProjection null");
        }
        this.listener = listener;
        switch (format) {
            case 0: {
                prepareEncoder(screenWidth,screenHeight);
                File file = new File(context.getExternalFilesDir(null) + "/" + formatTimestamp() + "_____A"+screenWidth+"X"+screenHeight+".264");
                try {
                    this.fileOutput = new RandomAccessFile(file, "rw");
                    // Truncates a file that already has the same name, so stale bytes cannot
                    // follow the new stream.
                    this.fileOutput.setLength(0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Rethrown after printing, so the caller sees the failure; the encoder and
                    // display made above stay open until stopRecording.
                    throw e;
                }
                startRawCapture();
            }
                break;
            case 1:{
                prepareEncoder(screenWidth,screenHeight);
                File file = new File(context.getExternalFilesDir(null) + "/" + formatTimestamp() + "_____B"+screenWidth+"X"+screenHeight+".264");
                try {
                    this.fileOutput = new RandomAccessFile(file, "rw");
                    this.fileOutput.setLength(0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
                }
                startNalCapture();
            }
                break;
            case 2: {
                prepareEncoder(screenWidth,screenHeight);
                File file = new File(context.getExternalFilesDir(null) + "/" + formatTimestamp() + "_____C"+screenWidth+"X"+screenHeight+".mp4");
                // Only opens the muxer; the track is added later, when the capture thread gets the
                // encoder's output format.
                this.muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                startMuxerCapture();
            }
                break;
            case 3: {
                String path = new File(context.getExternalFilesDir(null) + "/" + formatTimestamp() + "_____D"+screenWidth+"X"+screenHeight+".mp4").getPath();
                startRecorderCapture(screenWidth,screenHeight,path);
            }
                break;
        }
    }

    /**
     * Sets recording first; on any exception it resets the flag and releases what exists, and it
     * stops the projection, so a new projection is needed before the next attempt.
     */
    public void startRecorderCapture(final int screenWidth,final int screenHeight,String output){
        try {
            recording = true;
            prepareRecorder(screenWidth,screenHeight,output);
            // The display renders straight into the recorder's input surface, so no capture thread
            // is needed in this mode.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display", screenWidth, screenHeight, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
            if (encoder!=null){
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            if (recorder!=null){
                recorder.setOnErrorListener(null);
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            if (virtualDisplay!=null) {
                virtualDisplay.release();
            }
            if (mediaProjection!=null){
                mediaProjection.stop();
            }
        }
    }
    /**
     * Requires prepareEncoder first and no running capture; the thread writes every output buffer
     * as it comes, codec-config buffer included, giving an Annex B stream.
     */
    public void startRawCapture() {
        if (encoder == null) {
            throw new RuntimeException("vEncoder null,请初始化视频编码器");
        }
        if (recording) {
            throw new RuntimeException("It's already started. Please stop.");
        }
        recordThread = new Thread() {
            @Override
            public void run() {
                try {
                    encoder.start();
                    // A timeout of 0 makes dequeueOutputBuffer return at once, so with no output
                    // this loop spins without sleeping.
                    while (recording && !Thread.interrupted()) {
                        try {
                            int outBufferId = encoder.dequeueOutputBuffer(bufferInfo, 0);//block with -1
                            // Negative ids such as format-changed or try-again are skipped.
                            if (outBufferId >= 0) {
                                ByteBuffer bb = encoder.getOutputBuffer(outBufferId);
                                byte[] bytes = new byte[bufferInfo.size];
                                bb.get(bytes, 0, bufferInfo.size);
                                writeRawData(bytes);
                                // Must be returned after copying, or the encoder runs out of
                                // output buffers and stalls.
                                encoder.releaseOutputBuffer(outBufferId, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure in the loop only ends the thread; cleanup is left to
                            // stopRecording.
                            break;
                        }
                    }
                } catch (Exception e) {
                    recording = false;
                    if (encoder!=null){
                        encoder.stop();
                    }
                    if (virtualDisplay!=null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection!=null){
                        mediaProjection.stop();
                    }
                }
            }
        };
        // Set before start so the new thread's loop condition is true from its first check.
        recording = true;
        recordThread.start();
    }
    /**
     * Same lifecycle as startRawCapture, but each buffer goes through processNalUnit, which drops
     * types other than SPS, slices and keyframes.
     */
    public void startNalCapture() {
        if (encoder == null) {
            throw new RuntimeException("vEncoder null,请初始化视频编码器");
        }
        if (recording) {
            throw new RuntimeException("It's already started. Please stop.");
        }
        recordThread = new Thread() {
            @Override
            public void run() {
                try {
                    encoder.start();
                    while (recording && !Thread.interrupted()) {
                        try {
                            int outBufferId = encoder.dequeueOutputBuffer(bufferInfo, 0);//block with -1
                            if (outBufferId >= 0) {
                                ByteBuffer bb = encoder.getOutputBuffer(outBufferId);
                                processNalUnit(bb,bufferInfo);
                                encoder.releaseOutputBuffer(outBufferId, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (Exception e) {
                    recording = false;
                    if (encoder!=null){
                        encoder.stop();
                    }
                    if (virtualDisplay!=null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection!=null){
                        mediaProjection.stop();
                    }
                }
            }
        };
        recording = true;
        recordThread.start();
    }
    /**
     * Same lifecycle, but buffers go to the MediaMuxer with their timestamps; writing fails until
     * INFO_OUTPUT_FORMAT_CHANGED has added the track and started the muxer.
     */
    public void startMuxerCapture() {
        if (encoder == null) {
            throw new RuntimeException("vEncoder null,请初始化视频编码器");
        }
        if (recording) {
            throw new RuntimeException("It's already started. Please stop.");
        }
        recordThread = new Thread() {
            @Override
            public void run() {
                try {
                    encoder.start();
                    while (recording && !Thread.interrupted()) {
                        try {
                            int outBufferId = encoder.dequeueOutputBuffer(bufferInfo, 0);//block with -1
                            // The encoder reports its output format before the first data buffer;
                            // the muxer must have the track and be started before writeSampleData.
                            if (outBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat newFormat = encoder.getOutputFormat();
                                videoTrackIndex = muxer.addTrack(newFormat);
                                muxer.start();
                            } else if (outBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                // time out
                                try {
                                    sleep(10);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            } else if (outBufferId >= 0) {
                                ByteBuffer encodedData = encoder.getOutputBuffer(outBufferId);
                                // Codec-config buffers are skipped, since the muxer takes SPS and
                                // PPS from the output format given to addTrack.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    // Config packet
                                    bufferInfo.size = 0;
                                }
                                if (bufferInfo.size == 0) {
                                    encodedData = null;
                                }
                                if (encodedData != null) {
                                    // bufferInfo supplies the offset, size, flags and presentation
                                    // time of the sample.
                                    muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                                }
                                encoder.releaseOutputBuffer(outBufferId, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (Exception e) {
                    recording = false;
                    if (encoder!=null){
                        encoder.stop();
                        encoder.release();
                        encoder = null;
                        // Inside the encoder check, so the muxer is stopped only when an encoder
                        // was present.
                        muxer.stop();
                        muxer.release();
                    }
                    if (virtualDisplay!=null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection!=null){
                        mediaProjection.stop();
                    }
                }
            }
        };
        recording = true;
        recordThread.start();
    }

    /**
     * Joins the capture thread before stopping the encoder, so stop and release never run while
     * that thread is still dequeuing. Then it frees the file, muxer, recorder, display and
     * projection, each only if present.
     */
    public void stopRecording() {
        recording = false;
        if (recordThread!=null){
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (encoder!=null){
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (fileOutput!=null){
            try {
                fileOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileOutput = null;
        }
        if (muxer!=null){
            try{
                // stop throws if the muxer was never started or got no samples; that is ignored so
                // release still runs.
                muxer.stop();
            }catch (Exception e) {
                ;
            }
            muxer.release();
        }
        if (recorder!=null){
            recorder.setOnErrorListener(null);
            try{
                // stop throws if no valid data was recorded; it is ignored so reset and release
                // still run.
                recorder.stop();
            }catch (Exception e) {
                ;
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay!=null) {
            virtualDisplay.release();
        }
        if (mediaProjection!=null){
            mediaProjection.stop();
        }
    }

}
