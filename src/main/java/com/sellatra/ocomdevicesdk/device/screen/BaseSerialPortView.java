/*
 * Builds command frames for a display screen and writes them to one or two serial ports. A
 * subclass first calls initSingle or initDouble, which store the application context and the port
 * paths and baud rates. Every page helper then builds one or more frames through a ScreenCommands
 * builder chosen by the page byte and hands them to sendCommand. sendCommand refuses to send until
 * the context is set, may wrap each frame with CRCVerify depending on the KeybroadDevice settings,
 * and writes the same frame array to each configured port. The static isIDMode flag is shared by
 * all instances and keeps frames off the second port.
 */
package com.sellatra.ocomdevicesdk.device.screen;

import android.content.Context;
import android.util.Log;

import com.castle.serialport.SerialPortManager;
import com.sellatra.ocomdevicesdk.Constant;
import com.sellatra.ocomdevicesdk.device.keybroad.KeybroadDevice;
import com.sellatra.ocomdevicesdk.utils.LogHelper;

/**
 * 串口响应
 */
public abstract class BaseSerialPortView {

    private static String TAG = BaseSerialPortView.class.getSimpleName();
    /**
     * Public and static, so setting it anywhere affects every instance; while it is true,
     * sendCommand writes only to the first port.
     */
    public static boolean isIDMode = false;
    /**
     * 上下文
     */
    protected Context mContext = null;
    /**
     * 屏幕类型1
     */
    private String mPath_1 = null;
    /**
     * Any baud rate not above zero, including this -1 default, keeps sendCommand from writing to
     * the first port.
     */
    private int mBaudrate_1 = -1;
    /**
     * 屏幕类型2
     */
    private String mPath_2 = null;
    /**
     * This stays -1 after initSingle, so only initDouble makes sendCommand write to a second port.
     */
    private int mBaudrate_2 = -1;

    /**
     * 屏幕打开串口并创建屏幕类型1
     *
     * @param cx
     * @param screenType
     */
    public void initSingle(Context cx, String screenType, int baudrate) {
        // A non-null mContext is the only initialization check sendCommand makes, so every send
        // before one of the init methods is dropped with an error log.
        mContext = cx.getApplicationContext();
        mPath_1 = screenType;
        mBaudrate_1 = baudrate;
        // Unlike initDouble, this path also opens the port here, with the same path and baud rate
        // that sendCommand later uses.
        SerialPortManager.openSerialPort(screenType, baudrate, null);
    }

    /**
     * 设置屏幕类型1和屏幕类型2
     *
     * @param cx
     */
    public void initDouble(Context cx) {
        // Both ports come from Constant, and no openSerialPort call is made here, unlike in
        // initSingle.
        mContext = cx.getApplicationContext();
        mPath_1 = Constant.SERIAL_PORT_FRONT_SCREEN_NAME;
        mBaudrate_1 = Constant.SERIAL_PORT_FRONT_SCREEN_BAUDRATE;
        mPath_2 = Constant.SERIAL_PORT_BACK_SCREEN_NAME;
        mBaudrate_2 = Constant.SERIAL_PORT_BACK_SCREEN_BAUDRATE;
    }

