/*
 * Runs the floating quick-search overlay: a draggable bubble added straight to the window manager,
 * a close bar it can be dropped on, and a dialog holding a search box, a suggestion list and a web
 * view that renders meanings. Clipboard changes or a start intent bring up the bubble or the
 * dialog, a tap on the bubble opens the dialog, and dismissing the dialog can put the bubble back.
 * Typing is debounced into MeaningSearchTask for suggestions, while Enter, list taps, clipboard
 * pastes and word links go through showWordResult. showWordResult builds HTML with
 * buildMeaningHtml and pushes it into the page with showMeanings once onPageFinished has marked
 * the page ready. Bubble position and dialog size are written into QUICK_SEARCH_SETTING and read
 * back in onCreate and at each dialog opening. Pronunciation comes from downloaded sound files
 * played through a SoundPool, falling back to text-to-speech.
 */
package com.dalvifen.dictbox.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.Definition;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.NullSource;
import com.dalvifen.dictbox.OnlineTranslatorDict;
import com.dalvifen.dictbox.ListedWord;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.MenuEntry;
import com.dalvifen.dictboxku.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServiceFloating extends Service implements View.OnKeyListener,
		AdapterView.OnItemClickListener,
		FloatingDialog.DialogTouchListener, TextToSpeech.OnInitListener {

	EditText searchEdit;
	ListView wordList;
	ListView menuList;
	ListPopupWindow menuPopup;
	ImageButton clearButton;
	ImageButton bookmarkButton;
	ImageView menuButton;

	WebView meaningsWebView;
	/**
	 * HTML last built by showWordResult. onPageFinished replays it when the meaning page finishes
	 * loading after the word was chosen.
	 */
	String meaningHtml;
	/**
	 * Definitions for currentWord from the last showWordResult. It stays null until a word is
	 * shown, and onDialogTouch relies on that to let the content area drag the dialog.
	 */
	List<Definition> results;
	String template;
	/**
	 * Set by onPageFinished only for the meaning page URL. While it is false, showWordResult
	 * reloads the page instead of calling its script functions, which don't exist yet.
	 */
	boolean pageReady;
	String currentWord;
	FrameLayout contentView;
	/**
	 * Reused buffers for isPointInView, so hit tests during touch handling allocate nothing.
	 */
	Rect drawingRect = new Rect();
	int[] locationBuf = new int[2];
	/**
	 * Pixel floors for the dialog size, shared by clampDialogSize and the resize handle.
	 */
	private static final int MIN_WIDTH = (int) AppUtils.dpToPx(280);
	private static final int MIN_HEIGHT = (int) AppUtils.dpToPx(200);

	private WindowManager wm;

	/**
	 * Static and created lazily by getClipListener, so unregisterClipListener removes the very
	 * object registerClipListener added.
	 */
	private static ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	SoundPool soundPool;

	FloatingDialog searchDialog;
	FrameLayout popupAnchor;

	PopupWindow popupWindow;
	boolean dialogMode = true;
	/**
	 * Set on ACTION_UP when the finger travelled at least 10 dp; the bubble's click listener then
	 * ignores the tap, so a drag does not open the dialog.
	 */
	boolean bubbleMoved = false;
	int screenWidth;
	int screenHeight;
	int bubbleWidth;
	int closeWidth;
	TextToSpeech tts;

	/**
	 * Word last committed by Enter or a list tap. Typing different text resets it to empty, which
	 * lets the suggestion list show again.
	 */
	String lastWord = "";

	/**
	 * True from the dialog's dismissal until the next showSearchDialog. searchWord and showMenu do
	 * nothing meanwhile, so a pending debounce cannot start work for a closed dialog.
	 */
	boolean dismissing;

	Date lastEventTime;
	/**
	 * Time of the last word-link click, compared by onWordLinkClicked to drop clicks under a
	 * second apart.
	 */
	Date lastCallTime;

	private LinearLayout bubbleLayout;
	private ImageView bubbleIcon;
	private ImageView closeIcon;
	private LinearLayout closeBar;
	private WindowManager.LayoutParams bubbleParams;
	private WindowManager.LayoutParams closeBarParams;
	/**
	 * Bubble position at the start of a drag, restored by onBubbleReleased when the bubble is
	 * dropped on the close icon.
	 */
	private int savedBubbleX;
	private int savedBubbleY;

	/**
	 * Time of the bubble's last ACTION_DOWN; a click opens the dialog only within 500 ms of it.
	 */
	long touchDownTime;
	/**
	 * Space kept free at the right and bottom: the dialog is never wider than screenWidth minus
	 * this or taller than screenHeight minus this.
	 */
	float edgeMargin = AppUtils.dpToPx(50);
	WebView onlineWebView;
	private ImageView moveIcon;
	private ImageView resizeIcon;
	RelativeLayout headerView;
	Handler handler;
	private float dragStartX;
	private float dragStartY;
	/**
	 * The resize and move gestures exclude each other: onDialogTouch ignores moves while
	 * resizeActive is set and starts a move only when it is clear.
	 */
	boolean resizeActive;
	boolean moveActive;

	/**
	 * Built once in onCreate. bubbleParams and the bubble's touch listener hold this same object,
	 * so a drag, a dialog move and the saved location all act on one set of coordinates.
	 */
	WindowManager.LayoutParams bubbleDefaultParams;
	WindowManager.LayoutParams dialogParams;

	/**
	 * Dialog size in pixels, saved as width and height. It stays zero until loaded from settings
	 * or defaulted in showSearchDialog.
	 */
	private float dialogWidth;
	private float dialogHeight;
	Animation bubbleAnim;
	Animation zoomAnim;
	/**
	 * Stops the close-icon zoom from restarting on every move event of one drag; reset on each
	 * ACTION_DOWN.
	 */
	boolean animStarted;

	boolean stopRequested = false;

	SmoothProgressBar loadingBar;
	/**
	 * When false (the dialog was opened by the start intent), dismissing the dialog re-adds the
	 * close bar and the bubble. When true the dismiss leaves them off, and showBubble plays its
	 * entrance animation.
	 */
	boolean bubbleAnimate;
	
	/**
	 * True while the bubble is not attached; hideBubbleRunnable checks it before removing the
	 * view.
	 */
	boolean bubbleHidden = true;

	/**
	 * Cleared and then given only the current word in each showWordResult. showMeanings pushes
	 * empty HTML only for a word that is not in it.
	 */
	Map renderedWords;

	/**
	 * Read fresh from the root JSON on each clipboard change, so a settings change applies without
	 * restarting the service; off by default.
	 */
	private boolean isClipboardAutoSearch() {
		return DictBoxApp.getRootJson().optBoolean(
				AppConstants.LIVE_TRANSLATION_ENABLED_KEY, false);
	}

	private boolean isAutoShowDialog() {
		return DictBoxApp.getRootJson().optBoolean(
				AppConstants.SHOW_LIVE_TRANSLATION_ONE_STEP_KEY, false);
	}

	private void showLoading() {
		if (loadingBar != null)
			loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Called on every bubble move event. It zooms the close icon once per drag, as soon as the
	 * bubble first overlaps it, and fillAfter keeps the icon enlarged until clearBubbleAnim runs
	 * on release.
	 */
	private void playZoomInAnimation() {
		if (animStarted)
			return;
		if (isBubbleOverCloseBar()) {
			animStarted = true;
			zoomAnim = AnimationUtils.loadAnimation(getApplication(),
					R.anim.anim_zoom_in);
			zoomAnim.setFillAfter(true);
			closeIcon.startAnimation(zoomAnim);
		}
	}

	/**
	 * Shows a filled star when the bookmarks list holds currentWord and an outline otherwise. With
	 * an empty currentWord the icon is left as it was.
	 */
	private void updateBookmarkIcon() {

		if (currentWord.length() > 0) {
			if (WordListManager.getInstance().bookmarksList
					.containsWord(currentWord)) {
				bookmarkButton
						.setImageResource(R.drawable.ic_action_star_10);
			} else {
				bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
			}
		}
	}

	/**
	 * Registers the channel used by the foreground notification; onCreate calls it only on API
	 * 26+, where NotificationChannel exists.
	 */
	private String createFloatingChannel() {
		// API 26+ needs a notification channel
		String channelId = "db_service_floating";
		String channelName = "DB Service Floating";
		NotificationChannel notificationChannel = new NotificationChannel(
				channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(notificationChannel);
		return channelId;
	}

	/**
	 * Builds a fresh dialog at every opening in place of the bubble, placing it at the bubble's
	 * position and sizing it from the saved settings.
	 */
	private void showSearchDialog() {
		// removeView throws for a view that is not attached, so each removal sits in its own try
		// and both run whatever is on screen. The pending timed hide is cancelled along with the
		// bubble.
		try {
			wm.removeView(bubbleLayout);
			bubbleHidden = true;
			handler.removeCallbacks(hideBubbleRunnable);
		} catch (Exception e) {
		}
		try {
			wm.removeView(closeBar);
		} catch (Exception e) {
		}

		// The return comes after the teardown, so a second trigger while the dialog is open only
		// removes the bubble.
		if (searchDialog != null && searchDialog.isShowing())
			return;

		updateScreenSize();

		searchDialog = new FloatingDialog(getApplicationContext(),
				R.style.NewDialog);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setCanceledOnTouchOutside(true);
		searchDialog.setTouchListener(this);
		searchDialog.setContentView(R.layout.quick_search_window);
		// A service has no activity window, so the dialog needs an overlay window type:
		// application overlay on API 26+, phone from 19 to 25, system alert below 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				searchDialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else
				searchDialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_PHONE);
		else
			searchDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		searchDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.transparent)));

		// A missing settings object or key throws and keeps the previous size. A zero width then
		// falls back to 280 by 250 dp.
		try {
			JSONObject vars = DictBoxApp.getRootJson().getJSONObject(
					"QUICK_SEARCH_SETTING");
			if (vars != null) {
				this.dialogWidth = vars.getInt("width");
				this.dialogHeight = vars.getInt("height");
			}
		} catch (Exception ex) {
		}
		if (dialogWidth == 0) {
			dialogWidth = AppUtils.dpToPx(280);
			dialogHeight = AppUtils.dpToPx(250);
			if (AppUtils.screenType == 0) {
				dialogWidth = AppUtils.dpToPx(280);
				dialogHeight = AppUtils.dpToPx(250);
			}
		}

		clampDialogSize();

		searchDialog.getWindow().setLayout((int) dialogWidth,
				(int) dialogHeight);

		dialogParams = searchDialog.getWindow().getAttributes();
		dialogParams.gravity = Gravity.LEFT | Gravity.TOP;
		// The dialog opens at the bubble's corner unless it would run off screen; then its far
		// edge is aligned with the screen edge. For example, screenWidth 1080, dialogWidth 800 and
		// bubble x 500 give x = 1080 - 800 = 280.
		if (bubbleParams.x + dialogWidth < screenWidth)
			dialogParams.x = bubbleParams.x;
		else
			dialogParams.x = (int) (screenWidth - dialogWidth);

		if (bubbleParams.y + dialogHeight < screenHeight)
			dialogParams.y = bubbleParams.y;
		else
			dialogParams.y = (int) (screenHeight - dialogHeight);

		// Per-dictionary HTML block that buildMeaningHtml fills for each definition; it has to be
		// loaded before any word is shown.
		template = AppUtils.readAssetText("js/meaning_template.html");

		loadingBar = (SmoothProgressBar) searchDialog
				.findViewById(R.id.loadingIndicator);

		onlineWebView = (WebView) searchDialog.findViewById(R.id.onlineWebView);

		onlineWebView.setWebChromeClient(new WebChromeClient());
		onlineWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();
			}
		});
		onlineWebView.getSettings().setJavaScriptEnabled(true);

		onlineWebView.setVisibility(View.GONE);

		// This has to run before getMeaningPageUrl below, which picks the day or night page from
		// nightMode.
		updateNightMode();

		meaningsWebView = (WebView) searchDialog
				.findViewById(R.id.webViewMeanings);
		meaningsWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {

				return super.onJsAlert(view, url, message, result);
			}
		});
		meaningsWebView.getSettings().setAllowFileAccess(true);
		meaningsWebView.setWebViewClient(new MeaningWebClient());
		meaningsWebView.getSettings().setJavaScriptEnabled(true);
		meaningsWebView.loadUrl(getMeaningPageUrl());
		// Below API 23 the long press is consumed, so no text selection starts in the meanings
		// page; from 23 on it is passed through.
		meaningsWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return true;
				else
					return false;
			}
		});

		contentView = (FrameLayout) searchDialog.findViewById(R.id.contentView);
		headerView = (RelativeLayout) searchDialog
				.findViewById(R.id.headerView);
		moveIcon = (ImageView) searchDialog.findViewById(R.id.imgMove);
		resizeIcon = (ImageView) searchDialog.findViewById(R.id.imgResize);
		DrawableCompat.setTint(
				resizeIcon.getDrawable(),
				ContextCompat.getColor(
						getApplicationContext(), R.color.daynight_popup_window));
		resizeActive = false;
		moveActive = false;
		try {
			// New size = size at touch-down plus finger travel since the first move, raised to the
			// minimum and then capped at the screen less edgeMargin. For example, 800 px wide
			// dragged 100 px right becomes 900 unless screenWidth - edgeMargin is smaller.
			resizeIcon.setOnTouchListener(new View.OnTouchListener() {
				private float startTouchX;
				private float startTouchY;
				private float startWidth;
				private float startHeight;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Zero stands for "no start point yet", so the first MOVE takes the raw
						// position as origin; the DOWN coordinates themselves are not used.
						startTouchX = 0;
						startTouchY = 0;
						startWidth = dialogWidth;
						startHeight = dialogHeight;
						resizeActive = true;
						break;
					case MotionEvent.ACTION_MOVE:
						resizeActive = true;
						// A move past the screen edge is ignored rather than clamped, so the size
						// holds at its last value.
						if (event.getRawX() > screenWidth)
							return true;

						if (event.getRawY() > screenHeight)
							return true;

						if (startTouchX == 0) {
							startTouchX = event.getRawX();
							startTouchY = event.getRawY();

						}
						if (startWidth == 0) {
							startWidth = dialogWidth;
							startHeight = dialogHeight;

						}
						float offsetX = event.getRawX() - startTouchX;
						float offsetY = event.getRawY() - startTouchY;

						dialogWidth = startWidth + offsetX;
						dialogHeight = startHeight + offsetY;

						if (dialogWidth <= MIN_WIDTH)
							dialogWidth = MIN_WIDTH;

						if (dialogHeight <= MIN_HEIGHT)
							dialogHeight = MIN_HEIGHT;

						if (dialogWidth > screenWidth - edgeMargin)
							dialogWidth = screenWidth - edgeMargin;

						if (dialogHeight > screenHeight - edgeMargin)
							dialogHeight = screenHeight - edgeMargin;

						if (searchDialog != null)
							searchDialog
									.getWindow()
									.setLayout((int) dialogWidth,
											(int) dialogHeight);

						break;
					case MotionEvent.ACTION_UP:
						startTouchX = 0;
						startTouchY = 0;
						resizeActive = false;
					}
					return true;
				}

			});
		} catch (Exception ex) {
		}

		searchEdit = (EditText) searchDialog.findViewById(R.id.editTextWord);

		searchEdit.setOnKeyListener(ServiceFloating.this);

		// Returning false from onCreateActionMode keeps the text-selection toolbar from appearing
		// in the search box.
		searchEdit
				.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						return false;
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						return false;
					}
				});

		// Debounces typing into suggestion lookups: each change replaces the pending runnable, so
		// only text that stays unchanged for 300 ms is searched.
		searchEdit.addTextChangedListener(new TextWatcher() {
			Runnable runnable;

			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {
				// A change arriving while the box lacks focus starts no lookup. Empty text,
				// including the clear done by focusSearchBox, returns before the timer is touched.
				if (searchEdit.isFocused()) {
					if (s.length() == 0) {
						return;
					}

					final String typedText = searchEdit.getText().toString();

					// Typing c, a, t 100 ms apart cancels the first two runnables, so one search
					// runs for "cat", 300 ms after the last key.
					if (runnable != null) {
						searchEdit.removeCallbacks(runnable);
					}
					// Once the text differs from the committed word, lastWord is cleared, so
					// MeaningResultUpdater shows the new suggestions.
					if (!lastWord.equals(typedText)) {
						lastWord = "";
					}

					// search only once the text has stayed unchanged for 300 ms
					runnable = new Runnable() {
						@Override
						public void run() {
							// The runnable checks the box again when it fires, so it never
							// searches text the user has already changed.
							if (typedText.equals(searchEdit.getText().toString())
									&& typedText.length() > 0) {
                                searchWord(typedText, false);
							}
						}
					};
					searchEdit.postDelayed(runnable, 300);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {

			}
		});

		wordList = (ListView) searchDialog.findViewById(R.id.listViewWords);
		wordList.setOnItemClickListener(this);

		menuList = (ListView) searchDialog.findViewById(R.id.listViewMenu);
		menuList.setOnItemClickListener(this);

		clearButton = (ImageButton) searchDialog
				.findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				focusSearchBox(false);
			}
		});

		bookmarkButton = (ImageButton) searchDialog
				.findViewById(R.id.buttonBookmarkAddRemove);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleBookmark();
			}
		});
		// Stays disabled until showMeanings has results to show.
		bookmarkButton.setEnabled(false);

		menuButton = (ImageView) searchDialog.findViewById(R.id.imgMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				showMenu(true);
			}
		});
		// Sets dismissing first, so pending lookups stop, and saves size and position. After 50
		// ms, and only when bubbleAnimate is false, it re-adds the hidden close bar and the
		// bubble.
		searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				dismissing = true;
				saveSearchSettings(true);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (!bubbleAnimate) {
								showCloseBar();
								setCloseBarVisible(false);
								wm.addView(bubbleLayout, bubbleParams);
							}

						} catch (Exception ex) {}
					}
				}, 50);

			}
		});
		updateBookmarkIcon();
		dismissing = false;

		// A new clipboard word is shown at once and the keyboard stays down. Otherwise the box is
		// cleared and focused; on API 29+ the clipboard is read again after the keyboard shows,
		// because from that level an app can read the clipboard only while it has input focus.
		if (pasteClipboardWord() == true) {
			hideKeyboard();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				focusSearchBox(true);
			else
				focusSearchBox(false);
		}
		searchDialog.show();
	}

	private void registerClipListener() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				clip.addPrimaryClipChangedListener(getClipListener());
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Square hit test: the bubble is a bubbleWidth square at its params, and the close icon is a
	 * closeWidth square centred horizontally at closeBarParams.y. For example, screenWidth 1080
	 * and closeWidth 120 put the icon at x 480 to 600.
	 */
	private boolean isBubbleOverCloseBar() {
		if (bubbleParams == null || closeBarParams == null)
			return false;

		// Bubble rect: its position, with the bubble width as both sides
		Rect bubbleRect = new Rect(bubbleParams.x, bubbleParams.y,
				bubbleParams.x + bubbleWidth, bubbleParams.y + bubbleWidth);

		// Close icon rect: centered horizontally at the close bar's y
		int closeIconLeft = screenWidth / 2 - closeWidth / 2;
		int closeIconTop = closeBarParams.y;
		Rect closeRect = new Rect(closeIconLeft, closeIconTop, closeIconLeft
				+ closeWidth, closeIconTop + closeWidth);

		return bubbleRect.intersect(closeRect);
	}

	private Map getShownWords() {
		if (renderedWords == null)
			renderedWords = new HashMap();

		return renderedWords;
	}

	/**
	 * Returns early when the close bar never appeared, as for a tap without a move. A drop on the
	 * close icon hides the bubble and restores its pre-drag position, so the close-bar spot is
	 * never kept as its location; any other drop saves the new position.
	 */
	private void onBubbleReleased() {
		if (closeBar.getVisibility() != View.VISIBLE)
			return;

		if (isBubbleOverCloseBar()) {
			hideBubble();

			if (bubbleParams != null) {
				bubbleParams.x = savedBubbleX;
				bubbleParams.y = savedBubbleY;
			}
		} else {
			setCloseBarVisible(false);

			saveSearchSettings(true);
		}
	}

	private void hideLoading() {
		if (loadingBar != null)
			loadingBar.setVisibility(View.GONE);
	}

	/**
	 * The engine is created only when the package named below is installed; otherwise tts stays
	 * null and speakText does nothing.
	 */
	private void initTts() {
		try {
			if (DictBoxApp.isPackageInstalled("com.google.android.tts",
					getApplicationContext()))
				tts = new TextToSpeech(getApplicationContext(), this,
						"com.google.android.tts");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * On API 26+ the service becomes a foreground service with a notification first. Then it
	 * builds the bubble and close-bar views and their layout params without adding them to the
	 * window, registers the clipboard listener and starts TTS.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = createFloatingChannel();
			try {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
						this, NOTIFICATION_CHANNEL_ID);
				notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
				notificationBuilder.setContentTitle("Dict Box");
				notificationBuilder.setContentText("Start Live Translation Service");
				notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
				Notification notification = notificationBuilder.build();
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(1000, notificationBuilder.build());
				startForeground(1000, notification);
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}

		currentWord = "";
		// Only one stream, so starting a new sound stops the one playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		updateScreenSize();

		bubbleIcon = new ImageView(this);
		bubbleLayout = new LinearLayout(this);
		bubbleLayout.addView(bubbleIcon);
		setBubbleAnimate(true);
		bubbleIcon.setImageResource(R.drawable.ic_action_floating);

		// close bar
		closeIcon = new ImageView(this);
		closeIcon.setImageResource(R.drawable.ic_icon_close_window);
		closeBar = new LinearLayout(this);
		closeBar.setBackgroundColor(getResources().getColor(
				R.color.black_overlay));
		// The close icon fills the bar less a 10 dp margin on every side.
		LinearLayout.LayoutParams closeIconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		int margin = (int) AppUtils.dpToPx(10);
		closeIconParams.setMargins(margin, margin, margin, margin);
		closeBar.addView(closeIcon, closeIconParams);

		// bubble
		bubbleDefaultParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// The phone window type is replaced by the application overlay type from API 26, in the
		// same way as for the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bubbleDefaultParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}
		bubbleDefaultParams.gravity = Gravity.LEFT | Gravity.TOP;

		try {
			// The bubble starts at the right edge, its width taken from the icon drawable, 500 px
			// above the bottom. A stored location_x and location_y then override both; a missing
			// key keeps the defaults.
			if (bubbleIcon.getDrawable().getIntrinsicWidth() > 0) {
				bubbleWidth = bubbleIcon.getDrawable().getIntrinsicWidth();
				bubbleDefaultParams.x = screenWidth - bubbleIcon
						.getDrawable().getIntrinsicWidth();
			}
		} catch (Exception ex) {
			bubbleDefaultParams.x = 0;
			bubbleWidth = 100;
		}

		bubbleDefaultParams.y = screenHeight - 500;

		try {
			JSONObject vars = DictBoxApp.getRootJson().getJSONObject(
					"QUICK_SEARCH_SETTING");
			if (vars != null) {
				bubbleDefaultParams.x = vars.getInt("location_x");
				bubbleDefaultParams.y = vars.getInt("location_y");
			}
		} catch (Exception ex) {
		}

		// Same object as bubbleDefaultParams, so later position changes reach both.
		bubbleParams = bubbleDefaultParams;

		// close bar
		closeBarParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// FLAG_NOT_FOCUSABLE on the bubble and the bar keeps key input with the app beneath the
		// overlay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			closeBarParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}
		closeBarParams.gravity = Gravity.LEFT | Gravity.TOP;

		try {
			if (closeIcon.getDrawable().getIntrinsicWidth() > 0) {
				closeWidth = closeIcon.getDrawable().getIntrinsicWidth();
				closeBarParams.x = 0;
				// The bar sits its icon width plus 50 px above the bottom. If the drawable can't
				// be read, a 100 px icon 200 px up is assumed.
				closeBarParams.y = screenHeight - 50 - closeIcon
						.getDrawable().getIntrinsicWidth();
			}
		} catch (Exception ex) {
			closeBarParams.x = 0;
			closeWidth = 100;
			closeBarParams.y = screenHeight - 200;
		}

		try {
			// Drags the bubble, shows the close bar during the drag and decides on release whether
			// the gesture was a drag or a tap.
			bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
				private int startX;
				private int startY;

				private float touchX;
				private float touchY;
				private WindowManager.LayoutParams params = bubbleDefaultParams;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDownTime = System.currentTimeMillis();
						// Records the window position and raw finger position at touch-down; moves
						// are computed from these, not from the previous event.
						this.startX = this.params.x;
						this.startY = this.params.y;
						this.touchX = event.getRawX();
						this.touchY = event.getRawY();
						bubbleMoved = false;
						animStarted = false;

						// Save bubble position before drag so we can drop it
						// back if released over close bar
						if (bubbleParams != null) {
							savedBubbleX = bubbleParams.x;
							savedBubbleY = bubbleParams.y;
						}

						break;
					case MotionEvent.ACTION_UP:
						float u_touchX = event.getRawX();
						float u_touchY = event.getRawY();

						// Straight-line finger travel; 10 dp or more counts as a drag. A drag that
						// ends while the entrance animation is still running does not set
						// bubbleMoved.
						float moveDistance = (float) Math.sqrt(
								(touchX - u_touchX) * (touchX - u_touchX)
										+ (touchY - u_touchY)
										* (touchY - u_touchY));

						if (AppUtils.pxToDp(moveDistance) >= 10) {
							if (bubbleAnim == null || bubbleAnim.hasEnded())
								bubbleMoved = true;

						}

						onBubbleReleased();
						clearBubbleAnim();
						break;
					case MotionEvent.ACTION_MOVE:
						// New position = position at touch-down plus raw finger offset. For
						// example, start x 900 and a finger moved from 950 to 700 give x = 650.
						this.params.x = this.startX
								+ (int) (event.getRawX() - this.touchX);
						this.params.y = this.startY
								+ (int) (event.getRawY() - this.touchY);
						bubbleParams = this.params;

						// Show the close bar while dragging
						try {
							wm.updateViewLayout(bubbleLayout, this.params);

							setCloseBarVisible(true);
							playZoomInAnimation();

						} catch (Exception e) {
							e.printStackTrace();

						}

						break;
					}
					// Returning false leaves the event unconsumed, so the view's own handling
					// still produces the click that opens the dialog.
					return false;
				}

			}

			);
		} catch (Exception ex) {
		}

		bubbleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long clickTime = System.currentTimeMillis();
				// Only a tap opens the dialog: the bubble was not dragged and was released within
				// 500 ms of touch-down.
				if (bubbleMoved == false) {
					if (Math.abs(clickTime - touchDownTime) < 500) {
						showSearchDialog();
					}
				}
			}

		}

		);

		// Created on the main thread, so the timed bubble hide runs there.
		handler = new Handler();

		registerClipListener();

		initTts();

	}

	private void setBubbleAnimate(boolean state) {
		this.bubbleAnimate = state;
	}

	/**
	 * Toggles the close bar between visible and gone.
	 */
	private void setCloseBarVisible(boolean visible) {
		if (closeBar == null)
			return;
		if (visible) {
			closeBar.setVisibility(View.VISIBLE);
		} else {
			closeBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing while the dialog is showing. It adds the close bar (hidden) and then the bubble
	 * on a later turn of the main loop, and restarts a 6 s timer that hides the bubble again.
	 */
	private void showBubble() {
		if (searchDialog != null && searchDialog.isShowing())
			return;

		showCloseBar();
		setCloseBarVisible(false);

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					wm.addView(bubbleLayout, bubbleParams);
					if (bubbleAnimate) {
						bubbleAnim = AnimationUtils.loadAnimation(
								getApplication(), R.anim.floating_show);
						bubbleIcon.startAnimation(bubbleAnim);
					}
					bubbleHidden = false;
				} catch (Exception ex) {
					if (bubbleIcon != null) {
						bubbleAnim = AnimationUtils.loadAnimation(
								getApplication(), R.anim.floating_show);
						bubbleIcon.startAnimation(bubbleAnim);
					}
				}
			}
		});

		// Start self-hide countdown (6 s)
		try {
			if (handler != null) {
				handler.removeCallbacks(hideBubbleRunnable);
				handler.postDelayed(hideBubbleRunnable, 6000);
			}
		} catch (Exception ex) {
		}
    }

	/**
	 * Removes the bar, then re-adds it on a later main-loop turn, so repeated calls leave it
	 * attached once. showBubble posts its own add after calling this, so the bar goes in before
	 * the bubble.
	 */
	private void showCloseBar() {
		try {
			wm.removeView(closeBar);
		} catch (Exception ex) {
		}

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					wm.addView(closeBar, closeBarParams);

				} catch (Exception ex) {
				}
			}
		});

	}

	/**
	 * Puts an online translator entry at the front of results. No entry is added when results hold
	 * a non-online dictionary whose languages are not both en.
	 */
	private void addOnlineResult() {
		if (results == null || currentWord == null)
			return;

		boolean existedOnline = false;
		for (Definition def : results) {
			if (!def.dict.isOnline()) {
				if (!(def.dict.sourceLanguage.equals("en") && def.dict.targetLanguage.equals("en")))
					existedOnline = true;
			}
		}
		if (!existedOnline) {
			String srcLang;
			String dstLang = DictBoxApp.getInstance().getLanguageCode();

			// The translation direction comes from the app language and the language detected in
			// the word. With app language fr, a word detected as en gives en to fr, and one
			// detected as fr gives fr to en. With app language en, an English word goes to the
			// first installed language, and any other word is detected among the installed
			// languages and translated to en.
			if (dstLang != null && !dstLang.equals("en")) {
				String lang = DictManager.getInstance().detectLanguage(currentWord,
						Arrays.asList("en", dstLang));
				if (lang == null)
					lang = dstLang;

				if (lang.equals("en")) {
					srcLang = "en";
				} else {
					srcLang = dstLang;
					dstLang = "en";
				}
			} else {
				String lang = DictManager.getInstance().detectLanguage(currentWord,
						Arrays.asList("en"));
				if (lang != null && lang.equals("en")) {

					List<String> langs = DictManager.getInstance()
							.getLanguages(true);
					if (langs != null && langs.size() > 0)
						dstLang = langs.get(0);
					else
						dstLang = "en";
					srcLang = "en";
				} else {
					List<String> langs = DictManager.getInstance()
							.getLanguagesList(true);
					langs.add("en");
					srcLang = DictManager.getInstance().detectLanguage(currentWord,
							langs);

					if (srcLang == null) {
						srcLang = "en";
					}
					dstLang = "en";
				}
			}

			if (srcLang != null && dstLang != null && !srcLang.equals("en")
					|| !dstLang.equals("en")) {
				// At index 0 its block renders first. Its text is the translator's template until
				// the search started in buildMeaningHtml fills it through showOnlineMeaning.
				Definition def = new Definition();
				def.title = currentWord;
				OnlineTranslatorDict dict = new OnlineTranslatorDict(this, srcLang, dstLang, true);
				def.dict = dict;
				def.text = dict.getHtmlTemplate(currentWord);
				results.add(0, def);
			}
		}
	}

	/**
	 * The stored key is the disabled flag, so the result is its negation; a missing key counts as
	 * disabled, which leaves auto pronunciation off.
	 */
	private boolean isAutoPronounceOn() {
		return DictBoxApp.getRootJson().optBoolean(
				AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true) == false;
	}

	/**
	 * Refreshed at creation and at each dialog opening, so placement and clamping use the current
	 * orientation.
	 */
	private void updateScreenSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
	}

	private void clearBubbleAnim() {
		if (closeIcon != null && animStarted) {
			closeIcon.clearAnimation();
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	private String normalizeWord(String value) {
		return value.replace('\u00a0', ' ').trim();// 在html中&nbsp占用了html的空间，但是在通常的字符处理中容易被忽略，导致一些问题。
	}

	public boolean isNightMode() {
		return nightMode;
	}

	/**
	 * Detaches the bubble and, if visible, the close bar from the window
	 * manager.
	 */
	public void hideBubble() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					wm.removeView(bubbleLayout);
					// Runs on a later main-loop turn. The bar is removed only when visible, which
					// happens during a drag, as when the bubble is dropped on it; bubbleHidden is
					// set only if the removal succeeded.
					if (closeBar != null && closeBar.getVisibility() == View.VISIBLE)
						wm.removeView(closeBar);
					bubbleHidden = true;
				} catch (Exception ex) {
				}
			}
		});

	}

	/**
	 * Posted by showBubble 6 s after showing the bubble, and cancelled by showSearchDialog.
	 */
	Runnable hideBubbleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bubbleHidden) {
				hideBubble();
            }
        }
    };

	/**
	 * Removes the close bar from the window manager.
	 */
	public void removeCloseBar() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					wm.removeView(closeBar);
				} catch (Exception ex) {
				}
			}
		});
	}

	public void requestStop() {
		stopRequested = true;
		stopSelf();
	}

	/**
	 * Saves size and position while bubbleParams still holds them, then posts the view removals,
	 * frees TTS and the sound pool and detaches the clipboard listener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		saveSearchSettings(true);

		hideBubble();
		removeCloseBar();
		if (tts != null)
			tts.shutdown();
		if (soundPool != null)
			soundPool.release();

		unregisterClipListener();
		// The listener is an inner object tied to this instance; clearing the static field makes a
		// new service build its own instead of reusing this destroyed one.
		try {
			clipListener = null;

		} catch (Exception ex) {
		}
	}

	protected boolean nightMode = false;

	public void updateNightMode() {
		try
		{
			int nightModeFlags =
					getApplicationContext().getResources().getConfiguration().uiMode &
							Configuration.UI_MODE_NIGHT_MASK;
			// UNDEFINED leaves nightMode at its previous value.
			switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_YES:
					nightMode = true;
					break;

				case Configuration.UI_MODE_NIGHT_NO:
					// Night mode is not active, we're using the light theme
					nightMode = false;
					break;

				case Configuration.UI_MODE_NIGHT_UNDEFINED:
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


	}

	/**
	 * On each clipboard change, takes the first item's text, strips edge punctuation and
	 * non-breaking spaces, and ignores empty text, text of 500 chars or more, and numeric text.
	 * With auto search on, it clears LAST_CLIPBOARD and opens the dialog or the bubble, depending
	 * on the one-step setting; with it off, it only replays the bubble animation.
	 */
	ClipboardManager.OnPrimaryClipChangedListener getClipListener() {
		if (clipListener == null)
			clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				@Override
				public void onPrimaryClipChanged() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						try {
							ClipboardManager clipboard =
									(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = clipboard.getPrimaryClip();
							if (clip == null)
								return;

							String pasteData = stripPunctuation(
									clip.getItemAt(0).getText().toString().trim());
							if (pasteData == null)
								return;

							pasteData = normalizeWord(pasteData);
							if (pasteData.length() >= 500 || pasteData.length() <= 0)
								return;

							if (isClipboardAutoSearch()
									&& !StringUtils.isNumeric(pasteData)) {
								try {
									DictBoxApp.getRootJson()
											.put("LAST_CLIPBOARD", "");
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								if (isAutoShowDialog()) {
									showSearchDialog();
								} else {
									showBubble();
								}
							} else if (!StringUtils.isNumeric(pasteData)) {
								if (bubbleIcon != null) {
									bubbleAnim = AnimationUtils.loadAnimation(
											getApplication(),
											R.anim.floating_show);
									bubbleIcon.startAnimation(bubbleAnim);
								}
							}
						} catch (Exception e) {

						}
					}
				}
			};

		return clipListener;
	}

	/**
	 * onPageFinished compares the loaded URL with this value, so nightMode must not change between
	 * loading the page and its finish, or pageReady stays false.
	 */
	public String getMeaningPageUrl() {
		if (isNightMode()) {
			return "file:///android_asset/js/meaning_flashcard_night.html";
		} else {
			return "file:///android_asset/js/meaning_flashcard.html";
		}
	}

	/**
	 * Clamps dialogWidth and dialogHeight to the current screen bounds and the
	 * minimum size constants.
	 */
	void clampDialogSize() {
		// The floors are applied last, so they win on a small screen. At one pixel per dp, a 300
		// px wide screen caps the width at 300 - 50 = 250, and the floor then raises it to 280.
		// The resize handle applies the two in the other order, so there the screen cap wins.
		if (dialogWidth > screenWidth - edgeMargin)
			dialogWidth = screenWidth - edgeMargin;
		if (dialogHeight > screenHeight - edgeMargin)
			dialogHeight = screenHeight - edgeMargin;
		if (dialogWidth <= MIN_WIDTH)
			dialogWidth = MIN_WIDTH;
		if (dialogHeight <= MIN_HEIGHT)
			dialogHeight = MIN_HEIGHT;
	}

	/**
	 * The drawing rect is view-local; shifting it by the view's screen location makes it
	 * comparable with raw event coordinates.
	 */
	private boolean isPointInView(View v, int touchX, int touchY) {
		v.getDrawingRect(drawingRect);
		v.getLocationOnScreen(locationBuf);
		drawingRect.offset(locationBuf[0], locationBuf[1]);
		return drawingRect.contains(touchX, touchY);
	}

	/**
	 * Rewrites QUICK_SEARCH_SETTING as a whole, in the form onCreate and showSearchDialog read
	 * back; with save false only the in-memory JSON changes. Sizes are stored as floats and read
	 * back with getInt, which truncates them. Failures are dropped.
	 */
	private void saveSearchSettings(boolean save) {
		try {
			JSONObject vars = new JSONObject();
			vars.put("width", dialogWidth);
			vars.put("height", dialogHeight);
			if (bubbleParams != null) {
				vars.put("location_x", bubbleParams.x);
				vars.put("location_y", bubbleParams.y);
			}
			DictBoxApp.getRootJson().put("QUICK_SEARCH_SETTING", vars);
			if (save) {
				DictBoxApp.savePreferences();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Suggestion rows recycle convertView. A translation item, the translate-online row, shows its
	 * translation text, and any other item shows its word.
	 */
	class WordListAdapter extends ArrayAdapter<ListedWord> {

		Context context;
		int layoutId;
		ListedWord items[] = null;

		public WordListAdapter(Context context, int layoutResourceId,
				ListedWord[] items) {
			super(context, layoutResourceId, items);
			this.items = items;
			layoutId = layoutResourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				row = inflater.inflate(layoutId, parent, false);
			}
			ListedWord wordItem = items[position];
			String word = wordItem.getWord();

			TextView textView = (TextView) row.findViewById(R.id.textView);
			textView.setTypeface(null, Typeface.NORMAL);
			if (wordItem.isTranslationItem())
				textView.setText(wordItem.getTranslation());
			else
				textView.setText(word);
			return row;
		}

	}

	/**
	 * Menu rows show only the entry label, in the same row layout as the suggestions.
	 */
	private class PopupMenuAdapter extends ArrayAdapter<MenuEntry> {

		Context context;
		int layoutId;
		MenuEntry items[] = null;

		public PopupMenuAdapter(Context context, int layoutResourceId,
				MenuEntry[] items) {
			super(context, layoutResourceId, items);
			this.items = items;
			layoutId = layoutResourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				row = inflater.inflate(layoutId, parent, false);
			}
			MenuEntry entry = items[position];
			String label = entry.label;

			TextView textView = (TextView) row.findViewById(R.id.textView);
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setText(label);
			return row;
		}
	}

	/**
	 * Clears and focuses the box, then shows the keyboard 100 ms later, once the dialog window can
	 * take input. With selectText it also tries the clipboard at that point.
	 */
	public void focusSearchBox(final boolean selectText) {
		searchEdit.requestFocus();
		searchEdit.setText("");
		// Show keyboard
		searchEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.showSoftInput(searchEdit, 0);

				if (selectText)
					pasteClipboardWord();
			}
		}, 100);
	}

	/**
	 * Blocking fetch, called only from SoundLoadTask's background thread; both timeouts are in
	 * milliseconds.
	 */
	public static void downloadFile(final URL url, File dest, int connectTimeout,
			int timeout) throws IOException {

		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.addRequestProperty("User-Agent",
				"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setReadTimeout(timeout);
		InputStream in = connection.getInputStream();

		try {
			FileUtils.copyInputStreamToFile(in, dest);
		} catch (IOException e) {
			// a download cut off partway must not stay behind as the cached sound
			dest.delete();
			throw e;
		}

	}

	/**
	 * Sounds are cached as <internal files>/sounds/<language>/<word>, and getSoundPath("") gives
	 * the sounds root used by isInsideSoundsFolder.
	 */
	public String getSoundPath(String dirname) {
		DictBoxApp.getInstance();
		return DictBoxApp.getInternalFilesPath() + "/sounds/"
				+ dirname;
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. For example, language en with
	 * word "../../a" resolves outside the sounds root and gives false. The root itself also gives
	 * false, since it lacks the trailing separator.
	 */
	private boolean isInsideSoundsFolder(File file) {
		try {
			String base = new File(getSoundPath("")).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds the locale from a code such as "pt" or "pt-BR", giving Locale("pt") or Locale("pt",
	 * "BR"). Returns true once speak ran without throwing, and false when tts is null, the
	 * language data is not installed or setLanguage gave a negative code.
	 */
	boolean speakText(String text, String langCode, boolean includeErrorMsg) {
		boolean result = false;

		if (tts != null) {
			Locale loc = new Locale(langCode);
			if (langCode.length() > 2) {
				String[] parts = langCode.split("-");
				if (parts.length >= 2)
					loc = new Locale(parts[0], parts[1]);
			}

			int value = tts.setLanguage(loc);

			// check whether the voice data is installed
			try {
				// From API 21 the current voice's features report notInstalled when its data still
				// has to be downloaded; older levels ask for the locale's features instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					Voice voice = tts.getVoice();

					if (voice != null) {
						Set<String> features = voice.getFeatures();
						if (features != null
								&& features.contains("notInstalled")) {
							Toast.makeText(
									getApplicationContext(),
									"This language data is missing. Go to More Settings/Install TTS to install it",
									Toast.LENGTH_LONG).show();
							return result;
						}
					}

				} else {

					Set<String> features = tts.getFeatures(loc);

					if (features != null && features.contains("notInstalled")) {
						Toast.makeText(
								getApplicationContext(),
								"This language data is missing. Go to More Settings/Install TTS to install it",
								Toast.LENGTH_LONG).show();
						return result;
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// setLanguage returns a negative code for missing data or an unsupported language;
			// zero or more means the language can be used.
			if (value >= 0) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						tts.setSpeechRate(AppUtils.getSpeechRate());
						value = tts.speak(text, TextToSpeech.QUEUE_FLUSH,
								null, null);
					} else {
						tts.setSpeechRate(AppUtils.getSpeechRate());
						value = tts.speak(text, TextToSpeech.QUEUE_FLUSH,
								null);
					}
					Log.v("", "code: " + value);

					result = true;

				} catch (Exception ex) {
					Log.v("", "err");
				}
			} else {
				if (includeErrorMsg) {

					if (DictBoxApp.isPackageInstalled("com.google.android.tts",
							getApplicationContext())) {

						Toast.makeText(getApplicationContext(),
								"Voice is not available", Toast.LENGTH_LONG)
								.show();

					} else {
						Toast.makeText(
								getApplicationContext(),
								"Voice is not available. Please go to More Settings/Install TTS to play offline sound",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return result;
	}

	/**
	 * When no language is given, one is looked up for the word; with no language at all nothing
	 * happens. The flags go to SoundLoadTask as strings because its parameters are Strings.
	 */
	void loadAndPlaySound(final String word, String languageCode,
			boolean playAfterDownload, boolean isOnlineItem) {

		if (languageCode == null)
			languageCode = DictManager.getInstance().getLanguageFor(word);

		String playArg = "false";

		if (languageCode != null && playAfterDownload == true) {
			playArg = "true";
		}
		String onlineArg = "false";
		if (isOnlineItem == true) {
			onlineArg = "true";
		}

		if (languageCode != null) {

			AppUtils.executeParallel(new SoundLoadTask(), new String[] { word,
					languageCode, playArg, onlineArg });

		}
	}

	/**
	 * On the worker thread it makes sure <sounds>/<lang>/<word> exists, trying the per-language
	 * URLs, then the general pattern from the preferences, then the one from the app config. On
	 * the main thread it plays the file when asked, or speaks the word with TTS when no file could
	 * be had.
	 */
	public class SoundLoadTask extends AsyncTask<String, Void, File> {

		@Override
		protected File doInBackground(String... params) {
			// These fields are set here and read back in onPostExecute.
			word = params[0];
			langCode = params[1];
			playAfterLoad = Boolean.parseBoolean(params[2]);
			isOnline = Boolean.parseBoolean(params[3]);

			String soundPath = getSoundPath(langCode);
			File sound = new File(soundPath + "/" + word);
			// A word or language that resolves outside the sounds folder yields null, which
			// onPostExecute handles like a missing file, falling back to TTS.
			if (!isInsideSoundsFolder(new File(soundPath))
					|| !isInsideSoundsFolder(sound))
				return null;
			new File(soundPath).mkdirs();

			// A cached file is reused as is; only a missing one is downloaded.
			if (sound.exists() == false) {

				String generalUrl = null;
				List<String> urlList = new ArrayList<String>();

				try {
					JSONObject sound_urls_and_langs = DictBoxApp
							.getPreferencesJson().optJSONObject(
									"general-sound-url-and-langs");
					if (sound_urls_and_langs != null)
						generalUrl = sound_urls_and_langs.getString("url");

					JSONObject webVoiceSetting = DictBoxApp.getRootJson()
							.getJSONObject(AppConstants.APP_CONFIG_KEY)
							.getJSONObject("sound_urls_and_langs");
					JSONArray langs = webVoiceSetting.getJSONArray(langCode);
					for (int i = 0; i < langs.length(); i++) {
						urlList.add(langs.getString(i));
					}
				} catch (Exception ex) {
				}

				// The general pattern is used only when no per-language list exists. __LANG__ and
				// __WORD__ are replaced by the language code and the URL-encoded word, so
				// q=__WORD__&tl=__LANG__ with "ice cream" and en becomes q=ice%20cream&tl=en.
				if (urlList.size() == 0 && generalUrl != null)
					urlList.add(generalUrl.replace("__LANG__", langCode));

				// try each URL until one download succeeds
				for (int i = 0; i < urlList.size(); i++) {
					try {
						String surl = urlList.get(i);
						surl = surl.replace("__WORD__", Uri.encode(word));
						downloadFile(new URL(surl), sound, 5000, 5000);

						// delete the file if it cannot be loaded as a sound
						soundPool
								.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
									@Override
									public void onLoadComplete(
											SoundPool soundPool, int sampleId,
											int status) {
										if (status != 0) {
											sound.delete();
										}
									}
								});
						soundPool.load(sound.getAbsolutePath(), 1);
						// Stops at the first URL that downloads; a failing URL falls through to
						// the next.
						break;
					} catch (Exception e) {
					}
				}
			}

			// Last attempt, through the app-config pattern with shorter 3 s timeouts.
			if (sound.exists() == false) {
				try {
					JSONObject googleSound = DictBoxApp
							.getRootJson()
							.getJSONObject(AppConstants.APP_CONFIG_KEY)
							.getJSONObject("general-sound-url-and-langs");

					String googleSoundUrl = (String) googleSound.get("url");
					googleSoundUrl = googleSoundUrl
							.replace("__LANG__", langCode);
					googleSoundUrl = googleSoundUrl.replace("__WORD__",
							Uri.encode(word));
					downloadFile(new URL(googleSoundUrl), sound, 3000, 3000);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return sound;
		}

		volatile String word;
		String langCode;
		boolean playAfterLoad;
		boolean isOnline;

		int soundId;

		@Override
		protected void onPostExecute(final File result) {
			super.onPostExecute(result);
			if (langCode == null)
				return;
			if (result != null && result.exists()) {
				if (playAfterLoad) {
					soundPool
							.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(
										SoundPool pool, int sampleId,
										int status) {
									// only the sample loaded below: not the one doInBackground
									// loaded, nor another task's
									if (sampleId != soundId)
										return;
									soundPool.play(sampleId, 1, 1, 1, 0,
											AppUtils.getSpeechRate());
								}
							});
					// The completion callback comes through the main looper after this method
					// returns, so soundId is already set when the callback compares it.
					soundId = soundPool.load(result.getAbsolutePath(), 1);

				}
			} else {
				// No file: with play requested, the word is spoken through TTS instead.
				if (playAfterLoad)
					speakText(word, langCode, true);
			}
		}

	}

	/**
	 * Shared by the menu list and the word list. Menu row 0 opens the main activity with
	 * currentWord and dismisses the dialog; row 1 dismisses it and stops the service. A tapped
	 * word becomes currentWord and lastWord, so its suggestions stay hidden, and is shown with a
	 * history entry.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		if (parent == menuList) {
			menuList.setVisibility(View.GONE);
			if (position == 0) {
				Intent i = new Intent(this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				// it possible contains search word
				if (currentWord != null && currentWord.length() > 0) {
					Bundle b = new Bundle();
					b.putString("word", currentWord);
					i.putExtras(b);
				}
				startActivity(i);

				if (dialogMode) {
					saveSearchSettings(true);
					searchDialog.dismiss();
				}
			}
			if (position == 1) {
				if (dialogMode) {
					setBubbleAnimate(true);
					saveSearchSettings(true);
					searchDialog.dismiss();
					requestStop();
				} else {
					setBubbleAnimate(true);
					popupWindow.dismiss();
				}
			}

		}

		if (parent == wordList) {
			currentWord = ((ListedWord) parent.getItemAtPosition(position)).getWord();
			lastWord = currentWord;

			showWordResult(true, true, false, isAutoPronounceOn());
			hideKeyboard();

			wordList.setVisibility(View.GONE);

		}
	}

	/**
	 * Enter on key down commits the trimmed, normalized text as currentWord and lastWord, then
	 * shows it with history, consuming the key. Key up and all other keys pass through.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if (v == searchEdit) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					currentWord = searchEdit.getText().toString().trim();

					currentWord = normalizeWord(currentWord);
					lastWord = currentWord;

					showWordResult(true, false, false, isAutoPronounceOn());

					hideKeyboard();
					wordList.setVisibility(View.GONE);

					return true;
				default:
					break;
				}
			}
		}

		return false;
	}

	/*
	 * SHOW MENU
	 */

	public void showMenu(boolean inDialog) {
		// The click handlers rely on the order: position 0 opens the app and position 1 exits. In
		// the dialog the menu is an inline list; otherwise it is a ListPopupWindow anchored to
		// popupAnchor.
		ArrayList<MenuEntry> entries = new ArrayList<MenuEntry>();

		entries.add(new MenuEntry(1, -1,
				getString(R.string.text_opendictbox), ""));
		entries.add(new MenuEntry(2, -1, getString(R.string.text_exit), ""));

		PopupMenuAdapter adapter = new PopupMenuAdapter(getApplicationContext(),
				R.layout.listview_item_word_popup,
				entries.toArray(new MenuEntry[0]));

		if (inDialog == true) {
			menuList.setVisibility(View.VISIBLE);
			menuList.setAdapter(adapter);
		} else {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menuPopup = new ListPopupWindow(this);
				menuPopup.setAdapter(adapter);
				// No popup is shown once the dialog is being dismissed.
				if (dismissing)
					return;
				menuPopup.setAnchorView(popupAnchor);
				menuPopup
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (position == 0) {
									Intent i = new Intent();
									i.setClass(ServiceFloating.this,
											MainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// it possible contains search word
									if (currentWord != null
											&& currentWord.length() > 0) {
										Bundle b = new Bundle();
										b.putString("word", currentWord);
										i.putExtras(b);
									}
									startActivity(i);

									setBubbleAnimate(true);
									menuPopup.dismiss();
									popupWindow.dismiss();
									requestStop();
								}
								if (position == 1) {
									setBubbleAnimate(true);
									menuPopup.dismiss();
									popupWindow.dismiss();
									requestStop();
									return;
								}
							}
						});

				menuPopup.show();
			} else {
				menuList.setVisibility(View.VISIBLE);
				menuList.setAdapter(adapter);
			}
		}
	}

	/**
	 * SHOW WORDS MEANING
	 */

	public String buildMeaningHtml(List<Definition> res, String query) {
		// Builds one template block per definition in the results field, in order, under that
		// list's monitor. Each block gets the dictionary id, the dictionary title, the escaped
		// word and the meaning, with its images filtered. Online dictionaries get a hidden block
		// and start a search whose result showOnlineMeaning writes into the page.
		String meaningHtml = "";

		synchronized (results) {

			for (Definition def : results) {
				Element doc = Jsoup.parse(def.toHtml());
				Elements images = doc.select("img");
				try {
					for (Element image : images) {
						String src = image.attr("class");

						// Images whose class starts with db are kept. Any other image is removed,
						// including one without a class, since jsoup returns an empty string for a
						// missing attribute.
						if (src != null) {
							if (src.indexOf("db") == 0)
								continue;

						}

						image.remove();

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				String meaning = doc.html();
				String item = null;

				item = template.replace("__DICT_ID__", def.dict.getId());
				item = item.replace("__DICT_NAME__", def.dict.getTitle());
				item = item.replace("__DICT_WORD__", TextUtils.htmlEncode(def.title));
				item = item.replace("__DICT_MEANING__", meaning);

				if (def.dict.isOnline())
					item = item.replace("__DISPLAY__", "display:none;");
				else
					item = item.replace("__DISPLAY__", "display:block;");

				meaningHtml += item;
				if (def.dict.isOnline()) {
					((NullSource) def.dict).search(query,
                            new NullSource.ResultListener() {
								@Override
								public void onResult(NullSource source,
										String word, Object meaning,
										boolean isUpdate) {
									if (source != null) {
										if (source instanceof OnlineTranslatorDict)
											showOnlineMeaning(source, word,
                                                    isUpdate, meaning,
                                                    source.getId());

									}
								}

								@Override
								public void onLoading(NullSource source,
										String word) {

								}
							});
				}
			}
		}
		return meaningHtml;
	}

	/**
	 * Renders the source word in gray above the translation, both HTML-escaped, with the
	 * translation tagged with the target language and followed by a speaker input. An update fills
	 * block <dictId>-def through showOnlineDict and records the word in history; a non-update
	 * hides that dictionary's block. A null meaning changes nothing.
	 */
	private void showOnlineMeaning(NullSource source, String word,
                                   boolean isUpdate, Object meaning, String dictId) {
		OnlineTranslatorDict s = (OnlineTranslatorDict) source;

		if (meaning != null) {
			String text = String
					.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",
							word != null ? TextUtils.htmlEncode(word) : null,
							s.targetLang, TextUtils.htmlEncode((String) meaning));

			if (isUpdate == true) {
				// Escaped for the single-quoted JavaScript arguments, so quotes in the text cannot
				// end the string early.
				String encoded = StringEscapeUtils.escapeEcmaScript(text);

				String item = dictId + "-def";
				String script = String
						.format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
								item, encoded, dictId, dictId);
				meaningsWebView.loadUrl(script);
				recordWord(s.query, (String) meaning, s.sourceLang,
						s.targetLang, true, false);
			} else {
				String script = String.format(
						"javascript:hideDictMeaning('%s');", dictId);
				meaningsWebView.loadUrl(script);
			}
		}
	}

	/**
	 * Replaces any history entry for the word with one carrying the meaning and flags, then saves
	 * the list; failures are only logged.
	 */
	private void recordWord(final String word, String mean, String sourceLang,
							String targetLang, boolean isOnlineDict,
							boolean isOnlineResult) {

		try {
			WordList wl = WordListManager.getInstance().historyList;

			wl.removeWordWithActions(word);
			wl.addOrUpdateWord(word, mean, "", "", "", isOnlineDict,
                    isOnlineResult);
			wl.save(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void scrollToTop(WebView webView, String data) {
		webView.scrollTo(0, 0);
	}

	/**
	 * Pushes the HTML into the loaded page through setMeaningContent, then switches the page to
	 * tap mode. Null results only hide the loading bar and show the move icon.
	 */
	public void showMeanings(List<Definition> r, String meaningHtml,
							 WebView webView, String word, boolean flag, int from) {

		if (r != null) {
			if (moveIcon != null)
				moveIcon.setVisibility(View.GONE);

			if (meaningHtml == null) {
				meaningHtml = buildMeaningHtml(r, word);
			}

			// Empty HTML is pushed only for a word not in the shown-words map. showWordResult puts
			// currentWord there before calling, so an empty result for it leaves the page content
			// as it was.
			if (meaningHtml != null && (meaningHtml.length() != 0
					|| !getShownWords().containsKey(word))) {

				if (meaningsWebView != null && onlineWebView != null) {
					meaningsWebView.setVisibility(View.VISIBLE);
					onlineWebView.setVisibility(View.GONE);
				}

				JSONArray webResultArray = new JSONArray();
				String encoded = StringEscapeUtils.escapeEcmaScript(meaningHtml);

				String script = String.format("javascript:setMeaningContent('%s','%s');",
						encoded, webResultArray.toString());
				webView.loadUrl(script);

				String tapModeScript = String
						.format("javascript:switchToTapMode(null);");
				webView.loadUrl(tapModeScript);

				hideLoading();
			}

			if (bookmarkButton != null)
				bookmarkButton.setEnabled(true);
		} else {
			hideLoading();

			if (moveIcon != null)
				moveIcon.setVisibility(View.VISIBLE);
		}
	}

	public class MeaningWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			if (uri.indexOf("bword://") >= 0) {

				String newWord = Uri.decode(uri.replace("bword://", ""));
				String[] trims = new String[] { ".", ",", "?", "'", "\"", ";",
						":", "!", "|", "/" };

				for (String trim : trims) {
					newWord = newWord.replace(trim, "");
				}

				// follow link
				currentWord = newWord;
				if (searchEdit != null) {
					searchEdit.setText(currentWord);
				}

				showWordResult(false, false, false, false);

				return true;
			}

			if (uri.contains("dbevent://")) {
				String eventLine = uri.replace("dbevent://", "");
				String[] parts = eventLine.split("&");
				String eventName = parts[0];
				String data = null;
				if (parts.length > 1)
					data = parts[1];

				if (eventName.equals("onDictSpeakerClicked"))
					onDictSpeakerClicked(meaningsWebView, data);

				if (eventName.equals("webview_onWLinkClicked"))
					onWordLinkClicked(meaningsWebView, data);

				if (eventName.equals("onMeaningLoaded"))
					scrollToTop(meaningsWebView, data);

				if (eventName.equals("webview_onExSpeakerClicked"))
					onExampleSpeakerClicked(meaningsWebView, data);

				if (eventName.equals("webview_onTranslatorSpeakerClicked"))
					onTranslatorSpeakerClicked(meaningsWebView, data);

				return true;
			}
			return super.shouldOverrideUrlLoading(view, uri);
		}

		/**
		 * data names a dictionary, and its source language picks the sound; an unknown name plays
		 * nothing.
		 */
		public void onDictSpeakerClicked(WebView webView, String data) {
			String word = currentWord;
			String langCode = null;

			StarDict dict = DictManager.getInstance().getDictByName(data);
			if (dict != null) {
				langCode = dict.sourceLanguage;

				loadAndPlaySound(word, langCode, true,
						(langCode == null) ? true : false);
			}
		}

		/**
		 * data is URL-encoded JSON with a lang field; the current word is played in that language.
		 */
		public void onExampleSpeakerClicked(WebView webView, String data) {
			String langCode = null;

			try {
				JSONObject json = new JSONObject(Uri.decode(data));
				langCode = json.optString("lang");

			} catch (Exception ex) {
				Log.v("", "exc: " + ex.toString());
			}

			if (langCode == null)
				return;

			loadAndPlaySound(currentWord, langCode, true, false);

		}

		/**
		 * The sentences field goes through the same download-or-speak path as a single word.
		 */
		public void onTranslatorSpeakerClicked(WebView webView, String data) {
			String langCode = null;
			String sentences = null;

			try {
				JSONObject json = new JSONObject(Uri.decode(data));

				langCode = json.optString("lang");
				sentences = json.optString("sentences");

			} catch (Exception ex) {
				Log.v("", "exc: " + ex.toString());
			}

			if (langCode == null || sentences == null)
				return;

			loadAndPlaySound(sentences, langCode, true, false);

		}

		/**
		 * Drops a click under 1 s after the previous one. lastCallTime is updated by every click,
		 * denied or not, so clicks at 0, 0.8 and 1.5 s run only the first, since 1.5 - 0.8 is
		 * under 1 s. An accepted click acts 500 ms later.
		 */
		public void onWordLinkClicked(WebView webView, String data) {
			Date now = new Date();
			long diff = 0;
			if (lastCallTime != null)
				diff = now.getTime() - lastCallTime.getTime();

			// ignore clicks less than a second apart
			boolean denied = false;
			if (lastCallTime != null) {
				if (Math.abs(diff) < 1000)
					denied = true;
			}

			lastCallTime = new Date();

			if (denied)
				return;

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (lastEventTime != null) {
						Date now2 = new Date();
						long diff2 = now2.getTime() - lastEventTime.getTime();
						Log.v("", "diff: " + diff2);
						if (Math.abs(diff2) < 1000) {
							return;
						}
					}
					List<String> tokens = new ArrayList<String>();

					try {
						JSONArray json = new JSONArray(Uri.decode(data));
						for (int i = 0; i < json.length(); i++) {
							String newWord = json.optString(i);
							if (newWord != null)
								tokens.add(newWord);
						}
					} catch (Exception ex) {
						Log.v("", "exc: " + ex.toString());
					}

					// data is a URL-encoded JSON array whose second entry is the clicked word.
					// strip removes the listed characters only at its ends, so "hello," becomes
					// hello.
					String newWord = StringUtils.strip(tokens.get(1),
							".,?'\";:!|/");
					currentWord = newWord;

					if (searchEdit != null) {
						searchEdit.setText(currentWord);
					}

					showWordResult(true, false, false, false);
				}
			}, 500);
		}

		/**
		 * Marks the page ready only when the meaning page itself has loaded, then replays the
		 * latest results in case a word was chosen while the page was loading.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			if (view == meaningsWebView) {
				if (url.equals(getMeaningPageUrl())) {
					pageReady = true;

					showMeanings(results, meaningHtml, view, currentWord,
                            false, 1);
				} else {
					pageReady = false;
				}
			}

		}
	}

	public void searchWord(String word, boolean setSearchText) {
		if (dismissing)
			return;

		// Starts a new thread per call without cancelling older ones; MeaningResultUpdater
		// discards the results of any that no longer match the box.
		DictManager.getInstance().clearMeaningCache();
		Thread t = new Thread(new MeaningSearchTask(this, word));
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	/**
	 * Takes the clipboard text as currentWord when AppUtils.isClipboardChanged reports it as new,
	 * shows it with history, records it as the last clipboard and returns true. No clip, text of
	 * 500 chars or more, unchanged text or any exception give false.
	 */
	boolean pasteClipboardWord() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}

		try {
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			if (clip.getPrimaryClip() == null)
				return false;

			String pasteData = stripPunctuation(clip.getPrimaryClip()
					.getItemAt(0).getText().toString().trim());
			if (pasteData == null)
				return false;

			Log.d("text", "paste_data length:" + pasteData.length());
			pasteData = normalizeWord(pasteData);
			if (pasteData.length() >= 500)
				return false;

			if (AppUtils.isClipboardChanged(pasteData)) {
				currentWord = pasteData;
				searchEdit.setText(currentWord);
				searchEdit.setSelection(currentWord.length());

				showWordResult(true, false, false, isAutoPronounceOn());

				AppUtils.setLastClipboard(pasteData);
				return true;
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Common path for showing currentWord. It optionally updates the box and history, runs
	 * searchWordAll on the calling thread, adds the online entry, builds the HTML, then updates or
	 * reloads the page and refreshes the bookmark star. An empty currentWord stops after hiding
	 * the move icon.
	 */
	public void showWordResult(boolean setHistory, boolean updateText,
							   boolean force, boolean playSound) {

		if (moveIcon != null)
			moveIcon.setVisibility(View.GONE);
		if (currentWord.length() <= 0)
			return;

		if (updateText)
			searchEdit.setText(currentWord);

		if (setHistory) {
			WordListManager.getInstance().addToHistory(currentWord);
		}

		if (meaningsWebView != null && onlineWebView != null) {

			meaningsWebView.setVisibility(View.VISIBLE);
			onlineWebView.setVisibility(View.GONE);
		}
		showLoading();
		meaningsWebView.scrollTo(0, 0);

		// Leaves only this word in the map before showMeanings reads it.
		getShownWords().clear();

		results = DictManager.getInstance().searchWordAll(currentWord);

		try {
			addOnlineResult();
		} catch (Exception e) {
			e.printStackTrace();
		}

		meaningHtml = buildMeaningHtml(results, currentWord);

		getShownWords().put(currentWord, "1");

		// The page's script functions exist only after it has loaded; until then it is reloaded,
		// and onPageFinished pushes results and meaningHtml.
		if (pageReady == true) {
			showMeanings(results, meaningHtml, meaningsWebView, currentWord,
                    force, 2);
		} else {
			meaningsWebView.loadUrl(getMeaningPageUrl());

		}

		updateBookmarkIcon();

		wordList.setVisibility(View.GONE);

		// Always called: playSound decides only whether the file is played, so the sound is
		// fetched ahead of time either way.
		loadAndPlaySound(currentWord, null, playSound, false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// START_STICKY makes the system restart the service with a null intent, which returns here
		// without opening anything.
		if (intent == null || intent.getExtras() == null)
			return START_STICKY;

		// Opened from the intent with bubbleAnimate false, so dismissing the dialog leaves the
		// bubble on screen.
		if (intent.getExtras().getBoolean(
				AppConstants.OPEN_QUICK_SEARCH_KEY, false) == true) {
			setBubbleAnimate(false);
			try {
				showSearchDialog();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		stopRequested = intent.getExtras().getBoolean(
				AppConstants.STOP_SERVICE_FLOATING_BY_USER_KEY, false);

		return START_STICKY;
	}

	/**
	 * Removes runs of Unicode punctuation at both ends only. For example, «hello!» becomes hello
	 * and don't is left unchanged.
	 */
	private String stripPunctuation(String text) {
		if (text == null || text.equals(""))
			return text;
		return text.replaceAll("^\\p{P}+|\\p{P}+$", "").trim();

	}

	/**
	 * Drags the dialog by its header, or by its content while no results exist and the suggestion
	 * list is hidden, never during a resize. Each move adds the step since the previous event to
	 * both the dialog and the bubble position, so the bubble comes back where the dialog was left.
	 * On release, the word and menu lists close unless the touch ended inside them.
	 */
	@Override
	public void onDialogTouch(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragStartX = 0;
			dragStartY = 0;
			moveActive = false;
			if (headerView != null && isPointInView(headerView, x, y)) {
				if (!resizeActive)
					moveActive = true;
			} else if (isPointInView(contentView, x, y)
					&& results == null // only effect when showing clipboard
										// translation
			) {
				if (wordList != null && wordList.getVisibility() == View.GONE
						&& !resizeActive) {
					moveActive = true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (resizeActive)
				return;
			if (!moveActive)
				return;

			// Zero means there is no previous point, so the first MOVE only records its position
			// and moves nothing.
			if (dragStartX == 0) {
				dragStartX = event.getRawX();
				dragStartY = event.getRawY();
			}
			// Moves are measured from the previous event, so events at x 300 and then 312 shift
			// both windows 12 px right.
			float moveX = (int) (event.getRawX() - dragStartX);
			float moveY = (int) (event.getRawY() - dragStartY);

			bubbleParams.x += moveX;
			bubbleParams.y += moveY;

			dragStartX = event.getRawX();
			dragStartY = event.getRawY();

			if (searchDialog != null && dialogParams != null) {
				dialogParams.x += moveX;
				dialogParams.y += moveY;
				searchDialog.getWindow().setAttributes(dialogParams);

			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isPointInView(wordList, x, y)) {
				wordList.setVisibility(View.GONE);
			}
			if (!isPointInView(menuList, x, y)) {
				menuList.setVisibility(View.GONE);
			}
			dragStartX = 0;
			dragStartY = 0;
			moveActive = false;
			break;
		}
	}

	/**
	 * Removes currentWord from the bookmarks or adds it, saves the list in both cases and
	 * refreshes the star.
	 */
	private void toggleBookmark() {
		if (WordListManager.getInstance().bookmarksList
				.containsWord(currentWord)) {
			WordListManager.getInstance().bookmarksList
					.removeWord(currentWord);
			WordListManager.getInstance().bookmarksList.save(true);
			updateBookmarkIcon();
		} else {
			WordListManager.getInstance().bookmarksList
					.incrementWord(currentWord);
			WordListManager.getInstance().bookmarksList.save(true);

			updateBookmarkIcon();
		}
	}

	private void unregisterClipListener() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				clip.removePrimaryClipChangedListener(getClipListener());
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * On success, sets US English as the default, and speakText sets the actual language for each
	 * call. On error tts is dropped, so speakText returns false without speaking.
	 */
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS) {
				if (tts != null) {
					tts.setLanguage(Locale.US);
				}
			} else if (status == TextToSpeech.ERROR) {
				tts = null;
			}
		} catch (Exception ex) {
			tts = null;
		}
	}

}
