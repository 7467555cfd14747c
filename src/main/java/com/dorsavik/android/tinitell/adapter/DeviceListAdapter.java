/*
 * Shows BLE devices as swipeable list rows, backed by a caller-supplied list matched by device
 * address. contains finds a device by address and returns its index, -1 when it is absent, or -2
 * when the list, device or address is null. The add and update methods use that result to append
 * new devices or replace existing entries, then call notifyDataSetChanged to redraw. fillValues
 * relies on the ViewHolder tag set in initialize and binds the name, connection icon, a blinking
 * icon while an alarm is set, and highlighting for clickPosition. Edit and delete actions revealed
 * at the row's right edge pass the row position to the registered DeleteButtonListener.
 */
package com.dorsavik.android.tinitell.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.adapter.enums.DragEdge;
import com.dorsavik.android.tinitell.adapter.enums.ShowMode;
import com.dorsavik.android.tinitell.adapter.listener.SimpleSwipeListener;
import com.dorsavik.android.tinitell.adapter.widget.ZSwipeItem;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.util.List;

public class DeviceListAdapter extends BaseSwipeAdapter {

    protected static final String TAG = "DeviceListAdapter";
    private final Context mContext;
    /**
     * Kept by reference, so adding, replacing and removing here also change the caller's list.
     */
    private List<BleConnStateData> list;

    private Animation mAnimation;
    /**
     * Row drawn highlighted; -1 highlights none.
     */
    private int clickPosition;

    public DeviceListAdapter(Context context, List<BleConnStateData> list){
        mContext = context;
        this.list = list;
        clickPosition = -1;

        // Fades fully out over 500 ms, then back in, repeating forever, a one-second blink. One
        // instance is shared by every alarmed row.
        mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
    }

    public void setList(List<BleConnStateData> list) {
        this.list = list;
    }

    public List<BleConnStateData> getList() {
        return this.list;
    }

    public int getClickPosition() {
        return clickPosition;
    }

