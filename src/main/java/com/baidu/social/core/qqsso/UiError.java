/*
 * Plain holder for a failed SSO authorization's code, message and detail, all set by the
 * constructor.
 */
package com.baidu.social.core.qqsso;

/**
 * QQ SSO认证失败时的错误信息
 */
public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
