/*
 * Builds an immutable station record from one directory JSON object, turning missing or null
 * fields into empty strings, and derives display text from it. The logo is made absolute against
 * BASE or replaced with bundled artwork. A folded search text is built once in the constructor, so
 * matches needs only substring checks against a query folded the same way. The label methods
 * choose among city, sub, genre, group and country with fixed fallbacks.
 */
package online.evderex.tv;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** One station from the directory JSON – only the fields the TV UI actually shows. */
final class Station {

    final String id;
    final String name;
    final String city;
    final String genre;
    final String sub;
    final String group;        // e.g. polska | swiat | usa-polonia
    final String stream;
    final String logo;
    final String format;
    final String country;      // ISO code, may be empty
    final int bitrate;
    final int priority;
    final boolean sponsored;

    /**
     * Folded text of name, city, sub, genre, keywords and country; a query passed to matches must
     * go through fold too, or accented or upper-case words will not hit.
     */
    final String haystack;

    Station(JSONObject o) {
        id = str(o, "id");
        name = str(o, "name");
        city = str(o, "city");
        genre = str(o, "genre");
        sub = str(o, "sub");
        group = str(o, "group");
        stream = str(o, "stream");

        // Example: img/a.png becomes BASE followed by img/a.png, /img/a.png loses its leading
        // slash first, and values starting with http are kept as they are.
        String raw = absolute(str(o, "logo"));
        String bundled = LOGO_FALLBACK.get(id);
        // Bundled artwork replaces a missing logo, or any logo for ids listed in LOGO_OVERRIDE.
        if (bundled != null && (raw.isEmpty() || LOGO_OVERRIDE.contains(id))) {
            raw = "asset:" + bundled;
        }
        logo = raw.isEmpty() ? DEFAULT_LOGO : raw;
        format = str(o, "format");
        // Upper-cased with the root locale so countryName compares against fixed codes whatever
        // the device language.
        country = str(o, "country_code").toUpperCase(Locale.ROOT);
        // A missing or non-numeric bitrate becomes 0, which tech then leaves out.
        bitrate = o.optInt("bitrate", 0);
        priority = o.optInt("priority", 0);
        sponsored = o.optBoolean("sponsored", false);

        haystack = fold(name + " " + city + " " + sub + " " + genre + " "
                + str(o, "keywords") + " " + str(o, "country"));
    }

    private static String str(JSONObject o, String key) {
        // isNull covers both an absent key and an explicit JSON null, which org.json's optString
        // would otherwise return as the text null.
        return o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    private static String absolute(String value) {
        if (value.isEmpty()) {
            return "";
        }
        if (value.startsWith("http")) {
            return value;
        }
        return BASE + (value.startsWith("/") ? value.substring(1) : value);
    }

    /** Lowercase, no diacritics, ł→l – so "łódz" finds "Łódź" and "bialystok" finds "Białystok". */
    static String fold(String in) {
        if (in == null) {
            return "";
        }
        // NFD splits letters such as ó into o plus a combining mark that the loop drops; ł has no
        // decomposition, so it is mapped by hand.
        String nfd = Normalizer.normalize(in, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(nfd.length());
        for (int i = 0; i < nfd.length(); i++) {
            char c = nfd.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            if (c == 'ł' || c == 'Ł') {
                c = 'l';
            }
            out.append(c);
        }
        return out.toString().toLowerCase(Locale.ROOT).trim();
    }

    /** Short label shown under the station name: city, else sub, else genre. */
    String subtitle() {
        if (!city.isEmpty()) {
            return city;
        }
        if (!sub.isEmpty()) {
            return sub;
        }
        return genre;
    }

    /** Capitalized category for the tile/detail views. */
    String categoryLabel() {
        // Stations abroad and US Polonia prefer the genre; the rest prefer sub.
        String raw = group.equals("swiat") || group.equals("usa-polonia") ? genre : sub;
        if (raw.isEmpty()) {
            raw = genre.isEmpty() ? sub : genre;
        }
        if (raw.isEmpty()) {
            return "Radio";
        }
        // Only the first character is upper-cased, so rock becomes Rock and the rest is unchanged.
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /** Polish country name for the tile/detail views. */
    String countryName() {
        switch (country) {
            case "PL": return "Polska";
            case "US": return "USA";
            case "GB": return "Wielka Brytania";
            case "DE": return "Niemcy";
            case "FR": return "Francja";
            case "CA": return "Kanada";
            case "NL": return "Holandia";
            case "CH": return "Szwajcaria";
            case "VA": return "Watykan";
            case "MX": return "Meksyk";
            case "TT": return "Trynidad";
            default:
                // Without a code the group decides; an unknown non-empty code is shown as the raw
                // code.
                if (country.isEmpty()) {
                    if (group.equals("polska")) return "Polska";
                    if (group.equals("usa-polonia")) return "USA";
                    return "Świat";
                }
                return country;
        }
    }

    /**
     * q is split on single spaces and every non-empty word must appear somewhere in haystack, in
     * any order; an empty query matches every station. Example: lodz rock matches a station whose
     * folded text contains both words.
     */
    boolean matches(String q) {
        if (q.isEmpty()) {
            return true;
        }
        for (String word : q.split(" ")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: format MP3 with bitrate 128 gives MP3 128 kbps; each part is left out when empty or
     * zero, so both missing gives an empty string.
     */
    String tech() {
        StringBuilder sb = new StringBuilder();
        if (!format.isEmpty()) {
            sb.append(format);
        }
        if (bitrate > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(bitrate).append(" kbps");
        }
        return sb.toString();
    }

    /** Base for relative logo paths. */
    static final String BASE = "https://radio.example/";

    /** Bundled artwork for stations without a logo. */
    static final String DEFAULT_LOGO = "asset:lg_default.jpg";

    /** Bundled logo file names by station id. */
    static final Map<String, String> LOGO_FALLBACK = new HashMap<>();

    /** Station ids whose bundled logo wins over the directory's own logo. */
    static final Set<String> LOGO_OVERRIDE = new HashSet<>();
}
