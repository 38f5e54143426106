package com.umeng.socialize.bean;

/**
 * Stand-in for the platforms of the Umeng social SDK (see UMShareAPI): the three the app signs in
 * with.
 */
public enum SHARE_MEDIA {
	WEIXIN, QQ, SINA
}
