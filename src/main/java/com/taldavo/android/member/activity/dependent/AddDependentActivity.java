/*
 * Collects a dependent's first and last name, date of birth and gender, and hands them to a
 * headless responder that adds the dependent. The responder's success callback tracks the
 * enrollment and finishes with the new dependent as the result. Its error callback only shows a
 * dialog, leaving the entered values in place for another try.
 */
package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.fragment.AddDependentResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Locale;

/**
 * Form to add a dependent; returns RESULT_OK with the new dependent in the extra "dependent".
 */
public class AddDependentActivity extends BaseApplicationFragmentActivity implements
        AddDependentResponderFragment.OnDependentAddedListener {

    private static final String DEPENDENT = "dependent";
    private static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponder";

    public static Intent makeIntent(final Context context, final boolean fromEnrollment) {
        return new Intent(context, AddDependentActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_dependent);
        setTitle(R.string.add_dependent_title);

        findViewById(R.id.add_dependent_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addDependent();
            }
        });
    }

    private void addDependent() {
        final EditText firstName = (EditText) findViewById(R.id.add_dependent_first_name);
        final EditText lastName = (EditText) findViewById(R.id.add_dependent_last_name);
        // The last name is checked only after the first name passes, so one error shows at a time.
        if (Utils.validateHasText(this, firstName, R.string.add_dependent_first_name_error, 1)
                && Utils.validateHasText(this, lastName, R.string.add_dependent_last_name_error, 1)) {
            final DatePicker dob = (DatePicker) findViewById(R.id.add_dependent_dob);
            // Any checked id other than the male button sends "F". That includes none checked,
            // which getCheckedRadioButtonId reports as -1.
            final String gender = ((RadioGroup) findViewById(R.id.add_dependent_gender)).getCheckedRadioButtonId()
                    == R.id.add_dependent_male ? "M" : "F";
            // The date goes out as year-month-day with Locale.US digits. DatePicker months start
            // at 0, so the fifth of March 2010 gives year 2010, month 2 + 1, day 5, which formats
            // as 2010-03-05.
            getSupportFragmentManager().beginTransaction()
                    .add(AddDependentResponderFragment.newInstance(firstName.getText().toString(), lastName.getText().toString(),
                            String.format(Locale.US, "%04d-%02d-%02d", dob.getYear(), dob.getMonth() + 1, dob.getDayOfMonth()),
                            gender), ADD_DEPENDENT_RESPONDER_TAG)
                    .commit();
        }
    }

    @Override
    public void onDependentAdded(final Dependent dependent) {
        MemberAppData.getInstance().getEventTrackerCollection().trackChildEnrollment();
        setResult(RESULT_OK, new Intent().putExtra(DEPENDENT, dependent));
        finish();
    }

    @Override
    public void onDependentAddedError() {
        // A failed add keeps the form and its values, so the member can tap the button again.
        CustomAlertDialogFragment.showSimpleDialog(this, "add_dependent_error", R.string.add_dependent_error);
    }
}
