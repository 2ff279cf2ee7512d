/*
 * Shows one provider's detail screen and starts either a live visit or an appointment request from
 * it. The activity checks that a device token and account key exist, reads the provider, provider
 * info, flags and an ISO-formatted appointment date from its intent, and hosts a
 * ProviderInfoFragment that receives the same extras as its arguments, plus a headless polling
 * fragment. The fragment builds the provider's profile, the Talk Now button with availability
 * status, and, in schedule mode, an appointment date selector and time-slot grid. A Talk Now tap
 * runs a Wi-Fi check, an optional speed pass eligibility check and SpeedPassActivity, and an
 * optional dependents lookup, then starts StartVisitActivity and finishes this activity. Callbacks
 * from headless responder fragments arrive at the activity, which passes provider-info and
 * speed-pass results on to the fragment; the static speedPassOffered flag carries the speed pass
 * outcome into the visit intent.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.CheckSpeedPassResponderFragment;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ExpandableTextView;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;

/**
 * Host activity for ProviderInfoFragment. It implements the fragment's button listener and the
 * responder-fragment listeners, forwarding provider-info and speed-pass results to the fragment
 * and launching StartVisitActivity once dependents are known.
 */
public class ShowProviderDetailActivity extends BaseApplicationFragmentActivity  
    implements OnProviderInfoButtonClickedListener, 
    MemberDependentResponderFragment.OnExistingDependentListener,
    ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
    CheckSpeedPassResponderFragment.OnCheckSpeedPassListener {
  
  /**
   * Tag used by isSpeedPassVisit to find and replace any earlier speed-pass responder fragment, so
   * a repeated Talk Now tap leaves only the newest check in the fragment manager.
   */
  public static final String CHECK_SPEED_PASS_RESPONDER_TAG = "CheckSpeedPassResponderFragment";
  /**
   * Keys shared by makeIntent, newInstance and the fragment's onCreateView; onCreate hands the
   * intent extras over as fragment arguments, so both sides must read and write the same keys.
   */
  private static final String PROVIDER = "provider";
  private static final String PROVIDER_INFO = "providerInfo";
  private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
  private static final String APPOINTMENT_DATE = "appointmentDate";
  private static final String SHOW_APPOINTMENT_DATE_DROPDOWN = "showAppointmentDateDropdown";
  private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
  private static final String DATE_PICKER_TAG            = "datePickerDialog";
  private static final String SCHEDULE_MODE = "scheduleMode";
  private static final String MIXED_MODE = "mixedMode";
  private static final String PRACTICE = "practice";
  /**
   * Created and added in onCreate on first launch, or looked up by its container id after
   * recreation; stays null when onCreate returns early to request login.
   */
  protected ProviderInfoFragment providerInfoFragment;
  private Provider provider;
  private ProviderInfo providerInfo;
  private boolean otherProvidersAvailable;
  /**
   * Parsed from the ISO string extra in onCreate; remains null when the extra is absent or cannot
   * be parsed.
   */
  private Calendar appointmentDate;
  boolean dualPane;
  /**
   * Static, so it keeps its value after this instance is gone and is shared by every instance.
   * It is reset when each Talk Now flow starts; once the fragment sets it to true, it is passed
   * into the StartVisitActivity intent built for that visit.
   */
  private static boolean speedPassOffered = false;

  /**
   * Builds the launch intent for this screen. Parcelable objects and booleans are stored directly,
   * while the Calendar is turned into an ISO date-time string in the member's time zone, because
   * onCreate and the fragment parse it back from that string form.
   */
  public static Intent makeIntent(Context context, Practice practice,Provider provider, ProviderInfo providerInfo, 
		  boolean otherProvidersAvailable,boolean scheduleMode,Calendar appointmentDate,boolean showAppointmentDateDropdown,boolean mixedMode) {
    Intent intent = new Intent(context, ShowProviderDetailActivity.class);
    intent.putExtra(PRACTICE, practice);
    intent.putExtra(PROVIDER, provider);
    intent.putExtra(PROVIDER_INFO, providerInfo);
    intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);    
    intent.putExtra(SCHEDULE_MODE,scheduleMode);
    intent.putExtra(MIXED_MODE,mixedMode);
    // With no date the extra is left out entirely, so onCreate and the fragment both end up with a
    // null appointmentDate.
    if (appointmentDate != null) {
      intent.putExtra(APPOINTMENT_DATE, 
          Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(context)));
    }
    intent.putExtra(SHOW_APPOINTMENT_DATE_DROPDOWN,showAppointmentDateDropdown);

    return intent;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The superclass call comes first even when the login check below ends the method, as an
    // Activity must always call through in onCreate.
    super.onCreate(savedInstanceState);
    MemberAppData memberAppData = MemberAppData.getInstance();
    // Without a device token and account key nothing else is set up: no layout, no fragment and no
    // extras are read, so later callbacks find providerInfoFragment null.
    if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
      requestLogin(false);
      return;
    }
    Intent intent = getIntent();
    provider = (Provider) intent.getParcelableExtra(PROVIDER);
    providerInfo = (ProviderInfo) intent.getParcelableExtra(PROVIDER_INFO);
    // Defaults to false when the caller did not supply the flag.
    otherProvidersAvailable = intent.getBooleanExtra(OTHER_PROVIDERS_AVAILABLE, false);
   // parse the appointment date
    String appointmentDateString = intent.getStringExtra(APPOINTMENT_DATE);
    // A string that fails to parse leaves appointmentDate null rather than throwing.
    if (appointmentDateString != null) {
      Date tempDate = Utils.parseISODateTime(appointmentDateString);
      if (tempDate != null) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(tempDate);
        // setTime fixes the instant first; setting the member time zone afterwards keeps that
        // instant and only changes how its fields such as day and hour are read.
        appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
      }
      else {
        this.appointmentDate = null;
      }
    }
   
    // The layout must be inflated before the fragment transaction, since the fragment is added
    // into the provider_details_content container it defines.
    setContentView(R.layout.provider_details);
    // Only on first creation; after recreation the fragment manager restores both fragments
    // itself, and adding them again would create duplicates.
    if (savedInstanceState == null) {
      providerInfoFragment = new ProviderInfoFragment();
      // The fragment receives this activity's intent extras as its arguments; they carry no
      // "index" entry, so getShownIndex returns its default of 0 for a fragment added here.
      providerInfoFragment.setArguments(getIntent().getExtras());
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.provider_details_content, providerInfoFragment);
      MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
      // Added by tag without a container, so this polling fragment has no view.
      ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
      ft.commit();
    }
    else {
      // Recovers the restored fragment from its container so forwarding callbacks can reach it.
      providerInfoFragment = (ProviderInfoFragment) getSupportFragmentManager().findFragmentById(R.id.provider_details_content);
    }
  }
  

  
  @Override
  public void onActivityResult(int requestCode,int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // result of the appointment request
	  if (requestCode == RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS) {
	      // This request comes from requestAppointmentClickListener. A confirmed appointment is passed on
	      // to this activity's caller before finishing; result 1 finishes without setting a result.
	      // Other codes keep the screen open.
	      if (resultCode == RequestAppointmentActivity.RESULT_CODE_APPOINTMENT_CONFIRMED) {
	        // Passes the confirmation back to whoever started this screen, which can then refresh
	        // or close its own flow.
	        setResult(RequestAppointmentActivity.RESULT_CODE_APPOINTMENT_CONFIRMED);
	        finish();
	      }
	      else if (resultCode == 1) {
	        // Finishes without setResult, so the caller sees the default cancelled result.
	        finish();
	      }
	    }
	  
	  // result of the speed pass check
	  if(requestCode == SpeedPassActivity.SPEED_PASS_CODE_START_VISIT && resultCode == SpeedPassActivity.RESULT_CODE_NOT_SPEED_PASS){
		  // This is the SpeedPassActivity launch. Declining the speed pass continues the visit flow inside
		  // the fragment.
		  providerInfoFragment.onActivityResult(requestCode, resultCode, data);
	  }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's home item behaves exactly like the back key; the superclass still gets the
    // item afterwards.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }
  
  // OnProviderInfoButtonClickedListener methods
  
  @Override
  public void onMessageClicked(Provider provider,ProviderInfo providerInfo) {
    // Opens the compose screen for the provider passed by the fragment, not this activity's
    // fields, with dualPane forced to false since this screen shows a single pane.
    LogUtil.d(LOG_TAG, "onMessageClicked called");
    Intent intent = new Intent(this, NewMessageActivity.class);
    intent.putExtra("provider", provider);
    intent.putExtra("providerInfo", providerInfo);
    intent.putExtra("dualPane", false);
    startActivity(intent);
  }

  // MemberDependentResponderFragment.OnExistingDependentListener methods
  @Override
  public void onExistingDependentsRetrieved(Dependents dependents) {
    // Reached once the dependents lookup queued by startWithGetStartedFlow returns its list.
    LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");
    // Uses this activity's provider and providerInfo as read from the intent in onCreate, together
    // with the static speedPassOffered flag set during the Talk Now flow.
    Intent intent = StartVisitActivity.makeIntent(this, provider, providerInfo, dependents, otherProvidersAvailable,speedPassOffered);
    startActivity(intent);
    // Calls the same handler the fragment uses, so this screen finishes after the visit screen is
    // started.
    onTalkNowClicked();
  }


  @Override
  public void onTalkNowClicked() {
    // Finishing here keeps the detail screen out of the back stack once a visit has begun.
    finish();
  }

  @Override
  public void onProviderInfoUpdated(ProviderInfo providerInfo) {
    LogUtil.d(LOG_TAG, "provider info updated");
    // Null when onCreate returned early for login, so the update is dropped instead of failing.
    if (providerInfoFragment != null) {
      providerInfoFragment.onProviderInfoUpdated(providerInfo);
    }
  }

  @Override
  public void onSpeedPassEligibilityResponse(SpeedPass speedPass) {
	  LogUtil.d(LOG_TAG, "On Speed Pass Check response received");
	  // Same guard as above; the fragment decides between SpeedPassActivity and the normal start
	  // flow.
	  if (providerInfoFragment != null) {
	      providerInfoFragment.onSpeedPassEligibilityResponse(speedPass);
	    }
	  
}

  /**
   * Builds and drives the provider detail view. It reads everything from its arguments in
   * onCreateView, keeps references to the availability text, Talk Now button, date selector and
   * slot adapter so later callbacks can refresh them, and runs the Talk Now flow through the host
   * activity.
   */
  public static class ProviderInfoFragment extends TrackingFragment implements ProviderInfoResponderFragment.OnProviderInfoUpdatedListener, CheckSpeedPassResponderFragment.OnCheckSpeedPassListener {
 
    /**
     * Set in onAttach and cleared in onDetach; messageClickListener checks it for null, while
     * startWithGetStartedFlow calls it directly and so expects the fragment to be attached.
     */
    OnProviderInfoButtonClickedListener listener;
    Practice practice;
    Provider provider;
    ProviderInfo providerInfo;
    boolean otherProvidersAvailable;
    TextView appointmentTimeSelector;
    TextView noAvailabilityText;   
    TextView availableNowText;
    Button talkNowButton;
    
    /**
     * Created in onCreateView only when scheduleMode is on and an appointment date exists;
     * onProviderInfoUpdated refreshes it in place.
     */
    AppointmentTimeAdapter appointmentTimeAdapter;
    /**
     * Parsed from the arguments in onCreateView and replaced later by a picked date or by
     * onProviderInfoUpdated.
     */
    Calendar appointmentDate;
    boolean showAppointmentDateDropdown;
    boolean scheduleMode;
    boolean mixedMode;
  
    /**
     * Builds a fragment whose arguments match the intent extras written by makeIntent, plus an
     * index; the Calendar is stored as an ISO string in the member's time zone and is left out
     * when null.
     */
    public static ProviderInfoFragment newInstance(
            	int index,
            	Practice practice,
            	Provider provider,
            	ProviderInfo providerInfo, 
                boolean otherProvidersAvailable,
                boolean scheduleMode,
                Calendar appointmentDate,boolean showAppointmentDateDropdown,
                Context context,boolean mixedMode) {
    	ProviderInfoFragment f = new ProviderInfoFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putParcelable(PRACTICE, practice);
        args.putParcelable(PROVIDER, provider);
        args.putParcelable(PROVIDER_INFO, providerInfo);
        args.putBoolean(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        args.putBoolean(SHOW_APPOINTMENT_DATE_DROPDOWN,showAppointmentDateDropdown);
        args.putBoolean(SCHEDULE_MODE, scheduleMode);
        args.putBoolean(MIXED_MODE,mixedMode);
        if (appointmentDate != null) {
          args.putString(APPOINTMENT_DATE, 
              Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(context)));
        }
        f.setArguments(args);
        return f;
      }
      
      @Override
      public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The cast checks that the host implements the listener; a host that does not fails here
        // with a message naming it, rather than failing later on a button tap.
        try {
          // verify host activity implements OnProviderInfoButtonClickedListener
          listener = (OnProviderInfoButtonClickedListener)activity;
        }
        catch (ClassCastException cce) {
          throw new ClassCastException(activity.toString()
              + " must implement OnProviderInfoButtonClickedListener");
        }
      }
      
      @Override
      public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from calling into an activity that is
        // being destroyed.
        listener = null;
      }
    
    /**
     * Returns 0 when no index was stored, as with fragments built from the activity's intent
     * extras.
     */
    public int getShownIndex() {
      return getArguments().getInt("index", 0);
    }
    
    /**
     * Reads all arguments again and builds every section. It returns null, so no view, when there
     * is no container or when provider or providerInfo is missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Without a parent container the fragment is not shown, so no view is inflated.
      if (container == null) {
        return null;
      }
      
      MemberAppData memAppData = MemberAppData.getInstance();
      View providerDetailsView = inflater.inflate(R.layout.provider_details_fragment, container, false);
      
      practice = (Practice) getArguments().getParcelable(PRACTICE);
      provider = (Provider) getArguments().getParcelable(PROVIDER);
      providerInfo = (ProviderInfo) getArguments().getParcelable(PROVIDER_INFO);
      otherProvidersAvailable = getArguments().getBoolean(OTHER_PROVIDERS_AVAILABLE);
      showAppointmentDateDropdown = getArguments().getBoolean(SHOW_APPOINTMENT_DATE_DROPDOWN);
      scheduleMode = getArguments().getBoolean(SCHEDULE_MODE);
      mixedMode = getArguments().getBoolean(MIXED_MODE);
      // parse the appointment date
      String appointmentDateString = getArguments().getString(APPOINTMENT_DATE);
      View scheduleAppointmentView = null;
      TextView scheduleAppointmentText = null;
      GridView availabilityGrid = null;
      // An unparseable date string leaves appointmentDate null, which later selects the
      // unavailable message in schedule mode.
      if (appointmentDateString != null) {
        Date tempDate = Utils.parseISODateTime(appointmentDateString);
        if (tempDate != null) {
          appointmentDate = Calendar.getInstance();
          appointmentDate.setTime(tempDate);
          appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
        }
        else {
          this.appointmentDate = null;
        }
      }
     
      
      
      // Every section below needs both objects; if either is missing the whole view is discarded
      // and null is returned.
      if (provider != null && providerInfo != null) {
        View cannotPrescribeSectionView = null;
        View cannotPrescribeDividerView = null;
        View languagesLabelView = null;
        View languagesDividerView = null;
        View textGreetingDividerView = null;
        View educationLabelView = null;
        View educationDividerView = null;
        View yearsExperienceLabelView = null;
        View costSectionView = null;
        View costDividerView = null;
        View infoSectionView = null;
        Button providerMessageButton = null;
        ExpandableTextView textGreetingView = null;
        TextView languagesTextView = null;
        TextView educationTextView = null;
        TextView yearsExperienceTextView = null;
        TextView costTextView = null;
        TextView firstNameLastNameTextView = null;
        TextView specialtyTextView = null;
        TextView warningTextView = null;
        TextView certificationsTextView = null;
        
        // Get the image of the provider to display.
        // If bitmap does not exist, use a placeholder of the provider.
        ImageView imageView = (ImageView) providerDetailsView.findViewById(R.id.provider_details_image);
        
        // The placeholder drawable is shown when the provider has no usable image.
        ImageUtils.loadImageIntoImageView(providerInfo.getProviderImageURL(), imageView, R.drawable.img_provider_photo_placeholder);
        
        // provider name
        firstNameLastNameTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_first_name_last_name);
        firstNameLastNameTextView.setText(getString(R.string.providerDetails_details_name, provider.getFirstName(), provider.getLastName()));
        firstNameLastNameTextView.setSelected(true);
        // provider specialty
        specialtyTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_specialty);
        specialtyTextView.setText(provider.getSpecialty().getTitle());
        
        //Provider ratings
        if(showProviderRatings()){
            // The rating bar is only configured and made visible when the installation
            // configuration asks for ratings; otherwise it keeps the visibility given in the
            // layout.
            RatingBar ratingBar = (RatingBar) providerDetailsView.findViewById(R.id.provider_details_ratingBar);
            ratingBar.setNumStars(5);
            ratingBar.setRating(providerInfo.getRating());
            ratingBar.setVisibility(View.VISIBLE);
        }
        // appointment scheduling
        scheduleAppointmentView = providerDetailsView.findViewById(R.id.provider_details_appointment_info_section);
        // These views are looked up even outside schedule mode because the admittance and cost
        // logic below also touch them.
        scheduleAppointmentText = (TextView)providerDetailsView.findViewById(R.id.provider_details_appointment_date);
        appointmentTimeSelector = (TextView) providerDetailsView.findViewById(R.id.provider_details_appointment_date_selector);
        availabilityGrid = (GridView) providerDetailsView.findViewById(R.id.provider_details_availability_grid);
        noAvailabilityText = (TextView)providerDetailsView.findViewById(R.id.provider_details_no_availability_text);

        // provider cannotPrescribe
        cannotPrescribeSectionView = providerDetailsView.findViewById(R.id.provider_details_cannot_prescribe_section);
        cannotPrescribeDividerView = providerDetailsView.findViewById(R.id.provider_details_cannot_prescribe_divider);
        // provider status
        availableNowText = (TextView) providerDetailsView.findViewById(R.id.provider_details_available_now);
        // provider warning
        warningTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_warning);
        // provider cost to member
        costTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_cost);
        // provider language
        languagesTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_languages);
        // provider education
        educationTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_education);
        // provider years experience
        yearsExperienceTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_yearsExperience);
        // talk now button
        talkNowButton = (Button) providerDetailsView.findViewById(R.id.provider_details_btnTalkNow);
        // message button section
        View messageButtonSectionView = providerDetailsView.findViewById(R.id.provider_details_btnMessage_section);
        // message button
        providerMessageButton = (Button) providerDetailsView.findViewById(R.id.provider_details_btnMessage_button);
        // text/email greeting text
        textGreetingView = (ExpandableTextView) providerDetailsView.findViewById(R.id.provider_details_text_greeting);
        
        View certificationsSection = providerDetailsView.findViewById(R.id.provider_details_certifications_section);
        //Provider Certifications section.
        certificationsTextView = (TextView)providerDetailsView.findViewById(R.id.provider_details_certifications);
        
        // Talk Now is hidden only in schedule-only mode: scheduleMode true with mixedMode false.
        // Schedule plus mixed mode, or no schedule mode, still shows it.
        if((!mixedMode && scheduleMode)){ // in schedule-only mode Talk Now is not offered
        hideTalkNowButton();
        }
        else{
        	showTalkNowButton();
        }
        
        // The appointment section is shown only in schedule mode; a blockReason of "other" hides
        // it again further down.
        if(scheduleMode){
          scheduleAppointmentView.setVisibility(View.VISIBLE);
        
          
          // A known date gives either a tappable date selector or a fixed sentence, followed by
          // the slot grid; with no date the unavailable message is shown and the grid is left
          // empty.
          if(appointmentDate != null){
          if(showAppointmentDateDropdown){
        	 String dateText = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());
          appointmentTimeSelector.setText(dateText);
        appointmentTimeSelector.setVisibility(View.VISIBLE);
        // The selector reacts to touch rather than click, and opens the picker only on ACTION_UP
        // so a single gesture opens one dialog.
        appointmentTimeSelector.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	          if (event.getAction() == MotionEvent.ACTION_UP){
	          Calendar initialDate = null;
	          String dateText = appointmentTimeSelector.getText().toString();
	          // The picker starts on the date currently shown in the selector; an empty selector
	          // falls back to today in the member's zone at the check further down.
	          if (!"".equals(dateText.trim())) {
	            Date date = Utils.parseAppointmentDate(getContext(),dateText);
	            initialDate = Calendar.getInstance();
	            initialDate.setTime(date);
	            initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
	          }
	          
	          FragmentTransaction ft = getFragmentManager().beginTransaction();
	          // Any earlier picker is removed in the same transaction that shows the new one, so
	          // only one dialog exists at a time.
	          Fragment prev = getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
	          if (prev != null) {
	            ft.remove(prev);
	          }
	          DatePickerDialogFragment datePickerFragment = 
	              DatePickerDialogFragment.newInstance();
	          
	          if (initialDate == null) {
	            initialDate = Calendar.getInstance();
	            initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
	          }
	          datePickerFragment.setInitialDate(initialDate);
	          // The member cannot pick a date before today.
	          datePickerFragment.setAllowPastDates(false);
	          datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
	  
	            @Override
	            public void onDateSet(DatePicker view, Calendar date) {
	            // Stores the picked date, shows it in the selector, and replaces any pending
	            // ProviderInfoResponderFragment with one for the new date; the activity's
	            // onProviderInfoUpdated passes provider-info updates on to this fragment's
	            // onProviderInfoUpdated, which refreshes the slots.
	            appointmentDate = date;  
	            String dateText = Utils.formatAppointmentDate(getContext(), date.getTime());
	            appointmentTimeSelector.setText(dateText);
	              FragmentManager fm = getFragmentManager();
	              FragmentTransaction ft = fm.beginTransaction();
	              ProviderInfoResponderFragment providerInfoResponderFragment= 
	                  (ProviderInfoResponderFragment) fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
	              if (providerInfoResponderFragment != null) {
	                ft.remove(providerInfoResponderFragment);
	              }
	              // Stays empty only if appointmentDate is null; otherwise it holds the picked
	              // date as an ISO string in the member's time zone.
	              String s = "";
	            if(appointmentDate != null){
	              s = Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(getContext()));
	            }
	              providerInfoResponderFragment = ProviderInfoResponderFragment.newInstance(provider, true, s,true);
	              ft.add(providerInfoResponderFragment, PROVIDER_INFO_RESPONDER_TAG);
	              // commitAllowingStateLoss lets the commit go through even after the activity has
	              // saved its state, where commit would throw IllegalStateException; such a
	              // responder is not restored if the activity is recreated.
	              ft.commitAllowingStateLoss();
	            }
	            
	            @Override
	            public void onDateChanged(Calendar date) {
	              // do nothing
	            }
	          });
	          datePickerFragment.show(ft, DATE_PICKER_TAG);
	          // Runs the dialog transaction immediately instead of waiting for the next main-loop
	          // pass.
	          getFragmentManager().executePendingTransactions();
	          }
	          // Returning false leaves the touch event unconsumed, so normal view handling still
	          // sees it.
	          return false;
	        }
        });
          }
          else{
        	
          // Without the dropdown the date is shown as fixed text; only the first character of the
          // formatted date is upper-cased so it can lead the sentence, using the locale from
          // getSupportedLocale.
          String dateText = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());
          scheduleAppointmentText.setText(String.format(Utils.getSupportedLocale(getContext()),
              getString(R.string.providerDetails_schedule_appointment_text), dateText.substring(0, 1).toUpperCase()+dateText.substring(1)));
          scheduleAppointmentText.setVisibility(View.VISIBLE);
          }
          String[] availableAppointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
          // The no-availability text is shown for a null or empty slot array; the grid and adapter
          // are still built below either way.
          if(availableAppointmentTimeSlots == null || availableAppointmentTimeSlots.length == 0){
              noAvailabilityText.setVisibility(View.VISIBLE);
          }
          else{
            noAvailabilityText.setVisibility(View.GONE);
          }
            // The adapter receives both the raw slot strings and their formatted display form,
            // plus requestAppointmentClickListener for the slot buttons it creates.
            appointmentTimeAdapter = new AppointmentTimeAdapter(getContext(), practice, provider, availableAppointmentTimeSlots, providerInfo.getFormattedAvailableAppointmentTimeSlots(getContext()), requestAppointmentClickListener);
            availabilityGrid.setAdapter(appointmentTimeAdapter);
            appointmentTimeAdapter.notifyDataSetChanged();
            availabilityGrid.setVisibility(View.VISIBLE);
          }
          else{
            // No appointment date was given or could be parsed, so the unavailable message
            // replaces the date selector.
            noAvailabilityText.setText(R.string.providerDetails_appointments_unavailable);
            noAvailabilityText.setVisibility(View.VISIBLE);
            appointmentTimeSelector.setVisibility(View.GONE);
          }
        }
        
        // provider messages may be answered
        if (providerInfo.isAcceptsSecureMessages()) {
          // Both the section and its button open the compose screen, so a tap anywhere in the
          // section works.
          messageButtonSectionView.setOnClickListener(messageClickListener);
          providerMessageButton.setOnClickListener(messageClickListener);
          providerMessageButton.setEnabled(true);
          messageButtonSectionView.setVisibility(View.VISIBLE);
        }
        else {
          // Listeners are removed as well as the section hidden, so the button cannot fire while
          // messages are not accepted.
          messageButtonSectionView.setOnClickListener(null);
          providerMessageButton.setOnClickListener(null);
          providerMessageButton.setEnabled(false);
          messageButtonSectionView.setVisibility(View.GONE);
        }
        
        String warningText = null;
        
        // Block reasons are checked before warnings and the first match wins. For example,
        // blockReason "other" with warning "confirmRelationship" shows only the block text,
        // disables Talk Now and hides the appointment section; a warning is shown only when there
        // is no recognised block reason.
        if (providerInfo.getAdmittance() != null) {
          String blockReason = providerInfo.getAdmittance().getBlockReason();
          String warning = providerInfo.getAdmittance().getWarning();
          if ("noRelationship".equals(blockReason)) {
            // Disabling here overrides the enabled state set by showTalkNowButton earlier in this
            // method.
            talkNowButton.setEnabled(false);
            warningText = getString(R.string.providerDetails_block_noRelationship);
          }
          else if ("poolConstrained".equals(blockReason)) {
            talkNowButton.setEnabled(false);
            warningText = getString(R.string.providerDetails_block_other);
          }
          else if ("other".equals(blockReason)) {
            // Only the "other" block also hides the appointment section; "poolConstrained" shares
            // its message but keeps scheduling visible.
            talkNowButton.setEnabled(false);
            warningText = getString(R.string.providerDetails_block_other);
            scheduleAppointmentView.setVisibility(View.GONE);
          }
          else if ("confirmRelationship".equals(warning)) {
            warningText = getString(R.string.providerDetails_warning_confirmRelationship);
          }
          else if ("poolConstrained".equals(warning)) {
            warningText = getString(R.string.providerDetails_warning_poolConstrained);
          }
        }
        // The warning line is visible only when one of the cases above chose a text.
        if (warningText != null) {
          warningTextView.setText(warningText);
          warningTextView.setVisibility(View.VISIBLE);
        }
        else {
          warningTextView.setVisibility(View.GONE);
        }
        // cannot prescribe info
        State currentResidence = memAppData.getCurrentResidence();
        // An empty or blank label hides the prescribing notice below even when the provider cannot
        // prescribe.
        String cannotPrescribeText = getString(R.string.providerDetails_cannot_prescribe_label);
        // A missing residence shows the prescribing notice without its divider and logs an error,
        // with an exception attached so the log carries a stack trace.
        if (currentResidence == null) {
          // need current residence
          cannotPrescribeSectionView.setVisibility(View.VISIBLE);
          // log this error
          String msg = "Member does not have active residence information";
          LogUtil.e(getTag(), msg, new InvalidParameterException(msg));
        }
        else if (!Utils.isBlank(cannotPrescribeText) && (!provider.isCanPrescribe() || currentResidence.isRxDisabled())) {
          // Shown when the provider cannot prescribe or when the member's state of residence has
          // prescribing disabled.
          cannotPrescribeSectionView.setVisibility(View.VISIBLE);
          cannotPrescribeDividerView.setVisibility(View.VISIBLE);
        }        
        else {
          cannotPrescribeSectionView.setVisibility(View.GONE);
          cannotPrescribeDividerView.setVisibility(View.GONE);
        }
        // if all texts are blank, hide Visit Details section
        boolean infoTextsAreBlank = true;
        // The deferred billing text can replace the cost only in schedule mode, and only when it
        // is enabled and not null.
        boolean useDeferredBillingText = false;
        // set cost
        if(scheduleMode){
        if (providerInfo.getEnabledDeferredBilling() && providerInfo.getDeferredBillingText() != null) {
          useDeferredBillingText = true;
        }
        }
        // A zero cost hides the cost row unless the deferred billing text applies; that text is
        // shown even when the cost is zero.
        boolean costIsZero = !useDeferredBillingText && providerInfo.isCostIsZero();
        if (costIsZero) {
          costSectionView = providerDetailsView.findViewById(R.id.provider_details_cost_section);
          costSectionView.setVisibility(View.GONE);
          costDividerView = providerDetailsView.findViewById(R.id.provider_details_cost_divider);
          costDividerView.setVisibility(View.GONE);
        }
        else if (useDeferredBillingText) {
          // Showing any cost text, like each of the texts below, marks the Visit Details section
          // as non-blank.
          costTextView.setText(providerInfo.getDeferredBillingText());
          infoTextsAreBlank = false;
        } 
        else {
          costTextView.setText(getString(R.string.providerDetails_cost, providerInfo.getMemberCost()));
          infoTextsAreBlank = false;
        }
        
        // practice name
        if(providerInfo.getPracticeName() != null && providerInfo.getPracticeName().length() > 0){
          // The practice name is not displayed here; it only keeps the Visit Details section
          // visible.
          infoTextsAreBlank = false;
          }
        // set language
        if (providerInfo.getLanguages() != null && providerInfo.getLanguages().length > 0) {
        	// Joins display names with the resource delimiter and a space; with delimiter "," the
        	// list English, Spanish becomes "English, Spanish". A null or empty array hides the
        	// row, its label and its divider.
        	StringBuilder stringBuilder = new StringBuilder();
        	String delimiter = getString(R.string.format_list_delimiter);
        	Language[] languages = providerInfo.getLanguages();
        	stringBuilder.append(languages[0].getDisplayName());
        	for (int i=1; i<languages.length; i++) {
        		stringBuilder.append(delimiter).append(" ").append(languages[i].getDisplayName());
        	}
          languagesTextView.setText(stringBuilder.toString());
          infoTextsAreBlank = false;
        }
        else {
          languagesTextView.setVisibility(View.GONE);
          languagesLabelView = providerDetailsView.findViewById(R.id.provider_details_languages_label);
          languagesLabelView.setVisibility(View.GONE);
          languagesDividerView = providerDetailsView.findViewById(R.id.provider_details_languages_divider);
          languagesDividerView.setVisibility(View.GONE);
        }
        
        // set text greeting
        if (providerInfo.getTextGreeting() != null && providerInfo.getTextGreeting().length() > 0) {
          // An empty or null greeting hides both the greeting view and its divider.
          textGreetingView.setText(providerInfo.getTextGreeting());
          infoTextsAreBlank = false;
        }
        else {
          textGreetingView.setVisibility(View.GONE);
          textGreetingDividerView = providerDetailsView.findViewById(R.id.provider_details_text_greeting_divider);
          textGreetingDividerView.setVisibility(View.GONE);
        }
        
        // set education
        if (providerInfo.getEducation() != null) {
          // With a graduation year, the education row needs a school name while years of
          // experience is always shown; without one, only the school name can be shown and years
          // of experience is hidden.
          if (providerInfo.getEducation().getGradYear() != null) {
        	Date gradDate = new Date(providerInfo.getEducation().getGradYear());
            if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
              String value = getString(R.string.providerDetails_details_value_education);
              // The education text is built by Utils.formatMessage from the school name and the
              // graduation date.
              educationTextView.setText(Utils.formatMessage(getContext(), value,providerInfo.getEducation().getSchoolName(),gradDate));
            }
            else {
              educationTextView.setVisibility(View.GONE);
              educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
              educationLabelView.setVisibility(View.GONE);
              educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
              educationDividerView.setVisibility(View.GONE);
            }
            // set years experience
            String value = getString(R.string.providerDetails_details_value_yearsExperience);
            Calendar gradDateCal = Calendar.getInstance();
            gradDateCal.setTime(gradDate);
            int gradYear = gradDateCal.get(Calendar.YEAR);
            // Years of experience is the difference of calendar years only: a graduation year ten
            // less than the current year gives 10, whatever the months.
            int yearsExperience = Calendar.getInstance().get(Calendar.YEAR) - gradYear;
            yearsExperienceTextView.setText(Utils.formatMessage(getContext(),value,yearsExperience));
            infoTextsAreBlank = false;
          }
          else {
            // set school if provided, otherwise hide it
        	if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
              // Without a graduation year the school name is shown on its own.
              educationTextView.setText(providerInfo.getEducation().getSchoolName());
              infoTextsAreBlank = false;
            }
            else {
              educationTextView.setVisibility(View.GONE);
              educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
              educationLabelView.setVisibility(View.GONE);
              educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
              educationDividerView.setVisibility(View.GONE);
            }
            // clear years experience as we have no data
            yearsExperienceTextView.setVisibility(View.GONE);
            // Years of experience is hidden together with its label, since it cannot be computed
            // without a graduation year.
            yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
            yearsExperienceLabelView.setVisibility(View.GONE);
          }
        }
        else {
          // clear school and years experience as we have no data
          educationTextView.setVisibility(View.GONE);
          // No education data hides both the education and years-of-experience rows, with their
          // labels and divider.
          educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
          educationLabelView.setVisibility(View.GONE);
          educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
          educationDividerView.setVisibility(View.GONE);
          yearsExperienceTextView.setVisibility(View.GONE);
          yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
          yearsExperienceLabelView.setVisibility(View.GONE);
        }
        
        // set certifications

        if(providerInfo.getBoardCertificates() != null && providerInfo.getBoardCertificates().length > 0){
        	// Certificates are joined with a comma and space into one line; a null or empty array
        	// hides the whole section.
        	certificationsSection.setVisibility(View.VISIBLE);
        	String certificatesArray[] = providerInfo.getBoardCertificates();
        	String certificates = TextUtils. join(", ", certificatesArray);
        	certificationsTextView.setText(certificates);
        }
        else{
        	certificationsSection.setVisibility(View.GONE);
        }
        
        // if all texts are blank, just hide "Visit Details" section
        if (infoTextsAreBlank) {
          // Hidden only when none of cost, practice name, languages, greeting or education set the
          // flag to false.
          infoSectionView = providerDetailsView.findViewById(R.id.provider_details_info_section);
          infoSectionView.setVisibility(View.GONE);
        }
        
        
      }
      else {
        // Discarding the inflated view makes onCreateView return null when provider data is
        // missing.
        providerDetailsView = null;
      }
      // The inflated view, or null when the checks above failed.
      return providerDetailsView;
    }
    
    
    /**
     * Handles a Talk Now tap. Without Wi-Fi the member either sees a two-button dialog when
     * limited-bandwidth video is allowed, where only the positive button continues, or a
     * one-button notice that stops the flow; with Wi-Fi the flow continues at once.
     */
    private final View.OnClickListener talkClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The fragment may already be detached when the click arrives, in which case nothing
        // happens.
        final Activity activity = getActivity(); 
        
        if (activity != null) {
          final boolean allowLimitedBandwidthVideo =
              EngagementUtils.isAllowLimitedBandwidthVideo();
          final boolean hasWifiConnection = Utils.isWifiConnected(getActivity());
          if (!hasWifiConnection) {
            if (allowLimitedBandwidthVideo) {
              final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
              params.buildTwoButtonDialog(getString(R.string.provider_details_forceWifiVidyoConnectivity_description),
                  R.string.provider_details_wifi_connect, R.string.provider_details_wifi_try_later, true);
              params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
              params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
              final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int requestId) {
                  startVidyoActivity();
                }

                @Override
                public void onNegativeClick(int requestId) {
                  // not going to talk now
                }
              };

              // Dialogs are shown through the activity under a tag; the "needs_wifi" dialog below
              // has no listener because it only informs.
              CustomAlertDialogFragment.showDialog(getActivity(), "wants_wifi", params, listener);
            }
            else {
              final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
              params.buildOneButtonDialog(R.string.provider_details_wifi_required, R.string.misc_ok, true);
              CustomAlertDialogFragment.showDialog(getActivity(), "needs_wifi", params, null);   
            }
          }
          else {
            // With Wi-Fi the flow continues with no dialog.
            startVidyoActivity();
          }
        }
      }
    };
    
    /**
     * Handles taps on slot buttons from AppointmentTimeAdapter; views of other types are ignored
     * because the practice, provider and time come from the button itself.
     */
    private final View.OnClickListener requestAppointmentClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity != null && v instanceof AppointmentTimeButton) {
          AppointmentTimeButton appointmentTimeButton = (AppointmentTimeButton) v;
          Intent intent = RequestAppointmentActivity.makeIntent(activity, appointmentTimeButton.getPractice(),
              appointmentTimeButton.getProvider(), appointmentTimeButton.getAppointmentTime(),showAppointmentDateDropdown);
          // Started from the activity, not the fragment, so the activity's onActivityResult sees
          // the request code as is.
          activity.startActivityForResult(intent, RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS);
        }
      }
    };
    

    
    private void hideTalkNowButton(){
      // INVISIBLE keeps the status text's space in the layout, while the button is removed
      // entirely with GONE.
      availableNowText.setVisibility(View.INVISIBLE);
      talkNowButton.setOnClickListener(null);
      talkNowButton.setEnabled(false);
      talkNowButton.setVisibility(View.GONE);
    }
    
    private void showTalkNowButton(){
      // Starts enabled; the unavailable branch below and the admittance checks in onCreateView can
      // disable it again.
      talkNowButton.setOnClickListener(talkClickListener);
      talkNowButton.setEnabled(true);
      
      // set provider status
      MobileAvailability myAvailability = providerInfo.getAvailability();
      if (myAvailability != null) {
        provider.getMobileAvailability();
      }
      // Read before the branches but used only in the busy case.
      int patientsWaiting = providerInfo.getPatientsWaiting();
      // Available shows the green-style status and the talk label; busy shows a waiting count, an
      // orange button and the wait label; any other value, including null, shows unavailable and
      // disables the button.
      if (MobileAvailability.WEB_AVAILABLE.equals(myAvailability)) {
        availableNowText.setText(R.string.home_provider_available);
        availableNowText.setTextColor(getResources().getColor(R.color.provider_available));
        talkNowButton.setText(R.string.home_providerButtons_talk);
      }
      else if (MobileAvailability.WEB_BUSY.equals(myAvailability)) {
        // Zero and one waiting patient both use the single-patient text; more than one uses the
        // plural text with the count filled in, so 3 fills the count with 3. A negative count
        // leaves the text unchanged.
        if (patientsWaiting == 1 || patientsWaiting == 0) {
          String patientsWaitingText = getString(R.string.home_provider_patients_waiting_one);
          availableNowText.setText(patientsWaitingText);
          availableNowText.setTextColor(getResources().getColor(R.color.provider_busy));
          talkNowButton.setText(R.string.home_providerButtons_wait);
        }
        else if (patientsWaiting > 1) {
          String patientsWaitingText = 
              getString(R.string.home_provider_patients_waiting_many, patientsWaiting);
          availableNowText.setText(patientsWaitingText);
          availableNowText.setTextColor(getResources().getColor(R.color.provider_busy));
          talkNowButton.setText(R.string.home_providerButtons_wait);
        }
        // The orange background is applied for every busy count, including the negative case
        // above.
        talkNowButton.setBackgroundResource(R.drawable.btn_orange);
      } else {
        availableNowText.setText(R.string.home_provider_unavailable);
        availableNowText.setTextColor(getResources().getColor(R.color.provider_unavilable));
        talkNowButton.setText(R.string.home_providerButtons_talk);
        // An unavailable provider gets no click listener, so the button cannot start a visit.
        talkNowButton.setOnClickListener(null);
        talkNowButton.setEnabled(false);
      }
    }
    
    @Override
    public void onProviderInfoUpdated(ProviderInfo providerInfo) {
      LogUtil.d(ShowProviderDetailActivity.LOG_TAG, "provider info updated");
      // Replaces the provider info the whole fragment uses, including what Talk Now passes to the
      // visit screen.
      this.providerInfo = providerInfo;
      String[] appointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
      // The new date is the first available slot; with no slots it is the requested date; if
      // neither exists the previous appointmentDate is kept.
      if (appointmentTimeSlots != null && appointmentTimeSlots.length > 0) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(Utils.parseISODateTime(appointmentTimeSlots[0]));
        appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
      } else if (providerInfo.getRequestedAppointmentDate() != null) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(Utils.parseISODateTime(providerInfo.getRequestedAppointmentDate()));
        appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
      }
      appointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
      // Shows the no-availability message for a null or empty slot list, as onCreateView does.
      if(appointmentTimeSlots == null || appointmentTimeSlots.length == 0){
          noAvailabilityText.setVisibility(View.VISIBLE);
      }
      else{
        noAvailabilityText.setVisibility(View.GONE);
      }
      // Expects onCreateView to have built the schedule views, appointmentDate and
      // appointmentTimeAdapter, as happens in schedule mode with a known date.
      String dateText = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());
      appointmentTimeSelector.setText(dateText);
      // The adapter receives both the raw and formatted slot lists so buttons can show one and
      // send the other.
      appointmentTimeAdapter.updateAppointmentData(appointmentTimeSlots, providerInfo.getFormattedAvailableAppointmentTimeSlots(getContext()));
     appointmentTimeAdapter.notifyDataSetChanged();
    }
    
    private final View.OnClickListener messageClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Does nothing while the fragment is detached.
        if (listener != null) {
          listener.onMessageClicked(provider,providerInfo);
        }
      }
    };

	/**
	 * The request comes from the SpeedPassActivity started in onSpeedPassEligibilityResponse.
	 * Declining the speed pass marks it as offered before continuing; other results stop the flow.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// speed pass check finished, continue to the visit
		if(requestCode == SpeedPassActivity.SPEED_PASS_CODE_START_VISIT){
			// Only the declined result continues; the flag set here goes into the
			// StartVisitActivity intent built by startWithGetStartedFlow or
			// onExistingDependentsRetrieved.
			if(resultCode == SpeedPassActivity.RESULT_CODE_NOT_SPEED_PASS){
				ShowProviderDetailActivity.speedPassOffered = true;
				startWithGetStartedFlow();
			}
			
		}
	}

	/**
	 * The activity's listener passes the speed-pass check response through to here.
	 */
	@Override
	public void onSpeedPassEligibilityResponse(SpeedPass speedPass) {
		LogUtil.d(ShowProviderDetailActivity.LOG_TAG, "This engagement is speed pass eligible");
		// An eligible visit opens SpeedPassActivity for a result and waits; an ineligible one goes
		// straight on to the start flow.
		if(speedPass.getSpeedPassEligible()){
			Intent intent = SpeedPassActivity.makeIntent(getContext(),false,speedPass,
					provider,providerInfo,null,null);
			// Started from the fragment, so the result is handled by this fragment's
			// onActivityResult.
			startActivityForResult(intent, SpeedPassActivity.SPEED_PASS_CODE_START_VISIT);
		}else{
			startWithGetStartedFlow();
		}
		
	}
	
	/**
	 * Returns true when the installation enables speed pass, after queuing an eligibility check
	 * that ends in onSpeedPassEligibilityResponse; returns false otherwise so the caller starts
	 * the visit flow itself.
	 */
	private boolean isSpeedPassVisit(){
		
		boolean isSpeedPass = false;
		boolean selectProvider = true;
		InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
		if(installationConfiguration.isEnableSpeedPass()){// speed pass must be enabled in the installation configuration
			isSpeedPass = true;
			LogUtil.d(ShowProviderDetailActivity.LOG_TAG,"Check if this is engagement is eligible for speedpass");
			FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment responderFragment = fm.findFragmentByTag(CHECK_SPEED_PASS_RESPONDER_TAG);
            // Any earlier responder is removed in the same transaction, so only the newest check
            // stays in the fragment manager.
            if(responderFragment != null){
                  ft.remove(responderFragment);     
            }          
            // The check is keyed on the provider's encrypted id; selectProvider is always true
            // here.
            responderFragment = 
                CheckSpeedPassResponderFragment.newInstance(selectProvider,provider.getId().getEncryptedId());          
            ft.add(responderFragment, CHECK_SPEED_PASS_RESPONDER_TAG);
            // commit is asynchronous, so the responder is added on a later main-loop pass, after
            // this method returns.
            ft.commit();    

		}
		// True means a response is still pending and the caller must not start the visit itself.
		return isSpeedPass;
	}
	
	/**
	 * Last step before the visit screen. Members with a dependents section first get a dependents
	 * lookup, whose result reaches the activity's onExistingDependentsRetrieved; everyone else
	 * goes straight to StartVisitActivity.
	 */
	public void startWithGetStartedFlow(){
		MemberAppData memAppData = MemberAppData.getInstance();
		Member memInfo = memAppData.getMemberInfo();
		// check if this member has dependent support; if it does, we'll
		// need to first retrieve the list of dependents before launching
		// StartVisitActivity
		if (memInfo.isShowDependentsSection()) {
			// The visit is started later, from the activity, once the responder reports the
			// dependents.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			MemberDependentResponderFragment responder = 
					MemberDependentResponderFragment.newInstance();
			// The responder is added under a fixed tag without removing an earlier one.
			ft.add(responder, "ExistingDependentResponderFragment");
			ft.commit();
		}
		// otherwise, we can launch StartVisitActivity immediately
		else {
			// Passes this fragment's providerInfo, which may have been refreshed by
			// onProviderInfoUpdated, and the current speedPassOffered flag.
			Intent intent = 
					StartVisitActivity.makeIntent(getActivity(), provider, providerInfo, otherProvidersAvailable,speedPassOffered);
			startActivity(intent);
			// The host finishes itself after the visit screen is started; listener must be
			// attached here.
			listener.onTalkNowClicked();
		}
	}
	
	private void startVidyoActivity(){
		// The flag is cleared before the speed pass check, so only a decline in this flow can set
		// it true again.
		ShowProviderDetailActivity.speedPassOffered = false;
		// When a speed pass check was queued, the flow continues from its response rather than
		// here.
		if(!isSpeedPassVisit()){
			startWithGetStartedFlow();
		}
	}
	
	private boolean showProviderRatings(){  
	      boolean showProviderRatings = false;
	      InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
	      // The rating bar is configured and shown only when this installation flag is set;
	      // otherwise the method returns false.
	      if(installationConfiguration.isShowProviderRatings()){
	      showProviderRatings = true;
	      }
	      return showProviderRatings;
	      
	}
  }
}
