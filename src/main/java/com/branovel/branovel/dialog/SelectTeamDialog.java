/*
 * Offers a two-column picker: leagues on the left and the teams of the selected league on the
 * right, loaded from v1/team.json through HttpManage. The result is cached in a static field that
 * later instances reuse. selectedLeagueIndex ties the two adapters together: checking a league row
 * changes it and redraws both lists. Tapping a team's concern control passes its TeamInfo to
 * TeamSelectListener and closes the dialog. The content slides up from the bottom, and the back
 * key, the back icon and dismiss() slide it down before removal. The dialog is passed to
 * HttpManage.request as its NetDisposableInterface, and the compositeDisposable it returns is
 * disposed in onDestroy.
 */
package com.branovel.branovel.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.model.LeagueMatchInfo;
import com.branovel.branovel.model.TeamInfo;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.net.NetDisposableInterface;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.view.LoadingErrorHelper;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class SelectTeamDialog extends BaseDialogFragment implements NetDisposableInterface
{
	LoadingErrorHelper statusView;

	View errorLayout;
	View contentLayout;

	ListView leagueListView;
	ListView teamListView;

	BaseAdapter leagueAdapter;
	BaseAdapter teamAdapter;

	TeamSelectListener teamSelectListener;

	/**
	 * Index into leagueMatches of the league whose teams are shown. It starts at 0, so the first
	 * league is selected when data first appears.
	 */
	int selectedLeagueIndex = 0;

	/**
	 * Static, so every instance shares it. After one successful load, later dialogs show the same
	 * data and loadTeams sends no new request.
	 */
	static List<LeagueMatchInfo> leagueMatches;

	public CompositeDisposable compositeDisposable = new CompositeDisposable();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		//set style ui
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == event.KEYCODE_BACK)
				{
					// Down and up both come here; one press closes once.
					if (event.getAction() == KeyEvent.ACTION_UP)
					{
						SelectTeamDialog.this.dismiss();
					}
					// Returning true for both down and up keeps the default back handling from
					// closing the dialog without the slide-down animation.
					return true;
				}
				return false;
			}
		});

		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.dialog_fragment_select_team, null);

		initViews(v);

		return v;
	}

	public void initViews(View root)
	{
		leagueListView = root.findViewById(R.id.lvLeagueMatch);
		teamListView = root.findViewById(R.id.lvTeam);
		errorLayout = root.findViewById(R.id.errorLayout);
		contentLayout = root.findViewById(R.id.rlLayout);
		// Error and loading states are drawn in errorLayout by LoadingErrorHelper; tapping the
		// error view retries through loadTeams.
		statusView = new LoadingErrorHelper(getActivity(), errorLayout);
		statusView.setErrorTopPadding(DisplayUtil.dp2px(getActivity(), 60.0F));
		statusView.setErrorClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadTeams();
			}
		});

		root.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animateOutAndDismiss();
			}
		});

		leagueAdapter = new LeagueAdapter();
		teamAdapter = new TeamAdapter();

		leagueListView.setAdapter(leagueAdapter);
		teamListView.setAdapter(teamAdapter);

		// With a non-empty cache, loadTeams returns at once and the adapters just set already have
		// rows to show.
		loadTeams();

		int height = DisplayUtil.dp2px(getActivity(), 280.0F);

		// Moves the content's top from the screen height to 280dp, so it rises into view and
		// leaves the top 280dp uncovered.
		ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "y", DisplayUtil.getScreenHeight(getActivity()), height);
		animator.setDuration(250);
		animator.start();
	}

	@Override
	public void dismiss()
	{
		animateOutAndDismiss();
	}

	public void animateOutAndDismiss()
	{
		int height = DisplayUtil.dp2px(getActivity(), 280.0F);
		// Reverses the entrance; removal is through dismissAllowingStateLoss because dismiss() is
		// overridden to call this method.
		ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "y", height, DisplayUtil.getScreenHeight(getActivity()));
		animator.setDuration(250);
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				dismissAllowingStateLoss();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
		animator.start();
	}

	public void loadTeams()
	{
		// Only a non-empty cache skips the request; a null cache or a successful but empty result
		// is fetched again on the next call.
		if (leagueMatches != null && leagueMatches.size() > 0)
		{
			return;
		}

		// The loading view stays until success hides it or error replaces it with the
		// network-error message.
		statusView.showLoading();
		String url = UrlConfig.getBaseIP() + "v1/team.json";

		HttpManage.request(HttpManage.createApi().all_team(url),
				this,
				false,
				new HttpManage.ResultListener<List<LeagueMatchInfo>>()
				{
					@Override
					public void success(List<LeagueMatchInfo> v)
					{
						statusView.hide();
						// The result goes into the shared static cache. Both lists are then
						// redrawn, and the team list reads the league at selectedLeagueIndex.
						leagueMatches = v;
						leagueAdapter.notifyDataSetChanged();
						teamAdapter.notifyDataSetChanged();
					}

					@Override
					public void error(int errorCode, String errorMessage)
					{
						// Every failure shows the same string resource; the code and message
						// passed in are not displayed.
						statusView.showError(getResources().getString(R.string.data_net_error));
					}
				});
	}

	@Override
	public CompositeDisposable getCompositeDisposable()
	{
		return this.compositeDisposable;
	}

	@Override
	public void showToast(String msg)
	{
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLoginExpires()
	{

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Disposing stops any request still running for this dialog, so its callbacks do not reach
		// views of a destroyed fragment.
		if (!compositeDisposable.isDisposed())
		{
			compositeDisposable.dispose();
		}
	}

	class LeagueAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			if (leagueMatches == null)
			{
				return 0;
			}

			return leagueMatches.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_fragment_select_team_match, null);
			}

			LeagueMatchInfo leagueMatchInfo = leagueMatches.get(position);

			CheckBox leagueNameCheckBox = convertView.findViewById(R.id.cbLeagueMatch);
			leagueNameCheckBox.setText(leagueMatchInfo.name);
			// The tag is set before setChecked. A recycled row's old listener may fire during
			// binding, and it then reads this row's position, which equals selectedLeagueIndex
			// whenever the box is being checked, so nothing changes.
			leagueNameCheckBox.setTag(position);
			// The background is reset to white on every bind, because a recycled row may still
			// carry the selected color.
			leagueNameCheckBox.setBackgroundColor(getResources().getColor(R.color.white));

			if (position == selectedLeagueIndex)
			{
				leagueNameCheckBox.setChecked(true);
				leagueNameCheckBox.setBackgroundColor(getResources().getColor(R.color.bg));
			}
			else
			{
				leagueNameCheckBox.setChecked(false);
			}

			leagueNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						int position = (Integer) buttonView.getTag();
						if (position != selectedLeagueIndex)
						{
							selectedLeagueIndex = position;

							// Redrawing both lists moves the check and background to the new row
							// and swaps in its teams. For example, tapping row 2 while row 0 is
							// selected sets the index to 2, clears row 0 and lists league 2's
							// _child.
							notifyDataSetChanged();
							teamAdapter.notifyDataSetChanged();
						}
					}
				}
			});

			return convertView;
		}
	}

	class TeamAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Shows no teams when nothing is loaded, when the index is past the end of the list,
			// or when the selected league has no _child list.
			if ((leagueMatches == null) || (leagueMatches.size() <= selectedLeagueIndex) || (leagueMatches.get(selectedLeagueIndex)._child == null))
			{
				return 0;
			}

			return leagueMatches.get(selectedLeagueIndex)._child.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.item_dialog_fragment_select_team,
								null);
			}

			TeamInfo teamInfo = leagueMatches.get(selectedLeagueIndex)._child.get(position);

			SimpleDraweeView teamIconImage = convertView.findViewById(R.id.ivTeam);
			TextView teamNameText = convertView.findViewById(R.id.tvTeamName);
			TextView teamConcernCheckBox = convertView.findViewById(R.id.cbConcern);

			teamIconImage.setImageURI(teamInfo.logo_url);
			teamNameText.setText(teamInfo.name);

			// The click handler reads the team from the tag rather than from the local variable,
			// so it reports whatever team the row was last bound to.
			teamConcernCheckBox.setTag(teamInfo);

			teamConcernCheckBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (teamSelectListener != null)
					{
						teamSelectListener.onTeamSelected((TeamInfo) v.getTag());
					}
					// The dialog closes after a team is picked whether or not a listener is set.
					animateOutAndDismiss();
				}
			});
			return convertView;
		}
	}

	public void setOnSelectTeamListener(TeamSelectListener listener)
	{
		this.teamSelectListener = listener;
	}


	/**
	 * Receives the TeamInfo of the row whose concern control was tapped, just before the dialog
	 * starts closing.
	 */
	public interface TeamSelectListener
	{
		void onTeamSelected(TeamInfo teamInfo);
	}
}
