package com.jalnotix.shared.dto;

public enum ServiceProvider {
	/**
	 * FB, TW and WB also appear in MediaSourceType; the two enums are distinct types.
	 */
	FB, //face book
	TW,	//twitter
	WC,	//wechat
	WB,	//weibo
    QQ, //QQ
    XIAOMI, //XIAOMI
}
