/*
 * Shows a full-screen spinner while it runs single sign-on with either the Weibo or the QQ client,
 * chosen by the "platform" extra, and then trades the returned third-party token and user id for a
 * platform token. The chosen handler launches the client app for a result; onActivityResult routes
 * that result back to the handler by request code, the handler calls the listener built here, and
 * a successful listener hands token and uid to getToken. getToken posts them from an AsyncTask,
 * saves the parsed reply through BaiduAccessTokenHelper and reports to the static authLisenter,
 * which must be set before this activity starts. Every reported outcome ends in finish().
 */
package com.baidu.social.core;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.social.R.DrawableUtils;
import com.baidu.social.core.qqsso.QQSsoHandler;
import com.baidu.social.core.qqsso.QQSsoListener;
import com.baidu.social.core.qqsso.UiError;
import com.baidu.social.core.sinasso.WeiboSsoHandler;
import com.baidu.social.core.sinasso.WeiboSsoListener;

import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * SSO单点登录回调Activity
 * 
 */
public class PlatformSsoCallBackActivity extends Activity {
    /**
     * 保存新浪微博SSO的类对象
     */
	private WeiboSsoHandler mSsoHandler = null;
	/**
	 * 保存QQ Sso认证的类对象
	 */
	private QQSsoHandler mQQSsoHandler = null;
	/**
	 * 认证状态的接口回调对象
	 */
	public static BaiduSocialListener authLisenter = null;
	/**
	 * Client id from the starting intent, sent in the token exchange as "client_id".
	 */
	private String mClientId;
	/**
	 * When true, a successful exchange is followed by a user-info fetch on the pool.
	 */
	private boolean isShowUserInfo = false;
    
    /**
     * These request codes equal the ones WeiboSsoHandler and QQSsoHandler use when launching the
     * client apps, so onActivityResult can tell the two results apart.
     */
    private final int weiboAuthActivityCode = 32973;
    private final int QQAuthActivityCode = 5657;
    
