package online.evderex.tv;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Miejsca reklamowe z payloadu JSON:
 *
 *  - `partner` - tekst partnera (najwyzej 60 znakow).
 *  - `banners` - do MAX_BANNERS banerow z obrazkiem https i opcjonalnym linkiem;
 *    link tylko na dozwolone hosty, inaczej baner bez linku.
 *
 * Parsowanie defensywne: blad / brak sekcji -> sekcja pusta.
 */
final class Placements {
    /**
     * Caps the accepted banners; skipped entries don't count toward it.
     */
    static final int MAX_BANNERS = 3;

    final String partner;
    final List<Banner> banners; // kolejnosc z payloadu

    static final class Banner {
        final String image;
        final String url;   // "" = bez linku
        /**
         * Never below 1, even for zero or negative input. parse always passes 1.
         */
        final int weight;   // waga (>= 1)

        Banner(String image, String url) {
            this(image, url, 1);
        }

        Banner(String image, String url, int weight) {
            this.image = image;
            this.url = url;
            this.weight = Math.max(1, weight);
        }
    }

    private Placements(String partner, List<Banner> banners) {
        this.partner = partner;
        this.banners = banners;
    }

    static Placements empty() {
        return new Placements("", new ArrayList<Banner>());
    }

    // Hosty, na ktore moga prowadzic linki banerow (host rowny albo jego subdomena).
    private static final String[] LINK_HOSTS = {
        "station-host.example", "mirror-host.example", "relay-host.example",
    };

    static boolean linkAllowed(String link) {
        if (link == null || !link.startsWith("https://")) return false;
        Uri uri = Uri.parse(link);
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String allowed : LINK_HOSTS) {
            if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
        }
        return false;
    }

    /** Parsuje payload z sekcjami `partner` i `banners`. Blad -> pusto. */
    static Placements parse(String json) {
        if (json == null) return empty();
        try {
            JSONObject o = new JSONObject(json);

            String partner = "";
            JSONObject p = o.optJSONObject("partner");
            if (p != null && !p.isNull("text")) {
                partner = p.optString("text", "").trim();
                // Trimmed first, then cut to 60 UTF-16 chars.
                if (partner.length() > 60) partner = partner.substring(0, 60);
            }

            ArrayList<Banner> list = new ArrayList<>();
            JSONArray arr = o.optJSONArray("banners");
            if (arr != null) {
                for (int i = 0; i < arr.length() && list.size() < MAX_BANNERS; i++) {
                    JSONObject b = arr.optJSONObject(i);
                    if (b == null || b.isNull("image")) continue;
                    String image = b.optString("image", "").trim();
                    // Banners without an https image are skipped entirely, unlike a bad link,
                    // which only drops the link.
                    if (!image.startsWith("https://")) continue;
                    String url = b.isNull("url") ? "" : b.optString("url", "").trim();
                    if (!linkAllowed(url)) url = ""; // spoza listy hostow -> baner bez linku
                    list.add(new Banner(image, url));
                }
            }
            return new Placements(partner, list);
        } catch (Exception ignored) {
            // Any exception discards both sections, including any banners already collected.
            return empty();
        }
    }
}
