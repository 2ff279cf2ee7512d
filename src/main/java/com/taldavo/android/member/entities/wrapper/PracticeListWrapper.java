/*
 * Gson target for a response whose practice list sits under the JSON key practiceList. getWrapped
 * returns the list, or null if the key is absent.
 */
package com.taldavo.android.member.entities.wrapper;

import com.taldavo.android.member.entities.AbsEntityWrapper;
import com.taldavo.android.member.entities.practices.PracticeList;
import com.google.gson.annotations.Expose;

/**
 * This class wraps a response containing a practice list.
 */
public class PracticeListWrapper
        extends AbsEntityWrapper<PracticeList> {

    @Expose
    private PracticeList practiceList;

    @Override
    public PracticeList getWrapped() {
        return practiceList;
    }
}
