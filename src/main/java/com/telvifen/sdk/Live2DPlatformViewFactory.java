/*
 * Builds a new view for each Flutter request, all sharing one channel. Only the latest view is
 * kept in mPlatformView, which the plugin uses as the target of every call.
 */
package com.telvifen.sdk;

import android.content.Context;

import androidx.annotation.Nullable;

import io.flutter.plugin.platform.PlatformViewFactory;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;

public class Live2DPlatformViewFactory extends PlatformViewFactory {

    private MethodChannel mChannel;

    public Live2DPlatformViewFactory(@Nullable MessageCodec<Object> createArgsCodec, MethodChannel channel) {
        super(createArgsCodec);
        mChannel = channel;
    }

    /**
     * Replaced on each create, so earlier views are no longer reachable through the factory.
     */
    public Live2DPlatformView mPlatformView;

    @Override
    public Live2DPlatformView create(Context context, int viewId, Object args) {
        mPlatformView = new Live2DPlatformView(context, mChannel);
        return mPlatformView;
    }
}
