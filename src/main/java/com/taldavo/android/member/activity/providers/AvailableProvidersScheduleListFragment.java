/*
 * Lists providers that have appointment slots on a chosen future date, and lets the member pick
 * one or change the date. The host activity must implement OnProviderListInteractionListener,
 * which onAttach enforces. The fragment uses it to request a new search when the date changes, to
 * show a provider's details and to clear them. Search results arrive through
 * updateProviderAvailabilitySearchResult and are stored, then updateAdapter pushes them into the
 * ProvidersScheduleAdapter once onActivityCreated has installed it, so a result delivered earlier
 * is applied at that point. The chosen date lives in appointmentDate and is mirrored as
 * capitalised text in a selector view, and that text is parsed back when the date picker opens.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.ProviderAvailabilitySearchResult;
import com.taldavo.android.member.entities.providers.ProviderFutureAvailabilitySearchResult;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ProviderListEmptyView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *  This class is responsible for providing the provider searched to the screen for booking future availability appointments.
 */
public class AvailableProvidersScheduleListFragment extends ListFragment implements DatePickerDialogFragment.DatePickerDialogFragmentListener {

    private static final String LOG_TAG = AvailableProvidersScheduleListFragment.class
            .getName();
    
    /**
     * Both onCreate and showDatePickerDialog look up the picker by this tag, so only one picker is
     * tracked and a restored one can be found again.
     */
    private static final String DATE_PICKER_TAG = "datePickerDialog";

    /**
     * Set in onAttach and nulled in onDetach; onDateSet and onListItemClick call it without a null
     * check, so they rely on the fragment being attached.
     */
    private ProvidersFragment.OnProviderListInteractionListener listener;

    private TextView appointmentTimeSelector;
    private View appointmentTimeSelectorDivider;

    /**
     * -1 equals ListView.INVALID_POSITION, which updateAdapter treats as no selection.
     */
    private int currentCheckPosition = -1; // Current check position for single selection mode
    /**
     * Set in onActivityCreated from whether the activity layout has a details container; when true
     * the empty view switches to its tablet layout.
     */
    boolean dualPane;

    ProviderFutureAvailabilitySearchResult providerFutureAvailabilitySearchResult;

