package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

/** Stand-in for the hybrid-app engine's page view: a plain WebView on the page's Activity. */
public class UZWebView extends WebView {
	public UZWebView(Context context) {
		super(context);
	}
}
