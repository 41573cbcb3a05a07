/*
 * Launches the QQ client's login activity for a result and turns what it returns into
 * QQSsoListener calls. getAuthToken stores the listener and starts an explicit intent carrying the
 * app id and scopes in a nested bundle; the owning activity must then forward onActivityResult to
 * authorizeCallBack, which reads the returned extras and calls the stored listener. The saveUri
 * argument is not read.
 */
package com.baidu.social.core.qqsso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSO 认证
 * 
 */

public class QQSsoHandler {

	/**
	 * 保存ssoPackageName的变量. 值为: com.tencent.mobileqq 或 null
	 */
	private String ssoPackageName = "com.tencent.mobileqq";
	/**
	 * 保存ssoActivityName的变量. 值为: com.tencent.open.agent.AgentActivity 或 null
	 */
	private String ssoActivityName = "com.tencent.open.agent.AgentActivity";
	/**
	 * 保存发起授权的Activity对象
	 */
	private Activity mAuthActivity = null;
	/**
	 * 保存存储认证回调的接口对象
	 */
	private QQSsoListener mSSOListener = null;
	/**
	 * App id placed in the request bundle as "client_id".
	 */
	private String mClientId = null;

	/**
	 * Must equal the code the owning activity checks in onActivityResult before forwarding here.
	 */
	private final int AuthActivityCode = 5657;

	/**
	 * Extra keys read from the intent the QQ client returns.
	 */
	private static final String KeyError = "key_error_code";
	private static final String KeyErrorMessage = "key_error_cmsg";
	private static final String KeyResponse = "key_response";
	
	/**
	 * SSO单点登陆Handle构造函数
	 * 
	 * @param activity
	 *            发起SSO授权的activity
	 * @param clientId 
	 * 			  QQ应用的应用ID
	 */
	public QQSsoHandler(Activity activity, String clientId) {
		mAuthActivity = activity;
		mClientId = clientId;
	}
	/**
	 * SSO单点登录
	 * 
	 * @param listener
	 *            认证结果的回调接口.认证成功,认证失败
	 */
	public void getAuthToken(final QQSsoListener listener, final String saveUri) {	
		// The listener is kept because the result arrives later through authorizeCallBack.
		mSSOListener = listener;
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		Bundle params = new Bundle();
		params.putString("need_pay", "1");
		params.putString("pf", "openmobile_android");
		params.putString("client_id", mClientId);
		
		// The comma list is split into a string array and sent as "scope".
		String [] scopeList = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo".split(",");
		params.putStringArray("scope", scopeList);
		intent.putExtra("key_request_code", AuthActivityCode);
		intent.putExtra("key_action", "action_login");
		intent.putExtra("key_params", params);
		// 挂起QQ客户端
		if(isExistSSOQQ(intent)){
			// Launched only if an activity resolves; otherwise onError with code 1 is called
			// immediately and nothing starts.
			mAuthActivity.startActivityForResult(intent, AuthActivityCode);			
		}else{
			mSSOListener.onError(new UiError(1, "error", "error message"));
		}
			
	}
	

	/**
	 * 检查是否有能处理该Intent的QQ客户端Activity
	 * 
	 * @param intent
	 * @return 存在时返回true
	 */
	public boolean isExistSSOQQ(Intent intent) {
		// Flags 0 means any matching activity; null means the named package or activity is not
		// installed.
		ResolveInfo resolveInfo = mAuthActivity.getPackageManager().resolveActivity(intent, 0);
		if (null == resolveInfo) {
			return false;
		}
    	return true;		
	}

	/**
	 * authorizeCallBack() - 完成OAuth认证功能. <br>
	 * 当SSO从QQ客户端返回的数据调用此方法,即完成认证
	 * 
	 * @param requestCode
	 *            请求码. 若请求码与发送时不一致,则不做处理
	 * @param resultCode
	 *            返回码. 若返回 {@link android.app.Activity#RESULT_OK} 且 Intent
	 *            不为null,按错误码回调onComplete或onError <br/>
	 *            若返回 {@link android.app.Activity#RESULT_CANCELED} 则回调onCancel<br/>
	 *            其他情况不做处理
	 * @param data
	 *            数据Intent
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if (AuthActivityCode != requestCode) { return; }				
		if (Activity.RESULT_OK == resultCode && null != data) {
			// A missing error extra defaults to 0 and counts as success.
			final int errorCode 	= data.getIntExtra(KeyError, 0);
			if (errorCode == 0) {
				String responseStr = data.getStringExtra(KeyResponse);
		        if (responseStr != null) {
		            try {
		                JSONObject responseObj = new JSONObject(responseStr);
		                mSSOListener.onComplete(responseObj);
		            } catch (JSONException e) {
		                e.printStackTrace();
		                // Unparsable text yields code -1 with the raw response as the error
		                // detail.
		                mSSOListener.onError(new UiError(-1, e.getMessage(), responseStr));
		            }
		        } else {
		        	// With no response text the listener gets an empty object, so the caller finds
		        	// no token and reports missing fields.
		        	mSSOListener.onComplete(new JSONObject());
		        }
				
			} else {
				// to handle sso error
				String errorMsg = data.getStringExtra(KeyErrorMessage);
				String errorDetail = data.getStringExtra("key_error_detail");
				mSSOListener.onError(new UiError(errorCode, errorMsg, errorDetail));
			    return;        
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Only RESULT_CANCELED reports a cancel; RESULT_OK with null data or any other result
			// code calls no listener method.
			mSSOListener.onCancel();
		}
	}}
