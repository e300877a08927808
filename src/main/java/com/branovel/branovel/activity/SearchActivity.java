/*
 * Lets the user search live rooms by keyword and keeps a newest-first list of past keywords.
 * initData loads saved history into historyList, and refreshHistoryViews turns that list into
 * tappable chips. doSearch ties the steps together: it moves the keyword to the front, saves,
 * redraws the chips and calls searchLive. searchLive clears liveList, shows loading and refills
 * the list from the server reply, which the grid adapter renders. Input is filtered while typing,
 * so only CJK characters, ASCII letters and digits reach history or the server.
 */
package com.branovel.branovel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.adapter.LiveListAdapter;
import com.branovel.branovel.base.BaseActivity;
import com.branovel.branovel.dialog.ConfirmDialog;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.view.FlowLayout;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/*
 * 搜索界面
 *
 */

public class SearchActivity extends BaseActivity {

    RelativeLayout titleLayout;
    RelativeLayout latelyLayout;
    EditText searchInput;
    FlowLayout flowView;
    GridView liveGrid;
    TextView resultText;
    ImageView deleteButton;

    LoadingErrorHelper errorView;

    /**
     * 历史搜索记录
     */
    List<String> historyList;

    /** 直播间列表 **/
    List<LiveInfo> liveList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the window draws under a transparent status bar, so the title bar
        // has to make room for it itself. titleLayout must already be bound when this runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Translucent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            // The status bar height goes into the top padding and is also added to the 45dp title
            // height, so the title content keeps its full 45dp below the bar. For example, a 72px
            // bar at density 3 gives 72 + 135 = 207px.
            titleLayout.setPadding(0, DisplayUtil.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtil.getStatusBarHeight(this) + DisplayUtil.dp2px(this, 45));
            titleLayout.setLayoutParams(lp);
        }
    }

    @Override
    protected void initViews() {
        titleLayout = findViewById(R.id.rlTitle);
        searchInput = findViewById(R.id.etSearch);
        flowView = findViewById(R.id.flView);
        liveGrid = findViewById(R.id.gvLive);
        latelyLayout = findViewById(R.id.rlLately);
        deleteButton = findViewById(R.id.ivDelete);
        resultText = findViewById(R.id.tvSearchResult);
        errorView = new LoadingErrorHelper(this, findViewById(R.id.errorLayout));
    }

    @Override
    protected void initData() {
        // A null default means nothing was ever saved; historyList then stays empty and the
        // history section is hidden.
        Set<String> set = PrefsHelper.getInstance().getStringSet("SP_LATELY_SEARCH_DATA", null);
        historyList = new ArrayList<>();
        if (set != null) {
            // Entries are saved as "index:key" (saveHistory); sorting by index restores the order.
            TreeMap<Integer, String> ordered = new TreeMap<>();
            for (String item : set) {
                // The text before the first colon is the position and the rest is the keyword, so
                // "1:abc" maps 1 to "abc". Integer.valueOf throws on a non-numeric prefix, so
                // every stored entry must come from saveHistory.
                ordered.put(Integer.valueOf(item.substring(0, item.indexOf(':'))), item.substring(item.indexOf(':') + 1));
            }
            // TreeMap iterates keys in ascending order, so index 0, the newest keyword, comes
            // first.
            historyList.addAll(ordered.values());
        }

        liveList = new ArrayList<>();
        // The adapter holds this same list object. Later code clears and refills liveList in place
        // and only notifies; assigning a new list would leave the grid showing the old one.
        liveGrid.setAdapter(new LiveListAdapter(liveList));
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key is handled. After a search the method returns
                // true to consume the key; with an empty box it shows a hint and returns false, so
                // the key gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchInput.getText().length() != 0) {
                        doSearch();
                        return true;
                    } else {
                        showToast("请输入搜索内容");
                    }
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes every character outside the CJK range U+4E00–U+9FA5, ASCII letters and
                // digits; typing "a b!" leaves "ab".
                String pureText = searchInput.getText().toString().replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]","");
                // setText fires this watcher again, but the second pass finds the text already
                // clean, so the round trip ends after one step.
                if(!searchInput.getText().toString().equals(pureText)){
                    searchInput.setText(pureText);
                    // The cursor is placed after the last kept character; an empty result skips
                    // setSelection.
                    if (pureText.length() >= 1)
                        searchInput.setSelection(pureText.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(SearchActivity.this);
                builder.setTitle("是否确定清除搜索记录?");
                builder.setMessage("提示");
                // The negative button carries the confirming label and does the clearing; the
                // positive one only closes the dialog.
                builder.setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Saving the empty list writes an empty set, so the next initData
                                // also starts with no history. The section is hidden directly
                                // rather than through refreshHistoryViews.
                                historyList.clear();
                                saveHistory();
                                latelyLayout.setVisibility(View.GONE);
                            }
                        });
                builder.setPositiveButton("取消",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });
    }

    @Override
    protected void initListeners() {
        refreshHistoryViews();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Closes the screen for the view with id tvClose; any other id is ignored.
            case R.id.tvClose:
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * Removes every copy of key, then inserts it at the front, so the list stays newest first with
     * no duplicates. The i-- re-checks the index that the removal shifted the next element into.
     * Example: ["b","a","b"] with key "b" becomes ["a"], then ["b","a"]. The list size has no cap.
     */
    public void addToHistory(String key) {
        for (int i = 0; i < historyList.size(); i++) {
            if (historyList.get(i).equals(key)) {
                historyList.remove(i);
                i--;
            }
        }
        historyList.add(0, key);
    }

    public void refreshHistoryViews() {
        // Old chips are removed first, so each call rebuilds the section from historyList instead
        // of appending to it.
        flowView.removeAllViews();
        if (historyList.size() == 0) {
            latelyLayout.setVisibility(View.GONE);
            return;
        } else {
            latelyLayout.setVisibility(View.VISIBLE);
        }
        for (String textString : historyList) {
            View view = createHistoryView(textString);
            flowView.addView(view);
        }
    }

    public void saveHistory() {
        // SharedPreferences keeps a string set unordered, so each entry carries its place in the
        // most-recent-first list ("0:key"); initData sorts by it.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; i < historyList.size(); i++) {
            set.add(i + ":" + historyList.get(i));
        }
        PrefsHelper.getInstance().putStringSet("SP_LATELY_SEARCH_DATA", set).apply();
    }

    public View createHistoryView(String textString) {
        TextView textView = new TextView(this);
        textView.setText(textString);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        // Chips are 60dp to 80dp wide and one line tall; a longer keyword ends in an ellipsis.
        textView.setMaxWidth(DisplayUtil.dp2px(this, 80));
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // p is 5dp, giving 10dp side padding and 5dp vertical padding, plus 10dp gaps to the right
        // of and below each chip in the flow layout.
        int p = DisplayUtil.dp2px(this, 5);
        ViewGroup.MarginLayoutParams flp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, 0, 2 * p, 2 * p);
        textView.setLayoutParams(flp);

        textView.setTextSize(14);
        textView.setPadding(2 * p, p, 2 * p, p);
        textView.setMinWidth(DisplayUtil.dp2px(this, 60));
        textView.setBackgroundResource(R.drawable.shape_rect_orange_r50);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a chip copies its keyword into the box and searches again, which also
                // moves that keyword to the front of history.
                searchInput.setText(((TextView)view).getText());
                doSearch();
            }
        });
        return textView;
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The search box's window token picks the window whose keyboard is closed; HIDE_NOT_ALWAYS
        // leaves the keyboard open if the user explicitly opened it.
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 进行搜索
     */
    public void doSearch() {
        hideKeyboard();
        // History is updated, saved and redrawn before the request, so the keyword is kept even
        // when the search fails.
        addToHistory(searchInput.getText().toString());
        saveHistory();
        refreshHistoryViews();
        searchLive(searchInput.getText().toString());
    }

    /**
     * 搜索操作
     *
     * @param key 关键词
     */
    public void searchLive(String key) {
        resultText.setText("关于 " + key + " 的搜索结果");
        // Old results are cleared and the grid notified before the request, so they are not shown
        // during loading.
        liveList.clear();
        ((LiveListAdapter) liveGrid.getAdapter()).notifyDataSetChanged();
        errorView.showLoading();
        HttpManage.request(HttpManage.createApi().searchLive(key), this, false,
                new HttpManage.ResultListener<List<LiveInfo>>() {
                    @Override
                    public void success(List<LiveInfo> result) {
                        handleResult(result);
                    }

                    @Override
                    public void error(int code, String message) {
                        // Code 2000 is handled like an empty result list, with the same no-results
                        // message and icon. Any other code shows the server's message with the
                        // network icon.
                        if (code == 2000) {
                            resultText.setVisibility(View.VISIBLE);
                            errorView.showErrorWithButtonAndIcon("没有搜索到关于“" + key + "”的内容", null, R.mipmap.icon_no_search);
                        } else {
                            errorView.showErrorWithIcon(message, R.mipmap.icon_no_network);
                        }
                    }

                    public void handleResult(List<LiveInfo> result) {
                        liveList.clear();
                        liveList.addAll(result);
                        ((LiveListAdapter) liveGrid.getAdapter()).notifyDataSetChanged();

                        // An empty result keeps the error area up with a no-results notice;
                        // otherwise the error area is hidden so the grid shows.
                        if (liveList.size() == 0) {
                            resultText.setVisibility(View.VISIBLE);
                            errorView.showErrorWithButtonAndIcon("没有搜索到关于“" + key + "”的内容", null, R.mipmap.icon_no_search);
                        } else {
                            resultText.setVisibility(View.VISIBLE);
                            errorView.hide();
                        }
                    }
                });
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }
}
