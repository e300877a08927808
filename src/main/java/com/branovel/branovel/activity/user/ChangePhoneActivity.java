/*
 * First step of changing the bound phone number: the current number is verified by SMS before
 * ChangePhoneNewActivity is opened. The screen masks the bound number and requires an image
 * captcha before each SMS request. After a send, a 60-second countdown disables the resend button.
 * The send time is stored in preferences, so restoreCountDown can resume the remaining seconds
 * when the screen is opened again. A 6-character SMS code is then sent for verification, and
 * success opens the next screen.
 */
package com.branovel.branovel.activity.user;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.dialog.LoadingDialog;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.ResultSubscriber;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.util.UserSession.UserManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePhoneActivity extends BaseTitleActivity {

    ImageView phoneIcon;
    TextView messageText;
    TextView phoneText;
    TextView getCodeButton;
    TextView nextButton;
    EditText codeEdit;
    SimpleDraweeView imageCodeView;
    EditText imageCodeEdit;
    /**
     * Set to true when a send starts and reset to false by refreshImageCode, so each captcha can
     * back only one SMS request.
     */
    boolean imageCodeRequired; // 需要输入图片验证码
    /**
     * Kept so onDestroy can stop the interval; each startCountDown call replaces it.
     */
    ResultSubscriber<Long> countDownSubscriber = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the interval so ticks no longer update views after the screen is
        // destroyed.
        if (countDownSubscriber != null) {
            countDownSubscriber.dispose();
        }
    }

    @Override
    protected void initViews() {
        phoneIcon = findViewById(R.id.ivPhone);
        messageText = findViewById(R.id.tvMessage);
        phoneText = findViewById(R.id.tvPhone);
        getCodeButton = findViewById(R.id.btnGetCode);
        nextButton = findViewById(R.id.btnNext);
        codeEdit = findViewById(R.id.etCode);
        imageCodeEdit = findViewById(R.id.etImageCode);
        imageCodeView = findViewById(R.id.ivImageCode);
        setTitle("更换手机号");
    }

    @Override
    protected void initData() {
        UserInfo user = UserManager.getUserInfo();
        // Without a user the phone label keeps its layout default.
        if (user == null) {
            return;
        }

        // 设置显示绑定的手机号
        if (user.phone != null && user.phone.length() > 0) {
            // The pattern keeps the first 3 and last 4 digits of an 11-digit run, so "12345678901"
            // becomes "123****8901". A number without such a run is shown unchanged.
            Matcher m = Pattern.compile("(\\d{3})\\d{4}(\\d{4})").matcher(user.phone);
            String maskPhone = m.replaceAll("$1****$2");
            phoneText.setText(maskPhone);
        } else {
            phoneText.setText("未绑定");
        }
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        // 当验证码输入框 codeEdit 改变时，改变下一步按钮状态
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeEdit.getText().length() > 0) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        codeEdit.addTextChangedListener(textWatcher);

        // 刷新图片验证码
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshImageCode();
            }
        });
    }

    @Override
    protected void initListeners() {
        // Restores a running countdown first, then loads a fresh captcha image.
        restoreCountDown();
        refreshImageCode();
    }

    /**
     * 恢复倒计时，最多回到 60 秒
     */
    public void restoreCountDown() {
        // When no send time has been stored the default 0 makes the difference huge, so no
        // countdown starts.
        long lastSendTime = PrefsHelper.getInstance().getLong("Change_phone_pwd_code_time", 0l);
        if (System.currentTimeMillis() - lastSendTime < 60 * 1000) {
            getCodeButton.setEnabled(false);
            // Integer division rounds down: a send 15,500 ms ago gives (60000 - 15500) / 1000 = 44
            // seconds. Under one second left gives 0, which the first tick treats as already
            // finished.
            long upcomingTime = (lastSendTime + 60 * 1000 - System.currentTimeMillis()) / 1000;
            startCountDown(upcomingTime);
        }
    }

    /**
     * 刷新图片验证码
     */
    public void refreshImageCode() {
        imageCodeRequired = false;
        // The captcha URL is fixed, and "22" is the same value passed to sms_send.
        final Uri uri = Uri.parse(UrlConfig.getBaseUrl() + "v1/img_code/22");
        // The URI is evicted from the memory cache and the request skips the disk cache, so the
        // same address loads a new image each time.
        Fresco.getImagePipeline().evictFromCache(uri);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .disableDiskCache()
                .build();
        imageCodeView.setImageRequest(request);
    }

    /**
     * 启动倒计时
     * @param seconds 秒数
     */
    public void startCountDown(final long seconds) {
        // The interval emits 0, 1, 2 and so on; each tick shows seconds minus the tick. With 60
        // the button reads "60秒" at tick 0 and "1秒" at tick 59, and at tick 60 it is re-enabled
        // and the subscription disposed.
        countDownSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long aLong) {
                onTick(aLong);
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onComplete() {
            }

            public void onTick(Long i) {
                if (i >= seconds) {
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);
                    dispose();
                } else {
                    getCodeButton.setText((seconds - i) + "秒");
                }
            }
        };
        // Ticks are produced on an io thread and delivered on the main thread because onTick
        // changes views; onBackpressureDrop discards ticks the main thread has not yet taken.
        Flowable
                .interval(0L, 1L, TimeUnit.SECONDS) // 发送的时间间隔
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io()) // 将被观察者的操作放在子线程
                .observeOn(AndroidSchedulers.mainThread()) // 将观察者的操作放在 UI 线程
                .subscribe(countDownSubscriber); // 订阅
    }

    /**
     * Only the get-code and next buttons are handled, and nothing happens when no user is logged
     * in.
     */
    public void onClick(View view) {
        UserInfo user = UserManager.getUserInfo();
        if (user == null) {
            return;
        }

        // 发送验证码
        if (view.getId() == R.id.btnGetCode) {
            // After an attempt, the old captcha is refused: a new image is loaded and the user is
            // asked to type it.
            if (imageCodeRequired) {
                refreshImageCode();
                showToast("请输入新的图片验证码");
                return;
            }

            String imageCode = imageCodeEdit.getText().toString();
            if (imageCode.length() == 0) {
                showToast("请输入图片中的验证码");
                return;
            }

            sendSmsCode(user.phone, imageCode);
        }
        // 下一步
        else if (view.getId() == R.id.btnNext) {
            // Exactly 6 characters are required; their content is not checked here.
            if (codeEdit.getText().length() != 6) {
                showToast("请输入正确的验证码");
                return;
            }

            verifySmsCode(user.phone, codeEdit.getText().toString());
        }
    }

    /**
     * 发送短信验证码
     * @param phone 手机号
     * @param imageCode 图片验证码
     */
    public void sendSmsCode(String phone, String imageCode) {
        // 防止重复发送验证码
        getCodeButton.setEnabled(false);
        // The loading dialog is stored in the inherited dialog field, which the callbacks close
        // later.
        dialog = LoadingDialog.showOrUpdate(this, "正在获取验证码", null);

        String api = UrlConfig.getBaseUrl() + "v1/send_sms/old_phone";
        // Set before the request so that a reused captcha is rejected. The error path calls
        // refreshImageCode, which resets it; after a success it stays true until the image is
        // refreshed.
        imageCodeRequired = true; // 发送以后，需要输入图片验证码
        HttpManage.request(HttpManage.createApi().sms_send(api, phone, imageCode, "22"), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object object) {
                onSmsSent((String) object);
            }

            @Override
            public void error(int code, String msg) {
                dialog.cancel();
                getCodeButton.setEnabled(true); // 失败以后才可以重新获取
                refreshImageCode();
            }

            public void onSmsSent(String msg) {
                showToast("验证码已发送，请注意查看");
                getCodeButton.setEnabled(false);
                // The send time is committed before the countdown starts, so reopening the screen
                // within 60 s resumes the countdown.
                PrefsHelper.getInstance().putLong("Change_phone_pwd_code_time", System.currentTimeMillis()).commit();
                startCountDown(60);
                dismissDialog();
            }
        });
    }

    /**
     * 验证短信验证码
     * @param phone 手机号
     * @param smsCode 验证码
     */
    public void verifySmsCode(String phone, String smsCode) {
        // The next button stays disabled while the request runs and is re-enabled on both success
        // and failure, which prevents double submission.
        nextButton.setEnabled(false);
        showDialog("正在验证");
        HttpManage.request(HttpManage.createApi().sms_var(phone, smsCode), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object object) {
                onVerified((String) object);
            }

            @Override
            public void error(int code, String msg) {
                nextButton.setEnabled(true);
                dismissDialog();
            }

            public void onVerified(String msg) {
                nextButton.setEnabled(true);
                dismissDialog();
                // This screen is not finished, so going back from the next screen returns here.
                Intent intent = new Intent(ChangePhoneActivity.this, ChangePhoneNewActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_phone;
    }
}
