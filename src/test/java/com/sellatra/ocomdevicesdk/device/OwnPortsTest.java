/*
 * Opens the keyboard and the scanner on caller-chosen ports at 9600 baud without running init. One
 * typed character must give a key event, and a line ending in a bare "\n" must give a scan.
 */
package com.sellatra.ocomdevicesdk.device;

import com.sellatra.ocomdevicesdk.SocatPorts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnPortsTest {

    @Test
    public void keyboardAndScannerOpenOnTheGivenPorts() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttyS5", "/dev/ttyS6")) {
            SocatPorts.Events events = new SocatPorts.Events().listenToKeysAndScans();
            OCOMDeviceLoader.initKeybroadDevice("/dev/ttyS5", 9600);
            OCOMDeviceLoader.initScannerQRCodeDevice("/dev/ttyS6", 9600);

            ports.peer("/dev/ttyS5").writeText("A");
            events.await("key A");
            ports.peer("/dev/ttyS6").writeText("CODE-9\n");
            events.await("scan CODE-9");
        }
    }
}
