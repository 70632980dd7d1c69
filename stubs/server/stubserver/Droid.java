// Stand-in for the company's server, for development and tests only: the droid API
// (<url>/work_order_web_api/droid/?, one "daction" per call). Each handler works on the state in
// Store and returns the object the app finds under "stream" (or the bytes of a framed photo).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class Droid extends Store {
    Droid(String seedJson) { super(seedJson); }

    /** The base url, e.g. http://127.0.0.1:8080 */
    public abstract String url();

    /** Handles one authenticated call. Returns the "stream" map, or byte[] for the photo stream. */
    Object handle(String action, Req r, Map<String, Object> u) {
        return switch (action) {
            case "login" -> login(u);
            case "types" -> "wo_pictures".equals(r.p("type"))
                    ? map("status", 1, "extra_data", seed.get("picture_tags")) : fail("Unknown type " + r.p("type"));
            case "auth_helper" -> authHelper(r, u);
            case "logerror" -> { errorReports.add(map("login", u.get("login"), "source", r.p("source"), "description", r.p("description"), "date", now())); yield ok("Logged"); }
            case "wolist" -> woList(r, u);
            case "getcustomers" -> customers(r, u);
            case "getusers" -> { List<Object> l = new ArrayList<>(); for (Map<String, Object> x : users) l.add(map("id", x.get("id"), "label", x.get("name"))); yield map("status", 1, "response", l); }
            case "getemployees" -> map("status", 1, "response", employees);
            case "woinfo" -> woInfo(r, u);
            case "woconfirm", "woassign", "woextend", "wocompletion", "wo_putsleep", "wo_arrived" -> woChange(action, r, u);
            case "activityadd" -> activityAdd(r, u);
            case "woactivities" -> woActivities(r);
            case "newwoformdata" -> newWoFormData();
            case "wocreate" -> woCreate(r, u);
            case "wobuttons" -> woButtons(r);
            case "time_sheet" -> timeSheet(r, u);
            case "getservicecodes" -> map("status", 1, "response", map("service_codes", seed.get("service_codes")));
            case "getsuppliers" -> map("status", 1, "response", map("suppliers", seed.get("suppliers")));
            case "purchase_order" -> purchaseOrder(r);
            case "bill" -> bill(r, u);
            case "getvehiclelist_external" -> map("status", 1, "response", map("selected_external_vehicle_id", i(u.get("vehicle_id")), "vehicle_list", seed.get("vehicles")));
            case "getphotos", "getphotos_with_urls" -> photos(action, r, u);
            case "calendarevents" -> calendarEvents(u);
            case "change_event_status" -> changeEventStatus(r, u);
            case "labtechclients" -> labtechClients(r, u);
            case "labtechcomputers" -> map("status", 1, "response", all(computers, "LocationID", r.p("location_id")));
            case "labtechdevices" -> labtechDevices(r);
            case "routelist" -> routeList(r);
            case "count_alerts" -> countAlerts(u);
            case "gps" -> { Map<String, Object> m = map("status", 1); m.putAll(obj(settings, "gps")); yield m; }
            case "clientlocationBulk", "clientlocation" -> locations(action, r, u);
            case "dashboard_groups" -> map("status", 1, "groups", seed.get("dashboard_groups"), "default_type", seed.get("dashboard_default_type"));
            case "get_company_contact_info" -> contactInfo(r);
            case "send_message" -> sendMessage(r, u);
            case "quote" -> quote(r, u);
            default -> fail("Unknown action: " + action);
        };
    }

    // ---- start ----

    private Map<String, Object> login(Map<String, Object> u) {
        Map<String, Object> last = null;
        for (Map<String, Object> t : timers) if (i(t.get("user_id")) == i(u.get("id")) && !s(t.get("stop")).isEmpty()) last = t;
        int open = 0;
        for (Map<String, Object> wo : workOrders) if (lpwoOf(wo, u) > 0 && i(wo.get("vendor_status")) < 6) open++;
        Map<String, Object> m = map("status", 1, "message", "Welcome, " + u.get("name") + ". You have " + open + " open work orders.",
                "time_sheet_action_type", last == null ? "null" : last.get("type"),
                "entry_date", last == null ? "" : last.get("start"), "entry_date2", last == null ? "" : last.get("stop"),
                "duration", last == null ? "00:00:00" : hms(seconds(last)), "app_release", i(settings.get("app_release")),
                "is_utc", 0, "notification", s(settings.get("notification")), "labtech_permissions", i(u.get("labtech_permissions")),
                "crm_user", u.get("login"));
        m.putAll(pick(settings, "issue_tracker", "wo_description_on_list", "wo_description_in_details", "require_po_on_bills", "use_urls_in_location_photos"));
        return m;
    }

    private Map<String, Object> authHelper(Req r, Map<String, Object> u) {
        String login = s(u.get("login"));
        if ("set".equals(r.p("helper_action"))) {
            if (r.p("device_token").isEmpty()) return fail("No device token");
            pushTokens.put(login, r.p("device_token"));
            return ok("Token stored");
        }
        if ("remove".equals(r.p("helper_action"))) { pushTokens.remove(login); return ok("Token removed"); }
        return fail("Unknown helper action");
    }

    // ---- work orders ----

    static boolean onHold(Map<String, Object> wo) {
        LocalDateTime d = dt(s(wo.get("wo_put_on_hold")));
        return d != null && d.isAfter(LocalDateTime.now());
    }

    String notCompletedLpwo(Map<String, Object> u) {
        Map<String, Object> t = runningTimer(u);
        return t == null || i(t.get("lpwo_id")) == 0 ? "NULL" : s(t.get("lpwo_id"));
    }

    long timeSpent(int lpwo) {
        long sum = 0;
        for (Map<String, Object> t : timers) if (lpwo > 0 && i(t.get("lpwo_id")) == lpwo) sum += seconds(t);
        return sum;
    }

    Map<String, Object> woRow(Map<String, Object> wo, int lpwo) {
        LocalDateTime ecd = dt(s(wo.get("expected_completion_date")));
        Map<String, Object> m = map("work_order_id", wo.get("work_order_id"), "link_person_wo_id", lpwo, "type", wo.get("type"),
                "work_order_number", wo.get("work_order_number"), "client", customerName(wo.get("company_person_id")),
                "expected_completion_date", wo.get("expected_completion_date"), "company_person_id", wo.get("company_person_id"),
                "store_number", wo.get("store_number"), "confirmed_date", s(wo.get("confirmed_date")));
        m.putAll(pick(wo, "address", "city", "state", "zip_code", "gps_latitude", "gps_longitude"));
        m.put("days_to_ecd", ecd == null ? 0 : (int) ChronoUnit.DAYS.between(LocalDate.now(), ecd.toLocalDate()));
        m.putAll(pick(wo, "priority", "wo_description", "vendor_status", "is_hard_schedule", "hard_scheduled_date", "estimated_time_arrival"));
        if (onHold(wo)) m.put("wo_put_on_hold", wo.get("wo_put_on_hold"));
        m.put("time_spent_on_wo", (int) timeSpent(lpwo));
        return m;
    }

    private Map<String, Object> woList(Req r, Map<String, Object> u) {
        Map<String, Object> who = u;
        if (!r.p("use_person_id").isEmpty() && i(r.p("use_person_id")) != i(u.get("id"))) {
            if (i(u.get("allow_user_switch")) != 1) return fail("You may not view other users' work orders");
            who = find(users, "id", r.p("use_person_id"));
            if (who == null) return fail("Unknown user");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> wo : workOrders) {
            int lpwo = lpwoOf(wo, who), st = i(wo.get("vendor_status"));
            if (lpwo == 0 || st >= 6) continue;
            if (r.n("company_person_id") != 0 && i(wo.get("company_person_id")) != r.n("company_person_id")) continue;
            if ("1".equals(r.p("put_on_hold")) && onHold(wo)) continue;
            rows.add(woRow(wo, lpwo));
        }
        String lp = notCompletedLpwo(u);
        Comparator<Map<String, Object>> c = switch (r.p("sort_by")) {
            case "work_order_number_asc" -> Comparator.comparing(m -> s(m.get("work_order_number")));
            case "customer_asc" -> Comparator.comparing(m -> s(m.get("client")));
            case "store_number_asc" -> Comparator.comparing(m -> s(m.get("store_number")));
            case "received_date_asc" -> Comparator.comparing(m -> s(workOrder(i(m.get("work_order_id"))).get("received_date")));
            case "ecd_asc" -> Comparator.comparing(m -> s(m.get("expected_completion_date")));
            case "wo_status_asc" -> Comparator.comparing(m -> i(m.get("vendor_status")));
            case "city_asc" -> Comparator.comparing(m -> s(m.get("city")));
            case "active_first" -> Comparator.comparing(m -> s(m.get("link_person_wo_id")).equals(lp) ? 0 : 1);
            default -> null;
        };
        if (c != null) rows.sort(c);
        return map("status", 1, "message", rows.size() + " work orders",
                "extra_data", map("allow_user_switch", i(u.get("allow_user_switch")), "not_completed_lpwo_id", lp), "response", rows);
    }

    private Map<String, Object> customers(Req r, Map<String, Object> u) {
        Map<Integer, Integer> count = new LinkedHashMap<>();
        for (Map<String, Object> wo : workOrders)
            if (lpwoOf(wo, u) > 0 && i(wo.get("vendor_status")) < 6) count.merge(i(wo.get("company_person_id")), 1, Integer::sum);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : count.entrySet()) l.add(map("id", e.getKey(), "label", customerName(e.getKey()), "count", e.getValue()));
        l.sort(Comparator.comparing(m -> s(m.get("label"))));
        return map("status", 1, "response", l);
    }

    private Map<String, Object> woInfo(Req r, Map<String, Object> u) {
        Map<String, Object> wo = workOrder(r.n("work_order_id"));
        if (wo == null) wo = woByLpwo(r.n("link_person_wo_id"));
        if (wo == null) return fail("Work order not found");
        int mine = lpwoOf(wo, u), lpwo = mine > 0 ? mine : r.n("link_person_wo_id");
        Map<String, Object> d = woRow(wo, lpwo);
        d.putAll(pick(wo, "received_date", "locked_id", "shop_address_id", "qb_info", "store_contact", "store_phone",
                "gps_latitude", "gps_longitude", "instructions", "has_signature", "ESVC_approved", "quote_status_type_id"));
        d.put("im_assigned", mine > 0 ? 1 : 0);
        boolean started = false;
        for (Map<String, Object> t : timers) started |= lpwo > 0 && i(t.get("lpwo_id")) == lpwo && "work".equals(t.get("type"));
        d.put("has_work_timer_started", started ? 1 : 0);
        if (wo.get("routes") instanceof List<?> ids) {
            List<Object> l = new ArrayList<>();
            for (Object id : ids) if (find(routes, "route_id", id) != null) l.add(find(routes, "route_id", id));
            d.put("included_routes", l);
        }
        Map<String, Object> t = runningTimer(u);
        Map<String, Object> x = map("not_completed_lpwo_id", notCompletedLpwo(u));
        if (t != null) x.put("current_time_sheet_id", t.get("time_sheet_id"));
        x.put("current_time_sheet_is_work", t != null && "work".equals(t.get("type")) ? 1 : 0);
        x.put("display_mode", wo.getOrDefault("display_mode", "edit"));
        x.put("stopped_timers", t == null ? 1 : 0);
        x.put("timer_types", seed.get("timer_types"));
        x.put("comment_required", i(settings.get("comment_required")));
        x.put("completion_code_required", i(wo.getOrDefault("completion_code_required", settings.get("completion_code_required"))));
        return map("status", 1, "message", "", "response", List.of(d), "extra_data", x);
    }

    void addActivity(Object woId, int lpwo, Map<String, Object> u, String subject, String text) {
        activities.add(map("activity_id", newId(), "work_order_id", woId, "lpwo_id", lpwo, "activity_date", now(),
                "name", u == null ? "" : u.get("name"), "subject", subject, "description", text));
    }

    private Map<String, Object> woChange(String action, Req r, Map<String, Object> u) {
        int lpwo = r.n("link_person_wo_id");
        Map<String, Object> wo = woByLpwo(lpwo);
        if (wo == null && r.has("work_order_id")) wo = workOrder(r.n("work_order_id"));
        if (wo == null) return fail("Work order not found");
        String num = s(wo.get("work_order_number"));
        int st = i(wo.get("vendor_status")), mine = lpwoOf(wo, u);
        if (mine == 0 && !"woassign".equals(action)) return fail("You are not assigned to " + num);
        switch (action) {
            case "woconfirm" -> {
                if (st != 2) return fail("Only an issued work order can be confirmed");
                wo.put("vendor_status", 3);
                wo.put("confirmed_date", now());
                addActivity(wo.get("work_order_id"), mine, null, "Status", "Confirmed by " + u.get("name"));
                return ok(num + " confirmed");
            }
            case "woassign" -> {
                if (mine > 0) return fail("You are already assigned to " + num);
                if (st >= 6) return fail(num + " is closed");
                lpwoMap(wo).put(s(u.get("id")), newId());
                addActivity(wo.get("work_order_id"), lpwoOf(wo, u), null, "Status", "Assigned to " + u.get("name"));
                return ok(num + " is now assigned to you");
            }
            case "woextend" -> {
                LocalDateTime d = dt(r.p("extended_date")), old = dt(s(wo.get("expected_completion_date")));
                if (d == null) return fail("Invalid date");
                if (r.p("reason").trim().length() < 3) return fail("Give a reason");
                wo.put("expected_completion_date", d.toLocalDate().atTime(old == null ? d.toLocalTime() : old.toLocalTime()).format(DT));
                addActivity(wo.get("work_order_id"), mine, u, "Due date extended", "Until " + d.toLocalDate().format(D) + ": " + r.p("reason"));
                return ok("Due date of " + num + " extended to " + d.toLocalDate().format(D));
            }
            case "wocompletion" -> {
                if (st != 4) return fail("Only a work order in progress can be completed");
                if (i(wo.getOrDefault("completion_code_required", settings.get("completion_code_required"))) == 1 && r.p("completion_code").isBlank())
                    return fail("A completion code is required");
                Map<String, Object> t = runningTimer(u);
                if (t != null && i(t.get("lpwo_id")) == mine) stopTimer(t, "", null);
                wo.put("vendor_status", 6);
                wo.put("completion_code", r.p("completion_code"));
                addActivity(wo.get("work_order_id"), mine, u, "Status", "Completed " + r.p("completion_code"));
                return ok(num + " completed");
            }
            case "wo_putsleep" -> {
                LocalDateTime d = dt(r.p("wo_wakeup_date"));
                if (d == null) return fail("Invalid wake-up date");
                wo.put("wo_put_on_hold", r.p("wo_wakeup_date"));
                wo.put("hold_reason", r.p("reason"));
                addActivity(wo.get("work_order_id"), mine, u, "On hold", "Until " + r.p("wo_wakeup_date") + ": " + r.p("reason"));
                return ok(num + " is on hold until " + r.p("wo_wakeup_date"));
            }
            default -> { // wo_arrived: the dynamic button "Arrived"
                addActivity(wo.get("work_order_id"), mine, u, "Arrival", u.get("name") + " arrived on site");
                return ok("Arrival noted for " + num);
            }
        }
    }

    private Map<String, Object> activityAdd(Req r, Map<String, Object> u) {
        int lpwo = r.n("link_person_wo_id"), reply = r.n("as_reply_to_event_id");
        Map<String, Object> wo = woByLpwo(lpwo), ev = reply > 0 ? find(events, "calendar_event_id", reply) : null;
        if (wo == null && ev != null && "work_order".equals(ev.get("tablename"))) wo = workOrder(i(ev.get("record_id")));
        if (wo == null && ev == null) return fail("Work order not found");
        if (r.p("message").trim().length() < 4) return fail("The message is too short");
        boolean hot = r.n("isHot") == 1;
        Object woId = wo == null ? 0 : wo.get("work_order_id");
        activities.add(map("activity_id", newId(), "work_order_id", woId, "lpwo_id", lpwo, "activity_date", now(), "name", u.get("name"),
                "subject", (hot ? "Hot note" : "Note") + (r.n("quote_needed") == 1 ? " (quote needed)" : ""), "description", r.p("message"),
                "employee_id", r.n("employeeID"), "is_hot", hot ? 1 : 0, "quote_needed", r.n("quote_needed"), "reply_to_event_id", reply));
        if (wo != null && r.n("quote_needed") == 1) wo.put("quote_status_type_id", 2);
        int to = r.n("employeeID") > 0 ? r.n("employeeID") : ev != null ? i(ev.get("creator_person_id")) : 0;
        if (to > 0 && to != i(u.get("id"))) // the note reaches the other person's calendar
            events.add(map("calendar_event_id", newId(), "user_id", to, "tablename", wo == null ? "other" : "work_order",
                    "record_id", s(woId), "lpwo_id", wo == null ? -1 : lpwo, "created_date", now(), "time_start", now(),
                    "description", r.p("message"), "related_name", wo == null ? "" : wo.get("work_order_number"), "is_completed", 0,
                    "type", "note", "creator_person_name", u.get("name"), "creator_person_id", u.get("id"), "hot_type_value", hot ? "hot" : "normal"));
        return ok("Activity added");
    }

    private Map<String, Object> woActivities(Req r) {
        Map<String, Object> wo = workOrder(r.n("work_order_id"));
        if (wo == null) return fail("Work order not found");
        List<Map<String, Object>> l = new ArrayList<>();
        List<Map<String, Object>> mine = all(activities, "work_order_id", wo.get("work_order_id"));
        for (int k = mine.size() - 1; k >= 0; k--) l.add(pick(mine.get(k), "activity_date", "name", "subject", "description"));
        l.sort(Comparator.comparing((Map<String, Object> m) -> s(m.get("activity_date"))).reversed()); // newest first
        return map("status", 1, "extra_data", pick(wo, "quote_status_type_id"), "response", l);
    }

    private Map<String, Object> newWoFormData() {
        List<Object> people = new ArrayList<>();
        for (Map<String, Object> x : users) people.add(map("id", x.get("id"), "label", x.get("name")));
        return map("status", 1, "response", map("assign_people", people, "notify_people", employees, "priority", seed.get("priorities")));
    }

    private Map<String, Object> woCreate(Req r, Map<String, Object> u) {
        Map<String, Object> client = find(clients, "clientExternalID", r.p("company_person_id"));
        if (client == null || r.n("company_person_id") == 0) return fail("Unknown customer");
        if (r.p("description").isBlank()) return fail("A description is required");
        LocalDateTime ecd = dt(r.p("ecd"));
        if (ecd == null) return fail("Invalid due date");
        int id = newId();
        Map<String, Object> addr = obj(client, "locationAddress");
        Map<String, Object> wo = map("work_order_id", id, "work_order_number", "WO-" + id, "type", "work", "company_person_id", r.n("company_person_id"),
                "store_number", s(client.get("locationName")), "address", addr.get("address1"), "city", addr.get("city"), "state", addr.get("state"),
                "zip_code", addr.get("zip"), "priority", r.n("priority_type_id"), "vendor_status", 2, "expected_completion_date", ecd.format(DT),
                "received_date", now(), "confirmed_date", "", "wo_description", r.p("description"), "qb_info", r.p("description"),
                "instructions", "", "store_contact", s(client.get("clientFirstName")) + " " + s(client.get("clientLastName")),
                "store_phone", client.get("locationPhone"), "gps_latitude", "0", "gps_longitude", "0", "locked_id", 0,
                "shop_address_id", r.n("shop_address_id"), "has_signature", 0, "estimated_time", r.n("estimated_time"),
                "devices", r.all("devices[]"), "computers", r.all("computers[]"), "notify_people", r.all("notify_people[]"), "created_by", u.get("login"), "lpwo", new LinkedHashMap<>());
        if (find(customers, "id", r.p("company_person_id")) == null)
            customers.add(map("id", r.n("company_person_id"), "name", client.get("clientName"), "email", "", "phone", client.get("locationPhone")));
        List<String> to = r.all("assign_to[]").isEmpty() ? List.of(s(u.get("id"))) : r.all("assign_to[]");
        for (String a : to) if (find(users, "id", a) != null) lpwoMap(wo).put(String.valueOf(i(a)), newId());
        workOrders.add(wo);
        addActivity(id, 0, u, "Status", "Created by " + u.get("name"));
        return ok("Work order " + wo.get("work_order_number") + " created");
    }

    /**
     * Dynamic buttons for a work order: the rows of buttons (keys as WebButton reads them) that the
     * seed gives the order under "buttons"; the others get no "buttons" and keep the app's own
     * buttons (a parsed array replaces them).
     */
    private Map<String, Object> woButtons(Req r) {
        Map<String, Object> wo = woByLpwo(r.n("link_person_wo_id"));
        if (wo == null) wo = workOrder(r.n("work_order_id"));
        if (wo == null) return fail("Work order not found");
        return map("status", 1, "extra_data", wo.containsKey("buttons") ? map("buttons", wo.get("buttons")) : map());
    }

    // ---- time sheet ----

    private String typeLabel(Object tag) {
        Map<String, Object> t = find((List<Map<String, Object>>) seed.get("timer_types"), "tag", tag);
        if (t != null) return s(t.get("label"));
        return s(tag).isEmpty() ? "" : Character.toUpperCase(s(tag).charAt(0)) + s(tag).substring(1); // lunch, call
    }

    private Map<String, Object> timeSheet(Req r, Map<String, Object> u) {
        String a = r.p("time_sheet_action");
        Map<String, Object> run = runningTimer(u);
        int lpwo = r.n("link_person_wo_id");
        switch (a) {
            case "start" -> {
                if (run != null) return fail("Another timer is running (" + typeLabel(run.get("type")) + "); stop it first");
                String type = r.p("time_sheet_action_type");
                if (find((List<Map<String, Object>>) seed.get("timer_types"), "tag", type) == null) return fail("Unknown timer type " + type);
                Map<String, Object> wo = woByLpwo(lpwo);
                if (lpwo > 0 && (wo == null || lpwoOf(wo, u) != lpwo)) return fail("You are not assigned to this work order");
                if (wo != null && i(wo.get("vendor_status")) == 2) return fail("Confirm the work order first");
                if (wo != null && i(wo.get("vendor_status")) >= 6) return fail("The work order is closed");
                Map<String, Object> t = startTimer(u, type, lpwo, r.p("gps_location"), r.p("description"));
                if (!r.p("external_vehicle_id").isEmpty()) { t.put("vehicle_id", r.n("external_vehicle_id")); u.put("vehicle_id", r.n("external_vehicle_id")); }
                if (wo != null && "work".equals(type)) wo.put("vendor_status", 4);
                return map("status", 1, "message", typeLabel(type) + " timer started", "extra_data", map("current_timesheet_id", t.get("time_sheet_id")));
            }
            case "stop" -> {
                if (run == null) return fail("No timer is running");
                if (i(settings.get("comment_required")) == 1 && r.p("description").isBlank()) return fail("A description is required");
                stopTimer(run, r.p("gps_location"), r.p("description"));
                Map<String, Object> wo = woByLpwo(i(run.get("lpwo_id")));
                if (wo != null && r.p("description").contains("WHY_NOT_COMPLETED:") && i(wo.get("vendor_status")) == 4) wo.put("vendor_status", 5);
                return ok(typeLabel(run.get("type")) + " timer stopped after " + hms(seconds(run)));
            }
            case "lunch_break_start" -> {
                if (run != null && "lunch".equals(run.get("type"))) return fail("Lunch break already started");
                if (run != null) stopTimer(run, r.p("gps_location"), null);
                startTimer(u, "lunch", lpwo, r.p("gps_location"), "");
                return ok("Lunch break started");
            }
            case "lunch_break_end" -> {
                if (run == null || !"lunch".equals(run.get("type"))) return fail("No lunch break is running");
                stopTimer(run, r.p("gps_location"), null);
                return ok("Lunch break ended");
            }
            case "" -> { // a call to the customer, logged as a zero-length entry
                Map<String, Object> t = startTimer(u, "call", lpwo, r.p("gps_location"), "Call");
                t.put("stop", t.get("start"));
                return ok("Call logged");
            }
            case "list" -> { return timeSheetList(r, u); }
            case "check" -> {
                Map<String, Object> wo = run == null ? null : woByLpwo(i(run.get("lpwo_id")));
                return map("status", 1, "extra_data", map("stopped_timers", run == null ? 1 : 0,
                        "not_completed_work_order_id", wo == null ? "NULL" : s(wo.get("work_order_id")), "not_completed_lpwo_id", notCompletedLpwo(u),
                        "comment_required", i(settings.get("comment_required")), "timer_types", seed.get("timer_types")));
            }
            case "check_stop_timer" -> {
                List<Object> issues = new ArrayList<>();
                Map<String, Object> wo = run == null ? null : woByLpwo(i(run.get("lpwo_id")));
                if (wo != null && "work".equals(run.get("type"))) {
                    int l = i(run.get("lpwo_id"));
                    if (i(wo.get("require_signature")) == 1 && i(wo.get("has_signature")) != 1)
                        issues.add(map("message", "The customer's signature is missing", "action", "go_to_signature"));
                    if (i(wo.get("require_photo")) == 1 && all(photos, "record_id", l).stream().noneMatch(p -> "link_person_wo".equals(p.get("type"))))
                        issues.add(map("message", "Take a photo of the finished work", "action", "go_to_photo"));
                    if (i(wo.get("require_bill")) == 1 && all(bills, "link_person_wo_id", l).isEmpty())
                        issues.add(map("message", "Enter the bills for the materials used", "action", "go_to_bills"));
                }
                return map("status", 1, "response", map("issues", issues));
            }
            default -> { return fail("Unknown time sheet action " + a); }
        }
    }

    private Map<String, Object> timeSheetList(Req r, Map<String, Object> u) {
        boolean week = "week".equals(r.p("view_period"));
        LocalDate from = LocalDate.now(), to;
        if (week) {
            from = from.with(DayOfWeek.MONDAY).plusWeeks(r.n("current_date_offset"));
            to = from.plusDays(7);
        } else {
            from = from.plusDays(r.n("current_date_offset"));
            to = from.plusDays(1);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Map<String, long[]>> sum = new LinkedHashMap<>();
        for (Map<String, Object> t : timers) {
            LocalDateTime st = dt(s(t.get("start")));
            if (i(t.get("user_id")) != i(u.get("id")) || st == null || st.toLocalDate().isBefore(from) || !st.toLocalDate().isBefore(to)) continue;
            long sec = seconds(t), rd = rounded(sec);
            Map<String, Object> wo = woByLpwo(i(t.get("lpwo_id")));
            String num = wo == null ? "" : s(wo.get("work_order_number")), label = typeLabel(t.get("type"));
            rows.add(map("start_date", t.get("start"), "stop_date", t.get("stop"), "duration", hms(sec), "duration_rounded", hms(rd),
                    "compensation", "00:00:00", "action_type", label, "wo_number", num, "rounded", rd != sec ? 1 : 0));
            for (String k : new String[]{num.isEmpty() ? "No work order" : num, "Total"}) {
                Map<String, long[]> m = sum.computeIfAbsent(k, x -> new LinkedHashMap<>());
                for (String tk : new String[]{label, "Total"}) {
                    long[] v = m.computeIfAbsent(tk, x -> new long[2]);
                    v[0] += sec;
                    v[1] += rd;
                }
            }
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, long[]>> e : sum.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, long[]> v : e.getValue().entrySet())
                m.put(v.getKey(), map("duration", hms(v.getValue()[0]), "duration_rounded", hms(v.getValue()[1]), "duration_difference", hms(v.getValue()[1] - v.getValue()[0])));
            m.put("Total", m.remove("Total")); // the totals go last
            summary.put(e.getKey(), m);
        }
        if (!summary.isEmpty()) summary.put("Total", summary.remove("Total"));
        Map<String, Object> x = map("duration_summary", summary.isEmpty() ? null : summary);
        if (week) {
            x.put("week_number", String.valueOf(from.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)));
            x.put("week_start", from.format(D));
            x.put("week_end", to.minusDays(1).format(D));
        } else x.put("entries_date", from.format(D));
        return map("status", 1, "response", rows, "extra_data", x);
    }

    // ---- bills, purchase orders, search ----

    private static Map<String, Object> receipts(Map<String, Object> response) {
        Map<String, Object> rs = map("result", 1, "message", "OK");
        rs.putAll(response);
        return map("status", 1, "message", "OK", "response", rs);
    }

    private static Map<String, Object> receiptsFail(String m) {
        return map("status", 0, "message", m, "response", map("result", 0, "message", m));
    }

    /** A photo list row; with urls, its picture URLs carry the caller's own credentials. */
    private Map<String, Object> photoRow(Map<String, Object> p, boolean urls, Req r) {
        Map<String, Object> m = pick(p, "photo_id", "author", "description", "date");
        if (urls) {
            String q = url() + "/work_order_web_api/droid/?type=" + p.get("type") + "&record_id=" + p.get("record_id") + "&photo_id=" + p.get("photo_id")
                    + "&imei=" + enc(r.p("imei")) + "&phone_number=" + enc(r.p("phone_number")) + "&app_version=262&daction=getphotos&no_json=1";
            m.put("thumbnail_url", q + "&width=128&height=128");
            m.put("file_url", q);
        }
        return m;
    }

    static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    Map<String, Object> billRow(Map<String, Object> b) {
        boolean misc = i(b.get("misc")) == 1;
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map<String, Object> p : photos) if ("bill".equals(p.get("type")) && i(p.get("record_id")) == i(b.get("bill_id"))) files.add(p);
        String section = s(b.get("description"));
        Map<String, Object> m = map("bill_id", b.get("bill_id"), "link_person_wo_id", i(b.get("link_person_wo_id")), "number", s(b.get("number")),
                "final", i(b.get("final")), "amount", amount(b).toPlainString(), "description", section,
                "photo_required", files.isEmpty() && !section.equals("equipment") && !section.equals("tool") ? 1 : 0,
                "bill_date", s(b.get("bill_date")), "purchase_order_number", s(b.get("purchase_order_number")));
        List<Object> es = new ArrayList<>();
        for (Map<String, Object> e : entries(b)) {
            Map<String, Object> x = pick(e, "bill_entry_id", "item_id", "description", "qty");
            x.put("price", money(e.get("price")).toPlainString());
            x.put("total", entryTotal(e).toPlainString());
            x.putAll(pick(e, "type_id", "item_code", "supplier_person_id", "purchase_order_entry_id"));
            es.add(x);
        }
        m.put("entries", es);
        if (misc) {
            Map<String, Object> f = new LinkedHashMap<>();
            for (Map<String, Object> p : files)
                f.put(s(p.get("photo_id")), map("file_id", p.get("photo_id"), "author_name", p.get("author"), "desc", p.get("description"), "file_date", p.get("date"), "table_id", b.get("bill_id")));
            m.put("bill_file", f.isEmpty() ? List.of() : f); // no photos: an empty array, as the client expects
        } else {
            List<Object> f = new ArrayList<>();
            for (Map<String, Object> p : files) f.add(photoRow(p, false, null));
            m.put("bill_file", f);
        }
        return m;
    }

    private Map<String, Object> bill(Req r, Map<String, Object> u) {
        String a = r.p("bill_action");
        switch (a) {
            case "get" -> {
                List<Map<String, Object>> l = new ArrayList<>();
                if (r.p("misc_expenses").equals("1")) {
                    for (Map<String, Object> b : bills) if (i(b.get("misc")) == 1 && i(b.get("user_id")) == i(u.get("id"))) l.add(b);
                    l.sort(Comparator.comparing((Map<String, Object> b) -> s(b.get("bill_date"))).thenComparing(b -> i(b.get("bill_id"))).reversed());
                    int page = Math.max(1, r.n("page")), from = Math.min(l.size(), (page - 1) * 10);
                    l = l.subList(from, Math.min(l.size(), from + 10));
                } else if (r.n("bill_id") > 0) {
                    Map<String, Object> b = bill(r.n("bill_id"));
                    if (b == null) return receiptsFail("Bill not found");
                    l.add(b);
                } else {
                    int lpwo = r.n("lpwo_id"), wo = r.n("wo_id");
                    for (Map<String, Object> b : bills)
                        if (i(b.get("misc")) == 0 && (lpwo > 0 ? i(b.get("link_person_wo_id")) == lpwo : wo > 0 && i(b.get("wo_id")) == wo)) l.add(b);
                }
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> b : l) out.add(billRow(b));
                return receipts(map("enums", map("entry_type", seed.get("entry_types")), "bills", out));
            }
            case "add" -> {
                boolean misc = r.p("misc_expenses").equals("1");
                Map<String, Object> wo = woByLpwo(r.n("lpwo_id"));
                if (!misc && wo == null) return receiptsFail("Work order not found");
                if (dt(r.p("date")) == null) return receiptsFail("Invalid bill date");
                Map<String, Object> b = map("bill_id", newId(), "user_id", u.get("id"), "link_person_wo_id", misc ? 0 : r.n("lpwo_id"),
                        "wo_id", wo == null ? 0 : wo.get("work_order_id"), "number", r.p("number"), "final", 0, "description", r.p("description"),
                        "type", r.p("type"), "bill_date", r.p("date").substring(0, 10), "company_person_id", r.n("company_person_id"),
                        "purchase_order_number", "", "misc", misc ? 1 : 0, "entries", new ArrayList<>());
                bills.add(b);
                return receipts(map("message", "Bill added", "bill_id", b.get("bill_id")));
            }
            case "add_entry" -> {
                Map<String, Object> b = bill(r.n("bill_id"));
                if (b == null) return receiptsFail("Bill not found");
                Map<String, Object> e = map("bill_entry_id", newId());
                String err = fillEntry(e, r);
                if (err != null) return receiptsFail(err);
                entries(b).add(e);
                return receipts(map("message", "Entry added", "bill_entry_id", e.get("bill_entry_id"), "bill_entry_total", entryTotal(e).toPlainString()));
            }
            case "edit_entry" -> {
                for (Map<String, Object> b : bills)
                    for (Map<String, Object> e : entries(b))
                        if (i(e.get("bill_entry_id")) == r.n("bill_entry_id")) {
                            Map<String, Object> copy = new LinkedHashMap<>(e);
                            String err = fillEntry(copy, r);
                            if (err != null) return receiptsFail(err);
                            e.putAll(copy);
                            return receipts(map("message", "Entry saved", "bill_entry_total", entryTotal(e).toPlainString()));
                        }
                return receiptsFail("Bill entry not found");
            }
            case "search_items", "search_items_by_description" -> {
                boolean byNum = a.equals("search_items");
                String q = (byNum ? r.p("number") : r.p("description")).toLowerCase();
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> it : (List<Map<String, Object>>) seed.get("items"))
                    if (s(it.get(byNum ? "number" : "description")).toLowerCase().contains(q)) l.add(it);
                return receipts(map("items", l));
            }
            case "search_services" -> {
                Map<String, Object> l = new LinkedHashMap<>();
                for (Map<String, Object> sv : (List<Map<String, Object>>) seed.get("services"))
                    if (s(sv.get("description")).toLowerCase().contains(r.p("description").toLowerCase())) l.put(s(sv.get("service_id")), sv);
                return receipts(map("services", l));
            }
            default -> { return receiptsFail("Unknown bill action " + a); }
        }
    }

    /** Copies the entry fields sent by add_entry / edit_entry; returns an error text or null. */
    private static String fillEntry(Map<String, Object> e, Req r) {
        BigDecimal qty;
        try { qty = new BigDecimal(r.p("qty").trim()); } catch (NumberFormatException x) { return "Invalid quantity"; }
        try { new BigDecimal(r.p("price").trim()); } catch (NumberFormatException x) { return "Invalid price"; }
        e.put("qty", qty);
        e.put("price", r.p("price").trim());
        e.put("description", r.p("description"));
        if (r.has("type_id")) e.put("type_id", r.n("type_id"));
        e.putIfAbsent("type_id", 1);
        if (r.has("service_id")) { e.put("service_id", r.n("service_id")); e.put("item_id", r.n("service_id")); }
        if (r.has("item_id")) e.put("item_id", r.n("item_id"));
        e.putIfAbsent("item_id", 0);
        if (r.has("item_code")) e.put("item_code", r.p("item_code"));
        e.putIfAbsent("item_code", r.has("service_id") ? r.p("service_id") : "");
        if (r.has("supplier_person_id")) e.put("supplier_person_id", r.p("supplier_person_id"));
        if (!r.p("purchase_order_entry_id").isEmpty()) e.put("purchase_order_entry_id", r.p("purchase_order_entry_id"));
        if (r.has("po_number")) e.put("po_number", r.p("po_number"));
        if (r.has("type")) e.put("section", r.p("type"));
        return null;
    }

    private Map<String, Object> purchaseOrder(Req r) {
        String a = r.p("purchase_order_action");
        if (a.equals("get_wo_list")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> po : purchaseOrders)
                if (i(po.get("wo_id")) == r.n("wo_id")) l.add(pick(po, "purchase_order_id", "description", "supplier_id", "supplier_other_name"));
            return map("status", 1, "response", map("purchase_orders", l));
        }
        if (!a.equals("search_po_entries") && !a.equals("search_po_entries_edit")) return fail("Unknown purchase order action " + a);
        Map<String, Object> po = find(purchaseOrders, "purchase_order_id", r.p("po_id"));
        if (po == null) return fail("Purchase order not found");
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> pe : (List<Map<String, Object>>) po.getOrDefault("entries", List.of())) {
            boolean linked = false;
            for (Map<String, Object> b : bills)
                for (Map<String, Object> e : entries(b))
                    linked |= s(e.get("purchase_order_entry_id")).equals(s(pe.get("purchase_order_entry_id"))) && i(e.get("bill_entry_id")) != r.n("bill_entry_id");
            Map<String, Object> m = pick(pe, "purchase_order_entry_id", "total", "description", "quantity");
            m.put("is_linked", linked ? 1 : 0);
            l.add(m);
        }
        return map("status", 1, "response", map("purchase_order_entries", l));
    }

    // ---- photos ----

    private Object photos(String action, Req r, Map<String, Object> u) {
        String type = photoType(r.p("type"));
        if (r.p("list_only").equals("1")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> p : photos)
                if (type.equals(p.get("type")) && i(p.get("record_id")) == r.n("record_id"))
                    l.add(photoRow(p, action.equals("getphotos_with_urls") || i(settings.get("use_urls_in_location_photos")) == 1, r));
            return map("status", 1, "response", l);
        }
        Map<String, Object> p = find(photos, "photo_id", r.p("photo_id"));
        if (p == null) return null;
        try { // framed: short 1, int 0, ushort description length, description, int image length, image
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            byte[] desc = s(p.get("description")).getBytes(StandardCharsets.UTF_8), img = (byte[]) p.get("bytes");
            out.writeShort(1);
            out.writeInt(0);
            out.writeShort(desc.length);
            out.write(desc);
            out.writeInt(img.length);
            out.write(img);
            return b.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** uploadfile (photo), upload_file (signature), db_upload: the file part "file[]" with its md5. */
    Map<String, Object> upload(String action, Req r, Map<String, Object> u) {
        byte[] file = r.files.get("file[]");
        if (file == null) return fail("No file received");
        if (!md5(file).equalsIgnoreCase(r.p("md5").trim())) return fail("MD5 checksum mismatch");
        Map<String, Object> up = map("upload_id", newId(), "action", action, "login", u.get("login"), "filename", r.fileNames.get("file[]"),
                "bytes", file, "md5", md5(file), "date", now());
        for (String k : r.params.keySet()) if (!k.equals("imei") && !k.equals("phone_number")) up.put(k, r.p(k));
        uploads.add(up);
        if (action.equals("uploadfile")) {
            photos.add(map("photo_id", newId(), "type", photoType(r.p("type")), "record_id", r.n("id"), "description", r.p("description"),
                    "author", u.get("name"), "date", now(), "bytes", file, "md5", md5(file)));
        } else if (action.equals("upload_file")) {
            Map<String, Object> wo = woByLpwo(r.n("link_person_wo_id"));
            if (wo != null) wo.put("has_signature", 1);
        }
        return ok("File received");
    }

    // ---- calendar, LabTech, routes, misc ----

    private Map<String, Object> calendarEvents(Map<String, Object> u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> e : all(events, "user_id", u.get("id"))) {
            Map<String, Object> m = new LinkedHashMap<>(e);
            m.remove("user_id");
            l.add(m);
        }
        l.sort(Comparator.comparing((Map<String, Object> m) -> s(m.get("time_start"))).reversed());
        return map("status", 1, "response", l);
    }

    private Map<String, Object> changeEventStatus(Req r, Map<String, Object> u) {
        Map<String, Object> e = find(events, "calendar_event_id", r.p("event_id"));
        if (e == null || i(e.get("user_id")) != i(u.get("id"))) return fail("Event not found");
        e.put("is_completed", i(e.get("is_completed")) > 0 ? 0 : 1);
        return map("status", 1, "message", i(e.get("is_completed")) > 0 ? "Marked as done" : "Marked as not done");
    }

    private Map<String, Object> labtechClients(Req r, Map<String, Object> u) {
        if (i(u.get("labtech_permissions")) <= 0) return fail("You have no access to clients");
        String letter = r.p("starting_with").toLowerCase();
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : clients) if (s(c.get("clientName")).toLowerCase().startsWith(letter)) l.add(c);
        l.sort(Comparator.comparing(c -> s(c.get("clientName")).toLowerCase()));
        return map("status", 1, "response", l);
    }

    private Map<String, Object> labtechDevices(Req r) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> d : all(devices, "LocationID", r.p("location_id")))
            l.add(pick(d, "DeviceID", "Name", "IPAddress", "LastContact", "uptime", "MAC", "Status"));
        return map("status", 1, "response", l);
    }

    private Map<String, Object> routeList(Req r) {
        String q = r.p("number").toLowerCase();
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> rt : routes)
            if (s(rt.get("reference_number")).toLowerCase().contains(q) || s(rt.get("route_id")).equals(q) || s(rt.get("name")).toLowerCase().contains(q)) l.add(rt);
        return map("status", 1, "response", l);
    }

    private Map<String, Object> countAlerts(Map<String, Object> u) {
        int wos = 0, evs = 0;
        for (Map<String, Object> wo : workOrders) if (lpwoOf(wo, u) > 0 && i(wo.get("vendor_status")) == 2) wos++;
        for (Map<String, Object> e : all(events, "user_id", u.get("id"))) if (i(e.get("is_completed")) == 0) evs++;
        return map("status", 1, "response", map("issued_wo", wos, "calendar_events", evs, "location_period_sec", i(settings.get("location_period_sec"))));
    }

    private Map<String, Object> locations(String action, Req r, Map<String, Object> u) {
        List<Map<String, Object>> got = new ArrayList<>();
        if (action.equals("clientlocation")) got.add(map("lati", r.p("lati"), "lngi", r.p("lngi"), "speedMph", r.p("speedMph"), "accuracyMetres", r.p("accuracyMetres"), "timestamp", r.p("timestamp")));
        else {
            try {
                got.addAll((List<Map<String, Object>>) ((Map<String, Object>) Json.parse(r.p("bulkstream"))).get("locations"));
            } catch (RuntimeException e) { return fail("Invalid bulkstream"); }
        }
        for (Map<String, Object> l : got) { l.put("login", u.get("login")); locations.add(l); }
        return ok(got.size() + " locations stored");
    }

    private Map<String, Object> contactInfo(Req r) {
        Map<String, Object> c = find(customers, "id", r.p("company_id"));
        if (c == null) return fail("No contact information for this customer");
        return map("status", 1, "company_name", c.get("name"), "email_address", c.get("email"), "phone_number", c.get("phone"),
                "subject", "Your work orders with us", "email_body", "Hello " + c.get("name") + ",\n\n");
    }

    private Map<String, Object> sendMessage(Req r, Map<String, Object> u) {
        if (!r.p("email_address").matches("[^@\\s]+@[^@\\s]+")) return fail("Invalid e-mail address");
        if (r.p("subject").isBlank() && r.p("body_plain").isBlank()) return fail("The message is empty");
        messages.add(map("company_id", r.n("company_id"), "email_address", r.p("email_address"), "subject", r.p("subject"),
                "body_plain", r.p("body_plain"), "login", u.get("login"), "date", now()));
        return ok("Message sent to " + r.p("email_address"));
    }

    private Map<String, Object> quote(Req r, Map<String, Object> u) {
        switch (r.p("quote_action")) {
            case "quotes_list" -> {
                List<String> l = new ArrayList<>();
                for (Map<String, Object> q : quotes) l.add(s(q.get("file_name")));
                l.sort(null);
                return map("status", 1, "response", map("quote_files", l));
            }
            case "get_quote" -> {
                Map<String, Object> q = find(quotes, "file_name", r.p("file_name"));
                if (q == null) return fail("Quote not found");
                return map("status", 1, "response", map("file_name", q.get("file_name"), "xml", html(q.get("xml"))));
            }
            case "send_quote" -> {
                String name = r.p("file_name");
                if (!name.matches("[^/\\\\]+\\.xml") || r.p("xml").isBlank()) return fail("Invalid quote");
                Map<String, Object> q = find(quotes, "file_name", name);
                if (q == null) quotes.add(q = map("file_name", name));
                q.put("xml", r.p("xml"));
                q.put("creation_date_ms", r.p("creation_date_ms"));
                q.put("login", u.get("login"));
                return ok("Quote " + name + " saved");
            }
            default -> { return fail("Unknown quote action"); }
        }
    }
}
