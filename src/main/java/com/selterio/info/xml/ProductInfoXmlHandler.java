/*
 * Builds one ProductBean from a product detail document with product, picture, store and relate
 * sections. The tag field records the open section so that child names shared between sections,
 * such as img, name and item, are routed correctly. Product children set bean fields, picture img
 * values go into images, and store and relate items each become a list of strings. contag and
 * characters capture the product's content text, closing each section attaches its collection to
 * the bean, and endDocument posts the bean under "currItem" with what = 1.
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.ProductBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 商品详细信息加载 XML 解析类
 */
public class ProductInfoXmlHandler extends DefaultHandler {

	private ProductBean product;
	private List<List<String>> stores;
	private List<List<String>> relates;
	private List<String> list;
	private List<String> images;
	private Handler handler;
	/**
	 * Names the open section, "product", "picture", "store" or "relate", or is empty between
	 * sections; each closing section tag clears it.
	 */
	private String tag = "";
	/**
	 * Set to "content" while content text is captured, and cleared by the next end tag.
	 */
	private String contag = "";//检测商品内容
	private String content = "";
    public ProductInfoXmlHandler(Handler handler) {
		super();
		this.handler = handler;
	}
	@Override
	public void startDocument() throws SAXException {
		product = new ProductBean();
		images = new ArrayList<String>();
		stores = new ArrayList<List<String>>();
		relates = new ArrayList<List<String>>();
	}
	
	@Override
	public void startElement(String namespaceURL, String localName,
			String qName, Attributes attrs) throws SAXException {
		if(localName.equals("info")){
			// The info start tag replaces the bean made in startDocument, so fields set before
			// info are dropped.
			product = new ProductBean();
			product.setId(attrs.getValue("id"));
		}
		
		if(localName.equals("product")){
			tag = "product";
		}
		
		// Because this test follows the assignment above, the product element's own start tag also
		// runs through these checks.
		if(tag.equals("product")){
			
			if(localName.equals("name")){
				product.setName(attrs.getValue("data"));
			}
			
			if(localName.equals("fit")){
				product.setFit(attrs.getValue("data"));
			}
			
			if(localName.equals("company")){
				product.setCompany(attrs.getValue("data"));
			}
			
			if(localName.equals("lnumber")){
				product.setLnumber(attrs.getValue("data"));
			}
			
			if(localName.equals("img")){
				product.setImg(attrs.getValue("data"));
			}
			
			if(localName.equals("specification")){
				product.setSpec(attrs.getValue("data"));
			}
			if(localName.equals("ratbar")){
				product.setRating(attrs.getValue("data"));
			}
			
			if(localName.equals("content")){
				contag = "content";
			}
		}
		
		if(localName.equals("picture")){
			tag = "picture";
		}
		if(tag.equals("picture")){
			if(localName.equals("img")){
				// Under picture, each img adds one URL string to images.
				images.add(attrs.getValue("data"));
			}
		}
		
		if(localName.equals("store")){
			tag = "store";
		}
		if(tag.equals("store")){
			if(localName.equals("item")){
				// A store row is built in document order, such as [id, name, location, price] when
				// the children come in that order.
				list = new ArrayList<String>();
				list.add(attrs.getValue("id"));
			}
			
			if(localName.equals("name")){
				list.add(attrs.getValue("data"));
			}
			
			if(localName.equals("location")){
				list.add(attrs.getValue("data"));
			}
			
			if(localName.equals("price")){
				list.add(attrs.getValue("data"));
			}
		}
		
		if(localName.equals("relate")){
			tag = "relate";
		}
		if(tag.equals("relate")){
			if(localName.equals("item")){
				// A relate row follows the same pattern, such as [id, name, img].
				list = new ArrayList<String>();
				list.add(attrs.getValue("id"));
			}
			
			if(localName.equals("name")){
				list.add(attrs.getValue("data"));
			}
			
			if(localName.equals("img")){
				list.add(attrs.getValue("data"));
			}
		}
	}
	
	@Override 
	public void characters(char[] ch, int start, int length) 
			throws SAXException { 
		if (contag.equals("content")) { 
			// Text may arrive in several callbacks, so each chunk is appended.
			content += new String(ch,start,length); 
		}
	}
	
	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		// The first end tag after content starts, whatever its name, stores the gathered text and
		// ends capture.
		if (contag.equals("content")) { 
			contag = "";
			product.setContent(content);
		}
		if(localName.equals("product")){
			tag = "";
		}
		if(localName.equals("picture")){
			product.setImages(images);
			tag = "";
		}
		
		// Only items closed inside store are added to stores; clearing list means each row starts
		// from its own item tag.
		if(tag.equals("store") && localName.equals("item")){
			stores.add(list);
			list = null;
		}
		// Closing store attaches the rows and clears tag, so later name or item elements are not
		// routed as store data.
		if(localName.equals("store")){
			product.setStores(stores);
			tag = "";
		}
		
		// Relate rows are collected the same way, only while the relate section is open.
		if(tag.equals("relate") && localName.equals("item")){
			relates.add(list);
			list = null;
		}
		if(localName.equals("relate")){
			product.setRelates(relates);
			tag = "";
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		Message message = new Message();
		Bundle bd = new Bundle();
		bd.putSerializable("currItem", product);
		message.setData(bd);
		message.what = 1;     //成功标识
		handler.sendMessage(message);
	}
}
