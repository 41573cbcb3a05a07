/*
 * Integer error codes carried by BaiduSocialException. 0 means success and -1 is the default; 2 to
 * 4 and 100 to 113 include the codes an error page can report, and 10001 to 10004 cover network,
 * platform-type and app-key checks.
 */
package com.baidu.social.core;

/**
 * AuthDialog.getErrorException describes 2, 3, 4, 100, 111 and 112, and leaves other codes such as
 * 110 and 113 with an empty description.
 */
public class BaiduSocialErrorCode {
	
	/** 返回成功 */
	public static final int No_Error = 0;
	
	/** 默认错误 */
    public static final int Error_DefaultError = -1;
    
    /** 服务不可用 */
    public static final int Error_Service_Not_Available = 2;
    
    /** 接口调用太频繁 */
    public static final int Error_More_Frequent_Invoke_API = 3;
    
    /** 第三方平台出错 */
    public static final int Error_Thirdparty_Platform_Error = 4;
    
    /** 缺少必要的API参数 */
    public static final int Error_Miss_Parameter = 100;
    
    /** access_token不存在 */
    public static final int Error_No_Access_Token = 110;
    
    /** session expired - access_token过期 */
    public static final int Error_Session_Experid = 111;
    
    /** 没有选择分类 */
    public static final int Error_No_Active_Platform = 112;
    
    /** 超过最大上传文件尺寸 */
    public static final int Error_Exceed_Maximun_Upload_File_Size = 113;    
    
    /** 选择分享渠道时缺少网络权限 */
    public static final int Error_No_Access_Network_Priviledge = 10001;    
    
    /** 无有效的网络连接 */
    public static final int Error_No_Network_Support = 10002;
    
    /** 无效的分享媒体 */
    public static final int Error_Invalid_Platform_Type = 10003;
    
    /** 无效的AppKey或分类 */
    public static final int Error_Invalid_App_Key = 10004;
	
}
