package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk): a share message.
 */
public class WeiboMultiMessage {
    public TextObject textObject;
}
