/*
 * Shows a live chat room as a scrolling list. Past messages come from an HTTP history request,
 * live ones arrive as ImService broadcasts, and the user's own messages are added to the list
 * before being posted. The messages list is the one shared state: getCount and getView read it,
 * and both receivers and the history callback change it and then call notifyDataChanged. The
 * message receiver stays registered from onCreate to onDestroy, the status receiver only from
 * onStart to onStop, and onStart starts the IM connection for roomNum. initListeners reads the
 * title and notice, so handleIntent must fill them first.
 */
package com.branovel.branovel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleListActivity2;
import com.branovel.branovel.model.ImConfig;
import com.branovel.branovel.model.im.ImMessage;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.service.im.ImService;
import com.branovel.branovel.util.DateUtil;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession;
import com.branovel.branovel.view.KeyboardHeightAdjuster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseTitleListActivity2 {

    /**
     * Replaced in handleIntent by the "roomnum" extra, and set to null if that extra is absent.
     */
    String roomNum = "1000";
    String defaultTitle = "一起聊球一起收米";
    /**
     * Capped at 1000 entries by MessageReceiver. The sender's own messages are added by
     * sendMessage, not by the receiver.
     */
    List<ImMessage> messages = new ArrayList<ImMessage>();
    EditText etInput;
    RelativeLayout noticeLayout;
    TextView noticeText;
    String notice;
    CheckBox anchorOnlyCheckBox;

    StatusReceiver statusReceiver = null;
    MessageReceiver messageReceiver = null;
    /**
     * Set when status 2 arrives and cleared on status 0, so the list redraws once per change
     * rather than on every repeated status.
     */
    boolean reconnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyboardHeightAdjuster.attach(this);
        }
        statusReceiver = new StatusReceiver();
        messageReceiver = new MessageReceiver();

        IntentFilter intentFilter = new IntentFilter(ImService.imMessageAction);
        // Registered for the whole activity lifetime, so messages still reach the list while the
        // activity is stopped.
        registerAppReceiver(messageReceiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so status updates are handled only while the
        // activity is visible.
        IntentFilter intentFilter = new IntentFilter(ImService.imStatusAction);
        registerAppReceiver(statusReceiver, intentFilter);
        // A user with no info or no uuid joins under IM id "0".
        if (UserSession.UserManager.getUserInfo() != null && UserSession.UserManager.getUserInfo().uuid != null){
            ImService.startIm(ChatActivity.this, UserSession.UserManager.getUserInfo().im_id, roomNum);
        }else {
            ImService.startIm(ChatActivity.this, "0", roomNum);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(statusReceiver);
    }

    class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                // A missing "status" extra reads as 0, which restarts the IM connection the same
                // way a real status 0 does.
                int status = intent.getIntExtra("status", 0);
                if (status == 0) {
                    if (UserSession.UserManager.getUserInfo() != null && UserSession.UserManager.getUserInfo().uuid != null){
                        ImService.startIm(ChatActivity.this, UserSession.UserManager.getUserInfo().im_id, roomNum);
                    }else {
                        ImService.startIm(ChatActivity.this, "0", roomNum);
                    }
                    // Trace: a 2 redraws and sets the flag, further 2s do nothing, and the next 0
                    // clears the flag and redraws once.
                    if (reconnecting) {
                        reconnecting = false;
                        notifyDataChanged();
                        scrollToBottom();
                    }
                } else if (status == 2) {
                    if (!reconnecting) {
                        notifyDataChanged();
                        scrollToBottom();
                    }
                    reconnecting = true;
                }
            }
        }
    }

    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasAtLastItem = false;
            // Counts as at the bottom when the last visible row is within three of the end. For
            // example, with 50 messages and the last visible position 47, 47 >= 47 holds. This is
            // computed before the message is added.
            if (listView.getLastVisiblePosition() >= messages.size() -3) {
                wasAtLastItem = true;
            }
            ImMessage imMessage = (ImMessage) intent.getSerializableExtra("message");
            if (imMessage != null) {
                if (messages == null) {
                    messages = new ArrayList<ImMessage>();
                }
                // Non-anchor chat messages are dropped entirely while the checkbox is on, not just
                // hidden, so unchecking does not bring them back.
                if(!imMessage.anchor && anchorOnlyCheckBox.isChecked() && "2".equals(imMessage.type)){
                    return;
                }
                // Type "2" is a chat line. A logged-in user's own messages are skipped, since
                // sendMessage already added them locally. Type "3" carries only a head count,
                // which goes to the title bar's right text.
                if("2".equals(imMessage.type)) {
                    if (UserSession.UserManager.getUserInfo() != null && UserSession.UserManager.getUserInfo().uuid != null) {
                        if (!UserSession.UserManager.getUserInfo().uuid.equals(imMessage.uuid)) {
                            messages.add(imMessage);
                        }
                    }else {
                        messages.add(imMessage);
                    }
                }else if("3".equals(imMessage.type)){
                    rightText.setText(imMessage.Count);
                }

                // Drops the oldest messages from the front. For example, at 1001 entries, index 0
                // is removed, leaving 1000.
                while (messages.size() > 1000){
                    messages.remove(0);
                }

                // Runs for every non-null message, including count updates that do not change the
                // list.
                notifyDataChanged();
                if (wasAtLastItem)
                    scrollToBottom();
            }
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        etInput = findViewById(R.id.etChat);
        noticeLayout = findViewById(R.id.rlNotice);
        noticeText = findViewById(R.id.tvNoticeMessage);
        anchorOnlyCheckBox = findViewById(R.id.cbJustSeeAnchor);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        roomNum = intent.getStringExtra("roomnum");
        String title = intent.getStringExtra("title");
        notice = intent.getStringExtra("notice");
        // Keeps the built-in title when no "title" extra was passed.
        defaultTitle = title==null ? defaultTitle:title;
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        //主播聊天
        anchorOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showToast(b ? "" +
                        "已开启只看主播模式" : "已关闭只看主播模式");
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The right text starts at "0" until the room count or a type "3" message replaces it.
        setTitleBarWithText(defaultTitle,0,"0");
        Drawable drawable= getResources().getDrawable(R.mipmap.icon_people_num);
        // setCompoundDrawables uses the drawable's own bounds, so without them the icon would have
        // no size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        rightText.setCompoundDrawables(drawable, null, null, null);
        rightText.setCompoundDrawablePadding(DisplayUtil.dp2px(this,5));
        setDividerStyle(DisplayUtil.dp2px(this,10), getResources().getColor(R.color.bg));
        setListPadding(DisplayUtil.dp2px(this,5), DisplayUtil.dp2px(this,10));
        if(notice != null){
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(notice);
        }

        // Both requests run asynchronously. History is placed in front of the list and the head
        // count goes into the right text.
        refreshData();

        //获取直播间人数
        requestRoomPeopleNum();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    /**
     * 启动直播间
     */
    public static void start(Context context, final String roomNum, String title, String notice){
        Intent intent = new Intent(context, ChatActivity.class);
        // These extra keys must match the ones handleIntent reads.
        intent.putExtra("roomnum", roomNum);
        intent.putExtra("title", title);
        intent.putExtra("notice", notice);
        context.startActivity(intent);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row keeps its inflated layout, but its child views are looked up again on
        // every call.
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.item_activity_chat,null);
        }
        SimpleDraweeView ivHead = view.findViewById(R.id.ivHead);
        TextView tvDate = view.findViewById(R.id.tvDate);
        TextView tvWord = view.findViewById(R.id.tvMessage);
        TextView tvName = view.findViewById(R.id.tvNickname);
        TextView tvTime = view.findViewById(R.id.tvTime);
        ImMessage message = messages.get(i);
        ivHead.setImageURI(message.head_pic);
        tvWord.setText(message.content);
        tvName.setText(message.nickname);

        // Message times are in seconds, and appending "000" as text turns them into milliseconds.
        // For example, 1234567890 becomes "1234567890000". A message from today shows only HH:mm,
        // an older one MM-dd HH:mm.
        if(DateUtil.isSameDay(""+System.currentTimeMillis(), message.time + "000")){
            tvTime.setText(DateUtil.formatTimestamp(message.time + "000","HH:mm"));
        }else {
            tvTime.setText(DateUtil.formatTimestamp(message.time + "000","MM-dd HH:mm"));
        }
        // A message without a uuid is drawn as another's.
        if(UserSession.UserManager.getUserInfo() != null && message.uuid != null && message.uuid.equals(UserSession.UserManager.getUserInfo().uuid))
            tvWord.setBackgroundResource(R.drawable.image_chat_me_bg);
        else
            tvWord.setBackgroundResource(R.drawable.image_chat_bg);
        return view;
    }

    public void onClick(View view) {
        if(view.getId() == R.id.btnSend){
            String message = etInput.getText().toString();
            // Input that is empty or only whitespace is ignored. Otherwise the field is cleared
            // before sending.
            if(message == null || "".equals(message.trim())) {
                return;
            }
            etInput.setText("");
            // Sends as type "2", the same chat type the receiver adds to the list.
            sendMessage("2", message);
        }else if (view.getId() == R.id.ivClose){
            // Hiding the notice is local only. It shows again the next time the activity is
            // created with a notice.
            noticeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 请求直播间人数
     */
    public void requestRoomPeopleNum(){
        Log.e("ChatActivity", "netRoomPeopleNum");
        HttpManage.request(
                HttpManage.createApi().getRoomPeopleNum("live", roomNum),
                this,false, new HttpManage.ResultListener<Map<String, String>>() {
                    @Override
                    public void success(Map<String, String> map) {
                        showPeopleNum(map);
                    }

                    @Override
                    public void error(int error, String msg) {
                        Log.e("ChatActivity", "netRoomPeopleNum_error "+error);
                    }

                    public void showPeopleNum(Map<String, String> map) {
                        Log.e("ChatActivity", "netRoomPeopleNum_success");
                        // The response maps room numbers to counts. If the key for this room is
                        // missing, the text is set to null.
                        String num = map.get(roomNum);
                        rightText.setText(num);
                    }
                });
    }

    /**
     * 加载历史记录
     */
    @Override
    public void refreshData() {
        // On error the list is left as it is, with no retry and no message to the user.
        HttpManage.request(
                HttpManage.createApi().getChatHistorical(),
                this,false, new HttpManage.ResultListener<ImConfig>() {
                    @Override
                    public void success(ImConfig imConfig) {
                        loadHistory(imConfig);
                    }

                    @Override
                    public void error(int error, String msg) {

                    }

                    public void loadHistory(ImConfig imConfig) {
                        if (messages == null) {
                            messages = new ArrayList<ImMessage>();
                        }
                        // History is inserted in front so any live messages received already stay
                        // after it.
                        messages.addAll(0, imConfig.history);
                        notifyDataChanged();
                        scrollToBottom();
                    }
                });
    }

    /**
     * 发送消息
     */
    public void sendMessage(String type, String content){
        // Without user info, sending does nothing, so guests can read but not post.
        if (UserSession.UserManager.getUserInfo() == null){
            return;
        }
        final String uuid = UserSession.UserManager.getUserInfo().uuid;
        final ImMessage entity = new ImMessage();
        entity.type = type;
        entity.content = content;
        entity.uuid = uuid;
        // Stored in seconds to match incoming messages, which getView converts back to
        // milliseconds.
        entity.time = System.currentTimeMillis()/1000;
        entity.head_pic = UserSession.UserManager.getUserInfo().head_pic;
        entity.nickname = UserSession.UserManager.getUserInfo().nickname;

        // Added and shown before the request goes out. The error callback does not remove it, so
        // it stays even if sending fails.
        messages.add(entity);
        notifyDataChanged();
        scrollToBottom();
        String urlBasic = UrlConfig.getBaseUrl() + "v1/user/send/";
        // The user's uuid is the last path segment of the send URL.
        String url = urlBasic + uuid;

        HttpManage.request(HttpManage.createApi().comment_im(url, roomNum, type, content, null, null),this,true,new HttpManage.ResultListener<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> result) {
                onSent(result);
            }

            @Override
            public void error(int error, String msg) {

            }

            public void onSent(HashMap<String, Object> map) {
            }
        });
    }

    public void scrollToBottom() {
        // Selecting the last index moves the list so the newest message is in view.
        listView.setSelection(messages.size() - 1);
    }
}
