/*
 * Runs an alarm siren. A background thread repeatedly posts a toast with an optional picture and
 * vibration to the main thread, and plays an optional sound at full alarm volume, until the thread
 * is interrupted. There are two entry points. onReceive reacts to a user-present (unlock)
 * broadcast, notifies ListenerService and waits the stored interval before each round. runSiren
 * acquires WakeLocker and starts its rounds with no lead wait. Both read the message, sound and
 * image choices from "PREFS" and share the static fields below, and mIsAlarmRuns keeps only one
 * siren running at a time.
 */
package com.solroza.alarmwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null one, is ignored.
        if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
            Log.d("main", "onReceive mIsAlarmRuns=" + mIsAlarmRuns);
            prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
            // A second unlock while the siren runs does nothing; MyWidget.change(false) clears the
            // flag when the alarm is switched off.
            if (!mIsAlarmRuns) {
                mIsAlarmRuns = true;
                // Stored statically so that the handler and the thread, which outlive this call,
                // keep a context for resources and system services.
                ctx = context;
                sendMessage(ctx, "SirenOn");
                final Point size = new Point();
                WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int Measuredwidth;
                int Measuredheight;
                // Display.getSize exists from API 13; older devices fall back to getWidth and
                // getHeight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    w.getDefaultDisplay().getSize(size);
                    Measuredwidth = size.x;
                    Measuredheight = size.y;
                } else {
                    Display d = w.getDefaultDisplay();
                    Measuredwidth = d.getWidth();
                    Measuredheight = d.getHeight();
                }
                // The picture is a square whose side is the shorter screen side divided by 1.3. On
                // 1080x1920, width 830.8 and height 1476.9 give length 830.8, which is drawn 830
                // px wide and high.
                final double width = Measuredwidth / 1.3;
                final double height = Measuredheight / 1.3;
                final double length = Math.min(width, height);
                // The interval is in seconds, with 10 as the default; it is multiplied by 1000 for
                // sleep, so 10 gives 10000 ms.
                final int delay = prefs.getInt("time_interval", 10);
                // Each default is a string resource, and later comparisons against the same
                // resources tell an unset choice from a stored one.
                final String message = prefs.getString("text_message", context.getResources().getString(R.string.default_message));
                final String audio_name = prefs.getString("audio_uri", context.getResources().getString(R.string.audio_not_selected));
                final String image_name = prefs.getString("image_uri", context.getResources().getString(R.string.image_not_selected));
                Log.d("main", "onReceive audio_name=" + audio_name);
                Log.d("main", "onReceive image_name=" + image_name);
                // Created without a looper argument, so it binds to the thread running onReceive,
                // the main thread. The toast is built there, while the worker thread only posts
                // messages.
                mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message inputMessage) {
                        String text=(String) inputMessage.obj;
                        Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
                        // The toast's default view is cast to LinearLayout so the picture can be
                        // inserted above the text at index 0.
                        LinearLayout toastView = (LinearLayout) toast.getView();
                        if (!image_name.equals(ctx.getResources().getString(R.string.image_not_selected))) {
                            ImageView imageView = new ImageView(ctx);
                            mImage = Uri.parse(image_name);
                            try {
                                // The bitmap is loaded from the content resolver each time a
                                // message arrives; an unreadable image leaves only the text.
                                imageView.setImageBitmap(MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), mImage));
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) length, (int) length);
                                layoutParams.gravity = Gravity.CENTER;
                                imageView.setLayoutParams(layoutParams);
                                toastView.addView(imageView, 0);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = {0, 100, 1000, 300, 200, 100, 500, 200, 100};
                        // The durations alternate off and on in milliseconds, starting with a zero
                        // delay; -1 plays the pattern once without repeating.
                        vibrator.vibrate(pattern, -1);
                    }
                };
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Thread.interrupted clears the flag it checks. An interrupt during the
                        // loop body ends the loop at the next check, and one during a sleep breaks
                        // out directly.
                        while (!Thread.interrupted()) {
                            try {
                                // Each round waits first, so the first toast and sound come delay
                                // seconds after the unlock.
                                Thread.sleep(delay * 1000);
                            } catch (InterruptedException e) {
                                // Restores the interrupted status that the exception cleared, then
                                // leaves the loop.
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                                break;
                            }
                            Message msg = new Message();
                            msg.obj = message;
                            mHandler.sendMessage(msg);
                            // With no sound chosen, a round is toast and vibration only, followed
                            // by the 5 s pause below.
                            if (!audio_name.equals(ctx.getResources().getString(R.string.audio_not_selected))) {
                                // The bundled siren is read from the app's assets through openFd
                                // and a file descriptor, not parsed as a URI.
                                if (audio_name.equals("file:///android_asset/sirena.mp3")) {
                                    mp = new MediaPlayer();
                                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                                    // The alarm stream is raised to its maximum before every
                                    // round, and the player is routed to that stream before
                                    // prepare.
                                    am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                                    mp.setAudioStreamType(AudioManager.STREAM_ALARM);

                                    try {
                                        AssetFileDescriptor afd = ctx.getAssets().openFd("sirena.mp3");
                                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                        afd.close();
                                        mp.prepare();
                                        mp.setVolume(100f, 100f);
                                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                                    }
                                } else {
                                    // Any other stored value is parsed as a URI and opened through
                                    // the context.
                                    mAudio = Uri.parse(audio_name);
                                    mp = new MediaPlayer();
                                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                                    am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                                    mp.setAudioStreamType(AudioManager.STREAM_ALARM);

                                    try {
                                        mp.setDataSource(ctx, mAudio);
                                        mp.prepare();
                                        mp.setVolume(100f, 100f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // start() throws on a player that is not prepared, so a
                                        // sound that cannot be opened makes this a silent round.
                                        mp.release();
                                        mp = null;
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException ie) {
                                            Thread.currentThread().interrupt();
                                        }
                                        continue;
                                    }
                                }
                                // Makes a single pass: it starts playback, then polls isPlaying
                                // until the clip ends. A round therefore lasts as long as the clip
                                // plus the lead delay.
                                for (int i = 1; i <= 1; i++) {
                                    mp.start();
                                    while (mp.isPlaying()) {
                                    }
                                }
                                // Each round's player is reset and released, and the next round
                                // builds a new one.
                                mp.reset();
                                mp.release();
                            } else {
                                try {
                                    // Without audio, this pause plus the lead delay sets the round
                                    // length; the default delay of 10 s gives a toast about every
                                    // 15 s.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                });
                mThread.start();
            }
        }
    }

    /**
     * Starts ListenerService with the SM action and param as its extra. onReceive sends
     * "SirenOn".
     */
    public static void sendMessage( Context context, String param) {
        Intent intent = new Intent(context, ListenerService.class);
        intent.setAction("com.solroza.alarmwidget.action.SM");
        intent.putExtra("com.solroza.alarmwidget.action.SM.PARAM", param);
        context.startService(intent);
    }

    /**
     * Starts the same siren as onReceive but does not notify ListenerService and does not wait an
     * interval. It returns at once if a siren is already running.
     */
    public static void runSiren(Context context) {
        Log.d("main", "runSiren mIsAlarmRuns=" + mIsAlarmRuns);

        prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        if (!mIsAlarmRuns){
            mIsAlarmRuns = true;
            ctx = context;
            final Point size = new Point();
            WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int Measuredwidth;
            int Measuredheight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                w.getDefaultDisplay().getSize(size);
                Measuredwidth = size.x;
                Measuredheight = size.y;
            } else {
                Display d = w.getDefaultDisplay();
                Measuredwidth = d.getWidth();
                Measuredheight = d.getHeight();
            }
            final double width = Measuredwidth/1.3;
            final double height = Measuredheight/1.3;
            final double length = Math.min(width, height);
            final String message = prefs.getString("text_message", context.getResources().getString(R.string.default_message));
            final String audio_name = prefs.getString("audio_uri", context.getResources().getString(R.string.audio_not_selected));
            final String image_name = prefs.getString("image_uri", context.getResources().getString(R.string.image_not_selected));
            WakeLocker.acquire(context,1000L);
            Log.d("main", "onReceive audio_name=" + audio_name);
            Log.d("main", "onReceive image_name=" + image_name);
            // Bound explicitly to the main looper so the toasts work whatever thread calls
            // runSiren. The static mHandler stays unchanged here.
            Handler handler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message inputMessage) {
                    String text=(String) inputMessage.obj;
                    Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
                    LinearLayout toastView = (LinearLayout)toast.getView();
                    if (!image_name.equals(ctx.getResources().getString(R.string.image_not_selected))){
                        ImageView imageView = new ImageView(ctx);
                        mImage = Uri.parse(image_name);
                        try {
                            imageView.setImageBitmap(MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), mImage));
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)length,(int)length);
                            layoutParams.gravity = Gravity.CENTER;
                            imageView.setLayoutParams(layoutParams);
                            toastView.addView(imageView, 0);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = {0, 100, 1000, 300, 200, 100, 500, 200, 100};
                    vibrator.vibrate(pattern, -1);
                }
            };
            mThread = new Thread(new Runnable() {
                public void run() {
                    // There is no lead wait here: the first toast is posted at once, and with a
                    // sound chosen, the next round starts as soon as playback ends.
                    while (!Thread.interrupted()){
                        Message msg = new Message();
                        msg.obj = message;
                        // Posted to the local handler captured by the runnable; mHandler is not
                        // used on this path.
                        handler.sendMessage(msg);
                        if (!audio_name.equals(ctx.getResources().getString(R.string.audio_not_selected))){
                            // Uses the same asset and URI branches as onReceive, including raising
                            // the alarm stream to its maximum every round.
                            if (audio_name.equals("file:///android_asset/sirena.mp3")){
                                mp = new MediaPlayer();

                                AudioManager am=(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                                mp.setAudioStreamType(AudioManager.STREAM_ALARM);

                                try {
                                    AssetFileDescriptor afd = ctx.getAssets().openFd("sirena.mp3");
                                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    afd.close();
                                    mp.prepare();
                                    mp.setVolume(100f, 100f);
                                } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                                }
                            }else {
                                mAudio = Uri.parse(audio_name);
                                mp = new MediaPlayer();

                                AudioManager am=(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                                mp.setAudioStreamType(AudioManager.STREAM_ALARM);

                                try {
                                    mp.setDataSource(ctx, mAudio);
                                    mp.prepare();
                                    mp.setVolume(100f, 100f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // As in onReceive: without a prepared player the round is silent.
                                    mp.release();
                                    mp = null;
                                    try { Thread.sleep(5000); }
                                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                                    continue;
                                }
                            }
                            // Polls until the clip ends, so an interrupt is noticed only between
                            // rounds.
                            for (int i=1;i<=1;i++) {
                                mp.start();
                                while (mp.isPlaying()) {}
                            }
                            mp.reset();
                            mp.release();
                        }else {
                            // With no sound chosen, rounds come every 5 s.
                            try { Thread.sleep(5000); }
                            catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            });
            mThread.start();
        }
    }

    public static final String IS_ALARM_RUNS ="IsAlarmRuns";
    /**
     * Holds the latest siren loop thread; each start replaces it.
     */
    public static Thread mThread;
    /**
     * The player of the current round, set on the siren thread and released at the end of each
     * round.
     */
    public static MediaPlayer mp;
    /**
     * The last parsed sound URI, rewritten on every round that uses a chosen sound.
     */
    static Uri mAudio;
    /**
     * The context captured when a siren starts and used by its handler and thread.
     */
    static Context ctx;
    private static SharedPreferences prefs;
    /**
     * The last parsed image URI, rewritten each time a toast with a picture is built.
     */
    static Uri mImage;
    /**
     * True from the start of a siren until MyWidget.change(false) clears it; both entry points
     * check it before starting a thread.
     */
    static boolean mIsAlarmRuns = false;
    /**
     * Set only by onReceive; runSiren keeps its handler in a local variable.
     */
    static Handler mHandler = null;

}
