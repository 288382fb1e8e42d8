/*
 * Robolectric tests for turn-by-turn navigation on a small built graph. Before each test a car
 * route along Main Street, turning into Park Lane, is built, loaded and routed, and its
 * instructions are wrapped in MyInstructionList. One test feeds a position near the turn into
 * NavigatorFragment through RoutingHostActivity and checks the shown and spoken texts. The other
 * checks that the list keeps its type and contents through Java serialization.
 */
package com.beldario.appid1467.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.TestGraph;
import com.beldario.appid1467.helper.DirectionsLang;
import com.beldario.appid1467.objects.MyInstructionList;
import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigatorFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MyInstructionList instructions;

    /** A car route along Main Street, turning left into Park Lane, loaded and asked as the app does. */
    @Before
    public void routeOnTheTestGraph() throws IOException {
        // The graph is built fresh in the temporary folder for each test and loaded in mobile
        // mode; load must return true or the route request below fails.
        GraphHopper hopper = new GraphHopper().forMobile();
        assertTrue(hopper.load(TestGraph.build(folder.getRoot(), "city").getAbsolutePath()));
        GHRequest request = new GHRequest(TestGraph.MAIN_WEST[0], TestGraph.MAIN_WEST[1],
                TestGraph.PARK_GARDEN[0], TestGraph.PARK_GARDEN[1]).setVehicle("car").setAlgorithm("astarbi");
        // The instructions hint must be on, or the route has no instructions to wrap.
        request.getHints().put("instructions", "true");
        instructions = new MyInstructionList(hopper.route(request).getBest().getInstructions(), null);
        // Only the instruction list outlives the hopper, so it is closed once routing is done.
        hopper.close();
    }

    @Test
    public void nearTheNextTurnShowsAndSpeaksItsTextAndDistance() {
        RoutingHostActivity host = Robolectric.buildActivity(RoutingHostActivity.class).setup().get();
        // The host hands these instructions and the location below to the fragment through
        // getInstructions and getLastLocation.
        host.instructions = instructions;
        NavigatorFragment fragment = NavigatorFragment.newInstance(0.54, Color.BLUE, 24);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "navigator_fragment").commitNow();
        View view = fragment.getView();
        // Tapping go starts navigation, so later location updates refresh the hints.
        view.findViewById(R.id.navigator_go).performClick();

        // On Main Street, 30 m before the corner of Park Lane.
        host.location = new Location("gps");
        host.location.setLatitude(TestGraph.PARK_CORNER[0]);
        // The point is on the corner's latitude, slightly west, which the comment above places 30
        // m before the turn.
        host.location.setLongitude(TestGraph.PARK_CORNER[1] - 0.00044);
        fragment.onLocationChanged(host.location);

        assertEquals("turn left onto Park Lane", text(view, R.id.navigator_next_hint_text));
        assertEquals("30 m", text(view, R.id.navigator_next_hint_dist));
        // Beside the 30 m to the turn, the info field shows 363 m for the rest of the route.
        assertEquals("363 m", text(view, R.id.navigator_info_distance));
        assertTrue(host.calls.contains("speak turn left onto Park Lane"));
    }

    @Test
    public void instructionListSurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(instructions);
        // Deserializing as the base InstructionList type checks that the subclass comes back as
        // itself.
        InstructionList copy = (InstructionList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertTrue(copy instanceof MyInstructionList);
        assertEquals(instructions.size(), copy.size());
        DirectionsLang lang = new DirectionsLang(RuntimeEnvironment.getApplication());
        for (int i = 0; i < copy.size(); i++) {
            Instruction original = instructions.get(i);
            // Turn text, distance and points are compared step by step, so no field may be dropped
            // in serialization.
            assertEquals(original.getTurnDescription(lang), copy.get(i).getTurnDescription(lang));
            assertEquals(original.getDistance(), copy.get(i).getDistance(), 0);
            assertEquals(original.getPoints().toString(), copy.get(i).getPoints().toString());
        }
        // Both lists must find the same instruction for the same query point.
        assertEquals(instructions.find(52.52, 13.4026, 3000).getTurnDescription(lang),
                copy.find(52.52, 13.4026, 3000).getTurnDescription(lang));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
