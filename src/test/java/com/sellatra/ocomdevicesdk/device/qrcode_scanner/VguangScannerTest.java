/*
 * Fakes a Vguang scanner by pointing the vbar.device property at a temp file that holds one line,
 * then checks that loadUsb picks up that scanner and delivers "VG-42" to the scan listener.
 */
package com.sellatra.ocomdevicesdk.device.qrcode_scanner;

import com.sellatra.ocomdevicesdk.SocatPorts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VguangScannerTest {

    @Test
    public void loadUsbReadsCodesThroughTheVguangScanner() throws Exception {
        File device = File.createTempFile("vbar", ".txt");
        Files.write(device.toPath(), "VG-42\n".getBytes());
        System.setProperty("vbar.device", device.getPath());
        SocatPorts.Events events = new SocatPorts.Events();
        ScannerQRCodeDevice scanner = ScannerQRCodeDevice.getInstance();
        scanner.setOnQRCodeScannerListener(content -> events.add("scan " + content));

        scanner.loadUsb();
        events.await("scan VG-42");
        // Cleanup releases the scanner before the property is cleared and the file deleted.
        scanner.releaseUsbScanner();
        System.clearProperty("vbar.device");
        device.delete();
    }
}
