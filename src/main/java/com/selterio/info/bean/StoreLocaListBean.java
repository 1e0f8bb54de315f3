/*
 * Serializable page of StoreLocaBean items plus a total count; the items list is stored and
 * returned by reference, so changes made through the getter affect the bean.
 */
package com.selterio.info.bean;

import java.io.Serializable;
import java.util.List;

public class StoreLocaListBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<StoreLocaBean> storeLocaListItems;
	private int total;

	public List<StoreLocaBean> getStoreLocaListItems() {
		return storeLocaListItems;
	}

	public void setStoreLocaListItems(List<StoreLocaBean> storeLocaListItems) {
		this.storeLocaListItems = storeLocaListItems;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
