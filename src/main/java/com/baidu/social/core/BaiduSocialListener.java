package com.baidu.social.core;

import android.os.Bundle;

/**
 * SDK回调接口
 */
public interface BaiduSocialListener {

    /**
     * 请求结束
     */
    void onApiComplete(String json_str);

    /**
     * 请求失败
     */
    void onError(BaiduSocialException baiduSocialException);

    /**
     * 用户授权成功
     */
    void onAuthComplete(Bundle values);

}
