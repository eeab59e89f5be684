/*
 * Runs init with only the keyboard port faked and answers its "0000" query to finish init. It then
 * checks key events, raw-data events and the filtering of a reply whose device number repeats one
 * digit.
 */
package com.sellatra.ocomdevicesdk.device;

import static org.junit.Assert.assertEquals;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeybroadDeviceTest {

    @Test
    public void keysAndDeviceInfoReachTheListener() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttysWK2")) {
            SocatPorts.Events events = new SocatPorts.Events().listenToKeysAndScans();
            SocatPorts.Peer keyboardPeer = ports.peer("/dev/ttysWK2");
            OCOMDeviceLoader.init(RuntimeEnvironment.getApplication(), () -> events.add("inited"));
            keyboardPeer.awaitReceived("0000");
            keyboardPeer.write("1d2007000500");
            events.await("inited");

            // The single character "5" arrives twice, as the key "5" and as the raw byte 0x35.
            keyboardPeer.writeText("5");
            events.await("key 5");
            events.await("origin 35");

            keyboardPeer.clear();
            // getDeviceInfo sends the query again after init, and the reply goes to originData as
            // raw bytes.
            KeybroadDevice.getInstance().getDeviceInfo();
            keyboardPeer.awaitReceived("0000");
            keyboardPeer.write("1d2007000500");
            events.await("origin 1d2007000500");

            // 设备号全是同一个数字：拦截
            events.clear();
            keyboardPeer.write("1d1111111100");
            events.await("origin null");
            // The extra wait shows that the rejected reply produces only the null originData call
            // and no other event.
            Thread.sleep(200);
            assertEquals("[origin null]", events.all().toString());
        }
    }
}
