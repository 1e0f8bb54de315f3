/*
 * Shows a news list for one category, first from a locally cached serialized copy and then from a
 * web feed, with pull-to-refresh and a load-more footer. getData fetches the feed text on a worker
 * thread and posts it to MyHandler, which parses it on the main thread with a SAX content handler
 * that is given the same Handler. Parsed lists come back as message code 1 and are either swapped
 * in, prepended or appended in ListViewAdapter. The first ten rows are then serialized to a
 * private file named after the category index. Favorite saving also runs off the main thread and
 * reports back through the Handler.
 */
package com.selterio.info.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.custom.MyListView;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.FileUtils;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.xml.MoreInfoXmlHandler;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MoreInfoActivity extends Activity implements MyListView.IMyListViewListener {
	
	private String navTitle;
	/**
	 * Holds the index received in the Intent plus 4; this offset value is used in cache file names
	 * and in the request, and is passed on to InfoActivity.
	 */
	private int currIndex;
	private ListViewAdapter adapter;
	private MyListView listview;
	private String lastDate;// Listview 刷新时间
	private AsyncImageLoader asyncImage;
	private ProgressBar moreInfoLoading;
	private ProgressBar loadMoreLoading;
	/**
	 * Created at field initialisation so it exists before onCreate starts the delayed cache load
	 * and any worker thread posts to it.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Package-private because MyHandler replaces it with a freshly parsed list on a full reload.
	 */
	List<IndexListItemBean> listItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_more_info);

		// 从默认 preference 文件中获取一个 SharedPreferences 对象（就是那个
		// $your_package_name_preferences.xml 文件）
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The image loader gets the default preferences, so its behaviour can depend on user
		// settings.
		asyncImage = new AsyncImageLoader(settings);
		// 获取Bundle中的数据，注意类型和key
		Intent intent = getIntent();
		navTitle = intent.getStringExtra("navTitle");
		currIndex = intent.getIntExtra("currIndex", 0);
		currIndex = currIndex + 4;
		moreInfoLoading = (ProgressBar) findViewById(R.id.more_info_Loading);
		// 返回
		Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView navtitle = (TextView) findViewById(R.id.title_style_01_text);
		navtitle.setText(navTitle);

		View loadMoreView = getLayoutInflater().inflate(R.layout.loadmore_view_01, null);
		loadMoreLoading = (ProgressBar)loadMoreView.findViewById(R.id.loadmore_view_01_loadMoreLoading);
		// Clicking the footer shows its spinner and requests older items (addType 2), which are
		// appended below the current rows.
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadMoreLoading.setVisibility(View.VISIBLE);

				// 调用 getData() 方法
				getData(2);
			}
		});

		listview = (MyListView) findViewById(R.id.more_info_myListView);

		// On a fresh creation the field is still null, so the adapter always starts with an empty
		// list that later loads fill in place.
		if (listItems == null) {
			listItems = new ArrayList<IndexListItemBean>();
		}

		adapter = new ListViewAdapter(listItems);

		// 注意顺序：addFooterView 要在 setAdapter 之前调用
		listview.addFooterView(loadMoreView);
		
		listview.setAdapter(adapter);
		listview.setMyListViewListener(this);

		// 本地
		initFileData(currIndex);
		
		initListViewOnItemClickListener();
		initListViewOnItemLongClickListener();
		initListViewCreateContextMenuListener();
	}
	
	public void initListViewOnItemClickListener(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				
				// Reads the item through the list view's own adapter rather than `adapter`, so the
				// position is resolved against the same adapter the list view uses, which also
				// covers the footer added before setAdapter.
				IndexListItemBean currItem = (IndexListItemBean) parent.getAdapter().getItem(position);
				intoInfoView(currItem);
			}
		});
	}
	
	public void initListViewOnItemLongClickListener(){
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				// Returning false leaves the long press unconsumed, so the list view goes on to
				// build the context menu below.
				return false;
			}
		});
	}
	
	public void initListViewCreateContextMenuListener(){
		// 创建上下文菜单
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo arg2) {
				menu.setHeaderTitle("选项菜单"); //设置菜单标题
				menu.add(0, 0, 0, "收藏").setOnMenuItemClickListener(mOnMenuItemClickListener);
				menu.add(0, 1, 1, "分享").setOnMenuItemClickListener(mOnMenuItemClickListener);
				menu.add(0, 2, 2, "详细信息").setOnMenuItemClickListener(mOnMenuItemClickListener);
			}
		});
	}
	
	// 长按菜单响应函数
	final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
	    @Override
	    public boolean onMenuItemClick(MenuItem item) {
	        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
	        
			// The row is looked up through the adapter of the row view's parent, for the same
			// reason as in the click listener: menuInfo.position is counted in that adapter's
			// terms.
			final IndexListItemBean currItem = (IndexListItemBean) ((Adapter)((AdapterView<?>)menuInfo.targetView.getParent()).getAdapter()).getItem(menuInfo.position);
			
			switch (item.getItemId()) {
	        case 0:
	        	// Saving reads and writes a file, so it runs on a new thread; the result reaches
	        	// the UI as message code 7.
	        	new Thread(){ public void run() { 
        			saveFavoriteData(currItem);
        	}; }.start();
	        	break; 
	        case 1:
	        	Intent intent=new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_SUBJECT, currItem.getTitle());
	        	intent.putExtra(Intent.EXTRA_TEXT,currItem.getTitle()+"-"+currItem.getDesc()+"详情：http://wap.newsapp.example/wap/waparticle!article.html2?id="+currItem.getId()+" "+getResources().getText(R.string.share_info_text).toString());
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(Intent.createChooser(intent, "分享"));
	        	
	            break; 
	        case 2:
	        	intoInfoView(currItem);
	        	break;
	        }
	         
	        // Returning false lets normal menu handling continue after this listener.
	        return false; 
	    } 
	};
	
	public void intoInfoView(IndexListItemBean currItem){
		Intent intent = new Intent(this,InfoActivity.class);
		intent.putExtra("currIndex", currIndex);
		intent.putExtra("navTitle", navTitle);
		intent.putExtra("currItem", currItem);
		startActivity(intent);
	}
	
	/**
	 * Appends the item to the favorites list stored through FileUtils, creating the list with a
	 * total of 1 when none loads. Duplicates are detected by id; for example, saving id "42" twice
	 * leaves the list unchanged and sends tag=false. Runs on a worker thread, so it only reports
	 * through mHandler and never touches views.
	 */
	public void saveFavoriteData(IndexListItemBean currItem){
		String path = "21yod/info/favorite/";
		String filename = "HOMEDATA100";
		IndexListBean indexList = loadFavoriteFileData(path+filename);
		boolean tag = true;
		if(indexList == null){
			indexList = new IndexListBean();
			List<IndexListItemBean> itemlists = new ArrayList<IndexListItemBean>();
			itemlists.add(currItem);
			indexList.setRefresh(false);
			indexList.setTotal(1);
			indexList.setIndexListItems(itemlists);
			FileUtils.saveObjectToFile(path, filename, indexList);
		}else{
			List<IndexListItemBean> itemlists = indexList.getIndexListItems();
			if(!favoriteIsExists(currItem.getId(),itemlists)){
				itemlists.add(currItem);
				indexList.setTotal(itemlists.size());
				indexList.setIndexListItems(itemlists);
				FileUtils.saveObjectToFile(path, filename, indexList);
			}else{
				tag = false;
			}
		}
		Message message = new Message();
		message.what = 7;
		Bundle bd = new Bundle();
		bd.putBoolean("tag",tag);
		message.setData(bd);
		mHandler.sendMessage(message);
	}
	
	/**
	 * Linear scan comparing ids; returns false for a null or empty list, and id must not be null
	 * because equals is called on it.
	 */
	public boolean favoriteIsExists(String id,List<IndexListItemBean> itemlists){
		if(itemlists != null && itemlists.size()>0){
			for(int i=0;i<itemlists.size();i++){
				IndexListItemBean itemTmp = itemlists.get(i);
				if(id.equals(itemTmp.getId())){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Looks up an item by id in this category's cached file; returns null when the file cannot be
	 * read, has no items, or holds no match.
	 */
	public IndexListItemBean getDateInfoSDCard(String id) {
		IndexListBean lists = (IndexListBean) loadFileData("HOMEDATA"+currIndex);
		if(lists != null){
			List<IndexListItemBean> items = lists.getIndexListItems();
			
			if(items != null){
				for(int i=0;i<items.size();i++){
					IndexListItemBean itemtmp = items.get(i);
					if(id.equals(itemtmp.getId())){
						return itemtmp;
					}
				}
			}
		}
		return null;

	}
	
	public IndexListBean loadFavoriteFileData(String filename) {
		
			return (IndexListBean) FileUtils.loadObjectInFile(filename);

	}
	
	/**
	 * 添加帖子
	 * 
	 * @param listItems
	 * @param istop true:往前加载 false:往后加载
	 */
	public void addDataItem(List<IndexListItemBean> listItems, boolean istop) {
		if (istop) {
			// Iterating backwards while each item is inserted at index 0 keeps the incoming order.
			// For [a,b,c]: c goes to the top, then b above it, then a, giving [a,b,c] ahead of the
			// existing rows.
			for (int i = listItems.size() - 1; i >= 0; i--) {
				IndexListItemBean listItem = listItems.get(i);
				adapter.addNewsItem(listItem,istop);
			}
		} else {
			for (int i = 0; i < listItems.size(); i++) {
				IndexListItemBean listItem = listItems.get(i);
				adapter.addNewsItem(listItem,istop);
			}
		}
	}
	
	/**
	 * 获取SAX 解析数据
	 * 
	 */
	public void getWebDate(int addType,String httpstr) {
	
		// 判断连接是否正常
		if (isConnection(httpstr)) {
			//解析xml数据
			try{
				// 1.创建工厂类
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness lets the content handler receive local names and namespace
				// URIs.
				spf.setNamespaceAware(true);
				// 2.通过工厂类获取解析类
				SAXParser saxParser = spf.newSAXParser();
				// 3.获取xmlreader对象
				XMLReader reader = saxParser.getXMLReader();
				// 不解析外部实体
				try {
					// If the parser rejects either feature, the SAXException is ignored and
					// parsing goes ahead with the parser's defaults.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// 解析器不支持这些特性
				}
				// 4.设置自定义的解析类，重写处理事件的方法
				reader.setContentHandler(new MoreInfoXmlHandler(mHandler,addType));
				// 5.开始解析
				InputSource inputSource=new InputSource(new StringReader(httpstr));
				// Runs on the main thread because it is called from MyHandler, which is why the
				// catch block below can reset views directly.
				reader.parse(inputSource);//InputSource对xml文件解析
			}catch(Exception e){
				e.printStackTrace();
				moreInfoLoading.setVisibility(View.GONE);
				loadMoreLoading.setVisibility(View.GONE);
				listview.stopRefresh();
				showMakeText("数据解析错误!");
			}
		} else {
			// isConnection has already shown a toast for the known error strings; a null response
			// ends here silently.
			moreInfoLoading.setVisibility(View.GONE);
			loadMoreLoading.setVisibility(View.GONE);
			listview.stopRefresh();
		}
	}

	/**
	 * Builds the request from the list edges: addType 1 uses the first row's id, addType 2 the
	 * last row's id with o=1, and an empty list or addType 0 sends id=0. For example, rows with
	 * ids 120..111 and addType 2 send id=111, o=1. Ids must parse as int.
	 */
	public String getTextDataFormWeb(final int addType) {
		
		int id = 0;
		if(adapter.listItems != null && adapter.listItems.size()>0){
			if(addType == 1){
				id = Integer.parseInt((adapter.listItems.get(0)).getId());
			}else if(addType == 2){
				id = Integer.parseInt((adapter.listItems.get(adapter.listItems.size() - 1)).getId());
			}
		}
		
		int o = 0;
		if(addType == 2){
			o= 1;
		}
		// 连接
		return getHttpDataFormWeb("http://www.newsapp.example/android/index.html2?key=YOUR_API_KEY&id="+id+"&o="+o+"&t="+currIndex);
	}
	
	/**
	 * 获取数据
	 * 
	 * @param addType 添加类型 0：初始化、1：往前添加、2：往后添加
	 */
	public void getData(final int addType) {
		// Only checks for a connected network here; the actual request runs on a new thread, and
		// its raw text is handed back as message code 2 so parsing and view updates happen on the
		// main thread.
		if (isConnectingToInternet()) {
			new Thread() {
				public void run() {
					//联网获取新数据
					String httpstr = getTextDataFormWeb(addType);				
									
					Message message = new Message();
					message.what = 2;
					Bundle bd = new Bundle();
					bd.putInt("addType", addType);
					bd.putString("httpstr",httpstr);
					message.setData(bd);
					mHandler.sendMessage(message);
				}
			}.start();
		} else {
			moreInfoLoading.setVisibility(View.GONE);
			loadMoreLoading.setVisibility(View.GONE);
			listview.stopRefresh();
			showMakeText("无法连接，请检查网络是否可用!");
		}
	}

	/**
	 * 网络连接状态
	 * 
	 * @return 是否有已连接的网络
	 */
	public boolean isConnectingToInternet() {
		// Returns true as soon as any known network reports CONNECTED; a missing service or an
		// empty list counts as offline.
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 连接是否正常
	 * 
	 * @param httpstr
	 * @return
	 */
	public boolean isConnection(String httpstr) {
		// Treats the error strings produced by getHttpDataFormWeb as failures and shows a matching
		// toast. Any text containing "ERROR_CODE_" anywhere also counts as a failure. Null returns
		// false without a toast.
		if (httpstr != null) {
			if (httpstr.indexOf("ERROR_CODE_") != -1) {
				showMakeText("连接发生错误，" + httpstr);
				return false;
			} else if (httpstr.equals("ERROR_CONN_TIMEOUT")) {
				showMakeText("连接超时!");
				return false;
			} else if (httpstr.equals("ERROR_ENCODING")) {
				showMakeText("不支持编码，发生异常!");
				return false;
			} else if (httpstr.equals("ERROR_IO")) {
				showMakeText("无法连接服务器!");
				return false;
			} else if (httpstr.equals("ERROR_PROTOCOL")) {
				showMakeText("连接发生协议错误!");
				return false;
			}
			return true;
		}
		return false;
	}

	// 获得Http数据
	public String getHttpDataFormWeb(String url) {
		String httpstr = "ERROR_CONN_TIMEOUT";
		// The two specific exceptions are subclasses of IOException, so they must be caught before
		// it. Each failure is turned into a marker string that isConnection recognises.
		try {
			httpstr = MyHttpClient.getContentByHttpGet(url);
		} catch (ClientProtocolException e) {
			httpstr = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			httpstr = "ERROR_ENCODING";
		} catch (IOException e) {
			httpstr = "ERROR_IO";
		}
		return httpstr;
	}

	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * ListView 适配器
	 * 
	 */
	private class ListViewAdapter extends BaseAdapter {
		// 帖子记录
		private List<IndexListItemBean> listItems;

		// 构造方法，传递帖子记录对象
		public ListViewAdapter(final List<IndexListItemBean> tItems) {
			// Keeps the caller's list itself, so changes made through addNewsItem also change that
			// list.
			listItems = tItems;
		}

		// 设置帖子记录对象
		public void setListData(final List<IndexListItemBean> tItems) {
			listItems = tItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(final int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Uses the row position as the id, so ids are not stable across inserts at the top.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			// 判断convertView是否存在，若不存在就加载
			if (convertView == null) {
				// Rows are recycled: a view is inflated only when the list view has none to reuse,
				// and every field is rewritten below.
				convertView = getLayoutInflater().inflate(R.layout.listview_01, null);
			}

			if (listItems != null) {
				TextView t1 = (TextView) convertView.findViewById(R.id.listview_01_text1);
				TextView t2 = (TextView) convertView.findViewById(R.id.listview_01_text2);
				TextView t3 = (TextView) convertView.findViewById(R.id.listview_01_text3);
				TextView t4 = (TextView) convertView.findViewById(R.id.listview_01_text4);
				t1.setText(listItems.get(position).getTitle().trim());
				t1.getPaint().setFakeBoldText(true);
				t2.setText(listItems.get(position).getDesc().toString().trim());
				t3.setText(listItems.get(position).getFrom().toString().trim());
				t4.setText(listItems.get(position).getDate().toString().trim());

				ImageView img1 = (ImageView) convertView.findViewById(R.id.listview_01_img1);
				final String url = listItems.get(position).getImg().toString().trim();
				// Tagging the image view with its URL lets the async callback find the view still
				// showing that URL. If the row was recycled for another item, findViewWithTag
				// returns a different view or null, so the late bitmap is not drawn on the wrong
				// row.
				img1.setTag(url);
				
				if (url != null && !url.equals("")) {
					Bitmap bitmap = asyncImage.loadImg(url,
							new AsyncImageLoader.ImgCallback() {

								@Override
								public final void refresh(
										final Bitmap bitmap,
										final String url) {
									ImageView imageViewByTag = (ImageView) listview.findViewWithTag(url);
									if (imageViewByTag != null && bitmap != null) {
										imageViewByTag.setImageBitmap(bitmap);
									}
								}
							});

					// A non-null return is an image that is already available; otherwise the
					// placeholder shows until the callback fires.
					if (bitmap != null) {
						img1.setImageBitmap(bitmap);
					} else {
						img1.setImageResource(R.drawable.default_01);
					}
				} else {
					img1.setImageResource(R.drawable.default_01);
				}

			}

			return convertView;
		}

		// 添加一条帖子，istop 为 true 时添加在顶部
		public void addNewsItem(IndexListItemBean listItem,boolean istop) {
			if (istop){
				listItems.add(0, listItem);
			}else{
				listItems.add(listItem);
			}
		}
	}

	public void initFileData(final int currIndex) {
		// Loading the cache is delayed 200 ms on the main thread, so the adapter update runs on
		// the UI thread after onCreate has finished setting up the views.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				IndexListBean listItem = (IndexListBean) loadFileData("HOMEDATA" + currIndex);
				
				if (listItem != null) {
					// The loaded rows are copied into the adapter's own list by addDataItem, which
					// keeps the cached order. The field then points to the loaded list, which the
					// emptiness check below reads.
					listItems = listItem.getIndexListItems();
					addDataItem(listItems, true);
					adapter.notifyDataSetChanged();
					moreInfoLoading.setVisibility(View.GONE);
				}
				// 本地数据无数据，联网获取
				if (listItems == null || listItems.size() == 0) {
					//联网获取数据
					getData(0);
				}
			}
		}, 200);
    }
		
	/**
	 * Reads one serialized object from the app's private files; any failure, such as a missing
	 * file or an unreadable class, yields null.
	 */
	public Object loadFileData(String fileName) {
		Object o;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			o = ois.readObject();
		} catch (Exception e) {
			o = null;
		} finally {
			try {
				if (ois != null) ois.close();
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}

		return o;
	}
	
	public void saveDataInSDCARD(final int currIndex,final int total) {
		// 保存Arraylist中的前10条数据(在主线程取副本，线程中不读正在变化的列表)
		final List<IndexListItemBean> items = new ArrayList<IndexListItemBean>(adapter.listItems);
		new Thread() {
			public void run() {
				IndexListBean indexList = new IndexListBean();
				int count1 = items.size();
				// Only the first ten rows are kept, but total keeps the count passed in; for
				// example, 25 rows are saved as 10 with total unchanged.
				if(count1 > 10){
					List<IndexListItemBean> templist = new ArrayList<IndexListItemBean>();
					for (int i = 0; i < 10; i++) {
						templist.add(items.get(i));
						indexList.setIndexListItems(templist);
					}
				}else{
					indexList.setIndexListItems(items);
				}
				
				
				indexList.setTotal(total);
				//保存数据
				
				saveFileData("HOMEDATA"+currIndex,indexList);
			}
		}.start();
	}
	
	@SuppressLint("WorldReadableFiles")
	public void saveFileData(String fileName,
			Serializable object) {

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_APPEND 此种直接存上去
			// MODE_PRIVATE仅自己可读取 MODE_WORLD_READABLE 其它类可读取
			// MODE_WORLD_WRITEABLE其它类可写入
			fos = openFileOutput(fileName, MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				// Closing the object stream first flushes its buffered data into the file stream.
				// Write failures are ignored and leave no error for the caller.
				if (oos != null) oos.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Handler 接收数据
	 * 
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages that arrive after that are dropped.
		 */
		WeakReference<MoreInfoActivity> mActivity;
		MyHandler(MoreInfoActivity activity) {
			mActivity = new WeakReference<MoreInfoActivity>(activity);
		}
		@Override
		public void handleMessage(final Message msg) {
			MoreInfoActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				// Code 1 carries a parsed IndexListBean and the addType. This class never posts
				// code 1 itself; mHandler is handed to MoreInfoXmlHandler during parsing.
				case 1:
					Bundle bd = msg.getData();
					final IndexListBean indexList = (IndexListBean)bd.getSerializable("indexList");
					int addType = bd.getInt("addType");
					int count = 0; 
					
					List<IndexListItemBean> listItems = indexList.getIndexListItems();
					
					// A full load or a response flagged as refresh replaces the whole list and
					// sets the adapter again. addType 1 prepends rows and 2 appends them.
					if (addType == 0 || indexList.isRefresh()){
						theActivity.listItems = listItems;
						theActivity.adapter.setListData(theActivity.listItems);
						theActivity.listview.setAdapter(theActivity.adapter);
						theActivity.showMakeText("已加载" + theActivity.listItems.size() + "条数据");
						theActivity.listview.stopRefresh();
						theActivity.loadMoreLoading.setVisibility(View.GONE);
					} else if (addType == 1) {
						count = listItems.size();
						if (count > 0) {
							// 默认加载 items.size() 条数据
							theActivity.addDataItem(listItems, true);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + count + "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
						theActivity.listview.stopRefresh();
					} else if (addType == 2) {
						count = listItems.size();
						if (count > 0) {
							// 默认加载 items.size() 条数据
							theActivity.addDataItem(listItems, false);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + listItems.size() + "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
						theActivity.loadMoreLoading.setVisibility(View.GONE);
					}
					
					theActivity.moreInfoLoading.setVisibility(View.GONE);
				
					//保存数据
					theActivity.saveDataInSDCARD(theActivity.currIndex,indexList.getTotal());
					break;
				case 2:
					Bundle bd1 = msg.getData();
					int addType1 = bd1.getInt("addType");
					String httpstr = bd1.getString("httpstr");
					
					//解析数据
					theActivity.getWebDate(addType1,httpstr);
					break;
				case 7:
					// tag is false when the item was already in the favorites list.
					boolean tag = msg.getData().getBoolean("tag");
					if(tag){
						theActivity.showMakeText("已添加到收藏夹");
					}else{
						theActivity.showMakeText("收藏夹已存在");
					}
					break;
			}
		}
	}

	/*
	 * 显示刷新时间
	 */
	private void onLoad() {
		// Shows the time recorded at the previous refresh, then records the current time, so the
		// label always lags one refresh behind; the first refresh shows "很久之前".
		if (lastDate == null) 
			listview.setRefreshTime("很久之前");
		else
			listview.setRefreshTime(lastDate);
		
		// 刷新时间记录
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
		lastDate = sdf.format(new Date());
	}

	@Override
	public void onRefresh() {
		// The pull-to-refresh callback waits 200 ms, then requests newer items (addType 1) and
		// updates the refresh-time label.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getData(1);
				// 刷新时间
				onLoad();
			}
		}, 200);
	}
}
