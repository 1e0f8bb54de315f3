/*
 * Serializable wrapper around the list of AdBean entries, so the whole ad list can be written and
 * read as one object.
 */
package com.selterio.info.bean;

import java.io.Serializable;
import java.util.List;

public class AdListBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<AdBean> adLists;

	public List<AdBean> getAdLists() {
		return adLists;
	}

	public void setAdLists(List<AdBean> adLists) {
		this.adLists = adLists;
	}
}
