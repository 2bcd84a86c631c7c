/*
 * Drives MainActivity under Robolectric through its start form, trial dialogs, language switch,
 * login, demo login, keyboard actions and touch handling. Helpers like launch, relaunch, click and
 * bridge end with await, so the app's AsyncTask work finishes and anything it posted to the main
 * looper runs before the asserts. serveTime points the site.url property, which Utils.getSiteUrl
 * reads, at a local HTTP server, and tearDown puts the property back. WebView pages are simulated:
 * pageFinished triggers the app's WebViewClient by hand, and bridge calls the registered script
 * interface from a separate thread.
 */
package ru.ralnevo.satcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ru.ralnevo.helper.MySettings;
import ru.ralnevo.satcontrolldemo.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One day in seconds (86400), matching the trial start time, which these tests compare as
     * currentTimeMillis() / 1000.
     */
    private static final long DAY = 24 * 60 * 60;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, before any test changes the property, so tearDown can restore
     * it; it is also the base of every expected WebView URL, such as siteUrl + "?lang=ru_RU".
     */
    private final String siteUrl = System.getProperty("site.url");
    private HttpServer server;

    @After
    public void tearDown() {
        // Restored after every test because serveTime and the offline-site test overwrite
        // site.url, and the next test's expected URLs are built from siteUrl.
        System.setProperty("site.url", siteUrl);
        // A delay of 0 stops the server at once without waiting for exchanges, freeing the port.
        if (server != null) server.stop(0);
    }

    // -- Start

    @Test
    public void start() {
        // The settings are stored before setup, so the activity finds them on creation and fills
        // the fields with them.
        MySettings.setLogin(app, "user");
        MySettings.setPassword(app, "secret");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(R.drawable.background_rus, backgroundOf(activity));
        assertEquals("user", text(activity, R.id.editLogin));
        assertEquals("secret", text(activity, R.id.editPassword));
    }

    // -- Trial

    @Test
    public void trialFirstStartStoresTimeAndNeverHidesDemoDialog() throws Exception {
        // The server must run before launch so the trial check gets a real Date header rather than
        // the 0 that a failed request returns.
        serveTime();
        MainActivity activity = launch();
        long now = System.currentTimeMillis() / 1000;

        // A 60-second tolerance absorbs the gap between the header time and now, both in seconds.
        assertTrue(Math.abs(MySettings.getTimeStart(app) - now) < 60);
        List<AlertDialog> dialogs = alertDialogs();
        assertEquals(1, dialogs.size());
        AlertDialog demo = dialogs.get(0);
        assertTrue(demo.isShowing());
        // After the neutral choice, the stored flag is NOT_SHOW_DEMO, and a later demo login click
        // adds no second alert dialog to the shown list, which stays at 1.
        click(demo.getButton(AlertDialog.BUTTON_NEUTRAL));

        assertEquals(MainActivity.NOT_SHOW_DEMO, MySettings.getShowDemo(app));
        click(activity.findViewById(R.id.buttonDemoLog));
        assertEquals(1, alertDialogs().size());
    }

    @Test
    public void trialPastThirtyDaysShowsBuyFullDialogThatClosesApp() throws Exception {
        serveTime();
        // 31 days back, so 31 * 86400 = 2678400 seconds before now, is past the trial limit the
        // test name gives.
        MySettings.setTimeStart(app, System.currentTimeMillis() / 1000 - 31 * DAY);
        MySettings.setShowDemo(app, MainActivity.NOT_SHOW_DEMO); // "never" leaves the buy-full dialog in force
        MainActivity activity = launch();

        AlertDialog buyFull = alertDialogs().get(0);
        // The buy-full dialog has no neutral button, so the user cannot dismiss it that way.
        assertEquals(View.GONE, buyFull.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        click(buyFull.getButton(AlertDialog.BUTTON_POSITIVE));

        // The positive button must both start a store VIEW intent for the package id and finish
        // the activity.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=ru.ralnevo.satcontrol"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trialWithoutNetworkOrTimeShowsNothingAndStoresNothing() throws Exception {
        // Kept so the second launch can go back online after the offline one.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        goOffline();
        launch();
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // Port 1 on loopback refuses the connection, so getTime returns 0; together with the
        // offline launch, this covers both ways of getting no time, and neither may show a dialog
        // or store a start time (-1 stays).
        System.setProperty("site.url", "http://127.0.0.1:1/");
        launch();

        assertEquals(0, alertDialogs().size());
        assertEquals(-1, MySettings.getTimeStart(app));
    }

    // -- Language

    @Test
    public void languageButtonsRestartAppInThatLanguage() throws Exception {
        MainActivity activity = launch();
        // With no stored language the app starts in Russian.
        assertEquals("Войти", text(activity, R.id.buttonLog));

        // The language button saves the choice and starts a new MainActivity, which relaunch then
        // builds from that intent.
        click(activity.findViewById(R.id.buttonLanguageEng));
        assertEquals(MySettings.LANGUAGE_ENG, MySettings.getLanguage(app));
        MainActivity english = relaunch(activity);
        assertEquals("Log in", text(english, R.id.buttonLog));
        assertEquals(R.drawable.background_eng, backgroundOf(english));
        click(english.findViewById(R.id.buttonDemoLog));
        // The demo page URL carries the chosen language as a lang query parameter.
        assertEquals(siteUrl + "?lang=en_US", shadowOf(webView(english)).getLastLoadedUrl());

        click(english.findViewById(R.id.buttonLanguageRus));
        assertEquals(MySettings.LANGUAGE_RUS, MySettings.getLanguage(app));
        MainActivity russian = relaunch(english);
        assertEquals("Войти", text(russian, R.id.buttonLog));
        assertEquals(R.drawable.background_rus, backgroundOf(russian));
    }

    // -- Log in

    @Test
    public void logInOfflineSaysNoNetwork() throws Exception {
        goOffline();
        MainActivity activity = launch();
        click(activity.findViewById(R.id.buttonLog));

        assertEquals(activity.getString(R.string.no_network),
                shadowOf(alertDialogs().get(0)).getMessage().toString());
        // Offline, the login stops at the dialog and never loads the site.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void logInAcceptedShowsSiteAndSavesLogin() throws Exception {
        MainActivity activity = launch();
        // The quote in the login checks that logIn's expected script has the escaped form us\"er.
        Object page = logIn(activity, "us\"er", "secret", "HTMLOUT");

        // One "no" answer leaves the form up and shows no error; only the answer after it decides
        // the outcome here.
        bridge(page, "processHTML", "no");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearForm).getVisibility());
        bridge(page, "processHTML", "yes");

        // The saved login keeps the raw quote; escaping applies only inside the injected script.
        assertEquals("us\"er", MySettings.getLogin(app));
        assertEquals("secret", MySettings.getPassword(app));
        assertEquals(View.GONE, activity.findViewById(R.id.linearForm).getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertFalse(progress().isShowing());
    }

    @Test
    public void logInRefusedSaysLoginIncorrect() throws Exception {
        MainActivity activity = launch();
        Object page = logIn(activity, "user", "wrong", "HTMLOUT");

        bridge(page, "processHTML", "no");
        // Two "no" answers in a row end the attempt with the incorrect-login dialog, and the
        // credentials are not saved.
        bridge(page, "processHTML", "no");

        assertEquals(activity.getString(R.string.login_no_correct),
                shadowOf(alertDialogs().get(0)).getMessage().toString());
        assertFalse(progress().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearForm).getVisibility());
        assertEquals("", MySettings.getLogin(app));
    }

    @Test
    public void logInLeavesWebViewToUiThread() throws Exception {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.editLogin)).setText("user");
        ((EditText) activity.findViewById(R.id.editPassword)).setText("secret");
        // performClick and waitForTasks are used here instead of click so the main looper is not
        // idled, leaving what the task posted still queued.
        activity.findViewById(R.id.buttonLog).performClick();
        waitForTasks();

        assertNull(shadowOf(webView(activity)).getLastLoadedUrl()); // the worker thread didn't touch it
        // Running the queued work is what finally loads the URL, proving the load was posted to
        // the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(siteUrl + "?lang=ru_RU", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    // -- Demo login

    @Test
    public void demoLoginShowsSite() throws Exception {
        MainActivity activity = launch();
        click(activity.findViewById(R.id.buttonDemoLog));
        Object page = pageFinished(activity, "HTMLOUTDEMO");

        // The injected demo script clicks the page element with id demo.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("getElementById('demo').click()"));
        bridge(page, "processDemoHTML", "ok");
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearForm).getVisibility());
    }

    // -- Keyboard action

    @Test
    public void keyboardActionFocusesEmptyFieldThenLogsIn() throws Exception {
        MainActivity activity = launch();
        EditText login = (EditText) activity.findViewById(R.id.editLogin);
        EditText password = (EditText) activity.findViewById(R.id.editPassword);

        password.requestFocus();
        // DONE while the login is empty moves focus to the login field instead of logging in.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(login.hasFocus());

        login.setText("user");
        login.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(password.hasFocus());

        password.setText("secret");
        // With both fields filled, DONE starts the same login as the button: progress dialog plus
        // the site URL.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await();
        assertTrue(progress().isShowing());
        assertEquals(siteUrl + "?lang=ru_RU", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    // -- Touch outside

    @Test
    public void touchOutsideFieldsHidesKeyboard() throws Exception {
        MainActivity activity = launch();
        EditText login = (EditText) activity.findViewById(R.id.editLogin);
        login.requestFocus();
        shadowOf(activity).setCurrentFocus(login); // Robolectric's activity keeps its own focus
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(login, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        long now = SystemClock.uptimeMillis();
        // The touch at (1, 1) on the root layout lands outside both fields, and the app hides the
        // soft keyboard.
        activity.findViewById(R.id.rootLayout).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // -- helpers

    /** Serves the current time in the Date header, as the site does */
    private void serveTime() throws Exception {
        // Port 0 lets the system pick a free port, read back on the line that sets site.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends no body; the JDK server adds the Date header itself, which is all
            // getTime reads.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("site.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Setup can start background work such as the trial time request, so wait for it before
        // asserting.
        await();
        return activity;
    }

    /** Starts the activity from the intent that the given one started */
    private MainActivity relaunch(MainActivity activity) throws Exception {
        // getNextStartedActivity consumes the intent, so each relaunch takes the newest one
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity next = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await();
        return next;
    }

    /** Types login and password, clicks Log in and lets the site's first page finish */
    private Object logIn(MainActivity activity, String login, String password, String bridge) throws Exception {
        ((EditText) activity.findViewById(R.id.editLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        click(activity.findViewById(R.id.buttonLog));
        assertTrue(progress().isShowing());
        // The site URL is loaded before the page finishes; the script comes after.
        assertEquals(siteUrl + "?lang=ru_RU", shadowOf(webView(activity)).getLastLoadedUrl());

        // Once the page finishes, the client replaces the last loaded URL with its login script,
        // which the checks below inspect.
        Object page = pageFinished(activity, bridge);
        String script = shadowOf(webView(activity)).getLastLoadedUrl();
        // Example: login us"er is expected as us\"er inside the double-quoted value.
        assertTrue(script, script.contains("getElementById('login').value = \"" + login.replace("\"", "\\\"") + "\";"));
        assertTrue(script, script.contains("getElementById('pass').value=\"" + password + "\";"));
        return page;
    }

    /** Tells the app's WebViewClient that the page finished; returns the script interface */
    private Object pageFinished(MainActivity activity, String bridge) {
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);
        // ShadowWebView loads nothing, so onPageFinished is called by hand with the last URL to
        // make the app's client react.
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        // Null means the app never registered an interface under that name, so the test fails
        // here.
        Object page = shadow.getJavascriptInterface(bridge);
        assertNotNull(page);
        return page;
    }

    /** Calls the script interface on a thread of its own, as a WebView's script bridge does */
    private void bridge(Object page, String method, String result) throws Exception {
        // A one-element array lets the lambda hand its failure back to the test thread.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                // Reflection lets the test call the app's interface methods without knowing its
                // class; a failure arrives as an InvocationTargetException.
                page.getClass().getMethod(method, String.class).invoke(page, result);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        // Rethrown on the test thread, because an exception on the other thread would not fail the
        // test.
        if (failure[0] != null) throw new AssertionError(failure[0]);
        // The bridge method may only post work to the UI thread; await then runs it.
        await();
    }

    private void click(View view) throws Exception {
        view.performClick();
        await();
    }

    /** Waits for the app's background tasks, then runs what they posted to the UI thread */
    private void await() throws Exception {
        // The first idle runs work posted during setup or the click that may start tasks, and the
        // last runs results the tasks posted back.
        shadowOf(Looper.getMainLooper()).idle();
        waitForTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForTasks() throws Exception {
        // Polls every 10 ms until every submitted task has completed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) Thread.sleep(10);
    }

    private void goOffline() {
        // A null active network makes Utils.isOnline return false.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static List<AlertDialog> alertDialogs() {
        List<AlertDialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog too, so it is excluded to keep only message dialogs
            // in counts and indexes.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) dialogs.add((AlertDialog) dialog);
        }
        return dialogs;
    }

    private static ProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Returns the first progress dialog in the shown list and fails the test if none was
            // shown.
            if (dialog instanceof ProgressDialog) return (ProgressDialog) dialog;
        }
        throw new AssertionError("no progress dialog shown");
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int backgroundOf(MainActivity activity) {
        // The shadow reports which drawable resource the image was created from, so tests compare
        // it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageBackground)).getDrawable()).getCreatedFromResId();
    }
}
