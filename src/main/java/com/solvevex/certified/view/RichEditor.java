/*
 * A rich-text editor shown in a WebView over an inline page with one contenteditable div. The Java
 * field html is the copy that getHtml returns: on each input, JavaScript pushes innerHTML into it
 * through the RichEditorBridge interface, and setHtml writes it directly. Until onPageFinished
 * sets loaded, setHtml and insertHtml only change that field. Once the page loads, the field is
 * copied into the div, and later calls run as JavaScript.
 */
package com.solvevex.certified.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * 基于 WebView 的富文本编辑器：页面中一个 contenteditable 区域，每次输入由 js 把 innerHTML 回传，
 * 所以 getHtml 总是当前内容；页面未加载完时内容只保存在这里，加载完再显示
 */
public class RichEditor extends WebView {
	private static final String EDITOR_PAGE = "<!DOCTYPE html>\n<html>\n<head>\n"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n"
			+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"preview_system.css\" />\n</head>\n"
			+ "<body><div id=\"editor\" contenteditable=\"true\"></div>\n<script>\n"
			+ "var RE = {editor: document.getElementById('editor')};\n"
			+ "RE.changed = function() { RichEditorBridge.onChange(RE.editor.innerHTML); };\n"
			+ "RE.setHtml = function(html) { RE.editor.innerHTML = html; };\n"
			+ "RE.insertHtml = function(html) { RE.editor.focus(); document.execCommand('insertHTML', false, html); RE.changed(); };\n"
			+ "RE.editor.addEventListener('input', RE.changed);\n"
			+ "</script></body>\n</html>";

	public interface Callback {
		void exec(String html);
	}

	/**
	 * volatile because the bridge writes it from the WebView's JavaScript thread while UI code
	 * reads it.
	 */
	private volatile String html = "";
	private boolean loaded = false;

	public RichEditor(Context context) {
		this(context, null);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public RichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Bridge(), "RichEditorBridge");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loaded = true;
				// Pushes whatever was stored during loading; RE.setHtml doesn't call RE.changed,
				// so this doesn't echo back through the bridge.
				exec("RE.setHtml(" + JSONObject.quote(html) + ");");
			}
		});
		// The base URL is in the app's assets, so the page's relative preview_system.css link
		// resolves to that asset.
		loadDataWithBaseURL("file:///android_asset/preview_system.css", EDITOR_PAGE, "text/html", "UTF-8", null);
	}

	public void setHtml(String contents) {
		html = contents == null ? "" : contents;
		if (loaded) {
			// JSONObject.quote produces a quoted, escaped string literal, so quotes or line breaks
			// in the content stay inside the argument.
			exec("RE.setHtml(" + JSONObject.quote(html) + ");");
		}
	}

	public String getHtml() {
		return html;
	}

	/**
	 * 在主线程回调当前内容
	 */
	public void execGetHtml(final Callback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The callback receives the content as it is when the posted runnable runs, not
				// when it was posted.
				callback.exec(html);
			}
		});
	}

	/**
	 * 在光标处插入 html；页面未加载完时加在末尾
	 */
	public void insertHtml(String fragment) {
		if (loaded) {
			// The field changes only when the JavaScript change callback arrives, so getHtml
			// called right after may not include the fragment yet.
			exec("RE.insertHtml(" + JSONObject.quote(fragment) + ");");
		} else {
			html = html + fragment;
		}
	}

	public void insertImage(String url) {
		insertHtml("<p><img src=\"" + url + "\" /></p>");
	}

	/**
	 * js 在每次输入后调用
	 */
	public class Bridge {
		@JavascriptInterface
		public void onChange(String contents) {
			html = contents;
		}
	}

	private void exec(String script) {
		evaluateJavascript(script, null);
	}
}
