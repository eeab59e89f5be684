/*
 * Checks that two timer helpers, one in this package and one in the utils package, run a one-shot
 * timer exactly once and repeat an interval until it is cancelled. Each callback is logged as a
 * named event in an Events log.
 */
package com.sellatra.ocomdevicesdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RxTimerHelperTest {

    private final SocatPorts.Events mEvents = new SocatPorts.Events();

    /** 取消后不再回调 */
    private void assertCancelled(String event) throws InterruptedException {
        // The first pause lets a tick that is already under way land before the count is taken.
        // The 300 ms after that span six 50 ms periods, so any tick that survived cancellation
        // would change the count.
        Thread.sleep(100);
        int count = mEvents.count(event);
        Thread.sleep(300);
        assertEquals(count, mEvents.count(event));
    }

    @Test
    public void sdkTimerFiresOnceAndIntervalRepeatsUntilCancelled() throws Exception {
        RxTimerHelper.newInstance().timer(100, number -> mEvents.add("timer"));
        RxTimerHelper interval = RxTimerHelper.newInstance();
        interval.interval(50, number -> mEvents.add("interval"));
        mEvents.await("interval", 3);
        interval.cancelInterval();
        assertCancelled("interval");
        assertEquals(1, mEvents.count("timer"));
    }

    @Test
    public void utilsTimerFiresOnceAndIntervalRepeatsUntilCancelled() throws Exception {
        utils.RxTimerHelper helper = utils.RxTimerHelper.newInstance();
        helper.timer(100, number -> mEvents.add("timer"));
        helper.interval(50, number -> mEvents.add("interval"));
        mEvents.await("interval", 3);
        helper.cancelInterval();
        assertCancelled("interval");
        assertEquals(1, mEvents.count("timer"));
    }
}