    /**
     * 发送指令
     *
     * @param commands
     */
    protected void sendCommand(byte[]... commands) {
        // With no context set, no frame is built or written; the else branch only logs.
        if (mContext != null) {
            if (commands != null && commands.length > 0) {
                // A first pass counts the non-null frames so that data gets no empty slots; for
                // example, commands {a, null, b} gives byteLength 2, and data then holds a and b
                // in that order.
                int byteLength = 0;
                for (byte[] tempCommand : commands) {
                    if (tempCommand != null)
                        byteLength++;
                }
                byte[][] data = new byte[byteLength][];
                int i = 0;
                for (byte[] tempCommand : commands) {
                    if (tempCommand != null) {
                        // The device settings are read again for each frame; a frame is
                        // CRC-wrapped only when the type equals CRC_DEVICE_TYPE and the number is
                        // above CRC_DEVICE_NUMBER, and otherwise the same array is passed on as
                        // given.
                        if (KeybroadDevice.getInstance().getInitDeviceType() == KeybroadDevice.CRC_DEVICE_TYPE &&
                                KeybroadDevice.getInstance().getInitDeviceNumber() > KeybroadDevice.CRC_DEVICE_NUMBER) {
                            data[i] = CRCVerify.verify(tempCommand);
                        } else {
                            data[i] = tempCommand;
                        }
                        // The log shows the frame after any CRC wrapping, which is the form that
                        // is written to the port.
                        LogHelper.printSendMsg(TAG, data[i]);
                        i++;
                    }
                }
                // Both ports receive the same data array, and each port is skipped unless it has a
                // path and a positive baud rate.
                if (mPath_1 != null && mBaudrate_1 > 0) {
                    SerialPortManager.sendBytes(mPath_1, data, 1);
                }
                if (mPath_2 != null && mBaudrate_2 > 0) {
                    // In ID mode the second port is skipped even when initDouble configured it.
                    if (!isIDMode)
                        SerialPortManager.sendBytes(mPath_2, data, 1);
                }
            }
        } else {
            Log.e(TAG, "必须先初始化界面！");
        }
    }

    /**
     * 页面跳转无清屏
     *
     * @param page
     */
    protected void jumpPage(byte page) {
        // Sends only the page jump frame, with no clear frames before or after it.
        byte[] command = ScreenCommands.pageJumpCmd(page);
        sendCommand(command);
    }

    /**
     * 页面跳转无清屏
     *
     * @param page
     * @param updateData
     */
    protected void jumpPage(byte page, byte[]... updateData) {
        // The jump frame takes index 0 so that it is sent ahead of the update frames; with two
        // update frames the array is [jump, u1, u2].
        byte[][] targetCommand = new byte[updateData.length + 1][];
        byte[] jumpCmd = ScreenCommands.pageJumpCmd(page);
        targetCommand[0] = jumpCmd;
        System.arraycopy(updateData, 0, targetCommand, 1, updateData.length);
        sendCommand(targetCommand);
    }

