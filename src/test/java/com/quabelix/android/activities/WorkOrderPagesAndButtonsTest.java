/*
 * Checks the web pages and the server-defined buttons of a work order screen. WebPages.Recording
 * is installed as a shadow so the posts a WebView makes can be read back through WebPages.posts;
 * page() checks the single recorded post's URL and form body and fetches what the server returns
 * for it. Server buttons are found and pressed by walking the view tree with buttons and
 * tapButton. Each test then checks whether those buttons replace the screen's own hard-coded
 * button block.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.quabelix.android.R;
import com.quabelix.android.activities.dynamic.TestActivity;
import com.quabelix.android.activities.quotes.QuotesListActivity;
import com.quabelix.android.activities.web.AssetsActivity;
import com.quabelix.android.activities.web.ButtonWebView;
import com.quabelix.android.activities.web.LocationActivity;
import com.quabelix.android.activities.web.SurveyActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A work order's web pages (survey, assets, location history) and its server-defined buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Recording.class)
public class WorkOrderPagesAndButtonsTest extends WorkOrderTestSupport {

    /** Survey, assets and location history of an order: each posts its ids to its page, which shows that order. */
    @Test
    public void webPagesOfAnOrder() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");

        // Each page call taps a button, follows to the page activity and returns the served body;
        // all three pages post the same ids and differ only in path.
        String survey = page(wo, R.id.work_order_survey, SurveyActivity.class, "/survey.php");
        assertTrue(survey, survey.contains("<h1>Survey for WO-1003</h1><p>Acme Stores, 3 Elm Rd, Springfield</p>"));
        String assets = page(wo, R.id.work_order_assets, AssetsActivity.class, "/assets.php");
        // The assets page must list the order's assets in table cells as well as its heading.
        assertTrue(assets, assets.contains("<h1>Assets at WO-1003</h1>") && assets.contains("<td>FRONT-PC</td>"));
        String history = page(wo, R.id.work_order_history, LocationActivity.class, "/history.php");
        assertTrue(history, history.contains("<h1>History of WO-1003</h1><p>Acme Stores, 3 Elm Rd, Springfield</p><ul><li>"));
    }

    /** An order the server gives no buttons keeps the screen's own buttons. */
    @Test
    public void anOrderWithoutServerButtonsKeepsItsOwnButtons() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");
        // The wobuttons request shows the screen asked; its reply is handled later with no visible
        // sign.
        waitFor(() -> server.lastCall("wobuttons") != null);
        Thread.sleep(500); // nothing on the screen marks the reply's handling: give it time
        // Runs whatever the reply's handling posted to the main thread before the children are
        // counted.
        ShadowLooper.idleMainLooper();

        assertEquals("5003", server.lastCall("wobuttons").param("link_person_wo_id"));
        assertEquals("1003", server.lastCall("wobuttons").param("work_order_id"));
        // With no buttons from the server, the dynamic container stays empty and the hard-coded
        // block stays visible.
        assertEquals(0, ((ViewGroup) wo.findViewById(R.id.work_order_dynamic_btns)).getChildCount());
        assertEquals(View.VISIBLE, wo.findViewById(R.id.work_order_hardcoded_btns).getVisibility());
    }

    /** An empty button list from the server keeps the screen's own buttons too. */
    @Test
    public void anEmptyServerButtonListKeepsTheScreensOwnButtons() throws Exception {
        // Locks the server object while editing order 1003's record, since the server may read it
        // from another thread.
        synchronized (server) {
            // Sets an empty buttons list for the order before the screen loads it.
            server.workOrder(1003).put("buttons", new ArrayList<>());
        }
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");
        ViewGroup dynamic = wo.findViewById(R.id.work_order_dynamic_btns);
        // Even an empty list leaves one child in the dynamic container; the wait ends when it
        // appears.
        waitFor(() -> dynamic.getChildCount() == 1);

        assertEquals(View.VISIBLE, wo.findViewById(R.id.work_order_hardcoded_btns).getVisibility());
    }

    /** The button test screen: wobuttons rendered in rows; a post button calls its daction, a web button opens its page. */
    @Test
    public void dynamicButtonsOnTheTestScreen() throws Exception {
        // The test screen uses the tech2 session and its own fixed link id instead of an order
        // opened from the list.
        signIn("tech2", "secret2", "FS");
        TestActivity screen = start(TestActivity.class, new Intent(app, TestActivity.class));
        ViewGroup content = screen.findViewById(android.R.id.content);
        waitFor(() -> !buttons(content).isEmpty());
        assertEquals("120054", server.lastCall("wobuttons").param("link_person_wo_id"));
        assertEquals(List.of("Quotes", "Arrived", "Details page"), buttons(content));
        // The first child's first child of the content holds the rows: three buttons laid out in
        // two rows.
        assertEquals(2, ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildCount()); // two rows

        tapButton(content, "Quotes"); // predefined buttons do nothing here
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Arrived is a post button: it calls wo_arrived with the link id, shows a toast and leaves
        // a note on the order.
        tapButton(content, "Arrived");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Arrival noted for WO-24754"));
        assertEquals("120054", server.lastCall("wo_arrived").param("link_person_wo_id"));
        // The newest note is the last entry in the server's activities list.
        Map<String, Object> note = server.activities.get(server.activities.size() - 1);
        assertEquals(24754, note.get("work_order_id"));
        assertEquals("Bea Field arrived on site", note.get("description"));

        tapButton(content, "Details page");
        ButtonWebView page = follow(screen, ButtonWebView.class);
        // The details button loads its page in a WebView; getLastLoadedUrl gives the URL, with the
        // link id as a query parameter.
        String url = shadowOf((WebView) page.findViewById(R.id.web_view_screen)).getLastLoadedUrl();
        assertEquals(server.url() + "/wo_button.php?link_person_wo_id=120054", url);
        // Fetches that URL from the server directly to check the page it serves.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Work order WO-24754</h1>"));
        }
    }

    /** An order the server gives buttons: they replace the screen's own, and "open_quotes" opens the quotes list. */
    @Test
    public void serverButtonsOfAnOrderOpenTheQuotes() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech2", "secret2"), "# WO-24754");
        ViewGroup dynamic = wo.findViewById(R.id.work_order_dynamic_btns);
        // The server's buttons arrive asynchronously, so the wait ends once any button shows in
        // the dynamic container.
        waitFor(() -> !buttons(dynamic).isEmpty());

        assertEquals("24754", server.lastCall("wobuttons").param("work_order_id"));
        assertEquals(List.of("Quotes", "Arrived", "Details page"), buttons(dynamic));
        // Server buttons replace the screen's own: the hard-coded block is hidden.
        assertEquals(View.GONE, wo.findViewById(R.id.work_order_hardcoded_btns).getVisibility());
        // On the order screen Quotes opens the quotes list, while on the test screen the same
        // button starts nothing.
        tapButton(dynamic, "Quotes");
        QuotesListActivity quotes = follow(wo, QuotesListActivity.class);
        ListView list = quotes.findViewById(R.id.list);
        // The quotes list fills asynchronously; one row is expected.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Only the start of the row text is checked: the name Back room, then a line break.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Back room\n"));
    }

    // ---- helpers ----

    /** Taps the order's button, opens the page it asks for; checks the post and returns the page the stand-in serves for it. */
    private String page(WorkOrderActivity wo, int button, Class<? extends Activity> type, String path) throws Exception {
        wo.findViewById(button).performClick();
        Activity page = follow(wo, type);
        // Posts are read from the page's own web view, so each page's request is checked on its
        // own.
        List<Object[]> posts = WebPages.posts(page.findViewById(R.id.web_view_screen));
        // Exactly one post is expected: a second load would mean the page posted twice.
        assertEquals(1, posts.size());
        assertEquals(server.url() + path, posts.get(0)[0]);
        String body = new String((byte[]) posts.get(0)[1], StandardCharsets.UTF_8);
        // The body starts with imei= and ends with the two ids in this order; the imei value
        // itself is not checked.
        assertTrue(body, body.startsWith("imei=") && body.endsWith("&link_person_wo_id=5003&wo_id=1003"));
        // fetch replays the recorded post against the server and returns the page it serves.
        return WebPages.fetch(posts.get(0));
    }

    /**
     * Depth-first walk collecting the text of each Button in the tree, in child order; a tree
     * without buttons gives an empty list.
     */
    private static List<String> buttons(View v) {
        List<String> l = new ArrayList<>();
        if (v instanceof Button b) l.add(b.getText().toString());
        if (v instanceof ViewGroup g)
            for (int k = 0; k < g.getChildCount(); k++) l.addAll(buttons(g.getChildAt(k)));
        return l;
    }

    /**
     * Clicks every Button in the tree whose text equals the given text, not only the first; no
     * match does nothing.
     */
    private static void tapButton(View v, String text) {
        if (v instanceof Button b && b.getText().toString().equals(text)) b.performClick();
        if (v instanceof ViewGroup g)
            for (int k = 0; k < g.getChildCount(); k++) tapButton(g.getChildAt(k), text);
    }
}
