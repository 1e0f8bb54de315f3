/*
 * Reads one detail record into an IndexListItemBean. The attributes of info, name, company, fit,
 * pic and productId set fields directly, while the text inside content is collected through
 * characters. The tag field turns text capture on at the content start tag and off at the next end
 * tag, when the gathered text is stored. endDocument posts the bean under "listItem" with what =
 * 1.
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.IndexListItemBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 列表页面详情 XML 解析类
 */
public class InfoXmlHandler extends DefaultHandler {
	
	private IndexListItemBean listItem;
	private Handler handler;
	/**
	 * Holds "content" only between content's start tag and the next end tag of any element;
	 * otherwise it is empty and characters ignores text.
	 */
	private String tag = "";
	/**
	 * Accumulates content text across characters calls; startDocument does not clear it.
	 */
	private String content= "";
	
	public InfoXmlHandler(Handler handler) {
		super();
		this.handler = handler;
	}
	
	@Override
	public void startDocument() throws SAXException {
		listItem = new IndexListItemBean();
	}
	
	@Override
	public void startElement(String namespaceURL, String localName,
			String qName, Attributes attrs) throws SAXException {
		
		if(localName.equals("info")){
			listItem.setId(attrs.getValue("id"));
		}
		
		if(localName.equals("content")){
			tag = localName;
		}
		
		if(localName.equals("name")){
			listItem.setName(attrs.getValue("data"));
		}
		
		if(localName.equals("company")){
			listItem.setCompany(attrs.getValue("data"));
		}
		
		if(localName.equals("fit")){
			listItem.setFit(attrs.getValue("data"));
		}
		
		if(localName.equals("pic")){
			listItem.setPic(attrs.getValue("data"));
		}
		
		if(localName.equals("productId")){
			listItem.setProductId(attrs.getValue("data"));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tag.equals("content")) {
			// SAX may split one text node into several callbacks, so chunks are appended rather
			// than assigned.
			content += new String(ch,start,length);
		}
	}

	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		// The first end tag after content opens, even a nested child's, stores the text and stops
		// capture.
		if (tag.equals("content")) {
			tag = "";
			listItem.setContent(content);
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		Message message = new Message();
		Bundle bd = new Bundle();
		bd.putSerializable("listItem", listItem);
		message.setData(bd);
		message.what = 1;     //成功标识
		handler.sendMessage(message);
	}
}
