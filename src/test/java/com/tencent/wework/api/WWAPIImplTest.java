/*
 * Checks WWAPIImpl against packages installed in Robolectric's package manager. It covers which
 * companion package the caller gets, with its version, name and forwarding support. It checks that
 * a send stores the packed message in the companion's provider and starts its activity with the
 * row id. It checks that a reply broadcast on the registered scheme reaches the handler only under
 * the sent transaction, and then updates the stored session key. Without a companion, an auth
 * request opens H5Activity on a guide page.
 */
package com.tencent.wework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.wework.api.IWWAPI.WWAppType;
import com.tencent.wework.api.IWWAPI.WWKApiAppType;
import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.WWAuthMessage;
import com.tencent.wework.api.model.WWBaseRespMessage;
import com.tencent.wework.api.view.H5Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WWAPIImplTest {

    /**
     * The two package names the tests install; only a whitelisted caller is expected to get LOCAL
     * when both are present.
     */
    private static final String COMPANION = "com.tencent.wework";
    private static final String LOCAL = "com.tencent.weworklocal";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The companion app's signature can't be had here: the test begins behind its check. */
    static class Trusted extends WWAPIImpl {
        Trusted(Context context) {
            super(context);
        }

        /**
         * Every package passes, so sends get past the signature check to the provider insert and
         * activity start.
         */
        @Override
        public boolean isValidSignature(String pkgName) {
            return true;
        }
    }

    /**
     * Gives every package the same fixed signature, which isValidSignature rejects for COMPANION.
     * The label "Messenger " plus the version shows which package getWWAppName chose.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.signatures = new Signature[]{new Signature("0102")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Messenger " + versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static WWAuthMessage.Req auth(String appId) {
        WWAuthMessage.Req req = new WWAuthMessage.Req();
        req.appId = appId;
        return req;
    }

    /**
     * Sends the reply the way the companion would: a broadcast on the wwtest scheme. Its uri query
     * names the message class for parseUri, and its extras are the packed fields. Idling the main
     * looper delivers it before any assertion runs.
     */
    private void reply(String transaction, String sessionKey) {
        WWBaseRespMessage resp = new WWBaseRespMessage();
        resp.transaction = transaction;
        resp.newSessionKey = sessionKey;
        Intent intent = new Intent("wwtest", Uri.parse("wwtest://resp?" + BaseMessage.CLASS_KEY + "=" + WWBaseRespMessage.class.getName()));
        intent.putExtras(BaseMessage.pack(resp));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectsTheCompanionPackagesOfTheCaller() {
        WWAPIImpl api = new WWAPIImpl(app);
        // With nothing installed, the version is 0 and the API is unsupported. The default name is
        // kept to show that it changes later.
        assertEquals(0, api.getWWAppSupportAPI());
        assertFalse(api.isWWAppSupportAPI());
        String defaultName = api.getWWAppName();

        install(LOCAL, 1030040000);
        install(COMPANION, 20104);
        // With both installed, an ordinary caller gets COMPANION: version 20104 and label
        // "Messenger 20104".
        assertEquals(20104, api.getWWAppSupportAPI());
        assertTrue(api.isWWAppSupportAPI());
        assertEquals("Messenger 20104", api.getWWAppName());
        assertNotEquals(defaultName, api.getWWAppName());
        // COMPANION has multi-message forward by default. Buffer forward is off for the default
        // call but on when WwAppTypeWxwork is asked. LOCAL has no multi-message forward yet.
        assertTrue(api.isSupportMultiMsgForward());
        assertFalse(api.isSupportBufferMsgForward());
        assertTrue(api.isSupportBufferMsgForward(WWAppType.WwAppTypeWxwork));
        assertFalse(api.isSupportMultiMsgForward(WWAppType.WwAppTypeLocal));

        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.applicationInfo = new ApplicationInfo();
        share.activityInfo.applicationInfo.packageName = LOCAL;
        // Once a LOCAL activity resolves the sharemsg action on the wxworkgovuniform uri, LOCAL
        // reports both forwards, while WwAppTypeWxworkWithoutSaas still lacks buffer forward.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.tencent.wework.api.sharemsg", Uri.parse("wxworkgovuniform://jump")), share);
        assertTrue(api.isSupportMultiMsgForward(WWAppType.WwAppTypeLocal));
        assertTrue(api.isSupportBufferMsgForward(WWAppType.WwAppTypeLocal));
        assertFalse(api.isSupportBufferMsgForward(WWAppType.WwAppTypeWxworkWithoutSaas));

        // A caller whose package name is the whitelist entry is served LOCAL: version 1030040000
        // and its label, even though COMPANION is installed.
        WWAPIImpl whitelisted = new WWAPIImpl(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WWAPIFactory.PACKAGE_NAME_WHITELIST.get(0);
            }
        });
        assertEquals(1030040000, whitelisted.getWWAppSupportAPI());
        assertEquals("Messenger 1030040000", whitelisted.getWWAppName());

        // Installed, but not signed as the companion app.
        assertFalse(api.isValidSignature(COMPANION));
        // Without a valid signature the app counts as not installed, and openWWApp starts nothing.
        assertFalse(api.isWWAppInstalled());
        assertFalse(api.openWWApp());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendsMessageAndHandsReplyToItsHandler() {
        Trusted api = new Trusted(app);
        api.registerApp("wwtest");
        List<String> updated = new ArrayList<>();
        api.setSessionKeyUpdateCallack(updated::add);
        List<BaseMessage> replies = new ArrayList<>();

        WWAuthMessage.Req req = auth("app1");
        assertTrue(api.sendMessage(req, replies::add));
        // The started intent targets WWAPIActivity in COMPANION and carries a PendingIntent, the
        // stored row id and the caller's package.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(COMPANION, "com.tencent.wework.apihost.WWAPIActivity"), started.getComponent());
        assertTrue(started.getParcelableExtra("PendingIntent") instanceof PendingIntent);
        // The packed message waits in the companion's store, under the id that the intent gives.
        assertTrue(started.getLongExtra("data_id", -1) > 0);
        assertEquals(app.getPackageName(), started.getStringExtra("data_pkg"));
        // The inserted row holds the caller's package and the marshalled bundle. Unmarshalling and
        // rewinding to position 0 gives back what BaseMessage.pack built.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(app.getPackageName(), row.getAsString("pkg"));
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(row.getAsByteArray("data"), 0, row.getAsByteArray("data").length);
        parcel.setDataPosition(0);
        Bundle packed = parcel.readBundle();
        // req.transaction was set while packing, so it equals the packed value.
        assertEquals(req.transaction, packed.getString("_wwapi_transaction"));
        assertEquals("app1", packed.getString("_wwapi_appid"));

        // Another app's broadcast to the scheme answers no request sent from here.
        reply("forged", "sk9");
        // Neither the handler nor the session callback runs for an unknown transaction.
        assertTrue(replies.isEmpty());
        assertTrue(updated.isEmpty());

        // The matching reply reaches the handler once, stores sk2 under "sk" in
        // wxwork_wwapi_store, and passes sk2 to the update callback.
        reply(req.transaction, "sk2");
        assertEquals(1, replies.size());
        assertEquals(req.transaction, ((WWBaseRespMessage) replies.get(0)).transaction);
        assertEquals("sk2", app.getSharedPreferences("wxwork_wwapi_store", Context.MODE_PRIVATE).getString("sk", ""));
        assertEquals("sk2", updated.get(0));
    }

    @Test
    public void refusesBadMessageSendsByAppTypeAndStopsOnDetach() {
        Trusted api = new Trusted(app);
        api.registerApp("wwtest");
        List<BaseMessage> replies = new ArrayList<>();

        // An empty appId fails checkArgs, so the call returns false and no activity starts.
        assertFalse(api.sendMessage(auth(""), replies::add));
        assertNull(shadowOf(app).getNextStartedActivity());

        WWAuthMessage.Req req = auth("app1");
        // The WWKApiAppType overload with a handler also sends and gets its reply delivered, here
        // with no new session key.
        assertTrue(api.sendMessage(req, WWKApiAppType.AppTypeUnUnknown, replies::add));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        reply(req.transaction, null);
        assertEquals(1, replies.size());

        req = auth("app1");
        assertTrue(api.sendMessage(req, replies::add));
        // After detach, a reply to a request already sent no longer reaches the handler, so the
        // count stays at 1.
        api.detach();
        reply(req.transaction, null);
        assertEquals(1, replies.size());
    }

    @Test
    public void authWithoutCompanionOpensGuidePage() {
        WWAPIImpl api = new WWAPIImpl(app);
        // With nothing installed, both overloads return false and each starts H5Activity. Two
        // starts are queued: the first is inspected, and the second is only checked for presence.
        assertFalse(api.sendMessage(auth("app1"), WWKApiAppType.AppTypeUnUnknown, resp -> { }));
        assertFalse(api.sendMessage(auth("app1"), resp -> { }));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra("url");
        assertTrue(url.endsWith("?appid=app1"));
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // The activity built from the same intent has one WebView as the sole child of its content
        // view, and that WebView has loaded the guide url.
        H5Activity page = Robolectric.buildActivity(H5Activity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
