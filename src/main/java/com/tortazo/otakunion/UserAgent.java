package com.tortazo.otakunion;

import android.os.Build;
import android.webkit.WebSettings;

import kotlin.text.StringsKt;

/**
 * 游戏年鉴 · UA 构造
 * <p>
 * WebView 与 HttpURLConnection 共用一份逻辑：在系统默认 UA 后追加 {@code GameAlmanac} 令牌。
 * <p>
 * {@link #applyTo} 把拼好的 UA 显式 set 进 WebView，并记下同一份，供 HttpURLConnection 的 User-Agent 头使用。
 */
public final class UserAgent {

    public static final UserAgent INSTANCE = new UserAgent();

    /** 识别令牌（{@link #isOurs} 按是否含「令牌/」识别本应用的 UA） */
    public static final String TOKEN = "GameAlmanac";

    private static final String GECKO = "AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Written by bind() and read by download threads through http(), hence volatile.
     */
    private static volatile String resolved;

    private UserAgent() {
    }

    public final String token() {
        return TOKEN + "/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + "; " + BuildConfig.APPLICATION_ID + ")";
    }

    private final String fallback() {
        String model = Build.MODEL;
        if (model == null) model = "Android";
        String release = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "14";
        return withToken("Mozilla/5.0 (Linux; Android " + release + "; " + model + ") " + GECKO + " Chrome/120.0.0.0 Mobile Safari/537.36");
    }

    public final String withToken(String base) {
        int start = 0;
        int end = base.length() - 1;
        boolean startTrimmed = false;
        // Trims both ends, counting Unicode space characters as well as whitespace.
        while (start <= end) {
            boolean match = Character.isWhitespace(base.charAt(!startTrimmed ? start : end)) || Character.isSpaceChar(base.charAt(!startTrimmed ? start : end));
            if (!startTrimmed) {
                if (!match) startTrimmed = true;
                else start++;
            } else {
                if (!match) break;
                end--;
            }
        }
        String trimmed = base.subSequence(start, end + 1).toString();
        // A UA that already carries the token is returned as it is, so applyTo() and bind() add it
        // once. For example, " Mozilla/5.0 X " becomes
        // "Mozilla/5.0 X GameAlmanac/3.0.7 (Android 14; com.tortazo.otakunion)". An empty base yields
        // a leading space before the token.
        if (isOurs(trimmed)) return trimmed;
        return trimmed + " " + token();
    }

    public final void bind(String userAgent) {
        resolved = withToken(userAgent);
    }

    public final void applyTo(WebSettings settings) {
        String current = settings.getUserAgentString();
        String ua = withToken(current != null ? current : fallback());
        settings.setUserAgentString(ua);
        bind(ua);
    }

    public final String http() {
        String ua = resolved;
        // Until applyTo() or bind() has run, a synthesized UA is used.
        return ua != null ? ua : fallback();
    }

    public final String webView() {
        String ua = resolved;
        return ua != null ? ua : fallback();
    }

    public final boolean isOurs(String ua) {
        // The token may stand anywhere; UAs that withToken() builds from a browser base carry it at
        // the end.
        return ua != null && StringsKt.contains(ua, TOKEN + "/", false);
    }
}
