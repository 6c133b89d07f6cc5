/*
 * Shows and edits an account's peak-hours sync schedule: which weekdays count as peak, the sync
 * interval inside and outside peak time, and the peak start and end times. onCreate loads the
 * preference layout and the Account from the fragment arguments. onActivityCreated builds the
 * weekday lists, then loadPreferences fills every preference from the account and installs
 * listeners. The listeners keep each edit in fields (the peakDays bit mask, the minute counts, the
 * list values) and set the static settingsChanged flag, rather than letting the preferences store
 * the values themselves. onPause writes those fields back to the account and database when the
 * flag is set, and the instance-state methods carry an open frequency dialog across recreation.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.email.Email;
import com.android.email.activity.UiUtilities;
import com.android.email.service.MailService;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility;
import com.teltario.commonui.datetimepicker.time.RadialPickerLayout;
import com.teltario.commonui.datetimepicker.time.TimePickerDialog;

import java.text.DateFormatSymbols;
import java.util.HashSet;
import java.util.Set;

public class InboxCheckFrequencyFragment extends PreferenceFragment {

	/**
	 * Set in onAttach, which runs before onCreate, so onCreate can use it to refresh the account
	 * and saveSettings3 can use it to update the account.
	 */
	private Context mContext;
    
    private Account account;
    /**
     * Set by loadPreferences, so onActivityCreated builds the weekday lists and fills the
     * preferences only once per instance.
     */
    private boolean initialized;
    /**
     * Static dirty flag shared by every instance of this fragment. loadPreferences clears it, the
     * listeners set it, and onPause checks it to decide whether to save.
     */
    static boolean settingsChanged = false;
    
    private MultiSelectListPreference peakDaysPreference;
    CustomListPreference peakFrequencyPreference;
    CustomListPreference offPeakFrequencyPreference;
   
    /**
     * Static so the time-set listeners can update the summaries; these hold the preferences of the
     * instance that ran loadPreferences most recently.
     */
    static Preference peakStartPreference;
	static Preference peakEndPreference;
	
	
	/**
	 * Bit mask of peak weekdays, with Monday as 1 up to Sunday as 64, matching weekdayValues; for
	 * example 31 selects Monday through Friday.
	 */
	int peakDays;
	
	/**
	 * Peak start and end as minutes after midnight, so 9:30 is 570; static, so they are shared
	 * across instances.
	 */
	static int peakStartMinutes;
	static int peakEndMinutes;
	
	private CharSequence[] weekdayNames;
	private CharSequence[] shortWeekdayNames;
	/**
	 * String forms of the day bits, parallel by index to weekdayNames and shortWeekdayNames.
	 */
	private CharSequence[] weekdayValues;
	
	private final String peakStartShowingKey = "peak_time_start_time_is_showing";
	private final String peakEndShowingKey = "peak_time_end_time_is showing";
	private final String startTimeStateKey = "start_time_state";
	private final String endTimeStateKey = "end_time_state";
	
	
	/**
	 * Sets the shared dirty flag so that onPause saves; the three preference change listeners call
	 * this, while the time listeners set the flag directly.
	 */
	final void markChanged(String key, Object value){
		settingsChanged = true;
	}
    
    /**
     * Turns a day bit mask into the multi-select's checked values and a comma-separated summary of
     * short names. It needs weekdayValues, shortWeekdayNames and peakDaysPreference, which
     * onActivityCreated sets up first. For example, with English names, 21 (1+4+16) checks
     * {"1","4","16"} and shows "Mon, Wed, Fri".
     */
    final void updateDaysSummary(int peakDays){
    	Set<String> valueSet = new HashSet<String>();
    	StringBuilder daysStringBuilder = new StringBuilder();
    	int daysCheckedCount = 0;
    	
    	// The string values are parsed back to ints so that each one can be tested against the
    	// mask.
    	int[] weekdayValuesInt = new int[weekdayValues.length];
    	for (int i=0; i<weekdayValuesInt.length; i++)
    		weekdayValuesInt[i] = Integer.parseInt(weekdayValues[i].toString());
    	
    	for (int i=0; i<weekdayValuesInt.length; i++){
    		if ((weekdayValuesInt[i] & peakDays) != 0){
    			daysCheckedCount ++;
    			valueSet.add(String.valueOf(weekdayValuesInt[i]));
    			
    			// The first day is added bare and later days with a leading comma, so the list
    			// never starts with a separator.
    			if (daysCheckedCount == 1)
    				daysStringBuilder.append(shortWeekdayNames[i]);
    			else
    				daysStringBuilder.append( ", " + shortWeekdayNames[i]);
    			
    		}
    	}
    	
    	// Setting the values here is what checks the boxes, because the days change listener
    	// returns false and the preference does not store the selection itself.
    	peakDaysPreference.setValues(valueSet);
    	// With at least one peak day, the summary lists the days and peak frequency stays
    	// editable; with an empty mask, peak frequency is disabled.
    	if (daysStringBuilder.length() != 0){
    		peakDaysPreference.setSummary(daysStringBuilder);
    		peakFrequencyPreference.setEnabled(true);
    	}
    	else{
    		peakDaysPreference.setSummary(2131165461); // Week Days Summary
    		peakFrequencyPreference.setEnabled(false);
    	}
    	
    }
    
    /**
     * Fills every preference from the account and attaches the listeners. onActivityCreated calls
     * it after building the weekday arrays, because updateDaysSummary reads them.
     */
    private void loadPreferences() {
    	// After loading, turn off dirty
    	initialized = true;
    	// A freshly loaded screen counts as clean, so nothing is saved on pause unless the user
    	// edits something after this point.
    	settingsChanged = false;
    	
    	boolean push = account.isPushAccount(mContext) ? true : false;
        boolean ews = account.isEwsAccount(mContext);

    	peakFrequencyPreference = (CustomListPreference)findPreference("peak_time_frequency");
    	// EWS accounts get their own pair of entry arrays; other accounts get one pair when they
    	// support push and another pair otherwise. The off-peak list below makes the same choice,
    	// so both lists offer the same options.
    	if (ews){
    		peakFrequencyPreference.setEntries(2131558405);
        	peakFrequencyPreference.setEntryValues(2131558406);
    	} else {
    	peakFrequencyPreference.setEntries(push ? 2131558403 : 2131558401);
    	peakFrequencyPreference.setEntryValues(push ? 2131558404 : 2131558402);
    	}
    	offPeakFrequencyPreference = (CustomListPreference)findPreference("off_peak_time_frequency");
    	if (ews){
    		offPeakFrequencyPreference.setEntries(2131558405);
        	offPeakFrequencyPreference.setEntryValues(2131558406);
    	} else {
    	offPeakFrequencyPreference.setEntries(push ? 2131558403 : 2131558401);
    	offPeakFrequencyPreference.setEntryValues(push ? 2131558404 : 2131558402);
    	}
    	
    	// Peak days are stored as a bit mask
    	peakDays = account.getPeakDays();
    	
    	updateDaysSummary(peakDays);
    	
    	// Rebuilds the mask by adding the bit of each checked value; a string that is not one of
    	// 1, 2, 4 … 64 adds nothing. Checking Monday and Sunday gives 1 + 64 = 65. Returning false
    	// stops the preference from storing newValue, and updateDaysSummary sets the values
    	// instead.
    	peakDaysPreference.setOnPreferenceChangeListener(
    			new Preference.OnPreferenceChangeListener(){
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						@SuppressWarnings("unchecked")
						Set<String> newSet = (Set<String>) newValue;
						peakDays = 0;
						for (String s: newSet){
	    		    		
	    		    		if (s.equals(String.valueOf(1)))    		    			
	    		    			peakDays+=1;
	    		    		else if (s.equals(String.valueOf(2)))
	    		    			peakDays+=2;    
	    		    		else if (s.equals(String.valueOf(4)))
	    		    			peakDays+=4;    
	    		    		else if (s.equals(String.valueOf(8)))
	    		    			peakDays+=8;    
	    		    		else if (s.equals(String.valueOf(16)))
	    		    			peakDays+=16;    
	    		    		else if (s.equals(String.valueOf(32)))
	    		    			peakDays+=32;    
	    		    		else if (s.equals(String.valueOf(64)))
	    		    			peakDays+=64;
	    		    		
	    		    	}
						updateDaysSummary(peakDays);
						markChanged(preference.getKey(), newValue);
						
						return false;
					}
    				
    			}
    	);    	
    	
        // The stored interval is shown by matching its string form to an entry value, and getEntry
        // supplies the label used as the summary.
        peakFrequencyPreference.setValue(
        		String.valueOf(account.getPeakSyncInterval()));
        peakFrequencyPreference.setSummary(peakFrequencyPreference.getEntry());
        // The new value must be one of the entry values installed above, because findIndexOfValue
        // provides the index for the summary. The value is set by hand and false is returned, so
        // the change only raises the dirty flag and is saved on pause.
        peakFrequencyPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
        				String s = newValue.toString();
                        int index = peakFrequencyPreference.findIndexOfValue(s);
                        peakFrequencyPreference.setSummary(peakFrequencyPreference.getEntries()[index]);
        				peakFrequencyPreference.setValue(s);
        				markChanged("peak_time_frequency", newValue);
                        return false;
                    }
                }
        );   
        // The off-peak list shows and edits the account's ordinary sync interval.
        offPeakFrequencyPreference.setValue(
        		String.valueOf(account.getSyncInterval()));
        offPeakFrequencyPreference.setSummary(offPeakFrequencyPreference.getEntry());
        offPeakFrequencyPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
        				String s = newValue.toString();
        		        int index = offPeakFrequencyPreference.findIndexOfValue(s);
        		                // Set the summary as the selected item string then update it
        		                offPeakFrequencyPreference.setSummary(offPeakFrequencyPreference.getEntries()[index]);
        		                // Now update the storage (String) value of the preference
        		                offPeakFrequencyPreference.setValue(s);
        				markChanged("off_peak_time_frequency", newValue);
                        return false;
                    }
                }
        );     
        
        // Peak start/end time preferences
        peakStartPreference = findPreference("peak_time_start_time");
        // The stored minutes are split into hour and minute, so 1050 gives 17:30. Only the time is
        // formatted, so the Time's date fields do not appear in the summary.
        peakStartMinutes = account.getPeakStartMinute();
        Time startTime = new Time();
    	startTime.hour = peakStartMinutes/60;
    	startTime.minute = peakStartMinutes%60;
    	
    	// Format the time for the summary.
    	long startMillis = startTime.normalize(false /* use isDst */);
    	String startString = DateUtils.formatDateTime(getActivity(),
    			startMillis, DateUtils.FORMAT_SHOW_TIME);
    	peakStartPreference.setSummary(startString.toString());
    	peakStartPreference.setKey("peak_time_start_time");
    	// Opens the picker at the current start time under the tag that onResume uses to find the
    	// dialog again after recreation.
    	peakStartPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				TimePickerDialog.a(peakStartTimeListener,
			            peakStartMinutes/60, peakStartMinutes%60, false).show(
			            getFragmentManager(), "peak_time_start_time");						
				
				return true;
			}
    		
    	});      
     
        // Works like the start time, using the end minutes with their own tag and listener.
        peakEndPreference = findPreference("peak_time_end_time");
        peakEndMinutes = account.getPeakEndMinute(); 
        Time endTime = new Time();
        endTime.hour = peakEndMinutes/60;
        endTime.minute = peakEndMinutes%60;
    	
    	// Format the time for the summary.
    	long endMillis = endTime.normalize(false /* use isDst */);
    	String endString = DateUtils.formatDateTime(getActivity(),
    			endMillis, DateUtils.FORMAT_SHOW_TIME);
    	peakEndPreference.setSummary(endString);
    	peakEndPreference.setKey("peak_time_end_time");
        peakEndPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				TimePickerDialog.a(peakEndTimeListener,
			            peakEndMinutes/60, peakEndMinutes%60, false).show(
			            getFragmentManager(), "peak_time_end_time");
				
				return true;
			}    	        
        });
    }
    
    /**
     * Save the new settings into our account object, and also persist them into the database.
     */
    private void saveSettings3() {
        // Copies the edited fields into the account and writes them through the account's content
        // values. Sync then restarts: the EWS service for EWS accounts, or a MailService
        // reschedule for the others.
        if (account != null) {
        	account.setPeakDays(peakDays);
        	
        	// The list values are parsed as ints, so every entry value in the frequency arrays
        	// must be a numeric string.
        	account.setPeakSyncInterval(
        			Integer.parseInt(peakFrequencyPreference.getValue()));
        	account.setSyncInterval(
        			Integer.parseInt(offPeakFrequencyPreference.getValue()));
        	
        	account.setPeakStartMinute(peakStartMinutes);
        	account.setPeakEndMinute(peakEndMinutes);
            ContentValues cv = AccountSettingsUtils.getAccountContentValues(account);
            account.update(mContext, cv);
            
            // EWS accounts
            if (account.isEwsAccount(mContext))
            	Email.startEwsService(mContext);
            else // other accounts
            	MailService.reschedule(mContext);
            
        } else {
            EmailLog.w("InboxCheckFrequencyFragment", "saveSettings(): mAccount == null");
        }
        	
    }

    // Called when the peak start time is set
    TimePickerDialog.OnTimeSetListener peakStartTimeListener = new TimePickerDialog.OnTimeSetListener() { 
		
		// Stores the chosen time as minutes after midnight (8:15 gives 495), refreshes the
		// summary, and marks the settings dirty.
		@Override
		public void a(RadialPickerLayout view, int hourOfDay, int minute) {
			
			peakStartMinutes = hourOfDay*60 + minute;
			Time startTime = new Time();
        	startTime.hour = hourOfDay;
        	startTime.minute = minute;
        	long startMillis = startTime.normalize(false);
        	String startString = DateUtils.formatDateTime(getActivity(),
                	startMillis, DateUtils.FORMAT_SHOW_TIME);
        	peakStartPreference.setSummary(startString);
        	
        	    settingsChanged = true;
		}
    };
    
    
    // Called when the peak end time is set
    TimePickerDialog.OnTimeSetListener peakEndTimeListener = new TimePickerDialog.OnTimeSetListener() { 
		
		@Override
		public void a(RadialPickerLayout view, int hourOfDay, int minute) {
			// Works like the start listener but updates peakEndMinutes; 18:45 gives 1125.
			peakEndMinutes = hourOfDay*60 + minute;
			Time endTime = new Time();
        	endTime.hour = hourOfDay;
        	endTime.minute = minute;
        	long endMillis = endTime.normalize(false);
        	String endString = DateUtils.formatDateTime(getActivity(),
                	endMillis, DateUtils.FORMAT_SHOW_TIME);
        	peakEndPreference.setSummary(endString);

        	
        	settingsChanged = true;
		}
    };  
 
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	mContext = activity;
    	
    	// An AccountSettings host is told that this fragment is attached.
    	if (activity instanceof AccountSettings) {
    		((AccountSettings)activity).onAttachFragment(this);
    	}
    }

    /**
     * Called when the fragment is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (Logging.LOGS)
    		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onCreate");
    	
        super.onCreate(savedInstanceState);

        // The layout must be added before loadPreferences looks up preferences by key.
        addPreferencesFromResource(2131034126);
        
        final Bundle b = getArguments();
        // Without arguments the account stays null, and onActivityCreated skips all setup; with
        // arguments, the account is refreshed through the context set in onAttach.
        if (b != null) {
        	account = b.getParcelable("account");
            account.refresh(mContext);
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
    	if (Logging.LOGS)
    		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onStart");
    		
        super.onStart(); 
        
    }

    /**
     * Called when the fragment is visible and actively running.
     */
    @Override
    public void onResume() {
    	if (Logging.LOGS)
    		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onResume");
    	
        super.onResume();   
        
        
        // Re-attach the listener to a peak start time dialog restored by the fragment manager
        {
    		// The tags match the ones used when the pickers were shown in loadPreferences.
    		TimePickerDialog tpgd = (TimePickerDialog) getFragmentManager().findFragmentByTag("peak_time_start_time");
    		if(tpgd != null) {
    			tpgd.a(peakStartTimeListener);    
    			
    		}
    	}
        // Re-attach the listener to a peak end time dialog
        	{
    		TimePickerDialog tpgd = (TimePickerDialog) getFragmentManager().findFragmentByTag("peak_time_end_time");
    		if(tpgd != null) {
    			tpgd.a(peakEndTimeListener);
    			
    		}
        }
    }

  	@Override
  public void onPause() {
  	if (Logging.LOGS)
  		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onPause");
  	
      // Saving happens before super.onPause, and only when something was edited since the screen
      // was loaded.
      if (settingsChanged)
    	  saveSettings3();

      super.onPause();
      
  }

    /**
     * Called when the fragment is no longer started
     */
    @Override
    public void onStop() {
    	if (Logging.LOGS)
    		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onStop");
    	
        super.onStop();

        
    }

    /**
     * Called when the fragment is no longer in use.
     */
    @Override
    public void onDestroy() {
    	if (Logging.LOGS)
    		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onDestroy");
    	
        super.onDestroy();
    }

    
    
    /** 
     * Called when the activity's onCreate() has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	if (Logging.LOGS)
    		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onActivityCreated");
    	
    	// The weekday arrays start on Monday and map Monday through Sunday to bits 1 through 64.
    	// DateFormatSymbols indexes its arrays by Calendar day with Sunday at 1, so index 1 is
    	// placed last.
    	if (account != null)
		{
    		if (!initialized){
	        	
	            String[] weekdays = new DateFormatSymbols().getWeekdays(); // 1 — Sunday, 2 — Monday, etc
	            // <item>Mon</item> <item>Tue</item> <item>Wed</item> <item>Thu</item><item>Fri</item><item>Sat</item><item>Sun</item> 
	            weekdayNames = new CharSequence[] { weekdays[2], weekdays[3], weekdays[4], weekdays[5], weekdays[6], weekdays[7], weekdays[1] };      
	            String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
	            // <item>Mon</item> <item>Tue</item> <item>Wed</item> <item>Thu</item><item>Fri</item><item>Sat</item><item>Sun</item> 
	            shortWeekdayNames = new CharSequence[] { shortWeekdays[2], shortWeekdays[3], shortWeekdays[4], shortWeekdays[5], shortWeekdays[6], shortWeekdays[7], shortWeekdays[1] };
	            
	            weekdayValues = new CharSequence[]  {String.valueOf(1), String.valueOf(2), String.valueOf(4), String.valueOf(8), String.valueOf(16), String.valueOf(32), String.valueOf(64)};
	            peakDaysPreference = (MultiSelectListPreference)findPreference("multi_peak_time_days");
	            peakDaysPreference.setEntries(weekdayNames);
	            peakDaysPreference.setEntryValues(weekdayValues);
	            
    		}

    		}
    	
    	super.onActivityCreated(savedInstanceState);
    	    
        

        // loadPreferences must run after the weekday setup above, because updateDaysSummary reads
        // those arrays.
        if (account!=null && !initialized)
        	loadPreferences(); 
        
        
        // Reopens a frequency dialog saved by onSaveInstanceState: type 3 is the peak list, 4 is
        // the off-peak list, and -1 means no dialog was open.
        if(savedInstanceState != null) {
			final int type = savedInstanceState
					.getInt("peak_time_bundle_key_visible_dialog_type", -1);
			final Bundle dialogState = savedInstanceState
					.getBundle("peak_time_bundle_key_visible_dialog_state");
			// 3: peak frequency dialog, 4: off-peak frequency dialog
			switch (type) {
			case 3:
				if (peakFrequencyPreference != null) {
					peakFrequencyPreference.restoreDialogState(dialogState);
				}
				break;
			case 4:
				if (offPeakFrequencyPreference != null) {
					offPeakFrequencyPreference.restoreDialogState(dialogState);
				}
				break;
			default:
				break;
			}
		}
        
    }
    
      @Override
      public void onSaveInstanceState(Bundle outState) {
      	if (Logging.LOGS)
      		EmailLog.d("MailApp", "InboxCheckFrequencyFragment onSaveInstanceState");
      	
          
    	  /*
           * Save the type and state of a showing frequency dialog,
           * so that onActivityCreated() can restore it.
           */
        
        if (peakFrequencyPreference != null && peakFrequencyPreference.isShowing()) {
	    // The open dialog's state is stored and the dialog is dismissed, so onActivityCreated
	    // reopens it from the bundle. If both dialogs were showing, the off-peak block below
	    // overwrites these entries.
	    outState.putInt("peak_time_bundle_key_visible_dialog_type", 3);
	    outState.putBundle("peak_time_bundle_key_visible_dialog_state",
			peakFrequencyPreference.getDialogState());
	    peakFrequencyPreference.dismiss();
	}
        if (offPeakFrequencyPreference != null && offPeakFrequencyPreference.isShowing()) {
	    outState.putInt("peak_time_bundle_key_visible_dialog_type", 4);
	    outState.putBundle("peak_time_bundle_key_visible_dialog_state",
			offPeakFrequencyPreference.getDialogState());
	    offPeakFrequencyPreference.dismiss();
	}

          
          super.onSaveInstanceState(outState);
      }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The default preference list view is passed through UiUtilities.decorateView, and that
        // result is returned.
        return UiUtilities.decorateView(getActivity(), view);
    }


}
