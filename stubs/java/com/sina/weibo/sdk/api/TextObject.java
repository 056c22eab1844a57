package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk): the text part of a share message.
 */
public class TextObject {
    public String text;
}
