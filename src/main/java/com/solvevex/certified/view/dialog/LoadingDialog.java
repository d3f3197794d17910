/*
 * Reference-counts calls around one lazily created IndicatorDialog. The first showIndicator opens
 * it, later calls only change the tip, and it closes once every show has a matching hideIndicator.
 */
package com.solvevex.certified.view.dialog;

import android.content.Context;

public class LoadingDialog {
    public IndicatorDialog indicatorDlg;
    public int indicatorRef = 0;
    private Context context;
    public LoadingDialog(Context context){
        this.context=context;
    }
    public void showIndicator() {
        showIndicator("正在加载...");
    }

    public void showIndicator(String tip) {
        indicatorRef++;
        if (indicatorDlg == null) {
            indicatorDlg = new IndicatorDialog(context);
        }
        indicatorDlg.setText(tip);
        // Example: show, show, hide leaves indicatorRef at 1 and the dialog open; a second hide
        // brings it to 0 and dismisses it.
        if (indicatorRef == 1) {
            indicatorDlg.show();
        }
    }

    public void hideIndicator() {
        // Extra hides are ignored, so the count never goes below 0.
        if (indicatorRef == 0) {
            return;
        }
        indicatorRef--;
        if (indicatorRef <= 0 && indicatorDlg != null) {
            indicatorDlg.dismiss();
        }
    }
}
