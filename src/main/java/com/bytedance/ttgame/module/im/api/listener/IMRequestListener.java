/*
 * Reports a request's typed result on success or an IMErrorInfo on failure.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

public interface IMRequestListener<T> {
    void onSuccess(T result);

    void onFailure(IMErrorInfo error);
}
