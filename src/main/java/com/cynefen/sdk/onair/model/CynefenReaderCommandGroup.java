package com.cynefen.sdk.onair.model;

/**
 * A group a reader command applies to.
 */
public class CynefenReaderCommandGroup {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
