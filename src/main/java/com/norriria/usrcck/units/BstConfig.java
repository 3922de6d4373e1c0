/*
 * Reads string entries from the app's manifest metadata bundle; the instance method uses the
 * stored Context, while the static method takes one per call.
 */
package com.norriria.usrcck.units;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

// SDK 配置, 读取游戏 AndroidManifest 中的 <meta-data>
public class BstConfig {
    private Context mContext;

    public BstConfig(Context context) {
        mContext = context;
    }

    public String getBstDomain() {
        return getMetaData(mContext, "bst_domain");
    }

    public static String getIsLandscape(Context context) {
        return getMetaData(context, "bst_orientation");
    }

    /**
     * Returns null when the app has no metadata bundle, when the key is absent, or when the
     * package lookup fails.
     */
    private static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
