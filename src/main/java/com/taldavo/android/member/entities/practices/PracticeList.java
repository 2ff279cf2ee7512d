package com.taldavo.android.member.entities.practices;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.filter.PracticeCategory;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Defines a list of practices and practice categories.
 *
 */
public class PracticeList extends AbsEntity {

    /**
     * No setters, so both lists come only from deserialization. Each getter returns the stored
     * list, or null when the JSON left it out.
     */
    @Expose
    private List<PracticeCategory> categories;

    @Expose
    private List<Practice> practices;

    /**
     * Returns the list of practices.
     *
     * @return the list of practices.
     */
    public List<Practice> getPractices() {
        return practices;
    }

    /**
     * Returns the list of practice categories.
     *
     * @return the list of practice categories.
     */
    public List<PracticeCategory> getCategories() {
        return categories;
    }

    /**
     * Android reads this field by name when unparceling a PracticeList.
     */
    public static final AbsParcelableEntity.AbsParcelableCreator<PracticeList> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(PracticeList.class);

}
