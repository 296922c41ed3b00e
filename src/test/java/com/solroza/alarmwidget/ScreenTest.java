/*
 * Robolectric tests for MainMobile's settings screen, built with ActivityController so a test can
 * pause, stop and restart it. The screen fills its views from the stored settings when it starts
 * and writes edits back to SharedPreferences when it stops, so most storage checks come after a
 * stop. launchAtStart, answer and prompt drive the rate and share prompts through a stored start
 * count, and isRegistered and drawableRes are shared with AlarmTest.
 */
package com.solroza.alarmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The settings screen, MainMobile, as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The bundled siren's URI; its last path segment, sirena.mp3, is the name the screen shows.
     */
    private static final String SIREN = "file:///android_asset/sirena.mp3";
    private static final String DEFAULT_IMAGE = "android.resource://com.solroza.alarmwidget/drawable/indicator_input_error";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MainMobile.PREFS, Context.MODE_PRIVATE);

    /**
     * Unlocks in these tests can start the alarm thread; stopping it and clearing mIsAlarmRuns
     * keeps later tests free of it.
     */
    @After
    public void stopSiren() {
        MainMobile.stopThread();
        Receiver.mIsAlarmRuns = false;
    }

    /**
     * True only if this exact receiver object is registered with a filter that includes
     * ACTION_USER_PRESENT, the unlock the alarm listens for.
     */
    static boolean isRegistered(Application app, BroadcastReceiver receiver) {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                w -> w.broadcastReceiver == receiver && w.intentFilter.hasAction(Intent.ACTION_USER_PRESENT));
    }

    /**
     * The resource id the view's drawable was created from, so tests can tell which image a widget
     * or view shows.
     */
    static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(MainMobile activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button with this label, as a user would. */
    private static void click(MainMobile activity, int label) {
        // Clicks the first Button child whose text equals the label's string; a label with no
        // matching button fails the test instead of passing silently.
        LinearLayout layout = activity.findViewById(R.id.LL);
        String text = activity.getString(label);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private void assertButton(MainMobile activity, String text, int shape) {
        Button power = activity.findViewById(R.id.power_button);
        assertEquals(text, power.getText().toString());
        // The background drawable's resource id tells the green and red shapes apart.
        assertEquals(shape, shadowOf(power.getBackground()).getCreatedFromResId());
    }

    private String sentToWatch() {
        // Each call takes the next service intent the app started, in order, and reads the command
        // meant for ListenerService, so calls must follow the order of the clicks and broadcasts.
        return shadowOf(app).getNextStartedService().getStringExtra(ListenerService.ACTION_SM_PARAM);
    }

    @Test
    public void settingsScreenOpensOnTheStoredState() {
        prefs.edit().putBoolean(MainMobile.IS_ALARM_ON, true).putString(MainMobile.AUDIO_URI, SIREN)
                .putString(MainMobile.IMAGE_URI, DEFAULT_IMAGE).commit();
        MainMobile activity = Robolectric.buildActivity(MainMobile.class).setup().get();

        assertButton(activity, "OFF", R.drawable.red_buttonshape);
        // With no delay stored the field shows 5, and the message falls back to default_message.
        assertEquals("5", text(activity, R.id.et_delay));
        assertEquals(activity.getString(R.string.default_message), text(activity, R.id.et_message_text));
        // The text after "Sound: " comes from Tools.getFileNameByUri, which for this file URI
        // gives the last path segment.
        assertEquals("Sound: sirena.mp3", text(activity, R.id.tv_Audio_name));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_image)).getDrawable());
        LinearLayout layout = activity.findViewById(R.id.LL);
        // The banner is the layout's last child.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void powerButtonArmsAndDisarms() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Binding widget id 7 lets the test check that arming from the screen also updates the
        // widget image.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, MyWidget.class));
        ActivityController<MainMobile> controller = Robolectric.buildActivity(MainMobile.class).setup();
        MainMobile activity = controller.get();
        assertButton(activity, "ON", R.drawable.green_buttonshape);

        activity.findViewById(R.id.power_button).performClick();
        assertButton(activity, "OFF", R.drawable.red_buttonshape);
        assertTrue(isRegistered(app, MainMobile.mReceiver));
        assertEquals("On", sentToWatch());

        // With the receiver registered, an unlock starts the alarm and sends SirenOn to the watch.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(Receiver.mThread);
        assertEquals("SirenOn", sentToWatch());
        // Disarming while the alarm runs stops it and tells the watch Off.
        activity.findViewById(R.id.power_button).performClick();
        assertNull(Receiver.mThread);
        assertButton(activity, "ON", R.drawable.green_buttonshape);
        assertFalse(isRegistered(app, MainMobile.mReceiver));
        assertEquals("Off", sentToWatch());

        // Armed again, then stopped: storage holds the armed flag and the widget shows the armed
        // image.
        activity.findViewById(R.id.power_button).performClick();
        controller.pause().stop();
        assertTrue(prefs.getBoolean(MainMobile.IS_ALARM_ON, false));
        assertEquals(R.drawable.gprs_vikl_72, drawableRes((ImageView) shadowOf(widgets).getViewFor(7)));
    }

    @Test
    public void soundIsPickedBundledOrSilentAndKept() {
        ActivityController<MainMobile> controller = Robolectric.buildActivity(MainMobile.class).setup();
        MainMobile activity = controller.get();

        click(activity, R.string.select_audio);
        // Choosing a sound starts the system ringtone picker for a result; the test answers it as
        // the picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
        shadowOf(activity).receiveResult(picker, MainMobile.RESULT_OK, picked);
        // The label is "7", the URI's last path segment, which Tools.getFileNameByUri falls back
        // to when the resolver gives no display name for the content URI.
        assertEquals("Sound: 7", text(activity, R.id.tv_Audio_name));

        // The picker's "silent" answer carries no URI.
        shadowOf(activity).receiveResult(picker, MainMobile.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals("Sound: none", text(activity, R.id.tv_Audio_name));

        click(activity, R.string.default_audio);
        assertEquals("Sound: sirena.mp3", text(activity, R.id.tv_Audio_name));
        controller.pause().stop();
        assertEquals(SIREN, prefs.getString(MainMobile.AUDIO_URI, null));

        // Silent is chosen while the screen is stopped, and restart reloads the stored settings,
        // so the stored siren replaces the unsaved silent choice.
        click(activity, R.string.silent_audio);
        assertEquals("Sound: none", text(activity, R.id.tv_Audio_name));
        controller.restart();
        assertEquals("Sound: sirena.mp3", text(activity, R.id.tv_Audio_name));
        controller.pause().stop();
    }

    @Test
    public void imageComesFromCameraDefaultOrNone() throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering a camera activity for ACTION_IMAGE_CAPTURE gives the chooser a camera intent
        // as its first initial intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        ActivityController<MainMobile> controller = Robolectric.buildActivity(MainMobile.class).setup();
        MainMobile activity = controller.get();
        ImageView image = activity.findViewById(R.id.iv_image);

        click(activity, R.string.select_image);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera is sent the provider's URI, so the photo lands in photo.jpg in the app's data
        // folder.
        assertEquals(MyFileContentProvider.CONTENT_URI, cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera writes its photo where it was told to and answers with no data.
        try (OutputStream out = app.getContentResolver().openOutputStream(MyFileContentProvider.CONTENT_URI)) {
            // Writes an 8 by 8 PNG through the provider in write mode, which creates or truncates
            // photo.jpg.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera answers with null data, so the screen must load the image from CONTENT_URI; the
        // width of 8 read back below confirms it is the written file.
        shadowOf(activity).receiveResult(chooser, MainMobile.RESULT_OK, null);
        assertNotNull(image.getDrawable());
        try (InputStream in = app.getContentResolver().openInputStream(MyFileContentProvider.CONTENT_URI)) {
            assertEquals(8, BitmapFactory.decodeStream(in).getWidth());
        }
        // The photo's URI is in storage right after the result, before any stop.
        assertEquals(MyFileContentProvider.CONTENT_URI.toString(), prefs.getString(MainMobile.IMAGE_URI, null));

        click(activity, R.string.default_image);
        assertEquals(R.drawable.indicator_input_error, drawableRes(image));
        // No image clears the view and is stored as the string none once the screen stops.
        click(activity, R.string.null_image);
        assertNull(image.getDrawable());
        assertEquals("Image: none", text(activity, R.id.tv_Image_Name));
        controller.pause().stop();
        assertEquals("none", prefs.getString(MainMobile.IMAGE_URI, null));
    }

    @Test
    public void messageAndDelayAreKeptAndABadDelayBecomesFive() {
        ActivityController<MainMobile> controller = Robolectric.buildActivity(MainMobile.class).setup();
        MainMobile activity = controller.get();
        ((TextView) activity.findViewById(R.id.et_message_text)).setText("Reward if found");
        ((TextView) activity.findViewById(R.id.et_delay)).setText("12");
        controller.pause().stop();
        assertEquals("Reward if found", prefs.getString(MainMobile.TEXT_MESSAGE, null));
        assertEquals(12, prefs.getInt(MainMobile.TIME_INTERVAL, 0));
        ((TextView) activity.findViewById(R.id.et_delay)).setText("");
        // The blank delay was never saved and restart reloads storage, so the fields show 12 and
        // the saved message again.
        controller.restart();
        assertEquals("12", text(activity, R.id.et_delay));
        assertEquals("Reward if found", text(activity, R.id.et_message_text));

        ((TextView) activity.findViewById(R.id.et_delay)).setText("soon");
        // A delay that is not a number is stored as 5 when the screen stops.
        controller.pause().stop();
        assertEquals(5, prefs.getInt(MainMobile.TIME_INTERVAL, 0));
    }

    @Test
    public void menuOpensAbout() {
        MainMobile activity = Robolectric.buildActivity(MainMobile.class).setup().get();
        // The About item starts AboutActivity, which the test then builds with that same intent to
        // check that it sets up a content view.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(android.R.id.content));
    }

    /**
     * Controller of the latest launch that showed a prompt; answer idles its looper, and tests
     * stop it to store the answer.
     */
    private ActivityController<MainMobile> last;

    /** Starts the screen as the count-th start; the prompt it shows, if any. */
    private AlertDialog launchAtStart(int count) {
        // The stored start count decides the prompt; resetting the shadow drops dialogs from
        // earlier launches, so getLatestAlertDialog sees only this launch's dialog.
        prefs.edit().putInt(MainMobile.KEY_NUMBERRUNNING, count).commit();
        ShadowAlertDialog.reset();
        ActivityController<MainMobile> controller = Robolectric.buildActivity(MainMobile.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            // Launches without a prompt keep the previous controller in last.
            last = controller;
        }
        return dialog;
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(last.get().getMainLooper()).idle();
    }

    private String prompt(AlertDialog dialog) {
        // Null for no prompt, else the dialog's message, which tells rate_text from share_text.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void ratePromptAtTheFifthStartAndYesEndsIt() {
        // Start 5 shows the rate prompt; yes opens the store page for the app's package and, once
        // stopped, stores ASK_RATE false, so start 15, otherwise a rate count, shows nothing.
        AlertDialog dialog = launchAtStart(5);
        assertEquals(app.getString(R.string.rate_text), prompt(dialog));
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(last.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.solroza.alarmwidget", store.getDataString());
        last.pause().stop();
        assertFalse(prefs.getBoolean(MainMobile.ASK_RATE, true));
        assertNull(launchAtStart(15));
    }

    @Test
    public void promptsComeOnlyAtTheirCounts() {
        // Prompts come on multiples of 5 up to 30: multiples of 10 ask to share, the rest to rate.
        // For example 15 rates, 20 and 30 share, and 31 or any count not divisible by 5 shows
        // nothing.
        for (int count = 1; count <= 31; count++) {
            String expected = count % 5 != 0 || count > 30 ? null
                    : app.getString(count % 10 == 0 ? R.string.share_text : R.string.rate_text);
            assertEquals("start " + count, expected, prompt(launchAtStart(count)));
        }
    }

    @Test
    public void sharePromptLaterAsksAgainAndYesShares() {
        AlertDialog dialog = launchAtStart(10);
        // Later only closes the share prompt, so ASK_SHARE stays true after stop and start 20 asks
        // again.
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        last.pause().stop();
        assertTrue(prefs.getBoolean(MainMobile.ASK_SHARE, false));

        dialog = launchAtStart(20);
        assertEquals(app.getString(R.string.share_text), prompt(dialog));
        // Yes starts a chooser wrapping a plain-text ACTION_SEND intent and, once stopped, stores
        // ASK_SHARE false.
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(last.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        last.pause().stop();
        assertFalse(prefs.getBoolean(MainMobile.ASK_SHARE, true));
    }
}
