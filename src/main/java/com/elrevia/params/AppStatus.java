package com.elrevia.params;

/**
 * State of a wallet application in the legacy store.
 */
public enum AppStatus {
  AVAILABLE,
  REQUEST_ADD,
  DEPLOY_IN_PROGRESS,
  DEPLOYED,
  REQUEST_REMOVE,
  REMOVE_IN_PROGRESS,
  REMOVED,
  REJECTED;

  /**
   * Returns the same text valueOf accepts, so statuses round-trip through the stored JSON.
   */
  public String getName() {
    return name();
  }
}
