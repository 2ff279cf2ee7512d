package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * Shows the account details screen. The Up button and the back button both leave by starting
 * SettingsActivity and finishing this activity.
 */
public class MyAccountActivity extends BaseApplicationFragmentActivity {

	public final String ACCOUNT_INFO = "accountInfo";

	/**
	 * Read from the launching intent's "dualPane" extra. It stays false when the intent has no
	 * extras or no such key.
	 */
	boolean dualPane = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle b = getIntent().getExtras();

		if (b != null)
			dualPane = b.getBoolean("dualPane");

		// INITIALIZE THE ACTION BAR
		// (which holds the logo, main menu, and settings for the app)
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// This layout must supply R.id.settings_content before the transaction runs, because
		// the account fragment is placed into that container.
		setContentView(R.layout.settings_content);

		// only build the fragments on first creation; on re-creation they are
		// restored from the saved state.
		if (savedInstanceState == null) {
			final MemberAppData memAppData = MemberAppData.getInstance();

			// this code accounts for the possibility that our user has not yet
			// logged in (has likely come to my Account from enrollment activity).
			// this will request login. Otherwise, since a login is required for
			// this activity we will not request one.
			if (memAppData.getAccountKey() == null) {
				// The "enrollment" flag is the only extra handed to requestLogin. The fragments
				// below are still added while that login is pending.
				final Bundle bundle = new Bundle();
				bundle.putBoolean("enrollment", true);
				this.requestLogin(false, bundle);
			}

			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();

			final MyAccountFragment fragment = MyAccountFragment.newInstance(dualPane);
			ft.add(R.id.settings_content, fragment);

			final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
			// Added with a tag and no container id, so this fragment has no view. The tag is the
			// only way to find it again.
			ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

			// commit() is asynchronous, so both fragments attach after onCreate has returned.
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Up is handled the same as back, so it also opens SettingsActivity rather than returning
		// to whatever screen came before.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// This never pops back to the caller. It always starts a new SettingsActivity and closes
		// this one.
		final Intent intent = new Intent(this, SettingsActivity.class);
		this.startActivity(intent);
		finish();
	}

	/**
	 * MyAccountFragment which shows the account details for the logged-in
	 * user.
	 */
	public static class MyAccountFragment extends TrackingFragment {

		/** The LOG_TAG to be used for debugging. */
		protected static final String LOG_TAG = MyAccountFragment.class.getName();

		/**
		 * Set from the "dualPane" argument only when a view is actually built in onCreateView.
		 */
		boolean dualPane = false;

