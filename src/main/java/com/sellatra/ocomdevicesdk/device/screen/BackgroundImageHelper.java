/*
 * Sends an image to a serial-connected screen by reading the whole stream into memory, sending a
 * header command with the page, byte count and checksum, and then sending the bytes in 2048-byte
 * blocks. The last block is zero-padded to full size. The stream is closed when the method exits,
 * and an IOException is printed and abandons the transfer.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import com.castle.serialport.SerialPortManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import utils.HexUtils;

/**
 * 发送背景图片command
 * */
public class BackgroundImageHelper {
    public static final String TAG = BackgroundImageHelper.class.getSimpleName();
    public static void sendBackgroundImage(String screenPath, byte page, InputStream fileStream) {
        // Closes the caller's stream on exit, including when a failure occurs.
        try (fileStream) {
            // 读取流的全部内容
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int length; (length = fileStream.read(buffer)) != -1; ) {
                outStream.write(buffer, 0, length);
            }
            byte[] outBytes = outStream.toByteArray();
            int outBytesSize = outBytes.length;
            // 计算校验和
            int sum = 0;
            for (byte tempData : outBytes) {
                // Adds signed byte values, so bytes 0x80 to 0xFF subtract; for example {0x01,
                // 0xFF} sums to 1 + (-1) = 0.
                sum += tempData;
            }
            // 发送起始图片信息
            byte[] downloadCommand = backgroundImageDownload(page,  outBytesSize, sum, 0);
            SerialPortManager.sendBytes(screenPath, new byte[][]{downloadCommand}, 1);
            // 发送内容
            byte[][] datas = splitBytes(outBytes, 2048);
            for (byte[] tempData : datas) {
                byte[] resultData;
                if (tempData.length<2048){
                    // Pads the short last block with zeros; a 5000-byte image gives blocks of
                    // 2048, 2048 and 904, and the third is padded to 2048, so 6144 bytes are sent
                    // while the header says 5000.
                    resultData = Arrays.copyOf(tempData, 2048);
                }else {
                    resultData = tempData;
                }
                SerialPortManager.sendBytes(screenPath, new byte[][]{resultData},1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static byte[] backgroundImageDownload(byte pageIndex, int imageSize, int sum, int bodulrate) {
        byte[] imageSizeByte = HexUtils.intToByteArray(imageSize);
        byte[] sumByte = HexUtils.intToByteArray(sum);
        byte[] bodulrateByte = HexUtils.intToByteArray(bodulrate);
        // 字节命令
        return new byte[] {
                (byte)0x5a, (byte)0xa5, 0x10, (byte)0x80, (byte)0xa6, 0x00, pageIndex,
                imageSizeByte[0], imageSizeByte[1], imageSizeByte[2], imageSizeByte[3],
                sumByte[0], sumByte[1], sumByte[2], sumByte[3],
                bodulrateByte[0], bodulrateByte[1], bodulrateByte[2], bodulrateByte[3]
        };
    }

    /**
     *拆分byte数组，将存储内容拆分成size大小的字节数组，最后一段可能不足size
     *
     * @param bytes 待发数据
     * @param size 每段大小
     * @return 拆分字节数组拼接
     */
    private static byte[][] splitBytes(byte[] bytes, int size) {
        // Uses a double so the division isn't truncated; 5000 / 2048.0 is about 2.44, and ceil
        // gives 3 blocks. Empty input gives zero blocks, so only the header is sent.
        double splitLength = Double.parseDouble(size+"");
        int arrayLength = (int) Math.ceil(bytes.length / splitLength);
        byte[][] result = new byte[arrayLength][];
        for (int i = 0; i < arrayLength; i++) {
            int from = (int) (i * splitLength);
            int to = (int) (from + splitLength);
            if (to > bytes.length) to = bytes.length;
            result[i] = Arrays.copyOfRange(bytes, from, to);
        }
        return result;
    }
}
