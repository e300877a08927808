/*
 * Lets the logged-in user view and edit their profile: avatar, nickname, sex, birthday, phone and
 * level. refreshUserInfo fills the views from the cached UserInfo when the screen is set up and
 * again on every resume. Sex and birthday are edited in place through dialogs that call
 * updateUserInfo. Avatar changes go through several activity results: take or pick a photo, crop
 * it, then upload it. After a successful save, the cached UserInfo is patched, saved and shown
 * again. Nickname, phone, password and level open other screens.
 */
package com.branovel.branovel.activity.user;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.WebActivity;
import com.branovel.branovel.base.BaseTitleActivity;
import com.branovel.branovel.dialog.BaseListDialogFragment;
import com.branovel.branovel.dialog.DateMenuDialog;
import com.branovel.branovel.dialog.ListDialog;
import com.branovel.branovel.model.UserInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.net.model.ResultData;
import com.branovel.branovel.util.FileUtils;
import com.branovel.branovel.util.UserSession;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MyDataActivity extends BaseTitleActivity {

    SimpleDraweeView headImage;
    TextView sexView;
    TextView nickNameView;
    TextView birthdayView;
    TextView phoneView;
    TextView levelView;
    /**
     * Holds the photo being edited: first the camera's target file, then the file returned by
     * cropImage. While it is non-null, refreshUserInfo leaves the head image alone, so a local
     * picture is not replaced by the server URL.
     */
    File avatarFile;
    ListDialog listDialog;
    Disposable disposable;

    /**
     * Order matters: showAvatarDialog treats position 0 as the camera and any other position as
     * the album.
     */
    String[] photoOptions = new String[]{"拍照", "相册"};
    /**
     * Order matters: position 0 is sent as sex code "1" and position 1 as "2", which are the codes
     * refreshUserInfo maps back to these labels.
     */
    String[] sexOptions = new String[]{"男", "女"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_data;
    }

    @Override
    protected void initViews() {
        headImage = findViewById(R.id.ivHead);
        sexView = findViewById(R.id.tvSex);
        nickNameView = findViewById(R.id.tvNickName);
        birthdayView = findViewById(R.id.tvBirthday);
        phoneView = findViewById(R.id.tvPhone);
        levelView = findViewById(R.id.tvLevel);
        setTitle("我");
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
        refreshUserInfo();
    }

    /**
     * Copies the cached UserInfo into the views. When no user is cached it returns without
     * touching any view, and null text fields are shown as empty.
     */
    public void refreshUserInfo()
    {
        UserInfo info = UserSession.UserManager.getUserInfo();
        if(info == null)
            return;
        nickNameView.setText(info.nickname == null?"":info.nickname);
        birthdayView.setText(info.birthday == null?"":info.birthday);
        // Sex is stored as a code string: "1" and "2" pick a label, and anything else, including
        // null, shows the third label.
        if("1".equals(info.sex)) {
            sexView.setText("男");
        } else if("2".equals(info.sex)) {
            sexView.setText("女");
        } else {
            sexView.setText("保密");
        }
        // Without level data the level view keeps whatever text it had before.
        if(info.level_data != null) {
            levelView.setText(info.level_data.level_name);
        }
        // 定义正则表达式规则
        String regEX = "(\\d{3})\\d{4}(\\d{4})";
        Pattern pattern = Pattern.compile(regEX);
        // A null phone becomes an empty string, so the matcher always has input. For example,
        // 12345678901 matches as 123 plus 8901 and is shown as 123****8901, while fewer than 11
        // digits in a row are shown unchanged.
        Matcher matcher = pattern.matcher(info.phone == null?"":info.phone);
// 将手机号码变成想要的形式
        String str = matcher.replaceAll("$1****$2");
        phoneView.setText(str);
        if(avatarFile == null) {
            headImage.setImageURI(info.head_pic);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes to the cached user info made while another screen was
        // on top.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(disposable != null)
            disposable.dispose();
    }

    public void onClick(View v) {
        if(v.getId() == R.id.rlUserHead) {
            showAvatarDialog();
        } else if(v.getId() == R.id.rlUserName) {
            startActivity(new Intent(this,SetNickNameActivity.class));
        } else if(v.getId() == R.id.rlUserSex) {
            showSexDialog();
        } else if(v.getId() == R.id.rlUserBirthday) {
            showBirthdayDialog();
        } else if(v.getId() == R.id.rlUserPhone) {
            startActivity(new Intent(this,ChangePhoneActivity.class));
        } else if(v.getId() == R.id.rlChangePwd)
        {
            startActivity(new Intent(this,ChangePwdActivity.class));
        } else if(v.getId() == R.id.rlLevel) {
            // Stops when needLogin reports true; otherwise the user's uuid is appended to the
            // grade page URL.
            if(UserSession.UserManager.needLogin(this))
                return;
            WebActivity.start(this,UrlConfig.GRADE_URL+UserSession.UserManager.getUserInfo().uuid,"我的等级");
        }
    }

    public void showAvatarDialog()
    {
        listDialog = new ListDialog();
        listDialog.setListener(new OptionListAdapter(photoOptions) {
            @Override
            public void onClick(int position) {
                super.onClick(position);
                if(position == 0) {
                    // The returned file is kept so the camera result under request code 168 can
                    // find and crop it.
                    avatarFile = FileUtils.takePhoto(MyDataActivity.this);
                } else {
                    FileUtils.pickImage(MyDataActivity.this);
                }

            }

        });
        listDialog.show(getSupportFragmentManager(),"");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and album results both lead to cropImage, whose returned file replaces
        // avatarFile. The result under 170 then uploads whatever file avatarFile holds at that
        // point.
        switch (requestCode)
        {
            // 拍照返回
            case 168:
                // Cropping is skipped when no photo file was written.
                if(avatarFile != null && avatarFile.exists())
                {
                    if(avatarFile != null) {
                        avatarFile = FileUtils.cropImage(this,Uri.fromFile(avatarFile));
                    }
                }

                break;
            // 相册返回
            case 169:
                // With no result intent there is no image path to read, so the method ends here.
                if(data == null)
                    return;
                String path = FileUtils.getImagePath(this,data);
                File file = new File(path);
                if(file.exists()) {
                    avatarFile = FileUtils.cropImage(this, Uri.fromFile(file));
                }
                break;
            // 上传头像
            case 170:
                // Uploads only the avatar; the other three fields are passed as null so
                // updateUserInfo treats them as unchanged.
                if(avatarFile != null && avatarFile.exists()) {
                    updateUserInfo(null,avatarFile,null,null);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 相机权限
        if(requestCode == 171)
        {
            if (grantResults!=null && grantResults.length>0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                avatarFile = FileUtils.takePhoto(this);
            } else {
                showToast("很抱歉，由于您拒绝了应用获取相机权限，将无法完成后续操作");
            }
        // 读取文件权限
        } else if(requestCode == 172)
        {
            if (grantResults!=null && grantResults.length>0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtils.pickImage(this);
            } else {
                showToast("很抱歉，由于您拒绝了应用读取文件权限，将无法完成后续操作");
            }
        }
    }

    public void showSexDialog()
    {
        listDialog = new ListDialog();
        listDialog.setListener(new OptionListAdapter(sexOptions) {
            @Override
            public void onClick(int position) {
                // Sends the position shifted by one as the sex code, so the first option becomes
                // "1" and the second "2".
                MyDataActivity.this.updateUserInfo(null,null,""+(position+1),null);
            }

        });
        listDialog.show(getSupportFragmentManager(),"");
    }

    public void showBirthdayDialog()
    {
        DateMenuDialog dialog = new DateMenuDialog();
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(System.currentTimeMillis());

        Calendar from = Calendar.getInstance();
        // Zeroing the time first makes the lower bound midnight-based. Calendar months are
        // 0-based, so 1-1 is January and the range runs from 1 January 1900 to now.
        from.setTimeInMillis(0);
        from.set(1900,1-1,1);
        dialog.setDateRange(from, to);

        dialog.setDateListener(new DateMenuDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Builds the date text from the values exactly as the dialog passes them.
                    // SimpleDateFormat is lenient by default, so out-of-range parts roll over
                    // instead of failing.
                    Date date = sdf.parse(year+"-"+month+"-"+dayOfMonth);
                    // The birthday is sent as whole seconds since the epoch; for example,
                    // 946656000000 ms is sent as "946656000".
                    MyDataActivity.this.updateUserInfo(null,null,null,String.valueOf(date.getTime()/1000));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


        });
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // Preselects the cached birthday when it exists and parses. A parse failure leaves
            // date null, so the dialog opens without a preselected date.
            if (UserSession.UserManager.getUserInfo() != null && UserSession.UserManager.getUserInfo().birthday != null) {
                date = sdf.parse(UserSession.UserManager.getUserInfo().birthday);
                dialog.setSelectedDate(date.getYear(), date.getMonth() , date.getDay());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Date.getYear() counts from 1900, getMonth() from 0 and getDate() is the day of the month,
        // so this call resets the selection to the real calendar date.
        if(date != null)
            dialog.setSelectedDate(date.getYear()+1900, date.getMonth()+1 , date.getDate());
        dialog.show(getSupportFragmentManager(),"");
    }

    /**
     * Sends one profile edit to the user's edit endpoint. Null arguments mean "unchanged". When an
     * avatar is given, only the file is sent and the other arguments are used only to patch the
     * cache on success. Nothing is sent when needLogin reports true.
     */
    public void updateUserInfo(final String nickName, final File avatar, final String sex,final String birthday)
    {
        if(UserSession.UserManager.needLogin(this))
            return;
        showOrUpdateDialog("正在上传用户信息",dialog);
        String url = UrlConfig.getBaseUrl()+"v1/user/edit/"+ UserSession.UserManager.getUserInfo().uuid;
        Flowable<ResultData<JsonObject>> request;
        if(avatar != null){
            RequestBody requestBody =
                    RequestBody.create(MediaType.parse("image/png"),
                            avatar);
            request = HttpManage.createApi().saveUserInfo(url,requestBody);
        } else {
            request = HttpManage.createApi().saveUserInfo(url,nickName,sex,birthday);
        }
        HttpManage.request(request,this,true, new HttpManage.ResultListener() {
            @Override
            public void success(Object obj) {
                handleSaved((JsonObject)obj);
            }

            // Patches only the fields that were sent, then saves and redisplays the cache. The
            // birthday seconds are turned back into yyyy-MM-dd text so the cache keeps the display
            // format.
            void handleSaved(JsonObject data)
            {
                MyDataActivity.this.showToast("修改成功");
                MyDataActivity.this.dismissDialog();
                UserInfo info = UserSession.UserManager.getUserInfo();
                if(nickName != null)
                    info.nickname = nickName;
                if(sex != null)
                    info.sex = ""+sex;
                if(birthday != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Appending "000" turns seconds into milliseconds; for example, "946656000"
                    // becomes 946656000000.
                    info.birthday = sdf.format(new Date(Long.valueOf(birthday+"000")));
                }
                if(avatar != null) {
                    // Shows the uploaded file straight away. Because avatarFile is still set, the
                    // refreshUserInfo call below does not overwrite it with head_pic.
                    headImage.setImageURI(Uri.parse("file:///"+avatar.getPath()));
                }
                UserSession.UserManager.saveUserInfo();
                refreshUserInfo();
            }

            @Override
            public void error(int code, String msg) {
                MyDataActivity.this.dismissDialog();
            }
        });
    }

    /**
     * Backs a ListDialog with a fixed array of option labels. Each dialog overrides onClick to act
     * on the chosen index.
     */
    abstract class OptionListAdapter implements BaseListDialogFragment.ListDialogCallback
    {
        String [] items;
        public OptionListAdapter(String [] options) {
            items = options;
        }
        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public boolean isItemEnabled(int position) {
            return false;
        }

        @Override
        public CharSequence getItemTitle(int position) {
            return getItem(position);
        }

        @Override
        public void onDismiss() {

        }

        public String getItem(int position)
        {
            return items[position];
        }

        @Override
        public void onClick(int index){

        }


    }
}
