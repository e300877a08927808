/*
 * Lets the user edit their nickname and upload it. The field is prefilled from the logged-in
 * user's info. While the user types, it is filtered so only CJK ideographs, ASCII letters and
 * digits remain. Pressing the right title button checks for a length of 1 to 8 characters, then
 * sends a valid name to the user-edit endpoint. On success the name is written into the cached
 * user info and persisted before the screen closes.
 */
package com.branovel.branovel.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.branovel.branovel.R;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.UserManager;

public class SetNickNameActivity extends BaseTitleActivity {
    
    /**
     * Assigned in initViews; initListeners, initExtras and both click handlers read it, so they
     * rely on initViews having run first.
     */
    EditText nickNameEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_nickname;
    }

    @Override
    protected void initViews() {
        nickNameEdit = findViewById(R.id.etNickName);
        setTitleBarWithText("修改昵称", 0, "完成");
    }

    @Override
    protected void initData() {
        
    }

    @Override
    protected void initListeners() {
        if (UserManager.isLoggedIn()) {
            nickNameEdit.setText(UserManager.getUserInfo().nickname);
        }
    }
    
    @Override
    protected void initExtras() {
        super.initExtras();
        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matches any single character outside U+4E00–U+9FA5, A–Z, a–z and 0–9; replacing
                // each match with nothing turns "ab!c" into "abc".
                String regex = "[^\\u4E00-\\u9FA5a-zA-Z0-9]";

                //清除掉所有特殊字符
                String str = nickNameEdit.getText().toString().replaceAll(regex,"");
                // Calling setText fires this listener again; on that second pass the text already
                // equals the filtered string, so this check ends the recursion.
                if(!nickNameEdit.getText().toString().equals(str)) {
                    nickNameEdit.setText(str);
                    if (str.length()>=1) {
                        // Puts the cursor at the end after a replacement, e.g. position 3 for
                        // "abc"; skipped when everything was stripped and the field is empty.
                        nickNameEdit.setSelection(str.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void onClick(View view) {
        // Clearing leaves an empty string, which the filter does not change.
        nickNameEdit.setText("");
    }

    @Override
    public void onRightClick(View view) {
        // Counts chars after filtering, so a 9-character name such as "abcdefghi" is rejected, and
        // an empty field shows the length toast instead of saving.
        if (nickNameEdit.getText().length() >= 1 && nickNameEdit.getText().length() <= 8) {
            saveNickName(nickNameEdit.getText().toString());
        } else {
            showToast("昵称由1-8位字符组成");
        }
    }
    
    public void saveNickName(final String nickName) {
        // Returns when needLogin reports the user must log in, so no dialog is shown and no
        // request is sent.
        if (UserManager.needLogin(this)) {
            return;
        }
        showOrUpdateDialog("正在上传用户信息", dialog);
        String url = UrlConfig.getBaseUrl() + "v1/user/edit/"
                + UserManager.getUserInfo().uuid;
        // Only the nickname is sent; the two other fields are passed as null.
        HttpManage.request(HttpManage.createApi().saveUserInfo(url, nickName, null, null),
                this, true, new HttpManage.ResultListener() {
                    @Override
                    public void success(Object o) {
                       onSaved((JsonObject) o);
                    }

                    public void onSaved(JsonObject jsonObject) {
                        // Updates the shared in-memory user info before saveUserInfo persists it,
                        // so later reads through UserManager see the new name.
                        UserInfo userInfo = UserManager.getUserInfo();
                        if (nickName != null) {
                            userInfo.nickname = nickName;
                        }
                        UserManager.saveUserInfo();
                        showToast("修改成功");
                        dismissDialog();
                        SetNickNameActivity.this.finish();
                    }

                    @Override
                    public void error(int code, String error) {
                        // On failure only the progress dialog closes; the screen stays open with
                        // the typed name so the user can try again.
                        dismissDialog();
                    }
                });
    }
    
    
}
