package com.mivavan.app478937;

/** A running track info task, kept by the screen so that it can cancel it. */
public interface InfoLoadTask {
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass implements it as inherited.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
