package com.branovel.branovel.net;

import com.google.gson.JsonObject;
import com.branovel.branovel.model.FollowData;
import com.branovel.branovel.model.GiftInfo;
import com.branovel.branovel.model.HomeData;
import com.branovel.branovel.model.ImConfig;
import com.branovel.branovel.model.LeagueMatchInfo;
import com.branovel.branovel.model.LiveDetailsData;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.MatchDate;
import com.branovel.branovel.model.MatchInfo;
import com.branovel.branovel.model.MatchScore;
import com.branovel.branovel.model.RankingItem;
import com.branovel.branovel.model.TaskInfo;
import com.branovel.branovel.model.TicketDetails;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.model.Version;
import com.branovel.branovel.net.model.ResultData;
import com.branovel.branovel.net.model.ResultDataERRZero;
import com.branovel.branovel.net.model.ResultDataZero;

import io.reactivex.e_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.aa;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Http请求
 */
public interface HttpApi {

    /**
     * 直播大厅数据（非登陆页）
     *
     * @param url
     */
    @GET
    e_2<ResultData<HomeData>> getHomeData(@Url String url);

    /**
     * 直播关闭后的推荐数据
     *
     * @param url
     */
    @GET
    e_2<ResultData<LiveInfo>> getLiveCloseReCommentData(@Url String url);

    /**
     * 手机登陆
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<JsonObject>> user_login(@Url String url, @Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);

    /**
     * 请求用户信息
     */
    @GET
    e_2<ResultData<UserInfo>> getUserInfo(@Url String url);

    /***
     * 获取礼物列表
     *
     * @return
     */
    @GET
    e_2<ResultData<List<GiftInfo>>> getGiftList(@Url String url);


    /***
     * 获取赛程列表
     *
     * @return
     */
    @GET
    e_2<ResultData<List<MatchDate>>> getMatch(@Url String url);

    /***
     * 获取直播详情
     *
     * @return
     */
    @GET
    e_2<ResultData<LiveDetailsData>> getLiveDetailsData(@Url String url);

    /**
     * 获取Matchscore比分
     *
     * @return
     */
    @GET
    e_2<ResultDataERRZero<ArrayList<MatchScore>>> getMatchScore(@Url String url);

    /**
     * 获取关注房间列表数据
     *
     * @return
     */
    @GET
    e_2<ResultData<FollowData>> getFollowList(@Url String url);

    /***
     * 获取关注数量
     *
     * @param userId 用户id
     * @return
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<Map<String, Integer>>> getFollowNum(@Url String url, @Field("uid") String userId);

    /***
     * 获取推荐直播列表
     *
     * @return
     */
    @GET
    e_2<ResultData<List<LiveInfo>>> getLiveRecommend(@Url String url);

    /**
     * 获取消息通道
     */
    @GET("v1/chat_bar")
    e_2<ResultData<ImConfig>> getChatHistorical();

    /**
     * 获取im配置信息
     */
    @GET
    e_2<ResultData<Map<String, String>>> getChatInfo(@Url String url);

    /**
     * 获取房间在线人数
     */
    @GET("http://im.liveapp.example:3111/goim/online/room")
    e_2<ResultDataZero<Map<String, String>>> getRoomPeopleNum(@Query("type") String gs, @Query("rooms") String rooms);


    @FormUrlEncoded
    @POST("v1/login/register")
    e_2<ResultData<JsonObject>> user_register(@Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);

    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> sms_send(@Url String url, @Field("phone") String phone, @Field("code") String code, @Field("id") String id);

    @FormUrlEncoded
    @POST("v1/user/ver_sms/")
    e_2<ResultData<String>> sms_var(@Field("phone") String phone, @Field("code") String code);

    @FormUrlEncoded
    @POST("v1/login/forget")
    e_2<ResultData<String>> forget_pwd(@Field("phone") String phone, @Field("code") String code, @Field("pwd") String pwd);

