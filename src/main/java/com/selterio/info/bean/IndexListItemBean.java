/*
 * Serializable value object for one index-list entry. It holds text strings such as title,
 * content, desc, from, company, name, fit and date, the image strings img and pic, a productId, a
 * read flag and an integer type. Each accessor stores or returns its field without checks, and
 * until they are set, read is false and type is 0, which are Java's defaults.
 */
package com.selterio.info.bean;

import java.io.Serializable;

public class IndexListItemBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps objects written by ObjectOutputStream, such as cached lists,
	 * readable after compatible edits to the class; changing the value makes every existing
	 * serialized copy fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String company;
	private String content;
	private String date;
	private String desc;
	private String fit;
	private String from;
	private String id;
	private String img;
	private String name;
	private String pic;
	private String productId;
	private boolean read;
	private String title;
	private int type;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFit() {
		return fit;
	}

	public void setFit(String fit) {
		this.fit = fit;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
