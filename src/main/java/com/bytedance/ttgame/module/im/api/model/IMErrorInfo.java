/*
 * Failure passed to IMRequestListener.onFailure: a code such as -1003 and its text.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMErrorInfo {
    public int code;
    public String message;
}
