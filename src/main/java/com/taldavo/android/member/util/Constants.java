package com.taldavo.android.member.util;

/**
 * Request codes shared by several screens.
 */
public class Constants {

    public static final int ADD_DEPENDENT_REQUEST = 1;
    public static final int CHOOSE_WHO_REQUEST = 2;
}
