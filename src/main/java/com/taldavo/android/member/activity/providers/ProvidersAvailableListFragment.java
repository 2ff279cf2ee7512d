/*
 * Shows one practice's available-now tab: a first-available row for each on-demand specialty, then
 * the providers. ProvidersFragment pushes data in through update. A tap on a provider row asks the
 * inherited listener for details without availability. The host activity must implement
 * OnFirstAvailableSpecialtyListener. The nested PracticeProvidersAdapter also serves the
 * scheduling tab in schedule mode, which shows no specialty rows and uses a different row layout
 * and binder.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * The "available now" tab of a practice: a first-available row per on-demand specialty, then the
 * providers with their live availability.
 */
public class ProvidersAvailableListFragment extends ProviderListFragment {

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement the listener. The
        // adapter is set at attach time, so update can run as soon as the fragment is attached.
        setListAdapter(new PracticeProvidersAdapter(context, false,
                (PracticeProvidersAdapter.OnFirstAvailableSpecialtyListener) context));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.providers_available_none_found));
    }

    /**
     * Package-private, so ProvidersFragment can feed the list.
     */
    void update(Practice practice, OnDemandSpecialty[] onDemandSpecialties, Provider[] providers) {
        ((PracticeProvidersAdapter) getListAdapter()).update(practice, onDemandSpecialties, providers);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The tapped position is stored in the inherited currentCheckPosition.
        currentCheckPosition = position;
        if (listener != null) {
            // Specialty rows set their own click listener on the row view, and it takes the tap.
            // Positions reaching here are therefore expected to be provider rows, which the cast
            // relies on.
            listener.requestProviderDetails((Provider) getListAdapter().getItem(position), false, null, false);
        }
    }

    /**
     * Rows of on-demand specialties (first available) followed by provider rows, bound with the
     * ProviderListFragment binders: live availability, or appointment counts in schedule mode.
     */
    public static class PracticeProvidersAdapter extends BaseAdapter {

        public interface OnFirstAvailableSpecialtyListener {
            void startFirstAvailable(OnDemandSpecialty onDemandSpecialty);
        }

        private final LayoutInflater layoutInflater;
        /**
         * Fixed for the adapter's lifetime. It picks the row layout and the binder for every
         * provider row.
         */
        private final boolean scheduleMode;
        /**
         * Null in schedule mode. That is harmless there only because the scheduling list passes
         * null specialties, so no specialty row exists to call it.
         */
        private final OnFirstAvailableSpecialtyListener firstAvailableListener;
        private Practice practice;
        /**
         * Both arrays start empty so getCount and getItem work before the first update.
         */
        private OnDemandSpecialty[] onDemandSpecialties = new OnDemandSpecialty[0];
        private Provider[] providers = new Provider[0];

        public PracticeProvidersAdapter(Context context, boolean scheduleMode, OnFirstAvailableSpecialtyListener firstAvailableListener) {
            layoutInflater = LayoutInflater.from(context);
            this.scheduleMode = scheduleMode;
            this.firstAvailableListener = firstAvailableListener;
        }

        /**
         * Null arrays count as empty.
         */
        public void update(Practice practice, OnDemandSpecialty[] onDemandSpecialties, Provider[] providers) {
            this.practice = practice;
            this.onDemandSpecialties = onDemandSpecialties != null ? onDemandSpecialties : new OnDemandSpecialty[0];
            this.providers = providers != null ? providers : new Provider[0];
            notifyDataSetChanged();
        }

        /**
         * Web-available, web-busy and phone-available count as available. equals is called on the
         * constants, so a null availability gives false.
         */
        static boolean isAvailable(Provider provider) {
            MobileAvailability availability = provider.getMobileAvailability();
            return MobileAvailability.WEB_AVAILABLE.equals(availability) || MobileAvailability.WEB_BUSY.equals(availability)
                    || MobileAvailability.PHONE_AVAILABLE.equals(availability);
        }

        @Override
        public int getCount() {
            // For example, 2 specialties and 3 providers give 5 rows: positions 0–1 are
            // specialties, and positions 2–4 are providers at index position − 2.
            return onDemandSpecialties.length + providers.length;
        }

        @Override
        public Object getItem(int position) {
            return position < onDemandSpecialties.length ? onDemandSpecialties[position] : providers[position - onDemandSpecialties.length];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle a row only into a row of the same kind. getView
            // relies on that to reuse convertView without checking its layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < onDemandSpecialties.length ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (position < onDemandSpecialties.length) {
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.first_available_list_item, parent, false);
                }
                final OnDemandSpecialty onDemandSpecialty = onDemandSpecialties[position];
                // The click listener is set on every bind, because a recycled specialty row may
                // have belonged to a different specialty.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        firstAvailableListener.startFirstAvailable(onDemandSpecialty);
                    }
                });
                return view;
            }
            if (view == null) {
                view = layoutInflater.inflate(scheduleMode ? R.layout.providers_schedule_list_item : R.layout.providers_available_list_item,
                        parent, false);
                // The holder is created once per inflated view and read back from the tag on
                // reuse.
                view.setTag(new ProviderViewHolder(view));
            }
            ProviderViewHolder holder = (ProviderViewHolder) view.getTag();
            int index = position - onDemandSpecialties.length;
            if (scheduleMode) {
                // position > 0 is false only for the very first row of the whole list, including
                // specialty rows.
                handleScheduleView(practice, providers[index], holder, position > 0, view.getContext());
            } else {
                // Only the first available provider is coloured.
                boolean firstAvailableShown = false;
                // The loop sets the flag if any provider before this one is available. For
                // example, with providers [offline, phone-available, web-available], index 0 and
                // index 1 get false and index 2 gets true. Each bind rescans from the start.
                for (int i = 0; i < index && !firstAvailableShown; i++) {
                    firstAvailableShown = isAvailable(providers[i]);
                }
                handleProviderView(providers[index], holder, position > 0, firstAvailableShown, view, false);
            }
            return view;
        }
    }
}
