package com.taldavo.android.member.entities.engagement;

/**
 * One condition or allergy of the member's medical history, and whether the member has it now.
 */
public class MedicalHistoryItem {
    private String name;
    private boolean current;

    public String getName() {
        return name;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
