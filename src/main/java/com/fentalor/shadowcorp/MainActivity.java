/*
 * Hosts one full-screen WebView that loads a remote screen from the backend and falls back once to
 * a bundled asset page if that screen or its script or stylesheet fails. Through a JavaScript
 * bridge the page drives Firebase email sign-in, Firestore profile reads and writes, and
 * authenticated POST calls to the backend. Each result goes back asynchronously as a JSON object
 * passed to a page-side callback by emit, and failures are sent as "error" events naming the
 * action. The activity fields (cached ID token, pending referral code, finance vault deadline and
 * fallback flag) are shared by bridge threads, Firebase callbacks and worker threads. The page
 * calls appReady once loaded so that any pending referral and the current profile are pushed to
 * it.
 */
package com.fentalor.shadowcorp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Used only by referralDirectoryFallback, which POSTs an empty JSON object here with the
     * user's ID token; it does not go through the backend token cache.
     */
    private static final String REFERRAL_FALLBACK_URL =
            "https://referral-functions.example/referralDirectoryFallback";
    /**
     * Root of both the remote screen under /native/v043/ and backend calls under /call/<action>;
     * trustedScreenUrl compares hosts against it, so changing it moves both.
     */
    private static final String BACKEND_BASE_URL = "https://backend-api.example";
    /**
     * 5 * 60 * 1000 = 300000 ms. That is how long an owner re-authentication keeps the finance
     * vault open, and a successful settlement save restarts the window.
     */
    private static final long FINANCE_VAULT_TTL_MS = 5 * 60 * 1000L;

    private FirebaseAuth auth;
    private FirebaseFirestore db;
    private WebView webView;
    /**
     * Token cache read by backendCall on the bridge thread and written from Task callbacks and
     * worker threads, hence volatile. sendBackendRequest clears all three fields together on a
     * 401.
     */
    private volatile String cachedBackendIdToken = null;
    private volatile String cachedBackendTokenUid = null;
    private volatile long cachedBackendTokenAt = 0L;
    /**
     * Uppercased ref parameter from the latest launch or new intent. It is kept after being sent,
     * so each appReady sends it again.
     */
    private String pendingReferralCode = "";
    /**
     * Wall-clock deadline in ms, where 0 means locked. Set by unlockFinanceVault and
     * saveSettlementAccount; zeroed by lockFinanceVault, logout, a password change and onDestroy.
     */
    private long financeVaultUnlockedUntil = 0L;
    /**
     * Makes fallbackToBundledScreen switch at most once, even when the screen, its script and its
     * stylesheet all fail.
     */
    private boolean bundledScreenFallback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The WebView client and bridge are attached before loadUrl, so the first navigation goes
        // through handle and the first page script can reach the bridge.
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(5, 5, 5));
        getWindow().setNavigationBarColor(Color.rgb(5, 5, 5));
        getWindow().getDecorView().setSystemUiVisibility(0);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(5, 5, 5));
        WebSettings settings = webView.getSettings();
        // JavaScript must be on, or neither the bridge nor the evaluateJavascript callbacks used
        // by emit could run.
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each start fetch the remote screen from the network instead of a
        // cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // An https page may not pull http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            // Returns false (the WebView loads it) only for the bundled asset page and the exact
            // screen URLs accepted by trustedScreenUrl. Every other URL, including other backend
            // paths, is blocked in the WebView and offered to an external ACTION_VIEW activity. A
            // null URL is blocked.
            private boolean handle(Uri url) {
                if (url == null) return true;
                String value = url.toString();
                if ("file:///android_asset/index.html".equals(value) || trustedScreenUrl(value)) return false;
                try {
                    // If no app can open the URL the exception is swallowed, and the load still
                    // stays blocked.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handle(request == null ? null : request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that fails to parse is blocked rather than loaded.
                try { return handle(Uri.parse(url)); } catch (Exception ignored) { return true; }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback also fires for subresources. Only failures of the screen, app.js
                // or app.css trigger the fallback; other resource errors are ignored.
                if (request != null && trustedScreenLoad(request.getUrl().toString())) fallbackToBundledScreen();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // An HTTP status error on the screen or its script or stylesheet counts as a
                // failed load, just like a network error.
                if (request != null && trustedScreenLoad(request.getUrl().toString())) fallbackToBundledScreen();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SSL error is always cancelled, never accepted. Only when it concerns the
                // screen's own resources does the view switch to the bundled page.
                handler.cancel();
                if (error != null && trustedScreenLoad(error.getUrl())) fallbackToBundledScreen();
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        // The page reaches this bridge as window.FentalorNative.
        webView.addJavascriptInterface(new AuthBridge(), "FentalorNative");

        // Captured before loading, so the appReady call the page makes after loading can deliver
        // the code.
        captureReferralFromIntent(getIntent());

        // Load the UI from the backend; the bundled screen is only the offline fallback.
        webView.loadUrl(BACKEND_BASE_URL + "/native/v043/");
        setContentView(webView);
    }

    /**
     * Requires https, exactly the backend host, no user-info, the default port or 443, and a raw
     * path of exactly /native/v043/ or /native/v043/index.html. Query and fragment are not
     * checked, so the screen path with a query string still passes. A percent-encoded variant of
     * the path fails. Parse errors give false.
     */
    private static boolean trustedScreenUrl(String value) {
        try {
            URI uri = new URI(value);
            URI root = new URI(BACKEND_BASE_URL);
            String path = uri.getRawPath();
            return "https".equals(uri.getScheme())
                    && root.getHost().equals(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("/native/v043/".equals(path) || "/native/v043/index.html".equals(path));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Wider set used only to decide on the fallback. The app.js and app.css entries are exact
     * string matches, so unlike trustedScreenUrl they reject an explicit :443 port or a query
     * string.
     */
    private static boolean trustedScreenLoad(String value) {
        return trustedScreenUrl(value)
                || (BACKEND_BASE_URL + "/native/v043/app.js").equals(value)
                || (BACKEND_BASE_URL + "/native/v043/app.css").equals(value);
    }

    /**
     * Called from WebViewClient callbacks. The flag is set first, so later errors, including those
     * from the fallback page itself, cannot trigger another reload.
     */
    private void fallbackToBundledScreen() {
        if (bundledScreenFallback) return;
        bundledScreenFallback = true;
        // The load is posted to the view's queue instead of being started inside the error
        // callback.
        webView.post(() -> webView.loadUrl("file:///android_asset/index.html"));
    }

    /**
     * A missing or blank ref keeps any earlier code. Example: a ref of " ab12 " is stored as
     * "AB12".
     */
    private void captureReferralFromIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String ref = data.getQueryParameter("ref");
        if (ref != null && !ref.trim().isEmpty()) {
            pendingReferralCode = ref.trim().toUpperCase(Locale.US);
        }
    }

    /**
     * JSONObject.quote turns the code into an escaped JS string literal. If the page has not
     * defined its referral function yet, the guarded expression does nothing.
     */
    private void emitPendingReferral() {
        if (webView == null || pendingReferralCode == null || pendingReferralCode.isEmpty()) return;
        String js = "window.fentalorReferralFromLink && window.fentalorReferralFromLink(" +
                JSONObject.quote(pendingReferralCode) + ");";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the newest launch data.
        setIntent(intent);
        captureReferralFromIntent(intent);
        emitPendingReferral();
    }

    /**
     * Derived only from the uid, so repeated calls agree. Example: "aB3-xY9_zz12Qw" loses "-" and
     * "_" to become "aB3xY9zz12Qw", is uppercased to "AB3XY9ZZ12QW", cut from 12 to 10 characters
     * as "AB3XY9ZZ12", and gives "IZAB3XY9ZZ12". Uids that share their first ten alphanumerics get
     * the same code.
     */
    private String referralCodeFor(String uid) {
        String clean = uid.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        if (clean.length() > 10) clean = clean.substring(0, 10);
        return "IZ" + clean;
    }

    /**
     * The payload's toString is a valid JS object literal. Posting to the view lets emit be called
     * from worker threads and Task callbacks, and the page callback is guarded in case it is not
     * defined.
     */
    private void emit(JSONObject payload) {
        String js = "window.fentalorNativeAuth && window.fentalorNativeAuth(" + payload.toString() + ");";
        if (webView != null) webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Each payload sent to the page has an "event" field naming its kind, and the page callback
     * switches on it.
     */
    private JSONObject basePayload(String event) {
        JSONObject payload = new JSONObject();
        try { payload.put("event", event); } catch (Exception ignored) {}
        return payload;
    }

    /**
     * A null exception and an exception with a null message get different fallback texts, so the
     * page always receives a non-empty message.
     */
    private void emitError(String action, Exception e) {
        JSONObject payload = basePayload("error");
        try {
            payload.put("action", action);
            payload.put("message", e == null ? "Unknown Firebase error." : (e.getMessage() == null ? "Firebase request failed." : e.getMessage()));
        } catch (Exception ignored) {}
        emit(payload);
    }

    private void emitSignedOut() {
        emit(basePayload("signed_out"));
    }

    /**
     * A null user sends signed_out. A missing document creates a default customer profile, and
     * that write's success calls loadProfile again, so a first sign-in costs two reads.
     * deleteOnFailure is false here so an existing auth account is not deleted if the write fails.
     */
    private void loadProfile(FirebaseUser user) {
        if (user == null) { emitSignedOut(); return; }
        db.collection("users").document(user.getUid()).get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) {
                        createCustomerProfile(user, user.getEmail(), "", "", false);
                        return;
                    }
                    sendProfile(user, doc);
                }).addOnFailureListener(e -> emitError("profile", e));
    }

    /**
     * A status that is set and differs from "active" signs the user out and reports a login error.
     * A missing status counts as active, and a missing role as customer.
     */
    private void sendProfile(FirebaseUser user, DocumentSnapshot doc) {
        String status = doc.getString("status");
        String role = doc.getString("role");
        if (status != null && !"active".equals(status)) {
            auth.signOut();
            JSONObject payload = basePayload("error");
            try { payload.put("action", "login"); payload.put("message", "This account is not active."); } catch (Exception ignored) {}
            emit(payload);
            return;
        }
        String code = doc.getString("referralCode");
        // A missing or blank referral code is backfilled with a merge write that is not awaited.
        // The payload uses the computed code whether or not that write succeeds.
        if (code == null || code.trim().isEmpty()) {
            code = referralCodeFor(user.getUid());
            Map<String, Object> patch = new HashMap<>();
            patch.put("referralCode", code);
            patch.put("updatedAt", FieldValue.serverTimestamp());
            db.collection("users").document(user.getUid()).set(patch, SetOptions.merge());
        }
        JSONObject payload = basePayload("authenticated");
        try {
            payload.put("uid", user.getUid());
            payload.put("email", user.getEmail() == null ? "" : user.getEmail());
            payload.put("role", role == null ? "customer" : role);
            payload.put("status", status == null ? "active" : status);
            payload.put("fullName", doc.getString("fullName") == null ? "" : doc.getString("fullName"));
            payload.put("referralCode", code);
            payload.put("referredByCode", doc.getString("referredByCode") == null ? "" : doc.getString("referredByCode"));
            payload.put("securityLevel", doc.getString("securityLevel") == null ? "standard" : doc.getString("securityLevel"));
            // Only a stored boolean true gives true; missing or non-boolean values give false.
            payload.put("emergencyOnly", Boolean.TRUE.equals(doc.getBoolean("emergencyOnly")));
            payload.put("primaryOwnerUid", doc.getString("primaryOwnerUid") == null ? "" : doc.getString("primaryOwnerUid"));
            payload.put("primaryOwnerEmail", doc.getString("primaryOwnerEmail") == null ? "" : doc.getString("primaryOwnerEmail"));
            Object settlement = doc.get("platformSettlementAccount");
            // Uses false for includeFullOwnerDetail, so the summary carries only the masked number
            // and an empty accountNumber.
            if (settlement instanceof Map) payload.put("settlementAccountSummary", settlementAccountJson(settlement, false));
            Object withdrawal = doc.get("withdrawalMethod");
            // The user's own withdrawal method is passed with its full account number; any null
            // sub-field becomes "".
            if (withdrawal instanceof Map) {
                Map<?, ?> method = (Map<?, ?>) withdrawal;
                JSONObject wm = new JSONObject();
                wm.put("type", method.get("type") == null ? "" : String.valueOf(method.get("type")));
                wm.put("accountName", method.get("accountName") == null ? "" : String.valueOf(method.get("accountName")));
                wm.put("accountNumber", method.get("accountNumber") == null ? "" : String.valueOf(method.get("accountNumber")));
                wm.put("bankName", method.get("bankName") == null ? "" : String.valueOf(method.get("bankName")));
                payload.put("withdrawalMethod", wm);
            }
        } catch (Exception ignored) {}
        emit(payload);
    }

    /**
     * set without merge replaces the whole document. Role and status are fixed to customer and
     * active, the referral code comes from the uid, and referredByCode is written only when a code
     * was supplied. On failure during registration (deleteOnFailure true), the just-created auth
     * user is deleted before sign-out, so no account is left without a profile.
     */
    private void createCustomerProfile(FirebaseUser user, String email, String fullName, String referralCode, boolean deleteOnFailure) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("email", email == null ? "" : email.trim());
        profile.put("fullName", fullName == null ? "" : fullName.trim());
        profile.put("role", "customer");
        profile.put("status", "active");
        profile.put("referralCode", referralCodeFor(user.getUid()));
        if (referralCode != null && !referralCode.trim().isEmpty()) {
            profile.put("referredByCode", referralCode.trim().toUpperCase(Locale.US));
        }
        profile.put("createdAt", FieldValue.serverTimestamp());
        profile.put("updatedAt", FieldValue.serverTimestamp());
        db.collection("users").document(user.getUid()).set(profile)
                .addOnSuccessListener(v -> loadProfile(user))
                .addOnFailureListener(e -> {
                    if (deleteOnFailure) user.delete();
                    auth.signOut();
                    emitError("register", e);
                });
    }

    /**
     * Strict less-than, so the vault is locked at exactly the deadline. Changing the device clock
     * moves the effective window.
     */
    private boolean financeVaultUnlocked() {
        return System.currentTimeMillis() < financeVaultUnlockedUntil;
    }

    /**
     * Whitespace is removed and the last four characters are kept. Example: "1234 5678 9012"
     * becomes "•••• •••• 9012". A value of four or fewer characters is shown whole, so "987"
     * becomes "•••• •••• 987".
     */
    private String maskAccountNumber(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("\\s+", "");
        if (clean.isEmpty()) return "";
        String tail = clean.length() <= 4 ? clean : clean.substring(clean.length() - 4);
        return "•••• •••• " + tail;
    }

    /**
     * A null document, a missing document, any role other than "owner" or any status other than
     * "active" gives false.
     */
    private boolean isActiveOwner(DocumentSnapshot doc) {
        return doc != null && doc.exists() && "owner".equals(doc.getString("role")) && "active".equals(doc.getString("status"));
    }

    /**
     * A non-list gives an empty array, and non-map items are skipped. Missing action and by
     * default to "updated" and "owner". A Timestamp is rendered with Date.toString in the device's
     * default time zone, and other values with String.valueOf.
     */
    private JSONArray settlementAuditJson(Object value) {
        JSONArray arr = new JSONArray();
        if (!(value instanceof List)) return arr;
        for (Object item : (List<?>) value) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<?, ?> row = (Map<?, ?>) item;
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", row.get("action") == null ? "updated" : String.valueOf(row.get("action")));
                obj.put("bankName", row.get("bankName") == null ? "" : String.valueOf(row.get("bankName")));
                obj.put("maskedAccountNumber", row.get("maskedAccountNumber") == null ? "" : String.valueOf(row.get("maskedAccountNumber")));
                obj.put("by", row.get("by") == null ? "owner" : String.valueOf(row.get("by")));
                Object at = row.get("at");
                if (at instanceof Timestamp) obj.put("at", ((Timestamp) at).toDate().toString());
                else obj.put("at", at == null ? "" : String.valueOf(at));
                arr.put(obj);
            } catch (Exception ignored) {}
        }
        return arr;
    }

    /**
     * includeFullOwnerDetail chooses between the full number and "" for accountNumber, while the
     * masked form is always included. active defaults to true only when absent; any other
     * non-Boolean.TRUE value, such as the string "true", gives false.
     */
    private JSONObject settlementAccountJson(Object value, boolean includeFullOwnerDetail) {
        JSONObject obj = new JSONObject();
        if (!(value instanceof Map<?, ?>)) return obj;
        Map<?, ?> account = (Map<?, ?>) value;
        String number = account.get("accountNumber") == null ? "" : String.valueOf(account.get("accountNumber"));
        try {
            obj.put("bankName", account.get("bankName") == null ? "" : String.valueOf(account.get("bankName")));
            obj.put("accountName", account.get("accountName") == null ? "" : String.valueOf(account.get("accountName")));
            obj.put("accountNumber", includeFullOwnerDetail ? number : "");
            obj.put("maskedAccountNumber", maskAccountNumber(number));
            obj.put("branchReference", account.get("branchReference") == null ? "" : String.valueOf(account.get("branchReference")));
            obj.put("active", account.get("active") == null || Boolean.TRUE.equals(account.get("active")));
        } catch (Exception ignored) {}
        return obj;
    }

    /**
     * Allow-list for backendCall. The action is appended to the /call/ path and to the worker
     * thread name, so only these fixed strings can reach the URL, and null or unknown names are
     * rejected before any token lookup. A new backend action needs a case here.
     */
    private boolean allowedBackendAction(String action) {
        if (action == null) return false;
        switch (action) {
            case "getWithdrawalSchedule":
            case "ownerGetWithdrawalSchedule":
            case "ownerSaveWithdrawalSchedule":
            case "getSandboxState":
            case "getAppLinks":
            case "ownerGetAppLinks":
            case "ownerSaveAppLinks":
            case "saveWithdrawalMethod":
            case "ownerGetPayMongoConfig":
            case "ownerSavePayMongoConfig":
            case "ownerValidatePayMongo":
            case "ownerSetupPayMongoWebhook":
            case "createPayMongoDeposit":
            case "requestWithdrawal":
            case "ownerListWithdrawalRequests":
            case "ownerSetWithdrawalStatus":
            case "ownerGetFinanceVault":
            case "ownerActivateLiveMoney":
            case "testDeposit":
            case "testWithdraw":
            case "joinPlan":
            case "ownerSettlePlansNow":
            case "prepareGame":
            case "playLimbo":
            case "playPlinko":
            case "startMines":
            case "revealMines":
            case "cashoutMines":
            case "startCrash":
            case "crashStatus":
            case "cashoutCrash":
            case "predictionState":
            case "placePrediction":
            case "ownerSavePaymentMethods":
            case "ownerMarkFeesSettled":
            case "ownerResetSandbox":
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The vault is locked before teardown, so an unlock does not outlive this activity
        // instance.
        financeVaultUnlockedUntil = 0L;
        if (webView != null) {
            // The view is blanked and stopped before destroy, because after destroy it can no
            // longer be used.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    public class AuthBridge {
        @JavascriptInterface
        public void copyText(String text) {
            // Nothing is sent back on success; only a missing clipboard service is reported. A
            // null text is copied as an empty string.
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) { emitError("copy_text", new Exception("Clipboard unavailable.")); return; }
                clipboard.setPrimaryClip(ClipData.newPlainText("FENTALOR referral code", text == null ? "" : text));
            });
        }

        @JavascriptInterface
        public void referralDirectoryFallback() {
            FirebaseUser user = auth.getCurrentUser();
            if (user == null) { emitError("referral_directory", new Exception("Sign in first.")); return; }
            // getIdToken(false) can return Firebase's own still-valid token instead of forcing a
            // refresh. The network work then runs on a new thread, because this callback runs on
            // the main thread.
            user.getIdToken(false).addOnSuccessListener(result -> {
                String token = result.getToken();
                if (token == null || token.trim().isEmpty()) { emitError("referral_directory", new Exception("Firebase ID token unavailable.")); return; }
                new Thread(() -> {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(REFERRAL_FALLBACK_URL);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        // Waits up to 7 s to connect and 12 s for each read before failing into
                        // the catch.
                        conn.setConnectTimeout(7000);
                        conn.setReadTimeout(12000);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        conn.setRequestProperty("Accept", "application/json");
                        byte[] input = "{}".getBytes(StandardCharsets.UTF_8);
                        // Fixed-length streaming sends a Content-Length header for the two-byte
                        // body instead of buffering or chunking it.
                        conn.setFixedLengthStreamingMode(input.length);
                        try (OutputStream os = conn.getOutputStream()) { os.write(input); }

                        int code = conn.getResponseCode();
                        // For a non-2xx status the body comes from the error stream, which may be
                        // null and then leaves the body empty.
                        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                        StringBuilder body = new StringBuilder();
                        if (stream != null) {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = reader.readLine()) != null) body.append(line);
                            }
                        }
                        // Lines are joined without separators. An empty body becomes an empty
                        // object, whose missing "ok" counts as failure. A non-JSON body throws and
                        // is reported by the catch.
                        JSONObject response = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
                        if (code < 200 || code >= 300 || !response.optBoolean("ok", false)) {
                            throw new Exception(response.optString("message", "Referral directory request failed (" + code + ")."));
                        }
                        // On success the response's "data" object, or an empty object when it is
                        // absent or not an object, goes to the page as a referral_directory event.
                        JSONObject payload = basePayload("referral_directory");
                        payload.put("data", response.optJSONObject("data") == null ? new JSONObject() : response.optJSONObject("data"));
                        emit(payload);
                    } catch (Exception e) {
                        emitError("referral_directory", e);
                    } finally {
                        // The connection is released on every path, including thrown errors.
                        if (conn != null) conn.disconnect();
                    }
                }, "fentalor-referral-directory").start();
            }).addOnFailureListener(e -> emitError("referral_directory", e));
        }

        /**
         * The page's payloadJson is wrapped as the "data" member of the request, and a null or
         * blank payload sends an empty object. Example: action "joinPlan" with payload {"n":1}
         * POSTs {"data":{"n":1}} to /call/joinPlan. Malformed JSON or a JSON array throws and is
         * reported as a "backend:joinPlan" error.
         */
        private void sendBackendRequest(String action, String payloadJson, String token) {
            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(BACKEND_BASE_URL + "/call/" + action);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(12000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Connection", "keep-alive");

                    JSONObject request = new JSONObject();
                    JSONObject data = new JSONObject();
                    if (payloadJson != null && !payloadJson.trim().isEmpty()) data = new JSONObject(payloadJson);
                    request.put("data", data);
                    byte[] input = request.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setFixedLengthStreamingMode(input.length);
                    try (OutputStream os = conn.getOutputStream()) { os.write(input); }

                    // A 2xx status alone is not success; the response must also contain "ok":
                    // true.
                    int code = conn.getResponseCode();
                    InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                    StringBuilder body = new StringBuilder();
                    if (stream != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) body.append(line);
                        }
                    }

                    // As in referralDirectoryFallback, an empty body becomes an empty object and
                    // therefore fails the ok check.
                    JSONObject response = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
                    if (code < 200 || code >= 300 || !response.optBoolean("ok", false)) {
                        // A rejected token must not be reused from the cache.
                        if (code == 401) { cachedBackendIdToken = null; cachedBackendTokenUid = null; cachedBackendTokenAt = 0L; }
                        // The server's message is preferred; otherwise the status is named, for
                        // example "Backend request failed (500)."
                        String message = response.optString("message", "Backend request failed (" + code + ").");
                        emitError("backend:" + action, new Exception(message));
                        return;
                    }

                    JSONObject payload = basePayload("backend_result");
                    payload.put("action", action);
                    // data may be any JSON value. When absent it becomes JSON null, so the page
                    // always receives a data key along with the action that produced it.
                    payload.put("data", response.opt("data") == null ? JSONObject.NULL : response.opt("data"));
                    emit(payload);
                } catch (Exception e) {
                    emitError("backend:" + action, e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }, "fentalor-backend-" + action).start();
        }

        @JavascriptInterface
        public void backendCall(String action, String payloadJson) {
            FirebaseUser user = auth.getCurrentUser();
            if (user == null) { emitError("backend", new Exception("Sign in first.")); return; }
            if (!allowedBackendAction(action)) { emitError("backend", new Exception("Unsupported backend action.")); return; }

            final String uid = user.getUid();
            // When cachedBackendTokenAt is 0, age is about the current epoch in ms, far past the
            // window. The age >= 0 test rejects the cache if the clock has moved back.
            long age = System.currentTimeMillis() - cachedBackendTokenAt;
            String cached = cachedBackendIdToken;
            // Reuse the cached ID token of the same user for up to 45 minutes.
            if (cached != null && uid.equals(cachedBackendTokenUid) && age >= 0 && age < 45 * 60 * 1000L) {
                sendBackendRequest(action, payloadJson, cached);
                return;
            }

            // On a miss the new token and uid replace the cache before the request is sent, so
            // later calls within the window reuse them.
            user.getIdToken(false).addOnSuccessListener(result -> {
                String token = result.getToken();
                if (token == null || token.trim().isEmpty()) {
                    emitError("backend:" + action, new Exception("Firebase ID token unavailable."));
                    return;
                }
                cachedBackendIdToken = token;
                cachedBackendTokenUid = uid;
                cachedBackendTokenAt = System.currentTimeMillis();
                sendBackendRequest(action, payloadJson, token);
            }).addOnFailureListener(e -> emitError("backend:" + action, e));
        }

        @JavascriptInterface
        public void appReady() {
            // The page calls this once it is ready. It re-sends the pending referral and then the
            // current profile, or signed_out when nobody is signed in.
            runOnUiThread(() -> { emitPendingReferral(); loadProfile(auth.getCurrentUser()); });
        }

        @JavascriptInterface
        public void login(String email, String password) {
            runOnUiThread(() -> {
                // Only a minimal check is done here: a non-blank email and a password of at least
                // 6 characters. The email is trimmed but the password is passed as typed.
                if (email == null || email.trim().isEmpty() || password == null || password.length() < 6) {
                    JSONObject payload = basePayload("error");
                    try { payload.put("action", "login"); payload.put("message", "Enter a valid email and password."); } catch (Exception ignored) {}
                    emit(payload);
                    return;
                }
                // On success loadProfile may still sign the user out if the stored status is not
                // active.
                auth.signInWithEmailAndPassword(email.trim(), password)
                        .addOnSuccessListener(result -> loadProfile(result.getUser()))
                        .addOnFailureListener(e -> emitError("login", e));
            });
        }

        @JavascriptInterface
        public void register(String fullName, String email, String password, String referralCode) {
            runOnUiThread(() -> {
                // The full name must have at least two characters after trimming.
                if (fullName == null || fullName.trim().length() < 2) {
                    JSONObject payload = basePayload("error"); try { payload.put("action", "register"); payload.put("message", "Enter your full name."); } catch (Exception ignored) {}
                    emit(payload); return;
                }
                if (email == null || email.trim().isEmpty() || password == null || password.length() < 6) {
                    JSONObject payload = basePayload("error"); try { payload.put("action", "register"); payload.put("message", "Use a valid email and a password with at least 6 characters."); } catch (Exception ignored) {}
                    emit(payload); return;
                }
                // The untrimmed email and name go to createCustomerProfile, which trims them.
                // Registration passes true for deleteOnFailure, so a failed profile write removes
                // the new auth user.
                auth.createUserWithEmailAndPassword(email.trim(), password)
                        .addOnSuccessListener(result -> createCustomerProfile(result.getUser(), email, fullName, referralCode, true))
                        .addOnFailureListener(e -> emitError("register", e));
            });
        }

        @JavascriptInterface
        public String sha256(String value) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
                StringBuilder out = new StringBuilder();
                // b & 0xff prints each byte as an unsigned two-digit value, so byte -1 gives "ff"
                // instead of a sign-extended value.
                for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
                return out.toString();
            } catch (Exception ignored) {
                return "";
            }
        }

        @JavascriptInterface
        public void unlockFinanceVault(String password) {
            runOnUiThread(() -> {
                FirebaseUser user = auth.getCurrentUser();
                if (user == null || user.getEmail() == null) { emitError("finance_vault", new Exception("Sign in first.")); return; }
                if (password == null || password.isEmpty()) { emitError("finance_vault", new Exception("Enter the owner password.")); return; }
                db.collection("users").document(user.getUid()).get().addOnSuccessListener(ownerDoc -> {
                    if (!isActiveOwner(ownerDoc)) { emitError("finance_vault", new Exception("Active owner account required.")); return; }
                    // The password is checked by Firebase re-authentication against the signed-in
                    // email, not by anything stored in Firestore.
                    AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), password);
                    user.reauthenticate(credential)
                            .addOnSuccessListener(v -> {
                                // The deadline is set before the second read, so the vault stays
                                // unlocked even if that read fails.
                                financeVaultUnlockedUntil = System.currentTimeMillis() + FINANCE_VAULT_TTL_MS;
                                db.collection("users").document(user.getUid()).get().addOnSuccessListener(fresh -> {
                                    JSONObject payload = basePayload("finance_vault_unlocked");
                                    try {
                                        // true for includeFullOwnerDetail: only this unlock path
                                        // and a settlement save send the full account number to
                                        // the page.
                                        payload.put("settlementAccount", settlementAccountJson(fresh.get("platformSettlementAccount"), true));
                                        payload.put("audit", settlementAuditJson(fresh.get("platformSettlementAudit")));
                                    } catch (Exception ignored) {}
                                    emit(payload);
                                }).addOnFailureListener(e -> emitError("finance_vault", e));
                            })
                            .addOnFailureListener(e -> emitError("finance_vault", new Exception("Owner re-authentication failed.")));
                }).addOnFailureListener(e -> emitError("finance_vault", e));
            });
        }

        @JavascriptInterface
        public void lockFinanceVault() {
            financeVaultUnlockedUntil = 0L;
            emit(basePayload("finance_vault_locked"));
        }

        @JavascriptInterface
        public void saveSettlementAccount(String bankName, String accountName, String accountNumber, String branchReference, boolean active) {
            runOnUiThread(() -> {
                FirebaseUser user = auth.getCurrentUser();
                if (user == null) { emitError("settlement_account", new Exception("Sign in first.")); return; }
                // The deadline is checked only once, when the call arrives; the reads and write
                // that follow can finish after it passes.
                if (!financeVaultUnlocked()) { emitError("settlement_account", new Exception("Finance Vault is locked. Re-authenticate first.")); return; }
                String bank = bankName == null ? "" : bankName.trim();
                String name = accountName == null ? "" : accountName.trim();
                String number = accountNumber == null ? "" : accountNumber.trim();
                String branch = branchReference == null ? "" : branchReference.trim();
                // The bank and name need at least 2 characters, and the number at least 5
                // non-whitespace characters. The number is stored trimmed, with any inner spaces
                // kept.
                if (bank.length() < 2 || name.length() < 2 || number.replaceAll("\\s+", "").length() < 5) {
                    emitError("settlement_account", new Exception("Enter valid settlement bank details.")); return;
                }
                // Owner status is checked again on a fresh read, and the same snapshot provides
                // the existing audit list.
                db.collection("users").document(user.getUid()).get().addOnSuccessListener(ownerDoc -> {
                    if (!isActiveOwner(ownerDoc)) { emitError("settlement_account", new Exception("Active owner account required.")); return; }
                    Map<String, Object> account = new HashMap<>();
                    account.put("bankName", bank);
                    account.put("accountName", name);
                    account.put("accountNumber", number);
                    account.put("branchReference", branch);
                    account.put("active", active);
                    account.put("updatedAt", FieldValue.serverTimestamp());
                    account.put("updatedBy", user.getUid());

                    List<Map<String, Object>> audit = new ArrayList<>();
                    Object existingAudit = ownerDoc.get("platformSettlementAudit");
                    if (existingAudit instanceof List) {
                        for (Object item : (List<?>) existingAudit) {
                            // Each stored entry is copied into a new map with an unchecked cast,
                            // which assumes String keys as Firestore returns.
                            if (item instanceof Map<?, ?>) audit.add(new HashMap<>((Map<String, Object>) item));
                        }
                    }
                    Map<String, Object> entry = new HashMap<>();
                    // "created" when the snapshot has no settlement account yet, "updated"
                    // otherwise.
                    entry.put("action", ownerDoc.get("platformSettlementAccount") == null ? "created" : "updated");
                    entry.put("bankName", bank);
                    entry.put("maskedAccountNumber", maskAccountNumber(number));
                    entry.put("by", user.getUid());
                    // A client Timestamp is used here because Firestore does not accept server
                    // timestamps inside array elements.
                    entry.put("at", Timestamp.now());
                    // Example: with 10 stored entries the new one makes 11, and the loop below
                    // drops index 0, the oldest, leaving 10.
                    audit.add(entry);
                    // Keep only the 10 most recent audit entries.
                    while (audit.size() > 10) audit.remove(0);

                    // A merge write replaces the settlement account and audit fields whole and
                    // leaves other profile fields untouched.
                    Map<String, Object> patch = new HashMap<>();
                    patch.put("platformSettlementAccount", account);
                    patch.put("platformSettlementAudit", audit);
                    patch.put("updatedAt", FieldValue.serverTimestamp());
                    db.collection("users").document(user.getUid()).set(patch, SetOptions.merge())
                            .addOnSuccessListener(v -> {
                                // A successful save restarts the five-minute window, so an owner
                                // editing the account is not locked out midway.
                                financeVaultUnlockedUntil = System.currentTimeMillis() + FINANCE_VAULT_TTL_MS;
                                JSONObject payload = basePayload("settlement_account_saved");
                                try {
                                    // Echoed from the local maps rather than re-read. The
                                    // updatedAt sentinel in the account is ignored by
                                    // settlementAccountJson.
                                    payload.put("settlementAccount", settlementAccountJson(account, true));
                                    payload.put("audit", settlementAuditJson(audit));
                                } catch (Exception ignored) {}
                                emit(payload);
                            })
                            .addOnFailureListener(e -> emitError("settlement_account", e));
                }).addOnFailureListener(e -> emitError("settlement_account", e));
            });
        }

        @JavascriptInterface
        public void saveWithdrawalMethod(String type, String accountName, String accountNumber, String bankName) {
            runOnUiThread(() -> {
                FirebaseUser user = auth.getCurrentUser();
                if (user == null) { emitError("withdrawal_method", new Exception("Sign in first.")); return; }
                String cleanType = type == null ? "" : type.trim().toLowerCase(Locale.US);
                String cleanName = accountName == null ? "" : accountName.trim();
                String cleanNumber = accountNumber == null ? "" : accountNumber.trim();
                String cleanBank = bankName == null ? "" : bankName.trim();
                // The lowercased type must be one of three accepted strings, and "bank" also needs
                // a bank name. The name needs at least 2 characters and the trimmed number at
                // least 5, with inner spaces counted. There is no owner check: any signed-in user
                // writes only their own document.
                if (!("gcash".equals(cleanType) || "maya".equals(cleanType) || "bank".equals(cleanType)) || cleanName.length() < 2 || cleanNumber.length() < 5 || ("bank".equals(cleanType) && cleanBank.isEmpty())) {
                    emitError("withdrawal_method", new Exception("Enter a valid withdrawal method."));
                    return;
                }
                Map<String, Object> method = new HashMap<>();
                method.put("type", cleanType);
                method.put("accountName", cleanName);
                method.put("accountNumber", cleanNumber);
                method.put("bankName", cleanBank);
                method.put("updatedAt", FieldValue.serverTimestamp());
                Map<String, Object> patch = new HashMap<>();
                patch.put("withdrawalMethod", method);
                patch.put("updatedAt", FieldValue.serverTimestamp());
                // A merge write replaces only withdrawalMethod and updatedAt; the page gets the
                // cleaned values without updatedAt.
                db.collection("users").document(user.getUid()).set(patch, SetOptions.merge())
                        .addOnSuccessListener(v -> {
                            JSONObject payload = basePayload("withdrawal_method_saved");
                            try {
                                JSONObject wm = new JSONObject();
                                wm.put("type", cleanType);
                                wm.put("accountName", cleanName);
                                wm.put("accountNumber", cleanNumber);
                                wm.put("bankName", cleanBank);
                                payload.put("withdrawalMethod", wm);
                            } catch (Exception ignored) {}
                            emit(payload);
                        }).addOnFailureListener(e -> emitError("withdrawal_method", e));
            });
        }

        @JavascriptInterface
        public void listWithdrawalMethods() {
            runOnUiThread(() -> {
                FirebaseUser user = auth.getCurrentUser();
                if (user == null) { emitError("withdrawal_methods", new Exception("Sign in first.")); return; }
                // The condition below matches isActiveOwner, and a missing document fails it
                // because both getString calls return null.
                db.collection("users").document(user.getUid()).get().addOnSuccessListener(ownerDoc -> {
                    if (!"owner".equals(ownerDoc.getString("role")) || !"active".equals(ownerDoc.getString("status"))) {
                        emitError("withdrawal_methods", new Exception("Owner account required.")); return;
                    }
                    // Reads every user document. Entries without a map-valued method or with a
                    // blank account number are skipped, and full numbers are included.
                    db.collection("users").get().addOnSuccessListener(snapshot -> {
                        JSONArray arr = new JSONArray();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            Object value = doc.get("withdrawalMethod");
                            if (!(value instanceof Map)) continue;
                            Map<?, ?> method = (Map<?, ?>) value;
                            String number = method.get("accountNumber") == null ? "" : String.valueOf(method.get("accountNumber"));
                            // A JSON error on one entry drops only that entry; the rest are still
                            // collected.
                            if (number.trim().isEmpty()) continue;
                            JSONObject item = new JSONObject();
                            try {
                                item.put("uid", doc.getId());
                                item.put("email", doc.getString("email") == null ? "" : doc.getString("email"));
                                item.put("fullName", doc.getString("fullName") == null ? "" : doc.getString("fullName"));
                                item.put("type", method.get("type") == null ? "" : String.valueOf(method.get("type")));
                                item.put("accountName", method.get("accountName") == null ? "" : String.valueOf(method.get("accountName")));
                                item.put("accountNumber", number);
                                item.put("bankName", method.get("bankName") == null ? "" : String.valueOf(method.get("bankName")));
                                arr.put(item);
                            } catch (Exception ignored) {}
                        }
                        JSONObject payload = basePayload("withdrawal_methods");
                        try { payload.put("methods", arr); } catch (Exception ignored) {}
                        emit(payload);
                    }).addOnFailureListener(e -> emitError("withdrawal_methods", e));
                }).addOnFailureListener(e -> emitError("withdrawal_methods", e));
            });
        }

        @JavascriptInterface
        public void changeOwnerPassword(String currentPassword, String newPassword) {
            runOnUiThread(() -> {
                FirebaseUser user = auth.getCurrentUser();
                if (user == null || user.getEmail() == null) { emitError("owner_password_change", new Exception("Sign in as the owner first.")); return; }
                if (currentPassword == null || currentPassword.isEmpty()) { emitError("owner_password_change", new Exception("Current owner password is required.")); return; }
                if (newPassword == null || newPassword.length() < 8) { emitError("owner_password_change", new Exception("New password must be at least 8 characters.")); return; }
                // The new password must have at least 8 characters, a stricter rule than the 6
                // used for login and registration.
                db.collection("users").document(user.getUid()).get().addOnSuccessListener(doc -> {
                    if (!isActiveOwner(doc)) { emitError("owner_password_change", new Exception("Active owner account required.")); return; }
                    AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), currentPassword);
                    // Unlike unlockFinanceVault, a failed re-authentication passes Firebase's own
                    // message to the page.
                    user.reauthenticate(credential)
                            .addOnSuccessListener(v -> user.updatePassword(newPassword)
                                    .addOnSuccessListener(v2 -> {
                                        // A successful password change locks the vault, so the
                                        // next vault action needs re-authentication with the new
                                        // password.
                                        financeVaultUnlockedUntil = 0L;
                                        emit(basePayload("owner_password_changed"));
                                    })
                                    .addOnFailureListener(e -> emitError("owner_password_change", e)))
                            .addOnFailureListener(e -> emitError("owner_password_change", e));
                }).addOnFailureListener(e -> emitError("owner_password_change", e));
            });
        }

        @JavascriptInterface
        public void logout() {
            // The vault is zeroed before sign-out. The backend token cache is left in place, but
            // backendCall reuses it only when its uid matches the signed-in user.
            runOnUiThread(() -> { financeVaultUnlockedUntil = 0L; auth.signOut(); emitSignedOut(); });
        }
    }
}
