/*
 * Shown after registration to let the new user set a nickname, or skip. As the user types, the
 * field is filtered down to CJK unified ideographs, ASCII letters and digits. A tap on OK checks
 * the length, then sends just the nickname to the user edit endpoint. On success it patches and
 * saves the cached UserInfo and closes the screen.
 */
package com.branovel.branovel.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession;

public class RegisterSuccessfulActivity extends BaseTitleActivity {

    ImageView emptyIcon;
    EditText nickNameInput;
    Button okButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_successfull;
    }

    @Override
    protected void initViews() {
        emptyIcon = findViewById(R.id.ivEmpty);
        nickNameInput = findViewById(R.id.etNickName);
        okButton = findViewById(R.id.btnOK);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initExtras() {
        super.initExtras();
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 只保留汉字、字母和数字
                String nickname = nickNameInput.getText().toString();

                // Removes every character outside U+4E00–U+9FA5, A–Z, a–z and 0–9; for example,
                // "ab_c 1!" becomes "abc1".
                String simple = nickname.replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");
                // setText fires this watcher again, but on that pass the text already equals the
                // filtered string. This check is what stops the loop.
                if (!nickNameInput.getText().toString().equals(simple)) {
                    nickNameInput.setText(simple);
                    if (simple.length() >= 1) {
                        // Moves the cursor to the end, since setText would otherwise reset it.
                        nickNameInput.setSelection(simple.length());
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void initListeners() {
        setTitle("注册成功");
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnOK) {
            // Length is counted in chars after filtering, so 1 to 8 letters, digits or ideographs
            // are accepted.
            if (nickNameInput.getText().length() < 1 ||
                    nickNameInput.getText().length() > 8) {
                showToast("昵称由1-8位字符组成");
                return;
            }
            saveNickName(nickNameInput.getText().toString());
        } else if (v.getId() == R.id.ivEmpty) {
            nickNameInput.setText("");
        } else if (v.getId() == R.id.tvSkip) {
            finish();
        }
    }

    /**
     * Sends only the nickname; sex and birthday go as null so they are left unchanged. Nothing is
     * sent when needLogin reports true.
     */
    public void saveNickName(final String nickName) {
        if (UserSession.UserManager.needLogin(this))
            return;
        showOrUpdateDialog("正在上传昵称", dialog);
        String url = UrlConfig.getBaseUrl() + "v1/user/edit/" + UserSession.UserManager.getUserInfo().uuid;
        HttpManage.request(HttpManage.createApi().saveUserInfo(url, nickName, null, null), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object obj) {
                handleSaved((JsonObject) obj);
            }

            // Patches and saves the cached nickname before closing, so later screens that read
            // UserInfo see the new name.
            void handleSaved(JsonObject data) {
                UserInfo info = UserSession.UserManager.getUserInfo();
                if (nickName != null)
                    info.nickname = nickName;
                UserSession.UserManager.saveUserInfo();
                RegisterSuccessfulActivity.this.dismissDialog();
                finish();
            }

            @Override
            public void error(int code, String msg) {
                RegisterSuccessfulActivity.this.dismissDialog();
            }
        });
    }
}
