package com.cynefen.sdk.onair.model;

import java.util.List;

/**
 * The reader commands of the requested access points.
 */
public class CynefenListReaderCommandResponse {
    /**
     * Null when the answer omits it; GetReaderCommandsCallback then reports an empty list.
     */
    private List<CynefenReaderCommand> data;

    public List<CynefenReaderCommand> getData() {
        return data;
    }
}
