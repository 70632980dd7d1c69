// Stand-in for the company's server, for development and tests only: the web pages the app opens
// in a WebView (survey, assets, location history, route and warehouse pages, button pages). Each
// shows the record it was asked for as plain HTML.
package stubserver;

import java.util.List;
import java.util.Map;

final class Pages {
    private Pages() {}

    static Object[] page(StubServer s, String path, Store.Req r) {
        s.calls.add(new Store.Call(r.path, path, null, r.params));
        if (!path.matches("/(survey|assets|history|route_edit|wh_work_edit|wo_button)\\.php")) return html(404, "Not found", "<p>No page " + Store.html(path) + "</p>");
        Map<String, Object> u = s.authenticate(r.p("imei"), r.p("phone_number"));
        // Button pages are opened by a plain GET without credentials; the others must carry them.
        if (u == null && !path.equals("/wo_button.php")) return html(403, "Access denied", "<p>Unknown device or wrong login/password.</p>");
        if (path.startsWith("/route_edit") || path.startsWith("/wh_work_edit")) {
            // The warehouse work page loads the warehouse action; the route page takes route_id, or the route id
            // that WarehouseEditActivity posts as warehouse_action_id.
            String id = path.startsWith("/route_edit") && r.has("route_id") ? r.p("route_id") : r.p("warehouse_action_id");
            Map<String, Object> rt = id.isEmpty() ? null : Store.find(s.routes, path.startsWith("/route_edit") ? "route_id" : "warehouse_action_id", id);
            if (rt == null) return html(404, "Not found", "<p>Route " + Store.html(id) + " not found</p>");
            return html(200, (path.startsWith("/route_edit") ? "Route " : "Warehouse work ") + rt.get("reference_number"), table(rt));
        }
        Map<String, Object> wo = s.woByLpwo(r.n("link_person_wo_id"));
        if (wo == null) wo = s.workOrder(r.n("wo_id"));
        if (wo == null) return html(404, "Not found", "<p>Work order not found</p>");
        String num = Store.s(wo.get("work_order_number"));
        StringBuilder b = new StringBuilder("<p>" + Store.html(s.customerName(wo.get("company_person_id"))) + ", " + Store.html(wo.get("address"))
                + ", " + Store.html(wo.get("city")) + "</p>");
        switch (path) {
            case "/survey.php" -> {
                b.append("<form method=\"post\"><p>Was the site clean when you left? <input type=\"checkbox\" name=\"clean\"></p>")
                        .append("<p>Comments <textarea name=\"comments\"></textarea></p><input type=\"submit\" value=\"Send\"></form>");
                return html(200, "Survey for " + num, b.toString());
            }
            case "/assets.php" -> {
                Map<String, Object> c = Store.find(s.clients, "locationExternalID", wo.get("shop_address_id"));
                String loc = c == null ? "" : Store.s(c.get("locationID"));
                for (Map<String, Object> x : Store.all(s.computers, "LocationID", loc)) b.append(table(Store.pick(x, "Name", "OS", "Username")));
                for (Map<String, Object> x : Store.all(s.devices, "LocationID", loc)) b.append(table(Store.pick(x, "Name", "IPAddress", "MAC")));
                return html(200, "Assets at " + num, b.toString());
            }
            case "/history.php" -> {
                b.append("<ul>");
                for (Map<String, Object> a : Store.all(s.activities, "work_order_id", wo.get("work_order_id")))
                    b.append("<li>").append(Store.html(a.get("activity_date"))).append(" ").append(Store.html(a.get("subject"))).append(": ")
                            .append(Store.html(a.get("description"))).append("</li>");
                for (Object l : Store.lpwoMap(wo).values())
                    for (Map<String, Object> t : Store.all(s.timers, "lpwo_id", l))
                        b.append("<li>").append(Store.html(t.get("start"))).append(" ").append(Store.html(t.get("type"))).append(" timer, ")
                                .append(Store.hms(Store.seconds(t))).append("</li>");
                return html(200, "History of " + num, b.append("</ul>").toString());
            }
            default -> {
                b.append(table(Store.pick(wo, "work_order_number", "wo_description", "vendor_status", "expected_completion_date")));
                return html(200, "Work order " + num, b.toString());
            }
        }
    }

    private static String table(Map<String, Object> m) {
        StringBuilder b = new StringBuilder("<table>");
        for (Map.Entry<String, Object> e : m.entrySet())
            if (!(e.getValue() instanceof List)) b.append("<tr><th>").append(Store.html(e.getKey())).append("</th><td>").append(Store.html(e.getValue())).append("</td></tr>");
        return b.append("</table>").toString();
    }

    private static Object[] html(int code, String title, String body) {
        return new Object[]{code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Store.html(title)
                + "</title></head><body><h1>" + Store.html(title) + "</h1>" + body + "</body></html>"};
    }
}
