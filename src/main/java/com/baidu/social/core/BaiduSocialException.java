/*
 * An Exception that carries an integer error code beside its message. The message-only constructor
 * leaves the code at 0, equal to No_Error, and toString prints code and message on two lines.
 */
package com.baidu.social.core;

/**
 * 异常信息
 */
public class BaiduSocialException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    private int errorCode;

    public BaiduSocialException(String msg) {
        super(msg);
    }

    public BaiduSocialException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "错误码: " + errorCode + "\n描述: " + getMessage();
    }
    
}
