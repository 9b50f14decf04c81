/*
 * Hosts a WebView that renders either inline HTML from the "content" extra (when "url" is empty)
 * or a URL. It keeps its own back/forward list in mArrUrl with curPos as the current index, which
 * the toolbar buttons walk through BrowseWebPage. WebViewClientClass intercepts every link. It
 * sends tel and mailto links to other apps, records http and scheme-less links in mArrUrl, and
 * opens other schemes externally while setting flag_redirect, which makes the next JS confirm
 * close the screen. File inputs go through openFileChooser, which stores mUploadMessage for
 * onActivityResult to answer. Saved state is restored before setContentView because that call runs
 * initView.
 */
package com.star.xuanshang;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import org.selrivo.MyHttpConnection;

public class WebBrowserBaseActivity extends MyBaseActivity implements View.OnClickListener {
	WebView mWebView = null;

	Button btn_backward;
	Button btn_forward;

	int curPos = 0;
	boolean bFlag = false;
	int index = 0;
	boolean flag_redirect = false;
	String fileName;
	
	String url = "";
	String content = "";
	/**
	 * Navigation list indexed by curPos: entries before curPos are back pages and entries after it
	 * are forward pages.
	 */
	ArrayList<String> mArrUrl = new ArrayList<String>();

	// <input type="file">上传控件
	private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Pending callback for a page file input, set by openFileChooser and answered once in
	 * onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which runs initView and reads mArrUrl and curPos.
		if (savedInstanceState != null)
			loadFromBundle(savedInstanceState);
		setContentView(R.layout.lyt_web_browser);
		setTitleBar();
	}

	public void setTitleBar() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		TextView tvTitleKSW = (TextView) this.findViewById(R.id.tvTitleKSW);
		// An empty "title" extra falls back to a default heading.
		tvTitleKSW.setText(getIntent().getStringExtra("title").equals("") ? "介绍" : getIntent().getStringExtra("title"));
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		
		
		// 修改左按钮
		TextView tvLeft = (TextView) this.findViewById(R.id.tvLeft);
		tvLeft.setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);

		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
		// Requests a QR-code image from the server's generator script and shows it in ivQRCode.
		String url = MyHttpConnection.server_url + "phpqrcode/gen.php?margin=2&size=5&data=www.portal.example";
		imageLoader.displayImage(url, (ImageView)findViewById(R.id.ivQRCode), optionsNone);	
	}
	


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("cur_pos", curPos);
		outState.putStringArrayList("arr_url", mArrUrl);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);

		initView();
	}

	@Override
	public void setContentView(int layoutResID) {

		// Inflates the layout and delegates to the View overload, so initView runs whichever
		// overload is called.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	public void loadFromBundle(Bundle savedInstanceState) {
		curPos = savedInstanceState.getInt("cur_pos");
		mArrUrl = savedInstanceState.getStringArrayList("arr_url");
	}

	public void initView() {

		mWebView = ((WebView) this.findViewById(R.id.webView));
		mWebView.setVerticalScrollbarOverlay(true);

		url = getIntent().getStringExtra("url");
		content = getIntent().getStringExtra("content");
		
		// With no URL, the content is rendered as HTML. The navigation buttons are only looked up
		// in the other branch.
		if (url.equals("")) {
			mWebView.loadDataWithBaseURL("http://www.portal.example", content, "text/html", "utf-8", "http://www.portal.example");
		} else {
			if (url.indexOf("://") < 0)
				url = "http://" + url;

			btn_forward = (Button) this.findViewById(R.id.btn_forward);
			btn_forward.setOnClickListener(this);

			Button btn = (Button) this.findViewById(R.id.btn_refresh);
			btn.setOnClickListener(this);

			btn_backward = (Button) this.findViewById(R.id.btn_backward);
			btn_backward.setOnClickListener(this);

			// After a restore the URL may already be in the list; its index is reused instead of
			// adding a duplicate entry.
			if (mArrUrl.contains(url))
				curPos = mArrUrl.indexOf(url);
			else {
				mArrUrl.add(url);
				curPos = mArrUrl.size() - 1;
			}

			BrowseWebPage(url);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void BrowseWebPage(String url) {
		// Drops the WebView's own history each time a page is loaded through here, so the back key
		// only steps through pages followed since then.
		mWebView.clearHistory();
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 允许js弹出窗口

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());

		// Downloads are handed to an external app through ACTION_VIEW rather than handled in the
		// view.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.loadUrl(url);

		// Example: with a list of size 3 and curPos 0, back is disabled and forward is enabled.
		if (curPos > 0)
			btn_backward.setEnabled(true);
		else
			btn_backward.setEnabled(false);

		if (curPos < mArrUrl.size() - 1)
			btn_forward.setEnabled(true);
		else
			btn_forward.setEnabled(false);
	}

	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every branch returns true, so the WebView never navigates on its own; accepted links
			// are loaded through view.loadUrl.
			if (url.startsWith("tel:")) {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(i);
			} else if (url.startsWith("pic:")) {

			} else if (url.startsWith("mailto")) {
				Uri emailUri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_SENDTO, emailUri);
				it.putExtra(Intent.EXTRA_SUBJECT, "");
				it.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(it);
			} else if (url.startsWith("http") || url.indexOf("://") <= 0) {
				if (url.startsWith("about:")) {

				} else {
					// Discards the forward entries before inserting. Example: [A,B,C] at curPos 0,
					// then a click on D, gives curPos 1 and [A,D].
					curPos++;
					try {
						while (mArrUrl.size() > curPos)
							mArrUrl.remove(curPos);
						mArrUrl.add(curPos, url);
						view.loadUrl(url);
					} catch (Exception ex) {
					}

					if (curPos > 0)
						btn_backward.setEnabled(true);
					else
						btn_backward.setEnabled(false);

					if (curPos < mArrUrl.size() - 1)
						btn_forward.setEnabled(true);
					else
						btn_forward.setEnabled(false);
				}
			} else {
				try {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
					// Records that an external app was launched; onJsConfirm then cancels the
					// dialog and closes the activity.
					flag_redirect = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressBarIndeterminateVisibility(false);
			mWebView.setVisibility(View.VISIBLE);
			if (view.getTitle() != null && !view.getTitle().equals("")) {
				String ss = view.getTitle();
			}

			setProgressBarIndeterminateVisibility(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * JS中的alert
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		/**
		 * JS中的confirm
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			boolean flag = false;
			// After an external redirect, a page confirm dialog finishes the activity instead of
			// being shown.
			if (flag_redirect) {
				result.cancel();
				finish();
				flag = true;
			} else {
				flag = super.onJsConfirm(view, url, message, result);
			}

			return flag;
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			// The other overloads delegate here, so this is the one place the upload callback is
			// stored.
			mUploadMessage = uploadMsg;

			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			String chooserTitle = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
			SpannableStringBuilder spannableTitle = new SpannableStringBuilder(chooserTitle);
			// Size 11 is applied from index 4 to the end, so the first four characters keep the
			// default size.
			spannableTitle.setSpan(new AbsoluteSizeSpan(11), 4, chooserTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			startActivityForResult(Intent.createChooser(i, spannableTitle), FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, "");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// Cancellation or a missing intent yields null, which is still delivered so the page's
			// pending file input gets an answer.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's own history and finishes the activity only when
		// it has none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		String url;

		switch (v.getId()) {
			case R.id.btn_backward:
				if (curPos > 0) {
					curPos--;
					url = mArrUrl.get(curPos);
					BrowseWebPage(url);
				}
				break;
			case R.id.btn_refresh:
				url = mArrUrl.get(curPos);
				BrowseWebPage(url);
				break;
			case R.id.btn_forward:
				if (curPos < mArrUrl.size() - 1) {
					curPos++;
					url = mArrUrl.get(curPos);
					BrowseWebPage(url);
				}
				break;
			case R.id.btnBack:
				// Falls through to default, which only breaks.
				finish();
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the list and tears down the WebView only when the activity is actually finishing.
		if (isFinishing()) {
			mArrUrl.clear();

			stopPlaying();
		}
	}

	protected void stopPlaying() {
		try {
			// Invokes WebView.onPause reflectively; any failure is printed and ignored.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mWebView != null) {
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.setVisibility(View.GONE);
			// Destruction waits for the zoom-controls timeout after the view is hidden, then the
			// field is nulled.
			long delayTime = ViewConfiguration.getZoomControlsTimeout();
			Handler timer = new Handler();
			Runnable task = new Runnable() {
				public void run() {
					mWebView.destroy();
					mWebView = null;
				}
			};
			timer.postDelayed(task, delayTime);
		}
	}
}