		/**
		 * Create a new instance of the MyAccountFragment, providing "dualPane" as
		 * an argument.
		 */
		public static MyAccountFragment newInstance(final boolean dualPane) {
			// Passed through arguments so the value survives when the system re-creates the
			// fragment from saved state.
			final MyAccountFragment f = new MyAccountFragment();

			final Bundle args = new Bundle();
			args.putBoolean("dualPane", dualPane);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onAttach(final Activity activity) {
			super.onAttach(activity);
		}

		/**
		 * Returns null, and so shows no UI, when there is no container or when MemberAppData has
		 * no member info.
		 */
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {
			View myAccountView;

			if (container == null) {
				// We have different layouts, and in one of them this
				// fragment's containing frame doesn't exist. The fragment
				// may still be created from its saved state, but there is
				// no reason to try to create its view hierarchy because it
				// won't be displayed. Note this is not needed -- we could
				// just run the code below, where we would create and return
				// the view hierarchy; it would just never be used.
				myAccountView = null;
			}
			else {

				final MemberAppData memAppData = MemberAppData.getInstance();
				final Member memberInfo = memAppData.getMemberInfo();

				// if memberInfo is null there is an error obtaining the member
				// information and we do not want to display any member info.
				if (memberInfo == null)
					myAccountView = null;
				else {
					final Bundle b = getArguments();

					if (b != null)
						dualPane = b.getBoolean("dualPane");

					// attachToRoot is false because the fragment manager adds the returned view to
					// the container itself.
					myAccountView = inflater.inflate(R.layout.my_account, container, false);

					final TextView headerTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_header_text);
					final TextView nameTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_name_text);
					final TextView dateOfBirthTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_dob_text);
					final TextView genderTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_gender_text);
					final TextView emailTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_email_text);
					final TextView phoneTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_phone_text);
					final TextView phoneLabel = (TextView) myAccountView
							.findViewById(R.id.myAccount_phone_label);
					final View phoneDivider = myAccountView
							.findViewById(R.id.myAccount_phone_divider);
					final TextView webAddressTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_web_address_text);
					final View addressDivider = myAccountView
							.findViewById(R.id.myAccount_address_divider);
					final TextView addressLabel = (TextView) myAccountView
							.findViewById(R.id.myAccount_address_label);
					final TextView addressTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_address_text);
					final View usernameDivider = myAccountView
							.findViewById(R.id.myAccount_username_divider);
					final TextView usernameLabel = (TextView) myAccountView
							.findViewById(R.id.myAccount_username_label);
					final TextView usernameTxt = (TextView) myAccountView
							.findViewById(R.id.myAccount_username_text);

					final String GENDER_MALE = getString(R.string.misc_sex_male);
					final String GENDER_FEMALE = getString(R.string.misc_sex_female);

					// reformat the date according to the date format for the style of
					// the currently running platform.
					final Date formattedDate = Utils.convertDateString(getContext(),
							memberInfo.getDob());
					final String dateISO = Utils.getDateFormat(getActivity()).format(formattedDate);

					final String name = Utils.getFullName(getActivity(),
							memberInfo.getFirstName(), memberInfo.getMiddleInitial(),
							memberInfo.getLastName());

					final String header = getString(R.string.myAccount_header_text,
							Utils.getOnlineCareBaseUrl(getActivity()));

					headerTxt.setText(header);

					nameTxt.setText(name);

					emailTxt.setText(memberInfo.getEmail());

					webAddressTxt.setText(Utils.getOnlineCareBaseUrl(getActivity()));

					dateOfBirthTxt.setText(dateISO);

					// Only the exact, case-sensitive value "M" shows male. Any other value,
					// including "m", shows female.
					if (memberInfo.getGender().equals("M"))
						genderTxt.setText(GENDER_MALE);
					else
						genderTxt.setText(GENDER_FEMALE);

					final String phoneNumber = memberInfo.getPhoneNumber();
					// The phone label, text and divider are only made visible here, so a null
					// number leaves them in their layout state.
					if (phoneNumber != null) {
						phoneTxt.setText(Utils.getFormattedPhoneNumber(getActivity(), phoneNumber));
						phoneTxt.setVisibility(View.VISIBLE);
						phoneLabel.setVisibility(View.VISIBLE);
						phoneDivider.setVisibility(View.VISIBLE);
					}

					// A formatted address takes priority, and the individual address fields are
					// then ignored.
					if (memberInfo.getFormattedAddress() != null) {
						addressLabel.setVisibility(View.VISIBLE);
						addressTxt.setVisibility(View.VISIBLE);
						addressDivider.setVisibility(View.VISIBLE);
						addressTxt.setText(memberInfo.getFormattedAddress().toString());
					}
					else if (memberInfo.getAddress1() != null || memberInfo.getAddress2() != null
							|| memberInfo.getCity() != null || memberInfo.getAddressState() != null
							|| memberInfo.getZipCode() != null) {
						addressLabel.setVisibility(View.VISIBLE);
						addressTxt.setVisibility(View.VISIBLE);
						addressDivider.setVisibility(View.VISIBLE);

						// For example, "1 Main St", an empty address2, "Springfield", state code
						// "IL" and "62701" give "1 Main St\nSpringfield, IL 62701".
						final StringBuilder address = new StringBuilder();
						if (memberInfo.getAddress1() != null)
							address.append(memberInfo.getAddress1()).append("\n");
						// An empty address2 is skipped so the text has no blank line. The other
						// fields are only checked for null.
						if (memberInfo.getAddress2() != null && !memberInfo.getAddress2().equals(""))
							address.append(memberInfo.getAddress2()).append("\n");
						if (memberInfo.getCity() != null)
							address.append(memberInfo.getCity()).append(", ");
						if (memberInfo.getAddressState() != null)
							address.append(memberInfo.getAddressState().getCode());
						if (memberInfo.getZipCode() != null)
							address.append(" ").append(memberInfo.getZipCode());

						addressTxt.setText(address.toString());
					}
					if (!memberInfo.getEmail().equalsIgnoreCase(memberInfo.getUsername())) {
						usernameLabel.setVisibility(View.VISIBLE);
						usernameTxt.setVisibility(View.VISIBLE);
						usernameDivider.setVisibility(View.VISIBLE);
						usernameTxt.setText(memberInfo.getUsername());
					}
				}
			}

			return myAccountView;
		}

	}

}
