/*
 * Parses search results into an IndexListBean and posts it to an Android Handler under "indexList"
 * with what = 1. While forecastTag is true, each item opens an IndexListItemBean that its title,
 * desc, from, date and img children fill from data attributes. After the closing items tag, only
 * total and refresh are read. Each closed item is set to type 0 and unread before it is appended,
 * and the list is attached to the bean when total closes.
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
 * 搜索返回信息 XML 解析类
 */
public class SearchResultXmlHandler extends DefaultHandler {

	//搜索结果列表
	private IndexListBean indexList;
	private List<IndexListItemBean> indexListItems;
    private IndexListItemBean indexListItem;
	private Handler handler;
	/**
	 * Starts true for the result entries and turns false at the closing items tag; startDocument
	 * leaves it unchanged.
	 */
	private boolean forecastTag = true;
    public SearchResultXmlHandler(Handler handler) {
		super();
		this.handler = handler;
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
				// The date is cut at the first space, so "A B" is stored as "A", and a value
				// without a space is kept whole.
				indexListItem.setDate(date.substring(0, date.indexOf(" ")!=-1?date.indexOf(" "):date.length()));
			}
			
			if(localName.equals("img")){
				indexListItem.setImg(attrs.getValue("data"));
			}
		}else{
			if(localName.equals("total")){
				String total = attrs.getValue("data");
				// No data attribute gives total 0; text that is not an integer makes parseInt
				// throw.
				indexList.setTotal(total!=null?Integer.parseInt(total):0);
			}
			
			if(localName.equals("refresh")){
				String refresh = attrs.getValue("data");
				// Gives true only for "true" in any letter case; null or other text gives false.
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
			// Nulling the item makes the null check ignore a closing item that has no open bean.
			indexListItem = null;
		}
		
		if(localName.equals("total")){
			// Results reach the bean only here, so a document without total yields a bean with no
			// attached list.
			indexList.setIndexListItems(indexListItems);
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		Message message = new Message();
		Bundle bd = new Bundle();
		bd.putSerializable("indexList", indexList);
		message.setData(bd);
		message.what = 1;     //成功标识
		handler.sendMessage(message);
	}
	
}
