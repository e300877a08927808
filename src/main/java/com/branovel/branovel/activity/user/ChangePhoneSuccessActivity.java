/*
 * Shows the confirmation after a phone change, reading the number from the cached user info and
 * masking its middle digits. Tapping the button closes the screen.
 */
package com.branovel.branovel.activity.user;

import android.view.View;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.util.UserSession.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePhoneSuccessActivity extends BaseTitleActivity {
    TextView phoneText;

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        phoneText = findViewById(R.id.tvPhone);

    }

    @Override
    protected void initListeners() {
        UserInfo userInfo =UserManager.getUserInfo();
        // Without cached user info, the phone view keeps its layout text.
        if(userInfo==null)
            return;

        if(userInfo.phone!=null && userInfo.phone.length()>0)
        {
            // Keeps three digits, hides four and keeps four: 13812345678 becomes 138****5678. Text
            // that does not match is left unchanged.
            Pattern p= Pattern.compile("(\\d{3})\\d{4}(\\d{4})");
            Matcher m=p.matcher(userInfo.phone);
            String phone =m.replaceAll("$1****$2");
            phoneText.setText(phone);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_phone_success;
    }

    public void onClick(View view) {
        if(view.getId()==R.id.btnSuccess)
            finish();
    }
}
