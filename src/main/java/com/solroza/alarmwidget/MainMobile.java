/*
 * Main phone screen that arms and disarms the alarm and edits its settings: sound, image, message
 * text and delay, all kept in the PREFS shared preferences. onStart loads the stored values into
 * the views and may show a rate or share dialog depending on a launch counter. onStop writes
 * everything back, adds one to the counter and refreshes the widgets. Arming registers the static
 * mReceiver for ACTION_USER_PRESENT on the application context and tells the watch through
 * ListenerService. Disarming unregisters it and stops the siren thread held in Receiver. Messages
 * coming back from the watch arrive as a local broadcast that updates the alarm flag and the power
 * button.
 */
package com.solroza.alarmwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class MainMobile extends FragmentActivity {

	
	
	/**
	 * Keys in the PREFS preferences file. ListenerService reads and writes IS_ALARM_ON in the same
	 * file, which is how the activity and the service share the armed state.
	 */
	public static final String IS_ALARM_ON = "IsAlarmOn";
	public static final String PREFS = "PREFS";
	public static final String TEXT_MESSAGE = "text_message";
	public static final String TIME_INTERVAL = "time_interval";
	public static final String AUDIO_URI = "audio_uri";
	public static final String IMAGE_URI ="image_uri";
	

	/**
	 * Current sound and image choices. Null means nothing is selected, and onStop saves that as
	 * the matching not-selected string.
	 */
	Uri mAudio ;
	Uri mImage;
	ImageView Main_iv;
	TextView tv_Audio_Name,tv_Image_Name;
	Button powerButton;
	EditText et_message_text,et_delay;
	
	/**
	 * Request codes that let onActivityResult tell the image chooser result apart from the
	 * ringtone picker result.
	 */
	private static final int TAKE_PICTURE =1;
	private AdView adView;
	private InterstitialAd interstitialAd;
	
	private static final String PROPERTY_ID = "UA-00000000-0";
	private SharedPreferences prefs;


	private static final int REQ_MUSIC = 111;
	/**
	 * Launch counter. onStart reads it, defaulting to 1, and each onStop stores it plus one.
	 */
	private int mNumberRunning;
	static final String KEY_NUMBERRUNNING="NumberRunning";
	static final String ASK_RATE = "AskRate";
	static final String ASK_SHARE = "AskShare";
	/**
	 * Static and non-private, so other classes in the package can change them between onStart and
	 * onStop; onStop saves them.
	 */
	protected static boolean mAskRate;
	protected static boolean mAskShare;
	

	public enum TrackerName {
	    APP_TRACKER 
	}


	// HashMap - пара ключ-значение, где значение связано с ключом для быстрого поиска значения по ключу.
	// В нашем случае коллекция содержит возможные трекеры.
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private Tracker tracker; 

	/**
	 * Creates the tracker for an id on its first request and caches it in mTrackers, so later
	 * calls return the same object. For an id other than APP_TRACKER nothing is created, and the
	 * lookup returns null. synchronized keeps concurrent first calls from creating two trackers.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {
	    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      if (trackerId == TrackerName.APP_TRACKER) {
	        Tracker t = analytics.newTracker(PROPERTY_ID);
	        
	        mTrackers.put(trackerId, t);
	      } 
	    }
	    return mTrackers.get(trackerId);
	  }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		tv_Audio_Name=findViewById(R.id.tv_Audio_name);
		tv_Image_Name=findViewById(R.id.tv_Image_Name);
		
		Main_iv=findViewById(R.id.iv_image);
		
		powerButton=findViewById(R.id.power_button);
	
		et_message_text=findViewById(R.id.et_message_text);
		et_delay=findViewById(R.id.et_delay);
		
		// Receives the ACTION_SEND broadcasts that ListenerService sends when a watch message
		// arrives. The receiver stays registered until onDestroy, so it also runs while the
		// activity is stopped.
		IntentFilter statusIntentFilter = new IntentFilter(
                Intent.ACTION_SEND);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver,
                statusIntentFilter);

		 // Analytics and both ads are set up only when Google Play services report SUCCESS.
		 // Otherwise interstitialAd and adView stay null, which onBackPressed and onDestroy check
		 // for.
		 int response = GooglePlayServicesUtil.
			        isGooglePlayServicesAvailable(this);
			        if (response == ConnectionResult.SUCCESS) {
			        GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);

			GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			        // Получаем трекер уровня приложения (APP_TRACKER):
			        tracker = getTracker(TrackerName.APP_TRACKER);
			        tracker.setScreenName("MainActivity");
			        tracker.send(new HitBuilders.AppViewBuilder().build());
			// Полноэкранная реклама
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.pubID_page));
			AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();

			// Loads in the background; onBackPressed shows the ad only after isLoaded reports
			// true.
			interstitialAd.loadAd(adRequest);
			
			  
			        adView = new AdView(this);
			        // задать размер рекламы
			        adView.setAdSize(AdSize.BANNER);
			        // указываем Id нашего рекламного блока, который нам выдала система.
			        adView.setAdUnitId(getResources().getString(R.string.pubID));

			        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
			                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// The banner is appended to the LL layout at full width, aligned to the bottom.
				lay.gravity = Gravity.BOTTOM;
		
				// найти LinearLayout в виджете или активности
				LinearLayout layout = findViewById(R.id.LL);
				// добавить баннер в него
				layout.addView(adView, lay);

			// запускаем запрос. Теперь наш адView пошлет запрос
			        // с целью наполнения рекламными объявлениями.
			        AdRequest adReq = new AdRequest.Builder()
			                .build();
			        adView.loadAd(adReq);
			        
			       }
	}
	
	/**
	 * Handles the local broadcasts from ListenerService. Only "On" and "Off" change the flag and
	 * redraw the button; "SirenOn" and "SirenOff" have no effect here. The flag is not saved in
	 * this class; onStop writes it.
	 */
	public class MessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	
	String message = intent.getStringExtra("message");
	if(message.equals("On")){
		
		mIsAlarmOn=true;
		setButton();
	
	}
	
	
	if(message.equals("Off")){
		

		mIsAlarmOn=false;
		setButton();
	
	}
	
	}
	}

	MessageReceiver messageReceiver = new MessageReceiver(); 
	
	public void ViewAboutActivity(){
	        Intent intent = new Intent(this, AboutActivity.class);
	        startActivity(intent);
	    }
	    
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {

	        switch (item.getItemId()) {

	            case R.id.action_about:
	                ViewAboutActivity();
	                return true;

	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }


	
	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.main, menu);
	        return true;
	    }
	
	
	
	/**
	 * Shows the interstitial if it has loaded, then goes on with normal back handling in the same
	 * call.
	 */
	public void onBackPressed(){
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
		super.onBackPressed();
	}

	/**
	 * The ringtone picker returns its choice to onActivityResult under REQ_MUSIC.
	 */
	public void onSelectAudioButtonClick(View v) {


		Intent tmpIntent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		
		startActivityForResult(tmpIntent, REQ_MUSIC);

	}
	
	 //для получения пути к каталогу данных программы
    public static String getDataDir(Context context) throws Exception {
        // getPackageInfo throws NameNotFoundException if the package is not found, and the throws
        // Exception clause passes that on to the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        
    }
	
   /**
    * With mImage cleared, onStop stores the not-selected string, so the next onStart shows no
    * image.
    */
   public void onNullImageButtonClick(View v) {
		
		tv_Image_Name.setText(getResources().getString(R.string.image_text)+getResources().getString(R.string.image_not_selected));
		mImage=null;
		Main_iv.setImageDrawable(null);
	   
	}
   
   public void onDefaultImageButtonClick(View v) {
		
		// Points at a drawable bundled in this package. Main_iv loads it by URI, and onStop saves
		// this URI string like any picked image.
		mImage=Uri.parse("android.resource://com.solroza.alarmwidget/drawable/indicator_input_error");
		tv_Image_Name.setText(R.string.image_text);
		Main_iv.setImageURI(mImage);
		   
	}

   public void onSelectImageButtonClick(View v) throws IOException {
	   
	   openImageIntent();
		
	} 

   /**
    * Static, so ListenerService can stop the siren as well. Receiver.mp is stopped only while
    * isPlaying returns true, then Receiver.mThread is interrupted and set to null. When mThread is
    * already null nothing is done, not even to mp.
    */
   public static void stopThread(){
	
	if (Receiver.mThread != null) {
		if (Receiver.mp!=null&&Receiver.mp.isPlaying()){
			Receiver.mp.stop();
		}
		Receiver.mThread.interrupt(); // остановка мелодии	
		Receiver.mThread=null;
	}	
}
   
   public void onDefaultAudioButtonClick(View v) throws IOException {


		
		
		 // Передаём путь из ассетов в метод
		mAudio = Uri.parse("file:///android_asset/sirena.mp3");
		// The label shows the name that Tools.getFileNameByUri returns for the asset URI; onStop
		// saves the URI itself.
		tv_Audio_Name.setText(getResources().getString(R.string.sound_name_text)+Tools.getFileNameByUri(this, mAudio));
		
	
	} 

	public void onSilentAudioButtonClick(View v) {


		// Clearing mAudio makes onStop store the not-selected string, so the next onStart shows no
		// sound.
		tv_Audio_Name.setText(getResources().getString(R.string.sound_name_text)+getResources().getString(R.string.audio_not_selected));
		mAudio=null;
			
	}
	/**
	 * Builds a chooser whose main entry is an ACTION_GET_CONTENT image picker, with one explicit
	 * ACTION_IMAGE_CAPTURE intent per camera activity added as extra entries. Each camera intent
	 * asks for its output to be written to MyFileContentProvider.CONTENT_URI. That is why
	 * onActivityResult reads camera results from this URI instead of from the returned intent.
	 */
	private void openImageIntent() throws IOException {
	  Log.d("main", "openImageIntent mImage= "+mImage);

	    // Intent для каждого приложения камеры
	    final List<Intent> cameraIntents = new ArrayList<>();
	    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    final PackageManager packageManager = getPackageManager();
	    // With no camera activity installed, the list is empty and the chooser offers only the
	    // gallery picker.
	    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	    for(ResolveInfo res : listCam) {
	        final String packageName = res.activityInfo.packageName;
	        final Intent intent = new Intent(captureIntent);
	        // setComponent makes each intent target exactly one activity, so the chooser lists
	        // every camera app as its own entry.
	        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	        intent.setPackage(packageName);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, MyFileContentProvider.CONTENT_URI);
	        cameraIntents.add(intent);
	    }

	    // Определение Intent для открытия изображений
	    final Intent galleryIntent = new Intent();
	    galleryIntent.setType("image/*");
	    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	    // Объединение намерений
	    final Intent chooserIntent = Intent.createChooser(
	      galleryIntent, getString(R.string.Select_Source));
	    chooserIntent.putExtra(
	       Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

	    startActivityForResult(chooserIntent, TAKE_PICTURE);
	}
	
	
	
	/**
	 * Sets a red background and the OFF label while armed, and a green background and the ON label
	 * otherwise. Before Jelly Bean it calls setBackgroundDrawable, because setBackground exists
	 * only from API 16.
	 */
	public void setButton() {

			Log.d("main", "setButton b="+mIsAlarmOn);	

			if (mIsAlarmOn){
				powerButton.setText(R.string.OFF);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
					{
					powerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_buttonshape));
					}
					else
					{
					powerButton.setBackground(getResources().getDrawable(R.drawable.red_buttonshape));
					}
			    }
			else
			{
				powerButton.setText(R.string.ON);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
				{
				powerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_buttonshape));
				}
				else
				{
				powerButton.setBackground(getResources().getDrawable(R.drawable.green_buttonshape));
				}
			}
		}
		
	
	/**
	 * Armed state: loaded from IS_ALARM_ON in onStart, changed by the power button and by
	 * MessageReceiver, and saved in onStop.
	 */
	private boolean mIsAlarmOn=false; 
	
	/**
	 * Toggles the alarm. When arming it registers the receiver, sets the flag, redraws the button,
	 * then tells the watch. When disarming it unregisters the receiver, ignoring
	 * IllegalArgumentException if it was not registered, then stops the siren, clears both flags
	 * and sends "Off".
	 */
	public void onPowerButtonClick(View v) { 
		
			if (!mIsAlarmOn){
				IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
				// Uses the application context, so the registration is not tied to this activity;
				// ListenerService registers the same static receiver the same way.
				getApplicationContext().registerReceiver(mReceiver,filter);
				Log.d("main", "onPowerButtonClick registerReceiver");	
				mIsAlarmOn=true;
				setButton();
				sendMessage(this, "On");
				}
			else{
				if (mReceiver != null) 	{
									try {
										this.getApplicationContext().unregisterReceiver(mReceiver);
										Log.d("main","onPowerButtonClick unregisterReceiver");  
									}
									catch (IllegalArgumentException e) 	{
										e.printStackTrace();
									}
								}
	        
				stopThread();
				mIsAlarmOn=false;
				
				setButton();
				Receiver.mIsAlarmRuns=false;
				sendMessage(this, "Off");
				
			}
}
	
	/**
	 * Static, so any component can call it with its own context. The actual send happens in
	 * ListenerService on a background thread.
	 */
	public static void sendMessage(Context context, String param) {
	    Intent intent = new Intent(context, ListenerService.class);
	    intent.setAction(ListenerService.ACTION_SM);
	    intent.putExtra(ListenerService.ACTION_SM_PARAM, param);
	    context.startService(intent);
	}
			


	@Override
	protected void onStart() {
		
		super.onStart();
		
		prefs = getSharedPreferences(PREFS,MODE_PRIVATE);
		
		// Defaults to 1 on the first launch. The rate dialog appears at counts 5, 15 and 25 while
		// mAskRate is true, and the share dialog at 10, 20 and 30 while mAskShare is true. For
		// example, the fifth onStart after install reads 5, because each of the four earlier
		// onStop calls added one.
		mNumberRunning=prefs.getInt(KEY_NUMBERRUNNING,1);
		mAskShare=prefs.getBoolean(ASK_SHARE, true);
		mAskRate=prefs.getBoolean(ASK_RATE, true);
		
		
		Log.d("main", "onStart() mNumberRunning="+mNumberRunning);
		// && binds tighter than ||, so each count is tested together with mAskRate.
		if((mNumberRunning==5)&&mAskRate||(mNumberRunning==15)&&mAskRate||(mNumberRunning==25)&&mAskRate){
		       
		       AskDialog df = new AskDialog();
		       df.mRateDialog=true;
		       
		       FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
		       ft.add(df, "SampleDialog");
		       // commitAllowingStateLoss lets the dialog be added even after the activity state
		       // has been saved; the cost is that the dialog may be lost.
		       ft.commitAllowingStateLoss();
		       
		       
		       
			}
		if((mNumberRunning==10)&&mAskShare||(mNumberRunning==20)&&mAskShare||(mNumberRunning==30)&&mAskShare){
			
			AskDialog df = new AskDialog();
			df.mSharedDialog=true;
			FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
			ft.add(df, "SampleDialog");
			ft.commitAllowingStateLoss();
			
		
			
			
			
			}
		// Read before setButton, so the button shows the stored state, which ListenerService may
		// have changed while the activity was stopped.
		mIsAlarmOn =prefs.getBoolean(IS_ALARM_ON,false);
		Log.d("main", "onStart() mIsAlarmOn="+mIsAlarmOn);
		
		
		setButton();
		
		// If nothing is stored, the delay defaults to 5 and the text to the default_message
		// string.
		int interval= prefs.getInt(TIME_INTERVAL, 5);
		et_delay.setText(String.valueOf(interval));
		
		String message=prefs.getString(TEXT_MESSAGE, getResources().getString(R.string.default_message));
		et_message_text.setText(message);
		
		// The not-selected resource string doubles as the stored marker for no sound; any other
		// stored value is parsed as a URI.
		String audio=prefs.getString(AUDIO_URI, getResources().getString(R.string.audio_not_selected));
		if(audio.equals(getResources().getString(R.string.audio_not_selected))){
			tv_Audio_Name.setText(getResources().getString(R.string.sound_name_text)+getResources().getString(R.string.audio_not_selected));
			}
			else
			{
			mAudio=Uri.parse(audio);
			tv_Audio_Name.setText(getResources().getString(R.string.sound_name_text)+Tools.getFileNameByUri(this, mAudio));	
			
			}
		
		// Same scheme as the sound: the not-selected string means no image, and anything else is
		// parsed as a URI and shown in Main_iv.
		String image=prefs.getString(IMAGE_URI, getResources().getString(R.string.image_not_selected));
		if(image.equals(getResources().getString(R.string.image_not_selected))){
			tv_Image_Name.setText(getResources().getString(R.string.image_text)+getResources().getString(R.string.image_not_selected));	
			}
			else
			{
			mImage=Uri.parse(image);
			Main_iv.setImageURI(mImage);	
			}
		
		
	}
	
	
	
    /**
     * Saves every setting, including the counter plus one, then refreshes the widgets. Main_iv's
     * bitmap is dropped first; onStart sets the image again from the stored URI.
     */
    protected void onStop() {
    		
    	super.onStop();
    	
    	Main_iv.setImageBitmap(null);
    	
    	prefs = getSharedPreferences(PREFS,MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(IS_ALARM_ON,mIsAlarmOn);
		editor.putInt(KEY_NUMBERRUNNING, mNumberRunning+1);
		editor.putBoolean(ASK_RATE, mAskRate);
		editor.putBoolean(ASK_SHARE, mAskShare);
		int interval;
		// A blank, non-numeric or out-of-range delay is stored as 5, the same default onStart
		// uses. For example, "abc" and "99999999999" both throw NumberFormatException and become
		// 5.
		try {
			interval = Integer.parseInt(et_delay.getText().toString());
		} catch (NumberFormatException e) {
			interval = 5;
		}
		editor.putInt(TIME_INTERVAL, interval);
		editor.putString(TEXT_MESSAGE, et_message_text.getText().toString());
		
		if(mAudio!=null){
			editor.putString(AUDIO_URI, mAudio.toString());
			}
			else
			{
				editor.putString(AUDIO_URI, getResources().getString(R.string.audio_not_selected));	
			}
		
		if(mImage!=null){
			editor.putString(IMAGE_URI, mImage.toString());
			}
			else
			{
				editor.putString(IMAGE_URI, getResources().getString(R.string.image_not_selected));	
			}
		
		// commit() writes synchronously, so the write is finished before the widgets are refreshed
		// below.
		editor.commit();
		
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, MyWidget.class));
        MyWidget.updateWidgetViews(this, appWidgetManager, ids);
    }
	
 @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
       super.onActivityResult(reqCode, resultCode, data);

        // Requires RESULT_OK; a cancelled picker leaves mAudio and its label unchanged.
        if (reqCode == REQ_MUSIC && resultCode == RESULT_OK) {

        	
        	// The ringtone picker puts its choice in the EXTRA_RINGTONE_PICKED_URI extra. When the
        	// result carries getData instead, that URI is used.
        	if(data.getData()==null){
        		
        	mAudio =(Uri) data.getExtras().get
        		    (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        	}
        	else
        	{
        	mAudio = data.getData();
        	}
        	
        Log.d("main", "onActivityResult mAudio="+ mAudio);
       
		    
   	    tv_Audio_Name.setText(getResources().getString(R.string.sound_name_text)+Tools.getFileNameByUri(this, mAudio));	

        }
        	
    	
    	// A result with null data, or with an ACTION_IMAGE_CAPTURE or "inline-data" action, counts
    	// as a camera shot. In that case the image is read from MyFileContentProvider.CONTENT_URI,
    	// where the capture intents asked for it to be written. A result with no action counts as
    	// a gallery pick, and its data URI is used.
    	if (reqCode == TAKE_PICTURE && resultCode == RESULT_OK) {
    	    final boolean isCamera;
    	    if(data == null) {
    	        isCamera = true;
    	    }
    	    else {
    	        final String action = data.getAction();
    	        if(action == null) {
    	            isCamera = false;
    	        } else {
    	            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE)|| action.equals("inline-data");
    	        }
    	    }

    	    Uri selectedImageUri;
    	    if(isCamera) {
    	    	selectedImageUri = MyFileContentProvider.CONTENT_URI;
    	    } else {
    	        selectedImageUri = data == null ? null : data.getData();
    	    }

    	    final ContentResolver cr = this.getContentResolver();
    	    Bitmap bitmap;

    	    // Any exception while decoding shows a toast and leaves mImage and the stored URI
    	    // unchanged.
    	    try {
    	        bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImageUri);
    	        tv_Image_Name.setText(R.string.image_text);
    	        Main_iv.setImageBitmap(bitmap);
    	        
    	        mImage = selectedImageUri;
    	        
    	        // Stored at once, while the other choices wait for onStop.
    	        prefs = getSharedPreferences(PREFS,MODE_PRIVATE);
    	        SharedPreferences.Editor editor = prefs.edit();
    			editor.putString(IMAGE_URI, mImage.toString());
    			editor.commit();
    	        
    	    }
    	    catch (Exception e) {
    	        Toast.makeText(this, "Failed to load bitmap", Toast.LENGTH_SHORT).show();
    	        Log.e("Camera", e.toString());
    	    }
    	}

      
    }


	/**
	 * Undoes the local broadcast registration made in onCreate; after this, watch messages no
	 * longer update the button.
	 */
	public void onDestroy() {

		if (adView != null) {
		adView.destroy();
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		
		super.onDestroy();
		
	}
	
	/**
	 * A single receiver instance for the whole process, shared with ListenerService. Because of
	 * this, an unregister in either class matches a register made in either class.
	 */
	public static final Receiver mReceiver = new Receiver();
	

	
}
