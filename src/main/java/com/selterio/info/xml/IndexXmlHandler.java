/*
 * Parses a first-page article list into an IndexListBean and posts it, with the caller's
 * currIndex, addType and isset values, to an Android Handler. While forecastTag is true, each item
 * opens an IndexListItemBean whose title, desc, from, date and img children fill it from data
 * attributes. Closing items switches to the summary phase, where only total and refresh are read.
 * Finished items are marked type 0 and unread before being appended, and the list is attached to
 * the bean when total closes.
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 首页加载 XML 解析类
 */
public class IndexXmlHandler extends DefaultHandler {

	//首页文章列表
	private IndexListBean indexList;
	private List<IndexListItemBean> indexListItems;
    private IndexListItemBean indexListItem;
	private Handler handler;
	/**
	 * Starts true so elements before the closing items tag are read as article fields;
	 * startDocument does not reset it, so it stays false after the first document.
	 */
	private boolean forecastTag = true;
	private int currIndex;
	private int addType;
	private boolean isset;
    /**
     * currIndex, addType and isset play no part in parsing and are only copied into the outgoing
     * message.
     */
    public IndexXmlHandler(Handler handler,int currIndex,int addType,boolean isset) {
		super();
		this.handler = handler;
		this.currIndex = currIndex;
		this.addType = addType;
		this.isset = isset;
	}
	@Override
	public void startDocument() throws SAXException {
		indexList = new IndexListBean();
		indexListItems = new ArrayList<IndexListItemBean>();
	}
	
	@Override
	public void startElement(String namespaceURL, String localName,
			String qName, Attributes attrs) throws SAXException {
		
		//文章预告
		if(forecastTag){
			if(localName.equals("item")){
				indexListItem = new IndexListItemBean();
				indexListItem.setId(attrs.getValue("id"));
			}
			
			if(localName.equals("title")){
				indexListItem.setTitle(attrs.getValue("data"));
			}
			
			if(localName.equals("desc")){
				indexListItem.setDesc(attrs.getValue("data"));
			}
			
			if(localName.equals("from")){
				indexListItem.setFrom(attrs.getValue("data"));
			}
			if(localName.equals("date")){
				String date = attrs.getValue("data");
				// Keeps the text before the first space, so "A B" becomes "A"; a value with no
				// space is kept whole.
				indexListItem.setDate(date.substring(0, date.indexOf(" ")!=-1?date.indexOf(" "):date.length()));
			}
			
			if(localName.equals("img")){
				indexListItem.setImg(attrs.getValue("data"));
			}
		}else{
			if(localName.equals("total")){
				String total = attrs.getValue("data");
				// A missing data attribute gives total 0, while non-numeric text makes parseInt
				// throw NumberFormatException.
				indexList.setTotal(total!=null?Integer.parseInt(total):0);
			}
			
			if(localName.equals("refresh")){
				String refresh = attrs.getValue("data");
				// parseBoolean gives true only for "true" in any letter case; null or any other
				// text gives false.
				indexList.setRefresh(Boolean.parseBoolean(refresh));
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		
		if(localName.equals("items")){
			forecastTag = false;
		}
		
		if(localName.equals("item") && indexListItem!=null){
			
			indexListItem.setType(0);
			indexListItem.setRead(false);
			indexListItems.add(indexListItem);
			// Clearing the current item makes the null check skip a closing item that has no open
			// bean.
			indexListItem = null;
		}
		
		if(localName.equals("total")){
			// Items reach the bean only here, so output without a total element carries no
			// attached list.
			indexList.setIndexListItems(indexListItems);
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		
		Message message = new Message();
		Bundle bd = new Bundle();
		// The receiver reads these four keys, and what = 1 below, so their names must match.
		bd.putSerializable("indexList", indexList);
		bd.putInt("currIndex", currIndex);
		bd.putInt("addType", addType);
		bd.putBoolean("isset", isset);
		message.setData(bd);
		
		message.what = 1;     //成功标识
		handler.sendMessage(message);
	}
}
