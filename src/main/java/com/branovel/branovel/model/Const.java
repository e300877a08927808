/*
 * Holds string key constants. The top-level ones name preference entries and an event-bus action,
 * User groups the keys of the user-info preferences store, and CodeTime groups the keys under
 * which verification-code countdowns are stored. The values are only names, so changing one means
 * entries saved under the old key are no longer found through it.
 */
package com.branovel.branovel.model;

public class Const {
    public static final String SP_URL = "SP_URL"; // 版本内存地址链接
    public static final String SP_USER_DATA = "SP_USER_DATE"; // 用户信息

    /**
     * Action string that can serve as the action of an EvenbusMessage for follow and unfollow
     * events.
     */
    public static final String EVENBUS_FOLLOW_ACTION = "EVENBUS_FOLLOW_ACTION"; // 关注与取消关注

    public static final String SP_VIDEO_TIME = "SP_VIDEO_TIME"; // 任务:每天看视频
    public static final String SP_SEND_CHAT_ROOM_TIME = "SP_SEND_CHAT_ROOM_TIME"; // 任务:直播间送礼物
    public static final String SP_UPLOAD_APP_LIST_DATE = "SP_UPLOAD_APP_LIST_DATE"; // 每天运行超过5分钟，带日期获取

    public static final String SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME = "SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME"; // 每天运行超过5分钟才上传

    public static final String SP_OPEN_GIFT_CHAT = "SP_OPEN_GIFT_CHAT"; // 开播提醒
    public static final String SP_OPEN_WELCOME_CHAT = "SP_OPEN_WELCOME_CHAT"; // 欢迎入场


    public static final String SP_LATELY_SEARCH_DATA = "SP_LATELY_SEARCH_DATA"; // 搜索主播

    public static final String SP_IS_PIP = "SP_IS_PIP"; // 是否启动，悬浮窗
    public static final String SP_IS_SHOW_PIP_DIALOG = "SP_IS_SHOW_PIP_DIALOG"; // 是否已经显示过，悬浮窗
    public static final String SP_IS_NON_WIFI_PLAY = "SP_IS_NON_WIFI_PLAY"; // 是否在4G网络的情况下开启 播放


    public static final String SP_TEAM_FANS_NOW = "SP_TEAM_FANS_NOW"; //队伍,当前球队
    public static final String SP_TEAM_FANS_HISTORY = "SP_TEAM_FANS_HISTORY"; //队伍,浏览过的球队

    public static final String SP_IS_SHOW_SCORE = "SP_IS_SHOW_SCORE"; //是否显示比分

    /**
     * 用户信息SharedPreferences
     **/
    public static class User {
        /**
         * Name of the preferences file itself, not an entry key like the others in this group.
         */
        public static final String USER_INFO = "UserInfo";

        /**
         * 用户id（返回0时未登陆）
         **/
        public static final String USER_ID = "userID";
        /**
         * 是否登录
         **/
        public static final String IS_LOGIN = "isLogin";
        /**
         * 用户临时唯一id
         **/
        public static final String USER_UUID = "userUUID";
        /**
         * 用户昵称
         **/
        public static final String USER_NICK = "userNick";
        /**
         * 用户头像
         **/
        public static final String USER_PHOTO = "userPhoto";
        /**
         * Entry key kept next to the other user entries in the store named by USER_INFO.
         */
        public static final String USER_AUTH = "userAuth";
    }

    /**
     * One key per flow, so login, registration, password recovery and both phone-change steps each
     * keep their own countdown.
     */
    public static class CodeTime {

        public static final String LOING_CODE_TIME = "Login_code_time"; // 登录的验证码倒计时间的存储

        public static final String REGISTER_CODE_TIME = "Register_code_time"; // 注册的验证码倒计时间的存储

        public static final String FORGET_PWD_CODE_TIME = "Forget_pwd_code_time"; // 找回密码时验证码倒计时间的存储

        public static final String CHANGE_PHONE_CODE_TIME = "Change_phone_pwd_code_time"; // 更换手机时验证码倒计时间的存储

        public static final String CHANGE_NEW_PHONE_CODE_TIME = "Change_new_phone_pwd_code_time"; // 更换新手机时验证码倒计时间的存储
    }
}
