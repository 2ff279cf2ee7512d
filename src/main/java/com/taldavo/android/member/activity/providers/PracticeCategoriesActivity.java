/*
 * Shows a full-screen picker of practice sub-categories. A caller builds the launch intent from a
 * category list and the current sub-category, and onCreate passes both to a
 * PracticeCategoriesFragment placed in the layout's placeholder. The fragment finishes this
 * activity with RESULT_OK. Back and the toolbar close button finish it with RESULT_CANCELED
 * instead. Every exit uses the same stay/slide-out-down animation.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.filter.PracticeCategory;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;

import java.util.ArrayList;
import java.util.List;

public class PracticeCategoriesActivity extends BaseApplicationFragmentActivity {
    public static final String PRACTICE_CATEGORY_LIST = "practiceCategoryList";
    public static final String CURRENT_SUB_CATEGORY = "CURRENT_SUB_CATEGORY";

    public static final int REQUEST_FILTER_CATEGORY = 105;
    /**
     * Key under which the fragment puts the chosen sub-category in the result intent. The "all
     * services" choice leaves this key out.
     */
    public static final String SELECTED_SUB_CATEGORY = "SELECTED_SUB_CATEGORY";

    public static Intent makeIntent(Context context, List<PracticeCategory> categoryList,
                                    PracticeSubCategory currentSubCategory) {
        final Intent activityIntent = new Intent(context, PracticeCategoriesActivity.class);
        // The cast checks only the runtime class, so callers must pass an ArrayList; any other
        // List implementation throws ClassCastException here.
        activityIntent.putParcelableArrayListExtra(PRACTICE_CATEGORY_LIST, (ArrayList<? extends Parcelable>) categoryList);
        activityIntent.putExtra(CURRENT_SUB_CATEGORY, currentSubCategory);
        return activityIntent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_filter_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.filter_title));
        toolbar.setNavigationIcon(R.drawable.close);
        setSupportActionBar(toolbar);

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // it already holds, and adding it again would put a second copy in the placeholder.
        if (savedInstanceState == null) {
            ArrayList<PracticeCategory> categoryList = getIntent().getParcelableArrayListExtra(PRACTICE_CATEGORY_LIST);

            PracticeSubCategory currentSubCategory = getIntent().getParcelableExtra(CURRENT_SUB_CATEGORY);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = PracticeCategoriesFragment.newInstance(categoryList, currentSubCategory);
            ft.add(R.id.filter_fragment_placeholder, fragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so this method does the finishing itself. RESULT_CANCELED tells the
        // caller that no choice was made.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the close navigation icon, counts as cancel; returning true
        // marks the event as handled.
        onBackPressed();
        return true;
    }

}
