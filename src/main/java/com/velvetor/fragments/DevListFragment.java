/*
 * Shows the device list in ControlDBtoMap.controllist and handles what the user does with it:
 * syncing the local device table with the server's bind list, adding devices by serial, scan or a
 * setup activity, creating folders, expanding gateways into zigbee child rows, switching selected
 * devices on or off in bulk, and opening the control fragment for a row's device type. Network
 * callbacks only post Messages, and the handler dispatches on the what code to update the list,
 * database and dialogs. Static fields such as position, checkList, addMaps and chooseSN carry
 * shared state, and the adapter shows ControlDBtoMap's list directly. onAttach must run first,
 * since view, database and preference calls go through the cast activity.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.CaptureActivity;
import com.velvetor.ChooseDevActivity;
import com.velvetor.LocationActivity;
import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.SystemSetupActivity;
import com.velvetor.adapter.ListViewAdapter;
import com.velvetor.cloud.CloudClient;
import com.velvetor.customView.AutoListView;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.ControlInfo;
import com.velvetor.util.ShowDialogUtils;
import com.velvetor.util.Timings;
import com.velvetor.util.Utils;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备列表页面
 * 
 */
public class DevListFragment extends Fragment implements
		ChooseListListenr, ControlArrived.UpdateListListenr {

	/**
	 * Inflated only on the first onCreateView and reused afterwards, so a view hierarchy rebuilt
	 * for the same instance keeps the same views; initView still looks them up and rebinds every
	 * listener each time.
	 */
	private View rootView;
	private MyPreference myPreference;
	/**
	 * Set by onAttach; database, dialog, preference and Intent calls all go through it, so nothing
	 * here works before the fragment is attached to a MainActivity.
	 */
	private MainActivity mActivity;// 引用主Activity
	// 添加设备弹出框
	private Dialog addDevDialog, newDialog, myGateWayDialog, loadDialog;
	private ListViewAdapter listViewAdapter;
	private AutoListView listView;
	private TextView titleTextView, editTextView, onTextView, offTextView;
	private LinearLayout addLayout, bottomLayout, onLayout, offLayout,
			moveLayout, addDevLayout, addFolderLayout;
	private RelativeLayout selectLayout;
	private CheckBox selectAllBox;
	private ImageView backImageView, setImageView;
	private AnimationSet inAnimationSet, outAnimationSet;
	/**
	 * The add-device chooser built by initAddPopWindow; its scan and setup entries dismiss it from
	 * clickListener before opening the next step.
	 */
	Dialog addDialog;
	// 是否刷新数据
	private boolean isFresh;
	/**
	 * Taken from getFragmentManager, so the control fragments below are added to the host's
	 * center_frame container, not nested inside this fragment.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Each control fragment field starts null, is created and added on the first OnTabSelected
	 * call that needs it, and after that is only shown or hidden, so one instance per type lives
	 * as long as this fragment.
	 */
	private MainFragment mainFragment;
	private ControlVFragment controlVFragment;
	private ControlVIIFragment controlVIIFragment;
	private ControlVIFragment controlVIFragment;
	private ControlLANFragment controlLANFragment;
	private ControlIIFragment controlIIFragment;
	private ControlIIIFragment controlIIIFragment;
	private ControlIFragment controlIFragment;
	private ControlIVFragment controlIVFragment;
	private ControlGatewayFragment gatewayFragment;// 网关
	private ChooseDevFragment chooseDevFragmentt;// 选择设备
	private ControlVIIIFragment controlVIIIFragment;
	private ControlHumidityFragment humidityFragment;
	/**
	 * Device type of the row last opened or added; OnTabSelected passes it to onMainCloud together
	 * with position.
	 */
	private int type;
	/**
	 * Static index into controllist of the selected row. OnTabSelected saves it under the
	 * "position" preference and sync case 4 restores it from there; the gateway branch of the item
	 * listener and case 11 also use it as the gateway's row and as the addMaps key.
	 */
	public static int position = 0;
	// 执行动画的View
	private int currtView, step, addSize;
	/**
	 * Rows the on and off buttons act on; sendChooseThread keeps this same list object and reads
	 * it on its own thread while it runs.
	 */
	public static ArrayList<ControlInfo> checkList = new ArrayList<ControlInfo>();
	/**
	 * Maps a gateway's row index to the index of its last inserted zigbee child, with 0 meaning
	 * collapsed. Expanding a gateway at row 3 that has two children stores 5, and collapsing then
	 * removes rows 5 and 4. It is cleared on folder change, when editing starts and after a
	 * WIFISUCCESS result, because row indices shift then.
	 */
	public static HashMap<Integer, Integer> addMaps = new HashMap<Integer, Integer>();
	/**
	 * Recreated in initView and on every onResume with this fragment's handler;
	 * inflateControlListArrived is called on it each time the rows of controllist are reloaded or
	 * extended.
	 */
	ControlArrived arrived;
	// 是否编辑
	private boolean isEdit;
	/**
	 * Request code for CaptureActivity; its "scan_result" extra is trimmed, upper-cased and
	 * written into snEditText.
	 */
	private final static int SCAN_CODE = 2;
	/**
	 * Belongs to the latest add-by-serial dialog; a scan result can only be shown after
	 * addDevDialog has created it.
	 */
	private EditText snEditText;
	private LayoutInflater inflater;
	/**
	 * Read from the "token" preference in initView; appended to the bind-list and bind URLs,
	 * stored with new folders and passed to ControlDBtoMap.inflateSensors.
	 */
	private String token;
	private String url;
	/**
	 * Serial of the gateway whose children were last requested; it is set right after getZigbee
	 * returns, and since the reply reaches the handler as a queued message it is already set when
	 * case 11 copies it into each child row.
	 */
	private String gateWaySn;
	/**
	 * Set true by showloadDialog before a bulk thread starts, checked on every loop pass of
	 * sendChooseThread, and set false when that thread finishes.
	 */
	private boolean isRunAll;
	private boolean isShowZigbee;
	private int startPosition;
	/**
	 * Request code for LocationActivity and ChooseDevActivity; onActivityResult treats result code
	 * 1 under it as a device that has just been set up.
	 */
	private final static int WIFISUCCESS = 20001;
	/**
	 * Public what codes: UPDATE clears isFresh and redraws, NOCHOOSE unchecks the select-all box.
	 */
	public final static int UPDATE = 20002;
	public final static int NOCHOOSE = 20003;
	/**
	 * What codes for the serial lookup reply, the pass that marks unreported rows offline, and
	 * timing-task replies; the handler also uses 0, 4, 5, 11 and 12 as plain numbers.
	 */
	private final static int TOPIC_CODE = 3, FRESHOVER = 6, MAINFRAGMENT = 7;
	/**
	 * Loading dialog of the most recent checkTopic or getZigbee call; each call replaces the
	 * reference, and the handler dismisses whichever one is current.
	 */
	private Dialog dialog;

	private byte[] data = new byte[] { 0x1D, 0x00 };
	private byte[] onData = new byte[] { 0x1D, 0x02 };
	private byte[] offData = new byte[] { 0x1D, 0x03 };
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	/**
	 * Serial and name of each device in the latest sync reply; cleared at the start of that
	 * reply's loop in case 4, then read by theSame from myNewList.
	 */
	private ArrayList<ControlInfo> newControlInfos = new ArrayList<ControlInfo>();

	/**
	 * Runs initView after rootView is available, because initView looks up every widget in
	 * rootView and relies on mActivity set by onAttach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.dev_list_fragment, null);
		}
		fragmentManager = getFragmentManager();
		initList();
		initView();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new ControlArrived replaces the one made in initView each time the fragment resumes.
		arrived = new ControlArrived(mActivity, handler);
	}

	/**
	 * Binds the widgets, attaches the adapter to the shared controllist and then starts the first
	 * sync; the loading steps come before the adapter because it is given the already filled list.
	 */
	private void initView() {
		initType();
		// Resets to -1, the top level, so every new view starts outside any folder.
		AppControlVariables.FOLDERID = -1;
		// Loads every stored device before the adapter below is given ControlDBtoMap.controllist.
		ControlDBtoMap.inflateAllSensors(mActivity);
		myPreference = new MyPreference(mActivity);
		arrived = new ControlArrived(mActivity, handler);
		addDevLayout = (LinearLayout) rootView
				.findViewById(R.id.add_dev_view);
		addFolderLayout = (LinearLayout) rootView
				.findViewById(R.id.add_folder_view);
		addDevLayout.setOnClickListener(clickListener);
		addFolderLayout.setOnClickListener(clickListener);
		// 编辑
		editTextView = (TextView) rootView.findViewById(R.id.edit_textView);
		editTextView.setOnClickListener(clickListener);
		selectAllBox = (CheckBox) rootView.findViewById(R.id.select_box);
		selectLayout = (RelativeLayout) rootView
				.findViewById(R.id.all_select_view);
		selectLayout.setOnClickListener(clickListener);
		selectAllBox.setOnCheckedChangeListener(changeListener);
		// 开，关，转移
		onLayout = (LinearLayout) rootView.findViewById(R.id.on_view);
		offLayout = (LinearLayout) rootView.findViewById(R.id.off_view);
		moveLayout = (LinearLayout) rootView.findViewById(R.id.move_view);
		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
		onLayout.setOnClickListener(clickListener);
		offLayout.setOnClickListener(clickListener);
		moveLayout.setOnClickListener(clickListener);
		// 编辑界面的布局
		bottomLayout = (LinearLayout) rootView
				.findViewById(R.id.list_bottom_view);
		bottomLayout.setVisibility(View.GONE);
		// 添加按钮的布局
		addLayout = (LinearLayout) rootView
				.findViewById(R.id.add_linearLayout);
		addLayout.setOnClickListener(clickListener);
		// 返回按钮
		backImageView = (ImageView) rootView
				.findViewById(R.id.back_imageView);
		// 设置按钮
		setImageView = (ImageView) rootView
				.findViewById(R.id.setup_imageView);
		backImageView.setOnClickListener(clickListener);
		setImageView.setOnClickListener(clickListener);
		// 隐藏
		backImageView.setVisibility(View.GONE);
		// 列表
		
		listView = (AutoListView) rootView.findViewById(R.id.dev_listView);
		// The adapter holds ControlDBtoMap.controllist itself, so any change made to that list
		// elsewhere in this class is only shown after notifyDataSetChanged.
		listViewAdapter = new ListViewAdapter(mActivity,
				ControlDBtoMap.controllist, handler);
		listView.setAdapter(listViewAdapter);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnItemClickListener(itemClickListener);
		initAnimation();
		isFresh = false;
		// First sync: the bind-list reply arrives as what 4, and checkTopic also shows the loading
		// dialog and arms the 3 second timeout message 5.
		token = myPreference.getStringValue("token");
		url = "https://airdevice.example/sensor/bindDevice?token=" + token;
		checkTopic(url, 4);
	}

	/**
	 * Both sets share one alpha animation and a 500 ms duration, which AnimationSet applies to its
	 * children; both report to animationListener, which chains the outgoing and incoming
	 * animations through currtView and step.
	 */
	private void initAnimation() {
		// 创建透明度动画
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		// 创建平移动画
		Animation translateAnimation = AnimationUtils
				.loadAnimation(mActivity, R.anim.bottom_in);
		Animation backTranslateAnimation = AnimationUtils.loadAnimation(
				mActivity, R.anim.bottom_out);
		// 创建动画合集
		inAnimationSet = new AnimationSet(true);
		inAnimationSet.addAnimation(translateAnimation);
		inAnimationSet.addAnimation(alphaAnimation);
		inAnimationSet.setDuration(500);
		inAnimationSet.setAnimationListener(animationListener);

		outAnimationSet = new AnimationSet(true);
		outAnimationSet.addAnimation(backTranslateAnimation);
		outAnimationSet.addAnimation(alphaAnimation);
		outAnimationSet.setDuration(500);
		outAnimationSet.setAnimationListener(animationListener);
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		mActivity = (MainActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * Hides every created control fragment, then adds or shows the one for index, makes it
	 * MainActivity.mainListener, saves position, commits, closes the sliding menu and calls
	 * onMainCloud with position and type. An index of -1 does nothing, and the transaction begun
	 * above is never committed. Rows with a type above 58 arrive here shifted down by 20, so a row
	 * of type 69 opens case 49.
	 */
	private void OnTabSelected(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		// 选择tab项
		if (index != -1) {
			switch (index) {
			// Both 30 and 100 show the same gateway fragment.
			case 30:// 网关
				if (gatewayFragment == null) {
					gatewayFragment = new ControlGatewayFragment();
					transaction.add(R.id.center_frame, gatewayFragment);
				} else {
					transaction.show(gatewayFragment);
				}
				MainActivity.mainListener = gatewayFragment;
				break;
			case 49:
				if (controlIIIFragment == null) {
					controlIIIFragment = new ControlIIIFragment();
					transaction.add(R.id.center_frame, controlIIIFragment);
				} else {
					transaction.show(controlIIIFragment);
				}
				MainActivity.mainListener = controlIIIFragment;
				break;
			case 50:
				if (controlIFragment == null) {
					controlIFragment = new ControlIFragment();
					transaction.add(R.id.center_frame, controlIFragment);
				} else {
					transaction.show(controlIFragment);
				}
				MainActivity.mainListener = controlIFragment;
				break;
			case 51:
				if (controlVIIFragment == null) {
					controlVIIFragment = new ControlVIIFragment();
					transaction.add(R.id.center_frame, controlVIIFragment);
				} else {
					transaction.show(controlVIIFragment);
				}
				MainActivity.mainListener = controlVIIFragment;
				break;
			case 52:
				if (controlIVFragment == null) {
					controlIVFragment = new ControlIVFragment();
					transaction.add(R.id.center_frame, controlIVFragment);
				} else {
					transaction.show(controlIVFragment);
				}
				MainActivity.mainListener = controlIVFragment;
				break;
			case 53:
				if (humidityFragment == null) {
					humidityFragment = new ControlHumidityFragment();
					transaction.add(R.id.center_frame, humidityFragment);
				} else {
					transaction.show(humidityFragment);
				}
				MainActivity.mainListener = humidityFragment;
				break;
			case 54:// PDH
				if (controlIIFragment == null) {
					controlIIFragment = new ControlIIFragment();
					transaction.add(R.id.center_frame, controlIIFragment);
				} else {
					transaction.show(controlIIFragment);
				}
				MainActivity.mainListener = controlIIFragment;
				break;
			case 55:
				if (controlVIIIFragment == null) {
					controlVIIIFragment = new ControlVIIIFragment();
					transaction.add(R.id.center_frame, controlVIIIFragment);
				} else {
					transaction.show(controlVIIIFragment);
				}
				MainActivity.mainListener = controlVIIIFragment;
				break;
			case 56:
				if (controlVIFragment == null) {
					controlVIFragment = new ControlVIFragment();
					transaction.add(R.id.center_frame, controlVIFragment);
				} else {
					transaction.show(controlVIFragment);
				}
				MainActivity.mainListener = controlVIFragment;
				break;
			case 57:
				if (controlLANFragment == null) {
					controlLANFragment = new ControlLANFragment();
					transaction.add(R.id.center_frame, controlLANFragment);
				} else {
					transaction.show(controlLANFragment);
				}
				MainActivity.mainListener = controlLANFragment;

				break;
			case 64:
				if (chooseDevFragmentt == null) {
					chooseDevFragmentt = new ChooseDevFragment();
					transaction.add(R.id.center_frame, chooseDevFragmentt);
				} else {
					transaction.show(chooseDevFragmentt);
				}
				MainActivity.mainListener = chooseDevFragmentt;
				break;
			case 100:// 文件夹
				if (gatewayFragment == null) {
					gatewayFragment = new ControlGatewayFragment();
					transaction.add(R.id.center_frame, gatewayFragment);
				} else {
					transaction.show(gatewayFragment);
				}
				MainActivity.mainListener = gatewayFragment;
				break;
			// Unlike the other cases this one leaves MainActivity.mainListener as it was, so the
			// onMainCloud call below goes to the listener set by an earlier selection.
			case 7:
				if (mainFragment == null) {
					mainFragment = new MainFragment();
					transaction.add(R.id.center_frame, mainFragment);
				} else {
					transaction.show(mainFragment);
				}
				break;
			default:
				break;
			}
			// Saved before the commit so sync case 4 can put the selection back after it reloads
			// the list.
			myPreference.commitIntValue("position", position);
			transaction.commit();
			mActivity.getSlidingMenu().showContent();
			MainActivity.mainListener.onMainCloud(mActivity, position, type);
			// Guards against a position past the end of the list, for example after a collapse or
			// folder change shortened it; chooseSN then keeps its old value.
			if (ControlDBtoMap.controllist.size() > position) {
				chooseSN = ControlDBtoMap.controllist.get(position).getSn();
			}

		}
	}

	/**
	 * Serial of the row last opened through OnTabSelected.
	 */
	public static String chooseSN;

	/**
	 * 更新数据
	 */
	private void updatalist() {
		// Runs only when no refresh is pending: it marks every row with the reading label and an
		// empty power text, sets isFresh and requests the bind list again. isFresh is cleared by
		// handler cases 0, FRESHOVER and UPDATE, not by the sync reply itself.
		if (!isFresh) {
			for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
				ControlDBtoMap.controllist.get(i).setMode("读取中…");
				ControlDBtoMap.controllist.get(i).setPower("");
			}
			listViewAdapter.notifyDataSetChanged();
			isFresh = true;
			url = "https://airdevice.example/sensor/bindDevice?token=" + token;
			checkTopic(url, 4);
		}
	}

	/**
	 * Posts what to the handler from a background thread after 2 seconds; the pull-to-refresh uses
	 * it with 0 so the refresh header closes after 2 s whether or not the sync has answered.
	 */
	private void upData(final int what) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				handler.sendMessage(msg);

			}
		}).start();
	}

	/**
	 * 隐藏所有的fragment
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {

		// Hides every control fragment that exists, so the one OnTabSelected then adds or shows is
		// the only visible one.
		if (mainFragment != null) {
			transaction.hide(mainFragment);
		}
		if (controlIFragment != null) {
			transaction.hide(controlIFragment);
		}
		if (controlIIFragment != null) {
			transaction.hide(controlIIFragment);
		}
		if (controlIIIFragment != null) {
			transaction.hide(controlIIIFragment);
		}
		if (controlIVFragment != null) {
			transaction.hide(controlIVFragment);
		}
		if (controlVFragment != null) {
			transaction.hide(controlVFragment);
		}
		if (controlVIFragment != null) {
			transaction.hide(controlVIFragment);
		}
		if (controlVIIFragment != null) {
			transaction.hide(controlVIIFragment);
		}
		if (controlVIIIFragment != null) {
			transaction.hide(controlVIIIFragment);
		}
		if (controlLANFragment != null) {
			transaction.hide(controlLANFragment);
		}
		if (gatewayFragment != null) {
			transaction.hide(gatewayFragment);
		}
		if (chooseDevFragmentt != null) {
			transaction.hide(chooseDevFragmentt);
		}
		if (humidityFragment != null) {
			transaction.hide(humidityFragment);
		}
	}

	/**
	 * Handles the scan result and the end of device setup; other request codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCAN_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String resultString = data.getStringExtra("scan_result");
				snEditText.setText(resultString.trim().toUpperCase());
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(mActivity, "没有扫描出结果", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case WIFISUCCESS:
			// Result code 1 means setup finished: addMaps is cleared, the current folder is
			// reloaded, a sync starts, and the last row is selected and opened unless its type is
			// 67, a gateway.
			if (resultCode == 1) {
				addMaps.clear();
				ControlDBtoMap.inflateSensors(token, AppControlVariables.FOLDERID,
						mActivity);
				updatalist();
				position = ControlDBtoMap.controllist.size() - 1;
				if (ControlDBtoMap.controllist.get(position).getDevType() != 67) {
					OnTabSelected(type = ControlDBtoMap.controllist.get(position).getDevType());
				}
			}
			break;
		default:
			break;
		}
	}

	private OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking or unchecking the box selects or clears every row in the adapter;
			// clickListener toggles the box for taps on the whole row, and case NOCHOOSE unchecks
			// it.
			listViewAdapter.selectedAll(isChecked);
			listViewAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 下拉刷新
	 */
	private AutoListView.OnRefreshListener refreshListener = new AutoListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// updatalist is skipped while a refresh is still pending, but upData(0) always runs so
			// the header still closes.
			updatalist();
			upData(0);
		}
	};

	/**
	 * 列表项点击：文件夹、网关或设备
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		// Row indices from the list start at 1 because of the refresh header, so one is subtracted
		// before indexing controllist. Folder rows (type 100) open the folder, gateway rows (67)
		// expand or collapse their children, and any other row opens its control fragment.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int itemPosition, long id) {
			// 列表带有下拉刷新的头部，所以下标减一
			type = ControlDBtoMap.controllist.get(itemPosition - 1).getDevType();
			position = itemPosition - 1;
			// Entering a folder: FOLDERID takes the folder's ID, the list is reloaded for it, edit
			// mode is reset, the back button replaces the settings button, and FRESHOVER after 6
			// seconds marks rows that have not reported as offline. addMaps is cleared because the
			// gateway rows it indexes are no longer shown.
			if (type == 100) {// 文件夹
				backImageView.setVisibility(View.VISIBLE);
				setImageView.setVisibility(View.GONE);
				AppControlVariables.FOLDERID = ControlDBtoMap.controllist.get(
						position).getID();
				ControlDBtoMap.inflateSensors(token,
						AppControlVariables.FOLDERID, mActivity);
				addFolderLayout.setVisibility(View.GONE);
				currtView = R.id.add_linearLayout;
				editTextView.setText("编辑");
				listViewAdapter.isShowSelected(false);
				selectAllBox.setChecked(false);
				addLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				listViewAdapter.notifyDataSetChanged();
				arrived.inflateControlListArrived();
				handler.sendEmptyMessageDelayed(FRESHOVER, 6000);
				addMaps.clear();
			} else if (type == 67) {// 网关：展开或收起其下的zigbee设备
				// A non-zero entry means this gateway is expanded; its child rows are removed from
				// the highest index down so the lower indices stay valid, then the entry is reset
				// to 0.
				if (addMaps.get(position) != null
						&& addMaps.get(position).intValue() != 0) {
					for (int i = addMaps.get(position).intValue(); i > position; i--) {
						if (i < ControlDBtoMap.controllist.size()) {
							ControlDBtoMap.controllist.remove(i);
						}
					}
					listViewAdapter.notifyDataSetChanged();
					addMaps.put(position, 0);
					return;
				}
				// Not expanded yet, so the children are requested; case 11 inserts them right
				// after this row.
				getZigbee(ControlDBtoMap.controllist.get(position), 11);
				gateWaySn = ControlDBtoMap.controllist.get(position).getSn();
			} else {
				System.out.println(type + "--" + position);
				// Types above 58 are shifted down by 20 before the fragment is chosen, so type 69
				// opens case 49; case 11 gives zigbee rows their server type plus 20.
				if (type > 58) {
					OnTabSelected(type - 20);
				} else {
					OnTabSelected(type);
				}
			}
		}
	};

	/**
	 * 设备类型的选择
	 * 
	 */
	@Override
	public void onChooseListListenr() {
		// Opens LocationActivity under WIFISUCCESS, so its result takes the same path in
		// onActivityResult as a finished device setup.
		Intent intent = new Intent(mActivity, LocationActivity.class);
		startActivityForResult(intent, WIFISUCCESS);
	}

	/**
	 * Builds the chooser between entering a serial and guided setup; both choices are handled in
	 * clickListener, and cancel only closes the dialog.
	 */
	private void initAddPopWindow() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.add_dev_layout, null);
		TextView scanTextView = (TextView) layout
				.findViewById(R.id.scan_textView);
		TextView setupDeView = (TextView) layout
				.findViewById(R.id.setup_dev_textView);
		scanTextView.setOnClickListener(clickListener);
		setupDeView.setOnClickListener(clickListener);
		addDialog = new Dialog(mActivity, R.style.share_dialog);
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDialog.cancel();
			}
		});// 取消
		addDialog.addContentView(layout, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addDialog.setContentView(layout);
		addDialog.show();// 显示对话框
	}

	/**
	 * Dialog for entering a serial; the scan icon fills snEditText through CaptureActivity, and
	 * confirm closes the dialog and looks the serial up, with the reply handled as TOPIC_CODE.
	 */
	private void addDevDialog() {
		LayoutInflater inflater2 = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater2.inflate(R.layout.dialog_add_dev_layout, null);
		ImageView scanImageView = (ImageView) layout
				.findViewById(R.id.scan_imageView);
		scanImageView.setOnClickListener(clickListener);
		snEditText = (EditText) layout.findViewById(R.id.sn_editText);
		addDevDialog = new Dialog(mActivity, R.style.share_dialog);
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		TextView configTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_config);
		configTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDevDialog.cancel();
				// The typed serial is trimmed and appended as the last path segment of the lookup
				// URL.
				String url = "http://airdevice.example/sensor/getDevBysn/"
						+ snEditText.getText().toString().trim();
				checkTopic(url, TOPIC_CODE);
			}
		});// 确定
		cancelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDevDialog.cancel();
			}
		});// 取消
		addDevDialog.addContentView(layout, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addDevDialog.setContentView(layout);
		addDevDialog.show();// 显示对话框
	}

	/**
	 * Shows the loading dialog, arms the timeout message 5 for 3 seconds, and GETs url. Status 0
	 * with a JSON body posts the JSONObject as obj under msgId; any other status posts a null obj,
	 * which the handler reports as failure. A body that is not JSON posts nothing, so only the
	 * timeout closes the dialog.
	 */
	private void checkTopic(String url, final int msgId) {
		// The timeout is not removed when a reply comes; case 5 does nothing if the dialog is
		// already dismissed by then.
		handler.sendEmptyMessageDelayed(5, 3000);
		dialog = ShowDialogUtils.showSaveDialog(mActivity, "正在加载数据…");
		dialog.show();
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					try {
						JSONObject json = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = json;
						message.what = msgId;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = msgId;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

	/**
	 * 获取网关下的zigbee设备
	 * 
	 */
	private void getZigbee(ControlInfo gateway, final int msg) {
		// Same reply routing as checkTopic under the code msg, but with no timeout message, so
		// this loading dialog is closed only by case 11.
		dialog = ShowDialogUtils.showSaveDialog(mActivity, "正在加载数据…");
		dialog.show();
		String url = "http://airdevice.example/cloud/getGateWay/" + gateway.getSn();
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					try {
						JSONObject json = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = json;
						message.what = msg;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = msg;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

	/**
	 * Called as ControlArrived's update listener; posting UPDATE moves the redraw onto the
	 * handler's thread.
	 */
	@Override
	public void onUpdateListListenr() {
		handler.sendEmptyMessage(UPDATE);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that constructs the
	 * fragment, normally the main thread; network replies and background tasks all end here, keyed
	 * by what.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			JSONArray jsonArray;
			switch (msg.what) {
			// Pull-to-refresh timer from upData: clears isFresh and closes the refresh header.
			case 0:
				isFresh = false;
				listView.onRefreshComplete();
				listViewAdapter.notifyDataSetChanged();
				break;
			// Any row whose mode is not exactly the online label, such as one still showing the
			// reading label, becomes offline; it runs 5 s after a sync or 6 s after entering or
			// leaving a folder.
			case FRESHOVER:
				for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
					if (!ControlDBtoMap.controllist.get(i).getMode()
							.equals("在线")) {
						ControlDBtoMap.controllist.get(i).setMode("离线");
					}
				}
				
				isFresh = false;
				listViewAdapter.notifyDataSetChanged();
				break;
			case UPDATE:
				isFresh = false;
				listViewAdapter.notifyDataSetChanged();
				break;
			// Serial lookup reply; the success flag is read under the key "Successful", while the
			// other replies use "success".
			case TOPIC_CODE:
				// 解析
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if (msg.obj != null) {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("Successful")) {
							String SN = jsonObject.getString("sn").toUpperCase();
							String devType = jsonObject.getString("type");
							// Server types below 12 are rejected as not configured; others are
							// stored plus 37, so type 12 becomes 49, which OnTabSelected maps to
							// ControlIIIFragment.
							if (Integer.parseInt(devType) < 12) {
								Toast.makeText(mActivity, "该设备尚未配置",
										Toast.LENGTH_SHORT).show();
								return;
							}
							String name = jsonObject.getString("name");
							int scantype = Integer.parseInt(devType) + 37;
							String ip = jsonObject.getString("ip");
							// The lookup result is kept in the controlInfo field because the bind
							// reply in case 12 writes it to the database from there.
							controlInfo = new ControlInfo();
							controlInfo.setName(name);
							controlInfo.setSn(SN);
							controlInfo.setDevType(scantype);
							// Keeps the text after the first '#', or the whole string when there
							// is none, since indexOf then returns -1 and the substring starts at
							// 0; "a#b" gives "b".
							controlInfo.setIp(ip.substring(ip.indexOf("#") + 1));
							controlInfo.setMode("读取中…");
							controlInfo.setPower("");
							String url = "https://airdevice.example/sensor/bindDevice?token="
									+ token;
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("sn", SN);
							// Binds the serial to the token; case 12 stores controlInfo only when
							// the server reports success.
							postDevInfo(url, params, 12);

						} else {
							Toast.makeText(mActivity, "设备不存在",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mActivity, "设备ID验证失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Sync reply from the bind list: each listed device is updated in, or added to, the
			// local table, then local rows the server no longer lists are deleted. Whatever the
			// outcome, the current folder is reloaded, status is requested and FRESHOVER is
			// rescheduled.
			case 4:// 同步数据
				
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if (msg.obj != null) {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							addMaps.put(position, 0);
							// Reloads every stored device first so allControllist matches the
							// database when each serial is checked against it below.
							ControlDBtoMap.inflateAllSensors(mActivity);
							jsonObject = jsonObject.getJSONObject("msg");
							jsonArray = jsonObject.getJSONArray("Devices");

							newControlInfos.clear();

							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								String SN = jsonObject.getString("sn");
								// Stored as the server type plus 37, the same shift the serial
								// lookup applies, and written to the table as a string.
								String type = String
										.valueOf(Integer.parseInt(jsonObject
												.getString("type")) + 37);
								String name = jsonObject.getString("name");
								String ip = jsonObject.getString("ip");
								// The text "null" is kept as is; otherwise the part after the
								// first '#' is used when there is one, so "x#y#z" becomes "y".
								if (!ip.equals("null")) {
									String[] strs = ip.split("#");
									if (strs.length > 1) {
										ip = strs[1];
									}
								}

								// Name, type and ip are written for both known and new devices;
								// serial and folder are only added for new ones, so an update
								// leaves a device in its folder.
								ContentValues values = new ContentValues();
								values.put(DBMeta.NAME, name);
								values.put(DBMeta.DEVTYPE, type);
								values.put(DBMeta.IP, ip);
								ControlInfo controlInfo = new ControlInfo();
								controlInfo.setSn(SN);
								controlInfo.setName(name);
								newControlInfos.add(controlInfo);

								// 判断该对象是否已经存在
								isEdit = false;
								// A serial found in allControllist is updated in place; one not
								// found has any row with that serial deleted and is inserted into
								// the current folder.
								for (int j = 0; j < ControlDBtoMap.allControllist
										.size(); j++) {

									if (ControlDBtoMap.allControllist.get(j)
											.getSn().equals(SN)) {

										mActivity
												.getContentResolver()
												.update(DBMeta.CONTROL_URI,
														values,
														DBMeta.SN + " = ?",
														new String[] { SN });
										isEdit = true;
									}
								}
								if (!isEdit) {
									mActivity.getContentResolver().delete(
											DBMeta.CONTROL_URI,
											DBMeta.SN + " = ?",
											new String[] { SN });
									values.put(DBMeta.SN, SN);
									values.put(DBMeta.FOLDER_ID,
											AppControlVariables.FOLDERID);

									mActivity.getContentResolver().insert(
											DBMeta.CONTROL_URI, values);
								}

							}
							// Must follow the loop, since it compares against the newControlInfos
							// the loop has just filled.
							myNewList();
						} else {
							Toast.makeText(mActivity, "同步失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mActivity,"同步失败", Toast.LENGTH_SHORT).show();
				}

				ControlDBtoMap.inflateSensors(token,
						AppControlVariables.FOLDERID, mActivity);
				listViewAdapter.notifyDataSetChanged();
				arrived.inflateControlListArrived();
				// Removing first keeps a single pending FRESHOVER, so rows go offline 5 seconds
				// after the latest sync rather than after an earlier one.
				handler.removeMessages(FRESHOVER);
				handler.sendEmptyMessageDelayed(FRESHOVER, 5000);
				// Restores the selection saved by OnTabSelected after the reload.
				position = myPreference.getIntValue("position");
				break;
			// Loading timeout from checkTopic: the timeout toast shows only while the dialog is
			// still up, meaning no reply has dismissed it yet.
			case 5:
				if(dialog!=null&&dialog.isShowing()){
					Toast.makeText(mActivity, "数据加载超时！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				break;
			case MAINFRAGMENT:
				if (msg.obj != null) {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {

							JSONObject allJsonObject = jsonObject
									.getJSONObject("msg");
							JSONArray onceArray = allJsonObject
									.getJSONArray("OnceTask");
							for (int i = 0; i < onceArray.length(); i++) {// 单次定时
								JSONObject onceJsonObject = onceArray
										.getJSONObject(i);
								Timings onceTiming = new Timings();
								String[] strs = onceJsonObject.getString("name")
										.split("#");
								if (strs.length > 2) {
									onceTiming.setTimeName(strs[0]);
									onceTiming.setPower(strs[1]);
									onceTiming.setMac(strs[2]);
									for (int j = 0; j < ControlDBtoMap.controllist
											.size(); j++) {
										ControlInfo controlInfo2 = ControlDBtoMap.controllist
												.get(j);
										if (controlInfo2.getMac().equals(
												strs[2])) {
											onceTiming.setDevName(controlInfo2
													.getName());
											onceTiming
													.setShortStr(controlInfo2
															.getShortSn());
										}
									}
								} else {
									onceTiming.setTimeName(strs[0]);
									onceTiming.setPower("");
									onceTiming.setMac("");
								}

								onceTiming.setSn(onceJsonObject
										.getString("device_sn"));

								onceTiming.setJob(onceJsonObject
										.getString("job"));
								onceTiming.setTimeType("date");
								onceTiming.setWeeks("");

								if (onceJsonObject.getInt("status") == 0) {
									onceTiming.setEffe("true");
								} else {
									onceTiming.setEffe("flase");
								}

								String time = onceJsonObject
										.getString("run_date");
								onceTiming.setHour(time.substring(11, 13));
								onceTiming.setMinute(time.substring(14, 16));
								saveTime(onceTiming);
							}

							JSONArray crontaskArray = allJsonObject
									.getJSONArray("crontasks");
							for (int j = 0; j < crontaskArray.length(); j++) {// 循环定时
								JSONObject crontaskJsonObject = crontaskArray
										.getJSONObject(j);
								Timings crontaskTiming = new Timings();

								String[] nameStrs = crontaskJsonObject.getString("name").split("#");
								if (nameStrs.length > 2) {
									crontaskTiming.setTimeName(nameStrs[0]);
									crontaskTiming.setPower(nameStrs[1]);
									crontaskTiming.setMac(nameStrs[2]);
									for (int k = 0; k < ControlDBtoMap.controllist
											.size(); k++) {
										ControlInfo controlInfo2 = ControlDBtoMap.controllist
												.get(k);
										if (controlInfo2.getMac().equals(
												nameStrs[2])) {
											crontaskTiming.setDevName(controlInfo2
													.getName());
											crontaskTiming
													.setShortStr(controlInfo2
															.getShortSn());
										}
									}
								} else {
									crontaskTiming.setTimeName(nameStrs[0]);
									crontaskTiming.setPower("");
									crontaskTiming.setMac("");
								}
								crontaskTiming.setSn(crontaskJsonObject
										.getString("device_sn"));

								crontaskTiming.setJob(crontaskJsonObject
										.getString("job"));
								crontaskTiming.setTimeType("cron");
								crontaskTiming
										.setWeeks(crontaskJsonObject
												.getString("day_of_week"));
								if (crontaskJsonObject.getInt("status") == 0) {
									crontaskTiming.setEffe("true");
								} else {
									crontaskTiming.setEffe("flase");
								}

								crontaskTiming.setHour(crontaskJsonObject
										.getString("hour"));
								crontaskTiming.setMinute(crontaskJsonObject
										.getString("minute"));

								saveTime(crontaskTiming);
							}
						} else {
							Toast.makeText(mActivity, "获取失败",
									Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// Gateway children reply: each child row is inserted straight after the gateway row
			// and also collected in zigbeeList, which is cleared first.
			case 11:// 检测zigbee设备
				if(dialog!=null&&dialog.isShowing()){
					dialog.cancel();
				}
				if (msg.obj != null) {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							ControlDBtoMap.zigbeeList.clear();
							JSONObject allJsonObject = jsonObject
									.getJSONObject("msg");

							jsonArray = allJsonObject.getJSONArray("zbDevices");
							if (jsonArray.length() > 0) {
								// Recorded only when there are children; with the gateway at row 2
								// and three children, the rows go to 3, 4 and 5 and addMaps maps 2
								// to 5, which the item listener later collapses.
								addMaps.put(position, position+jsonArray.length());
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								ControlInfo controlInfo = new ControlInfo();
								// Each child takes the gateway row's ip, the gateway serial from
								// gateWaySn and its server type plus 20, and starts offline until
								// status arrives.
								controlInfo.setIp(ControlDBtoMap.controllist
										.get(position).getIp());
								controlInfo.setShortSn(jsonObject
										.getString("shortAddr"));
								controlInfo
										.setName(jsonObject.getString("name"));
								controlInfo.setDevType(jsonObject
										.getInt("type") + 20);
								controlInfo.setMac(jsonObject.getString("mac"));
								controlInfo.setSn(gateWaySn);
								controlInfo.setID(jsonObject.getInt("id"));
								controlInfo.setMode("离线");
								controlInfo.setPower("");
								// A child already in the list by equals is not added again, but
								// the index for the next child still counts it.
								if (!ControlDBtoMap.controllist
										.contains(controlInfo)) {
									ControlDBtoMap.controllist.add(position
											+ i + 1, controlInfo);
									ControlDBtoMap.zigbeeList.add(controlInfo);
								}
							}
							arrived.inflateControlListArrived();
							listViewAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mActivity, "获取失败",
									Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// Bind reply: the pending controlInfo replaces any stored row with its serial in the
			// current folder, the folder is reloaded, a sync starts, and the last row is opened
			// unless it is a gateway (type 67).
			case 12:// 绑定设备结果
				if (msg.obj != null) {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							ContentValues values = new ContentValues();
							// Deleting first means a serial that is bound again keeps only one
							// row.
							mActivity.getContentResolver().delete(
									DBMeta.CONTROL_URI,
									DBMeta.SN + " = ?",
									new String[] { controlInfo.getSn() });
							values.put(DBMeta.NAME, controlInfo.getName());
							values.put(DBMeta.SN, controlInfo.getSn());
							values.put(DBMeta.IP, controlInfo.getIp());
							values.put(DBMeta.DEVTYPE,
									String.valueOf(controlInfo.getDevType()));
							values.put(DBMeta.FOLDER_ID, AppControlVariables.FOLDERID);
							mActivity.getContentResolver().insert(
									DBMeta.CONTROL_URI, values);
							Toast.makeText(mActivity, "添加成功",
									Toast.LENGTH_SHORT).show();
							ControlDBtoMap.inflateSensors(token,
									AppControlVariables.FOLDERID, mActivity);
							updatalist();
							position = ControlDBtoMap.controllist.size() - 1;
							if (ControlDBtoMap.controllist.get(position).getDevType() != 67) {
								OnTabSelected(type = ControlDBtoMap.controllist.get(position).getDevType());
							} 
						} else {
							Toast.makeText(mActivity, "设备绑定失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mActivity, "设备绑定失败", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// Unchecking the box also fires changeListener, which clears every row's selection.
			case NOCHOOSE:
				selectAllBox.setChecked(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Linear search by serial over the latest sync reply; myNewList calls it once per stored
	 * device.
	 */
	private boolean theSame(ControlInfo controlInfo) {
		for (int i = 0; i < newControlInfos.size(); i++) {
			if (controlInfo.getSn().equals(newControlInfos.get(i).getSn())) {
				return true;
			}
		}
		return false;
	}

	// 点击事件
	private OnClickListener clickListener = new OnClickListener() {

		// Every clickable view is dispatched here by its ID, including views inside the dialogs
		// built by initAddPopWindow, addDevDialog and showMyGateWay.
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.add_dev_view:
				initAddPopWindow();
				break;
			case R.id.add_folder_view:
				showNewFolderDialog();
				break;
			// Leaving a folder mirrors the folder branch of the item listener, with FOLDERID back
			// at -1, the settings and add-folder buttons shown again, and FRESHOVER after 6 s.
			case R.id.back_imageView:// 返回
			
				backImageView.setVisibility(View.GONE);
				setImageView.setVisibility(View.VISIBLE);
				AppControlVariables.FOLDERID = -1;
				ControlDBtoMap.inflateSensors(token, AppControlVariables.FOLDERID,mActivity);
			
				addFolderLayout.setVisibility(View.VISIBLE);
				currtView = R.id.add_linearLayout;
				editTextView.setText("编辑");
				listViewAdapter.isShowSelected(false);
				selectAllBox.setChecked(false);
				addLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				listViewAdapter.notifyDataSetChanged();
				arrived.inflateControlListArrived();
				handler.sendEmptyMessageDelayed(FRESHOVER, 6000);
				break;
			case R.id.setup_imageView:// 系统设置
				intent = new Intent(mActivity, SystemSetupActivity.class);
				// Started on the activity rather than the fragment, so its result goes to
				// MainActivity's onActivityResult and not to this fragment.
				mActivity.startActivityForResult(intent, 1);
				break;
			case R.id.scan_imageView:
				intent = new Intent(mActivity, CaptureActivity.class);
				// Started on the fragment so the result returns to onActivityResult here under
				// SCAN_CODE.
				startActivityForResult(intent, SCAN_CODE);
				break;
			// Tapping the row toggles the box, and changeListener then applies the new state to
			// every row.
			case R.id.all_select_view:// 全选
				selectAllBox.setChecked(!selectAllBox.isChecked());
				break;
			// showloadDialog must run before the thread starts, because it sets isRunAll, which
			// the thread's loop requires; with it false no row would be sent. The second argument
			// is 0 for off and 1 for on.
			case R.id.off_view:// 全部关
				showloadDialog();
				new sendChooseThread(checkList, 0).start();
				break;
			case R.id.on_view:// 全部开
				showloadDialog();
				new sendChooseThread(checkList, 1).start();
				break;
			case R.id.edit_textView:

				// Step 1 marks the outgoing animation; animationListener starts the incoming one
				// when it ends and moves to step 2.
				step = 1;
				// Entering edit mode: the adapter shows checkboxes and the add bar animates out;
				// the edit button's listener is removed until animationListener restores it after
				// the bottom bar has animated in, so taps during the animation are ignored.
				if (editTextView.getText().equals("编辑")) {// 显示
					listViewAdapter.isShowSelected(true);
					currtView = R.id.list_bottom_view;
					addLayout.startAnimation(outAnimationSet);
					editTextView.setText("完成");
					editTextView.setOnClickListener(null);
					addMaps.clear();
				} else {// 隐藏
					// Leaving edit mode: selections are cleared and the bottom bar animates out
					// before the add bar animates back in.
					currtView = R.id.add_linearLayout;
					editTextView.setText("编辑");
					listViewAdapter.isShowSelected(false);
					selectAllBox.setChecked(false);
					bottomLayout.startAnimation(outAnimationSet);
					bottomLayout.setVisibility(View.GONE);
				}
				listViewAdapter.notifyDataSetChanged();
				break;
			// ChooseDevActivity reports back under WIFISUCCESS, the same path as a
			// LocationActivity result.
			case R.id.setup_dev_textView:
				addDialog.dismiss();
				intent = new Intent(mActivity, ChooseDevActivity.class);
				startActivityForResult(intent, WIFISUCCESS);
				break;

			case R.id.scan_textView:// 扫描添加
				addDialog.dismiss();
				addDevDialog();
				break;
			// The move dialog is given this handler to report back through.
			case R.id.move_view:// 转移
				ShowDialogUtils.showMoveDialog(mActivity, handler);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Device from the latest serial lookup, held between TOPIC_CODE and the bind reply in case 12.
	 */
	ControlInfo controlInfo = new ControlInfo();

	/**
	 * Sends the on or off command to each row of the given list on its own thread, then clears
	 * isRunAll and closes loadDialog. Folders (100) and gateways (67) are skipped. Rows with type
	 * above 58 go through the gateway: the row's short address, parsed from hex, is written into
	 * bytes 3 and 4 of a frame template sent to "D/" plus the row's serial, which case 11 sets to
	 * the gateway's. Other rows get the two-byte command at "D" plus their serial without its
	 * first character, so "A1234" goes to "D1234".
	 */
	class sendChooseThread extends Thread {
		byte[] onZIGBEE = new byte[] { (byte) 0x68, (byte) 0x01, 0x00,
				(byte) 0xAA, (byte) 0xAA, 0x31, (byte) 0xA2, (byte) 0x02, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x16 };
		byte[] offZIGBEE = new byte[] { (byte) 0x68, (byte) 0x01, 0x00,
				(byte) 0xAA, (byte) 0xAA, 0x31, (byte) 0xA3, (byte) 0x03, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x16 };

		/**
		 * Own copies that shadow the fragment's fields of the same name.
		 */
		byte[] onData = new byte[] { 0x1D, 0x02 };
		byte[] offData = new byte[] { 0x1D, 0x03 };
		/**
		 * Holds the parsed short address of the current zigbee row; bytes 0 and 1 are copied into
		 * the frame.
		 */
		byte[] shortData = new byte[2];

		ArrayList<ControlInfo> list;
		int control;

		public sendChooseThread(ArrayList<ControlInfo> list, int control) {
			super();
			this.list = list;
			this.control = control;
		}

		@Override
		public void run() {
			super.run();
			switch (control) {
			case 0:// 关
				// The loop stops early once isRunAll is false; a 200 ms pause follows every row,
				// skipped ones included, so ten rows take about two seconds.
				for (int j = 0; j < list.size()
						&& isRunAll; j++) {
					int type = list.get(j).getDevType();
					String sn = list.get(j).getSn();
					if (type != 100 && type != 67) {
						if (type > 58) {
							String shortString = list.get(j).getShortSn();
							shortData = Utils.hexStringToBytes(shortString);
							offZIGBEE[3] = shortData[0];
							offZIGBEE[4] = shortData[1];
							String sendSN = "D/" + sn;
							CloudClient.sendByteClientSocket(sendSN, offZIGBEE);
						} else {
							String sendSN = "D" + sn.substring(1, sn.length());
							CloudClient.sendByteClientSocket(sendSN, offData);
						}
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:// 开
				for (int j = 0; j < list.size()
						&& isRunAll; j++) {
					int type = list.get(j).getDevType();
					String sn = list.get(j).getSn();
					if (type != 100 && type != 67) {
						if (type > 58) {
							String shortString = list.get(j).getShortSn();
							shortData = Utils.hexStringToBytes(shortString);
							onZIGBEE[3] = shortData[0];
							onZIGBEE[4] = shortData[1];
							String sendSN = "D/" + sn;
							CloudClient.sendByteClientSocket(sendSN, onZIGBEE);
						} else {
							String sendSN = "D" + sn.substring(1, sn.length());
							CloudClient.sendByteClientSocket(sendSN, onData);
						}
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			// Runs on this worker thread after the loop ends or stops early.
			isRunAll = false;
			loadDialog.cancel();
		}

	}

	/**
	 * 动画效果监听
	 */
	private AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		// Every end of either set advances the sequence. currtView names the panel meant to end up
		// visible and step says which half finished: at step 1 the outgoing animation is done, so
		// the other panel is hidden and the incoming one animates in with step 2; at step 2 the
		// incoming panel is made visible and the edit button's listener comes back.
		@Override
		public void onAnimationEnd(Animation animation) {
			switch (currtView) {
			case R.id.add_linearLayout:
				switch (step) {
				case 1:
					step = 2;
					bottomLayout.setVisibility(View.GONE);
					addLayout.startAnimation(inAnimationSet);
					break;
				case 2:
					addLayout.setVisibility(View.VISIBLE);
					editTextView.setOnClickListener(clickListener);
					break;
				default:
					break;
				}
				break;
			case R.id.list_bottom_view:
				switch (step) {
				case 1:
					addLayout.setVisibility(View.GONE);
					bottomLayout.startAnimation(inAnimationSet);
					editTextView.setOnClickListener(null);
					step = 2;
					break;
				case 2:
					bottomLayout.setVisibility(View.VISIBLE);
					editTextView.setOnClickListener(clickListener);
					break;
				default:
					break;
				}
				break;

			default:
				break;
			}
		}
	};
	private boolean isExist = false;

	/**
	 * Inserts a folder row with type 100, the typed name or a default, and the token, reads it
	 * back as the last of this token's folders, adds it to controllist at index count - 1 and
	 * posts UPDATE. With three folders for the token after the insert, the new row goes to index
	 * 2, behind the two earlier ones.
	 */
	public void showNewFolderDialog() {
		myPreference=new MyPreference(mActivity);
		LayoutInflater inflater2 = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		newDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater2.inflate(R.layout.dialog_newfolder_layout, null);
		final EditText newfolderEditText = (EditText) layout
				.findViewById(R.id.newfolder_editText);
		TextView configTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_config);

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);

		cancelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				newDialog.cancel();
			}
		});
		configTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name falls back to the default folder name.
				String name = newfolderEditText.getText().toString();
				if(name.equals("")){
					name="新建文件夹";
				}
				ContentValues values = new ContentValues();
				values.put(DBMeta.DEVTYPE, 100);
				values.put(DBMeta.NAME, name);
				values.put(DBMeta.TOKEN, token);
				mActivity.getContentResolver().insert(DBMeta.FOLDER_URI, values);

				Cursor cursor2 = mActivity.getContentResolver().query(
						DBMeta.FOLDER_URI, null, DBMeta.TOKEN + " = ?",
						new String[] { token }, null);

				ControlInfo controlInfo = new ControlInfo();
				int count = cursor2.getCount();
				// Columns 0, 1 and 2 are read as ID, type and name; the serial and the other text
				// fields are set to fixed values.
				if (cursor2.moveToLast()) {
					controlInfo.setID(cursor2.getInt(0));
					controlInfo.setDevType(cursor2.getInt(1));
					controlInfo.setName(cursor2.getString(2));
					controlInfo.setSn("000000000000");
					controlInfo.setIp("");
					controlInfo.setMode("读取中…");
					controlInfo.setPower("");
					controlInfo.setMac("");
					controlInfo.setShortSn("");
				}
				cursor2.close();
				ControlDBtoMap.controllist.add(count - 1, controlInfo);
				handler.sendEmptyMessage(UPDATE);
				newDialog.cancel();
			}

		});

		newDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		newDialog.setContentView(layout);
		newDialog.setCanceledOnTouchOutside(false);
		newDialog.show();
	}

	/**
	 * POSTs params to url and routes the reply to the handler under msgId just as checkTopic does,
	 * but shows no dialog and arms no timeout.
	 */
	private void postDevInfo(String url, HashMap<String, String> params,
			final int msgId) {
		FastHttp.ajax(url, params, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					try {
						JSONObject json = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = json;
						message.what = msgId;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = msgId;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

	private void getTimingTask(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		FastHttp.ajaxGet(url, params, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					try {
						JSONObject json = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = json;
						message.what = MAINFRAGMENT;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = MAINFRAGMENT;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

	/**
	 * 初始化一些数据
	 * 
	 */
	private void initList() {
		data[1] = 0x02;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "开");
		data[1] = 0x03;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "关");
		data[1] = 0x05;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "极速");
		data[1] = 0x06;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "高速");
		data[1] = 0x07;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "中速");
		data[1] = 0x08;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "低速");
		data[1] = 0x09;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "睡眠");
		data[1] = 0x0A;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "新风");
		data[1] = 0x0B;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "净化");
		data[1] = 0x0C;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "无极调速");
		data[1] = 0x0D;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "静音");
		data[1] = 0x0E;
		hashMap.put(Base64.encodeToString(data, Base64.NO_WRAP), "除霜模式");

	}

	private void saveTime(Timings timings) {
		mActivity.getContentResolver()
				.delete(DBMeta.TIMING_URI, DBMeta.JOB + " = ?",
						new String[] { timings.getJob() });

		ContentValues values = new ContentValues();
		values.put(DBMeta.DEVNAME, timings.getDevName());
		values.put(DBMeta.SN, timings.getSn());
		values.put(DBMeta.POWER, timings.getPower());
		values.put(DBMeta.MODE, timings.getWeeks());
		values.put(DBMeta.JOB, timings.getJob());
		values.put(DBMeta.SHORT, timings.getShortStr());
		values.put(DBMeta.TIMETYPE, timings.getTimeType());
		values.put(DBMeta.HOUR, timings.getHour());
		values.put(DBMeta.MINUTE, timings.getMinute());
		values.put(DBMeta.EFFE, timings.getEffe());
		values.put(DBMeta.MAC, timings.getMac());
		values.put(DBMeta.NAME, timings.getTimeName());
		mActivity.getContentResolver().insert(DBMeta.TIMING_URI, values);
	}

	/**
	 * Sets isRunAll before anything else, so a bulk thread started right after sees it; the dialog
	 * cannot be closed by an outside tap and stays until sendChooseThread cancels it through
	 * loadDialog.
	 */
	private void showloadDialog() {
		isRunAll = true;
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loadDialog = new Dialog(mActivity, R.style.share_dialog);
		View dialogView = inflater.inflate(R.layout.loading_dialog_layout,
				null);
		TextView textView = (TextView) dialogView
				.findViewById(R.id.info_textView);
		textView.setText("正在执行…");

		loadDialog.addContentView(dialogView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		loadDialog.setContentView(dialogView);
		loadDialog.setCanceledOnTouchOutside(false);
		loadDialog.show();
	}

	/**
	 * 用户选择设置网关的类型
	 * 
	 */
	public void showMyGateWay() {
		// Dialog offering zigbee and wifi; both entries are routed to clickListener, and cancel
		// only closes it.
		myGateWayDialog = new Dialog(mActivity, R.style.share_dialog);
		LayoutInflater inflater2 = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater2.inflate(R.layout.dialog_setup_layout, null);


		TextView zigbeeTextView = (TextView) layout
				.findViewById(R.id.zigbee_textView);
		TextView wifiTextView = (TextView) layout
				.findViewById(R.id.wifi_textView);
		zigbeeTextView.setOnClickListener(clickListener);
		wifiTextView.setOnClickListener(clickListener);

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				myGateWayDialog.cancel();
			}
		});

		myGateWayDialog.addContentView(layout, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		myGateWayDialog.setContentView(layout);
		myGateWayDialog.setCanceledOnTouchOutside(false);
		myGateWayDialog.show();
	}

	/**
	 * Deletes from the device table every stored device whose serial is missing from the latest
	 * sync reply; allControllist must have been reloaded and newControlInfos filled first, as case
	 * 4 does.
	 */
	private void myNewList() {
		for (int i = 0; i < ControlDBtoMap.allControllist.size(); i++) {
			ControlInfo controlInfo = ControlDBtoMap.allControllist.get(i);
			if (!theSame(controlInfo)) { // 不存在，删除
				mActivity.getContentResolver().delete(DBMeta.CONTROL_URI,
						DBMeta.SN + " = ?", new String[] { controlInfo.getSn() });
			}

		}
	}
	/**
	 * Static, public map from model name to one byte, filled by initType.
	 */
	public static HashMap<String, Byte> typeHashMap = new HashMap<String, Byte>();
	/**
	 * Called on every initView; put overwrites the same keys, so repeated calls leave the map
	 * unchanged.
	 */
	private void initType() {
		typeHashMap.put("BWD-150", (byte) 0x31);
		typeHashMap.put("BWD-350E", (byte) 0x32);
		typeHashMap.put("BWD-L", (byte) 0x34);
		typeHashMap.put("BWD-F", (byte) 0x35);
		typeHashMap.put("PDH", (byte) 0x36);
		typeHashMap.put("BWD-6000", (byte) 0x37);
		typeHashMap.put("BWD-V", (byte) 0x38);
		typeHashMap.put("BWD", (byte) 0x39);
	}

	/**
	 * 屏蔽物理按键
	 * 
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	  // Returns true for every key code; the back key additionally prints a separator line.
	  // Fragment declares no onKeyDown, so this runs only when the host calls it.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		    System.out.println("--------------");
	  }
	  return true;
	 }
	
}
