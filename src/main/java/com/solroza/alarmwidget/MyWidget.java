/*
 * Draws a home-screen widget whose single image both shows and toggles a stored on/off alarm flag.
 * A tap on the image sends ACTION_TOGGLE back to this provider. onReceive then flips the flag
 * through updateWidget and change, and redraws every placed widget through updateWidgetViews,
 * while system update broadcasts only redraw. The flag is kept under "IsAlarmOn" in the "PREFS"
 * preferences. Turning it on registers MainMobile.mReceiver for user-present broadcasts; turning
 * it off unregisters that receiver, calls MainMobile.stopThread and clears Receiver.mIsAlarmRuns.
 */
package com.solroza.alarmwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

public class MyWidget extends AppWidgetProvider {
    /**
     * Reassigned to the same "PREFS" file on every read or write, so it holds nothing between
     * calls beyond that handle.
     */
    private static SharedPreferences prefs;

    /**
     * Reads the stored flag, which is false when it was never written. Logging calls this too, so
     * one logged check reads the preferences twice.
     */
    static boolean IsAlarmOn(Context ctx) {
        prefs = ctx.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        Log.d("main", "updateWidget SharedPreferences  IsAlarmOn=" + prefs.getBoolean("IsAlarmOn", false));
        return prefs.getBoolean("IsAlarmOn", false);
    }

    /**
     * The action of a tap on the icon. Update broadcasts from the system only redraw.
     */
    static final String ACTION_TOGGLE = "com.solroza.alarmwidget.action.TOGGLE";

    /**
     * A tap toggles the alarm once through updateWidget, then every placed widget is redrawn.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class route system widget broadcasts to onUpdate; ACTION_TOGGLE is not one
        // of them, so it falls through to the check below.
        super.onReceive(context, intent);
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Only the first id of the extra is toggled; updateWidgetView and updateWidget always
            // pack exactly one id, the widget that was tapped.
            updateWidget(context, appWidgetManager, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
            // updateWidget redraws only the tapped widget, so every widget of this provider is
            // then redrawn to show the new state.
            updateWidgetViews(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidget.class)));
        }
    }

    /**
     * Update broadcasts come from the system (a widget placed, a reboot), so they redraw the
     * widgets from the stored flag without changing it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgetViews(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Redraws each id in turn; an empty array does nothing.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i : appWidgetIds)
            updateWidgetView(context, appWidgetManager, i);
    }

    public static void updateWidgetView(Context ctx, AppWidgetManager appWidgetManager, int widgetID) {
        Intent updateIntent = new Intent(ctx, MyWidget.class);
        updateIntent.setAction(ACTION_TOGGLE);

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[] { widgetID });

        // The request code is the widget id because PendingIntents that differ only in extras are
        // treated as the same one; distinct codes keep each widget's click bound to its own id.
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx,widgetID, updateIntent, 0);
        RemoteViews widgetView = new RemoteViews(ctx.getPackageName(),R.layout.widget);

        widgetView.setOnClickPendingIntent(R.id.iv_image, pIntent);
        Log.d("main", "updateWidgetView IsAlarmOn=" + IsAlarmOn(ctx));
        // On shows gprs_vikl_72 and off shows gprs_vkl_72; updateWidget sets the same two images
        // after it flips the flag.
        if (IsAlarmOn(ctx)){
            widgetView.setImageViewResource(R.id.iv_image, R.drawable.gprs_vikl_72);
        }else{
            widgetView.setImageViewResource(R.id.iv_image, R.drawable.gprs_vkl_72);
        }
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    /**
     * Applies a new alarm state and stores it as "IsAlarmOn"; commit writes the value before
     * returning, ahead of the redraw in onReceive.
     */
    static void change(Context ctx, boolean newState) {
        Log.d("main", "updateWidget change  newState=" + newState);
        if (newState) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            // Registered on the application context, because the context handed to a receiver's
            // onReceive may not register receivers.
            ctx.getApplicationContext().registerReceiver(MainMobile.mReceiver, filter);
            Log.d("main", "updateWidget registerReceiver");
            prefs = ctx.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsAlarmOn", newState);
            editor.commit();
        }
        else {
            if (MainMobile.mReceiver!=null){
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example after the process restarted while the flag stayed true;
                // that case is only logged.
                try {
                    ctx.getApplicationContext().unregisterReceiver(MainMobile.mReceiver);
                    Log.d("main", "updateWidget unregisterReceiver");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            MainMobile.stopThread();
            // Cleared so that, once the alarm is turned on again, the next unlock can start a new
            // siren thread.
            Receiver.mIsAlarmRuns = false;
            prefs = ctx.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsAlarmOn", newState);
            editor.commit();
        }
    }

    /**
     * Flips the flag for the tapped widget: a stored off goes to change(true) and shows
     * gprs_vikl_72, and a stored on goes to change(false) and shows gprs_vkl_72. It rebuilds the
     * same click intent as updateWidgetView, so the redrawn view stays tappable.
     */
    static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int widgetID) {
        Intent updateIntent = new Intent(ctx, MyWidget.class);
        updateIntent.setAction(ACTION_TOGGLE);

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[] { widgetID });

        PendingIntent pIntent = PendingIntent.getBroadcast(ctx,widgetID, updateIntent, 0);

        RemoteViews widgetView = new RemoteViews(ctx.getPackageName(),R.layout.widget);

        widgetView.setOnClickPendingIntent(R.id.iv_image, pIntent);
        Log.d("main", "updateWidgetView IsAlarmOn=" + IsAlarmOn(ctx));
        if (!IsAlarmOn(ctx)){
            change(ctx, true);
            widgetView.setImageViewResource(R.id.iv_image, R.drawable.gprs_vikl_72);
        }else{
            change(ctx, false);
            widgetView.setImageViewResource(R.id.iv_image, R.drawable.gprs_vkl_72);
        }
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }


}
