/*
 * Drives the PSAM card reader singleton through a pseudo-terminal on /dev/ttysWK1 and checks both
 * directions: each command method must put one exact frame on the wire, and each reply the peer
 * writes must reach the matching listener callback. mListener turns every callback into a text
 * event, so the test can wait for it by string. All steps share one open port and must run in
 * order, because a failure reply is reported against whichever command was sent last.
 */
package com.sellatra.ocomdevicesdk.device.psam_card_reader;

import com.sellatra.ocomdevicesdk.SocatPorts;
import com.sellatra.ocomdevicesdk.device.OCOMDeviceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class PSamCardReaderDeviceTest {

    private final SocatPorts.Events mEvents = new SocatPorts.Events();

    /**
     * Each callback flattens its arguments into one event string, and an empty payload shows up
     * there as null, which the work-clock and baud-rate checks expect.
     */
    private final OnPSamCardListener mListener = new OnPSamCardListener() {
        @Override
        public void originData(int commandType, byte[] result) {
            mEvents.add("origin " + commandType + " " + HexUtils.bytesToHexString(result));
        }

        @Override
        public void onReset(boolean isSuccess, byte[] reset_info) {
            mEvents.add("reset " + isSuccess + " " + HexUtils.bytesToHexString(reset_info));
        }

        @Override
        public void onSendAPDU(boolean isSuccess, byte[] response_data) {
            mEvents.add("apdu " + isSuccess + " " + HexUtils.bytesToHexString(response_data));
        }

        @Override
        public void onSendPPS(boolean isSuccess, byte[] pps_response_data) {
            mEvents.add("pps " + isSuccess + " " + HexUtils.bytesToHexString(pps_response_data));
        }

        @Override
        public void onSetWorkclock(boolean isSuccess, byte[] response_data) {
            mEvents.add("clock " + isSuccess + " " + HexUtils.bytesToHexString(response_data));
        }

        @Override
        public void onSetBaudrate(boolean isSuccess, byte[] baudrate_setting) {
            mEvents.add("baudrate " + isSuccess + " " + HexUtils.bytesToHexString(baudrate_setting));
        }
    };

    @Test
    public void sendsFramesAndReportsEachReply() throws Exception {
        try (SocatPorts ports = new SocatPorts("/dev/ttysWK1")) {
            SocatPorts.Peer peer = ports.peer("/dev/ttysWK1");
            PSamCardReaderDevice psam = PSamCardReaderDevice.getInstance();
            // The instance is fetched before the port is opened, and the listener is set after it;
            // the stub serial layer ignores the 19200 baud rate.
            OCOMDeviceLoader.initPSAMCardDevice("/dev/ttysWK1", 19200);
            psam.setListener(mListener);

            psam.reset(PSamCardReaderDevice.RESET_MOD_1);
            // The frame ends in the byte sum of everything after aa66: 05+37 = 3c.
            peer.awaitReceived("aa660005370000" + "3c");
            peer.write("aa660006373b021400");
            // The payload is the bytes between the command byte 37 and the last byte, so
            // aa660006373b021400 is reported as 3b0214, with the trailing 00 dropped.
            mEvents.await("reset true 3b0214");
            mEvents.await("origin 1 aa660006373b021400");
            peer.write("aa660003c8cb");
            // A short frame that does not carry the command byte is reported as a failure, and the
            // whole frame is passed along.
            mEvents.await("reset false aa660003c8cb");

            // 数据中的 0xAA 后补 0x00
            peer.clear();
            psam.sendAPDU(PSamCardReaderDevice.SAM_NUMBER_1, new byte[]{0x00, (byte) 0xAA});
            // The inserted 00 is counted in neither the length field (06) nor the sum, 06+38+aa =
            // e8.
            peer.awaitReceived("aa660006380000aa00e8");
            peer.write("aa660005389000cd");
            mEvents.await("apdu true 9000");
            peer.write("aa660003c7ca");
            mEvents.await("apdu false aa660003c7ca");

            peer.clear();
            psam.sendPPS(PSamCardReaderDevice.PPS_MOD_DEFAULT, PSamCardReaderDevice.PPS_SETTING_9600);
            peer.awaitReceived("aa660007371100101170");
            peer.write("aa6600043711ff");
            mEvents.await("pps true 11");
            // This is the frame that failed the reset earlier; now it fails the PPS request, so
            // failures are matched to the last command sent, not to the frame content.
            peer.write("aa660003c8cb");
            mEvents.await("pps false aa660003c8cb");

            peer.clear();
            psam.setWorkclock(PSamCardReaderDevice.WORK_CLOCK_SETTING_4Mhz);
            peer.awaitReceived("aa66000436043e");
            peer.write("aa66000336ff");
            mEvents.await("clock true null");
            peer.write("aa660003c9cc");
            mEvents.await("clock false aa660003c9cc");

            peer.clear();
            psam.setBaudrate(PSamCardReaderDevice.BAUDRATE_SETTING_9600);
            peer.awaitReceived("aa6600041501" + "1a");
            peer.write("aa66000315ff");
            mEvents.await("baudrate true null");
            peer.write("aa660003eaed");
            mEvents.await("baudrate false aa660003eaed");

            // 空参数不发送；关闭后不再发送
            peer.clear();
            psam.reset(null);
            psam.sendAPDU(PSamCardReaderDevice.SAM_NUMBER_1, null);
            psam.sendPPS(null, PSamCardReaderDevice.PPS_SETTING_9600);
            psam.setWorkclock(null);
            psam.setBaudrate(null);
            psam.close();
            // The pause gives close time to finish before the last reset, whose frame must not
            // appear on the port within 300 ms.
            Thread.sleep(200);
            psam.reset(PSamCardReaderDevice.RESET_MOD_1);
            peer.assertReceivedAfter(300, "");
        }
    }
}
