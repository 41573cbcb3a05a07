/*
 * Holds two fixed comma-separated scope lists and two static app keys with setters and getters,
 * one pair per single-sign-on platform as the field names show. The keys keep the literal strings
 * shown until a setter replaces them.
 */
package com.baidu.social.core;

public class OssUtility {
    // 新浪SSO sdk使用的scope,请注意start：这里的字符串是最低scope集合
    public static final String SINA_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog";

    // 腾讯SSO sdk使用的scope,请注意start：这里的字符串是最低scope集合
    public static final String QQ_SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,"
			+ "add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,"
			+ "match_nick_tips_weibo";
    
	private static String weiboSsoAppKey = "YOUR_WEIBO_APP_KEY"; // 新浪SSO所需要的APPKey
	private static String qqSsoAppKey = "YOUR_QQ_APP_ID"; // 腾讯SSO所需要的APPKey
		
	/**
	 * The value is static, so it applies to every later reader in the process, and nothing here
	 * persists it.
	 */
	public static void setWeiboSsoAppKey(String weiboAppKey) {
	    weiboSsoAppKey = weiboAppKey;
	}

	public static String getWeiboSsoAppKey() {
		return weiboSsoAppKey;
	}
	
	public static void setQQSsoAppKey(String qqAppKey) {
		qqSsoAppKey = qqAppKey;
	}
	
	public static String getQQSsoAppKey() {
		return qqSsoAppKey;
	}
}
