/*
 * Checks the screen device's status query end to end on /dev/ttysWK0: the query frame goes out,
 * and any reply reaches the callback as lowercase hex. Send and receive log lines appear only
 * while debug is on, and nothing is sent after close. logged searches Robolectric's captured log
 * messages for a substring.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenDeviceTest {

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void checkScreenStatusSendsTheQueryAndRepliesReachTheListener() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttysWK0")) {
            SocatPorts.Events events = new SocatPorts.Events();
            SocatPorts.Peer screenPeer = ports.peer("/dev/ttysWK0");
            OCOMDeviceLoader.initScreenDevice("/dev/ttysWK0", 9600);
            ScreenDevice.getInstance().setOnScreenCallbackListener(str -> events.add("screen " + str));

            ScreenDevice.getInstance().checkScreenStatus();
            screenPeer.awaitReceived("5aa50483001401");
            // The reply is written in uppercase, but the callback sees lowercase hex.
            screenPeer.write("5AA50683001401005A");
            events.await("screen 5aa50683001401005a");
            // 默认不打印收发日志
            assertFalse(logged("send：-->") || logged("received<--"));

            // This query is not awaited on the port; the log lines prove it was sent and that the
            // fragment was received.
            OCOMDeviceLoader.isDebug(true);
            ScreenDevice.getInstance().checkScreenStatus();
            // The two-byte fragment is delivered on its own, so the callback gets raw chunks
            // without waiting for a full frame.
            screenPeer.write("5AA5");
            events.await("screen 5aa5");
            assertTrue(logged("send：-->5aa50483001401"));
            assertTrue(logged("received<--5aa5"));
            OCOMDeviceLoader.isDebug(false);

            // 关闭后发送的内容不再到达串口
            ScreenDevice.getInstance().close();
            screenPeer.clear();
            ScreenDevice.getInstance().checkScreenStatus();
            screenPeer.assertReceivedAfter(300, "");
        }
    }
}
