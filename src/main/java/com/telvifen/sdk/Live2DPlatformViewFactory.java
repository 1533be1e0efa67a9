package com.telvifen.sdk;

import android.content.Context;

import androidx.annotation.Nullable;

import io.flutter.plugin.platform.m_2;

import q5.i_2;
import q5.k_2;

public class Live2DPlatformViewFactory extends m_2 {

    private k_2 mChannel;

    public Live2DPlatformViewFactory(@Nullable i_2<Object> createArgsCodec, k_2 channel) {
        super(createArgsCodec);
        mChannel = channel;
    }

    /**
     * Only the most recently created view is kept, and the plugin routes every method call to it.
     */
    public Live2DPlatformView mPlatformView;

    @Override
    public Live2DPlatformView create(Context context, int viewId, Object args) {
        mPlatformView = new Live2DPlatformView(context, mChannel);
        return mPlatformView;
    }
}
