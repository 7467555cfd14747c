/*
 * Concrete DfuBaseService whose single override supplies NotificationActivity as the class its
 * notification opens.
 */
package com.dorsavik.android.tinitell.dfuactivity;

import android.app.Activity;

import com.dorsavik.android.tinitell.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    // Activity opened from the DFU notification
    return NotificationActivity.class;
  }
}