    /**
     * 页面跳转并清屏
     *
     * @param page
     */
    protected void jumpPageByClear(byte page, byte[]... updateData) {
        // Each known page gets a fixed prefix of commandLength frames made of the jump frame plus
        // one clear frame per field position, and updateData is appended after that prefix.
        byte[] command = ScreenCommands.pageJumpCmd(page);
        int commandLength = 0;
        byte[][] targetCommand = null;
        switch (page) {
            // The initializing page gets the jump frame alone and no clear frames.
            case ScreenCommands.PAGE_INITING:
                commandLength = 1;
                targetCommand = new byte[updateData.length + commandLength][];
                targetCommand[0] = command;
                break;
            // The menu page is the only one whose jump frame is sent before its nine clear frames;
            // on the standby, pay and pay-result pages the clear frames come first and the jump
            // comes last.
            case ScreenCommands.PAGE_MENU: // 菜单页
                commandLength = 10;
                targetCommand = new byte[updateData.length + commandLength][];
                targetCommand[0] = command;
                targetCommand[1] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3000, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3100, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3200, ScreenCommands._clearScreenByte);
                targetCommand[4] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3300, ScreenCommands._clearScreenByte);
                targetCommand[5] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3400, ScreenCommands._clearScreenByte);
                targetCommand[6] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3500, ScreenCommands._clearScreenByte);
                targetCommand[7] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3600, ScreenCommands._clearScreenByte);
                targetCommand[8] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3700, ScreenCommands._clearScreenByte);
                targetCommand[9] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3800, ScreenCommands._clearScreenByte);
                break;
            case ScreenCommands.PAGE_STANDBY: // 待机页
                commandLength = 9;
                targetCommand = new byte[updateData.length + commandLength][];
                // Eight clear frames fill indexes 0 to 7 and the jump takes index 8, which is why
                // commandLength is 9.
                targetCommand[0] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1100, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1200, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1300, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1400, ScreenCommands._clearScreenByte);
                targetCommand[4] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1500, ScreenCommands._clearScreenByte);
                targetCommand[5] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1600, ScreenCommands._clearScreenByte);
                targetCommand[6] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1700, ScreenCommands._clearScreenByte);
                targetCommand[7] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1800, ScreenCommands._clearScreenByte);
                targetCommand[8] = command;
                break;
            case ScreenCommands.PAGE_PAY: // 待支付页
                commandLength = 9;
                targetCommand = new byte[updateData.length + commandLength][];
                targetCommand[0] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A100, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A200, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A300, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A400, ScreenCommands._clearScreenByte);
                targetCommand[4] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A500, ScreenCommands._clearScreenByte);
                targetCommand[5] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A600, ScreenCommands._clearScreenByte);
                targetCommand[6] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A700, ScreenCommands._clearScreenByte);
                targetCommand[7] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A800, ScreenCommands._clearScreenByte);
                targetCommand[8] = command;
                break;
            case ScreenCommands.PAGE_PAY_RESULT: // 支付结果页
                commandLength = 5;
                targetCommand = new byte[updateData.length + commandLength][];
                // The 6000 position is cleared before 5200 to 5400 here, while sendClearPage
                // clears it last.
                targetCommand[0] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_6000, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_5200, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_5300, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_5400, ScreenCommands._clearScreenByte);
                targetCommand[4] = command;
                break;
            // Any other page byte returns at once, so neither a jump frame nor the updateData
            // frames are sent.
            default:
                return;
        }
        if (targetCommand != null) {
            // The update frames are copied starting at commandLength, just after the prefix; for
            // PAGE_PAY with two updates the 11-slot array holds clears at 0 to 7, the jump at 8
            // and the updates at 9 and 10.
            if (updateData != null && updateData.length > 0)
                System.arraycopy(updateData, 0, targetCommand, commandLength, updateData.length);
            sendCommand(targetCommand);
        }
    }

    /**
     * 页面清屏
     *
     * @param page
     */
    protected void sendClearPage(byte page) {
        // These are the same clear frames that jumpPageByClear sends, without a jump frame;
        // PAGE_INITING and unknown pages leave targetCommand null, so nothing is sent.
        byte[][] targetCommand = null;
        switch (page) {
            case ScreenCommands.PAGE_MENU: // 菜单页
                targetCommand = new byte[9][];
                targetCommand[0] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3000, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3100, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3200, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3300, ScreenCommands._clearScreenByte);
                targetCommand[4] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3400, ScreenCommands._clearScreenByte);
                targetCommand[5] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3500, ScreenCommands._clearScreenByte);
                targetCommand[6] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3600, ScreenCommands._clearScreenByte);
                targetCommand[7] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3700, ScreenCommands._clearScreenByte);
                targetCommand[8] = ScreenCommands.pageMenuCmd(ScreenPosition.MENU_POSITION_3800, ScreenCommands._clearScreenByte);
                break;
            case ScreenCommands.PAGE_STANDBY: // 待机页
                targetCommand = new byte[8][];
                targetCommand[0] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1100, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1200, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1300, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1400, ScreenCommands._clearScreenByte);
                targetCommand[4] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1500, ScreenCommands._clearScreenByte);
                targetCommand[5] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1600, ScreenCommands._clearScreenByte);
                targetCommand[6] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1700, ScreenCommands._clearScreenByte);
                targetCommand[7] = ScreenCommands.pageStandbyCmd(ScreenPosition.STANBY_POSITION_1800, ScreenCommands._clearScreenByte);
                break;
            case ScreenCommands.PAGE_PAY: // 待支付页
                targetCommand = new byte[8][];
                targetCommand[0] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A100, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A200, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A300, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A400, ScreenCommands._clearScreenByte);
                targetCommand[4] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A500, ScreenCommands._clearScreenByte);
                targetCommand[5] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A600, ScreenCommands._clearScreenByte);
                targetCommand[6] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A700, ScreenCommands._clearScreenByte);
                targetCommand[7] = ScreenCommands.pagePayCmd(ScreenPosition.PAY_POSITION_A800, ScreenCommands._clearScreenByte);
                break;
            case ScreenCommands.PAGE_PAY_RESULT: // 支付结果页
                // The pay-result positions are cleared in the order 5200, 5300, 5400 and then
                // 6000.
                targetCommand = new byte[4][];
                targetCommand[0] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_5200, ScreenCommands._clearScreenByte);
                targetCommand[1] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_5300, ScreenCommands._clearScreenByte);
                targetCommand[2] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_5400, ScreenCommands._clearScreenByte);
                targetCommand[3] = ScreenCommands.pagePayResultCmd(ScreenPosition.PAY_RESULT_POSITION_6000, ScreenCommands._clearScreenByte);
                break;
        }
        if (targetCommand != null)
            sendCommand(targetCommand);
    }

    /**
     * 页面添加数据
     *
     * @param page
     * @param data
     */
    protected void sendAddData(byte page, byte[] position, String data) {
        // The builder is chosen by page, and an unknown page leaves command null so that nothing
        // is sent.
        byte[] command = null;
        switch (page) {
            case ScreenCommands.PAGE_MENU:
                command = ScreenCommands.pageMenuCmd(position, data);
                break;
            case ScreenCommands.PAGE_PAY_RESULT:
                command = ScreenCommands.pagePayResultCmd(position, data);
                break;
            case ScreenCommands.PAGE_STANDBY:
                command = ScreenCommands.pageStandbyCmd(position, data);
                break;
            case ScreenCommands.PAGE_PAY:
                command = ScreenCommands.pagePayCmd(position, data);
                break;
        }
        if (command != null)
            sendCommand(command);
    }

    /**
     * 页面更新数据
     *
     * @param page
     * @param data
     */
    protected void sendUpdateData(byte page, byte[] position, String data) {
        byte[] command = null;
        byte[][] targetCommand = null;
        switch (page) {
            case ScreenCommands.PAGE_MENU:
                command = ScreenCommands.pageMenuCmd(position, data);
                break;
            case ScreenCommands.PAGE_PAY_RESULT:
                command = ScreenCommands.pagePayResultCmd(position, data);
                break;
            case ScreenCommands.PAGE_STANDBY:
                command = ScreenCommands.pageStandbyCmd(position, data);
                break;
            case ScreenCommands.PAGE_PAY:
                command = ScreenCommands.pagePayCmd(position, data);
                break;
        }
        if (command != null) {
            // _clearScreenByte goes out as its own frame ahead of the content frame; both frames
            // pass through one sendCommand call, so they get the same CRC decision and reach the
            // same ports.
            targetCommand = new byte[2][];
            targetCommand[0] = ScreenCommands._clearScreenByte;
            targetCommand[1] = command;
            sendCommand(targetCommand);
        }
    }

    /**
     * 页面删除数据
     *
     * @param page
     * @param position
     */
    protected void sendDeleteData(byte page, byte[] position) {
        // A delete writes _clearScreenStr as content at the given position, instead of sending the
        // separate clear frame that sendUpdateData uses.
        byte[] command = null;
        switch (page) {
            case ScreenCommands.PAGE_MENU:
                command = ScreenCommands.pageMenuCmd(position, ScreenCommands._clearScreenStr);
                break;
            case ScreenCommands.PAGE_PAY_RESULT:
                command = ScreenCommands.pagePayResultCmd(position, ScreenCommands._clearScreenStr);
                break;
            case ScreenCommands.PAGE_STANDBY:
                command = ScreenCommands.pageStandbyCmd(position, ScreenCommands._clearScreenStr);
                break;
            case ScreenCommands.PAGE_PAY:
                command = ScreenCommands.pagePayCmd(position, ScreenCommands._clearScreenStr);
                break;
        }
        if (command != null)
            sendCommand(command);
    }

    /**
     * 监听键盘监听
     *
     * @param msg
     */
    public abstract void keyPress(String msg);

}
