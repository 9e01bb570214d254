/*
 * Builds a reduced copy of a message JSON, keeping only the fields its source and destination call
 * for. source and destination are copied as given, MOB adds sourceId taken from
 * mobileAppInstanceId, LCPROJ adds fileInfo, and data is always copied. An UNKNOWN source or
 * destination is rejected with JSONException, while a string naming no constant makes valueOf
 * throw IllegalArgumentException.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFilter {

    public static JSONObject filter(JSONObject json) throws JSONException {

        JSONObject filteredJson = new JSONObject();
        String sourceString = json.getString("source");
        Source source = Source.valueOf(sourceString);
        filteredJson.put("source", sourceString);

        // The source is checked before destination is read, so a message with an UNKNOWN source
        // fails without its destination being examined.
        switch (source) {
            case HOST:
                // no sourceId is copied for HOST
                break;
            case MOB:
                filteredJson.put("sourceId", json.getString("mobileAppInstanceId"));
                break;
            case UNKNOWN:
            default:
                throw new JSONException("Invalid data");
        }

        String destinationString = json.getString("destination");
        Destination destination = Destination.valueOf(destinationString);
        filteredJson.put("destination", destinationString);

        switch (destination) {
            case LCMOB:
                // no fileInfo is copied for LCMOB
                break;
            case LCPROJ:
                filteredJson.put("fileInfo", json.getJSONObject("fileInfo"));
                break;
            case UNKNOWN:
            default:
                throw new JSONException("Invalid data");
        }

        filteredJson.put("data", json.getString("data"));
        return filteredJson;
    }
}
