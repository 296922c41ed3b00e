/*
 * Passes short text messages between the phone and connected Wearable nodes over one message path.
 * onCreate builds and starts connecting a GoogleApiClient that the service keeps until onDestroy.
 * onStartCommand takes an ACTION_SM intent and sends its string extra to every connected node on a
 * background thread, first waiting for the connection if it is not ready. onMessageReceived
 * handles incoming messages on the same path. It rebroadcasts the text locally for the activity,
 * applies On, Off, SirenOn and SirenOff to the receiver registration and siren state shared with
 * MainMobile and Receiver, saves the alarm flag to the PREFS preferences and redraws the widgets.
 */
package com.solroza.alarmwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class ListenerService extends WearableListenerService {

	/**
	 * Outgoing messages are sent on this path, and onMessageReceived handles only messages whose
	 * path equals it, so the sending and receiving code here share one path string.
	 */
	private static final String WEAR_MESSAGE_PATH = "alarmwidget_message_path";
	
	/**
	 * Created in onCreate, which Android runs before any onStartCommand, so the sender threads
	 * started there can rely on it existing.
	 */
	GoogleApiClient googleClient;
	/**
	 * Working copy of the alarm flag for a single incoming message: it is reloaded from
	 * preferences at the start of each message and written back at the end, so its value between
	 * messages is never relied on.
	 */
	private boolean mIsAlarmOn;
	private SharedPreferences prefs;
	
	 @Override
	    public void onCreate() {
	        super.onCreate();
	        // Only the Wearable API is added. connect() returns at once and connects in the
	        // background, so the client may still be connecting when the first start command
	        // arrives; onStartCommand checks isConnected for this reason.
	        googleClient = new GoogleApiClient.Builder(this).addApi (Wearable.API).build();
	        googleClient.connect();
	       
	    }

	    @Override
	    public void onDestroy() {
	        // A client that is still connecting is disconnected too, so no connection outlives the service.
	        if (googleClient != null) {
	        	googleClient.disconnect();            
	        }
	        super.onDestroy();
	    } 
	
	
	
	 @Override
	 	    public int onStartCommand(final Intent intent, int flags, int startId) {
	 	        // A null intent is skipped, along with any action other than ACTION_SM.
	 	        if (intent != null) {
	 	            final String action = intent.getAction();
	 	            if (ACTION_SM.equals(action)) {
	 	                // The text to send, such as "On" or "Off" from MainMobile.sendMessage.
	 	                // getBytes encodes it with the platform default charset, which matches the
	 	                // default-charset new String in onMessageReceived.
	 	                final String param = intent.getStringExtra(ACTION_SM_PARAM);
	 	               // Both branches do their sending on a new thread because await() blocks.
	 	               // This branch skips the connection wait when the client is already
	 	               // connected.
	 	               if(googleClient.isConnected()){ 	
	 	                new Thread(new Runnable() {
	 	                	@Override
							public void run() {
	 	                        // Blocks until the node list arrives. A message then goes to each
	 	                        // node in turn, each send awaited before the next, so two
	 	                        // connected nodes mean two sequential sendMessage calls.
	 	                        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
	 	                        for (Node node : nodes.getNodes()) {
	 	                        	
	 	                        	MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), WEAR_MESSAGE_PATH, param.getBytes()).await();
	 	                            // A failed send is only logged; the loop moves on to the next
	 	                            // node without retrying.
	 	                            if (result.getStatus().isSuccess()) {
	 	                                Log.d("main", "Message: {" + param + "} sent to: " + node.getDisplayName());
	 	                            }
	 	                            else {
	 	                                Log.d("main", "ERROR: failed to send Message");
	 	                            }
	 	                        }
	 	                    }
	 	                }).start();
	 	               }
	 	               // Runs when the client is not yet connected, for instance while the
	 	               // connect() begun in onCreate is still in progress.
	 	               if(!googleClient.isConnected()){ 
	 	                new Thread(new Runnable() {
	 	                	@Override
							public void run() {
	 	                		// Waits at most 30 seconds for the connection that onCreate
	 	                		// started. Without a connection the message cannot go out.
	 	                		if (!googleClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
	 	                			Log.d("main", "ERROR: failed to connect");
	 	                			return;
	 	                		}
	 	                        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
	 	                        for (Node node : nodes.getNodes()) {
	 	                        	
	 	                        	MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), WEAR_MESSAGE_PATH, param.getBytes()).await();
	 	                            if (result.getStatus().isSuccess()) {
	 	                                Log.d("main", "Message: {" + param + "} sent to: " + node.getDisplayName());
	 	                            }
	 	                            else {
	 	                                Log.d("main", "ERROR: failed to send Message");
	 	                            }
	 	                        }
	 	                    }
	 	                }).start();	
	 	               }
	 	            }
	 	        }
	 	        // The sender threads run on independently of whatever value the superclass returns
	 	        // here.
	 	        return super.onStartCommand(intent, flags, startId);
	 	        
	 	    }

	public static final String ACTION_SM = "com.solroza.alarmwidget.action.SM";
	   public static final String ACTION_SM_PARAM = "com.solroza.alarmwidget.action.SM.PARAM";
	   
		 @Override
		    public void onMessageReceived(MessageEvent messageEvent) {

		        // Messages on any other path are passed to the superclass unchanged.
		        if (messageEvent.getPath().equals(WEAR_MESSAGE_PATH)) {
		        	// Starts from the stored flag, so that the siren messages keep the state that
		        	// the screen, the widget or an earlier service instance set.
		        	mIsAlarmOn = getSharedPreferences(MainMobile.PREFS,MODE_PRIVATE).getBoolean(MainMobile.IS_ALARM_ON, false);
		           
		            // Decoded with the platform default charset, mirroring getBytes() on the
		            // sending side.
		            final String message = new String(messageEvent.getData());
		            
		        	// Relayed in-process as an ACTION_SEND broadcast with a "message" extra.
		        	// MainMobile's MessageReceiver listens for it while the activity exists and
		        	// updates its power button.
		        	Intent messageIntent = new Intent();
		        	messageIntent.setAction(Intent.ACTION_SEND);
		        	messageIntent.putExtra("message", message);
		            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
		        	
		        	Log.d("main", "Message path received on watch is: " + messageEvent.getPath());
		            Log.d("main", "Message received on watch is: " + message);
		            // Arms the alarm the same way the activity's power button does. It registers
		            // the shared static MainMobile.mReceiver for ACTION_USER_PRESENT on the
		            // application context, so the registration does not depend on this service
		            // call.
		            if(message.equals("On")){
		            	IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		        		getApplicationContext().registerReceiver(MainMobile.mReceiver,filter);
		        		mIsAlarmOn=true;
		        		Log.d("main", "onPowerButtonClick registerReceiver");
		            }
		            
		            // Disarms the alarm as the activity does. Unregistering a receiver that is not
		            // registered throws IllegalArgumentException, which is caught here so that
		            // stopping the siren and clearing the flags still happen.
		            if(message.equals("Off")){
		            	if (MainMobile.mReceiver != null) 							{
						try {
							this.getApplicationContext().unregisterReceiver(MainMobile.mReceiver);
							Log.d("main","onPowerButtonClick unregisterReceiver");  
						}
						catch (IllegalArgumentException e) 							{
							e.printStackTrace();
						}
					}
		            	
		            	MainMobile.stopThread();
		            	mIsAlarmOn=false;
		        		Receiver.mIsAlarmRuns=false;
		        	
		            }
		            
		            // Starts the siren without touching mIsAlarmOn, so the stored armed state
		            // stays as it was.
		            if(message.equals("SirenOn")){
		        		
		        		Receiver.runSiren(this);
		        	
		        	}
		        	// Stops the siren thread and clears Receiver.mIsAlarmRuns. Unlike Off, it
		        	// leaves the receiver registered and the alarm armed.
		        	if(message.equals("SirenOff")){
		        		MainMobile.stopThread();
		        		Receiver.mIsAlarmRuns=false;
		        	}
		            
		        	// mIsAlarmOn is written after every message on this path; the siren ones leave it
		        	// as it was stored.
		        	prefs = getSharedPreferences(MainMobile.PREFS,MODE_PRIVATE);
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putBoolean(MainMobile.IS_ALARM_ON,mIsAlarmOn);
		            // commit() writes synchronously, so the write is finished before the widgets
		            // are refreshed below.
		            editor.commit();
		            
		            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		            // Collects the ids of all placed MyWidget instances; the array is empty when
		            // none are placed.
		            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, MyWidget.class));
		            MyWidget.updateWidgetViews(this, appWidgetManager, ids);
		            
		        }
		        else {
		            super.onMessageReceived(messageEvent);
		        }

		    }

		    
}
