// Stand-in for the TUNE SDK class of that name, which no package registry serves.
package com.tune;

import java.util.List;

public class TuneEvent {

    public TuneEvent(String eventName) {
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        return this;
    }
}
