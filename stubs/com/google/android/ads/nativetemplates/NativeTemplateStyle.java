/*
 * Stand-in for Google's native ad templates' style, written for this project from the calls its
 * code makes. No ad is ever shown here, so the style holds nothing.
 */
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    NativeTemplateStyle() {
    }

    public static class Builder {
        public Builder() {
        }

        /** Sets the main background colour. */
        public Builder withMainBackgroundColor(ColorDrawable background) {
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
