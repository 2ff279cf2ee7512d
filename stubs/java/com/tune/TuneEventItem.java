// Stand-in for the TUNE SDK class of that name, which no package registry serves.
package com.tune;

public class TuneEventItem {

    public TuneEventItem(String itemName) {
    }

    public TuneEventItem withAttribute1(String attribute) {
        return this;
    }

    public TuneEventItem withAttribute2(String attribute) {
        return this;
    }

    public TuneEventItem withAttribute3(String attribute) {
        return this;
    }
}
