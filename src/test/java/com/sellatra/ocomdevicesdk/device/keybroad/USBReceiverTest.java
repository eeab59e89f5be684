/*
 * Checks that USBReceiver reacts to permission, detach and attach broadcasts for the shadowed
 * keyboard and scanner, with ttyHSL0 and ttyHSL1 faked as in Sc20StartTest. The keyboard starts
 * without permission, so init sends it nothing until the permission broadcast arrives. After that,
 * detaching a device stops its input and attaching it again resumes it.
 */
package com.sellatra.ocomdevicesdk.device.keybroad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sellatra.ocomdevicesdk.ShadowUsbBulkTransfer;
import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;
import com.sellatra.ocomdevicesdk.device.Sc20StartTest;
import com.sellatra.ocomdevicesdk.utils.UsbChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import utils.HexUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbBulkTransfer.class)
public class USBReceiverTest {

    private static void broadcast(Activity activity, String action, UsbDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Robolectric delivers the broadcast on the main looper, so idling the looper runs the
        // receiver before this method returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void permissionAndPlugBroadcastsLoadAndReleaseTheUsbDevices() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttyHSL0", "/dev/ttyHSL1")) {
            SocatPorts.Events events = new SocatPorts.Events().listenToKeysAndScans();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new USBReceiver().regist(activity);
            // 未初始化时申请连接
            assertEquals(UsbChecker.RESULT_UNINIT, KeybroadDevice.getInstance().requestUSBConnection());

            UsbManager usbManager = activity.getSystemService(UsbManager.class);
            UsbDevice keyboard = Sc20StartTest.attachKeyboard(usbManager, false);
            UsbDevice scanner = Sc20StartTest.attachScanner(usbManager);
            OCOMDeviceLoader.init(activity, () -> events.add("inited"));
            // Without permission the keyboard endpoint stays empty, and 300 ms gives the SDK time
            // to send the query if it could.
            Thread.sleep(300);
            assertEquals("", ShadowUsbBulkTransfer.sent(Sc20StartTest.KEYBOARD_OUT));

            usbManager.grantPermission(keyboard);
            // The action string must match the one the receiver listens for, and broadcast always
            // sets the permission-granted extra to true.
            broadcast(activity, "com.android.example.USB_PERMISSION", keyboard);
            ShadowUsbBulkTransfer.awaitSent(Sc20StartTest.KEYBOARD_OUT, "0000");
            ShadowUsbBulkTransfer.queueIncoming(Sc20StartTest.KEYBOARD_IN, HexUtils.hexStringToBytes("2d20070123"));
            events.await("inited");

            // 拔出后收不到按键，再插入后恢复
            broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, keyboard);
            Thread.sleep(200);
            // The byte stays in the shadow IN queue while the keyboard is detached, so after
            // reattaching it is read and gives key 1 without being queued again.
            ShadowUsbBulkTransfer.queueIncoming(Sc20StartTest.KEYBOARD_IN, new byte[]{'1'});
            Thread.sleep(300);
            assertEquals(0, events.count("key 1"));
            broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, keyboard);
            events.await("key 1");

            broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, scanner);
            Thread.sleep(200);
            // The scanner works the same way: the packet waits in its queue until the attach
            // broadcast reopens the device.
            ShadowUsbBulkTransfer.queueIncoming(Sc20StartTest.SCANNER_IN, Sc20StartTest.niutejiePacket("PLUG", 0));
            Thread.sleep(300);
            assertEquals(0, events.count("scan PLUG"));
            broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, scanner);
            events.await("scan PLUG");
        }
    }
}
