package com.beldario.appid1467.activities;

import java.io.File;
import java.io.IOException;

import contentserver.ContentServer;

/** Writes a small valid mapsforge map file of the test town's area, as the content server makes them. */
final class MapFiles {
    static final double MIN_LAT = 52.50, MIN_LON = 13.40, MAX_LAT = 52.52, MAX_LON = 13.42;

    static void write(File file) throws IOException {
        ContentServer.writeMapFile(file, MIN_LAT, MIN_LON, MAX_LAT, MAX_LON);
    }
}
