/*
 * Runs a live-room screen. It plays a room's stream through the shared VideoPlayer singleton,
 * shows anchor and match details, and hosts five tabbed fragments below a 16:9 video area. Room
 * data comes from HTTP requests for details, follow counts and a random recommendation, from IM
 * broadcasts received while the screen is started, and from EventBus messages. Each of these
 * writes into liveDetails or the count fields and then calls refreshRoomInfo, refreshMatchInfo or
 * refreshScore to redraw. Playback can go full screen, into picture-in-picture, into a floating
 * PipService window, or out to a DLNA device, and isCasting and inPip decide what the lifecycle
 * callbacks do to the player. onNewIntent resets the room state and reruns initListeners to load a
 * new room into the same instance.
 */
package com.branovel.branovel.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.branovel.branovel.R;
import com.branovel.branovel.anim.HeightProperty;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.cyberlink.AvTransportPlayer;
import com.branovel.branovel.cyberlink.DLNAService;
import com.branovel.branovel.cyberlink.DlnaManager;
import com.branovel.branovel.db.greendao.DaoManager;
import com.branovel.branovel.db.greendao.LiveInfoDao;
import com.branovel.branovel.dialog.BaseListDialogFragment;
import com.branovel.branovel.dialog.ConfirmDialog;
import com.branovel.branovel.dialog.DataWebFragmnetDialog;
import com.branovel.branovel.dialog.GiftDialog;
import com.branovel.branovel.dialog.InputCommentDialog;
import com.branovel.branovel.dialog.SearchDLNADialog;
import com.branovel.branovel.dialog.VideoClarityListDialog;
import com.branovel.branovel.dialog.WXCodeDialog;
import com.branovel.branovel.fragment.LiveAnchorFragment;
import com.branovel.branovel.fragment.LiveChatFragment;
import com.branovel.branovel.fragment.LiveDetailsOtherLiveFragment;
import com.branovel.branovel.fragment.RankingListFragment;
import com.branovel.branovel.fragment.WebDataFragment;
import com.branovel.branovel.giftmatch.GiftManager;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.LiveDetailsData;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.model.MatchScore;
import com.branovel.branovel.model.im.ImMessage;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.service.PipService;
import com.branovel.branovel.service.im.ImService;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.FrescoLoader;
import com.branovel.branovel.util.MatchScoreManager;
import com.branovel.branovel.util.NetworkUtil;
import com.branovel.branovel.util.NumberFormatUtil;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.DanmakuManager;
import com.branovel.branovel.view.GiftPlayLayout;
import com.branovel.branovel.view.HorizontalTabBar;
import com.branovel.branovel.view.StrokeTextView;
import com.branovel.branovel.view.Video.NEMediaController;
import com.branovel.branovel.view.Video.NEVideoView;
import com.branovel.branovel.view.Video.VideoPlayer;
import com.branovel.branovel.view.Video.VideoTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.cybergarage.upnp.Device;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveDetailsActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance. onResume clears it and onPause sets it. Before
     * Android O, onDestroy releases the shared player only while this is true, so a screen that
     * was destroyed without being paused leaves the player running.
     */
    static boolean paused = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_details;
    }


    LinearLayout viewGroup;


    View videoGroup;
    View followLayout;
    View videoTitleLayout;
    View videoLayout;
    View progressView;
    View dlnaLayout;
    View titleToolsLayout;
    View matchLayout;
    View anchorLayout;
    View notAnchorLayout;
    GiftPlayLayout giftLayout;
    NEMediaController mediaController;

    Button btnFollow;
    ViewPager viewPager;

    HorizontalTabBar<String> tabHelper;
    int screenWidth;
    int screenHeight;

    /**
     * Tab labels, in the same order as the pager positions handled in DetailsPagerAdapter.getItem:
     * chat at 0, anchor at 1, data page at 2, other lives at 3 and ranking at 4.
     */
    List<String> tabTitles;
    /**
     * Two clarity labels. playSelectedClarity maps index 0 to the flv_hd URL and index 1 to the
     * flv_sd URL.
     */
    List<String> clarityList;

    /**
     * Must equal one of the clarityList entries. Otherwise playSelectedClarity finds no match and
     * passes a null URL to the player. It starts at the first entry, the flv_hd stream.
     */
    String currentClarity = "超清";
    View dataLayout;
    NEVideoView videoView;
    ImageView backIcon;
    ImageView shareIcon;
    ImageView projectionIcon;
    ImageView matchDataIcon;
    TextView switchLineText;
    TextView titleText;
    TextView otherInfoText;
    CheckBox lockCheck;

    TextView nowDeviceText;
    TextView nowWifiText;
    TextView changeDeviceText;
    TextView clarityText;
    TextView closeDlnaText;

    TextView followNumText;
    TextView followText;
    TextView followAddText;

    TextView scoreText;
    TextView homeNameText;
    TextView visitingNameText;
    TextView anchorNameText;
    TextView visitorsText;

    CheckBox sexCheck;

    SimpleDraweeView homeLogo;
    SimpleDraweeView visitingLogo;

    SimpleDraweeView anchorHead;

    CheckBox hideScoreCheck;

    /**
     * Built lazily by updateGiftLayout and then reused. The gift dialog's flush callback resets
     * its bottom margin after the overlay was lifted.
     */
    RelativeLayout.LayoutParams fullScreenParams;
    RelativeLayout.LayoutParams normalParams;


    /**
     * Counts watching time toward the once-a-day five-minute report. startWatchTimer replaces it,
     * and reportWatchTime and onDestroy stop it.
     */
    VideoTimer uploadTimer;

    /**
     * Fragments cached by pager position. DetailsPagerAdapter fills it, and the network callbacks
     * use it to push fresh room data into pages that already exist. It is null until the adapter
     * first asks for an item.
     */
    Map<Integer, Fragment> fragments;

    String roomNum;

    LiveDetailsData liveDetails;

    /**
     * Random recommended room, shown on the placeholder when the anchor is offline. It is loaded
     * at most once per room, because updateNotAnchorView only requests it while it is null.
     */
    LiveInfo recommendInfo;

    /**
     * These three counts come from the follow-info request. handleLiveDetails copies follow and
     * count into the room details, so the figures shown stay those of that request whichever
     * response arrives first.
     */
    int followCount;
    int visitorCount;
    int ticketCount;

    boolean isFollowing;
    /**
     * When false, gift messages of type "5" from other users are dropped in ImReceiver. The value
     * is read from preferences in initData and changed by the controller's gift-effects event.
     */
    boolean giftChatEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(Color.BLACK);

        // Registered for the screen's whole life and unregistered in onDestroy. Follow, score,
        // gift and gift-setting events therefore reach onEvent even while the screen is stopped.
        EventBus.getDefault().register(this);

        // Created here, registered in onStart and set back to null in onStop. onStart recreates it
        // when null, so every start registers exactly one live receiver.
        receiver = new ImReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String newRoomNum = intent.getStringExtra("room_num");

        // Reopening the room that is already shown keeps all current state and playback.
        if (roomNum.equals(newRoomNum)) return;
        roomNum = newRoomNum;

        // Cleared before the reload so callbacks and fragments created during the switch do not
        // show the previous room's details, recommendation or follow counts.
        liveDetails = null;
        recommendInfo = null;
        isFollowing = false;
        followCount = 0;
        visitorCount = 0;
        ticketCount = 0;

        // Stops the previous room's stream before initListeners rebinds the singleton player and
        // requests the new room's URL.
        VideoPlayer.getInstance().release();

        // FragmentPagerAdapter reuses fragments it finds by tag in the FragmentManager. Removing
        // them all synchronously with commitNow makes the adapter call getItem again and build
        // pages for the new room.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        List<Fragment> existed = getSupportFragmentManager().getFragments();
        for (Fragment f : existed) {
            transaction.detach(f);
            transaction.remove(f);
        }
        transaction.commitNow();

        // Empties the position cache, so getItemPosition reports POSITION_NONE and getItem creates
        // new fragments.
        if (fragments != null) fragments.clear();

        if (viewPager != null) {
            viewPager.setCurrentItem(0);
            // Triggers the adapter to reinstantiate the pages. It happens after the fragments are
            // removed and the cache is cleared, so no old page survives.
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // Reruns the same setup as the first start: player binding, all three data loads, match
        // and room redraw, the gift overlay and the watch timer.
        initListeners();
    }

    @Override
    protected void initViews() {
        viewGroup = findViewById(R.id.llViewGroup);

        videoGroup = findViewById(R.id.rlVideoGroup);
        videoTitleLayout = findViewById(R.id.rlVideoTitle);
        titleToolsLayout = findViewById(R.id.rlTitleTools);

        followLayout = findViewById(R.id.rlFollow);

        videoLayout = findViewById(R.id.viewVideoLayout);
        // The video surface, danmaku layer, controller and progress view are looked up inside
        // videoLayout. Hiding that layout in updateNotAnchorView or switchDlnaMode therefore hides
        // all of them at once.
        videoView = videoLayout.findViewById(R.id.surfaceVideo);

        danmakuView = videoLayout.findViewById(R.id.danmakuView);

        mediaController = videoLayout.findViewById(R.id.NEController);
        progressView = videoLayout.findViewById(R.id.videoProgress);

        backIcon = findViewById(R.id.ivBack);
        projectionIcon = findViewById(R.id.ivProjection);
        shareIcon = findViewById(R.id.ivShare);
        titleText = findViewById(R.id.tvTitle);
        switchLineText = findViewById(R.id.tvSwitchLine);
        otherInfoText = findViewById(R.id.tvOtherInfo);
        lockCheck = findViewById(R.id.cbVideoLock);
        matchDataIcon = findViewById(R.id.ivMatchData);

        dlnaLayout = findViewById(R.id.viewDlnaLayout);
        nowDeviceText = findViewById(R.id.tvNowDevice);
        nowWifiText = findViewById(R.id.tvNowWifi);
        changeDeviceText = findViewById(R.id.tvChangeDevice);
        clarityText = findViewById(R.id.tvIntelligibility);
        closeDlnaText = findViewById(R.id.tvCloseDlna);

        followNumText = findViewById(R.id.tvFollowNum);
        followText = findViewById(R.id.tvFollowText);
        followAddText = findViewById(R.id.tvFollowAdd);
        dataLayout = findViewById(R.id.rlData);

        scoreText = findViewById(R.id.tvScore);
        homeNameText = findViewById(R.id.tvHomeName);
        visitingNameText = findViewById(R.id.tvVisitingName);
        anchorNameText = findViewById(R.id.tvAnchorName);
        visitorsText = findViewById(R.id.tvVisitorsNum);
        homeLogo = findViewById(R.id.ivHomeLogo);
        visitingLogo = findViewById(R.id.ivVisitingLogo);
        hideScoreCheck = findViewById(R.id.cbHideScore);
        anchorHead = findViewById(R.id.ivAnchorHead);
        sexCheck = findViewById(R.id.cbSex);

        btnFollow = findViewById(R.id.btnFollow);
        viewPager = findViewById(R.id.vpLiveDetails);

        matchLayout = findViewById(R.id.rlMatchView);

        anchorLayout = findViewById(R.id.rlAnchor);
        // Binds the tab strip to the pager, so tab taps and swipes stay in sync. setupTabs styles
        // it later.
        tabHelper = new HorizontalTabBar<>(findViewById(R.id.viewTabType), viewPager);

        // Wraps the danmaku view. initExtras calls setup on it, and ImReceiver adds chat messages
        // of type "2" to it.
        danmakuManager = new DanmakuManager(danmakuView);

        notAnchorLayout = findViewById(R.id.rlNotAnchor);

        giftLayout = findViewById(R.id.llGift);
    }

    @Override
    protected void initData() {
        // Cached once. onPictureInPictureModeChanged uses the cached width to restore the 16:9
        // video size when the small window closes.
        screenWidth = DisplayUtil.getScreenWidth(this);
        screenHeight = DisplayUtil.getScreenHeight(this);

        tabTitles = new ArrayList<>();
        tabTitles.add("聊天");
        tabTitles.add("主播");
        tabTitles.add("数据");
        tabTitles.add("直播");
        tabTitles.add("排行榜");

        clarityList = new ArrayList<>();
        clarityList.add("超清");
        clarityList.add("流畅");


        // Defaults to true, so gift messages show until the user turns them off.
        giftChatEnabled = UserSession.PrefsHelper.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true);
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);

        // The room number from the launch intent. The loads in initListeners and every
        // room-specific request use it.
        roomNum = intent.getStringExtra("room_num");
    }

    @Override
    protected void initExtras() {
        super.initExtras();

        // The gift overlay is shown only on the first tab, the chat page. Returning to it calls
        // updateGiftLayout, which also reapplies the layout params for the current screen mode.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position != 0) {
                    giftLayout.setVisibility(View.GONE);
                } else {
                    updateGiftLayout();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen, back only leaves full screen. Otherwise the one-time window-mode
                // dialog takes over. After that has been shown, the screen tries PiP or the
                // floating window, brings the main screen forward, and finishes when neither
                // started.
                if (mediaController.isFullScreen) {
                    mediaController.exitFullScreen();
                } else {
                    if (!showPipDialog()) {
                        boolean success = tryEnterPip();

                        backToMain();
                        if (!success) finish();
                    }
                }
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        switchLineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClarityDialog();
                mediaController.hide();
            }
        });

        projectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casting is offered only when NetworkUtil reports a Wi-Fi connection. On any
                // other network type a toast is shown instead.
                if (!"NETWORK_WIFI".equals(NetworkUtil.getNetworkType(LiveDetailsActivity.this))) {
                    showToast("您未连接到wifi，请连接wifi");
                } else {
                    if (mediaController.isFullScreen) {
                        mediaController.exitFullScreen();
                    }

                    // The DLNA service is started before the search dialog opens, so device
                    // discovery can run while the dialog is listing devices.
                    Intent dlnaService = new Intent(LiveDetailsActivity.this, DLNAService.class);
                    LiveDetailsActivity.this.startService(dlnaService);

                    showDlnaSearchDialog();
                }
            }
        });

        matchDataIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the match data page in a dialog only when the details carry a data_page
                // URL. Otherwise a toast says there is no data.
                if (liveDetails != null && liveDetails.match_info != null && liveDetails.match_info.data_page != null) {
                    mediaController.hide();
                    DataWebFragmnetDialog.show(LiveDetailsActivity.this, liveDetails.match_info.data_page);
                } else {
                    showToast("暂无数据");
                }
            }
        });

        changeDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"NETWORK_WIFI".equals(NetworkUtil.getNetworkType(LiveDetailsActivity.this))) {
                    showToast("您未连接到wifi，请连接wifi");
                } else {
                    if (mediaController.isFullScreen) {
                        mediaController.exitFullScreen();
                    }

                    Intent dlnaService = new Intent(LiveDetailsActivity.this, DLNAService.class);
                    LiveDetailsActivity.this.startService(dlnaService);

                    showDlnaSearchDialog();
                }
            }
        });



        clarityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });



        hideScoreCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the checkbox state and redraws the score. refreshScore shows the numeric
                // score only while this box is checked.
                UserSession.PrefsHelper.getInstance().putBoolean("SP_IS_SHOW_SCORE", isChecked).apply();

                refreshScore();
            }
        });

        closeDlnaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDlna();
            }
        });

        // One listener serves both the button and the title-bar follow area. Each tap requests the
        // opposite of the current isFollowing value.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body runs only when needLogin() returns false, that is when the user is
                // logged in; both follow controls are disabled until the
                // request finishes and re-enables them.
                if (!needLogin()) {
                    btnFollow.setEnabled(false);
                    followLayout.setEnabled(false);

                    setFollow(!isFollowing);
                }
            }
        };

        btnFollow.setOnClickListener(listener);
        followLayout.setOnClickListener(listener);

        // Prepared here, before the pager and tabs, so IM broadcasts arriving after onStart can
        // add danmaku.
        danmakuManager.setup();

        setupTabs();

        // The adapter is attached after setupTabs has given the tab bar its titles. getCount reads
        // the same tabTitles list.
        viewPager.setAdapter(new DetailsPagerAdapter(getSupportFragmentManager()));
    }

    public void showDlnaSearchDialog() {

        final SearchDLNADialog searchDialog = new SearchDLNADialog();

        // Until the room details have loaded, the dialog opens without a title or clarity label.
        if (liveDetails != null && liveDetails.room_info != null) {
            searchDialog.setVideoInfo(liveDetails.room_info.title, currentClarity);
        }

        searchDialog.show(getSupportFragmentManager(), "SearchDLNADialog");
        searchDialog.setOnDeviceSelectListener(new SearchDLNADialog.DeviceSelectListener() {

            @Override
            public void onDeviceSelected(Device device) {
                DlnaManager.getInstance().setSelectedDevice(device);

                // Casts the URL the local player is already using, so the TV gets the clarity
                // chosen on the phone. Only when the player has no source does it fall back to the
                // details' flv_hd stream, and a toast is shown if even that is missing.
                String url = VideoPlayer.getInstance().getDataSource();

                if (url == null || "".equals(url)) {
                    if (liveDetails == null || liveDetails.room_info == null || liveDetails.room_info.flv_hd == null) {
                        showToast("很抱歉，未获取到直播地址");
                        return;
                    }
                    url = liveDetails.room_info.flv_hd;
                }

                // startDlna pauses local playback and swaps the video area for the casting panel.
                // The dialog is dismissed only after that, and not when no URL was found.
                startDlna(url);

                searchDialog.hideWithAnimation();
            }
        });
    }

    @Override
    protected void initListeners() {
        // The player is bound before the requests start, so a details response that calls
        // playSelectedClarity finds the singleton already attached to this screen's views. Match
        // and room info are redrawn immediately and show their empty states until data arrives.
        setupPlayer();

        loadLiveDetails(roomNum);
        loadFollowInfo();

        refreshMatchInfo();

        refreshRoomInfo();

        setupGiftView();

        startWatchTimer();
    }

    /**
     * With false, it shows the video and the cast icon again. With true, it hides the video behind
     * a placeholder that shows either an error message or a clickable recommended room.
     */
    public void updateNotAnchorView(boolean notAnchorState) {

        if (!notAnchorState) {

            notAnchorLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);

            projectionIcon.setVisibility(View.VISIBLE);
        } else {

            // The first call for a room starts loadRecommend. That callback stores recommendInfo
            // and calls this method again, which then renders the recommendation card.
            if (recommendInfo == null) {
                loadRecommend(roomNum);
            }

            // Leaves full screen first, so the placeholder appears in the normal portrait layout.
            if (mediaController.isFullScreen) {
                mediaController.exitFullScreen();
            }

            projectionIcon.setVisibility(View.GONE);

            videoLayout.setVisibility(View.GONE);

            notAnchorLayout.setVisibility(View.VISIBLE);
            videoTitleLayout.setVisibility(View.VISIBLE);

            // The error variant is used when there is no recommendation or no network. Even a
            // loaded recommendation is hidden while offline, and its click listener is cleared, so
            // the placeholder does nothing when tapped.
            if (recommendInfo == null || recommendInfo.room_num == null
                    || "NETWORK_NONE".equals(NetworkUtil.getNetworkType(this))) {

                if ("NETWORK_NONE".equals(NetworkUtil.getNetworkType(this))) {
                    ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("无网络连接,请检查网络是否打开");
                } else {
                    ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("主播不知道去哪儿了");
                }

                notAnchorLayout.findViewById(R.id.ivErrorImage).setVisibility(View.VISIBLE);
                notAnchorLayout.findViewById(R.id.rlRecommend).setVisibility(View.GONE);
                notAnchorLayout.setOnClickListener(null);
            } else {
                LiveInfo info = recommendInfo;
                // Builds the sport label. With live_type "A" and match "B" it shows "A-B". With no
                // live_type it shows just "B". With a live_type but no match it shows "A".
                String type = info.live_type == null ? "" : info.live_type;
                String match = info.match == null ? "" : info.match;

                if ("".equals(type)) {
                    type = type + match;
                } else {
                    type = type + (info.match == null ? "" : "-" + info.match);
                }

                ((TextView) notAnchorLayout.findViewById(R.id.tvSportsType)).setText(type);
                ((TextView) notAnchorLayout.findViewById(R.id.tvAnchor)).setText(info.nickname == null ? "" : info.nickname);
                ((TextView) notAnchorLayout.findViewById(R.id.tvLiveName)).setText(info.title == null ? "" : info.title);
                ((TextView) notAnchorLayout.findViewById(R.id.tvPeopleNum)).setText(info.count == null ? "0" : info.count);
                ((SimpleDraweeView) notAnchorLayout.findViewById(R.id.ivImage)).setImageURI(info.img);
                // The tag carries the LiveInfo, so the click opens the room the card showed when
                // it was last rendered.
                notAnchorLayout.setTag(info);
                notAnchorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LiveInfo liveInfo = (LiveInfo) v.getTag();
                        LiveDetailsActivity.launch(v.getContext(), liveInfo.room_num, liveInfo);
                    }
                });
                notAnchorLayout.findViewById(R.id.ivErrorImage).setVisibility(View.GONE);
                notAnchorLayout.findViewById(R.id.rlRecommend).setVisibility(View.VISIBLE);
                ((TextView) notAnchorLayout.findViewById(R.id.tvNotAnchorText)).setText("主播不知道去哪儿了，看看其他直播");
            }
        }

    }


    /**
     * The match bar is shown only when match_info has a home logo or a visiting team name. The
     * logos and names are then filled in, and an absent name shows as empty text.
     */
    public void refreshMatchInfo() {
        if (liveDetails != null && liveDetails.match_info != null
                && (liveDetails.match_info.home_logo != null || liveDetails.match_info.visiting_name != null)) {
            refreshScore();

            matchLayout.setVisibility(View.VISIBLE);

            homeLogo.setImageURI(liveDetails.match_info.home_logo);
            visitingLogo.setImageURI(liveDetails.match_info.visiting_logo);
            homeNameText.setText(liveDetails.match_info.home_name == null ? "" : liveDetails.match_info.home_name);
            visitingNameText.setText(liveDetails.match_info.visiting_name == null ? "" : liveDetails.match_info.visiting_name);

            // Restores the saved checkbox state. If it differs from the box, the change listener
            // stores it again and calls refreshScore a second time.
            hideScoreCheck.setChecked(UserSession.PrefsHelper.getInstance().getBoolean("SP_IS_SHOW_SCORE", false));
        } else {
            matchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the live score by match_info.score_id in MatchScoreManager. It shows the home and
     * visiting score only when a score exists and the checkbox is checked, and "VS" in every other
     * case. onEvent calls it on each score event.
     */
    public void refreshScore() {
        if (liveDetails != null && liveDetails.match_info != null
                && (liveDetails.match_info.home_logo != null || liveDetails.match_info.visiting_name != null)) {
            MatchScore matchScore = MatchScoreManager.getInstance().getMatchScore(liveDetails.match_info.score_id);
            if (matchScore != null && hideScoreCheck.isChecked()) {
                scoreText.setText(matchScore.home_score + "  :  " + matchScore.visit_score);
            } else {
                scoreText.setText("VS");
            }
        } else {
            matchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without room info, the anchor area is hidden and the title cleared. Otherwise the same count
     * line goes to the controller and to the full-screen info text, and the follow controls show
     * the current isFollowing state and follow count.
     */
    public void refreshRoomInfo() {
        if (liveDetails == null || liveDetails.room_info == null) {
            anchorLayout.setVisibility(View.GONE);
            titleText.setText("");
            return;
        }

        // The count line combines the visitor count, the follow count and the ticket count
        // formatted by NumberFormatUtil. ImReceiver builds the same text for live count updates.
        String roomInfo = "人气:" + liveDetails.room_info.count + " 关注:"
                + liveDetails.room_info.follow + " 米粒:"
                + NumberFormatUtil.formatCount(liveDetails.room_info.ticket);

        mediaController.setAnchorInfo(liveDetails.room_info.head_pic, liveDetails.room_info.nickname, roomInfo);
        otherInfoText.setText(roomInfo);

        titleText.setText(liveDetails.room_info.title == null ? "" : liveDetails.room_info.title);

        anchorHead.setImageURI(liveDetails.room_info.head_pic);
        anchorNameText.setText(liveDetails.room_info.nickname == null ? "" : liveDetails.room_info.nickname);

        // A sex value of "2" leaves the box unchecked, and any other value, null included, checks
        // it.
        sexCheck.setChecked(!"2".equals(liveDetails.room_info.sex));

        visitorsText.setText(liveDetails.room_info.count + "人正在观看");

        String followLabel = isFollowing ? "已关注" : "关注";

        btnFollow.setText(followLabel + " | " + liveDetails.room_info.follow);

        // A followed room gets the disabled-looking background on the button and a grey background
        // on the title-bar area, and the add marker is hidden.
        btnFollow.setBackgroundResource(isFollowing ?
                R.drawable.shape_btn_bg_not_enabled
                : R.drawable.shape_btn_bg);

        followText.setText(followLabel);
        followAddText.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
        if (isFollowing) {
            followLayout.setBackgroundColor(Color.parseColor("#A6A6A6"));
        } else {
            followLayout.setBackgroundResource(R.drawable.shape_title_bg);
        }
        followNumText.setText("" + liveDetails.room_info.follow);
    }



    /**
     * Positions and shows the overlay for the current screen mode, then gives it an adapter. The
     * adapter builds gift rows from ImMessage items and supplies their slide animations and how
     * long each stays on screen.
     */
    public void setupGiftView() {

        updateGiftLayout();
        giftLayout.setAdapter(new GiftPlayLayout.GiftAdapter() {
            @Override
            public View createView(Object info, View view) {
                // A recycled row keeps its stroke setup, so the stroke colour and width are set
                // only when the row is first inflated.
                if (view == null) {
                    view = LayoutInflater.from(LiveDetailsActivity.this).inflate(R.layout.item_activity_list_details_gift, null);
                    StrokeTextView textView = view.findViewById(R.id.tvNum);
                    textView.setColorStroke(LiveDetailsActivity.this.getResources().getColor(R.color.colorAccent));
                    textView.setStrokeWdith(DisplayUtil.dp2px(LiveDetailsActivity.this, 1));
                }

                TextView tvNum = view.findViewById(R.id.tvNum);
                TextView tvGiftName = view.findViewById(R.id.tvGiftName);
                TextView tvName = view.findViewById(R.id.tvName);
                SimpleDraweeView ivGift = view.findViewById(R.id.ivGift);

                ImMessage message = (ImMessage) info;

                // The count, gift title and sender are written on every call, so a merged gift
                // shows its updated total when handleGiftMessage calls show again.
                tvNum.setText("x" + message.num);

                tvGiftName.setText("送出 " + message.title);

                tvName.setText(message.nickname == null ? "" : message.nickname);

                FrescoLoader.loadImage(ivGift, message.gift_url, true);

                return view;
            }

            @Override
            public Animator getEnterAnimator(View view) {
                View rlGift = view.findViewById(R.id.rlGift);

                // Grows the row from 0 to 43dp high over 200ms, so rows below are pushed down
                // smoothly rather than jumping.
                ObjectAnimator eject = ObjectAnimator.ofInt(view, new HeightProperty("height"),
                        new int[]{0, DisplayUtil.dp2px(LiveDetailsActivity.this, 43)}
                );
                eject.setDuration(200);

                // Keeps the card parked 230dp off the left edge for the 200ms while the row grows.
                // It runs together with the height change, and the slide starts after both.
                ObjectAnimator appear = ObjectAnimator.ofFloat(rlGift, "X",
                        - DisplayUtil.dp2px(LiveDetailsActivity.this, 230),
                        -DisplayUtil.dp2px(LiveDetailsActivity.this, 230)
                );
                appear.setDuration(200);

                ObjectAnimator move = ObjectAnimator.ofFloat(rlGift, "X",
                        -DisplayUtil.dp2px(LiveDetailsActivity.this, 230),
                        DisplayUtil.dp2px(LiveDetailsActivity.this, 15)
                );
                move.setDuration(600);

                AnimatorSet animatorSet = new AnimatorSet();

                // Enter sequence: height grows and the card waits off screen, both 200ms. Then the
                // card slides from -230dp to 15dp over 600ms, 800ms in total.
                animatorSet.play(eject).with(appear).before(move);

                return animatorSet;
            }

            @Override
            public Animator getExitAnimator(View view) {
                View rlGift = view.findViewById(R.id.rlGift);

                ObjectAnimator eject = ObjectAnimator.ofInt(view, new HeightProperty("height"),
                        new int[]{DisplayUtil.dp2px(LiveDetailsActivity.this, 43), 0}
                );
                eject.setDuration(200);

                ObjectAnimator appear = ObjectAnimator.ofFloat(rlGift, "X",
                        - DisplayUtil.dp2px(LiveDetailsActivity.this, 230),
                        - DisplayUtil.dp2px(LiveDetailsActivity.this, 230)
                );
                appear.setDuration(200);

                ObjectAnimator move = ObjectAnimator.ofFloat(rlGift, "X",
                        DisplayUtil.dp2px(LiveDetailsActivity.this, 15),
                        -DisplayUtil.dp2px(LiveDetailsActivity.this, 230)
                );
                move.setDuration(600);

                AnimatorSet animatorSet = new AnimatorSet();

                // Exit reverses this. The card slides out over 600ms, then the row collapses to
                // zero height while the X hold runs alongside it, both 200ms, because each before
                // links its animation to the end of the slide.
                animatorSet.play(move).before(appear).before(eject);

                return animatorSet;
            }

            @Override
            public int getDuration(Object info) {
                // Each gift stays 4200ms, which is seven times the 600ms slide.
                return 600 * 7;
            }
        });
    }

    /**
     * In full screen the overlay sits 40dp above the bottom of the video. In portrait it sits
     * below the video and is hidden unless the chat tab is selected. Both param objects are built
     * once and reused.
     */
    public void updateGiftLayout() {
        if (mediaController.isFullScreen) {
            if (fullScreenParams == null) {
                fullScreenParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                fullScreenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                fullScreenParams.setMargins(0, 0, 0, DisplayUtil.dp2px(this, 40));
            }
            giftLayout.setLayoutParams(fullScreenParams);
            giftLayout.setVisibility(View.VISIBLE);
        } else {
            // The top margin starts the overlay under the 16:9 video plus 55dp. On a 1080px-wide
            // screen, 1080 / 16 truncates to 67, and 67 × 9 gives 603px before the 55dp is added.
            if (normalParams == null) {
                normalParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                // Just below the 16:9 video area
                int margin = (DisplayUtil.getScreenWidth(this) / 16 * 9) + DisplayUtil.dp2px(this, 55);
                normalParams.setMargins(0, margin, 0, 0);
            }
            giftLayout.setLayoutParams(normalParams);

            // A null pager, during early setup, counts as the chat tab, so the overlay starts
            // visible.
            if (viewPager == null || viewPager.getCurrentItem() == 0) {
                giftLayout.setVisibility(View.VISIBLE);
            } else {
                giftLayout.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoGroup.getLayoutParams();

        params.width = DisplayUtil.getScreenWidth(this);
        // Dividing before multiplying truncates, so a 1080px width gives 603px, not 607.5. The
        // same formula is used when leaving full screen and PiP, so the height stays identical.
        params.height = (params.width / 16) * 9;

        videoGroup.setLayoutParams(params);
    }

    DanmakuView danmakuView;
    DanmakuManager danmakuManager;



    public void setupTabs() {
        tabHelper.setNormalColor(getResources().getColor(R.color.textcolor1));

        tabHelper.setSelectedColor(getResources().getColor(R.color.colorAccent));

        tabHelper.setTextSize(14);

        tabHelper.setScaleSelected(false);

        // Tabs share the screen width minus 75dp equally. The remaining 75dp is presumably left
        // for other content in the tab row.
        int width = DisplayUtil.getScreenWidth(this) - DisplayUtil.dp2px(this, 75);
        tabHelper.setEqualWidth(true, width);

        tabHelper.setIndicatorHeight(DisplayUtil.dp2px(this, 3));

        tabHelper.setIndicatorWidth(DisplayUtil.dp2px(this, 16));

        tabHelper.setIndicatorColor(getResources().getColor(R.color.colorAccent));

        tabHelper.setOnSetTextListener(new HorizontalTabBar.TextFormatter<String>() {
            @Override
            public CharSequence format(String text) {
                return text;
            }
        });

        tabHelper.setTabs(tabTitles);
    }

    /**
     * Starts the daily watch timer unless the report was already sent today. Its callback calls
     * reportWatchTime on every tick past five minutes until that request succeeds and stops it.
     */
    public void startWatchTimer() {
        // initListeners runs again in onNewIntent, so the previous timer is stopped before a new
        // one replaces it.
        if (uploadTimer != null) {
            uploadTimer.stopTimer();
        }

        // Already reported today
        if (DateUtil.isSameDay("" + UserSession.PrefsHelper.getInstance().getLong("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", 0L), "" + System.currentTimeMillis())) {
            return;
        }


        // The stored time defaults to 0 when no report was ever sent, which is not today, so a new
        // timer is created.
        uploadTimer = new VideoTimer();
        uploadTimer.setOnTimeListener(new VideoTimer.OnTimeListener() {
            @Override
            public void onTime(long time) {
                // The threshold is 5 × 60 × 1000 = 300000ms.
                if (time > 5 * 60 * 1000) {
                    reportWatchTime();
                }
            }
        });

        uploadTimer.startTimer();
    }

    @Override
    public void shareApp() {
        // Sharing needs the room's share URL. Without it the icon does nothing.
        if (liveDetails == null || liveDetails.room_info == null  || liveDetails.room_info.url == null) return;

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, liveDetails.room_info.url);
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);
        startActivity(intent);
        reportShare();

        // The URL is also put on the clipboard. Any failure there is ignored, because the share
        // intent has already been started.
        try {
            ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("BranovelShareUrl", liveDetails.room_info.url);
            clipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {

        }
    }



    /**
     * Binds the singleton player to this screen's views and sets up all controller callbacks. It
     * must run before any setDataSource call so that playback renders here. The two controller
     * buttons start in the portrait toolbar.
     */
    public void setupPlayer() {
        mediaController.show();

        final VideoPlayer videoPlayer = VideoPlayer.getInstance();
        videoPlayer.setMediaController(mediaController);
        videoPlayer.setVideoView(videoView);
        videoPlayer.setProgressView(progressView);

        videoView.setMediaController(mediaController);
        videoView.setLockView(lockCheck);
        // An error and the end of the stream are handled the same way: the offline placeholder is
        // shown. In PiP the activity is finished, because the small window would have nothing left
        // to play.
        videoPlayer.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer mediaPlayer, int i, int i1) {
                updateNotAnchorView(true);
                if (inPip) {
                    showToast("视频播放中断，将关闭小窗");
                    finish();
                }
                return true;
            }
        });
        videoPlayer.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                updateNotAnchorView(true);
                if (inPip) {
                    showToast("视频播放中断，将关闭小窗");
                    finish();
                }
            }
        });

        // When the controls hide in full screen, the data icon goes and the lock button hides
        // unless locking is on. The title bar hides only during local playback, so it stays up
        // while casting or paused.
        mediaController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                if (mediaController.isFullScreen) {
                    matchDataIcon.setVisibility(View.GONE);
                    if (!lockCheck.isChecked()) videoView.hideLock();
                }
                if (!isCasting && videoPlayer.isPlaying()) {
                    videoTitleLayout.setVisibility(View.GONE);
                }

            }
        });

        mediaController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                if (mediaController.isFullScreen) {
                    videoView.showLock();
                    matchDataIcon.setVisibility(View.VISIBLE);
                }
                videoTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        // The activity layout changes first, then the controller updates its own state, so
        // updateGiftLayout inside setFullScreen still reads the old isFullScreen value.
        mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
                setFullScreen(isFullScreen);
                mediaController.setFullScreen(isFullScreen);
            }
        });

        mediaController.setOnSendBarrageListener(new NEMediaController.OnSendBarrageListener() {
            @Override
            public void onSendBarrage() {
                showCommentDialog("发表有趣言论");
            }
        });

        mediaController.setSwitchLineLitener(new NEMediaController.OnSwitchLineListener() {
            @Override
            public void onSwitchLine() {
                showClarityDialog();
                mediaController.hide();
            }
        });

        // Opens the gift dialog. Choosing a gift leaves full screen, and closing the dialog runs
        // flush to restore the overlay margin.
        mediaController.setOnGiftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.hide();

                GiftManager manager = new GiftManager(LiveDetailsActivity.this);
                manager.showGiftDialog(LiveDetailsActivity.this, roomNum,
                        true, new GiftDialog.OnGiftClickListener() {
                            @Override
                            public boolean onClick(View v) {
                                mediaController.exitFullScreen();
                                return true;
                            }
                        }, new GiftDialog.PendingFlushListener() {
                            @Override
                            public void flush() {
                                // When the gift dialog closes, the full-screen gift overlay returns
                                // to 40dp above the bottom, also if full screen was left meanwhile.
                                RelativeLayout.LayoutParams giftParams = fullScreenParams;
                                // fullScreenParams exists only after the overlay was laid out in
                                // full screen. In portrait the overlay keeps its normal params.
                                if (giftParams == null) return;
                                giftParams.setMargins(0, 0, 0, DisplayUtil.dp2px(LiveDetailsActivity.this, 40));
                                giftLayout.setLayoutParams(giftLayout.getLayoutParams());
                            }
                        });
                // While the gift dialog is open the full-screen overlay is lifted to 150dp so gifts
                // stay visible above the dialog; in portrait they already sit below the video.
                if (!mediaController.isFullScreen) return;
                // These are the shared fullScreenParams object, so raising its margin to 150dp
                // lasts until flush sets it back to 40dp.
                RelativeLayout.LayoutParams giftParams =
                        (RelativeLayout.LayoutParams) giftLayout.getLayoutParams();
                giftParams.setMargins(0, 0, 0, DisplayUtil.dp2px(LiveDetailsActivity.this, 150));
                giftLayout.setLayoutParams(giftParams);
            }

        });

        // This is live content, so there is no seek bar, and the screen starts in portrait with
        // the clarity selector hidden from the controller.
        mediaController.setSeekBarVisible(false);
        mediaController.setFullScreen(false);

        switchLineText.setText(currentClarity);
        mediaController.setSwitchLineVisible(false, currentClarity);
        mediaController.setFullScreenButtonVisible(true);
        mediaController.setBarrageBarVisible(false);

        mediaController.setBackButtonHidden(true);
        // Move the two controller buttons into the portrait toolbar
        if (mediaController.switchLineButton.getParent() == mediaController.fullScreenToolbar) {
            mediaController.fullScreenToolbar.removeView(mediaController.switchLineButton);
            mediaController.fullScreenToolbar.removeView(mediaController.giftButton);
            // Both buttons are inserted at index 2, so the switch-line button ends up at 2 and the
            // gift button right after it at 3. The parent check makes repeated calls do nothing.
            mediaController.portraitToolbar.addView(mediaController.giftButton, 2);
            mediaController.portraitToolbar.addView(mediaController.switchLineButton, 2);
        }

    }

    /**
     * Chooses the HD or SD URL from currentClarity and hands it to the player. It does nothing
     * until room info has loaded.
     */
    public void playSelectedClarity() {

        if (liveDetails == null || liveDetails.room_info == null) return;

        String url = null;

        // The comparison is against clarityList by index. A currentClarity matching neither entry
        // leaves url null.
        if (clarityList.get(0).equals(currentClarity)) {
            url = liveDetails.room_info.flv_hd;
        } else if (clarityList.get(1).equals(currentClarity)) {
            url = liveDetails.room_info.flv_sd;
        }

        mediaController.show();

        // Setting the data source is what starts or switches the stream. Picking a clarity in the
        // dialog therefore restarts playback on the other URL.
        VideoPlayer.getInstance().setDataSource(this, url);
    }

    /**
     * Switches between the 16:9 portrait layout and a video that fills the screen. It changes
     * orientation, system bars, the lock control, the placement of the controller buttons and the
     * gift overlay, and shows the controls at the end.
     */
    public void setFullScreen(boolean enabled) {
        if (enabled) {
            dataLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoGroup.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoGroup.setLayoutParams(params);

            videoView.gestureEnabled = true;

            // Landscape is requested only when the video is at least as wide as it is tall. A
            // portrait stream fills the screen without rotating.
            if (VideoPlayer.getInstance().videoWidth >= VideoPlayer.getInstance().videoHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            videoView.showLock();

            // Sticky immersive mode keeps the navigation and status bars hidden. They reappear
            // briefly on a swipe and then hide again.
            View decorView = getWindow().getDecorView();
            int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(visibility);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            otherInfoText.setVisibility(View.VISIBLE);
            mediaController.setFullScreenButtonVisible(false);
            mediaController.setBarrageBarVisible(true);

            mediaController.setTitleVisible(true);
            // In full screen the switch-line button goes to index 0. The gift button, added first
            // at 1, is pushed to index 2.
            if (mediaController.switchLineButton.getParent() == mediaController.portraitToolbar) {
                mediaController.portraitToolbar.removeView(mediaController.switchLineButton);
                mediaController.portraitToolbar.removeView(mediaController.giftButton);
                mediaController.fullScreenToolbar.addView(mediaController.giftButton, 1);
                mediaController.fullScreenToolbar.addView(mediaController.switchLineButton, 0);
            }
            mediaController.setSwitchLineVisible(true, currentClarity);


            switchLineText.setVisibility(View.GONE);
            if (mediaController.getVisibility() == View.VISIBLE) {
                matchDataIcon.setVisibility(View.VISIBLE);
            }

        } else {
            // Restores the 16:9 height from the current screen width, the same formula as
            // onLayoutReady.
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) videoGroup.getLayoutParams();
            params.width = DisplayUtil.getScreenWidth(this);
            params.height = params.width / 16 * 9;
            videoGroup.setLayoutParams(params);

            dataLayout.setVisibility(View.VISIBLE);

            videoView.gestureEnabled = false;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            videoView.setLock(false);
            videoView.hideLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);



            // Chat messages may have arrived while in full screen, so the chat page jumps to the
            // newest one when the portrait layout returns.
            if (fragments != null && fragments.get(0) != null && fragments.get(0) instanceof LiveChatFragment) {
                ((LiveChatFragment) fragments.get(0)).scrollToLatest();
            }

            otherInfoText.setVisibility(View.GONE);
            mediaController.setFullScreenButtonVisible(true);
            mediaController.setBarrageBarVisible(false);

            mediaController.setTitleVisible(false);
            if (mediaController.switchLineButton.getParent() == mediaController.fullScreenToolbar) {
                mediaController.fullScreenToolbar.removeView(mediaController.switchLineButton);
                mediaController.fullScreenToolbar.removeView(mediaController.giftButton);
                mediaController.portraitToolbar.addView(mediaController.giftButton, 2);
                mediaController.portraitToolbar.addView(mediaController.switchLineButton, 2);
            }
            mediaController.setSwitchLineVisible(false, null);

            switchLineText.setVisibility(View.VISIBLE);
            matchDataIcon.setVisibility(View.GONE);
        }
        // Runs after every layout change, so the gift overlay gets the params for the new mode.
        updateGiftLayout();
        mediaController.show();
    }

    /**
     * Logged-out users get only the login prompt from needLogin. Logged-in users get an input
     * dialog whose text goes out as an IM message of type "2", at most once every 10 seconds.
     */
    public void showCommentDialog(String hint) {
        if (!UserSession.UserManager.isLoggedIn()) {
            needLogin();
            return;
        }

        final InputCommentDialog dialog = new InputCommentDialog();
        dialog.setHint(hint);
        dialog.setCommentListener(new InputCommentDialog.OnCommentSendListener() {
            @Override
            public void onCommentSend(String text) {
                if (UserSession.UserManager.getUserInfo() == null) return;

                long lastTime = UserSession.PrefsHelper.getInstance().getLong("SP_SEND_CHAT_ROOM_TIME", 0L);

                // The limit is shared by every room, because the last send time lives in
                // preferences. A send 7000ms after the previous one is refused, since 7000 <
                // 10000.
                if (System.currentTimeMillis() - lastTime < 10 * 1000) {
                    showToast("发言频率过快,两次发言时间间隔不少于10秒");
                    return;
                }

                // The time is stored before sending, so any attempt that passes the check starts a
                // new 10-second wait.
                UserSession.PrefsHelper.getInstance().putLong("SP_SEND_CHAT_ROOM_TIME", System.currentTimeMillis()).apply();

                try {
                    // Trims the text and collapses runs of carriage returns or newlines into one,
                    // so "a\n\n\nb" becomes "a\nb".
                    text = text.trim().replaceAll("\r+", "\r").replaceAll("\n+", "\n");
                } catch (Exception e) {

                }

                // Type "2" is the type that ImReceiver treats as danmaku.
                sendImMessage("2", text);

                dialog.dismissWithAnimation();
            }

        });


        dialog.show(getSupportFragmentManager(), "inputCommentDialog");
    }

    /**
     * Shows the window-mode question only once ever, tracked by a preference. It returns true when
     * the dialog was shown and the caller should stop, and false once it has already been seen.
     */
    public boolean showPipDialog() {
        boolean shown = UserSession.PrefsHelper.getInstance().getBoolean("SP_IS_SHOW_PIP_DIALOG", false);

        // Once the flag is set, this always returns false.
        if (shown) return !shown;

        UserSession.PrefsHelper.getInstance().putBoolean("SP_IS_SHOW_PIP_DIALOG", true).apply();

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle("是否开启窗口模式播放");
        builder.setExtraText("可在设置页面打开或者关闭");
        // The positive button stores SP_IS_PIP as false and the negative one stores it as true.
        // Both then try to continue in window mode, return to the main screen, and finish if no
        // window started.
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                UserSession.PrefsHelper.getInstance().putBoolean("SP_IS_PIP", false).apply();

                boolean success = tryEnterPip();

                backToMain();
                if (!success) finish();
            }
        });
        builder.setNegativeButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                UserSession.PrefsHelper.getInstance().putBoolean("SP_IS_PIP", true).apply();

                boolean success = tryEnterPip();

                backToMain();
                if (!success) finish();
            }
        });
        builder.create().show();
        return true;
    }

    /**
     * Returns true when playback continues outside this screen, either in PiP or in the floating
     * PipService window. It finishes the activity itself in every fallback path. When the
     * window-mode preference is off, it returns false without finishing.
     */
    public boolean tryEnterPip() {

        boolean isPip = UserSession.PrefsHelper.getInstance().getBoolean("SP_IS_PIP", false);

        if (!isPip) return false;

        // Native PiP is used only on Android O and later, and only while the local player is
        // playing and not casting. In other cases the floating-window fallback below is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && VideoPlayer.getInstance().isPlaying() && !isCasting) {
            // checkOpNoThrow reports whether the user has turned off PiP for this app. An ignored
            // or errored mode returns false, and the caller then finishes the screen.
            int mode = ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE))
                    .checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            Binder.getCallingUid(), getPackageName());

            if (mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_ERRORED) {
                PictureInPictureParams.Builder pipParamsBuilder = new PictureInPictureParams.Builder();
                // 16:9 matches the portrait video area.
                pipParamsBuilder.setAspectRatio(new Rational(16, 9));

                enterPictureInPictureMode(pipParamsBuilder.build());
                return true;
            }
            return false;
        }

        // Floating window service as the fallback
        if (VideoPlayer.isInstanceCreated() && VideoPlayer.getInstance().isPlaying() && !isCasting
                && PipService.start(this, roomNum)) {
            // The floating window now owns playback, so this screen is closed.
            finish();
            return true;
        }

        // Not playing, casting, or the service did not start, so the screen is closed and false is
        // returned.
        finish();
        return false;
    }

    /**
     * Lists the clarity labels. Picking one switches the stream and updates both the portrait
     * label and the controller's selector.
     */
    public void showClarityDialog() {
        VideoClarityListDialog dialog = new VideoClarityListDialog();
        dialog.setFullScreen(mediaController.isFullScreen);
        dialog.setListener(new BaseListDialogFragment.ListDialogCallback() {
            @Override
            public int getItemCount() {
                return clarityList.size();
            }

            @Override
            public CharSequence getItemTitle(int index) {
                return clarityList.get(index);
            }

            @Override
            public void onClick(int index) {
                currentClarity = clarityList.get(index);

                playSelectedClarity();

                switchLineText.setText(currentClarity);
                mediaController.setSwitchLineVisible(true, currentClarity);
            }

            @Override
            public boolean isItemEnabled(int index) {
                return clarityList.get(index).equals(currentClarity);
            }

            @Override
            public void onDismiss() {

            }
        });
        dialog.show(getSupportFragmentManager(), "VideoClarityListDialog");
    }

    /**
     * While casting, the video is replaced by a panel with the Wi-Fi name, device name and
     * clarity. Switching back makes the title bar follow the controller's visibility again.
     */
    void switchDlnaMode(boolean enabled) {
        if (enabled) {
            nowWifiText.setText(NetworkUtil.getNetworkName(this));
            if (dlnaDevice != null) {
                nowDeviceText.setText(dlnaDevice.getFriendlyName() == null ? "" : dlnaDevice.getFriendlyName());
            } else {
                nowDeviceText.setText("");
            }
            clarityText.setText(currentClarity);

            videoTitleLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
            titleToolsLayout.setVisibility(View.GONE);
            dlnaLayout.setVisibility(View.VISIBLE);
        } else {
            videoTitleLayout.setVisibility(mediaController.getVisibility());
            videoLayout.setVisibility(View.VISIBLE);
            titleToolsLayout.setVisibility(View.VISIBLE);
            dlnaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The casting state. isCasting is true from startDlna until stopDlna and stops onHidden,
     * onResume and tryEnterPip from touching local playback.
     */
    AvTransportPlayer dlnaController;
    Device dlnaDevice;
    boolean isCasting;

    /**
     * Pauses the phone's player and shows the casting panel before the device answers. A failed
     * connection then undoes this through stopDlna.
     */
    public void startDlna(String url) {
        isCasting = true;

        VideoPlayer.getInstance().pause();

        dlnaDevice = DlnaManager.getInstance().getSelectedDevice();

        switchDlnaMode(true);

        dlnaController = new AvTransportPlayer();

        // playUri runs on a worker thread because it is a blocking UPnP call. Its result is handed
        // to the UI thread, since toasts and view changes must run there.
        new Thread() {
            @Override
            public void run() {

                final boolean success = dlnaController.playUri(dlnaDevice, url);

                // On success nothing more is done. The panel is already up and the TV plays the
                // URL.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            showToast("连接设备失败");
                            stopDlna();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Leaves casting and restarts local playback. The views are bound to the singleton again
     * first, so the restarted stream renders on this screen.
     */
    public void stopDlna() {
        isCasting = false;

        switchDlnaMode(false);

        VideoPlayer.getInstance().setMediaController(mediaController);
        VideoPlayer.getInstance().setVideoView(videoView);
        VideoPlayer.getInstance().setProgressView(progressView);
        VideoPlayer.getInstance().start();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a service.
     */
    public static void launchInNewTask(Context context, String roomNum, LiveInfo liveInfo) {
        Intent intent = new Intent(context, LiveDetailsActivity.class);
        intent.putExtra("room_num", roomNum);
        intent.putExtra("liveInfo", liveInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Both launchers put the same two extras. handleIntent and onNewIntent read only room_num.
     */
    public static void launch(Context context, String roomNum, LiveInfo liveInfo) {
        Intent intent = new Intent(context, LiveDetailsActivity.class);
        intent.putExtra("room_num", roomNum);
        intent.putExtra("liveInfo", liveInfo);
        context.startActivity(intent);
    }

    /**
     * Back leaves full screen first. Otherwise the window-mode flow runs, and the key is consumed
     * when the dialog appears or a window starts. When tryEnterPip returns false, default back
     * handling closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mediaController.isFullScreen) {
                mediaController.exitFullScreen();
                return true;
            } else {
                // Same order as the back icon; when the choice is shown or PiP / the floating
                // window starts, the key is consumed, otherwise default back handling finishes.
                if (showPipDialog()) return true;
                boolean success = tryEnterPip();

                backToMain();
                if (success) return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resumes local playback that onPause paused, unless casting. It also stops the floating
     * window on older Android versions, because the full screen is back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Cleared here so that onDestroy before Android O knows this screen was showing.
        paused = false;

        giftLayout.resume();

        // From Android O the small window is native PiP, so only older versions can have a
        // PipService window to close.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PipService.stop(this, false);
        }

        // Resumes only when the player's target state is paused, and never while casting, since the TV
        // owns playback.
        if (VideoPlayer.getInstance().getTargetState() == VideoPlayer.STATE_PAUSED && !isCasting) {
            // The video view is always rebound, while the controller and progress view are rebound
            // only when the singleton has none. This returns output to this screen before start.
            if (VideoPlayer.getInstance().getMediaController() == null) {
                VideoPlayer.getInstance().setMediaController(mediaController);
            }
            VideoPlayer.getInstance().setVideoView(videoView);
            if (VideoPlayer.getInstance().getProgressView() == null) {
                VideoPlayer.getInstance().setProgressView(progressView);
            }

            refreshRoomInfo();



            // Puts the controller buttons back in the portrait toolbar, matching the portrait
            // layout that onPause's exitFullScreen restored.
            if (mediaController.switchLineButton.getParent() == mediaController.fullScreenToolbar) {
                mediaController.fullScreenToolbar.removeView(mediaController.switchLineButton);
                mediaController.fullScreenToolbar.removeView(mediaController.giftButton);
                mediaController.portraitToolbar.addView(mediaController.giftButton, 2);
                mediaController.portraitToolbar.addView(mediaController.switchLineButton, 2);
            }


            VideoPlayer.getInstance().start();
            mediaController.show();
        }
    }

    /**
     * Pauses playback unless the video keeps running in native PiP or in the floating window. Full
     * screen is left first, so the screen returns in portrait.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        giftLayout.pause();

        // isInPictureInPictureMode exists only from Android O, so the version check comes first
        // and short-circuits on older devices.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode())
                && !PipService.isShowing()) {
            if (mediaController.isFullScreen) mediaController.exitFullScreen();
            VideoPlayer.getInstance().pause();
        }
    }

    /**
     * IM broadcasts are handled only between onStart and onStop. Messages sent while the screen is
     * stopped are not seen here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (receiver == null) receiver = new ImReceiver();

        IntentFilter filter = new IntentFilter(ImService.imMessageAction);
        // From Android 13 a dynamic receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

    }

    @Override
    protected void onStop() {
        // Closing the PiP window stops the activity while inPip is still true. Finishing here ends
        // playback rather than leaving a hidden screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && inPip) {
            finish();
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }

    /**
     * Before Android O, the shared player is kept alive when the floating window shows it or the
     * screen was never paused. From O it is always released.
     */
    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!PipService.isShowing() && paused) {
                VideoPlayer.getInstance().release();
            }
        } else {
            VideoPlayer.getInstance().release();
        }

        EventBus.getDefault().unregister(this);

        if (uploadTimer != null) uploadTimer.stopTimer();

        super.onDestroy();
    }

    /**
     * Set by onPictureInPictureModeChanged. The error and completion listeners and onStop use it
     * to close the screen when playback cannot continue in the small window.
     */
    boolean inPip;

    /**
     * Entering PiP strips the screen down to the video filling the window. Leaving restores the
     * 16:9 portrait size from the cached width and brings back data, gifts, danmaku and controls.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        inPip = inPictureInPictureMode;
        if (inPip) {
            dataLayout.setVisibility(View.GONE);

            giftLayout.setVisibility(View.GONE);
            danmakuView.setVisibility(View.GONE);
            mediaController.hide();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoGroup.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoGroup.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoGroup.getLayoutParams();
            params.width = screenWidth;
            params.height = (params.width / 16) * 9;
            videoGroup.setLayoutParams(params);

            dataLayout.setVisibility(View.VISIBLE);

            giftLayout.setVisibility(View.VISIBLE);
            danmakuView.setVisibility(View.VISIBLE);
            mediaController.show();
        }
    }

    /**
     * Brings the main screen's task to the front when that activity is tracked by the application.
     * Otherwise nothing happens.
     */
    public void backToMain() {
        MainActivity act = (MainActivity) application.getActivityByName(MainActivity.class.getName());
        if (act != null) {
            act.bringAppToFront();
        }
    }

    /**
     * Stores the room in the local greenDAO table keyed by room_num. It inserts the first time and
     * updates later, stamping saveTime with the current time each call.
     */
    public void saveLiveInfo(LiveInfo liveInfo) {
        LiveInfoDao dao = DaoManager.getInstance(this).session.getLiveInfoDao();
        liveInfo.saveTime = System.currentTimeMillis();
        // dao.load looks the room up by its key, which decides between insert and update.
        LiveInfo foundInfo = dao.load(liveInfo.room_num);
        if ( foundInfo == null) {
            dao.insert(liveInfo);
        } else {
            dao.update(liveInfo);
        }
    }

    /**
     * Fetches the room details and then redraws all the views that depend on them. A failed
     * request shows the offline placeholder.
     */
    public void loadLiveDetails(String roomId) {
        String url = UrlConfig.getBaseIP() + "v1/room/" + roomId + ".json";

        HttpManage.request(HttpManage.createApi().getLiveDetailsData(url), this, true, new HttpManage.ResultListener() {
            @Override
            public void error(int errorCode, String status) {
                updateNotAnchorView(true);
            }

            @Override
            public void success(Object data) {
                handleLiveDetails((LiveDetailsData) data);
            }

            // Stores the new details, pushes them into the chat, anchor and other-lives pages that
            // already exist, redraws match and room info, saves the room locally, and starts
            // playback only when the room is live.
            public void handleLiveDetails(LiveDetailsData data) {
                liveDetails = data;

                if (liveDetails != null && liveDetails.room_info != null) {
                    // Before the follow-info request answers, both fields are still 0, so the
                    // counts read 0 until handleFollowInfo fills them in.
                    liveDetails.room_info.follow = followCount;
                    liveDetails.room_info.count = "" + visitorCount;

                    // Pages created before the details arrived got null data in getItem, so they
                    // are updated here. Pages created later read liveDetails directly.
                    if (fragments != null && fragments.get(0) != null) {
                        ((LiveChatFragment) fragments.get(0)).setLiveDetails(liveDetails);
                        ((LiveChatFragment) fragments.get(0)).setAnchorUuid(liveDetails.room_info.uuid);
                    }

                    if (fragments != null && fragments.get(1) != null) {
                        ((LiveAnchorFragment) fragments.get(1)).setRoomInfo(roomNum, liveDetails.room_info, liveDetails.math_order);
                    }
                }


                if (fragments != null && fragments.get(3) != null && liveDetails.match_info != null) {
                    ((LiveDetailsOtherLiveFragment) fragments.get(3)).setAnchors(liveDetails.match_info.list);
                }

                refreshMatchInfo();
                refreshRoomInfo();

                // data.info, not room_info, is what the local room table stores.
                saveLiveInfo(data.info);

                // Only a room_info status of "0" counts as live. Any other status, or missing room
                // info, shows the placeholder instead of starting playback.
                if (liveDetails != null && liveDetails.room_info != null && "0".equals(liveDetails.room_info.status)) {
                    playSelectedClarity();
                    updateNotAnchorView(false);
                } else {
                    updateNotAnchorView(true);
                }

            }
        });

    }

    /**
     * Fetches one random room to suggest while this room is offline. Failures are ignored and
     * leave the placeholder in its error state.
     */
    public void loadRecommend(String roomId) {
        String url = UrlConfig.getBaseUrl() + "v1/rand_anchor/" + roomId;

        HttpManage.request(HttpManage.createApi().getLiveCloseReCommentData(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void error(int errorCode, String status) {

            }

            @Override
            public void success(Object data) {
                handleRecommend((LiveInfo) data);
            }

            // Re-renders the placeholder now that recommendInfo exists. Because it is no longer
            // null, no second request is started.
            public void handleRecommend(LiveInfo data) {
                recommendInfo = data;
                updateNotAnchorView(true);
            }
        });
    }

    /**
     * Sends the user's uuid when logged in, so the response can say whether this user follows the
     * room. Logged out, uuid is null.
     */
    public void loadFollowInfo() {
        String uuid = null;
        if (UserSession.UserManager.isLoggedIn()) uuid = UserSession.UserManager.getUserInfo().uuid;

        String url = UrlConfig.getBaseUrl() + "v1/room_info/" + roomNum;

        HttpManage.request(HttpManage.createApi().getFollowNum(url, uuid), this, false, new HttpManage.ResultListener() {
            @Override
            public void error(int errorCode, String status) {

            }

            @Override
            public void success(Object data) {
                handleFollowInfo((Map) data);
            }

            // The map carries follow, count and ticket totals plus fc. All four are unboxed to
            // int.
            public void handleFollowInfo(Map<String, Integer> data) {
                int fc = data.get("fc");

                followCount = data.get("follow");
                visitorCount = data.get("count");
                ticketCount = data.get("ticket");


                if (liveDetails != null && liveDetails.room_info != null) {
                    liveDetails.room_info.follow = followCount;
                    liveDetails.room_info.count = "" + visitorCount;
                    liveDetails.room_info.ticket = "" + ticketCount;
                }

                // A nonzero fc means the user follows this room. The anchor page, if already
                // created, gets the same flag.
                isFollowing = fc != 0;


                refreshRoomInfo();
                if (fragments != null && fragments.get(1) != null) {
                    ((LiveAnchorFragment) fragments.get(1)).setFollowing(isFollowing);
                }
            }
        });
    }


    /**
     * Sends one chat message two ways: an EventBus post asks ImService to deliver it over IM, and
     * an HTTP request sends it to the server. The server's answer is not used.
     */
    public void sendImMessage(String type, String content) {

        if (UserSession.UserManager.getUserInfo() == null) return;
        String uuid = UserSession.UserManager.getUserInfo().uuid;

        ImMessage message = new ImMessage();

        message.type = type;
        message.content = content;
        message.uuid = uuid;
        // IM times are in seconds, which is the unit handleGiftMessage compares when merging and
        // expiring gifts.
        message.time = System.currentTimeMillis() / 1000;
        message.head_pic = UserSession.UserManager.getUserInfo().head_pic;
        message.nickname = UserSession.UserManager.getUserInfo().nickname;

        if (UserSession.UserManager.getUserInfo().level_data != null)
            message.level_img = UserSession.UserManager.getUserInfo().level_data.img_2;

        EventBus.getDefault().post(new EvenbusMessage(ImService.sendChatMessageAction, message));

        String sendUrl = UrlConfig.getBaseUrl() + "v1/user/send/" + uuid;

        HttpManage.request(HttpManage.createApi().comment_im(sendUrl, roomNum, type, content, null, null),
                this, true, new HttpManage.ResultListener() {
            @Override
            public void error(int errorCode, String status) {

            }

            @Override
            public void success(Object data) {
                handleImResponse((HashMap) data);
            }

            public void handleImResponse(HashMap<String, Object> data) {

            }
        });
    }

    /**
     * Asks the server to follow the room when state is true, sent as "1", or to unfollow it, sent
     * as "2". The local state changes only when the success event comes back through onEvent.
     */
    public void setFollow(final boolean state) {
        if (!UserSession.UserManager.isLoggedIn()) return;
        String uuid = UserSession.UserManager.getUserInfo().uuid;
        String url = UrlConfig.getBaseUrl() + "v1/user/follow_room/" + uuid;

        HttpManage.request(HttpManage.createApi().follow(url, roomNum, state ? "1" : "2"), this, true, new HttpManage.ResultListener() {
            // A failed request only re-enables the two controls, so the follow state on screen is
            // unchanged.
            @Override
            public void error(int errorCode, String status) {
                btnFollow.setEnabled(true);
                followLayout.setEnabled(true);
            }

            @Override
            public void success(Object data) {
                handleFollowResult((String) data);
            }

            public void handleFollowResult(String data) {
                btnFollow.setEnabled(true);
                followLayout.setEnabled(true);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isFollow", state);
                bundle.putString("roomNum", roomNum);
                // This activity is registered too, so onEvent updates isFollowing and the count
                // here. Any other subscriber for the same room gets the same event.
                EventBus.getDefault().post(
                        new EvenbusMessage("EVENBUS_FOLLOW_ACTION", bundle));

            }

        });

    }

    /**
     * Reports five minutes of watching at most once per calendar day. It rechecks both login and
     * the day, because the timer calls it on every tick after five minutes.
     */
    public void reportWatchTime() {
        if (!UserSession.UserManager.isLoggedIn()) return;

        if (DateUtil.isSameDay("" + UserSession.PrefsHelper.getInstance().getLong("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", 0L), "" + System.currentTimeMillis())) {
            return;
        }

        String uuid = UserSession.UserManager.getUserInfo().uuid;
        String url = UrlConfig.getBaseUrl() + "look_time/" + uuid;

        HttpManage.request(HttpManage.createApi().lookVideoFiveMinutes(url), this, false, new HttpManage.ResultListener() {
            @Override
            public void error(int errorCode, String status) {

            }

            @Override
            public void success(Object data) {
                handleWatchTimeResponse((String) data);
            }

            // On success the timer is stopped and today's time stored, so neither this screen nor
            // a later one reports again today.
            public void handleWatchTimeResponse(String data) {
                Log.e("LOCOK_TIME", "TASK_LOCOK_TIME_FIVE_MINUTES");

                if (uploadTimer != null) uploadTimer.stopTimer();

                UserSession.PrefsHelper.getInstance().putLong("SP_VIDEO_UPLOAD_FIVE_MINUTES_TIME", System.currentTimeMillis()).apply();
            }
        });


    }

    /**
     * Runs on the main thread. It handles follow changes for this room, score refreshes, gift
     * messages sent by this user, and the gift-effects switch from the controller.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EvenbusMessage message) {
        if ("EVENBUS_FOLLOW_ACTION".equals(message.action)) {

            Bundle bundle = (Bundle) message.object;
            String roomNum = bundle.getString("roomNum");
            boolean isFollow = bundle.getBoolean("isFollow");

            // Follow events for other rooms are ignored, so other open room screens are not
            // changed.
            if (this.roomNum.equals(roomNum)) {
                this.isFollowing = isFollow;
                if (liveDetails != null && liveDetails.room_info != null) {
                    if (isFollow) {
                        liveDetails.room_info.follow = liveDetails.room_info.follow + 1;
                    } else {
                        // Unfollowing lowers the count by one without going below zero: a count of
                        // 0 would become -1 and is reset to 0.
                        liveDetails.room_info.follow = liveDetails.room_info.follow - 1;
                        liveDetails.room_info.follow = liveDetails.room_info.follow < 0 ? 0 : liveDetails.room_info.follow;
                    }
                }
                refreshRoomInfo();
            }
        } else if (MatchScoreManager.matchScoreAction.equals(message.action)) {
            refreshScore();
        } else if (ImService.sendChatGiftAction.equals(message.action)) {
            // The message is cloned because handleGiftMessage keeps and later changes the stored
            // entry's time and num. The posted object stays unchanged for other subscribers.
            try {
                ImMessage imMessage = (ImMessage) message.object;
                handleGiftMessage((ImMessage) imMessage.clone());
            } catch (CloneNotSupportedException err) {
                err.printStackTrace();
            }
        } else if (NEMediaController.giftEffectsAction.equals(message.action)) {
            // The controller reloads its settings so its gift-effects switch matches the new
            // value.
            giftChatEnabled = (Boolean) message.object;
            mediaController.refreshSettings();
        }
    }




    ImReceiver receiver;

    /**
     * Shows the WeChat code dialog for a type "4" message addressed to this room.
     */
    public void showWxCodeDialog(String title, String url, String text, String copyText) {
        WXCodeDialog dialog = new WXCodeDialog();
        dialog.setData(title, url, text, copyText);

        // After onSaveInstanceState, showing a DialogFragment throws IllegalStateException, so a
        // message arriving then is dropped.
        if (!getSupportFragmentManager().isStateSaved()) {
            dialog.show(getSupportFragmentManager(), null);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Recent gifts keyed by sender uuid followed by gift id. handleGiftMessage uses it to merge
     * quick repeats and clears out entries older than 20 seconds.
     */
    Map<String, ImMessage> giftMessages;


    /**
     * Either merges the gift into a recent entry from the same sender with the same gift, or
     * enqueues it as a new row. Every call then drops entries whose time is more than 20 seconds
     * old.
     */
    public void handleGiftMessage(final ImMessage message) {

        if (giftMessages == null) giftMessages = new HashMap<>();

        // The same gift from the same user within 5 seconds is merged into one entry
        if (this.giftMessages.get(message.uuid + message.gift_id) != null
                && message.time - this.giftMessages.get(message.uuid + message.gift_id).time < 5) {

            // The stored message gets the new time, so a steady stream of the same gift, each
            // under 5 seconds apart, keeps merging into one row.
            ImMessage msg = this.giftMessages.get(message.uuid + message.gift_id);
            msg.time = message.time;

            try {
                // Counts are strings. Receiving "3" and then "2" gives "5". A count that is not a
                // number skips the update and the redisplay, and the time change above still
                // applies.
                msg.num = "" + (Integer.parseInt(msg.num) + Integer.parseInt(message.num));
                giftLayout.show(msg);
            } catch (Exception e) {

            }

        } else {
            this.giftMessages.put(message.uuid + message.gift_id, message);
            giftLayout.enqueue(message);
        }

        // Expired keys are collected first and removed afterwards, because removing from keySet
        // while iterating over it would throw ConcurrentModificationException.
        List<String> keys = new ArrayList<>();

        for (String key : this.giftMessages.keySet()) {
            if (System.currentTimeMillis() / 1000 - this.giftMessages.get(key).time > 20) {
                keys.add(key);
            }
        }

        for (String key : keys) {
            this.giftMessages.remove(key);
        }
    }

    /**
     * Dispatches IM broadcasts by message type: "4" is a code dialog for this room, "3" updates
     * the counts, "2" is danmaku, and "5" is a gift from another user.
     */
    class ImReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ImMessage imMessage = (ImMessage) intent.getSerializableExtra("message");

            if (imMessage == null) return;

            // Code dialogs are shown only for this room. Count updates of type "3" are applied
            // without checking the room field.
            if ("4".equals(imMessage.type) && roomNum.equals(imMessage.room)) {

                showWxCodeDialog(imMessage.title, imMessage.img, imMessage.notice, imMessage.push_type);

            } else if ("3".equals(imMessage.type)) {

                // Count updates arriving before the room details have loaded are dropped, because
                // there is no room_info to write them into.
                if (liveDetails == null || liveDetails.room_info == null) return;

                liveDetails.room_info.follow = imMessage.fc;
                liveDetails.room_info.count = imMessage.Count;
                liveDetails.room_info.ticket = imMessage.ticket;

                if (fragments != null && fragments.get(1) != null && fragments.get(1) instanceof LiveAnchorFragment) {
                    ((LiveAnchorFragment) fragments.get(1)).setRoomInfo(roomNum, liveDetails.room_info, liveDetails.math_order);
                }

                visitorsText.setText(liveDetails.room_info.count + "人正在观看");
                String text = isFollowing ? "已关注" : "关注";
                btnFollow.setText(text + " | " + liveDetails.room_info.follow);

                String roomInfoText = "人气:" + liveDetails.room_info.count + " 关注:"
                        + liveDetails.room_info.follow + " 米粒:"
                        + NumberFormatUtil.formatCount(liveDetails.room_info.ticket);

                mediaController.setAnchorInfo(liveDetails.room_info.head_pic, liveDetails.room_info.nickname, roomInfoText);
                otherInfoText.setText(roomInfoText);

            } else if ("2".equals(imMessage.type)) {

                // Danmaku is added only when the controller's barrage status is 1. The user's own
                // messages are flagged so the danmaku manager can mark them.
                if (mediaController.getBarrageStatus() != 1) return;

                if (UserSession.UserManager.isLoggedIn()) {
                    danmakuManager.addDanmaku(imMessage.content,
                            imMessage.uuid != null && imMessage.uuid.equals(UserSession.UserManager.getUserInfo().uuid));
                } else {
                    danmakuManager.addDanmaku(imMessage.content, false);
                }

            } else if ("5".equals(imMessage.type)) {

                // The user's own gifts are skipped here, because they arrive through the EventBus
                // gift action in onEvent.
                if (UserSession.UserManager.isLoggedIn() && imMessage.uuid.equals(UserSession.UserManager.getUserInfo().uuid)) {
                    return;
                }

                // The gift setting is checked here, so gifts from other users are dropped at once
                // when the setting is off.
                if (!giftChatEnabled) return;

                handleGiftMessage(imMessage);

            }
        }
    }


    /**
     * Creates the tab fragments on demand and caches them in the activity's fragments map. It
     * never destroys a page, and it tells the pager to rebuild all pages whenever the cache is not
     * full.
     */
    class DetailsPagerAdapter extends FragmentPagerAdapter {

        public DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The map is created on first use. onNewIntent clears it so the next calls build new
            // fragments for the new room.
            if (fragments == null) fragments = new HashMap<>();
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                if (position == 0) {
                    fragment = new LiveChatFragment();
                    ((LiveChatFragment) fragment).setRoomId(roomNum);


                    if (liveDetails != null && liveDetails.room_info != null) {
                        ((LiveChatFragment) fragment).setAnchorUuid(liveDetails.room_info.uuid);
                    }
                    ((LiveChatFragment) fragment).setSendWelcome(true);

                    ((LiveChatFragment) fragment).setLiveDetails(liveDetails);

                } else if (position == 1) {
                    fragment = new LiveAnchorFragment();
                    if (liveDetails != null && liveDetails.room_info != null) {
                        ((LiveAnchorFragment) fragment).setRoomInfo(roomNum, liveDetails.room_info, liveDetails.math_order);
                        ((LiveAnchorFragment) fragment).setFollowing(isFollowing);
                    }
                } else if (position == 2) {
                    fragment = new WebDataFragment();
                    if (liveDetails != null && liveDetails.match_info != null) {
                        ((WebDataFragment) fragment).setUrl(liveDetails.match_info.data_page);
                    }
                } else if (position == 3) {
                    fragment = new LiveDetailsOtherLiveFragment();
                    if (liveDetails != null && liveDetails.match_info != null) {
                        ((LiveDetailsOtherLiveFragment) fragment).setAnchors(liveDetails.match_info.list);
                    }
                } else if (position == 4) {
                    fragment = new RankingListFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("roomId", roomNum);
                    fragment.setArguments(bundle);
                }
                // Cached before returning, so later network callbacks and setFullScreen reach this
                // exact instance by position.
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }


        /**
         * POSITION_UNCHANGED is returned only once all five pages are cached. After onNewIntent
         * clears the map, POSITION_NONE makes notifyDataSetChanged rebuild every page.
         */
        @Override
        public int getItemPosition( Object object ) {
            if(fragments != null && fragments.size() == getCount() ) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }

        /**
         * Left empty, so pages scrolled far away keep their fragments attached and cached instead
         * of being detached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
