/*
 * A Dialog showing a rotating image and a tip text from the ctl_indicator layout. The rotation
 * starts in show() and is cleared in dismiss(). Both overrides swallow any exception, so a failed
 * show or dismiss passes silently.
 */
package com.solvevex.certified.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.R;

public class IndicatorDialog extends Dialog {
    private ImageView ivIndicator;
    private TextView tvLoadTip;
    /**
     * Loaded once in the constructor and reused on every show.
     */
    final private Animation rotateAnim;

    public IndicatorDialog(Context context, int theme) {
        super(context, theme);

        // Outside touches don't close it, but back still cancels it, because setCancelable is left
        // at the Dialog default.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.ctl_indicator);
        ivIndicator = (ImageView) findViewById(R.id.ivIndicator);
        tvLoadTip = (TextView) findViewById(R.id.tvLoadTip);

        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.indicator_rotate);
    }

    public IndicatorDialog(Context context) {
        this(context, R.style.IndicatorDialogStyle);
    }

    public void setText(String text) {
        tvLoadTip.setText(text);
    }

    @Override
    public void show() {
        try {
            super.show();
            ivIndicator.startAnimation(rotateAnim);
        } catch (Exception ex) {
            // NOOP
        }
    }

    @Override
    public void dismiss() {
        try {
            // The animation is cleared before the window goes away, so the next show starts it
            // fresh.
            ivIndicator.clearAnimation();
            super.dismiss();
        } catch (Exception ex) {
            // NOOP
        }
    }
}
