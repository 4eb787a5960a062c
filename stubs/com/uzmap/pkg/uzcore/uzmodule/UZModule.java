package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

/** Stand-in for the hybrid-app engine's module base class: the engine builds one on a page's view. */
public class UZModule {
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
	}
	public Context getContext() {
		return mWebView.getContext();
	}
	public void startActivityForResult(Intent intent, int requestCode) {
		((Activity) getContext()).startActivityForResult(intent, requestCode);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
