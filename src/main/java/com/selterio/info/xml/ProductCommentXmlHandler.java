/*
 * Collects comment records into a Vector of CommentBean and posts them, with the caller's type, to
 * an Android Handler as message 3 under the key "currItem". Each item element starts a bean with
 * its id. The userid, time, remark and reply children then fill it from data attributes, and
 * closing the item appends and clears it.
 */
package com.selterio.info.xml;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selterio.info.bean.CommentBean;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 评论辅助工具类
 */
public class ProductCommentXmlHandler extends DefaultHandler {
	private CommentBean comment;
	/**
	 * The Vector itself is the payload, and it is Serializable, as putSerializable needs.
	 */
	private Vector<CommentBean> comments;
	private Handler handler;
	/**
	 * Not used in parsing; passed back to the receiver under "type".
	 */
	private int type;
	
	public ProductCommentXmlHandler(Handler handler, int type) {
		super();
		this.handler = handler;
		this.type = type;
	}
	
	@Override
	public void startDocument() throws SAXException {
		comments = new Vector<CommentBean>();
    }
	
	@Override
	public void startElement(String namespaceURL, String localName,
			String qName, Attributes attrs) throws SAXException {
		if(localName.equals("item")){
			comment = new CommentBean();
			comment.setId(attrs.getValue("id"));
		}
		
		if(localName.equals("userid")){
			comment.setUserid(attrs.getValue("data"));
		}
		
		if(localName.equals("time")){
			String date = attrs.getValue("data");
			// Only the text before the first space is kept, so "A B" becomes "A".
			comment.setTime(date.substring(0, date.indexOf(" ")!=-1?date.indexOf(" "):date.length()));
		}
		
		if(localName.equals("remark")){
			comment.setRemark(attrs.getValue("data"));
		}
		
		if(localName.equals("reply")){
			comment.setReply(attrs.getValue("data"));
		}
	}
	
	@Override
	public void endElement(String namespaceURL, String localName, String qName)
			throws SAXException {
		if(localName.equals("item") && comment!=null){
			comments.add(comment);
			// Clearing the bean makes the null check skip a closing item that has no open comment.
			comment = null;
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		Message message = new Message();
		Bundle bd = new Bundle();
		bd.putSerializable("currItem", comments);
		bd.putInt("type", type);
		message.setData(bd);
		message.what = 3;	//评论
		handler.sendMessage(message);
	}
}
