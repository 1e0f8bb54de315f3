/*
 * Pull-to-refresh list. The constructor adds an inflated header as the first row with its content
 * height set to 0, and onTouchEvent grows that height while the user drags down at the top.
 * Releasing beyond the header's original layout height pins the header at that height, shows the
 * progress bar and calls onRefresh; releasing earlier collapses it. While a refresh is running,
 * pulls are ignored until the owner calls stopRefresh.
 */
package com.selterio.info.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selterio.info.R;

/**
 * 下拉刷新的ListView：列表在顶部时向下拉出头部，超过头部高度松开即刷新
 */
public class MyListView extends ListView {

	/**
	 * Drag distance is divided by this ratio, so a 90-pixel move grows the header by 50 pixels.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private ImageView mArrow;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mHeaderViewHeight;
	private boolean mRefreshing = false;
	private float mLastY = -1;
	private IMyListViewListener mListViewListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mylistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// The layout's declared height becomes the release threshold, and it must be read before
		// setVisibleHeight(0) overwrites it.
		mHeaderViewHeight = mHeaderContent.getLayoutParams().height;
		setVisibleHeight(0);
		addHeaderView(mHeaderView);
	}

	public void setMyListViewListener(IMyListViewListener l) {
		mListViewListener = l;
	}

	public void setRefreshTime(String time) {
		mTimeTextView.setText(time);
	}

	/**
	 * 刷新完成，收起头部
	 */
	public void stopRefresh() {
		mRefreshing = false;
		mArrow.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintTextView.setText(R.string.mylistview_header_normal);
		setVisibleHeight(0);
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Clamping at 0 lets an upward drag shrink the header without the height going negative.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A pull counts only when no refresh is running, the first row is showing, and either
			// the header is already open or the finger moves down; otherwise the event scrolls the
			// list normally.
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				mHintTextView.setText(getVisibleHeight() > mHeaderViewHeight
						? R.string.mylistview_header_ready : R.string.mylistview_header_normal);
				setSelection(0);
				// Consuming the move keeps ListView from also scrolling the rows.
				return true;
			}
			break;
		default:
			// Every action other than down and move, such as up or cancel, ends the pull and
			// decides between a refresh and a collapse.
			mLastY = -1;
			if (!mRefreshing && getFirstVisiblePosition() == 0 && getVisibleHeight() > 0) {
				// The comparison is strict: with a 60-pixel threshold, a release at 61 starts a
				// refresh, while a release at exactly 60 collapses the header.
				if (getVisibleHeight() > mHeaderViewHeight) {
					mRefreshing = true;
					mArrow.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					mHintTextView.setText(R.string.mylistview_header_loading);
					setVisibleHeight(mHeaderViewHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新的回调
	 */
	public interface IMyListViewListener {
		void onRefresh();
	}
}
