/*
 * Serializable page of index-list items, together with a refresh flag and a total count. The list
 * is stored by reference, so callers that add through getIndexListItems() change the bean's own
 * list, as the tests' cache helper does.
 */
package com.selterio.info.bean;

import java.io.Serializable;
import java.util.List;

public class IndexListBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<IndexListItemBean> indexListItems;
	private boolean refresh;
	private int total;

	public List<IndexListItemBean> getIndexListItems() {
		return indexListItems;
	}

	public void setIndexListItems(List<IndexListItemBean> indexListItems) {
		this.indexListItems = indexListItems;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
