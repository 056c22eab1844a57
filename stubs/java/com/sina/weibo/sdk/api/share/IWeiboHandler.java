package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk): receivers of the Weibo app's answers.
 */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
