/*
 * Orders StoreLocaBean objects by locat, read as an integer, ascending, with null or empty treated
 * as 0.
 */
package com.selterio.info.util;

import com.selterio.info.bean.StoreLocaBean;

import java.util.Comparator;

public class StoreLocaComparator implements Comparator<StoreLocaBean> {

	@Override
	public int compare(StoreLocaBean bean1, StoreLocaBean bean2) {
		// 按locat排序
		String a1 = bean1.getLocat();
		String a2 = bean2.getLocat();
		// a1为null或空时转为0
		if (a1 == null || a1.equals("")) {
			a1 = "0";
		}
		// a2为null或空时转为0
		if (a2 == null || a2.equals("")) {
			a2 = "0";
		}
		int aint1 = Integer.parseInt(a1);
		int aint2 = Integer.parseInt(a2);
		// Example: "12" against "3" gives 9, so "3" sorts first. Non-numeric text throws
		// NumberFormatException.
		return aint1 - aint2;
	}

}
