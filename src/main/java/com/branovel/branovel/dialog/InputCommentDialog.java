/*
 * A bottom-anchored comment box over a dimmed background, with an optional row of teams the user
 * can attach as a fan badge. On send, the trimmed text goes to the comment listener. A global
 * layout listener on the dialog window decides whether the soft keyboard is up, and uses the
 * keyboardShown and selectPanelShown flags to choose between dismissing, opening the keyboard, or
 * showing the team selection panel in its place. The team list merges teams pushed in by the
 * caller, a history list saved as JSON in preferences, and a placeholder entry with no name that
 * renders as the default cell; the chosen team is saved too. The setters and pushTeamsToFront only
 * take effect if called before the view is created, because bindViews and loadTeamHistory read
 * their state then.
 */
package com.branovel.branovel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branovel.branovel.R;
import com.branovel.branovel.model.TeamInfo;
import com.branovel.branovel.util.UserSession;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 输入
 */
public class InputCommentDialog extends DialogFragment {

    EditText commentEdit;
    TextView moreTeamText;
    TextView sendButton;
    GridView teamGrid;

    View bgView;
    View inputLayout;
    View teamLayout;
    View fansView;
    ImageView notSelectTeamIcon;
    View selectTeamLayout;

    String hint = "写评论...";

    /**
     * Set to true only by the layout listener once it sees the keyboard. After that, a layout pass
     * with the keyboard gone dismisses the dialog unless the select panel is open.
     */
    boolean keyboardShown = false;
    /**
     * True while the team selection panel stands in for the keyboard; the layout listener and the
     * team button both read and change it.
     */
    boolean selectPanelShown = false;
    /**
     * Applied to teamLayout once in bindViews, so it must be set before the view is created.
     */
    boolean teamLayoutVisible = false;

    /**
     * Grid source; only its first six entries are shown. Entries whose name is null render as the
     * default "no team" cell and count as selected when the current team has no name.
     */
    List<TeamInfo> teamList;

    /**
     * When true, the list starts with the two pushed teams and then the placeholder, so a newly
     * picked team goes in at index 3 rather than 1.
     */
    boolean teamsPrepended = false;

    OnCommentSendListener commentListener;

    OnTeamSelectedListener teamListener;

    public interface OnCommentSendListener {
        void onCommentSend(String comment);
    }

    public interface OnTeamSelectedListener {
        void onTeamSelected(TeamInfo team);
    }

    /**
     * Restored from preferences in loadTeamHistory and replaced by setCurrentTeam.
     */
    TeamInfo currentTeam = null;

    TeamAdapter teamAdapter;

    public InputCommentDialog() {}

    /**
     * Puts two teams at the head of the list, creating it with a placeholder if needed and
     * dropping older entries with either name. Both teams need non-null names, since their names
     * are dereferenced. Example: [P, A, B] with first=B, second=C becomes [P, A], then [C, P, A],
     * then [B, C, P, A].
     */
    public void pushTeamsToFront(TeamInfo first, TeamInfo second) {
        if (teamList == null) {
            teamList = new ArrayList<>();
            teamList.add(0, new TeamInfo());
        }

        for (int i = 0; i < teamList.size(); i++) {
            if (first.name.equals(teamList.get(i).name) || second.name.equals(teamList.get(i).name)) {
                // The post-decrement makes the next pass re-check slot i, which now holds the
                // element shifted down by the removal.
                teamList.remove(i--);
            }
        }

        // second goes in first so that first ends up at index 0.
        teamList.add(0, second);
        teamList.add(0, first);
        teamsPrepended = true;
    }

    public void setTeamLayoutVisible(boolean visible) {
        teamLayoutVisible = visible;
    }

