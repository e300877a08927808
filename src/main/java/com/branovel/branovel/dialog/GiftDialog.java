/*
 * Base for gift panels that send gifts to a room and batch repeated taps. Each send tap checks
 * login, the selection and the balance, then posts the gift at once as a chat message over
 * EventBus. It then takes the cost from the local balance and adds the tap to a pending batch. The
 * batch goes to GiftManager when a different gift is tapped, after a second with no tap, or on
 * flushPending, and a failed batch refunds its cost. Subclasses implement updateView, which runs
 * after each balance change.
 */
package com.branovel.branovel.dialog;

import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.branovel.branovel.giftmatch.GiftManager;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.model.GiftInfo;
import com.branovel.branovel.model.TeamInfo;
import com.branovel.branovel.model.im.ImMessage;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.net.ResultDataSubscriber;
import com.branovel.branovel.service.im.ImService;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.util.UserSession.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public abstract class GiftDialog extends BaseDialogFragment {
    List<GiftInfo> gifts;
    /**
     * The gift and tap count not yet sent to the server; a null pendingGift means nothing is
     * waiting.
     */
    GiftInfo pendingGift;
    int pendingCount;

    /**
     * Must be set before any send tap, because the batch timer is posted on it and the failure
     * toast uses its context.
     */
    View rootView;

    GiftInfo selectedGift;
    OnGiftClickListener selectListener;
    String roomId;
    /**
     * Re-read on every tap. The delayed send reads this field when it fires, so a batch goes out
     * with the latest team.
     */
    TeamInfo team;
    Runnable pendingRunnable;

    public void setGifts(List<GiftInfo> gifts) {
        this.gifts = gifts;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setSelectListener(OnGiftClickListener selectListener) {
        this.selectListener = selectListener;
    }

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When login is needed, any waiting batch is sent and this tap does nothing more.
            if (UserManager.needLogin(getActivity())) {
                flushPending();
                return;
            }
            if (selectedGift == null) {
                Toast.makeText(getActivity(), "请选中一个礼物", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Compares one gift's cost, since each tap sends one gift; the balance already
                // excludes taps that are still pending.
                if (UserManager.getUserInfo().ticket < selectedGift.ticken) {
                    Toast.makeText(getActivity(), "米粒不足", Toast.LENGTH_SHORT).show();
                    return;
                }


                // Each tap appears at once as its own chat message with count 1, even though the
                // server request is batched.
                ImMessage message = new ImMessage();
                message.gift_id = selectedGift.id;
                message.title = selectedGift.name;
                message.gift_url = selectedGift.img;
                message.time = System.currentTimeMillis() / 1000;
                message.type = "5";
                message.nickname = UserManager.getUserInfo().nickname;
                message.uuid = UserManager.getUserInfo().uuid;
                message.num = "1";
                if (UserManager.getUserInfo().level_data != null) {
                    message.level_img = UserManager.getUserInfo().level_data.img_2;
                }
                Gson gson = new Gson();
                // The current team is stored in preferences as JSON. A missing or empty value
                // leaves the team name and logo off the message.
                String teams_now = PrefsHelper.getInstance().getString("SP_TEAM_FANS_NOW", null);
                if (teams_now != null && !"".equals(teams_now)) {
                    team = gson.fromJson(teams_now, TeamInfo.class);
                } else {
                    team = null;
                }

                if (team != null) {
                    message.team_name = team.name;
                    message.team_logo = team.logo_url;
                }
                EventBus.getDefault().post(new EvenbusMessage(ImService.sendChatGiftAction, message));
                // Deducted before the server answers; SendResultCallback adds it back if the batch
                // fails.
                UserManager.getUserInfo().ticket -= 1 * selectedGift.ticken;
                updateView();
                // For example, tapping A, A, then B within a second sends A with count 2 at the B
                // tap and starts a batch of B with count 1.
                if (pendingGift == null) {
                    pendingGift = selectedGift;
                    pendingCount = 1;
                } else if (pendingGift != null && selectedGift.id.equals(pendingGift.id)) {
                    pendingCount++;
                } else if (pendingGift != null && !selectedGift.id.equals(pendingGift.id)) {
                    sendGift(pendingGift, pendingCount, team);
                    pendingGift = selectedGift;
                    pendingCount = 1;
                }

                // Each tap restarts the one-second timer, so a batch waits for a full second
                // without taps unless a different gift arrives first.
                if (pendingRunnable != null) {
                    rootView.removeCallbacks(pendingRunnable);
                }

                rootView.postDelayed(pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendGift(pendingGift, pendingCount, team);
                        pendingGift = null;
                        pendingCount = 0;
                    }
                }, 1000);
            }
        }
    };


    /**
     * Returns at once when gift is null. Each batch gets a new GiftManager and a callback holding
     * its gift and count. The activity is cast to NetDisposableInterface, so it must implement it.
     */
    public void sendGift(GiftInfo gift, int count, TeamInfo team) {
        if (gift == null) {
            return;
        }
        GiftManager giftManager = new GiftManager((NetDisposableInterface) getActivity());
        giftManager.setSendCallback(new SendResultCallback(gift, count));
        giftManager.sendGift(gift, roomId, count, team);
    }

    /**
     * Cancels the timer and sends the waiting batch now; with nothing pending, sendGift returns
     * without sending.
     */
    public void flushPending() {
        if (pendingRunnable != null) {
            rootView.removeCallbacks(pendingRunnable);
        }
        sendGift(pendingGift, pendingCount, team);
        pendingGift = null;
        pendingCount = 0;
    }


    /**
     * Holds one batch's gift and count so a failure refunds exactly that batch; for example,
     * ticken 10 sent 3 times gives back 30.
     */
    class SendResultCallback implements GiftManager.GiftSendCallback {
        GiftInfo gift;
        int count;

        public SendResultCallback(GiftInfo gift, int count) {
            this.gift = gift;
            this.count = count;
        }

        @Override
        public void onSendSuccess(GiftInfo gift) {

        }

        @Override
        public void onSendFailed(int error, String reason) {
            // Error -2 gets no refund and no message; every other failure restores the whole
            // batch's cost. The answer may come after the dialog has closed, so the toast takes
            // the panel's context rather than the detached fragment's activity.
            if (error != ResultDataSubscriber.NET_ERROR_TIME_OUT_CODE) {
                UserManager.getUserInfo().ticket += gift.ticken * count;
                updateView();
                Toast.makeText(rootView.getContext(), "您有" + count + "个\"" + gift.name + "\"礼物发送失败," + reason, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public abstract void updateView();

    public void setFlushListener(PendingFlushListener flushListener) {
        this.flushListener = flushListener;
    }

    PendingFlushListener flushListener;

    public interface OnGiftClickListener {
        boolean onClick(View v);
    }

    public interface PendingFlushListener {
        void flush();
    }
}
