/*
 * Reads one global system setting named section, underscore, key: section "pay" with key "host"
 * reads pay_host.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.ContentResolver;
import android.provider.Settings;

public class ConfigUtils {

    /**
     * 读取系统设置 section_key 的值，未设置时返回 ""
     */
    public static String getValue(String section, String key, ContentResolver resolver) {
        String value = Settings.Global.getString(resolver, section + "_" + key);
        return value == null ? "" : value;
    }
}
