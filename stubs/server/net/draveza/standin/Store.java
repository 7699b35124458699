// Stand-in for the app's backend (and the other servers it calls): the in-memory store, seeded from seed.json.
package net.draveza.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {

    static final String CDN = "https://cdn.example/";

    static class User {
        int id, boosts, imageVersion;
        String name, email, password, gender, city, country, fbToken, gcmToken, color;
        boolean verified, adFree, viaFacebook;
        long created, lastActivity;
        byte[] image;
        Set<Integer> disabledSettings = new HashSet<>();
    }

    static class Item {
        int id, left, top, width, height;
        String type, localizedType, brand, description, shopURL;
        List<String> colors = new ArrayList<>();
    }

    static class Outfit {
        int id, userId, views, width, height;
        String name, description, city, country, gender, color, broadcast;
        long created;
        boolean sponsored;
        byte[] image;
        Set<String> tags = new HashSet<>();
        List<Item> items = new ArrayList<>();
        Map<Integer, Long> favs = new LinkedHashMap<>();
    }

    static class Comment {
        int id, outfitId, userId;
        String content;
        long time;
    }

    static class Product {
        int id;
        String name, category, brand, currency, price, shop;
        boolean available;
        List<String> colors = new ArrayList<>(), territories = new ArrayList<>();
    }

    static class Note {
        int id, userId, fromUserId;
        String kind, text;
        Map<String, Object> path;
        boolean read, opened;
        long time;
    }

    static class Follow {
        int from, to;
        long time;
    }

    static class Token {
        int userId;
        long expires;
    }

    final String webBase;
    final long tokenSeconds;
    final List<User> users = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<Outfit> outfits = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    final List<Object> lists, settings, payments, geo, ads;
    final List<Map<String, Object>> reports = new ArrayList<>(), helpRequests = new ArrayList<>(),
            purchases = new ArrayList<>(), adClicks = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    @SuppressWarnings("unchecked")
    Store(String webBase, long tokenSeconds) throws IOException {
        this.webBase = webBase;
        this.tokenSeconds = tokenSeconds;
        Map<String, Object> seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            seed = (Map<String, Object>) Json.parse(out.toString(StandardCharsets.UTF_8));
        }
        long now = now();
        for (Object o : list(seed, "users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.id = (int) num(m, "id");
            u.name = str(m, "name");
            u.email = str(m, "email");
            u.password = str(m, "password");
            u.gender = str(m, "gender");
            u.city = str(m, "city");
            u.country = str(m, "country");
            u.color = str(m, "color");
            u.fbToken = str(m, "facebookToken");
            u.verified = Boolean.TRUE.equals(m.get("verified"));
            u.created = now - 3600 * num(m, "hoursAgo");
            u.lastActivity = now - 3600 * num(m, "activeHoursAgo");
            users.add(u);
        }
        for (Object o : list(seed, "follows")) {
            List<Object> f = (List<Object>) o;
            addFollow(((Number) f.get(0)).intValue(), ((Number) f.get(1)).intValue(), now - 3600 * ((Number) f.get(2)).longValue());
        }
        for (Object o : list(seed, "outfits")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Outfit f = new Outfit();
            f.id = (int) num(m, "id");
            f.userId = (int) num(m, "user");
            f.name = str(m, "name");
            f.description = str(m, "description");
            f.city = str(m, "city");
            f.country = str(m, "country");
            f.gender = str(m, "gender");
            f.color = str(m, "color");
            f.width = (int) num(m, "width");
            f.height = (int) num(m, "height");
            f.created = now - 3600 * num(m, "hoursAgo");
            f.sponsored = Boolean.TRUE.equals(m.get("sponsored"));
            for (Object t : list(m, "tags")) {
                f.tags.add((String) t);
            }
            for (Object i : list(m, "items")) {
                f.items.add(item((Map<String, Object>) i));
            }
            long favTime = f.created;
            for (Object u : list(m, "favs")) {
                f.favs.put(((Number) u).intValue(), favTime += 600);
            }
            outfits.add(f);
        }
        for (Object o : list(seed, "comments")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Comment c = new Comment();
            c.id = (int) num(m, "id");
            c.outfitId = (int) num(m, "outfit");
            c.userId = (int) num(m, "user");
            c.content = str(m, "content");
            c.time = now - 3600 * num(m, "hoursAgo");
            comments.add(c);
        }
        for (Object o : list(seed, "products")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Product p = new Product();
            p.id = (int) num(m, "id");
            p.name = str(m, "name");
            p.category = str(m, "category");
            p.brand = str(m, "brand");
            p.currency = str(m, "currency");
            p.price = str(m, "price");
            p.shop = str(m, "shop");
            p.available = Boolean.TRUE.equals(m.get("available"));
            for (Object c : list(m, "colors")) {
                p.colors.add((String) c);
            }
            for (Object c : list(m, "territories")) {
                p.territories.add((String) c);
            }
            products.add(p);
        }
        lists = list(seed, "lists");
        settings = list(seed, "settings");
        payments = list(seed, "payments");
        geo = list(seed, "geo");
        ads = list(seed, "ads");
        for (Object o : list(seed, "notifications")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Note n = notify((int) num(m, "user"), (int) num(m, "from"), str(m, "kind"), (int) num(m, "outfit"), (int) num(m, "comment"));
            if (n != null) {
                n.time = now - 3600 * num(m, "hoursAgo");
                n.read = Boolean.TRUE.equals(m.get("read"));
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized int newId() {
        return nextId++;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An outfit item from the seed or from an upload's items array; a missing or empty Id gets a new one. */
    Item item(Map<String, Object> m) {
        Item it = new Item();
        it.id = (int) num(m, "Id");
        if (it.id == 0) {
            it.id = (int) num(m, "id");
        }
        if (it.id == 0) {
            it.id = newId();
        }
        it.type = str(m, "type") == null ? "" : str(m, "type");
        it.localizedType = str(m, "localizedType");
        if (it.localizedType == null || it.localizedType.isEmpty()) {
            it.localizedType = it.type;
        }
        it.brand = str(m, "brand") == null ? "" : str(m, "brand").trim();
        it.description = str(m, "description");
        it.shopURL = str(m, "shopURL");
        it.left = (int) num(m, "left");
        it.top = (int) num(m, "top");
        it.width = (int) num(m, "width");
        it.height = (int) num(m, "height");
        for (Object c : list(m, "colors")) {
            it.colors.add((String) c);
        }
        return it;
    }

    User user(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    User userByName(String name) {
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name) || (u.email != null && u.email.equalsIgnoreCase(name))) {
                return u;
            }
        }
        return null;
    }

    Outfit outfit(int id) {
        for (Outfit o : outfits) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    String issueToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) {
            t.append(String.format("%02x", x));
        }
        Token tk = new Token();
        tk.userId = u.id;
        tk.expires = now() + tokenSeconds;
        tokens.put(t.toString(), tk);
        u.lastActivity = now();
        return t.toString();
    }

    void addFollow(int from, int to, long time) {
        if (from != to && !isFollowing(from, to)) {
            Follow f = new Follow();
            f.from = from;
            f.to = to;
            f.time = time;
            follows.add(0, f);
        }
    }

    boolean isFollowing(int from, int to) {
        for (Follow f : follows) {
            if (f.from == from && f.to == to) {
                return true;
            }
        }
        return false;
    }

    /** Ids that a user follows (to=false) or that follow a user (to=true), newest first. */
    List<Integer> follows(int id, boolean followers) {
        List<Integer> r = new ArrayList<>();
        for (Follow f : follows) {
            if (followers ? f.to == id : f.from == id) {
                r.add(followers ? f.from : f.to);
            }
        }
        return r;
    }

    /** Creates a notification unless the receiver switched that kind off; returns it or null. */
    Note notify(int to, int from, String kind, int outfitId, int commentId) {
        User receiver = user(to), sender = user(from);
        if (receiver == null || sender == null || to == from) {
            return null;
        }
        for (Object g : settings) {
            for (Object s : list(map(g), "settings")) {
                if (kind.equals(str(map(s), "kind")) && receiver.disabledSettings.contains((int) num(map(s), "id"))) {
                    return null;
                }
            }
        }
        Note n = new Note();
        n.id = newId();
        n.userId = to;
        n.fromUserId = from;
        n.kind = kind;
        n.time = now();
        Outfit o = outfit(outfitId);
        if (kind.equals("follow")) {
            n.text = sender.name + " is now following you.";
            n.path = Json.obj("user", List.of(from));
        } else if (kind.equals("fav") && o != null) {
            n.text = sender.name + " likes your outfit \"" + o.name + "\".";
            n.path = Json.obj("outfits/outfit", List.of(Json.obj("user_id", "" + o.userId), "" + o.id));
        } else if (kind.equals("comment") && o != null) {
            n.text = sender.name + " commented on your outfit \"" + o.name + "\".";
            n.path = Json.obj("outfit/comments", List.of(o.id, commentId));
        } else {
            return null;
        }
        notes.add(0, n);
        return n;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    static String gmt(long seconds, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(seconds * 1000));
    }

    // ---- the JSON objects as the app parses them ----

    Map<String, Object> userJson(User u) {
        String v = u.id + "_" + u.imageVersion;
        int outfitsCount = 0, favs = 0, friends = 0;
        for (Outfit o : outfits) {
            outfitsCount += o.userId == u.id ? 1 : 0;
            favs += o.favs.containsKey(u.id) ? 1 : 0;
        }
        for (int f : follows(u.id, false)) {
            friends += isFollowing(f, u.id) ? 1 : 0;
        }
        return Json.obj("Type", "User", "Id", u.id, "name", u.name, "permaLink", webBase + "/user/" + u.name,
                "imageStandardURL", CDN + "profiles/standard_" + v, "imagePreviewURL", CDN + "profiles/preview_" + v,
                "imageThumbnailURL", CDN + "profiles/thumbnail_" + v, "imageCommentURL", CDN + "profiles/comment_" + v,
                "imageZoomURL", CDN + "profiles/zoom_" + v, "city", u.city, "country", u.country, "gender", u.gender,
                "numFriends", friends, "numFollowers", follows(u.id, true).size(), "numFollowing", follows(u.id, false).size(),
                "numOutfits", outfitsCount, "numFavs", favs, "lastActivity", u.lastActivity);
    }

    Map<String, Object> outfitJson(Outfit o) {
        Map<String, Object> items = new LinkedHashMap<>();
        for (Item it : o.items) {
            items.put("" + it.id, itemJson(it));
        }
        int numComments = 0;
        for (Comment c : comments) {
            numComments += c.outfitId == o.id ? 1 : 0;
        }
        String k = "" + o.id;
        Map<String, Object> size = Json.obj("width", o.width, "height", o.height);
        return Json.obj("Type", "Outfit", "Id", o.id, "Name", o.name, "permaLink", webBase + "/outfit/" + o.id,
                "UserId", "" + o.userId, "user", userJson(user(o.userId)),
                "imageStandardURL", CDN + "outfits/standard_" + k, "imageStandardSize", size,
                "imagePreviewURL", CDN + "outfits/preview_" + k, "imagePreviewSize", size,
                "imageThumbnailURL", CDN + "outfits/thumbnail_" + k, "imageCommentURL", CDN + "outfits/comment_" + k,
                "imageZoomURL", CDN + "outfits/zoom_" + k, "numFavs", o.favs.size(), "numComments", numComments,
                "createdTime", gmt(o.created, "yyyy-MM-dd HH:mm:ss z"), "city", o.city, "country", o.country,
                "gender", o.gender, "items", items, "sponsored", o.sponsored ? 1 : 0, "description", o.description, "broadcast", o.broadcast, "views", o.views);
    }

    Map<String, Object> itemJson(Item it) {
        Map<String, Object> m = Json.obj("Id", it.id, "type", it.type, "localizedType", it.localizedType, "brand", it.brand,
                "description", it.description, "colors", new ArrayList<Object>(it.colors), "left", it.left, "top", it.top,
                "width", it.width, "height", it.height);
        Product p = productFor(it);
        if (it.shopURL != null && !it.shopURL.isEmpty()) {
            m.put("shopURL", it.shopURL);
        } else if (p != null) {
            m.put("shopURL", webBase + "/product/" + p.id);
        }
        if (p != null) {
            m.put("shop", Json.obj("icon", CDN + "shops/" + p.shop.toLowerCase(Locale.US), "url", webBase + "/product/" + p.id,
                    "label", p.shop, "price", p.price + " " + p.currency));
        }
        return m;
    }

    Product productFor(Item it) {
        for (Product p : products) {
            if (p.available && p.category.equalsIgnoreCase(it.type) && p.brand.equalsIgnoreCase(it.brand)) {
                return p;
            }
        }
        return null;
    }

    Map<String, Object> productJson(Product p) {
        String k = "" + p.id;
        return Json.obj("Type", "Product", "Id", p.id, "Name", p.name, "category", p.category, "brand", p.brand,
                "colors", new ArrayList<Object>(p.colors), "currencyCode", p.currency, "price", p.price,
                "permaLink", webBase + "/product/" + k, "shareURL", webBase + "/product/" + k,
                "imageStandardURL", CDN + "products/standard_" + k, "imagePreviewURL", CDN + "products/preview_" + k,
                "imageThumbnailURL", CDN + "products/thumbnail_" + k, "imageCommentURL", CDN + "products/comment_" + k,
                "imageZoomURL", CDN + "products/zoom_" + k, "numFavs", 0, "available", p.available,
                "territories", new ArrayList<Object>(p.territories));
    }

    Map<String, Object> commentJson(Comment c) {
        return Json.obj("Type", "Comment", "Id", c.id, "user", userJson(user(c.userId)), "content", c.content,
                "datetime", gmt(c.time, "yyyy-MM-dd HH:mm:ss z"));
    }

    Map<String, Object> noteJson(Note n) {
        return Json.obj("Type", "Notification", "Id", n.id, "name", n.text, "payload", Json.obj("path", n.path),
                "read", n.read || n.opened, "opened", n.opened, "createdTime", gmt(n.time, "yyyy-MM-dd'T'HH:mm:ssZ"),
                "imageThumbnailURL", CDN + "profiles/thumbnail_" + n.fromUserId + "_" + user(n.fromUserId).imageVersion);
    }

    Map<String, Object> settingJson(User u, Map<String, Object> s) {
        int id = (int) num(s, "id");
        return Json.obj("Type", "Setting", "Id", id, "name", str(s, "name"), "localizedName", str(s, "localizedName"),
                "enabled", !u.disabledSettings.contains(id));
    }
}
