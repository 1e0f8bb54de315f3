/*
 * Shows one store passed as the serializable "currItem" extra. The title bar gets the store name,
 * the bmapsView text lists the area, address, longitude and latitude on separate lines, and the
 * title's button goes back through onBackPressed.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selterio.info.R;
import com.selterio.info.bean.StoreLocaBean;

/**
 * 药店位置页。bmapsView 是原来放地图控件的位置：这里没有可用的地图SDK，也不重建地图渲染，
 * 只在该处显示药店的地区、地址和经纬度(地图的替身)。
 */
public class BaiduMapActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidumap);
		// Callers must put a StoreLocaBean under "currItem", because its fields are read right
		// away.
		StoreLocaBean currItem = (StoreLocaBean) getIntent().getSerializableExtra("currItem");

		TextView title = (TextView) findViewById(R.id.title_style_01_text);
		title.setText(currItem.getName());
		TextView mapView = (TextView) findViewById(R.id.bmapsView);
		mapView.setText("地区：" + currItem.getArea() + "\n地址：" + currItem.getAddress()
				+ "\n经度：" + currItem.getLongitude() + "\n纬度：" + currItem.getLatitude());

		Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
