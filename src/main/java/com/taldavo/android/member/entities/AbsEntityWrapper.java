package com.taldavo.android.member.entities;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation for top level entity wrappers,
 * surfacing a link map with the generic entity
 */
public abstract class AbsEntityWrapper<T> {
    @Expose
    private List<RestLink> links;

    private Map<String, RestLink> linksMap;

    public List<RestLink> getLinks() {
        return links;
    }

    /**
     * This method and getLink share one cached map, built on the first call to either. A null
     * links list throws NullPointerException when the map is first built.
     */
    public Map<String, RestLink> getLinksMap() {
        if (linksMap == null) {
            linksMap = convertLinks(links);
        }
        return linksMap;
    }

    public RestLink getLink(String linkKey) {
        if (linksMap == null) {
            linksMap = convertLinks(links);
        }
        return linksMap.get(linkKey);
    }

    protected Map<String, RestLink> convertLinks(List<RestLink> restLinks) {
        Map<String, RestLink> map = new HashMap<>();
        // Links with a duplicate name collapse to the last one in list order, so getLinks may hold
        // more entries than the map.
        for (RestLink restLink : restLinks) {
            map.put(restLink.getName(), restLink);
        }
        return map;
    }

    /**
     * Gets the wrapped object
     *
     * @return the wrapped object
     */
    public abstract T getWrapped();
}
