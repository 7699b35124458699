// Stand-in for the app's backend (and the other servers it calls): Google's geocoder, answered from the seed's table.
package net.draveza.standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Geo {

    private Geo() {
    }

    /** address=... finds the entry whose city (or else country) the text names; latlng=lat,lng the nearest entry. */
    static String answer(Store st, Map<String, String> p) {
        Map<String, Object> best = null;
        synchronized (st) {
            String address = " " + p.getOrDefault("address", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            int bestScore = 0;
            double bestDistance = Double.MAX_VALUE;
            for (Object o : st.geo) {
                Map<String, Object> g = Store.map(o);
                double lat = ((Number) g.get("lat")).doubleValue(), lng = ((Number) g.get("lng")).doubleValue();
                if (p.containsKey("latlng")) {
                    String[] ll = p.get("latlng").split(",");
                    double d = Math.pow(lat - Double.parseDouble(ll[0].trim()), 2) + Math.pow(lng - Double.parseDouble(ll[1].trim()), 2);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = g;
                    }
                    continue;
                }
                int score = address.contains(" " + Store.str(g, "city").toLowerCase(Locale.ROOT) + " ") ? 2
                        : address.contains(" " + Store.str(g, "country").toLowerCase(Locale.ROOT) + " ") ? 1 : 0;
                if (score > bestScore) {
                    bestScore = score;
                    best = g;
                }
            }
        }
        if (best == null) {
            return Json.write(Json.obj("results", List.of(), "status", "ZERO_RESULTS"));
        }
        String city = Store.str(best, "city"), country = Store.str(best, "country");
        Map<String, Object> result = Json.obj(
                "address_components", List.of(
                        Json.obj("long_name", city, "short_name", city, "types", List.of("locality", "political")),
                        Json.obj("long_name", country, "short_name", Store.str(best, "code"), "types", List.of("country", "political"))),
                "formatted_address", city + ", " + country,
                "geometry", Json.obj("location", Json.obj("lat", best.get("lat"), "lng", best.get("lng")), "location_type", "APPROXIMATE"),
                "types", List.of("locality", "political"));
        // Only one result is ever sent, and its location is always marked APPROXIMATE. Google's
        // geocoding service can return several results of differing precision for the same query.
        return Json.write(Json.obj("results", List.of(result), "status", "OK"));
    }
}
