/*
 * Builds the WebView in code rather than from a layout, with JavaScript on and an
 * OrdinaryWebViewClient handling page events. The page is loaded only in onActivityCreated, after
 * onCreateView has set mWebView.
 */
package net.draveza.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.draveza.api.FFXApiParameter;
import net.draveza.utils.OrdinaryWebViewClient;

/**
 * Shows a web page. The address comes from the "url" argument; without one the view stays empty.
 */
public class Webview extends BaseFragment {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new OrdinaryWebViewClient(getActivity()));
		return mWebView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments are optional; a missing bundle and a missing key both leave url null.
		String url = getArguments() != null ? getArguments().getString(FFXApiParameter.KEY_URL) : null;
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}
}
