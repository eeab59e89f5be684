/*
 * Runs the full serial start with five socat ports. The keyboard on ttysWK2 must report valid
 * device info before the init callback fires, and after that, key, scan, screen and card reader
 * traffic each reach their listener or port.
 */
package com.sellatra.ocomdevicesdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.card_reader.CardReaderDevice;
import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;
import com.sellatra.ocomdevicesdk.device.screen.ScreenDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialStartTest {

    @Test
    public void initOpensSerialDevicesAndWaitsForKeyboardInfo() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttysWK0", "/dev/ttyHSL0", "/dev/ttysWK1", "/dev/ttysWK2", "/dev/ttysWK3")) {
            SocatPorts.Events events = new SocatPorts.Events().listenToKeysAndScans();
            KeybroadDevice keybroad = KeybroadDevice.getInstance();
            ScreenDevice.getInstance().setOnScreenCallbackListener(str -> events.add("screen " + str));

            OCOMDeviceLoader.init(RuntimeEnvironment.getApplication(), () -> events.add("inited"));
            SocatPorts.Peer keyboardPeer = ports.peer("/dev/ttysWK2");
            keyboardPeer.awaitReceived("0000");

            // 设备号全是同一个数字：不采用，重新获取
            keyboardPeer.clear();
            // This reply is rejected: the "0000" query goes out again and init stays pending.
            keyboardPeer.write("1d0000000000");
            keyboardPeer.awaitReceived("0000");
            assertFalse(events.all().contains("inited"));

            keyboardPeer.write("1d2007000500");
            events.await("inited");
            // The accepted reply gives the vertical type and device number 20070005, which the
            // keyboard singleton keeps after init.
            assertEquals(KeybroadDevice.DEVICE_TYPE_VERTICAL, keybroad.getInitDeviceType());
            assertEquals(20070005, keybroad.getInitDeviceNumber());

            keyboardPeer.writeText("5");
            events.await("key 5");
            ports.peer("/dev/ttysWK3").writeText("HELLO-123\r\n");
            events.await("scan HELLO-123");
            ports.peer("/dev/ttysWK0").write("5aa5");
            // Screen data reaches the listener as hex text of the received bytes.
            events.await("screen 5aa5");
            CardReaderDevice.getInstance().startReadCardNo();
            ports.peer("/dev/ttysWK1").awaitReceived("02205272");
            CardReaderDevice.getInstance().stopReadCardNo();

            // 重复初始化只打印日志
            keyboardPeer.clear();
            OCOMDeviceLoader.init(RuntimeEnvironment.getApplication(), () -> events.add("inited again"));
            // An exact empty match over 300 ms shows that the second init sends no new query to
            // the keyboard.
            keyboardPeer.assertReceivedAfter(300, "");
        }
    }
}
