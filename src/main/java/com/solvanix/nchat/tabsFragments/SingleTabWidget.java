package com.solvanix.nchat.tabsFragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvanix.nchat.logger.ChatLogger;

/**
 * A row of equally wide tab indicators, each inflated from the layout given to setLayout. The
 * current tab's indicator is selected (state_selected); tapping an indicator makes it current and
 * tells the OnTabChangedListener.
 * An indicator shows its title in the view with id android.R.id.title (the id of the framework's
 * own tab indicators).
 */
public class SingleTabWidget extends LinearLayout {

	public interface OnTabChangedListener {
		void onTabChanged(int index);
	}

	private int layoutRes;
	private int currentTab = -1;
	private OnTabChangedListener onTabChangedListener;

	public SingleTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setLayout(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	/**
	 * Appends a tab; the indicator layout has no icon, so iconRes is not shown.
	 */
	public void addTab(int iconRes, String title) {
		try {
			View indicator = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
			((TextView) indicator.findViewById(android.R.id.title)).setText(title);
			final int index = getChildCount();
			indicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
					if (onTabChangedListener != null)
						onTabChangedListener.onTabChanged(index);
				}
			});
			addView(indicator, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			indicator.setSelected(index == currentTab);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	public void setCurrentTab(int index) {
		currentTab = index;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setOnTabChangedListener(OnTabChangedListener onTabChangedListener) {
		this.onTabChangedListener = onTabChangedListener;
	}
}
