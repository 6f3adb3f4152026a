/*
 * Implements the SDK client that talks to a companion app, picked by package name and checked by
 * the MD5 digest of its signing certificate. Messages are packed into an Intent and started as an
 * activity in that app, and replies come back as broadcasts to a receiver registered under the
 * host's scheme. A reply reaches the handler stored under its transaction when the send succeeded,
 * and any new session key it carries is saved to private preferences. The same preferences hold a
 * ticket: initOpenData trades the session key for it, and getOpenData spends it over HTTP. Both
 * HTTP calls run on a worker thread, share one static busy flag, and post results back to the
 * calling thread's Looper.
 */
package com.tencent.wework.api;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.OpenData;
import com.tencent.wework.api.model.WWAuthMessage;
import com.tencent.wework.api.model.WWBaseMessage;
import com.tencent.wework.api.model.WWBaseRespMessage;
import com.tencent.wework.api.util.OpenDataUtils;
import com.tencent.wework.api.view.H5Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * work realization of WWAPI {@link IWWAPI}.
 */
public class WWAPIImpl extends AbsWwAPIImpl {

    /**
     * Expected digest of the companion app's signing certificate, compared by isValidSignature. It
     * is 32 uppercase hex characters, the form MD5Encode produces from a 16-byte MD5 digest.
     */
    public static final String LOCAL_PKG_SIGNATURE = "011A40266C8C75D181DDD8E4DDC50075";
    /**
     * Candidates in the order they are tried. Callers get this shared static list itself, not a
     * copy, so they must not modify it.
     */
    private static final ArrayList<String> PKG_NAMES = new ArrayList<String>() {{
        add("com.tencent.weworklocal");
        add("com.tencent.wework");
        add("com.tencent.wwgovernment");
    }};
    /**
     * The narrower candidate list, used for hosts outside the whitelist and by default in
     * sendMessage.
     */
    private static final ArrayList<String> DEFAULT_PKG_NAMES = new ArrayList<String>() {{
        add("com.tencent.wework");
    }};

    /**
     * Static busy flag shared by every instance. While it is set, initOpenData and getOpenData
     * return code 100 at once. The worker thread clears it after its HTTP call returns.
     */
    private static boolean requesting = false;

    /**
     * Reply handlers keyed by message transaction. An entry is added only after a send succeeds
     * and is removed once its reply has been dispatched.
     */
    private Map<String, IWWAPIEventHandler> callbacks = new HashMap<>();
    protected Callbacks.SessionKeyUpdateCallback sessionKeyUpdateCallback = null;

    /**
     * Receives reply broadcasts for the scheme passed to registerApp. Any exception anywhere in
     * parsing or dispatch is swallowed, so a bad broadcast is simply dropped.
     */
    protected BroadcastReceiver mReciver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts whose data scheme differs from the registered one are ignored.
                if (!schema.equals(intent.getScheme())) {
                    return;
                }

                final BaseMessage msg = BaseMessage.parseUri(intent.getData());
                // The stored session key is set before fromBundle, so a value carried in the
                // extras can replace it.
                msg.setsKey(mPreferences.getString("sk", ""));
                msg.fromBundle(intent.getExtras());
                // only a reply to a request sent from here is taken: its transaction went to the companion app alone
                if (!callbacks.containsKey(((WWBaseRespMessage) msg).transaction)) {
                    return;
                }

                // A new session key in the reply is saved right away, before the handler runs, so
                // the handler already sees it in preferences.
                final String sk = ((WWBaseRespMessage) msg).newSessionKey;
                if (!TextUtils.isEmpty(sk)) {
                    setSessionKey(sk);
                }

