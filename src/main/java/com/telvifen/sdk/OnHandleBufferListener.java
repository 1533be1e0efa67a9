package com.telvifen.sdk;

import java.nio.ByteBuffer;

/**
 * 处理缓冲区数据监听器
 */
interface OnHandleBufferListener {

    /**
     * Receives each buffer together with its sample time and an integer RMS value.
     */
    void onHandleBuffer(ByteBuffer buffer, long sampleTime, int rms);

}
