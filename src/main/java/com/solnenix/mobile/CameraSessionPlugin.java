/*
 * Gives the web layer a one-shot handoff of a login session across a camera capture. prepare
 * stores the session JSON under a capture ID, and resume returns it once with that ID added.
 * finish or clear discard it. Every call goes through the CameraSessionState that MainActivity
 * holds, so resume only finds data after a matching prepare.
 */
package com.solnenix.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "HQCameraSession")
public class CameraSessionPlugin extends Plugin {
    private CameraSessionState state() {
        // The cast means this plugin works only when MainActivity hosts it.
        return ((MainActivity) getActivity()).cameraSession;
    }

    private String id(PluginCall call) {
        return call.getString("captureId", "");
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        try {
            String captureId = id(call);
            String session = call.getString("session", "");
            JSONObject object = new JSONObject(session);
            JSONObject user = object.optJSONObject("user");
            // The ID must be 36 characters of lowercase hex and dashes. The session must be a JSON
            // object of at most 65536 characters with exactly two keys: a non-empty token, and a
            // user with a positive id and tenant_id.
            if (!captureId.matches("[a-f0-9-]{36}") || session.length() > 65536 || object.length() != 2 || object.optString("token").isEmpty() || user == null || user.optLong("id") <= 0 || user.optLong("tenant_id") <= 0) {
                call.reject("The camera session could not be verified.");
                return;
            }
            state().prepare(captureId, session);
            call.resolve();
        } catch (Exception e) {
            call.reject("The camera session could not be protected. Please try again.");
        }
    }

    @PluginMethod
    public void resume(PluginCall call) {
        try {
            String session = state().consume(id(call));
            // An empty object tells the caller no matching, unexpired session was found; read or
            // decrypt errors resolve the same way.
            JSObject result = session == null ? new JSObject() : new JSObject(session);
            if (session != null) result.put("captureId", id(call));
            call.resolve(result);
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    @PluginMethod
    public void finish(PluginCall call) {
        try {
            state().finish(id(call));
            call.resolve();
        } catch (Exception e) {
            call.reject("The camera session could not be cleared.");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            state().clear();
            call.resolve();
        } catch (Exception e) {
            call.reject("The camera session could not be cleared.");
        }
    }
}
