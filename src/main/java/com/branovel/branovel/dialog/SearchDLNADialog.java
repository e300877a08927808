/*
 * Shows a bottom sheet for picking a DLNA device, a cybergarage UPnP Device, for the video named
 * in setVideoInfo. createContentView fills in the video name, clarity and current Wi-Fi name and
 * loads a bundled help page. It then lists the devices DlnaManager already knows, or shows a
 * searching state that turns into a not-found message after 3 seconds. While the sheet is open it
 * is DlnaManager's device-found listener. Each discovery cancels the timeout and reloads the grid
 * from the manager's list. A tapped grid item is passed to DeviceSelectListener, and closing
 * slides the sheet down, fades the background and detaches from DlnaManager.
 */
package com.branovel.branovel.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.branovel.branovel.R;
import com.branovel.branovel.cyberlink.DlnaManager;
import com.branovel.branovel.util.DisplayUtil;
import com.branovel.branovel.util.NetworkUtil;

import java.util.List;

import org.cybergarage.upnp.Device;

public class SearchDLNADialog extends BaseDialogFragment
{
	View bgView;
	View scrollView;

	TextView wifiText;
	TextView nameText;
	TextView clarityText;
	GridView deviceGrid;

	WebView helpWebView;

	View searchView;
	View progressBar;
	TextView searchText;

	/**
	 * The pending timeout is kept so it can be removed from searchView's queue when a device
	 * arrives or the sheet closes.
	 */
	Runnable timeoutRunnable;

	/**
	 * Holds the list passed to setDevices, here the one DlnaManager.getDevices returns. Both the
	 * adapter and the item click handler index into it.
	 */
	List<Device> devices;

	/**
	 * Stored so setVideoInfo works before the view exists; createContentView copies these into the
	 * text views, showing null as an empty string.
	 */
	String videoName;
	String videoClarity;

	DeviceSelectListener deviceSelectListener;

