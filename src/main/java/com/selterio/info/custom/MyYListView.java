/*
 * List that stops intercepting a gesture once its summed horizontal travel exceeds its vertical
 * travel, so a child such as a ViewPager in a header row keeps sideways swipes while vertical
 * drags still scroll the list.
 */
package com.selterio.info.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 首页列表：横向滑动交给头部的ViewPager(广告)，纵向滑动由列表处理
 */
public class MyYListView extends ListView {

	private float xDistance, yDistance, xLast, yLast;

	public MyYListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			xDistance += Math.abs(ev.getX() - xLast);
			yDistance += Math.abs(ev.getY() - yLast);
			xLast = ev.getX();
			yLast = ev.getY();
			// After moves totalling 10 pixels sideways and 4 down, 10 > 4, so the child keeps the
			// gesture; the totals restart on each down.
			if (xDistance > yDistance) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
