/*
 * Runs the app's main screen, which is a sliding menu holding a device-list fragment, and looks up
 * outdoor weather. On creation it builds the menu and then starts the Baidu location client behind
 * a progress dialog. A successful fix is cut down to a city name and saved in preferences under
 * "city". outWeather, given a city name, starts one background thread for temperature and one for
 * PM2.5. Each maps the city to a code through the bundled city database, writes its result into
 * AppControlVariables and notifies the static mainListener. PM2.5 falls back to a third service
 * when the second gives no usable value.
 */
package com.velvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velvetor.dbprovider.DBManager;
import com.velvetor.dbprovider.DBOpenHelper;
import com.velvetor.fragments.ChooseDevFragment;
import com.velvetor.fragments.ChooseListListenr;
import com.velvetor.fragments.DevListFragment;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both list callbacks are forwarded to the DevListFragment created in initFragment, so they work
 * only after onCreate has run.
 */
public class MainActivity extends SlidingFragmentActivity implements ChooseListListenr,
        ControlArrived.UpdateListListenr {
    /**
     * Written into the saved state under "level"; nothing in this class reads it back.
     */
    int mStackLevel = 1;
    private SlidingMenu mSlidingMenu;
    private ChooseListListenr chooseListListenr;
    private ControlArrived.UpdateListListenr updateListListenr;
    private DevListFragment devListFragment;
    private boolean isExit = false;
    /**
     * Set by the location listener through formatCity and by outWeather. Each fetch thread reads
     * it when it runs, so a later change affects only fetches that run afterward.
     */
    public String city;
    public LocationClient mLocationClient = null;
    /**
     * Built by the field initializer, so it already exists when initLocation registers it on the
     * client.
     */
    public BDLocationListener myListener = new MyLocationListener();
    private AlertDialog.Builder builder;
    MyPreference myPreference;
    private Context context;
    /**
     * The "locating" progress dialog. initLocation creates it, the first non-null location result
     * hides it, and the retry button shows it again.
     */
    private ProgressDialog dialog;
    /**
     * Static, so every instance of this activity shares it. The fetch threads call it from their
     * own thread, not the UI thread, each time they store a temperature or PM2.5 value.
     */
    public static OnMainListener mainListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.initerror();
        Utils.initTypeStr();

        initFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("level", mStackLevel);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause and resume calls stay paired across the activity lifecycle.
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with result code 1 does anything: it opens LoginActivity and closes
        // this screen. Every other combination is ignored.
        switch (requestCode) {
        case 1:
            if (resultCode == 1) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            }

        default:
            break;
        }
    }

    private void initFragment() {
        mSlidingMenu = getSlidingMenu();
        setBehindContentView(R.layout.dev_list_fragment);

        devListFragment = new DevListFragment();
        chooseListListenr = devListFragment;
        updateListListenr = devListFragment;
        // The same fragment instance is the target of both listener fields, so both interface
        // methods reach one object.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_navi, devListFragment).commit();
        // set SlidingMenu properties
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.demo_manager_shadle);
        // enable fading
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setMenu(R.layout.frame_navi);
        // The menu opens at once, so the device list is the first thing shown.
        mSlidingMenu.showMenu();

        // SlidingMenu event
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
            }
        });
        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
            }
        });

        // initLocation and getCityCode build their clients, dialogs and database helpers from this
        // field, so it must be set before initLocation runs just below.
        context = this;
        myPreference = new MyPreference(context);
        initLocation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go through the two-press exit check; the method returns false for every
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;

    }

    /**
     * 双击退出程序
     */
    private void exitBy2Click() {
        // The first press arms isExit, and a Timer clears it after 2000 ms. A second press inside
        // that window finishes the activity and ends the process with System.exit(0).
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
            System.exit(0);
        }

    }

    @Override
    public void onChooseListListenr() {
        // The delegate is assigned in initFragment, so a call made before onCreate would hit a
        // null target.
        chooseListListenr.onChooseListListenr();
    }

    @Override
    public void onUpdateListListenr() {
        updateListListenr.onUpdateListListenr();
    }

    class weatherThread extends Thread {
        @Override
        public void run() {
            super.run();
            long time=1800*1000;
            while (true) {

                SystemClock.sleep(time);

            }

        }
    }

    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {

                // Any non-null result, whether success or failure, hides the progress dialog
                // first.
                dialog.cancel();

                int code = location.getLocType();
                String addr = location.getAddrStr();
                // Only location type 161 with an address string counts as success. The city then
                // comes from the address text, is saved under "city", and weatherThread is
                // started. Any other type, or a null address, opens the retry dialog.
                if (code == 161 && addr != null) {
                    city = formatCity(addr);

                    myPreference.commitStringValue("city", city);

                    new weatherThread().start();

                } else {
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("自动定位失败。");
                    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no network, Utils.checkNetwork makes retry stop at a toast and
                            // the dialog closes. Otherwise the progress dialog returns and a new
                            // location request goes out.
                            if (!Utils.checkNetwork(context)) {
                                Toast.makeText(context, "网络异常,请检查网络设置", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            MainActivity.this.dialog.show();
                            requestLocation();
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    // Back cannot dismiss this dialog; only one of its two buttons closes it.
                    builder.setCancelable(false);
                    builder.show();

                }

            }

        }
    }

    public void outWeather(String myCity) {
        city = myCity;
        // The network check only warns: both fetches below start whether it passes or not.
        if (!Utils.checkNetwork(context)) {
            Toast.makeText(context, "网络异常,请检查网络设置", Toast.LENGTH_SHORT).show();
        }
        //优先用小米获取，如果不行再用百度数据
        initWaetherData();
        
        // The two fetches run on separate threads, so temperature and PM2.5 can arrive in either
        // order, each with its own onMainAction call.
        initPMData();

    }

    public void initLocation() {
        mLocationClient = new LocationClient(context);// 声明LocationClient类
        mLocationClient.registerLocationListener(myListener);// 注册监听函数
        // The listener and the options are set before the first start, so the very first fix
        // already uses them.
        setLocationOption();

        dialog = new ProgressDialog(context);
        dialog.setMessage("正在定位...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        requestLocation();

    }

    /**
     * 设置相关参数
     * 
     */
    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度

        option.disableCache(true);// 禁止启用缓存定位
        option.setPoiNumber(5); // 最多返回POI个数
        option.setPoiDistance(1000); // poi查询距离
        option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息

        mLocationClient.setLocOption(option);
    }

    private void requestLocation() {
        // The first call starts the client, which begins locating. Later calls, such as from the
        // retry button, ask the running client for a fresh fix.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        } else {
            mLocationClient.requestLocation();
        }
    }

    public void initWaetherData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // getCityCode runs its database query here, on the background thread, before the
                // request is sent.
                String weatherUrl = "http://weather.123.duba.net/static/weather_info/"
                        + getCityCode(city)
                        + ".html";
                String weatherJson = queryStringForGet(weatherUrl);
                // null here means a non-200 status or a transport error in queryStringForGet; a body
                // without the JSONP parentheses is skipped as well.
                if (weatherJson != null && weatherJson.indexOf(")") > weatherJson.indexOf("(")) {
                    // the response is JSONP; keep only the part inside the parentheses
                    weatherJson = weatherJson.substring(weatherJson.indexOf("(") + 1, weatherJson.indexOf(")"));
                    JSONObject jsonObject1;
                    try {
                        // Temperature comes from weatherinfo.temp. A missing key or malformed JSON
                        // is printed and leaves AppControlVariables.outTemp as it was, with no
                        // listener call.
                        jsonObject1 = new JSONObject(weatherJson);

                        JSONObject jsonObject2 = jsonObject1.getJSONObject("weatherinfo");
                        try {
                            AppControlVariables.outTemp = jsonObject2.getString("temp");
                            if (mainListener != null) {
                                mainListener.onMainAction();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    public void initPMData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String PmUrl = "http://weatherapi.market.xiaomi.com/wtr-v2/weather?cityId=" + getCityCode(city);
                String PMJson = queryStringForGet(PmUrl);
                // Each failure here falls back to initBaiduPMData: a null body (non-200 or network
                // error), unparsable JSON, a missing aqi or pm25, or a pm25 of "" or "--".
                if (PMJson == null) {
                	initBaiduPMData();
				} else {
					JSONObject jsonObject;
	                try {
	                    jsonObject = new JSONObject(PMJson);

	                    // The "aqi" value is fetched as a string and parsed again, so it must be a
	                    // JSON object or the text of one.
	                    JSONObject jsonObject2 = new JSONObject(jsonObject.getString("aqi"));
	                    try {
	                        AppControlVariables.outPM = jsonObject2.getString("pm25");
	                        // For "" or "--" the listener is still notified with that value first.
	                        // The fallback may then overwrite outPM and notify a second time.
	                        if (mainListener != null) {
	                            mainListener.onMainAction();
	                        }
	                        if (AppControlVariables.outPM.equals("") || AppControlVariables.outPM.equals("--")) {
	                        	initBaiduPMData();
							}

	                    } catch (JSONException e) {
	                    	initBaiduPMData();
	                        e.printStackTrace();
	                    }

	                } catch (JSONException e) {
	                	initBaiduPMData();
	                    e.printStackTrace();
	                }
				}
			}
		}).start();
	
	}
	
	public void initBaiduPMData() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String httpUrl = "http://apis.baidu.com/heweather/weather/free";
				// This request takes the city name itself, not the code from getCityCode that the
				// other two requests use.
				String httpArg = "city=" +	city;
				BufferedReader reader = null;
				String result = null;
				StringBuffer sbf = new StringBuffer();
				httpUrl = httpUrl + "?" + httpArg;

				try {
					URL url = new URL(httpUrl);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("contentType", "utf-8");
					connection.setRequestProperty("apikey", "YOUR_API_KEY");
					connection.connect();
					InputStream is = connection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
					String strRead = null;
					// Lines are rejoined with "\r\n", which JSON parsing treats as whitespace.
					while ((strRead = reader.readLine()) != null) {
						sbf.append(strRead);
						sbf.append("\r\n");
					}
					reader.close();
					result = sbf.toString();
					JSONObject jsonObject;
					jsonObject = new JSONObject(result);
					// The path runs through the array under "HeWeather data service 3.0", then its
					// first element, then aqi.city.pm25. Any exception from connecting, reading or
					// this path is printed and swallowed, so outPM keeps its old value and nothing
					// is notified.
					AppControlVariables.outPM =  new JSONArray(jsonObject.getString("HeWeather data service 3.0")).getJSONObject(0).getJSONObject("aqi").getJSONObject("city").getString("pm25");
					if (mainListener != null) {
						mainListener.onMainAction();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}).start();
    }

    /**
     * Cuts a short place name out of an address by position of marker characters. The checks run
     * in order: a Beijing district, then any county, then the 市/区/省 rules.
     */
    private String formatCity(String addr) {
        String city = null;
        int start, end;
        // For "北京市海淀区中关村" the text between the first 市 and the first 区 gives "海淀".
        if (addr.contains("北京市") && addr.contains("区")) {
            city = addr.substring(addr.indexOf("市") + 1, addr.indexOf("区"));
        }

        else if (addr.contains("县")) {
            // Any address with 县 is cut between the first 市 and the first 县, so "河北省保定市涞水县" gives
            // "涞水". With no 市 the cut starts at index 0.
            city = addr.substring(addr.indexOf("市") + 1, addr.indexOf("县"));
        } else {
            start = addr.indexOf("市");
            end = addr.indexOf("市", start + 1);
            // A second 市 after a 区 belongs to the street, e.g. "广东省深圳市福田区市民中心".
            if (end < 0 || addr.lastIndexOf("区", end) > start) {
                // With one 市, for example "上海市浦东新区" and no 省, the text before 市 gives "上海". With
                // neither 省 nor 市 the result stays null.
                if (addr.contains("省")) {
                    // For example, "广东省广州市天河区" gives "广州", and "湖北省神农架林区", with no 市,
                    // "神农架林区".
                    city = addr.substring(addr.indexOf("省") + 1, start < 0 ? addr.length() : start);
                } else if (addr.contains("市")) {
                    city = addr.substring(0, addr.indexOf("市"));
                }
            } else {
                // Two 市 with no 区 between them take the text between them: "江苏省苏州市昆山市玉山镇" gives
                // "昆山".
                city = addr.substring(addr.indexOf("市") + 1, end);
            }

        }

        return city;
    }

    /**
     * Each call copies the bundled database through copyDatabase, then reads WEATHER_ID from the
     * first city_table row whose CITY matches. With no matching row, getString throws, the
     * exception is swallowed, and the result is null.
     */
    private String getCityCode(String city) {
        String cityCode = null;
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context, DBManager.DB_NAME);
        DBManager dbManager = new DBManager(context);
        dbManager.copyDatabase();

        String sql = "select * from city_table where CITY = ?;";
        Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(city) });
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                cityCode = cursor.getString(cursor.getColumnIndex("WEATHER_ID"));
            } catch (Exception e) {
            }
        }
        cursor.close();
        dbOpenHelper.close();
        return cityCode;
    }

    /**
     * The request blocks, so it is called only from the background threads above. It uses a new
     * DefaultHttpClient each time. The UTF-8 body is returned only for status 200; any other
     * status, or a transport or parse error, gives null.
     */
    private String queryStringForGet(String url) {
        HttpGet request = new HttpGet(url);
        HttpResponse response;
        String result = null;
        try {
            response = new DefaultHttpClient().execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");

            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only onMainAction is called in this class.
     */
    public interface OnMainListener {
        public void onMainAction();

        public void onMainCloud(Activity activity, int which, int execution);
    }

}
