/*
 * Shows practice categories as an expandable list whose children are their sub-categories, with an
 * "all services" entry above it. The arguments from newInstance supply the list and the current
 * sub-category, and onCreateView reads them. The current sub-category is found by persistent id
 * and highlighted in two places: its child row, and any collapsed group containing it, which also
 * shows its name under the title. Tapping a child finishes the host activity with that
 * sub-category as the result. Tapping "all services" finishes with RESULT_OK and no sub-category
 * extra. The inner adapter reads currentSubCategory and selectedTextColor from the fragment, so
 * onCreateView sets both before attaching the adapter.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.filter.PracticeCategory;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;

import java.util.ArrayList;
import java.util.List;

public class PracticeCategoriesFragment extends Fragment {

    /**
     * The child click listener reads this list by position, and the adapter holds a reference to
     * the same list, so group and child positions agree between them.
     */
    List<PracticeCategory> categories;
    public PracticeSubCategory currentSubCategory;
    int selectedTextColor;

    /**
     * The values go into the argument bundle rather than constructor fields, so Android can
     * restore them when it recreates the fragment.
     */
    public static PracticeCategoriesFragment newInstance(ArrayList<PracticeCategory> categories, PracticeSubCategory currentSubCategory) {
        final Bundle args = new Bundle();
        args.putParcelableArrayList(PracticeCategoriesActivity.PRACTICE_CATEGORY_LIST, categories);
        args.putParcelable(PracticeCategoriesActivity.CURRENT_SUB_CATEGORY, currentSubCategory);

        PracticeCategoriesFragment categoriesFragment = new PracticeCategoriesFragment();
        categoriesFragment.setArguments(args);
        return categoriesFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.practice_filter_fragment, container, false);
        TextView allServicesTextView = (TextView) contentView.findViewById(R.id.all_services_textview);
        ExpandableListView categoryFilterList = (ExpandableListView) contentView.findViewById(R.id.filter_list_view);

        Bundle arguments = getArguments();
        categories = arguments.getParcelableArrayList(PracticeCategoriesActivity.PRACTICE_CATEGORY_LIST);
        currentSubCategory = arguments.getParcelable(PracticeCategoriesActivity.CURRENT_SUB_CATEGORY);
        selectedTextColor = ContextCompat.getColor(getContext(), R.color.color_start_blue);

        // Null means no sub-category is chosen, so "all services" is the active entry and gets the
        // highlight color.
        if (currentSubCategory == null) {
            allServicesTextView.setTextColor(selectedTextColor);
        }

        categoryFilterList.setAdapter(new CategoryItemAdapter(categories));


        categoryFilterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // groupPosition and childPosition index the same lists that the adapter counts in
                // getGroupCount and getChildrenCount, so the tapped row maps to this sub-category.
                PracticeSubCategory selectedPracticeSubCategory = categories.get(groupPosition).getSubCategories().get(childPosition);
                Intent intent = new Intent();
                intent.putExtra(PracticeCategoriesActivity.SELECTED_SUB_CATEGORY, selectedPracticeSubCategory);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
                return false;
            }
        });

        allServicesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This result carries no SELECTED_SUB_CATEGORY extra, so the caller reads null for
                // that key. That null tells "all services" apart from a chosen sub-category.
                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        });

        return contentView;
    }

    /**
     * Child data comes straight from categories by position, in getChildView and in the fragment's
     * click listener, not through getChild.
     */
    public class CategoryItemAdapter extends BaseExpandableListAdapter {
        List<PracticeCategory> categories;
        private LayoutInflater inflater;

        public CategoryItemAdapter(List<PracticeCategory> categoryList) {
            categories = categoryList;
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getGroupCount() {
            return categories.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return categories.get(groupPosition).getSubCategories().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return categories.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so each row starts from the layout defaults. No
            // highlight or label left over from another group's row can remain.
            View view = inflater.inflate(R.layout.category_item_view, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.category_title);
            textView.setText(categories.get(groupPosition).getTitle());
            ImageView iconImage = (ImageView) view.findViewById(R.id.group_icon);
            iconImage.setImageResource(isExpanded ? R.drawable.ic_action_android_up : R.drawable.ic_action_android_expand);

            TextView subCategoryName = (TextView) view.findViewById(R.id.sub_category_name);

            // A collapsed group scans its sub-categories for the current persistent id. On a match
            // it colors the title and shows the chosen name beneath it, so the selection is
            // visible without expanding. TextUtils.equals also counts two null ids as equal.
            if (currentSubCategory != null && !isExpanded) {
                PracticeCategory category = (PracticeCategory) getGroup(groupPosition);
                for (PracticeSubCategory subCategory : category.getSubCategories()) {
                    if (TextUtils.equals(subCategory.getId().getPersistentId(), currentSubCategory.getId().getPersistentId())) {
                        textView.setTextColor(selectedTextColor);
                        subCategoryName.setText(subCategory.getName());
                        subCategoryName.setVisibility(View.VISIBLE);
                    }
                }
            }

            // When expanded, the label is hidden because the child row below already carries the
            // highlight.
            if (isExpanded) {
                subCategoryName.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View view = inflater.inflate(R.layout.subcategory_item_view, parent, false);
            PracticeSubCategory subCategory = categories.get(groupPosition).getSubCategories().get(childPosition);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(subCategory.getName());

            TextView practiceCount = (TextView) view.findViewById(R.id.practice_count);

            // A count of 1 uses the singular string. Any other count, such as 0 or 3, is formatted
            // into practice_count.
            practiceCount.setText((subCategory.getPracticeCount() == 1) ?
                    getString(R.string.one_practice_in_category) : getString(R.string.practice_count, subCategory.getPracticeCount()));

            // Uses the same persistent-id comparison as getGroupView, so the highlighted child
            // belongs to the group that showed its name while collapsed.
            if (currentSubCategory != null && TextUtils.equals(subCategory.getId().getPersistentId(), currentSubCategory.getId().getPersistentId())) {
                name.setTextColor(selectedTextColor);
                practiceCount.setTextColor(selectedTextColor);
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
