/*
 * Appends a two-byte CRC to a screen command frame and adds 2 to its length byte to count those
 * bytes; sendCommand in BaseSerialPortView uses it when CRC mode is active.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import java.nio.ByteBuffer;

import utils.HexUtils;

/**
 * 校验码计算
 */
public class CRCVerify {


    public static byte[] verify(byte[] originData) {
        if (originData == null)
            return null;
        try {
            byte[] processData = new byte[originData.length];
            System.arraycopy(originData, 0, processData, 0, originData.length);
            // Byte 2 is the frame length; 0x05 becomes 0x07, and only the low byte of the int is
            // kept. If the frame is shorter than three bytes, an exception is thrown and the catch
            // returns the original frame unchanged.
            byte commandLengthByte = processData[2];
            String commandLengthStr = HexUtils.toHexString(commandLengthByte);
            int commandLength = Integer.parseInt(commandLengthStr, 16) + 2;
            processData[2] = HexUtils.intToByteArray(commandLength)[3];

            // The CRC covers only the bytes from index 3 onward, after the three header bytes.
            byte[] processArray = new byte[processData.length - 3];
            System.arraycopy(processData, 3, processArray, 0, processArray.length);
            String CRCString = getCRC(processArray);
            ByteBuffer targetBuffer = ByteBuffer.allocate(processData.length + 2);
            targetBuffer.put(processData);
            targetBuffer.put(HexUtils.hexStringToBytes(CRCString.toLowerCase()));
            return targetBuffer.array();
        } catch (Exception e) {
            e.printStackTrace();
            return originData;
        }
    }

    private static String getCRC(byte[] bytes) {
        // This is CRC-16 with the reflected polynomial 0xA001 and a start value of 0xFFFF, which
        // is the Modbus variant.
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            CRC ^= (bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        // The hex text is padded to four digits and its halves are swapped so the low byte comes
        // first; for example, 0x1234 gives "3412".
        String newstr = Integer.toHexString(CRC).toUpperCase();
        if (newstr.length() != 4) {
            StringBuffer sb = new StringBuffer("0000");
            newstr = sb.replace(4 - newstr.length(), 4, newstr).toString();
        }
        return newstr.substring(2, 4) + newstr.substring(0, 2);
    }

}
