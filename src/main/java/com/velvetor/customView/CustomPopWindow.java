/*
 * Shows a full-width list popup at the bottom of a window, one row per ControlInfo. A row tap
 * passes the row position to SendCodeInterface.sendCode with an empty string and then closes the
 * popup. The constructor only stores the data. initCustomPopWindow builds and shows a new popup
 * and adapter on each call, and it must run before any tap because the click listener dismisses
 * the popup it assigned.
 */
package com.velvetor.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.velvetor.R;
import com.velvetor.adapter.MySetListAdapter;
import com.velvetor.interfaces.SendCodeInterface;
import com.velvetor.util.ControlInfo;

import java.util.ArrayList;

/**
 * 自定义PopWindow
 */
public class CustomPopWindow {

    private PopupWindow popupWindow;
    View view = null;
    private LayoutInflater inflater = null;
    private ListView listView;
    private Context context;
    private ArrayList<ControlInfo> list;
    private MySetListAdapter adapter;
    private SendCodeInterface codeInterface;

    public CustomPopWindow(Context context, ArrayList<ControlInfo> list,
            SendCodeInterface codeInterface) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.codeInterface = codeInterface;
    }

    // 显示方法
    public void initCustomPopWindow(View rootView) {

        View popView = LayoutInflater.from(context).inflate(R.layout.set_time_list_layout, null);
        listView = (ListView) popView.findViewById(R.id.set_dialog_listView);
        adapter = new MySetListAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // The true flag makes the popup focusable, so it takes key and touch focus from the window
        // underneath while it is shown.
        popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);

        // 设置popupWindow的属性
        popupWindow.setTouchable(true);
        // 允许点击外面的地方
        popupWindow.setOutsideTouchable(true);
        // 去透明背景（当然，不设置背景的话，默认背景是黑色的）
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        // 设置popWindow的焦点
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);

        // 设置popWindow的显示和消失动画
        popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
        // 在底部显示
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

        popupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Position is the row index in list, so the receiver must map it back using the same
            // list order.
            codeInterface.sendCode(position, "");
            // Dismisses only the popup from the most recent initCustomPopWindow call.
            popupWindow.dismiss();

        }
    };

}
