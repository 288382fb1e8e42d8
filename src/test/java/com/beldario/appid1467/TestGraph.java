package com.beldario.appid1467;

import java.io.File;
import java.io.IOException;

import contentserver.ContentServer;

/**
 * Builds the routing graph of the content server's town around PARK_CORNER the way the app finds
 * it: the folder {@code <folder>/<name>-gh}.
 * Main Street runs east through MAIN_WEST, PARK_CORNER and RIVER_CORNER; Park Lane runs north from
 * PARK_CORNER through PARK_GARDEN, River Road from RIVER_CORNER through RIVER_GARDEN; the Garden
 * Path footway joins PARK_GARDEN and RIVER_GARDEN, so foot and car routes between those two differ.
 */
public final class TestGraph {

    public static final double[] MAIN_WEST = {52.5200, 13.4000};
    public static final double[] PARK_CORNER = {52.5200, 13.4030};
    public static final double[] RIVER_CORNER = {52.5200, 13.4060};
    public static final double[] PARK_GARDEN = {52.5230, 13.4030};
    public static final double[] RIVER_GARDEN = {52.5230, 13.4060};

    private TestGraph() {
    }

    /** Imports the test town into {@code <folder>/<name>-gh} and returns that folder. */
    public static File build(File folder, String name) throws IOException {
        return ContentServer.buildTownGraph(folder, name, PARK_CORNER[0], PARK_CORNER[1]);
    }
}
