package com.cynefen.sdk.onair.model;

/**
 * A group a reader command applies to.
 */
public class CynefenReaderCommandGroup {
}
