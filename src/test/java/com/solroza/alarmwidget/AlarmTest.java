/*
 * Robolectric tests that drive the alarm the way a device would: an ACTION_USER_PRESENT broadcast
 * for an unlock, taps on MyWidget views, and MessageEvents from a watch node. The alarm runs on
 * its own thread, Receiver.mThread, so tests poll with waitFor, which idles the main looper
 * between checks so that work posted there, such as toasts, gets done. Settings go into the app's
 * SharedPreferences before each trigger, and the @After method stops the thread and resets the
 * static flags so no test inherits a running alarm.
 */
package com.solroza.alarmwidget;

import static com.solroza.alarmwidget.ScreenTest.drawableRes;
import static com.solroza.alarmwidget.ScreenTest.isRegistered;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The alarm at unlock, the widget and the watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AlarmTest.ToastWithLayout.class, AlarmTest.PlayerAcrossThreads.class})
public class AlarmTest {
    // Message path for watch commands and for phone messages to the watch; a message on any other
    // path, such as "/other", must leave the settings untouched.
    private static final String PATH = "alarmwidget_message_path";
    // Robolectric system property for how its player treats calls made in the wrong state; set to
    // ASSERT in one test and cleared after each.
    private static final String PLAYER_STATES = "robolectric.shadowMediaPlayer.invalidStateBehavior";

    /** Robolectric's toasts have no view; a device gives apps that target below 30 its LinearLayout. */
    @Implements(Toast.class)
    public static class ToastWithLayout extends ShadowToast {
        @Implementation
        protected View getView() {
            // Only a toast without a view gets the layout, and setView keeps it, so repeat calls
            // return the same LinearLayout and the test can find the ImageView at index 0.
            if (super.getView() == null) {
                setView(new LinearLayout(RuntimeEnvironment.getApplication()));
            }
            return super.getView();
        }
    }

    /** A device's player is safe across threads; Robolectric's gets a lock for the alarm thread's wait. */
    @Implements(MediaPlayer.class)
    public static class PlayerAcrossThreads extends ShadowMediaPlayer {
        /**
         * Both methods lock the shadow, so a check of isPlaying from the alarm thread cannot
         * interleave with _stop when the test stops the alarm from the main thread.
         */
        @Implementation
        protected synchronized boolean isPlaying() {
            return super.isPlaying();
        }

        @Implementation
        protected synchronized void _stop() {
            super._stop();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MainMobile.PREFS, Context.MODE_PRIVATE);
    private final Node watch = new Node("watch-1", "Watch");

    // Clearing the property returns the player to its default mode; stopping the thread, resetting
    // mIsAlarmRuns and disconnecting the watch keep the next test from seeing this test's alarm or
    // node.
    @After
    public void stopSiren() {
        System.clearProperty(PLAYER_STATES);
        MainMobile.stopThread();
        Receiver.mIsAlarmRuns = false;
        Wearable.NodeApi.disconnect(watch);
    }

    // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round; if the
    // condition is still false after that, the final assert fails the test.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // The broadcast reaches only registered receivers; idling runs their onReceive before the test
    // looks at Receiver.mThread.
    private void unlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean armed() {
        return prefs.getBoolean(MainMobile.IS_ALARM_ON, false);
    }