                if (msg instanceof WWBaseRespMessage) {
                    // The handler and the key-update callback run on the main thread, whatever
                    // thread delivered the broadcast.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions from the handler are swallowed, so the transaction entry
                            // below is still removed.
                            try {
                                callbacks.get(((WWBaseRespMessage) msg).transaction).handleResp(msg);
                            } catch (Throwable e) {
                            }
                            callbacks.remove(((WWBaseRespMessage) msg).transaction);

                            // A null update callback throws here, and the catch absorbs it, so
                            // registering one is optional.
                            try {
                                if (!TextUtils.isEmpty(sk)) {
                                    sessionKeyUpdateCallback.onResult(sk);
                                }
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            } catch (Throwable th) {
            }
        }
    };

    /**
     * Private store named "wxwork_wwapi_store": key "sk" holds the session key and key "tk" holds
     * the ticket for getOpenData.
     */
    protected SharedPreferences mPreferences = null;
    /**
     * Set by registerApp; onReceive compares each incoming scheme against it.
     */
    private String schema;
    protected Context context;

    public WWAPIImpl(Context context) {
        super(context);

        this.context = context;
        mPreferences = context.getSharedPreferences("wxwork_wwapi_store", Context.MODE_PRIVATE);
    }

    /**
     * Writes each byte as two hex digits, high nibble first, then uppercases the whole string. For
     * example, byte 0xAB gives "a" and "b", which become "AB", and 16 bytes give 32 characters.
     * Masking with 0xF0 before the unsigned shift keeps negative bytes within 0 to 15.
     */
    private static String HexEncode(byte[] raw) {
        StringBuilder hex = new StringBuilder(2 * raw.length);
        for (byte b : raw) {
            hex.append(Integer.toHexString((b & 0xF0) >>> 4)).append(Integer.toHexString(b & 0xF));
        }
        return hex.toString().toUpperCase();
    }

    /**
     * Returns the uppercase hex MD5 of the input, or an empty string if the platform has no MD5
     * provider.
     */
    private static String MD5Encode(byte[] raw) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();

            md.update(raw);
            return HexEncode(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Static accessors that give other classes the private callback map, scheme and HTTP helper of
     * a given instance.
     */
    public static Map getCallbacks(WWAPIImpl ins) {
        return ins.callbacks;
    }

    public static String getSchema(WWAPIImpl ins) {
        return ins.schema;
    }

    public static void postHttp(WWAPIImpl ins, String url, byte[] data, HttpResult result) {
        ins.httpPost(url, data, result);
    }

    /**
     * Clears or sets the shared busy flag for all instances.
     */
    public static void setRequesting(boolean flag) {
        requesting = flag;
    }

    /**
     * Digests only the first signing certificate. It returns "" when the package is missing or
     * anything fails, and "" never equals the expected digest.
     */
    private String getSignature(String pkgName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

            return MD5Encode(info.signatures[0].toByteArray());
        } catch (Throwable th) {
        }
        return "";
    }

    /**
     * Returns 0 when the package is not installed, so 0 doubles as "absent" for
     * getWWAppSupportAPI.
     */
    private int getVersioncode(String pkgName) {
        int ret = 0;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            if (pInfo != null) {
                ret = pInfo.versionCode;
            }
        } catch (Throwable th) {
        }
        return ret;
    }

    /**
     * The full candidate list is used only when the host package is on the factory whitelist, or
     * when context is null. Otherwise only the default package is used.
     */
    private List<String> getWwPkgs() {
        ArrayList<String> ret = PKG_NAMES;
        if (context != null && !WWAPIFactory.PACKAGE_NAME_WHITELIST.contains(context.getPackageName())) {
            ret = DEFAULT_PKG_NAMES;
        }

        return ret;
    }

    /**
     * Reports through result exactly once on the normal path: code 0 with the response body, or
     * 101 with null on any exception. The network call is synchronous, so it must run off the main
     * thread, as both callers do.
     */
    private void httpPost(String url, byte[] data, HttpResult result) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        InputStreamReader ir = null;
        BufferedReader br = null;

        try {
            URL target = new URL(url);
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            out = conn.getOutputStream();
            final int buf = 512;
            // Writes in 512-byte chunks. For example, 1200 bytes go out as 512, 512 and 176. Empty
            // data writes nothing.
            for (int i = 0; i < data.length; i += buf) {
                int len = (i + buf) > data.length ? (data.length - i) : buf;
                out.write(data, i, len);
                out.flush();
            }

            in = conn.getInputStream();
            ir = new InputStreamReader(in);
            br = new BufferedReader(ir);
            StringBuilder buffer = new StringBuilder();

            String line = null;
            // readLine drops line breaks, so a multi-line body arrives joined into one line.
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }

            result.call(0, buffer);
        } catch (Throwable th) {
            result.call(101, null);
        } finally {
            // Disconnects first, then closes the streams. A failure while closing is ignored,
            // because the result has already been reported.
            if (conn != null) {
                conn.disconnect();
            }

            try {
                if (br != null) {
                    br.close();
                }

                if (ir != null) {
                    ir.close();
                }

                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Resolves an activity for the share action with a "<schema>://jump" URI. Only the first match
     * counts, and its app must have version code 1030040000 or higher.
     */
    private boolean isSupportLocalMsgForward(String schema) {
        Intent target = new Intent("com.tencent.wework.api.sharemsg", Uri.parse(schema + "://jump"));
        List<ResolveInfo> ri = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        if (null != ri && ri.size() > 0
                && getVersioncode(ri.get(0).activityInfo.applicationInfo.packageName) >= 1030040000) {
            // support send message to wxwork local
            return true;
        }

        return false;
    }

    /**
     * Opens the in-app web page with the request's appId. Both callers pass only an auth request,
     * which the cast needs. NEW_TASK lets a non-activity context start it.
     */
    private void showAuthGuide(BaseMessage baseMessage) {
        final Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", "https://open.work.weixin.qq.com/native/sso/auth/guide?appid=" + ((WWAuthMessage.Req) baseMessage).appId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Throwable th) {
        }
    }

    @Override
    public void detach() {
        // Needs a prior registerApp; the platform throws if the receiver was never registered.
        context.unregisterReceiver(mReciver);
    }

    @Override
    public void getOpenData(final List<OpenData> data, final Callbacks.GetOpenDataCallBack cb) {
        // Code 100 means another open-data request is in flight on any instance.
        if (requesting) {
            cb.onResult(100, "", new ArrayList<OpenData>());
            return;
        }

        // Code 630003 is returned when no ticket has been stored by a successful initOpenData.
        final String tk = mPreferences.getString("tk", "");
        if (TextUtils.isEmpty(tk)) {
            cb.onResult(630003, "", new ArrayList<OpenData>());
            return;
        }

        // Results are posted to the Looper of the calling thread, so the caller must be on a
        // thread that has one.
        final Handler handler = new Handler(Looper.myLooper());
        requesting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("open_data_ticket", tk);

                    JSONArray array = new JSONArray();
                    // Entries that are null, have an empty id, have an unknown type, or have type
                    // 100 with an empty typeStr are skipped. Types 1 to 4 map to fixed names, and
                    // type 100 sends its typeStr as given.
                    for (int i = 0; i < data.size(); i++) {
                        OpenData d = data.get(i);
                        if (d == null) {
                            continue;
                        }

                        if (TextUtils.isEmpty(d.id)) {
                            continue;
                        }

                        JSONObject od = new JSONObject();
                        od.put("id", d.id);

                        if (d.type == 1) {
                            od.put("type", "userName");
                        } else if (d.type == 2) {
                            od.put("type", "departmentName");
                        } else if (d.type == 3) {
                            od.put("type", "userGender");
                        } else if (d.type == 4) {
                            od.put("type", "userDepartment");
                        } else if (d.type == 100) {
                            if (!TextUtils.isEmpty(d.typeStr)) {
                                od.put("type", d.typeStr);
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }

                        array.put(od);
                    }
                    obj.put("items", array);

                    // The system property opendata.host can override the base host. postHttp
                    // blocks until its callback has returned.
                    postHttp(WWAPIImpl.this, System.getProperty("opendata.host", "https://open.work.weixin.qq.com") + "/sdk/opendata/get_open_data", obj.toString().getBytes("UTF-8"), new HttpResult() {
                        @Override
                        public void call(int code, StringBuilder result) {
                            if (code != 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onResult(code, "", new ArrayList<OpenData>());
                                    }
                                });
                                return;
                            }

                            try {
                                final JSONObject json = new JSONObject(result.toString());
                                final int errcode = json.getInt("errcode");
                                final String errmsg = json.optString("errmsg");

                                JSONArray items = json.optJSONArray("items");
                                final List<OpenData> dataArray = new ArrayList<>();

                                // This maps the reverse of the request. Known names become types 1
                                // to 4, any other non-empty name becomes 100, and an empty type
                                // skips the item. typeStr keeps the name in every case.
                                for (int i = 0; items != null && i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);

                                    OpenData od = new OpenData();

                                    String typeStr = item.optString("type");

                                    if (TextUtils.equals(typeStr, "userName")) {
                                        od.type = 1;
                                    } else if (TextUtils.equals(typeStr, "departmentName")) {
                                        od.type = 2;
                                    } else if (TextUtils.equals(typeStr, "userGender")) {
                                        od.type = 3;
                                    } else if (TextUtils.equals(typeStr, "userDepartment")) {
                                        od.type = 4;
                                    } else if (!TextUtils.isEmpty(typeStr)) {
                                        od.type = 100;
                                    } else {
                                        continue;
                                    }

                                    od.typeStr = typeStr;
                                    od.id = item.optString("id");
                                    od.name = item.optString("data");

                                    dataArray.add(od);
                                }

                                // The server's errcode and errmsg are passed through with whatever
                                // items were parsed. A missing items array gives an empty list.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onResult(errcode, errmsg, dataArray);
                                    }
                                });
                            } catch (Throwable e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onResult(101, "", new ArrayList<OpenData>());
                                    }
                                });
                            }
                        }
                    });
                } catch (Throwable th) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResult(101, "", new ArrayList<OpenData>());
                        }
                    });
                }

                // The flag is cleared after the result has been posted but possibly before the
                // callback runs, so a call made from inside the callback can still see the flag
                // set.
                setRequesting(false);
            }
        }).start();
    }

    @Override
    public String getWWAppName(IWWAPI.WWAppType type) {
        return null;
    }

    @Override
    public int getWWAppSupportAPI() {
        // Returns the version code of the first installed candidate in list order, or 0 if none is
        // installed.
        int ret = 0;
        for (String pkgName : getWwPkgs()) {
            ret = getVersioncode(pkgName);
            if (ret != 0) {
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean handleIntent(Intent intent, IWWAPIEventHandler handler) {
        return false;
    }

    @Override
    public void initOpenData(final Callbacks.InitOpenDataCallBack cb) {
        // Same busy rule as getOpenData. Code 630001 below means no session key is stored yet.
        if (requesting) {
            cb.onResult(100, "");
            return;
        }

        final String skey = mPreferences.getString("sk", "");
        if (TextUtils.isEmpty(skey)) {
            cb.onResult(630001, "");
            return;
        }

        final Handler handler = new Handler(Looper.myLooper());
        requesting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("session_key", skey);

                    postHttp(WWAPIImpl.this, System.getProperty("opendata.host", "https://open.work.weixin.qq.com") + "/sdk/opendata/init_open_data", obj.toString().getBytes("UTF-8"), new HttpResult() {

                        @Override
                        public void call(int code, StringBuilder result) {
                            if (code != 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onResult(code, "");
                                    }
                                });
                                return;
                            }

                            try {
                                final JSONObject json = new JSONObject(result.toString());
                                final int errcode = json.getInt("errcode");
                                final String errmsg = json.optString("errmsg");
                                final String ticket = json.optString("open_data_ticket");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onResult(errcode, errmsg);
                                        // The ticket is saved only after cb has returned, and only
                                        // on errcode 0 with a non-empty ticket. Inside cb, "tk"
                                        // still holds the previous value.
                                        if (errcode == 0 && !TextUtils.isEmpty(ticket)) {
                                            mPreferences.edit().putString("tk", ticket).commit();
                                        }
                                    }
                                });
                            } catch (Throwable e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onResult(101, "");
                                    }
                                });
                            }
                        }
                    });

                } catch (Throwable th) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResult(101, "");
                        }
                    });
                }

                setRequesting(false);
            }
        }).start();
    }

    @Override
    public boolean isSupportBufferMsgForward() {
        // This is strictly greater, while isSupportMultiMsgForward uses greater-or-equal. At
        // version code 20104 exactly, multi-message forwarding is supported but buffer forwarding
        // is not.
        return getVersioncode("com.tencent.wework") > 20104;
    }

    @Override
    public boolean isSupportMultiMsgForward() {
        return getVersioncode("com.tencent.wework") >= 20104;
    }

    @Override
    public boolean isValidSignature(String pkgName) {
        // An installed package with a different certificate counts as invalid, and so does a
        // missing package.
        return LOCAL_PKG_SIGNATURE.equals(getSignature(pkgName));
    }

    @Override
    public boolean isWWAppInstalled(IWWAPI.WWAppType type) {
        return false;
    }

    @Override
    public boolean isWWAppSupportAPI() {
        // Any candidate with version code 100 or higher passes.
        return getWWAppSupportAPI() >= 100;
    }

    @Override
    public boolean openWWApp() {
        // Tries candidates in order. If a package has no launch intent, startActivity fails, the
        // failure is caught, and the next candidate is tried.
        for (String pkgName : getWwPkgs()) {
            if (isValidSignature(pkgName)) {
                try {
                    context.startActivity(context.getPackageManager().getLaunchIntentForPackage(pkgName));
                    return true;
                } catch (Throwable th) {
                }
            }
        }
        return false;
    }

    @Override
    public boolean registerApp(String schema) {
        // The filter matches both on the scheme as data scheme and on the scheme string as action.
        IntentFilter filter = new IntentFilter();
        filter.addDataScheme(schema);
        filter.addAction(schema);
        // Android 14 requires an explicit export flag when both the device and the host's target
        // SDK are 34 or higher. The receiver is exported because replies come from another app.
        if (context.getApplicationContext().getApplicationInfo().targetSdkVersion >= 34 && Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(mReciver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReciver, filter);
        }
        this.schema = schema;
        return true;
    }

    @Override
    public boolean sendMessage(BaseMessage message, IWWAPI.WWAppType type) {
        return false;
    }

    /**
     * Needs an exact, signature-valid package. It returns true once the activity start call has
     * been made, which does not mean a reply will follow.
     */
    public boolean sendMessageByPkg(BaseMessage msg, String pkgName) {
        // Asks the target to send a new session key only if someone is listening for one.
        msg.setNeedUpdateSession(sessionKeyUpdateCallback != null);
        msg.setsKey(mPreferences.getString("sk", ""));
        if (isValidSignature(pkgName)) {
            Intent intent = new Intent("com.tencent.wework.apihost");
            intent.setClassName(pkgName, "com.tencent.wework.apihost.WWAPIActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            try {
                msg.setDestPkg(pkgName);
                msg.setContext(context);

                long id = -1;
                Bundle b = BaseMessage.pack(msg);
                // sendMsgWithIntent returns false here, so the payload goes to
                // OpenDataUtils.addBundle first. Only a positive id is sent as a reference;
                // otherwise the packed bundle is attached as extras.
                if (!sendMsgWithIntent(msg)) {
                    id = OpenDataUtils.addBundle(context, context.getPackageName(), pkgName, b);
                }
                if (id > 0) {
                    intent.putExtra("data_id", id);
                    intent.putExtra("data_pkg", context.getPackageName());
                } else {
                    intent.putExtras(b);
                }

                // Gives the target a broadcast PendingIntent. FLAG_IMMUTABLE stops the receiving
                // app from rewriting it, and FLAG_UPDATE_CURRENT refreshes an existing one with
                // request code 0.
                intent.putExtra("PendingIntent", PendingIntent.getBroadcast(context, 0, new Intent(context, mReciver.getClass()),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                msg.adjustIntent(intent, pkgName);

                context.startActivity(intent);

                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Can be overridden: returning true skips OpenDataUtils.addBundle and sends the payload as
     * extras.
     */
    public boolean sendMsgWithIntent(@NonNull BaseMessage msg) {
        return false;
    }

    @Override
    public void setSessionKey(final String sk) {
        // commit writes synchronously, so the key is stored before this returns.
        mPreferences.edit().putString("sk", sk).commit();
    }

    @Override
    public void setSessionKeyUpdateCallack(Callbacks.SessionKeyUpdateCallback cb) {
        sessionKeyUpdateCallback = cb;
    }

    @Override
    public void unregisterApp() {
    }

    @NonNull
    @Override
    public String getWWAppName() {
        // Fixed fallback label, used when the package is missing or its label is empty.
        String appName = "企业微信";
        // only the first candidate package is asked for its label
        Iterator<String> iterator = getWwPkgs().iterator();
        if (iterator.hasNext()) {
            String pkgName = iterator.next();
            try {
                PackageManager pm = context.getPackageManager();
                String tmp = pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0)).toString();
                if (!TextUtils.isEmpty(tmp)) {
                    appName = tmp;
                }
            } catch (Throwable th) {
            }
        }

        return appName;
    }

    @Override
    public boolean isSupportBufferMsgForward(IWWAPI.WWAppType type) {
        // Both type overloads answer identically. Default uses the version check, Local and
        // WithoutSaas use only the resolver check for their scheme, Wxwork accepts either, and any
        // other type gives false.
        if (type == IWWAPI.WWAppType.WwAppTypeDefault) {
            return isSupportMultiMsgForward();
        } else if (type == IWWAPI.WWAppType.WwAppTypeWxwork) {
            return isSupportMultiMsgForward() || isSupportLocalMsgForward("wxwork");
        } else if (type == IWWAPI.WWAppType.WwAppTypeLocal) {
            return isSupportLocalMsgForward("wxworkgovuniform");
        } else if (type == IWWAPI.WWAppType.WwAppTypeWxworkWithoutSaas) {
            return isSupportLocalMsgForward("wxwork");
        }

        return false;
    }

    @Override
    public boolean isSupportMultiMsgForward(IWWAPI.WWAppType type) {
        if (type == IWWAPI.WWAppType.WwAppTypeDefault) {
            return isSupportMultiMsgForward();
        } else if (type == IWWAPI.WWAppType.WwAppTypeWxwork) {
            return isSupportMultiMsgForward() || isSupportLocalMsgForward("wxwork");
        } else if (type == IWWAPI.WWAppType.WwAppTypeLocal) {
            return isSupportLocalMsgForward("wxworkgovuniform");
        } else if (type == IWWAPI.WWAppType.WwAppTypeWxworkWithoutSaas) {
            return isSupportLocalMsgForward("wxwork");
        }

        return false;
    }

    @Override
    public boolean sendMessage(BaseMessage message, IWWAPI.WWAppType type, IWWAPIEventHandler handler) {
        return false;
    }

    @Override
    public boolean isWWAppInstalled() {
        // True if any candidate is installed and carries the expected certificate.
        for (String pkgName : getWwPkgs()) {
            if (isValidSignature(pkgName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean sendMessage(BaseMessage msg) {
        // The session key is set before checkArgs, so validation sees it.
        msg.setsKey(mPreferences.getString("sk", ""));
        if (!msg.checkArgs()) {
            return false;
        }

        ArrayList<String> pkgs = DEFAULT_PKG_NAMES;
        // The full candidate list is used when the message names a specific app package, or when
        // the host is that same package. Otherwise only the default package is tried.
        if (msg instanceof WWBaseMessage && TextUtils.equals(((WWBaseMessage)msg).appPkg, "com.tencent.mm")) {
            pkgs = PKG_NAMES;
        }
        if (context != null && TextUtils.equals(context.getPackageName(), "com.tencent.mm")) {
            pkgs = PKG_NAMES;
        }

        // The first package that accepts the message wins, and later candidates are not tried.
        for (String pkgName : pkgs) {
            if (sendMessageByPkg(msg, pkgName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean sendMessage(BaseMessage baseMessage, IWWAPIEventHandler handler) {
        // When an auth request finds no valid app installed, it opens the web guide and reports
        // failure.
        if (baseMessage instanceof WWAuthMessage.Req && !isWWAppInstalled()) {
            showAuthGuide(baseMessage);
            return false;
        }

        if (sendMessage(baseMessage)) {
            if (baseMessage instanceof WWBaseMessage) {
                // The handler is stored only after a successful send. onReceive drops replies
                // whose transaction is not in the map, so a failed send leaves nothing behind.
                callbacks.put(((WWBaseMessage) baseMessage).transaction, handler);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean sendMessage(BaseMessage baseMessage, IWWAPI.WWKApiAppType appType, IWWAPIEventHandler handler) {
        // With a known app type, a missing app just fails without the guide. The guide is shown
        // only for a null or unknown type.
        if (baseMessage instanceof WWAuthMessage.Req) {
            if (appType != null && appType != IWWAPI.WWKApiAppType.AppTypeUnUnknown) {
                if (!isWWAppInstalled(appType)) {
                    return false;
                }
            } else if (!isWWAppInstalled()) {
                showAuthGuide(baseMessage);
                return false;
            }
        }

        if (sendMessage(baseMessage, appType)) {
            if (baseMessage instanceof WWBaseMessage) {
                callbacks.put(((WWBaseMessage) baseMessage).transaction, handler);
            }
            return true;
        }
        return false;
    }

    /**
     * Receives code 0 with the joined response body, or code 101 with null on failure.
     */
    public interface HttpResult {
        void call(int code, StringBuilder result);
    }

}