    public void setClickPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    /**
     * Matches by address only, e.g. a device whose address equals that of entry 2 returns 2 even
     * if its other fields differ.
     */
    private int contains(BleConnStateData device) {
        if(list != null &&
                device != null &&
                device.getAddress() != null) {

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAddress().equals(device.getAddress())) {
                    return i; //index
                }
            }
        } else {
            // The callers ignore -2: addItem and updateItem change nothing, and updateSignalList
            // skips every negative result.
            return -2;
        }

        return -1; //new device
    }

    public int getObjectItem(BleConnStateData device) {
        return contains(device);
    }

    /**
     * Only replaces a device already in the list; unknown devices are never added here.
     */
    public void updateSignalList(BleConnStateData device) {
        DebugLogger.i(TAG, "updateSignalList");
        int i = contains(device);
        DebugLogger.i(TAG, "update updateList: " + i);
        if (i >= 0) {
            updateList(i, device);
            DebugLogger.i(TAG, "update updateList: " + i);
        }
    }

    public void addItem(BleConnStateData device) {
        int i = contains(device);

        // A new address is appended, while an existing one is replaced in place so its position,
        // and any highlight, stays the same.
        if(i == -1 ) { //new device
            list.add(device);
            notifyDataSetChanged();
        } else if( i >= 0) { //existing device
            list.set(i, device);
            notifyDataSetChanged();
        }
    }

    /**
     * Same outcome as addItem; an existing entry goes through updateList.
     */
    public void updateItem(BleConnStateData device) {
        DebugLogger.i(TAG, "updateList");
        int i = contains(device);

        if(i == -1 ) { //new device
            DebugLogger.i(TAG, "update updateList: " + i);
            list.add(device);
            notifyDataSetChanged();
        } else if( i >= 0) { //existing device
            DebugLogger.i(TAG, "add updateList: " + i);
            updateList(i,device);
        }
    }

    public void updateList(int i, BleConnStateData device) {
        list.set(i, device);
        notifyDataSetChanged();
    }

    public void removeDevice(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    public void clear(){
        list.clear();
        notifyDataSetChanged();
    }

    public void dismiss(){

    }

    private int getConnectIcon(BleConnStateData connStateData) {
        // Any state other than STATE_CONNECTED gets the disconnected icon.
        if(connStateData.getConnState() == Constant.STATE_CONNECTED) {
            return R.drawable.bt_connect_white;
        } else {
            return R.drawable.bt_disconnect_white;
        }
    }

    private int getSelectConnectIcon(BleConnStateData connStateData) {
        if(connStateData.getConnState() == Constant.STATE_CONNECTED) {
            return R.drawable.bt_connect_yellow;
        } else {
            return R.drawable.bt_disconnect_yellow;
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids shift when rows are removed.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Id of the ZSwipeItem inside each row layout.
        return R.id.swipe_item;
    }

    @Override
    public View generateView(int position, ViewGroup viewGroup) {
        return LayoutInflater.from(mContext).inflate(R.layout.item_listview, viewGroup, false);
    }

    @Override
    public void fillValues(final int position, final View convertView) {

        final ZSwipeItem swipeItem = (ZSwipeItem) convertView.findViewById(R.id.swipe_item);
        final TextView edite_textview = (TextView) convertView.findViewById(R.id.edit_textbutton);
        final ImageView delete_imageview = (ImageView) convertView.findViewById(R.id.delete_button);

        BleConnStateData device = list.get(position);
        // The holder comes from initialize; its views are looked up again below on each bind.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.devState = (ImageView) convertView.findViewById(R.id.listview_dev_state);
        holder.devName = (TextView) convertView.findViewById(R.id.listview_dev_name);

        // Clearing the animation matters because rows are reused and may still be blinking from an
        // earlier alarmed device.
        if (device.getAlarmFlag() > 0) {
            holder.devState.startAnimation(mAnimation);
        } else {
            holder.devState.clearAnimation();
        }
        holder.devName.setText(device.getName());

        // The highlighted row uses the yellow icon set and orange text; other rows use white.
        if(position == clickPosition) {
            convertView.setBackgroundResource(R.drawable.bg_devicelistcell_highlight);
            holder.devState.setImageResource(getSelectConnectIcon(device));
            holder.devName.setTextColor(Color.rgb(0xFF, 0xA8, 0x00));
        } else {
            convertView.setBackgroundResource(R.drawable.bg_devicelistcell_normal);
            holder.devState.setImageResource(getConnectIcon(device));
            holder.devName.setTextColor(Color.WHITE);
        }

        holder.devState.setBackgroundResource(getSelectConnectIcon(device));

        DebugLogger.i(TAG, "update updateList: " + device.toString());

        swipeItem.setShowMode(ShowMode.PullOut);
        swipeItem.setDragEdge(DragEdge.Right);
        // A recycled row drops the listener of its earlier binding.
        swipeItem.removeAllSwipeListener();
        // The listener only logs each swipe phase with the row position.
        swipeItem.addSwipeListener(new SimpleSwipeListener(){


            @Override
            public void onOpen(ZSwipeItem layout) {
                DebugLogger.d(TAG,"打开:"+position);
            }

            @Override
            public void onClose(ZSwipeItem layout) {
                DebugLogger.d(TAG,"关闭:"+position);
            }

            @Override
            public void onStartOpen(ZSwipeItem layout) {
                DebugLogger.d(TAG,"准备打开:"+position);
            }

            @Override
            public void onStartClose(ZSwipeItem layout) {
                DebugLogger.d(TAG,"准备关闭:"+position);
            }

            @Override
            public void onHandRelease(ZSwipeItem layout, float xvel, float yvel) {
                DebugLogger.d(TAG,"手势释放");
            }

            @Override
            public void onUpdate(ZSwipeItem layout, int leftOffset, int topOffset) {
                DebugLogger.d(TAG,"位置更新");
            }

        });

        // position is captured when the row is bound, so the listener gets the index that row had
        // then; the row closes whether or not a listener is set.
        edite_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDeleteButtonListener != null) {
                    mDeleteButtonListener.onEditItem(position);
                }
                swipeItem.close();
            }
        });

        delete_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDeleteButtonListener != null) {
                    mDeleteButtonListener.onDeleteItem(position);
                }
                swipeItem.close();
            }
        });

    }

    @Override
    public void initialize(View convertView, int position) {
        super.initialize(convertView, position);

        // Caches the state icon and name views in a holder stored as the row's tag, which
        // fillValues reads back.
        ViewHolder holder = new ViewHolder();

        holder.devState = (ImageView) convertView.findViewById(R.id.listview_dev_state);
        holder.devName = (TextView) convertView.findViewById(R.id.listview_dev_name);

        convertView.setTag(holder);
    }

    private class ViewHolder {
        private ImageView devState;
        private TextView devName;
    }

    /**
     * Null until set; with none set, the edit and delete taps only close the row.
     */
    private DeleteButtonListener mDeleteButtonListener = null;
    public void setDeleteButtonListener(DeleteButtonListener l) {
        mDeleteButtonListener = l;
    }

    /**
     * Both methods receive the row position, which is an index into the list.
     */
    public interface DeleteButtonListener {
        void onDeleteItem(int id);
        void onEditItem(int id);
    }

}
