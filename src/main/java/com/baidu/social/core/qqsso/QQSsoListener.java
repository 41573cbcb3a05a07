package com.baidu.social.core.qqsso;

import org.json.JSONObject;

/**
 * QQ SSO方式取得AccessToken后的回调接口
 */
public interface QQSsoListener {
	/**
	 * 认证失败回调接口 认证失败回掉此接口方法.
	 * 
	 * @param error
	 *            包含错误信息的UiError类型值
	 */
	public abstract void onError(UiError error);

	/**
	 * 认证成功回调方法. 
	 * 
	 * @param response
	 *            认证成功后的获取的accessToken以及ID.
	 */
	public abstract void onComplete(JSONObject response);

	/**
	 * 认证取消的回调方法
	 */
	public abstract void onCancel();
}
