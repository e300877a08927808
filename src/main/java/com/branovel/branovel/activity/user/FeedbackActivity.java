/*
 * Sends user feedback. The submit button is enabled only while both the feedback text and the
 * phone field have text. submitFeedback puts the app version, Android SDK level and device model
 * in front of the typed text, then posts that with the phone to a URL ending in the cached user's
 * uuid. The screen closes after a successful submission and stays open on failure.
 */
package com.branovel.branovel.activity.user;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.UserManager;

public class FeedbackActivity extends BaseTitleActivity {
    EditText feedbackInput;
    EditText phoneInput;
    Button submitButton;

    @Override
    protected void initData() {
        setTitle("意见反馈");

    }

    @Override
    protected void initViews() {
        feedbackInput = findViewById(R.id.etFeedback);
        phoneInput = findViewById(R.id.etPhone);
        submitButton = findViewById(R.id.btnOK);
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
                // Shared by both fields, so each edit re-evaluates both.
                if(feedbackInput.getText().length()>0 && phoneInput.getText().length()>0)
                    submitButton.setEnabled(true);
                else
                    submitButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        feedbackInput.addTextChangedListener(watcher);
        phoneInput.addTextChangedListener(watcher);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    /**
     * Reads this package's versionName from the PackageManager. If the lookup throws
     * NameNotFoundException, the trace is printed and an empty string is returned, so the version
     * line is still sent, just with no value after its label.
     */
    public String getAppVersion() {
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(
                    pkName, 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void onClick(View view) {
        if(view.getId()==R.id.btnOK)
            submitFeedback();
    }

    public void submitFeedback()
    {
        // Returns early when needLogin() is true, so submission proceeds only when it reports false.
        if(needLogin())
            return;

        // The body is four labelled lines in a fixed order: app version, SDK level, model, then
        // the typed text. On SDK level 30 the second line ends in 30, and only the last line has
        // no trailing newline.
        String content = "";
        String appVersion = getAppVersion();
        content+="app版本："+appVersion+"\n";
        String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
        content+="android版本："+androidVersion+"\n";
        String model = String.format("%s", Build.MODEL);
        content+="机型:"+model+"\n";

        content+="内容:"+feedbackInput.getText().toString();

        // The phone is sent as typed; the watcher only ensures it is not empty.
        String phone =phoneInput.getText().toString();

        showOrUpdateDialog("正在提交意见",dialog);

        String token = UserManager.getUserInfo().uuid;
        // The token is appended as the last path segment rather than sent as a request field.
        String url = UrlConfig.getBaseUrl()+"v1/user/feedback/"+token;

        HttpManage.request(HttpManage.createApi().feedback(url,content,phone),this,true,new HttpManage.ResultListener<String>() {

            @Override
            public void success(String data) {
                dismissDialog();
                dismissDialog();

                showToast("提交成功");
                finish();
            }

            @Override
            public void error(int code, String msg) {
                // On failure only the dialog is dismissed, and the typed text stays for another
                // try.
                dismissDialog();
            }
        });
    }
}
