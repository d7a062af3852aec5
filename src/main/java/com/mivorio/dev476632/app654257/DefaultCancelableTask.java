/*
 * Uses a volatile flag, so a cancel on one thread is seen by a worker polling isCancelled.
 */
package com.mivorio.dev476632.app654257;

public class DefaultCancelableTask implements CancelableTask
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