    public void setSelectPanelShown(boolean shown) {
        selectPanelShown = shown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate so it is applied when onCreateDialog builds the
        // dialog.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ADJUST_RESIZE makes the window shrink when the keyboard opens; that shrink is what the
        // layout listener measures.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // r will be populated with the coordinates of the area that is still visible.
                getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // The height below the visible frame is taken as the keyboard's size. Example:
                // root height 2000 and visible bottom 1200 give 800, which is above a typical
                // navigation bar height, so the keyboard counts as visible. With no keyboard, the
                // difference is at most about the navigation bar.
                final int heightDiff = getDialog().getWindow().getDecorView().getRootView().getHeight() - r.bottom;
                boolean visible = heightDiff > getNavigationBarHeight();
                if (!visible) {
                    // The keyboard was up and is now gone with no panel requested, so the user
                    // closed it, and the dialog closes too.
                    if (keyboardShown && !selectPanelShown) {
                        dismissWithAnimation();
                    } else if (!keyboardShown && !selectPanelShown){
                        commentEdit.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
                    } else {
                        // The keyboard is down because the panel was requested, so the panel takes
                        // its place.
                        if (selectPanelShown) {
                            selectTeamLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // The keyboard came back while the panel was open, so the panel is hidden and
                    // its flag cleared.
                    if (selectTeamLayout.getVisibility() == View.VISIBLE && selectPanelShown) {
                        selectTeamLayout.setVisibility(View.GONE);
                        selectPanelShown = false;
                    }
                    keyboardShown = true;
                }
            }
        });
        return dialog;
    }

    /**
     * Looks up the system navigation bar dimension by name. If it is not found, this returns 0, so
     * any positive gap counts as a keyboard.
     */
    public float getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimension(resourceId);
        }
        return 0;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // On Lollipop and later, the window lays out under a transparent status bar.
        Window window = getDialog().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_input_comment,null);
        bindViews(view);

        // History must load after bindViews, because setCurrentTeam uses the adapter and header
        // views created there. The current team is re-applied to refresh the header, notify the
        // listener and save it if it changed.
        loadTeamHistory();
        setCurrentTeam(currentTeam);
        return view;
    }

    public void bindViews(View layout) {
        bgView = layout.findViewById(R.id.viewBg);
        sendButton = layout.findViewById(R.id.tvSend);
        commentEdit = layout.findViewById(R.id.etComment);
        inputLayout = layout.findViewById(R.id.rlInputLayout);
        fansView = layout.findViewById(R.id.viewFans);
        notSelectTeamIcon = layout.findViewById(R.id.ivNotSelectTeam);
        teamLayout = layout.findViewById(R.id.rlTeam);
        selectTeamLayout = layout.findViewById(R.id.rlSelectTeamLayout);
        teamGrid = layout.findViewById(R.id.gvTeam);
        moreTeamText = layout.findViewById(R.id.tvMoreTeam);
        // The adapter is created here; setCurrentTeam calls notifyDataSetChanged on it, so it must
        // not run before this.
        teamGrid.setAdapter(teamAdapter = new TeamAdapter());

        // When the dialog opens straight on the panel, the field is made unfocusable so nothing
        // pulls the keyboard up; a tap on the field restores focusability.
        if (selectPanelShown) {
            commentEdit.setFocusable(false);
            commentEdit.setFocusableInTouchMode(false);
            commentEdit.clearFocus();
            hideSoftInput();
        }

        commentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentEdit.setFocusable(true);
                commentEdit.setFocusableInTouchMode(true);
                showSoftInput();
            }
        });

        teamLayout.setVisibility(teamLayoutVisible ? View.VISIBLE : View.GONE);

        // swallow clicks so they don't reach the background
        selectTeamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Toggle: with the panel open, a tap brings the keyboard back and the layout listener then
        // hides the panel. Otherwise the keyboard is hidden and the flag is set, so the next
        // layout pass shows the panel.
        teamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectPanelShown) {
                    //键盘弹起
                    showSoftInput();
                } else {
                    hideSoftInput();
                    selectPanelShown = true;
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is rejected before the listener is considered.
                if (commentEdit.getText().toString().trim().length() <= 0) {
                    Toast.makeText(v.getContext(), "请输入发送内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (commentListener != null && commentEdit.getText().length() > 0) {
                    String text = commentEdit.getText().toString();
                    try {
                        text = text.trim();
                        // Runs of line breaks collapse to one. Example: "a\n\n\nb" becomes "a\nb".
                        // The dialog closes even when no listener is set.
                        text = text.replaceAll("\r+", "\r");
                        text = text.replaceAll("\n+", "\n");
                    } catch (Exception ex) {

                    }
                    commentListener.onCommentSend(text);
                }
                dismissWithAnimation();
            }
        });
        moreTeamText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectTeamDialog();
            }
        });
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithAnimation();
                hideSoftInput();
            }
        });


        // 300 ms fade-in of the dim background; the listener does nothing.
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The hint is applied here because setHint only stores it while the view does not yet
        // exist.
        commentEdit.setHint(hint);
        animation.setDuration(300);
        bgView.startAnimation(animation);
    }

    /**
     * Gson returns null for a null string, so with no saved history the list is just the
     * placeholder. If pushTeamsToFront already built the list, saved teams whose names are already
     * present are dropped and the rest are appended. Saved entries have names, because
     * saveTeamToHistory skips unnamed teams.
     */
    public void loadTeamHistory() {
        String json = UserSession.PrefsHelper.getInstance().getString("SP_TEAM_FANS_HISTORY", null);
        Type listType = new TypeToken<List<TeamInfo>>() {}.getType();
        Gson gson = new Gson();
        List<TeamInfo> historyList = gson.fromJson(json, listType);
        if (teamList == null) {
            teamList = historyList;
            if (teamList == null) {
                teamList = new ArrayList<>();
            }
            teamList.add(0, new TeamInfo());
        } else {
            if (historyList != null) {
                for (TeamInfo historyTeam : teamList) {
                    for (int i=0; i<historyList.size(); i++)  {
                        if (historyList.get(i).name.equals(historyTeam.name)) {
                            historyList.remove(i);
                            i--;
                        }
                    }
                }
                teamList.addAll(historyList);
            }
        }
        String currentTeamJSON = UserSession.PrefsHelper.getInstance().getString("SP_TEAM_FANS_NOW", null);
        // An empty stored string is treated the same as none.
        if (currentTeamJSON != null && !"".equals(currentTeamJSON)) {
            currentTeam = gson.fromJson(currentTeamJSON, TeamInfo.class);
        }
    }

    public void showSelectTeamDialog() {
        SelectTeamDialog dialoag = new SelectTeamDialog();

        dialoag.setOnSelectTeamListener(new SelectTeamDialog.TeamSelectListener() {
            @Override
            public void onTeamSelected(TeamInfo team) {
                // Only the first six entries are searched, matching what the grid shows. A hit
                // selects the existing instance instead of adding a duplicate.
                for (int i = 0; i<teamList.size() && i < 6; i++) {
                    if (team.name.equals(teamList.get(i).name)) {
                        saveTeamToHistory(team);
                        setCurrentTeam(teamList.get(i));
                        return;
                    }
                }
                // A new team is inserted right after the placeholder, or after the pushed pair and
                // the placeholder, so it lands inside the six visible cells.
                if (teamsPrepended) {
                    teamList.add(3, team);
                } else {
                    teamList.add(1, team);
                }
                setCurrentTeam(team);
                saveTeamToHistory(team);
            }
        });

        dialoag.show(getFragmentManager(), "selectorTeamDialog");
    }

    /**
     * Updates only the saved history: the local list shadows the field, so the grid's list is not
     * touched. The placeholder (null name) is never saved. Any same-name entry is removed, entries
     * past index 5 are trimmed, and the team goes first. Example: [A,B,C,D,E,F,G] saving C becomes
     * [A,B,D,E,F,G], then [C,A,B,D,E,F,G].
     */
    public void saveTeamToHistory(TeamInfo team) {
        if (team.name == null) {
            return;
        }
        String json = UserSession.PrefsHelper.getInstance().getString("SP_TEAM_FANS_HISTORY", null);
        Type listType = new TypeToken<List<TeamInfo>>() {}.getType();
        Gson gson = new Gson();
        List<TeamInfo> teamList = gson.fromJson(json, listType);

        if (teamList != null && teamList.size() > 0) {
            for (int i=0; i<teamList.size(); i++) {
                if (teamList.get(i).name.equals(team.name)) {
                    teamList.remove(i);
                    i--;
                    continue;
                }
                if (i >= 6) {
                    teamList.remove(i);
                    i--;
                }
            }
        } else {
            teamList = new ArrayList<>();
        }
        teamList.add(0, team);
        // apply() writes asynchronously; the new value is visible to later reads from the same
        // preferences at once.
        UserSession.PrefsHelper.getInstance().putString("SP_TEAM_FANS_HISTORY", gson.toJson(teamList)).apply();
    }

    /**
     * Null restores the default hint. The hint reaches the field now only if it exists; otherwise
     * bindViews applies it.
     */
    public void setHint(String hint) {
        if (hint == null) {
            this.hint = "写评论...";
        } else {
            this.hint = hint;
        }
        if (commentEdit!= null) {
            commentEdit.setHint(this.hint);
        }
    }

    public void showSoftInput() {
        if (commentEdit != null) {
            // ADJUST_RESIZE is kept alongside STATE_VISIBLE so the layout listener still sees the
            // window shrink.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            commentEdit.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(commentEdit, 0);
        }
    }

    public void hideSoftInput() {
        // Focuses the field so its window token is current, hides the keyboard, then moves focus
        // to the panel so the field does not reopen it.
        commentEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
        selectTeamLayout.requestFocus();
    }

    /**
     * Hides the keyboard and fades the background and input box out over 300 ms. The dialog is
     * dismissed when the fade ends, allowing state loss so a dismiss after the host has saved
     * state does not throw.
     */
    public void dismissWithAnimation() {
        hideSoftInput();
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        bgView.startAnimation(animation);
        inputLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Saves the team only when it is non-null and its name differs from the current one, so
     * repeated selection does not rewrite preferences. A null team is not saved but still becomes
     * current. The listener is notified on every call, including the initial call from
     * onCreateView.
     */
    public void setCurrentTeam(TeamInfo team) {
        if (team != null && (currentTeam == null || (team.name == null && currentTeam.name != null) ||
                (team.name != null && !team.name.equals(currentTeam.name)))) {
            Gson gson = new Gson();
            UserSession.PrefsHelper.getInstance().putString("SP_TEAM_FANS_NOW", gson.toJson(team)).apply();
        }
        currentTeam = team;
        if (teamListener != null) {
            teamListener.onTeamSelected(currentTeam);
        }
        teamAdapter.notifyDataSetChanged();
        if (currentTeam == null || currentTeam.name == null) {
            notSelectTeamIcon.setVisibility(View.VISIBLE);
            fansView.setVisibility(View.GONE);
        } else {
            notSelectTeamIcon.setVisibility(View.GONE);
            fansView.setVisibility(View.VISIBLE);
            TextView teamText = fansView.findViewById(R.id.tvTeamName);
            SimpleDraweeView teamImage = fansView.findViewById(R.id.ivTeam);

            // Text is set only when it changed, which avoids needless relayout.
            if (!team.name.equals(teamText.getText().toString())) {
                teamText.setText(team.name);
            }
            teamImage.setImageURI(team.logo_url);
        }
    }

    /**
     * Presents at most the first six teams as radio cells; positions map straight to teamList.
     */
    class TeamAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (teamList == null) {
                return 0;
            }
            return teamList.size() > 6 ? 6 : teamList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_input_comment_team, null);
            }
            View teamStatus = view.findViewById(R.id.llTeam);
            ImageView stateImage = view.findViewById(R.id.ibtnTeam);
            TextView notSelectText = view.findViewById(R.id.tvDefault);
            View teamView = view.findViewById(R.id.viewTeam);
            TextView teamText = view.findViewById(R.id.tvTeamName);
            SimpleDraweeView teamImage = view.findViewById(R.id.ivTeam);
            TeamInfo team = teamList.get(i);

            if (team.name == null) {
                teamView.setVisibility(View.GONE);
                notSelectText.setVisibility(View.VISIBLE);
            } else {
                teamView.setVisibility(View.VISIBLE);
                notSelectText.setVisibility(View.GONE);

                if (!team.name.equals(teamText.getText().toString())) {
                    teamText.setText(team.name);
                }
                teamImage.setImageURI(team.logo_url);
            }

            if (currentTeam != null) {
                if (team.name == null) {
                    // The placeholder cell is checked when the current team has no name.
                    stateImage.setImageResource(currentTeam.name == null ? R.drawable.icon_radio_true : R.drawable.icon_radio_false);
                } else {
                    stateImage.setImageResource(team.name.equals(currentTeam.name) ? R.drawable.icon_radio_true : R.drawable.icon_radio_false);
                }
            } else {
                stateImage.setImageResource(R.drawable.icon_radio_false);
            }

            // The team rides on the view's tag, so a recycled cell's click handler always reads
            // the team it currently shows.
            teamStatus.setTag(team);
            teamStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TeamInfo team = (TeamInfo) view.getTag();
                    saveTeamToHistory(team);
                    setCurrentTeam(team);
                }
            });
            return view;
        }
    }

    public void setCommentListener(OnCommentSendListener listener) {
        commentListener = listener;
    }

    public void setTeamListener(OnTeamSelectedListener listener) {
        teamListener = listener;
    }
}
