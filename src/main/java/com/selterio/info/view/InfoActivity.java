/*
 * Shows one list item passed in the Intent as "currItem": the title, source, date and summary
 * appear at once, then 100 ms later either a cached copy already marked read is shown or the
 * detail is fetched over HTTP on a worker thread. The worker sends the raw response to MyHandler
 * as message 2; getXMLDate checks it with isConnection and parses it with InfoXmlHandler, which is
 * given the same handler, and a message 1 carrying the parsed bean reaches showInfo. showInfo
 * renders the HTML body and optional product panel, then writes the item back into its cached list
 * marked as read. currIndex picks the cache: 100 uses the favorites file through FileUtils, 101
 * uses no cache, and any other value uses the private file "HOMEDATA"+currIndex. Adding to
 * favorites runs on its own thread and reports back through message 7.
 */
package com.selterio.info.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.bean.ProductBean;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.AsyncImageLoader.ImgCallback;
import com.selterio.info.util.FileUtils;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.xml.InfoXmlHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class InfoActivity extends Activity {
	/**
	 * Created while the activity is constructed, so it is bound to the main thread; worker threads
	 * deliver results through it, and every UI change and toast therefore runs on the main thread.
	 */
	private MyHandler handler = new MyHandler(this);
    // 异步下载图片
  	AsyncImageLoader asyncImage;
  	private TextView content;
  	private ImageView productPic;
  	private ProgressBar refresh;
  	
  	/**
  	 * Read once in onCreate and never reassigned; it must be present in the Intent, since its
  	 * title is read right away.
  	 */
  	private IndexListItemBean saveItem;	//需要要保存站内信的内容bean
  	/**
  	 * Defaults to 0 when the extra is absent; 100 selects the favorites file, and 101 turns off
  	 * both the cache lookup and the cache write-back.
  	 */
  	private int currIndex=0;  //当前tab位置
  	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.asyncImage = new AsyncImageLoader(settings);
		//获取intent中的对象
		Intent intent=this.getIntent();
		this.saveItem=(IndexListItemBean)intent.getSerializableExtra("currItem");
		this.currIndex=intent.getIntExtra("currIndex", 0);
		TextView title=(TextView)findViewById(R.id.info_title);
		TextView from=(TextView)findViewById(R.id.info_from);
		TextView date=(TextView)findViewById(R.id.info_date);
		
		title.setText(this.saveItem.getTitle());	
		title.getPaint().setFakeBoldText(true);	//加粗
		
		date.setText("时间："+this.saveItem.getDate());
		from.setText("来自："+this.saveItem.getFrom());
		content=(TextView)findViewById(R.id.info_content);
		
		String data=this.saveItem.getDesc();	
		// The summary plus "..." is a placeholder until showInfo replaces it with the full HTML
		// body.
		content.setText(data+"...");
		content.setMovementMethod(LinkMovementMethod.getInstance());
		//返回按钮
		Button returnbtn=(Button)findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				InfoActivity.this.onBackPressed();
			}
		});
		
		refresh=(ProgressBar)findViewById(R.id.info_refresh);
		// The runnable runs on the main thread after 100 ms, so the cached-file read inside it
		// also happens on the main thread.
		this.handler.postDelayed(new Runnable(){
			public void run() {					
				IndexListItemBean fileDateItem=null;
				if(InfoActivity.this.currIndex!=101){
					fileDateItem=getDateInfoSDCard(InfoActivity.this.saveItem.getId(),InfoActivity.this.currIndex);//获取文件中的对象
				}
				// && binds tighter than ||, so this reads (cached copy exists and is read) or
				// (intent item is read); if only the intent item is read, it is shown as is, and
				// tag=false keeps it from being written back.
				if(fileDateItem!=null && fileDateItem.isRead() || InfoActivity.this.saveItem.isRead()){  
					showInfo(fileDateItem!=null && fileDateItem.isRead() ? fileDateItem : InfoActivity.this.saveItem,false);
				}else{  //区分通知
					// Neither copy is read, so the spinner stays until showInfo or a failure path
					// in getXMLDate or createTheadLoad hides it.
					refresh.setVisibility(View.VISIBLE);
					createTheadLoad(InfoActivity.this.saveItem.getId());
				}
			}
		 },100);
		
		Button rb1=(Button)findViewById(R.id.info_radio_btn1);
		rb1.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				addFavorite();
			}
			
		});
		
		Button rb2=(Button)findViewById(R.id.info_radio_btn2);
		rb2.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				shareInfo(InfoActivity.this.saveItem);
			}
			
		});
	}
	/**
	 * 展示内容
	 * */
	public void showInfo(IndexListItemBean currItem,boolean tag){
		
		if(currItem!=null){
			// Only self-closing img tags are removed, in lower or upper case; "<img src='a.png'>"
			// without "/>" is not matched. The stripped text is stored back into the bean, so the
			// stripped version is what gets cached later.
			currItem.setContent(currItem.getContent().replaceAll("<img[^>]*/>", "").replaceAll("<IMG[^>]*/>", ""));	
			content.setText(Html.fromHtml(currItem.getContent()));
			content.setMovementMethod(LinkMovementMethod.getInstance());
			
			// The product panel is shown only when the item has a non-blank name; otherwise only
			// the body is rendered.
			if(!(currItem.getName().trim()==null || currItem.getName().trim().equals(""))){
				LinearLayout bottomlayout=(LinearLayout)findViewById(R.id.info_bottomlayout); //产品信息div
				bottomlayout.setVisibility(View.VISIBLE);
				TextView name=(TextView)findViewById(R.id.info_name); 	//产品信息div
				TextView company=(TextView)findViewById(R.id.info_company);
				TextView fit=(TextView)findViewById(R.id.info_fit);
				productPic=(ImageView)findViewById(R.id.info_img1);
				name.getPaint().setFakeBoldText(true);					
				name.setText(currItem.getName());
				name.setMovementMethod(LinkMovementMethod.getInstance());
				company.setText(currItem.getCompany());
				fit.setText(currItem.getFit());
				
				//判断SD卡上是否有需要的图片
				productPic.setTag(currItem.getPic());
				// Both paths are handled: a bitmap returned at once is set below, and one that
				// arrives later is set through the callback, each only when non-null.
				Bitmap bitmap=asyncImage.loadImg(currItem.getPic(),new ImgCallback(){    
					public void refresh(Bitmap bitmap, String imageUrl) {
						 if(bitmap!=null){
							 Drawable drawable=new BitmapDrawable(bitmap);
							 productPic.setImageDrawable(drawable);
						}
					}
				 });
				if(bitmap!=null){		//本地下载
			 		Drawable drawable=new BitmapDrawable(bitmap);
			 		productPic.setImageDrawable(drawable);
			 	}
				
				// Copies the product fields into a final ProductBean so the click listener can
				// capture it and pass it to ProductActivity.
				final ProductBean tmpItem=new ProductBean();
				tmpItem.setId(currItem.getProductId());
				tmpItem.setFit(currItem.getFit());
				tmpItem.setName(currItem.getName());
				tmpItem.setCompany(currItem.getCompany());
				tmpItem.setImg(currItem.getPic());
				
				 //产品跳转
				RelativeLayout view_product=(RelativeLayout)((ImageView)findViewById(R.id.info_img2)).getParent();
				view_product.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent intent=new Intent(InfoActivity.this, ProductActivity.class);  //换成产品
						intent.putExtra("navTitle", "搜索");
						intent.putExtra("currItem", tmpItem);
						
						InfoActivity.this.startActivity(intent);		      
					}
				});
				//联系方式
				
				Button btn=(Button)findViewById(R.id.info_call);	//联系方式
				btn.setText("客服热线400-000-0000");
				btn.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent callIntent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
						InfoActivity.this.startActivity(callIntent);
					}
				});
			}
			
			// Hidden after rendering whether or not the product panel was shown.
			refresh.setVisibility(View.GONE);
			//数据保存至SD卡中
			if(tag && this.currIndex!=101){  //区分通知
				this.saveFileSDCard(currItem);
			}
		}
	}
	
	/**
	 * The merge and write run on a new thread; if the cache file is missing or unreadable,
	 * setDataInfo returns null and nothing is written.
	 */
	public void saveFileSDCard(final IndexListItemBean item){
		// 启动新的线程来保存数据
		new Thread(){
		public void run() {
			IndexListBean list=setDataInfo(item);
			//有新闻修改SD卡上的新闻列表数据
			if(list!=null){
				// The file names match those read back by getDateInfoSDCard, so the next visit
				// finds the item marked read.
				if(InfoActivity.this.currIndex==100){
					FileUtils.saveObjectToFile("21yod/info/favorite/","HOMEDATA100",list);
				}else{
					InfoActivity.this.saveFileData("HOMEDATA"+InfoActivity.this.currIndex, list);
				}
			}
		}
		}.start();
	}
	
	/**
	 * 按id在缓存的列表数据中查找对应的内容
	 */
	public IndexListItemBean getDateInfoSDCard(String id,int currIndex){
		 // Loads the same file that saveFileSDCard writes for this index, then returns the first
		 // item whose id equals id; returns null if the file is missing, unreadable, has no items,
		 // or has no match.
		 IndexListBean lists;
		 if(currIndex==100){
			 lists=(IndexListBean)FileUtils.loadObjectInFile("21yod/info/favorite/HOMEDATA100");
		 }else{
			 lists =(IndexListBean)loadFileData("HOMEDATA"+currIndex);
		 }
		 if(lists!=null){
			 List<IndexListItemBean> items = lists.getIndexListItems();
			 if(items!=null){
				 for(int i=0;i<items.size();i++){
					 IndexListItemBean itemtmp=items.get(i);
					 if(id.equals(itemtmp.getId())){
						 return itemtmp;
					 }
				 }
			 }
		 }
		 return null;
	}
	
	/**
	 * 将已下载的内容存到缓存列表中对应的IndexListItemBean，并标记为已读
	 */
	public  IndexListBean setDataInfo(IndexListItemBean item){
		 // Rereads the cached list and copies the body and product fields of the first item with a
		 // matching id, marking it read; title, date and source are kept. With no match, the list
		 // is returned unchanged and is still rewritten by the caller.
		 IndexListBean lists;
		 if(currIndex==100){
			 lists=(IndexListBean)FileUtils.loadObjectInFile("21yod/info/favorite/HOMEDATA100");
		 }else{
			 lists =(IndexListBean)loadFileData("HOMEDATA"+currIndex);
		 }
		 if(lists!=null){
			 List<IndexListItemBean> items = lists.getIndexListItems();
			 if(items!=null){
				 for(int i=0;i<items.size();i++){
					 IndexListItemBean itemtmp=items.get(i);
					 if(itemtmp.getId().equals(item.getId())){
						 itemtmp.setContent(item.getContent());
						 itemtmp.setFit(item.getFit()); //产品信息
						 itemtmp.setName(item.getName());
						 itemtmp.setCompany(item.getCompany());
						 itemtmp.setPic(item.getPic());
						 itemtmp.setProductId(item.getProductId());
						 itemtmp.setRead(true);
						 break;
					 }
				 }
			 }
		 }
		 return lists;
	}
	
	/**
	 * 储存文件
	 */ 
