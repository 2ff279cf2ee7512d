package com.taldavo.android.member.entities.states;

/**
 * A state (or region) of a country. A legal residence is a state the member may be seen from.
 */
public class State {
    private String code;
    private String name;
    private boolean rxDisabled;
    private boolean legalResidence;

    public State(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isRxDisabled() {
        return rxDisabled;
    }

    public boolean isLegalResidence() {
        return legalResidence;
    }
}
