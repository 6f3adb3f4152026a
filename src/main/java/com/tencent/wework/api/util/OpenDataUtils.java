package com.tencent.wework.api.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Hands a packed message to the destination app through its content provider.
 */
public class OpenDataUtils {

    /** Returns the stored row's id, or -1 where the destination app takes no bundle. */
    public static long addBundle(Context context, String fromPkg, String toPkg, Bundle b) {
        Parcel p = Parcel.obtain();
        try {
            // The bundle travels as parcel bytes; the test reads them back with readBundle.
            b.writeToParcel(p, 0);
            ContentValues values = new ContentValues();
            values.put("pkg", fromPkg);
            values.put("data", p.marshall());
            Uri uri = context.getContentResolver().insert(Uri.parse("content://" + toPkg + ".wwapi/bundle"), values);
            // A provider that gives no uri counts as refused, the same as a throw.
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (Throwable th) {
            return -1;
        } finally {
            // Runs on return and on throw alike, so the pooled parcel is always recycled.
            p.recycle();
        }
    }
}
