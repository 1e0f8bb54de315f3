/*
 * Shows one store's details, its comments and its recommended products as three swipeable pages
 * under a tab bar with a sliding underline. The store passed in the launching intent is shown at
 * once and is then replaced by details fetched from the web service. Each fetch runs its HTTP GET
 * on a new thread and sends the raw text to the shared handler as message 2, 4 or 5. The handler
 * runs on the main thread and parses that text with a SAX handler that is given the same handler;
 * its cases 1, 3 and 6 move product lists, comment vectors and store records into the adapters and
 * views. The refresh spinner is shown before each fetch and hidden when a result arrives or a step
 * fails.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.adapter.MyPagerAdapter;
import com.selterio.info.bean.CommentBean;
import com.selterio.info.bean.ProductBean;
import com.selterio.info.bean.ProductListBean;
import com.selterio.info.bean.StoreLocaBean;
import com.selterio.info.bean.StoreLocaListBean;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.AsyncImageLoader.ImgCallback;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.xml.ProductCommentXmlHandler;
import com.selterio.info.xml.ProductXmlHandler;
import com.selterio.info.xml.StoreLocaXmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StoreActivity extends Activity {

	private ListView commentListView ;
	/**
	 * The comment adapter holds this same Vector, so items it appends are exactly what
	 * getCommentData checks when it decides whether a first load is still needed.
	 */
	private Vector<CommentBean> commentLists ;
	private CommentListViewAdapter commentAdapter;
	
	private AsyncImageLoader asyncImage ;
	private ListView productListView ;
	/**
	 * The product adapter shares this list by reference, the same way commentLists is shared, and
	 * getProductData uses it for the same emptiness check.
	 */
	private List<ProductBean> productLists ;
	private ProductListViewAdapter productAdapter;
	
	/**
	 * Created in a field initializer, so the handler is built while the activity is constructed on
	 * the main thread. Its handleMessage and the delayed runnables posted to it run there, where
	 * they may update views.
	 */
	private MyHandler handler = new MyHandler(this);
	
	private ViewPager mPager;//页卡内容  
	private ImageView ivBottomLine;//动画图片
	private int currIndex = 0;//当前页卡编号
	/**
	 * Width in pixels of one tab slot (screen width divided by tab count), set in initBottomLine
	 * and used in onPageSelected to place the underline.
	 */
	private int position_one = 0;
	/**
	 * Pixels from a slot's left edge to the underline, which centres the line in its slot, plus
	 * one.
	 */
	private int offset = 0;
	
	private Button activity_store_gostore ;
	private Button activity_store_call ;
	private Button activity_store_storeerror ;
	
	/**
	 * The first value comes from the intent extra; handler case 6 replaces it with the first
	 * fetched record. The click handlers read this field when they run, so they use whichever
	 * value is current.
	 */
	private StoreLocaBean currItem ;
	
	private ImageView activity_store_img ;
	private TextView activity_store_name ;
	private RatingBar activity_store_ratbar ;
	private TextView activity_store_area ;
	private TextView activity_store_locat ;
	private TextView activity_store_address ;
	private TextView activity_store_phone ;
	private TextView store_content ;
	
	private ProgressBar refresh ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this) ;
		// Must exist before initStoreCar runs, because the info page loads the store image through
		// it in initBaseInfo.
		asyncImage = new AsyncImageLoader(settings) ;
		
		// Read as a Serializable under the key currItem. onCreate calls getId on it, so the
		// activity needs this extra.
		currItem = (StoreLocaBean) getIntent().getSerializableExtra("currItem") ;
		
		refresh = (ProgressBar) findViewById(R.id.activity_store_refresh); 
		
		// initNav sets offset and position_one, which the page-change listener needs once the
		// pager exists.
		initNav() ;
		initReturnBtn() ;
		initStoreCar() ;
		
		// Only the store details are fetched here; comments and products are fetched the first
		// time their pages are selected.
		getData(currItem.getId()) ;

	}
	
	/**
	 * 初始化滚动页卡
	 */
	
	public void initStoreCar(){
		mPager = (ViewPager) findViewById(R.id.activity_store_pagerview);  
		
		// 将要分页显示的View装入数组中  
		View view1 = initStoreContentCar();
		View view2 = initStoreCommentCar() ;
		View view3 = initStoreProductCar();
		
		// The page index follows list order (0 info, 1 comments, 2 products), and both the tab
		// listeners and onPageSelected depend on this order.
		List<View> listViews = new ArrayList<View>(); // Tab页面列表
		listViews.add(view1);  
		listViews.add(view2);  
		listViews.add(view3);  
		
		// 填充ViewPager的数据适配器  
		mPager.setAdapter(new MyPagerAdapter(listViews));  

		mPager.setCurrentItem(0);  
		// The listener is attached after page 0 is selected, so the initial selection fires no
		// page-change callback and starts no load.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * 初始化基本信息页卡
	 */
	
	public View initStoreContentCar(){
	    View store_view_info = getLayoutInflater().inflate(R.layout.store_view_info, null);

	    activity_store_img = (ImageView) store_view_info.findViewById(R.id.activity_store_img) ;
	    activity_store_name = (TextView) store_view_info.findViewById(R.id.activity_store_name) ;
	    activity_store_ratbar = (RatingBar) store_view_info.findViewById(R.id.activity_store_ratbar) ;
	    activity_store_area = (TextView) store_view_info.findViewById(R.id.activity_store_area) ;
	    activity_store_locat = (TextView) store_view_info.findViewById(R.id.activity_store_locat) ;
	    activity_store_address = (TextView) store_view_info.findViewById(R.id.activity_store_address) ;
	    activity_store_phone = (TextView) store_view_info.findViewById(R.id.activity_store_phone) ;
	    
	    activity_store_gostore = (Button) store_view_info.findViewById(R.id.activity_store_gostore) ;
	    activity_store_call = (Button) store_view_info.findViewById(R.id.activity_store_call) ;
	    activity_store_storeerror = (Button) store_view_info.findViewById(R.id.activity_store_storeerror) ;
	    
	    store_content = (TextView) store_view_info.findViewById(R.id.activity_store_content) ;
	    
		// Every view field is bound above, so initBaseInfo can fill them from the intent's store
		// before any network data arrives.
		initBaseInfo(currItem) ;
	    
	    //"去药店"按钮 -> 定位百度地图
	    activity_store_gostore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or blank area, for example "  ", shows an error toast instead of opening
				// the map.
				if(currItem.getArea() == null || currItem.getArea().trim().equals("")){
					showMakeText("参数错误") ;
				}else{
					Intent intent = new Intent(StoreActivity.this, BaiduMapActivity.class);
					intent.putExtra("currItem",currItem);
					startActivity(intent);
				}
			}
		});
	    
	    //"电话"按钮 -> 拨打电话
	    activity_store_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneno = currItem.getPhone() ;
				if(phoneno == null || phoneno.equals("")){
					showMakeText("无效电话") ;
				}else{
					// Hyphens and spaces are stripped, so "010-1234 5678" becomes "01012345678".
					// ACTION_DIAL only opens the dialer with the number filled in.
					phoneno = phoneno.trim().replaceAll("-", "") ;
					phoneno = phoneno.replaceAll(" ", "") ;
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneno));
					startActivity(callIntent) ;
				}
			}
		});
	    
	    //"出错?"按钮 -> 反馈出错
	    activity_store_storeerror.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreActivity.this, StoreErrorActivity.class);
				intent.putExtra("currItem",currItem);
				startActivity(intent);
			}
		});

	    return store_view_info;
	}
	
	/**
	 * 初始化评论页卡
	 */
	
	private View initStoreCommentCar(){
		View product_view_comment = getLayoutInflater().inflate(R.layout.product_view_comment, null);
		View loadMoreView = getLayoutInflater().inflate(R.layout.loadmore_view_01, null);
		ProgressBar loadMoreLoading = (ProgressBar) loadMoreView.findViewById(R.id.loadmore_view_01_loadMoreLoading);
		loadMoreLoading.setVisibility(View.GONE);  
		// Tapping the footer always requests more comments (addType 2), which skips the emptiness
		// check in getCommentData.
		loadMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getCommentData(2) ;
			}
		}); 
		commentListView = (ListView) product_view_comment.findViewById(R.id.product_comment_list);
		// An existing Vector is kept, so the adapter wraps the same object the activity checks and
		// fills.
		if (commentLists == null) {
			commentLists = new Vector<CommentBean>();
		}
		commentAdapter = new CommentListViewAdapter(commentLists);
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		commentListView.addFooterView(loadMoreView);
		commentListView.setAdapter(commentAdapter);
		return product_view_comment;
	}
	
	/**
	 * 评论对象
	 * 对应评论布局
	 * product_comment_item.xml
	 *
	 */
	private class CommentListViewAdapter extends BaseAdapter{
		 
	    private Vector<CommentBean> listItems;//数据集合  
	     
	    public CommentListViewAdapter(Vector<CommentBean> listItems){  
	        this.listItems=listItems;  
	    }  
	     
	    public int getCount() {  
	        return listItems.size();  
	    }  
	 
	    public Object getItem(int position) {  
	        return listItems.get(position);  
	    }  
	 
	    public long getItemId(int position) {  
	        // The position doubles as the id, so ids shift whenever items are inserted at the top.
	        return position;  
	    }  
	 
	    //参数：item的下标，重用的视图对象，父控件  
	    public View getView(int position, View view, ViewGroup parent) {  
	    	if (view == null) {  
	    		view = getLayoutInflater().inflate(R.layout.product_comment_item,null);  
	        }  
	        if (listItems != null) {  
	        	TextView t1 = (TextView) view.findViewById(R.id.product_comment_userid);  
	        	TextView t2 = (TextView) view.findViewById(R.id.product_comment_time); 
	        	TextView t3 = (TextView) view.findViewById(R.id.product_comment_remark);  
	        	  
	        	String userid = listItems.get(position).getUserid() ;
	        	String time = listItems.get(position).getTime() ;
	        	String remark = listItems.get(position).getRemark() ;
	   
	        	//用户  
	        	if(userid == null) userid = "" ; 
	        	t1.setText(userid) ; 
	        	
	        	if(time == null) time = "" ; 
	        	t2.setText(time) ;
	        	
	        	if(remark == null) remark = "" ; 
	        	t3.setText(remark) ;
	          
	        }  
	        return view;     
	    }  
	    
	    /**
	     * When istop is true, each item goes to index 0, so a batch added in a loop ends up
	     * reversed: adding [a, b] gives [b, a, ...]. When istop is false, items are appended in
	     * order. The caller must call notifyDataSetChanged afterwards, as addDataItem does.
	     */
	    public void addNewsItem(CommentBean listItem,boolean istop){ 
	    	if (istop) {  
	    		listItems.add(0, listItem);  
	    	}else{  
	    		listItems.add(listItem);  
	    	}  
	    }

	}
	
	/**
	 * 推荐产品页卡
	 */
	
	private View initStoreProductCar(){
		View loadMoreView = getLayoutInflater().inflate(R.layout.loadmore_view_01, null);
		ProgressBar loadMoreLoading = (ProgressBar) loadMoreView.findViewById(R.id.loadmore_view_01_loadMoreLoading);
		loadMoreLoading.setVisibility(View.GONE);  
		loadMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getProductData(2) ;
			}
		}); 
		
		// Products use a ListView built in code instead of an inflated layout. The image callback
		// finds rows in this list by tag.
		productListView = new ListView(this);
		if (productLists == null) {
			productLists = new ArrayList<ProductBean>();
		}
		productAdapter = new ProductListViewAdapter(productLists);
		
		productListView.addFooterView(loadMoreView);
		productListView.setAdapter(productAdapter);
		
		return productListView;
	}
	
	/**
	 * 对应推荐产品的布局
	 * listview_05
	 *
	 */
	private class ProductListViewAdapter extends BaseAdapter{
		 
	    private List<ProductBean> listItems;//数据集合  
	     
	    public ProductListViewAdapter(List<ProductBean> listItems){  
	        this.listItems=listItems;  
	    }  
	     
	    public int getCount() {  
	        return listItems.size();  
	    }  
	 
	    public Object getItem(int position) {  
	        return listItems.get(position);  
	    }  
	 
	    public long getItemId(int position) {  
	        return position;  
	    }  
	 
	    //参数：item的下标，重用的视图对象，父控件  
	    public View getView(int position, View view, ViewGroup parent) {  
	    	if (view == null) {  
	    		view = getLayoutInflater().inflate(R.layout.listview_05,null);  
	        }  
	        if (listItems != null) {  
	        	TextView t1 = (TextView) view.findViewById(R.id.listview_05_text1);  
	        	TextView t2 = (TextView) view.findViewById(R.id.listview_05_text2); 
	        	RatingBar rb = (RatingBar) view.findViewById(R.id.listview_05_ratbar);  
	        	TextView t4 = (TextView) view.findViewById(R.id.listview_05_text4);  
	        	    
	        	// Hidden on every row, including recycled ones, so product rows never show a
	        	// rating.
	        	rb.setVisibility(View.GONE);
	        	
	        	//产品名称  
	        	t1.setText(listItems.get(position).getName().trim()); 
	        	t1.getPaint().setFakeBoldText(true) ;
	          
	        	//提示
	        	t2.setText(listItems.get(position).getFit().toString().trim()) ;
	          
	        	//规格
	        	t4.setText(listItems.get(position).getSpec().toString().trim()) ;
	          
	        	//缩略图  
	        	ImageView img1 = (ImageView) view.findViewById(R.id.listview_05_img1);  
	        	String url = listItems.get(position).getImg().toString().trim() ;
	        	// The tag records which URL this row currently wants. When a recycled row is
	        	// rebound, its tag changes, so a late bitmap for the old URL finds no matching
	        	// view and is dropped.
	        	img1.setTag(url) ;
	        	
	        	if(url != null && ! url.equals("")){
		          	// A non-null return is shown at once. Otherwise the placeholder below stays
		          	// until the refresh callback supplies the bitmap.
		          	Bitmap bitmap = asyncImage.loadImg(url,new ImgCallback(){
		                 @Override
		                 public void refresh(Bitmap bitmap,  String url) {
		                	 // findViewWithTag matches with equals and returns the first view
		                	 // whose tag equals the URL.
		                	 ImageView imageViewByTag = (ImageView) productListView.findViewWithTag(url);  
		                	 if(imageViewByTag != null && bitmap != null){
		    		             imageViewByTag.setImageBitmap(bitmap) ;
		    		        }
		                 }});
		          
		              if(bitmap != null){
		            	  img1.setImageBitmap(bitmap);
		              }else{
		            	  img1.setImageResource(R.drawable.default_01);
		              }
	        	}else{
	        		img1.setImageResource(R.drawable.default_01) ;
	        	}
	        }  
	        return view;     
	    }  
	    
	    public void addNewsItem(ProductBean listItem,boolean istop){ 
	    	if (istop) {  
	    		listItems.add(0, listItem);  
	    	}else{  
	    		listItems.add(listItem);  
	    	}  
	    }

	}
	
	/**
	 * 基本信息
	 */
	
	public void initBaseInfo(StoreLocaBean currItem){
		// Called from initStoreContentCar with the intent's store and again from handler case 6
		// with the fetched one. Each field is set only when its value is non-null, so on the
		// second call any field the server leaves null keeps the text from the first call.
		if(currItem != null){
			if(currItem.getImg() != null){
				String url = currItem.getImg() ;
				activity_store_img.setTag(url) ;
		          
		        // This callback sets the image directly and does not compare it with the tag set
		        // above.
		        Bitmap bitmap = asyncImage.loadImg(url,new ImgCallback(){
		                 @Override
		                 public void refresh(Bitmap bitmap,  String url) {
		                	 if(bitmap != null){
		                		 Drawable drawable = new BitmapDrawable(bitmap);
		 					     activity_store_img.setImageDrawable(drawable);
		                	}
		                 }});
		          
		        if(bitmap != null){
		        	Drawable drawable = new BitmapDrawable(bitmap);
				    activity_store_img.setImageDrawable(drawable);
		        }
			}
			 
			if(currItem.getName() != null){
				 activity_store_name.setText(currItem.getName()) ;
			}
			 
			if(currItem.getRating() != null){
				 // Rating must be a numeric string: "4.5" shows four and a half stars, and a
				 // non-numeric value makes Float.parseFloat throw NumberFormatException.
				 activity_store_ratbar.setRating(Float.parseFloat(currItem.getRating())); 
			}
			 
			if(currItem.getArea() != null)
				activity_store_area.setText(" " + currItem.getArea()) ;
			
			// A locat of "-1" leaves the text unchanged. Any other value gets 米 appended, so "350"
			// shows "350米".
			if(currItem.getLocat() != null && !currItem.getLocat().equals("-1"))
				activity_store_locat.setText(currItem.getLocat() + "米") ;
			
			if(currItem.getAddress() != null)
				activity_store_address.setText(currItem.getAddress()) ;
			
			if(currItem.getPhone() != null)
				activity_store_phone.setText(currItem.getPhone()) ;
			
			String content = currItem.getContent() ;
			if(content != null){
				// Only self-closing img tags, all lowercase or all uppercase, are removed before
				// the HTML is rendered. For example, "<p>Open<img src=\"a.png\"/></p>" renders as
				// "Open". Mixed-case tags and img tags that do not end in "/>" are not matched.
				store_content.setText(Html.fromHtml(content.replaceAll("<img[^>]*/>", "").replaceAll("<IMG[^>]*/>", "")));
			
			}
		}
	}
	
	/**  
	 * 初始化导航标题及下面的横线  
	 */
	
	public void initNav(){
		// This title order must match the pager's page order, because each title's index becomes
		// its page index.
		String[] title = new String[]{"药店简介","药店评价","推荐产品"} ;
		LinearLayout title_nav_layout = (LinearLayout) this.findViewById(R.id.activity_store_title_nav) ;
	  
		for (int i = 0; i < title.length; i++) {
			TextView tv = new TextView(this);
			// Weight 1 on each title lets the three share the row equally, which matches the
			// screenW / itemcount slot width used for the underline.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(  
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);  
			tv.setLayoutParams(lp);
			tv.setGravity(Gravity.CENTER);
			tv.setText(title[i]);
			tv.setTextColor(Color.BLACK) ;
			tv.setOnClickListener(new MyOnClickListener(i));
			title_nav_layout.addView(tv);
		}
		
		initBottomLine(title.length) ;
	}

	public void initBottomLine(int itemcount) {
		ivBottomLine = (ImageView) findViewById(R.id.activity_store_bottom_line);  
		   
		// The width comes from the layout params, so the layout must give the line a fixed pixel
		// width for the centring arithmetic to hold.
		int bottomLineWidth = ivBottomLine.getLayoutParams().width;
		       
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		
		offset = (screenW / itemcount - bottomLineWidth) / 2 +1;
		position_one = screenW / itemcount;
		  
		//imageview设置平移，使下划线平移到初始位置（平移一个offset）
		Animation animation = new TranslateAnimation(0, offset, 0, 0);   
		animation.setFillAfter(true);// true:图片停在动画结束位置  
		animation.setDuration(0);  
		ivBottomLine.startAnimation(animation);
	}
	
	/** 
	 * 头标点击监听 
	 */  
	public class MyOnClickListener implements View.OnClickListener{
		private int index=0;  
		public MyOnClickListener(int i){  
			index=i;  
		}  
		
		@Override
		public void onClick(View v) {  
			// Selecting a different page fires onPageSelected, which moves the underline and may
			// start a load.
			mPager.setCurrentItem(index);  
		}
	};  
	
	/** 
	 * 页卡切换监听  
	 */  
	public class MyOnPageChangeListener implements OnPageChangeListener {
	  
	    @Override  
	    public void onPageSelected(int arg0) {
	    	// Animates from the old slot to the new one. With the numbers above, moving from page
	    	// 0 to page 2 goes from 51 to 2 * 160 + 51 = 371 px.
	    	Animation animation = new TranslateAnimation(  
	    			position_one * currIndex + offset, position_one * arg0 + offset, 0, 0);  
	        // Updated only after the animation's start point has been computed from the old index.
	        currIndex = arg0;  
	        animation.setFillAfter(true);// true:图片停在动画结束位置  
	        animation.setDuration(300);  
	        ivBottomLine.startAnimation(animation);
	          
	        // getCommentData ignores a first-load request once comments exist. If a fetch returned
	        // nothing, the next visit to the page fetches again.
	        if(arg0 == 1){
	        	getCommentData(1) ;
	        }
	          
	        if(arg0 == 2){
	    		getProductData(1) ;
	        }
	    }  
	    
	    @Override  
	    public void onPageScrolled(int arg0, float arg1, int arg2) {  
	    }  
	    
	    @Override  
	    public void onPageScrollStateChanged(int arg0) {  
	    }  
	      
	}  
	
	/**
	 * 返回按钮
	 */
	
	public void initReturnBtn(){
		Button returnbtn = (Button) findViewById(R.id.title_style_01_img1) ;
	  
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive. A message that
	 * arrives after the activity is collected is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<StoreActivity> mActivity;
		 
	    MyHandler(StoreActivity activity) { 
	        mActivity = new WeakReference<StoreActivity>(activity); 
	    } 

	    //接收消息并处理
	    @Override
	    public void handleMessage(Message msg) {
	     	StoreActivity theActivity = mActivity.get();
	     	if(theActivity == null) return ;
	     	Bundle bd = null ;
	        // Cases 2, 4 and 5 carry raw response text from the fetch threads. Cases 1, 3 and 6
	        // carry parsed products, comments and store records in their bundles.
	        switch (msg.what) {
	     		case 1:{
	      			bd = msg.getData();
	      			// Products arrive as a ProductListBean under the key indexList.
	      			ProductListBean indexList = (ProductListBean ) bd.getSerializable("indexList"); 
	      			
	      			List<ProductBean> listItems = indexList.getProductListItems();
	      			
	      			int count = listItems.size() ;
	      			if(count > 0){
	      				theActivity.addProductDataItem(listItems,false) ;
	      				theActivity.showMakeText("已加载"+listItems.size()+"条数据");  
	      			}else{
	      				theActivity.showMakeText("没有新的数据");  
	      			}
	      			
	      			// The result cases hide the bar; a parse that throws in the raw-text cases
	      			// hides it in its catch.
	      			theActivity.refresh.setVisibility(View.GONE);  
	      			break;
	      		}
	     		case 2:{
	     			bd = msg.getData();
	     			String httpstr = bd.getString("httpstr") ;
	     			// Parsing runs here, on the main thread.
	     			theActivity.getStoreInfoWebDate(httpstr) ;
	    			break;
	     		}
	     		case 3:{
	      			bd = msg.getData() ;  
	      			// Comments arrive under the key currItem as a serialized Vector, read with an
	      			// unchecked cast.
	      			Vector<CommentBean> productlists = (Vector<CommentBean>) bd.getSerializable("currItem") ;  
	    			
	      			int count = productlists.size() ;
	      			if(count > 0){
	      				theActivity.addDataItem(productlists,false) ;
	      				theActivity.showMakeText("已加载"+count+"条数据");  
	      			}else{
	      				theActivity.showMakeText("没有新的数据");  
	      			}
	      			
	      			theActivity.refresh.setVisibility(View.GONE);  
	      			break;
	      		}
	     		case 4:{
	     			bd = msg.getData();
	     			String httpstr = bd.getString("httpstr") ;
	     			theActivity.getXMLCommentData(httpstr) ;
	    			break;
	     		}
	     		case 5:{
	     			bd = msg.getData();
	     			String httpstr = bd.getString("httpstr") ;
	     			theActivity.getWebDate(httpstr) ;
	    			break;
	     		}	
	     		case 6:{
	      			bd = msg.getData();
	      			StoreLocaListBean sindexList = (StoreLocaListBean) bd.getSerializable("indexList"); 
	      			
	      			List<StoreLocaBean> slistItems = sindexList.getStoreLocaListItems() ;
	      			if(slistItems != null && slistItems.size() > 0){
	      				StoreLocaBean storeLoca = slistItems.get(0) ;
	      				// Only the first record is used. It becomes currItem, so the buttons act
	      				// on the fetched data. A null or empty list keeps the intent's store.
	      				theActivity.currItem = storeLoca;
	      				theActivity.initBaseInfo(storeLoca) ;
	      			}
	      			
	      			theActivity.refresh.setVisibility(View.GONE);  
	      			break;
	      		}
	     	}
	    } 
	}
	
	/**
	 * 关闭外部实体解析，解析器不支持时保持默认
	 */
	
	private void disableExternalEntities(XMLReader reader){
		// SAXNotRecognizedException and SAXNotSupportedException both extend SAXException, so a
		// parser that lacks either feature keeps its default and parsing still goes ahead.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
	}
	
	public void getStoreInfoWebDate(String httpstr){
		// isConnection both filters out the error markers and shows a toast for them, so on false
		// only the spinner still needs hiding.
		if(isConnection(httpstr,true)){
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();  
				saxParserFactory.setNamespaceAware(true);
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();  
				disableExternalEntities(reader) ;
				StoreLocaXmlHandler xmlHandler = new StoreLocaXmlHandler(handler, 0, 2);  
				reader.setContentHandler(xmlHandler);// 绑定处理器
				InputSource inputSource = new InputSource(new StringReader(httpstr));   
				// Parses synchronously. Malformed text raises a SAXParseException, and any
				// exception from setup or parsing lands in the catch.
				reader.parse(inputSource); 
			} catch (Exception e) {
	    		e.printStackTrace();   
	    		refresh.setVisibility(View.GONE) ;
	    		showMakeText("数据解析错误!") ;
	    	}
		}else{
			refresh.setVisibility(View.GONE) ;
		}
	}
	
	public void getData(final String id){
	     // The runnable runs on the handler's thread after 100 ms, so it may show the spinner
	     // before starting the worker.
	     handler.postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		refresh.setVisibility(View.VISIBLE) ;
	    		createTheadLoad(id) ;
	    	}
	    }, 100);
	}
		
	public void createTheadLoad(final String id){
	    if(isConnectingToInternet()){
	     	new Thread(){
	          	@Override
	          	public void run() {
	          		// The request runs on this worker thread. Newer Android versions throw
	          		// NetworkOnMainThreadException for network calls on the main thread.
	          		String httpstr = getHttpDataFormWeb("http://www.store-service.example/android/index!storecontent.html2?key=YOUR_API_KEY&id="+id) ;
	          		Message message = new Message();  
	             	message.what = 2;//标志是哪个线程传数据  
	             	Bundle bd = new Bundle();  
		        	// The text is trimmed so surrounding whitespace cannot stop isConnection's
		        	// equals checks from recognising the error markers.
		        	bd.putString("httpstr", httpstr.trim()); 
		        	message.setData(bd);
				 	handler.sendMessage(message); //发送message信息  
	          	}  
	        }.start();
	    }else{
			// When there is no connection, no thread is started; the user sees a toast and the
			// spinner is hidden.
			showMakeText("无法连接，请检查网络是否可用!") ;
			refresh.setVisibility(View.GONE) ;
	    }
	}
	
	/**
	 * 获取药店评论数据
	 * @param addType 1：首次加载，2：加载更多
	 */
	
	public void getCommentData(final int addType){
		// Runs for any addType other than 1, or for a first load while the list is empty. For
		// example, returning to page 1 after comments have loaded does nothing.
		if(addType != 1 || (commentLists == null || commentLists.size() <= 0)){
		 	refresh.setVisibility(View.VISIBLE) ;
		    handler.postDelayed(new Runnable() {
		    	@Override
		    	public void run() {
		    		// currItem is read when the runnable runs, so an id replaced by case 6 is the
		    		// one requested.
		    		createTheadLoadComment(currItem.getId(),addType) ;
		    	}
		    }, 300);
		}
	}
	
	public void createTheadLoadComment(final String id,final int addType){
	    if(isConnectingToInternet()){
	     	new Thread(){
	          	@Override
	          	public void run() {
	          		String o = "0" ;
	          		// o is "1" only for load-more (addType 2) and "0" otherwise.
	          		if(addType == 2) o = "1" ;
	      			
	          		Message message = new Message(); 
	          		String httpstr = getHttpDataFormWeb("http://www.store-service.example/android/index!storecomment.html2?key=YOUR_API_KEY&id="+id+"&o="+o) ;
	          		// Routed to getXMLCommentData on the main thread.
	          		message.what = 4;//标志是哪个线程传数据  
		        	Bundle bd = new Bundle();  
		        	bd.putString("httpstr", httpstr.trim()); 
		        	message.setData(bd);
				 	handler.sendMessage(message); //发送message信息  
	          	}  
	        }.start();
	    }else{
			showMakeText("无法连接，请检查网络是否可用!") ;
			refresh.setVisibility(View.GONE) ;
	    }
	}
	
	public void getXMLCommentData(String httpstr){
		if(isConnection(httpstr,true)){
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();  
				saxParserFactory.setNamespaceAware(true);
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();  
				disableExternalEntities(reader) ;
				// The store's comments are parsed with ProductCommentXmlHandler.
				ProductCommentXmlHandler xmlHandler = new ProductCommentXmlHandler(handler,0);  
				reader.setContentHandler(xmlHandler);// 绑定处理器
				InputSource inputSource = new InputSource(new StringReader(httpstr));   
				reader.parse(inputSource); 
			} catch (Exception e) {
	    		e.printStackTrace();   
	    		refresh.setVisibility(View.GONE) ;
	    		showMakeText("数据解析错误!") ;
	    	}
		}else{
			refresh.setVisibility(View.GONE) ;
		}
	}
	
	/**
	 * 添加新的值到listItems中
	 */
	
	public void addDataItem(Vector<CommentBean> listItems,boolean istop){ 
		for(int i=0 ; i<listItems.size() ; i++){
			CommentBean listItem = listItems.get(i); 
			commentAdapter.addNewsItem(listItem,istop);
		}
		// One notify after the whole batch redraws the list once instead of once per item.
		commentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取推荐产品数据
	 * @param addType 1：首次加载，2：加载更多
	 */
	
	public void getProductData(final int addType){
		// Same guard as getCommentData, applied to the product list.
		if(addType != 1 || (productLists == null || productLists.size() <= 0)){
		 	refresh.setVisibility(View.VISIBLE) ;
		    handler.postDelayed(new Runnable() {
		    	@Override
		    	public void run() {
		    		createTheadLoadProduct(currItem.getId(),addType) ;
		    	}
		    }, 300);
		}
	}
	
	public void createTheadLoadProduct(final String id,final int addType){
	    if(isConnectingToInternet()){
	     	new Thread(){
	          	@Override
	          	public void run() {
	          		String o = "0" ;
	          		if(addType == 2) o = "1" ;
	      			
	          		Message message = new Message(); 
	          		String httpstr = getHttpDataFormWeb("http://www.store-service.example/android/index!storeproduct.html2?key=YOUR_API_KEY&id="+id+"&o="+o) ;
	          		// Routed to getWebDate on the main thread.
	          		message.what = 5;//标志是哪个线程传数据  
		        	Bundle bd = new Bundle();  
		        	bd.putString("httpstr", httpstr.trim()); 
		        	message.setData(bd);
				 	handler.sendMessage(message); //发送message信息  
	          	}  
	        }.start();
	    }else{
			showMakeText("无法连接，请检查网络是否可用!") ;
			refresh.setVisibility(View.GONE) ;
	    }
	}
	
	public void getWebDate(String httpstr){
		if(isConnection(httpstr,true)){
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();  
				saxParserFactory.setNamespaceAware(true);
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();  
				disableExternalEntities(reader) ;
				// Unlike the other two parsers, ProductXmlHandler gets only the handler.
				ProductXmlHandler xmlHandler = new ProductXmlHandler(handler);  
				reader.setContentHandler(xmlHandler);// 绑定处理器
				InputSource inputSource = new InputSource(new StringReader(httpstr));   
				reader.parse(inputSource); 
			} catch (Exception e) {
	    		e.printStackTrace();   
	    		refresh.setVisibility(View.GONE) ;
	    		showMakeText("数据解析错误!") ;
	    	}
		}else{
			refresh.setVisibility(View.GONE) ;
		}
	}
	
	/**
	 * 添加新的值到listItems中
	 */
	
	public void addProductDataItem(List<ProductBean> listItems,boolean istop){ 
		for(int i=0 ; i<listItems.size() ; i++){
			ProductBean listItem = listItems.get(i); 
			productAdapter.addNewsItem(listItem,istop);
		}
		// A single notify after the loop, as in addDataItem.
		productAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 检测网络状态
	 */
	
	public boolean isConnectingToInternet() {  
	    ConnectivityManager connectivity = (ConnectivityManager) this .getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivity != null) {  
	    	NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {  
					for (int i = 0; i < info.length; i++) {  
					 // Returns true as soon as any network reports CONNECTED. It returns false
					 // when there is no connectivity service, no network info, or no connected
					 // network.
					 if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
					  return true;  
					 }  
			    }  
			}  
	    }  
		return false;  
	} 
	
	/**
	 * 连接webservice获取信息
	 */
	
	public String getHttpDataFormWeb(String url) { 
      	// Failures come back as marker strings rather than exceptions, and isConnection recognises
      	// these markers.
      	String httpstr = "ERROR_CONN_TIMEOUT" ; //默认 
      	try { 
      		httpstr = MyHttpClient.getContentByHttpGet(url) ; 
        } catch (ClientProtocolException e) { 
        	httpstr = "ERROR_PROTOCOL" ;
        } catch (UnsupportedEncodingException e) { 
        	httpstr = "ERROR_ENCODING" ;  
        } catch (IOException e) { 
        	httpstr = "ERROR_IO" ;
        } 
	   return httpstr ;
	} 
	
	public boolean isConnection(String httpstr,boolean isset){
		if(httpstr != null){
	   		// A body that contains ERROR_CODE_ anywhere counts as an error, and its whole text is
	   		// appended to the toast. A null body returns false with no toast, and isset false
	   		// suppresses every toast.
	   		if(httpstr.indexOf("ERROR_CODE_") != -1){
	   			if(isset)  showMakeText("连接发生错误，"+httpstr) ;
	   		}else if(httpstr.equals("ERROR_CONN_TIMEOUT")){
	    		if(isset) showMakeText("连接超时!") ;
	    	}else if(httpstr.equals("ERROR_ENCODING")){
	    		if(isset) showMakeText("不支持编码，发生异常!") ;
	    	}else if(httpstr.equals("ERROR_IO")){
	    		if(isset) showMakeText("无法连接服务器!") ;
	    	}else if(httpstr.equals("ERROR_PROTOCOL")){
	    		if(isset) showMakeText("连接发生协议错误!") ;
	    	}else{
	      		return true ;
	      	}      
		}
    
 	   return false ;
	} 
	
	public void showMakeText(String strText){
	 	// Uses the application context and LENGTH_LONG, so the message is not tied to this
	 	// activity's window.
	 	Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	}
}