    @FormUrlEncoded
    @POST("v1/user/up_phone/")
    e_2<ResultData<String>> up_phone(@Field("phone") String phone, @Field("code") String code, @Field("uuid") String uuid);

    @FormUrlEncoded
    @POST("v1/user/up_pwd/")
    e_2<ResultData<String>> up_pwd(@Field("uuid") String phone, @Field("old") String code, @Field("pwd") String uuid);

    /**
     * 关注，取消关注房间
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> follow(@Url String url, @Field("room_id") String phone, @Field("type") String code);

    /**
     * feedback
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> feedback(@Url String url, @Field("content") String code, @Field("contact") String content);

    /**
     * appointment
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> appointment(@Url String url, @Field("id") String code);

    /**
     * get appointment
     */
    @GET
    e_2<ResultData<List<MatchInfo>>> getAppointment(@Url String url);

    /**
     * getTicketDetailsList
     */
    @GET
    e_2<ResultData<List<TicketDetails>>> getTicketDetailsList(@Url String url);

    /**
     * clear appointment
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> clear_appointment(@Url String url, @Field("id") String code);

    /***
     * 获取地址配置
     *
     * @return
     */
    @GET("http://a.confighost.example:83/api.json")
    e_2<ResultDataZero<Map<String, String>>> getUrl();

    /***
     * 搜索直播
     *
     * @return
     */
    @FormUrlEncoded
    @POST("v1/search/")
    e_2<ResultData<List<LiveInfo>>> searchLive(@Field("keywords") String code);

    /***
     * 上传观看时长
     *
     * @return
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> uploadVideoTime(@Url String url, @Field("s") int code);

    //---------------------------------------------任务中心-----------------------------------------------
    /**
     * 任务列表
     */
    @GET("/api/task_list")
    e_2<ResultData<List<TaskInfo>>> getTaskList(@Query("uuid") String uuid);

    /***
     * 领取任务
     *
     * @return
     */
    @GET
    e_2<ResultData<Map<String, String>>> receiveTask(@Url String url);


    /***
     * 分享任务
     *
     * @return
     */
    @GET
    e_2<ResultData<String>> taskShare(@Url String url);

    /***
     * 观看时长任务
     *
     * @return
     */
    @GET
    e_2<ResultData<String>> lookVideoFiveMinutes(@Url String url);

    /***
     * 送礼物
     *
     * @return
     */
    @FormUrlEncoded
    @POST("user/give_gift")
    e_2<ResultData<Map<String, String>>> sendGift(@Field("uuid") String uuid, @Field("gift_id") String gift_id, @Field("room_id") String room_id, @Field("num") String num, @Field("team_logo") String team_logo, @Field("team_name") String team_name);

    /***
     * 发送聊天消息
     *
     * @return
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<HashMap<String, Object>>> comment_im(@Url String url, @Field("room") String room, @Field("type") String type, @Field("content") String content, @Field("team_logo") String team_logo, @Field("team_name") String team_name);

    /***
     * 保存用户信息
     *
     * @return
     */
    @FormUrlEncoded
    @POST
    e_2<ResultData<String>> saveUserInfo(@Url String url, @Field("nickname") String phone, @Field("sex") String pwd, @Field("birthday") String code);

    /***
     * 排行榜（房间/财富）
     *
     * @return
     */
    @GET
    e_2<ResultData<List<RankingItem>>> getRankingRoom(@Url String url);
    @GET
    e_2<ResultData<List<RankingItem>>> getRankingWealth(@Url String url);

    /***
     * 获取联赛列表
     *
     * @return
     */
    @GET
    e_2<ResultData<List<LeagueMatchInfo>>> all_team(@Url String url);

    /***
     * 上传头像
     *
     * @return
     */
    @Multipart
    @POST
    e_2<ResultData<String>> saveUserInfo(@Url String url, @Part("picFile\";filename=\"test.png") aa file);

    /***
     * 获取版本
     *
     * @return
     */
    @GET
    e_2<ResultData<Version>> getVersion(@Url String url);
}
