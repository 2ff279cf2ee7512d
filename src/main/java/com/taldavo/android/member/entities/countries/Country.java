/*
 * A country with a code, a name and its states. The name-only constructor leaves the code and the
 * state list null, so callers must check states before iterating.
 */
package com.taldavo.android.member.entities.countries;

import com.taldavo.android.member.entities.states.State;

import java.util.List;

/**
 * A country the installation serves, with its states.
 */
public class Country {
    private String code;
    private String name;
    private List<State> states;

    public Country(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<State> getStates() {
        return states;
    }
}
