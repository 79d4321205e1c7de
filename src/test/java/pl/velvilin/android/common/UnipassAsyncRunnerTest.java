/*
 * Checks UnipassAsyncRunner's callback-based requests: user properties, profile fields, avatar
 * upload and removal, and how checkTokenValid judges a failure. Before each test a fresh user is
 * registered and signed in, and the runner is taken from the signed-in Unipass. The call helper
 * hands a latch-backed listener to one request and blocks until one of the listener's three
 * callbacks fires. Each test asserts on what that callback recorded.
 */
package pl.velvilin.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The profile, property and avatar calls against the stand-in server, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class UnipassAsyncRunnerTest {

    private Context mContext;
    private Unipass mUnipass;
    /**
     * Taken only after login succeeds, so its requests carry the new user's access token.
     */
    private UnipassAsyncRunner mRunner;

    @Before
    public void signIn() throws IOException {
        // A random UUID keeps addresses from clashing between tests and runs.
        String email = "runner-" + UUID.randomUUID() + "@example.com";
        StandInServer.start().unipass.addUser(email, "secret1");
        mContext = RuntimeEnvironment.getApplication();
        mUnipass = Unipass.getInstance(mContext);
        // Logging out first means the login below starts from a signed-out instance, whatever an
        // earlier test left on it.
        mUnipass.logout(mContext);
        assertNotNull(mUnipass.login(email, "secret1"));
        mRunner = mUnipass.getAsyncRunner();
    }

    @After
    public void signOut() {
        mUnipass.logout(mContext);
    }

    @Test
    public void propertyAndProfileNameAreStoredAndLoaded() throws Exception {
        // The status is 200 only if the store reached onComplete or onHttpException. An
        // onException leaves mStatus at 0.
        assertEquals(200, call(l -> mRunner.storeUserProperty("color", "blue", l)).mStatus);
        Result property = call(l -> mRunner.loadUserProperty("color", l));
        // The loaded property is JSON whose value field holds what was stored.
        assertEquals("blue", new JSONObject(property.mResponse).getString("value"));

        Bundle profile = new Bundle();
        profile.putString(Unipass.NAME, "Anna Kowalska");
        // Profile fields go in as a Bundle keyed by Unipass constants. loadUserProfile returns
        // them as JSON, so Unipass.NAME is read back under "name".
        assertEquals(200, call(l -> mRunner.storeUserProfileProperties(profile, l)).mStatus);
        Result me = call(l -> mRunner.loadUserProfile(l));
        assertEquals("Anna Kowalska", new JSONObject(me.mResponse).getString("name"));
    }

    @Test
    public void avatarIsUploadedAndRemoved() throws Exception {
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xff, (byte) 0xd9};
        File file = new File(mContext.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }

        assertEquals(200, call(l -> mRunner.storeUserAvatar(file, l)).mStatus);
        // requestMe is called synchronously here, outside the runner. Its avatar object reports
        // the uploaded byte count and the content type.
        JSONObject avatar = new JSONObject(mUnipass.requestMe().response).getJSONObject("avatar");
        assertEquals(jpeg.length, avatar.getInt("size"));
        assertEquals("image/jpeg", avatar.getString("type"));

        assertEquals(200, call(l -> mRunner.removeUserAvatar(l)).mStatus);
        // After removal, the avatar key is present but null; a missing key would also satisfy
        // isNull.
        assertTrue(new JSONObject(mUnipass.requestMe().response).isNull("avatar"));
    }

    @Test
    public void onlyARefusedTokenCountsAsInvalid() throws Exception {
        // another failure leaves the token valid
        Result missing = call(l -> mRunner.loadUserProperty("missing", l));
        // A missing property gives 404, and checkTokenValid still treats that failure as leaving
        // the token usable.
        assertEquals(404, missing.mStatus);
        assertTrue(UnipassAsyncRunner.checkTokenValid(missing.mException));

        // Replacing the token makes the next request fail with 401, the one case checkTokenValid
        // rejects. The @After logout still runs afterwards.
        mUnipass.setAccessToken("not-a-token");
        Result refused = call(l -> mRunner.loadUserProfile(l));
        assertEquals(401, refused.mStatus);
        assertFalse(UnipassAsyncRunner.checkTokenValid(refused.mException));
    }

    /**
     * Passes a new Result as the listener and waits up to 30 seconds for any callback. The
     * countDown/await pair also makes the callback thread's writes to the fields visible to the
     * test thread.
     */
    private static Result call(Consumer<UnipassAsyncRunner.RequestListener> request) throws InterruptedException {
        Result result = new Result();
        request.accept(result);
        assertTrue(result.mDone.await(30, TimeUnit.SECONDS));
        return result;
    }

    /** What a call answered its listener, on the runner's thread. */
    private static final class Result implements UnipassAsyncRunner.RequestListener {
        /**
         * Has one count, because each request is expected to call exactly one of the three
         * methods.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        String mResponse;
        int mStatus;
        /**
         * Stays null after onComplete, and mResponse stays null after either exception callback.
         */
        Exception mException;

        @Override
        public void onComplete(String response, int statusCode, Object state) {
            mResponse = response;
            mStatus = statusCode;
            mDone.countDown();
        }

        @Override
        public void onHttpException(HttpResponseException e, int statusCode, Object state) {
            mException = e;
            mStatus = statusCode;
            mDone.countDown();
        }

        @Override
        public void onException(Exception e, Object state) {
            mException = e;
            mDone.countDown();
        }
    }
}
