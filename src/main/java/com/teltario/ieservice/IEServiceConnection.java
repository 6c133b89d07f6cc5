package com.teltario.ieservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * This class encapsulates the connection with the remote IE service.
 */
public class IEServiceConnection implements ServiceConnection {
	
	public interface Callback {
		public void onIEHtmlHighlightFinished(String highlightedHtml);
		public void onIEAttachmentDetectFinished(boolean hasAttachment);
		public void onIEError();
	}
	
	public Callback mCallback;
	
	private static final String LOG_TAG = IEServiceConnection.class.getCanonicalName();
	private final Context mContext;
	/**
	 * 0 selects attachment detection and 1 selects highlighting. Any other value makes doFeature
	 * do nothing.
	 */
	int mFeature;
	String mHtml;
	HtmlTags mHtmlTags;
	private IEEmailService service;
 
    public IEServiceConnection(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }
 
    public void onServiceConnected(ComponentName name, IBinder boundService) {
		Log.d(LOG_TAG,"The IE service without open source is now connected!");
        service = IEEmailService.Stub.asInterface((IBinder) boundService);
        Log.d(LOG_TAG,"Querying the message...");
        // This runs the request stored by safelyQueryMessage, which was waiting for the binding to
        // arrive.
        doFeature();
    }
    
    private void doFeature(){
       	switch(mFeature){
    	case 0: // attachment detection
    		try{
    			// This call is synchronous on the calling thread, which is the main thread when
    			// reached from onServiceConnected.
    			mCallback.onIEAttachmentDetectFinished(service.isHasAttachment(mHtml));
    		}catch(RemoteException e){
    			mCallback.onIEError();
    		}
    		break;
    	case 1: // html highlighting
    		// Highlighting runs off the main thread. The result is delivered on the main thread
    		// through onPostExecute.
    		highlightHtmlTask task = new highlightHtmlTask();
    		task.execute(new String[] { mHtml });
    		break;
    	}    	
    }
    
    private class highlightHtmlTask extends AsyncTask<String, Void, String>{
		private final HtmlTags mTags = mHtmlTags;
		private boolean mFailed;
		@Override
		protected String doInBackground(String... html) {
			// All heavy work here!
			String highlightedHtml = null;
			try {

				highlightedHtml = service.getHighlightedHtml(html[0], mTags);
			} catch (RemoteException e) {
				// On failure the task is marked failed and onIEError is called from
				// onPostExecute.
				mFailed = true;
				Log.e(LOG_TAG,"An error occured during the call.");
			}
			return highlightedHtml;
		}

		@Override
		protected void onPostExecute(String highlightedHtml){
			if (mFailed) {
				mCallback.onIEError();
				return;
			}
			mCallback.onIEHtmlHighlightFinished(highlightedHtml);
		}
    }
    
    public void onServiceDisconnected(ComponentName name) {
        Log.d(LOG_TAG,"The connection to the IE service without open source got disconnected unexpectedly!");
        // The next safelyQueryMessage call will see null and bind again.
        service = null;
    }
    
    public void safelyConnectTheService(String html,int feature){
    	// Binding only starts while no service is held. Once connected, queries go directly to
    	// doFeature.
    	if(service == null) {
        	switch(feature){
        	case 0: // attachment detection
        		Intent bindIntent1 = new Intent("com.teltario.intent.action.detectattachment");
                bindIntent1.putExtra("textEmail",mHtml);
                bindIntent1.setClassName("com.teltario.ieservice", "com.teltario.ieservice.IEService");
                mContext.bindService(bindIntent1, this, Context.BIND_AUTO_CREATE);  
                Log.d(LOG_TAG,"The IE service to process attachment_detection will  be connected soon (asynchronus call)!");
        		break;
        	case 1: // html highlighting
        		Intent bindIntent2 = new Intent("com.teltario.intent.action.higlighthtmlemail");
                bindIntent2.putExtra("textEmail",mHtml);
                bindIntent2.setClassName("com.teltario.ieservice", "com.teltario.ieservice.IEService");
                mContext.bindService(bindIntent2, this, Context.BIND_AUTO_CREATE);  
                Log.d(LOG_TAG,"The IE service to process hightlighting email will  be connected soon (asynchronus call)!");
        		break;
        	}
        }
    }
 
    public void safelyQueryMessage(final String html,int feature,HtmlTags htmlTags) {        
        Log.d(LOG_TAG,"Trying to query the email information from the IE service without open source.");       
        // These fields are stored before connecting because the request is replayed asynchronously
        // once connected. A second call before the connection arrives replaces the pending
        // request.
        mHtml = html;
        mHtmlTags = htmlTags;
        mFeature = feature;
        if(service==null){
        	Log.d(LOG_TAG,"The IE service without open source was not connected -> connecting.");
        	safelyConnectTheService(html,feature);
        }else{
        	doFeature();
        }
    }
}
