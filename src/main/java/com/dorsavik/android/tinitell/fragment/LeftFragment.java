/*
 * Shows the list of known devices through a DeviceListAdapter handed in from outside, plus edit,
 * scan and about buttons, and passes every user action on to the hosting activity through
 * OnDeviceListener. The host is captured in onAttach, and setListAdapter must run before
 * onCreateView because findViews binds listAdapter to the list and refreshFragment reads its
 * count. addItem and removeItem change the adapter and then switch between the list and the "no
 * device" text, so the placeholder follows the row count.
 */
package com.dorsavik.android.tinitell.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.adapter.DeviceListAdapter;
import com.dorsavik.android.tinitell.adapter.widget.ZListView;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.utility.DebugLogger;

public class LeftFragment extends Fragment implements View.OnClickListener{
	private String TAG = "LeftFragment";
    private ImageButton aboutButton;
	private  DeviceListAdapter  listAdapter=null;
	private OnDeviceListener deviceListener;
	private ImageButton scanButton;
	private TextView editButton;
	private ZListView mListView;
	private TextView noDeviceTxt;
	/**
	 * Stores the adapter and routes its per-row delete and edit callbacks to deviceListener with
	 * the row position; those callbacks rely on onAttach having already set deviceListener.
	 */
	public void setListAdapter(DeviceListAdapter listAdapter){
		this.listAdapter= listAdapter;
		this.listAdapter.setDeleteButtonListener(new DeviceListAdapter.DeleteButtonListener() {
			@Override
			public void onDeleteItem(int position) {
				deviceListener.onRemoveItem(position);
			}

			public void onEditItem(int position){

				deviceListener.onEditeDevice(position);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        DebugLogger.i(TAG, "onAttach");
		// The cast makes implementing OnDeviceListener a hard requirement of any host activity;
		// rethrowing adds the activity's name to the message so the failing host is easy to
		// identify.
		try {
			deviceListener = (OnDeviceListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDeviceListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout parameters are not resolved against
		// container; the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.leftfragment_menu, null);
		findViews(view);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
        DebugLogger.i(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
        DebugLogger.i(TAG, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
        DebugLogger.i(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
        DebugLogger.i(TAG, "onStop");
	}

	/**
	 * Callbacks the host activity implements. The overload with a position comes from a row's edit
	 * button, and the one without arguments comes from the edit text button in onClick.
	 */
	public interface OnDeviceListener {
		public void onDeviceSelected(int position);
		public void onDeviceConnectStateChanged(int item, BleConnStateData info);
		public void onScanDevice();
		public void onEditeDevice(int position);
		public void onAboutAPP();
		public void onRemoveItem(int postion);
		public void onEditeDevice();
	}
	
	/**
	 * Binds the three buttons to this fragment's onClick and gives the list the adapter and a tap
	 * handler.
	 */
	public void findViews(View view) {
		 DebugLogger.i(TAG, "findViews");
		 editButton= (TextView) view.findViewById(R.id.features_editedevice);
		 scanButton= (ImageButton) view.findViewById(R.id.features_blescan);
		 aboutButton= (ImageButton) view.findViewById(R.id.features_bleabout);
		 noDeviceTxt= (TextView) view.findViewById(R.id.features_nodevice);
		 editButton.setOnClickListener(this);
		 scanButton.setOnClickListener(this);
		 aboutButton.setOnClickListener(this);
		 mListView= (ZListView) view.findViewById(R.id.features_listview);
		 mListView.setAdapter(listAdapter);
		 ListViewClickItem mListViewClickItem= new ListViewClickItem();
		 mListView.setOnItemClickListener(mListViewClickItem);
		 // Runs last because it needs noDeviceTxt and mListView to be found first.
		 refreshFragment();
	}
	
     
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
   
	/**
	 * A tap on a row reports only its position; the host maps that position back to a device.
	 */
	class ListViewClickItem implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			deviceListener.onDeviceSelected(position);
		}
	}

   class ListViewLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			deviceListener.onRemoveItem(position);
			// Returning true marks the long press as handled, so no ordinary item click is
			// delivered for the same gesture.
			return true;
		}
	}
    
	@Override
	public void onClick(View v) {
        DebugLogger.i(TAG, "onClick");
		// Edit notifies the host only when at least one device is listed, but dismiss() runs
		// either way; scan also dismisses, while about leaves the adapter untouched.
		switch (v.getId()) {
		case R.id.features_editedevice:
			if(listAdapter.getCount()>0){
				deviceListener.onEditeDevice();
			}

			dismiss();
			break;
		case R.id.features_blescan:
			deviceListener.onScanDevice();
			dismiss();
			break;
		case R.id.features_bleabout:
			deviceListener.onAboutAPP();
			break;
		default:
			break;
		}

	}
	
	public DeviceListAdapter getlist(){
 		return listAdapter;
 	}
	
	/**
	 * addItem and removeItem refresh the placeholder afterwards; updateItem and setClickPosition
	 * do not call refreshFragment.
	 */
	public void addItem(final BleConnStateData info){
		listAdapter.addItem(info);
		refreshFragment();
	}
	
	public void updateItem(BleConnStateData info){
		listAdapter.updateItem(info);
	}
	
	public void setClickPosition(int postion){
		listAdapter.setClickPosition(postion);
	}
	
	public void  removeItem(int position){
		listAdapter.removeDevice(position);
		refreshFragment();
	}
	
	public void dismiss(){
		listAdapter.dismiss();
	}

	/**
	 * With a count above zero the list shows and the text hides; e.g. removing the last device
	 * gives a count of 0, so the text becomes visible and the list is gone. Needs the views from
	 * findViews.
	 */
	public void refreshFragment(){
		if(listAdapter.getCount()>0){
			noDeviceTxt.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}else{
			noDeviceTxt.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
}
