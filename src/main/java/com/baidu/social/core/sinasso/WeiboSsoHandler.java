/*
 * Runs Weibo single sign-on in two stages: bind a remote SSO service, ask it through the RemoteSSO
 * binder for the package and activity of the login screen, then start that screen for a result.
 * getAuthToken stores the listener and binds; the connection's onServiceConnected records the two
 * names and calls startSingleSignOn, which checks the target app's signing certificate against a
 * fixed string, launches it and unbinds. The owning activity must forward onActivityResult to
 * authorizeCallBack, which maps the returned extras to onComplete, onCancel or onError, while
 * binding and service failures go to onException with one of the SSO error names.
 */
package com.baidu.social.core.sinasso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;

import com.sina.sso.RemoteSSO;

/**
 * SSO 认证
 * 
 */

public class WeiboSsoHandler {

	/**
	 * 保存分配给应用的ID，在SinaSSO认证时需要提供
	 */
	private String mAppkey;
	/**
	 * 默认回调界面时指定的默认回调界面
	 */
	private final String SinaWeiboRedirectUrl = "http://openapi.baidu.com/social/oauth/2.0/receiver";
	/**
	 * 新浪的SSO的Conn
	 */
	private ServiceConnection conn = null;
	/**
	 * 保存ssoPackageName的变量,由SSO服务返回
	 */
	private String ssoPackageName = null;
	/**
	 * 保存ssoActivityName的变量,由SSO服务返回
	 */
	private String ssoActivityName = null;
	/**
	 * 保存发起授权的Activity对象
	 */
	private Activity mAuthActivity = null;
	/**
	 * 保存存储认证回调的接口对象
	 */
	private WeiboSsoListener mSSOListener = null;
	/**
	 * 新浪微博客户端的签名
	 */
	private static final String SinaWeiboSignature = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";
	

	/**
	 * Must equal the code the owning activity checks in onActivityResult before forwarding here.
	 */
	private final int AuthActivityCode = 32973;
	/**
	 * onError回调认证时服务组件返回的参数中的错误编码键值:error
	 */
	private static final String KeyError = "error";
	/**
	 * onError回调认证时服务组时返回的参数中的错误信息键值:error_type
	 */
	private static final String KeyErrorType = "error_type";
	/**
	 * onCancel回调认证时服务组件返回的参数中取消掉认证的信息键值:access_denied
	 */
	private static final String KeyAccessDenied = "access_denied";
	/**
	 * onCancel回调认证时服务组件返回的参数中的值:OAuthAccessDeniedException
	 */
	private static final String KeyAccessDeniedException = "OAuthAccessDeniedException";
	/**
	 * 错误类型 :SSOConnectionDisconnected
	 */
	private static final String ValueSSOConnectionBroken = "SSOConnectionDisconnected";
	/**
	 * 错误类型:SSOConnectionNotEstablished
	 */
	private static final String ValueSSOConnectionNotEstablished = "SSOConnectionNotEstablished";
	/**
	 * 错误类型:SSOBindServiceFailed
	 */
	private static final String ValueSSOBindServiceFailed = "SSOBindServiceFailed";
	/**
	 * 新浪微博服务组件的Action值
	 */
	private static final String SinaWeiboRemoteServiceName = "com.sina.weibo.remotessoservice";
	/**
	 * 新浪微博服务组件的包名
	 */
	private static final String SinaWeiboPackageName = "com.sina.weibo";
	
	/**
	 * SSO单点登陆Handle构造函数
	 * 
	 * @param activity
	 *            发起SSO授权的activity
	 * @param clientId 
	 * 			  新浪微博应用的AppKey
	 */
	public WeiboSsoHandler(Activity activity, String clientId) {
		mAuthActivity = activity;
		mAppkey = clientId;
		// One connection object per handler, used for both bindService and every unbindService
		// call.
		conn = new SinaWeiboSSOConnection();
	}

	/**
	 * SSO单点登录
	 * 
	 * @param listener
	 *            认证结果的回调接口.认证成功,认证失败
	 */
	public void getAuthToken(final WeiboSsoListener listener, final String saveUri) {		
		// Stored first because the connection callbacks and authorizeCallBack run later and read
		// mSSOListener.
		mSSOListener = listener;
		// Only a failed bind is reported synchronously; success continues asynchronously in
		// onServiceConnected.
		if (!bindRemoteSSOService(saveUri)) {
			listener.onException(ValueSSOBindServiceFailed);
		}
	}

