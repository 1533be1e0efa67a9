package com.telvifen.sdk;

import java.nio.ByteBuffer;

/**
 * 处理缓冲区数据监听器
 */
interface OnHandleBufferListener {

    /**
     * Receives each buffer together with its presentation time and its count of encoded access
     * units.
     */
    void onHandleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount);

}
