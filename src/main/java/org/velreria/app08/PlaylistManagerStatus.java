/*
 * Lists manager states grouped as load results, expanding, saving, cancellations, errors, and
 * unknown.
 */
package org.velreria.app08;

public enum PlaylistManagerStatus {
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,

  EXPANDING,
  EXPANDED,

  SAVING,
  SAVED,

  CANCELLED_LOADING,
  CANCELLED_EXPANDING,
  CANCELLED_SAVING,

  ERROR_LOADING,
  ERROR_EXPANDING,
  ERROR_SAVING,

  UNKNOWN
}
