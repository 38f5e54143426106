/*
 * Splash screen that fetches welcome image URLs, shows them as pages in an auto-scrolling pager,
 * then moves to LoginActivity. onCreate reads the stored version and calls initView, which wires
 * the enter button and calls getWelcomeView. The network callback posts the JSON, or null, as
 * message 1. The handler stores the new version, builds one page per non-empty URL, loads each
 * image through AsyncImageLoader, starts auto-scroll and queues message 2, which opens
 * LoginActivity ten seconds later. The enter button removes that pending message and opens
 * LoginActivity at once, recording that the first run is over.
 */
package com.velvetor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.velvetor.adapter.ViewpagerAdapter;
import com.velvetor.base.BaseActivity;
import com.velvetor.customView.AutoScrollViewPager;
import com.velvetor.customView.CustomTextView;
import com.velvetor.imageloader.AsyncImageLoader;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppConstants;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashActivity extends BaseActivity {
	/**
	 * Pages for the pager, one per non-empty URL; loaderCacheUrl clears and rebuilds them.
	 */
	private ArrayList<View> listViews =new ArrayList<View>();
	private ImageView enterButton;
	private AsyncImageLoader mImageLoader;
	/**
	 * Holds view1 to view3 from the server response in that order; entries stay null until a
	 * successful reply.
	 */
	private String urls[] = new String[3];
	private ViewpagerAdapter adapter;
	private LayoutInflater inflater;
	private AutoScrollViewPager viewPager;
	private int currentItem;
	private CustomTextView customTextView;
	private int oldVersion, newVersion;
	/** 加载失败后已重新加载过一次 */
	private boolean reloaded;
	private MyPreference myPreference;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// If obj is null or success is false, no pages are built and message 2 is never
			// queued, so only the enter button leaves this screen.
			case 1:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							jsonObject = jsonObject.getJSONObject("msg");
							newVersion = jsonObject.getInt("version");
							myPreference.commitIntValue("version", newVersion);
							jsonObject = jsonObject.getJSONObject("views");
							urls[0] = jsonObject.getString("view1");
							urls[1] = jsonObject.getString("view2");
							urls[2] = jsonObject.getString("view3");

							// Null or empty URLs are skipped, so with view2 empty the pager gets
							// two pages, for view1 and view3, and page indexes no longer match URL
							// indexes.
							for (int i = 0; i < urls.length; i++) {
								if (urls[i] != null && !urls[i].equals("")) {
									listViews.add(inflater.inflate(
											R.layout.flash_item_img, null));
									initLoadImgItem(listViews.get(listViews.size() - 1), urls[i]);
								}
							}

							// 1000 * 10 ms: the screen moves to login ten seconds after the pages
							// are built, unless the enter button removes this message first.
							handler.sendEmptyMessageDelayed(2,1000*10);
							viewPager = (AutoScrollViewPager) findViewById(R.id.flash_viewpager);
							viewPager.setCurrentItem(currentItem);
							viewPager.setOnPageChangeListener(onPageListener);
							viewPager.setInterval(1500);
							viewPager.setAutoScrollDurationFactor(3);// 滑动时间
							viewPager.setBorderAnimation(true);
							viewPager.setCycle(false);
							adapter = new ViewpagerAdapter(listViews);
							viewPager.setAdapter(adapter);
							viewPager.startAutoScroll();

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
				
			// Timed exit: replaces this activity with LoginActivity using the enteralpha/exitalpha
			// transition; finish keeps Back from returning here.
			case 2:
				Intent intent =new Intent(FlashActivity.this,LoginActivity.class);
				FlashActivity.this.startActivity(intent);
				FlashActivity.this.overridePendingTransition(R.anim.enteralpha,R.anim.exitalpha);
				FlashActivity.this.finish();
				
				break;

			}
		}
	};

	/**
	 * Records the selected page in currentItem, ignoring positions beyond the pages built.
	 */
	private ViewPager.OnPageChangeListener onPageListener = new ViewPager.OnPageChangeListener() {
		int oldposition = 0;

		@Override
		public void onPageSelected(int position) {
			// 获取当前界面的位置
			if (listViews.size() > position) {
				oldposition = position;
				currentItem = position;
			}
		}

		// This method will be invoked when the current page is scrolled
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		// Called when the scroll state changes.
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPreference=new MyPreference(this);
		// Read before the fetch, so it holds the previous version while the handler later stores
		// the new one.
		oldVersion=myPreference.getIntValue("version");
		setContentView(R.layout.flash_layout);
		initView();
	}

	
	private void initView() {
		mImageLoader = new AsyncImageLoader(getApplicationContext());
		enterButton = (ImageView) findViewById(R.id.enter_button);
		inflater = LayoutInflater.from(this);
		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing isFirst marks the intro as seen; removing message 2 stops the timed
				// exit from starting LoginActivity a second time.
				myPreference.commitBooleanValue("isFirst", false);
				handler.removeMessages(2);
				Intent intent = new Intent();
				intent.setClass(FlashActivity.this, LoginActivity.class);
				FlashActivity.this.startActivity(intent);
				FlashActivity.this.overridePendingTransition(R.anim.enteralpha,R.anim.exitalpha);
				FlashActivity.this.finish();
			}
		});
		getWelcomeView();
	}

	/**
	 * Each page gets its own async download, cached to files in the app cache dir; the callback
	 * fills that page's ImageView when a bitmap arrives.
	 */
	private void initLoadImgItem(View rootView, String url) {

		final ImageView imageView = (ImageView) rootView
				.findViewById(R.id.flash_imageView);
		mImageLoader.setCache2File(true);
		mImageLoader.setCachedDir(this.getCacheDir().getAbsolutePath());
		mImageLoader.downloadImage(url, true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (!reloaded) {
					reloaded = true;
					loaderCacheUrl();
				}
			}
		});
	}

	/**
	 * Re-inflates every page, requests each image again and gives the pager a fresh adapter;
	 * viewPager is already set here because only image callbacks started by the handler reach this
	 * method.
	 */
	private void loaderCacheUrl() {
		listViews.clear();
		for (int i = 0; i < urls.length; i++) {

			if (urls[i] != null && !urls[i].equals("")) {
				listViews.add(inflater.inflate(R.layout.flash_item_img, null));
				initLoadImgItem(listViews.get(listViews.size() - 1), urls[i]);
			}

		}
		adapter = new ViewpagerAdapter(listViews);
		viewPager.setAdapter(adapter);
		viewPager.startAutoScroll();
	}

	private void loadernullCacheUrl() {
		for (int i = 0; i < 3; i++) {
			listViews.add(inflater.inflate(R.layout.flash_item_img, null));
			ImageView imageView = (ImageView) listViews.get(i).findViewById(
					R.id.flash_imageView);
			imageView.setImageResource(AppConstants.DEFIMAGE[i]);
		}

	}

	/**
	 * GET request; the callback only parses the body and posts message 1, leaving all view work to
	 * the handler on the UI thread.
	 */
	private void getWelcomeView() {
		String url = "http://purifier.example/jobs/getWelcomeView?appID=1";

		FastHttp.ajaxGet(url, new AjaxCallBack() {

			// 为ajax返回内容添加监听事件
			@Override
			public void callBack(ResponseEntity responseEntity) {
				// 判断请求是否成功
				switch (responseEntity.getStatus()) {
				case 0: // 返回的数据
					responseEntity.getContentAsString();

					try {
						JSONObject jsonObject = new JSONObject(
								responseEntity.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = 1;
						handler.sendMessage(message);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				// Any non-zero status posts a null obj, which the handler skips, so no pages
				// appear.
				default:
					Message message = new Message();
					message.obj = null;
					message.what = 1;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

}
