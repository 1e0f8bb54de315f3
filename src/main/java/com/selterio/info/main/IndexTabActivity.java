/*
 * Runs a news home screen with four tabs. Tabs 0 to 2 show server feeds with a local cache per
 * tab, tab 3 shows fixed links, and tab 0 also shows an ad carousel as the list header. Fetches
 * run on short-lived worker threads and return raw text through MyHandler messages, which parse
 * the XML on the main thread, store rows in listItems1 to listItems3 and totals in datasize1 to
 * datasize3, and save the first 10 rows. One ListViewAdapter serves all tabs; currIndex picks the
 * list it holds, and new rows are added only while it holds that tab's own list object. Ads take
 * the same route and are cached too, alongside update badges, favorites, sharing, the options menu
 * and an exit dialog.
 */
package com.selterio.info.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.adapter.MyPagerAdapter;
import com.selterio.info.bean.AdBean;
import com.selterio.info.bean.AdListBean;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.custom.MyYListView;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.FileUtils;
import com.selterio.info.util.MyAutoUpdate;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.view.FavoriteActivity;
import com.selterio.info.view.FeedbackActivity;
import com.selterio.info.view.InfoActivity;
import com.selterio.info.view.MemberActivity;
import com.selterio.info.view.MoreInfoActivity;
import com.selterio.info.view.RegistActivity;
import com.selterio.info.view.SettingActivity;
import com.selterio.info.xml.AdXmlHandler;
import com.selterio.info.xml.IndexXmlHandler;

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
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class IndexTabActivity extends Activity implements OnScrollListener {

	// 不解析外部实体,防止XXE
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		// Every external entity the parser asks for resolves to an empty reader, so entity
		// references add no content; both XML readers in this class install this resolver before
		// parsing.
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Built in onCreate from the default preferences; both callers handle loadImg returning a
	 * bitmap at once as well as returning null and delivering the bitmap later through the
	 * callback.
	 */
	private AsyncImageLoader asyncImage;// 异步加载图片

	private View adHeaderView;// 广告viewpager的头部view

	private ViewPager mPager;// viewpager对象
	private MyPagerAdapter mPagerAdapter;// viewpager适配器
	/**
	 * Holds only the first, empty page list; showAd builds a new local list on each call and hands
	 * that one to the adapter.
	 */
	private List<View> mPagerListView;// viewpager存放的list对象

	/**
	 * Rows of tabs 0, 1 and 2; the adapter holds one of these same list objects, so rows the
	 * adapter adds land here as well.
	 */
	private List<IndexListItemBean> listItems1;// ListView的数据
	private List<IndexListItemBean> listItems2;// ListView的数据
	private List<IndexListItemBean> listItems3;// ListView的数据
	/**
	 * Fixed rows of tab 3, built once from a string array in initNavTitle; never fetched or
	 * cached.
	 */
	private List<IndexListItemBean> listItems4;// ListView的数据

	/**
	 * Set from the cache in init or from message 4; showAd and onPageSelected index into it by
	 * page position.
	 */
	private List<AdBean> adList;

	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * runnables run there; worker threads that produce results report back through it.
	 */
	private MyHandler handler = new MyHandler(this);
	private ListViewAdapter adapter;// 适配器
	private MyYListView listview;// 自定义的ListView

	/**
	 * Dot currently highlighted; onPageSelected clears this dot before lighting the new one, and
	 * showAd resets it to 0 for a new ad list.
	 */
	private int lastindex = 0;// 上次点击Image的position,默认为第一个
	private ImageView[] imagearray;// 存放小圆点的集合
	private LinearLayout slayout;// 存放viewpager的
	private int mPagerHeight = 0;// viewpager的高度

	private View loadMoreView;// 加载更多的view对象
	private TextView loadmoreText;// 加载更多的view对象
	private ProgressBar loadMoreLoading;// 加载更多的view对象
	/**
	 * Captured in init before anything collapses the footer, so visibilityFooterView(true) can
	 * restore the real heights after they were set to 0.
	 */
	private int loadMoreTextHeight = 0;// loadmoreText原始的高度
	private int loadMoreLoadHeight = 0;// loadMoreLoading原始高度

	/**
	 * Selected tab, 0 to 3; only NavOnClickListener changes it, and refresh, load more, onScroll
	 * and the handler read it to pick the shown list.
	 */
	private int currIndex = 0;// 当前位置

	/**
	 * Server totals per tab; onScroll hides the load-more footer once the adapter holds exactly
	 * this many rows.
	 */
	private int datasize1 = 0;// 记录加载数据的总数
	private int datasize2 = 0;// 记录加载数据的总数
	private int datasize3 = 0;// 记录加载数据的总数

	private LinearLayout linearLayout;
	private ImageView refreshImg;// 刷新按钮
	private ProgressBar refreshPro;// 进度条
	private ImageView navBottomLine;// 导航底部线条
	/**
	 * offset is the x of the underline under tab 0 and position_one the width of one tab slot, so
	 * the underline of tab i sits at position_one * i + offset.
	 */
	private int offset;
	private int position_one;
	private TextView title;// 头部标题

	/**
	 * Builds the UI and starts cache loading and fetches, then checks for an app update only when
	 * setting_soft_update is true, which it also is when never set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_tab);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		asyncImage = new AsyncImageLoader(settings);

		initNavTitle();
		init();

		// 自动升级
		boolean soft_update = settings.getBoolean("setting_soft_update", true);
		if (soft_update) {
			MyAutoUpdate auto = new MyAutoUpdate(this, false);
			auto.check();
		}

	}

	/**
	 * http获取更新数
	 */
	public String getUpdateCount(String id, int typeId) {
		// Blocking network call, so it is only run from the worker thread of initUpdateCount.
		// Returns the raw body, or null when offline or when isConnection sees an error marker;
		// isset is false, so errors show no toast.
		if (this.isConnectingToInternet()) {
			String httpstr = getHttpDataFormWeb("http://www.news-portal.example/android/index.html2?key=YOUR_API_KEY"
					+ "&id=" + id + "&c=1&t=" + typeId);
			boolean isconn = isConnection(httpstr, false);
			if (isconn) {
				return httpstr;
			}
		}
		return null;
	}

	/**
	 * Waits 2 seconds on the main thread, then queries tabs 0, 1 and 2 one after another on one
	 * worker thread, each with its newest row id; a tab with no rows is skipped. Any body other
	 * than null, empty or "0" is trimmed and sent as message 6 for badge typeId minus one, e.g. a
	 * reply for typeId 2 lights badge 1.
	 */
	public void initUpdateCount() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						String id = "";
						String httpstr = "";
						// 1.资讯
						if (listItems1 != null && listItems1.size() > 0) {
							id = listItems1.get(0).getId();
							httpstr = getUpdateCount(id, 1);
							if (httpstr != null && !httpstr.equals("")
									&& !httpstr.equals("0")) {
								httpstr = httpstr.trim();
								showCountView(httpstr, 0);
							}
						}
						// 2.各地
						if (listItems2 != null && listItems2.size() > 0) {
							id = listItems2.get(0).getId();
							httpstr = getUpdateCount(id, 2);
							if (httpstr != null && !httpstr.equals("")
									&& !httpstr.equals("0")) {
								httpstr = httpstr.trim();
								showCountView(httpstr, 1);
							}
						}
						// 3.出国
						if (listItems3 != null && listItems3.size() > 0) {
							id = listItems3.get(0).getId();
							httpstr = getUpdateCount(id, 3);
							if (httpstr != null && !httpstr.equals("")
									&& !httpstr.equals("0")) {
								httpstr = httpstr.trim();
								showCountView(httpstr, 2);
							}
						}
					}
				}.start();
			}
		}, 2000);
	}

	/**
	 * Called on the worker thread, so the count goes to the main thread as message 6 instead of
	 * touching the views here.
	 */
	public void showCountView(String httpstr, int currIndex) {
		Message message = new Message();
		message.what = 6;
		Bundle bd = new Bundle();
		bd.putString("httpstr", httpstr);
		bd.putInt("currIndex", currIndex);
		message.setData(bd);
		handler.sendMessage(message);
	}

	/**
	 * True when every character is an ASCII digit; the pattern [0-9]* also matches the empty
	 * string, so "" counts as numeric.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 可见与不可见view
	 */
	public void visibilityCountView(boolean tag, String count, int currIndex) {
		// Only "N" or an all-digit count is applied; any other text, such as an error body, leaves
		// the badge as it was. tag true shows the badge, false hides it but keeps its space, and
		// indices other than 0 to 2 change nothing.
		if (count != null && (count.equals("N") || isNumeric(count))) {
			TextView tv1 = null, tv2 = null, tv3 = null;
			switch (currIndex) {
			// 1.资讯
			case 0:
				tv1 = (TextView) findViewById(R.id.index_tab_nav_ts1);
				tv1.setText(count);
				if (tag) {
					tv1.setVisibility(View.VISIBLE);
				} else {
					tv1.setVisibility(View.INVISIBLE);
				}
				break;
			// 2.各地
			case 1:
				tv2 = (TextView) findViewById(R.id.index_tab_nav_ts2);
				tv2.setText(count);
				if (tag) {
					tv2.setVisibility(View.VISIBLE);
				} else {
					tv2.setVisibility(View.INVISIBLE);
				}
				break;
			// 3.出国
			case 2:
				tv3 = (TextView) findViewById(R.id.index_tab_nav_ts3);
				tv3.setText(count);
				if (tag) {
					tv3.setVisibility(View.VISIBLE);
				} else {
					tv3.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取本地存储的每项信息
	 */
	public void initFileData(int currIndex) {
		// Restores rows and total of one tab from HOMEDATA plus the index, for example HOMEDATA1
		// for tab 1; on a missing or unreadable file the fields keep their values.
		String filename = "HOMEDATA" + currIndex;
		IndexListBean listItem = (IndexListBean) loadFileData(filename);

		if (listItem != null) {
			switch (currIndex) {
			case 0:
				listItems1 = listItem.getIndexListItems();
				datasize1 = listItem.getTotal();
				break;
			case 1:
				listItems2 = listItem.getIndexListItems();
				datasize2 = listItem.getTotal();
				break;
			case 2:
				listItems3 = listItem.getIndexListItems();
				datasize3 = listItem.getTotal();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 获取本地存储的广告信息
	 */
	public void initFileData() {
		// Restores the cached ads from HOMEADDATA and builds the carousel from them, so
		// adHeaderView and mPagerAdapter must already exist.
		String filename = "HOMEADDATA";
		AdListBean listItem = (AdListBean) loadFileData(filename);
		if (listItem != null) {
			adList = listItem.getAdLists();
			showAd();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Hides the footer once every row the server counts is loaded, e.g. datasize2 = 25 with 25
		// rows in the adapter; an empty list never hides it. The count excludes header and footer
		// because it comes from this class's own adapter, and showing the footer again is left to
		// visibilityFooterView(true) on refresh or tab switch.
		int adaptercount = adapter.getCount();
		switch (currIndex) {
		// 1.资讯
		case 0:
			if (adaptercount == datasize1 && adaptercount != 0) {
				visibilityFooterView(false);
			}
			break;
		// 2.各地
		case 1:
			if (adaptercount == datasize2 && adaptercount != 0) {
				visibilityFooterView(false);
			}
			break;
		// 3.出国
		case 2:
			if (adaptercount == datasize3 && adaptercount != 0) {
				visibilityFooterView(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Required by OnScrollListener; the scroll state is not used.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 初始化"更多"列表的数据
	 */
	public void initNavTitle() {
		// Builds the tab 3 rows from R.array.navmore_text; type 1 makes a tap open
		// MoreInfoActivity and makes a long press produce no context menu.
		listItems4 = new ArrayList<IndexListItemBean>();
		String[] navbarArray = getResources().getStringArray(R.array.navmore_text);
		for (int i = 0; i < navbarArray.length; i++) {
			IndexListItemBean indexListItem = new IndexListItemBean();
			indexListItem.setTitle(navbarArray[i]);
			indexListItem.setType(1);
			listItems4.add(indexListItem);
		}
	}

	/**
	 * 将下载列表信息存储到本地
	 */
	public void saveDataInSDCARD(final int currIndex, final int total) {
		// Runs on a worker thread and keeps at most the first 10 items. The saved total is the
		// server's total, not the saved count, so after a restart datasizeN can exceed the cached
		// rows and the load-more footer stays visible. The tab's list is copied here on the main
		// thread, so the worker never reads a list that the main thread is changing.
		final List<IndexListItemBean> items = new ArrayList<IndexListItemBean>(
				currIndex == 0 ? listItems1 : currIndex == 1 ? listItems2 : listItems3);
		new Thread() {
			public void run() {
				IndexListBean indexList = new IndexListBean();
				// The three cases trim the same way; an index outside 0 to 2 stores no rows at
				// all, only the total.
				switch (currIndex) {
				// 1.资讯信息 保留10条信息
				case 0:
					int count1 = items.size();
					// More than 10 rows are cut to the first 10 in display order, e.g. 23 fetched
					// rows are saved as rows 0 to 9.
					if (count1 > 10) {
						List<IndexListItemBean> templist = new ArrayList<IndexListItemBean>();
						for (int i = 0; i < 10; i++) {
							templist.add(items.get(i));
							indexList.setIndexListItems(templist);
						}
					} else {
						indexList.setIndexListItems(items);
					}
					break;
				// 2.各地信息 保留10条信息
				case 1:
					int count2 = items.size();
					if (count2 > 10) {
						List<IndexListItemBean> templist = new ArrayList<IndexListItemBean>();
						for (int i = 0; i < 10; i++) {
							templist.add(items.get(i));
							indexList.setIndexListItems(templist);
						}
					} else {
						indexList.setIndexListItems(items);
					}
					break;
				// 3.出国信息 保留10条信息
				case 2:
					int count3 = items.size();
					if (count3 > 10) {
						List<IndexListItemBean> templist = new ArrayList<IndexListItemBean>();
						for (int i = 0; i < 10; i++) {
							templist.add(items.get(i));
							indexList.setIndexListItems(templist);
						}
					} else {
						indexList.setIndexListItems(items);
					}
					break;
				default:
					break;
				}
				// The file name follows the tab, HOMEDATA0 to HOMEDATA2, which initFileData(int)
				// reads back on the next start.
				indexList.setTotal(total);
				saveFileData("HOMEDATA" + currIndex, indexList);
			}
		}.start();
	}

	/**
	 * 将广告信息存储到本地
	 */
	public void saveADInSDCARD() {
		// Writes adList to HOMEADDATA on a worker thread so initFileData() can rebuild the
		// carousel on the next start without a network.
		new Thread() {
			public void run() {
				AdListBean adlist = new AdListBean();
				adlist.setAdLists(adList);
				saveFileData("HOMEADDATA", adlist);
			}
		}.start();
	}

	/**
	 * 将下载信息存储在本地文件
	 */
	public void saveFileData(String fileName, Serializable object) {
		// Serializes the object into an app-private file, replacing any earlier content of that
		// name. I/O failures are caught and ignored, so after a failed save the next start finds
		// older data or none.
		try {
			FileOutputStream fos = this.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * 获取本地文件中的信息
	 */
	public Object loadFileData(String fileName) {
		// Any failure, whether a missing file on first start, a read error or a stored class that
		// no longer matches, yields null, which each caller treats as no cache.
		Object o = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = this.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			o = ois.readObject();
		} catch (Exception e) {
			o = null;
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return o;
	}

	/**
	 * 为ListView添加新数据
	 */
	public void addDataItem(List<IndexListItemBean> listItems, boolean istop) {
		// Top inserts walk the new rows backward, each at index 0, so they keep server order above
		// the old rows: new [a, b, c] over old [x] inserts c, then b, then a, ending as [a, b, c,
		// x]. Bottom appends walk forward. The caller must call notifyDataSetChanged afterwards.
		IndexListItemBean listItem;
		// 添加到顶部
		if (istop) {
			for (int i = listItems.size() - 1; i >= 0; i--) {
				listItem = listItems.get(i);
				adapter.addNewsItem(listItem, istop);
			}
		}
		// 添加到底部
		else {
			for (int i = 0; i < listItems.size(); i++) {
				listItem = listItems.get(i);
				adapter.addNewsItem(listItem, istop);
			}
		}
	}

	/**
	 * 初始化Head,创建滑动条 初始化ListView
	 */
	public void init() {

		// Order matters: nav bar and footer first, then the ad header and its adapter before the
		// cached ads, then the cached tab rows before deciding whether tab 0 needs a network load,
		// and the list adapter last.
		title = (TextView) findViewById(R.id.title_style_01_text);

		// 1.头部title
		linearLayout = (LinearLayout) findViewById(R.id.index_tab_navbar_layout);
		String[] navTitle = getResources().getStringArray(R.array.navbar_text);
		// Weight 1 on every title splits the bar evenly; only tab 0 starts white because currIndex
		// starts at 0.
		LinearLayout.LayoutParams lptext = new LinearLayout.LayoutParams(60,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		for (int i = 0; i < navTitle.length; i++) {
			TextView t = new TextView(this);
			t.setLayoutParams(lptext);
			t.setText(navTitle[i]);
			t.setGravity(Gravity.CENTER);
			if (i == 0) {
				t.setTextColor(Color.WHITE);
			}
			// 单击事件
			t.setOnClickListener(new NavOnClickListener(i));
			linearLayout.addView(t);
		}

		navBottomLine = (ImageView) findViewById(R.id.index_tab_bottom_line);

		int bottomLineWidth = navBottomLine.getLayoutParams().width;

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int itemcount = navTitle.length;
		// Centers the underline in one slot: with a 480 px screen, 4 titles and an 80 px line,
		// (480 / 4 - 80) / 2 + 1 = 21, and position_one = 120.
		offset = (screenW / itemcount - bottomLineWidth) / 2 + 1;// 计算偏移量
		position_one = screenW / (itemcount);

		// 动画:移动
		Animation animation = new TranslateAnimation(0, offset, 0, 0);
		animation.setFillAfter(true);// true:图片停在动画结束位置
		animation.setDuration(0);
		// A zero-length move with fill-after places the underline under tab 0 at once; later moves
		// in NavOnClickListener start from this offset.
		navBottomLine.startAnimation(animation);

		// 刷新按钮
		refreshImg = (ImageView) findViewById(R.id.title_style_01_img2);
		refreshPro = (ProgressBar) findViewById(R.id.index_tab_refresh);

		refreshImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tabs 0 to 2 hide their update badge and ask for rows newer than the first one
				// (addType 1), with the title spinner and toasts on; tab 3 has nothing to fetch.
				if (currIndex != 3) {
					visibilityCountView(false, "0", currIndex);
					getData(currIndex, 1, true, true);
				} else {
					showMakeText("没有新的数据");
				}
			}
		});

		// 2.初始化加载更多的view
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore_view_01,
				null);
		loadMoreLoading = (ProgressBar) loadMoreView
				.findViewById(R.id.loadmore_view_01_loadMoreLoading);
		loadmoreText = (TextView) loadMoreView
				.findViewById(R.id.loadmore_view_01_text);

		// 加载更多
		loadMoreView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setProcessFlag();
				loadMoreLoading.setVisibility(View.VISIBLE);
				// Load more asks for rows older than the last one (addType 2); tag false keeps the
				// title spinner hidden, and the footer spinner shown above stands in for it.
				getData(currIndex, 2, false, true);
			}
		});

		loadMoreTextHeight = loadmoreText.getLayoutParams().height;
		loadMoreLoadHeight = loadMoreLoading.getLayoutParams().height;

		// 3.ViewPager 广告
		getAdData();

		// viewpager:定义容器
		adHeaderView = getLayoutInflater().inflate(R.layout.viewpager_01, null);
		mPager = (ViewPager) adHeaderView.findViewById(R.id.viewpager_01_viewpager);
		slayout = (LinearLayout) adHeaderView
				.findViewById(R.id.viewpager_01_slayout);

		// 自定viewpager的高;屏幕宽度/2
		mPagerHeight = screenW / 2 + 1;

		// The carousel is half the screen width plus one pixel tall, e.g. 241 px on a 480 px
		// screen.
		RelativeLayout.LayoutParams vplParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, mPagerHeight);
		slayout.setLayoutParams(vplParams);

		if (mPagerListView == null) {
			mPagerListView = new ArrayList<View>();
		}

		mPagerAdapter = new MyPagerAdapter(mPagerListView);
		// adHeaderView and mPagerAdapter must exist before the cached ads are loaded, because showAd
		// writes into both. The network ads requested above only arrive later as message 5, after
		// init has returned.
		initFileData();
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Pages exist only after showAd, which fills imagearray and adList to the same length,
			// so arg0 indexes both; the previous dot is turned off, the selected one lit and its
			// title shown.
			public void onPageSelected(int arg0) {
				// 设置显示的圆点
				// 设置上次点击的图片背景为默认背景
				imagearray[lastindex]
						.setBackgroundResource(R.drawable.round_01);
				// 设置现在点击的图片背景
				imagearray[arg0].setBackgroundResource(R.drawable.round_02);

				// 主题title
				TextView t = (TextView) adHeaderView.findViewById(R.id.viewpager_01_img_text);
				t.setText(adList.get(arg0).getTitle());

				// 记录上一次点击图片的位置
				lastindex = arg0;
			}
		});

		// 4.初始化ListView
		listview = (MyYListView) findViewById(R.id.index_tab_listview);

		// 获取本地存储的数据,如果第一项没有 再去抓取
		initFileData(0);
		initFileData(1);
		initFileData(2);
		// 获取更新数
		initUpdateCount();
		// 获取网络数据
		if (listItems1 == null || listItems1.size() == 0) {
			// Only tab 0 is fetched at start, and only when its cache is empty; tabs 1 and 2 are
			// first fetched from clickUpdateData. The request runs 500 ms later, after the adapter
			// below is set up.
			getData(currIndex, 0, true, true);
		}

		// The adapter needs a non-null list; an empty one keeps getCount at 0 until message 1
		// swaps in the fetched rows.
		if (listItems1 == null) {
			listItems1 = new ArrayList<IndexListItemBean>();
		}

		adapter = new ListViewAdapter(listItems1);

		// Header and footer are added before setAdapter, which older ListView versions require.
		listview.addHeaderView(adHeaderView);
		listview.addFooterView(loadMoreView);
		listview.setAdapter(adapter);
		listview.setOnScrollListener(this);

		// listview单项的相应事件
		initListViewOnItemClickListener();
		initListViewOnItemLongClickListener();
		initListViewCreateContextMenuListener();
	}

	/**
	 * listview单机事件
	 */
	public void initListViewOnItemClickListener(){
		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
				// parent.getAdapter() is the ListView's wrapper, which counts the ad header as
				// position 0 and the footer as the last position and returns null for both, hence
				// the null check.
				Adapter listAdapter = parent.getAdapter();
				IndexListItemBean currItem = (IndexListItemBean) listAdapter.getItem(position);
				// 广告头部行没有数据项
				if(currItem == null){
					return;
				}
				if(currItem.getType() == 0){
					intoInfoView(currItem);
				}else if(currItem.getType() == 1){
	            	String[] navTitle = getResources().getStringArray(R.array.navmore_text);
					Intent intent = new Intent(IndexTabActivity.this,MoreInfoActivity.class);
		    		// Positions include the header, hidden or not, so the first tab 3 row is
		    		// position 1 and maps to index 0 of navmore_text, the array those rows were
		    		// built from.
		    		intent.putExtra("currIndex", position-1);
		    		intent.putExtra("navTitle", navTitle[position-1]);
		    		startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * listview单机长事件 事件
	 */
	public void initListViewOnItemLongClickListener(){
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowid) {
				// Returning true consumes the press and stops the context menu, so only type 0
				// news rows (false) reach the menu built below; header, footer and tab 3 rows get
				// none.
				Adapter listAdapter = parent.getAdapter();
				IndexListItemBean currItem = (IndexListItemBean) listAdapter.getItem(position);
				if(currItem == null){
            		return true;
            	}else{
            		if(currItem.getType() == 0){
            			return false;
            		}
            	}
				return true;
			}
        });
	}
	
	/**
	 * listview上下文,就是SELECT和LONG select
	 */
	public void initListViewCreateContextMenuListener(){
		listview.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo arg2) {
				// Item ids 0, 1 and 2 are the switch keys in mOnMenuItemClickListener: favorite,
				// share and details.
				menu.setHeaderTitle("选项菜单");
                menu.add(0, 0, 0, "收藏").setOnMenuItemClickListener(
                		mOnMenuItemClickListener);
                menu.add(0, 1, 1, "分享").setOnMenuItemClickListener(
                		mOnMenuItemClickListener);
                menu.add(0, 2, 2, "详细信息").setOnMenuItemClickListener(
                		mOnMenuItemClickListener);
			}
		});
	}
	
	/**
	 * 跳转到详细信息
	 */
	public void intoInfoView(IndexListItemBean currItem){
		// Passes the selected tab, its title from navbar_text and the row itself; reached from a
		// row tap and from the details menu item, both of which only type 0 rows trigger.
		String[] navTitle = getResources().getStringArray(R.array.navbar_text);
		Intent intent = new Intent(this,InfoActivity.class);
		intent.putExtra("currIndex", currIndex);
		intent.putExtra("navTitle", navTitle[currIndex]);
		intent.putExtra("currItem", currItem);
		startActivity(intent);
	}
	
	/**
	 * 保存收藏数据 1.如果已经存在,则有问题，无需保存 2.如果 不存在,则保存
	 */
	public void saveFavoriteData(IndexListItemBean currItem){
		// Runs on a worker thread started from the context menu and keeps favorites in their own
		// file through FileUtils, apart from the tab caches. A missing file starts a list of one
		// row with total 1; an existing file gets the row appended unless its id is already there,
		// with the total set to the new list size. The result goes back as message 7 so the toast
		// runs on the main thread.
		String path = "21yod/info/favorite/";
		String filename = "HOMEDATA100";
		IndexListBean indexList = loadFavoriteFileData(path+filename);
		boolean tag = true;
		if (indexList == null) {
			indexList = new IndexListBean();
			List<IndexListItemBean> itemlists = new ArrayList<IndexListItemBean>();
			itemlists.add(currItem);
			indexList.setRefresh(false);
			indexList.setTotal(1);
			indexList.setIndexListItems(itemlists);
			FileUtils.saveObjectToFile(path, filename, indexList);
		} else {
			List<IndexListItemBean> itemlists = indexList.getIndexListItems();
			boolean isadd = favoriteIsExists(currItem.getId(), itemlists);
			if (!isadd) {
				itemlists.add(currItem);
				indexList.setTotal(itemlists.size());
				indexList.setIndexListItems(itemlists);
				FileUtils.saveObjectToFile(path, filename, indexList);
			} else {
				tag = false;
			}
		}
		Message message = new Message();
		message.what = 7;
		Bundle bd = new Bundle();
		bd.putBoolean("tag", tag);
		message.setData(bd);
		handler.sendMessage(message);
	}

	/**
	 * 收藏数据是否存在
	 */
	public boolean favoriteIsExists(String id, List<IndexListItemBean> itemlists) {
		// Linear scan by id with String.equals; a null or empty list means not present.
		if (itemlists != null && itemlists.size() > 0) {
			for (int i = 0; i < itemlists.size(); i++) {
				IndexListItemBean itemTmp = itemlists.get(i);
				if (id.equals(itemTmp.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 从本地存储的当前列表中获取指定id的信息
	 */
	public IndexListItemBean getDateInfoSDCard(String id) {
		// Reads the current tab's cache file on each call, so it only sees the rows last saved
		// there, at most 10, not the rows on screen.
		String filename = "HOMEDATA" + currIndex;
		IndexListBean lists = (IndexListBean) this
				.loadFileData(filename);
		if (lists != null) {
			List<IndexListItemBean> items = lists.getIndexListItems();
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					IndexListItemBean itemtmp = items.get(i);
					if (id.equals(itemtmp.getId())) {
						return itemtmp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取收藏文件中的信息
	 */
	public IndexListBean loadFavoriteFileData(String filename) {
		return (IndexListBean) FileUtils.loadObjectInFile(filename);
	}

	/**
	 * 设置广告的View
	 */
	public void showAd() {
		// Rebuilds the whole carousel from adList: one ad_01 page and one dot per ad, the first
		// dot lit and the first title shown, then the pager goes to page 0. A null or empty list
		// changes nothing and leaves any earlier carousel in place.
		if (adList == null || adList.size() == 0) {
			return;
		}
		int listsize = adList.size();
		AdBean ad;
		View img_view;
		LinearLayout viewpager_01_img_layout = (LinearLayout) adHeaderView.findViewById(R.id.viewpager_01_img_layout);
		viewpager_01_img_layout.removeAllViews();

		List<View> mPagerListView = new ArrayList<View>();
		for (int i = 0; i < listsize; i++) {

			img_view = getLayoutInflater().inflate(R.layout.ad_01, null);

			final ImageView img = (ImageView) img_view.findViewById(R.id.ad_01_img);

			ad = adList.get(i);

			String url = ad.getImg();

			// The URL as tag lets the async callback find this ImageView again through
			// findViewWithTag once the bitmap arrives.
			img.setTag(url);

			Bitmap bitmap = asyncImage.loadImg(url,
					new AsyncImageLoader.ImgCallback() {
						public void refresh(Bitmap bitmap, String url) {
							if (bitmap != null) {
								ImageView imageViewByTag = (ImageView) mPager
										.findViewWithTag(url);
								if (imageViewByTag != null && bitmap != null) {
									imageViewByTag.setImageBitmap(bitmap);
								}
							}
						}
					});

			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}

			final String uri = ad.getUrl();
			// A click opens the link only when it contains http and is not a bare url= marker; any
			// url= text is stripped before the link is parsed.
			if (uri != null && uri.indexOf("http") != -1 && !uri.equals("")&& !uri.equals("url=")) {
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							String url = uri.toString().trim().replaceAll("url=", "");
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			mPagerListView.add(img_view);

			ImageView round = new ImageView(this);
			float density = getResources().getDisplayMetrics().density;
			// Dot size is 10 dp in pixels, rounded: density 1.5 gives 15 px, so each dot gets a 7
			// px left margin and a 7 px right margin, and the last dot a 30 px right margin.
			int dip10 = (int) (10 * density + 0.5f);// 圆点的大小
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dip10, dip10);

			// 设置圆点的间距
			if (i == listsize - 1) {
				lp.setMargins(dip10 / 2, 0, dip10 * 2, 0);
			} else {
				lp.setMargins(dip10 / 2, 0, dip10 / 2, 0);
			}

			round.setLayoutParams(lp);
			if (i == 0) {
				round.setBackgroundResource(R.drawable.round_02);
				TextView t = (TextView) adHeaderView.findViewById(R.id.viewpager_01_img_text);
				t.setText(adList.get(i).getTitle());
			} else {
				round.setBackgroundResource(R.drawable.round_01);
			}
			viewpager_01_img_layout.addView(round);
		}

		// 定义小圆点的长度,与广告数一致
		imagearray = new ImageView[listsize];
		// 新的广告列表从第一个圆点开始
		lastindex = 0;

		// The dot layout was emptied above and then got exactly listsize dots, so child i is dot
		// i.
		for (int i = 0; i < imagearray.length; i++) {
			imagearray[i] = (ImageView) viewpager_01_img_layout.getChildAt(i);
		}

		// Setting the adapter again makes the ViewPager rebuild its pages from the new list.
		mPagerAdapter.setListData(mPagerListView);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);

	}

	/**
	 * 更新listview方法
	 */
	public void clickUpdateData(int itemIndex) {
		// Called after a tab switch. A tab that already has rows only swaps the adapter through
		// message 3 after 500 ms; a null or empty tab does a full load (addType 0), which swaps
		// the adapter when it arrives. Tab 3 always swaps.
		switch (itemIndex) {
		// 资讯
		case 0:
			if (listItems1 != null && listItems1.size() > 0) {
				updateListViewData();
			} else {
				getData(itemIndex, 0, true, true);
			}
			break;
		// 各地
		case 1:
			if (listItems2 != null && listItems2.size() > 0) {
				updateListViewData();
			} else {
				getData(itemIndex, 0, true, true);
			}
			break;
		// 出国
		case 2:
			if (listItems3 != null && listItems3.size() > 0) {
				updateListViewData();
			} else {
				getData(itemIndex, 0, true, true);
			}
			break;
		// 更多
		case 3:
			updateListViewData();
			break;
		default:
			break;
		}
	}

	/**
	 * 可见与不可见view
	 */
	public void visibilityHandlerView(boolean tag) {
		// 1.可见
		if (tag) {
			// The header stays in the list on every tab; hiding sets it GONE and gives the
			// carousel container height 0 so no blank band remains, and showing restores
			// mPagerHeight.
			adHeaderView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams d = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, mPagerHeight);
			slayout.setLayoutParams(d);
		}
		// 2.不可见
		else {
			adHeaderView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams d = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 0);
			slayout.setLayoutParams(d);
		}
	}

	/**
	 * 可见与不可见view
	 */
	public void visibilityFooterView(boolean tag) {
		// 1.可见
		if (tag) {
			// Collapses the load-more footer with GONE plus zero heights, and restores it with the
			// heights captured in init.
			loadMoreView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params1 = loadmoreText.getLayoutParams();
			ViewGroup.LayoutParams params2 = loadMoreLoading.getLayoutParams();
			params1.height = loadMoreTextHeight;
			params2.height = loadMoreLoadHeight;
			loadmoreText.setLayoutParams(params1);
			loadMoreLoading.setLayoutParams(params2);
		}
		// 2.不可见
		else {
			loadMoreView.setVisibility(View.GONE);
			ViewGroup.LayoutParams params1 = loadmoreText.getLayoutParams();
			ViewGroup.LayoutParams params2 = loadMoreLoading.getLayoutParams();
			params1.height = 0;
			params2.height = 0;
			loadmoreText.setLayoutParams(params1);
			loadMoreLoading.setLayoutParams(params2);
		}
	}

	/**
	 * handler 处理更新listview
	 */
	public void updateListViewData() {
		// Message 3 reads currIndex when it is handled, not when it is posted, so after two quick
		// tab switches it shows the tab selected last.
		handler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						Message message = new Message();
						message.what = 3;
						handler.sendMessage(message);
					}
				}.start();
			}
		}, 500);
	}

	/**
	 * 提示框
	 */
	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * 分析httpstr
	 */
	public void getWebDate(int currIndex, int addType, String httpstr,
			boolean isset) {
		// Runs on the main thread from message 2, and IndexXmlHandler gets the handler together
		// with the tab, addType and isset of the request. On an error marker or a parse failure
		// the three spinners are reset here, since message 1 is what resets them otherwise; the
		// parse-error toast needs isset.
		boolean tag = isConnection(httpstr, isset);

		if (tag) {
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory
						.newInstance();
				saxParserFactory.setNamespaceAware(true);
				XMLReader reader = saxParserFactory.newSAXParser()
						.getXMLReader();
				reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				reader.setContentHandler(new IndexXmlHandler(handler,
						currIndex, addType, isset));
				InputSource source = new InputSource(new StringReader(httpstr));
				reader.parse(source);
			} catch (Exception e) {
				e.printStackTrace();
				loadMoreLoading.setVisibility(View.INVISIBLE);
				refreshImg.setVisibility(View.VISIBLE);
				refreshPro.setVisibility(View.GONE);
				if (isset) {
					showMakeText("数据解析错误!");
				}
			}
		} else {
			loadMoreLoading.setVisibility(View.INVISIBLE);
			refreshImg.setVisibility(View.VISIBLE);
			refreshPro.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取网络数据
	 */
	public void getData(final int currIndex, final int addType,
			final boolean tag, final boolean isset) {
		// Waits 500 ms on the main thread, then checks connectivity. addType 0 replaces the tab's
		// rows, 1 fetches newer rows for the top and 2 older rows for the bottom. tag shows the
		// title spinner; isset allows toasts and, in message 1, lets a full load be shown. The
		// blocking fetch returns its raw text as message 2 with the same values.
		handler.postDelayed(new Runnable() {
			public void run() {
				boolean isConnectingToInternet = isConnectingToInternet();
				if (isConnectingToInternet) {
					// 刷新进度条显示
					if (tag) {
						refreshImg.setVisibility(View.GONE);
						refreshPro.setVisibility(View.VISIBLE);
					}
					new Thread() {
						public void run() {
							String httpstr = getTextDataFormWeb(currIndex,
									addType);
							Message message = new Message();
							message.what = 2;
							Bundle bd = new Bundle();
							bd.putInt("currIndex", currIndex);
							bd.putInt("addType", addType);
							bd.putString("httpstr", httpstr);
							bd.putBoolean("isset", isset);
							message.setData(bd);
							handler.sendMessage(message);
						}
					}.start();
				} else {
					// Offline no message follows, so every spinner is reset here.
					if (isset) {
						showMakeText("无法连接，请检查网络是否可用!");
					}
					refreshImg.setVisibility(View.VISIBLE);
					refreshPro.setVisibility(View.GONE);
					loadMoreLoading.setVisibility(View.GONE);
				}
			}
		}, 500);
	}

	/**
	 * 判断是否连接手机网络，返回true代表网络可用
	 */
	public boolean isConnectingToInternet() {
		// True when any network reports CONNECTED; false when the service or its network list is
		// missing.
		ConnectivityManager connectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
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
	 * 判断连接是否正常
	 */
	public boolean isConnection(String httpstr, boolean isset) {
		// Sorts a response: null and the error markers give false, anything else true. ERROR_CODE_
		// matches anywhere in the text, the others only as the whole text, and three of them come
		// from getHttpDataFormWeb. With isset true each error also shows a toast; a null response
		// fails without one.
		boolean tag = false;
		if (httpstr != null) {
			// 错误信息
			if (httpstr.indexOf("ERROR_CODE_") != -1) {
				if (isset) {
					showMakeText("连接发生错误，" + httpstr);
				}
			} else if (httpstr.equals("ERROR_CONN_TIMEOUT")) {
				if (isset) {
					showMakeText("连接超时!");
				}
			} else if (httpstr.equals("ERROR_ENCODING")) {
				if (isset) {
					showMakeText("不支持编码，发生异常!");
				}
			} else if (httpstr.equals("ERROR_IO")) {
				if (isset) {
					showMakeText("无法连接服务器!");
				}
			} else if (httpstr.equals("ERROR_PROTOCOL")) {
				if (isset) {
					showMakeText("连接发生协议错误!");
				}
			} else {
				tag = true;
			}
		}
		return tag;
	}

	/**
	 * http获取远程数据
	 */
	public String getTextDataFormWeb(int currIndex, int addType) {
		// Blocking; builds the feed request of one tab, with typeId equal to the tab plus one. id
		// is the first row's id for addType 1, the last row's for addType 2, and 0 for a full load
		// or an empty tab; o is 1 only for addType 2. Example: tab 1, load more, last id 340 gives
		// id=340, o=1, t=2. Ids must parse as int, or this throws.
		String url = "";
		int id = 0;
		int o = 0;
		int typeId = 1;
		switch (currIndex) {
		case 0:
			typeId = 1;
			if (listItems1 != null && listItems1.size() > 0) {
				if (addType == 1) {
					id = Integer.parseInt(listItems1.get(0).getId());
				} else if (addType == 2) {
					id = Integer
							.parseInt(listItems1.get(listItems1.size() - 1)
									.getId());
				}
			}
			break;
		case 1:
			typeId = 2;
			if (listItems2 != null && listItems2.size() > 0) {
				if (addType == 1) {
					id = Integer.parseInt(listItems2.get(0).getId());
				} else if (addType == 2) {
					id = Integer
							.parseInt(listItems2.get(listItems2.size() - 1)
									.getId());
				}
			}
			break;
		case 2:
			typeId = 3;
			if (listItems3 != null && listItems3.size() > 0) {
				if (addType == 1) {
					id = Integer.parseInt(listItems3.get(0).getId());
				} else if (addType == 2) {
					id = Integer
							.parseInt(listItems3.get(listItems3.size() - 1)
									.getId());
				}
			}
			break;
		}
		if (addType == 2) {
			o = 1;
		}
		url = "http://www.news-portal.example/android/index.html2?key=YOUR_API_KEY" + "&id=" + id + "&o="
				+ o + "&t=" + typeId;
		return getHttpDataFormWeb(url);
	}

	/**
	 * 获取广告数据
	 */
	public void getAdData() {
		// Fetches the ad XML on a worker thread only when online and returns it as message 5;
		// offline, the cached ads from initFileData() stay in place.
		if (this.isConnectingToInternet()) {
			new Thread() {
				public void run() {
				String httpstr = getHttpDataFormWeb("http://www.news-portal.example/android/ad.jsp?key=YOUR_API_KEY");
					Message message = new Message();
					message.what = 5;
					Bundle bd = new Bundle();
					bd.putString("httpstr", httpstr);
					message.setData(bd);
					handler.sendMessage(message);
				}
			}.start();
		}
	}

	/**
	 * 读取xml数据
	 */
	public void getAdXmlDate(String httpstr) {
		// isset is true, so ad errors show a toast. Parse failures are only logged, and the
		// carousel keeps its current ads.
		boolean tag = isConnection(httpstr, true);
		if (tag) {
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
				XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();
				reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				reader.setContentHandler(new AdXmlHandler(handler));
				InputSource source = new InputSource(new StringReader(httpstr));
				reader.parse(source);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * http获取远程数据
	 */
	public String getHttpDataFormWeb(String url) {
		// Turns exceptions into marker strings that isConnection recognizes, so callers get one
		// String either way. ClientProtocolException and UnsupportedEncodingException are
		// subclasses of IOException, so they must be caught before it.
		String httpstr = null;
		try {
			httpstr = MyHttpClient.getContentByHttpGet(url);
		} catch (ClientProtocolException e) {
			// 协议错误
			httpstr = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			// 不支持编码
			httpstr = "ERROR_ENCODING";
		} catch (IOException e) {
			// 无法连接
			httpstr = "ERROR_IO";
		}
		return httpstr;
	}

	/**
	 * 创建 GridView
	 */
	public GridView createGridView() {
		// Builds a bare GridView whose column count fits the width it gets.
		GridView newsTextGV = new GridView(this);
		newsTextGV.setNumColumns(GridView.AUTO_FIT);
		newsTextGV.setGravity(Gravity.CENTER);
		return newsTextGV;
	}

	// 加载更多前调用,暂无处理
	private synchronized void setProcessFlag() {
	}

	/**
	 * listview适配器
	 */
	private class ListViewAdapter extends BaseAdapter {

		/**
		 * listItems is the same object as one of listItems1 to listItems4, which the handler
		 * checks by identity before adding rows. isnav picks the news row layout (true) or the
		 * plain tab 3 row layout (false).
		 */
		private List<IndexListItemBean> listItems;
		private boolean isnav;

		public ListViewAdapter(List<IndexListItemBean> listItems) {
			this.listItems = listItems;
			this.isnav = true;
		}

		public void setListData(List<IndexListItemBean> listItems) {
			this.listItems = listItems;
			this.isnav = true;
		}

		/**
		 * Only message 3 for tab 3 passes false; every other caller goes through the one-argument
		 * form, which means news rows.
		 */
		public void setListData(List<IndexListItemBean> listItems, boolean isnav) {
			this.listItems = listItems;
			this.isnav = isnav;
		}

		// 数量
		public int getCount() {
			// Counts rows only, without header or footer; onScroll compares this to the server
			// total.
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Each list change is followed by listview.setAdapter, which clears recycled rows, so
			// a reused view matches the current isnav.
			if (view == null) {
				// 主导航数据
				if (isnav) {
					view = getLayoutInflater().inflate(R.layout.listview_01,
							null);
				}
				// 更多数据
				else {
					view = getLayoutInflater().inflate(R.layout.listview_03,
							null);
				}
			}
			if (listItems != null) {
				if (isnav) {
					TextView t1 = (TextView) view
							.findViewById(R.id.listview_01_text1);
					TextView t2 = (TextView) view
							.findViewById(R.id.listview_01_text2);
					TextView t3 = (TextView) view
							.findViewById(R.id.listview_01_text3);
					TextView t4 = (TextView) view
							.findViewById(R.id.listview_01_text4);
					// Title, desc, from, date and img are all trimmed, so each must be non-null
					// for a news row.
					t1.setText(listItems.get(position).getTitle().trim());
					// 设置字体为粗体
					t1.getPaint().setFakeBoldText(true);

					t2.setText(listItems.get(position).getDesc().toString()
							.trim());
					t3.setText(listItems.get(position).getFrom().toString()
							.trim());
					t4.setText(listItems.get(position).getDate().toString()
							.trim());

					final ImageView img1 = (ImageView) view
							.findViewById(R.id.listview_01_img1);
					String url = listItems.get(position).getImg().toString()
							.trim();
					// The tag is set before loading, so a late callback only finds a row still
					// tagged with its URL; a row recycled for another URL is left alone.
					img1.setTag(url);

					if (url != null && !url.equals("")) {
						Bitmap bitmap = asyncImage.loadImg(url,
								new AsyncImageLoader.ImgCallback() {
									public void refresh(Bitmap bitmap,
											String url) {
										ImageView imageViewByTag = (ImageView) listview
												.findViewWithTag(url);
										if (imageViewByTag != null
												&& bitmap != null) {
											imageViewByTag
													.setImageBitmap(bitmap);
										}
									}
								});

						if (bitmap != null) {
							img1.setImageBitmap(bitmap);
						} else {
							// The placeholder also replaces any bitmap left from the row's earlier
							// use.
							img1.setImageResource(R.drawable.default_01);
						}
					} else {
						img1.setImageResource(R.drawable.default_01);
					}
				} else {
					TextView t1 = (TextView) view
							.findViewById(R.id.listview_03_text1);
					t1.setText(listItems.get(position).getTitle().trim());
				}
			}
			return view;
		}

		/**
		 * Changes the held list in place, and with it the tab list it shares; callers call
		 * notifyDataSetChanged afterwards.
		 */
		public void addNewsItem(IndexListItemBean listItem, boolean istop) {
			if (istop) {
				listItems.add(0, listItem);
			} else {
				listItems.add(listItem);
			}
		}
	}

	/**
	 * 1.显示分析后的列表数据
	 * 
	 * 2.分析连接数据
	 * 
	 * 3.切换显示的列表数据
	 * 
	 * 4.显示广告 5.分析广告连接 6.显示更新数量 7.提示收藏结果
	 */
	private static class MyHandler extends Handler {
		/**
		 * Holds the activity weakly so queued and delayed messages do not keep a finished activity
		 * in memory; a message that arrives after it is collected is dropped.
		 */
		WeakReference<IndexTabActivity> mActivity;

		MyHandler(IndexTabActivity activity) {
			mActivity = new WeakReference<IndexTabActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			IndexTabActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// 1.分析获取数据
			case 1:
				// Expects an IndexListBean under indexList plus the request's currIndex, addType
				// and isset. The three tab branches are alike: store the server total, replace the
				// list on a full load or when the result is marked as refresh, otherwise add at
				// top or bottom only while the adapter holds that tab's list, then save the first
				// 10 rows and reset all spinners.
				Bundle bd = msg.getData();
				IndexListBean indexList = (IndexListBean) bd
						.getSerializable("indexList");
				int currIndex = bd.getInt("currIndex");
				int addType = bd.getInt("addType");
				Boolean isset = bd.getBoolean("isset");
				if (currIndex == 0) {
					theActivity.datasize1 = indexList.getTotal();
					List<IndexListItemBean> listItems = indexList
							.getIndexListItems();
					// 1.1.刷新
					if (addType == 0 || indexList.isRefresh()) {
						theActivity.listItems1 = listItems;
						// With isset false, or when another tab is selected, the list is stored and cached but not
						// shown. Rows are only added while the adapter holds this tab's list.
						if (isset && currIndex == theActivity.currIndex) {
							theActivity.adapter.setListData(theActivity.listItems1);
							theActivity.listview.setAdapter(theActivity.adapter);
							// 显示部分view
							theActivity.visibilityHandlerView(true);
							theActivity.visibilityFooterView(true);
							theActivity
									.showMakeText("已加载" + theActivity.listItems1.size()
											+ "条数据");
						}
					}
					// 1.2.头部刷新
					else if (addType == 1 && theActivity.adapter.listItems == theActivity.listItems1) {
						int count = listItems.size();
						if (count > 0) {
							theActivity.addDataItem(listItems, true);
							theActivity.loadMoreLoading.setVisibility(View.INVISIBLE);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + count + "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
					}
					// 1.3.底部刷新
					else if (addType == 2 && theActivity.adapter.listItems == theActivity.listItems1) {
						int count = listItems.size();
						if (count > 0) {
							theActivity.addDataItem(listItems, false);
							theActivity.loadMoreLoading.setVisibility(View.INVISIBLE);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + listItems.size()
									+ "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
					}
					// Saved on every outcome, shown or not, because the tab's list may have been
					// replaced; with no new rows the unchanged list is written again.
					theActivity.saveDataInSDCARD(currIndex, theActivity.datasize1);
				} else if (currIndex == 1) {
					theActivity.datasize2 = indexList.getTotal();
					List<IndexListItemBean> listItems = indexList
							.getIndexListItems();
					// 2.刷新
					if (addType == 0 || indexList.isRefresh()) {
						theActivity.listItems2 = listItems;
						if (isset && currIndex == theActivity.currIndex) {
							theActivity.adapter.setListData(theActivity.listItems2);
							theActivity.listview.setAdapter(theActivity.adapter);
							// Tabs 1 and 2 collapse the ad header, which only tab 0 shows.
							theActivity.visibilityHandlerView(false);
							theActivity.visibilityFooterView(true);
							theActivity
									.showMakeText("已加载" + theActivity.listItems2.size()
											+ "条数据");
						}
					}
					// 头部刷新
					else if (addType == 1 && theActivity.adapter.listItems == theActivity.listItems2) {
						int count = listItems.size();
						if (count > 0) {
							theActivity.addDataItem(listItems, true);
							theActivity.loadMoreLoading.setVisibility(View.INVISIBLE);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + count + "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
					}
					// 底部刷新
					else if (addType == 2 && theActivity.adapter.listItems == theActivity.listItems2) {
						int count = listItems.size();
						if (count > 0) {
							theActivity.addDataItem(listItems, false);
							theActivity.loadMoreLoading.setVisibility(View.INVISIBLE);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + listItems.size()
									+ "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
					}
					theActivity.saveDataInSDCARD(currIndex, theActivity.datasize2);
				} else if (currIndex == 2) {
					theActivity.datasize3 = indexList.getTotal();
					List<IndexListItemBean> listItems = indexList
							.getIndexListItems();
					// 3.刷新
					if (addType == 0 || indexList.isRefresh()) {
						theActivity.listItems3 = listItems;
						if (isset && currIndex == theActivity.currIndex) {
							theActivity.adapter.setListData(theActivity.listItems3);
							theActivity.listview.setAdapter(theActivity.adapter);
							theActivity.visibilityHandlerView(false);
							theActivity.visibilityFooterView(true);
							theActivity
									.showMakeText("已加载" + theActivity.listItems3.size()
											+ "条数据");
						}
					}
					// 头部刷新
					else if (addType == 1 && theActivity.adapter.listItems == theActivity.listItems3) {
						int count = listItems.size();
						if (count > 0) {
							theActivity.addDataItem(listItems, true);
							theActivity.loadMoreLoading.setVisibility(View.INVISIBLE);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + count + "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
					}
					// 底部刷新
					else if (addType == 2 && theActivity.adapter.listItems == theActivity.listItems3) {
						int count = listItems.size();
						if (count > 0) {
							theActivity.addDataItem(listItems, false);
							theActivity.loadMoreLoading.setVisibility(View.INVISIBLE);
							theActivity.adapter.notifyDataSetChanged();
							theActivity.showMakeText("已加载" + listItems.size()
									+ "条数据");
						} else {
							theActivity.showMakeText("没有新的数据");
						}
					}
					theActivity.saveDataInSDCARD(currIndex, theActivity.datasize3);
				}
				// Reset for every outcome of message 1, whichever tab or branch ran.
				theActivity.refreshImg.setVisibility(View.VISIBLE);
				theActivity.refreshPro.setVisibility(View.GONE);
				theActivity.loadMoreLoading.setVisibility(View.GONE);
				break;
			// 2.获取连接数据
			case 2:
				Bundle bd1 = msg.getData();
				int addType1 = bd1.getInt("addType");
				int currIndex1 = bd1.getInt("currIndex");
				String httpstr1 = bd1.getString("httpstr");
				boolean isset1 = bd1.getBoolean("isset");
				// The response is parsed right here on the main thread, inside getWebDate.
				theActivity.getWebDate(currIndex1, addType1, httpstr1, isset1);
				break;
			// 3.显示数据
			case 3:
				// Switches the shared adapter to the selected tab's list and layout; the header
				// shows only on tab 0 and the footer hides only on tab 3.
				switch (theActivity.currIndex) {
				// 资讯
				case 0:
					theActivity.adapter.setListData(theActivity.listItems1);
					theActivity.visibilityHandlerView(true);
					theActivity.visibilityFooterView(true);
					break;
				// 各地
				case 1:
					theActivity.adapter.setListData(theActivity.listItems2);
					theActivity.visibilityHandlerView(false);
					theActivity.visibilityFooterView(true);
					break;
				// 出国
				case 2:
					theActivity.adapter.setListData(theActivity.listItems3);
					theActivity.visibilityHandlerView(false);
					theActivity.visibilityFooterView(true);
					break;
				// 更多
				case 3:
					theActivity.adapter.setListData(theActivity.listItems4, false);
					theActivity.visibilityHandlerView(false);
					theActivity.visibilityFooterView(false);
					break;
				default:
					break;
				}
				// setAdapter instead of notifyDataSetChanged, so row views of the previous layout
				// are discarded.
				theActivity.listview.setAdapter(theActivity.adapter);
				theActivity.refreshImg.setVisibility(View.VISIBLE);
				theActivity.refreshPro.setVisibility(View.GONE);
				break;
			// 4.分析广告
			case 4:
				Bundle bd2 = msg.getData();
				// Expects an AdListBean under adList; the new ads replace the carousel and are
				// cached for the next start.
				AdListBean adLists = (AdListBean) bd2.getSerializable("adList");
				theActivity.adList = adLists.getAdLists();
				theActivity.showAd();
				theActivity.saveADInSDCARD();
				break;
			// 5.获取广告连接
			case 5:
				Bundle bd3 = msg.getData();
				String httpstr2 = bd3.getString("httpstr");
				theActivity.getAdXmlDate(httpstr2);
				break;
			// 6.获取显示数量
			case 6:
				Bundle bd5 = msg.getData();
				String httpstr5 = bd5.getString("httpstr");
				int currIndex5 = bd5.getInt("currIndex");
				// Shows the given tab's badge; visibilityCountView ignores counts that are neither
				// N nor digits.
				theActivity.visibilityCountView(true, httpstr5, currIndex5);
				break;
			// 7.收藏结果
			case 7:
				Bundle bd6 = msg.getData();
				// tag is false only when saveFavoriteData found the id already saved.
				boolean tag = bd6.getBoolean("tag");
				if(tag){
					theActivity.showMakeText("已添加到收藏夹");
				}else{
					theActivity.showMakeText("收藏夹已存在");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each nav title gets one with its own index in init; a tap on the tab already selected does
	 * nothing.
	 */
	private class NavOnClickListener implements View.OnClickListener {

		private int itemIndex;

		public NavOnClickListener(int itemIndex) {
			this.itemIndex = itemIndex;
		}

		public void onClick(View v) {
			// 判断选择的tab和当前tab是否一致,如果不一致进行切换
			if (currIndex != itemIndex) {
				((TextView) linearLayout.getChildAt(currIndex))
						.setTextColor(Color.BLACK);
				((TextView) linearLayout.getChildAt(itemIndex))
						.setTextColor(Color.WHITE);
				// Slides the underline from the old slot to the new one in 300 ms: with
				// position_one 120 and offset 21, tab 0 to tab 2 goes from x 21 to 261. currIndex
				// changes after the start point is read and before clickUpdateData uses it.
				Animation animation = new TranslateAnimation(position_one
						* currIndex + offset, (position_one) * (itemIndex)
						+ offset, 0, 0);
				currIndex = itemIndex;
				animation.setFillAfter(true);// true:图片停在动画结束位置
				animation.setDuration(300);
				navBottomLine.startAnimation(animation);
				clickUpdateData(currIndex);
			}
		}
	}
	
    /**
     * Resolves the row through the parent ListView's header-aware adapter, so menuInfo.position
     * counts the header just as the click listeners do; only type 0 rows get here, since the
     * long-click listener consumes all others.
     */
    final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        public boolean onMenuItemClick(MenuItem item) {
        	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            AdapterView<?> consLV = (AdapterView<?>) menuInfo.targetView.getParent();
            Adapter listAdapter = consLV.getAdapter();
            final IndexListItemBean currItem = (IndexListItemBean) listAdapter.getItem(menuInfo.position);
            switch (item.getItemId()) {
                case 0://收藏
                	// Saving a favorite does file I/O, so it runs off the main thread and reports
                	// back as message 7.
                	new Thread() {
        				public void run() {
        					saveFavoriteData(currItem);
        				}
        			}.start();
                	break;
                case 1://分享
                	// Shares the title, the description and an article link built from the row id
                	// as plain text through a chooser.
                	Intent intent = new Intent(Intent.ACTION_SEND);
                	intent.setType("text/plain");
                	intent.putExtra(Intent.EXTRA_SUBJECT, currItem.getTitle());
                	intent.putExtra(Intent.EXTRA_TEXT,currItem.getTitle()+ "-"
                			+ currItem.getDesc()+
                			"详情：http://wap.news-portal.example/wap/waparticle!article.html2?id="+currItem.getId()
                			+" "+getResources().getText(R.string.share_info_text).toString());
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	startActivity(Intent.createChooser(intent, "分享"));
                	break;
                case 2://详细
                	intoInfoView(currItem);
                    break;
            }
            // Returning false leaves the event unconsumed, so the activity's onContextItemSelected
            // also sees it.
            return false;
        }
    };
	
	/**
	 * 菜单：打开没有其他入口的页面
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 7 also serve as indexes into the screens array of onOptionsItemSelected.
		menu.add(0, 0, 0, "搜索");
		menu.add(0, 1, 1, "收藏夹");
		menu.add(0, 2, 2, "登录");
		menu.add(0, 3, 3, "注册");
		menu.add(0, 4, 4, "检查更新");
		menu.add(0, 5, 5, "意见反馈");
		menu.add(0, 6, 6, "设置");
		menu.add(0, 7, 7, "退出");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 4 and 7 are handled by the switch, so the null slot at index 4 is never started; ids
		// 0 to 3, 5 and 6 open the screens in this order.
		Class<?>[] screens = { SearchTabActivity.class, FavoriteActivity.class, MemberActivity.class,
				RegistActivity.class, null, FeedbackActivity.class, SettingActivity.class };
		switch (item.getItemId()) {
			case 4://检查更新
				new MyAutoUpdate(this, true).check();
				break;
			case 7://退出
				showDialog();
				break;
			default:
				startActivity(new Intent(this, screens[item.getItemId()]));
		}
		return true;
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // 是否触发按键为back键
		boolean flag;  
        // Only the first event of a back press opens the exit dialog and is consumed; auto-repeats
        // of a held back key and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {  
           showDialog();
           flag = true;
        }else{  
            flag = super.onKeyDown(keyCode, event);
        }  
        return flag;  
  
    }  
    
    public void showDialog(){  
		
		// Confirm finishes the activity and then ends the process with System.exit; cancel only
		// closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("确定要退出吗?");
		dialog.setMessage("退出系统");
		dialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int arg1) {
						dialog.cancel();
						finish();
						System.exit(0);
					}
				});
		dialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
		
    }
    
    @Override
    protected void onResume() {
	    super.onResume();
	    // Runs on every return to this screen, so a login or logout done elsewhere updates the
	    // title. Logged in with a stored name shows a greeting with that name, logged in without
	    // one leaves the title as it was, and logged out shows the app name.
	    SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", MODE_PRIVATE);
	    Boolean status = sp.getBoolean("LOGIN_STATUS", false);
	    if(status){
	    	String name = sp.getString("ANON_NAME", "");
		    if(!name.equals("")){
		    	title.setText("您好，"+name);
		    }
		}else{
			title.setText(R.string.app_name);
		}
    }
}
