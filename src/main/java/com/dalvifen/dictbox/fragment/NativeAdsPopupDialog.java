/*
 * Shows a native ad in a dialog with either Exit and Cancel buttons or, in resume mode, a single
 * Close button. The ad, the listener and the mode must be set before the view is created, because
 * onCreateView reads each of them once. Exit dismisses the dialog and then tells the listener,
 * while Cancel or Close only dismisses it.
 */
package com.dalvifen.dictbox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictboxku.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * The main screen's native-ad popup. On back (exit mode) it shows the ad with Exit and Cancel, and
 * Exit tells the listener; on a return to the app (resume mode) it shows the ad with Close only.
 */
public class NativeAdsPopupDialog extends DialogFragment {

    public interface Listener {
        void onExitRequested();
    }

    Listener listener;
    UnifiedNativeAd nativeAd;
    boolean resumeMode;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setResumeMode(boolean resumeMode) {
        this.resumeMode = resumeMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_native_ads_popup, container, false);
        ((TemplateView) view.findViewById(R.id.item_template)).setNativeAd(nativeAd);
        Button exitButton = (Button) view.findViewById(R.id.buttonExit);
        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        // Resume mode hides the exit message and the Exit button and relabels Cancel as Close, so
        // the dialog can only be closed.
        if (resumeMode) {
            view.findViewById(R.id.textExitMessage).setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.close);
        }
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener acts on the exit; with a null
                // listener, Exit just closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onExitRequested();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
