package com.taldavo.android.member.entities;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation for all entities, surfacing the href, the links list and a lazily built
 * link map keyed by link name
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AbsEntity extends AbsParcelableEntity {
    @Expose
    private String href;
    @Expose
    private List<RestLink> links;

    private Map<String, RestLink> linksMap;

    public String getHref() {
        return href;
    }

    public List<RestLink> getLinks() {
        return links;
    }

    // The map is built once on first lookup and then cached, so later changes to the links list
    // are not seen. A null links list makes the conversion throw.
    public RestLink getLink(String linkKey) {
        if (linksMap == null) {
            linksMap = convertLinks(links);
        }
        return linksMap.get(linkKey);
    }

    protected Map<String, RestLink> convertLinks(List<RestLink> restLinks) {
        Map<String, RestLink> map = new HashMap<>();
        // When two links share a name, the later one in list order replaces the earlier.
        for (RestLink restLink : restLinks) {
            map.put(restLink.getName(), restLink);
        }
        return map;
    }
}
