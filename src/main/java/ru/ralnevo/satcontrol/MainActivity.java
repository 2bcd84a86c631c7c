/*
 * Login screen that either signs a user in to a web site inside an embedded WebView or opens that
 * site's demo, and in demo builds enforces a trial period. A button or the keyboard's Enter calls
 * log, which checks the network, shows a progress dialog and starts ActionBrowser; that task hops
 * back to the UI thread, resets the WebView and loads the site, and an injected script reports the
 * page outcome through MyJavaScriptInterface, which either saves the credentials and shows the
 * browser or shows an error. Alongside this, GetTime compares a network time with the stored start
 * time to pick the demo or the buy-full dialog. Language changes are stored in MySettings and
 * applied by relaunching the package's launch activity.
 */
package ru.ralnevo.satcontrol;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Locale;

import ru.ralnevo.helper.Action;
import ru.ralnevo.helper.MySettings;
import ru.ralnevo.helper.Utils;
import ru.ralnevo.satcontrolldemo.R;


/**
 * Main Activity
 */
public class MainActivity extends ActionBarActivity implements
        View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Commands for GetTime: SET_TIME records the trial start, CHECK_TIME compares the elapsed time
     * against it.
     */
    protected static final String SET_TIME = "SET_TIME";
    protected static final String CHECK_TIME = "CHECK_TIME";

    /**
     * Stored by MySettings under the show-dialog key; once NOT_SHOW_DEMO is stored, GetTime no
     * longer shows the demo dialog.
     */
    public static final int SHOW_DEMO = 100;
    public static final int NOT_SHOW_DEMO = 200;

    WebView _browser;
    LinearLayout _linearForm;
    EditText _editLogin;
    EditText _editPassword;
    ProgressDialog _progressDialog;

    /**
     * Should we accept the next website response?
     */
    Boolean _flagResponse = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature and UpdateLocale must both run before setContentView so the
        // inflated layout has no title and uses the stored language; on a first launch the
        // language is still empty, which UpdateLocale treats as Russian, matching the default
        // setDefaultSettings stores just after.
        UpdateLocale();
        setContentView(R.layout.activity_main);
        setBackground();

        // Set default settings
        MySettings.setDefaultSettings(this);

        // Demo
        Demo(true);

        // Create listener
        findViewById(R.id.buttonLog).setOnClickListener(this);
        findViewById(R.id.buttonDemoLog).setOnClickListener(this);
        findViewById(R.id.buttonLanguageEng).setOnClickListener(this);
        findViewById(R.id.buttonLanguageRus).setOnClickListener(this);

        FrameLayout root = (FrameLayout) findViewById(R.id.rootLayout);
        // Touching anywhere on the root layout hides the keyboard; returning false lets the touch
        // continue to other handlers.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideSoftKeyboard(MainActivity.this);
                return false;
            }
        });
        _browser = (WebView) findViewById(R.id.webView);
        _linearForm = (LinearLayout) findViewById(R.id.linearForm);
        _editLogin = (EditText) findViewById(R.id.editLogin);
        _editPassword = (EditText) findViewById(R.id.editPassword);
        // Created once and reused by every login attempt; it is only hidden afterwards, never
        // recreated.
        _progressDialog = new ProgressDialog(this);
        _editLogin.setOnEditorActionListener(this);
        _editPassword.setOnEditorActionListener(this);


        // Prefills the form from the last accepted login; credentials are saved only after the
        // site reported success.
        if (MySettings.getLogin(this).length() > 0) {
            setLoginAndPassword(MySettings.getLogin(this), MySettings.getPassword(this));
        }
    }


    /**
     * Works only if the apk is demo.
     * Stores the start time or checks the trial period and shows the dialog for going to the full version
     */
    protected void Demo(boolean isFirstLaunch) {
        // The demo flag is read from a string resource, so the same code serves full and demo
        // builds. This runs on creation and on every button press, so each press in a demo build
        // starts another GetTime check.
        if (getString(R.string.isDemo).equalsIgnoreCase("true")) {
            MySettings.setIsDemo(this, true);

            // -1 means no start time was stored yet, either on the first run or because every
            // earlier check had no network time, so the task records it; otherwise it checks the
            // elapsed time.
            GetTime(MySettings.getTimeStart(this) == -1 ? SET_TIME : CHECK_TIME);
        }
    }




    protected void setLoginAndPassword(String login, String password) {
        _editLogin.setText(login);
        _editPassword.setText(password);
    }

    protected void saveLoginAndPassword(String login, String password) {
        MySettings.setLogin(this, login);
        MySettings.setPassword(this, password);
    }

    @Override
    public void onClick(View view) {
        Demo(false);

        switch (view.getId()) {
            case R.id.buttonLanguageRus:
                SetLanguage(Action.RUS_LANGUAGE);
                break;
            case R.id.buttonLanguageEng:
                SetLanguage(Action.ENG_LANGUAGE);
                break;
            case R.id.buttonLog:
                log(Action.LOGIN);
                break;
            case R.id.buttonDemoLog:
                log(Action.DEMO_LOGIN);
                break;
        }
    }

    protected void SetLanguage(String language) {
        // Any value other than Action.ENG_LANGUAGE is stored as Russian.
        MySettings.setLanguage(this,
                language.equalsIgnoreCase(Action.ENG_LANGUAGE) ?
                        MySettings.LANGUAGE_ENG : MySettings.LANGUAGE_RUS);
        UpdateLocale();
        // The layout and background were built with the old locale, so the launch activity is
        // started again to rebuild them.
        ResetApplication();
    }


    protected void UpdateLocale() {
        // Only the stored English code, compared case-insensitively, selects "en"; an empty or any
        // other value gives "ru". The base context's resources are updated in place, so only
        // resources loaded afterwards use the new locale.
        String loc = MySettings.getLanguage(this).equalsIgnoreCase(MySettings.LANGUAGE_ENG) ? "en" : "ru";
        Locale locale = new Locale(loc);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    protected void setBackground() {
        ImageView img = (ImageView) findViewById(R.id.imageBackground);
        // Uses the same rule as UpdateLocale, so the background always matches the chosen
        // language.
        img.setImageResource(MySettings.getLanguage(this).equalsIgnoreCase(MySettings.LANGUAGE_ENG) ?
                R.drawable.background_eng : R.drawable.background_rus);
    }

    /**
     * Application restart to activate local
     */
    protected void ResetApplication() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP removes any activities above an existing instance of the launch activity in
        // the task, so the relaunch does not stack a second copy on top of them.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


    /**
     * General form dialog
     */
    public void showDialog(Context context, String title, String message, String titleButton) {
        // Not cancelable, so only the single negative button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(titleButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Dialog for offers to buy a full version
     */
    protected Dialog DialogDemo() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_demo);
        adb.setMessage(R.string.demo_message);
        adb.setIcon(android.R.drawable.ic_dialog_info);

        // Opens the full version's store page in a viewer; NO_HISTORY keeps that screen out of the
        // back stack once the user leaves it.
        adb.setPositiveButton(R.string.buy_fullversion, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=ru.ralnevo.satcontrol");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            }
        });
        adb.setNegativeButton(R.string.buy_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });

        // button for Never show
        adb.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saved through the application context; GetTime.onPostExecute checks this value
                // before showing the demo dialog again.
                MySettings.setShowDemo(getApplicationContext(), NOT_SHOW_DEMO);
            }
        });
        return adb.create();
    }


    /**
     * The dialog indicates that the use of the program is possible one month
     *
     * @return alter dialog
     */
    protected Dialog DialogBuyFull() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_demo);
        adb.setMessage(R.string.demo_message);
        adb.setIcon(android.R.drawable.ic_dialog_info);

        // Unlike DialogDemo, both buttons here finish the activity, because this dialog appears
        // only after the trial period has run out.
        adb.setPositiveButton(R.string.buy_fullversion, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=ru.ralnevo.satcontrol");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);

                finish();
            }
        });
        adb.setNegativeButton(R.string.buy_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        return adb.create();
    }


    /**
     * View progress dialog while communicating with site
     */
    private void showProgressDialog(String title, String message) {
        _progressDialog.setTitle(title);
        _progressDialog.setMessage(message);
        // Not cancelable, so it stays on screen until HideProgressBar runs from ShowBrowser or
        // NotLogin.
        _progressDialog.setCancelable(false);
        _progressDialog.show();
    }

    /**
     * Switch off the progress bar in the stream the user interface
     */
    public void HideProgressBar() {
        // Callable from any thread: the JavaScript bridge reaches here off the UI thread, so the
        // hide is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.hide();
            }
        });
    }


    /**
     * Check network. If it - depending on the button clicked
     * establish a connection.
     * If not, post a message
     */
    protected void log(String typeLog) {
        String login = _editLogin.getText().toString();
        String password = _editPassword.getText().toString();

        // if network not exist
        if (!Utils.isOnline(this)) {
            // Offline: only the error dialog appears, no progress dialog is shown and no task
            // starts.
            showDialog(this,
                    getString(R.string.error),
                    getString(R.string.no_network),
                    getString(R.string.close));
        } else {
            // if network exist
            showProgressDialog(getString(R.string.wait), getString(R.string.authorization));
            // Order matters: ActionBrowser reads data[0] as the action, data[1] as the login and
            // data[2] as the password.
            String[] data = {typeLog, login, password};
            LoginBrowser(data);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void LoginBrowser(String... data) {
        ActionBrowser as = new ActionBrowser();
        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor;
        // the thread pool lets this login run alongside a GetTime check instead of queuing behind
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
        else {
            as.execute(data);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void GetTime(String ... command) {
        GetTime as = new GetTime();
        // Same executor choice as LoginBrowser, so the trial check never waits for a login task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
        }
        else {
            as.execute(command);
        }
    }

    /**
     * Show a browser and hide authentication form
     */
    public void ShowBrowser() {
        // Visibility changes must happen on the UI thread, and this method is also reached from
        // the JavaScript bridge thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _linearForm.setVisibility(View.GONE);
                _browser.setVisibility(View.VISIBLE);
            }
        });

        // switch off the progress bar in the stream the user interface
        HideProgressBar();
    }

    /**
     * Hide the soft keyboard
     *
     * @param activity current activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }


    /**
     * Reached only from processHTML on a "yes" report, so credentials are stored only after the
     * site showed its map page.
     */
    public void Login(String login, String password) {
        saveLoginAndPassword(login, password);
        ShowBrowser();
    }


    /**
     * Close progress bar and open message, browser does not get
     */
    public void NotLogin() {
        // Both the hide and the error dialog are posted to the UI thread because this is called
        // from the JavaScript bridge.
        HideProgressBar();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(MainActivity.this, getString(R.string.error), getString(R.string.login_no_correct), getString(R.string.close));
            }
        });
    }




    // handler for the transfer buttons
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // soft keyboard actions come without a key event
        if (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_DOWN)) {

            // Focus moves to the first empty field; only when both are filled does Enter start a
            // normal login.
            if (_editLogin.getText().length() == 0) {
                _editLogin.requestFocus();
            } else {
                if (_editPassword.getText().length() == 0) {
                    _editPassword.requestFocus();
                } else {
                    log(Action.LOGIN);
                }
            }
        }
        // Always consumes the action, so the editor's default handling does not also run.
        return true;
    }


    /**
     * Background class for polling the page
     */
    class ActionBrowser extends AsyncTask<String, Void, String> {

        /**
         * Set when the task is constructed; each login creates a new task, so the language query
         * is appended once per url.
         */
        String url = Utils.getSiteUrl();

        @Override
        protected String doInBackground(final String... data) {

            // language
            url += "?lang=" + MySettings.getLanguage(MainActivity.this);

            // data[0] - login action
            // data[1] - login
            // data[2] - password
            final String action = data[0];
            // the WebView is driven only from the user interface thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // InitBrowser runs first so cache and cookies from an earlier attempt do not
                    // carry into this one.
                    InitBrowser();
                    if (action.equalsIgnoreCase(Action.LOGIN)) {
                        // Resolves to ActionBrowser.Login, which loads the page, not
                        // MainActivity.Login, which saves credentials.
                        Login(data[1], data[2]);
                    }
                    if (action.equalsIgnoreCase(Action.DEMO_LOGIN)) {
                        DemoLogin();
                    }
                }
            });

            // The result is unused; the real outcome arrives later through MyJavaScriptInterface.
            return "";
        }


        protected void DemoLogin() {
            // The interface name must match the window.HTMLOUTDEMO calls in the script below.
            _browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUTDEMO");

            _browser.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // After each page load the script clicks the element with id "demo" if
                    // present, and once a page with "map_canvas" appears it reports "ok" so
                    // processDemoHTML shows the browser.
                    String script = "javascript:" +
                            "if (document.getElementById('demo') != null) {" +
                            "document.getElementById('demo').click();" +
                            "}" +
                            "if (document.getElementById('map_canvas') != null) {" +
                            "window.HTMLOUTDEMO.processDemoHTML('ok');}";
                    view.loadUrl(script);
                }
            });
            _browser.loadUrl(url);
        }

        protected void Login(final String login, final String password) {
            // The interface name must match the window.HTMLOUT calls in the script below.
            _browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

            _browser.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // login and password are passed as escaped string literals
                    String script = "javascript:" +
                            "if (document.getElementById('login') != null && " +
                            "document.getElementById('pass') != null) {" +
                            "document.getElementById('login').value = " + JSONObject.quote(login) + ";" +
                            "document.getElementById('pass').value=" + JSONObject.quote(password) + ";" +
                            "document.getElementById('submit').click();" +
                            "window.HTMLOUT.processHTML('no');}" +
                            "if (document.getElementById('map_canvas') != null) {" +
                            "window.HTMLOUT.processHTML('yes');}";
                    // JSONObject.quote wraps each value in double quotes and escapes quotes and
                    // backslashes, so a quote in the password cannot end the script's string
                    // literal early.
                    view.loadUrl(script);
                }
            });
            _browser.loadUrl(url);
        }


        protected void InitBrowser() {
            _browser.clearCache(true);
            CookieSyncManager.createInstance(MainActivity.this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            // JavaScript must be enabled for the javascript: URLs and the bridge calls to run at
            // all.
            _browser.getSettings().setJavaScriptEnabled(true);

            // disable password manager
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Applied only up to Jelly Bean MR2; the setting is deprecated on later versions.
                _browser.getSettings().setSavePassword(false);
            }
        }
    }


    class GetTime extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute, which runs on the UI thread after the
         * background work ends.
         */
        protected boolean showDemoDialog = false;
        protected boolean showBuyFullDialog = false;

        @Override
        protected String doInBackground(String... strings) {

            // With no network or a zero time, both flags stay false and no start time is stored,
            // so the next check is again a SET_TIME.
            if (Utils.isOnline(MainActivity.this)) {
                long currentTime = Utils.getTime();
                if (currentTime != 0) {//if network has time
                    long startTime = MySettings.getTimeStart(MainActivity.this);
                    // Compared with a difference of two Utils.getTime values. Example: start
                    // 1,000,000 and current 3,592,001 give 2,592,001, above the period, so the buy
                    // dialog replaces the demo dialog; a difference of exactly 2,592,000 still
                    // shows the demo dialog.
                    long period = 2592000; // 30 days
                    if (strings[0].equalsIgnoreCase(SET_TIME)) {
                        MySettings.setTimeStart(MainActivity.this, currentTime);
                    }
                    // Shown after a fresh SET_TIME and after a CHECK_TIME within the period.
                    showDemoDialog = true;

                    if (strings[0].equalsIgnoreCase(CHECK_TIME) &&
                            (currentTime - startTime) > period) {
                        showBuyFullDialog = true;
                        showDemoDialog = false;
                    }
                } //if network has time
            }

            return "";
        } //dobackground

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // Only the demo dialog respects the never-show choice; the buy-full dialog below
            // always appears once the period has passed.
            if (showDemoDialog && MySettings.getShowDemo(MainActivity.this) != NOT_SHOW_DEMO) {
                DialogDemo().show();
            }

            if (showBuyFullDialog) {
                Dialog alertDialog = DialogBuyFull();
                // A touch outside cannot dismiss it, so the user has to choose one of its
                // finishing buttons.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        } //onpostexecute
    } //gettime

    /**
     * Capture javascript check the server's response for success
     */
    class MyJavaScriptInterface {
        @SuppressWarnings("unused")
        public void processHTML(final String result) {
            // During Login() we get here twice, because the page changes
            // The response of the first page is ignored
            if (_flagResponse) {
                // Example for one login: the login page reports "no" while the flag is false, so
                // it is skipped and the flag becomes true; the next page reports "yes" or "no", is
                // handled, and the flag returns to false for the next attempt.
                if (result.indexOf("yes") != -1) {
                    Login(_editLogin.getText().toString(), _editPassword.getText().toString());
                }
                if (result.indexOf("no") != -1) {
                    NotLogin();
                }
                // release the callback function in the user interface thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A plain client replaces the scripted one so later page loads no longer
                        // run the login script or report again.
                        _browser.setWebViewClient(new WebViewClient());
                    }
                });
            }
            // Toggled on every call, handled or not, which keeps the calls alternating between
            // skipped and handled.
            _flagResponse = !_flagResponse;
        }

        @SuppressWarnings("unused")
        public void processDemoHTML(final String result) {
            // Any result other than "ok" is ignored, leaving the progress dialog visible.
            if (result.equalsIgnoreCase("ok")) {
                ShowBrowser();
            }
        }
    }
}
