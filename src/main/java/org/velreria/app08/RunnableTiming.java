package org.velreria.app08;

/**
 * When the work waiting for an interstitial runs.
 */
enum RunnableTiming {
    /** The interstitial helper runs it itself. */
    HANDLED_BY_SUBCLASS
}
