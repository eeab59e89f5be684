/*
 * Creates pairs of linked pseudo-terminals with the socat tool, one end at the serial path the SDK
 * opens under ROOT and the other at a peer file the test uses as the device. The constructor
 * points the serialport.root property at ROOT, so it has to run before the SDK opens its ports,
 * and socat must be on the PATH. Each Peer keeps a background reader that collects the bytes the
 * SDK writes, and Events collects listener callbacks as strings. Both offer polling waits of about
 * five seconds, and close ends the socat processes.
 */
package com.sellatra.ocomdevicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;
import com.sellatra.ocomdevicesdk.device.keybroad.OnKeybroadListener;
import com.sellatra.ocomdevicesdk.device.qrcode_scanner.ScannerQRCodeDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.HexUtils;

/**
 * 测试辅助：用 socat 伪终端对扮演终端的串口设备。
 * SDK 打开 ROOT 下的串口路径(serialport.root)，测试读写另一端。
 */
public class SocatPorts implements Closeable {

    public static final File ROOT = new File("target/serialport").getAbsoluteFile();

    private final List<Process> mProcesses = new ArrayList<>();
    private final Map<String, Peer> mPeers = new HashMap<>();

    public SocatPorts(String... paths) throws Exception {
        System.setProperty("serialport.root", ROOT.getPath());
        for (String path : paths) {
            File link = new File(ROOT, path);
            // For "/dev/ttysWK0" the SDK end is ROOT/dev/ttysWK0 and the peer is
            // ROOT/peer-ttysWK0, placed directly under ROOT.
            File peerLink = new File(ROOT, "peer-" + link.getName());
            link.getParentFile().mkdirs();
            // Links left from an earlier run are removed first, so the wait below only succeeds
            // once the new socat process has made its own links.
            link.delete();
            peerLink.delete();
            mProcesses.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + peerLink)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
            // Waits up to about five seconds for both links. If they never appear, opening the
            // Peer file throws.
            for (int i = 0; i < 100 && !(link.exists() && peerLink.exists()); i++) {
                Thread.sleep(50);
            }
            mPeers.put(path, new Peer(peerLink));
        }
    }

    /**
     * 串口另一端(设备一侧)
     */
    public Peer peer(String path) {
        return mPeers.get(path);
    }

    @Override
    public void close() {
        for (Process process : mProcesses) {
            // Every process is signalled first and then waited for, so the shutdowns overlap
            // instead of running one after another.
            process.destroy();
        }
        for (Process process : mProcesses) {
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static class Peer {
        private final RandomAccessFile mFile;
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

        Peer(File file) throws IOException {
            mFile = new RandomAccessFile(file, "rw");
            // The daemon thread reads until end of file or an I/O error, so it never keeps the JVM
            // alive and ends quietly once socat closes the pty.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    int length;
                    while ((length = mFile.read(buffer)) >= 0) {
                        // This lock is shared with received and clear, so a reset never splits a
                        // chunk that is being appended.
                        synchronized (mReceived) {
                            mReceived.write(buffer, 0, length);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** 设备发出16进制数据 */
        public void write(String hex) throws IOException {
            mFile.write(HexUtils.hexStringToBytes(hex));
        }

        public void writeText(String text) throws IOException {
            // Text is sent as GBK bytes, and ASCII such as "5" stays the single byte 0x35.
            mFile.write(text.getBytes("GBK"));
        }

        /** 至今收到的数据(16进制) */
        public String received() {
            synchronized (mReceived) {
                return HexUtils.bytesToHexString(mReceived.toByteArray());
            }
        }

        public void clear() {
            synchronized (mReceived) {
                mReceived.reset();
            }
        }

        /** 等待设备收到指定数据 */
        public void awaitReceived(String hex) throws InterruptedException {
            // Only containment is checked, so extra or repeated frames around the expected hex
            // still pass.
            for (int i = 0; i < 100 && !received().contains(hex); i++) {
                Thread.sleep(50);
            }
            assertTrue("expected " + hex + " in " + received(), received().contains(hex));
        }

        /** 等待一段时间后设备收到的数据应与期望完全相同 */
        public void assertReceivedAfter(long millis, String hex) throws InterruptedException {
            Thread.sleep(millis);
            // Exact match: after clear, an expected empty string proves the SDK wrote nothing
            // during the wait.
            assertEquals(hex, received());
        }
    }

    /**
     * 回调记录
     */
    public static class Events {
        private final List<String> mEvents = new ArrayList<>();

        /** 记录键盘按键、原始数据和扫码内容 */
        public Events listenToKeysAndScans() {
            KeybroadDevice.getInstance().setOnKeybroadListener(new OnKeybroadListener() {
                @Override
                public void keyPress(String keyValue) {
                    add("key " + keyValue);
                }

                @Override
                public void originData(byte[] originData) {
                    add("origin " + HexUtils.bytesToHexString(originData));
                }
            });
            ScannerQRCodeDevice.getInstance().setOnQRCodeScannerListener(content -> add("scan " + content));
            return this;
        }

        public synchronized void add(String event) {
            mEvents.add(event);
        }

        public synchronized List<String> all() {
            return new ArrayList<>(mEvents);
        }

        public synchronized void clear() {
            mEvents.clear();
        }

        public void await(String event) throws InterruptedException {
            await(event, 1);
        }

        /** 等待某个回调出现指定次数 */
        public void await(String event, int times) throws InterruptedException {
            // Polls for about five seconds, and on failure the message lists every event recorded
            // so far.
            for (int i = 0; i < 100 && count(event) < times; i++) {
                Thread.sleep(50);
            }
            if (count(event) < times) {
                fail("expected " + times + " x " + event + " in " + all());
            }
        }

        public int count(String event) {
            // Counts over a snapshot copy, so callbacks that arrive during the count don't disturb
            // it.
            return Collections.frequency(all(), event);
        }
    }
}
