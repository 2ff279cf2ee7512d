package com.taldavo.android.member.entities.filter;

import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.List;

/**
 * A service category that groups the practice subcategories of the practice filter.
 */
public class PracticeCategory extends AbsParcelableEntity {
    public static final AbsParcelableCreator<PracticeCategory> CREATOR = new AbsParcelableCreator<>(PracticeCategory.class);

    private String title;
    private List<PracticeSubCategory> subCategories;

    public String getTitle() {
        return title;
    }

    public List<PracticeSubCategory> getSubCategories() {
        return subCategories;
    }
}
