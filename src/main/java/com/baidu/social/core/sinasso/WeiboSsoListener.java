/*
 * Callbacks WeiboSsoHandler uses to report a sign-on: onComplete with the client's result extras,
 * onCancel on refusal or plain cancel, onError with the client's error text, onException with a
 * connection error name.
 */
package com.baidu.social.core.sinasso;

import android.os.Bundle;

/**
 * 微博SSO方式取得AccessToken后的回调接口
 */
public interface WeiboSsoListener {
	public abstract void onError(String error);

	/**
	 * 认证失败回调接口 认证失败回掉此接口方法.
	 * 
	 * @param error
	 *            包含错误信息的字符串.内容值为:SSOConnectionNotEstablished,SSOConnectionDisconnected,
	 *            SSOBindServiceFailed中的任何一个
	 */
	public abstract void onException(String error);

	/**
	 * 认证成功回调方法. 
	 * 
	 * @param values
	 *            认证成功后的获取的accessToken以及ID.
	 */
	public abstract void onComplete(Bundle values);

	/**
	 * 认证取消的回调方法
	 */
	public abstract void onCancel();
}
