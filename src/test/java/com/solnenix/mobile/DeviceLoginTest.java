/*
 * Drives the device-login plugin through WebLayer, with ShadowVerificationPrompt standing in for
 * the person answering the prompt. status reports support and whether a login is saved. remember
 * and unlock each wait on a prompt, and forget removes both the saved login and the cached
 * documents. Each test gets a fresh app with the screen lock on.
 */
package com.solnenix.mobile;

import static com.solnenix.mobile.WebLayer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnenix.mobile.stubs.ShadowVerificationPrompt;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {
    private static final String SESSION = "{\"token\":\"t-1\",\"user\":{\"id\":7}}";
    private final WebLayer web = new WebLayer();

    private JSONObject call(String method, String session) throws Exception {
        return web.call("DeviceLogin", method, new JSONObject().put("session", session));
    }

    /** Calls remember or unlock and answers its prompt. */
    private JSONObject verify(String method, String session, boolean verified) throws Exception {
        // post returns at once. The reply stays null while the prompt waits, and answer returns
        // false if no prompt was opened.
        String id = web.post("DeviceLogin", method, new JSONObject().put("session", session));
        assertNull(web.reply(id));
        assertTrue(ShadowVerificationPrompt.answer(verified));
        return web.reply(id);
    }

    private boolean saved() throws Exception {
        return call("status", null).getJSONObject("data").getBoolean("saved");
    }

    @Test
    public void remembersUnlocksAndForgets() throws Exception {
        assertTrue(call("status", null).getJSONObject("data").getBoolean("supported"));
        assertFalse(saved());
        assertTrue(verify("remember", SESSION, true).getBoolean("success"));
        assertTrue(saved());
        // Both sides go through JSONObject, so only content is compared and spacing does not
        // matter.
        assertEquals(new JSONObject(SESSION).toString(), verify("unlock", null, true).getJSONObject("data").toString());
        File folder = new File(web.activity().getCacheDir(), "hq-documents/f");
        // A cached document folder is made here so the next step can show that forget deletes it.
        assertTrue(folder.mkdirs() && new File(folder, "a.pdf").createNewFile());
        assertTrue(call("forget", null).getBoolean("success"));
        assertFalse(saved());
        assertFalse(folder.exists());
        // After forget, unlock is rejected at once without opening a prompt.
        assertEquals("Sign in with your password and enable Remember this device first.", error(call("unlock", null)));
    }

    @Test
    public void rejectsWithoutScreenLockOrWhileAPromptIsOpen() throws Exception {
        web.screenLock(false);
        assertFalse(call("status", null).getJSONObject("data").getBoolean("supported"));
        assertEquals("Device login needs Android 11 or newer and a phone screen lock.", error(call("remember", SESSION)));
        web.screenLock(true);
        // This remember is left with its prompt open, so the next remember is refused.
        assertNull(web.reply(web.post("DeviceLogin", "remember", new JSONObject().put("session", SESSION))));
        assertEquals("Phone verification is already open.", error(call("remember", SESSION)));
    }

    @Test
    public void cancelKeepsSavedLoginAndFailedCheckWipesIt() throws Exception {
        verify("remember", SESSION, true);
        // Cancelling the prompt rejects unlock but keeps the saved login.
        assertEquals("Phone verification was cancelled or unavailable. You can use your password.", error(verify("unlock", null, false)));
        assertTrue(saved());
        // A remember with an empty token and an empty user is rejected without a prompt, and the
        // login saved before it is gone afterwards.
        assertEquals("Phone login is unavailable. Sign in with your password and enable it again.", error(call("remember", "{\"token\":\"\",\"user\":{}}")));
        assertFalse(saved());
    }

    @Test
    public void forgetRejectsTheOpenPrompt() throws Exception {
        String id = web.post("DeviceLogin", "remember", new JSONObject().put("session", SESSION));
        assertNull(web.reply(id));
        // forget succeeds while a remember prompt is still open. The waiting call is then
        // rejected, and no prompt is left to answer.
        assertTrue(call("forget", null).getBoolean("success"));
        assertEquals("Device login was removed.", error(web.reply(id)));
        assertFalse(ShadowVerificationPrompt.answer(true));
    }
}
