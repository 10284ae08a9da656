/*
 * Server error codes paired with an English description. Codes 0 to 10 are general failures, 100
 * to 102 concern the push service, and 1001 to 1031 concern accounts, members, devices, friends
 * and uploaded data. All codes are distinct, so valueOf(int) matches at most one constant. Code 0,
 * SUCESS, is the value other classes compare a response code against to detect success.
 * AlertMessage shows a localized "error" plus code resource rather than these descriptions.
 */
package com.synoria.smartbp.common;

public enum ServiceErrorEnum {
	/**
	 * Code 0 is the success value that AlertMessage and BaiduPushSession compare against.
	 */
	SUCESS(0,"sucess"),
	UNKNOWN(1,"unknow error"),
	INTERNAL_ERROR(2, "internal error, maybe service is updating"),
	UNSUPPORT_VERSION(3, "Unsupported version of protocol"),
	UNAUTHORIZATION(4, "Decline Access"),
	TOKEN_EXPIRED(5, "Token is expired"),
	ILLEGAL_ACCESS(6, "Iliegal access"),
	UNSUPPORT_ENDPOINT(7, "Unsupported endpoint"),
	UNSUPPORT_ENCODING(8, "Unsupported encode"),
	UNSUPPORT_APIKEY(9, "Invalid APIKey"),
	DATABASE_ERROR(10, "DataBase Error"),
	
	/**
	 * Push registration failures.
	 */
	INVALID_PUSH_SERVICE(100, "Please change another push Service"),
	INVALID_DEVICE_TOKEN(101, "Invalid Device Token"),
	INVALID_PLATFORM_TOKEN(102, "Invalid platform token"),
	
	/**
	 * Account, member, device, friend and data errors from 1001 onward.
	 */
	INVALID_USERNAME(1001, "Invalid User Name"),
	INVALID_PASSWORD(1002, "Invalid password"),
	EXISTED_ACCOUNT(1003, "Account has been existed"),
	NOT_FOUND_ACCOUNT(1004, "Account hasn't been existed or no matched with username and password."),
	INVALID_EMAIL(1005, "Invalid Email"),
	INVALID_MEMBER_NAME(1006, "Invalid Member Name"),
	INVALID_MEMBER(1007, "Invalid Member, maybe it has been deleted"),
	INVALID_MAC_ADDRESS(1008, "Invalid mac address"),
	INVALID_DEVICE_INFO(1009, "Invalid device info"),
	EXISTED_BIND_DEVICE(1010, "This point has been binded to another member"),
	BIND_DEVICE_FAILED(1011, "Error happens when binding"),
	INVALID_DATETIME(1012, "Invalid DateTime"),
	EXISTED_RECORD(1013, "Record has been existed"),
	INVALID_USER(1014, "Invalid User"),
	INVALID_ACCOUNT_TYPE(1015, "invalid account type"),
	UNSUPPORT_REGISTER(1016, "now we can't support to register by this mothed"),
	ACCOUNT_NEED_ACTIVE(1017, "you need to active the account"),
	INVALID_PHONENUMBER(1018, "plese input a correct phone number"),
	INVALID_ACTIVE_CODE(1019, "please request a new active code"),
	ACCOUNT_HAS_ACTIVE(1020, "your account has been active, please login"),
	INVALID_ACTIVE_TYPE(1021, "please offer a right active type"),
	INVALID_FRIEND_REQUEST_RESPONSE(1022, "invalid response"),
	SAME_ACCOUNT(1023, "you can't add yourself to the friendlist"),//你不可以添加自己为好友
	IS_FRIEND_RELATIONSHIP(1024, "you two have been friends."),//你们双方已经是好友了
	INVALID_REPLY(1025, "you must agree or reject the request"),//你必须同意或者拒接请求
	INVALID_FRIEND_REQUEST(1026, "invalud friend request"),//无效的好友请求
	IS_NOT_YOUR_FRIEND(1027, "please Add friends firstly."),//未添加好友
	UNSUPPORTED_ENCODE(1028, "Please use UTF-8"),//不支持的编码格式
	JSON_ERROR(1029, "Please upload a Json String"),//JSON格式错误
	JSON_IO_EXCEPTION(1030, "JSON IO EXCEPTION"),
	NO_ACCESS_HEATHY_DATA(1031, "your friend would'n allow you to visit his/her heath data.")
	;
	
	/**
	 * Unique across all constants.
	 */
	private int code;
	private String msg;
	public int getCode(){
		return code;
	}
	
	public String getMsg(){
		return msg;
	}
	
	ServiceErrorEnum(int code, String msg){
		this.code = code;
		this.msg = msg;
	}
	
	
	/**
	 * Scans every constant in order: valueOf(1004) returns NOT_FOUND_ACCOUNT, and an unknown code
	 * such as 42 returns UNKNOWN, whose own code is 1.
	 */
	public static ServiceErrorEnum valueOf(int code){
		for(ServiceErrorEnum see: values()){
			if(code == see.getCode()){
				return see;
			}
		}
		return UNKNOWN;
	}
}
