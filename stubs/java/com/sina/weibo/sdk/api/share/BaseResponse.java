package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk): the Weibo app's answer to a request.
 */
public class BaseResponse {
    public int errCode;
}
