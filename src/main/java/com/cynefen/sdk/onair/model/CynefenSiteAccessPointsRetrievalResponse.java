package com.cynefen.sdk.onair.model;

import java.util.List;

/**
 * One page of a site's access points: data holds at most pageSize of the count, starting at offset.
 */
public class CynefenSiteAccessPointsRetrievalResponse {
    private int offset;
    private int pageSize;
    /**
     * The total across all pages, so the last page holds count - offset items, e.g. 45 - 40 = 5
     * with pageSize 20.
     */
    private int count;
    private List<CynefenAccessPoint> data;

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCount() {
        return count;
    }

    public List<CynefenAccessPoint> getData() {
        return data;
    }
}
