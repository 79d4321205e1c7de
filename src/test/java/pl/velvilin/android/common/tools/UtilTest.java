/*
 * Checks two Util helpers: encodeUrl, which builds a query string from a Bundle, and openUrl,
 * which turns an HTTP error status into an HttpResponseException carrying that status.
 */
package pl.velvilin.android.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.UnipassService;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void encodeUrlEscapesAndGivesNothingWithoutParameters() {
        // With no parameters, no "?" is added either.
        assertEquals("", Util.encodeUrl(null));
        assertEquals("", Util.encodeUrl(new Bundle()));
        Bundle params = new Bundle();
        params.putString("e mail", "a+b@c.example&format=ż");
        // Keys and values are form-encoded. The space becomes "+", "+" becomes %2B, "@" becomes
        // %40, "&" becomes %26 and "=" becomes %3D, and the non-ASCII letter turns into its two
        // UTF-8 bytes.
        assertEquals("?e+mail=a%2Bb%40c.example%26format%3D%C5%BC", Util.encodeUrl(params));
        params.putString("k", "v");
        String query = Util.encodeUrl(params);
        // Bundle iteration order is not fixed, so either pair order is accepted, joined by "&"
        // after a single "?".
        assertEquals(query.startsWith("?k=v&") ? "?k=v&e+mail=a%2Bb%40c.example%26format%3D%C5%BC"
                : "?e+mail=a%2Bb%40c.example%26format%3D%C5%BC&k=v", query);
    }

    @Test
    public void errorStatusThrowsHttpResponseExceptionWithThatStatus() throws Exception {
        StandInServer.start();
        try {
            // The server refuses an unknown oauth_token on the me resource. Reaching fail() would
            // mean openUrl returned without throwing.
            Util.openUrl(UnipassService.BASE_URL + "me?oauth_token=unknown", "GET", null);
            fail();
        } catch (HttpResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
