package com.cynefen.sdk.onair.model;

import java.util.List;

/**
 * One page of sites: data holds at most pageSize of the count sites, starting at offset.
 */
public class CynefenSitesRetrievalResponse {
    private int offset;
    private int pageSize;
    /**
     * The total across all pages; more remain while offset + pageSize < count, e.g. 0 + 20 < 45.
     */
    private int count;
    private List<CynefenSite> data;

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCount() {
        return count;
    }

    public List<CynefenSite> getData() {
        return data;
    }
}
