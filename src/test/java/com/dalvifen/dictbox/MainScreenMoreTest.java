/*
 * Drives MainActivity's work outside plain lookups: drawer entries, the options menu, words sent
 * by other apps or notifications, the clipboard, voice search, the meaning page's links, ad popups
 * on back and resume, and results from screens it started. The MainScreenTest.RecordingWebView
 * shadow records every URL loaded into the meaning page, and lastScript reads that record. start()
 * installs the bundled dictionaries, builds the activity and empties the queues of activities and
 * services that startup launched, so next() and the result queue hold only what the test itself
 * caused. The other helpers stand in for user actions: menu items, the Enter key, drawer taps,
 * dialog buttons and rows, page callbacks, and pause and resume. tearDown resets the singletons
 * after each test.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.dalvifen.dictbox.activity.AccountActivity;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.LiveTranslationActivity;
import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.RelatedAppActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.model.LanguageInfo;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxku.R;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.arasthel.googlenavdrawermenu.models.NavigationItem;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The main screen's other jobs: drawer, menu, lookups from outside, voice, page links, back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class MainScreenMoreTest {
    /**
     * Kept so that tests can pause, resume, stop and restart the screen, or hand it a new intent.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** The app as it starts, with its dictionaries ready, from the intent a caller sends (null: the launcher). */
    MainActivity start(Intent intent) throws Exception {
        TestSupport.installBundledDicts();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        // The non-short-circuit | pops all three queues on each pass, so the loop ends only once
        // startup's started activities, results and services are all used up.
        while (shadowOf(activity).getNextStartedActivity() != null | shadowOf(activity).getNextStartedActivityForResult() != null
                | shadowOf(activity).getNextStartedService() != null) {
            // the start's own requests (speech data check, billing)
        }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    void enter(String word) {
        // Typing into the search box and pressing Enter is how a word is looked up; the title then
        // shows it.
        activity.searchInput2.setText(word);
        activity.onKey(activity.searchInput2, android.view.KeyEvent.KEYCODE_ENTER,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        idle();
    }

    String title() {
        return activity.actionBarTitle.getText().toString();
    }

    DrawerLayout drawer() {
        return activity.findViewById(R.id.navigation_drawer_container);
    }

    /** The drawer slides as the screen draws: time passes and it scrolls. */
    boolean drawerOpen() {
        // Each 300 ms step lets the drawer's slide go on, and computeScroll moves it; five steps
        // give it time to finish opening or closing.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            drawer().computeScroll();
        }
        return drawer().isDrawerOpen(GravityCompat.START);
    }

    ListView drawerList() {
        // The drawer's entry list is its last child.
        return (ListView) drawer().getChildAt(drawer().getChildCount() - 1);
    }

    int entry(int id, String title) {
        for (int i = 0; i < drawerList().getAdapter().getCount(); i++) {
            NavigationItem item = (NavigationItem) drawerList().getAdapter().getItem(i);
            // Several entries share id 8 and differ by title, so a title can be given to pick one;
            // a null title matches the first entry with that id.
            if (item.id == id && (title == null || title.equals(item.title))) {
                return i;
            }
        }
        // -1 means no such entry, which tap() treats as a failure.
        return -1;
    }

    /** Taps a drawer entry; what it started, if it started a screen. */
    Intent tap(int id, String title) {
        int position = entry(id, title);
        assertTrue("no drawer entry " + id + " " + title, position >= 0);
        drawerList().performItemClick(null, position, position);
        idle();
        // Null when the entry started no screen, for example when it showed a dialog or a toast.
        return next();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package and a launcher activity, so the app finds the companion app
        // installed and can build its launch intent.
        shadowOf(DictBoxApp.getInstance().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(DictBoxApp.getInstance().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) DictBoxApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses a button on the most recent alert dialog and runs the work it posts.
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    void resume() {
        // Pause then resume runs the checks the screen makes on coming back, such as the
        // clipboard, preferences and the sign-in state.
        controller.pause().resume();
        idle();
    }

    WebView page() {
        return activity.findViewById(R.id.webViewMeanings);
    }

    /** The meaning page has loaded: the main screen fills it. */
    void pageFinished() {
        shadowOf(page()).getWebViewClient().onPageFinished(page(), "file:///android_asset/js/meaning.html");
        idle();
    }

    /** A link of the meaning page is tapped. */
    void link(String url) {
        // Sends a link to the page's WebViewClient as if the user had tapped it in the page.
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
        idle();
    }

    String lastScript(String start) {
        String found = null;
        for (String url : ((MainScreenTest.RecordingWebView) org.robolectric.shadow.api.Shadow.extract(page())).loaded) {
            // Keeps the last recorded URL with this prefix, so a later script of the same kind
            // wins; null when none was loaded.
            found = url.startsWith(start) ? url : found;
        }
        return found;
    }

    String firstDict() {
        // The dictionary whose result is first, which shows the current order.
        return activity.results.get(0).dict.getId();
    }

    @SuppressWarnings("unchecked")
    <T extends DialogFragment> T fragment(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of a list dialog fragment that reads text. */
    void choose(String tag, String text) {
        AlertDialog dialog = (AlertDialog) fragment(tag).getDialog();
        ListView rows = dialog.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched on their toString text; a missing row fails the test rather than
            // tapping nothing.
            if (text.equals(rows.getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + tag);
    }

    @Test
    public void drawerEntriesOpenTheirScreensPagesAndApps() throws Exception {
        // The local server supplies the app configuration and is stopped in finally even if the
        // wait fails.
        LocalAppServer server = TestSupport.serveAppConfig();
        try {
            start(null);
            // app-config's apps that are not installed join the drawer
            TestSupport.waitUntil(() -> entry(8, "Word Games") >= 0);
        } finally {
            TestSupport.stopAppServer(server);
        }
        menu(android.R.id.home);
        assertTrue(drawerOpen());
        // Opening a screen from the drawer also closes the drawer.
        assertEquals(BackupSyncActivity.class.getName(), screen(tap(16, null)));
        assertFalse(drawerOpen());
        assertEquals(ListFlashCardActivity.class.getName(), screen(tap(9, null)));
        assertEquals(WordReminderActivity.class.getName(), screen(tap(10, null)));
        assertEquals(DictsManagerActivity.class.getName(), screen(tap(7, null)));
        assertEquals(PreferenceActivity.class.getName(), screen(tap(5, null)));
        assertEquals(WebBrowserActivity.class.getName(), screen(tap(24, null)));
        assertEquals(AccountActivity.class.getName(), screen(tap(25, null)));
        String pkg = activity.getPackageName();
        // These entries open store or web pages as view intents, and only the URI is checked.
        assertEquals("market://details?id=com.dalvifen.dictboxpro", tap(3, null).getDataString());
        assertEquals("market://details?id=com.dalvifen.translator", tap(8, "Translator").getDataString());
        assertEquals("market://details?id=com.dalvifen.wordgames", tap(8, "Word Games").getDataString());
        assertEquals("https://www.company.example/privacy-policy", tap(19, null).getDataString());
        assertEquals("https://facebook.com/exampleapp", tap(15, null).getDataString());
        assertEquals("market://details?id=" + pkg, tap(6, null).getDataString());

        // Feedback is sent through a chooser: the mail intent is wrapped in the chooser's
        // EXTRA_INTENT, with the package and Android version in the text.
        Intent mail = tap(13, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("AppId: " + pkg + "\nAndroid version: "));
        Intent share = tap(2, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(pkg));

        // Restore purchases starts no screen; with none found it shows a toast, and the user stays
        // unpaid.
        assertNull(tap(20, null));
        assertEquals("No previous purchases were found.", ShadowToast.getTextOfLatestToast());
        assertFalse(DictBoxApp.isProUser());

        // The camera entry opens a bottom sheet. Its scan button starts the OCR screen for a
        // result with request code 9003 and auto focus on, and it closes the sheet.
        assertNull(tap(17, null));
        BottomSheetDialog camera = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        camera.findViewById(R.id.btnWordScan).performClick();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OcrCaptureActivity.class.getName(), screen(scan.intent));
        assertEquals(9003, scan.requestCode);
        assertTrue(scan.intent.getBooleanExtra("AutoFocus", false));
        assertFalse(camera.isShowing());

        // entries built only below Android Q (live translation) or for more than three apps (more apps)
        activity.navigationItemListener.onSectionSelected(new NavigationItem(14, 1, "", "", 0));
        assertEquals(LiveTranslationActivity.class.getName(), screen(next()));
        activity.navigationItemListener.onSectionSelected(new NavigationItem(11, 1, "", "", 0));
        Intent moreApps = next();
        assertEquals(RelatedAppActivity.class.getName(), screen(moreApps));
        assertEquals("", moreApps.getStringExtra("MOREAPP"));
    }

    @Test
    public void quickSearchFromTheDrawerTheHomeListOrTheMenuAsksForTheOverlayPermissionFirst() throws Exception {
        start(null);
        // Quick search can be started three ways: the drawer entry, row 1 of the home list, and
        // the menu action. Each way is checked with the permission off and then on.
        List<Runnable> ways = Arrays.asList(
                () -> tap(4, null),
                () -> ((ListView) activity.findViewById(R.id.listViewWords)).performItemClick(null, 1, 1),
                () -> menu(R.id.action_quicksearch));
        for (Runnable way : ways) {
            ShadowSettings.setCanDrawOverlays(false);
            way.run();
            idle();
            // Without the overlay permission the app explains why, and answering yes opens the
            // system's overlay settings for this package with request code 106; no service is
            // started.
            assertEquals(activity.getString(R.string.text_ask_quick_search_permission),
                    shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
            IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
            assertEquals(106, settings.requestCode);
            assertNull(shadowOf(activity).getNextStartedService());

            ShadowSettings.setCanDrawOverlays(true);
            way.run();
            idle();
            // With the permission granted, the same action starts the floating service.
            assertEquals(ServiceFloating.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void translatorEntriesOpenTheirCompanionAppOrItsStorePageOnYes() throws Exception {
        start(null);
        // Pairs of drawer id and companion package; each entry opens its package.
        String[][] apps = {{"22", "evolly.app.translatez"}, {"21", "xbean.image.picture.translate.ocr"},
                {"12", "com.dalvifen.translator"}};
        for (String[] app : apps) {
            int id = Integer.parseInt(app[0]);
            assertNull(tap(id, null));
            // When the app is not installed, a dialog offers the store page: no starts nothing,
            // and yes opens the package's store page.
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertNull(next());
            tap(id, null);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals("market://details?id=" + app[1], next().getDataString());

            install(app[1]);
            // Once installed, the entry launches the app in a new, cleared task.
            Intent launch = tap(id, null);
            assertEquals(app[1], launch.getComponent().getPackageName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    launch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        // the meaning page's "More Translations" link sends the text to the installed translator
        WebView page = activity.findViewById(R.id.webViewMeanings);
        // The text after "&" is URL-encoded and reaches the translator decoded, under "sentences".
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dbevent://openTranslatorApp&good%20morning");
        Intent sent = next();
        assertEquals("com.dalvifen.translator", sent.getComponent().getPackageName());
        assertEquals("good morning", sent.getStringExtra("sentences"));
    }

    @Test
    public void optionsMenuActionsOpenTheirScreensAndPanels() throws Exception {
        start(null);
        menu(R.id.action_preference);
        assertEquals(PreferenceActivity.class.getName(), screen(next()));
        menu(R.id.action_manageonlineDict);
        assertEquals(ReOrderActivity.class.getName(), screen(next()));
        menu(R.id.action_dicts_manager);
        IntentForResult manager = shadowOf(activity).getNextStartedActivityForResult();
        // Each is checked together with its request code: 1 for the dictionaries manager and 2 for
        // the lists screen.
        assertEquals(DictsManagerActivity.class.getName() + " 1", screen(manager.intent) + " " + manager.requestCode);
        menu(R.id.action_wordbook);
        IntentForResult lists = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BookmarkActivity.class.getName() + " 2", screen(lists.intent) + " " + lists.requestCode);
        menu(R.id.action_shareDictBox);
        assertTrue(((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
        menu(R.id.action_adfreeVersion);
        assertEquals("market://details?id=com.dalvifen.dictboxpro", next().getDataString());
        menu(R.id.action_ocr);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());

        enter("water");
        enter("big");
        // Prev and next move through the words looked up in this session, water then big.
        menu(R.id.action_prev);
        assertEquals("water", title());
        menu(R.id.action_next);
        assertEquals("big", title());
        menu(R.id.action_history);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutListView).getVisibility());
        menu(R.id.action_search);
        // The search action clears the current word and puts the focus in the search box.
        assertEquals("", activity.currentWord);
        assertTrue(activity.searchInput2.isShown() && activity.searchInput2.hasFocus());
        // The home button opens the drawer, and a second press closes it.
        menu(android.R.id.home);
        assertTrue(drawerOpen());
        menu(android.R.id.home);
        assertFalse(drawerOpen());
    }

    @Test
    public void theStarsListDialogAlsoTogglesRememberedAndOwnListsAndOpensNotesAndTheListManager() throws Exception {
        start(null);
        WordListManager.getInstance().getOrCreateList("Verbs");
        enter("water");
        for (String row : new String[]{"Remembered", "Verbs", "Notes", "Manage lists"}) {
            // The list dialog is opened again for each row, since a tap acts on it and it must be
            // shown again for the next row.
            menu(R.id.action_bookmark);
            ListView rows = fragment("BookmarkDialog").getDialog().findViewById(R.id.listWords);
            for (int i = 0; i < rows.getCount(); i++) {
                if (row.equals(((com.dalvifen.dictbox.model.BookmarkGroup) rows.getItemAtPosition(i)).title)) {
                    rows.performItemClick(rows.getChildAt(i), i, i);
                }
            }
            idle();
        }
        // Rows for the Remembered list and for the user's own list add the word, Notes opens the
        // notes dialog, and Manage lists opens the list order screen.
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("water"));
        assertTrue(WordListManager.getInstance().getOrCreateList("Verbs").containsWord("water"));
        assertEquals("Added To Verbs", ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment("NotesDialog"));
        assertEquals(WordListOrderActivity.class.getName(), screen(next()));
    }

    @Test
    public void aWordFromTheBubbleOrSelectedTextIsLookedUpAtStartAndWhileTheScreenIsOpen() throws Exception {
        // The "word" extra is looked up as soon as the screen starts.
        start(new Intent(DictBoxApp.getInstance(), MainActivity.class).putExtra("word", "water"));
        assertEquals("water", title());
        // Selected text sent while the screen is open is looked up with its spaces trimmed.
        controller.newIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, " big "));
        idle();
        assertEquals("big", title());
        // the system offers the screen for selected and for shared text
        for (String action : new String[]{Intent.ACTION_PROCESS_TEXT, Intent.ACTION_SEND}) {
            // The manifest offers MainActivity for both plain-text actions.
            List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(
                    new Intent(action).setType("text/plain"), 0);
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
    }

    @Test
    public void sharedTextIsLookedUpOnceNotAgainWhenTheScreenComesBack() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "water"));
        assertEquals("water", title());
        // After the user looks up something else, a resume must not look up the shared text again.
        enter("big");
        resume();
        assertEquals("big", title());
    }

    @Test
    public void clipboardTextIsLookedUpWhenTheSettingIsOnIfShortAndNew() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) DictBoxApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "water"));
        start(null);
        // Startup does not look up the clipboard; the lookup follows only once the disable setting
        // is false and the screen resumes.
        assertEquals("", activity.currentWord);
        DictBoxApp.setPref(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY, false);
        resume();
        assertEquals("water", title());
        enter("big");
        // A clip that was already looked up is not looked up again, so "big" stays.
        resume();
        assertEquals("big", title());
        // This clip is 35 characters long, and a clip of thirty characters or more is ignored.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "a clip of thirty characters or more"));
        resume();
        assertEquals("big", title());
        // With the setting on, " bag " is ignored; once it is off again, the next resume looks it
        // up trimmed.
        clipboard.setPrimaryClip(ClipData.newPlainText("", " bag "));
        DictBoxApp.setPref(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY, true);
        resume();
        assertEquals("big", title());
        DictBoxApp.setPref(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY, false);
        resume();
        assertEquals("bag", title());
    }

    @Test
    public void theReminderNotificationOpensItsWordWithThePromptItsActionTheReminderScreen() throws Exception {
        // the intents service.WordListService's notification sends
        Intent open = new Intent(DictBoxApp.getInstance(), MainActivity.class).putExtra("word", "water")
                .putExtra("open_from_notification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification opens the screen on its word and shows the reminder prompt.
        start(open);
        assertEquals("water", title());
        // The first yes puts the word in Remembered, and the same intent's prompt, answered yes
        // again, takes it out.
        answerPrompt();
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("water"));
        controller.newIntent(open);
        idle();
        answerPrompt();
        assertFalse(WordListManager.getInstance().rememberedList.containsWord("water"));
        // The action extra opens the reminder screen instead of looking up a word.
        controller.newIntent(new Intent(DictBoxApp.getInstance(), MainActivity.class).putExtra("show_notification_list", 1));
        idle();
        assertEquals(WordReminderActivity.class.getName(), screen(next()));
        // "Not learned yet" was saved
        TestSupport.restartApp();
        assertFalse(WordListManager.getInstance().rememberedList.containsWord("water"));
    }

    void answerPrompt() {
        // The prompt is a dialog fragment tagged "WordReminderAlertDialog"; its positive button is
        // the answer.
        DialogFragment prompt = fragment("WordReminderAlertDialog");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void voiceSearchSendsTheRecognizerIntentInTheChosenLanguageAndLooksUpWhatWasSaid() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognizer";
        // A resolvable recognizer is what makes the voice button visible.
        shadowOf(DictBoxApp.getInstance().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        start(null);
        View voice = activity.findViewById(R.id.fabVoiceSearch);
        assertEquals(View.VISIBLE, voice.getVisibility());
        // Offline, a tap only shows a toast and starts no recognizer.
        network(false);
        voice.performClick();
        idle();
        assertEquals("Voice recognition requires internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        network(true);
        // A long press opens the language list; the chosen Kurdish entry becomes the language the
        // recognizer intent carries.
        voice.performLongClick();
        idle();
        choose("VoiceLangDialog", new LanguageInfo("ku").name);
        voice.performClick();
        idle();
        IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals("ku", speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Voice search uses request code 4, both from the button and from the menu action below.
        assertEquals(4, speech.requestCode);
        // The recognizer returns candidates, and the first one, water, is looked up.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("water", "waiter"))));
        idle();
        assertEquals("water", title());
        menu(R.id.action_googleVoice);
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void meaningPageLinksLookUpAWordAndTheTitleMenuMovesManagesAndShares() throws Exception {
        start(null);
        enter("water");
        pageFinished();
        // each dictionary's title is a link to its menu
        assertTrue(lastScript("javascript:setMeaningContent(").contains("dbevent:\\/\\/webview_onDictTitleClicked&amp;en_en"));
        // en_ku comes first at the start, so each move below shows up in firstDict.
        assertEquals("en_ku", firstDict());
        link("dbevent://webview_onDictTitleClicked&en_en");
        choose("QuickDictOrderDialog", "Move Up");
        assertEquals("en_en", firstDict());
        link("dbevent://webview_onDictTitleClicked&en_en");
        choose("QuickDictOrderDialog", "Move Down");
        assertEquals("en_ku", firstDict());
        link("dbevent://webview_onDictTitleClicked&en_en");
        choose("QuickDictOrderDialog", "Move to First");
        assertEquals("en_en", firstDict());
        link("dbevent://webview_onDictTitleClicked&en_en");
        choose("QuickDictOrderDialog", "Manage Dictionaries");
        assertEquals(DictsManagerActivity.class.getName(), screen(next()));
        link("dbevent://webview_onDictTitleClicked&en_en");
        choose("QuickDictOrderDialog", "Share");
        // Share asks the page for the dictionary's text through JavaScript, and the text the
        // callback returns is shared through a chooser.
        assertEquals("getDictMeaningAsText('en_en');", shadowOf(page()).getLastEvaluatedJavascript());
        shadowOf(page()).getLastEvaluatedJavascriptCallback().onReceiveValue("English Dictionary water the clear liquid");
        Intent shared = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("English Dictionary water the clear liquid", shared.getStringExtra(Intent.EXTRA_TEXT));

        // quick navigation jumps to a dictionary
        activity.doubleTapOnWebView(null, "");
        idle();
        choose("QuickNavigationDialog", DictManager.getInstance().getDictByName("en_ku").getTitle());
        assertEquals("javascript:jumpToSelectDict('en_ku');", lastScript("javascript:jumpToSelectDict"));
        assertEquals("javascript:showDictionaryMeaningWithId('en_ku');", lastScript("javascript:showDictionaryMeaningWithId"));

        // a tapped word is looked up in the quick lookup panel
        link("bword://big.");
        assertEquals("big", activity.searchInput.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutQuickLookupView).getVisibility());
        assertNotNull(WordListManager.getInstance().historyList.findWord("big"));
    }

    @Test
    public void laterLookupsFillTheLoadedMeaningPageSoItsOptionsStay() throws Exception {
        start(null);
        enter("bread");
        pageFinished();
        // Once the page reports that its meaning is loaded, later lookups are written into the
        // same page.
        link("dbevent://onMeaningLoaded");
        List<String> loaded = ((MainScreenTest.RecordingWebView) org.robolectric.shadow.api.Shadow.extract(page())).loaded;
        loaded.clear();
        enter("water");
        // The page URL is not loaded again; only the setMeaningContent script brings the new word.
        assertFalse(loaded.contains(activity.getMeaningPageUrl()));
        assertTrue(lastScript("javascript:setMeaningContent(").contains("water"));
    }

    @Test
    public void theMeaningPageWordsAreTappableAndOnceLoadedItsOptionsOpenTheirScreens() throws Exception {
        start(null);
        enter("bread");
        pageFinished();
        // Each word of a meaning is wrapped in a span that calls wlinkClicked.
        assertTrue(lastScript("javascript:setMeaningContent(").contains("<span onclick=\\\"wlinkClicked(this)\\\">water <\\/span>"));
        // the page's wlinkClicked, [before, word, after], a second after the screen's last action
        Thread.sleep(1000);
        // The link carries the words before and after the tapped one, and after a second's delay
        // only the middle one, water, is looked up.
        link("dbevent://webview_onWLinkClicked&" + Uri.encode("[\"flour,\",\"water\",\"and\"]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("water", activity.searchInput.getText().toString());

        link("dbevent://onMeaningLoaded");
        // After the meaning loads, the options part of the page is shown, and its links open a web
        // search for the current word, the online dictionaries, the dictionaries manager, or the
        // translator install prompt.
        assertNotNull(lastScript("javascript:showOptionContent();"));
        link("dbevent://webview_openGoogle");
        assertEquals("https://www.google.com/search?q=bread", next().getDataString());
        link("dbevent://webview_openWebDictionaries");
        assertEquals(OnlineActivity.class.getName(), screen(next()));
        link("dbevent://webview_installMoreDictionaries");
        assertEquals(DictsManagerActivity.class.getName(), screen(next()));
        link("dbevent://webview_openComboTranslator");
        assertEquals(activity.getString(R.string.text_ask_install_translator),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the bottom area's button shows the bar, whose button opens the online dictionaries
        ViewGroup bottom = activity.findViewById(R.id.layoutBottomArea);
        // The last child of the bottom area shows the tools bar, and the bar's first child opens
        // the online dictionaries.
        bottom.getChildAt(bottom.getChildCount() - 1).performClick();
        ViewGroup bar = activity.findViewById(R.id.barBottomTools);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.getChildAt(0).performClick();
        assertEquals(OnlineActivity.class.getName(), screen(next()));
    }

    @Test
    public void speakersOfTheMeaningPageSpeakInTheirLanguageAndHiddenMeaningsAreKept() throws Exception {
        TestSupport.installTextToSpeech();
        // Both languages are made available, so the speakers can switch the engine to them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ku"));
        network(true);
        start(null);
        enter("water");
        pageFinished();
        assertTrue(lastScript("javascript:setMeaningContent(").contains("b-sspk-ex"));
        // An example speaker's JSON gives the language, and the current word is spoken in en-GB.
        link("dbevent://webview_onExSpeakerClicked&" + Uri.encode("{\"lang\":\"en-GB\"}"));
        TestSupport.waitUntil(() -> Locale.UK.equals(shadowOf(SoundPlayer.getInstance().tts).getCurrentLanguage()));
        assertEquals("water", shadowOf(SoundPlayer.getInstance().tts).getLastSpokenText());
        // A translator speaker speaks the sentence it carries, in its own language.
        link("dbevent://webview_onTranslatorSpeakerClicked&" + Uri.encode("{\"lang\":\"ku\",\"sentences\":\"av\"}"));
        TestSupport.waitUntil(() -> "av".equals(shadowOf(SoundPlayer.getInstance().tts).getLastSpokenText()));
        assertEquals(new Locale("ku"), shadowOf(SoundPlayer.getInstance().tts).getCurrentLanguage());
        // A dictionary's speaker speaks the current word.
        link("dbevent://onDictSpeakerClicked&en_ku");
        TestSupport.waitUntil(() -> "water".equals(shadowOf(SoundPlayer.getInstance().tts).getLastSpokenText()));

        // Hiding a dictionary's meaning is saved to the JSON settings when the screen stops.
        link("dbevent://onMeaningHidden&en_ku");
        controller.pause().stop();
        assertEquals("[\"en_ku\"]", DictBoxApp.getRootJson().getJSONArray("hidden-dicts").toString());
        controller.start().resume();
        enter("big");
        pageFinished();
        // The next page gets the hidden list as the last argument of setMeaningContent, and
        // showing the meaning again empties the list.
        assertTrue(lastScript("javascript:setMeaningContent(").endsWith("','[\"en_ku\"]');"));
        link("dbevent://onMeaningShown&en_ku");
        assertTrue(activity.getHiddenDicts().isEmpty());
    }

    @Test
    public void aPictureChosenForTheWordShowsOnItsNextLookups() throws Exception {
        File chosen = File.createTempFile("picture", ".png");
        // Any readable file will do, since the images screen only passes its path on.
        FileUtils.writeByteArrayToFile(chosen, new byte[]{1, 2, 3});
        start(null);
        enter("water");
        link("dbevent://changePictureImage");
        IntentForResult pictures = shadowOf(activity).getNextStartedActivityForResult();
        OnlineImagesActivity images = Robolectric.buildActivity(OnlineImagesActivity.class, pictures.intent).setup().get();
        WebView found = images.findViewById(R.id.webViewImages);
        // The long-pressed spot is made to be an image at the file's URI; answering yes makes the
        // images screen finish with that picture as its result.
        shadowOf(found).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, chosen.toURI().toString()));
        images.onLongClick(found);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(images::isFinishing);
        shadowOf(activity).receiveResult(pictures.intent, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        ((MainScreenTest.RecordingWebView) org.robolectric.shadow.api.Shadow.extract(page())).loaded.clear();

        // Looking up another word and then water again rebuilds water's page, which now uses the
        // cached picture.
        enter("big");
        enter("water");
        pageFinished();
        assertEquals("javascript:updatePicDictWithURL('file:///"
                + StringEscapeUtils.escapeEcmaScript(ImageSearchSource.getOriginPath("water")) + "');",
                lastScript("javascript:updatePicDictWithURL("));
    }

    @Test
    public void aWordOfNoKnownLanguageAsksWhichLanguageToPronounceItIn() throws Exception {
        MainScreenTest.installGoogleSpeech();
        start(null);
        // "zzyzx" matches no known language, so play sound asks which language to use, and the
        // word is then spoken in the one chosen.
        enter("zzyzx");
        menu(R.id.action_playSound);
        choose("PronunciationDialog", new LanguageInfo("en").name);
        TestSupport.waitUntil(() -> "zzyzx".equals(shadowOf(activity.textToSpeech).getLastSpokenText()));
    }

    @Test
    public void backClosesTheQuickLookupThenShowsUnpaidUsersTheExitPopupWhenAnAdHasLoaded() throws Exception {
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        link("bword://big");
        // The first back closes the quick lookup panel and leaves the screen open.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutQuickLookupView).getVisibility());
        assertFalse(activity.isFinishing());
        // the stand-in loads no ad: back leaves
        activity.onBackPressed();
        // No ad has loaded at this point, so back finishes the screen; the flag is then reset for
        // the next check.
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        adsLoaded(1);
        // With an ad loaded, back shows the exit popup instead, and its exit button moves the task
        // to the back.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        DialogFragment popup = fragment("NativeAdsExitPopupDialog");
        popup.getDialog().findViewById(R.id.buttonExit).performClick();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** Ads for the dialogs have loaded. */
    void adsLoaded(int count) throws Exception {
        // LoadedAd's constructor is not public, so it is called through reflection with a null ad;
        // count entries are added.
        Constructor<NativeAdsManager.LoadedAd> loaded = NativeAdsManager.LoadedAd.class.getDeclaredConstructor(UnifiedNativeAd.class);
        loaded.setAccessible(true);
        for (int i = 0; i < count; i++) {
            activity.topNativeAd.ads.add(loaded.newInstance((UnifiedNativeAd) null));
        }
    }

    @Test
    public void unpaidUsersComingBackAfterFiveSecondsAwaySeeTheResumePopup() throws Exception {
        // the system starts the manifest's process-lifecycle provider
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.dalvifen.dictboxku.lifecycle-process");
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The app configuration turns on the resume popup, and two loaded ads are given.
        DictBoxApp.getRootJson().put(AppConstants.APP_CONFIG_KEY, new JSONObject().put("db-tbool-interstitial-onresume", true));
        adsLoaded(2);
        controller.pause().stop();
        // the process goes to the background
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A real sleep of 5.1 s takes the time away past five seconds before the screen comes
        // back.
        Thread.sleep(5100);
        controller.restart().resume();
        idle();
        assertNotNull(fragment("NativeAdsExitPopupDialog_Resume"));
    }

    @Test
    public void backLeavesAtOnceForAProUser() throws Exception {
        TestSupport.setProUser();
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A pro user gets no ad manager, so back finishes at once.
        assertNull(activity.topNativeAd);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultsOfTheScreensItStartedAreHandledByTheirRequestCode() throws Exception {
        start(null);
        menu(R.id.action_wordbook);
        IntentForResult lists = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result from the lists screen looks nothing up, and an OK result looks up the
        // word it carries.
        shadowOf(activity).receiveResult(lists.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", activity.currentWord);
        shadowOf(activity).receiveResult(lists.intent, Activity.RESULT_OK, new Intent().putExtra(AppConstants.WORD_SELECTED_KEY, "water"));
        idle();
        assertEquals("water", title());

        menu(R.id.action_ocr);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWordScan).performClick();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan result works the same way: a cancel keeps the current word, and OK looks up the
        // scanned word.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("water", title());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(AppConstants.WORD_SELECTED_KEY, "big"));
        idle();
        assertEquals("big", title());

        link("dbevent://changePictureImage&x");
        IntentForResult pictures = shadowOf(activity).getNextStartedActivityForResult();
        // The picture screen uses request code 5, and its result path is written escaped into the
        // page script.
        assertEquals(5, pictures.requestCode);
        shadowOf(activity).receiveResult(pictures.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AppConstants.IMAGE_URL_PATH_KEY, "/p/big.jpg").putExtra("word", "big"));
        assertEquals("javascript:updatePicDictWithURL('file:///\\/p\\/big.jpg');", lastScript("javascript:updatePicDictWithURL"));

        // back from the settings: the font size chosen there
        int before = page().getSettings().getDefaultFontSize();
        // The font size is read again on resume, so a larger saved value gives a larger default
        // font size.
        DictBoxApp.setPref(AppConstants.FONT_SIZE_KEY, 250);
        resume();
        assertTrue(page().getSettings().getDefaultFontSize() > before);

        // back from a sign-in: the drawer shows the account and moves the sync entry below the manager
        assertTrue(entry(16, null) < entry(7, null));
        DictBoxApp.setPref(AppConstants.GOOGLE_EMAIL_KEY, "ann@example.com");
        FirebaseManager.getInstance().syncing = true;
        // With an email saved and syncing on, a resume shows the email as the drawer's first
        // subtitle and moves the sync entry below the manager.
        resume();
        assertEquals("ann@example.com", ((NavigationItem) drawerList().getAdapter().getItem(0)).subtitle);
        assertTrue(entry(16, null) > entry(7, null));
    }
}
