/*
 * Serializable value object for one ad, holding id, image, title and URL strings that are filled
 * through setters and read back through getters, with no logic of its own.
 */
package com.selterio.info.bean;

import java.io.Serializable;

public class AdBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String img;
	private String title;
	private String url;

	public void setId(String id) {
		this.id = id;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
