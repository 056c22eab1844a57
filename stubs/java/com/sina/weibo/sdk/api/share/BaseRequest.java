package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a request to the Weibo app.
 */
public abstract class BaseRequest {
    public String transaction;
}
