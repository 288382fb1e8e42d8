/*
 * Robolectric tests for reading a response body as a string: the bytes are decoded in the charset
 * named by the body's type, and a missing response or body gives null.
 */
package com.beldario.appid1467.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void bodyIsReadInTheCharsetOfItsType() throws Exception {
        // "ß" is one byte in ISO-8859-1 and not valid on its own in UTF-8, so only decoding in the
        // declared charset gives back "Straße".
        byte[] latin1 = "Straße".getBytes("ISO-8859-1");
        Response response = new Response("http://geo", 200, "OK", Collections.<Header>emptyList(),
                new TypedByteArray("application/json; charset=ISO-8859-1", latin1));

        assertEquals("Straße", new Helper().getMyBodyString(response));
    }

    @Test
    public void noResponseOrNoBodyGivesNull() throws Exception {
        assertNull(new Helper().getMyBodyString(null));
        // A 204 response with a null body is expected to give null, like a null response.
        assertNull(new Helper().getMyBodyString(new Response("http://geo", 204, "", Collections.<Header>emptyList(), null)));
    }
}
