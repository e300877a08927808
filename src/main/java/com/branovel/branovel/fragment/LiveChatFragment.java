/*
 * Shows a live room's chat as a scrolling list and connects that list to the chat service, the
 * event bus and the comment dialog. Broadcast receivers registered in onStart and removed in
 * onStop feed incoming messages and connection states into the messages list, which backs a
 * two-type adapter: gift rows and room rows. Chat the user sends goes out by HTTP and comes back
 * through an event-bus post, which appends it locally. Repeated gifts from one sender are merged
 * through giftMessageCache. Welcome and gift-effect switches are kept in preferences and kept in
 * step with other screens through the event bus.
 */
package com.branovel.branovel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.base.BaseListFragment2;
import com.branovel.branovel.dialog.InputCommentDialog;
import com.branovel.branovel.dialog.OpenEffectsDialog;
import com.branovel.branovel.dialog.TaskDialog;
import com.branovel.branovel.giftmatch.GiftManager;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.LiveDetailsData;
import com.branovel.branovel.model.TeamInfo;
import com.branovel.branovel.model.im.ImMessage;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.service.im.ImService;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.FrescoLoader;
import com.branovel.branovel.util.ImageSizeListener;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.util.UserSession.UserManager;
import com.branovel.branovel.view.Video.NEMediaController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveChatFragment extends BaseListFragment2 {
    String roomId;
    String noticeText;
    /**
     * Backs the adapter; getCount, getItemViewType and both bind methods index into it. The
     * receiver caps it at 1000 entries by dropping the oldest.
     */
    List<ImMessage> messages = new ArrayList<>();
    String anchorUuid;//当前主播的uuid
    /**
     * When true and a user is signed in, initListeners sends a type "1" comment on entry.
     */
    boolean sendWelcome = false;

    TextView noticeView;
    ImageView closeView;
    ImageView giftView;
    ImageView effectsView;
    ImageView taskView;
    RelativeLayout noticeLayout;
    View inputCommentView;
    CheckBox welcomeCheckBox;
    TextView newMessageView;

    TextView commentView, sendView;
    View teamView, fansView;
    ImageView notSelectTeamView;
    TeamInfo teamInfo;

    boolean chatVisible = true;

    GiftManager giftManager;

    LiveDetailsData liveDetails;

    ImMessageReceiver imMessageReceiver;
    ConnectionStatusReceiver connectionStatusReceiver;
    /**
     * Set to true after a status 2 broadcast and cleared on status 0, so the reconnect notice
     * appears only after a successful load.
     */
    boolean disconnected;

    /**
     * Event-bus action used to carry the welcome-message switch state, posted from the checkbox
     * and from the effects dialog.
     */
    public static String welcomeAction = LiveChatFragment.class.getName() + "CHAT_WELCOME_ACTION";

    /**
     * Persists the switch and broadcasts it. The event handler detaches this listener before
     * calling setChecked, so the echo of this post does not toast, write the preference or post
     * again in a loop.
     */
    CompoundButton.OnCheckedChangeListener welcomeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showToast(isChecked ? "已开启接收欢迎消息" : "已关闭接收欢迎消息");
            PrefsHelper
                    .getInstance()
                    .putBoolean("SP_OPEN_WELCOME_CHAT", isChecked)
                    .commit();
            EventBus.getDefault().post(new EvenbusMessage(welcomeAction, isChecked));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the whole
        // fragment lifetime, not only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void refreshData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_chat;
    }

    @Override
    public void initViews(View parent) {
        super.initViews(parent);
        noticeView = parent.findViewById(R.id.tvNotice);
        closeView = parent.findViewById(R.id.ivClose);
        giftView = parent.findViewById(R.id.ivGift);
        effectsView = parent.findViewById(R.id.ivSpecialEffects);
        taskView = parent.findViewById(R.id.ivTask);
        noticeLayout = parent.findViewById(R.id.rlNotice);
        inputCommentView = parent.findViewById(R.id.inputComment);//聊天输入栏
        welcomeCheckBox = parent.findViewById(R.id.cbWelcome);
        newMessageView = parent.findViewById(R.id.tvBottomNewMessage);

        commentView = inputCommentView.findViewById(R.id.tvComment);
        sendView = inputCommentView.findViewById(R.id.tvSend);
        teamView = inputCommentView.findViewById(R.id.rlTeam);
        fansView = inputCommentView.findViewById(R.id.viewFans);
        notSelectTeamView = inputCommentView.findViewById(R.id.ivNotSelectTeam);

        giftView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        super.initData();
        connectionStatusReceiver = new ConnectionStatusReceiver();
        imMessageReceiver = new ImMessageReceiver();

        // 获取欢迎消息和礼物消息设置
        welcomeCheckBox.setChecked(PrefsHelper.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true));
        giftChatEnabled = PrefsHelper.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true);
        stringList = new ArrayList<>();
        giftManager = new GiftManager(this);

        Gson gson = new Gson();
        // The chosen team is stored as JSON; an absent or empty value leaves teamInfo null, and
        // updateTeamView then shows the not-selected icon.
        String teamJson = PrefsHelper.getInstance().getString("SP_TEAM_FANS_NOW", null);
        if (teamJson != null && !"".equals(teamJson)) {
            teamInfo = gson.fromJson(teamJson, TeamInfo.class);
        }
    }

    @Override
    public void initExtras() {
        super.initExtras();

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeLayout.setVisibility(View.GONE);
            }
        });

        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftManager.showGiftDialog((BaseActivity) getActivity(), roomId, false, null);
            }
        });

        // 发有趣言论
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag matches the one passed to show in showCommentDialog, so a quick double
                // tap cannot stack two input dialogs.
                if (getFragmentManager().findFragmentByTag("inputCommentDialog") == null) {
                    showCommentDialog("发表有趣言论", false);
                }
            }
        });

        // 选择队粉
        teamView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager().findFragmentByTag("inputCommentDialog") == null) {
                    // Same dialog as the comment bar, but with the team selection panel opened.
                    showCommentDialog("发表有趣言论", true);
                }
            }
        });

        taskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.needLogin(getActivity())) {
                    TaskDialog dialog = new TaskDialog();
                    dialog.show(getFragmentManager(), null);
                }
            }
        });

        effectsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                OpenEffectsDialog dialog = new OpenEffectsDialog();
                // The dialog is told the icon's on-screen Y position so it can place itself
                // relative to the tapped icon.
                dialog.setInitialY(DisplayUtil.getLocationY(v));
                dialog.setOnChangeEffectsListener(new OpenEffectsDialog.EffectsChangeListener() {
                    @Override
                    public void onWelcomeChatToggled(boolean open) {
                        // Only posts the event; eventBusMessage then updates the checkbox with its
                        // listener detached and refreshes the icon.
                        EventBus.getDefault().post(new EvenbusMessage(welcomeAction, open));
                    }

                    @Override
                    public void onGiftChatToggled(boolean open) {
                        // Persisted here, then giftEffectsAction updates giftChatEnabled through
                        // eventBusMessage, which also reaches other subscribers such as the media
                        // controller.
                        PrefsHelper.getInstance()
                                .putBoolean("SP_OPEN_GIFT_CHAT", open)
                                .commit();
                        EventBus.getDefault().post(new EvenbusMessage(NEMediaController.giftEffectsAction, open));
                    }
                });
                dialog.show(getFragmentManager(), null);
            }
        });

        newMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the size - 1 index below; with an empty list there is nothing to scroll
                // to.
                if (messages == null || messages.size() < 1) return;
                // Turning autoScroll on lets later incoming messages keep the list pinned to the
                // bottom.
                autoScroll = true;
                listView.smoothScrollToPosition(messages.size() - 1);
                v.setVisibility(View.GONE);
                // Cancels the pending auto-hide, since the hint is already hidden here.
                if (hideHintRunnable != null) {
                    v.removeCallbacks(hideHintRunnable);
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // Decides auto-follow when the finger lifts. For example, with 50 messages, a
                    // last visible position of 47 or more keeps following; 46 or less stops it,
                    // and new messages then raise the hint instead.
                    autoScroll = listView.getLastVisiblePosition() >= messages.size() - 3;
                }
                // Returning false leaves the touch to the list, so normal scrolling still works.
                return false;
            }
        });

        welcomeCheckBox.setOnCheckedChangeListener(welcomeCheckListener);
    }

    @Override
    public void initListeners(View parent) {
        super.initListeners(parent);

        // Reads giftChatEnabled and the welcome checkbox, which initData sets up.
        updateGiftIcon();

        int padding = DisplayUtil.dp2px(getActivity(), 3.0F);
        setListPadding(padding, padding);
        setDividerStyle(padding, getResources().getColor(R.color.white));
        commentView.setText("吐个槽呗~~~");
        // Applies any notice text that setNotice stored before the views existed.
        updateNotice();
        updateTeamView();

        // 进入页面发送欢迎消息
        if (UserManager.getUserInfo() != null && sendWelcome) {
            sendComment("1", "");//欢迎
        }
        // Posted, so it runs after the system message below has been added, which makes the list
        // non-empty. The click then scrolls to the end and hides the hint.
        newMessageView.post(new Runnable() {
            @Override
            public void run() {
                newMessageView.performClick();
            }
        });
        //读取弹幕服务器
        addSystemMessage("系统提示", "正在连接弹幕服务器...");
        notifyDataChanged();
    }

    public void updateGiftIcon() {
        // The effects icon looks enabled only when both gift chat and welcome messages are on;
        // either switch off shows the off icon.
        boolean state = giftChatEnabled && welcomeCheckBox.isChecked();
        effectsView.setImageResource(state ? R.mipmap.icon_special_effects : R.mipmap.icon_special_effects_false);
    }

    public void updateNotice() {// 通知
        // Before initViews has run, setNotice only stores the text, and this early return skips
        // the display.
        if (noticeLayout == null) return;
        // The notice bar is shown only when there is text and the text view is visible; a null
        // notice hides the whole bar.
        if (noticeText != null && noticeView.getVisibility() == View.VISIBLE) {
            noticeView.setText(noticeText);
            noticeView.setSelected(true);//设置跑马灯起作用
            noticeLayout.setVisibility(View.VISIBLE);
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
    }

    public void setLiveDetails(LiveDetailsData liveDetails) {
        this.liveDetails = liveDetails;
        if (liveDetails != null) {
            if (liveDetails.room_info != null) {
                setNotice(liveDetails.room_info.notice);
            }

        }
    }

    public void setNotice(String noticeText) {
        this.noticeText = noticeText;
        updateNotice();
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }


    public void setAnchorUuid(String uuid) {
        this.anchorUuid = uuid;
    }

    public void setSendWelcome(boolean sendWelcome) {
        this.sendWelcome = sendWelcome;
    }

    public void addSystemMessage(String nickname, String contnet) {
        ImMessage message = new ImMessage();
        message.nickname = nickname;
        // Type "-2" marks local system lines. It is not "5", so these always use the room layout.
        message.type = "-2";
        message.content = contnet;
        messages.add(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister calls in onStop, so each receiver is registered once per
        // start/stop cycle.
        IntentFilter intentFilter = new IntentFilter(ImService.imStatusAction);//监听弹幕服务器连接状态
        getActivity().registerReceiver(connectionStatusReceiver, intentFilter);
        intentFilter = new IntentFilter(ImService.imMessageAction);//监听收到的消息
        getActivity().registerReceiver(imMessageReceiver, intentFilter);
        // A user counts as signed in for the chat service only if a uuid is present. In that case
        // the service gets their im_id; otherwise it gets "0".
        if (UserManager.getUserInfo() != null && UserManager.getUserInfo().uuid != null) {
            ImService.startIm(getActivity(), UserManager.getUserInfo().im_id, roomId);//启动弹幕服务(需要用户信息)
        } else {
            ImService.startIm(getActivity(), "0", roomId);//启动弹幕服务（不需要用户信息）
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both receivers must still be registered from onStart; unregistering a receiver that is
        // not registered throws.
        getActivity().unregisterReceiver(imMessageReceiver);
        getActivity().unregisterReceiver(connectionStatusReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending hide from touching the hint view after the fragment is gone.
        if (hideHintRunnable != null) {
            newMessageView.removeCallbacks(hideHintRunnable);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Gift messages ("5") use the gift layout. Every other type uses the room layout. This must
     * match getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        if ("5".equals(messages.get(position).type))
            return 1;
        else return 0;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because getItemViewType splits rows by layout, the recycled convertView passed to each
        // bind method always came from that same layout.
        View view = convertView;
        if (getItemViewType(position) == 0) {
            view = bindRoomView(position, convertView);
        } else if (getItemViewType(position) == 1) {
            view = bindGiftView(position, convertView);
        }
        return view;
    }

    public View bindGiftView(int position, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_chat_gift1, null);
        }
        TextView mNum = convertView.findViewById(R.id.tvNum);
        TextView mGiftName = convertView.findViewById(R.id.tvGiftName);
        TextView mName = convertView.findViewById(R.id.tvName);
        SimpleDraweeView mGift = convertView.findViewById(R.id.ivGift);
        TextView mAnchor = convertView.findViewById(R.id.tvAnchor);

        View mTeamLayout = convertView.findViewById(R.id.viewTeam);
        TextView mTeamName = mTeamLayout.findViewById(R.id.tvTeamName);
        SimpleDraweeView mTeamIcon = mTeamLayout.findViewById(R.id.ivTeam);
        SimpleDraweeView mLevel = convertView.findViewById(R.id.ivLevel);

        ImMessage imMessage = messages.get(position);

        // num is a string, so a merged count from addGiftMessage shows up here as, for example,
        // "x5".
        mNum.setText("x" + imMessage.num);
        String text = "送出 " + imMessage.title;
        SpannableString spannableString = new SpannableString(text);
        // Colours only the gift title: the span starts at index 3, just after the three-character
        // prefix and its space.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                3, text.length(), 0);
        mGiftName.setText(spannableString);
        mName.setText(imMessage.nickname == null ? "" : (imMessage.nickname + " "));
        FrescoLoader.loadImage(mGift, imMessage.gift_url, true);

        mAnchor.setVisibility(View.GONE);

        //队粉信息
        if (imMessage.team_name == null || "".equals(imMessage.team_name)) {
            mTeamLayout.setVisibility(View.GONE);
        } else {
            mTeamLayout.setVisibility(View.VISIBLE);
            // The text is only rewritten when it differs from what the recycled row already shows.
            if (!imMessage.team_name.equals(mTeamName.getText().toString())) {
                mTeamName.setText(imMessage.team_name);
            }
            mTeamIcon.setImageURI(imMessage.team_logo);
        }

        // 等级
        if (imMessage.level_img != null) {
            // When the loader reports a size change, the whole adapter is refreshed, so this row
            // is rebound and its width is recomputed from getSize.
            FrescoLoader.loadImageWithSizeCallback(mLevel, imMessage.level_img, new ImageSizeListener.ImageSizeCallback() {
                @Override
                public void onSizeChanged() {
                    notifyDataChanged();
                }
            });
            mLevel.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = mLevel.getLayoutParams();
            int[] size = ImageSizeListener.getSize(imMessage.level_img);

            lp.height = DisplayUtil.dp2px(getActivity(), 18.0F);
            if (size != null) {
                // Width keeps the image's aspect ratio at a fixed 18dp height. For example, a
                // 60x20 image at 54px height gives 54 / 20 * 60 = 162px. Until a size is known,
                // the width is 0.
                lp.width = (int) ((float) lp.height / size[1] * size[0]);
            } else {
                lp.width = 0;
            }
            mLevel.setLayoutParams(lp);
        } else {
            mLevel.setVisibility(View.GONE);
        }
        return convertView;
    }

    public View bindRoomView(int position, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_chat_rom, null);
        }

        TextView mMessage = convertView.findViewById(R.id.tvMessage);
        TextView mAnchor = convertView.findViewById(R.id.tvAnchor);

        View mTeamLayout = convertView.findViewById(R.id.viewTeam);
        TextView mTeamName = mTeamLayout.findViewById(R.id.tvTeamName);
        SimpleDraweeView mTeamIcon = mTeamLayout.findViewById(R.id.ivTeam);
        SimpleDraweeView mLevel = convertView.findViewById(R.id.ivLevel);

        // leadingMargin is the indent of the first line of text, so it starts after the anchor tag
        // (45dp), team badge (80dp) and level image (width + 5dp) laid over the message.
        int leadingMargin = 0;

        ImMessage imMessage = messages.get(position);

        // 主播标签
        if (imMessage.anchor && "2".equals(imMessage.type)) {
            mAnchor.setVisibility(View.VISIBLE);
            leadingMargin += DisplayUtil.dp2px(getActivity(), 45.0F);
            if (anchorUuid != null && anchorUuid.equals(imMessage.uuid)) {
                mAnchor.setBackgroundResource(R.drawable.shape_btn_bg_r50);
            } else {
                mAnchor.setBackgroundResource(R.drawable.shape_anchor_status_false);
            }
        } else {
            mAnchor.setVisibility(View.GONE);
        }

        //队粉信息
        if (imMessage.team_name == null || "".equals(imMessage.team_name) || !"2".equals(imMessage.type)) {
            mTeamLayout.setVisibility(View.GONE);
        } else {
            mTeamLayout.setVisibility(View.VISIBLE);
            leadingMargin += DisplayUtil.dp2px(getActivity(), 80.0F);
            if (!imMessage.team_name.equals(mTeamName.getText().toString())) {
                mTeamName.setText(imMessage.team_name);
            }
            mTeamIcon.setImageURI(imMessage.team_logo);
        }

        // 等级
        if ("2".equals(imMessage.type) && imMessage.level_img != null) {
            FrescoLoader.loadImageWithSizeCallback(mLevel, imMessage.level_img, new ImageSizeListener.ImageSizeCallback() {
                @Override
                public void onSizeChanged() {
                    notifyDataChanged();
                }
            });
            mLevel.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = mLevel.getLayoutParams();
            int[] size = ImageSizeListener.getSize(imMessage.level_img);

            lp.height = DisplayUtil.dp2px(getActivity(), 18.0F);
            if (size != null) {
                lp.width = (int) ((float) lp.height / size[1] * size[0]);
                // Only a known image size widens the indent, adding the image width plus a 5dp
                // gap. With the 162px example at a density of 3, that is 162 + 15 = 177px.
                leadingMargin += lp.width + DisplayUtil.dp2px(getActivity(), 5.0F);
            } else {
                lp.width = 0;
            }
            mLevel.setLayoutParams(lp);
        } else {
            mLevel.setVisibility(View.GONE);
        }

        LeadingMarginSpan.Standard marginSpan = new LeadingMarginSpan.Standard(leadingMargin, 0);
        // The span is set on the SpannableString that getRoomText returns, and the indent covers
        // the whole text. Messages with no room text show an empty row.
        SpannableString spannableString = imMessage.getRoomText();

        if (spannableString != null) {
            // Inclusive on both ends, so the indent applies from the first character to the last.
            spannableString.setSpan(marginSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        mMessage.setText(spannableString == null ? "" : spannableString);
        return convertView;
    }

    public void scrollToLatest() {
        if (listView == null || messages == null) return;
        // Re-enables auto-follow, then jumps without animation to the last row.
        autoScroll = true;
        listView.setSelection(messages.size() - 1);
    }

    Runnable hideHintRunnable;

    public void showNewMessageHint() {
        // Cancels the previous countdown so the hint stays for a full 3 seconds after the latest
        // new message.
        if (hideHintRunnable != null) {
            newMessageView.removeCallbacks(hideHintRunnable);
        }

        newMessageView.setVisibility(View.VISIBLE);
        hideHintRunnable = new Runnable() {
            @Override
            public void run() {
                newMessageView.setVisibility(View.GONE);
                // The runnable clears the field itself, so a non-null hideHintRunnable means a
                // hide is still pending.
                newMessageView.removeCallbacks(this);
                hideHintRunnable = null;
            }
        };

        newMessageView.postDelayed(hideHintRunnable, 3000L);
    }

    public void updateTeamView() {
        // A team counts as selected only when it has a name. It is then shown in the input bar in
        // place of the not-selected icon.
        if (teamInfo != null && teamInfo.name != null) {
            notSelectTeamView.setVisibility(View.GONE);
            fansView.setVisibility(View.VISIBLE);
            // 队粉信息
            TextView mTeamName = fansView.findViewById(R.id.tvTeamName);
            SimpleDraweeView mTeamIcon = fansView.findViewById(R.id.ivTeam);
            if (!teamInfo.name.equals(mTeamName.getText().toString())) {
                mTeamName.setText(teamInfo.name);
            }
            mTeamIcon.setImageURI(teamInfo.logo_url);
        } else {
            notSelectTeamView.setVisibility(View.VISIBLE);
            fansView.setVisibility(View.GONE);
        }
    }

    public void showCommentDialog(String hint, boolean showSelectPanel) {
        if (!UserManager.isLoggedIn()) {
            // Users who are not signed in get the login flow instead of the dialog.
            needLogin();//弹出登录界面
        } else {
            final InputCommentDialog inputCommentDialog = new InputCommentDialog();
            inputCommentDialog.setHint(hint);
            inputCommentDialog.setTeamLayoutVisible(true);
            inputCommentDialog.setSelectPanelShown(showSelectPanel);
            // The match's home and visiting teams are offered first only when both names are
            // known; otherwise the dialog keeps its own list.
            if (liveDetails != null && liveDetails.match_info != null
                    && liveDetails.match_info.home_name != null && liveDetails.match_info.visiting_name != null) {
                TeamInfo home = new TeamInfo();//新建home队伍信息
                home.name = liveDetails.match_info.home_name;
                home.logo_url = liveDetails.match_info.home_logo;
                TeamInfo visiting = new TeamInfo();//新建visiting队伍信息
                visiting.name = liveDetails.match_info.visiting_name;
                visiting.logo_url = liveDetails.match_info.visiting_logo;
                inputCommentDialog.pushTeamsToFront(home, visiting);
            }

            //添加选择队粉
            inputCommentDialog.setTeamListener(new InputCommentDialog.OnTeamSelectedListener() {
                @Override
                public void onTeamSelected(TeamInfo teamInfo) {
                    // Changes the in-memory team that sendComment attaches to later messages and
                    // refreshes the input bar; it does not write SP_TEAM_FANS_NOW.
                    LiveChatFragment.this.teamInfo = teamInfo;
                    updateTeamView();
                }
            });
            //发表有趣言论
            inputCommentDialog.setCommentListener(new InputCommentDialog.OnCommentSendListener() {
                @Override
                public void onCommentSend(String text) {
                    if (UserManager.getUserInfo() != null) {
                        // The last send time is kept in preferences, so the 10 second gap holds
                        // across fragment instances. For example, a last send at 12000 ms and now
                        // at 19000 gives 7000 < 10000, which is refused.
                        long sendTime = PrefsHelper.getInstance().getLong("SP_SEND_CHAT_ROOM_TIME", 0L);
                        if (System.currentTimeMillis() - sendTime < 10 * 1000) {
                            showToast("发言频率过快,两次发言时间间隔不少于10秒");
                            return;
                        }
                        // The timestamp is saved before the request, so a send that later fails
                        // still starts the 10 second wait.
                        PrefsHelper.getInstance()
                                .putLong("SP_SEND_CHAT_ROOM_TIME", System.currentTimeMillis())
                                .commit();
                        String content;
                        try {
                            // Trims the text and collapses runs of line breaks. For example,
                            // "hi\n\n\nthere " becomes "hi\nthere".
                            content = text.trim().replaceAll("\r+", "\r").replaceAll("\n+", "\n");
                        } catch (Exception e) {
                            content = text;
                        }

                        sendComment("2", content);//聊天
                        inputCommentDialog.dismissWithAnimation();
                    }
                }
            });
            inputCommentDialog.show(getFragmentManager(), "inputCommentDialog");//弹出界面
        }
    }

    //发送信息（欢迎或聊天）
    public void sendComment(final String type, final String content) {
        // Returns silently when nobody is signed in, which covers both the welcome send and chat
        // sends.
        if (UserManager.getUserInfo() == null) return;
        final String uuid = UserManager.getUserInfo().uuid;
        String url = UrlConfig.getBaseUrl() + "v1/user/send/" + uuid;

        // The team is captured at send time, so changing team while a request is in flight does
        // not alter this message.
        final String teamName = teamInfo != null ? teamInfo.name : null;
        final String teamLogo = teamInfo != null ? teamInfo.logo_url : null;

        HttpManage.request(HttpManage.createApi().comment_im(url, roomId, type, content, teamLogo, teamName), this, true,
                new HttpManage.ResultListener() {
                    @Override
                    public void success(Object result) {
                        HashMap data = (HashMap) result;
                        // Builds the local copy from the values sent, not from the response.
                        ImMessage imMessage = new ImMessage();//创建消息实体，用于显示
                        imMessage.type = type;
                        imMessage.content = content;
                        imMessage.uuid = uuid;
                        imMessage.team_name = teamName;
                        imMessage.team_logo = teamLogo;

                        if (UserManager.getUserInfo().level_data != null) {//设置用户等级图片
                            imMessage.level_img = UserManager.getUserInfo().level_data.img_2;
                        }
                        imMessage.nickname = UserManager.getUserInfo().nickname;//设置用户昵称
                        // Only chat is echoed locally, through eventBusMessage, because
                        // ImMessageReceiver skips messages whose uuid is the signed-in user's.
                        // Welcome sends are not shown to the sender.
                        if ("2".equals(type)) {//消息类型为聊天信息
                            EventBus.getDefault().post(new EvenbusMessage(ImService.sendChatMessageAction, imMessage));
                        }
                    }

                    @Override
                    public void error(int errorCode, String message) {
                    }
                });
    }

    //连接状态通知，判断是否连接服务器(disconnected)，通知用户
    class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing status reads as 0.
                int status = intent.getIntExtra("status", 0);
                // Status 0 restarts the chat service with the same identity rule as onStart. It
                // adds the reconnect notice only if a status 2 was seen since the last status 0.
                if (status == 0) {
                    if (UserManager.getUserInfo() != null && UserManager.getUserInfo().uuid != null) {
                        ImService.startIm(getActivity(), UserManager.getUserInfo().im_id, roomId);//启动弹幕服务
                    } else {
                        ImService.startIm(getActivity(), "0", roomId);//启动弹幕服务
                    }
                    if (disconnected) {
                        disconnected = false;
                        addSystemMessage("系统提示", "弹幕服务器已断开,正在请求重连...");
                        notifyDataChanged();
                        scrollToLatest();
                    }
                } else if (status == 2) {
                    // The load notices appear on the first status 2 after start or after a status
                    // 0; repeated status 2 broadcasts add nothing.
                    if (!disconnected) {
                        addSystemMessage("系统提示", "弹幕加载成功");
                        addSystemMessage(null, "星河TV倡导绿色直播，对直播内容和发言内容进行24小时在线巡查，请文明发言，谢谢！");
                        notifyDataChanged();
                        scrollToLatest();
                    }
                    disconnected = true;
                }
            }
        }
    }

    //消息接收，如果不是自己发送的消息，则添加到消息列表当中
    class ImMessageReceiver extends BroadcastReceiver {//弹幕接收广播
        @Override
        public void onReceive(Context context, Intent intent) {
            ImMessage imMessage = (ImMessage) intent.getSerializableExtra("message");
            if (imMessage != null) {
                // Type "3" messages are only logged and never shown.
                if (imMessage.type.equals("3")) {
                    Log.e("ImMessageReceiver", "3");
                    return;
                }
                if (imMessage.type.equals("1") && !welcomeCheckBox.isChecked()) {//欢迎消息且未开启接收
                    return;
                }
                if (messages == null) {
                    messages = new ArrayList<>();
                }

                // Gifts from other users, or any gift when signed out, go through the merging
                // path. The user's own gifts arrive through sendChatGiftAction instead.
                if ("5".equals(imMessage.type)) {
                    if (!UserManager.isLoggedIn() || !imMessage.uuid.equals(UserManager.getUserInfo().uuid)) {
                        if (giftChatEnabled) {
                            addGiftMessage(imMessage);
                        }
                    }
                }

                // Signed-out viewers see only chat and welcome messages. Signed-in viewers see any
                // message from other users that has room text, and their own messages come only
                // through the event bus.
                if (UserManager.getUserInfo() == null || UserManager.getUserInfo().uuid == null) {
                    if ("2".equals(imMessage.type) || "1".equals(imMessage.type)) {
                        messages.add(imMessage);
                    }
                } else if (!UserManager.getUserInfo().uuid.equals(imMessage.uuid)) {
                    if (imMessage.getRoomText() != null) {
                        messages.add(imMessage);
                    }
                }

                // The hint is shown only when more than three messages sit below the last visible
                // row and auto-follow is off.
                if (listView.getLastVisiblePosition() + 3 < messages.size() && !autoScroll) {//如果没有自动滚动
                    showNewMessageHint();//显示新消息提示信息
                }
                while (messages.size() > 1000) {
                    ImMessage oldest = messages.get(0);
                    // A gift cache entry is dropped only if it points to this same object, so a
                    // newer gift stored under the same key stays cached.
                    if ("5".equals(oldest.type) && giftMessageCache != null &&
                            giftMessageCache.get(oldest.uuid + oldest.gift_id) != null &&
                            giftMessageCache.get(oldest.uuid + oldest.gift_id) == oldest) {
                        giftMessageCache.remove(oldest.uuid + oldest.gift_id);
                    }
                    messages.remove(0);
                }
                notifyDataChanged();//通知数据改变
                if (autoScroll) {
                    scrollToLatest();//滚到到最新消息
                }
            }
        }
    }

    /**
     * Gift messages are merged and shown only while this is true. It is loaded from
     * SP_OPEN_GIFT_CHAT and updated by giftEffectsAction.
     */
    boolean giftChatEnabled;
    /**
     * Maps sender uuid plus gift id to the list entry that repeated gifts are merged into. It is
     * created lazily and trimmed alongside messages.
     */
    Map<String, ImMessage> giftMessageCache;

    public void addGiftMessage(ImMessage message) {
        if (giftMessageCache == null) {
            giftMessageCache = new HashMap<>();
        }
        if (messages == null) {
            messages = new ArrayList<>();
        }

        // A gift with the same key arriving less than 5 after the cached one, by the time field,
        // is merged into the existing row. For example, cached time 100 with num "2", then time
        // 103 with num "3", gives one row with "5" and time 103; each merge moves the window
        // forward.
        if (giftMessageCache.get(message.uuid + message.gift_id) != null && message.time - giftMessageCache.get(message.uuid + message.gift_id).time < 5) {
            ImMessage cachedMessage = giftMessageCache.get(message.uuid + message.gift_id);
            cachedMessage.time = message.time;
            try {
                // If either count is not a number, the count is left unchanged, but the time has
                // already moved forward.
                cachedMessage.num = (Integer.parseInt(cachedMessage.num) + Integer.parseInt(message.num)) + "";
            } catch (Exception e) {

            }
        } else {
            // A new or expired key starts a fresh row and replaces the cached entry, so older rows
            // stop collecting merges.
            giftMessageCache.put(message.uuid + message.gift_id, message);
            messages.add(message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusMessage(EvenbusMessage message) {
        if (ImService.sendChatMessageAction.equals(message.action) && message.object != null) {//用于聊天更新
            // This is the locally built copy from sendComment's success callback, so the sender
            // sees their own chat right away.
            ImMessage imMessage = (ImMessage) message.object;
            messages.add(imMessage);
            notifyDataChanged();
            scrollToLatest();
        } else if (welcomeAction.equals(message.action)) {
            // Detaching the listener around setChecked stops this sync from toasting, writing the
            // preference or posting welcomeAction again.
            welcomeCheckBox.setOnCheckedChangeListener(null);
            boolean enabled = (Boolean) message.object;

            if (welcomeCheckBox.isChecked() != enabled) {
                welcomeCheckBox.setChecked(enabled);
            }
            welcomeCheckBox.setOnCheckedChangeListener(welcomeCheckListener);

            updateGiftIcon();
        } else if (NEMediaController.giftEffectsAction.equals(message.action)) {
            giftChatEnabled = (Boolean) message.object;
            updateGiftIcon();
        } else if (ImService.sendChatGiftAction.equals(message.action)) {
            ImMessage imMessage;
            try {
                // Cloned because addGiftMessage keeps the object and later changes its num and
                // time on merges, which would otherwise change the poster's object.
                imMessage = (ImMessage) ((ImMessage) message.object).clone();
                addGiftMessage(imMessage);
                notifyDataChanged();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    List<String> stringList;

    /**
     * True while the list follows new messages. It is set on release near the bottom, by the
     * new-message hint and by scrollToLatest.
     */
    boolean autoScroll = true;
}
