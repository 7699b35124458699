// Stand-in for the app's backend (and the other servers it calls): the API actions, chosen by the "method" parameter.
package net.draveza.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

import net.draveza.standin.Store.Comment;
import net.draveza.standin.Store.Item;
import net.draveza.standin.Store.Note;
import net.draveza.standin.Store.Outfit;
import net.draveza.standin.Store.Product;
import net.draveza.standin.Store.User;

final class Api {

    private static final List<String> PUBLIC = List.of("get_access_token", "get_access_token_facebook", "user_register",
            "invalidate_access_token", "user", "users", "users/lists", "user/followers", "user/following", "outfits",
            "outfit", "outfit/favs", "user/favs/time/outfits", "user/outfits", "comments", "products",
            "categories_search", "outfit/views/increment", "payment/products");

    private final Store st;
    private final Lists lists;

    Api(Store st) {
        this.st = st;
        this.lists = new Lists(st);
    }

    static String error(int code, String message) {
        return Json.write(Json.obj("error", Json.obj("code", code, "message", message)));
    }

    private static String ok(Object result) {
        return Json.write(Json.obj("Result", result));
    }

    private static int num(Map<String, String> p, String k) {
        return Lists.num(p, k);
    }

    private static boolean same(String a, String b) {
        return Lists.same(a, b);
    }