	/**
	 * RemoteSSOConnection 保存着与SSO服务的连接对象,取到SSO服务的Package的Activity名称,验证签名,调起SSO认证,
	 * 处理SSO服务的连接失败
	 * 
	 */
	class SinaWeiboSSOConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Fires if the bound service's process goes away while still bound.
			mSSOListener.onException(ValueSSOConnectionBroken);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			RemoteSSO remoteSSO = RemoteSSO.Stub.asInterface(binder);
			try {
				// Both names come from the remote service and decide which activity
				// startSingleSignOn launches.
				ssoPackageName = remoteSSO.getPackageName();
				ssoActivityName = remoteSSO.getActivityName();
				if (!startSingleSignOn())
					mSSOListener.onException(ValueSSOConnectionNotEstablished);

			} catch (RemoteException e) {
				// A failed remote call unbinds before reporting SSOConnectionNotEstablished.
				mAuthActivity.getApplication().unbindService(conn);
				mSSOListener.onException(ValueSSOConnectionNotEstablished);
			}
		}
	}

	/**
	 * bindRemoteSSOService(String saveUri) 绑定SSO服务.
	 * 
	 * @param saveUri
	 *            提供SSO服务的包名,为空时使用新浪微博客户端的包名
	 * @return true 对应绑定成功, false失败
	 */
	private boolean bindRemoteSSOService(String saveUri) {
		// Bind to service

		Context context = mAuthActivity.getApplicationContext();

		// A null or blank saveUri targets the Weibo package, otherwise saveUri is used as the
		// package name; in both cases a failed bind falls back to bindAnySSOService.
		if (saveUri == null || saveUri.trim().equals("")) {
			Intent i = new Intent(SinaWeiboRemoteServiceName);
			i.setPackage(SinaWeiboPackageName);
			if (context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
				return true;
			} else {
				return bindAnySSOService(context);
			}
		} else {
			Intent i = new Intent(SinaWeiboRemoteServiceName);
			i.setPackage(saveUri);
			if (context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
				return true;
			} else {
				return bindAnySSOService(context);
			}
		}
	}

	/**
	 * Binds the SSO service of whichever app offers its action. A service intent must name its
	 * package, so the app is looked up first.
	 */
	private boolean bindAnySSOService(Context context) {
		// Takes the single best service resolving the action; no match returns false without
		// binding.
		ResolveInfo service = context.getPackageManager().resolveService(new Intent(SinaWeiboRemoteServiceName), 0);
		return null != service && context.bindService(new Intent(SinaWeiboRemoteServiceName)
				.setPackage(service.serviceInfo.packageName), conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 调起新浪微博客户端的SSO授权界面,并解除与SSO服务的绑定
	 * 
	 * @return 成功调起时返回true
	 */
	private boolean startSingleSignOn() {
		boolean didSucceed = true;
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		intent.putExtra("appKey", mAppkey);
		intent.putExtra("redirectUri", SinaWeiboRedirectUrl);// 此处不要修改
		// 校验目标应用是否带有新浪微博客户端的签名
		if (!validateAppSignatureForSinaWeibo(mAuthActivity, intent)) {
			mAuthActivity.getApplication().unbindService(conn);
			return false;
		}
		try {
			mAuthActivity.startActivityForResult(intent, AuthActivityCode);
		} catch (ActivityNotFoundException e) {
			didSucceed = false;
		}
		// The service is unbound after the launch attempt whether or not it succeeded, because the
		// result returns through onActivityResult rather than the service.
		mAuthActivity.getApplication().unbindService(conn);
		return didSucceed;
	}

	/**
	 * 校验处理该Intent的应用签名是否为新浪微博客户端的签名
	 * 
	 * @param activity
	 * @param intent
	 */
	private boolean validateAppSignatureForSinaWeibo(Activity activity,
			Intent intent) {

		// 查询是否有满足intent和匹配的Activity
		ResolveInfo resolveInfo = activity.getPackageManager()
				.resolveActivity(intent, 0);
		// No activity matching the package and class names counts as a failed check.
		if (resolveInfo == null) {
			return false;
		} else {
			String packageName = resolveInfo.activityInfo.packageName;

			try {
				PackageInfo packageInfo = activity.getPackageManager()
						.getPackageInfo(packageName,
								PackageManager.GET_SIGNATURES);

				Signature[] signature = packageInfo.signatures;
				// Passes if any one of the package's signatures, rendered by toCharsString, equals
				// the stored string.
				for (Signature sig : signature) {
					if (SinaWeiboSignature.equals(sig.toCharsString()))
						return true;
				}
				return false;
			} catch (PackageManager.NameNotFoundException e) {
				// A package that cannot be found fails the check.
				return false;
			}
		}
	}

	/**
	 * authorizeCallBack() - 完成OAuth认证功能. <br>
	 * 当SSO从微博客户端返回的数据调用此方法,即完成认证
	 * 
	 * @param requestCode
	 *            请求码. 若请求码与发送时不一致,则不做处理
	 * @param resultCode
	 *            返回码. 若返回 {@link android.app.Activity#RESULT_OK} 且无错误则回调onComplete,
	 *            拒绝授权时回调onCancel,其他错误回调onError <br/>
	 *            若返回 {@link android.app.Activity#RESULT_CANCELED} 且 Intent 不为null则回调onError,
	 *            否则回调onCancel<br/>
	 * @param data
	 *            数据Intent
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		
		if (AuthActivityCode != requestCode) return;
				
		if (Activity.RESULT_OK == resultCode) {
			// "error" is read first and "error_type" only when it is absent; either access-denied
			// value maps to onCancel.
			String error = data.getStringExtra(KeyError);
			if(null == error)
				error = data.getStringExtra(KeyErrorType);			
			if (null != error) {
				if (error.equals(KeyAccessDenied)
						|| error.equals(KeyAccessDeniedException)) {
					
					mSSOListener.onCancel();
				} else {
					mSSOListener.onError(error);
				}
			} else {
				// All result extras are passed on; the activity reads "access_token" and "uid"
				// from them.
				mSSOListener.onComplete(data.getExtras());
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (data != null) {
				// A cancel that carries data is treated as an error with the "error" extra, which
				// may be null; a bare cancel maps to onCancel.
				mSSOListener.onError(data.getStringExtra(KeyError));
			} else {				
				mSSOListener.onCancel();
			}
		}
	}
}
