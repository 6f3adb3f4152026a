package com.tencent.wework.api.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * A message to or from the companion app. It travels as a bundle of its fields, beside its class
 * name, so that the other side can make it again.
 */
public abstract class BaseMessage {

    /**
     * Key of the class name in a packed bundle and in a reply uri's query.
     */
    public static final String CLASS_KEY = "_wwobject_identifier_";

    protected String sKey;
    protected boolean needUpdateSession;
    /**
     * destPkg and context never enter the bundle; toBundle packs only the key and the flag.
     */
    protected String destPkg;
    protected Context context;

    public static Bundle pack(BaseMessage msg) {
        Bundle b = new Bundle();
        msg.toBundle(b);
        // Put after toBundle, so no field a subclass writes can replace the class name.
        b.putString(CLASS_KEY, msg.getClass().getName());
        return b;
    }

    /** Makes the message whose class the uri names in its query, or null. */
    public static BaseMessage parseUri(Uri uri) {
        try {
            // A missing or unknown class, or one that is not a BaseMessage, gives null; fields
            // still need fromBundle.
            return (BaseMessage) Class.forName(uri.getQueryParameter(CLASS_KEY)).newInstance();
        } catch (Throwable th) {
            return null;
        }
    }

    public void toBundle(Bundle b) {
        b.putString("_wwapi_sk", sKey);
        b.putBoolean("_wwapi_update_session", needUpdateSession);
    }

    public void fromBundle(Bundle b) {
        // Keeps the current key where the bundle has none.
        sKey = b.getString("_wwapi_sk", sKey);
        // A missing flag reads as false.
        needUpdateSession = b.getBoolean("_wwapi_update_session");
    }

    /**
     * Where this fails, the tests see sendMessage return false and start nothing.
     */
    public boolean checkArgs() {
        return true;
    }

    public void setsKey(String sKey) {
        this.sKey = sKey;
    }

    public void setNeedUpdateSession(boolean needUpdateSession) {
        this.needUpdateSession = needUpdateSession;
    }

    public void setDestPkg(String destPkg) {
        this.destPkg = destPkg;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Lets a message add to the intent that starts the companion app. */
    public void adjustIntent(Intent intent, String pkgName) {
    }
}
