/*
 * Registers a new account with phone, password and SMS code. Before an SMS code can be requested,
 * the user must type the current image captcha. Each send attempt marks the captcha as used, so a
 * new one must be loaded before the next request. After a successful send, the send time is stored
 * in preferences and a 60-second countdown runs. restoreCountdown reads that time so the countdown
 * resumes if the screen is reopened. On successful registration the returned JSON is stored and a
 * login event is posted. The login screen and this one are then closed, and the post-registration
 * screen opens.
 */
package com.branovel.branovel.activity.user;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.dialog.LoadingDialog;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.ResultSubscriber;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

public class RegisterActivity extends BaseTitleActivity{
    //手机号码输入框
    EditText phoneInput;
    //密码输入框
    EditText pwdInput;
    //再次密码输入框
    EditText confirmPwdInput;
    //获取验证码的输入框
    EditText codeInput;
    EditText imageCodeInput;
    TextView getCodeButton;
    TextView registerButton;
    SimpleDraweeView imageCodeView;
    CheckBox agreeCheckBox;
    View imageCodeLayout;
    /**
     * True once an SMS request has used the current captcha. loadImageCode clears it.
     */
    boolean imageCodeNeeded;

    /**
     * The latest countdown subscription. It is disposed in onDestroy so no ticks reach views after
     * the screen closes.
     */
    ResultSubscriber<Long> countdownSubscriber = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countdownSubscriber != null) {
            countdownSubscriber.dispose();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initViews() {
        phoneInput = findViewById(R.id.etPhone);
        pwdInput = findViewById(R.id.etPwd);
        confirmPwdInput = findViewById(R.id.etConfirmPwd);
        codeInput = findViewById(R.id.etCode);
        imageCodeInput = findViewById(R.id.etImageCode);
        agreeCheckBox = findViewById(R.id.cbRule);
        imageCodeView = findViewById(R.id.ivImageCode);
        imageCodeLayout = findViewById(R.id.rlImageCode);
        getCodeButton = findViewById(R.id.btnGetCode);
        registerButton = findViewById(R.id.btnRegister);
    }

    @Override
    protected void initData() {
        setTitle("注册账号");
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        // Shared by all four inputs, so any edit re-evaluates whether the register button is
        // enabled. The image-captcha input is not watched because it does not affect this button.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is only a coarse gate (code of exactly 6 characters, other fields
                // non-empty); onClick does the full checks before registering.
                if(codeInput.getText().length() == 6 && confirmPwdInput.getText().length() >0
                        && pwdInput.getText().length()>0 && phoneInput.getText().length()>0)
                    registerButton.setEnabled(true);
                else
                    registerButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        };
        phoneInput.addTextChangedListener(watcher);
        pwdInput.addTextChangedListener(watcher);;
        confirmPwdInput.addTextChangedListener(watcher);;
        codeInput.addTextChangedListener(watcher);
        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageCode();
            }
        });
    }

    @Override
    protected void initListeners() {
        // Resumes any countdown still running from an earlier visit, then fetches a fresh captcha.
        restoreCountdown();
        loadImageCode();
    }

    public void restoreCountdown() {
        long lasttime = UserSession.PrefsHelper.getInstance()
                .getLong("Register_code_time",0);
        // For example, if the code was sent 20 seconds ago, the remaining time is (60000 − 20000)
        // / 1000 = 40 seconds; integer division drops any fraction. A stored value of 0 means no
        // send has been recorded, so nothing happens.
        if(System.currentTimeMillis() - lasttime < 60*1000) {
            getCodeButton.setEnabled(false);
            startCountdown((lasttime+60*1000-System.currentTimeMillis())/1000);
        }
    }

    public void loadImageCode() {
        imageCodeNeeded = false;
        Uri uri = Uri.parse(UrlConfig.getBaseUrl()+"v1/img_code/21");
        Log.d("Register","uri "+uri);
        // The captcha URL never changes, so the image is evicted from Fresco's cache and disk
        // caching is turned off. That forces each call to download a new image.
        Fresco.getImagePipeline().evictFromCache(uri);
        ImageRequest r = ImageRequestBuilder.newBuilderWithSource(uri).disableDiskCache().build();
        imageCodeView.setImageRequest(r);
    }

    /**
     * Counts down from the given number of seconds on the button text and re-enables the button
     * once the count reaches zero.
     */
    public void startCountdown(final long seconds) {
        countdownSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onNext(Long aLong) {
                onTick(aLong);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }


            public void onTick(Long tick) {
                // For seconds = 60, ticks 0 to 59 show 60 down to 1. Tick 60 restores the button
                // and ends the subscription.
                if(tick>=seconds) {
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);
                    dispose();
                    return;
                }
                getCodeButton.setText((seconds-tick)+"秒");
            }
        };
        // Ticks start immediately, then come once a second. They are produced on the io scheduler
        // and delivered on the main thread so views can be changed; ticks the main thread cannot
        // take in time are dropped.
        Flowable.interval(0L, 1L, TimeUnit.SECONDS).onBackpressureDrop().
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(countdownSubscriber);
    }

    public void onClick(View v) {
        if(v.getId() == R.id.btnGetCode) {
            // A captcha already used by a send attempt is replaced first, and the user must type
            // the new one before trying again.
            if(imageCodeNeeded) {
                loadImageCode();
                showToast("请输入新的图片验证码");
                return;
            }
            String phone = phoneInput.getText().toString();
            String imageCode = imageCodeInput.getText().toString();
            if(phone.length()!=11){
                showToast("请输入正确的手机号码");
                return;
            }
            if(imageCodeInput.getText().length() == 0)
            {
                showToast("请输入图片中的验证码");
                return;
            }
            sendSmsCode(phone,imageCode);
        } else if(v.getId() == R.id.btnRegister) {
            if(agreeCheckBox.isChecked() == false) {
                showToast("未同意《》");
                return;
            }
            if(phoneInput.getText().length() != 11) {
                showToast("请输入正确的手机号");
                return;
            }
            // Passwords must be 6 to 14 characters and both entries must match exactly.
            if(pwdInput.getText().length() <6 || pwdInput.getText().length() > 14) {
                showToast("密码为6-14位");
                return;
            }
            if(!pwdInput.getText().toString().equals(confirmPwdInput.getText().toString())) {
                showToast("两次密码不一致");
                return;
            }
            if(codeInput.getText().length() != 6) {
                showToast("请输入正确的短信验证码");
                return;
            }
            register(phoneInput.getText().toString(),pwdInput.getText().toString(),codeInput.getText().toString());
        }

    }

    /**
     * Disables the button and marks the captcha as used before the request. On failure, the button
     * is re-enabled and a new captcha is loaded, which also clears imageCodeNeeded.
     */
    public void sendSmsCode(String phone,String imageCode) {
        getCodeButton.setEnabled(false);
        dialog = LoadingDialog.showOrUpdate(this,"正在获取验证码",null);
        String url = UrlConfig.getBaseUrl()+"v1/send_sms/register";
        imageCodeNeeded = true;
        HttpManage.request(HttpManage.createApi().sms_send(url,phone,imageCode, "21"),this,true, new HttpManage.ResultListener() {
            @Override
            public void success(Object obj) {
                handleSent((String)obj);
            }

            void handleSent(String msg)
            {
                RegisterActivity.this.showToast("验证码已发送，请注意查看");
                getCodeButton.setEnabled(false);
                // Stores the send time so restoreCountdown can resume the 60-second wait if the
                // screen is recreated.
                UserSession.PrefsHelper.getInstance().putLong("Register_code_time",System.currentTimeMillis()).apply();
                startCountdown(60);
                dialog.cancel();
            }

            @Override
            public void error(int code, String msg) {
                dialog.cancel();
                getCodeButton.setEnabled(true);
                loadImageCode();
            }
        });
    }

    /**
     * Disables the register button while the request runs so it cannot be sent twice; an error
     * enables it again.
     */
    public void register(String phone,String pwd,String code) {
        showDialog("正在注册");
        registerButton.setEnabled(false);
        HttpManage.request(HttpManage.createApi().user_register(phone,pwd,code),this,true, new HttpManage.ResultListener() {
            @Override
            public void success(Object obj) {
                handleRegistered((JsonObject) obj);
            }

            void handleRegistered(JsonObject result)
            {
                RegisterActivity.this.dismissDialog();
                // Keeps the raw registration response in preferences under "SP_USER_DATE".
                UserSession.PrefsHelper.getInstance().putString("SP_USER_DATE",result.toString()).apply();
                RegisterActivity.this.showToast("注册成功");
                // Posts the login action and closes the login screen, then opens the
                // post-registration screen and finishes this one.
                EventBus.getDefault().post(new EvenbusMessage(LoginActivity.ACTION_LOGIN,null));
                RegisterActivity.this.application.finishActivityByName(LoginActivity.class.getName());
                Intent intent = new Intent(RegisterActivity.this,RegisterSuccessfulActivity.class);
                startActivity(intent);
                RegisterActivity.this.finish();
            }

            @Override
            public void error(int code, String msg) {
                RegisterActivity.this.registerButton.setEnabled(true);
                RegisterActivity.this.dismissDialog();
            }
        });
    }
}
