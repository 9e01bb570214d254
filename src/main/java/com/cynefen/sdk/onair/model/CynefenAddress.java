package com.cynefen.sdk.onair.model;

/**
 * The postal address of a site.
 */
public class CynefenAddress {
}
