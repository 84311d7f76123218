/*
 * Robolectric tests of MainActivity covering first start, saved login, link routing, QR scanning,
 * icon switching, back navigation, incoming links, package-removal broadcasts and pull-to-refresh.
 * start() builds the activity through full setup and stores controller, activity and WebView in
 * fields that the small accessors read, so every test must call it before using them. Launch's
 * static helpers supply user actions such as links, scans, dialog answers, back presses and pulls.
 * Robolectric resets preferences and shadows before each test, so preferences written before
 * start() act as what an earlier run left behind.
 */
package jp.co.seltania.pococa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://www.cardapp.example";
    /**
     * HOME ends at the loginid parameter, so a test appends the expected id, or nothing when none
     * is saved.
     */
    private static final String HOME = SITE + "/index.php?appli=android&loginid=";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Drains work posted during setup, such as a dialog shown on first start.
        Launch.idle();
    }

    private void link(String url) {
        Launch.link(webView, url);
    }

    private String launcher() {
        return Launch.launcher(activity);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static AlertDialog dialog() {
        // This is the latest dialog even after it closes, so tests that need one showing check
        // isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void firstStartShowsVersionUpNoticeAndLoadsInitUrl() {
        start(null);
        assertTrue(dialog().isShowing());
        assertTrue(message().startsWith("CardApp!アプリがバージョンアップしました。"));
        assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // With no saved login the activity loads the init page, which carries no loginid.
        assertEquals(SITE + "/index_apli.php?appli=android", loaded());
        assertEquals("CardApp!", activity.getActionBar().getTitle().toString());
        // A PopupMenu is used only to obtain an empty Menu that onCreateOptionsMenu can inflate
        // into.
        Menu menu = new PopupMenu(activity, webView).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void returningMemberLoadsHomeUrlWithIconFlag() {
        // Keys match those the app writes; a y icon flag adds the iconmiyaradi=y parameter to the
        // home URL.
        prefs().edit().putString("login_id", "M42").putString("icon_miyaradi", "y").commit();
        start(null);
        // Null means no dialog was shown at all, so the notice appears only when no login is
        // saved.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(HOME + "M42&iconmiyaradi=y", loaded());
    }

    @Test
    public void loginLinkSavesIdAndLoadsHomeUrl() {
        start(null);
        // The id arrives in the loginid query parameter and is both saved and used to build the
        // home URL.
        link(SITE + "/application/?loginid=M7");
        assertEquals("M7", prefs().getString("login_id", null));
        assertEquals(HOME + "M7", loaded());
    }

    @Test
    public void linksRouteOutsideOrToHome() {
        start(null);
        // Mail, phone and other-host links each start a VIEW intent for outside apps and leave the
        // WebView on the init page.
        for (String url : new String[] {"mailto:info@cardapp.example", "tel:0120000000",
                "https://m.facebook.com/help/", "https://shop.example.org/item"}) {
            link(url);
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
            assertEquals(SITE + "/index_apli.php?appli=android", loaded());
        }
        // Pages of the card site load in the WebView and start nothing outside.
        link(SITE + "/coupon/list.php");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(SITE + "/coupon/list.php", loaded());
        // Another host under the card site's domain is replaced by HOME, here with an empty id
        // because none is saved.
        link("https://beta.cardapp.example/index.php");
        assertEquals(HOME, loaded());
        link("about:blank");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("about:blank", loaded());
    }

    @Test
    public void qrLinkScansAndLoadsConfirmedCardUrl() {
        start(null);
        // The QR link starts the scanner instead of loading a page.
        link(SITE + "/native_qr");
        Intent scan = Launch.scan(activity, Activity.RESULT_OK, SITE + "/shop/1");
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
        // The confirm question shows the scanned URL on its own line.
        assertEquals(SITE + "/shop/1\nへ接続しますか？", message());
        Launch.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SITE + "/shop/1", loaded());
    }

    @Test
    public void qrWarnsOnOtherTextAndIgnoresCancelAndNo() {
        start(null);
        link(SITE + "/native_qr");
        Launch.scan(activity, Activity.RESULT_OK, "hello");
        // Plain text and a non-web scheme both get the same warning, with the scanned text shown
        // first.
        assertEquals("hello\n読み込んだURLが正しくありません。", message());
        link(SITE + "/native_qr");
        Launch.scan(activity, Activity.RESULT_OK, "ftp://www.cardapp.example/shop/2");
        assertEquals("ftp://www.cardapp.example/shop/2\n読み込んだURLが正しくありません。", message());
        AlertDialog warning = dialog();
        link(SITE + "/native_qr");
        Launch.scan(activity, Activity.RESULT_CANCELED, null);
        // A cancelled scan shows no new dialog, so the latest dialog is still the earlier warning.
        assertSame(warning, dialog());
        link(SITE + "/native_qr");
        Launch.scan(activity, Activity.RESULT_OK, SITE + "/shop/2");
        Launch.answer(AlertDialog.BUTTON_NEGATIVE);
        // Answering no leaves the WebView on the page it had before.
        assertEquals(SITE + "/index_apli.php?appli=android", loaded());
    }

    @Test
    public void iconChangeSwapsLauncherAliases() {
        start(null);
        link(SITE + "/native_iconchange");
        assertEquals("アイコンを変更しますか？", message());
        // Before any change only the default alias is enabled as a launcher entry.
        assertEquals("jp.co.seltania.pococa.MainActivity_defualt", launcher());
        Launch.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("jp.co.seltania.pococa.MainActivity_miyaradi", launcher());
        assertEquals("y", prefs().getString("icon_miyaradi", null));
        // A finished page with miyaradi=Y in its query switches back to the default alias and
        // stores n.
        client().onPageFinished(webView, SITE + "/index.php?miyaradi=Y");
        assertEquals("jp.co.seltania.pococa.MainActivity_defualt", launcher());
        assertEquals("n", prefs().getString("icon_miyaradi", null));
    }

    @Test
    public void noOnIconQuestionChangesNothing() {
        start(null);
        link(SITE + "/native_iconchange");
        Launch.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("jp.co.seltania.pococa.MainActivity_defualt", launcher());
        // Answering no writes no flag at all.
        assertNull(prefs().getString("icon_miyaradi", null));
    }

    @Test
    public void backGoesBackExceptOnProtectedPages() {
        start(null);
        // Closes the first-start notice so only the activity's own back handling is exercised.
        dialog().dismiss();
        // The shadow keeps no history, so whether a back is possible is set by hand.
        shadowOf(webView).setCanGoBack(true);
        webView.loadUrl(SITE + "/coupon/list.php");
        Launch.back(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // On the profile page back neither goes back nor finishes the activity.
        webView.loadUrl(SITE + "/myprofile/index.php");
        Launch.back(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With nothing to go back to, back finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        Launch.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardSiteLinkFromOutsideLoadsAtStartAndWhileRunning() {
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/coupon/1"));
        // Checks that the manifest sends browsable card-site links straight to MainActivity as a
        // single task, which is why later links arrive through newIntent instead of a new
        // instance.
        ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(first).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo;
        assertEquals(MainActivity.class.getName(), handler.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, handler.launchMode);
        start(first);
        assertEquals(SITE + "/coupon/1", loaded());
        // Android pauses an activity before it hands it a new intent
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beta.cardapp.example/news"))).resume();
        assertEquals("https://beta.cardapp.example/news", loaded());
        // A link to an outside host delivered while running leaves the current page loaded.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.org/"))).resume();
        assertEquals("https://beta.cardapp.example/news", loaded());
    }

    @Test
    public void packageRemovedBroadcastClearsSavedLogin() {
        prefs().edit().putString("login_id", "M42").putString("icon_miyaradi", "y").commit();
        start(null);
        // Removal of another package leaves the saved login as it was.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:jp.example.other")));
        Launch.idle();
        assertEquals("M42", prefs().getString("login_id", null));
        // Removal of this app's own package clears both the login id and the icon flag.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:jp.co.seltania.pococa")));
        Launch.idle();
        assertFalse(prefs().contains("login_id"));
        assertFalse(prefs().contains("icon_miyaradi"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullReloadsOnlyAtTopAndProgressFollowsLoading() {
        // the refresh spinner's animation, which calls the listener, ends while the view draws
        ShadowView.setUseRealDrawTraversals(true);
        start(null);
        View progress = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiper_for_webview);
        // Calls the client's callback directly, since the shadow WebView loads nothing and fires
        // no page callbacks of its own.
        client().onPageStarted(webView, SITE + "/coupon/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Launch.pull(swipe);
        // A pull at the top of the page reloads once and leaves the spinner running until the page
        // finishes.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(swipe.isRefreshing());
        client().onPageFinished(webView, SITE + "/coupon/");
        // Finishing the page both hides the progress bar and stops the spinner.
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(swipe.isRefreshing());
        Launch.scroll(webView, 300);
        // Once the page is scrolled away from its top, pulling is switched off, so the second pull
        // does not reload.
        assertFalse(swipe.isEnabled());
        Launch.pull(swipe);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
