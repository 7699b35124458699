// Stand-in for the app's backend (and the other servers it calls): the web pages the app opens (activity feed, account, forgot password).
package net.draveza.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draveza.standin.Store.Follow;
import net.draveza.standin.Store.Outfit;
import net.draveza.standin.Store.User;

/**
 * Builds HTML pages from the shared Store for a request path and its parameters, and returns null
 * for an unknown user, outfit or product. serve locks the Store, turns the accessToken parameter
 * into a user only while that token has not expired, and picks a page by the first path segment.
 * The profile and account pages need that user and otherwise show a log-in notice. account applies
 * user-name and password changes on POST, and otherwise shows forms that carry the token in a
 * hidden field. feed gathers outfit posts, likes and follows by the users that Store.follows lists
 * for the caller, sorts them newest first and keeps at most 30.
 */
final class Web {

    private final Store st;
    private final String base;

    Web(Store st, String base) {
        this.st = st;
        this.base = base;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private String userLink(User u) {
        return "<a href=\"" + base + "/user/" + esc(u.name) + "\">" + esc(u.name) + "</a>";
    }

    private String outfitLink(Outfit o, String filter) {
        return "<a href=\"" + base + "/outfit/" + o.id + "?f=" + URLEncoder.encode(filter, StandardCharsets.UTF_8) + "\">"
                + esc(o.name == null ? "an outfit" : o.name) + "</a>";
    }

    /** path: the path after the language prefix, e.g. "profile" or "account/chgUsername". */
    String serve(String path, Map<String, String> p, boolean post) {
        synchronized (st) {
            Store.Token t = st.tokens.get(p.getOrDefault("accessToken", ""));
            User me = t != null && t.expires > Store.now() ? st.user(t.userId) : null;
            String[] seg = path.split("/");
            switch (seg[0]) {
                case "profile":
                    return me == null ? page("Activities", "<p>Please log in.</p>") : feed(me);
                case "account":
                    return me == null ? page("Account", "<p>Your session has expired. Please log in again.</p>") : account(me, seg, p, post);
                case "forgotpassword":
                    if (post) {
                        User u = st.userByName(p.getOrDefault("email", ""));
                        return page("Forgot password", u == null ? "<p>No account uses this e-mail address.</p>"
                                : "<p>We sent a link to reset your password to " + esc(u.email) + ".</p>");
                    }
                    return page("Forgot password", "<form method=\"post\"><input name=\"email\" type=\"email\"><button>Send</button></form>");
                case "user": {
                    User u = seg.length > 1 ? st.userByName(seg[1]) : null;
                    return u == null ? null : page(u.name, "<p>" + esc(u.city) + " " + esc(u.country) + "</p>");
                }
                case "outfit": {
                    Outfit o = seg.length > 1 && seg[1].matches("\\d+") ? st.outfit(Integer.parseInt(seg[1])) : null;
                    return o == null ? null : page(o.name == null ? "Outfit" : o.name,
                            "<img src=\"" + Store.CDN + "outfits/standard_" + o.id + "\"><p>" + esc(o.description) + "</p>");
                }
                case "product":
                    for (Store.Product pr : st.products) {
                        if (seg.length > 1 && ("" + pr.id).equals(seg[1])) {
                            return page(pr.name, "<p>" + esc(pr.brand) + ", " + esc(pr.price) + " " + esc(pr.currency) + " at "
                                    + esc(pr.shop) + "</p>");
                        }
                    }
                    return null;
                default:
                    return page(path.replace('/', ' '), "<p>Draveza " + esc(path) + "</p>");
            }
        }
    }

    private String account(User me, String[] seg, Map<String, String> p, boolean post) {
        String what = seg.length > 1 ? seg[1] : "";
        if (post && what.equals("chgUsername")) {
            String name = p.getOrDefault("username", "").trim();
            if (name.isEmpty() || (st.userByName(name) != null && st.userByName(name) != me)) {
                return page("Change user name", "<p>This user name is not available.</p>");
            }
            me.name = name;
            return page("Change user name", "<p>Your user name is now " + esc(name) + ".</p>");
        }
        if (post && what.equals("chgPassword")) {
            if (!p.getOrDefault("old", "").equals(me.password) || p.getOrDefault("password", "").isEmpty()) {
                return page("Change password", "<p>The password could not be changed.</p>");
            }
            me.password = p.get("password");
            return page("Change password", "<p>Your password was changed.</p>");
        }
        String token = "<input type=\"hidden\" name=\"accessToken\" value=\"" + esc(p.get("accessToken")) + "\">";
        if (what.equals("chgUsername")) {
            return page("Change user name", "<form method=\"post\">" + token + "<input name=\"username\" value=\"" + esc(me.name)
                    + "\"><button>Save</button></form>");
        }
        if (what.equals("chgPassword")) {
            return page("Change password", "<form method=\"post\">" + token + "<input name=\"old\" type=\"password\">"
                    + "<input name=\"password\" type=\"password\"><button>Save</button></form>");
        }
        return page("Account", "<p>" + esc(me.name) + "<br>" + esc(me.email) + "</p>");
    }

    /** The activity feed: what the users I follow did, newest first. */
    private String feed(User me) {
        List<long[]> events = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        List<Integer> friends = st.follows(me.id, false);
        for (Outfit o : st.outfits) {
            if (friends.contains(o.userId)) {
                add(events, lines, o.created, userLink(st.user(o.userId)) + " posted "
                        + outfitLink(o, Json.write(Json.obj("user_id", "" + o.userId))));
            }
            for (Map.Entry<Integer, Long> fav : o.favs.entrySet()) {
                if (friends.contains(fav.getKey())) {
                    add(events, lines, fav.getValue(), userLink(st.user(fav.getKey())) + " likes "
                            + outfitLink(o, Json.write(Json.obj("user_id", "" + o.userId))));
                }
            }
        }
        for (Follow f : st.follows) {
            if (friends.contains(f.from)) {
                add(events, lines, f.time, userLink(st.user(f.from)) + " now follows " + userLink(st.user(f.to)));
            }
        }
        events.sort((a, b) -> Long.compare(b[0], a[0]));
        StringBuilder b = new StringBuilder("<ul>");
        for (long[] e : events.subList(0, Math.min(30, events.size()))) {
            b.append("<li>").append(lines.get((int) e[1])).append(" <small>").append(Store.gmt(e[0], "yyyy-MM-dd HH:mm"))
                    .append("</small></li>");
        }
        return page("Activities", events.isEmpty() ? "<p>Follow other members to see what they do.</p>" : b.append("</ul>").toString());
    }

    private static void add(List<long[]> events, List<String> lines, long time, String line) {
        events.add(new long[] {time, lines.size()});
        lines.add(line);
    }
}
