/*
 * Declares a private URLSpan subclass built with a null URL whose onClick does nothing, so
 * clicking such a span opens nothing.
 */
package com.yh.album.basic.utils;

import android.text.style.URLSpan;
import android.view.View;

public class CustomLinkUtils {

    private static class CustomURLSpan extends URLSpan {

        @Override
        public void onClick(View widget) {

        }

        protected CustomURLSpan() {
            super((String) null);
        }
    }
}
