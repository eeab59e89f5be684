/*
 * Tests the card reader singleton over one socat port at 57600 baud, opened once per class with
 * initCardReaderDevice instead of a full init. Each test starts with a fresh Events log, a cleared
 * peer and a new card listener, but the reader and its other settings carry over between tests.
 * That is why readsCardNumbersOnceWhileTheCardStays restores separate-card mode and
 * reportsCardProximity removes its listener. The peer plays the reader hardware: tests check the
 * exact hex frames the SDK sends and write replies for it to decode.
 */
package com.sellatra.ocomdevicesdk.device.card_reader;

import static org.junit.Assert.assertEquals;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

import utils.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class CardReaderDeviceTest {

    private static final String PORT = "/dev/ttysWK1";
    private static final String BLOCK_DATA = "00112233445566778899aabbccddeeff";

    private static SocatPorts sPorts;
    /**
     * JUnit builds a new instance for each test, so this log starts empty each time while the
     * reader stays shared.
     */
    private final SocatPorts.Events mEvents = new SocatPorts.Events();
    private final CardReaderDevice mReader = CardReaderDevice.getInstance();
    private SocatPorts.Peer mPeer;

    @BeforeClass
    public static void openPort() throws Exception {
        sPorts = new SocatPorts(PORT);
        OCOMDeviceLoader.initCardReaderDevice(PORT, 57600);
    }

    @AfterClass
    public static void closePort() {
        sPorts.close();
    }

    @Before
    public void setUp() {
        mPeer = sPorts.peer(PORT);
        mPeer.clear();
        mReader.setOnReadCardListener(new OnReadCardListener() {
            @Override
            public void readCardNo(String cardNo) {
                mEvents.add("card " + cardNo);
            }

            @Override
            public void originData(int length, byte[] origin) {
                mEvents.add("origin " + HexUtils.bytesToHexString(origin));
            }
        });
    }

    @Test
    public void readsCardNumbersOnceWhileTheCardStays() throws Exception {
        mReader.startReadCardNo();
        mPeer.awaitReceived("02205272");
        // After the clear the poll frame arrives again, which shows startReadCardNo keeps sending
        // it while reading is on.
        mPeer.clear();
        mPeer.awaitReceived("02205272");

        String reply = "080004001234567800";
        mPeer.write(reply);
        mEvents.await("card 78563412");
        // The same card read twice gives two originData events but only one card number event.
        mPeer.write(reply);
        mEvents.await("origin " + reply, 2);
        assertEquals(1, mEvents.count("card 78563412"));

        // With separation off, the same card is reported again. The setting is restored afterwards
        // because the reader outlives this test.
        mReader.setSeparateCardNumber(false);
        mPeer.write(reply);
        mEvents.await("card 78563412", 2);
        mReader.setSeparateCardNumber(true);

        mReader.stopReadCardNo();
        // The 400 ms wait lets a poll already under way finish before the peer is cleared, so the
        // 700 ms window shows that polling has stopped.
        Thread.sleep(400);
        mPeer.clear();
        mPeer.assertReceivedAfter(700, "");
    }

    @Test
    public void reportsCardProximity() throws Exception {
        mReader.setOnCardProximityStatusListener(new OnCardProximityStatusListener() {
            @Override
            public void pickedUp(String cardNo) {
                mEvents.add("pickedUp " + cardNo);
            }

            @Override
            public void laidDown(String cardNo) {
                mEvents.add("laidDown " + cardNo);
            }

            @Override
            public void keeping(String cardNo) {
                mEvents.add("keeping " + cardNo);
            }
        });
        mReader.startReadCardNo();
        // The first read of a card gives laidDown and the same card again gives keeping. A
        // different card gives pickedUp for the old card and then laidDown for the new one, and
        // the reply 020101 gives pickedUp for the last card.
        mPeer.write("080004001111111100");
        mEvents.await("laidDown 11111111");
        mPeer.write("080004001111111100");
        mEvents.await("keeping 11111111");
        mPeer.write("080004002222222200");
        mEvents.await("laidDown 22222222");
        mPeer.write("020101");
        mEvents.await("pickedUp 22222222");
        mReader.stopReadCardNo();
        // Removing the listener keeps proximity events out of later tests that share this reader.
        mReader.setOnCardProximityStatusListener(null);
        assertEquals("[laidDown 11111111, keeping 11111111, pickedUp 11111111, laidDown 22222222, pickedUp 22222222]",
                mEvents.all().stream().filter(e -> !e.startsWith("origin") && !e.startsWith("card")).toList().toString());
    }

    @Test
    public void verifiesReadsAndWritesM1Cards() throws Exception {
        mReader.setOnProcessM1CardListener(new OnProcessM1CardListener() {
            @Override
            public void onVerifyDone(boolean success) {
                mEvents.add("verify " + success);
            }

            @Override
            public void onReadCardDone(boolean success, byte[] blockData) {
                mEvents.add("read " + success + " " + HexUtils.bytesToHexString(blockData));
            }

            @Override
            public void onWriteCardDone(boolean success) {
                mEvents.add("write " + success);
            }
        });
        // 块号越界：不发送
        mReader.m1_verify(CardReaderMessageManager.M1_VERIFY_MOD_KEY_A, 64, HexUtils.hexStringToBytes("ffffffffffff"));
        mPeer.assertReceivedAfter(200, "");

        mReader.m1_verify(CardReaderMessageManager.M1_VERIFY_MOD_KEY_A, 4, HexUtils.hexStringToBytes("ffffffffffff"));
        mPeer.awaitReceived("09066004ffffffffffff62");
        // 010000 reports success and 010101 reports failure, and the read check below gets the
        // same failure reply.
        mPeer.write("010000");
        mEvents.await("verify true");
        mPeer.write("010101");
        mEvents.await("verify false");

        mPeer.clear();
        mReader.m1_readCard(4);
        mPeer.awaitReceived("0208040c");
        mPeer.write("1100" + BLOCK_DATA + "00");
        mEvents.await("read true " + BLOCK_DATA);
        // On failure, the data passed to onReadCardDone is the raw reply rather than block
        // contents.
        mPeer.write("010101");
        mEvents.await("read false 010101");

        mPeer.clear();
        // Reading two blocks sends one read frame per block, in argument order.
        mReader.m1_readCard(4, 5);
        mPeer.awaitReceived("0208040c0208050d");

        mPeer.clear();
        mReader.m1_writeCard(4, HexUtils.hexStringToBytes(BLOCK_DATA));
        mPeer.awaitReceived("120904" + BLOCK_DATA + "0d");
        mPeer.write("010000");
        mEvents.await("write true");

        mPeer.clear();
        LinkedHashMap<Integer, byte[]> blocks = new LinkedHashMap<>();
        blocks.put(5, HexUtils.hexStringToBytes(BLOCK_DATA));
        blocks.put(6, HexUtils.hexStringToBytes(BLOCK_DATA));
        // LinkedHashMap keeps insertion order, so the frame for block 5 goes out before the frame
        // for block 6, which the concatenated check depends on.
        mReader.m1_writeCard(blocks);
        mPeer.awaitReceived("120905" + BLOCK_DATA + "0c" + "120906" + BLOCK_DATA + "0f");
    }

    @Test
    public void switchesAndOperatesCpuCards() throws Exception {
        mReader.setOnProcessCPUCardListener(new OnProcessCPUCardListener() {
            @Override
            public void onSwitchAPDUDone(boolean success, int apduContentLenth, byte[] apduContent) {
                mEvents.add("switch " + success + " " + apduContentLenth + " " + HexUtils.bytesToHexString(apduContent));
            }

            @Override
            public void onOperationAPDUDone(boolean success, int apduContentLenth, byte[] apduContent) {
                mEvents.add("apdu " + success + " " + apduContentLenth + " " + HexUtils.bytesToHexString(apduContent));
            }
        });
        mReader.cpu_switchAPDU();
        mPeer.awaitReceived("013131");
        // On success the callback gets the content length 3 and the content bytes. On failure,
        // below, it gets -1 and the whole raw reply.
        mPeer.write("050003aabbcc00");
        mEvents.await("switch true 3 aabbcc");
        mPeer.write("0101ff");
        mEvents.await("switch false -1 0101ff");

        mPeer.clear();
        mReader.cpu_operationAPDU(5, HexUtils.hexStringToBytes("0084000008"));
        mPeer.awaitReceived("0732050084000008bb");
        // 回复分两次到达：拼接后返回
        mPeer.write("0c000a0102030405");
        // The 200 ms gap makes the two halves reach the SDK as separate reads, yet the callback
        // still gets length 10 and all ten content bytes.
        Thread.sleep(200);
        mPeer.write("060708900000");
        mEvents.await("apdu true 10 01020304050607089000");
        mPeer.write("0101ff");
        mEvents.await("apdu false -1 0101ff");
    }
}