    /**
     * True when either the requested date or the result's date is non-blank. It decides whether
     * the date selector is shown and which empty-state texts appear.
     */
    boolean scheduledProvidersAvailable;
    /**
     * The date the list is for. It starts as now, is replaced by a picked date or a non-blank
     * result date, and is sent along with provider detail requests.
     */
    private Calendar appointmentDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A picker restored by the fragment manager gets this instance as its listener again, so a
        // date picked after recreation still reaches onDateSet.
        DatePickerDialogFragment existingFragment = (DatePickerDialogFragment) getFragmentManager()
                .findFragmentByTag(DATE_PICKER_TAG);
        if (existingFragment != null) {
            existingFragment.setListener(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.providers_schedule_tab, container, false);

        appointmentTimeSelector = (TextView) root.findViewById(R.id.appointment_time_selector);
        appointmentTimeSelectorDivider = root.findViewById(R.id.appointment_time_selector_divider);

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // updateAdapter does nothing while no adapter is set, so a result that arrived before this
        // point was only stored and is applied just below.
        ProvidersScheduleAdapter adapter = new ProvidersScheduleAdapter(getActivity(), this);
        setListAdapter(adapter);

        if (providerFutureAvailabilitySearchResult != null) {
            updateAdapter();
        } else if (appointmentDate == null) {
            appointmentDate = Calendar.getInstance();
            appointmentTimeSelector.setVisibility(View.VISIBLE);
            appointmentTimeSelectorDivider.setVisibility(View.VISIBLE);
        }

        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        View detailsFrame = getActivity().findViewById(R.id.details);
        dualPane = detailsFrame != null;

        // Make sure our UI is in the correct state.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        setupAppointmentTimeSelector(appointmentDate);

        if (dualPane) {
            ProviderListEmptyView emptyView = (ProviderListEmptyView) getView().findViewById(R.id.providers_schedule_list_empty);
            emptyView.showTabletLayout();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Safety check for the listener this fragment is going to be
        // communicating with. If anything happens this fragment won't be
        // created.
        try {
            // A host that does not implement the interface fails here at attach, with a message
            // naming it, instead of at its first callback.
            listener = (ProvidersFragment.OnProviderListInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnProviderListInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }


    /**
     * Shows the date with its first character upper-cased; a null date leaves the text as it is.
     * Each call sets a new touch listener, replacing the previous one.
     */
    private void setupAppointmentTimeSelector(Calendar initialDate) {
        if (initialDate != null) {
            String formattedInitialDate = Utils.formatAppointmentDate(getContext(), initialDate.getTime());
            formattedInitialDate =
                    formattedInitialDate.substring(0, 1).toUpperCase() + formattedInitialDate.substring(1);
            appointmentTimeSelector.setText(formattedInitialDate);
        }

        appointmentTimeSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event opens the picker, so one tap opens one dialog;
                // returning false leaves the event unconsumed for the view's own handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Calendar initialDate = null;

                    String currentDateStr = appointmentTimeSelector.getText().toString();

                    // Blank text means no date is shown, so the picker falls back to today.
                    // Otherwise the shown text is parsed back into a date with
                    // Utils.parseAppointmentDate and viewed in the member's time zone.
                    if (!"".equals(currentDateStr.trim())) {
                        Date date = Utils.parseAppointmentDate(getContext(), currentDateStr);
                        initialDate = Calendar.getInstance();
                        initialDate.setTime(date);
                        initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
                    }

                    showDatePickerDialog(initialDate);
                }

                return false;
            }
        });
    }


    private void showDatePickerDialog(Calendar initialDate) {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        // Removing any existing picker in the same transaction that shows the new one keeps a
        // single dialog under the tag.
        Fragment prev = fragmentManager.findFragmentByTag(DATE_PICKER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();

        // The default start is now, viewed in the member's time zone rather than the device
        // default.
        if (initialDate == null) {
            initialDate = Calendar.getInstance();
            initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
        }

        datePickerFragment.setInitialDate(initialDate);
        datePickerFragment.setAllowPastDates(false);
        datePickerFragment.setListener(this);
        datePickerFragment.show(ft, DATE_PICKER_TAG);

        // Runs the show transaction at once, so the dialog is in the fragment manager before this
        // method returns and later lookups by tag find it.
        fragmentManager.executePendingTransactions();
    }


    @Override
    public void onDateSet(DatePicker view, Calendar date) {
        FragmentActivity activity = getActivity();
        // A callback that fires while detached or during a configuration change leaves the date,
        // the text and the search untouched.
        if (activity != null && !activity.isChangingConfigurations()) {
            appointmentDate = date;
            String formattedDate = Utils.formatAppointmentDate(getContext(), date.getTime());
            formattedDate = formattedDate.substring(0, 1).toUpperCase() + formattedDate.substring(1);
            appointmentTimeSelector.setText(formattedDate);

            // Asks the host for availability on the new date; the selector text is already updated
            // before any result comes back.
            listener.refreshSubCategoryAvailability(appointmentDate);
        }
    }


    @Override
    public void onDateChanged(Calendar date) {
        // Not interested in this for now.
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stored so updateAdapter can restore or clear the selection when new results arrive.
        currentCheckPosition = position;

        ProviderAvailabilitySearchResult providers = (ProviderAvailabilitySearchResult) getListAdapter().getItem(position);

        // notify activity so it can send info down to the details fragment
        listener.requestProviderDetails(providers, true, this.appointmentDate, false);

        // Redraws every row so the checked state follows the new position.
        getListView().invalidateViews();
    }


    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        LogUtil.d(LOG_TAG, "onStart");
        super.onStart();

        // Tracked here only when visible at start; a fragment shown later is tracked from
        // onHiddenChanged instead, so a hidden tab is not counted.
        if (isVisible()) {
            MemberAppData memAppData = MemberAppData.getInstance();

            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }

    }


    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onHiddenChanged(boolean)
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.d(LOG_TAG, "onHiddenChanged");
        super.onHiddenChanged(hidden);

        if (!hidden) {
            MemberAppData memAppData = MemberAppData.getInstance();

            EventTrackerCollection eventTrackers = memAppData
                    .getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }


    public void clear() {
        ProvidersScheduleAdapter providersArrayAdapter = (ProvidersScheduleAdapter) getListAdapter();

        if (providersArrayAdapter != null) {
            // The selection is cleared only when the stored position is greater than the count,
            // checked before the rows are removed. Example: with 4 rows, position 5 is cleared and
            // position 2 stays stored.
            if (currentCheckPosition > providersArrayAdapter.getCount()) {
                clearSelection();
            }

            providersArrayAdapter.clear();
        }
    }


    public void clearSelection() {
        // The guards let this run before the view exists; the stored position is reset either way,
        // and the host is told to clear details only if attached.
        if (getView() != null && getListView() != null) {
            getListView().clearChoices();
            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }

        currentCheckPosition = -1;
        if (listener != null) {
            listener.clearProviderDetails();
        }
    }


    public boolean hasScheduledProvidersAvailable() {
        return scheduledProvidersAvailable;
    }


    /**
     * providerSearchResult must be non-null because its date is read here.
     */
    public void updateProviderAvailabilitySearchResult(ProviderFutureAvailabilitySearchResult providerSearchResult,
            String appointmentDateRequested) {
        LogUtil.d(LOG_TAG, "update practice providers");

        this.providerFutureAvailabilitySearchResult = providerSearchResult;
        // Example: a blank requested date and a blank result date give false, while a non-blank
        // requested date gives true even when the result has no date.
        scheduledProvidersAvailable = !Utils.isBlank(appointmentDateRequested)
                || !Utils.isBlank(providerSearchResult.getDate());

        updateAdapter();
    }


    private void updateAdapter() {
        ProvidersScheduleAdapter providersArrayAdapter = (ProvidersScheduleAdapter) getListAdapter();

        if (providersArrayAdapter != null) {
            // Clears first, then the new list replaces the contents, and the list is notified
            // after each step.
            providersArrayAdapter.clear();

            List<ProviderAvailabilitySearchResult> providerSearchResultList = providerFutureAvailabilitySearchResult.getFutureAvailableProviders();
            providersArrayAdapter.setProviderSearchResultList(providerSearchResultList);

            // Example: with position 3, a new list of 3 rows clears the selection and a list of 5
            // selects row 3 again; -1 is never at least the count, so it only skips setSelection.
            if (currentCheckPosition >= providersArrayAdapter.getCount()) {
                clearSelection();
            } else if (currentCheckPosition != ListView.INVALID_POSITION) {
                setSelection(currentCheckPosition);
            }

            String date = providerFutureAvailabilitySearchResult.getDate();

            // Set the text in the empty providers list based on
            // the availability of scheduled providers
            ProviderListEmptyView emptyTextView = (ProviderListEmptyView) getView().
                    findViewById(R.id.providers_schedule_list_empty);

            // With a date in play, the selector stays visible and the empty view gives
            // date-specific texts; otherwise the selector is hidden and the full empty view is
            // used.
            if (scheduledProvidersAvailable) {
                appointmentTimeSelector.setVisibility(View.VISIBLE);
                appointmentTimeSelectorDivider.setVisibility(View.VISIBLE);

                emptyTextView.showSimplifiedView();
                emptyTextView.setMainText(R.string.home_no_schedule_providers_date_text);
                emptyTextView.setSubText(R.string.home_no_schedule_providers_date_subtext);
            } else {
                appointmentTimeSelector.setVisibility(View.GONE);
                appointmentTimeSelectorDivider.setVisibility(View.GONE);

                emptyTextView.showFullView();
                emptyTextView.setMainText(R.string.home_no_schedule_providers_text);
                emptyTextView.setSubText(R.string.home_no_schedule_providers_subtext);
            }

            // A non-blank result date replaces appointmentDate. It is parsed as ISO date-time and
            // then viewed in the member's time zone, which keeps the same instant. The selector shows it.
            if (!Utils.isBlank(date)) {
                appointmentDate = Calendar.getInstance();
                appointmentDate.setTime(Utils.parseISODateTime(date));
                appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
                setupAppointmentTimeSelector(appointmentDate);
            }
        }
    }

    /**
     * Provides a data structure to hold the list of providers available in a providers search result.
     */
    public static class ProvidersScheduleAdapter extends BaseAdapter {

        /**
         * Owned by the adapter: setProviderSearchResultList copies the caller's items in, so later
         * changes to the caller's list do not reach the rows. Mutations run under lock and then
         * notify the list.
         */
        private final List<ProviderAvailabilitySearchResult> providerAvailabilitySearchResultList = new ArrayList<>();
        private final Object lock = new Object();
        private Context context;

        private LayoutInflater layoutInflater;
        private AvailableProvidersScheduleListFragment fragment;

        /**
         * Private constructor, so only the enclosing fragment creates it; the fragment passes
         * itself so row clicks reach its onListItemClick.
         */
        private ProvidersScheduleAdapter(Context content, AvailableProvidersScheduleListFragment fragment) {
            this.context = content;
            this.fragment = fragment;

            layoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return providerAvailabilitySearchResultList.size();
        }


        public boolean isListEmpty() {
            return providerAvailabilitySearchResultList.isEmpty();
        }


        public void clear() {
            synchronized (lock) {
                providerAvailabilitySearchResultList.clear();
            }

            notifyDataSetChanged();
        }


        public void setProviderSearchResultList(List<ProviderAvailabilitySearchResult> newProviderAvailabilitySearchResultList) {
            synchronized (lock) {
                if (providerAvailabilitySearchResultList != null) {
                    providerAvailabilitySearchResultList.clear();
                    providerAvailabilitySearchResultList.addAll(newProviderAvailabilitySearchResultList);
                }
            }

            notifyDataSetChanged();
        }


        @Override
        public ProviderAvailabilitySearchResult getItem(int pos) {
            return providerAvailabilitySearchResultList.get(pos);
        }


        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which the row click listener also passes as the id
            // argument.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View result = convertView;
            ProviderListFragment.ProviderViewHolder providerViewHolder = null;

            ProviderAvailabilitySearchResult providerAvailabilitySearchResult = getItem(position);

            // A recycled row is reused only if its tag holds a view holder; otherwise a new row is
            // inflated and tagged.
            if (convertView != null) {
                providerViewHolder = (ProviderListFragment.ProviderViewHolder) convertView.getTag();
            }

            // For a null item the recycled view, which may be null, is returned unchanged.
            if (providerAvailabilitySearchResult != null) {
                if (providerViewHolder == null) {
                    result = layoutInflater.inflate(R.layout.providers_schedule_list_item, parent, false);

                    providerViewHolder = new ProviderListFragment.ProviderViewHolder(result);

                    result.setTag(providerViewHolder);
                }

                handleScheduleView(providerAvailabilitySearchResult, providerViewHolder, false, context);

                // Acts like a list item click: it selects the row, then calls onListItemClick with
                // the parent as the ListView and the position as the id. It is set on each bind,
                // so the captured position matches the row now shown.
                providerViewHolder.providerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.setSelection(position);
                        fragment.onListItemClick((ListView) parent, v, position, position);
                    }
                });
            }

            return result;
        }


        public void handleScheduleView(ProviderAvailabilitySearchResult providerAvailabilitySearchResult,
                ProviderListFragment.ProviderViewHolder providerViewHolder, boolean showTopDivider, Context context) {
            // getView always passes false, so list rows hide their top divider.
            if (showTopDivider) {
                providerViewHolder.providerDivider.setVisibility(View.VISIBLE);
            } else {
                providerViewHolder.providerDivider.setVisibility(View.GONE);
            }

            providerViewHolder.imageViewProvider.setVisibility(View.VISIBLE);

            ProviderSearchResult providers = providerAvailabilitySearchResult.getProviderSearchResult();

            String nameText = providerViewHolder.textViewName.getResources().getString(R.string.providerDetails_details_name,
                    providers.getFirstName(), providers.getLastName());

            String typeText = providers.getSpecialty().getName();

            providerViewHolder.textViewName.setText(nameText);
            providerViewHolder.textViewType.setText(typeText);
            ImageUtils.loadImageIntoImageView(providers.getImageUrl(), providerViewHolder.imageViewProvider, R.drawable.img_provider_photo_placeholder);

            Locale locale = Utils.getSupportedLocale(context);

            String[] appointmentList = providerAvailabilitySearchResult.getAvailableAppointmentTimeSlots();
            int availabilityCount = 0;

            // Example: 3 slots format appointment_times_text with 3, and a single slot uses
            // appointment_times_text_1. A null slot array counts as 0 and uses the general text.
            if (appointmentList != null) {
                availabilityCount = appointmentList.length;
            }

            String availabilityText = context.getResources().getString(R.string.appointment_times_text);

            if (availabilityCount == 1) {
                availabilityText = context.getResources().getString(R.string.appointment_times_text_1);
            }

            // The supported locale is used for formatting, so the number is written the way the
            // app's language writes it.
            providerViewHolder.apptAvailabilityText.setText(String.format(locale, availabilityText, availabilityCount));
            providerViewHolder.apptAvailabilityText.setVisibility(View.VISIBLE);
            providerViewHolder.practiceName.setText(providers.getPractice().getName());
            providerViewHolder.practiceName.setVisibility(View.VISIBLE);

        }

    }

}
