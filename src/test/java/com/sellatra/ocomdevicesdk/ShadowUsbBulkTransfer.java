/*
 * Robolectric shadow that fakes USB bulk transfers, so tests can drive the SDK's USB keyboard and
 * scanner without hardware. attach builds a device with one interface that holds an IN and an OUT
 * bulk endpoint, then registers it with the shadow UsbManager. Tests feed device replies with
 * queueIncoming and read what the SDK wrote with sent or awaitSent. bulkTransfer joins both sides
 * through two static maps keyed by endpoint address, so every connection shares them and no method
 * here resets them.
 */
package com.sellatra.ocomdevicesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import utils.HexUtils;

/**
 * 测试辅助：USB 设备及其批量传输。
 * OUT 传输按端点记录，IN 传输回答测试为该端点排队的数据(稍等，无数据返回 -1)。
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBulkTransfer extends ShadowUsbDeviceConnection {

    /**
     * One FIFO per IN endpoint address, and each queued array answers exactly one IN transfer.
     */
    private static final Map<Integer, BlockingQueue<byte[]>> sIncoming = new ConcurrentHashMap<>();
    /**
     * Hex text of every OUT transfer for each endpoint address, appended in call order.
     * StringBuffer is used because SDK threads append while the test thread reads.
     */
    private static final Map<Integer, StringBuffer> sOutgoing = new ConcurrentHashMap<>();

    /**
     * 接入一个 USB 设备(接口类 7，IN 与 OUT 各一个批量端点)
     */
    public static UsbDevice attach(UsbManager usbManager, String name, int vendorId, int productId,
                                   int inAddress, int outAddress, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "i", 7, 0, 0);
        // Endpoint type 2 is bulk and 64 is the maximum packet size. The direction comes from the
        // address bit 0x80, so 0x81 is IN and 0x01 is OUT.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(inAddress, 2, 64, 0), new UsbEndpoint(outAddress, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(0, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "sn", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "sn";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** 设备在 IN 端点上回答的数据 */
    public static void queueIncoming(int inAddress, byte[] data) {
        // Arrays queued before the SDK opens the device stay in the queue until an IN transfer
        // takes them.
        sIncoming.computeIfAbsent(inAddress, address -> new LinkedBlockingQueue<>()).add(data);
    }

    /** 等待 OUT 端点收到指定数据 */
    public static void awaitSent(int outAddress, String hex) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, before the assertion reports what
        // was actually sent.
        for (int i = 0; i < 100 && !sent(outAddress).contains(hex); i++) {
            Thread.sleep(50);
        }
        assertTrue("expected " + hex + " in " + sent(outAddress), sent(outAddress).contains(hex));
    }

    public static String sent(int outAddress) {
        return sOutgoing.computeIfAbsent(outAddress, address -> new StringBuffer()).toString();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Only the first length bytes are recorded, so a larger reused buffer adds no stale
            // bytes, and the full length is reported as written.
            sOutgoing.computeIfAbsent(endpoint.getAddress(), address -> new StringBuffer())
                    .append(HexUtils.bytesToHexString(Arrays.copyOf(buffer, length)));
            return length;
        }
        try {
            // An IN read waits at most 50 ms, so the SDK's read loop keeps cycling. A timeout or
            // an interrupt returns -1, the negative result of a failed transfer.
            byte[] data = sIncoming.computeIfAbsent(endpoint.getAddress(), address -> new LinkedBlockingQueue<>())
                    .poll(50, TimeUnit.MILLISECONDS);
            if (data == null) {
                return -1;
            }
            // Data longer than the request is cut off and the rest is lost. For example, a 64-byte
            // packet read into a 32-byte buffer copies and returns 32.
            int count = Math.min(length, data.length);
            System.arraycopy(data, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
