/*
 * Serializable value object for one store location: name, address, area, phone, rating, image,
 * content, latitude and longitude as strings, plus locat, desc and type. It travels between
 * screens as the "currItem" intent extra. BaiduMapActivity shows its area, address and
 * coordinates, and StoreErrorActivity uses its id, address and coordinates.
 */
package com.selterio.info.bean;

import java.io.Serializable;

public class StoreLocaBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String address;
	private String area;
	private String content;
	private String desc;
	private String id;
	private String img;
	/**
	 * Latitude and longitude stay strings: nothing here parses them or checks a range, and the
	 * screens that use them print them as received.
	 */
	private String latitude;
	private String locat;
	private String longitude;
	private String name;
	private String phone;
	private String rating;
	private String type;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLocat() {
		return locat;
	}

	public void setLocat(String locat) {
		this.locat = locat;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setType(String type) {
		this.type = type;
	}
}
