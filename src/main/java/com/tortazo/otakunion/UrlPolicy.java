/*
 * Sorts URIs into internal and external for the app. isInternal first requires an http or https
 * scheme, then lowercases the host and accepts it on an exact match in either host set or on a
 * match with one of the dot-led parent-domain suffixes. Any other URI, including one without a
 * scheme or host, is external.
 */
package com.tortazo.otakunion;

import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 游戏年鉴 · 链接分流
 * <p>
 * 决定一条 URL 是「年鉴内部」还是「外部」。
 * <ul>
 *   <li>内部：http(s)，且 host 精确命中内部白名单，或以内部父域结尾</li>
 *   <li>外部：其余地址</li>
 * </ul>
 */
public final class UrlPolicy {

    public static final UrlPolicy INSTANCE = new UrlPolicy();

    private UrlPolicy() {
    }

    /**
     * 年鉴内部 host 白名单
     * <p>
     * 鉴别方式：精确命中。
     */
    private static final Set<String> INTERNAL_HOSTS = SetsKt.setOf(new String[]{"mainsite.example", "www.mainsite.example",
            "portal.mainsite.example",
            "link.mainsite.example",
            "partnersite.example",
            "www.partnersite.example",
            "portal.partnersite.example"});

    /**
     * 额外的内部 host（精确命中）：
     * - docs.qq.com：腾讯文档
     * - www.xiaoyuzhoufm.com / xiaoyuzhoufm.com：小宇宙播客
     */
    private static final Set<String> INTERNAL_EXTRA_HOSTS = SetsKt.setOf(new String[]{"docs.qq.com",
            "www.xiaoyuzhoufm.com",
            "xiaoyuzhoufm.com"});

    /**
     * 内部父域：二级域名变化时按后缀匹配。
     * 后缀以点开头，避免相似域名误判。
     */
    private static final List<String> INTERNAL_SUFFIXES =
            CollectionsKt.listOf(new String[]{".mainsite.example", ".partnersite.example"});

    /**
     * The scheme is compared in lowercase, so "HTTPS" passes; a URI without a scheme gives null
     * and returns false.
     */
    public final boolean isHttp(Uri uri) {
        String rawScheme = uri.getScheme();
        String scheme = rawScheme != null ? rawScheme.toLowerCase(Locale.ROOT) : null;
        return Intrinsics.areEqual(scheme, "http") || Intrinsics.areEqual(scheme, "https");
    }

    /** 是否为年鉴内部地址（http/https，且 host 命中内部白名单 / 后缀） */
    public final boolean isInternal(Uri uri) {
        if (isHttp(uri)) {
            String rawHost = uri.getHost();
            String host = rawHost != null ? rawHost.toLowerCase(Locale.ROOT) : null;
            if (host != null) {
                if (INTERNAL_EXTRA_HOSTS.contains(host)) return true;
                if (INTERNAL_HOSTS.contains(host)) return true;
                // The leading dot makes "cdn.mainsite.example" match while "evilmainsite.example"
                // does not; the bare parent domain has no dot before it and so relies on the
                // exact-match set.
                for (String suffix : INTERNAL_SUFFIXES) {
                    if (StringsKt.endsWith(host, suffix, false)) return true;
                }
            }
            return false;
        }
        return false;
    }
}
