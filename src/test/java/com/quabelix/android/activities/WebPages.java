package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's WebView engine loads nothing and records no post. The host's part: an engine that
 * records the posts (url, body), put into a screen's WebView, and fetching from the stand-in the
 * page a post loads.
 */
final class WebPages {
    private static final Map<WebView, List<Object[]>> POSTS = new WeakHashMap<>();

    private WebPages() {}

    /** Puts a recording engine into the view; returns the list its posts go to (one list a view). */
    static List<Object[]> recordPosts(WebView web) {
        Object engine = ReflectionHelpers.getField(web, "mProvider");
        List<Object[]> posts = POSTS.computeIfAbsent(web, w -> new ArrayList<>());
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(web.getClass().getClassLoader(),
                new Class<?>[]{ReflectionHelpers.loadClass(web.getClass().getClassLoader(), "android.webkit.WebViewProvider")},
                (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) posts.add(args);
                    return method.invoke(engine, args);
                }));
        return posts;
    }

    /** The posts of a view built while {@link Recording} was the WebView shadow. */
    static List<Object[]> posts(WebView web) {
        return POSTS.get(web);
    }

    /** Posts the body to the url as the WebView would; returns the page (status 200). */
    static String fetch(Object[] post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL((String) post[0]).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write((byte[]) post[1]); }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * For screens that post while they are created: puts the recording engine into each WebView
     * whenever Robolectric gives it a new one (as it is built, and again when it becomes visible),
     * with {@code @Config(shadows = WebPages.Recording.class)}.
     */
    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        @Override
        public void ensureProviderCreated() {
            super.ensureProviderCreated();
            recordPosts(real);
        }
    }
}
