/*
 * Locates the device with the Baidu location client as soon as the screen opens, with a progress
 * dialog shown until a result arrives. A good result is turned into a "province#city" value
 * (cityStr, sent on as the "city" extra) and a shorter display text. The user can instead pick a
 * city from provinceList (request 2), or go on to Zigbee or WiFi setup (request 1). A WIFISUCCESS
 * result from setup is passed back to this screen's caller.
 */
package com.velvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.Utils;

public class LocationActivity extends Activity {
	private ProgressDialog dialog;
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	private int position;
	private Context context;
	private AlertDialog.Builder builder;
	
	private TextView titleTextView;
	private TextView cityTextView;
	private Button nextButton;
	private Button handButton;
	private ImageView locationBackImageView;
	private String cityStr;
	private Handler handler;
	private MyPreference myPreference;
	/**
	 * Used both to read the result of the setup screen and as this screen's own result.
	 */
	private static final int WIFISUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of 9 sends Next to Zigbee setup; any other value, including the default 0 when
		// the extra is missing, sends it to WiFi setup.
		position = getIntent().getIntExtra("position", 0);
		context = this;
		// Must come after context is set, because the client and the progress dialog are built
		// from it.
		initLocation();
		setContentView(R.layout.location_layout);
		initView();
		
	}

	@Override
	protected void onDestroy() {
		// 注销监听并停止定位，迟到的结果不再回调已关闭的界面
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
		super.onDestroy();
	}

	private void initView() {
		locationBackImageView = (ImageView) findViewById(R.id.location_back_imageView);
		titleTextView = (TextView) findViewById(R.id.location_title_textView);
		cityTextView = (TextView) findViewById(R.id.city_textView);
		handButton = (Button) findViewById(R.id.hand_enter_button);
		handButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(clickListener);
		locationBackImageView.setOnClickListener(clickListener);
		

	}

	/**
	 * Options are applied before requestLocation starts the client, so the first fix already uses
	 * them.
	 */
	public void initLocation() {
		// 声明LocationClient类
		mLocationClient = new LocationClient(context);
		// 注册监听函数
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在定位...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		requestLocation();
		

	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// 定位地址类型 all(经纬度、城市) detail(详细)
		option.setAddrType("all");
		// 返回的定位结果是百度经纬度
		option.setCoorType("bd09ll");
		// 不需要缓存
		option.disableCache(true);
		// poi:兴趣点
		option.setPoiNumber(5);// 最多返回Poi个数。
		option.setPoiDistance(1000);// poi查询距离
		option.setPoiExtraInfo(true);// 是否需要Poi的电话和地址等详细信息
		// 设置定位参数
		mLocationClient.setLocOption(option);
	}

	private void requestLocation() {
		// The first call starts the client; retries reach the else branch and ask the running
		// client for a new fix.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		} else {
			mLocationClient.requestLocation();
		}
	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location != null) {
				// Cancelled on every non-null result, success or failure; a null location leaves
				// the dialog on screen.
				dialog.cancel();
				int code = location.getLocType();
				String addr = location.getAddrStr();
				// Only type 161 with a non-null address counts as success; anything else shows the
				// retry prompt, and the city text keeps its previous value.
				if ((code == 161)
						&& (addr != null)) {
					cityStr = formatCity(addr);
					cityTextView.setText(showCity(addr));
				} else {
					builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("自动定位失败。");
					builder.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (!(Utils.checkNetwork(context))) {
										Toast.makeText(context, "网络异常,请检查网络设置",
												Toast.LENGTH_SHORT).show();
									} else {
										// Qualified with LocationActivity.this because the
										// callback's own dialog parameter hides the progress
										// dialog field.
										LocationActivity.this.dialog.show();
										requestLocation();
									}

								}
							});
					builder.setNegativeButton("取消", null);
					builder.setCancelable(false);
					builder.show();
				}

			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	/**
	 * Builds "province#city". For example, "广东省深圳市南山区" gives "广东#深圳", and a Beijing address
	 * containing 区 gives "北京#北京". A county under one 市 gives that city ("浙江省湖州市长兴县" gives
	 * "浙江#湖州"), and an address without 省 the name before its first 市 twice ("天津#天津"). An
	 * address with no 省, 市 or 县 returns null.
	 */
	private String formatCity(String addr) {
		String cityStr = null;
		// A second 市 after a 区 belongs to the street, e.g. "广东省深圳市福田区市民中心".
		int end = addr.indexOf("市", addr.indexOf("市") + 1);
		//判断是否为北京
		if ((addr.contains("北京市"))
				&& (addr.contains("区"))) {
			// Both halves are the text before the first 市, for example "北京#北京".
			cityStr = addr.substring(0, addr.indexOf("市")) + "#"
					+ addr.substring(0, addr.indexOf("市"));
		} else  if (addr.contains("县") && addr.indexOf("市") != addr.lastIndexOf("市") && addr.contains("省")) {
			cityStr = addr.substring(0, addr.indexOf("省"))
					+ "#"
					+ addr.substring(addr.indexOf("市") + 1,
							addr.lastIndexOf("市"));
		} else if (end < 0 || addr.lastIndexOf("区", end) > addr.indexOf("市") || !addr.contains("省")) {
			if (addr.contains("省")) {
				if (!(addr.contains("市"))) {
					// With 省 but no 市, everything after 省 is the city.
					cityStr = addr.substring(0, addr.indexOf("省")) + "#"
							+ addr.substring(addr.indexOf("省") + 1,
									addr.length());
				} else {
					cityStr = addr.substring(0, addr.indexOf("省")) + "#"
							+ addr.substring(addr.indexOf("省") + 1,
									addr.indexOf("市"));
				}

			} else if (addr.contains("市")) {
				// With no 省, the name before the first 市 fills both halves.
				cityStr = addr.substring(0, addr.indexOf("市")) + "#"
						+ addr.substring(0, addr
								.indexOf("市"));
			}
		} else {
			// Two 市 with no 区 between them and a 省: the city is the text between them. "江苏省苏州市昆山市"
			// gives "江苏#昆山", from indexes 0–2 and 6–8.
			cityStr = addr.substring(0, addr.indexOf("省"))
					+ "#"
					+ addr.substring(addr.indexOf("市") + 1,
							end);
		}
		return cityStr;
	}
	/**
	 * Follows the same branches as formatCity but joins with a space and shows a single-name city
	 * once, so "广东省深圳市南山区" gives "广东 深圳". Both are called on the same address, so a change to one
	 * branch should be made in both.
	 */
	private String showCity(String addr) {
		String cityStr = null;
		// A second 市 after a 区 belongs to the street, e.g. "广东省深圳市福田区市民中心".
		int end = addr.indexOf("市", addr.indexOf("市") + 1);
		//判断是否为北京
		if ((addr.contains("北京市"))
				&& (addr.contains("区"))) {
			cityStr = addr.substring(0, addr
					.indexOf("市"));
		}else if (addr.contains("县") && addr.indexOf("市") != addr.lastIndexOf("市") && addr.contains("省")) {
			cityStr = addr.substring(0, addr.indexOf("省"))
					+ " "
					+ addr.substring(addr.indexOf("市") + 1,
							addr.lastIndexOf("市"));
		} else if (end < 0 || addr.lastIndexOf("区", end) > addr.indexOf("市") || !addr.contains("省")) {
			if (addr.contains("省")) {
				if (!(addr.contains("市"))) {
					cityStr = addr.substring(0, addr.indexOf("省"))+ " "
							+ addr.substring(addr.indexOf("省") + 1,
									addr.length());
				} else {
					cityStr = addr.substring(0, addr.indexOf("省"))+ " "
							+ addr.substring(addr.indexOf("省") + 1,
									addr.indexOf("市"));
				}

			} else if (addr.contains("市")) {
				cityStr = addr.substring(0, addr.indexOf("市"));
			}
		} else {
			cityStr = addr.substring(0, addr.indexOf("省"))+ " "
					+ addr.substring(addr.indexOf("市") + 1,
							end);
		}
		return cityStr;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hand_enter_button:
				Intent intent = new Intent(LocationActivity.this, provinceList.class);
				startActivityForResult(intent, 2);
				// Build.VERSION.SDK is a string, so it is parsed before the comparison; the zoom
				// transition is used only from level 5 on.
				if(Integer.valueOf(Build.VERSION.SDK) >= 5){
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
				break;
			case R.id.next_button:
				if (position == 9) {
					intent = new Intent(LocationActivity.this,
							SetupZigbeeActivity.class);
				} else {
					intent = new Intent(LocationActivity.this,
							SetupWiFiActivity.class);
				}
				// cityStr is still null here if neither location nor the manual pick has given a
				// city.
				intent.putExtra("city",cityStr);
				startActivityForResult(intent,1);
				break;
			case R.id.location_back_imageView:
				// Result 2 tells the caller that the user backed out.
				setResult(2);
				finish();
				break;
			default:
				break;
			}

		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Any other result from setup leaves this screen open so the user can try again.
			if (resultCode == WIFISUCCESS)
			{
				setResult(WIFISUCCESS);
				finish();
			}
			break;
		case 2:
			// No data comes back when the picker is closed without a choice, and the earlier city
			// is kept.
			if (data != null) {
				String cityname = data.getStringExtra("cityname");
				cityStr = formatCity(cityname);
				cityTextView.setText(showCity(cityname));
			}
			break;

		default:
			break;
		}
	}

}
