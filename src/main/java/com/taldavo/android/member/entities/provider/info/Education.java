package com.taldavo.android.member.entities.provider.info;

/**
 * Where and when a provider graduated.
 */
public class Education {
    private String schoolName;
    private Long gradYear;

    public String getSchoolName() {
        return schoolName;
    }

    public Long getGradYear() {
        return gradYear;
    }
}
