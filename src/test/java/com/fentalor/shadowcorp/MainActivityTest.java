/*
 * Drives MainActivity under Robolectric and checks what its WebView page would see: the URLs
 * loaded, the scripts evaluated and the JavaScript bridge registered as FentalorNative. Tests call
 * bridge methods directly, then read the results back by parsing the recorded
 * fentalorNativeAuth(...) scripts, so most checks look only at the newest payload. FirebaseAuth
 * and FirebaseFirestore are reached through their getInstance singletons, which outlive each
 * activity, so the @Before step signs out and clears the script log before every test. Tests that
 * make HTTP calls start BackendStandIn and poll for the event that arrives from its response
 * thread.
 */
package com.fentalor.shadowcorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentalor.backend.BackendStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering RecordingWebView as a shadow makes Robolectric back every WebView in the activity
 * with it, which is what lets launch() cast the extracted shadow to RecordingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * The remote screen the activity loads first; link tests build their URLs on it, and only this
     * exact URL, not every page under it, stays inside the WebView.
     */
    static final String SCREEN = "https://backend-api.example/native/v043/";
    /**
     * The bundled page loaded when the remote screen fails; the same file is read back from assets
     * as index.html.
     */
    static final String ASSET = "file:///android_asset/index.html";
    static final String PASSWORD = "secret-123";
    /**
     * Prefix of every script that delivers an auth payload; events() cuts it off along with the
     * two closing characters, so only scripts of this shape are parsed and the referral scripts
     * are skipped.
     */
    private static final String EVENT = "window.fentalorNativeAuth && window.fentalorNativeAuth(";

    /** ShadowWebView keeps only the last script and URL: this keeps every one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording before delegating keeps the shadow's own bookkeeping, so
            // getLastEvaluatedJavascript still works alongside the full list.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Same for loads, so getLastLoadedUrl still reports the newest URL.
            loads.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Rebuilt by every launch(Intent), so a test that relaunches, as the referral test does, works
     * only with the new activity's WebView and bridge.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    RecordingWebView page;
    MainActivity.AuthBridge bridge;

    @Before
    public void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The auth singleton keeps its signed-in user from the previous test, so sign out first;
        // idle so the scripts this posts run, then clear so each test sees only its own events.
        bridge.logout();
        idle();
        page.scripts.clear();
    }

    void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first load and the
        // bridge are in place before any test step.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Assumes the WebView is the first child of the content view; a layout that wraps it would
        // make this cast fail.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = Shadow.extract(webView);
        // Found by the name the page calls, as in FentalorNative.appReady() in index.html; the
        // cast fails if another type is registered under that name.
        bridge = (MainActivity.AuthBridge) shadowOf(webView).getJavascriptInterface("FentalorNative");
    }

    static void idle() {
        // Runs what is queued on the main looper; scripts the bridge posts there reach
        // page.scripts only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every fentalorNativeAuth payload that the page has received, oldest first. */
    List<JSONObject> events() throws Exception {
        // Idle first so scripts still queued are recorded before the list is read.
        idle();
        List<JSONObject> events = new ArrayList<>();
        for (String script : page.scripts) {
            // Assumes each auth script ends with the two characters that close the call, as in
            // ');': the prefix, then {"event":"signed_out"}, then ');' leaves just the JSON
            // object.
            if (script.startsWith(EVENT)) events.add(new JSONObject(script.substring(EVENT.length(), script.length() - 2)));
        }
        return events;
    }

    /** The newest payload the page received, which must be of this event. */
    JSONObject last(String event) throws Exception {
        List<JSONObject> events = events();
        assertFalse("no event, wanted " + event, events.isEmpty());
        JSONObject payload = events.get(events.size() - 1);
        // The failure message carries the whole payload, so a wrong event shows its error text.
        assertEquals(payload.toString(), event, payload.getString("event"));
        return payload;
    }

    /** Started inside the test, in Robolectric's sandbox, so that its TLS is the client's Conscrypt. */
    static BackendStandIn startBackend() throws Exception {
        // Both system properties must be set: an unset password property gives null and a
        // NullPointerException at toCharArray.
        return BackendStandIn.start(System.getProperty("stub.keyStore"), System.getProperty("stub.keyStorePassword").toCharArray());
    }

    /** The first event after an HTTP call, which answers on its own thread. */
    JSONObject awaitEvent(String event) throws Exception {
        // Clearing before idling drops only scripts already evaluated; any the call posted to the
        // main looper but not yet run survive and are counted by the next events().
        page.scripts.clear();
        // Polls up to 500 times with 20 ms sleeps, about 10 s, stopping at the first recorded auth
        // event; events() idles on each turn so replies posted from the response thread get run.
        for (int i = 0; i < 500 && events().isEmpty(); i++) Thread.sleep(20);
        // If nothing came, last() fails with no event; otherwise the newest event must be the
        // wanted one.
        return last(event);
    }

    void assertError(String action, String message) throws Exception {
        JSONObject error = last("error");
        assertEquals(action, error.getString("action"));
        assertEquals(message, error.getString("message"));
    }

    JSONObject register(String email) throws Exception {
        // The empty last argument leaves out the referral code.
        bridge.register("Test User", email, PASSWORD, "");
        return last("authenticated");
    }

    /** Makes a user an owner the way an administrator does: role "owner" on users/uid. */
    static void makeOwner(String uid) {
        Map<String, Object> role = new HashMap<>();
        role.put("role", "owner");
        // Merged, so the rest of the profile survives.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(role, SetOptions.merge());
    }

    /** An owner, signed in, with the Finance Vault open. */
    String unlockedOwner(String email) throws Exception {
        String uid = register(email).getString("uid");
        // Order matters: the role must be owner before the unlock, since a customer is refused
        // with Active owner account required.
        makeOwner(uid);
        bridge.unlockFinanceVault(PASSWORD);
        last("finance_vault_unlocked");
        return uid;
    }

    static DocumentSnapshot profile(String uid) {
        // getResult() needs a completed task; Tasks throws IllegalStateException otherwise.
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult();
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture and no headers, enough for the client callbacks these
        // tests call; only the URL varies.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void opensTheBackendScreenInADarkWindow() {
        // The first load is the remote screen, not the bundled asset.
        assertEquals(SCREEN, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0xFF050505, activity.getWindow().getStatusBarColor());
        assertNotNull(bridge);
        assertTrue(shadowOf(webView).getWebViewClient() != null);
    }

    @Test
    public void fallsBackToTheBundledScreenOnce() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse notFound = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
        // A failed image under the screen must not trigger the fallback.
        client.onReceivedHttpError(webView, request("https://backend-api.example/native/v043/logo.png"), notFound);
        idle();
        assertFalse(page.loads.contains(ASSET));

        // The script and then the main page failing, the latter with a null error object, must
        // together load the asset only once, so the client has to accept a null WebResourceError
        // and not reload after the first fallback.
        client.onReceivedHttpError(webView, request(SCREEN + "app.js"), notFound);
        client.onReceivedError(webView, request(SCREEN), null);
        idle();
        assertEquals(1, page.loads.stream().filter(ASSET::equals).count());
        // The bundled page must still call FentalorNative.appReady(), so the fallback page reports
        // ready to the bridge like the remote one.
        try (InputStream asset = activity.getAssets().open("index.html")) {
            assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("FentalorNative.appReady()"));
        }
    }

    @Test
    public void opensOnlyTheAppScreensInside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both app URLs stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(ASSET)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SCREEN)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A page under the same path still leaves as an ACTION_VIEW intent: only the exact screen
        // URLs stay inside.
        String other = "https://backend-api.example/native/v043/terms.html";
        // The String overload of shouldOverrideUrlLoading, where the calls above use the request
        // overload, so both are covered.
        assertTrue(client.shouldOverrideUrlLoading(webView, other));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(other, started.getDataString());
    }

    @Test
    public void handsTheReferralCodeOfALinkToThePage() {
        // %20ab12cd%20 decodes to ' ab12cd ', which the page receives trimmed and upper-cased as
        // AB12CD.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SCREEN + "?ref=%20ab12cd%20")));
        // The code reaches the page once it reports ready.
        bridge.appReady();
        idle();
        assertTrue(page.scripts.contains("window.fentalorReferralFromLink && window.fentalorReferralFromLink(\"AB12CD\");"));

        // A new intent to the running activity hands its code over at once, with no second
        // appReady.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SCREEN + "?ref=zz9")));
        idle();
        assertEquals("window.fentalorReferralFromLink && window.fentalorReferralFromLink(\"ZZ9\");", page.getLastEvaluatedJavascript());

        // A blank code keeps the one before.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SCREEN + "?ref=%20")));
        idle();
        // The last script still carries ZZ9, whether or not it was sent again.
        assertEquals("window.fentalorReferralFromLink && window.fentalorReferralFromLink(\"ZZ9\");", page.getLastEvaluatedJavascript());
    }

    @Test
    public void appReadyReportsTheSession() throws Exception {
        bridge.appReady();
        // With nobody signed in, appReady answers signed_out.
        last("signed_out");

        String uid = register("ready@test.example").getString("uid");
        // Cleared so the authenticated event checked next comes from appReady, not from register.
        page.scripts.clear();
        bridge.appReady();
        assertEquals(uid, last("authenticated").getString("uid"));
    }

    @Test
    public void signsIn() throws Exception {
        String uid = register("login@test.example").getString("uid");
        bridge.logout();
        // Spaces around the email are trimmed before signing in.
        bridge.login(" login@test.example ", PASSWORD);
        JSONObject session = last("authenticated");
        assertEquals(uid, session.getString("uid"));
        // A newly registered account gets the customer role.
        assertEquals("customer", session.getString("role"));
    }

    @Test
    public void signInRules() throws Exception {
        // A blank email is refused with a fixed message.
        bridge.login(" ", PASSWORD);
        assertError("login", "Enter a valid email and password.");
        bridge.login("nobody@test.example", PASSWORD);
        // Unknown account: only the event type is checked, not the message.
        last("error");

        // An inactive account is signed out.
        String inactive = register("inactive@test.example").getString("uid");
        Map<String, Object> status = new HashMap<>();
        status.put("status", "suspended");
        FirebaseFirestore.getInstance().collection("users").document(inactive).set(status, SetOptions.merge());
        // The password is right, but a status other than active ends in an error and leaves nobody
        // signed in.
        bridge.login("inactive@test.example", PASSWORD);
        assertError("login", "This account is not active.");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // An account without a profile gets one, with a referral code derived from its uid.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bare@test.example", PASSWORD);
        // Creating an account signs it in, so sign out before testing the bridge's login.
        FirebaseAuth.getInstance().signOut();
        bridge.login("bare@test.example", PASSWORD);
        JSONObject session = last("authenticated");
        String uid = session.getString("uid");
        // Example: a uid beginning abcdef1234 gives the code IZABCDEF1234.
        assertEquals("IZ" + uid.substring(0, 10).toUpperCase(), session.getString("referralCode"));
        // The profile created at login is marked active.
        assertEquals("active", profile(uid).getString("status"));

        // A profile without a code gets the derived one, and it is saved.
        Map<String, Object> blank = new HashMap<>();
        // An empty string counts as no code.
        blank.put("referralCode", "");
        FirebaseFirestore.getInstance().collection("users").document(uid).set(blank, SetOptions.merge());
        bridge.logout();
        bridge.login("bare@test.example", PASSWORD);
        assertEquals(session.getString("referralCode"), last("authenticated").getString("referralCode"));
        // The derived code is both sent to the page and written back to the profile.
        assertEquals(session.getString("referralCode"), profile(uid).getString("referralCode"));
    }

    @Test
    public void registersACustomer() throws Exception {
        // Name and referral code arrive padded: the name is trimmed, the code trimmed and
        // upper-cased.
        bridge.register(" Ana Cruz ", "ana@test.example", PASSWORD, " ab12 ");
        JSONObject session = last("authenticated");
        String uid = session.getString("uid");
        assertEquals("Ana Cruz", session.getString("fullName"));
        assertEquals("IZ" + uid.substring(0, 10).toUpperCase(), session.getString("referralCode"));
        assertEquals("AB12", session.getString("referredByCode"));
        assertEquals("customer", profile(uid).getString("role"));

        // The same email twice gives an error.
        bridge.register("Ana Again", "ana@test.example", PASSWORD, "");
        last("error");
        // A one-letter name is too short.
        bridge.register("A", "short@test.example", PASSWORD, "");
        assertError("register", "Enter your full name.");
    }

    @Test
    public void signsOutAndRelocksTheVault() throws Exception {
        unlockedOwner("out@test.example");

        bridge.logout();
        last("signed_out");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing back in does not reopen the vault: after logout it needs the password again.
        bridge.login("out@test.example", PASSWORD);
        last("authenticated");
        bridge.saveSettlementAccount("BDO", "Owner", "1234 5678 9012", "", true);
        assertError("settlement_account", "Finance Vault is locked. Re-authenticate first.");
    }

    @Test
    public void copiesText() {
        bridge.copyText("IZABC");
        // Idle so work posted to the main looper runs before the clipboard is read.
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("IZABC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void hashesWithSha256() {
        // The result must be lowercase hex, 64 characters for the 32-byte digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", bridge.sha256("abc"));
    }

    @Test
    public void unlocksTheFinanceVaultForTheActiveOwner() throws Exception {
        String uid = register("vault@test.example").getString("uid");
        // A signed-in customer is refused before any password check.
        bridge.unlockFinanceVault(PASSWORD);
        assertError("finance_vault", "Active owner account required.");

        makeOwner(uid);
        // An owner with a wrong password fails re-authentication.
        bridge.unlockFinanceVault("wrong-password");
        assertError("finance_vault", "Owner re-authentication failed.");

        bridge.unlockFinanceVault(PASSWORD);
        JSONObject vault = last("finance_vault_unlocked");
        // A new owner's audit starts empty.
        assertEquals(0, vault.getJSONArray("audit").length());
    }

    @Test
    public void locksTheFinanceVault() throws Exception {
        unlockedOwner("lock@test.example");
        // Locking by hand has the same effect as logout: settlement saves are refused until the
        // next unlock.
        bridge.lockFinanceVault();
        last("finance_vault_locked");
        bridge.saveSettlementAccount("BDO", "Owner", "1234 5678 9012", "", true);
        assertError("settlement_account", "Finance Vault is locked. Re-authenticate first.");
    }

    @Test
    public void savesTheSettlementAccount() throws Exception {
        String uid = unlockedOwner("settle@test.example");
        // The bank name is stored trimmed in the profile's platformSettlementAccount map, and the
        // reply carries the full number.
        bridge.saveSettlementAccount(" BDO ", "Owner Name", "1234 5678 9012", "Makati", true);
        JSONObject saved = last("settlement_account_saved");
        assertEquals("1234 5678 9012", saved.getJSONObject("settlementAccount").getString("accountNumber"));
        JSONObject entry = saved.getJSONArray("audit").getJSONObject(0);
        assertEquals("created", entry.getString("action"));
        // The audit masks all but the last four digits.
        assertEquals("•••• •••• 9012", entry.getString("maskedAccountNumber"));
        assertEquals("BDO", ((Map<?, ?>) profile(uid).get("platformSettlementAccount")).get("bankName"));

        // A four-digit account number is rejected.
        bridge.saveSettlementAccount("BDO", "Owner Name", "1234", "", true);
        assertError("settlement_account", "Enter valid settlement bank details.");

        // The audit keeps the last 10 saves.
        for (int i = 0; i < 10; i++) {
            // Numbers 5555 0000 0000 to 5555 0000 0009: ten updates after the first save, eleven
            // saves in all.
            bridge.saveSettlementAccount("BPI", "Owner Name", "5555 0000 000" + i, "", true);
            idle();
        }
        JSONArray audit = last("settlement_account_saved").getJSONArray("audit");
        // Eleven saves keep ten: the created entry is dropped, the oldest left is an update, and
        // the newest, index 9, masks 5555 0000 0009 as •••• •••• 0009.
        assertEquals(10, audit.length());
        assertEquals("updated", audit.getJSONObject(0).getString("action"));
        assertEquals("•••• •••• 0009", audit.getJSONObject(9).getString("maskedAccountNumber"));
        // The stored audit list has the same cap.
        assertEquals(10, ((List<?>) profile(uid).get("platformSettlementAudit")).size());

        // The vault, opened again, shows the whole account number.
        bridge.unlockFinanceVault(PASSWORD);
        // Unlocking again returns the newest account in full, not masked.
        assertEquals("5555 0000 0009", last("finance_vault_unlocked").getJSONObject("settlementAccount").getString("accountNumber"));
    }

    @Test
    public void savesAWithdrawalMethod() throws Exception {
        String uid = register("method@test.example").getString("uid");
        bridge.saveWithdrawalMethod(" GCash ", "Juan Cruz", "09171234567", "");
        // ' GCash ' is saved as the type gcash, trimmed and lower-cased.
        assertEquals("gcash", last("withdrawal_method_saved").getJSONObject("withdrawalMethod").getString("type"));
        assertEquals("09171234567", ((Map<?, ?>) profile(uid).get("withdrawalMethod")).get("accountNumber"));

        // A bank method with a blank last argument and an unknown type both get the same generic
        // error.
        bridge.saveWithdrawalMethod("bank", "Juan Cruz", "0012345678", " ");
        assertError("withdrawal_method", "Enter a valid withdrawal method.");
        bridge.saveWithdrawalMethod("paypal", "Juan Cruz", "0012345678", "");
        assertError("withdrawal_method", "Enter a valid withdrawal method.");
    }

    @Test
    public void listsEveryWithdrawalMethodForTheOwner() throws Exception {
        // A customer saves a method, then signs out so a second account can register.
        String customer = register("payee@test.example").getString("uid");
        bridge.saveWithdrawalMethod("maya", "Maria Cruz", "09981234567", "");
        bridge.logout();

        String owner = register("lister@test.example").getString("uid");
        bridge.listWithdrawalMethods();
        // Before the role change the list is refused.
        assertError("withdrawal_methods", "Owner account required.");

        makeOwner(owner);
        bridge.listWithdrawalMethods();
        JSONArray methods = last("withdrawal_methods").getJSONArray("methods");
        JSONObject found = null;
        // Every entry is scanned: the customer's is kept, and no entry may carry the owner's uid.
        for (int i = 0; i < methods.length(); i++) {
            if (customer.equals(methods.getJSONObject(i).getString("uid"))) found = methods.getJSONObject(i);
            assertFalse(owner.equals(methods.getJSONObject(i).getString("uid")));
        }
        // If the customer's entry is missing, found stays null and this throws a
        // NullPointerException; the entry pairs the method with the account's email.
        assertEquals("09981234567", found.getString("accountNumber"));
        assertEquals("payee@test.example", found.getString("email"));
    }

    @Test
    public void changesTheOwnerPassword() throws Exception {
        unlockedOwner("owner@test.example");
        // 'short' has 5 characters, below the minimum of 8.
        bridge.changeOwnerPassword(PASSWORD, "short");
        assertError("owner_password_change", "New password must be at least 8 characters.");

        bridge.changeOwnerPassword(PASSWORD, "new-secret-456");
        // A password change relocks the vault.
        last("owner_password_changed");
        bridge.saveSettlementAccount("BDO", "Owner", "1234 5678 9012", "", true);
        assertError("settlement_account", "Finance Vault is locked. Re-authenticate first.");

        bridge.logout();
        // The old password no longer signs in; the new one does.
        bridge.login("owner@test.example", PASSWORD);
        last("error");
        bridge.login("owner@test.example", "new-secret-456");
        last("authenticated");
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        // Two history entries let the WebView go back.
        shadowOf(webView).pushEntryToHistory(SCREEN);
        shadowOf(webView).pushEntryToHistory(SCREEN + "#wallet");
        // Back goes back one page and leaves the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.clearHistory();
        // With no history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingBlanksAndDestroysTheWebView() {
        // Destroying the activity loads about:blank into the WebView, then destroys it.
        controller.destroy();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void fetchesTheReferralDirectory() throws Exception {
        // Stopped in finally, so the next HTTP test can start the server again.
        BackendStandIn backend = startBackend();
        try {
            // Signed in first, since the call carries the user's ID token and the server answers
            // 401 without one.
            register("directory@test.example");
            bridge.referralDirectoryFallback();
            JSONObject data = awaitEvent("referral_directory").getJSONObject("data");
            // The reply's data names the endpoint that was called.
            assertEquals("referralDirectoryFallback", data.getString("called"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void callsTheBackend() throws Exception {
        BackendStandIn backend = startBackend();
        try {
            register("backend@test.example");
            // The second argument is a JSON string; its object arrives as the request's data.
            bridge.backendCall("requestWithdrawal", "{\"amount\": 500}");
            JSONObject result = awaitEvent("backend_result");
            assertEquals("requestWithdrawal", result.getString("action"));
            assertEquals("requestWithdrawal", result.getJSONObject("data").getString("called"));
            // The amount comes back unchanged in data.received, so the argument was forwarded as
            // JSON.
            assertEquals(500, result.getJSONObject("data").getJSONObject("received").getInt("amount"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void backendCallRefusesUnknownActionsAndBadJson() throws Exception {
        register("refused@test.example");
        // An action outside the allowed set is refused without waiting, so last() sees the error
        // at once.
        bridge.backendCall("deleteEverything", "{}");
        assertError("backend", "Unsupported backend action.");

        // Bad JSON for an allowed action is reported with the action backend: plus the action
        // name, and only shows up through awaitEvent's wait.
        bridge.backendCall("getAppLinks", "{not json");
        assertEquals("backend:getAppLinks", awaitEvent("error").getString("action"));
    }
}
