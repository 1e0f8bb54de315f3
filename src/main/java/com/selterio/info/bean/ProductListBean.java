/*
 * Serializable page of ProductBean items plus a total count, both set by callers; the list is held
 * by reference, not copied.
 */
package com.selterio.info.bean;

import java.io.Serializable;
import java.util.List;

public class ProductListBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<ProductBean> productListItems;
	private int total;

	public List<ProductBean> getProductListItems() {
		return productListItems;
	}

	public void setProductListItems(List<ProductBean> productListItems) {
		this.productListItems = productListItems;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