	/**
	 * Attached only to the slide-out animation, so the fragment is removed once the sheet has
	 * finished moving off screen.
	 */
	Animation.AnimationListener dismissListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			dismissAllowingStateLoss();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}
	};

	public void setOnDeviceSelectListener(DeviceSelectListener deviceSelectListener)
	{
		this.deviceSelectListener = deviceSelectListener;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		return createContentView();
	}

	public View createContentView()
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_search_dlna, null);

		bgView = view.findViewById(R.id.viewBg);
		scrollView = view.findViewById(R.id.scrollView);
		wifiText = view.findViewById(R.id.tvNowWifi);
		nameText = view.findViewById(R.id.tvName);
		clarityText = view.findViewById(R.id.tvClarity);
		searchView = view.findViewById(R.id.viewSearchView);
		deviceGrid = view.findViewById(R.id.gvDevice);
		progressBar = view.findViewById(R.id.progressBar);
		searchText = view.findViewById(R.id.tvSearchText);
		helpWebView = view.findViewById(R.id.wvHelp);

		wifiText.setText("当前WIFI:" + NetworkUtil.getNetworkName(getActivity().getApplication()));
		nameText.setText(videoName == null ? "" : videoName);
		clarityText.setText(videoClarity == null ? "" : videoClarity);

		helpWebView.loadUrl("file:///android_asset/dlna_help_web/index.html");

		deviceGrid.setAdapter(new DeviceAdapter());

		// The translation starts one screen height below the sheet's place and ends at 0, so the
		// sheet rises from the bottom over 200 ms while the background fades in over the same
		// time.
		Animation inSlideAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, DisplayUtil.getScreenHeight(getActivity()),
				Animation.ABSOLUTE, 0f);
		inSlideAnimation.setDuration(200);

		Animation inAlphaAnimation = new AlphaAnimation(0f, 1f);
		inAlphaAnimation.setDuration(200);

		scrollView.startAnimation(inSlideAnimation);
		bgView.startAnimation(inAlphaAnimation);

		setupListeners();

		// setupListeners runs first, so a device found once the search has begun cancels the
		// timeout. The timeout is started only when DlnaManager has no devices yet; otherwise the
		// search view is hidden and the known devices are shown at once.
		if (DlnaManager.getInstance().getDevices().size() == 0)
		{
			setSearchState(1);
			startSearchTimeout();
		}
		else
		{
			setSearchState(0);
			setDevices(DlnaManager.getInstance().getDevices());
		}

		return view;
	}

	public void setupListeners()
	{
		bgView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideWithAnimation();
			}
		});

		// The callback is moved to the UI thread before touching views, since DlnaManager may call
		// it from another thread. hideWithAnimation and onDestroyView clear it so a closed dialog
		// gets no more calls.
		DlnaManager.getInstance().setDeviceFoundListener(new DlnaManager.DeviceFoundListener()
		{
			@Override
			public void onDeviceFound(Device device)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						cancelSearchTimeout();

						// The search view is hidden only if the list is non-empty. If it were
						// empty, the view would stay as it is even though the timeout has already
						// been cancelled.
						if (DlnaManager.getInstance().getDevices().size() != 0)
						{
							setSearchState(0);
						}

						setDevices(DlnaManager.getInstance().getDevices());
					}
				});
			}
		});

		deviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (deviceSelectListener != null)
				{
					// The position indexes the same devices list the adapter counts, so the
					// selected Device matches the cell that was tapped.
					deviceSelectListener.onDeviceSelected(devices.get(position));
				}
			}
		});
	}

	/**
	 * Safe to call before or after the view is built: the values are always remembered, and the
	 * text views are updated only once initViews has found them.
	 */
	public void setVideoInfo(String name, String clarity)
	{
		videoName = name;
		videoClarity = clarity;

		if (nameText != null)
		{
			nameText.setText(name == null ? "" : name);
		}

		if (clarityText != null)
		{
			clarityText.setText(clarity == null ? "" : clarity);
		}
	}

	/**
	 * State 0 hides the search view. State 1 shows the spinner with the searching message, and
	 * state 2 hides the spinner and shows the not-found message. Any other value only makes the
	 * search view visible.
	 */
	public void setSearchState(int state)
	{
		searchView.setVisibility(View.VISIBLE);
		if (state == 0)
		{
			searchView.setVisibility(View.GONE);
		}
		else if (state == 1)
		{
			progressBar.setVisibility(View.VISIBLE);
			searchText.setText("正在搜索可投屏设备");
		}
		else if (state == 2)
		{
			searchText.setText("未发现可投屏的设备");
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Removing the previous runnable leaves at most one timeout pending. The new one runs on
	 * searchView's handler after 3000 ms and switches to state 2.
	 */
	public void startSearchTimeout()
	{
		if (timeoutRunnable != null)
		{
			searchView.removeCallbacks(timeoutRunnable);
		}

		timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				setSearchState(2);
			}
		};
		searchView.postDelayed(timeoutRunnable, 3000);
	}

	public void cancelSearchTimeout()
	{
		if (timeoutRunnable != null)
		{
			searchView.removeCallbacks(timeoutRunnable);
		}
	}


	public void hideWithAnimation()
	{
		// The timeout and the discovery listener are cleared before the animation starts, so
		// neither can change the views while the sheet is leaving.
		cancelSearchTimeout();
		DlnaManager.getInstance().setDeviceFoundListener(null);

		// Mirrors the entrance, moving from 0 down to one screen height in 200 ms. Only this
		// animation carries dismissListener, so its end decides when the fragment goes.
		Animation outSlideAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, 0f,
				Animation.ABSOLUTE, DisplayUtil.getScreenHeight(getActivity()));

		outSlideAnimation.setDuration(200);
		outSlideAnimation.setAnimationListener(dismissListener);

		Animation outAlphaAnimation = new AlphaAnimation(1f, 0f);
		outAlphaAnimation.setDuration(200);

		bgView.startAnimation(outAlphaAnimation);
		scrollView.startAnimation(outSlideAnimation);
	}

	@Override
	public void dismiss()
	{
		hideWithAnimation();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// A dialog removed without hideWithAnimation, e.g. with its host, must not stay the
		// listener: a later device would reach a fragment without an activity.
		DlnaManager.getInstance().setDeviceFoundListener(null);
	}

	/**
	 * The adapter check lets this be called before setAdapter without failing; once an adapter is
	 * set, the grid is redrawn from the new list.
	 */
	public void setDevices(List<Device> devices)
	{
		this.devices = devices;
		if (deviceGrid.getAdapter() != null)
			((BaseAdapter) deviceGrid.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Reads the dialog's devices field directly; a null list counts as zero cells.
	 */
	class DeviceAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			if (devices == null)
				return 0;
			return devices.size();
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
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_fragment_search_dlna, null);
			}

			View dividerView = convertView.findViewById(R.id.viewDiving);
			TextView deviceNameText = convertView.findViewById(R.id.tvDeviceName);
			TextView deviceStatusText = convertView.findViewById(R.id.tvStatus);

			deviceNameText.setText(devices.get(position).getFriendlyName());

			// The divider is hidden only in the first cell. A recycled cell gets its visibility
			// set again each time it is bound.
			dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

			return convertView;
		}
	}

	public interface DeviceSelectListener
	{
		void onDeviceSelected(Device device);
	}
}
