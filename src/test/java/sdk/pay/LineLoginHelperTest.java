/*
 * Checks LINE login through GameActivity.lineLogin: the login intent that LineLoginApi builds, and
 * what the Lua callback hears when answers are fed back through the activity.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import main.org.cocos2dx.lua.GameActivity;
import main.org.cocos2dx.lua.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LineLoginHelperTest {
    @Test
    public void accessTokenReachesLuaFunction() {
        GameActivity activity = GameRun.start();
        GameActivity.lineLogin(7);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20181224, login.requestCode);
        assertEquals("0000000000", login.intent.getStringExtra("channel_id"));
        assertEquals(Arrays.asList("profile", "openid"), login.intent.getStringArrayListExtra("scopes"));

        // receiveResult delivers the answer to onActivityResult under the login's request code;
        // the token reaches function 7, which is then released.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));

        assertEquals(Arrays.asList("function 7 tok", "release 7"), GameRun.lua());
    }

    @Test
    public void cancelErrorAndNoAnswerGiveMinusOne() {
        GameActivity activity = GameRun.start();
        GameActivity.lineLogin(3);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("canceled", true));
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("error", "network"));
        // Calling onActivityResult directly passes null data, which LineLoginApi reads as an
        // internal error. Like cancel and error, it gives -1, and the function is released after
        // each answer, even a repeated one.
        shadowOf(activity).callOnActivityResult(20181224, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("function 3 -1", "release 3", "function 3 -1", "release 3", "function 3 -1", "release 3"),
                GameRun.lua());
    }
}
