/*
 * Card types with a numeric code and an English label; only an identity card is defined.
 */
package com.synoria.smartbp.common;

public enum CardTypeEnum {
	IDENTITYCARD(0,"Identity Card")
	;
	
	private int code;
	private String msg;
	
	public int getCode(){
		return code;
	}
	
	public String getMsg(){
		return msg;
	}
	
	CardTypeEnum(int code,String msg){
		this.code = code;
		this.msg = msg;
	}
	
	/**
	 * Linear search by code; any unknown code falls back to IDENTITYCARD.
	 */
	public static CardTypeEnum valueOf(int code){
		for(CardTypeEnum cte : CardTypeEnum.values()){
			if(cte.code == code) return cte;
		}
		return IDENTITYCARD;
	}
}
