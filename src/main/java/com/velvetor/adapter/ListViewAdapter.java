/*
 * Backs a device list: each row is a SliderView wrapping an item layout, with delete and rename
 * actions and an optional multi-select checkbox. Selection state lives in the checks array and is
 * mirrored into the shared DevListFragment.checkList. Rename and delete either write the content
 * provider directly for type-100 entries (stored under FOLDER_URI) or call an HTTP endpoint whose
 * reply reaches myHandler under codes 1 to 4. On success, myHandler updates the database and
 * ControlDBtoMap.controllist, then sends UPDATE to the caller's handler. A row position indexes
 * both data and ControlDBtoMap.controllist, so the two lists are expected to be in the same order.
 */
package com.velvetor.adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.R;
import com.velvetor.customView.SliderView;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.fragments.DevListFragment;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppConstants;
import com.velvetor.util.ControlInfo;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter{

	/**
	 * Rows rendered by getView and counted by getCount; the same list object the caller passed in.
	 */
	private ArrayList<ControlInfo> data;  //主界面数据
	private LayoutInflater inflater;
	private boolean isShowSelected=false;
	/**
	 * One flag per row, indexed by position, sized to the list at the time it was last recreated.
	 */
	private boolean[] checks;  //设置多选状态
	private boolean selectedAll=false;  //设置全选状态
	private Handler handler;
	private Context context;
	private Dialog dialog;
	private MyPreference myPreference;
	private Dialog renameDialog;
	private Dialog deletDialog;
	/**
	 * Row being renamed or deleted, kept so myHandler can reach that entry once the network reply
	 * arrives.
	 */
	private int reNamePosistion;
	private boolean onLine;
	/**
	 * Name typed in the rename dialog, written to the database and the list only after the server
	 * confirms.
	 */
	private String newName;
	/**
	 * Serial sent in the latest unbind or rename POST; myHandler matches database rows and list
	 * entries by it.
	 */
	private String sn;
	private int listItem=-1;
	/**
	 * MAC from the latest delete or rename, used by case 3 of myHandler to find which entries to
	 * drop.
	 */
	private String mac;
	
	public ListViewAdapter(Context context,ArrayList<ControlInfo> list,Handler handler) {
		// checks is sized once here; if the list later grows, it must be recreated with
		// isShowSelected or setSelectedClear, or selectedAll will index past its end.
		checks=new boolean[list.size()];
		inflater=LayoutInflater.from(context);
		data=list;
		this.handler=handler;
		this.context=context;
		myPreference=new MyPreference(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ControlInfo at that position.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void isShowSelected(boolean select){
		// Entering or leaving selection mode starts from nothing selected, both locally and in the
		// fragment's shared list.
		checks=new boolean[data.size()];
		DevListFragment.checkList.clear();
		isShowSelected=select;
	}
	
	public void selectedAll(boolean selectedAll){
		this.selectedAll=selectedAll;
		DevListFragment.checkList.clear();
		// For example, with types 50, 100 and 60 and selectedAll(true), all three flags become
		// true, but only the two non-100 entries go into checkList.
		for (int i = 0; i < data.size(); i++) {
			checks[i]=selectedAll;
			if(selectedAll&&data.get(i).getDevType()!=100){
				DevListFragment.checkList.add(data.get(i));
			}
		}
	}
	
	public void setSelectedClear(){
		// Only the local flags are reset; DevListFragment.checkList keeps its entries.
		checks=new boolean[data.size()];
	}
	
	public void onLine(){
		onLine=true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHFolder viewHFolder=null;
		// A recycled view is assumed to be a SliderView created below, with its ViewHFolder stored
		// as the tag.
		SliderView view=(SliderView) convertView;
		if(view==null){
			View itemView=inflater.inflate(R.layout.dev_list_item_layout, null);
			view=new SliderView(context);
			view.setContentView(itemView);
			viewHFolder=new ViewHFolder(view);
			view.setTag(viewHFolder);
		}else{
			viewHFolder=(ViewHFolder) view.getTag();
		}
		// A recycled row may still be slid open from its previous use, so it is closed before
		// rebinding.
		view.shrink();
		ControlInfo item= data.get(position);
		// Recycled rows keep whatever visibility, alpha and text they had last time, so every
		// value is reset before this item's data is applied.
		viewHFolder.snTextView.setVisibility(View.VISIBLE);
		viewHFolder.modeTextView.setVisibility(View.VISIBLE);
		viewHFolder.modeTextView.setText(item.getMode()+"   "+item.getPower());
		viewHFolder.nameTextView.setText(item.getName());
		viewHFolder.leftView.setVisibility(View.GONE);
		viewHFolder.itemLayout.setAlpha(1);
		// getShortSn must not be null here; a non-empty short serial makes the left view visible.
		if(!item.getShortSn().equals("")){
			viewHFolder.leftView.setVisibility(View.VISIBLE);
		}
		initList(item, viewHFolder);            //填充数据
		if (isShowSelected) {                //处理多选状态
			if(item.getDevType()!=100){
				viewHFolder.deviceBox.setVisibility(View.VISIBLE);
				// The tag carries the position to changeListener. On a recycled row,
				// changeListener is still attached, so the setChecked call below can fire it with
				// this new tag, and it writes back the same value.
				viewHFolder.deviceBox.setTag(position);
				viewHFolder.deviceBox.setChecked(checks[position]);
				viewHFolder.deviceBox.setFocusable(false);
				viewHFolder.deviceBox.setOnCheckedChangeListener(changeListener);
				final ViewHFolder folder=viewHFolder;
				// In selection mode, tapping anywhere on the row toggles its checkbox, which in
				// turn runs changeListener.
				viewHFolder.itemLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						folder.deviceBox.setChecked(!folder.deviceBox.isChecked());
					}
				});
			}else{
				// Clears the clickable flag that an earlier setOnClickListener set on this
				// recycled row, so type-100 rows ignore taps.
				viewHFolder.itemLayout.setClickable(false);
				viewHFolder.deviceBox.setVisibility(View.GONE);
			}
		}else{
			viewHFolder.itemLayout.setClickable(false);
			viewHFolder.deviceBox.setVisibility(View.GONE);
		}
		// clickListener reads these tags to know which row's action was pressed.
		viewHFolder.deletTextView.setTag(position);
		viewHFolder.renameTextView.setTag(position);
		viewHFolder.deletTextView.setOnClickListener(clickListener);
		viewHFolder.renameTextView.setOnClickListener(clickListener);
		return view;
	}
	
	/**
	 * Fills the ID line and icon by device type. Type 67 is tested first, so it never reaches the
	 * greater-than-58 branch.
	 */
	private void initList(ControlInfo item,final ViewHFolder viewHFolder) {
		int type=item.getDevType();
		String sn=item.getSn();
		if(type==67){
			viewHFolder.snTextView.setText("ID："+sn);
			viewHFolder.modeTextView.setVisibility(View.INVISIBLE);
			viewHFolder.deviceImageView.setImageResource(R.drawable.wangguan_p);
		}else if(type==100){
			viewHFolder.snTextView.setVisibility(View.GONE);
			viewHFolder.modeTextView.setVisibility(View.GONE);
			viewHFolder.deviceImageView.setImageResource(R.drawable.dev_10);
		}else{
			// Types above 58 show the MAC and are shifted down by 20 before the image lookup. For
			// example, 70 becomes 50 and uses DEVIMAGE[1], while 52 shows the serial and uses
			// DEVIMAGE[3].
			if(type>58){
				viewHFolder.snTextView.setText("ID："+item.getMac());
				type=type-20;
			}else{
				viewHFolder.snTextView.setText("ID："+sn);
			}
			// Below 49 no image is set, so a recycled row keeps its previous icon.
			if(type-49>=0){
				viewHFolder.deviceImageView.setImageResource(AppConstants.DEVIMAGE[type-49]);
			}
		}
	}
	
	private CompoundButton.OnCheckedChangeListener changeListener=new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The position comes from the tag set in getView; the entry is then looked up in
			// ControlDBtoMap.controllist, not in data.
			int position=(Integer) buttonView.getTag();
			checks[position]=isChecked;
			ControlInfo controlInfo=ControlDBtoMap.controllist.get(position);
			if(isChecked){
				// The contains check keeps a row from being added twice when the listener fires
				// again for the same state.
				if(!DevListFragment.checkList.contains(controlInfo)){
					DevListFragment.checkList.add(controlInfo);
					listItem=position;
				}
			}else {
				DevListFragment.checkList.remove(controlInfo);
				// Unchecking the last selected row tells the caller that nothing is chosen any
				// more.
				if(DevListFragment.checkList.size()==0){
					handler.sendEmptyMessage(DevListFragment.NOCHOOSE);
				}
			}
		}
	};

	/**
	 * Caches the child views of one row so getView looks them up only when a row is first created;
	 * the lookups search the whole SliderView, including the slide-out actions.
	 */
	public class ViewHFolder{
		private CheckBox deviceBox;
		private ImageView deviceImageView;
		private TextView nameTextView;
		private TextView snTextView;
		private TextView modeTextView;
		private TextView deletTextView;
		private TextView renameTextView;
		private LinearLayout leftView;
		private LinearLayout itemLayout;
		
		ViewHFolder(View view) {
			this.deviceBox=(CheckBox) view.findViewById(R.id.select_box);
			this.deviceImageView=(ImageView) view.findViewById(R.id.device_imageView);
			this.nameTextView=(TextView) view.findViewById(R.id.name_textView);
			this.snTextView=(TextView) view.findViewById(R.id.sn_textView);
			this.modeTextView=(TextView) view.findViewById(R.id.mode_textView);
			this.deletTextView=(TextView) view.findViewById(R.id.delete);
			this.renameTextView=(TextView) view.findViewById(R.id.rename_textView);
			this.leftView=(LinearLayout) view.findViewById(R.id.list_item_left_view);
			this.itemLayout=(LinearLayout) view.findViewById(R.id.dev_view);
		}
		
	}
	
	private OnClickListener clickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is an Integer set in getView; it is parsed through its string form.
			int position=Integer.parseInt(v.getTag().toString());
			switch (v.getId()) {
			case R.id.rename_textView:
				showReNameDialog(position);
				break;
		    case R.id.delete:
				showDeletDialog(position);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds a new confirmation dialog on each call; deletDialog holds the latest one so myHandler
	 * cases 2 and 3 can close it after the server replies.
	 */
	public void showDeletDialog(final int position) {
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		deletDialog=new Dialog(context, R.style.share_dialog);
		View view=inflater.inflate(R.layout.delete_dialog_layout,null);
        TextView cancelTextView=(TextView) view.findViewById(R.id.dialog_btn_cancel);
        TextView configTextView=(TextView) view.findViewById(R.id.dialog_btn_config);
		cancelTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deletDialog.cancel();
			}
		});
		configTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int type=ControlDBtoMap.controllist.get(position).getDevType();
				String id=String.valueOf(ControlDBtoMap.controllist.get(position).getID());
				reNamePosistion=position;
				// Type-100 entries are deleted locally and synchronously: the provider row by ID,
				// then the list entry at this position.
				if(type==100){
					context.getContentResolver().delete(DBMeta.FOLDER_URI,DBMeta.ID+" = ?",new String[]{id});
					ControlDBtoMap.controllist.remove(reNamePosistion);
					handler.sendEmptyMessage(DevListFragment.UPDATE);
					deletDialog.cancel();
				}else{
					String shortSn=ControlDBtoMap.controllist.get(position).getShortSn();
					mac=ControlDBtoMap.controllist.get(position).getMac();
					// Entries with a short serial are deleted with a GET keyed by MAC and reply
					// code 3, with no loading dialog. The others use a POST with serial and stored
					// token, reply code 2, and a loading dialog.
					if(!shortSn.equals("")){
						String url="http://device-api.example/app/delete_room_zbdevice?mac="+mac;
						aJaxGetHttpUtils(url, 3);
					}else{
						sn=ControlDBtoMap.controllist.get(position).getSn();
						HashMap<String, String> postMap=new HashMap<String,String> ();
						postMap.put("sn", sn);
						postMap.put("token", myPreference.getStringValue("token"));
						String url="https://device-api.example/sensor/unBindDevice";
						aJaxPostHttpUtils(url, postMap, 2);
						ShowMyDialog();
					}
				}
			}
		});
		deletDialog.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		deletDialog.setContentView(view);
		// Taps outside the dialog do not dismiss it, so it closes only via cancel or a successful
		// reply.
		deletDialog.setCanceledOnTouchOutside(false);
		deletDialog.show();
	}
	
	/**
	 * Same structure as the delete dialog; renameDialog holds the latest instance for myHandler
	 * cases 1 and 4.
	 */
	public void showReNameDialog(final int position) {
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		renameDialog=new Dialog(context, R.style.share_dialog);
		View view=inflater.inflate(R.layout.button_rename_layout,null);
		final EditText renameEditText=(EditText) view.findViewById(R.id.new_name);
		// The current name is shown as a hint, and the input is limited by filter.
		renameEditText.setHint(ControlDBtoMap.controllist.get(position).getName());
		renameEditText.setFilters(new InputFilter[] { filter });
        TextView cancelTextView=(TextView) view.findViewById(R.id.dialog_btn_cancel);
        TextView configTextView=(TextView) view.findViewById(R.id.dialog_btn_config);
		cancelTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				renameDialog.cancel();
			}
		});
		configTextView.setOnClickListener(new OnClickListener() {
			private String encodNewName;
			@Override
			public void onClick(View v) {
				int type=ControlDBtoMap.controllist.get(position).getDevType();
				String id=String.valueOf(ControlDBtoMap.controllist.get(position).getID());
				String name=renameEditText.getText().toString().trim();
				// A name that is empty after trimming shows a toast and leaves the dialog open.
				if(name.length()==0){
					Toast.makeText(context, "请输入有效设备名", Toast.LENGTH_SHORT).show();
				}else{
					newName=name;
					reNamePosistion=position;
					if(type==100){
						// Type-100 entries are renamed in the folder table and in the list at
						// once, with no network call.
						ContentValues values=new ContentValues();
						values.put(DBMeta.NAME, newName);
						context.getContentResolver().update(DBMeta.FOLDER_URI, values,DBMeta.ID+" = ?",new String[]{id});
						ControlDBtoMap.controllist.get(reNamePosistion).setName(newName);
						handler.sendEmptyMessage(DevListFragment.UPDATE);
						renameDialog.cancel();
					}else{
						String shortSn=ControlDBtoMap.controllist.get(position).getShortSn();
						try {
							// Encoded for use in the query string of the GET below; UTF-8 is
							// always available on Java platforms, so the catch is not reached in
							// practice.
							encodNewName=URLEncoder.encode(newName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						mac=ControlDBtoMap.controllist.get(position).getMac();
						// Short-serial entries use a GET with reply code 4. The others POST serial
						// and raw name with reply code 1 and show a loading dialog.
						if(!shortSn.equals("")){
							String url="http://device-api.example/app/alter_zbdevice_name?mac="+mac+"&name="+encodNewName;
							aJaxGetHttpUtils(url, 4);
						}else{
							sn=ControlDBtoMap.controllist.get(position).getSn();
							HashMap<String, String> postMap=new HashMap<String,String> ();
							postMap.put("sn", sn);
							postMap.put("name", newName);
							String url="http://device-api.example/sensor/changeDevInfo";
							aJaxPostHttpUtils(url, postMap, 1);
							ShowMyDialog();
						}
					}
				}
			}
		});
		renameDialog.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		renameDialog.setContentView(view);
		renameDialog.setCanceledOnTouchOutside(false);
		renameDialog.show();
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the adapter, so
	 * replies are handled there. Each case first dismisses the loading dialog, and a null obj
	 * means the request failed.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.obj==null){
					showShortToast("连接服务器失败");
					break;
				}
				try {
					// msg.obj is the JSONObject built by the HTTP helpers; it is parsed again from
					// its string form.
					JSONObject jsonObject=new JSONObject(msg.obj.toString());
					if(jsonObject.getBoolean("success")){
						showShortToast(jsonObject.getString("msg"));
						ContentValues values=new ContentValues();
						values.put(DBMeta.NAME, newName);
						// Case 1, rename by serial: updates the control table row matching sn,
						// then the in-memory entry at reNamePosistion.
						context.getContentResolver().update(DBMeta.CONTROL_URI, values,DBMeta.SN+" = ?",new String[]{sn});
						ControlDBtoMap.controllist.get(reNamePosistion).setName(newName);
						handler.sendEmptyMessage(DevListFragment.UPDATE);
						renameDialog.cancel();
					}else{
						showShortToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					showShortToast("连接服务器失败");
					e.printStackTrace();
				}
				break;
			case 2:
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.obj==null){
					showShortToast("连接服务器失败");
					break;
				}
				try {
					JSONObject jsonObject=new JSONObject(msg.obj.toString());
					if(jsonObject.getBoolean("success")){
						// Case 2, delete by serial: removes every database row with this serial
						// and every matching list entry.
						context.getContentResolver().delete(DBMeta.CONTROL_URI,DBMeta.SN+" = ?",new String[]{sn});
						int lenght=ControlDBtoMap.controllist.size();
						// Walking backwards keeps removals from shifting entries not yet visited.
						// For example, in a list of 3 with matches at 0 and 2, index 2 is removed
						// first, then 0.
						for (int i = lenght-1; i >= 0; i--) {
							if(ControlDBtoMap.controllist.get(i).getSn().equals(sn)){
								ControlDBtoMap.controllist.remove(i);
							}
						}
						handler.sendEmptyMessage(DevListFragment.UPDATE);
						deletDialog.cancel();
					}else{
						showShortToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					showShortToast("连接服务器失败");
					e.printStackTrace();
				}
				break;
            case 3:
            	if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.obj==null){
					showShortToast("连接服务器失败");
					break;
				}
				try {
					JSONObject jsonObject=new JSONObject(msg.obj.toString());
					if(jsonObject.getBoolean("success")){
						// Case 3 prunes only the in-memory list, dropping every entry whose MAC
						// matches; no content-provider call is made.
						int lenght=ControlDBtoMap.controllist.size();
						for (int i = lenght-1; i >= 0; i--) {
							if(ControlDBtoMap.controllist.get(i).getMac().equals(mac)){
								ControlDBtoMap.controllist.remove(i);
							}
						}
						handler.sendEmptyMessage(DevListFragment.UPDATE);
						deletDialog.cancel();
					}else{
						showShortToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					showShortToast("连接服务器失败");
					e.printStackTrace();
				}
				break;
			case 4:
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.obj==null){
					showShortToast("连接服务器失败");
					break;
				}
				try {
					JSONObject jsonObject=new JSONObject(msg.obj.toString());
					if(jsonObject.getBoolean("success")){
						showShortToast(jsonObject.getString("msg"));
						ContentValues values=new ContentValues();
						values.put(DBMeta.NAME, newName);
						// Case 4 updates only the in-memory name at reNamePosistion.
						ControlDBtoMap.controllist.get(reNamePosistion).setName(newName);
						handler.sendEmptyMessage(DevListFragment.UPDATE);
						renameDialog.cancel();
					}else{
						showShortToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					showShortToast("连接服务器失败");
					e.printStackTrace();
				}
				break;
			case 5:
				// The timeout toast appears only if a loading dialog is still showing.
				if(dialog!=null&&dialog.isShowing()){
					showShortToast("连接服务器超时！");
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Status 0 means a reply arrived; its body is parsed as JSON and posted with the given code.
	 * Any other status posts a null obj, which myHandler reports as a connection failure. A body
	 * that is not JSON only prints a stack trace and posts nothing.
	 */
	public void aJaxPostHttpUtils(String url, HashMap<String, String> paramsMap,final int msg){
		FastHttp.ajax(url, paramsMap, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0:
					re.getContentAsString();
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(re.getContentAsString());
						Message message =new Message();
						message.obj=jsonObject;
						message.what=msg;
						myHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj=null;
					message.what=msg;
					myHandler.sendMessage(message);
					break;
				}
            }
        });
	}
	
	/**
	 * GET counterpart of aJaxPostHttpUtils, with the same status handling and reply codes.
	 */
	public void aJaxGetHttpUtils(String url,final int msg){
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0:
					re.getContentAsString();
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(re.getContentAsString());
						Message message = new Message();
						message.obj=jsonObject;
						message.what=msg;
						myHandler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj=null;
					message.what=msg;
					myHandler.sendMessage(message);
					break;
				}
            }
        });
	}
	
	/**
	 * Creates the loading dialog and stores it in dialog, where myHandler finds it to dismiss.
	 */
	private void ShowMyDialog() {
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog=new Dialog(context, R.style.load_dialog);
		View view=inflater.inflate(R.layout.loading_dialog_layout2,null);
		dialog.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	protected void showShortToast(String pMsg) {
		Toast.makeText(context, pMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Budget in units: each character below code 128 counts as one and any other as two.
	 */
	final int maxLen = 10;
	// Limits input to maxLen units, counting non-ASCII characters as two
	InputFilter filter = new InputFilter() {
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Counts the whole existing text first, ignoring the range being replaced, and stops
			// once the budget is exceeded, with destLen one past the character that tipped it.
			int destLen = 0;
			int count = 0;
			while (count <= maxLen && destLen < dest.length()) {
				if (dest.charAt(destLen++) < '\200') {
					count++;
				} else {
					count += 2;
				}
			}
			if (count > maxLen) {
				return dest.subSequence(0, destLen - 1);
			}else {
				// The inserted text is trimmed to what still fits. For example, with 9 ASCII
				// characters present, inserting one two-unit character brings the count to 11,
				// sourceLen drops to 0, and nothing is inserted. Inserting "xy" instead keeps only
				// "x".
				int sourceLen = 0;
				while (count <= maxLen && sourceLen < source.length()) {
					if (source.charAt(sourceLen++) < '\200') {
						count++;
					} else {
						count += 2;
					}
				}
				if (count > maxLen) {
					sourceLen--;
				}
				return source.subSequence(0, sourceLen);
			}
			
		}
	};
	
	
}
