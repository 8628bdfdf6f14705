package online.evderex.tv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Disk cache of logo images in the app's files/img folder. Each file is named by the SHA-1 hex of
 * its URL, and one instance is shared.
 */
final class LogoCache {

    private static final String TAG = "PRTV";

    /** Maksymalny wiek pliku zanim odświeżymy (7 dni). */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

    private static LogoCache instance;
    /** Lock per-URL — nie dopuszczamy dwóch równoległych pobrań tego samego
     *  obrazka (prefetch + zapytanie UI w tym samym czasie). */
    private static final Map<String, Object> LOCKS = new HashMap<>();

    private final File dir;
    private final String ua;

    private boolean prefetchRunning;

    private LogoCache(Context ctx, String ua) {
        this.dir = new File(ctx.getFilesDir(), "img");
        // Tworzymy katalog od razu — dzięki temu file() nie musi już wołać
        // mkdirs() przy każdym wywołaniu.
        this.dir.mkdirs();
        this.ua = ua;
    }

    /**
     * Only the first call's ctx and ua take effect. Later calls return the existing instance and
     * ignore their arguments.
     */
    static synchronized LogoCache get(Context ctx, String ua) {
        if (instance == null) instance = new LogoCache(ctx, ua);
        return instance;
    }

    /**
     * Equal URLs get the same monitor, so file() serializes work on one URL while different URLs
     * proceed in parallel.
     */
    private static Object lockFor(String url) {
        synchronized (LOCKS) {
            Object o = LOCKS.get(url);
            if (o == null) { o = new Object(); LOCKS.put(url, o); }
            return o;
        }
    }

    /**
     * A 20-byte digest becomes a 40-character lowercase hex file name. If hashing throws, the hex
     * of hashCode is used instead, and that can collide between URLs.
     */
    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /** Ścieżka lokalna dla URL logotypu. Jeśli jeszcze nie ma pliku na dysku
     *  (lub jest nieaktualny), tworzy go pobierając z sieci. Zwraca null gdy
     *  URL nie jest https albo pobranie się nie udało i nie mamy cache. */
    File file(String url) {
        // Only https URLs are cached. Null or any other scheme yields null without touching the
        // disk.
        if (url == null || !url.startsWith("https://")) return null;
        File out = new File(dir, sha1(url));
        synchronized (lockFor(url)) {
            // Age is measured from the file's last-modified time. A file written 8 days ago is
            // stale and triggers a refetch.
            boolean fresh = out.exists()
                    && (System.currentTimeMillis() - out.lastModified()) < MAX_AGE_MS;
            if (fresh) return out;
            // Stary plik na dysku → pozwalamy go zwrócić mimo braku sieci
            // (offline wygodne: logotypy zostają, można tylko nie odświeżyć).
            if (fetch(url, out)) return out;
            return out.exists() ? out : null;
        }
    }

    /** Czy obrazek jest już w cache (świeży). */
    boolean has(String url) {
        File f = new File(dir, sha1(url));
        return f.exists() && (System.currentTimeMillis() - f.lastModified()) < MAX_AGE_MS;
    }

    private boolean fetch(String url, File out) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", ua);
            c.setRequestProperty("Accept", "image/*,*/*;q=0.8");
            // Any status other than 200 leaves the existing cached file in place.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            String ct = c.getContentType();
            // Tylko odpowiedzi z Content-Type image/*; cokolwiek innego
            // traktujemy jak błąd.
            if (ct == null || !ct.startsWith("image/")) return false;
            // The body goes to a .tmp sibling first, so out is only replaced after a complete
            // download.
            File tmp = new File(out.getPath() + ".tmp");
            InputStream in = c.getInputStream();
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            } finally {
                fos.close();
                in.close();
            }
            // An empty body counts as a failure, so an older cached copy survives.
            if (tmp.length() == 0) { tmp.delete(); return false; }
            // Podmiana przez rename — dekoder nigdy nie zobaczy niepełnego
            // pliku w trakcie zapisu.
            out.delete();
            return tmp.renameTo(out);
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Pobiera w tle wszystkie unikalne logotypy ze zbioru. Uruchamia się
     *  tylko raz — kolejne wywołania nic nie robią. */
    synchronized void prefetch(final List<Station> stations) {
        if (prefetchRunning) return;
        // The flag is never reset, so this instance prefetches at most once.
        prefetchRunning = true;
        final List<String> logos = new ArrayList<>();
        for (Station s : stations) {
            if (s.logo.startsWith("https://") && !logos.contains(s.logo)) logos.add(s.logo);
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Odczekujemy chwilę po starcie, potem dopiero ruszamy
                // z pobieraniem.
                long t0 = System.currentTimeMillis();
                int fetched = 0, already = 0, failed = 0;
                try {
                    Thread.sleep(3000);
                    for (String url : logos) {
                        // This check runs without the lock. file() rechecks freshness under the
                        // lock in case another caller fetched meanwhile.
                        if (has(url)) { already++; continue; }
                        if (file(url) != null) fetched++;
                        else failed++;
                        // Krótka przerwa między żądaniami, żeby nie zalać sieci.
                        Thread.sleep(40);
                    }
                } catch (InterruptedException ignored) {}
                // Podsumowanie pobierania w tle.
                Log.i(TAG, "logo prefetch: total=" + logos.size()
                        + " fetched=" + fetched
                        + " already=" + already
                        + " failed=" + failed
                        + " in " + (System.currentTimeMillis() - t0) + " ms");
            }
        }, "prtv-prefetch");
        // As a daemon thread it never keeps the process alive.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
