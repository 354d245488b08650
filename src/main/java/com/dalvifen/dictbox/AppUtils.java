/*
 * Static helpers shared across the app, with many of them relying on the DictBoxApp singleton.
 * They cover HTTP GET and POST through OkHttp with an optional disk cache, and settings kept
 * either in the app's root JSON object (reminder times, clipboard, sound, accent) or in the
 * "DICTBOX" SharedPreferences (random mode, flashcard progress, theme). They also cover network
 * checks, locale names, unit conversions and small UI helpers. buildRequestUrl appends the device
 * and app parameters produced by buildRequestParams. fetch and postJson each build a fresh client
 * per call; when caching is allowed, both use the same "responses" cache directory and
 * CACHE_INTERCEPTOR.
 */
package com.dalvifen.dictbox;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalvifen.dictbox.model.LanguageInfo;
import com.dalvifen.dictboxku.R;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	/**
	 * Screen size class set by loadScreenType: 0 phone, 1 seven-inch tablet, 2 ten-inch tablet. It
	 * stays 1 until loadScreenType runs, and also when the resource holds any other value.
	 */
	public static int screenType = 1;
	/**
	 * Content type used for postJson request bodies.
	 */
	public static final MediaType JSON_MEDIA_TYPE = MediaType
			.parse("application/json; charset=utf-8");

	/**
	 * Installed as a network interceptor, so it rewrites each response coming from the server
	 * before the cache stores it. max-age is 60*60*24*7 = 604800 seconds, so a cached body is
	 * treated as fresh for a week whatever the server sent.
	 */
	private static final Interceptor CACHE_INTERCEPTOR = new Interceptor() {
		@Override
		public Response intercept(Interceptor.Chain chain) throws IOException {
			return chain.proceed(chain.request())
					.newBuilder()
					.header(
							"Cache-Control",
							String.format("max-age=%d, only-if-cached, max-stale=%d",
									60 * 60 * 24 * 7, 0)).build();
		}
	};
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeParallel(AsyncTask<T, ?, ?> task, T... params) {
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
		// is picked to let this task run alongside others. Any exception at start, such as
		// executing the same task twice, is printed and swallowed.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				task.execute(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeSerial(AsyncTask<T, ?, ?> task, T... params) {
		// Same executor choice as executeParallel but on the serial executor, so tasks queue
		// behind each other; start failures propagate to the caller here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		else
			task.execute(params);
	}
	public static String getLocaleDisplayName(String langId) {
		// Swaps the JVM default locale to build the name, then restores it. The name is rendered
		// in English, e.g. "fr" gives "French"; failures return null.
		try {
			Locale tmp = Locale.getDefault();
			Locale.setDefault(new Locale(langId));
			String ret = Locale.getDefault().getDisplayName(Locale.US);
			Locale.setDefault(tmp);
			return ret;

		} catch (Exception ex) {

		}
		return null;
	}
	public static String buildRequestUrl(String path) {
		// The path is joined to the parameters with '&', so it must already carry its own '?';
		// e.g. "/x?q=a" yields SERVER_URL + "/x?q=a&appid=...".
		String url = String.format("%s%s&%s", AppConstants.SERVER_URL, path,
				buildRequestParams());
		Log.v("", "url: " + url);
		return url;
	}
	public static String getLocaleNameInLocale(String langId) {
		try {
			Locale tmp = Locale.getDefault();
			Locale newl = new Locale(langId);
			// new Locale("zh_CN") would take the whole string as a language code, so the two
			// Chinese variants are mapped to the predefined locales first.
			if (langId.equals("zh_CN")) {
				newl = Locale.SIMPLIFIED_CHINESE;
			} else if (langId.equals("zh_TW")) {
				newl = Locale.TRADITIONAL_CHINESE;
			}
			Locale.setDefault(newl);
			// The name is rendered in the language of the previous default, e.g. with an English
			// default "de" gives "German". Any failure returns an empty string rather than null.
			String ret = Locale.getDefault().getDisplayName(tmp);
			Locale.setDefault(tmp);
			return ret;

		} catch (Exception ex) {

		}
		return "";
	}
	public static String httpGet(String path) {
		try {
			// No cache is used and only a 200 response counts; any other status or error yields
			// null.
			return fetch(path, false, false);
		} catch (Exception ex) {
		}
		return null;

	}
	public static String readAssetText(String fileName) {
		// get input stream for text
		try {
			InputStream is = DictBoxApp.getInstance().getAssets().open(fileName);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String line = null;
			String html = "";
			// readLine strips line terminators and they are not re-added, so all lines are joined
			// with no separator. A missing asset returns null.
			while ((line = reader.readLine()) != null) {
				html += line;
			}
			reader.close();
			return html;
		} catch (Exception ex) {
		}
		return null;
	}
	public static void setLastClipboard(String clipboard) {
		try {
			// Stored in the root JSON object held by DictBoxApp; isClipboardChanged and
			// hasClipboardChanged compare against this value.
			DictBoxApp.getRootJson().put("LAST_CLIPBOARD", clipboard);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static boolean isClipboardChanged(String clipboard) {
		String lastClipboard;
		try {
			// optString yields an empty string when the key was never set, so any non-empty
			// clipboard counts as changed the first time.
			lastClipboard = DictBoxApp.getRootJson().optString("LAST_CLIPBOARD");
		} catch (Exception e) {
			e.printStackTrace();
			lastClipboard = "";
		}
		if (!lastClipboard.equals(clipboard)) {
			return true;
		}
		return false;
	}
	public static int getReminderStartHour() {
		try {
			// getInt throws when the key is absent or not numeric, so the fallback below supplies
			// the default start hour of 6.
			return DictBoxApp.getRootJson().getInt(
					AppConstants.REMINDER_START_H_TIME_KEY);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return 6;
	}
	public static int getReminderStartMinute() {
		try {
			// A missing or non-numeric minute falls back to 0.
			return DictBoxApp.getRootJson().getInt(
					AppConstants.REMINDER_START_M_TIME_KEY);
		} catch (JSONException e12) {
			e12.printStackTrace();
		}
		return 0;
	}
	public static float getSpeechRate() {
		int rate = DictBoxApp.getRootJson().optInt(
				AppConstants.SOUND_SPEED_RATE_KEY, 5);
		// Maps the stored scale to a speech-rate multiplier. At or below 5 the value is
		// rate*10+50; above 5 it is (5+(rate-5))*20, i.e. rate*20. Examples: 0 gives 0.5, 5 gives
		// 1.0, 7 gives 1.4, and an unset value counts as 5.
		if (rate > 5) {
			rate = (5 + (rate - 5)) * 20;
		} else {
			rate = rate * 10 + 50;
		}
		float speechRate = (float) rate / 100;
		return speechRate;

	}
	public static boolean hasRandomSetting() {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		SharedPreferences sp =
				context.getSharedPreferences("DICTBOX", Context.MODE_PRIVATE);
		// Reports only whether the "RANDOM" flag was ever written, not its value; isRandomEnabled
		// reads the value with a false default.
		boolean contains = sp.contains("RANDOM");
		return contains;
	}
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm =
				(ConnectivityManager) DictBoxApp.getInstance().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null &&
				networkInfo.isAvailable() &&
				networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
	public static boolean isRandomEnabled() {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		SharedPreferences sp =
				context.getSharedPreferences("DICTBOX", Context.MODE_PRIVATE);
		boolean random = sp.getBoolean("RANDOM", false);
		return random;
	}
	public static boolean isAutoEnabled() {
		JSONObject jsonobject;

		jsonobject = DictBoxApp.getRootJson();
		// Defaults to true when unset; getSoundModeLabel maps true to "Automatic".
		boolean autosound = jsonobject.optBoolean(AppConstants.OFFLINE_SOUND_FIRST_KEY,
				true);
		return autosound;
	}
	public static String getDefaultLanguage() {
		JSONObject jsonobject;

		jsonobject = DictBoxApp.getRootJson();
		// The stored code, "en" when unset, is wrapped in LanguageInfo and its name is returned.
		String lang = jsonobject.optString(AppConstants.VOICE_LANG_DETECTION_KEY, "en");
		LanguageInfo defaultLangInfo = new LanguageInfo(lang);
		return defaultLangInfo.name;
	}
	public static boolean isMobileConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = null;
			// From Lollipop on, every network is scanned, so a connected mobile link is found even
			// when it is not the active network.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				final Network[] networks = cm.getAllNetworks();

				for (Network network : networks) {
					networkInfo = cm.getNetworkInfo(network);

					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
							&& networkInfo.isConnected()) {
						return true;
					}
				}

			} else {
				// On older releases the mobile network info is looked up directly. If that lookup
				// is null, the exception is caught below and the method returns false.
				networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo.isConnected()) {
					return true;
				}
			}

			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	public static int getReminderEndHour() {
		try {
			// A missing or non-numeric end hour falls back to 22.
			return DictBoxApp.getRootJson().getInt(
					AppConstants.REMINDER_END_H_TIME_KEY);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return 22;
	}
	public static void loadScreenType() {
		// Values other than the three listed leave screenType unchanged.
		String resource = DictBoxApp.getInstance().getResources().getString(R.string.screen_type);
		if (resource.equals("phone")) {
			screenType = 0;
		} else if (resource.equals("7-inch-tablet")) {
			screenType = 1;
		} else if (resource.equals("10-inch-tablet")) {
			screenType = 2;
		}
	}
	public static int getReminderEndMinute() {
		try {
			// A missing or non-numeric end minute falls back to 0.
			return DictBoxApp.getRootJson().getInt(
					AppConstants.REMINDER_END_M_TIME_KEY);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return 0;
	}
	public static String postJson(String url, String json, boolean allowCache) {

		// A new client is built per call, so the cache and interceptor set below apply only to
		// this request.
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(url)
				.addHeader(
						"User-Agent",
						"\"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0\"")
				.post(RequestBody.create(JSON_MEDIA_TYPE, json)).build();

		File httpCacheDirectory = new File(DictBoxApp.getInstance().getCacheDir(), "responses");

		// With caching, responses are kept under the app cache's "responses" directory up to 10
		// MiB and rewritten by CACHE_INTERCEPTOR to stay fresh for a week.
		if (allowCache) {
			// set up cache
			int cacheSize = 10 * 1024 * 1024; // 10 MiB
			Cache cache = new Cache(httpCacheDirectory, cacheSize);
			client.setCache(cache);

			client.networkInterceptors().add(CACHE_INTERCEPTOR);
		}

		try {
			Response response = client.newCall(request).execute();

			// Any 2xx status returns the body. Other statuses close the body and, like network
			// errors, produce null.
			if (response.isSuccessful()) {
				return response.body().string();
			}
			response.body().close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
	public static int getFlashcardProgress() {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences("DICTBOX",
				Context.MODE_PRIVATE);
		// -1 means no progress has been saved yet.
		int prog = sp.getInt("FLASHCARDPROGRESS", -1);
		return prog;
	}
	public static String getEnglishVariant() {
		JSONObject jsonobject;

		jsonobject = DictBoxApp.getRootJson();
		String localeEnglishKey =
				jsonobject.optString(AppConstants.ACCENT_KEY, AppConstants.LOCALE_EN_US);
		return localeEnglishKey;
	}
	public static boolean isConnectedFast(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Fast only when there is an active network, it is connected, and isNetworkTypeFast
		// accepts its type and subtype.
		return (info != null && info.isConnected() && isNetworkTypeFast(
				info.getType(), info.getSubtype(), context));
	}
	public static void setReminderEndMinute(int minute) {
		try {
			DictBoxApp.getRootJson().put(AppConstants.REMINDER_END_M_TIME_KEY,
					minute);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	public static String getSoundModeLabel() {
		if (isAutoEnabled()) {
			return "Automatic";
		} else {
			return "Offline First";
		}
	}
	public static String getThemeName(Context context) {
		// Mode 0 is System, 1 Light, 2 Dark; any other value also falls back to System.
		if (getThemeMode(context) == 0) {
			return "System";
		} else if (getThemeMode(context) == 1) {
			return "Light";
		} else if (getThemeMode(context) == 2) {
			return "Dark";
		}
		return "System";
	}
	public static String getEnglishVariantName() {
		if (getEnglishVariant().equals(AppConstants.LOCALE_EN_US)) {
			return "American English";

		} else if (getEnglishVariant().equals(AppConstants.LOCALE_EN_GB)) {
			return "British English";
		}
		// Any accent other than the two locale constants yields an empty label.
		return "";
	}
	public static void setReminderStartMinute(int minute) {
		try {
			DictBoxApp.getRootJson().put(AppConstants.REMINDER_START_M_TIME_KEY,
					minute);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	public static void setReminderStartHour(int hour) {

		try {
			DictBoxApp.getRootJson().put(AppConstants.REMINDER_START_H_TIME_KEY,
					hour);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	public static boolean hasNoBlockedChars(String file_name) {
		// Returns false at the first forbidden character found; an empty name passes.
		for (char ch : AppConstants.INVALID_FILENAME_CHARS) {
			if (file_name.indexOf(ch) >= 0) {
				return false;
			}
		}
		return true;
	}
	public static float pxToDp(float px) {
		Resources resources = DictBoxApp.getInstance().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi/160 is the dp scale factor, e.g. at 480 dpi the factor is 3, so 90 px becomes
		// 30 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	public static String fetchText(String path, boolean allowCache) throws MalformedURLException, IOException {
		// Returns the body for any status code, with optional caching.
		return fetch(path, allowCache, true);
	}
	public static String fetch(String path, boolean allowCache, boolean allowAnyCode)
			throws MalformedURLException, IOException {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(path).build();

		File httpCacheDirectory = new File(DictBoxApp.getInstance().getCacheDir(), "responses");

		if (allowCache) {
			// set up cache
			int cacheSize = 10 * 1024 * 1024; // 10 MiB
			Cache cache = new Cache(httpCacheDirectory, cacheSize);
			client.setCache(cache);

			client.networkInterceptors().add(CACHE_INTERCEPTOR);
		}

		try {
			Response response = client.newCall(request).execute();

			// With allowAnyCode, error response bodies are returned too. Otherwise only exactly
			// 200 is accepted, not other 2xx, and the body is closed before null is returned.
			// Network errors inside the call are printed and also yield null.
			if (allowAnyCode) {
				return response.body().string();
			} else {
				if (response.code() == 200) {
					return response.body().string();
				}
				response.body().close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
	public static long toLongValue(Object obj) {
		// Accepts the boxed numeric types JSON parsing can produce. Doubles are truncated toward
		// zero, e.g. 3.9 becomes 3.
		if (obj instanceof Integer) {
			return ((Integer) obj).longValue();
		} else if (obj instanceof Double) {
			return ((Double) obj).longValue();
		} else if (obj instanceof Long) {
			return ((Long) obj).longValue();
		}
		// Any other type fails this cast with ClassCastException, and null fails unboxing with
		// NullPointerException.
		return (Long) obj;
	}
	public static void setReminderEndHour(int hour) {
		try {
			DictBoxApp.getRootJson().put(AppConstants.REMINDER_END_H_TIME_KEY, hour);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	public static List<String> jsonArrayToStrings(JSONArray array)
			throws JSONException {
		ArrayList<String> Strings = new ArrayList<String>();
		try{
			// Each element is converted with toString, so numbers and nested objects become their
			// text. Any failure, including a null array, is swallowed and the list built so far is
			// returned.
			int len = array.length();
			for (int i = 0; i < len; i++) {
				Strings.add(array.get(i).toString());
			}
		}
		catch(Exception ex){
			
		}
		return Strings;
	}
	public static void refreshListItem(ListView listView, Object objectToRefresh) {
		int start = listView.getFirstVisiblePosition();
		for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
			// Matches by identity, not equals. The child index is offset by the first visible
			// position because only visible rows have child views, e.g. position 12 with first
			// visible 10 is child 2. Passing that view to getView rebinds it in place. Only the
			// first match is refreshed, and an off-screen item is left alone.
			if (objectToRefresh == listView.getItemAtPosition(i)) {
				View view = listView.getChildAt(i - start);
				listView.getAdapter().getView(i, view, listView);
				break;
			}
		}
	}
	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	public static void setFlashcardProgress(int progress) {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences("DICTBOX",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("FLASHCARDPROGRESS", progress);
		// commit writes to storage synchronously before returning.
		e.commit();

	}
	public static void setRandomEnabled(boolean random) {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences("DICTBOX",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("RANDOM", random);
		e.commit();
	}
	public static float dpToPx(float dp) {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px =
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
						metrics);
		return px;
	}
	private static String buildRequestParams() {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		String appid = context.getPackageName();
		String os = "android";
		String device = "android";
		String devlang = Locale.getDefault().getLanguage();
		String osversion = "" + android.os.Build.VERSION.RELEASE;
		String appOpenCount = "" + DictBoxApp.getInstance().getAppOpenCount();
		PackageInfo pInfo = null;
		// Used as the version if the package lookup fails.
		String version = "1.0";
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String applang = DictBoxApp.getInstance().getLanguageCode();

		// buildRequestUrl appends this string after '&', so it starts without a separator.
		String querystring =
				String.format(
						"appid=%s&os=%s&device=%s&applang=%s&devlang=%s&version=%s&osversion=%s&appopencount=%s",
						appid, os, device, applang, devlang, version, osversion, appOpenCount);
		return querystring;
	}
	public static void setThemeMode(Context context, int theme) {
		SharedPreferences sp =
				context.getSharedPreferences("DICTBOX", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt(AppConstants.THEME_KEY, theme);
		e.commit();
	}
	public static int getThemeMode(Context context) {
		SharedPreferences sp =
				context.getSharedPreferences("DICTBOX", Context.MODE_PRIVATE);
		// Defaults to 1, which getThemeName labels "Light".
		return sp.getInt(AppConstants.THEME_KEY, 1);
	}
	public static boolean hasClipboardChanged(String clipboard) {
		String lastClipboard = "";
		try {
			// Same comparison as isClipboardChanged: the stored value defaults to empty, so a new
			// non-empty clipboard reports true.
			lastClipboard = DictBoxApp.getRootJson().optString("LAST_CLIPBOARD");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!lastClipboard.equals(clipboard)) {
			return true;
		}
		return false;
	}
	public static int toIntValue(Object obj) {
		// Narrowing a Long keeps its low 32 bits, e.g. 4294967297 becomes 1. Doubles are
		// truncated, and other types fail the cast as in toLongValue.
		if (obj instanceof Long) {
			return ((Long) obj).intValue();
		} else if (obj instanceof Double) {
			return ((Double) obj).intValue();
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		}
		return (Integer) obj;
	}
	public static void setButtonEnabled(Context context, boolean enabled,
			ImageButton button, int drawableId) {
		button.setEnabled(enabled);
		// The drawable is loaded fresh on each call and greyed only when the button is disabled.
		Drawable d = context.getResources().getDrawable(drawableId);

		if (!enabled) {
			d = toDisabledDrawable(d);
		}
		button.setImageDrawable(d);
	}
	public static Drawable toDisabledDrawable(Drawable d) {
		if (d == null)
			return null;
		// mutate gives this drawable its own state, so the grey filter does not tint other
		// drawables loaded from the same resource.
		d = d.mutate();
		// SRC_IN keeps the drawable's alpha but replaces its colours with light grey.
		d.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

		return d;
	}
	private static boolean isNetworkTypeFast(int type, int network, Context context) {
		// Wi-Fi is always fast. Mobile depends on the radio subtype: 1xRTT, CDMA, EDGE, GPRS, iDEN
		// and unknown are slow, the other listed subtypes are fast. Every other connection type
		// counts as slow.
		switch (type) {
			case ConnectivityManager.TYPE_WIFI:
				return true;
			case ConnectivityManager.TYPE_MOBILE:
				switch (network) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						return false;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						return false;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						return false;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						return true;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						return true;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						return false;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						return true;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						return true;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						return true;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						return true;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						return true;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						return true;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return true;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return false;
					case TelephonyManager.NETWORK_TYPE_LTE:
						return true;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					default:
						return false;
				}
			default:
				return false;
		}
	}
}
