package com.sellatra.ocomdevicesdk.device.psam_card_reader;

/**
 * @description PSAM卡读卡器监听事件
 */
public interface OnPSamCardListener {

    /**
     * 原始回复报文回调
     *
     * @param commandType 命令类型
     *                    1   RESET
     *                    2   SEND_APDU
     *                    3   SEND_PPS
     *                    4   SET_SAM_CARD_WORK_CLOCK
     *                    5   BAUDRATE_SETTING
     * @param result      返回原始报文
     */
    void originData(int commandType, byte[] result);

    /**
     * 最小系统上电复位/冷复位结果
     *
     * @param isSuccess true 成功，false 失败
     * @param reset_info 复位信息
     */
    void onReset(boolean isSuccess, byte[] reset_info);

    /**
     * 发送 APDU 命令结果
     * @param isSuccess true 成功，false 失败
     * @param response_data
     */
    void onSendAPDU(boolean isSuccess, byte[] response_data);

    /**
     * 协商 PSAM 卡通讯波特率结果
     * @param isSuccess true 成功，false 失败
     * @param pps_response_data
     */
    void onSendPPS(boolean isSuccess, byte[] pps_response_data);

    /**
     * 设置 SAM 卡工作时钟结果
     * @param isSuccess true 成功，false 失败
     * @param response_data
     */
    void onSetWorkclock(boolean isSuccess, byte[] response_data);

    /**
     * PSAM 卡读卡器通信波特率设置
     * @param isSuccess true 成功，false 失败
     * @param baudrate_setting
     */
    void onSetBaudrate(boolean isSuccess, byte[] baudrate_setting);
}
