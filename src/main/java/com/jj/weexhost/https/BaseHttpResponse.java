package com.jj.weexhost.https;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Empty defaults for every failure callback, so subclasses override only the ones they need.
 */
abstract public class BaseHttpResponse implements IHttpResponse {

    @Override
    public void onFailed(@Nullable String errorMsg, @NotNull String code) {

    }

    @Override
    public void onSocketFailed() {

    }

    @Override
    public void onFailedConnect() {

    }

    @Override
    public void onFailed() {

    }
}
