/*
 * Holds server address constants and endpoint path strings, plus a base address that can be
 * overridden at runtime. getBaseIP reads that address from stored preferences under Const.SP_URL,
 * falling back to BASE_IP. getBaseUrl appends the api/ segment and caches the result in BASE_URL.
 */
package com.branovel.branovel.net;

import com.branovel.branovel.model.Const;
import com.branovel.branovel.util.UserSession;

public class UrlConfig {
    public static final String ip = "https://api.liveapp.example:83";
    public static final String DEFAULT_IP = ip + "/";
    public static final String DEFAULT_ADDRESS = "api/";
    public static final String DEFAULT_URL = DEFAULT_IP + DEFAULT_ADDRESS;

    /**
     * 战绩
     */
    public static final String GRADE_URL = "http://m.webapp.example:66/h5/grade/index.html?uid=";

    /**
     * 排名
     */
    public static final String RANK_URL = "http://m.webapp.example:66/h5/rank/index.html";

    /**
     * Paths without a leading slash resolve beneath the full base URL, including its api/ segment,
     * when Retrofit resolves them against it.
     */
    public static final String SMS_CODE_PATH = "v1/send_sms/";




    public static final String TICKET_DETAILS = "ticken_data/";

    public static final String FEEDBACK_PATH = "v1/user/feedback/";
    public static final String APPOINTEMENT_PATH = "v1/user/order_match/";
    public static final String GET_APPOINTEMENT_PATH = "v1/user/order_list/";
    public static final String CLEAR_APPOINTEMENT_PATH = "v1/user/clear_order/";
    public static final String FOLLOW_PATH = "v1/user/follow_room/";
    public static final String USER_LOGIN_PATH = "v1/login/login/";
    /**
     * A leading slash makes a relative URL resolve from the host root, so these two paths skip the
     * api/ segment that getBaseUrl appends.
     */
    public static final String GIFT_LIST = "/pub/gift_list_v1.json";
    public static final String ALL_TEAM = "/v1/team.json";
    public static final String ROOM_DETAILS_PATH = "v1/room/";
    public static final String ROOM_CLOSE_RECOMMENT_PATH = "v1/rand_anchor/";

    public static final String GET_FOLLOW_LIST_PATH = "v1/user/follow/";
    public static final String GET_FOLLOW_NUM_PATH = "v1/room_info/";
    public static final String GET_USERINFO_PATH = "v1/user/user_info/";
    public static final String IM_SEND_CHAT_PATH = "v1/user/send/";
    public static final String UPLOAD_VIDEO_TIME = "v1/user/see_time/";
    public static final String EDIT_USER_DATA_PATH = "v1/user/edit/";
    //图形验证地址
    public static final String IMAGE_CODE_PATH = "v1/img_code/";

    //图形验证类型
    public static final String IMAGE_CODE_LOGIN_TYPE = "20";   //登陆短信
    public static final String IMAGE_CODE_REGISTER_TYPE = "21";   //注册短信
    public static final String IMAGE_CODE_CHECKING_PHONE_TYPE = "22";   //验证换绑手机短信
    public static final String IMAGE_CODE_CHNAGE_PHONE_TYPE = "23";   //换绑手机短信
    public static final String IMAGE_CODE_FORGET_PWD_TYPE = "24";   //忘记密码短信

    //图形验证地址
    public static final String IMAGE_CODE_LOGIN_URL = IMAGE_CODE_PATH + IMAGE_CODE_LOGIN_TYPE;
    /**
     * Each image-code URL is IMAGE_CODE_PATH followed by a type code; for example, this one is
     * v1/img_code/21.
     */
    public static final String IMAGE_CODE_REGISTER_URL = IMAGE_CODE_PATH + IMAGE_CODE_REGISTER_TYPE;
    public static final String IMAGE_CODE_CHECKING_PHONE_URL = IMAGE_CODE_PATH + IMAGE_CODE_CHECKING_PHONE_TYPE;
    public static final String IMAGE_CODE_CHANGE_PHONE_URL = IMAGE_CODE_PATH + IMAGE_CODE_CHNAGE_PHONE_TYPE;
    public static final String IMAGE_CODE_FORGET_PWD_URL = IMAGE_CODE_PATH + IMAGE_CODE_FORGET_PWD_TYPE;

    /**
     * Mutable defaults: BASE_IP is only the fallback for getBaseIP, and BASE_URL is overwritten by
     * every getBaseUrl call.
     */
    public static String BASE_IP = DEFAULT_IP;
    public static String BASE_URL = DEFAULT_URL;


    //任务中心
    public static final String RECEIVE_TASK = "receive/";
    public static final String TASK_SHARE = "share/";
    public static final String TASK_LOCOK_TIME_FIVE_MINUTES = "look_time/";

    public static String getBaseIP() {
        return UserSession.PrefsHelper.getInstance().getString(Const.SP_URL, BASE_IP);
    }

    /**
     * A stored address must end with a slash, because api/ is appended directly and Retrofit
     * rejects a base URL that does not end in one; with nothing stored, the result equals
     * DEFAULT_URL.
     */
    public static String getBaseUrl() {
        BASE_URL = getBaseIP() + DEFAULT_ADDRESS;

        return BASE_URL;
    }


    public static final String RANKING_ROOM = "list_room/";
    public static final String RANKING_WEALTH = "pub/ticket_app.json";

}
