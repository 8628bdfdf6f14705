package online.evderex.tv;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The station directory: stations in the directory's order and the ad placements beside them. */
final class Catalog {

    private static final String CACHE_FILE = "catalog.json";

    final String json;
    final List<Station> stations = new ArrayList<>();
    final Placements placements;
    /** The partner and banner sections alone, as prefs "placements" keeps them. */
    final String ads;

    Catalog(String json) throws JSONException {
        this.json = json;
        JSONObject root = new JSONObject(json);
        ads = new JSONObject().putOpt("partner", root.opt("partner"))
                .putOpt("banners", root.opt("banners")).toString();
        JSONArray arr = root.getJSONArray("stations");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) stations.add(new Station(o));
        }
        placements = Placements.parse(json);
    }

    /** The list kept by the last good refresh, or null when there is none. */
    static Catalog fromCache(Context context) {
        File f = new File(context.getFilesDir(), CACHE_FILE);
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            return new Catalog(new String(readAll(in), "UTF-8"));
        } catch (Exception e) {
            Log.w("PRTV", "catalog cache unreadable: " + e);
            return null;
        }
    }

    /**
     * Fetches the directory; on success keeps it for fromCache and its ad sections under prefs
     * "placements". Null on any failure.
     */
    static Catalog refresh(Context context, String userAgent) {
        try {
            Catalog c = CatalogClient.fetch(userAgent);
            File tmp = new File(context.getFilesDir(), CACHE_FILE + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(c.json.getBytes("UTF-8"));
            }
            tmp.renameTo(new File(context.getFilesDir(), CACHE_FILE));
            context.getSharedPreferences("prtv", Context.MODE_PRIVATE).edit()
                    .putString("placements", c.ads).apply();
            return c;
        } catch (Exception e) {
            Log.w("PRTV", "catalog refresh failed: " + e);
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }
}
