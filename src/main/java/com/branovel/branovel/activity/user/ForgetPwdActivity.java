/*
 * Resets a forgotten password with no user token. The user enters a phone and an image captcha to
 * get an SMS code, then submits the phone, that code and the new password. The flow matches
 * ChangePhoneNewActivity, but the image and SMS requests use 24 and the send time has its own
 * preferences key, so the two screens' resend countdowns run independently. onDestroy disposes the
 * countdown subscriber so a running interval stops touching this screen's views.
 */
package com.branovel.branovel.activity.user;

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
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.ResultSubscriber;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.PrefsHelper;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ForgetPwdActivity extends BaseTitleActivity {
    EditText phoneInput;
    EditText codeInput;
    EditText newPwdInput;
    EditText confirmPwdInput;
    EditText imageCodeInput;
    SimpleDraweeView imageCodeView;

    TextView getCodeButton;
    TextView nextButton;

    /**
     * Checked by onClick before an SMS is requested; loadImageCode resets it to false.
     */
    boolean needNewImageCode;

    /**
     * Null until the first startCountdown, and replaced on each later call.
     */
    ResultSubscriber<Long> countdownSubscriber = null;

    @Override
    protected void initData() {
        setTitle("忘记密码");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing stops the interval, so no tick reaches the views after the screen is gone.
        if(countdownSubscriber!=null){
            countdownSubscriber.dispose();
        }
    }

    @Override
    protected void initViews() {
        phoneInput = findViewById(R.id.etPhone);
        codeInput = findViewById(R.id.etCode);
        getCodeButton = findViewById(R.id.btnGetCode);
        nextButton = findViewById(R.id.btnNext);
        newPwdInput = findViewById(R.id.etPwd);
        confirmPwdInput = findViewById(R.id.etConfimPwd);
        imageCodeInput = findViewById(R.id.etImageCode);
        imageCodeView = findViewById(R.id.ivImageCode);
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        TextWatcher tw =new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The SMS code must be exactly six characters, and the other three fields only
                // non-empty. A five-character code keeps the button disabled even with everything
                // else filled. The image-code field is not part of this check.
                if(codeInput.getText().length() == 6
                        && phoneInput.getText().length()>0
                        && newPwdInput.getText().length()>0
                        && confirmPwdInput.getText().length()>0)
                    nextButton.setEnabled(true);
                else
                    nextButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        newPwdInput.addTextChangedListener(tw);
        confirmPwdInput.addTextChangedListener(tw);
        phoneInput.addTextChangedListener(tw);
        codeInput.addTextChangedListener(tw);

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
        restoreCountdown();

        loadImageCode();
    }

    public void restoreCountdown()
    {
        // A missing key reads as 0, making the elapsed time far over a minute, so nothing is
        // resumed.
        long sendTime = PrefsHelper.getInstance().getLong("Forget_pwd_code_time",0L);

        // resume the resend countdown if a code was sent less than a minute ago
        if(System.currentTimeMillis() - sendTime < 60000){
            getCodeButton.setEnabled(false);

            // Rounds down to whole seconds: a code sent 59,200 ms ago leaves 800 ms, which becomes
            // 0. startCountdown(0) then re-enables the button on its first tick.
            startCountdown((sendTime+60000-System.currentTimeMillis())/1000);
        }
    }

    public void loadImageCode()
    {
        needNewImageCode = false;

        // The 24 segment matches the last argument passed to sms_send in sendSmsCode.
        Uri uri = Uri.parse(UrlConfig.getBaseUrl()+"v1/img_code/24");
        // Evicting the URI and skipping the disk cache force a freshly fetched image on every
        // call, including taps on the image.
        Fresco.getImagePipeline().evictFromCache(uri);
        ImageRequest request= ImageRequestBuilder
                .newBuilderWithSource(uri)
                .disableDiskCache()
                .build();
        imageCodeView.setImageRequest(request);
    }

    public void startCountdown(final long totalSeconds)
    {
        countdownSubscriber =new ResultSubscriber<Long>(ForgetPwdActivity.this) {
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
                // For totalSeconds 60 the button shows 60 down to 1. At tick 60 it is re-enabled
                // and the subscription disposed, which also stops the interval.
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
        // Ticks start immediately and repeat every second, are delivered on the main thread for
        // the view updates, and are dropped if they arrive faster than they are handled.
        Flowable.interval(0L,1L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countdownSubscriber);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_pwd;
    }

    public void onClick(View view) {
        if(view.getId()==R.id.btnGetCode)
        {
            // When the flag is set, the send is skipped and a new captcha is shown instead.
            if(needNewImageCode){
                loadImageCode();
                showToast("请输入新的图片验证码");
                return;
            }

            String imageCode = imageCodeInput.getText().toString();
            String phone = phoneInput.getText().toString();

            // The phone must be exactly 11 characters, and the captcha field non-empty, before any
            // request is made.
            if(phone.length()!=11)
            {
                showToast("请输入正确的手机号码");
            }
            else if(imageCodeInput.length()==0)
            {
                showToast("请输入图片中的验证码");
            }
            else {
                sendSmsCode(phone,imageCode);
            }
        }else if(view.getId()==R.id.btnNext)
        {
            // Checks run in order and only the first failure is shown: phone length 11, matching
            // passwords, then a non-empty code.
            if(phoneInput.length()!=11)
            {
                showToast("请输入正确的手机号");
            }
            else if(!newPwdInput.getText().toString().equals(confirmPwdInput.getText().toString()))
            {
                showToast("两次输入密码不一致");
            }
            else if(codeInput.length()==0)
            {
                showToast("请输入正确的验证码");
            }
            else {
                resetPassword(phoneInput.getText().toString(),codeInput.getText().toString(),newPwdInput.getText().toString());
            }
        }
    }

    public void sendSmsCode(String phone,String imageCode)
    {
        // Disabled up front so repeated taps cannot send several codes. Success keeps it disabled
        // for the countdown, and error re-enables it.
        getCodeButton.setEnabled(false);

        dialog  = LoadingDialog.showOrUpdate(this,"正在获取验证码",null);
        String requestUrl = UrlConfig.getBaseUrl()+"v1/send_sms/forget";//重置密码
        HttpManage.request(HttpManage.createApi().sms_send(requestUrl,
                phone,
                imageCode,
                "24"),this,true,new HttpManage.ResultListener<String>() {
            @Override
            public void success(String data) {
                showToast("验证码已发送，请注意查看");
                getCodeButton.setEnabled(false);

                // The stored time lets restoreCountdown resume the wait if the screen is reopened
                // within the minute.
                PrefsHelper.getInstance().putLong("Forget_pwd_code_time",System.currentTimeMillis()).apply();

                startCountdown(60);
                dialog.cancel();
            }

            @Override
            public void error(int code, String msg) {
                dialog.cancel();

                getCodeButton.setEnabled(true);
                // A failed send also replaces the captcha image, so the retry uses a new one.
                loadImageCode();
            }
        });

    }

    public void resetPassword(String phone, String code, String password)
    {
        // Held disabled until a callback returns, preventing a second submission while the request
        // runs.
        nextButton.setEnabled(false);
        showDialog("正在请求修改密码");
        // The request carries only the phone, SMS code and new password, with no user token.
        HttpManage.request(HttpManage.createApi().forget_pwd(phone,code,password),this,true,new HttpManage.ResultListener<String>() {

            @Override
            public void success(String data) {

                nextButton.setEnabled(true);
                dialog.cancel();
                showToast("修改密码成功");
                finish();
            }

            @Override
            public void error(int code, String msg) {
                nextButton.setEnabled(true);
                // On failure the screen stays open with the entered values, ready for another
                // attempt.
                dialog.cancel();
            }
        });

    }
}
