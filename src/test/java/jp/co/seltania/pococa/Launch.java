/*
 * Starts the app's activity under Robolectric from system properties and asserts nothing. It seeds
 * a saved login, works out which activity a launcher or browsable intent reaches, starts that
 * activity and replays a space-separated list of steps against it. step() sends each step to a
 * small static helper that performs one user action and then drains the main looper. report() then
 * prints the WebView state, any showing dialog, started intents, launcher entries and saved
 * preferences. The helpers are package-visible so MainActivityTest reuses the same actions, and
 * the final screen, with any showing dialog drawn over it, is saved as a PNG.
 */
package jp.co.seltania.pococa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.client.android.Intents;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the app on its host, Robolectric, as a phone would: not a test.
 * mvn test -Dtest=Launch [-Durl=https://www.cardapp.example/...] [-Dloginid=ID] [-Dsteps="STEP ..."]
 * Then does what its user does, step by step (see README), prints what the screen shows after each,
 * and writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // the refresh spinner's animation, which calls its listener, ends while the view draws
        ShadowView.setUseRealDrawTraversals(true);
        Application app = RuntimeEnvironment.getApplication();
        String loginId = System.getProperty("loginid");
        // Saving the id before the activity is built lets onCreate find it as if an earlier run
        // had stored it, and commit() writes synchronously, so the value is in place before
        // setup().
        if (loginId != null) {
            // what an earlier run of the app left on the phone
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.login_id), loginId).commit();
        }
        PackageManager packageManager = app.getPackageManager();
        String url = System.getProperty("url");
        // Without a url property the package's own launcher intent is used; otherwise a browsable
        // VIEW intent is built, so resolution picks whichever activity declares a matching filter.
        Intent intent = url == null
                ? packageManager.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity gives null when nothing matches, so a url that no activity handles stops
        // the run here with a NullPointerException.
        ActivityInfo info = packageManager.resolveActivity(intent, 0).activityInfo;
        // For an activity-alias the resolved name is the alias, and targetActivity holds the real
        // class that Class.forName can load.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        // Runs whatever setup posted to the main looper, so the first report already shows its
        // effects.
        idle();
        // the WebView loads nothing here: its history and page callbacks stand in for the pages
        WebView webView = activity.findViewById(R.id.webView);
        // The shadow WebView records only the last loadUrl and keeps no history, so that URL is
        // pushed by hand and the success callbacks make the activity's client treat the first page
        // as finished.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        System.out.println("title: " + activity.getActionBar().getTitle());
        report(activity);
        // Splitting an empty string still yields one empty element, and leading spaces yield one
        // too, so the isEmpty check skips these; runs of spaces between steps act as a single
        // separator.
        for (String step : System.getProperty("steps", "").split(" +")) {
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                step(controller, step);
                report(activity);
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the class's native graphics mode is
        // what makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog has its own window, which the decor view's draw does not include, so it is
        // painted on the same canvas, centred; a 1080x1920 screen with a 900x400 box gives an
        // offset of (90, 760).
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The path is relative to the process's working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void step(ActivityController<? extends Activity> controller, String step) {
        Activity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        // arg is everything after the first colon, so URLs keep their own colons; for a step with
        // no colon indexOf gives -1 and arg is the whole step.
        String arg = step.substring(step.indexOf(':') + 1);
        switch (step.split(":")[0]) {
            case "link": link(webView, arg); break;
            // Loads a URL as if the page navigated by itself, without asking the client, unlike
            // link.
            case "page": shadowOf(webView).pushEntryToHistory(arg); webView.loadUrl(arg); break;
            case "scan": scan(activity, Activity.RESULT_OK, arg); break;
            case "cancel": scan(activity, Activity.RESULT_CANCELED, null); break;
            case "yes": case "ok": answer(AlertDialog.BUTTON_POSITIVE); break;
            case "no": answer(AlertDialog.BUTTON_NEGATIVE); break;
            case "back": back(activity); break;
            case "scroll": scroll(webView, Integer.parseInt(arg)); break;
            case "pull": pull(activity.findViewById(R.id.swiper_for_webview)); break;
            // Follows the order Android uses to hand a running single-task activity a new intent:
            // pause, onNewIntent, then resume.
            case "open": controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))).resume(); break;
            // The argument is a package name, which is sent as the package: URI of a removal
            // broadcast.
            case "removed": activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + arg))); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        // Runs work posted by the step so that the following report sees its outcome.
        idle();
    }

    private static void report(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiper_for_webview);
        System.out.println("webview: " + shadowOf(webView).getLastLoadedUrl()
                + ", went back " + shadowOf(webView).getGoBackInvocations()
                + ", reloaded " + shadowOf(webView).getReloadInvocations()
                + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? ", loading" : "")
                + (swipe.isRefreshing() ? ", refreshing" : "") + (swipe.isEnabled() ? "" : ", pull off"));
        // getLatestDialog keeps returning the last dialog even after it closes, so only a showing
        // one is printed; the cast assumes that every dialog the app shows is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage().toString().replace("\n", " "));
        }
        // getNextStartedActivity removes each intent from the shadow's queue, so each started
        // activity is printed once, in the report that follows it.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        System.out.println("launcher: " + launcher(activity) + ", saved: "
                + PreferenceManager.getDefaultSharedPreferences(activity).getAll()
                + (activity.isFinishing() ? ", finished" : ""));
    }

    static void idle() {
        // Runs every task already due on the main looper; under Robolectric's paused looper,
        // posted work runs only when the looper is idled like this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView asks MainActivity's client about a link that the page opens, and opens it unless the client took it. */
    static void link(WebView webView, String url) {
        // The request has the shape of a tapped main-frame GET; the client decides only from what
        // this object returns.
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // When the client declines, the WebView loads the page itself; the shadow keeps no
        // history, so the entry is added by hand.
        if (!taken) {
            shadowOf(webView).pushEntryToHistory(url);
            webView.loadUrl(url);
        }
        idle();
    }

    /** The scanner hands back what the camera read; returns the scanner's intent. */
    static Intent scan(Activity activity, int resultCode, String contents) {
        // Takes the latest startActivityForResult intent off the queue; if none was started,
        // reading .intent throws.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult calls onActivityResult with the request code of the original call; the
        // text travels under the scanner library's result key and is null for a cancel.
        shadowOf(activity).receiveResult(scanner, resultCode, new Intent().putExtra(Intents.Scan.RESULT, contents));
        idle();
        return scanner;
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static void back(Activity activity) {
        // Both down and up are sent because the platform's default back handling acts on the
        // key-up that follows a tracked key-down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The page scrolls to y; the layout pass stands in for the frame that a scrolling WebView draws. */
    static void scroll(WebView webView, int y) {
        webView.scrollTo(0, y);
        // The layout request followed by idle() gives the activity the layout pass in which its
        // scroll-dependent code runs.
        webView.requestLayout();
        idle();
    }

    /** A finger drags down the page from near its top. */
    static void pull(SwipeRefreshLayout swipe) {
        long time = SystemClock.uptimeMillis();
        // At x=200 the finger lands at y=100, moves slightly to 130, then drags to 900 and lifts
        // there, 10 ms per event; the 800 px drag exceeds the distance the layout needs to start a
        // refresh.
        float[] ys = {100, 130, 900, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, actions[i], 200, ys[i], 0));
        }
        // Moving the clock forward two seconds lets the spinner animation finish and its refresh
        // listener run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The launcher entries that the home screen shows. */
    static String launcher(Activity activity) {
        // Only enabled components match this query, so enabling or disabling an alias changes the
        // result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        List<ResolveInfo> entries = activity.getPackageManager().queryIntentActivities(main, 0);
        return entries.stream().map(entry -> entry.activityInfo.name).collect(Collectors.joining(","));
    }
}
