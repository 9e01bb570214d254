/*
 * Stand-in for SoLoader (com.facebook.soloader), which loads React Native's native libraries; there
 * are none on the JVM.
 */
package com.facebook.soloader;

public interface ExternalSoMapping {
}
