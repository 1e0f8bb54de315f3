/*
 * Parses a product list into a ProductListBean and posts it to an Android Handler under the key
 * "indexList" with what = 1. Until the closing items tag, each item opens a ProductBean whose
 * name, fit, specification and img children fill it from data attributes. After that, only total
 * is read. Closed items are appended in document order, and the list is attached when total
 * closes.
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.ProductBean;
import com.selterio.info.bean.ProductListBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductXmlHandler extends DefaultHandler {

	//商品列表
	private ProductListBean productList;
	private List<ProductBean> productItems;
    private ProductBean product;
	private Handler handler;
	/**
	 * True while product entries are read; the closing items tag sets it false, and startDocument
	 * does not reset it.
	 */
	private boolean forecastTag = true;
	
    public ProductXmlHandler(Handler handler) {
		super();
		this.handler = handler;
	}
	@Override
	public void startDocument() throws SAXException {
		productList = new ProductListBean();
		productItems = new ArrayList<ProductBean>();
	}
	
	@Override
	public void startElement(String namespaceURL, String localName,
			String qName, Attributes attrs) throws SAXException {
		
		//商品条目
		if(forecastTag){
			if(localName.equals("item")){
				product = new ProductBean();
				product.setId(attrs.getValue("id"));
			}
			
			if(localName.equals("name")){
				product.setName(attrs.getValue("data"));
			}
			
			if(localName.equals("fit")){
				product.setFit(attrs.getValue("data"));
			}
			
			if(localName.equals("specification")){
				product.setSpec(attrs.getValue("data"));
			}
			if(localName.equals("img")){
				product.setImg(attrs.getValue("data"));
			}
			
		}else{
			if(localName.equals("total")){
				String total = attrs.getValue("data");
				// A missing data attribute gives 0, while non-numeric text makes parseInt throw
				// NumberFormatException.
				productList.setTotal(total!=null?Integer.parseInt(total):0);
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		if(localName.equals("items")){
			forecastTag = false;
		}
		
		if(localName.equals("item") && product!=null){
			productItems.add(product);
			// Clearing the bean lets the null check skip a closing item without an open product.
			product = null;
		}
		
		if(localName.equals("total")){
			// Without a total element the collected products are not attached to the list bean.
			productList.setProductListItems(productItems);
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		Message message = new Message();
		Bundle bd = new Bundle();
		// The key is "indexList" although the value is a ProductListBean, so the receiver must
		// read that key.
		bd.putSerializable("indexList", productList);
		message.setData(bd);
		message.what = 1;     //成功标识
		handler.sendMessage(message);
	}
}
