/*
 * The process-wide application object: a static singleton that owns the preferences JSON, ad
 * scheduling, session counting, dictionary download relaying and analytics logging for every
 * screen. onCreate must run first. It sets the instance, loads preferences.json into memory,
 * creates the download lists and records the first session, and the static helpers depend on all
 * of these. setPref changes only the in-memory JSON, and savePreferences writes it back. Screens
 * call bumpActionCount and showFullAd. Those compare the per-session action count with a threshold
 * and the time since the last ad. They show an interstitial or a fallback native ad, and a
 * FullAdCallback hears when it closes.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvifen.dictbox.iap.IabBroadcastReceiver;
import com.dalvifen.dictbox.iap.IapListener;
import com.dalvifen.dictbox.model.FullNativeAdManager;
import com.dalvifen.dictbox.newiap.IapManager;
import com.dalvifen.dictbox.tasks.PendingTaskManager;
import com.dalvifen.dictboxku.R;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener on the DictDownload and UrlFetchTask objects it creates, so
 * their events pass through this object before reaching screens.
 */
public class DictBoxApp extends Application
                implements DictDownload.DictDownloadListener, AppEventListener,
        IapListener, IabBroadcastReceiver.BroadcastListener

{

    /**
     * Assigned in onCreate. Every static helper goes through it, so those helpers cannot be used
     * before onCreate.
     */
    static DictBoxApp instance;
    private Activity currentActivity;
    /**
     * Null until loadFullAd creates one, and null again after a load failure. reloadFullAd(false)
     * treats any non-null value, loaded or still loading, as enough.
     */
    InterstitialAd interstitialAd;
    /**
     * Once set, this class never clears it, so even a finished task blocks startDictsExtraction
     * from running again.
     */
    public DictsExtractionTask dictsExtractionTask;
    UrlFetchTask urlFetchTask;
    /**
     * The callback to tell when the full ad on screen closes. showFullAd and showFullAdOrCallback
     * set it, and the interstitial close or native onReady handler clears it after one call.
     */
    FullAdCallback pendingFullAdCallback;
    NativeAdsManager admobNativeAds;
    com.dalvifen.dictbox.newiap.IapManager inAppHelper;
    private RewardedVideoAd rewardedVideoAd;

    public void showToast(final String msg) {
        // Toasts need a looper thread, so the toast is posted to the main looper and this can be
        // called from background tasks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DictBoxApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keys for the trackers cache; getTracker builds at most one Tracker per value.
     */
    public enum TrackerType {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    /**
     * Set by the billing flow. This and proAppInstalled are two of the inputs isProUser checks.
     */
    public boolean purchased;
    public boolean proAppInstalled;
    /**
     * Observes the whole process, not one activity, because onCreate registers it on
     * ProcessLifecycleOwner. ON_STOP fires when the last visible activity stops. The start handler
     * is empty, so nothing here sets inBackground back to false.
     */
    public class AppLifecycleListener implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            DictBoxApp.this.inBackground = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
        }

    }

    public boolean isFirstLaunch = true;
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    /**
     * Synchronized so two threads cannot both miss the cache and create duplicate trackers.
     * APP_TRACKER uses a tracking id string, and every other type is built from
     * R.xml.global_tracker. A package name containing ".translator" or "translate.speak" swaps in
     * that variant's APP_TRACKER id. For example, a ".translator" package asking for
     * GLOBAL_TRACKER still gets global_tracker.xml.
     */
    public synchronized Tracker getTracker(TrackerType trackerType) {
        if (!trackers.containsKey(trackerType)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = trackerType == TrackerType.APP_TRACKER ? analytics.newTracker("YOUR_GA_TRACKING_ID") : analytics.newTracker(R.xml.global_tracker);
            if (getPackageName().contains(".translator")) {
                tracker = trackerType == TrackerType.APP_TRACKER ? analytics.newTracker("YOUR_GA_TRACKING_ID_TRANSLATOR") : analytics.newTracker(R.xml.global_tracker);
            } else if (getPackageName().contains("translate.speak")) {
                tracker = trackerType == TrackerType.APP_TRACKER ? analytics.newTracker("YOUR_GA_TRACKING_ID_SPEAK") : analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerType, tracker);
        }
        return trackers.get(trackerType);
    }

    public static String getPackageDataPath() {
        // Builds <external storage root>/dictboxdata/<package name>, so each package keeps its own
        // folder under the shared data folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dataFolderName + "/" + DictBoxApp.getInstance().getPackageName();
    }

    /**
     * Dictionaries of the package's expansion file (OBB), which DictManager.installDicts unpacks.
     */
    public boolean hasPackageDicts() {
        return DictManager.findMainObb() != null;
    }

    public static String getPackageDictsDir() {
        return DictManager.getPredictsDir();
    }

    public static String getProDictsDir() {
        // Same lookup as getPackageDictsDir, but through DictManager.getPredictsDirFor(true).
        return DictManager.getPredictsDirFor(true);
    }

    public static String getDataFolderPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dataFolderName;
    }

    public static String getFacebookBannerId()
    {
        String result = "YOUR_FACEBOOK_PLACEMENT_ID";
        try {
            JSONObject jsonObject = getPreferencesJson();
            String bannerId = jsonObject.getString(AppConstants.FACEBOOK_BANNER_ID);
            if (bannerId.length() > 0) {
                result = bannerId;
            }
        }catch(Exception ex)
        {

        }
        return result;
    }
    public static String getInternalFilesPath() {
        // Internal app storage, which needs no storage permission. getAppDataPath returns the same
        // path.
        return getInstance().getFilesDir().getAbsolutePath() ;
    }
    public static String getAppDataPath() {
        return getInternalFilesPath() ;
    }
    public String getPreferencesFilePath() {
        // Read once in onCreate and written by savePreferences; it holds the whole root JSON, not
        // only the app config sub-object.
        return getFilesDir().getAbsolutePath() + "/preferences.json";
    }

    public static String getOfflineDictUrl(String lang, boolean needHd) {
        // needHd only appends hdonly=true. For example, lang "fr" requests
        // "/dictboxapp/offline_dicts.json?&lang=fr&hdonly=true" through AppUtils.buildRequestUrl.
        if (needHd) {
            return AppUtils.buildRequestUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s&hdonly=true", lang));
        }else
            return AppUtils.buildRequestUrl(String.format("/dictboxapp/offline_dicts.json?&lang=%s", lang));
    }
    public static String getOnlineDictsUrl(String lang)
    {
        return AppUtils.buildRequestUrl(String.format("/dictboxapp/online_dicts.json?&lang=%s", lang));
    }
    public static String getOfflineLangsUrl()
    {
        return AppUtils.buildRequestUrl("/dictboxapp/langs_have_offline_dicts.json?");
    }

    public boolean nativeAdsEnabled = false;
    public int completedLookups = 0;
    public static boolean isKidApp()
    {
        // The kid variant is detected by the "dictboxkid" substring anywhere in the package name.
        if (getInstance().getPackageName().indexOf("dictboxkid") >= 0)
            return true;
        else{
            return false;
        }
    }
    public static String getPopupImagePath(String fileName) {
        // For example, fileName "a.png" maps to <files dir>/popup_image_a.png.
        return getInstance().getFilesDir().getAbsolutePath() +"/popup_image_" + fileName;
    }
    public Bitmap popupBitmap;

    /**
     * Sets the global image loader defaults: a placeholder icon while loading, ARGB_8888 bitmaps,
     * memory and disk caching, no scaling, and 7 loader threads at priority 4. The Handler binds
     * to the thread that calls this, which is the main thread when onCreate calls it.
     */
    private void initImageLoader() {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.ic_action_android_app);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        optionsBuilder.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE);
        optionsBuilder.handler(new Handler());
        com.nostra13.universalimageloader.core.DisplayImageOptions defaultImageOptions = optionsBuilder.build();
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getApplicationContext());
        configBuilder.defaultDisplayImageOptions(defaultImageOptions);
        configBuilder.threadPoolSize(7);
        configBuilder.threadPriority(4);
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = configBuilder.build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }
    /**
     * Created in onCreate, so addListener and removeListener must not be called before onCreate.
     */
    private List<DictDownload.DictDownloadListener> downloadListeners;
    /**
     * Downloads started by startDownload and not yet reported done; findDownloadByUrl searches
     * only this list.
     */
    private List<DictDownload> pendingDownloads;

    /**
     * Reset to 0 at each session start and compared with getFullAdThreshold when a non-forced full
     * ad is requested.
     */
    private int actionCount;
    public int wordviewCount;

    public DictManager dataManager;
    public WordList flashCardList;
    /** Set when word lists changed behind an open list screen, which reloads them on resume. */
    public boolean wordListsChanged;
    public static DictBoxApp getInstance()
    {
        return instance;
    }
    public static JSONObject getPreferencesJson() {
        // Returns the APP_CONFIG_KEY sub-object of the root JSON. If that key is missing,
        // getJSONObject throws and a fresh empty object is returned. That object is not attached
        // to the root, so writes to it are not kept.
        try {
            JSONObject o = getRootJson();
            JSONObject preferencesJson = o.getJSONObject(AppConstants.APP_CONFIG_KEY);
            if (preferencesJson != null) {
                return preferencesJson;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * Time the last full ad was displayed. lastFullAdLoadTime marks when the last interstitial
     * request began, and adLoadedTime marks when it finished loading.
     */
    private Date lastFullAdTime;
    private Date lastFullAdLoadTime;
    private Date adLoadedTime;
    /**
     * At most one extraction task runs per process. An extraction happens only when extra dicts are enabled
     * and either the asset install has not finished or no dict is enabled.
     */
    public void startDictsExtraction()
    {
        if (dictsExtractionTask != null)
            return;

        boolean needDictsExtraction = false;
        // For example, with extra dicts enabled, an extraction runs if the install-from-assets
        // flag key is absent. It also runs if the flag is present but countEnabledDicts() returns
        // 0.
        if (DictManager.isExtraDictsEnabled() && (!getRootJson().has(AppConstants.FINISHED_INSTALL_DICTS_FROM_ASSETS_KEY) || DictManager.getInstance().countEnabledDicts() <= 0))
            needDictsExtraction = true;
        if (needDictsExtraction && dictsExtractionTask == null) {
            dictsExtractionTask = new DictsExtractionTask(true);
            dictsExtractionTask.execute();
        }
    }
    public void showAutoBackupDeprecated()
    {
        Toast.makeText(getApplicationContext(), "Auto Backup with Dropbox is deprecated!", Toast.LENGTH_LONG).show();
    }
    public void checkProInstalled()
    {
        if (isPackageInstalled("com.dalvifen.dictboxpro", this)) {
            proAppInstalled = true;
        }
    }
    public boolean inBackground = false;
    public int getActionCount()
    {
        return actionCount;
    }
    public String getLanguageCode() {
        // The base package maps to "vi", and the four named variants map to "en". Any other
        // package uses its last two characters, so a name ending "dictboxfr" gives "fr". A name
        // shorter than two characters makes substring throw, which falls back to "en".
        if (this.getPackageName().equals("com.dalvifen.dictbox"))
            return "vi";
        int index = this.getPackageName().indexOf("dictsharp");
        if (index >= 0)
            return "en";
        index = this.getPackageName().indexOf("dictboxpic");
        if (index >=0)
            return "en";

        index = this.getPackageName().indexOf("dictboxkid");
        if (index >=0)
            return "en";

        index = this.getPackageName().indexOf("dictboxpro");
        if (index >=0)
            return "en";
        String code;
        try {
            code = this.getPackageName().substring(this.getPackageName().length() - 2, this.getPackageName().length());
        }catch (Exception ex)
        {
            code = "en";
        }
        return code;
    }
    public int getAppOpenCount() {
        return appOpenCount;
    }

    public com.dalvifen.dictbox.newiap.IapManager getInAppHelper() {
        return inAppHelper;
    }

    public NativeAdsManager getAdmobNativeAds() {
        return admobNativeAds;
    }

    /**
     * Full ads displayed this session; reset at each session start. Each one raises
     * getFullAdThreshold by the repeat count.
     */
    private int fullAdShownCount;
    private int appOpenCount;
    public Date getLastFullAdTime() {
        // With no ad shown yet, reports a time 24 hours ago, so callers see a long gap rather than
        // null.
        if (lastFullAdTime!=null)
            return lastFullAdTime;
        else
            return new Date(new Date().getTime() - 1000 * 3600 * 24 );
    }
    public static boolean isProUser()
    {
        boolean isPro = false;
        if (getInstance().getPackageName().indexOf("pro") >= 0)
        {
            isPro = true;
        } else if (getInstance().purchased) {
            isPro = true;
        } else if (getInstance().proAppInstalled) {
            isPro = true;
        } else if (getRootJson().optBoolean("user_upgraded")) {
            isPro = true;
        }else if (getInstance().getInAppHelper().isUpgraded()) {
            isPro = true;
        }
        return isPro;
    }

    public static boolean isLiveTranslationEnabled() {
        // Both the stored switch and the overlay permission must hold. A user who revokes the
        // overlay permission sees the feature off without the stored switch changing.
        boolean enabled = getRootJson().optBoolean(AppConstants.LIVE_TRANSLATION_ENABLED_KEY, false);
        if (enabled) {
            if (!DictBoxApp.canDrawOverlays())
            {
                enabled = false;
            }
        }
        return enabled;
    }

    public static void bumpActionCount()
    {
        getInstance().setActionCount(getInstance().getActionCount() + 1);
        if (getInstance().getActionCount() > 1) {
            getInstance().reloadFullAd(false);
        }
    }

    public static boolean canDrawOverlays()
    {
        // Before API 23 the overlay permission is granted at install, so this returns true without
        // asking Settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getInstance().getApplicationContext())) {
                return true;
            }
        }else{
            return true;
        }
        return false;
    }

    public FullNativeAdManager getNativeAdHolder() {
        if (nativeAdHolder!=null)
            return nativeAdHolder;
        else
            return null;
    }
    public View getNativeAdView()
    {
        if(nativeAdHolder!=null)
            return nativeAdHolder.getAdView();
        else
            return null;
    }
    /**
     * The native fallback full ad. loadNativeAd creates it only after an interstitial load fails,
     * and showFullAd uses it when no interstitial is loaded.
     */
    FullNativeAdManager nativeAdHolder;
    /**
     * In-app Billing
     */

    private void initInAppBilling() {
        // If construction throws, inAppHelper stays null and the error is only printed.
        try {
            inAppHelper = new IapManager(this);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void onBroadcastReceived() {

    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        // getPackageInfo throws NameNotFoundException for packages that are not installed, and
        // that exception is the "false" answer.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context ctx = null;
        try {
            ctx = applyNightMode(base);
        }catch (Exception ex)
        {
        }

        if (ctx!=null) {
            super.attachBaseContext(ctx);
        }else {
            super.attachBaseContext(base);
        }
        androidx.multidex.MultiDex.install(this);
    }

    private Date mainActivityPausedTime;
    private Date sessionStartTime;

    /**
     * A new session is recorded only when both timers allow it. MainActivity must have been paused
     * 5 minutes or more ago (or never), and the current session must be 5 minutes or older. For
     * example, paused 10 minutes ago but with the session begun 4 minutes ago, no new session
     * starts. Math.abs keeps a clock moved backwards from counting as a short gap.
     */
    public void onActivityResumed(Activity activity) {
        if (activity instanceof  MainActivity) {
            boolean shouldRestart = true;
            if (mainActivityPausedTime != null) {
                long now = new Date().getTime();
                now = Math.abs(now - mainActivityPausedTime.getTime());
                if (now < 1000 * 60 * 5) {
                    //5 minutes, do not start a new session
                    shouldRestart = false;
                }
            }

            boolean sessionExpired = true;
            if (sessionStartTime != null) {
                long now = new Date().getTime();
                now = Math.abs(now - sessionStartTime.getTime());
                if (now < 1000 * 60 * 5) {
                    //5 minutes, do not start a new session
                    sessionExpired = false;
                }
            }

            if (shouldRestart && sessionExpired)
            {
                recordSessionStart();
            }
        }
    }

    private void recordSessionStart() {
        sessionStartTime = new Date();
        JSONObject rootJSON = getRootJson();
        // The open count lives in the root JSON and setPref updates it only in memory; it reaches
        // preferences.json only when savePreferences runs.
        appOpenCount = rootJSON.optInt("APPOPENCOUNT");
        appOpenCount++;

        setPref("APPOPENCOUNT", appOpenCount);
        // Both per-session counters start over, so the full ad threshold returns to its first
        // value.
        DictBoxApp.getInstance().fullAdShownCount = 0;

        DictBoxApp.getInstance().actionCount = 0;
        if (lastFullAdLoadTime != null) {
            // For example, a request that began 45 minutes ago exceeds the 40-minute limit, and a
            // fresh interstitial is forced. With no load time recorded yet, nothing is reloaded.
            long fortyMinutes = 1000 * 60 * 40;
            if (new Date().getTime() - lastFullAdLoadTime.getTime() > fortyMinutes) {
                DictBoxApp.getInstance().reloadFullAd(true);
                logEvent("reload_fullad_becauseof_long_cache", 1);
            }
        }
        logEvent("new_new_app_session", 1);
    }


    public void onActivityPaused(Activity activity) {

        if (activity instanceof  MainActivity) {
            // Only MainActivity pauses are recorded, and onActivityResumed compares against this
            // time.
            mainActivityPausedTime = new Date();
        }


    }

    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onDownloadStarted() {
        // startDictDownload checks this flag; onDownloadFinished clears it.
        isDownloading = true;
    }

    @Override
    public void onDownloadProgress(DictDownload d, int percent) {
        // Relays each progress report to every registered screen listener in registration order.
        for (DictDownload.DictDownloadListener downloadListener : downloadListeners) {
            downloadListener.onDownloadProgress(d, percent);
        }
    }

    @Override
    public void onDownloadDone(DictDownload d, boolean success) {

        // Listeners are told before the download leaves pendingDownloads, so findDownloadByUrl can
        // still find it during their callbacks.
        for (DictDownload.DictDownloadListener downloadListener : downloadListeners) {
            downloadListener.onDownloadDone(d, success);
        }
        pendingDownloads.remove(d);
    }


    public void startDownload(String url, boolean showProgress) {

        Log.v("", "url: " + url);
        // This object is set as the listener, so progress and completion pass through
        // onDownloadProgress and onDownloadDone to the registered listeners. The download is added
        // to pendingDownloads before it starts.
        DictDownload download = new DictDownload();
        download.listener = this;
        download.hideProgress = !showProgress;
        pendingDownloads.add(download);
        AppUtils.executeParallel(download, url);
    }

    public void addListener(DictDownload.DictDownloadListener dictDownloadListener) {
        // A listener already in the list is not added again, so repeated registration does not
        // double its callbacks.
        int index = downloadListeners.indexOf(dictDownloadListener);
        if (index < 0)
            downloadListeners.add(dictDownloadListener);
    }

    public DictDownload findDownloadByUrl(String url) {
        Log.v("", "url: " + url);
        for (DictDownload pendingDownload : pendingDownloads) {
            // Downloads whose url is still null never match.
            if (pendingDownload.url != null && pendingDownload.url.equals(url)) {
                return pendingDownload;
            }
        }
        return null;
    }

    public void removeListener(DictDownload.DictDownloadListener dictDownloadListener) {
        downloadListeners.remove(dictDownloadListener);
    }

    /**
     * Folder name under external storage used by getDataFolderPath and getPackageDataPath.
     */
    static String dataFolderName = "dictboxdata";


    @Override
    public void onCreate() {

        // Make sure AsyncTask is initialized on the main thread
        try {
            // Loading AsyncTask here ties its static handler to the main thread, since onCreate
            // runs there.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        super.onCreate();

        // Set before anything else, because getRootJson, getPreferencesFilePath's callers and the
        // static helpers reach this object through getInstance.
        instance = this;

        if (preferencesJson == null) {
            // A missing or unreadable file, or invalid JSON, leaves an empty root object, so later
            // reads see defaults rather than null.
            try {
                String json = FileUtils.readFileToString(new File(getPreferencesFilePath()), Charset.forName("UTF-8"));
                preferencesJson = new JSONObject(json);
            } catch (Exception ex) {
                preferencesJson = new JSONObject();
            }
        }

        try {
            File file = new File(getDataFolderPath());
            // If something that is not a directory sits at the path, it is deleted and the folder
            // is created again; all errors are ignored.
            file.mkdirs();
            if (!file.exists() || !file.isDirectory()) {
                file.delete();
                file.mkdirs();
            }
        }catch (Exception ex)
        {

        }

        initInAppBilling();
        // The lists must exist before any download can start or any listener can register.
        downloadListeners = new ArrayList<DictDownload.DictDownloadListener>();

        pendingDownloads = new ArrayList<DictDownload>();
        // Runs after the preferences load because it reads and writes APPOPENCOUNT in the root
        // JSON.
        recordSessionStart();
        WordListManager.getInstance();

        dataManager = new DictManager(true);
        dataManager.loadDicts();
        try {
            AppUtils.loadScreenType();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        initImageLoader();
        checkProInstalled();
        logEvent("apponcreate",1);
        try {
            FirebaseManager.getInstance().startListening(false);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Registers the background-tracking observer last, after the rest of startup.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }

    @Override
    public void onLowMemory() {
        Log.v("", "Low memory");
        //Clear image cache
        DictManager.getInstance().clearMeaningCache();
        super.onLowMemory();

    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
        // Logs one event name per count from 0 to 10, and a single shared name for every count
        // above 10.
        if (this.actionCount <= 10) {
            logEvent("ad_action_count_" + String.valueOf(this.actionCount), 1);
        }else{
            logEvent("ad_action_count_greater_than_10", 1);
        }
    }
    public boolean isDownloading = false;
    public boolean mNightModeOn = false;



    public void setCurrentActivity(Activity mCurrentActivity) {
        // Only the reference is stored; clearCurrentActivity releases it.
        this.currentActivity = mCurrentActivity;


    }



    @Override
    public void onDownloadFinished() {
        isDownloading = false;
    }


    public void clearCurrentActivity(Activity activity) {
        // Clears only when the caller is the stored activity, so a late call from an older
        // activity cannot drop a newer one.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }
    public static String getInterstitialAdUnitId()
    {
        return getInstance().getString(R.string.admob_interstitial_main);
    }
    public static String getNativeAdUnitId()
    {
        return getInstance().getString(R.string.admob_native_main);
    }

    public void initNativeAds() {
        // Requests a single native ad with the main native unit id. The listener ignores both
        // outcomes.
        admobNativeAds = new NativeAdsManager(this);
        admobNativeAds.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
            }

            @Override
            public void onAdsFailed() {
            }
        });
        admobNativeAds.setAdCount(1);
        admobNativeAds.loadAds(getString(R.string.admob_native_main));
    }

    public void runPendingTaskIfNeeded() {
        // Runs the pending task only when PendingTaskManager reports one.
        if (PendingTaskManager.getInstance().hasPendingTask()) {
            PendingTaskManager.getInstance().runPendingTask();
        }
    }

    void loadRewardedVideo()
    {
    }


    public void onActivityStarted(Activity activity) {
    }

    void reloadFullAd(boolean force) {
        // Does nothing for pro users. A non-forced call returns when an interstitial object
        // exists, whether loaded or still loading. A forced call always starts a new request
        // through loadFullAd(true).
        if (!isProUser()) {
            if (force) {
                logEvent("reload_full_ad_force", 1);
            } else {
                logEvent("reload_full_ad_not_force", 1);
                if (interstitialAd != null) {
                    return;
                }
            }
            loadFullAd(force);
        }
    }

    void loadNativeAd(boolean force) {
        // A non-forced call keeps an existing holder. A forced call replaces it with a new one.
        if (!force && nativeAdHolder != null) {
            return;
        }
        nativeAdHolder = new FullNativeAdManager(this);
        nativeAdHolder.setListener(new FullNativeAdManager.OnReadyListener() {
            @Override
            public void onReady() {
                // Handled like an interstitial close: the waiting callback runs once, is cleared,
                // and a fresh interstitial is forced.
                if (pendingFullAdCallback != null)
                    pendingFullAdCallback.onFullAdClosed();
                pendingFullAdCallback = null;
                reloadFullAd(true);
            }
        });
        nativeAdHolder.loadAd();
        logEvent("fulladsload_admob_native", 1);
    }

    void loadFullAd(boolean forced)
    {
        try {
            if (!forced && interstitialAd!=null)
            {
                logEvent("skip_load_full_admob",1.0f);
                return;
            }

            logEvent("admob_full_load",1.0f);

            lastFullAdLoadTime = new Date();
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getInterstitialAdUnitId());
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.v("", "Full Ad Loaded");
                    logEvent("admob_full_loaded",1.0f);
                    adLoadedTime = new Date();
                    if (rewardedVideoAd == null)
                        loadRewardedVideo();

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.


                    super.onAdFailedToLoad(errorCode);
                    interstitialAd = null;
                    logEvent("admob_full_failed",1.0f);
                    Log.v("", "error admob");
                    loadNativeAd(forced);
                    if (rewardedVideoAd == null)
                        loadRewardedVideo();
                }


                @Override
                public void onAdClosed() {
                    // Code to be executed when the interstitial ad is closed.

                    Log.v("", "Full ad closed");
                    if (pendingFullAdCallback != null)
                        pendingFullAdCallback.onFullAdClosed();
                    pendingFullAdCallback = null;
                    reloadFullAd(true);

                }
            });
            interstitialAd.loadAd(adRequest);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }



    }

    public boolean hasStoragePermission()
    {
        return hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void startDictDownload(String lang, String dictId)
    {
        // Only one dictionary download at a time: the call is ignored between onDownloadStarted
        // and onDownloadFinished.
        if (isDownloading)
            return;

        urlFetchTask = new UrlFetchTask();
        urlFetchTask.listener = this;
        urlFetchTask.execute(lang, dictId);
    }

    /**
     * "Backup now" with Dropbox (BookmarkActivity): the word lists go to the user's Dropbox on a
     * background task. The v2 client signs in with the stored token alone, so key and secret go unused.
     */
    public void startDropboxBackup(String appKey, String appSecret)
    {
        AppUtils.executeParallel(new com.dalvifen.dictbox.dropbox.DropboxBackupTask(), new Void[0]);
    }

    public void showFullAdOrCallback(FullAdCallback callback) {

        // Pro users skip ads, and the callback hears "closed" at once.
        if (isProUser()) {
            if (callback != null)
                callback.onFullAdClosed();
            return;
        }
        if (isRewardedAdLoaded())
        {
            pendingFullAdCallback = callback;
            rewardedVideoAd.show();
        }
        else
        {
            // Calls showFullAdWithCallback(true, ...), which forces the request, so neither the
            // action threshold nor the time span applies here.
            showFullAdWithCallback(true, callback);
        }
    }
    public boolean isRewardedAdLoaded()
    {
        return rewardedVideoAd != null &&rewardedVideoAd.isLoaded() ;
    }

    public boolean showFullAd(boolean doNotCheckTimeSpan) {
        // Forced: the action threshold is skipped, and the time span is checked only when
        // doNotCheckTimeSpan is false.
        return showFullAdWithCallback(doNotCheckTimeSpan, null);
    }

    public void showFullAd(Activity activity) {
        // Not forced and time span checked, so both the action threshold and the minimum gap
        // apply.
        DictBoxApp.getInstance().showFullAd(false, false, null, activity);
    }

    public boolean showFullAdWithCallback(boolean doNotCheckTimeSpan, FullAdCallback callback) {
        return showFullAd(true, doNotCheckTimeSpan, callback, null);
    }
    public boolean showFullAd(final boolean force, final boolean doNotCheckTimeSpan, final FullAdCallback callback, Activity activity) {
        // Stored first so the interstitial close listener or the native onReady can call it if an
        // ad is shown.
        pendingFullAdCallback = callback;

        // The minimum gap comes from the app config key and defaults to 60 seconds. For example,
        // an ad shown 30 seconds ago blocks a new one unless doNotCheckTimeSpan is true.
        int tintSecondsBetweenFullAds = DictBoxApp.getPreferencesJson().optInt("db-tint-seconds-between-full-ads", 60);
        boolean proUser = isProUser();

        boolean shouldShowFullAds = true;
        if (proUser) shouldShowFullAds = false;

        if (!force) {
            // A non-forced request needs the session's action count to reach the threshold. For
            // example, with defaults and no ad yet this session, it needs 3 actions.
            if (DictBoxApp.getInstance().getActionCount() < getFullAdThreshold()) {
                shouldShowFullAds = false;
            }
        }
        // With no ad shown yet, the gap is treated as 100,000,000 ms (about 27.8 hours), so the
        // time span check passes.
        long timeInterval = 100 * 1000 * 1000;
        if (lastFullAdTime != null) {
            timeInterval = new Date().getTime() - lastFullAdTime.getTime();
        }
        if (!doNotCheckTimeSpan) {
            if (Math.abs(timeInterval) < tintSecondsBetweenFullAds * 1000) {
                Log.e("","Do not show full ads because of time span");
                logEvent("fullads_skip_becauseof_timespan", 1.0f);
                shouldShowFullAds = false;
            }
        }

        boolean fullAdsDisplayed = false;

        if (shouldShowFullAds) {
             try {
                // A loaded interstitial is preferred. The native fallback is used only when no
                // interstitial is loaded. onFullAdShown is called before the ad is shown.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    if (callback != null)
                        callback.onFullAdShown();
                    interstitialAd.show();
                    fullAdsDisplayed = true;

                    logEvent("fulladsshow_admob", 1);
                 long interval = 0;
                 if (adLoadedTime != null) {
                     interval = new Date().getTime() - adLoadedTime.getTime();
                 }
                 // Records whether the shown interstitial had waited in cache more than 10 minutes
                 // since it loaded.
                 if (Math.abs(interval) > 1000 * 60 * 10) {
                     logEvent("fullads_cached_admob_greater_10min", 1);
                 } else {
                     logEvent("fullads_cached_admob_smaller_10min", 1);
                 }

                } else if (nativeAdHolder != null && nativeAdHolder.isAdLoaded()) {
                    if (callback != null) {
                        callback.onFullAdShown();
                    }
                    nativeAdHolder.showFullAds();
                    fullAdsDisplayed = true;
                    logEvent("fulladsshow_admob_native", 1);

                }

                if (fullAdsDisplayed) {
                    // Counting the ad raises the next threshold, and stamping the time starts the
                    // minimum gap.
                    fullAdShownCount++;
                    lastFullAdTime = new Date();
                }else {
                    logEvent("should_show_full_but_no_ads", 1);
                    if (interstitialAd != null && interstitialAd.isLoading()) {
                        logEvent("should_show_full_but_admob_loading", 1);
                    }
                }
             }catch (Exception ex)
             {
                 ex.printStackTrace();
            }
        }
        // When no ad appeared, the callback hears "closed" right away, so the caller can continue
        // without waiting.
        if (!fullAdsDisplayed) {
            if (callback != null) {
                callback.onFullAdClosed();
            }
        }
        return fullAdsDisplayed;
    }

    public int getFullAdThreshold() {
        // The first ad needs the "first" count of actions, and each later ad in the session needs
        // the repeat count more. For example, with defaults of 3 and 10 and two ads shown, the
        // threshold is 3 + 2 × 10 = 23. If only the first key exists, it is used and the repeat
        // stays at 10.
        int defaultValue = 3;
        int defaultRepeatCount = 10;
        JSONObject preferences = getPreferencesJson();
        try {
            defaultValue = preferences.getInt("and-first-wordview-count-full-ads");
            defaultRepeatCount = preferences.getInt("and-wordview-count-full-ads");
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return defaultValue + DictBoxApp.getInstance().fullAdShownCount * defaultRepeatCount;
    }

    public void onFullAdDismissed() {
    }

    /** A consent screen's answer (request code 9004): nothing here waits on it. */
    public void handleRequestResult(boolean granted) {
    }

    /** A sign-in screen's answer (request code 9005) goes to the caller's callback. */
    public void handleSignInResult(boolean success, ResultCallback callback) {
        // The callback must not be null; each branch calls it without checking.
        if (success) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    public boolean hasPermission(String permissionString)
    {
        // Before API 23, permissions are granted at install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permissionString) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public Context applyNightMode(Context context) {
        // Theme mode 0 follows the system and keeps the current uiMode. Mode 1 forces day and mode
        // 2 forces night, both in AppCompatDelegate and in the copied configuration. Any other
        // value changes nothing. On API 17 and later it returns a new context built from the copy.
        // Older versions update the given resources in place and return the same context.
        int currentNightMode = 0;

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        currentNightMode = configuration.uiMode;

        int themeMode = AppUtils.getThemeMode(context);
        switch (themeMode) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                currentNightMode = Configuration.UI_MODE_NIGHT_NO;
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                DictBoxApp.logSelectContent("","","");
                currentNightMode = Configuration.UI_MODE_NIGHT_YES;
                break;
        }
        // The configuration is copied so the original resources' configuration is not changed on
        // the API 17+ path.
        configuration = new Configuration(configuration);
        configuration.uiMode = currentNightMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = context.createConfigurationContext(configuration);
        } else {
            // Fallback to updating existing configuration for older versions of Android
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    public String getProStoreUrl()
    {
        // Store link to the pro package's listing.
        return "market://details?id=com.dalvifen.dictboxpro";
    }

    public static JSONObject getRootJson() {
        // The in-memory root JSON shared by all preference helpers; null until onCreate reads the
        // file.
        return DictBoxApp.getInstance().preferencesJson;
    }
    JSONObject preferencesJson;

    public static void savePreferences() {
        try {
            // Locks on the root object so concurrent saves write one after another. Each save
            // writes the whole JSON, and failures are only logged.
            synchronized (DictBoxApp.getRootJson()) {
                FileUtils.writeStringToFile(new File(DictBoxApp.getInstance().getPreferencesFilePath()), DictBoxApp.getRootJson().toString());
            }
        }catch (Exception ex)
        {
            if (ex.getMessage()!=null)
                Log.d("", ex.getMessage());
        }

    }

    public static boolean setPref(String key, Object value) {
        // A null value removes the key. The change is in memory only until savePreferences runs.
        // put throws JSONException for values org.json refuses, such as a non-finite double, and
        // that case returns false.
        try {
            if (value != null) {
                DictBoxApp.getRootJson().put(key,value);
            }else{
                DictBoxApp.getRootJson().remove(key);
            }
            return true;
        }catch (JSONException ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    public static void removePref(String key)
    {
        setPref(key, null);
    }

    /**
     * Puts saved settings into effect. Each setting is read from the root JSON where it is used, so
     * once saved it is in effect: the Dropbox backup schedule is read back by
     * BackupDialog.getBackupDays(), and no timer runs it, as auto backup with Dropbox is deprecated
     * (showAutoBackupDeprecated).
     */
    public static void applyPreferences() {
    }
    public static Date getDateFromPrefs(String prefName) {
        // Reads the "yyyy-MM-dd HH:mm:ss" format that setDatePref writes, in the device's default
        // time zone. A missing key or unparsable text returns null.
        try {
            String dateString = DictBoxApp.getRootJson().getString(prefName);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateString);
            return date;
        }catch (Exception ex)
        {
            return null;
        }
    }

    public static boolean setDatePref(Date date, String prefName) {
        // A null date makes format throw, which returns false; like setPref, it changes memory
        // only.
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = sdf.format(date);

            DictBoxApp.getRootJson().put(prefName, dateString);
            return true;
        }catch (Exception ex)
        {
            return false;
        }
    }

    static FirebaseAnalytics firebaseAnalytics;

    public static synchronized FirebaseAnalytics getFirebaseAnalytics() {
        // Created lazily on first use; synchronized so only one instance is stored.
        if (firebaseAnalytics== null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getInstance());
        }
        return firebaseAnalytics;

    }
    public static void logSelectContent(String contentType, String itemID, String value) {
        try{
            Bundle bundle = new Bundle();
            // The "" + concatenation turns a null argument into the text "null" rather than
            // failing.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "" + contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + itemID);
            bundle.putString(FirebaseAnalytics.Param.VALUE, "" +value);
            DictBoxApp.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void logEvent(String eventName, double value)
    {
        try {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            // Every event gets the "zzz_" prefix and is then cut to 40 characters, the maximum
            // length Firebase accepts for event names. For example, a 40-character name loses its
            // last four characters after prefixing.
            eventName = "zzz_" + eventName;
            eventName = eventName.substring(0, Math.min(40, eventName.length()));
            DictBoxApp.getFirebaseAnalytics().logEvent(eventName, bundle);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
