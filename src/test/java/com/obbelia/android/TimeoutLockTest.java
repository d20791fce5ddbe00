package com.obbelia.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TimeoutLock: the wait of each payment ends only at its own time-out or its own unblock. */
public class TimeoutLockTest {
    private static Thread awaitIn(TimeoutLock lock, long[] waited, int slot) {
        Thread waiter = new Thread(() -> {
            long start = System.currentTimeMillis();
            try {
                lock.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            waited[slot] = System.currentTimeMillis() - start;
        });
        waiter.start();
        return waiter;
    }

    @Test
    public void unblockEndsOnlyTheWaitOfItsOwnLock() throws Exception {
        TimeoutLock timed = new TimeoutLock(1500);
        TimeoutLock other = new TimeoutLock(60000);
        long[] waited = new long[2];
        Thread timedWaiter = awaitIn(timed, waited, 0);
        Thread otherWaiter = awaitIn(other, waited, 1);
        Thread.sleep(300);
        other.unblock();
        otherWaiter.join(5000);
        timedWaiter.join(5000);
        assertTrue("other lock waited " + waited[1] + " ms", waited[1] > 0 && waited[1] < 1500);
        assertTrue("timed lock waited " + waited[0] + " ms", waited[0] >= 1400);
    }
}
