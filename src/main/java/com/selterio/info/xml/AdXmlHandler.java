/*
 * Turns an ad XML feed into one AdListBean and posts it to the Android Handler given at
 * construction. Each item element opens an AdBean and stores its id. The img, url and title
 * children then set fields from their data attributes. Closing the item appends the bean, and
 * endDocument sends the result under the key "adList".
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.AdBean;
import com.selterio.info.bean.AdListBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析广告XML工具类
 */
public class AdXmlHandler extends DefaultHandler {
	private List<AdBean> adLists; 
	private AdListBean adList;
	private AdBean ad;
	private Handler handler;
	public AdXmlHandler(Handler handler) {
		super();
		this.handler = handler;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// Both containers are rebuilt per document, so a reused instance starts each parse empty.
		adList = new AdListBean();
		adLists = new ArrayList<AdBean>();
	}

	@Override
	public void startElement(String namespaceURL, String localName, String qName,
			Attributes attrs) throws SAXException {
		
		if(localName.equals("item")){
			ad = new AdBean();
			ad.setId(attrs.getValue("id"));
		}
		
		if(localName.equals("img")){
			ad.setImg(attrs.getValue("data"));
		}
		
		if(localName.equals("url")){
			ad.setUrl(attrs.getValue("data"));
		}
		if(localName.equals("title")){
			ad.setTitle(attrs.getValue("data"));
		}
	}
	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		
		if(localName.equals("item") && ad!=null){
			adLists.add(ad);
			// The same list object is set again after every item; a document with no item elements
			// never calls setAdLists.
			adList.setAdLists(adLists);
		}
	}
	@Override
	public void endDocument() throws SAXException {
		Message message = new Message();
		Bundle bd = new Bundle();
		bd.putSerializable("adList", adList);
		message.setData(bd);
		// The receiver tells ad results apart by what = 4.
		message.what = 4;     //成功标识
		handler.sendMessage(message);
	}
	
}
