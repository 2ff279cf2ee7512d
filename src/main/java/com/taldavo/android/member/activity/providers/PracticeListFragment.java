/*
 * Lists practices in a RecyclerView, optionally followed by one footer card offering all available
 * appointments for the current sub-category. The host activity must implement
 * PracticesFragment.OnPracticeListInteractionListener, which onAttach checks. Taps on a practice
 * card go to requestPracticeProvidersList, and taps on the footer go to
 * showSubCategoryAvailability. updatePractices stores its data in fields: onCreateView builds the
 * adapter from those fields, and updateAdapter pushes later changes into an existing adapter, so
 * calls made before or after the view exists both take effect. A null or empty list shows an
 * empty-state view instead of the cards.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.util.ImageUtils;
import com.squareup.picasso.Callback;

import java.util.List;

public class PracticeListFragment extends TrackingFragment {
    private static final String LOG_TAG = PracticeListFragment.class.getName();

    protected PracticeListAdapter adapter;
    public static ProvidersFragment newInstance() {
        return new ProvidersFragment();
    }
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onAttach and cleared in onDetach. The item click handler checks for null, so taps
     * arriving while detached are dropped.
     */
    protected PracticesFragment.OnPracticeListInteractionListener listener;
    /**
     * Hold the latest values from updatePractices. The adapter keeps its own references, which
     * updateAdapter refreshes.
     */
    List<Practice> practiceList;
    PracticeSubCategory practiceSubCategory;
    boolean showAvailableAppointments;
    boolean dualPane;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.practices_tab, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.practices_recyclerView);
        View noPracticesView = rootView.findViewById(R.id.practices_empty);

        // A null or empty list shows the empty view and hides the recycler view. The adapter is
        // still created, so later practices from updatePractices can be shown.
        if (practiceList == null || practiceList.isEmpty()) {
            noPracticesView.setVisibility(View.VISIBLE);
            if (dualPane) {
                View noPracticesImage = rootView.findViewById(R.id.practices_no_practices_iv);
                // findViewById returns null when the inflated layout has no view with that id,
                // hence the check.
                if (noPracticesImage != null) {
                    noPracticesImage.setVisibility(View.GONE);
                }
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            noPracticesView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Specify that changes in the content of the recycler view will not change its size. This is a
        // performance enhancement.
        recyclerView.setHasFixedSize(true);

        // Set the recycler view layout manager to a grid or linear layout given the configuration-dependent
        // value of "practice_list_grid_layout_span".
        int gridSpan = getResources().getInteger(R.integer.practice_list_grid_layout_span);
        // A span of 2 lays the cards out two per row; a span of 0 gives a single vertical column.
        if (gridSpan != 0) {
            layoutManager = new GridLayoutManager(getActivity(), gridSpan);
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }
        recyclerView.setLayoutManager(layoutManager);

        // Create the recycler view adapter and listen for events.
        adapter = new PracticeListAdapter(practiceList, practiceSubCategory, showAvailableAppointments, new PracticeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Boolean startOnSchedulingTab) {
                if (listener != null) {
                    // Positions past the practice list belong to the footer card. For example,
                    // with 4 practices and the footer shown, position 4 is the footer and calls
                    // showSubCategoryAvailability with a null second argument. Here practiceList
                    // cannot be null, because getItemCount returns 0 for a null list and so no
                    // item exists to click.
                    if (position < practiceList.size()) {
                        // Request the provider list for the given practice.
                        Practice practice = practiceList.get(position);
                        listener.requestPracticeProvidersList(practice, startOnSchedulingTab);
                    } else {
                        listener.showSubCategoryAvailability(practiceSubCategory, null);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity does not implement the interface, the cast throws, and the exception
            // is rethrown with a message naming the context.
            listener = (PracticesFragment.OnPracticeListInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPracticeListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops the fragment from holding the detached activity.
        listener = null;
    }

    /**
     * Update to the latest practices set.
     *
     * @param practices                 A collection of Practice objects
     * @param practiceSubCategory       The currently selected service
     * @param showAvailableAppointments Set to true to show the "View all available appointments for <service>"
     *                                  card at the bottom of the list of practices
     */
    public void updatePractices(List<Practice> practices,
                                PracticeSubCategory practiceSubCategory,
                                boolean showAvailableAppointments) {
        // The fields are written first. If the view does not exist yet, onCreateView later builds
        // the adapter from them.
        this.practiceList = practices;
        this.practiceSubCategory = practiceSubCategory;
        this.showAvailableAppointments = showAvailableAppointments;
        updateAdapter();
    }

    private void updateAdapter() {
        // The adapter is null until onCreateView has run, and that method already reads the new
        // fields, so there is nothing more to do.
        if (adapter != null) {
            View noPracticesView;
            // getView can be null while the adapter still exists, for example after the view is
            // destroyed. In that case only the adapter data is refreshed.
            if (getView() != null) {
                noPracticesView = getView().findViewById(R.id.practices_empty);
            } else {
                noPracticesView = null;
            }
            if (noPracticesView != null) {
                if (practiceList == null || practiceList.isEmpty()) {
                    noPracticesView.setVisibility(View.VISIBLE);
                    if (dualPane) {
                        View noPracticesImage = getView().findViewById(R.id.practices_no_practices_iv);
                        if (noPracticesImage != null) {
                            noPracticesImage.setVisibility(View.GONE);
                        }
                    }
                } else {
                    noPracticesView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // updatePracticeList takes only the list and the flag, so the sub-category is assigned
            // directly. It is set before that call so the rebind it triggers shows the new name on
            // the footer.
            adapter.practiceSubCategory = practiceSubCategory;
            adapter.updatePracticeList(practiceList, showAvailableAppointments);

            // Refresh the action bar menu, as well.
            if (getActivity() != null) {
                // Makes the activity rebuild its options menu so the menu matches the new data.
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    public void clearSelection() {
        // The adapter keeps no selection state, so clearing the selection just scrolls back to the
        // first card.
        recyclerView.scrollToPosition(0);
    }

    /**
     * The recycler view adapter class that does all the work (creating and binding the appropriate view holder
     * based on list index).
     *
     * There are several different view holders (currently just one for practices and one for the
     * "view availability" interface), so we need to track which index is which type. The practice list also
     * does not include the "view availability" card if that option isn't set, so the item count depends
     * on options.
     */
    private static class PracticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The view type depends only on position: indices below the practice count are practices,
         * and anything after them is the footer.
         */
        private static final int PRACTICE_TYPE = 0;
        private static final int AVAILABILITY_TYPE = 1;

        private List<Practice> practiceList;
        private PracticeSubCategory practiceSubCategory;
        private boolean showAvailableAppointments;
        private OnItemClickListener onItemClickListener;

        PracticeListAdapter(List<Practice> practiceList,
                            PracticeSubCategory practiceSubCategory,
                            boolean showAvailableAppoinments,
                            OnItemClickListener onItemClickListener) {
            this.practiceList = practiceList;
            this.practiceSubCategory = practiceSubCategory;
            this.showAvailableAppointments = showAvailableAppoinments;
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public int getItemViewType(int position) {
            int itemType;
            // With 3 practices, positions 0 to 2 are PRACTICE_TYPE and position 3 is
            // AVAILABILITY_TYPE. Position 3 exists only when getItemCount adds the footer.
            if (position < practiceList.size()) {
                itemType = PRACTICE_TYPE;
            } else {
                itemType = AVAILABILITY_TYPE;
            }
            return itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            RecyclerView.ViewHolder viewHolder = null;
            // Each view type gets its own layout and holder class. onBindViewHolder relies on this
            // pairing when it casts the holder.
            switch (viewType) {
                case PRACTICE_TYPE: {
                    View practiceCardView = inflater.inflate(R.layout.practice_list_item, parent, false);
                    viewHolder = new PracticeViewHolder(practiceCardView);
                    break;
                }
                case AVAILABILITY_TYPE: {
                    View availabilityCardView = inflater.inflate(R.layout.subcategory_availability_list_item, parent, false);
                    viewHolder = new AvailabilityViewHolder(availabilityCardView);
                    break;
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The type is recomputed from position, so the cast matches the holder that
            // onCreateViewHolder made for that same type.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case PRACTICE_TYPE:
                    bindPracticeViewHolder((PracticeViewHolder) holder, position);
                    break;
                case AVAILABILITY_TYPE:
                    bindAvailabilityHolder((AvailabilityViewHolder) holder, position);
                    break;
            }
        }

        private void bindPracticeViewHolder(final PracticeViewHolder holder, final int position) {
            Practice practice = practiceList.get(position);
            holder.practiceLogoImageView.setContentDescription(practice.getName());
            holder.practiceNameTextView.setText(practice.getName());
            // Holders are recycled, so every branch sets both views' visibility. With a logo, the
            // image is INVISIBLE, keeping its space, and the name is hidden until the Picasso
            // callback runs. onSuccess reveals the logo, and onError falls back to the name text.
            if (practice.hasLogo()) {
                holder.practiceLogoImageView.setVisibility(View.INVISIBLE);
                holder.practiceNameTextView.setVisibility(View.GONE);
                ImageUtils.loadImageIntoImageView(practice.getLogoUrl(), holder.practiceLogoImageView, 0, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.practiceLogoImageView.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onError() {
                        holder.practiceLogoImageView.setVisibility(View.GONE);
                        holder.practiceNameTextView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                holder.practiceLogoImageView.setVisibility(View.GONE);
                holder.practiceNameTextView.setVisibility(View.VISIBLE);
            }
            if (practice.isShowAvailableNow()) {
                holder.availableNowView.setVisibility(View.VISIBLE);
            } else {
                holder.availableNowView.setVisibility(View.GONE);
            }
            Context context = holder.schedulingView.getContext();
            if (practice.isShowScheduling()) {
                holder.schedulingView.setVisibility(View.VISIBLE);
                // When the available-now badge shares the card, the scheduling section uses the
                // shorter text.
                if (practice.isShowAvailableNow()) {
                    holder.schedulingViewText.setText(context.getText(R.string.practices_card_schedule_short_text));
                } else {
                    holder.schedulingViewText.setText(context.getText(R.string.practices_card_schedule_text));
                }
            } else {
                holder.schedulingView.setVisibility(View.GONE);
            }
            // Only when both sections are shown do they get separate listeners: available-now
            // passes false, scheduling passes true, and the divider between them appears.
            // Otherwise both listeners are removed. Clickable is also reset, because removing a
            // listener does not undo the clickable flag that an earlier listener set on a recycled
            // view.
            if (practice.isShowAvailableNow() && practice.isShowScheduling()) {
                holder.availableNowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(v, position, false);
                    }
                });
                holder.typeDividerView.setVisibility(View.VISIBLE);
                holder.schedulingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(v, position, true);
                    }
                });
            } else {
                holder.availableNowView.setOnClickListener(null);
                holder.availableNowView.setClickable(false);
                holder.schedulingView.setOnClickListener(null);
                holder.schedulingView.setClickable(false);
                holder.typeDividerView.setVisibility(View.GONE);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes null, so the listener can tell a tap on the card body from a tap on
                    // the scheduling or available-now section.
                    onItemClickListener.onItemClick(v, position, null);
                }
            });
        }

        private void bindAvailabilityHolder(final AvailabilityViewHolder holder, final int position) {
            // Set the service name in the "see availability" widget.
            if (practiceSubCategory != null) {
                holder.subCategoryNameTextView.setText(practiceSubCategory.getName());
            } else {
                // Clears the text when no sub-category is set, so a recycled footer holder shows
                // no stale name.
                holder.subCategoryNameTextView.setText("");
            }
            // Set up a click listener for the entire card.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes false, but the fragment's handler routes footer taps by position
                    // alone and does not read the flag.
                    onItemClickListener.onItemClick(v, position, false);
                }
            });

        }

        @Override
        public int getItemCount() {
            // The fragment may hand over a null practice list; show nothing then.
            if (practiceList == null) {
                return 0;
            }
            int count = practiceList.size();
            InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
            // The footer is counted only when the installation configuration enables it and the
            // caller asked for it. With 5 practices and both true the count is 6; if either is
            // false it is 5.
            if (installationConfiguration.isViewAllAppointmentsEnabled() && showAvailableAppointments) {
                count++; // Account for the additional footer.
            }
            return count;
        }

        public void updatePracticeList(List<Practice> practiceList, boolean showAvailableAppointments) {
            this.practiceList = practiceList;
            this.showAvailableAppointments = showAvailableAppointments;
            // Rebinds every item, including the footer, with the new list and flag. The fragment
            // sets practiceSubCategory separately, just before calling this.
            notifyDataSetChanged();
        }

        interface OnItemClickListener {
            /**
             * startOnSchedulingTab is a Boolean so it can be null. It is true from the scheduling
             * section, false from the available-now section or the footer, and null from the card
             * body.
             */
            void onItemClick(View view, int position, Boolean startOnSchedulingTab);
        }

        class PracticeViewHolder extends RecyclerView.ViewHolder {
            View container;
            ImageView practiceLogoImageView;
            TextView practiceNameTextView;
            View typeDividerView;
            View availableNowView;
            View schedulingView;
            TextView schedulingViewText;

            PracticeViewHolder(View view) {
                super(view);
                // The root view itself is the container, so a click listener on it covers the
                // whole card.
                container = view;
                practiceLogoImageView = (ImageView) view.findViewById(R.id.practice_card_image);
                practiceNameTextView = (TextView) view.findViewById(R.id.practice_card_name);
                typeDividerView = view.findViewById(R.id.practice_card_type_divider);
                availableNowView = (View) view.findViewById(R.id.practice_card_type_availableNow);
                schedulingView = (View) view.findViewById(R.id.practice_card_type_scheduling);
                schedulingViewText = (TextView) view.findViewById(R.id.practice_card_type_scheduling_text);
            }
        }

        class AvailabilityViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView subCategoryNameTextView;

            AvailabilityViewHolder(View view) {
                super(view);
                container = view;
                subCategoryNameTextView = (TextView) view.findViewById(R.id.practice_subcategory_name);
            }
        }

    }

}
