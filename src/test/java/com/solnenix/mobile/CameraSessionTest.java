/*
 * Drives the camera-session plugin through WebLayer. prepare stores a checked session under a
 * capture id, resume hands it back once and then gives an empty object, and finish and clear act
 * on the stored entry. The entry lives in the activity's cameraSession, which can be saved to a
 * Bundle and rebuilt, so tests can recreate the activity or alter the saved bytes.
 */
package com.solnenix.mobile;

import static com.solnenix.mobile.WebLayer.error;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {
    private static final String ID = "0f8c1b2a-3d4e-4f50-8a6b-7c8d9e0f1a2b", SESSION = "{\"token\":\"t-1\",\"user\":{\"id\":7,\"tenant_id\":3}}";
    private final WebLayer web = new WebLayer();

    /**
     * JSONObject.put with a null value removes the key, so a null session leaves it out of the
     * options.
     */
    private JSONObject call(String method, String captureId, String session) throws Exception {
        return web.call("HQCameraSession", method, new JSONObject().put("captureId", captureId).put("session", session));
    }

    private String resume(String captureId) throws Exception {
        return call("resume", captureId, null).getJSONObject("data").toString();
    }

    @Test
    public void handsSessionOverOnceAcrossRecreation() throws Exception {
        // A prepare under another id comes first, and resume with ID must still return ID's own
        // entry.
        call("prepare", ID.replace('0', '1'), SESSION);
        call("prepare", ID, SESSION);
        // Recreating destroys and rebuilds the activity, so the entry has to come through its
        // saved state.
        web.controller.recreate();
        JSONObject data = call("resume", ID, null).getJSONObject("data");
        assertEquals(ID, data.getString("captureId"));
        assertEquals("t-1", data.getString("token"));
        assertEquals(3, data.getJSONObject("user").getInt("tenant_id"));
        // A second resume gets an empty object, because the session is handed over only once.
        assertEquals("{}", resume(ID));
    }

    @Test
    public void rejectsSessionsThatFailTheCheck() throws Exception {
        // Each case breaks one rule of the check: an uppercase id, an extra top-level key, a user
        // id of 0, or a tenant_id of 0.
        String[][] cases = {
            {"0F8C1B2A-3D4E-4F50-8A6B-7C8D9E0F1A2B", SESSION},
            {ID, "{\"token\":\"t-1\",\"user\":{\"id\":7,\"tenant_id\":3},\"extra\":1}"},
            {ID, "{\"token\":\"t-1\",\"user\":{\"id\":0,\"tenant_id\":3}}"},
            {ID, "{\"token\":\"t-1\",\"user\":{\"id\":7,\"tenant_id\":0}}"},
        };
        for (String[] bad : cases) assertEquals("The camera session could not be verified.", error(call("prepare", bad[0], bad[1])));
        // A rejected prepare must not leave an entry behind.
        assertEquals("{}", resume(ID));
    }

    @Test
    public void resumesEmptyForWrongIdExpiryOrAlteredEntry() throws Exception {
        call("prepare", ID, SESSION);
        assertEquals("{}", resume(ID.replace('0', '1')));
        // The resume with the wrong id also discarded the entry, so even the right id now gets
        // nothing.
        assertEquals("{}", resume(ID));
        call("prepare", ID, SESSION);
        // Fifteen minutes and one second after prepare, the entry counts as expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15).plusSeconds(1));
        assertEquals("{}", resume(ID));
        call("prepare", ID, SESSION);
        Bundle saved = web.activity().cameraSession.save();
        // Flipping the lowest bit of the first saved byte must make the rebuilt state refuse the
        // entry.
        saved.getByteArray("data")[0] ^= 1;
        web.activity().cameraSession = new CameraSessionState(saved);
        assertEquals("{}", resume(ID));
    }

    @Test
    public void finishKeepsAnotherIdsEntryAndClearDropsIt() throws Exception {
        call("prepare", ID, SESSION);
        // finish with a different id leaves ID's entry in place, while clear with ID below removes
        // it.
        call("finish", ID.replace('0', '1'), null);
        assertEquals(ID, call("resume", ID, null).getJSONObject("data").getString("captureId"));
        call("prepare", ID, SESSION);
        call("clear", ID, null);
        assertEquals("{}", resume(ID));
    }
}
