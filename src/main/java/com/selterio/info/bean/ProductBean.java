/*
 * Serializable value object for one product. It holds strings for name, company, content, fit,
 * spec, rating, lnumber, id and img, an images list, and relates and stores as lists of string
 * lists. Accessors keep references as they are given, so a list obtained from a getter is the
 * bean's own.
 */
package com.selterio.info.bean;

import java.io.Serializable;
import java.util.List;

public class ProductBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String company;
	private String content;
	private String fit;
	private String id;
	private List<String> images;
	private String img;
	private String lnumber;
	private String name;
	private String rating;
	/**
	 * Each entry of relates and stores is itself a list of strings; this class fixes neither the
	 * inner length nor what each position holds, so readers must match whatever filled it.
	 */
	private List<List<String>> relates;
	private String spec;
	private List<List<String>> stores;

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

	public String getFit() {
		return fit;
	}

	public void setFit(String fit) {
		this.fit = fit;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getLnumber() {
		return lnumber;
	}

	public void setLnumber(String lnumber) {
		this.lnumber = lnumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public List<List<String>> getRelates() {
		return relates;
	}

	public void setRelates(List<List<String>> relates) {
		this.relates = relates;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public List<List<String>> getStores() {
		return stores;
	}

	public void setStores(List<List<String>> stores) {
		this.stores = stores;
	}
}