/***************************************************************************/	
 @SuppressLint("WorldReadableFiles")
 public void saveFileData(String fileName,Serializable object){   
	 // Writes the object with Java serialization into the app's private file area; the
	 // ObjectOutputStream is closed before the underlying stream. I/O failures are caught and
	 // dropped, so the caller cannot tell that a write failed.
	 FileOutputStream fos = null;
	 ObjectOutputStream oos = null;
	 try {   
		 fos = openFileOutput(fileName, Context.MODE_WORLD_READABLE);   
	     oos = new ObjectOutputStream(fos);   
	 
	     oos.writeObject(object);   
	 } catch (FileNotFoundException e) {   
	 } catch (IOException e) {   
	 } finally {
		 try {
			 if(oos!=null) oos.close();
			 if(fos!=null) fos.close();
		 } catch (IOException e) {
		 }
	 }
}  
 
 /**
  * 读取文件
  */ 
 public Object loadFileData(String fileName) {
	 // Any exception, including a missing file or a class that no longer matches the stored data,
	 // yields null, which callers treat as "no cache".
	 Object obj;
	 FileInputStream fis = null;
	 ObjectInputStream ois = null;
	 try {
		 fis = openFileInput(fileName);
		 ois = new ObjectInputStream(fis);
		 obj = ois.readObject();
	 } catch (Exception e) {
		 obj = null;
	 } finally {
		 try {
			 if(ois!=null) ois.close();
			 if(fis!=null) fis.close();
		 } catch (IOException e) {
		 }
	 }
	 return obj;
 }
	
	/**
	 * 获取XML数据
	 * */
	public void getXMLDate(String httpstr){
		//连接正常才解析，否则隐藏进度条
		if(this.isConnection(httpstr,true)){
			// The reader is namespace-aware and has external general and parameter entities turned
			// off; parse results leave only as messages that InfoXmlHandler sends to this.handler.
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
			    SAXParser saxParser = saxParserFactory.newSAXParser();
			    XMLReader xmlReader = saxParser.getXMLReader();
			    // 不解析外部实体
			    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    // Set the ContentHandler of the XMLReader
			    xmlReader.setContentHandler(new InfoXmlHandler(this.handler));
			    // Parse the xml-data
			    xmlReader.parse(new InputSource(new StringReader(httpstr)));
				} catch (Exception e) {
				    // Display any Errors, if occured
					e.printStackTrace();
					// On any parse error the spinner is hidden and a toast is shown, so the screen
					// keeps the summary placeholder.
					refresh.setVisibility(View.GONE);
					this.showMakeText("数据解析错误!");
			 }	
		}else{
			refresh.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Connectivity is checked first so no thread starts while offline; the worker always sends
	 * message 2 with the response or error string, and MyHandler routes it to getXMLDate on the
	 * main thread.
	 */
	public void createTheadLoad(final String id){
		//判断网络连接情况
		if(this.isConnectingToInternet()){
			new Thread(){
				public void run() {
					String httpstr=getHttpDataFormWeb("http://www.app-host.example/android/index!Detail.html2?key=YOUR_API_KEY&id="+id);	//走Web
					Message message= new Message();	
					message.what=2;
					Bundle bd=new Bundle();
					bd.putString("httpstr", httpstr);
					message.setData(bd);			
					InfoActivity.this.handler.sendMessage(message);
				}
			}.start();
		}else{
			this.showMakeText("无法连接，请检查网络是否可用!");
			refresh.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 判断是否网络连接
	 */
	@SuppressWarnings("deprecation")
	public boolean isConnectingToInternet(){

	    // Returns true as soon as any network reports CONNECTED; with no ConnectivityManager or no
	    // network info, it returns false.
	    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null)
	            for (int i = 0; i < info.length; i++)
	                if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                {
	                    return true;
	                }

	    }
	    return false;
	}
	
	/**
	 * 执行http操作
	 */
	public String getHttpDataFormWeb(String url){
		// Errors come back as marker strings that isConnection recognises. ClientProtocolException
		// and UnsupportedEncodingException both extend IOException, so they must be caught before
		// it, or they would be reported as ERROR_IO.
		String s="ERROR_CONN_TIMEOUT";
        try{
        	s=MyHttpClient.getContentByHttpGet(url);
        }catch(ClientProtocolException e){
        	s="ERROR_PROTOCOL";	//协议发生异常
        }catch(UnsupportedEncodingException e){
        	s="ERROR_ENCODING"; 	//编码发生异常
        }catch(IOException e){
        	s="ERROR_IO";	//连接服务器异常
        }    
        return s;
	}
	
	/**
     * 判断是否连接
     */
   public boolean isConnection(String httpstr,boolean isset){
	   	// Any text containing "ERROR_CODE_" or exactly equal to one of the other markers counts as
	   	// a failure, for example "ERROR_IO" gives false and, when isset is true, the toast
	   	// "无法连接服务器!". Any other non-null text, such as normal XML, gives true; null gives false
	   	// with no toast.
	   	boolean result=false;
		if(httpstr!=null){
			if(httpstr.indexOf("ERROR_CODE_")!=-1){
				if(isset)  this.showMakeText("连接发生错误，"+httpstr);		
			} else if(httpstr.equals("ERROR_CONN_TIMEOUT")){
				if(isset)  this.showMakeText("连接超时!");
			}else if(httpstr.equals("ERROR_ENCODING")){
				if(isset) this.showMakeText("不支持编码，发生异常!");
			}else if(httpstr.equals("ERROR_IO")){
				if(isset) this.showMakeText("无法连接服务器!");	
			}else if(httpstr.equals("ERROR_PROTOCOL")){
				if(isset) this.showMakeText("连接发生协议错误!");
			}else{
				result=true;
			}
		}
		return result;
    }
	
	/*
	 * 显示提示内容
	 * */
	public void showMakeText(String strText){
    	// Toasts must be shown from the main thread; every call here is made there, which is why
    	// saveFavoriteData reports through message 7 instead of calling this directly.
    	Toast.makeText(this
    			.getApplicationContext(), strText, Toast.LENGTH_LONG).show();
    }

	/*
	 * 添加我的收藏
	 * */
	 public void addFavorite(){
		// When currIndex is 100 the item was opened from the favorites list, so adding it again is
		// refused.
		if(this.currIndex!=100){  //点击收藏列表后，不在收藏系统内
			new Thread(){
				public void run() {
					InfoActivity.this.saveFavoriteData();
				}
			}.start();
		}else{
			this.showMakeText("已在收藏夹");
		}
	 }
	 
	 public void shareInfo(IndexListItemBean currItem){
		 // The shared text joins the title, the summary, a detail link built from the item id and
		 // a string resource; a chooser lets the user pick the target app.
		 Intent intent=new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_SUBJECT, currItem.getTitle());
         intent.putExtra(Intent.EXTRA_TEXT, currItem.getTitle()+"-"+currItem.getDesc()+"详情：http://wap.app-host.example/wap/waparticle!article.html2?id="+currItem.getId()+" "+getResources().getText(R.string.share_info_text).toString());
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(Intent.createChooser(intent, "分享"));	
	 }
	 

	 /**
	  * Stores saveItem, the bean from the Intent, not the bean fetched over the network. A missing
	  * file creates a new list with total 1; otherwise the item is appended only if its id is not
	  * already present, and total is set to the new size.
	  */
	 public void saveFavoriteData(){
		 String path="21yod/info/favorite/";
		 String filename="HOMEDATA100";
		 IndexListBean indexList=this.loadFavoriteFileData(path+filename);
		 boolean tag=true;
		 if(indexList==null){
			 indexList=new IndexListBean();
			 List<IndexListItemBean> itemlists = new ArrayList<IndexListItemBean>();
			 itemlists.add(this.saveItem);
			 
			 indexList.setRefresh(false);
			 indexList.setTotal(1);
			 indexList.setIndexListItems(itemlists);
			 FileUtils.saveObjectToFile(path, filename, indexList);
		 }else{
		 
			 List<IndexListItemBean> itemlists = indexList.getIndexListItems();
			 if(!this.favoriteIsExists(this.saveItem.getId(),itemlists)){
			 itemlists.add(this.saveItem);
			 
			 indexList.setTotal(itemlists.size());
			 indexList.setIndexListItems(itemlists);
			 FileUtils.saveObjectToFile(path, filename, indexList);
			 }else{
				 tag=false;
			 }
		 }
		 // tag is true when the item was added and false when it was a duplicate; MyHandler turns
		 // this into the matching toast.
		 Message message = new Message();
		 message.what = 7;

		 Bundle bd=new Bundle();
		 bd.putBoolean("tag", tag);
		 message.setData(bd);
		 this.handler.sendMessage(message);
	 }
	 
	 
	 /**
	  * Linear search by id; a null or empty list gives false.
	  */
	 public boolean favoriteIsExists(String id,List<IndexListItemBean> itemlists){
		 if(itemlists!=null && itemlists.size()>0){
			 for(int i=0;i<itemlists.size();i++){
				 IndexListItemBean itemTmp=itemlists.get(i);
				 if(id.equals(itemTmp.getId())){
					 return true;
				 }
			 }
		 }
		 return false;
	 }
	/**
	 * 读取SD卡上的缓存数据
	 */
	 public IndexListBean loadFavoriteFileData(String filename) {
		// Reads through FileUtils with the full relative path, the same path that saveFavoriteData
		// and saveFileSDCard write for index 100.
		return (IndexListBean)FileUtils.loadObjectInFile(filename);
	 }
 /***************************************************************************/	

	private static class MyHandler extends Handler {
		/**
		 * A weak reference, so messages still queued do not keep a finished activity in memory.
		 */
		WeakReference<InfoActivity> mActivity;
	    MyHandler(InfoActivity activity) {
			mActivity = new WeakReference<InfoActivity>(activity);
		}
		
	    @Override
		public void handleMessage(Message msg) {
	    	InfoActivity theActivity = mActivity.get();
	    	// When the activity has been collected, the message is dropped.
	    	if(theActivity==null){
	    		return;
	    	}
			switch (msg.what) {
				default:
					break;
			    // Sent by createTheadLoad's worker with the raw response under "httpstr".
			    case 2:
			    	String httpstr=msg.getData().getString("httpstr");			//重新获取可用得数据
			    	theActivity.getXMLDate(httpstr);
			    	break;
			    // Expects the parsed bean under "listItem"; tag=true makes showInfo cache it as
			    // read.
			    case 1: 
			    	IndexListItemBean currItem = (IndexListItemBean)msg.getData().getSerializable("listItem"); 
			    	theActivity.showInfo(currItem,true);
			    	break;
			    // Sent by saveFavoriteData with whether the item was newly added.
			    case 7:
			    	boolean tag=msg.getData().getBoolean("tag");
			    	if(tag){
			    		theActivity.showMakeText("已添加到收藏夹");
			    	}else{
			    		theActivity.showMakeText("收藏夹已存在");
			    	}
			    	
			    	break;
			}
		}
	}
	
	
}
