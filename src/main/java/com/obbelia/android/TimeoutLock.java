package com.obbelia.android;

/**
 * This semaphore can be used to lock a calling thread.
 * The lock can be 1) unlocked after time-out and 2) unlocked externally.
 */
public class TimeoutLock
{
    /**
     * Each lock has its own monitor, so notifyAll wakes only the waiter of this lock.
     */
    private final Object monitor = new Object();
    private volatile boolean counting = true;
    private volatile boolean expired = false;
    private volatile long remainingMillis;
    private volatile long startMillis = -1;
    private volatile boolean locked;

    public TimeoutLock(long totalMillis)
    {
        this.remainingMillis = totalMillis;
    }

    public void await() throws InterruptedException
    {
        if (locked)
        {
            throw new IllegalStateException("lock() can be called only once.");
        }
        locked = true;
        startMillis = System.currentTimeMillis();

        synchronized (monitor)
        {
            // While counting is true, the wait is timed and expired is set first. A timeout
            // therefore ends the loop unless resume() or pause() cleared expired meanwhile. While
            // counting is false, the wait has no limit.
            while (!expired)
            {
                if (counting)
                {
                    expired = true;
                    // wait(0) would wait forever. remainingMillis can reach zero or less after
                    // pause subtracts elapsed time, so at least 1 ms is used.
                    monitor.wait(Math.max(1, remainingMillis));
                }
                else
                {
                    monitor.wait();
                }
            }
            // time is up or unblock is called
        }
        counting = false;
    }

    public void unblock()
    {
        synchronized (monitor)
        {
            expired = true;
            counting = false;
            monitor.notifyAll();
        }
    }

    public void pause()
    {
        synchronized (monitor)
        {
            if (counting)
            {
                counting = false;
                expired = false;
                long now = System.currentTimeMillis();
                if (startMillis > 0)
                {
                    // Example: remainingMillis 5000, pause called 2000 ms after startMillis,
                    // leaves 3000.
                    remainingMillis -= now - startMillis;
                }
                startMillis = now;
                monitor.notifyAll();
            }
        }
    }

    public void resume()
    {
        synchronized (monitor)
        {
            if (!counting)
            {
                startMillis = System.currentTimeMillis();
                counting = true;
                expired = false;
                monitor.notifyAll();
            }
        }
    }
}