    // Calls onMessageReceived directly with the text's bytes, then idles so UI updates the service
    // posts are applied before asserting.
    private static void fromWatch(ListenerService service, String path, String text) {
        service.onMessageReceived(new MessageEvent(path, text.getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlockWhileArmedSoundsTheAlarmUntilDisarmed() throws Exception {
        // A delay of 0 sounds the alarm without waiting; the message, bundled siren and default
        // image are what the alarm is expected to show and play.
        prefs.edit().putInt(MainMobile.TIME_INTERVAL, 0).putString(MainMobile.TEXT_MESSAGE, "Stop, thief")
                .putString(MainMobile.AUDIO_URI, "file:///android_asset/sirena.mp3")
                .putString(MainMobile.IMAGE_URI, "android.resource://com.solroza.alarmwidget/drawable/indicator_input_error").commit();
        // Every source reports a 1000 ms duration with no preparation delay, so the asset can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MyWidget.change(app, true);
        unlock();
        waitFor(() -> ShadowToast.shownToastCount() == 1 && Receiver.mp != null && Receiver.mp.isPlaying());

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Stop, thief", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertTrue(((LinearLayout) toast.getView()).getChildAt(0) instanceof ImageView);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 100, 1000, 300, 200, 100, 500, 200, 100}, shadowOf(vibrator).getPattern());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // The thread is read before stopThread so the test still holds it to join; join then shows
        // that stopping ends the thread within 5 s.
        Thread siren = Receiver.mThread;
        MainMobile.stopThread();
        siren.join(5000);
        assertFalse(siren.isAlive());
    }

    @Test
    public void aSoundThatCannotBeOpenedLeavesTheAlarmSilentButRunning() throws Exception {
        // A device's player throws when started unprepared; Robolectric's does so in ASSERT mode.
        System.setProperty(PLAYER_STATES, "ASSERT");
        // A sound file that does not exist; after 300 ms the thread must still be alive and only
        // one toast shown.
        prefs.edit().putInt(MainMobile.TIME_INTERVAL, 0).putString(MainMobile.AUDIO_URI, "file:///sdcard/deleted.mp3").commit();
        MyWidget.change(app, true);
        unlock();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        Thread.sleep(300);
        assertTrue(Receiver.mThread.isAlive());
        assertEquals(1, ShadowToast.shownToastCount());

        // After stopping and clearing mIsAlarmRuns, runSiren starts a fresh alarm that shows a
        // second toast, so a sound that failed does not block later alarms.
        MainMobile.stopThread();
        Receiver.mIsAlarmRuns = false;
        Receiver.runSiren(app);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        Thread.sleep(300);
        assertTrue(Receiver.mThread.isAlive());
    }

    @Test
    public void onlyOneAlarmThreadRunsAtATime() {
        MyWidget.change(app, true);
        unlock();
        // A second unlock and a direct runSiren while the alarm runs both leave the first thread
        // in place.
        Thread siren = Receiver.mThread;
        unlock();
        Receiver.runSiren(app);
        assertSame(siren, Receiver.mThread);
    }

    @Test
    public void widgetTapTogglesTheAlarm() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Adding widgets alone does not arm; the second widget checks that a tap updates every
        // widget, not only the tapped one.
        int id = widgets.createWidget(MyWidget.class, R.layout.widget);
        assertFalse(armed());
        int other = widgets.createWidget(MyWidget.class, R.layout.widget);
        widgets.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(armed());
        assertEquals(R.drawable.gprs_vikl_72, drawableRes((ImageView) widgets.getViewFor(id)));
        assertEquals(R.drawable.gprs_vikl_72, drawableRes((ImageView) widgets.getViewFor(other)));
        // Arming registers MainMobile.mReceiver for ACTION_USER_PRESENT, which is why the unlock
        // below starts the alarm.
        assertTrue(isRegistered(app, MainMobile.mReceiver));
        unlock();
        Thread siren = Receiver.mThread;

        // A second tap disarms: it unregisters the receiver and stops the running alarm, leaving
        // Receiver.mThread null.
        widgets.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(armed());
        assertEquals(R.drawable.gprs_vkl_72, drawableRes((ImageView) widgets.getViewFor(id)));
        assertFalse(isRegistered(app, MainMobile.mReceiver));
        assertNull(Receiver.mThread);

        widgets.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unlock();
        assertNotNull(Receiver.mThread);
        assertNotSame(siren, Receiver.mThread);
    }

    @Test
    public void sendReachesEveryConnectedWatchOnceConnected() throws Exception {
        // Connecting the node makes it a target; starting the service with ACTION_SM and "On"
        // should deliver one message at PATH carrying "On".
        Wearable.NodeApi.connect(watch);
        Intent send = new Intent(app, ListenerService.class).setAction(ListenerService.ACTION_SM)
                .putExtra(ListenerService.ACTION_SM_PARAM, "On");
        ServiceController<ListenerService> service = Robolectric.buildService(ListenerService.class, send).create();
        service.startCommand(0, 1);
        waitFor(() -> watch.getReceived().size() == 1);
        assertEquals(PATH, watch.getReceived().get(0).getPath());
        assertEquals("On", new String(watch.getReceived().get(0).getData()));

        // With the Google API client disconnected, the next command must still reach the watch.
        service.get().googleClient.disconnect();
        service.startCommand(0, 2);
        waitFor(() -> watch.getReceived().size() == 2);
    }

    @Test
    public void watchCommandsArmSoundAndDisarm() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, MyWidget.class));
        MainMobile screen = Robolectric.buildActivity(MainMobile.class).setup().get();
        TextView power = screen.findViewById(R.id.power_button);
        ListenerService service = Robolectric.buildService(ListenerService.class).create().get();

        fromWatch(service, "/other", "On");
        assertFalse(prefs.contains(MainMobile.IS_ALARM_ON));

        fromWatch(service, PATH, "On");
        assertEquals("OFF", power.getText().toString());
        assertTrue(armed());
        assertTrue(isRegistered(app, MainMobile.mReceiver));
        assertEquals(R.drawable.gprs_vikl_72, drawableRes((ImageView) shadowOf(widgets).getViewFor(7)));

        // SirenOn through a newly created service sounds the alarm without changing the armed
        // state, wakes the screen and shows the default message.
        fromWatch(Robolectric.buildService(ListenerService.class).create().get(), PATH, "SirenOn");
        assertTrue(armed());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(screen.getString(R.string.default_message), ShadowToast.getTextOfLatestToast());
        // SirenOff stops the alarm thread; Off below then disarms, reverting the button text,
        // preference, receiver and widget image.
        fromWatch(service, PATH, "SirenOff");
        assertNull(Receiver.mThread);

        fromWatch(service, PATH, "Off");
        assertEquals("ON", power.getText().toString());
        assertFalse(armed());
        assertFalse(isRegistered(app, MainMobile.mReceiver));
        assertEquals(R.drawable.gprs_vkl_72, drawableRes((ImageView) shadowOf(widgets).getViewFor(7)));
    }

    @Test
    public void disarmWithNoReceiverRegisteredStillDisarms() {
        // The armed flag is written straight to storage, so the screen opens armed without the
        // test arming it through the app.
        prefs.edit().putBoolean(MainMobile.IS_ALARM_ON, true).commit();
        MainMobile screen = Robolectric.buildActivity(MainMobile.class).setup().get();
        screen.findViewById(R.id.power_button).performClick();
        assertEquals("ON", ((TextView) screen.findViewById(R.id.power_button)).getText().toString());

        // Each of these repeats a disarm on an already disarmed state; the test passes only if
        // none throws and the flag stays false.
        MyWidget.change(app, false);
        ListenerService service = Robolectric.buildService(ListenerService.class).create().get();
        fromWatch(service, PATH, "Off");
        fromWatch(service, PATH, "Off");
        assertFalse(armed());
    }
}
