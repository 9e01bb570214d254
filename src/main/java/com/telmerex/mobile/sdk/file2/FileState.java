package com.telmerex.mobile.sdk.file2;

/**
 * State of a file, as stored by the SDK core.
 */
public enum FileState {
    unknown,
    available,
    request_add,
    deploy_in_progress,
    deployed,
    request_remove,
    remove_in_progress,
    removed,
    rejected
}
