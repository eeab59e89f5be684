/*
 * Exercises the two-screen page and text commands of BaseSerialPortView against pseudo-terminals
 * for the front and back screens. The ports and the loader init are set up once and kept in a
 * static across tests, while initDouble runs before each test. text, jump and clears build the
 * expected hex, and assertSent waits on the front port and then clears it, so each assertion sees
 * only what its own step sent.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.GregorianCalendar;

import utils.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class ScreenPagesTest {

    private static final String FRONT = "/dev/ttysWK0";
    private static final String BACK = "/dev/ttyHSL0";
    private static final String SPACES = "20".repeat(40);

    private static SocatPorts sPorts;
    private final BaseSerialPortView mView = new BaseSerialPortView() {
        @Override
        public void keyPress(String msg) {
        }
    };

    /** 文本命令：5A A5 长度 82 地址 GBK文本 00 */
    static String text(String position, String content) {
        // The length counts the content bytes plus 82, the two-byte address and the trailing 00;
        // "d6a7b8b6" gives 4+4 = 08.
        return "5aa5" + HexUtils.toHexString((byte) (content.length() / 2 + 4)) + "82" + position + content + "00";
    }

    static String jump(String page) {
        return "5aa5078200845a0100" + page;
    }

    /**
     * Each position is blanked by its own text frame of 40 spaces.
     */
    private static String clears(String... positions) {
        StringBuilder sb = new StringBuilder();
        for (String position : positions) {
            sb.append(text(position, SPACES));
        }
        return sb.toString();
    }

    private void assertSent(String hex) throws InterruptedException {
        sPorts.peer(FRONT).awaitReceived(hex);
        sPorts.peer(FRONT).clear();
    }

    @Before
    public void startOnce() throws Exception {
        // A null sPorts marks the first test; later tests reuse the open ports and the loader that
        // is already initialised.
        if (sPorts == null) {
            sPorts = new SocatPorts(FRONT, BACK, "/dev/ttysWK1", "/dev/ttysWK2", "/dev/ttysWK3");
            // 初始化前不发送
            mView.jumpPage(ScreenCommands.PAGE_STANDBY);
            SocatPorts.Events events = new SocatPorts.Events();
            OCOMDeviceLoader.init(RuntimeEnvironment.getApplication(), () -> events.add("inited"));
            sPorts.peer("/dev/ttysWK2").awaitReceived("0000");
            // The inited event is awaited only after this reply to the 0000 query on /dev/ttysWK2.
            sPorts.peer("/dev/ttysWK2").write("2d2007012300");
            events.await("inited");
            sPorts.peer(FRONT).assertReceivedAfter(0, "");
        }
        mView.initDouble(RuntimeEnvironment.getApplication());
    }

    @AfterClass
    public static void closePorts() {
        sPorts.close();
    }

    @Test
    public void pagesAndTextsGoToBothScreens() throws Exception {
        mView.jumpPage(ScreenCommands.PAGE_STANDBY);
        // The back screen gets the same jump frame; it is checked first because assertSent reads
        // and clears only the front port.
        sPorts.peer(BACK).awaitReceived("5aa5078200845a010004");
        assertSent("5aa5078200845a010004");

        // The text arrives GBK-encoded as d6a7b8b6.
        mView.sendAddData(ScreenCommands.PAGE_PAY, ScreenPosition.PAY_POSITION_A300, "支付");
        assertSent(text("a300", "d6a7b8b6"));
        mView.sendUpdateData(ScreenCommands.PAGE_STANDBY, ScreenPosition.STANBY_POSITION_1300, "OK");
        assertSent(SPACES + text("1300", "4f4b"));
        mView.sendDeleteData(ScreenCommands.PAGE_MENU, ScreenPosition.MENU_POSITION_3000);
        assertSent(text("3000", SPACES));

        // Calendar months are zero-based, so month 11 is carried as 0c in the date frame below.
        long time = new GregorianCalendar(2026, 11, 10, 17, 5, 9).getTimeInMillis();
        mView.jumpPage(ScreenCommands.PAGE_PAY, ScreenCommands.machinNoCmd("A1"), ScreenCommands.versionCode("2.1.6"),
                ScreenCommands.dateCmd(time), ScreenCommands.onlineCmd);
        // The extra commands follow the jump frame in argument order; machinNoCmd and versionCode
        // become text frames at 2900 and 2800.
        assertSent(jump("05") + text("2900", "4131") + text("2800", "322e312e36") + "5aa50a8200101a0c0a01110509"
                + HexUtils.bytesToHexString(ScreenCommands.onlineCmd));
    }

    @Test
    public void jumpPageByClearClearsThePageFirst() throws Exception {
        String update = text("1500", "4131");
        byte[] updateCmd = HexUtils.hexStringToBytes(update);
        mView.jumpPageByClear(ScreenCommands.PAGE_STANDBY, updateCmd);
        // Standby, pay and pay-result are cleared before the jump (pay-result only at 6000 and
        // 5200 to 5400), and the update command always comes last.
        assertSent(clears("1100", "1200", "1300", "1400", "1500", "1600", "1700", "1800") + jump("04") + update);
        mView.jumpPageByClear(ScreenCommands.PAGE_PAY, updateCmd);
        assertSent(clears("a100", "a200", "a300", "a400", "a500", "a600", "a700", "a800") + jump("05") + update);
        mView.jumpPageByClear(ScreenCommands.PAGE_PAY_RESULT, updateCmd);
        assertSent(clears("6000", "5200", "5300", "5400") + jump("03") + update);
        mView.jumpPageByClear(ScreenCommands.PAGE_MENU, updateCmd);
        // Menu jumps first and clears its positions after the jump, while the initing page is only
        // jumped to.
        assertSent(jump("02") + clears("3000", "3100", "3200", "3300", "3400", "3500", "3600", "3700", "3800") + update);
        mView.jumpPageByClear(ScreenCommands.PAGE_INITING, updateCmd);
        assertSent(jump("00") + update);

        mView.sendClearPage(ScreenCommands.PAGE_STANDBY);
        assertSent(clears("1100", "1200", "1300", "1400", "1500", "1600", "1700", "1800"));
    }

    @Test
    public void sendBackgroundImageSendsHeaderAndPaddedBlocks() throws Exception {
        byte[] image = new byte[3000];
        Arrays.fill(image, (byte) 0xFF);
        BackgroundImageHelper.sendBackgroundImage(FRONT, (byte) 4, new ByteArrayInputStream(image));
        // 大小 3000，校验和按有符号字节相加 -3000
        assertSent("5aa51080a60004" + "00000bb8" + "fffff448" + "00000000" + "ff".repeat(3000) + "00".repeat(1096));
    }
}
