/*
 * Drives the SDK with a shadowed USB keyboard and USB scanner plus two socat serial ports: ttyHSL0
 * carries screen traffic and ttyHSL1 carries card reader traffic. Setup runs only once per class.
 * The first test's @Before attaches both devices, starts the SDK, answers the keyboard query and
 * waits for init, and later tests reuse the static ports, events and SDK singletons. Because
 * sEvents is never cleared here, events from earlier tests stay in it when a later test counts.
 */
package com.sellatra.ocomdevicesdk.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sellatra.ocomdevicesdk.ShadowUsbBulkTransfer;
import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.card_reader.CardReaderDevice;
import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;
import com.sellatra.ocomdevicesdk.device.qrcode_scanner.ScannerQRCodeDevice;
import com.sellatra.ocomdevicesdk.device.screen.ScreenDevice;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import utils.HexUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbBulkTransfer.class)
public class Sc20StartTest {

    /**
     * Addresses with bit 0x80 set are IN endpoints, so each device gets 0x8n for replies and 0x0n
     * for commands.
     */
    public static final int KEYBOARD_IN = 0x81;
    public static final int KEYBOARD_OUT = 0x01;
    public static final int SCANNER_IN = 0x82;
    public static final int SCANNER_OUT = 0x02;

    private static SocatPorts sPorts;
    private static final SocatPorts.Events sEvents = new SocatPorts.Events();

    public static UsbDevice attachKeyboard(UsbManager usbManager, boolean permitted) {
        return ShadowUsbBulkTransfer.attach(usbManager, "/dev/bus/usb/001/002", 20785, 8199, KEYBOARD_IN, KEYBOARD_OUT, permitted);
    }

    public static UsbDevice attachScanner(UsbManager usbManager) {
        return ShadowUsbBulkTransfer.attach(usbManager, "/dev/bus/usb/001/003", 1550, 2407, SCANNER_IN, SCANNER_OUT, true);
    }

    /** 纽特捷扫码头的64字节数据包：长度在第1字节，内容从第5字节起，末字节 00 结束 / 01 未完 */
    public static byte[] niutejiePacket(String text, int last) {
        // For example, niutejiePacket("SC-", 1) gives 64 bytes with byte 1 = 3, bytes 5 to 7 =
        // "SC-", byte 63 = 1 and zeros elsewhere. Text of more than 59 UTF-8 bytes makes arraycopy
        // throw.
        byte[] packet = new byte[64];
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        packet[1] = (byte) textBytes.length;
        System.arraycopy(textBytes, 0, packet, 5, textBytes.length);
        packet[63] = (byte) last;
        return packet;
    }

    @Before
    public void startOnce() throws Exception {
        // The static state survives between test methods, so only the first test to run, whichever
        // it is, attaches the devices and calls init.
        if (sPorts == null) {
            sPorts = new SocatPorts("/dev/ttyHSL0", "/dev/ttyHSL1");
            Application application = RuntimeEnvironment.getApplication();
            attachKeyboard(application.getSystemService(UsbManager.class), true);
            attachScanner(application.getSystemService(UsbManager.class));
            sEvents.listenToKeysAndScans();
            OCOMDeviceLoader.init(application, () -> sEvents.add("inited"));
            ShadowUsbBulkTransfer.awaitSent(KEYBOARD_OUT, "0000");
            // The reply is queued only after the query has been seen on the OUT endpoint, the same
            // order the serial tests follow.
            ShadowUsbBulkTransfer.queueIncoming(KEYBOARD_IN, HexUtils.hexStringToBytes("2d20070123"));
            sEvents.await("inited");
        }
    }

    @AfterClass
    public static void closePorts() {
        sPorts.close();
    }

    @Test
    public void sc20StartUsesTheUsbKeyboardAndTheSc20Ports() throws Exception {
        // This is exact equality rather than containment, so the single query must be all that was
        // sent to the keyboard endpoint.
        assertEquals("0000", ShadowUsbBulkTransfer.sent(KEYBOARD_OUT));
        assertEquals(KeybroadDevice.DEVICE_TYPE_HORIZONTAL, KeybroadDevice.getInstance().getInitDeviceType());
        assertEquals(20070123, KeybroadDevice.getInstance().getInitDeviceNumber());

        ScreenDevice.getInstance().checkScreenStatus();
        sPorts.peer("/dev/ttyHSL0").awaitReceived("5aa50483001401");
        CardReaderDevice.getInstance().startReadCardNo();
        sPorts.peer("/dev/ttyHSL1").awaitReceived("02205272");
        CardReaderDevice.getInstance().stopReadCardNo();
    }

    @Test
    public void usbKeyboardDropsARepeatWithin100Milliseconds() throws Exception {
        // A and B are queued back to back, so B follows A within 100 ms. Its raw byte 0x42 still
        // reaches originData, but no key event is raised for it.
        ShadowUsbBulkTransfer.queueIncoming(KEYBOARD_IN, new byte[]{'A'});
        ShadowUsbBulkTransfer.queueIncoming(KEYBOARD_IN, new byte[]{'B'});
        sEvents.await("origin 42");
        // After 150 ms the repeat window has passed, so C is reported as a key again.
        Thread.sleep(150);
        ShadowUsbBulkTransfer.queueIncoming(KEYBOARD_IN, new byte[]{'C'});
        sEvents.await("key C");
        assertEquals(1, sEvents.count("key A"));
        assertEquals(0, sEvents.count("key B"));
    }

    @Test
    public void niutejieScannerJoinsPackets() throws Exception {
        // The first packet ends with 1, so its text is held and joined with the text of the next
        // packet, which ends with 0.
        ShadowUsbBulkTransfer.queueIncoming(SCANNER_IN, niutejiePacket("SC-", 1));
        ShadowUsbBulkTransfer.queueIncoming(SCANNER_IN, niutejiePacket("123", 0));
        sEvents.await("scan SC-123");

        // 逻辑板组合扫码枪：已接入返回0，未接入返回1
        ScannerQRCodeDevice scanner = ScannerQRCodeDevice.getInstance();
        scanner.releaseUsbScanner();
        // The pause gives the release time to take effect before the device is attached again.
        Thread.sleep(200);
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice device = attachScanner(usbManager);
        assertEquals(0, scanner.loadNewToLogic());
        ShadowUsbBulkTransfer.queueIncoming(SCANNER_IN, niutejiePacket("NEW", 0));
        sEvents.await("scan NEW");
        scanner.releaseUsbScanner();
        shadowOf(usbManager).removeUsbDevice(device);
        assertEquals(1, scanner.loadNewToLogic());
    }
}
