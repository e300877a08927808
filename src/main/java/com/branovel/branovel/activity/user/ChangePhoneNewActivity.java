/*
 * Lets a signed-in user bind a new phone number. The user enters an image captcha to get an SMS
 * code sent to the typed number, then submits the number, that code and the user's uuid token.
 * sendSmsCode stores the send time in PrefsHelper and calls startCountdown(60). restoreCountdown
 * reads that time back when the screen is set up again, so the one-minute resend wait survives a
 * restart. handleIntent and initExtras both use the views bound in initViews, so initViews has to
 * run first. On success the cached user info is updated and control passes to
 * ChangePhoneSuccessActivity.
 */
package com.branovel.branovel.activity.user;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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

public class ChangePhoneNewActivity extends BaseTitleActivity {
    EditText phoneInput;
    EditText codeInput;
    TextView getCodeButton;
    TextView changeButton;
    SimpleDraweeView imageCodeView;
    EditText imageCodeInput;
    /**
     * Checked by onClick before an SMS is requested: when true, a new captcha image is loaded and
     * the request is skipped. loadImageCode resets it to false.
     */
    boolean needNewImageCode;

    /**
     * Holds the running countdown. Each startCountdown call replaces it with a new subscriber.
     */
    ResultSubscriber<Long> countdownSubscriber = null;

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        phoneInput = findViewById(R.id.etPhone);
        codeInput = findViewById(R.id.etCode);
        getCodeButton = findViewById(R.id.btnGetCode);
        changeButton = findViewById(R.id.btnChange);
        imageCodeInput = findViewById(R.id.etImageCode);
        imageCodeView = findViewById(R.id.ivImageCode);
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        String title = null;
        if(intent!=null)
        {
            title = intent.getStringExtra("title");
            setTitle(title);
        }
        // A title extra other than one specific string is kept, and the phone hint is replaced. A
        // missing title, or that string, falls back to the default title.
        if(title!=null && title.length()>=0 && !"收米直播".equals(title)) {
            setTitle(title);
            phoneInput.setHint("请输入手机号");
        }else{
            setTitle("更换手机号");
        }
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        TextWatcher watcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // One watcher serves both fields, so any edit re-checks both lengths. The change
                // button is enabled only while neither field is empty.
                if(phoneInput.getText().length()>0 && codeInput.getText().length()>0)
                    changeButton.setEnabled(true);
                else
                    changeButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        phoneInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);

        // Tapping the captcha image requests a fresh one.
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadImageCode();
            }
        });
    }

    @Override
    protected void initListeners()
    {
        // Runs on every screen setup, so a code sent before the activity was recreated still
        // blocks resending until its minute is up.
        restoreCountdown();

        loadImageCode();
    }

    public void restoreCountdown()
    {
        // A missing key reads as 0, which makes the elapsed time far over a minute, so no
        // countdown is resumed.
        long sendTime = PrefsHelper.getInstance().getLong("Change_new_phone_pwd_code_time",0L);

        // resume the resend countdown if a code was sent less than a minute ago
        if(System.currentTimeMillis() - sendTime < 60000){
            getCodeButton.setEnabled(false);

            // The remaining time is rounded down to whole seconds. A code sent 15,500 ms ago
            // leaves 44,500 ms, so the countdown starts at 44.
            startCountdown((sendTime+60000-System.currentTimeMillis())/1000);
        }
    }

    public void loadImageCode()
    {
        needNewImageCode = false;

        // The 23 path segment is the same value passed as the last argument of sms_send in
        // sendSmsCode.
        Uri uri = Uri.parse(UrlConfig.getBaseUrl()+"v1/img_code/23");
        // Evicting the URI from Fresco's caches and disabling the disk cache make each call fetch
        // a new image from the server instead of showing the previous one.
        Fresco.getImagePipeline().evictFromCache(uri);
        ImageRequest request= ImageRequestBuilder
                .newBuilderWithSource(uri)
                .disableDiskCache()
                .build();
        imageCodeView.setImageRequest(request);
    }

    public void startCountdown(final long totalSeconds)
    {
        countdownSubscriber =new ResultSubscriber<Long>(ChangePhoneNewActivity.this) {
            @Override
            public void onNext(Long value) {
                onTick(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            public void onTick(Long value) {
                // For totalSeconds 60, ticks 0 to 59 show 60 down to 1. At tick 60 the button is
                // re-enabled and the subscription is disposed, which stops the interval. A
                // totalSeconds of 0 re-enables the button on the first tick.
                if(value>=totalSeconds)
                {
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);

                    dispose();
                }
                else
                    getCodeButton.setText(totalSeconds-value+"秒");
            }
        };
        // Emits 0, 1, 2 and so on, one second apart, starting at once. Ticks are observed on the
        // main thread because they change button views, and ticks the subscriber cannot take yet
        // are dropped rather than buffered.
        Flowable.interval(0L,1L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countdownSubscriber);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_new_phone;
    }

    public void onClick(View view) {
        String phone = phoneInput.getText().toString();
        if(view.getId()==R.id.btnGetCode)
        {
            if(needNewImageCode){
                loadImageCode();
                showToast("请输入新的图片验证码");
                return;
            }
            // Only the length is checked: exactly 11 characters.
            if(phoneInput.getText().length()!=11)
            {
                showToast("请输入正确的手机号码");
            }
            else if(imageCodeInput.length()==0)
            {
                showToast("请输入图片中的验证码");
            }
            else {
                String imageCode =imageCodeInput.getText().toString();
                sendSmsCode(phone,imageCode);
            }
        }else if(view.getId()==R.id.btnChange)
        {
            // The change request needs only a non-empty SMS code at this point.
            if(codeInput.getText().length()==0)
            {
                showToast("请输入正确的验证码");
                return;
            }
            // The cached user's uuid serves as the request token.
            String token = UserManager.getUserInfo().uuid;
            submitPhoneChange(phone, codeInput.getText().toString(),token);
        }
    }

    public void sendSmsCode(final String phone,String imageCode)
    {
        // Disabled before the request so repeated taps cannot send several codes while one is in
        // flight. Each callback then decides whether the button is enabled again.
        getCodeButton.setEnabled(false);

        dialog  = LoadingDialog.showOrUpdate(this,"正在获取验证码",null);
        String requestUrl = UrlConfig.getBaseUrl()+"v1/send_sms/up_phone";
        HttpManage.request(HttpManage.createApi().sms_send(requestUrl,
                phone,
                imageCode,
                "23"),this,true,new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                showToast("验证码已发送，请注意查看");
                getCodeButton.setEnabled(false);

                // Persisting the send time lets restoreCountdown resume the countdown if the
                // screen is reopened within the minute.
                PrefsHelper.getInstance().putLong("Change_new_phone_pwd_code_time",System.currentTimeMillis()).apply();

                startCountdown(60);
                dialog.cancel();
            }

            @Override
            public void error(int code, String msg) {
                dialog.cancel();

                // On failure the button is usable again, and a new captcha image is loaded for the
                // retry.
                getCodeButton.setEnabled(true);
                loadImageCode();
            }
        });

    }

    public void submitPhoneChange(final String phone, String code, String token)
    {
        // Stays disabled until one of the callbacks re-enables it, so the change cannot be
        // submitted twice at once.
        changeButton.setEnabled(false);
        showDialog("正在加载");
        HttpManage.request(HttpManage.createApi().up_phone(phone,code,token),this,true,new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                dialog.cancel();
                changeButton.setEnabled(true);
                // The new phone is written into the cached user info and saved, which the success
                // screen then reads to show the masked number.
                UserInfo userInfo =UserManager.getUserInfo();
                userInfo.phone = phone;
                UserManager.saveUserInfo();

                Intent intent = new Intent(ChangePhoneNewActivity.this,ChangePhoneSuccessActivity.class);
                startActivity(intent);
                // Closes the earlier ChangePhoneActivity screen and this one, so leaving the
                // success screen returns to neither.
                application.finishActivityByName(ChangePhoneActivity.class.getName());
                finish();
            }

            @Override
            public void error(int code, String msg) {
                dialog.cancel();
                changeButton.setEnabled(true);
            }
        });

    }

}
