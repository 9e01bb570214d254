package com.cynefen.sdk.onair.model;

/**
 * The position of a site in degrees.
 */
public class CynefenGeolocation {
}
