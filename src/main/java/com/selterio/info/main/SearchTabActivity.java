/*
 * Shows a search screen where seven randomly chosen keyword labels float in a RelativeLayout and
 * are swapped for a fresh batch on a button tap, a horizontal fling or a shake, beside a text
 * search box with a type switch. Each refresh first adds a new batch of labels, then triggerAnim
 * waits for the next pre-draw to measure the layout, choose random positions and start the
 * animations, so positions come from laid-out sizes. The offsets written into textloca for one
 * batch are read back to animate that same batch out on the next refresh. The search box, its
 * clear button and the radio group send typed text to one of two result activities, and the back
 * key asks before quitting.
 */
package com.selterio.info.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.view.SearchProductActivity;
import com.selterio.info.view.SearchResultActivity;

import java.util.ArrayList;

@SuppressLint("FloatMath")
public class SearchTabActivity extends Activity implements OnClickListener, OnGestureListener, SensorEventListener {
	
    private ImageView search_tab_animturn;
    private RelativeLayout search_tab_rlayout;
	
	private String[] keywords;
	
    /**
     * Keys read by getMyAnimationSet. NS grows a new label out of the layout centre. SH enlarges
     * an old label and fades it outward. HS shrinks a new label in from the far side of its spot.
     * SN shrinks and fades an old label into the centre.
     */
    private final int MY_ANIMATION_NS = 1;
    private final int MY_ANIMATION_SH = 2;
    private final int MY_ANIMATION_HS = 3;
    private final int MY_ANIMATION_SN = 4;
    
    //当前显示/消失/隐藏的textview
    private int MY_ANIMATION_COUNT = 7;
	
    //布局宽高
    private int rlayoutW,rlayoutH;
    
    boolean hasMeasured = false; 
    /**
     * Tells the next pre-draw whether to read the layout size into rlayoutW and rlayoutH.
     */
    boolean hasGWH = true;
    /**
     * True selects animTextViewNSSH and false selects animTextViewSHHN; only a left fling passes
     * false.
     */
    boolean hasSH = true;//第一次出现，最后一次隐藏
    /**
     * Holds, per slot of the current batch, the label's offset to the layout centre as "dx_dy". It
     * is written when the label appears and parsed when that label is hidden on the next refresh.
     */
    private String[] textloca;
    
    private GestureDetector detector;//手势识别对象
    
    private InputMethodManager imm;
    
    private ImageView clear_btn;
    
    private ImageView search_btn;
	
    private EditText edit_text;
    
    private RadioGroup rg;
    
