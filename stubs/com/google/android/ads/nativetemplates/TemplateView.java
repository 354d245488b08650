/*
 * Stand-in for Google's native ad templates' view, written for this project from the calls its
 * code makes: an empty frame, since no ad is ever loaded here.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
    }

    public void setStyles(NativeTemplateStyle styles) {
    }
}
