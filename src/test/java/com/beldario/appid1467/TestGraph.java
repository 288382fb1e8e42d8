package com.beldario.appid1467;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;

/**
 * Builds the routing graph of the test town (src/test/resources/routing/test_city.osm) the way the
 * app finds it: the folder {@code <folder>/<name>-gh}, written for GraphHopper's forMobile (memory
 * mapped), car and foot, with contraction hierarchies (the app turns them off only for v4 maps).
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
    public static File build(File folder, String name) {
        File graph = new File(folder, name + "-gh");
        GraphHopper hopper = new GraphHopperOSM().forMobile()
                .setDataReaderFile(new File(TestGraph.class.getResource("/routing/test_city.osm").getPath()).getAbsolutePath())
                .setGraphHopperLocation(graph.getAbsolutePath())
                .setEncodingManager(new EncodingManager("car,foot"))
                // The town is far smaller than GraphHopper's default minimum network.
                .setMinNetworkSize(0, 0);
        hopper.importOrLoad();
        hopper.close();
        return graph;
    }
}
