package org.velreria.app08;

/**
 * A background task that can be cancelled. AsyncTask's own cancel(boolean) implements it.
 */
public interface CancellableTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