    /**
     * The value 2 matches search_radio_btn2 and sends typed text to SearchResultActivity; any
     * other value sends it to SearchProductActivity.
     */
    private int typeid = 2;//搜索类型 默认为疾病
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tab);
        
        //手势识别对象
        detector = new GestureDetector(this);
        // This image is the refresh button, handled by the activity's own onClick.
        search_tab_animturn = (ImageView) findViewById(R.id.search_tab_animturn);
        search_tab_animturn.setOnClickListener(this);
        // 关键词
        keywords = new String[] { "怎么去痘", "怎么去痘最有效", "早泄吃什么药", "治脚气", "阴道干怎么办", "治疗失眠",
        		"肌肤干裂", "嘴唇干裂", "冬季养生", "中医养生", "牛皮癣的症状", "皮肤病", "矽肺病", "不孕不育", "男性脂溢性脱发",
        		"治疗脚气", "预防妇科疾病", "阴道炎", "白带异常", "治疗雀斑", "雀斑","人工流产", "女人衰老",
        		"乳腺增生", "灰指甲", "狐臭", "男性弱精", "脚气药", "皮肤瘙痒", "哮喘的危害", "减肥", 
        		"女性白带异常", "颈椎病","治疗脱发", "月经不调", "过敏性鼻炎", "乙肝的症状", "女性不孕",
        		"支气管炎", "夫妻用品", "脱发", "阳痿早泄"};
        search_tab_rlayout = (RelativeLayout) findViewById(R.id.search_tab_rlayout);
        createTextViewObjects();//创建textview对象
        // Sized to one batch of seven slots; nothing writes it until the first pre-draw runs.
        textloca = new String[MY_ANIMATION_COUNT];
        // The try only covers adding the listener; measuring and animating run later in onPreDraw,
        // outside this catch.
        try {
        	triggerAnim();//有了对象进入判断是否动画
		} catch (Exception e) {}
        
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		initSearch();
		
		//摇一摇
		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    }
    
    /**
     * Callers must add the new batch of labels first, because the listener animates whatever
     * children the layout holds when it runs.
     */
    public void triggerAnim(){
		hasMeasured = false;//从新开启开关
		//可以设置一个监听器，onLayout执行后回调
		//OnPreDrawListener: 当视图树将要绘制时，调用这个回调方法。
        search_tab_rlayout.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener(){
                // Each call to triggerAnim adds a listener, which removes itself on its first
                // pre-draw. If several were added before a frame, resetting hasMeasured before
                // adding, and setting it here, lets exactly one of them run the animation per
                // trigger. Returning true lets the frame draw.
                @Override
                public boolean onPreDraw() {
                	search_tab_rlayout.getViewTreeObserver().removeOnPreDrawListener(this);
                	if(!hasMeasured){
                		// Every refresh passes false for hasGWH, so only the first draw measures
                		// and later batches reuse that size.
                		if(hasGWH){
                			rlayoutW = search_tab_rlayout.getMeasuredWidth();
                			rlayoutH = search_tab_rlayout.getMeasuredHeight();
                		}
                		if(hasSH){
                			animTextViewNSSH();
                		}else{
                			animTextViewSHHN();
                		}
                		hasMeasured = true;
                	}
                	return true;
                }
            });
	}
	
    /**
     * 初次进入 出现
     * 第一次记录textview位置
     */
	public void animTextViewNSSH(){
		// Old and new labels are told apart only by child index, so this relies on the order kept
		// by rlayoutChildItem.
		ArrayList<TextView> tal = rlayoutChildItem();
    	ArrayList<Integer[]> randomlist = getArrayRandom(rlayoutW,rlayoutH);
    	// With two batches present (14 children), the old seven are animated out and the new seven
    	// are placed and animated in. With only the first batch (7 children), the else branch
    	// places all of them.
    	if( MY_ANIMATION_COUNT*2 <= tal.size()){//均分
    		for(int i = 0 ; i < tal.size(); i++){
        		if(i < MY_ANIMATION_COUNT){//多余textview隐藏
        			// Every read of textloca comes at an index below 7, before the loop writes new
        			// offsets at i-7, so each old offset is used before it is overwritten.
        			if(textloca != null && textloca.length>0){
        				String[] tmp = textloca[i].split("_");
        				int w = Integer.parseInt(tmp[0]);
        				int h = Integer.parseInt(tmp[1]);
        				TextView tmptext = tal.get(i);
        				AnimationSet as =  getMyAnimationSet(w,h,MY_ANIMATION_SH);
        				tmptext.setAnimation(as);
        			}
        		}else{//textview出现
        			TextView tmptext = tal.get(i);
        			//记录原始位置
        			int rw = randomlist.get(i-MY_ANIMATION_COUNT)[0];
        			// Pulls the label left so its right edge stays inside the layout; e.g. with
        			// width 720, a label 120 wide and a random x of 650, x becomes 600.
        			if( tmptext.getWidth()+rw > rlayoutW){
        				rw = rlayoutW - tmptext.getWidth();
        			}
        			int rh = randomlist.get(i-MY_ANIMATION_COUNT)[1];
        			setTextLocation(tmptext,rw,rh);
        			
        			// Offset from the label's spot to the layout centre; e.g. width 720 and rw 100
        			// give w 260, so the NS animation starts 260 px to the right and slides back.
        			int w = rlayoutW/2 - rw;
        			int h = rlayoutH/2 - rh;
        			textloca[i-MY_ANIMATION_COUNT] = w+"_"+h;
        			AnimationSet as =  getMyAnimationSet(w,h,MY_ANIMATION_NS);
        			tal.get(i).setAnimation(as);
        		}
        	}
    	}else{//小于1半 剩余部分不用隐藏
    		for(int i = 0 ; i < tal.size(); i++){
    			TextView tmptext = tal.get(i);
    			int rw = randomlist.get(i)[0];
    			if( tmptext.getWidth()+rw > rlayoutW){
    				rw = rlayoutW - tmptext.getWidth();
    			}
    			int rh = randomlist.get(i)[1];
    			setTextLocation(tmptext,rw,rh);
    			int w = rlayoutW/2 - rw;
    			int h = rlayoutH/2 - rh;
    			textloca[i] = w+"_"+h;
    			AnimationSet as =  getMyAnimationSet(w,h,MY_ANIMATION_NS);
    			tal.get(i).setAnimation(as);
    		}
    	}
	}
	
	/**
	 * Replaces the label's params with fresh ones that hold only margins. This drops the centring
	 * rules set in createTextViewObject and positions the label from the layout's top-left corner.
	 */
	public void setTextLocation(TextView tmptext,int rw,int rh){
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.leftMargin = rw;
        params2.topMargin = rh;
        tmptext.setLayoutParams(params2);
	}
	
	/**
	 * 抖动 换一批 正向动画 ，逆向动画
	 */
	public void animTextViewSHHN(){
		// Old labels shrink into the centre (SN) using their stored offsets. New labels are placed
		// on random rows, then shrink from 1.4 to normal size while sliding in from the point
		// mirrored on the far side of their spot (HS).
		ArrayList<TextView> tal = rlayoutChildItem();
    	ArrayList<Integer[]> randomlist = getArrayRandom(rlayoutW,rlayoutH);
    	for(int i = 0 ; i < tal.size(); i++){
    		if(i < MY_ANIMATION_COUNT){//第一批textview隐藏
    			if(textloca != null && textloca.length>0){
    				String[] tmp = textloca[i].split("_");
    				int w = Integer.parseInt(tmp[0]);
    				int h = Integer.parseInt(tmp[1]);
    				AnimationSet as =  getMyAnimationSet(w,h,MY_ANIMATION_SN);
    				tal.get(i).setAnimation(as);
    			}
    		}else{//textview出现
    			TextView tmptext = tal.get(i);
    			
    			int rw = randomlist.get(i-MY_ANIMATION_COUNT)[0];
    			if( tmptext.getWidth()+rw > rlayoutW){
    				rw = rlayoutW - tmptext.getWidth();
    			}
    			int rh = randomlist.get(i-MY_ANIMATION_COUNT)[1];
    			setTextLocation(tmptext,rw,rh);
    			
    			int w = rlayoutW/2 - rw;
    			int h = rlayoutH/2 - rh;
    			textloca[i-MY_ANIMATION_COUNT] = w+"_"+h;
    			AnimationSet as =  getMyAnimationSet(w,h,MY_ANIMATION_HS);
    			tal.get(i).setAnimation(as);
    		}
    	}
	}
	
    /**
     * 布局中的全部textview
     */
    public ArrayList<TextView> rlayoutChildItem(){
    	// Every child is cast to TextView, so the layout must hold only labels. The list keeps
    	// insertion order, which puts the older batch first.
    	int count = search_tab_rlayout.getChildCount();
    	ArrayList<TextView> textal = new ArrayList<TextView>(); 
    	for(int i = 0 ; i < count ; i++){
    		textal.add((TextView) search_tab_rlayout.getChildAt(i));
    	}
    	return textal;
    }
    
    /**
     * 创建动画对象
     */
    public void createTextViewObjects(){
    	// Picks distinct keyword indices, so one batch never repeats a keyword, though consecutive
    	// batches may share one.
    	ArrayList<Integer> getRandomNoRepeatNum = getRandomNoRepeatNum(0,keywords.length-1,MY_ANIMATION_COUNT);
    	for(int i = 0 ; i < getRandomNoRepeatNum.size(); i++){
    		TextView tv = createTextViewObject(getRandomNoRepeatNum.get(i));
        	// Each label is appended after the existing ones, so the new batch takes the highest
        	// child indices.
        	search_tab_rlayout.addView(tv);
    	}
    }
    
    /**
     * 创建textview
     * @param textindex 索引
     */
    public TextView createTextViewObject(int textindex){
		TextView tv = new TextView(this);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centring lasts only until setTextLocation swaps in margin-based params at the next
        // pre-draw.
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv.setLayoutParams(params2);
        // Each channel is capped at 200, so no label is pure white.
        tv.setTextColor(
	        		Color.rgb(
	        				getRandomNum(0,200), 
	        				getRandomNum(0,200), 
	        				getRandomNum(0,200)));
        tv.setTextSize(getRandomNum(14,25));
        tv.setText(keywords[textindex]);
        // Tapping a label searches its keyword directly, trimmed, ignoring the edit box and
        // typeid.
        tv.setOnClickListener(new MyTextViewListener(keywords[textindex]));
		return tv;
    }
    
    /**
     * 随机数组
     * @param width 宽
     * @param height 高
     */
    public ArrayList<Integer[]> getArrayRandom(int width,int height){
    	ArrayList<Integer[]> list = new ArrayList<Integer[]>();
    	
    	//根据动画个数分几个点
    	int baseheight = height/MY_ANIMATION_COUNT;
    	
    	// Makes one point per slot: row i's top is i times height/7, and x is random across the
    	// full width. E.g. height 700 gives rows at 0, 100, ..., 600; the callers then clamp x so
    	// the label fits.
    	for(int i = 0; i < MY_ANIMATION_COUNT; i++){
    		Integer[] tmpxy = new Integer[2];
    		int lineheight = i*baseheight;
    		tmpxy[0] = getRandomNum(0,width);
    		tmpxy[1] = lineheight;
    		list.add(tmpxy);
    	}
    	
    	return list;
    }
    
    /**  
     * 随机数
     * @param min 最小
     * @param max 最大 
     */  
    public int getRandomNum(int min,int max) {  
        // Rounds a uniform value in [min, max], so both ends can occur but each is half as likely
        // as an inner value; e.g. (14, 25) yields 14 to 25.
        return (int) Math.round(Math.random()*(max-min) + min);  
    }
    
    /**
     * 不重复随机整数
     * @param min 最小 
     * @param max 最大
     * @param count 个数
     */
    public ArrayList<Integer> getRandomNoRepeatNum(int min,int max,int count){
    	ArrayList<Integer> lnum =  new ArrayList<Integer>();
    	int rmun = (int) (Math.round(Math.random()*(max - min) + min));
    	// Duplicates are simply redrawn until count distinct values exist, so count must be at
    	// most max-min+1 for the loop to end.
    	while(true){
    		if( lnum.size() < count ){
    			if( !lnum.contains(rmun) ){
                    lnum.add(rmun);  
                }  
    			rmun = (int) (Math.round(Math.random()*(max - min) + min));
    		}else{
    			break;
    		}
    	}
    	return lnum;
    }
    
	@Override
	public void onClick(View v) {
		// Registered only on search_tab_animturn, so this is the refresh button and takes the same
		// path as a right fling or a shake.
		updateAnimView(false,true);
	}
	
	/**
	 * 下一组 刷新
	 */
	public void updateAnimView(boolean hasGWHTmp,boolean hasSHTmp){
		int count = search_tab_rlayout.getChildCount();
    	// The first refresh finds 7 children and keeps them. Later refreshes find 14, drop the
    	// older 7 and leave the previous new batch at indices 0 to 6 as the batch to hide.
    	if( count >= MY_ANIMATION_COUNT*2){
    		search_tab_rlayout.removeViews(0, MY_ANIMATION_COUNT);//移除当前
    	}
    	createTextViewObjects();//创建对象
    	// Both flags must be set before triggerAnim, because the listener reads them when it runs.
    	hasGWH = hasGWHTmp;
    	hasSH = hasSHTmp;
    	try {
    		triggerAnim();
		} catch (Exception e) {}
	}
	
	/**
	 * 动画集合
	 */
    public AnimationSet getMyAnimationSet(float toXDelta,float toYDelta,int key){
    	// Passing true makes the three child animations share the set's decelerating interpolator.
    	AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = null;//缩放动画
    	AlphaAnimation alphaAnimation = null;//渐变透明动画
		TranslateAnimation translationAnimation = null;//平移动画
		// Callers pass only these four keys. Each translation is relative to the label's laid-out
		// position.
		switch (key) {
		case MY_ANIMATION_NS://从小到大
			scaleAnimation = new ScaleAnimation(0, 1, 0, 1, //初始值和结束值
		        			Animation.RELATIVE_TO_SELF, 0.5f,  //控件自身中心点
		        			Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation = new AlphaAnimation(0,1);  
			// Starts offset by (w, h), which puts the label's top-left at the layout centre, then
			// slides to its spot.
			translationAnimation = new TranslateAnimation( toXDelta , 0 , toYDelta ,0);   
			break;
		case MY_ANIMATION_SH://从小到大
			scaleAnimation = new ScaleAnimation(1, 1.4f, 1, 1.4f, //初始值和结束值
	        			Animation.RELATIVE_TO_SELF, 0.5f,  //控件自身中心点
	        			Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation = new AlphaAnimation(1,0);  
			// Moves by the negated offset, the same distance directly away from the centre.
			translationAnimation = new TranslateAnimation( 0 , -1*toXDelta, 0 , -1*toYDelta); 
			break;
		case MY_ANIMATION_HS://从大到小
			scaleAnimation = new ScaleAnimation(1.4f, 1, 1.4f, 1, //初始值和结束值
	        			Animation.RELATIVE_TO_SELF, 0.5f,  //控件自身中心点
	        			Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation = new AlphaAnimation(0,1);  
			translationAnimation = new TranslateAnimation( -1*toXDelta , 0, -1*toYDelta , 0); 
			break;
		case MY_ANIMATION_SN://从大到小
			scaleAnimation = new ScaleAnimation(1, 0, 1, 0, //初始值和结束值
	        			Animation.RELATIVE_TO_SELF, 0.5f,  //控件自身中心点
	        			Animation.RELATIVE_TO_SELF, 0.5f);
			alphaAnimation = new AlphaAnimation(1,0);  
			translationAnimation = new TranslateAnimation( 0, toXDelta, 0, toYDelta); 
			break;
		default:
			break;
		}
		scaleAnimation.setDuration(500);//动画时间
		alphaAnimation.setDuration(500); 
		translationAnimation.setDuration(500); 
    	animationSet.setInterpolator(new DecelerateInterpolator());
    	animationSet.setFillEnabled(true);
    	// Keeps the end state after the 500 ms, so faded-out labels stay invisible until the next
    	// refresh removes them.
    	animationSet.setFillAfter(true);
    	animationSet.addAnimation(scaleAnimation);
    	animationSet.addAnimation(alphaAnimation);
    	animationSet.addAnimation(translationAnimation);
		return animationSet;
    }
    
    @Override  
    public boolean onTouchEvent(MotionEvent event) { 
        // A touch that reaches the activity hides the soft keyboard before any gesture is checked.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {  
            if (this.getCurrentFocus() != null) { 
                if (this.getCurrentFocus().getWindowToken() != null) {  
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
                }  
            }  
        } 
        return detector.onTouchEvent(event);
    }
    
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// Needs more than 50 px of horizontal travel. A finger moving left uses the
		// shrink-to-centre transition and one moving right uses the grow-from-centre one; shorter
		// swipes do nothing.
		if((e1.getX() - e2.getX()) > 50){//向左
			updateAnimView(false,false);
			result = true;
		}else if((e1.getX() - e2.getX()) < -50){//向右
			updateAnimView(false,true);
			result = true;
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	 
    /**  
     * Toast调用方法  
     */   
    public void showMakeText(String strText){
    	Toast.makeText(this.getApplicationContext(), strText, Toast.LENGTH_LONG).show();
    }
    
    private class MyTextViewListener implements View.OnClickListener{

		private String keyword;
		
		public MyTextViewListener(String keyword){
			this.keyword = keyword;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					SearchTabActivity.this,
					SearchResultActivity.class);
				Bundle bd = new Bundle();
				// Uses the same "keyword" extra as the search button.
				bd.putString("keyword", keyword.trim());
				intent.putExtras(bd);
				startActivity(intent);
		}
    	
    }
    
    public void initSearch(){
		clear_btn = (ImageView) findViewById(R.id.search_tab_searchimg1);
		search_btn = (ImageView) findViewById(R.id.search_tab_searchimg2);
		edit_text = (EditText) findViewById(R.id.search_tab_textview);
		rg = (RadioGroup) findViewById(R.id.search_tab_rg);
		clearEditTextContentOnClickListener();
		searchBtnOnClickListener();
		initEditTextTextChangedListener();
		initRgCheckedChangeListener();
	}
    
    public void searchBtnOnClickListener(){
    	search_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input does nothing; other input is sent untrimmed.
				if(!edit_text.getText().toString().trim().equals("")){
					if(typeid == 2){
						startSearchActivity();
					}else{
						startSearchProductActivity();
					}
				}
			}
		});
    }
    
    public void startSearchActivity(){
		Intent intent = new Intent(SearchTabActivity.this, SearchResultActivity.class);
		Bundle bd = new Bundle();
		bd.putString("keyword", edit_text.getText().toString());
		intent.putExtras(bd);
		startActivity(intent);
    }
    
    public void startSearchProductActivity(){
		Intent intent = new Intent(SearchTabActivity.this, SearchProductActivity.class);
		Bundle bd = new Bundle();
		bd.putString("keyword", edit_text.getText().toString());
		intent.putExtras(bd);
		startActivity(intent);
    }
	
	public void clearEditTextContentOnClickListener(){
		clear_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!edit_text.getText().equals("")){
					edit_text.setText("");
				}
				if(clear_btn.getVisibility() == View.VISIBLE){
					clear_btn.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void initEditTextTextChangedListener(){
		edit_text.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the clear button visible exactly while the box holds text.
				if(s != null && !s.toString().equals("")){
					if(clear_btn.getVisibility() == View.GONE){
						clear_btn.setVisibility(View.VISIBLE);
					}
				}else{
					if(clear_btn.getVisibility() == View.VISIBLE){
						clear_btn.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	public void initRgCheckedChangeListener(){
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids other than the two buttons leave typeid unchanged.
				switch (checkedId) {
				case R.id.search_radio_btn1:
					typeid = 1;
					break;
				case R.id.search_radio_btn2:
					typeid = 2;
					break;
				default:
					break;
				}
			}
		});
	}
	
	
	//摇一摇
	private SensorManager mSensorManager;
	// 速度阈值，当摇晃速度达到这值后执行操作
	private static final int SPEED_SHRESHOLD = 1500;
	// 两次检测的时间间隔
	private static final int UPTATE_INTERVAL_TIME = 150;
	// 手机上一个位置时重力感应坐标
	private float lastX;
	private float lastY;
	private float lastZ;
	// 上次检测时间
	private long lastUpdateTime;

	@Override
	protected void onResume() {
		super.onResume();
		// 注册传感器（第一个参数为SensorEventListener对象，第二个参数为传感器，第三个参数为更新数据的延迟）
		if (mSensorManager != null) {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	@Override
	protected void onStop() {
		if (mSensorManager != null) {
			// 取消监听器
			mSensorManager.unregisterListener(this);
		}
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		if (mSensorManager != null) {
			// Unregistering here stops shake refreshes as soon as the screen leaves the
			// foreground.
			mSensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		// 现在检测时间
		long currentUpdateTime = System.currentTimeMillis();
		// 两次检测的时间间隔
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// 判断是否达到了检测时间间隔
		if (timeInterval < UPTATE_INTERVAL_TIME)
			return;
		// 现在的时间变成last时间
		lastUpdateTime = currentUpdateTime;
		// 获得x,y,z坐标
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// 获得x,y,z的变化值
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		// 将现在的坐标变成last坐标
		lastX = x;
		lastY = y;
		lastZ = z;
		// Takes the size of the change in acceleration, in m/s², between samples at least 150 ms
		// apart and scales it by 10000/70, so the 1500 threshold means a change of at least 10.5.
		// E.g. a first reading of (0, 0, 9.8) against the zero starting values gives 1400, so
		// there is no refresh.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
				* deltaZ)
				/ 70.0 * 10000;
		// 达到速度阀值，换一批
		if (speed >= SPEED_SHRESHOLD) {
			// A shake uses the same transition as the refresh button.
			updateAnimView(false,true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag;
		// Only the first press opens the dialog; held-key repeats fall through to super.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			showDialog();
			// Consuming the key keeps the activity open while the dialog asks.
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	public void showDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(SearchTabActivity.this);
		dialog.setTitle("确定要退出吗?");
		dialog.setMessage("退出系统");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SearchTabActivity.this.finish();
				// Ends the whole process after finishing this screen.
				System.exit(0);
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
}
