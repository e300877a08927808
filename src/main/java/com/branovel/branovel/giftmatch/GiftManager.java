/*
 * Loads the gift catalogue, shows it in a landscape or portrait gift dialog, and sends a gift to a
 * room for the logged-in user. The catalogue is cached in a static list shared by every instance.
 * loadGiftList returns a non-empty cache at once; otherwise it returns null and later hands the
 * result to the list callback. showGiftDialog sets that callback before calling loadGiftList, so
 * both the cached path and the network path end with the dialog filled and shown. The screen is
 * held weakly and used as the request owner; once it is gone, loading and sending do nothing.
 */
package com.branovel.branovel.giftmatch;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.dialog.GiftDialog;
import com.branovel.branovel.dialog.GiftHorizontalDialog;
import com.branovel.branovel.dialog.GiftPortraitDialog;
import com.branovel.branovel.model.GiftInfo;
import com.branovel.branovel.model.TeamInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.UserManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class GiftManager {

    /**
     * A weak reference, so this manager does not keep the screen in memory.
     */
    WeakReference<NetDisposableInterface> activityRef;
    /**
     * Static, so one successful load serves every later manager.
     */
    static List<GiftInfo> cachedGiftList;
    /**
     * Each callback slot holds one listener, and setting a new one replaces the old one.
     */
    GiftListCallback listCallback;
    GiftSendCallback sendCallback;

    public GiftManager(NetDisposableInterface activity) {
        activityRef = new WeakReference<>(activity);
    }

    //加载礼物列表
    public List<GiftInfo> loadGiftList(){
        // When the screen is gone, no request is made and the callback never fires, so
        // showGiftDialog shows nothing.
        if (activityRef == null || activityRef.get() == null) { return null; }

        // An empty cache counts as missing and triggers a new load.
        if(cachedGiftList != null && cachedGiftList.size() != 0){
            return cachedGiftList;
        }

        String giftUrl = UrlConfig.getBaseIP() + "pub/gift_list_v1.json";

        HttpManage.request(HttpManage.createApi().getGiftList(giftUrl), activityRef.get(), false, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                onGiftsLoaded((List<GiftInfo>) result);
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                if(listCallback != null){
                    listCallback.onError(errorCode, errorMsg);
                }
            }

            public void onGiftsLoaded(List<GiftInfo> giftList) {
                // Even an empty result is cached, but the size check above makes the next call
                // load again.
                cachedGiftList = giftList;
                if(listCallback != null){
                    listCallback.onSuccess(giftList);
                }
            }

        });

        // null means the result is still pending and will reach listCallback.
        return null;
    }

    //显示礼物弹窗
    public void showGiftDialog(BaseActivity activity, String roomId, boolean isHorizontal,
                               GiftDialog.OnGiftClickListener clickListener){
        showGiftDialog(activity, roomId, isHorizontal, clickListener, null);
    }

    public void showGiftDialog(BaseActivity activity, String roomId, boolean isHorizontal,
                               GiftDialog.OnGiftClickListener clickListener,
                               GiftDialog.PendingFlushListener flushListener) {
        // A fresh dialog is created on every call.
        final GiftDialog dialog = isHorizontal ? new GiftHorizontalDialog() : new GiftPortraitDialog();
        dialog.setFlushListener(flushListener);
        // Replaces any earlier list callback, so the result of a pending load goes to the newest
        // dialog.
        setListCallback(new GiftListCallback() {
            @Override
            public void onSuccess(List<GiftInfo> gifts) {
                // A null or empty result is reported like a failure.
                if(gifts == null || gifts.size() == 0){
                    activity.showToast("很抱歉,获取礼物列表失败");
                }else{
                    dialog.setGifts(gifts);
                    dialog.setRoomId(roomId);
                    dialog.setSelectListener(clickListener);
                    // Two loads in flight both end here with this dialog, so it is added at once
                    // and only once; the answer may come after the screen saved its state.
                    if (!dialog.isAdded()) {
                        activity.getSupportFragmentManager().beginTransaction().add(dialog, "giftDialog").commitNowAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                activity.showToast("很抱歉,获取礼物列表失败");
            }
        });

        // Non-null only when the cache is filled, so on this path the dialog is filled and shown
        // right away.
        List<GiftInfo> giftList = loadGiftList();
        if(giftList != null && giftList.size() != 0){
            dialog.setGifts(giftList);
            dialog.setRoomId(roomId);
            dialog.setSelectListener(clickListener);

            //避免出现DialogFragment叠加显示
            FragmentManager manager = activity.getSupportFragmentManager();
            // Any earlier gift dialog under the same tag is dismissed and removed first.
            Fragment oldFragment = manager.findFragmentByTag("giftDialog");
            if (oldFragment != null) {
                if (oldFragment instanceof DialogFragment) {
                    ((DialogFragment) oldFragment).dismissAllowingStateLoss();
                }
                manager.beginTransaction().remove(oldFragment).commitAllowingStateLoss();
            }
            if (!dialog.isAdded() && !dialog.isVisible() && !dialog.isRemoving()) {
                dialog.show(activity.getSupportFragmentManager(), "giftDialog");
            }
        }
    }

    //礼物赠送
    public void sendGift(final GiftInfo gift, String roomId, int num, TeamInfo team){
        // Returns without calling sendCallback when the screen is gone.
        if (activityRef == null || activityRef.get() == null) { return; }

        String url = null;
        String name = null;
        // Team is optional; without it, the logo and name are sent as null.
        if(team != null){
            url = team.logo_url;
            name = team.name;
        }
        // Needs a logged-in user; getUserInfo() must be non-null.
        String uuid = UserManager.getUserInfo().uuid;
        // The count is sent as text, so 3 becomes "3".
        HttpManage.request(HttpManage.createApi().sendGift(
                uuid,
                gift.id,
                roomId,
                num + "",
                url,
                name
        ), activityRef.get(), true, new HttpManage.ResultListener() {
            @Override
            public void success(Object result) {
                // The reply map is cast but not read; success alone triggers the callback.
                onSendResult((Map<String, String>) result);
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                if (sendCallback != null) {
                    sendCallback.onSendFailed(errorCode, errorMsg);
                }
            }

            public void onSendResult(Map<String, String> result) {
                //礼物发送的回调
                if(sendCallback != null){
                    // Passes back the gift that was sent, not anything from the reply.
                    sendCallback.onSendSuccess(gift);
                }
            }
        });
    }

    public void setListCallback(GiftListCallback callback){
        this.listCallback = callback;
    }

    public void setSendCallback(GiftSendCallback callback) {
        this.sendCallback = callback;
    }

    public interface GiftListCallback{
        void onSuccess(List<GiftInfo> gifts);

        void onError(int errorCode, String errorMsg);
    }

    public interface GiftSendCallback{
        void onSendSuccess(GiftInfo gift);

        void onSendFailed(int errorCode, String errorMsg);
    }
}
