package com.telmerex.mobile.sdk.api.types;

/**
 * State of a neon file between request, deployment and removal.
 */
public enum NeonFileState {
    /**
     * getAllNeonFilesWithState takes one of these states to filter by.
     */
    AVAILABLE,
    REQUEST_ADD,
    DEPLOY_IN_PROGRESS,
    DEPLOYED,
    REQUEST_REMOVE,
    REMOVE_IN_PROGRESS,
    REMOVED,
    REJECTED
}
