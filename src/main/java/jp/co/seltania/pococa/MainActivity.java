/*
 * Hosts the web app in a WebView and decides, for each navigation, whether it stays inside, goes
 * to another app or triggers a native action. Pages ask for native features through marker strings
 * in a URL: one starts a QR scan, and one opens the icon-change dialog. A login URL makes the
 * activity capture the login id, store it through CommonCache and move to the home URL, which
 * carries that id. Confirm dialogs pass a request code to yesnoResponce; _link holds the scanned
 * URL between CheckQrcode and the user's answer. The icon choice toggles between two launcher
 * components and is recorded as "y" or "n", which getHomeUrl and the login path read back.
 */
package jp.co.seltania.pococa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class MainActivity extends ComponentActivity {

    private static final String BASE_URL = "https://www.cardapp.example";
    private static final String INIT_URL = BASE_URL + "/index_apli.php?appli=android";
    private static final String HOME_URL = BASE_URL + "/index.php?appli=android";
    /**
     * Matched by substring, so any URL that contains one of these entries anywhere is opened in an
     * outside app instead of the WebView.
     */
    private static final String[] CHECK_URLS = {
            "https://mobile.twitter.com/signup",
            "https://twitter.com/account/begin_password_reset",
            "https://mobile.twitter.com/settings/applications",
            "https://twitter.com/tos?",
            "https://twitter.com/privacy?",
            "https://mobile.twitter.com/login",
            "https://mobile.twitter.com/home",
            "http://twitcasting.tv",
            "https://m.facebook.com/r.php?loc=bottom&refid=9",
            "https://m.facebook.com/login/identify/",
            "https://m.facebook.com/login/?refid=",
            "https://m.facebook.com/?refsrc=",
            "https://m.facebook.com/language.php",
            "https://m.facebook.com/help/",
            "http://twitter.com/intent/tweet?",
            "http://mixi.jp/simplepost/voice?",
            "http://www.facebook.com/sharer.php?",
    };
    /**
     * Request codes passed through yesnoMsg to yesnoResponce to choose what a "yes" does.
     */
    private static final int Link_GO = 1030;
    private static final int ICON_CHANGE = 1040;
    /**
     * Reference to the activity for use inside anonymous classes and lambdas, where this would
     * mean the inner object.
     */
    private Activity _mainActive;
    private WebView _webView;
    /**
     * Scanned URL waiting for confirmation; set in CheckQrcode and loaded only when the Link_GO
     * dialog is answered yes.
     */
    private String _link;
    /**
     * Empty when no login is stored; appended unencoded to the home URL by getHomeUrl.
     */
    private String _loginid;
    private ActivityResultLauncher<ScanOptions> _barLauncher;
    private PackageRceiver _packageReceiver;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private ProgressBar _progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _mainActive = this;

        final IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match them.
        pkgFilter.addDataScheme("package");
        _packageReceiver = new PackageRceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For a package: URI the scheme-specific part is the package name, so the cache is
                // cleared only when the removed package is this app.
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                    CommonCache.removeChche(_mainActive);
                }
            }
        };
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(_packageReceiver, pkgFilter);

        _webView = findViewById(R.id.webView);
        _swipeRefreshLayout = findViewById(R.id.swiper_for_webview);
        _swipeRefreshLayout.setOnRefreshListener(
                () -> _webView.reload()
        );
        // Pull-to-refresh is enabled only while the page is scrolled to the top, so a downward
        // drag on a scrolled page scrolls it instead of reloading.
        _swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(
                () -> _swipeRefreshLayout.setEnabled( _webView.getScrollY() == 0)
        );
        _progressBar = findViewById(R.id.progressBar);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        _webView.setHorizontalScrollBarEnabled(false);
        _webView.setWebViewClient(new WebViewClient(){
            // Returning true stops the WebView from loading the URL itself; false lets it load as
            // usual.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request ) {
                String url = request.getUrl().toString ();

                if ( url.contains("mailto:") || url.contains("tel:") ) {
                    _webView.stopLoading ();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.contains("native_qr")) {
                    _webView.stopLoading ();
                    scanQrcode();
                    return true;
                } else if (url.contains("native_iconchange")) {
                    _webView.stopLoading ();
                    yesnoMsg(_mainActive, "アイコンを変更しますか？",ICON_CHANGE);
                    return true;
                } else {
                    for (String checkurl: CHECK_URLS) {
                        if (url.contains(checkurl)) {
                            _webView.stopLoading();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    }

                    String currentUrl = _webView.getUrl();
                    Uri urlData = Uri.parse(url);
                    String host = urlData.getHost();
                    // For example, a URL containing "/application/?loginid=abc" stores "abc" and
                    // loads the home URL with loginid=abc. If the cached icon flag is "y", a "y"
                    // that yesnoResponce wrote left the default component disabled, so the forced
                    // call takes the reset branch and stores "n" before getHomeUrl runs.
                    if (url.contains("/application/?loginid=")) {
                        _loginid = urlData.getQueryParameter("loginid");
                        CommonCache.saveCacheInfo(_mainActive,_loginid);
                        _webView.stopLoading ();
                        if ( CommonCache.loadCacheIcon(_mainActive).equals("y")) {
                            yesnoResponce(ICON_CHANGE, true);
                        }
                        _webView.loadUrl(getHomeUrl());
                        return true;
                    } else if (host == null || host.equals("api.twitter.com")) {
                        // loaded inside the WebView
                    }
                    else if (currentUrl.contains("cardapp.example/mymembercard/") || !(host.contains("facebook.com") || host.contains("twitter.com"))) {
                        if (isPococaHost(host)) {
                            String url0 = urlData.getScheme() + "://" + host;
                            String url1 = urlData.getScheme() + "://" + host + "/";
                            String url2 = urlData.getScheme() + "://" + host + "/index.php";
                            if (url.equals(url0) || url.equals(url1) || url.equals(url2)) {
                                _webView.stopLoading();
                                _webView.loadUrl(getHomeUrl());
                                return true;
                            }
                        } else {
                            // Hosts outside the site are handed to an outside app through
                            // ACTION_VIEW.
                            _webView.stopLoading();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                _progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Same reset as on login: with the flag at "y", yesnoResponce re-enables the
                // default component and stores "n".
                if (url.contains("miyaradi=Y")) {
                    if ( CommonCache.loadCacheIcon(_mainActive).equals("y")) {
                        yesnoResponce(ICON_CHANGE, true);
                    }
                }
                super.onPageFinished(view, url);
                // Ends the spinner started by a swipe refresh, whichever way the load was started.
                _swipeRefreshLayout.setRefreshing(false);
                _progressBar.setVisibility(View.GONE);
            }
        });

        // Must be registered during onCreate, before the activity starts; a result with null
        // contents, when no code was read, is ignored.
        _barLauncher = registerForActivityResult(new ScanContract(),result -> {
                if(result.getContents() != null) {
                    CheckQrcode(result.getContents());
                }
            });

        // A stored login id goes straight to the home page; otherwise a non-cancelable notice is
        // shown and the initial page is loaded.
        _loginid = CommonCache.loadCacheInfo(this);
        if ( _loginid.length() > 0 ) {
            _webView.loadUrl(getHomeUrl());
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder (this);
            alert.setCancelable(false);
            alert.setMessage("CardApp!アプリがバージョンアップしました。\n既に会員登録されている方は、\n[メニュー] の [会員登録済の方] の [ログイン] から、ログインしてください。");
            alert.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    ;
            });
            alert.create();
            alert.show();

            _webView.loadUrl(INIT_URL);
        }
    }

    /**
     * For example, _loginid "abc" with the icon flag "y" gives HOME_URL +
     * "&loginid=abc&iconmiyaradi=y"; with any other flag the last part is left off.
     */
    private String getHomeUrl() {
        String url = HOME_URL+"&loginid="+_loginid;
        if ( CommonCache.loadCacheIcon(this).equals("y")) {
            url += "&iconmiyaradi=y";
        }
        return url;
    }

    /**
     * Exact, case-sensitive match against the two site hosts; the caller must pass a non-null
     * host.
     */
    private static boolean isPococaHost(String host) {
        return (host.equals("www.cardapp.example") || host.equals("beta.cardapp.example"));
    }

    /**
     * Accepts only http or https, in any case, on one of the site hosts; the null check keeps
     * isPococaHost from receiving null.
     */
    private static boolean isPococaUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null && isPococaHost(host);
    }

    /**
     * Limits decoding to QR codes with no beep and lets the scanner follow device rotation; the
     * result comes back through _barLauncher.
     */
    private void  scanQrcode() {
        ScanOptions options = new ScanOptions();
        options.setBeepEnabled(false);
        options.setOrientationLocked(false);
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        _barLauncher.launch(options);
    }

    /**
     * Not cancelable, so one of the two buttons must be pressed; both pass the request code on to
     * yesnoResponce.
     */
    private void yesnoMsg(Activity activity, String msg, int responce) {
        AlertDialog.Builder alert = new AlertDialog.Builder (activity);
        alert.setCancelable(false);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.button_yes, (dialog, which) -> {
                yesnoResponce(responce,true);
        });
        alert.setNegativeButton(R.string.button_no, (dialog, which) -> {
                yesnoResponce(responce,false);
        });
        alert.create();
        alert.show();
    }

    /**
     * A "no" answer does nothing for either code.
     */
    private void yesnoResponce(int responce, boolean ans) {
        if (!ans) return;
        if (responce == Link_GO) {
            _webView.loadUrl(_link);
        } else if (responce == ICON_CHANGE) {
            String packagename = getPackageName();
            ComponentName mainDefault = new ComponentName(packagename, packagename+".MainActivity_defualt");
            ComponentName mainMiyaradi = new ComponentName(packagename, packagename+".MainActivity_miyaradi");
            PackageManager packageManager = getPackageManager();
            int ret = packageManager.getComponentEnabledSetting(mainDefault);
            // The default component in its enabled or manifest-default state means the default
            // icon is showing, so the other component is switched on and "y" stored; any other
            // state switches back and stores "n". The newly chosen component is enabled before the
            // other is disabled, so both are never off at once, and DONT_KILL_APP keeps the
            // process running.
            if ( ret == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || ret == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                packageManager.setComponentEnabledSetting(mainMiyaradi, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(mainDefault, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                CommonCache.saveCacheIcon(this,"y");
            } else {
                packageManager.setComponentEnabledSetting(mainDefault, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(mainMiyaradi, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                CommonCache.saveCacheIcon(this,"n");
            }
        }
    }

    /**
     * Only an http or https URL on a site host is offered for loading; anything else, including a
     * parse that throws, falls through to the warning.
     */
    private void CheckQrcode(String url) {
        try {
            Uri urlData = Uri.parse(url);
            if (isPococaUri(urlData)) {
                _link = url;
                yesnoMsg(this, _link+"\nへ接続しますか？", Link_GO);
                return;
            }
        } catch ( Exception ex ) {
        }
        warningMsg(this, url + "\n読み込んだURLが正しくありません。" );

    }

    private void warningMsg(Activity activity, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder (activity);
        alert.setCancelable(false);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                ;
        });
        alert.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the listed pages, such as profile, coupon and site roots, the back key is consumed
        // without going back, so it neither navigates nor closes the activity; with no history,
        // normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && _webView.canGoBack()) {
            String url = _webView.getUrl();
            if (!url.contains("cardapp.example/myprofile/index.php") && !url.contains("/pccstusecoupon2") &&
                    ! url.equals("http://www.cardapp.example/") && ! url.equals("https://www.cardapp.example/") &&
                    ! url.equals("http://beta.cardapp.example/") && ! url.equals("https://beta.cardapp.example/")
            ){
                _webView.goBack();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reads the launching intent on every resume, so a VIEW intent with a site URI loads that
        // page; other URIs are ignored.
        final Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri uri = intent.getData();
            if (uri != null && isPococaUri(uri)) {
                _webView.loadUrl(uri.toString());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the next onResume reads this one rather than the launch
        // intent.
        setIntent(intent);

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri uri = intent.getData();
            if (uri != null && isPococaUri(uri)) {
                _webView.loadUrl(uri.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(_packageReceiver);
    }
}
