/*
 * Checks that the Bing and Yandex geocoder reply parsers turn JSON into AddressItems and keep only
 * the results that fall inside the map borders stored in preferences. Truncated JSON gives null
 * rather than a list.
 */
package com.beldario.appid1467.network.address_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.map_module.search.AddressItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressParsersTest {

    @Test
    public void repliesGiveTheAddressesInsideTheMapAndMalformedJsonGivesNull() {
        // The map box is latitudes 48.06 to 48.25 and longitudes 11.36 to 11.72, so each parser
        // below keeps its Munich result and drops the other city. For example, Stuttgart at
        // 48.764, 9.171 lies both north and west of the box.
        MyPreferencesManager preferences = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        preferences.saveStringPreferences("map_border_left", "11.36");
        preferences.saveStringPreferences("map_border_right", "11.72");
        preferences.saveStringPreferences("map_border_bottom", "48.06");
        preferences.saveStringPreferences("map_border_top", "48.25");

        // Bing gives each point's coordinates as [latitude, longitude].
        ArrayList<AddressItem> bing = new BingResultParser().parseBingAddress("{\"resourceSets\":[{\"resources\":["
                + "{\"name\":\"Marienplatz 1, München\",\"geocodePoints\":[{\"coordinates\":[48.137,11.575]}]},"
                + "{\"name\":\"Marienplatz 8, Stuttgart\",\"geocodePoints\":[{\"coordinates\":[48.764,9.171]}]}]}]}");
        // Yandex gives pos as a single "longitude latitude" string, the reverse of Bing's order.
        // The assertions on the first Yandex item check that the two values end up the right way
        // round.
        ArrayList<AddressItem> yandex = new YandexResultParser().parseYandexAddress("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Leopoldstraße 40, München\"}},\"Point\":{\"pos\":\"11.585 48.159\"}}},"
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Leopoldstraße 12, Bonn\"}},\"Point\":{\"pos\":\"7.097 50.735\"}}}]}}}");

        assertEquals(1, bing.size());
        assertEquals(1, yandex.size());
        assertEquals("Marienplatz 1, München", bing.get(0).getAddress());
        assertEquals(48.137, bing.get(0).getLatitude(), 1e-9);
        assertEquals(11.575, bing.get(0).getLongitude(), 1e-9);
        assertEquals("Leopoldstraße 40, München", yandex.get(0).getAddress());
        assertEquals(48.159, yandex.get(0).getLatitude(), 1e-9);
        assertEquals(11.585, yandex.get(0).getLongitude(), 1e-9);

        // A reply cut off mid-object gives null. The next check shows that text which is not a
        // JSON object gives an empty list instead.
        assertNull(new BingResultParser().parseBingAddress("{\"resourceSets\":["));
        assertNull(new YandexResultParser().parseYandexAddress("{\"response\":"));
        // Text that is no JSON object at all, like an error page, gives no addresses.
        assertEquals(0, new YandexResultParser().parseYandexAddress("<html>").size());
    }
}
