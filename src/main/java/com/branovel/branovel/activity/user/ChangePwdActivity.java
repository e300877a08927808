/*
 * Changes the signed-in user's password. The change button is enabled only while all three fields
 * have text, and onClick checks lengths and that the confirmation matches. changePassword then
 * sends the old and new passwords with the cached user's uuid as token. The screen closes on
 * success and stays open with the button re-enabled on failure.
 */
package com.branovel.branovel.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.util.UserSession.UserManager;

public class ChangePwdActivity extends BaseTitleActivity {
    EditText oldPwdInput;
    EditText newPwdInput;
    EditText confirmPwdInput;
    TextView changeButton;

    @Override
    protected void initData() {
        setTitle("修改密码");
    }

    @Override
    protected void initViews() {
        oldPwdInput = findViewById(R.id.etOldPwd);
        newPwdInput = findViewById(R.id.etPwd);
        confirmPwdInput = findViewById(R.id.etConfirmPwd);
        changeButton = findViewById(R.id.btnChange);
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
                // Shared by all three fields, so any edit re-checks every field.
                if(confirmPwdInput.getText().length()>0 && newPwdInput.getText().length()>0 && oldPwdInput.getText().length()>0)
                    changeButton.setEnabled(true);
                else
                    changeButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        oldPwdInput.addTextChangedListener(watcher);
        newPwdInput.addTextChangedListener(watcher);
        confirmPwdInput.addTextChangedListener(watcher);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_pwd;
    }

    public void onClick(View view) {
        if(view.getId()==R.id.btnChange)
        {
            // Both passwords must be 6 to 14 characters inclusive: 5 is rejected, 6 and 14 pass,
            // 15 is rejected. The confirmation is compared by exact string equality, and only the
            // first failing check is reported.
            if(oldPwdInput.getText().length()<6 || oldPwdInput.getText().length()>14)
            {
                showToast("请输入正确的原密码");
            }
            else if(newPwdInput.getText().length()<6 || newPwdInput.getText().length()>14)
            {
                showToast("密码长度必须为6-14位");
            }
            else if(!confirmPwdInput.getText().toString().equals(newPwdInput.getText().toString()))
            {
                showToast("两次密码不一致");
            }
            else {
                String oldPwd = oldPwdInput.getText().toString();
                String newPwd = newPwdInput.getText().toString();
                changePassword(newPwd,oldPwd);
            }
        }
    }

    /**
     * Takes the new password first and the old one second, while the request is built as token,
     * old password, new password.
     */
    public void changePassword(String password,String oldPwd)
    {
        // Disabled for the duration of the request so it cannot be sent twice. Both callbacks
        // re-enable it.
        changeButton.setEnabled(false);

        String token = UserManager.getUserInfo().uuid;
        showDialog("正在请求修改");
        HttpManage.request(HttpManage.createApi().up_pwd(token,oldPwd,password),this,true,new HttpManage.ResultListener<String>() {

            @Override
            public void success(String data) {
                // The toast is shown before finish and remains visible after the screen closes.
                showToast("修改成功");
                changeButton.setEnabled(true);
                dialog.cancel();
                finish();
            }

            @Override
            public void error(int code, String msg) {
                changeButton.setEnabled(true);
                // On failure the dialog closes and the typed passwords stay for another attempt.
                dialog.cancel();
            }
        });

    }
}
