/*
 * SAX callback handler that turns a store-location XML feed into a StoreLocaListBean and posts it
 * to an Android Handler. startDocument creates the empty list bean and item list. startElement
 * builds one StoreLocaBean per "item" from its child elements' "data" attributes. endElement adds
 * each finished item, and on the closing "items" attaches the item list to the list bean.
 * endDocument wraps the list bean in a Bundle and sends a single Message.
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.StoreLocaBean;
import com.selterio.info.bean.StoreLocaListBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StoreLocaXmlHandler extends DefaultHandler {

	private Handler handler;
	
    private int addType;
	
	private StoreLocaListBean storeLocaList;
	private List<StoreLocaBean> storeLocaItems;
	private StoreLocaBean storeLoca;
	
	// true until the closing "items" element; afterwards only "total" is read
	private boolean forecastTag = true;
	
	/**
	 * Holds "content" only while inside a content element, so characters() collects text from that
	 * element alone.
	 */
	private String tag = "";
	
	/**
	 * Accumulates text across characters() calls, since SAX may deliver one element's text in
	 * several chunks.
	 */
	private String content = "";
	
	private int type;
	
	public StoreLocaXmlHandler(Handler h, int add, int tp) {
		this.handler = h;
		this.addType = add;
		this.type = tp;
	}
	
	
	@Override
	public void startDocument() throws SAXException {

		storeLocaList = new StoreLocaListBean();
		storeLocaItems = new ArrayList<StoreLocaBean>();
		
	}
	
	@Override
	public void startElement(String namespaceURL, String localName,
			String qName, Attributes attrs) throws SAXException {
		
		if(forecastTag) {
		
			if(localName.equals("item")) {
				storeLoca = new StoreLocaBean();
				storeLoca.setId(attrs.getValue("id"));
				// Type defaults to "1" unless a later "type" child element overrides it.
				storeLoca.setType("1");
			}
			
			if(localName.equals("name")) {
				storeLoca.setName(attrs.getValue("data"));
			}
			
			if(localName.equals("desc")) {
				storeLoca.setDesc(attrs.getValue("data"));
			}
			
			if(localName.equals("locat")) {
				storeLoca.setLocat(attrs.getValue("data"));
			}
			
			if(localName.equals("img")) {
				storeLoca.setImg(attrs.getValue("data"));
			}
			
			if(localName.equals("rating")) {
				storeLoca.setRating(attrs.getValue("data"));
			}
			
			if(localName.equals("area")) {
				storeLoca.setArea(attrs.getValue("data"));
			}
			
			if(localName.equals("phone")) {
				storeLoca.setPhone(attrs.getValue("data"));
			}
			
			if(localName.equals("longitude")) {
				storeLoca.setLongitude(attrs.getValue("data"));
			}
			
			if(localName.equals("latitude")) {
				storeLoca.setLatitude(attrs.getValue("data"));
			}
			
			if(localName.equals("address")) {
				storeLoca.setAddress(attrs.getValue("data"));
			}
			
			if(localName.equals("type")) {
				storeLoca.setType(attrs.getValue("data"));
			}
			
			if(localName.equals("content")) {
				tag = localName;
			}
			
		} else {
		
			if(localName.equals("total")) {
				String tot = attrs.getValue("data");
				// A missing data attribute gives a total of 0; a non-numeric one makes parseInt
				// throw NumberFormatException.
				storeLocaList.setTotal((tot != null) ? Integer.parseInt(tot) : 0);
			}
			
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
			
		if(tag.equals("content")) {
			content += new String(ch, start, length);
		}
		
	}
	
	@Override
	public void endElement(String namespaceURL, String localName,
			String qName) throws SAXException {
			
		// Runs on the first end tag after content starts, which is content's own end tag when it
		// has no children; it saves the gathered text and resets the buffer for the next item.
		if(tag.equals("content") && storeLoca != null) {
			tag = "";
			storeLoca.setContent(content);
			content = "";
		}
		
		if(localName.equals("items")) {
			forecastTag = false;
		}
		
		// Clearing storeLoca after adding it keeps a later end tag from adding the same item
		// twice.
		if(localName.equals("item") && storeLoca != null) {
			storeLocaItems.add(storeLoca);
			storeLoca = null;
		}
		
		if(localName.equals("items")) {
			storeLocaList.setStoreLocaListItems(storeLocaItems);
		}
			
	}
	
	@Override
	public void endDocument() throws SAXException {
	
		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putSerializable("indexList", storeLocaList);
		
		// type picks the message code. With 1 the message has what 1 and also carries addType,
		// with 2 it has what 6, and with any other value what stays 0. The list bean is always
		// stored under "indexList".
		if(type == 1) {	
			bd.putInt("addType",addType);
			msg.what = 1;
		} else if(type == 2) {
			msg.what = 6;
		}
		
		msg.setData(bd);
		handler.sendMessage(msg);
		
	}
	
}
