/*
 * Declares the app's Retrofit endpoints as an interface whose implementation HttpManage.createApi
 * builds, so every call goes through the cookie and parameter interceptors configured there. Each
 * method returns a cold RxJava Flowable of a response wrapper (ResultData, ResultDataZero or
 * ResultDataERRZero) typed with the payload model. Nothing is sent until it is subscribed, which
 * HttpManage.request does on the io scheduler. Most methods take their target as an @Url argument,
 * and a relative value is resolved against the base URL; the rest hard-code a relative path or an
 * absolute address on another host. @FormUrlEncoded methods send their @Field values as a form
 * body, and @Query adds query parameters. Of the two saveUserInfo overloads, one posts form fields
 * and the other is the single @Multipart upload, whose part name embeds a filename into the part
 * header.
 */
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

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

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
    Flowable<ResultData<HomeData>> getHomeData(@Url String url);

    /**
     * 直播关闭后的推荐数据
     *
     * @param url
     */
    @GET
    Flowable<ResultData<LiveInfo>> getLiveCloseReCommentData(@Url String url);

    /**
     * 手机登陆
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<JsonObject>> user_login(@Url String url, @Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);

    /**
     * 请求用户信息
     */
    @GET
    Flowable<ResultData<UserInfo>> getUserInfo(@Url String url);

    /***
     * 获取礼物列表
     *
     * @return
     */
    @GET
    Flowable<ResultData<List<GiftInfo>>> getGiftList(@Url String url);


    /***
     * 获取赛程列表
     *
     * @return
     */
    @GET
    Flowable<ResultData<List<MatchDate>>> getMatch(@Url String url);

    /***
     * 获取直播详情
     *
     * @return
     */
    @GET
    Flowable<ResultData<LiveDetailsData>> getLiveDetailsData(@Url String url);

    /**
     * 获取Matchscore比分
     *
     * @return
     */
    @GET
    Flowable<ResultDataERRZero<ArrayList<MatchScore>>> getMatchScore(@Url String url);

    /**
     * 获取关注房间列表数据
     *
     * @return
     */
    @GET
    Flowable<ResultData<FollowData>> getFollowList(@Url String url);

    /***
     * 获取关注数量
     *
     * @param userId 用户id
     * @return
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<Map<String, Integer>>> getFollowNum(@Url String url, @Field("uid") String userId);

    /***
     * 获取推荐直播列表
     *
     * @return
     */
    @GET
    Flowable<ResultData<List<LiveInfo>>> getLiveRecommend(@Url String url);

    /**
     * 获取消息通道
     */
    @GET("v1/chat_bar")
    Flowable<ResultData<ImConfig>> getChatHistorical();

    /**
     * 获取im配置信息
     */
    @GET
    Flowable<ResultData<Map<String, String>>> getChatInfo(@Url String url);

    /**
     * 获取房间在线人数
     */
    @GET("http://im.liveapp.example:3111/goim/online/room")
    Flowable<ResultDataZero<Map<String, String>>> getRoomPeopleNum(@Query("type") String type, @Query("rooms") String rooms);


    /**
     * Registration posts to a fixed path resolved against the base URL that was current when
     * HttpManage built its Retrofit instance, unlike user_login, whose address is passed in; the
     * form carries phone, pwd and code under exactly those field names.
     */
    @FormUrlEncoded
    @POST("v1/login/register")
    Flowable<ResultData<JsonObject>> user_register(@Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);

    /**
     * The caller supplies the address, and the form sends phone, code and id; the ResultData
     * payload is typed as a plain String, so a successful call hands the listener text rather than
     * a model object.
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<String>> sms_send(@Url String url, @Field("phone") String phone, @Field("code") String code, @Field("id") String id);

    /**
     * Posts phone and code to a fixed relative path; the trailing slash is part of the path and
     * stays on the request after resolution against the base URL.
     */
    @FormUrlEncoded
    @POST("v1/user/ver_sms/")
    Flowable<ResultData<String>> sms_var(@Field("phone") String phone, @Field("code") String code);

    @FormUrlEncoded
    @POST("v1/login/forget")
    Flowable<ResultData<String>> forget_pwd(@Field("phone") String phone, @Field("code") String code, @Field("pwd") String pwd);

    /**
     * The account is identified by the uuid form field sent alongside the new phone and its code,
     * not by anything in the URL.
     */
    @FormUrlEncoded
    @POST("v1/user/up_phone/")
    Flowable<ResultData<String>> up_phone(@Field("phone") String phone, @Field("code") String code, @Field("uuid") String uuid);

    @FormUrlEncoded
    @POST("v1/user/up_pwd/")
    Flowable<ResultData<String>> up_pwd(@Field("uuid") String uuid, @Field("old") String oldPwd, @Field("pwd") String pwd);

    /**
     * 关注，取消关注房间
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<String>> follow(@Url String url, @Field("room_id") String roomId, @Field("type") String type);

    /**
     * feedback
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<String>> feedback(@Url String url, @Field("content") String content, @Field("contact") String contact);

    /**
     * appointment
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<String>> appointment(@Url String url, @Field("id") String id);

    /**
     * get appointment
     */
    @GET
    Flowable<ResultData<List<MatchInfo>>> getAppointment(@Url String url);

    /**
     * getTicketDetailsList
     */
    @GET
    Flowable<ResultData<List<TicketDetails>>> getTicketDetailsList(@Url String url);

    /**
     * clear appointment
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<String>> clear_appointment(@Url String url, @Field("id") String id);

    /***
     * 获取地址配置
     *
     * @return
     */
    @GET("https://a.confighost.example:83/api.json")
    Flowable<ResultDataZero<Map<String, String>>> getUrl();

    /***
     * 搜索直播
     *
     * @return
     */
    @FormUrlEncoded
    @POST("v1/search/")
    Flowable<ResultData<List<LiveInfo>>> searchLive(@Field("keywords") String keywords);

    /***
     * 上传观看时长
     *
     * @return
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<String>> uploadVideoTime(@Url String url, @Field("s") int seconds);

    //---------------------------------------------任务中心-----------------------------------------------
    /**
     * 任务列表
     */
    @GET("/api/task_list")
    Flowable<ResultData<List<TaskInfo>>> getTaskList(@Query("uuid") String uuid);

    /***
     * 领取任务
     *
     * @return
     */
    @GET
    Flowable<ResultData<Map<String, String>>> receiveTask(@Url String url);


    /***
     * 分享任务
     *
     * @return
     */
    @GET
    Flowable<ResultData<String>> taskShare(@Url String url);

    /***
     * 观看时长任务
     *
     * @return
     */
    @GET
    Flowable<ResultData<String>> lookVideoFiveMinutes(@Url String url);

    /***
     * 送礼物
     *
     * @return
     */
    @FormUrlEncoded
    @POST("user/give_gift")
    Flowable<ResultData<Map<String, String>>> sendGift(@Field("uuid") String uuid, @Field("gift_id") String gift_id, @Field("room_id") String room_id, @Field("num") String num, @Field("team_logo") String team_logo, @Field("team_name") String team_name);

    /***
     * 发送聊天消息
     *
     * @return
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<HashMap<String, Object>>> comment_im(@Url String url, @Field("room") String room, @Field("type") String type, @Field("content") String content, @Field("team_logo") String team_logo, @Field("team_name") String team_name);

    /***
     * 保存用户信息
     *
     * @return
     */
    @FormUrlEncoded
    @POST
    Flowable<ResultData<JsonObject>> saveUserInfo(@Url String url, @Field("nickname") String nickname, @Field("sex") String sex, @Field("birthday") String birthday);

    /***
     * 排行榜（房间/财富）
     *
     * @return
     */
    @GET
    Flowable<ResultData<List<RankingItem>>> getRankingRoom(@Url String url);
    /**
     * Has the same return type as getRankingRoom, and the two differ only in the URL the caller
     * passes; both response bodies are parsed into a list of RankingItem.
     */
    @GET
    Flowable<ResultData<List<RankingItem>>> getRankingWealth(@Url String url);

    /***
     * 获取联赛列表
     *
     * @return
     */
    @GET
    Flowable<ResultData<List<LeagueMatchInfo>>> all_team(@Url String url);

    /***
     * 上传头像
     *
     * @return
     */
    @Multipart
    @POST
    Flowable<ResultData<JsonObject>> saveUserInfo(@Url String url, @Part("picFile\";filename=\"test.png") RequestBody file);

    /***
     * 获取版本
     *
     * @return
     */
    @GET
    Flowable<ResultData<Version>> getVersion(@Url String url);
}
