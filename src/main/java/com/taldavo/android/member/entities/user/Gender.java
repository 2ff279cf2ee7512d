package com.taldavo.android.member.entities.user;

/**
 * A person's gender, as the server codes it.
 */
public enum Gender {
    M,
    F
}
