/* Stand-in for the app's own content servers (maps.example, api.maps.example, binder-api.example),
 * which cannot be reached here: a small HTTP server on 127.0.0.1 that answers each GET with a file
 * it holds. The app is pointed at it through the shared preference "server_url"
 * (helper.Settings.serverUrl keeps the path and query and swaps scheme, host and port).
 *
 * A request for /a/b?x=1&y=2 is answered with, in this order: the file a/b; in a folder a/b, the
 * file named by a query value ("1" or "1.json", then "2" ...); that folder's index.json; else 404.
 * Files are looked up first among those made at start, then in the content folder (stubs/content).
 * At start the server makes the points database that each menu (api/GetDetailsJ/<appId>.json)
 * names in "sqlite_url": a markers table with a few points around the menu's centre and a version
 * table. It is made with android.database.sqlite, so the server runs inside Robolectric (tests and
 * the start command). */
package contentserver;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ContentServer {
    private static final String LOG_TAG = "ContentServer";

    /** The version the databases carry; SplashActivity wants at least 9. */
    private static final int DB_VERSION = 9;

    private final File contentFolder;
    private final File madeFolder;
    private HttpServer server;

    /** Serves contentFolder, and the files made at start from madeFolder. */
    public ContentServer(File contentFolder, File madeFolder) {
        this.contentFolder = contentFolder;
        this.madeFolder = madeFolder;
    }

    /** Makes the databases, starts serving on a free port and returns the address to serve from. */
    public String start() throws IOException {
        makeDatabases();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        Geocoder geocoder = new Geocoder();
        server.createContext(Geocoder.BING_PATH, geocoder);
        server.createContext(Geocoder.YANDEX_PATH, geocoder);
        server.start();
        return getAddress();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        File file = find(uri.getPath(), uri.getRawQuery());
        Log.i(LOG_TAG, exchange.getRequestMethod() + " " + uri + " -> " + (file == null ? "404" : file));
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The file answering the path and query, or null. */
    File find(String path, String query) {
        if (path.contains("..")) {
            return null;
        }
        for (File base : new File[]{madeFolder, contentFolder}) {
            File file = new File(base, path);
            if (file.isFile()) {
                return file;
            }
            if (!file.isDirectory()) {
                continue;
            }
            if (query != null) {
                for (String pair : query.split("&")) {
                    String value = pair.substring(pair.indexOf('=') + 1);
                    for (File named : new File[]{new File(file, value), new File(file, value + ".json")}) {
                        if (!value.isEmpty() && named.isFile()) {
                            return named;
                        }
                    }
                }
            }
            File index = new File(file, "index.json");
            if (index.isFile()) {
                return index;
            }
        }
        return null;
    }

    private void makeDatabases() throws IOException {
        File[] menus = new File(contentFolder, "api/GetDetailsJ").listFiles();
        if (menus == null) {
            return;
        }
        for (File menuFile : menus) {
            JSONObject menu;
            try {
                menu = (JSONObject) new JSONParser().parse(FileUtils.readFileToString(menuFile, "UTF-8"));
            } catch (ParseException e) {
                throw new IOException(menuFile + ": " + e);
            }
            Object sqliteUrl = menu.get("sqlite_url");
            if (sqliteUrl == null) {
                continue;
            }
            File dbFile = new File(madeFolder, URI.create(sqliteUrl.toString()).getPath());
            dbFile.getParentFile().mkdirs();
            dbFile.delete();
            writeDatabase(dbFile, Double.parseDouble(menu.get("latitude_center").toString()),
                    Double.parseDouble(menu.get("longitude_center").toString()));
        }
    }

    private static void writeDatabase(File file, double latitude, double longitude) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, map_id INTEGER, "
                + "ratingPlus INTEGER, lang TEXT, icon_url TEXT, favorite BOOL)");
        db.execSQL("CREATE TABLE version (version INTEGER)");
        db.execSQL("INSERT INTO version (version) VALUES (?)", new Object[]{DB_VERSION});
        String[] names = {"Town Hall", "Old Bridge", "City Museum"};
        for (int i = 0; i < names.length; i++) {
            db.execSQL("INSERT INTO markers (name, latitude, longitude, server_id, map_id, ratingPlus, lang, icon_url, favorite) "
                            + "VALUES (?, ?, ?, ?, 1, 0, 'en', '', 0)",
                    new Object[]{names[i], latitude + 0.002 * i, longitude - 0.002 * i, 100 + i});
        }
        db.close();
    }
}
