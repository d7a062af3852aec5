/*
 * Cooperative stop flag that the worker checks between steps.
 */
package com.mivorio.dev476632.app654257;

/**
 * Handle through which another thread asks a running load or save to stop.
 */
public interface CancelableTask
{
    void cancel();

    boolean isCancelled();
}
