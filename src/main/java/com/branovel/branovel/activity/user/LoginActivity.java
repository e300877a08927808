/*
 * Handles sign-in by password or by SMS code, switching between the two modes with a radio group
 * and a sliding indicator. Both modes share one text field, so each switch stashes the current
 * text and restores the text saved for the other mode. An SMS code is requested only after the
 * user fills in an image captcha; a successful send stores its time in preferences so a 60-second
 * resend countdown, driven by an RxJava interval, survives leaving and reopening the screen. Login
 * posts phone number plus password or code to a URL chosen by mode, saves the returned JSON,
 * broadcasts ACTION_LOGIN on EventBus and closes the screen.
 */
package com.branovel.branovel.activity.user;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.dialog.LoadingDialog;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.ResultSubscriber;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.net.model.ResultData;
import com.branovel.branovel.util.UserSession.PrefsHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity {

    /**
     * Action of the EventBus message posted after a successful login.
     */
    public static final String ACTION_LOGIN = LoginActivity.class.getName() + ".LOGIN_ACTION";

    ImageView logoView;

    RadioGroup typeGroup;

    View typeIndicator;

    TextView getCodeButton;

    TextView forgetPwdButton;

    TextView loginButton;

    TextView registerText;

    EditText pwdInput;

    EditText phoneInput;

    EditText codeInput;

    SimpleDraweeView codeImage;

    View codeLayout;

    /**
     * pwdInput serves both modes, so these hold the text each mode last had while the other mode
     * is shown.
     */
    String savedPwdText;
    String savedCodeText;

    /**
     * Set when an SMS request goes out and cleared whenever a new captcha loads, so a second
     * request needs a fresh captcha first.
     */
    boolean smsSent;

    ObjectAnimator indicatorAnimator;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // From Lollipop on, the status bar is made transparent and the layout drawn beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the one-second ticks from touching views once the screen is destroyed.
        if(countdownSubscriber != null) {
            countdownSubscriber.dispose();
        }
    }

    @Override
    protected void initViews() {
        this.logoView = findViewById(R.id.ivLogo);
        this.typeGroup = findViewById(R.id.rgType);
        this.typeIndicator = findViewById(R.id.viewType);
        this.getCodeButton = findViewById(R.id.btnGetCode);
        this.forgetPwdButton = findViewById(R.id.btnForgetPwd);
        this.loginButton = findViewById(R.id.btnLogin);
        this.pwdInput = findViewById(R.id.etPwd);
        this.phoneInput = findViewById(R.id.etPhone);
        this.registerText = findViewById(R.id.tvRegister);
        this.codeInput = findViewById(R.id.etCode);
        this.codeLayout = findViewById(R.id.rlCode);
        this.codeImage = findViewById(R.id.ivCode);
    }

    @Override
    protected void initData() {
        
    }

    @Override
    protected void initExtras() {
        super.initExtras();

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                moveIndicator(true);

                if(group.getCheckedRadioButtonId() == R.id.rbtnLoginForPwd) {
                    // Switching to password mode: the field currently holds the SMS code, so save
                    // it before restoring the saved password.
                    savedCodeText = pwdInput.getText().toString();
                    pwdInput.setText(savedPwdText);
                    getCodeButton.setVisibility(View.GONE);
                    pwdInput.setHint("请输入6-16位密码");
                    pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    codeLayout.setVisibility(View.GONE);
                    forgetPwdButton.setVisibility(View.VISIBLE);
                }
                else if(group.getCheckedRadioButtonId() == R.id.rbtnLoginForCode) {
                    savedPwdText = pwdInput.getText().toString();
                    pwdInput.setText(savedCodeText);
                    getCodeButton.setVisibility(View.VISIBLE);
                    pwdInput.setHint("请输入短信验证码");
                    pwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    codeLayout.setVisibility(View.VISIBLE);
                    forgetPwdButton.setVisibility(View.GONE);
                }
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Login is enabled only when the shared password/code field is non-empty and the
                // phone number has exactly 11 characters; setText during a mode switch also
                // triggers this check.
                loginButton.setEnabled(pwdInput.getText().length() > 0 && phoneInput.getText().length() == 11);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        phoneInput.addTextChangedListener(textWatcher);
        pwdInput.addTextChangedListener(textWatcher);

        codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });

    }

    @Override
    protected void initListeners() {

        SpannableString spannableString = new SpannableString(registerText.getText());
        // Colors the first five characters of the register text, which must therefore be at least
        // five characters long.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textcolor3)), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        registerText.setText(spannableString);

        restoreCountdown();
        loadCaptcha();
    }

    public void loadCaptcha() {

        // A new captcha makes the get-code button send a request again instead of asking for
        // another captcha.
        smsSent = false;

        Uri uri = Uri.parse(UrlConfig.getBaseUrl() + "v1/img_code/20");
        // The captcha URI never changes, so the cached image is evicted and the disk cache skipped
        // to force a new picture on every load.
        Fresco.getImagePipeline().evictFromCache(uri);
        ImageRequest thumbRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .disableDiskCache()
                .build();

        codeImage.setImageRequest(thumbRequest);
    }

    public void restoreCountdown() {

        // Resumes a countdown if the last SMS went out under 60 s ago; sent 15 s ago gives (time +
        // 60000 - now) / 1000 = 45 seconds left. With no stored time the default 0 is far in the
        // past, so nothing resumes.
        long time = PrefsHelper.getInstance().getLong("Login_code_time", 0L);
        long diff = 60 * 1000;

        if(System.currentTimeMillis() - time < diff) {
            getCodeButton.setEnabled(false);
            long seconds = (time + diff - System.currentTimeMillis()) / 1000;
            startCountdown(seconds);
        }
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();

        // Placed without animation because the widths it depends on are only meaningful once
        // layout has run.
        moveIndicator(false);
    }

    public void moveIndicator(boolean animation) {
        // Each mode owns half the group's width and the indicator is centred in it: a 600 px group
        // and a 100 px indicator give offset 100 for password mode and 400 for code mode.
        int width = typeGroup.getWidth() / 2;

        int offset = (width - typeIndicator.getWidth()) / 2;

        if(typeGroup.getCheckedRadioButtonId() != R.id.rbtnLoginForPwd) {
            offset += width;
        }

        // A running slide is cancelled first so two animators never drive the same x at once.
        if(indicatorAnimator != null) {
            indicatorAnimator.cancel();
            indicatorAnimator = null;
        }

        if(animation) {

            indicatorAnimator = ObjectAnimator.ofFloat(typeIndicator, "x", typeIndicator.getX(), offset);
            indicatorAnimator.setDuration(200);
            indicatorAnimator.start();
        }
        else {
            typeIndicator.setX(offset);
        }
    }

    public void onClick(View v) {
        if(v.getId() == R.id.btnGetCode) {

            // After one send, the captcha is reloaded and the user must type its new text before
            // another request.
            if(smsSent) {
                loadCaptcha();
                showToast("请输入新的图片验证码");
                return;
            }

            String phone = this.phoneInput.getText().toString();
            String code = this.codeInput.getText().toString();

            // The request goes out only with an 11-character phone number and a non-empty captcha.
            if(phone.length() != 11) {
                showToast("请输入正确的手机号码");
                return;
            }

            if(codeInput.getText().length() == 0) {
                showToast("请输入图片中的验证码");
                return;
            }

            sendSmsCode(phone, code);
        }
        else if(v.getId() == R.id.btnForgetPwd) {
            startActivity(new Intent(this, ForgetPwdActivity.class));
        }
        else if(v.getId() == R.id.tvRegister) {

            startActivity(new Intent(this, RegisterActivity.class));
        }
        else if(v.getId() == R.id.ivBack) {
            finish();
        }
        else if(v.getId() == R.id.btnLogin) {
            String mobile = phoneInput.getText().toString();
            String code = "";
            String pass = "";
            String type = "";

            // The mode decides the URL suffix and which parameter carries the shared field's text;
            // the other stays empty.
            if(typeGroup.getCheckedRadioButtonId() == R.id.rbtnLoginForPwd) {
                type = "pwd";
                pass = pwdInput.getText().toString();
            }
            else {
                type = "phone";
                code = pwdInput.getText().toString();
            }

            this.loginByType(type, mobile, pass, code);
        }

    }

    /**
     * Held in a field so onDestroy can dispose whichever countdown is running.
     */
    ResultSubscriber<Long> countdownSubscriber = null;

    public void startCountdown(long seconds) {


        countdownSubscriber = new ResultSubscriber<Long>(this) {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long o) {
                showCountdown(o);
            }

            public void showCountdown(Long time) {

                // Ticks count up from 0, so with 60 seconds the button shows "60秒" first and "1秒"
                // at tick 59, then at tick 60 it is re-enabled, relabelled and the subscription
                // disposed.
                if (time >= seconds) {
                    getCodeButton.setText("重新获取");
                    getCodeButton.setEnabled(true);
                    this.dispose();
                } else {
                    getCodeButton.setText((seconds - time) + "秒");
                }
            }
        };

        // The interval fires immediately and then every second on an IO thread, with labels
        // updated on the main thread; ticks the subscriber cannot take yet are dropped.
        Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countdownSubscriber);

    }

    public void sendSmsCode(String phone, String code) {

        getCodeButton.setEnabled(false);

        dialog = LoadingDialog.showOrUpdate(this, "正在获取验证码", null);

        String url = UrlConfig.getBaseUrl() + "v1/send_sms/login";

        Flowable<ResultData<String>> request = HttpManage.createApi().sms_send(url, phone, code, "20");

        // Marked sent before the outcome is known; the error path reloads the captcha, which
        // clears it again.
        smsSent = true;

        HttpManage.request(request, LoginActivity.this, true, new HttpManage.ResultListener<String>() {

            @Override
            public void success(String json) {
                showToast("验证码已发送，请注意查看");
                getCodeButton.setEnabled(false);
                // Recording the send time lets restoreCountdown resume the remaining wait the next
                // time the screen opens.
                PrefsHelper.getInstance().putLong("Login_code_time", System.currentTimeMillis()).apply();
                startCountdown(60);

                dialog.cancel();
            }

            @Override
            public void error(int code, String reason) {
                dialog.cancel();

                getCodeButton.setEnabled(true);

                // A failed send re-enables the button and fetches a new captcha.
                loadCaptcha();
            }
        });

    }


    public void loginByType(String type, String mobile, String password, String code) {
        dialog = LoadingDialog.show(this, "正在登录");

        // The mode string ("pwd" or "phone") ends the login URL.
        String url = UrlConfig.getBaseUrl() + "v1/login/login/" + type;

        Flowable<ResultData<JsonObject>> request = HttpManage.createApi().user_login(url, mobile, password, code);

        requestLogin(request);

    }
    public void requestLogin(Flowable<ResultData<JsonObject>> loginRequest) {

        // Disabled while the request is pending so repeated taps do not send it again; both
        // outcomes enable it again.
        loginButton.setEnabled(false);

        HttpManage.request(loginRequest, this, true, new HttpManage.ResultListener<JsonObject>() {
            @Override
            public void success(JsonObject json) {

                loginButton.setEnabled(true);
                dialog.cancel();

                // The whole response object is saved as a JSON string under this key.
                PrefsHelper.getInstance().putString("SP_USER_DATE", json.toString()).apply();
                showToast("登录成功");

                // Other listeners learn of the login through this message before the screen
                // closes.
                EventBus.getDefault().post(new EvenbusMessage(ACTION_LOGIN, null));

                finish();
            }

            @Override
            public void error(int code, String reason) {
                loginButton.setEnabled(true);
                dialog.cancel();
            }
        });
    }
}
