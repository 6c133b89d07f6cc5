/*
 * Keeps one shared WearManager that builds a Google Play services client for the Wearable API and
 * gathers mail items from the Data Layer into an in-memory list. getInstance creates the static
 * instance, or replaces it when asked to rebuild, and the constructor registers this object as the
 * client's connection and failure callbacks. onDataChanged walks each changed data item. Items at
 * the mail path become messages that are appended to the list, while a start-sync command empties
 * the list first, so a new sync does not keep earlier mails. Other code reads the list size
 * through getMessagesCount and adds to it through addElement.
 */
package com.teltario.email;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Iterator;

public class WearManager
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener{
	
    	WearActivity mWearActivity;
	
	GoogleApiClient mGoogleApiClient;
	/**
	 * Static holder shared by both getInstance overloads; it is null until the first call and
	 * again after releaseInstance.
	 */
	private static WearManager mWeaerManagerInstance = null;
	
	
	/**
	 * Messages collected from data events and from addElement, kept in arrival order and emptied
	 * by a start-sync command.
	 */
	private ArrayList<WearController.WearMessage> mMessages = new ArrayList<WearController.WearMessage>();
	
	
	public static WearManager getInstance(Activity activity){
		return getInstance(activity, false);
	}
	
	/**
	 * With reBuild true, the old instance is released first, so the null check below builds a
	 * fresh instance with a new client for the given activity.
	 */
	public static WearManager getInstance(Activity activity, boolean reBuild){
		if(reBuild && mWeaerManagerInstance != null){
			mWeaerManagerInstance.releaseInstance();
		}
		if(mWeaerManagerInstance == null){
			mWeaerManagerInstance = new WearManager(activity);
		}
		return mWeaerManagerInstance;
	}
	
	public void releaseInstance(){
		Log.d("123", "releaseInstance()");
		mWeaerManagerInstance = null;
		mGoogleApiClient = null;
	}
	
	public WearManager(Activity activity) {
	    	
	    	
		// The activity must be a WearActivity, or this cast throws ClassCastException.
		mWearActivity = (WearActivity)activity;
		
		 
		mGoogleApiClient = new GoogleApiClient.Builder(mWearActivity)
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	  
	}
	
	
   
    // Messages
    @Override
    public void onMessageReceived(MessageEvent event) {
    }


    @Override
    public void onPeerConnected(Node peer) {
    	
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    	
    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        
    }

    // GoogleApiClient.OnConnectionFailedListener
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
    	    Log.w("123", "onConnectionFailed_API_UNAVAILABLE");
    	} else if (result.getErrorCode() == ConnectionResult.SERVICE_MISSING ||
    	        result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
    	        result.getErrorCode() == ConnectionResult.SERVICE_DISABLED) {
    	    Log.w("123", "onConnectionFailed_SERVICE NEED TO UPDATE");
    	} else {
    	    Log.w("123", "connectionResult.getErrorCode()");
    	}

    }   

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		
		FreezableUtils.freezeIterable(dataEvents);

		Iterator<DataEvent> iter = dataEvents.iterator();

		while (iter.hasNext()) {

			DataEvent event = iter.next();

			if (event.getType() == DataEvent.TYPE_CHANGED) {

				DataItem item = event.getDataItem();
				// compareTo returning 0 means an exact path match: "/mails/command" carries sync
				// commands and "/mails" carries one mail per item.
				if ((item.getUri().getPath().compareTo("/mails/command")) == 0) {

					DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
					String action = dataMap.getString("mail_command_string_key");
					
					
					if(action.compareTo("mail_command_start_sync") == 0){
						
						// A new sync starts from an empty list, so mails from an earlier sync do
						// not stay next to the new ones.
						clearMessageList();
						
					}else if(action.compareTo("mail_command_instant_update") == 0){
						
					}
				}else if ((item.getUri().getPath().compareTo("/mails")) == 0) {
					DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
					
					// Each mail item becomes one message built from its DataMap. There is no
					// duplicate check, so a repeated event adds a repeated entry.
					WearController.WearMessage wearMail = new WearController.WearMessage(dataMap);					
					mMessages.add(wearMail);				
				}

			} else if (event.getType() == DataEvent.TYPE_DELETED) {
				// DataItem deleted
			}
		}
		
	}
	
	public void clearMessageList(){
		
		mMessages.clear();
		
	}
	
	public int getMessagesCount(){
		
		return mMessages.size();
		
	}
	
	public void addElement(WearController.WearMessage msg){
		
		mMessages.add(msg);
		
	}


}
