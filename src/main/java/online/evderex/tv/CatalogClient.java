package online.evderex.tv;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the station directory from the directory server. */
final class CatalogClient {

    /** The directory's address; the system property catalog.url points elsewhere. */
    static final String DEFAULT_URL = Station.BASE + "stations.json";

    private CatalogClient() {}

    static Catalog fetch(String userAgent) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL(System.getProperty("catalog.url", DEFAULT_URL)).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("directory answered " + code);
            try (InputStream in = c.getInputStream()) {
                return new Catalog(new String(Catalog.readAll(in), "UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }
}
