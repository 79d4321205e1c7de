/*
 * Signs in through UnipassActivity's renewal flow under Robolectric and checks what it leaves
 * behind in AccountManager and in the activity's result. A nested subclass supplies the account
 * type and the activity to start afterwards, and turns Facebook single sign-on off. The test
 * clicks through the screens by view id, polls until the activity finishes, and then reads the
 * stored account back.
 */
package pl.velvilin.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.velvilin.android.common.tools.Util;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UnipassActivityTest {

    private static final String ACCOUNT_TYPE = "pl.velvilin.standin.account";

    /** A caller of the library that keeps its users as AccountManager accounts. */
    public static class AccountLoginActivity extends UnipassActivity {
        @Override
        protected String getAccountType() {
            return ACCOUNT_TYPE;
        }

        @Override
        protected Class<? extends Activity> getTargetActivityClass() {
            return Activity.class;
        }

        @Override
        protected boolean isFacebookSingleSignOnEnabled() {
            return false;
        }
    }

    @Test
    public void renewalSignInKeepsTheAccountAndRestartsTheTarget() throws Exception {
        // nanoTime gives each run a different address to register with addUser.
        String email = "account" + System.nanoTime() + "@mail.example";
        String token = StandInServer.start().unipass.addUser(email, "password1");
        // still signed in from before, with no e-mail that could name the account
        Unipass unipass = Unipass.getInstance(RuntimeEnvironment.getApplication());
        unipass.logout(RuntimeEnvironment.getApplication());
        unipass.login(email, "password1");

        // Setting KEY_RENEW_ACCOUNT_TOKEN to true asks for the renewal flow. setup() takes the
        // activity through create, start and resume with this intent.
        Intent renew = new Intent().putExtra(UnipassActivity.KEY_RENEW_ACCOUNT_TOKEN, true);
        AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class, renew).setup().get();
        // The clicks must follow the screens' order, because each view id is looked up only after
        // the previous click's posted work has run.
        click(activity, R.id.unipass_action_next);
        click(activity, R.id.unipass_board_sdz_btn);
        ((EditText) activity.findViewById(R.id.unipass_login_mail_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.unipass_login_pass_edit)).setText("password1");
        click(activity, R.id.unipass_login_btn);
        // Finishing does not happen within the login click's own idle. The loop sleeps and drains
        // the main looper until the activity finishes, and gives up after 1000 rounds of at least
        // 10 ms (about ten seconds). The assertTrue below then fails instead of hanging.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());

        AccountManager accounts = AccountManager.get(activity);
        // The [0] index needs the sign-in to have created at least one account of ACCOUNT_TYPE.
        // With none, the index throws before any assertion runs.
        Account account = accounts.getAccountsByType(ACCOUNT_TYPE)[0];
        assertEquals(email, account.name);
        // The password is stored in its Util.encode form, not as typed. The auth token under
        // ACCESS_TOKEN_TYPE must equal the one addUser returned.
        assertEquals(Util.encode("password1"), accounts.getPassword(account));
        assertEquals(token, accounts.peekAuthToken(account, Unipass.ACCESS_TOKEN_TYPE));
        assertEquals(email, accounts.getUserData(account, Unipass.ACCOUNT_USER_EMAIL));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(email, shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // Besides returning RESULT_OK with the account name, the activity starts the class from
        // getTargetActivityClass(), which here is plain Activity.
        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the view, then drains the main looper so that work posted by the click has run before
     * the caller looks up the next view. A null from findViewById makes this throw.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
