/*
 * Starts the SDK through init_id with five socat serial ports and answers the "0000" query on
 * ttysWK2 so the init callback fires. It then checks that raw bytes on ttyHSL0 come back as an ID
 * card number in lowercase hex, and that a CRLF-ended line on ttysWK3 arrives as a scan without
 * the line ending.
 */
package com.sellatra.ocomdevicesdk.device;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.card_reader_id.IDCardReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardStartTest {

    @Test
    public void initIdOpensTheIdCardReaderAndReportsCards() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttysWK0", "/dev/ttyHSL0", "/dev/ttysWK1", "/dev/ttysWK2", "/dev/ttysWK3")) {
            SocatPorts.Events events = new SocatPorts.Events().listenToKeysAndScans();
            IDCardReaderDevice.getInstance().setOnReadIDCardListener(cardNo -> events.add("id " + cardNo));

            OCOMDeviceLoader.init_id(RuntimeEnvironment.getApplication(), () -> events.add("inited"));
            ports.peer("/dev/ttysWK2").awaitReceived("0000");
            ports.peer("/dev/ttysWK2").write("2d2007012300");
            events.await("inited");

            ports.peer("/dev/ttyHSL0").write("0102ABCD");
            events.await("id 0102abcd");
            ports.peer("/dev/ttysWK3").writeText("ID-1\r\n");
            events.await("scan ID-1");
        }
    }
}