	/**
	 * Runs the user-info fetch off the main thread after a successful exchange.
	 */
	private Executor pool = Executors.newCachedThreadPool();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundDrawable(DrawableUtils.getDrawable(this, "tray_background"));
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        ProgressBar loading   = new ProgressBar(this);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loading, pbParams);
        setContentView(layout);
        
        // The intent must carry extras with a "platform" string; a value other than "sinaweibo" or
        // "qqdenglu" (ignoring case) starts neither sign-on.
        Bundle params     = getIntent().getExtras();
        String platform   = params.getString("platform");
        mClientId = params.getString("client_id");
        isShowUserInfo = params.getBoolean("isShowUserInfo");
        if(platform.equalsIgnoreCase("sinaweibo")){
        	startSinaWeiboSSO(OssUtility.getWeiboSsoAppKey());
        }else if(platform.equalsIgnoreCase("qqdenglu")){
        	startQQSSO(OssUtility.getQQSsoAppKey());
        }
	}

	/**
	 * 开启新浪微博SSO
	 * @param sinaWeiboAppKey
	 */
	private void startSinaWeiboSSO(String sinaWeiboAppKey) {
		// The handler is created once and reused on later calls.
		if(null == mSsoHandler){
			mSsoHandler = new WeiboSsoHandler(this, sinaWeiboAppKey );
		}
		
		// A null saveUri makes the handler try the Weibo client's own SSO service first; onCancel
		// finishes without calling authLisenter.
		mSsoHandler.getAuthToken(new WeiboSsoListener() {					
			@Override
			public void onException(String error) {	
				authLisenter.onError(new BaiduSocialException(100, error));	
				finish();
			}					
			@Override
			public void onError(String error) {	
				authLisenter.onError(new BaiduSocialException(100, error));	
				finish();
			}					
			@Override
			public void onComplete(Bundle values) {
				
				BaiduSocialLogger.debug("onComplete:" + values.toString());
				doGetTokenFromServer(values);
			}	
			
			@Override
			public void onCancel() {	
				finish();
			}
			// Either missing key yields null, which getToken rejects before any network request.
			protected void doGetTokenFromServer(Bundle sinaResponseParams) {
				String accessToken = sinaResponseParams.getString("access_token");
				String uid         = sinaResponseParams.getString("uid");
				getToken(accessToken, uid, "sinaweibo");
			};
		},null);
	}
	
	/**
	 * 开启QQSSO登陆认证	
	 * @param qqAppid
	 */
	private void startQQSSO(String qqAppid) {
		if(null == mQQSsoHandler){
			mQQSsoHandler = new QQSsoHandler(this, qqAppid);
		}
		
		// onComplete receives the JSON the QQ client returned; onError and onCancel both close
		// this activity.
		mQQSsoHandler.getAuthToken(new QQSsoListener() {
			@Override
			public void onError(UiError error) {
				BaiduSocialLogger.d("onError:", "code:" + error.errorCode
						+ ", msg:"
						+ error.errorMessage
						+ ", detail:"
						+ error.errorDetail);
				authLisenter.onError(new BaiduSocialException(100, error.errorMessage));
				finish();
			}

			@Override
			public void onComplete(JSONObject response) {
				BaiduSocialLogger.debug("onComplete:" + response.toString());
				doGetTokenFromServer(response);
			}

			@Override
			public void onCancel() {
				BaiduSocialLogger.d("onCancel", "Cancel from user");
				finish();
			}
						
			// Keys are matched ignoring case and QQ's "openid" serves as the uid; a missing key
			// leaves "" so getToken reports an error.
			protected void doGetTokenFromServer(JSONObject qqResponseParams) {
				String accessToken = "";
				String uid 		   = "";
				Iterator<String> iterator = qqResponseParams.keys();				
				while (iterator.hasNext()) {
					String key = iterator.next();					
					if(key.equalsIgnoreCase("access_token")){
						accessToken = qqResponseParams.opt(key).toString();
					}
					if(key.equalsIgnoreCase("openid")){
						uid = qqResponseParams.opt(key).toString();
					}
					
				}
				getToken(accessToken, uid, "qqdenglu");
			};
		}, null);			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handler also checks the request code itself, so forwarding a foreign code would be
		// ignored.
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// to handle the weibo result 
		if(weiboAuthActivityCode == requestCode) {			
			if (null != mSsoHandler ) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
		
		// to handle the qq result
		if(QQAuthActivityCode == requestCode) {			
			if (null != mQQSsoHandler ) {
				mQQSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}		
	}
	
	/**
	 * 用SSO返回的Token和Uid向服务器换取百度的Token,保存后回调认证结果
	 * 
	 * @param token
	 *            第三方平台的Token
	 * @param uid
	 *            第三方平台的用户ID
	 * @param type
	 *            第三方平台类型
	 */

	private void getToken(String token, String uid, String type) {
	
		// An empty token or uid reports code 100 and finishes without starting the request.
		if(TextUtils.isEmpty(token) || TextUtils.isEmpty(uid) || type.isEmpty()){
			authLisenter.onError(new BaiduSocialException(100, "missing access_token or uid"));
			finish();
			return;
		}
		// Form fields for a "media_token" grant, naming the third-party platform in media_type.
		Bundle params = new Bundle();			
		params.putString("grant_type", "media_token");
		params.putString("media_token", token);
		params.putString("media_uid", uid);
		params.putString("media_type", type);
		params.putString("client_id", mClientId);
		params.putString("client_type", "android");

		new AsyncTask<Bundle, Object, String>() {
			private Exception failure;
			
			@Override
			protected String doInBackground(Bundle... params) {
				if(null == params || params.length <= 0) {
					return null;
				}
				Bundle parameters  = params[0];
				String response = null;
				try {
					// A network exception is kept in failure and null is returned; onPostExecute
					// then fails to parse null and reports failure's message instead.
					response = Utility.openUrl("https://openapi.baidu.com/social/oauth/2.0/token", "POST",
					        parameters);
				} catch (Exception e) {
					e.printStackTrace();
					failure = e;
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				int errorCode     = 0;
				String errorMsg   = "";
				try{
					JSONObject jsonResult = null;
					try {
						jsonResult = new JSONObject(result);
						// The reply counts as an error only when both keys are present; a
						// non-numeric error_code throws and is reported through the catch as code
						// 100.
						if (jsonResult.has("error_code") && jsonResult.has("error_msg")) {							
							errorCode = Integer.parseInt(jsonResult.getString("error_code"));
							errorMsg  = jsonResult.getString("error_msg");
						}						
						// On success every top-level key is copied as a string, so nested JSON
						// values land in the bundle as their JSON text.
						if (errorCode == 0 && "".equals(errorMsg)) {
							Bundle bundle = new Bundle();
							Iterator<String> iterator = jsonResult.keys();				
							while (iterator.hasNext()) {
								String key = iterator.next();
								String value = jsonResult.opt(key).toString();
								bundle.putString(key, value);
							}
							// The token is saved before onAuthComplete is called, so the listener
							// runs after storage has been written.
							BaiduAccessTokenHelper tokenHelper = new BaiduAccessTokenHelper(PlatformSsoCallBackActivity.this);
							tokenHelper.saveToken(bundle);								
							
							authLisenter.onAuthComplete(bundle);	
							
							if(isShowUserInfo){
								// The user-info request runs on the pool and reports to
								// authLisenter from that worker thread.
								pool.execute(new Runnable() {									
									@Override
									public void run() {
										Utility.getUserInfo(bundle, authLisenter);
									}
								});
							}						
						}else{
							authLisenter.onError(new BaiduSocialException(errorCode, errorMsg));	
						}
					}catch (Exception e) {
						// Prefers the background exception's message when one occurred, otherwise
						// the parse error's.
						authLisenter.onError(new BaiduSocialException(100, (null != failure ? failure : e).getMessage()));
					}	
				}finally{
					// finally closes the activity in every outcome, including when a listener call
					// throws.
					finish();
				}				
			}

		}.execute(params);
}
}
