/*
 * Holds the server endpoint URLs in a single process-wide instance. The private constructor
 * appends each fixed path to one base address once, and the getters return those strings
 * unchanged. knowledgeHttp builds its URL anew on every call from the current Session. getInstance
 * creates the instance lazily from any Context, and only the application context is kept.
 */
package com.synoria.smartbp.system;

import android.content.Context;

import com.synoria.smartbp.common.Session;

public final class APIs {

    /**
     * Every endpoint is this prefix followed directly by a relative path, so it must end with a
     * slash for "account/login" and the rest to form valid URLs.
     */
    private static final String baseHttp = "http://api.example/";
    public static boolean isDebug = false;
    /**
     * volatile makes the fully constructed instance visible to other threads after the unlocked
     * null check in getInstance.
     */
    private static volatile APIs instance;

    /**
     * Set to the application context, so the long-lived instance does not keep an Activity
     * reachable; knowledgeHttp uses it to reach Session.
     */
    Context context;
    //登录URL
    private String loginHttp;
    //重置密码URL
    private String forgetPasswordHttp;
    //获取新验证码URL
    private String newActiveCodeHttp;
    //激活账号URL
    private String activeAccountHttp;
    //注册URL
    private String registerHttp;
    //搜索账号URL
    private String searchAccountHttp;
    //申请好友URL
    private String friendRequestHttp;
    //好友列表URL
    private String friendsListHttp;
    //更新好友信息URL
    private String updateFriendInfoHttp;
    //删除好友信息URL
    private String deleteFriendHttp;
    //获取消息URL
    private String msgHttp;
    //处理好友申请URL
    private String friendResponseHttp;
    //记录列表URL
    private String recordHttp;
    //删除记录URL
    private String deleteRecordHttp;
    //提交记录
    private String uploadRecordHttp;
    //修改密码URL
    private String changePasswordHttp;
    //注销登录URL
    private String logoutHttp;
    //更新用户信息URL
    private String updateAccountHttp;
    //注销设备URL
    private String unregisterDeviceHttp;
    //注册设备URL
    private String registerDeviceHttp;
    //删除消息URL
    private String deleteMsgHttp;


    /**
     * The fixed URLs are computed here once, and with no setters they stay the same for the life
     * of the instance.
     */
    private APIs(Context context) {
        this.context = context.getApplicationContext();
        loginHttp = baseHttp + "account/login";
        forgetPasswordHttp = baseHttp + "account/forget";
        newActiveCodeHttp = baseHttp + "account/active/newcode";
        activeAccountHttp = baseHttp + "account/active";
        registerHttp = baseHttp + "account/register";
        searchAccountHttp = baseHttp + "account/search";
        friendRequestHttp = baseHttp + "account/friend/request";
        friendsListHttp = baseHttp + "account/friend/list";
        updateFriendInfoHttp = baseHttp + "account/friend/update";
        deleteFriendHttp = baseHttp + "account/friend/delete";
        msgHttp = baseHttp + "account/notice";
        friendResponseHttp = baseHttp + "account/friend/response";
        recordHttp = baseHttp + "account/record/list";
        deleteRecordHttp = baseHttp + "account/record/delete";
        uploadRecordHttp = baseHttp + "account/record/upload";
        changePasswordHttp = baseHttp + "account/modifypassword";
        logoutHttp = baseHttp + "account/logout";
        updateAccountHttp = baseHttp + "account/update";
        unregisterDeviceHttp = baseHttp + "account/device/unregister";
        registerDeviceHttp = baseHttp + "account/device/register";
        deleteMsgHttp = baseHttp + "account/notice/delete";
    }

    public String getDeleteMsgHttp() {
        return deleteMsgHttp;
    }

    public String getRegisterDeviceHttp() {
        return registerDeviceHttp;
    }

    public String getUnregisterDeviceHttp() {
        return unregisterDeviceHttp;
    }

    public String getUpdateAccountHttp() {
        return updateAccountHttp;
    }

    public String getLogoutHttp() {
        return logoutHttp;
    }

    public String getChangePasswordHttp() {
        return changePasswordHttp;
    }

    public String getRecordHttp() {
        return recordHttp;
    }

    public String getDeleteRecordHttp() {
        return deleteRecordHttp;
    }

    public String getUploadRecordHttp() {
        return uploadRecordHttp;
    }

    public String getFriendResponseHttp() {
        return friendResponseHttp;
    }

    public String getDeleteFriendHttp() {
        return deleteFriendHttp;
    }

    public String getUpdateFriendInfoHttp() {
        return updateFriendInfoHttp;
    }

    public String getFriendRequestHttp() {
        return friendRequestHttp;
    }

    public String knowledgeHttp() {
       // Session is read on every call, so the URL reflects the login state at that moment. Logged
       // in as uid 42 with token t, it gives the base plus knowledge?uid=42&token=t&ostype=2.
       // Logged out, uid and token are left blank: knowledge?uid=&token=&ostype=2.
       return String.format(baseHttp
                    + "knowledge?uid=%s&token=%s&ostype=%s",
                    Session.getInstance(context).isLogin() ? String.valueOf(Session.getInstance(context).getAccount().getUid()) : "",
                    Session.getInstance(context).isLogin() ? Session.getInstance(context).getToken() : "",
                    String.valueOf(2)
                    );
    }

    public String getMsgHttp() {
        return msgHttp;
    }

    public String getFriendsListHttp() {
        return friendsListHttp;
    }

    public String getSearchAccountHttp() {
        return searchAccountHttp;
    }

    public String getRegisterHttp() {
        return registerHttp;
    }

    public String getLoginHttp() {
        return loginHttp;
    }

    public String getNewActiveCodeHttp() {
        return newActiveCodeHttp;
    }

    public String getActiveAccountHttp() {
        return activeAccountHttp;
    }

    public String getForgetPasswordHttp() {
        return forgetPasswordHttp;
    }

    public static APIs getInstance(Context context){
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each building one.
        if (instance == null){
            synchronized (context.getApplicationContext()){
                if (instance == null){
                    // Once the first call has created the instance, the Context passed to later
                    // calls is ignored.
                    instance = new APIs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
