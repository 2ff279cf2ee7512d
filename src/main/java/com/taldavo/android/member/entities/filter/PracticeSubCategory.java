/*
 * Describes one subcategory of the practice filter by identity, name and practice count, all
 * read-only through getters.
 */
package com.taldavo.android.member.entities.filter;

import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.Identity;

/**
 * A subcategory of the practice filter and how many practices it holds.
 */
public class PracticeSubCategory extends AbsParcelableEntity {
    public static final AbsParcelableCreator<PracticeSubCategory> CREATOR = new AbsParcelableCreator<>(PracticeSubCategory.class);

    private Identity id;
    private String name;
    /**
     * A primitive int, so it reads 0 rather than null when no count was filled in.
     */
    private int practiceCount;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPracticeCount() {
        return practiceCount;
    }
}
