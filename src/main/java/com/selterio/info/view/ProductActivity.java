/*
 * Shows a product screen with three swipeable pages: details, comments and consultation messages.
 * onCreate reads the product passed in the intent and fills the details page with what it already
 * holds. It then builds the tab bar and pages, and schedules a background fetch of the full
 * product. Network text always comes back to the main thread through MyHandler: message 2 for
 * product XML, message 4 for comment or message XML. Both are parsed there with SAX handlers that
 * are given the same handler. Messages 1 and 3 carry a parsed product to showInfo or a comment
 * list to addDataItem. The refresh progress bar is shown before each fetch and hidden on each
 * success or error path.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.adapter.MyPagerAdapter;
import com.selterio.info.bean.CommentBean;
import com.selterio.info.bean.ProductBean;
import com.selterio.info.bean.StoreLocaBean;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.AsyncImageLoader.ImgCallback;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.xml.ProductCommentXmlHandler;
import com.selterio.info.xml.ProductInfoXmlHandler;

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
import org.xml.sax.XMLReader;

public class ProductActivity extends Activity{
	private ProgressBar refresh;
	/**
	 * Created during field initialisation, so it is bound to the main thread's looper and every
	 * handleMessage runs on the UI thread, where the views may be touched.
	 */
	private MyHandler handler = new MyHandler(this);
	
	private ProductBean currItem;
	
	private ImageView ivBottomLine;
	private ViewPager mPager;
	
	/**
	 * Index of the page the underline currently sits under; onPageSelected reads it as the
	 * animation's start before overwriting it.
	 */
	private int currIndex = 0;//当前页卡编号
	private int position_one = 0;//页一偏移量
	private int offset = 0;    //动画图片偏移量 
	private int screenW;
	
	private AsyncImageLoader asyncImage;//图片下载器
	
	private ImageView product_image;
	private TextView product_name;
	private RatingBar product_ratbar;
	private TextView product_share;
	private TextView product_spec;
	private TextView product_fit;
	private LinearLayout product_pic_layout;
	
	private TextView product_company;
	private TextView product_lnumber;
	private LinearLayout product_storeinfo_layout;
	
	private TextView product_content;
	private TextView product_content_control;
	
	private LinearLayout product_related_layout;
	
	//进行咨询使用
	private Button call;//拨打电话联系官方
	private Button kefu;//在线客服
	
	//显示评论和留言，初始化界面并刷新
	private Vector<CommentBean> commentLists;
	private ListViewAdapter commentAdapter;
	private ListView commentListView;
	
	private Vector<CommentBean> messageLists;
	private ListViewAdapter messageAdapter;
	private ListView messageListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		
		//创建图片异步加载对象
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		asyncImage = new AsyncImageLoader(settings);
		
		//获得传递过来的数据
		currItem = (ProductBean) this.getIntent().getSerializableExtra("currItem");
		// Title-bar back button; it behaves exactly like the system back key.
		Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Must run before getData: it assigns refresh and every view field that the delayed fetch
		// and showInfo later use.
		initBottomLine();//初始化底部滑动栏目
		// currItem must not be null here, since its id is read at once; the extra is expected
		// under the key "currItem".
		getData(currItem.getId());//获取产品数据
	}
	
	//初始底部导航
	public void initBottomLine() {
		refresh = ((ProgressBar) findViewById(R.id.activity_product_refresh));//初始Loading刷新
		
		// Array index i is both the tab's position and the page index passed to MyOnClickListener,
		// so this order must match the order of the views added to listViews below.
		String title[] = new String[]{"药品详情","药品评论","药品咨询"};
		LinearLayout title_nav_layout = (LinearLayout) findViewById(R.id.activity_product_navbar_layout);
		for (int i=0;i<title.length;i++){
			TextView tv = new TextView(this);
			// Equal weight 1 on every tab splits the bar width evenly, which the underline offset
			// calculation below assumes.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					1);
			tv.setLayoutParams(lp);
			tv.setGravity(Gravity.CENTER);
			tv.setText(title[i]);
			tv.setTextColor(Color.BLACK);
			tv.setOnClickListener(new MyOnClickListener(i));
			title_nav_layout.addView(tv);
		}
		
		// 将要分页显示的View装入数组中
		List<View> listViews = new ArrayList<View>();
		
		//初始每个view数据,视图分割 layout XML
		View view1 = initProductInfoCar();
		View view2 = initProductCommentCar();
		View view3 = initProductMessageCar();

		listViews.add(view1);
		listViews.add(view2);
		listViews.add(view3);
		mPager = (ViewPager) findViewById(R.id.activity_product_pagerview);
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);// 设置ViewPager当前页

		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		ivBottomLine = (ImageView) findViewById(R.id.activity_product_bottom_line); 

		// Uses the width declared for the underline in the layout, not a measured width; the view
		// has not been laid out yet at this point.
		int bottomLineWidth = ivBottomLine.getLayoutParams().width;
		//获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		int itemcount = title.length;
		//设置偏移量，根据分辨率的宽度进行设置
		offset = (screenW/itemcount - bottomLineWidth)/2+1;  
		position_one = (screenW/itemcount);  
		// A zero-length translate with fillAfter places the line under the first tab at once;
		// later moves animate from this same coordinate system.
		Animation animation = new TranslateAnimation(0, offset, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(0);
		ivBottomLine.startAnimation(animation);
	}
	
	/**
	 * The fetch is posted to the handler 100 ms later, so the progress bar is shown and the thread
	 * is started from the main thread after onCreate returns.
	 */
	public void getData(final String id){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh.setVisibility(View.VISIBLE);
				createTheadLoad(id);//启动线程获取数据
			}
		}, 100);
	}
	
	//初始化商品信息页面
	public View initProductInfoCar(){
		View product_view_info = getLayoutInflater().inflate(R.layout.product_view_info, null);
		product_image = (ImageView) product_view_info.findViewById(R.id.activity_product_image);
		initContentImage(product_image,currItem.getImg());//为ImageView设置图片
		
		product_name = (TextView) product_view_info.findViewById(R.id.activity_product_name);
		product_name.setText(currItem.getName());
		product_ratbar = (RatingBar) product_view_info.findViewById(R.id.activity_product_ratbar);
		product_share = (TextView) product_view_info.findViewById(R.id.activity_product_share);
		shareInfo(currItem);
		product_spec = (TextView) product_view_info.findViewById(R.id.activity_product_spec);
		product_spec.setText(currItem.getSpec());
		product_fit = (TextView) product_view_info.findViewById(R.id.activity_product_fit);
		product_fit.setText(currItem.getFit());
		product_pic_layout = (LinearLayout) product_view_info.findViewById(R.id.activity_product_pic_layout);
		
		product_company = (TextView) product_view_info.findViewById(R.id.activity_product_company);
		product_lnumber =  (TextView) product_view_info.findViewById(R.id.activity_product_lnumber);
		product_storeinfo_layout = (LinearLayout) product_view_info.findViewById(R.id.activity_product_storeinfo_layout);
		
		product_content = (TextView) product_view_info.findViewById(R.id.activity_product_content);
		product_content_control = (TextView) product_view_info.findViewById(R.id.activity_product_content_control);
		
		product_related_layout = (LinearLayout) product_view_info.findViewById(R.id.activity_product_related_layout);
		
		call = (Button) product_view_info.findViewById(R.id.call_us_phone);
		kefu = (Button) product_view_info.findViewById(R.id.call_us_kefu);
		
		return product_view_info;
	}
	
	//分享功能
	public void shareInfo(final ProductBean currItem){
		product_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					//分享标题
					intent.putExtra(Intent.EXTRA_SUBJECT, currItem.getName());
					//分享内容
					intent.putExtra(Intent.EXTRA_TEXT, currItem.getName()+"-"+currItem.getFit()+"详情：http://wap.shop.example/wap/wap!merchandise.html2?id="+currItem.getId()+" "+getResources().getText(R.string.share_info_text).toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ProductActivity.this.startActivity(Intent.createChooser(intent, "分享"));
			}
		});
	}
	
	/**
	 * loadImg may hand back a bitmap directly or later through the callback. Both paths set the
	 * same drawable, so whichever is non-null is shown. The URL tag lets the view be matched to
	 * its image.
	 */
	private void initContentImage(final ImageView tempImg,String img){//为ImageView设置图片
		tempImg.setTag(img);//给ImageView设置一个tag，加载后要对比
		//调用异步加载图片类来加载图片,传递URL值，然后通过CallBack来设置控件
		Bitmap bitmap = asyncImage.loadImg(img,new ImgCallback() {
			@Override
			public void refresh(Bitmap bitmap,String url){
				if (bitmap!=null){
					Drawable drawable = new BitmapDrawable(bitmap);
					tempImg.setImageDrawable(drawable);
				}
			}
		});
		if (bitmap!=null){//第一次加载时
			Drawable drawable = new BitmapDrawable(bitmap);
			tempImg.setImageDrawable(drawable);
		}	
	}
	
	/**
	 * Reached from message 1. Fields are refilled only when the parsed product has an id, but the
	 * progress bar is hidden in every case. The rating arrives as text and is parsed to a float.
	 */
	public void showInfo(ProductBean currItem){
		if (currItem!= null && currItem.getId() != null){
			product_fit.setText(currItem.getFit());
			product_spec.setText(currItem.getSpec());
			product_ratbar.setRating(Float.parseFloat(currItem.getRating()));
			//参数图片的集合
			List <String> images = currItem.getImages();
			if (images != null){
				showProductImage(images);
			}
			product_company.setText(currItem.getCompany());
			product_lnumber.setText(currItem.getLnumber());
			//显示药品价格
			List <List<String>> stores = currItem.getStores();
			if (stores!= null){
				showStoreAndPrice(stores);//显示出商家和价格
			}
			// The content text's parent is the box whose height the open/close control toggles.
			LinearLayout content_layout = (LinearLayout) product_content.getParent();
			//Content的控件操作显示更多和关闭的操作
			initOpenAndClose(content_layout);
			//替换图片标签，不然显示<img class..出来了
			product_content.setText(Html.fromHtml(currItem.getContent().replaceAll("<img[^>]*/>","").replaceAll("<IMG[^>]*/>","")));
			//显示关联药品
			List <List<String>> relates = currItem.getRelates();
			if (relates != null){
				showRelates(relates);
			}
			initCallsUs();//初始化联系按钮
		}
		refresh.setVisibility(View.GONE);
	}
	
	/**
	 * Wires the two contact buttons. These listeners read currItem when clicked, so they use the
	 * product this activity was opened with.
	 */
	public void initCallsUs(){
		
		call.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
				startActivity(callIntent);
			}
		});
		
		
		kefu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent kefuIntent = new Intent(ProductActivity.this, OnLineServerActivity.class);
				// The URL is passed already percent-encoded, with the product id inserted into the
				// encoded text.
				kefuIntent.putExtra("from_url", "http%3A%2F%2Fwww.shop.example%2Fmerchandise.html2%3Fid%3D"+currItem.getId()+"%26f_t_c%3Dandroid");
				kefuIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(kefuIntent);
			}
		});
	}
	
	/**
	 * Each inner list is read as [id, name, image URL] at indices 0, 1 and 2, and null entries are
	 * skipped. One inflated row per entry is appended to product_related_layout.
	 */
	public void showRelates(List <List<String>> relates){
		//relate = {商品id,商品名称，商品图片}
		for (int i=0;i<relates.size();i++){
			List <String> relate = relates.get(i);
			if (relate != null){
				//动态创建一个关联项
				View product_relate_item = getLayoutInflater().inflate(R.layout.product_relate_item, null);
				ImageView iv = (ImageView) product_relate_item.findViewById(R.id.activity_product_relate_image);
				TextView tv = (TextView) product_relate_item.findViewById(R.id.activity_product_related_name);
				String text = relate.get(1);
				String url = relate.get(2);
				
				initContentImage(iv,url);//为ImageView设置图片
				tv.setText(text);//设置商品名称
				//添加到Layout里面
				product_related_layout.addView(product_relate_item);
				// 给视图组件添加事件处理代码
				//通过获得的ProductBean进行操作
				final ProductBean tmpItem = new ProductBean();
				tmpItem.setId(relate.get(0));
				tmpItem.setImg(url);
				tmpItem.setName(text);
				product_relate_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(ProductActivity.this,ProductActivity.class);
						intent.putExtra("currItem", tmpItem);
						startActivity(intent);
						//结束当前Activity，否则返回又会返回到当前Activity
						ProductActivity.this.finish();
					}
				});
			}
		}
	}
	
	/**
	 * Starts the content box collapsed to 140 pixels. Each click toggles by checking whether the
	 * control's current label contains "收起": if so it collapses and shows open_ts, otherwise it
	 * expands and shows close_ts. The close_ts text must contain that word for the box to collapse
	 * again.
	 */
	public void initOpenAndClose(final LinearLayout content_layout){
		product_content_control.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (product_content_control.getText().toString().indexOf("收起")!=-1){
					//收起
					LayoutParams cllp = new LayoutParams(LayoutParams.MATCH_PARENT, 140);
					content_layout.setLayoutParams(cllp);
					product_content_control.setText(R.string.open_ts);
				}else{
					//展开
					LayoutParams cllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					content_layout.setLayoutParams(cllp);
					product_content_control.setText(R.string.close_ts);
				}
			}
		});
		LayoutParams cllp = new LayoutParams(LayoutParams.MATCH_PARENT, 140);
		content_layout.setLayoutParams(cllp);
	}
	
	//创建一个1pix高的空间
	public View createOneLine(){
		View view = new View(this);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 1);
		view.setLayoutParams(llp);
		view.setBackgroundResource(R.drawable.graydc);
		return view;
	}
	
	/**
	 * Weight 1 with wrap_content width makes the cells of one row share the leftover space evenly.
	 */
	public TextView createNameTextView(CharSequence text){
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1);
		tv.setLayoutParams(lp);
		tv.setText(text);
		return tv;
	}
	
	
	/**
	 * One horizontal row with 5-pixel margins, used for each store entry.
	 */
	public LinearLayout createNewLinearLayout(){
		LinearLayout llayout = new LinearLayout(this);
		//指定布局位置
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		llp.setMargins(5, 5, 5, 5);
		llayout.setLayoutParams(llp);
		llayout.setOrientation(LinearLayout.HORIZONTAL);
		return llayout;
	}
	
	//显示药品价格,[1]=商家,[3]=价格
	public void showStoreAndPrice(List <List<String>> stores ){
		for (int i = 0;i<stores.size();i++){
			List <String> store = stores.get(i);
			if (store != null){
				LinearLayout llayout = createNewLinearLayout();
				// A marker is appended to the store list itself, so it becomes the row's last
				// cell. The first store gets "推荐"; the rest get two full-width spaces so their
				// columns line up with the first row.
				if (i == 0){
					store.add("推荐");
				}else{
					store.add("　　");//两个中文的全角空格
				}
				for (int j=1;j<store.size();j++){
					String info = store.get(j);
					if (j == 3){
						// "-1" is the price value shown as unknown. Any other text is rounded to
						// two decimals: "12.345" becomes 1234.5, rounds to 1235, and shows as
						// ￥12.35. A whole number such as "12" shows as ￥12.0.
						if (info.equals("-1")){
							info = "未知";
						}else{
							//保留两位小数
							info = "￥"+ Math.round(( Double.parseDouble(info)*100))/100.0;;
						}
					}
					// Names longer than 7 characters keep the first 6 plus "...": "ABCDEFGHI"
					// becomes "ABCDEF...".
					if (j == 1&& info.length()>7){//截短
						info = info.substring(0, 6)+"...";
					}
					TextView tv = createNameTextView(info);
					llayout.addView(tv);
				}
				product_storeinfo_layout.addView(llayout);
				//点击商家进入药店详情，药店页面根据id重新获取其余信息
				final StoreLocaBean storeItem = new StoreLocaBean();
				storeItem.setId(store.get(0));
				storeItem.setName(store.get(1));
				llayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ProductActivity.this, StoreActivity.class);
						intent.putExtra("currItem", storeItem);
						startActivity(intent);
					}
				});
				// A separator follows every row except the one for the last index.
				if (i < stores.size()-1){
					View line = createOneLine();//添加一个灰色的细线
					product_storeinfo_layout.addView(line);
				}
			}
		}
	}
	
	//展示药品的详细图片
	public void showProductImage(final List<String> images){
		for (int i=0;i<images.size();i++){
			final String img = images.get(i);
			//动态创建Imgview
			LayoutInflater inflater = getLayoutInflater();
			View pictureItem = inflater.inflate(R.layout.product_picture_item, null);
			final ImageView tmpimg = (ImageView) pictureItem.findViewById(R.id.product_picture);
			
			tmpimg.setImageResource(R.drawable.default_01);//设置为默认图片
			tmpimg.setTag(img);//给ImageView设置一个tag，加载后要对比
			//调用异步加载图片类来加载图片
			Bitmap bitmap = asyncImage.loadImg(img,new ImgCallback() {
				@Override
				public void refresh(Bitmap bitmap,String url){
					if (bitmap!=null){
						Bitmap newBitmap = getNewBitmap(bitmap);
						tmpimg.setImageBitmap(newBitmap);
					}
				}
			});
			if (bitmap!=null){//第一次加载时
				bitmap = getNewBitmap(bitmap);
				tmpimg.setImageBitmap(bitmap);
			}	
			product_pic_layout.addView(tmpimg);
		}
	}
	
	//对图片进行伸缩，高度固定为140
	public Bitmap getNewBitmap(Bitmap bm){
		int width = bm.getWidth();
		int height = bm.getHeight();
		int newWidth = width*140/height;
		int newHeight =140;
		//获取宽高缩放比例
		float scaleWidth = ((float) newWidth)/width;
		float scaleHeight = ((float) newHeight)/height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height,matrix, true);
	}
	
	//根据获得httpstr解析数据
	public void getXMLData(String httpstr){
		if (isConnection(httpstr,true)){
			try{
				
				//先获取一下解析模式
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
				//构建解析器
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();
				//为XML阅读器设置处理器
				reader.setContentHandler(new ProductInfoXmlHandler(handler));//传递handler句柄
				//解析XML
				reader.parse(new InputSource(new StringReader(httpstr)));
			}catch(Exception e){
				e.printStackTrace();
				refresh.setVisibility(View.GONE);
				showMakeText("数据解析错误!");
			}
		}else{
			refresh.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The HTTP call runs on a new thread. The result goes back as message 2 rather than being used
	 * here, because views may only be changed on the main thread. Without a connection nothing is
	 * started and the bar is hidden at once.
	 */
	public void createTheadLoad(final String id){
		if (isConnectingToInternet()){
			new Thread(){
				public void run(){
					String httpstr = getHttpDataFormWeb("http://www.shop.example/android/index!productinfo.html2?key=YOUR_APP_KEY&id="+id);
					Message message = new Message();  
		            message.what = 2;  
		            Bundle bd = new Bundle();
		            bd.putString("httpstr", httpstr.trim());
		            message.setData(bd);
		            handler.sendMessage(message);
				}
			}.start();
		}else{
			showMakeText("无法连接，请检查网络是否可用!");
			refresh.setVisibility(View.GONE);
		}
	}
	/** 判断是否连接网络 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int n = 0; n < info.length; n++) {
					if (info[n].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/** 根据传入的URL,以HttpGet获得返回内容 */
	public String getHttpDataFormWeb(String httpUrl){
		// These marker strings must match the ones isConnection compares against.
		String httpstr = "ERROR_CONN_TIMEOUT";
		try {
			httpstr = MyHttpClient.getContentByHttpGet(httpUrl);
		}catch (ClientProtocolException e) {
			httpstr = "ERROR_PROTOCOL";
		}catch (UnsupportedEncodingException e) {
			httpstr = "ERROR_ENCODING";
		}catch (IOException e) {
			httpstr = "ERROR_IO";
		}
		return httpstr;
	}
	//判断是否连接正常,isset表示是否显示错误提示
	public boolean isConnection(String httpstr,boolean isset){
		boolean flag = false;
		if (httpstr != null){//有获取数据才进行判断连接问题
			if (httpstr.indexOf("ERROR_CODE_")!=-1){
				if (isset) showMakeText("连接发生错误，"+httpstr);
			}else if (httpstr.equals("ERROR_CONN_TIMEOUT")){
				if (isset) showMakeText("连接超时!");
			}else if (httpstr.equals("ERROR_ENCODING")){
				if (isset) showMakeText("不支持编码，发生异常!");
			}else if (httpstr.equals("ERROR_IO")){
				if (isset) showMakeText("无法连接服务器!");
			}else if (httpstr.equals("ERROR_PROTOCOL")){
				if (isset) showMakeText("连接发生协议错误!");
			}else{
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Every caller shown here runs on the main thread, which a toast requires. The application
	 * context is used, so the toast does not hold this activity.
	 */
	public void showMakeText(String strText){
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Static, with only a weak reference to the activity, so messages still queued after the
	 * activity is gone do not keep it alive. Such messages are simply dropped.
	 */
	private static class MyHandler extends Handler{
		WeakReference<ProductActivity> mActivity;  
		MyHandler (ProductActivity activity){
			mActivity = new WeakReference<ProductActivity>(activity);  
		}
		@Override
		public void handleMessage(Message msg){
			ProductActivity theActivity = mActivity.get();
			if (theActivity == null){
				return;
			}
			switch(msg.what){
				case 1://显示商品详细数据
					ProductBean currItem = (ProductBean) msg.getData().getSerializable("currItem");
					theActivity.showInfo(currItem);
					break;
				case 2://处理获取的httpstr
					String httpstr = msg.getData().getString("httpstr");
					theActivity.getXMLData(httpstr);
					break;
				case 3://处理加载的评论或资讯数据
					Bundle bd = msg.getData();
					int type = bd.getInt("type");
					@SuppressWarnings("unchecked")
					Vector <CommentBean> productlists = (Vector<CommentBean>) bd.getSerializable("currItem");
					// Results are always appended at the bottom (isTop false), both for a first
					// load and for load more. An empty list only produces a toast, and in both
					// cases the progress bar is hidden.
					int count = productlists.size();
					if (count> 0){
						theActivity.addDataItem(productlists,type,false);//更新评论到listview并更新显示到界面
						theActivity.showMakeText("已加载"+count+"条数据");
					}else{
						theActivity.showMakeText("没有新的数据");
					}
					theActivity.refresh.setVisibility(View.GONE);
		            break;
				case 4://处理获取的httpstr
					Bundle bd1 = msg.getData();
					String httpstr1 = bd1.getString("httpstr");
					int type1 = bd1.getInt("type");
					theActivity.getXMLCommentData(httpstr1,type1);
					break;
			}
		}
	}
	
	/**
	 * Each tab remembers its own page index; a click jumps the pager to that page, which then
	 * triggers onPageSelected.
	 */
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;
		public MyOnClickListener(int position) {
			index = position;
		}
		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Moves the underline from the old tab to the new one. With position_one 240 and
			// offset 81, going from page 0 to 2 animates x from 81 to 561. currIndex is updated
			// only after the start point has been read.
			Animation animation = new TranslateAnimation(position_one*currIndex+offset, position_one*position+offset, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
			// Opening the comment or message page asks for a first load; getCommentData skips it
			// if that list already has items.
			if (position == 1){
				getCommentData(1, 1);
			}
			if (position == 2){
				getCommentData(1, 2);
			}
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	}
	
	//初始商品评论的数据
	public View initProductCommentCar(){
		View product_view_info = getLayoutInflater().inflate(R.layout.product_view_comment, null);//评论和留言--布局一致
		
		View loadMoreView =getLayoutInflater().inflate(R.layout.loadmore_view_01, null);//加载数据的view显示
		final ProgressBar loadMoreLoading = (ProgressBar) loadMoreView.findViewById(R.id.loadmore_view_01_loadMoreLoading);//数据加载中信息
		loadMoreLoading.setVisibility(View.GONE);
		loadMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//获取底部的数据
				getCommentData(2,1);
			}
		});
		
		//加载数据的数组
		commentListView =(ListView) product_view_info.findViewById(R.id.product_comment_list);//初始显示数据
		//适配器，用于显示每个list
		if (commentLists == null)
			commentLists = new Vector<CommentBean>();
		commentAdapter = new ListViewAdapter(commentLists,1);

		commentListView.addFooterView(loadMoreView);//为ListView添加底部视图
		commentListView.setAdapter(commentAdapter);
		return product_view_info;
	}
	
	/**
	 * 获取评论或留言数据
	 *@param addType 为加载类型，1表示初次加载，2表示加载更多
	 *@param type 为1表示评论 为2表示留言/咨询
	 */
	public void getCommentData(int addType,int type){
		boolean go =true;
		if (addType == 1 && type == 1 && commentLists != null && commentLists.size()>0)
			go =false;//评价
		if (addType == 1 && type == 2 && messageLists != null && messageLists.size()>0)
			go =false;//资讯，已经有数据的情况下不需要重新获取数据
		if (go){
			final String rid;
			String id = null; 
			if (type == 1)//评价,获取adapter中itemlist的最新数据id或最后数据的id
				id =getProductIdInItem(commentAdapter,addType);
			else if (type == 2)//资讯
				id =getProductIdInItem(messageAdapter,addType);
			// A separate final copy is needed because id is assigned more than once and so cannot
			// be captured by the anonymous Runnable.
			rid =id;
			refresh.setVisibility(View.VISIBLE);//连接中，显示等待进度框
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					createTheadLoadComment(rid,addType,type);//启动线程获取数据
				}
			}, 300);
		}
	}
	
	//获取当前adpater中的最新或最旧数据的ID,addType = 2表示底部添加数据
	public String getProductIdInItem(ListViewAdapter adapter,int addType){
		String id = "0";
		if (adapter.listItems != null && adapter.listItems.size()>0){
			if (addType == 1){
				id = adapter.listItems.get(0).getId();
			}else if (addType == 2)
				id = adapter.listItems.get(adapter.listItems.size()-1).getId();
			}
		return id;
	}
	
	/**
	 *@param addType 为加载类型，1表示初次加载，2表示加载更多
	 *@param type 为1表示评论 为2表示留言/咨询
	 */
	public void createTheadLoadComment(final String id,final int addType,final int type){
		if (isConnectingToInternet()){
			new Thread(){
				public void run(){
					String order = "0";
					if (addType == 2)
						order = "1";
					// Any type other than 1 or 2 sends this empty string, which getXMLCommentData
					// then discards.
					String httpstr = "";
					Message message = new Message(); 
					if (type == 1){
						httpstr = getHttpDataFormWeb("http://www.shop.example/android/index!productcomment.html2?key=YOUR_APP_KEY&id="+id+"&o="+order+"&mid="+currItem.getId());
					}else if (type == 2){
						httpstr = getHttpDataFormWeb("http://www.shop.example/android/index!productmessage.html2?key=YOUR_APP_KEY&id="+id+"&o="+order+"&mid="+currItem.getId());
					}
					message.what = 4;  
		            Bundle bd = new Bundle();
		            bd.putString("httpstr", httpstr.trim());
		            bd.putInt("type", type);
		            message.setData(bd);
		            handler.sendMessage(message);
				}
			}.start();
		}else{
			showMakeText("无法连接，请检查网络是否可用!");
			refresh.setVisibility(View.GONE);
		}
	}
	
	//根据获得httpstr解析数据
	public void getXMLCommentData(String httpstr,int type){
		if (isConnection(httpstr,true) && httpstr != null && !httpstr.equals("")){
			try{
				//先获取一下解析模式
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
				//构建解析器
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();
				//为XML阅读器设置处理器
				reader.setContentHandler(new ProductCommentXmlHandler(handler,type));//传递handler句柄
				//解析XML
				reader.parse(new InputSource(new StringReader(httpstr)));
			}catch(Exception e){
				e.printStackTrace();
				refresh.setVisibility(View.GONE);
				showMakeText("数据解析错误!");
			}
		}else{
			refresh.setVisibility(View.GONE);
		}
	}
	/**
	 * 添加更多数据
	 * @param isTop true 从头部添加
	 * @param type 1为评论，2为留言/资讯
	 */
	public void addDataItem(Vector<CommentBean> listItems,int type,boolean isTop){
		for (int i = 0;i<listItems.size();i++){
			CommentBean listItem = listItems.get(i);
			if (type == 1){
				commentAdapter.addNewsItem(listItem, isTop);// 添加列表项
			}else if (type == 2){
				messageAdapter.addNewsItem(listItem, isTop);// 添加列表项
			}
		}
		if (type == 1){
			commentAdapter.notifyDataSetChanged();
		}else if (type == 2){
			messageAdapter.notifyDataSetChanged();
		}
	}
	
	//初始商品咨询的数据
	public View initProductMessageCar(){
		View product_view_info = getLayoutInflater().inflate(R.layout.product_view_comment, null);
		
		View loadMoreView =getLayoutInflater().inflate(R.layout.loadmore_view_01, null);//加载数据的view显示
		final ProgressBar loadMoreLoading = (ProgressBar) loadMoreView.findViewById(R.id.loadmore_view_01_loadMoreLoading);//数据加载中信息
		loadMoreLoading.setVisibility(View.GONE);
		loadMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//获取底部的数据
				getCommentData(2,2);
			}
		});
		
		//加载数据的数组
		messageListView =(ListView) product_view_info.findViewById(R.id.product_comment_list);//初始显示数据
		//适配器，用于显示每个list
		if (messageLists == null)
			messageLists = new Vector<CommentBean>();
		messageAdapter = new ListViewAdapter(messageLists,2);

		messageListView.addFooterView(loadMoreView);//为ListView添加底部视图
		messageListView.setAdapter(messageAdapter);
		return product_view_info;
	}
	
	
	//自定义的ListViewAdapter显示评论留言数据
	private class ListViewAdapter extends BaseAdapter {

		private Vector<CommentBean> listItems;// 数据
		private int type;//type = 1表示评论 type = 2表示资讯留言
		
		public ListViewAdapter(Vector<CommentBean> listItems,int type) {
			this.listItems = listItems;
			this.type = type;
		}
		@Override
		public int getCount() {
			return listItems.size();
		}
		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.product_comment_item, null);
			}
			if (listItems!=null){
				TextView t1 = (TextView) view.findViewById(R.id.product_comment_userid);
				TextView t2 = (TextView) view.findViewById(R.id.product_comment_time);
				TextView t3 = (TextView) view.findViewById(R.id.product_comment_remark);
				String userid = listItems.get(position).getUserid();
				String time = listItems.get(position).getTime();
				String remark = listItems.get(position).getRemark();
				if (userid==null){userid="";}
				t1.setText(userid);
				if (time==null){time="";}
				t2.setText(time);
				if (remark==null){remark="";}
				t3.setText(remark);
				// Messages (type 2) get a prefix and red text, and a non-empty reply is shown in
				// green under it; without one the reply view is hidden.
				if (type == 2){
					t3.setText("咨询："+t3.getText().toString());
					t3.setTextColor(Color.rgb(250,30,5));
					String reply = listItems.get(position).getReply();
					if (reply !=null&& !reply.equals("")){
						TextView t4 = (TextView) view.findViewById(R.id.product_comment_reply);
						if (t4.getVisibility() == View.GONE)
							t4.setVisibility(View.VISIBLE);
						reply = "回复："+reply;
						t4.setText(reply);
						t4.setTextColor(Color.rgb(0,128,0));
					}else{
						view.findViewById(R.id.product_comment_reply).setVisibility(View.GONE);//复用的行不保留别条的回复
					}
				}
			}
			return view;
		}

		/**
		 * Only changes the vector; the caller must call notifyDataSetChanged afterwards, as
		 * addDataItem does.
		 */
		public void addNewsItem(CommentBean listItem, boolean isTop) {
			if (isTop) {
				listItems.add(0, listItem);// 添加到头部
			} else {
				listItems.add(listItem);// 添加到尾部
			}
		}
	}
	
}
