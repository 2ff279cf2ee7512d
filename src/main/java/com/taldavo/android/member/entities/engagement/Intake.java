/*
 * Pairs an intake's identity with its list of question strings. The getter returns the held list
 * itself, so changes made through it alter this object.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

import java.util.List;

/**
 * The triage questions a visit asks.
 */
public class Intake {
    private Identity id;
    private List<String> questions;

    public Identity getId() {
        return id;
    }

    public List<String> getQuestions() {
        return questions;
    }
}
