/* Stand-in for the app's own content servers (maps.example, api.maps.example, binder-api.example),
 * which cannot be reached here: a small HTTP server on 127.0.0.1 that answers each GET with a file
 * it holds. The app is pointed at it through the shared preference "server_url"
 * (helper.Settings.serverUrl keeps the path and query and swaps scheme, host and port).
 *
 * A request for /a/b?x=1&y=2 is answered with, in this order: the file a/b; in a folder a/b, the
 * file named by a query value ("1" or "1.json", then "2" ...); that folder's index.json; else 404.
 * Files are looked up first among those made at start, then in the content folder (stubs/content).
 * At start the server makes, for each menu (api/GetDetailsJ/<appId>.json), a small town of streets
 * around the menu's centre (TOWN_CROSSINGS, TOWN_STREETS) and from it: the points database named in
 * "sqlite_url" (version, markers on the streets with their addresses and descriptions, the catalog's
 * map_list_first and map_list, the addresses' addr_search_virtual and the pictures' authors), and
 * the offline map named in "offline_map_url", as the "-v3.zip" the map download asks for: the
 * folder "<name>-gh/" holding "<name>.map" (a mapsforge file of the town's area with empty tiles)
 * and the town's GraphHopper graph for car and foot, imported by graphhopper-reader-osm. The menu
 * is served again with the zip's real size. The database is made with android.database.sqlite, so
 * the server runs inside Robolectric (tests and the start command). */
package contentserver;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.oscim.core.MercatorProjection;

public class ContentServer {
    private static final String LOG_TAG = "ContentServer";

    /** The version the databases carry; SplashActivity wants at least 9. */
    private static final int DB_VERSION = 9;

    /** The languages the app reads the catalog's names in (map_name_<language>). */
    private static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"};
    private static final byte BASE_ZOOM = 14;

    /** The town's crossings, in thousandths of a degree north and east of the menu's centre. */
    private static final double[][] TOWN_CROSSINGS = {{0, -4}, {0, -3}, {0, 0}, {0, 3}, {0, 4}, {3, 0}, {3, 3}, {4, 0}, {4, 3}, {-1, 0}};
    /** The town's streets: name, OSM highway, the crossings it runs through. Garden Path is a footway,
     * so foot and car routes between its ends differ. */
    private static final String[][] TOWN_STREETS = {
            {"Main Street", "residential", "0 1 2 3 4"},
            {"Park Lane", "residential", "2 5 7"},
            {"River Road", "residential", "3 6 8"},
            {"Garden Path", "footway", "5 6"},
            {"Station Road", "residential", "2 9"}};
    /** The catalog: a category of map_list_first (id, name) and the map_list category in it (id, name). */
    private static final String[][] CATEGORIES = {{"1", "Sights", "11", "Landmarks"}, {"2", "Museums", "21", "Art museums"}};
    /** The points: name, crossing, map_list category, description, picture author. Their server ids
     * are 100, 101 ..., as the pictures under files/jsonsGuidePreview/<appId>/pics/. */
    private static final String[][] POINTS = {
            {"Town Hall", "2", "11", "Where the town council meets.", "Ann Berg"},
            {"Old Bridge", "6", "11", "A stone bridge on River Road.", "Ben Hall"},
            {"City Museum", "5", "21", "Paintings of the region.", "Cleo Marsh"}};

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
        makeMenuFiles();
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

