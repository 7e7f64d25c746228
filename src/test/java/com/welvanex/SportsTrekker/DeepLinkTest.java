/*
 * Robolectric tests for deep-link routing. They cover the attribution entry activity, the Branch
 * entry activity, the install-referrer receiver, DeepLinkApi's Branch delegate and MainActivity's
 * own handling of link extras. Each test runs against the local server that ServerRule starts.
 * Steps that finish in main-looper callbacks wait with ServerRule.idleUntil. Tests that depend on
 * whether the intro was seen first reset or set the default preferences.
 */
package com.welvanex.SportsTrekker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvanex.SportsTrekker.activity.ChannelActivity;
import com.welvanex.SportsTrekker.activity.IntroSlidesActivity;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.receiver.WelvanexInstallBroadcastReceiver;
import com.welvanex.SportsTrekker.util.DeepLinkApi;
import com.welvanex.kmsdkcorekit.sdkinternal.activity.WelvanexMediaPlayerActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * The rule starts a fresh server for each test and loads a server config that points at it
     * before the test body runs.
     */
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * A3: AppsFlyer's attribution of a link to an event (k_type and k_id, else just MainActivity)
     * goes through the intro on a first run, else into MainActivity, which plays it.
     */
    @Test
    public void a3_appsFlyerEventLinkPlaysEventInMain() throws Exception {
        // PreferencesManager keeps the preferences of the sandbox's first test: start as a first run.
        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit().clear().apply();
        AppsFlyerDeepLinkActivity entry = Robolectric.setupActivity(AppsFlyerDeepLinkActivity.class);
        Map<String, String> attribution = new HashMap<>();
        attribution.put("k_type", "event");
        // With only k_type and no k_id, the attribution is not a full link, so the started intent
        // carries no deep-link extra.
        entry.onAppOpenAttribution(attribution);
        // getNextStartedActivity removes the intent it returns, so the next read in this test sees
        // only the intent from the following attribution.
        assertFalse(shadowOf(entry).getNextStartedActivity().hasExtra(MainActivity.EXTRA_HAS_DEEP_LINK));
        attribution.put("k_id", "100");
        entry.onAppOpenAttribution(attribution);
        // With both k_type and k_id set and the intro flag cleared, the entry routes to the intro
        // slides rather than to MainActivity.
        Intent intro = shadowOf(entry).getNextStartedActivity();
        assertEquals(IntroSlidesActivity.class.getName(), intro.getComponent().getClassName());

        // Marking the intro as seen makes the same attribution open MainActivity directly.
        PreferencesManager.getPreferences(PreferencesManager.Preferences.DEFAULT).edit()
                .putBoolean(IntroSlidesActivity.PREF_KEY, true).apply();
        entry.onAppOpenAttribution(attribution);
        Intent main = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // MainActivity is built from the exact intent the entry started, so it receives the link
        // extras. The test then waits until it asks to start the media player activity.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ServerRule.idleUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && WelvanexMediaPlayerActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /** A3: when AppsFlyer cannot attribute the link (here: offline), the entry still opens MainActivity. */
    @Test
    public void a3_appsFlyerAttributionFailureOpensMain() {
        AppsFlyerDeepLinkActivity entry = Robolectric.setupActivity(AppsFlyerDeepLinkActivity.class);
        // The failure message is only passed through. The assertion checks that MainActivity opens
        // regardless.
        entry.onAttributionFailure("No network");
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    /** A3: a Branch link that Branch cannot resolve (no key, no server) falls back to MainActivity with a message. */
    @Test
    public void a3_branchLinkFallsBackToMainOnError() throws Exception {
        // The channel path in this link is never resolved, because Branch initialisation fails
        // first. Only the fallback is checked.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sportstrekker://open/channel/11"));
        final BranchIoDeepLinkActivity entry = Robolectric.buildActivity(BranchIoDeepLinkActivity.class, view).setup().get();
        // The wait uses peek, so the intent is still there for getNextStartedActivity to take on
        // the next line.
        ServerRule.idleUntil(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Intent main = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A missing extra reads as false, so this check passes whether the fallback leaves the
        // flag out or sets it to false.
        assertFalse(main.getBooleanExtra(MainActivity.EXTRA_HAS_DEEP_LINK, false));
        assertEquals("Trouble initializing Branch. Branch API Error: Please enter your branch_key in your project's manifest file first.",
                ShadowToast.getTextOfLatestToast());
    }

    /** The install referrer: OneLink installs store their k_type/k_id, other campaigns a Branch mark, organic ones nothing. */
    @Test
    public void installReferrerRules() {
        // Worked cases follow. With af_tranid, k_type and k_id, both k_ values are stored, even
        // when af_tranid has no value. A campaign without af_tranid stores the Branch mark in both
        // keys. utm_medium=organic stores nothing despite the k_ keys. A null referrer stores
        // nothing.
        assertEquals("channel/11", receiveReferrer("af_tranid=abc&k_type=channel&k_id=11&utm_medium=cpc"));
        assertEquals("event/5", receiveReferrer("k_type=event&k_id=5&af_tranid"));
        assertEquals("branch/branch", receiveReferrer("utm_source=ads&utm_medium=cpc"));
        assertEquals("branch/branch", receiveReferrer("utm_source=ads"));
        assertEquals("null/null", receiveReferrer("utm_medium=organic&af_tranid=abc&k_type=event&k_id=5"));
        assertEquals("null/null", receiveReferrer(null));
    }

    private static String receiveReferrer(String referrer) {
        // The store is cleared before each call, so a value left by an earlier referrer cannot
        // pass for the current one.
        SharedPreferences startup = PreferencesManager.getPreferences(MainActivity.PREFS);
        startup.edit().clear().apply();
        new WelvanexInstallBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // A missing key reads as null, so an untouched store yields the string "null/null".
        return startup.getString(MainActivity.PREF_DEEPLINK_TYPE, null) + "/" + startup.getString(MainActivity.PREF_DEEPLINK_CONTENT, null);
    }

    /** Branch's answer: a clicked link's $deeplink_path "/type/id" is routed; no click is empty; a short path or an error fails. */
    @Test
    public void branchLinkPathRules() throws Exception {
        // JSONObject accepts the single quotes. A path "/event/100" splits into type event and
        // content 100. "event/100", without the leading slash, is rejected as invalid content.
        // Without +clicked_branch_link, the same path gives onLinkEmpty.
        assertEquals("processed event 100", branchAnswer("{'+clicked_branch_link':true,'$deeplink_path':'/event/100'}", null));
        assertEquals("error Invalid content.", branchAnswer("{'+clicked_branch_link':true,'$deeplink_path':'event/100'}", null));
        assertEquals("empty", branchAnswer("{'$deeplink_path':'/event/100'}", null));
        // Only the prefix is compared, so anything reported after the BranchError's message does
        // not affect the result.
        assertTrue(branchAnswer(null, new BranchError("no session", BranchError.ERR_BRANCH_INIT_FAILED)).startsWith("error no session"));
    }

    private static String branchAnswer(String params, BranchError error) throws Exception {
        // All callbacks append to one builder, so a delegate that called two callbacks would
        // produce a joined string and fail the equality checks.
        final StringBuilder answer = new StringBuilder();
        DeepLinkApi.DeepLinkListener listener = new DeepLinkApi.DeepLinkListener() {
            public void onLinkEmpty() { answer.append("empty"); }
            public void onLinkProcessed(String type, String content) { answer.append("processed " + type + " " + content); }
            public void onLinkError(String message) { answer.append("error " + message); }
        };
        // The delegate is looked up by its nested binary name and made accessible by reflection.
        // It is then driven exactly as Branch would call it.
        Constructor<?> delegate = Class.forName(DeepLinkApi.class.getName() + "$BranchIoDelegate")
                .getDeclaredConstructor(DeepLinkApi.DeepLinkListener.class);
        delegate.setAccessible(true);
        ((Branch.BranchReferralInitListener) delegate.newInstance(listener))
                .onInitFinished(params == null ? null : new JSONObject(params), error);
        return answer.toString();
    }

    /** MainActivity's deep link: types match in any case, unknown types and missing content open nothing, a link is handled once. */
    @Test
    public void deepLinkTypeRules() throws Exception {
        // The mixed-case type "Channel" checks that type matching ignores case.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_HAS_DEEP_LINK, true)
                .putExtra(MainActivity.EXTRA_DEEP_LINK_TYPE, "Channel")
                .putExtra(MainActivity.EXTRA_DEEP_LINK_CONTENT, "12");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        final MainActivity main = controller.get();
        // ChannelActivity is started from a later main-looper callback, so the test idles until an
        // intent appears.
        ServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("12", ((Channel) channel.getParcelableExtra("extra_channel")).getId());
        // The default of true means the check fails if the flag is missing. It passes only when
        // MainActivity has set the flag to false after handling the link.
        assertFalse(main.getIntent().getBooleanExtra(MainActivity.EXTRA_HAS_DEEP_LINK, true));

        // Pausing and resuming checks that the already handled link is not acted on again; the
        // last assertion confirms that nothing was started.
        controller.pause().resume();
        // "clip" is not a known type, and the event intent has no content extra. After both calls,
        // the latest toast must be the content-not-found message.
        main.processDeepLinkInformation("clip", "200");
        main.processDeepLinkInformation(new Intent().putExtra(MainActivity.EXTRA_HAS_DEEP_LINK, true)
                .putExtra(MainActivity.EXTRA_DEEP_LINK_TYPE, "event"));
        assertEquals(main.getString(R.string.phrase_content_not_found), ShadowToast.getTextOfLatestToast());
        // Channel 99 passes the type check, but the lookup on the server fails and shows the
        // channel-not-found toast instead of opening anything.
        main.processDeepLinkInformation("channel", "99");
        ServerRule.idleUntil(() -> main.getString(R.string.notif_channel_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
