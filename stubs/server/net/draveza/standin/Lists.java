// Stand-in for the app's backend (and the other servers it calls): filtered, ordered and paged lists from the store.
package net.draveza.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.draveza.standin.Store.Item;
import net.draveza.standin.Store.Outfit;
import net.draveza.standin.Store.Product;
import net.draveza.standin.Store.User;

final class Lists {

    private final Store st;

    Lists(Store st) {
        this.st = st;
    }

    static int num(Map<String, String> p, String k) {
        try {
            return Integer.parseInt(p.getOrDefault(k, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean same(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    /** amount (0 or less: 30) and offset (negative: 0) as the app sends them. */
    static <T> List<T> page(List<T> all, Map<String, String> p) {
        int amount = num(p, "amount") <= 0 ? 30 : num(p, "amount");
        int offset = Math.min(Math.max(0, num(p, "offset")), all.size());
        return all.subList(offset, Math.min(all.size(), offset + amount));
    }

    static <T> Map<String, Object> list(List<T> all, Map<String, String> p, Function<T, Object> view) {
        List<Object> set = new ArrayList<>();
        for (T t : page(all, p)) {
            set.add(view.apply(t));
        }
        return Json.obj("ResultSet", set, "totalResultsAvailable", all.size());
    }

    List<User> users(Map<String, String> f, String query, String order, User exclude) {
        List<User> r = new ArrayList<>();
        for (User u : st.users) {
            int outfits = 0;
            for (Outfit o : st.outfits) {
                outfits += o.userId == u.id ? 1 : 0;
            }
            boolean match = u != exclude;
            for (Map.Entry<String, String> e : f.entrySet()) {
                String v = e.getValue();
                switch (e.getKey()) {
                    case "verified": match &= u.verified == "1".equals(v); break;
                    case "gender": match &= v.isEmpty() || same(u.gender, v); break;
                    case "country": match &= v.isEmpty() || same(u.country, v); break;
                    case "n_outfits": {
                        String[] range = v.replaceAll("[\\[\\]]", "").split("\\s+TO\\s+");
                        match &= (range[0].equals("*") || outfits >= Integer.parseInt(range[0].trim()))
                                && (range.length < 2 || range[1].equals("*") || outfits <= Integer.parseInt(range[1].trim()));
                        break;
                    }
                    default:
                }
            }
            if (query != null && !query.isEmpty()) {
                match &= query.startsWith("country_code:") ? same(u.country, query.substring(13))
                        : u.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
            }
            if (match) {
                r.add(u);
            }
        }
        sortUsers(r, order, query);
        return r;
    }

    void sortUsers(List<User> r, String order, String query) {
        if ("lastActivity".equals(order)) {
            r.sort(Comparator.comparingLong((User u) -> u.lastActivity).reversed());
        } else if ("followers".equals(order)) {
            r.sort(Comparator.comparingInt((User u) -> st.follows(u.id, true).size()).reversed());
        } else if ("date".equals(order)) {
            r.sort(Comparator.comparingLong((User u) -> u.created).reversed());
        } else if ("name".equals(order)) {
            r.sort(Comparator.comparing((User u) -> u.name, String.CASE_INSENSITIVE_ORDER));
        } else if ("relevance".equals(order) && query != null) {
            String q = query.toLowerCase(Locale.ROOT);
            r.sort(Comparator.comparing((User u) -> !u.name.toLowerCase(Locale.ROOT).startsWith(q)).thenComparing(u -> u.name));
        }
    }

    List<Outfit> outfits(Map<String, String> f, String query, String order, User me) {
        long now = Store.now();
        List<Outfit> r = new ArrayList<>();
        for (Outfit o : st.outfits) {
            User owner = st.user(o.userId);
            boolean match = true;
            for (Map.Entry<String, String> e : f.entrySet()) {
                String v = e.getValue();
                switch (e.getKey()) {
                    case "user_id": match &= List.of(v.split(",")).contains("" + o.userId); break;
                    case "user": match &= v.equals("" + o.userId); break;
                    case "user_id_friends_outfits": match &= st.isFollowing(num(f, e.getKey()), o.userId); break;
                    case "user_id_own_and_friends_outfits":
                        match &= v.equals("" + o.userId) || st.isFollowing(num(f, e.getKey()), o.userId);
                        break;
                    case "tags": match &= o.tags.stream().anyMatch(t -> same(t, v)); break;
                    case "verified": match &= !"1".equals(v) || owner.verified; break;
                    case "outfitsHotSelectionInterval": {
                        long days = v.equals("today") ? 1 : v.equals("week") ? 7 : v.equals("month") ? 30 : 100000;
                        match &= o.created > now - days * 86400;
                        break;
                    }
                    case "country": match &= v.isEmpty() || same(o.country, v); break;
                    case "gender": match &= v.isEmpty() || same(o.gender, v); break;
                    case "city": match &= v.isEmpty() || same(o.city, v); break;
                    case "brand": match &= v.isEmpty() || o.items.stream().anyMatch(it -> same(it.brand, v)); break;
                    case "item": match &= v.isEmpty() || o.items.stream().anyMatch(it -> same(it.type, v)); break;
                    case "selection": match &= !v.equals("friends") || (me != null && st.isFollowing(me.id, o.userId)); break;
                    case "favedBy": match &= o.favs.containsKey(num(f, e.getKey())); break;
                    case "favMonth": {
                        Long t = o.favs.get(num(f, "favedBy"));
                        match &= t != null && Store.gmt(t, "yyyy-MM").equals(v);
                        break;
                    }
                    default:
                }
            }
            if (query != null && !query.isEmpty()) {
                String q = query.toLowerCase(Locale.ROOT);
                match &= (o.name != null && o.name.toLowerCase(Locale.ROOT).contains(q))
                        || (o.description != null && o.description.toLowerCase(Locale.ROOT).contains(q));
            }
            if (match) {
                r.add(o);
            }
        }
        if (f.containsKey("favedBy")) {
            int u = num(f, "favedBy");
            r.sort(Comparator.comparingLong((Outfit o) -> o.favs.get(u)).reversed());
        } else if ("hot".equals(f.get("outfitsHot"))) {
            r.sort(Comparator.comparingInt((Outfit o) -> o.favs.size()).reversed().thenComparing(o -> -o.created));
        } else if ("relevance".equals(order) && query != null) {
            String q = query.toLowerCase(Locale.ROOT);
            r.sort(Comparator.comparing((Outfit o) -> o.name == null || !o.name.toLowerCase(Locale.ROOT).startsWith(q))
                    .thenComparing(o -> -o.created));
        } else {
            r.sort(Comparator.comparingLong((Outfit o) -> o.created).reversed());
        }
        return r;
    }

    private boolean productMatches(Product pr, String item, String brand, String colors) {
        boolean match = (item == null || item.isEmpty() || same(pr.category, item))
                && (brand == null || brand.isEmpty() || same(pr.brand, brand));
        if (match && colors != null && !colors.isEmpty()) {
            match = false;
            for (String c : colors.split(",")) {
                match |= pr.colors.stream().anyMatch(x -> same(x, c.trim()));
            }
        }
        return match;
    }

    /** The products reply; null when filter[itemId] names no item. */
    Map<String, Object> products(Map<String, String> p, Map<String, String> f) {
        String item = f.getOrDefault("item", ""), brand = f.getOrDefault("brand", ""), colors = f.getOrDefault("color", "");
        if (f.containsKey("itemId")) {
            Item found = null;
            for (Outfit o : st.outfits) {
                for (Item it : o.items) {
                    found = it.id == num(f, "itemId") ? it : found;
                }
            }
            if (found == null) {
                return null;
            }
            item = found.type;
            brand = found.brand;
            colors = String.join(",", found.colors);
        }
        if (!"1".equals(p.get("fanout"))) {
            List<Product> all = new ArrayList<>();
            for (Product pr : st.products) {
                if (productMatches(pr, item, brand, colors)) {
                    all.add(pr);
                }
            }
            return list(all, p, st::productJson);
        }
        List<Object> pages = new ArrayList<>();
        List<Integer> shown = new ArrayList<>();
        String[][] filters = {{item, brand, colors}, {item, brand, ""}, {item, "", ""}};
        for (String[] fl : filters) {
            List<Product> all = new ArrayList<>();
            for (Product pr : st.products) {
                if (productMatches(pr, fl[0], fl[1], fl[2]) && !shown.contains(pr.id)) {
                    all.add(pr);
                }
            }
            if (!all.isEmpty() && (!fl[1].isEmpty() || fl == filters[2])) {
                all.forEach(pr -> shown.add(pr.id));
                Map<String, Object> page = list(all, p, st::productJson);
                page.put("filter", Json.obj("item", fl[0], "brand", fl[1], "color", fl[2]));
                pages.add(page);
            }
        }
        if ("1".equals(p.get("moreoutfits"))) {
            Map<String, String> of = new LinkedHashMap<>();
            of.put("item", item);
            of.put("brand", brand);
            List<Outfit> all = outfits(of, null, null, null);
            if (!all.isEmpty()) {
                Map<String, Object> page = list(all, p, st::outfitJson);
                page.put("filter", Json.obj("item", of.get("item"), "brand", of.get("brand"), "color", ""));
                pages.add(page);
            }
        }
        return Json.obj("ResultSets", pages, "totalResultsAvailable", pages.size());
    }
}
