/*
 * Initialises the loader in id mode on five pseudo-terminals and answers its query on
 * /dev/ttysWK2. It then checks that a page jump reaches the front screen with a CRC16 added, and
 * that /dev/ttyHSL0 receives nothing within 200 ms.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenCrcTest {

    @Test
    public void crcKeyboardAddsCrc16AndIdModeSkipsTheBackScreen() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttysWK0", "/dev/ttyHSL0", "/dev/ttysWK1", "/dev/ttysWK2", "/dev/ttysWK3")) {
            SocatPorts.Events events = new SocatPorts.Events();
            OCOMDeviceLoader.init_id(RuntimeEnvironment.getApplication(), () -> events.add("inited"));
            ports.peer("/dev/ttysWK2").awaitReceived("0000");
            // The test expects this reply to select CRC framing with no back screen, and it waits
            // for the inited event only after writing it.
            ports.peer("/dev/ttysWK2").write("1d2007000500");
            events.await("inited");

            BaseSerialPortView view = new BaseSerialPortView() {
                @Override
                public void keyPress(String msg) {
                }
            };
            view.initDouble(RuntimeEnvironment.getApplication());
            view.jumpPage(ScreenCommands.PAGE_STANDBY);
            // 长度加2，末尾追加 82 之后数据的 CRC16(低字节在前)
            ports.peer("/dev/ttysWK0").awaitReceived("5aa5098200845a0100040bcd");
            ports.peer("/dev/ttyHSL0").assertReceivedAfter(200, "");
        }
    }
}
