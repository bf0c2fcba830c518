/*
 * Reads and writes a handful of app flags, timestamps, a version code and a site host in one
 * private SharedPreferences file. Each getter supplies a default when its key has never been
 * written, and each setter commits a single value with apply(), so writes are asynchronous and a
 * later getter in the same process sees the new value.
 */
package com.tortazo.otakunion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 游戏年鉴 · 本地持久化
 * <p>
 * 存储「同意隐私政策」标志位、上次检查时间戳、上次已提示过的版本号、
 * 上次使用的目标二级域名，以及目标主机的设置时间——
 * 不存任何用户生成内容或个人信息。
 */
public final class Prefs {

    /**
     * These strings are the stored key names, so renaming one makes earlier saved values
     * unreadable under the new key.
     */
    @Deprecated
    public static final String KEY_PRIVACY = "privacy_accepted";
    @Deprecated
    public static final String KEY_LAST_CHECK = "last_silent_check_at";
    @Deprecated
    public static final String KEY_PROMPTED = "last_prompted_version_code";
    @Deprecated
    public static final String KEY_SITE_HOST = "site_host";
    @Deprecated
    public static final String KEY_MANUAL = "last_manual_check_at";
    @Deprecated
    public static final String KEY_SITE_HOST_AT = "site_host_set_at";

    private final SharedPreferences sp;

    public Prefs(Context context) {
        // Every Prefs instance opens the same file name, so separate instances share one set of
        // values.
        this.sp = context.getSharedPreferences("lhl_prefs", Context.MODE_PRIVATE);
    }

    public final boolean getPrivacyAccepted() {
        return sp.getBoolean(KEY_PRIVACY, false);
    }

    public final void setPrivacyAccepted(boolean value) {
        sp.edit().putBoolean(KEY_PRIVACY, value).apply();
    }

    /**
     * A result of 0 means no check time has been recorded yet.
     */
    public final long getLastSilentCheckAt() {
        return sp.getLong(KEY_LAST_CHECK, 0L);
    }

    public final void setLastSilentCheckAt(long timeMillis) {
        sp.edit().putLong(KEY_LAST_CHECK, timeMillis).apply();
    }

    public final int getLastPromptedVersionCode() {
        return sp.getInt(KEY_PROMPTED, 0);
    }

    public final void setLastPromptedVersionCode(int versionCode) {
        sp.edit().putInt(KEY_PROMPTED, versionCode).apply();
    }

    public final String getSiteHost() {
        // AppConfig.HOST_PRIMARY is the default when the key is absent, and the next line applies
        // it again if getString still yields null, so callers never receive null.
        String host = sp.getString(KEY_SITE_HOST, AppConfig.HOST_PRIMARY);
        return host != null ? host : AppConfig.HOST_PRIMARY;
    }

    public final void setSiteHost(String host) {
        sp.edit().putString(KEY_SITE_HOST, host).apply();
    }

    public final long getLastManualCheckAt() {
        return sp.getLong(KEY_MANUAL, 0L);
    }

    public final void setLastManualCheckAt(long timeMillis) {
        sp.edit().putLong(KEY_MANUAL, timeMillis).apply();
    }

    public final long getSiteHostSetAt() {
        return sp.getLong(KEY_SITE_HOST_AT, 0L);
    }

    public final void setSiteHostSetAt(long timeMillis) {
        sp.edit().putLong(KEY_SITE_HOST_AT, timeMillis).apply();
    }
}
