/*
 * Shows a small panel that slides in from the right edge so the user can turn two chat effects,
 * welcome and gift, off or on. Each choice is saved under SP_OPEN_WELCOME_CHAT or
 * SP_OPEN_GIFT_CHAT and passed to an optional EffectsChangeListener. The caller sets initialY
 * before the view is created, because initViews reads it to place the panel vertically. The back
 * key, a tap on the background and dismiss() all run the slide-out animation and remove the
 * fragment only when it ends.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.branovel.branovel.R;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.UserSession.PrefsHelper;

public class OpenEffectsDialog extends BaseDialogFragment
{
	/**
	 * Vertical anchor for the panel; it is read only in initViews, so a value set after the view
	 * exists does not move it.
	 */
	int initialY;
	View dialogLayout;
	CheckBox welcomeCheckBox;
	CheckBox giftCheckBox;

	EffectsChangeListener effectsListener;


	public void setInitialY(int initialY)
	{
		this.initialY = initialY;
	}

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
						dismiss();
					}
					// Returning true for both down and up keeps the dialog's default back handling
					// from closing it without the slide-out animation.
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

		View view = inflater.inflate(R.layout.dialog_open_effects, null);
		initViews(view);

		return view;
	}

	public void initViews(View view)
	{
		dialogLayout = view.findViewById(R.id.dialogLayout);
		welcomeCheckBox = view.findViewById(R.id.cbGetInto);
		giftCheckBox = view.findViewById(R.id.cbGift);

		// a checked box means the effect is turned off
		welcomeCheckBox.setChecked(!PrefsHelper.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true));
		giftCheckBox.setChecked(!PrefsHelper.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true));

		// The listeners are attached after the saved states are restored, so setting the initial
		// checked values neither writes preferences nor calls effectsListener.
		welcomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The stored value is the inverse of the box: checking it saves false, and a key
				// never written reads as the default true, meaning the effect is on.
				PrefsHelper.getInstance().putBoolean("SP_OPEN_WELCOME_CHAT", !isChecked).apply();
				if (OpenEffectsDialog.this.effectsListener != null)
				{
					// The listener gets the open state, so checking the box reports false and
					// unchecking it reports true.
					OpenEffectsDialog.this.effectsListener.onWelcomeChatToggled(!isChecked);
				}
			}
		});

		giftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PrefsHelper.getInstance().putBoolean("SP_OPEN_GIFT_CHAT", !isChecked).apply();
				if (OpenEffectsDialog.this.effectsListener != null)
				{
					OpenEffectsDialog.this.effectsListener.onGiftChatToggled(!isChecked);
				}
			}
		});


		view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animateOutAndDismiss();
			}
		});

		//animate
		dialogLayout.setY(initialY - DisplayUtil.dp2px(getActivity(), 65.0F));
		// Moves x from the screen width, just off the right edge, to the width minus 130dp. If
		// dp2px gives 390 for 130dp on a 1080-pixel-wide screen, the panel moves from 1080 to 690.
		ObjectAnimator inAnimator = ObjectAnimator.ofFloat(dialogLayout, "x",
				DisplayUtil.getScreenWidth(getActivity()), DisplayUtil.getScreenWidth(getActivity()) - DisplayUtil.dp2px(getActivity(), 130.0F));
		inAnimator.setDuration(250);
		inAnimator.start();
	}


	/**
	 * Runs the entrance in reverse. Removal goes through dismissAllowingStateLoss, because
	 * dismiss() is overridden to call this method and would loop.
	 */
	public void animateOutAndDismiss()
	{
		ObjectAnimator outAnimator = ObjectAnimator.ofFloat(dialogLayout, "x",
				DisplayUtil.getScreenWidth(getActivity()) - DisplayUtil.dp2px(getActivity(), 130.0F),
				DisplayUtil.getScreenWidth(getActivity()));
		outAnimator.setDuration(250);
		outAnimator.addListener(new Animator.AnimatorListener()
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
		outAnimator.start();
	}

	@Override
	public void dismiss()
	{
		// Routes every dismiss() call through the exit animation; the fragment is actually removed
		// when that animation ends.
		animateOutAndDismiss();
	}

	public void setOnChangeEffectsListener(EffectsChangeListener listener)
	{
		this.effectsListener = listener;
	}

	/**
	 * Both callbacks receive true when the effect is on and false when the user has switched it
	 * off.
	 */
	public interface EffectsChangeListener
	{
		void onWelcomeChatToggled(boolean open);

		void onGiftChatToggled(boolean open);
	}
}
