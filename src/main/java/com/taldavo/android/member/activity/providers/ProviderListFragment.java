/*
 * A single-choice provider list fragment that keeps its checked row in a cached position field,
 * saves that field across recreation and reports screen views to the app's event trackers whenever
 * it starts or becomes visible again. The hosting context must implement the provider-list
 * listener, which the fragment uses to clear the provider details when the selection is cleared.
 * Static helpers fill a ProviderViewHolder for three row kinds: a Provider with live availability,
 * a ProviderSearchResult that also shows its practice, and a scheduling row that shows how many
 * appointment slots are open. The holder resolves every widget by id once, so the helpers only set
 * text, color, images and visibility.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.Utils;

import java.util.Locale;

public class ProviderListFragment extends ListFragment {

    /**
     * Set in onAttach and set to null in onDetach, so every use must check for null while the
     * fragment is detached.
     */
    protected ProvidersFragment.OnProviderListInteractionListener listener;

    /**
     * Last known checked row, or ListView.INVALID_POSITION (-1) when nothing is checked; it is the
     * fallback value whenever no view exists and is written to the saved state.
     */
    protected int currentCheckPosition = ListView.INVALID_POSITION;

    protected static final String CURRENT_CHECK_POSITION = "currentCheckPosition";

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay even though it is empty.
     */
    public ProviderListFragment() {

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here at attach time, with a message
        // naming that host, rather than later at the first callback.
        try {
            listener = (ProvidersFragment.OnProviderListInteractionListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnProviderListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking is skipped when the tracker collection has not been set up;
        // onHiddenChanged repeats this because hide/show transactions do not run onStart again.
        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        if (eventTrackers != null) {
            eventTrackers.trackScreen(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible is tracked; hiding the fragment records nothing.
        if (!hidden) {
            MemberAppData memAppData = MemberAppData.getInstance();
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the cached position, not a fresh read from the ListView, so call
        // getSelectedItemPosition first if the view's checked row must be captured.
        outState.putInt(CURRENT_CHECK_POSITION, currentCheckPosition);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A fresh creation has no bundle and keeps INVALID_POSITION; with a bundle the saved
        // position is put back into the cache only, not checked on the ListView here.
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            currentCheckPosition = savedInstanceState.getInt(CURRENT_CHECK_POSITION);
        }
    }

    /**
     * Set selected item in the list.
     *
     * @param position The position of the selected item.
     */
    @Override
    public void setSelection(final int position) {
        // The position is cached first so a call made before the view exists is still remembered;
        // the ListView is only touched once the view is created.
        this.currentCheckPosition = position;
        // getView() is tested first because ListFragment.getListView() throws
        // IllegalStateException before the content view is created.
        if (getView() != null && getListView() != null) {
            getListView().setItemChecked(currentCheckPosition, true);
            // notifyDataSetChanged makes the rows redraw their activated state; the cast requires
            // the list adapter to be a BaseAdapter.
            final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Get the currently selected item in the list.
     *
     * @return Selected item in the list, otherwise -1 (Android list convention).
     */
    @Override
    public int getSelectedItemPosition() {
        // With a view, the ListView's checked position wins and refreshes the cache; without one,
        // the cached value is returned, e.g. setSelection(3) before onActivityCreated makes this
        // return 3.
        if (getView() != null && getListView() != null) {
            currentCheckPosition = getListView().getCheckedItemPosition();
        }
        return currentCheckPosition;
    }

    /**
     * Clear current list selection.
     */
    public void clearSelection() {

        // The ListView is cleared only when it exists, but the cache reset and the listener call
        // below run in every case.
        if (getView() != null && getListView() != null) {
            getListView().clearChoices();
            final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }

        currentCheckPosition = ListView.INVALID_POSITION;
        // Skipped while detached, when the listener is null.
        if (listener != null) {
            listener.clearProviderDetails();
        }
    }

    /**
     * Determine if searching is enabled for this list type.
     *
     * @return Search enable-state for this list.
     */
    public boolean isSearchEnabled() {
        // Always true for this class; callers use it to decide whether searching is offered for
        // the list.
        return true;
    }


    /**
     * Handle the design for the Provider view
     *
     * @param provider - provider for this item
     * @param providerViewHolder - Holding values for the providerViewHolder layout
     * @param showTopDivider - Whether the divider of this item should be shown.
     * @param firstAvailableShown - Whether the first (colored) availability has been shown.
     * @param view - the view of this item
     * @param scheduleMode - whether we are in schedule mode
     */
    public static void handleProviderView(final Provider provider, final ProviderViewHolder providerViewHolder, final boolean showTopDivider,
                                               final boolean firstAvailableShown, View view, final boolean scheduleMode) {

        // Resources are used for the waiting-patient strings and the context for color lookups.
        Resources resources = view.getResources();
        Context context = view.getContext();

        // GONE removes the divider's space entirely, unlike INVISIBLE.
        if (showTopDivider) {
            providerViewHolder.providerDivider.setVisibility(View.VISIBLE);
        } else {
            providerViewHolder.providerDivider.setVisibility(View.GONE);
        }

        providerViewHolder.imageViewProvider.setVisibility(View.VISIBLE);

        // Plain concatenation: a null first or last name shows as the text "null".
        final String providerName = provider.getFirstName() + " " + provider.getLastName();
        // getSpecialty() must not return null here, or this throws NullPointerException.
        final String providerType = provider.getSpecialty().getTitle();
        MobileAvailability availability = provider.getMobileAvailability();

        providerViewHolder.textViewName.setText(providerName);
        providerViewHolder.textViewType.setText(providerType);

        ImageUtils.loadImageIntoImageView(provider.getProviderImageURL(), providerViewHolder.imageViewProvider, R.drawable.img_provider_photo_placeholder);

        // Schedule mode hides both availability widgets and ignores the availability value
        // entirely.
        if(scheduleMode) {
            providerViewHolder.textViewAvailability.setVisibility(View.GONE);
            providerViewHolder.imageViewAvailability.setVisibility(View.GONE);
        } else if (MobileAvailability.WEB_AVAILABLE.equals(availability)) {
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_available);
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);

            // Once an earlier row has shown the colored availability, later rows use the default
            // color and an INVISIBLE icon, which keeps the icon's space so the text stays aligned.
            if (firstAvailableShown) {
                providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_default));
                providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
            } else {
                providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_available));
                providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablevideo);
                providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
            }
        } else if (MobileAvailability.WEB_BUSY.equals(availability)) {
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_busy);
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
            if (firstAvailableShown) {
                providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_default));
                providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
            } else {
                providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_busy));
                providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_seeingapatient);
                providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
            }
            // Replace the busy text with the number of waiting patients
            String patientsWaitingText;
            // The busy text set above is overwritten here; 0 and 1 both use the singular string,
            // while e.g. 3 uses the plural string with 3 passed as its format argument.
            long patientsWaiting = provider.getWaitingRoomCount();
            if (patientsWaiting == 1 || patientsWaiting == 0L) {
                patientsWaitingText = resources.getString(R.string.home_provider_patients_waiting_one);
            } else {
                patientsWaitingText = resources.getString(R.string.home_provider_patients_waiting_many, patientsWaiting);
            }
            providerViewHolder.textViewAvailability.setText(patientsWaitingText);
        } else if (MobileAvailability.PHONE_AVAILABLE.equals(availability)) {
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_available);
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);

            if (firstAvailableShown) {
                providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_default));
                providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
            } else {
                providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_phone_available));
                providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablephone);
                providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
            }
        } else {
            // Unavailable rows always get the unavailable color and a hidden icon, whatever
            // firstAvailableShown says.
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_unavailable);
            providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_unavilable));
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
            providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handle the design for the ProviderSearchResult view
     *
     * @param provider - provider for this item
     * @param providerViewHolder - Holding values for the providerViewHolder layout
     * @param showTopDivider - Whether the divider of this item should be shown.
     * @param view - the view of this item
     */
    public static void handleProviderSearchResultView(final ProviderSearchResult provider, final ProviderViewHolder providerViewHolder, final boolean showTopDivider,
    View view) {

        Resources resources = view.getResources();
        Context context = view.getContext();

        if (showTopDivider) {
            providerViewHolder.providerDivider.setVisibility(View.VISIBLE);
        } else {
            providerViewHolder.providerDivider.setVisibility(View.GONE);
        }

        providerViewHolder.imageViewProvider.setVisibility(View.VISIBLE);

        final String providerName = provider.getFirstName() + " " + provider.getLastName();
        // Unlike the Provider row, the specialty label comes from getName() and the availability
        // from getVisibility().
        final String providerType = provider.getSpecialty().getName();
        MobileAvailability availability = provider.getVisibility();

        providerViewHolder.textViewName.setText(providerName);
        providerViewHolder.textViewType.setText(providerType);
        // Only this row kind makes the practice name visible; getPractice() must not be null.
        providerViewHolder.practiceName.setVisibility(View.VISIBLE);
        providerViewHolder.practiceName.setText(provider.getPractice().getName());

        ImageUtils.loadImageIntoImageView(provider.getImageUrl(), providerViewHolder.imageViewProvider, R.drawable.img_provider_photo_placeholder);

        // There is no firstAvailableShown flag here, so every available or busy row gets its full
        // color and icon.
        if (MobileAvailability.WEB_AVAILABLE.equals(availability)) {
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_available);
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
            providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_available));
            providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablevideo);
            providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);

        } else if (MobileAvailability.WEB_BUSY.equals(availability)) {
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_busy);
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
            providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_busy));
            providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_seeingapatient);
            providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
            // Replace the busy text with the number of waiting patients
            String patientsWaitingText;
            // The count is unboxed through intValue(), so a null count throws
            // NullPointerException; the int is then widened to long for the comparison and the
            // format argument.
            long patientsWaiting = provider.getWaitingRoomCount().intValue();
            // Same rule as the Provider row: 0 and 1 use the singular string, any other count the
            // plural one with the count filled in.
            if (patientsWaiting == 1 || patientsWaiting == 0L) {
                patientsWaitingText = resources.getString(R.string.home_provider_patients_waiting_one);
            } else {
                patientsWaitingText = resources.getString(R.string.home_provider_patients_waiting_many, patientsWaiting);
            }
            providerViewHolder.textViewAvailability.setText(patientsWaitingText);
        } else if (MobileAvailability.PHONE_AVAILABLE.equals(availability)) {
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_available);
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
            providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_phone_available));
            providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablephone);
            providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
        } else {
            // Any other value, including null, is shown as unavailable with no icon.
            providerViewHolder.textViewAvailability.setText(R.string.home_provider_unavailable);
            providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_unavilable));
            providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
            providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Fills a scheduling row: the shared divider, name, specialty and photo setup, then a
     * slot-count line formatted in the app's supported locale; it leaves the availability text and
     * icon untouched and takes the context as a parameter instead of reading it from a view.
     */
    public static void handleScheduleView(final Practice practice, final Provider provider, final ProviderViewHolder providerViewHolder,
                                          final boolean showTopDivider, final Context context) {

        if (showTopDivider) {
            providerViewHolder.providerDivider.setVisibility(View.VISIBLE);
        } else {
            providerViewHolder.providerDivider.setVisibility(View.GONE);
        }

        providerViewHolder.imageViewProvider.setVisibility(View.VISIBLE);

        final String providerName = provider.getFirstName() + " " + provider.getLastName();
        final String providerType = provider.getSpecialty().getTitle();

        providerViewHolder.textViewName.setText(providerName);
        providerViewHolder.textViewType.setText(providerType);

        ImageUtils.loadImageIntoImageView(provider.getProviderImageURL(), providerViewHolder.imageViewProvider, R.drawable.img_provider_photo_placeholder);

        // set formatted locale with locale available from supported language
        final Locale FORMATTED_LOCALE = Utils.getSupportedLocale(context);
        // A null slot array counts as zero slots, so the line is still shown.
        int availableTimeOfDays = provider.getAvailableAppointmentTimeSlots() != null ? provider.getAvailableAppointmentTimeSlots().length : 0;
        String formatString;
        // Only exactly one slot uses the singular string; 0 and any other count use the plural
        // one, e.g. 5 slots formats that string with 5.
        if (availableTimeOfDays == 1) {
            formatString = context.getResources().getString(R.string.appointment_times_text_1);
        } else {
            formatString = context.getResources().getString(R.string.appointment_times_text);
        }
        // The supported locale decides how the number is rendered, so it matches the app's
        // language rather than the device default.
        providerViewHolder.apptAvailabilityText.setText(String.format(FORMATTED_LOCALE, formatString, availableTimeOfDays));
        providerViewHolder.apptAvailabilityText.setVisibility(View.VISIBLE);

    }

    /**
     * Caches the row widgets so the static helpers can fill a row without looking views up again;
     * each helper uses only the fields its row kind needs.
     */
    public static class ProviderViewHolder {
        //Declare holding widgets
        public View providerDivider;
        public LinearLayout providerLayout;
        public TextView textViewName;
        public TextView textViewType;
        public ImageView imageViewProvider;
        public TextView textViewAvailability;
        public ImageView imageViewAvailability;
        public GridView availabilityGrid;
        public TextView apptAvailabilityText;
        public TextView practiceName;

        /**
         * Each field is null when its id is absent from the given layout, and a cast throws
         * ClassCastException if the widget under that id has a different type.
         */
        public ProviderViewHolder(View base) {
            providerDivider = base.findViewById(R.id.practice_provider_list_provider_divider);
            providerLayout = (LinearLayout) base.findViewById(R.id.practice_providers_list_item_layout);
            textViewName = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_name);
            textViewType = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_type);
            imageViewProvider = (ImageView) base.findViewById(R.id.practice_providers_list_item_provider_image);
            textViewAvailability = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_availability);
            imageViewAvailability = (ImageView) base.findViewById(R.id.practice_providers_list_item_provider_availability_icon);
            availabilityGrid = (GridView) base.findViewById(R.id.practice_providers_availability_grid);
            apptAvailabilityText = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_appt_availability);
            practiceName = (TextView) base.findViewById(R.id.practice_providers_list_item_practice_name);
        }

    }
}