    private void makeMenuFiles() throws IOException {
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
            Object mapUrl = menu.get("offline_map_url");
            if (sqliteUrl == null && mapUrl == null) {
                continue;
            }
            double latitude = Double.parseDouble(menu.get("latitude_center").toString());
            double longitude = Double.parseDouble(menu.get("longitude_center").toString());
            if (sqliteUrl != null) {
                writeDatabase(made(sqliteUrl.toString()), latitude, longitude);
            }
            if (mapUrl != null) {
                File zip = made(mapUrl.toString().replace(".zip", "-v3.zip"));
                writeMap(zip, menu.get("offline_map_name").toString().replace(".zip", ""), latitude, longitude);
                menu.put("offline_map_file_size_v3", String.valueOf(zip.length()));
                FileUtils.writeStringToFile(made("/api/GetDetailsJ/" + menuFile.getName()), menu.toJSONString(), "UTF-8");
            }
        }
    }

    /** The file made for the url's path, its folder made and any earlier file deleted. */
    private File made(String url) {
        File file = new File(madeFolder, URI.create(url).getPath());
        file.getParentFile().mkdirs();
        file.delete();
        return file;
    }

    private static double crossingLatitude(int crossing, double latitude) {
        return latitude + TOWN_CROSSINGS[crossing][0] / 1000;
    }

    private static double crossingLongitude(int crossing, double longitude) {
        return longitude + TOWN_CROSSINGS[crossing][1] / 1000;
    }

    /** The crossing's address: on the first street through it, numbered along that street. */
    private static String address(int crossing) {
        for (String[] street : TOWN_STREETS) {
            int at = Arrays.asList(street[2].split(" ")).indexOf(String.valueOf(crossing));
            if (at >= 0) {
                return street[0] + " " + (2 * at + 1);
            }
        }
        return "";
    }

    private static void writeDatabase(File file, double latitude, double longitude) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, map_id INTEGER, "
                + "ratingPlus INTEGER, lang TEXT, icon_url TEXT, favorite BOOL, address TEXT, description TEXT, "
                + "gallery_author TEXT)");
        db.execSQL("CREATE TABLE version (version INTEGER)");
        db.execSQL("INSERT INTO version (version) VALUES (?)", new Object[]{DB_VERSION});
        db.execSQL("CREATE TABLE author (authorId TEXT, author TEXT, authorUrl TEXT, license TEXT)");
        for (int i = 0; i < POINTS.length; i++) {
            int crossing = Integer.parseInt(POINTS[i][1]);
            db.execSQL("INSERT INTO markers (name, latitude, longitude, server_id, map_id, ratingPlus, lang, icon_url, favorite, "
                            + "address, description, gallery_author) VALUES (?, ?, ?, ?, ?, 0, 'en', '', 0, ?, ?, ?)",
                    new Object[]{POINTS[i][0], crossingLatitude(crossing, latitude), crossingLongitude(crossing, longitude),
                            100 + i, POINTS[i][2], address(crossing), POINTS[i][3], String.valueOf(i + 1)});
            db.execSQL("INSERT INTO author (authorId, author, authorUrl, license) VALUES (?, ?, ?, 'CC BY-SA 4.0')",
                    new Object[]{String.valueOf(i + 1), POINTS[i][4], "https://photos.example/" + (i + 1)});
        }
        StringBuilder names = new StringBuilder();
        for (String language : LANGUAGES) {
            names.append(", map_name_").append(language).append(" TEXT");
        }
        db.execSQL("CREATE TABLE map_list_first (map_id INTEGER" + names + ")");
        db.execSQL("CREATE TABLE map_list (map_id INTEGER, map_id_first INTEGER" + names + ")");
        for (String[] category : CATEGORIES) {
            ContentValues first = new ContentValues();
            ContentValues map = new ContentValues();
            first.put("map_id", category[0]);
            map.put("map_id", category[2]);
            map.put("map_id_first", category[0]);
            for (String language : LANGUAGES) {
                first.put("map_name_" + language, category[1]);
                map.put("map_name_" + language, category[3]);
            }
            db.insert("map_list_first", null, first);
            db.insert("map_list", null, map);
        }
        db.execSQL("CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (address, latitude, longitude)");
        for (String[] street : TOWN_STREETS) {
            String[] crossings = street[2].split(" ");
            for (int at = 0; at < crossings.length; at++) {
                int crossing = Integer.parseInt(crossings[at]);
                db.execSQL("INSERT INTO addr_search_virtual (address, latitude, longitude) VALUES (?, ?, ?)",
                        new Object[]{street[0] + " " + (2 * at + 1), crossingLatitude(crossing, latitude),
                                crossingLongitude(crossing, longitude)});
            }
        }
        db.close();
    }

    /** Writes the zip of "<name>-gh/": the town's graph and its mapsforge file, of the town's area with a margin. */
    private static void writeMap(File zip, String name, double latitude, double longitude) throws IOException {
        File work = Files.createTempDirectory("town").toFile();
        File graph = buildTownGraph(work, name, latitude, longitude);
        writeMapFile(new File(graph, name + ".map"), latitude - 0.002, longitude - 0.005, latitude + 0.005, longitude + 0.005);
        try (ZipOutputStream out = new ZipOutputStream(FileUtils.openOutputStream(zip))) {
            for (File file : graph.listFiles()) {
                out.putNextEntry(new ZipEntry(name + "-gh/" + file.getName()));
                FileUtils.copyFile(file, out);
            }
        }
        FileUtils.deleteDirectory(work);
    }

    /** The town as OSM XML: a node for each crossing, a way for each street. */
    private static String townOsm(double latitude, double longitude) {
        StringBuilder osm = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n");
        for (int i = 0; i < TOWN_CROSSINGS.length; i++) {
            osm.append(String.format(Locale.ROOT, "<node id='%d' lat='%.6f' lon='%.6f'/>%n", i + 1,
                    crossingLatitude(i, latitude), crossingLongitude(i, longitude)));
        }
        for (int i = 0; i < TOWN_STREETS.length; i++) {
            osm.append("<way id='").append(i + 1).append("'>");
            for (String crossing : TOWN_STREETS[i][2].split(" ")) {
                osm.append("<nd ref='").append(Integer.parseInt(crossing) + 1).append("'/>");
            }
            osm.append("<tag k='highway' v='").append(TOWN_STREETS[i][1]).append("'/><tag k='name' v='")
                    .append(TOWN_STREETS[i][0]).append("'/></way>\n");
        }
        return osm.append("</osm>\n").toString();
    }

    /**
     * Writes the town around the centre as "<folder>/<name>.osm" and imports it into the graph
     * folder "<folder>/<name>-gh" the way the app loads it: for GraphHopper's forMobile (memory
     * mapped), car and foot, with contraction hierarchies. Returns the graph folder.
     */
    public static File buildTownGraph(File folder, String name, double latitude, double longitude) throws IOException {
        File osm = new File(folder, name + ".osm");
        FileUtils.writeStringToFile(osm, townOsm(latitude, longitude), "UTF-8");
        File graph = new File(folder, name + "-gh");
        GraphHopper hopper = new GraphHopperOSM().forMobile()
                .setDataReaderFile(osm.getAbsolutePath())
                .setGraphHopperLocation(graph.getAbsolutePath())
                .setEncodingManager(new EncodingManager("car,foot"))
                // The town is far smaller than GraphHopper's default minimum network.
                .setMinNetworkSize(0, 0);
        hopper.importOrLoad();
        hopper.close();
        return graph;
    }

    /** Writes a valid mapsforge map file (format 3) of the area: the header and an empty tile index. */
    public static void writeMapFile(File file, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        int tiles = (MercatorProjection.longitudeToTileX(maxLon, BASE_ZOOM) - MercatorProjection.longitudeToTileX(minLon, BASE_ZOOM) + 1)
                * (MercatorProjection.latitudeToTileY(minLat, BASE_ZOOM) - MercatorProjection.latitudeToTileY(maxLat, BASE_ZOOM) + 1);
        double[] area = {minLat, minLon, maxLat, maxLon};
        byte[] header = mapHeader(area, 0, 0, 0);
        long start = 24 + header.length;
        long size = tiles * 5L;
        header = mapHeader(area, start + size, start, size);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("mapsforge binary OSM".getBytes("US-ASCII"));
        out.writeInt(header.length);
        out.write(header);
        for (int i = 0; i < tiles; i++) { // every tile is empty: each entry points at the index's end
            out.write((int) (size >> 32));
            out.writeInt((int) size);
        }
        FileUtils.writeByteArrayToFile(file, bytes.toByteArray());
    }

    private static byte[] mapHeader(double[] area, long fileSize, long subFileStart, long subFileSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(3);
        out.writeLong(fileSize);
        out.writeLong(1700000000000L);
        for (double degrees : area) {
            out.writeInt((int) (degrees * 1e6));
        }
        out.writeShort(256);
        out.writeByte(8);
        out.write("Mercator".getBytes("US-ASCII"));
        out.writeByte(0);  // no optional fields
        out.writeShort(0); // no POI tags
        out.writeShort(0); // no way tags
        out.writeByte(1);  // one zoom interval
        out.writeByte(BASE_ZOOM);
        out.writeByte(0);
        out.writeByte(21);
        out.writeLong(subFileStart);
        out.writeLong(subFileSize);
        return bytes.toByteArray();
    }
}