    /** Answers one API request. p holds the decoded parameters, image the uploaded "image" part or null. */
    String handle(Map<String, String> p, byte[] image, boolean post) {
        synchronized (st) {
            String method = p.getOrDefault("method", "");
            User me = null;
            String token = p.get("accessToken");
            if (token != null && !token.isEmpty()) {
                Store.Token t = st.tokens.get(token);
                if (t != null && t.expires > Store.now()) {
                    me = st.user(t.userId);
                }
            }
            if (me != null) {
                me.lastActivity = Store.now();
            } else if (!PUBLIC.contains(method) || (method.equals("users") && p.containsKey("facebookFriends"))) {
                return error(401, "Invalid or expired access token.");
            }
            Map<String, String> f = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (e.getKey().startsWith("filter[") && e.getKey().endsWith("]")) {
                    f.put(e.getKey().substring(7, e.getKey().length() - 1), e.getValue());
                }
            }
            return dispatch(method, p, f, me, image, post);
        }
    }

    private String dispatch(String method, Map<String, String> p, Map<String, String> f, User me, byte[] image, boolean post) {
        int id = num(p, "id");
        switch (method) {
            case "get_access_token": {
                User u = st.userByName(p.getOrDefault("username", ""));
                if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
                    return error(403, "Wrong user name or password.");
                }
                return ok(login(u, null));
            }
            case "user_register": {
                String name = p.getOrDefault("username", "").trim(), email = p.getOrDefault("email", "").trim();
                for (User u : st.users) {
                    if (u.name.equalsIgnoreCase(name)) {
                        return registerError(1201, "username", "This user name is already taken.");
                    }
                    if (same(u.email, email)) {
                        return registerError(1202, "email", "This e-mail address is already registered.");
                    }
                }
                if (name.isEmpty() || email.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
                    return error(400, "User name, password and e-mail are required.");
                }
                User u = newUser(name);
                u.email = email;
                u.password = p.get("password");
                u.gender = p.get("gender");
                return ok(login(u, true));
            }
            case "get_access_token_facebook": {
                String fb = p.getOrDefault("facebookAccessToken", "");
                for (User u : st.users) {
                    if (!fb.isEmpty() && fb.equals(u.fbToken)) {
                        return ok(login(u, false));
                    }
                }
                if (fb.isEmpty() || !"1".equals(p.get("create"))) {
                    return error(403, "This Facebook account is not linked to a Draveza account.");
                }
                User u = newUser("facebook.user" + (st.users.size() + 1));
                u.fbToken = fb;
                u.viaFacebook = true;
                return ok(login(u, true));
            }
            case "invalidate_access_token":
                st.tokens.remove(p.get("accessToken"));
                return ok(Json.obj("invalidated", true));
            case "thirdpartyservice_hastoken":
                return ok(Json.obj("service", p.get("service"), "hasToken", me.fbToken != null ? 1 : 0));
            case "thirdpartyservice_storetoken": {
                String fb = p.getOrDefault("token", "");
                for (User u : st.users) {
                    if (u != me && !u.viaFacebook && fb.equals(u.fbToken)) {
                        return error(1102, "This Facebook account is already connected to another Draveza account.");
                    }
                }
                me.fbToken = fb;
                return ok(Json.obj("service", p.get("service"), "hasToken", 1));
            }
            case "user": {
                String key = p.getOrDefault("id", "");
                User u = key.matches("\\d+") ? st.user(Integer.parseInt(key)) : st.userByName(key);
                return u == null ? error(404, "User not found.") : ok(st.userJson(u));
            }
            case "users": {
                List<User> all = new ArrayList<>();
                if (p.containsKey("facebookFriends")) {
                    for (User u : st.users) {
                        if (u != me && u.viaFacebook && Objects.equals(u.fbToken, me.fbToken)) {
                            return error(1300, "This Facebook account is already used as a separate Draveza login.");
                        }
                    }
                    if (me.fbToken == null) {
                        return error(1300, "Your Facebook account is not connected to this Draveza login.");
                    }
                    for (User u : st.users) {
                        if (u != me && u.fbToken != null && !u.fbToken.equals(me.fbToken)) {
                            all.add(u);
                        }
                    }
                } else {
                    all = lists.users(f, p.get("query"), p.get("order"), null);
                }
                return ok(Lists.list(all, p, "1".equals(p.get("ids")) ? u -> u.id : st::userJson));
            }
            case "users/lists": {
                List<Object> sets = new ArrayList<>();
                for (Object o : st.lists) {
                    Map<String, Object> l = Store.map(o);
                    Map<String, String> lf = new LinkedHashMap<>();
                    Store.map(l.get("filter")).forEach((k, v) -> lf.put(k, "" + v));
                    List<User> all = lists.users(lf, null, Store.str(l, "order"), me);
                    List<Object> set = new ArrayList<>();
                    for (User u : all.subList(0, Math.min(30, all.size()))) {
                        set.add(st.userJson(u));
                    }
                    sets.add(Json.obj("title", l.get("title"), "filter", l.get("filter"), "order", l.get("order"),
                            "totalResultsAvailable", all.size(), "ResultSet", set));
                }
                return ok(Json.obj("ResultSets", sets, "totalResultsAvailable", sets.size()));
            }
            case "user_friend": {
                User target = st.user(id);
                if (target == null) {
                    return error(404, "User not found.");
                }
                if (p.containsKey("friendStatus") && target != me) {
                    if ("1".equals(p.get("friendStatus"))) {
                        if (!st.isFollowing(me.id, id)) {
                            st.addFollow(me.id, id, Store.now());
                            st.notify(id, me.id, "follow", 0, 0);
                        }
                    } else {
                        st.follows.removeIf(x -> x.from == me.id && x.to == id);
                    }
                }
                return ok(Json.obj("Id", id, "isInvited", st.isFollowing(me.id, id),
                        "isFriend", st.isFollowing(me.id, id) && st.isFollowing(id, me.id)));
            }
            case "user_relations": {
                User u = st.user(id) != null ? st.user(id) : me;
                List<Integer> all = st.follows(u.id, false);
                Map<String, Object> rel = new LinkedHashMap<>();
                for (int other : Lists.page(all, p)) {
                    rel.put("" + other, st.isFollowing(other, u.id) ? 3 : 1);
                }
                return ok(Json.obj("results", rel.size(), "totalResultsAvailable", all.size(), "ResultSet", rel));
            }
            case "user/followers":
            case "user/following": {
                List<User> all = new ArrayList<>();
                for (int other : st.follows(id, method.equals("user/followers"))) {
                    all.add(st.user(other));
                }
                lists.sortUsers(all, p.get("order"), null);
                return ok(Lists.list(all, p, st::userJson));
            }
            case "user_image_upload":
                if (image == null) {
                    return error(400, "No image was sent.");
                }
                me.image = image;
                me.imageVersion++;
                return ok(st.userJson(me));
            case "outfits":
            case "user/outfits": {
                if (method.equals("user/outfits")) {
                    f.put("user", "" + id);
                }
                List<Outfit> all = lists.outfits(f, p.get("query"), p.get("order"), me);
                Map<String, Object> r = Lists.list(all, p, "1".equals(p.get("ids")) ? o -> o.id : st::outfitJson);
                int sponsored = num(f, "previousSponsoredOutfitCount");
                for (Outfit o : Lists.page(all, p)) {
                    sponsored += o.sponsored ? 1 : 0;
                }
                r.put("sponsoredOutfitCount", sponsored);
                return ok(r);
            }
            case "outfit": {
                Outfit o = st.outfit(id);
                return o == null ? error(404, "Outfit not found.") : ok(st.outfitJson(o));
            }
            case "outfit_upload":
                return upload(p, image, me);
            case "outfit_delete": {
                List<Object> deleted = new ArrayList<>();
                for (String s : p.getOrDefault("ids", "").split(",")) {
                    Outfit o = s.trim().matches("\\d+") ? st.outfit(Integer.parseInt(s.trim())) : null;
                    if (o == null) {
                        return error(404, "Outfit not found.");
                    }
                    if (o.userId != me.id) {
                        return error(403, "You can only delete your own outfits.");
                    }
                    st.outfits.remove(o);
                    st.comments.removeIf(c -> c.outfitId == o.id);
                    deleted.add(o.id);
                }
                return ok(Json.obj("ids", deleted));
            }
            case "outfit_fav": {
                Outfit o = st.outfit(id);
                if (o == null) {
                    return error(404, "Outfit not found.");
                }
                if ("1".equals(p.get("fav"))) {
                    if (!o.favs.containsKey(me.id)) {
                        o.favs.put(me.id, Store.now());
                        st.notify(o.userId, me.id, "fav", o.id, 0);
                    }
                } else {
                    o.favs.remove(me.id);
                }
                return ok(Json.obj("Id", o.id, "isFav", o.favs.containsKey(me.id), "numFavs", o.favs.size()));
            }
            case "outfit/favs": {
                Outfit o = st.outfit(id);
                if (o == null) {
                    return error(404, "Outfit not found.");
                }
                List<User> all = new ArrayList<>();
                for (int u : o.favs.keySet()) {
                    all.add(0, st.user(u));
                }
                return ok(Lists.list(all, p, st::userJson));
            }
            case "user/favs/outfits": {
                f.put("favedBy", "" + id);
                List<Outfit> all = lists.outfits(f, null, null, me);
                return ok(Lists.list(all, p, "1".equals(p.get("ids")) ? o -> o.id : st::outfitJson));
            }
            case "user/favs/time/outfits": {
                TreeMap<String, Integer> months = new TreeMap<>(Comparator.reverseOrder());
                for (Outfit o : st.outfits) {
                    if (o.favs.containsKey(id)) {
                        months.merge(Store.gmt(o.favs.get(id), "yyyy-MM"), 1, Integer::sum);
                    }
                }
                List<Map.Entry<String, Integer>> all = new ArrayList<>(months.entrySet());
                return ok(Lists.list(all, p, e -> Json.obj("Type", "Collection", "userId", id,
                        "name", Store.gmt(monthStart(e.getKey()), "MMMM yyyy"), "numOutfits", e.getValue(),
                        "filter", Json.obj("favedBy", "" + id, "favMonth", e.getKey()))));
            }
            case "outfit/boost": {
                Outfit o = st.outfit(id);
                if (o == null || o.userId != me.id) {
                    return error(404, "Outfit not found.");
                }
                if (me.boosts <= 0) {
                    return error(1402, "You have no boost left.");
                }
                me.boosts--;
                o.sponsored = true;
                return ok(Json.obj("Id", o.id, "sponsored", 1));
            }
            case "outfit/views/increment": {
                Outfit o = st.outfit(id);
                if (o == null) {
                    return error(404, "Outfit not found.");
                }
                o.views++;
                return ok(Json.obj("Id", o.id, "views", o.views));
            }
            case "outfit_report": {
                if (st.outfit(id) == null) {
                    return error(404, "Outfit not found.");
                }
                st.reports.add(Json.obj("outfitId", id, "userId", me.id, "reason", p.get("reason"), "message", p.get("message")));
                return ok(Json.obj("Id", id, "reported", true));
            }
            case "comments": {
                List<Comment> all = new ArrayList<>();
                for (Comment c : st.comments) {
                    if (c.outfitId == id) {
                        all.add(c);
                    }
                }
                all.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
                return ok(Lists.list(all, p, st::commentJson));
            }
            case "post_comment": {
                Outfit o = st.outfit(id);
                String content = p.getOrDefault("content", "").trim();
                if (o == null) {
                    return error(404, "Outfit not found.");
                }
                if (content.length() < 2) {
                    return error(400, "The comment is too short.");
                }
                Comment c = new Comment();
                c.id = st.newId();
                c.outfitId = o.id;
                c.userId = me.id;
                c.content = content;
                c.time = Store.now();
                st.comments.add(c);
                st.notify(o.userId, me.id, "comment", o.id, c.id);
                return ok(st.commentJson(c));
            }
            case "notifications/history":
            case "notifications": {
                List<Note> all = new ArrayList<>();
                for (Note n : st.notes) {
                    if (n.userId == me.id && (method.equals("notifications/history") || same(n.kind, p.get("Type")))) {
                        all.add(n);
                    }
                }
                if (post) {
                    all.forEach(n -> n.read = "1".equals(p.get("read")));
                    return ok(Json.obj("read", "1".equals(p.get("read")), "count", all.size()));
                }
                return ok(Lists.list(all, p, st::noteJson));
            }
            case "notifications/notification":
                for (Note n : st.notes) {
                    if (n.id == id && n.userId == me.id) {
                        if (post) {
                            n.opened = "1".equals(p.get("opened"));
                            n.read |= n.opened;
                        }
                        return ok(st.noteJson(n));
                    }
                }
                return error(404, "Notification not found.");
            case "notifications/settings": {
                List<Object> groups = new ArrayList<>();
                for (Object g : st.settings) {
                    Map<String, Object> gm = Store.map(g);
                    List<Object> list = new ArrayList<>();
                    for (Object s : Store.list(gm, "settings")) {
                        Map<String, Object> sm = Store.map(s);
                        if (post && Store.num(sm, "id") == id) {
                            if ("1".equals(p.get("enabled"))) {
                                me.disabledSettings.remove(id);
                            } else {
                                me.disabledSettings.add(id);
                            }
                            return ok(st.settingJson(me, sm));
                        }
                        list.add(st.settingJson(me, sm));
                    }
                    groups.add(Json.obj("Type", "SettingsGroup", "Id", gm.get("id"), "name", gm.get("name"),
                            "localizedName", gm.get("localizedName"), "settings", list));
                }
                return post ? error(404, "Setting not found.") : ok(Json.obj("ResultSet", groups, "totalResultsAvailable", groups.size()));
            }
            case "push/subscribe":
            case "push/unsubscribe": {
                boolean on = method.equals("push/subscribe");
                if (on || p.get("token") == null || p.get("token").equals(me.gcmToken)) {
                    me.gcmToken = on ? p.get("token") : null;
                }
                return Json.write(Json.obj("success", true, "Result", Json.obj("service", p.get("service"), "subscribed", on)));
            }
            case "products": {
                Map<String, Object> r = lists.products(p, f);
                return r == null ? error(404, "Item not found.") : ok(r);
            }
            case "categories_search": {
                boolean brand = "Brand".equals(p.get("Type"));
                String q = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (Outfit o : st.outfits) {
                    for (Item it : o.items) {
                        names.add(brand ? it.brand : it.type);
                    }
                }
                for (Product pr : st.products) {
                    names.add(brand ? pr.brand : pr.category);
                }
                names.removeIf(n -> n == null || n.isEmpty() || !n.toLowerCase(Locale.ROOT).startsWith(q));
                return ok(new ArrayList<Object>(names));
            }
            case "payment/products": {
                List<Object> all = new ArrayList<>();
                for (Object o : st.payments) {
                    Map<String, Object> m = Store.map(o);
                    if (same(Store.str(m, "productType"), p.get("productType"))) {
                        all.add(Json.obj("Id", m.get("id"), "name", m.get("name"), "productType", m.get("productType"),
                                "externalId", Json.obj("1", m.get("sku"))));
                    }
                }
                return ok(Lists.list(all, p, x -> x));
            }
            case "payment/receive":
                return ok(receivePayment(p.getOrDefault("paymentData", ""), me));
            case "user/payment/products": {
                List<Object> all = new ArrayList<>();
                int n = "boost".equals(p.get("productType")) ? me.boosts : me.adFree ? 1 : 0;
                for (int i = 0; i < n; i++) {
                    all.add(Json.obj("productType", p.get("productType")));
                }
                return ok(Lists.list(all, p, x -> x));
            }
            default:
                return error(400, "Unknown method \"" + method + "\".");
        }
    }

    private static String registerError(int code, String type, String message) {
        return Json.write(Json.obj("error", Json.obj("code", code, "message", message, "additionalData", Json.obj(type, message))));
    }

    private User newUser(String name) {
        User u = new User();
        u.id = st.newId();
        u.name = name;
        u.created = Store.now();
        st.users.add(u);
        return u;
    }

    private Map<String, Object> login(User u, Boolean isNewUser) {
        String token = st.issueToken(u);
        Map<String, Object> r = Json.obj("accessToken", token, "expires", st.tokens.get(token).expires, "user", st.userJson(u));
        if (isNewUser != null) {
            r.put("isNewUser", isNewUser);
        }
        return r;
    }

    private static long monthStart(String yyyyMm) {
        java.time.LocalDate d = java.time.LocalDate.parse(yyyyMm + "-01");
        return d.atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
    }

    private String upload(Map<String, String> p, byte[] image, User me) {
        Outfit o;
        if (p.containsKey("Id")) {
            o = st.outfit(num(p, "Id"));
            if (o == null || o.userId != me.id) {
                return error(403, "You can only edit your own outfits.");
            }
        } else {
            if (image == null) {
                return error(400, "No image was sent.");
            }
            o = new Outfit();
            o.id = st.newId();
            o.userId = me.id;
            o.created = Store.now();
            o.image = image;
            o.width = 600;
            o.height = 800;
            try {
                BufferedImage b = ImageIO.read(new ByteArrayInputStream(image));
                if (b != null) {
                    o.width = b.getWidth();
                    o.height = b.getHeight();
                }
            } catch (Exception e) {
                // not an image ImageIO reads: the default size stays
            }
            st.outfits.add(o);
        }
        o.name = p.getOrDefault("title", o.name);
        o.city = p.getOrDefault("city", o.city);
        o.country = p.getOrDefault("country", o.country);
        o.description = p.getOrDefault("description", o.description);
        o.gender = p.getOrDefault("gender", o.gender);
        o.broadcast = p.getOrDefault("broadcast", o.broadcast);
        if (p.containsKey("items")) {
            o.items.clear();
            for (Object i : (List<?>) Json.parse(p.get("items"))) {
                o.items.add(st.item(Store.map(i)));
            }
        }
        return ok(st.outfitJson(o));
    }

    private Map<String, Object> receivePayment(String paymentData, User me) {
        Map<String, Object> data, purchase;
        try {
            data = Store.map(Json.parse(paymentData));
            purchase = Store.map(Json.parse(Store.str(data, "signedPurchaseData")));
        } catch (RuntimeException e) {
            return Json.obj("status", 400, "message", "The payment data can't be read.");
        }
        if (Store.num(data, "responseCode") != 0 || !("" + me.id).equals(Store.str(data, "developerPayload"))) {
            return Json.obj("status", 402, "message", "The purchase was not made by this user.");
        }
        String sku = Store.str(purchase, "productId"), purchaseToken = Store.str(purchase, "purchaseToken");
        for (Object o : st.payments) {
            Map<String, Object> m = Store.map(o);
            if (!Objects.equals(sku, Store.str(m, "sku"))) {
                continue;
            }
            for (Map<String, Object> done : st.purchases) {
                if (Objects.equals(done.get("purchaseToken"), purchaseToken)) {
                    return Json.obj("status", 100, "productId", sku);
                }
            }
            st.purchases.add(Json.obj("userId", me.id, "productId", sku, "orderId", Store.str(purchase, "orderId"),
                    "purchaseToken", purchaseToken));
            if ("boost".equals(Store.str(m, "productType"))) {
                me.boosts += Math.max(1, (int) Store.num(m, "amount"));
            } else {
                me.adFree = true;
            }
            return Json.obj("status", 100, "productId", sku);
        }
        return Json.obj("status", 404, "message", "Unknown product.");
    }
}
