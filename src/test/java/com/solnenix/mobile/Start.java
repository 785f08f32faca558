/*
 * Runs a scripted session against the app, one step per line of the calls file, in order. Plugin
 * calls are posted without waiting and kept as pending ids. After every step each pending id is
 * polled, so a call blocked on a prompt resolves once a later verify or cancel line answers it.
 * Activities launched during the step are then drained and printed.
 */
package com.solnenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.capacitorjs.plugins.camera.SampledCameraDecoder;
import com.solnenix.mobile.stubs.ShadowVerificationPrompt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -q test -Dtest=Start -Dcalls=FILE. Starts MainActivity on the real bridge and
 * reads FILE, one JSON object a line: a web-layer call ({"pluginId", "methodName", "options"}),
 * the phone's side ({"phone": "recreate" | "verify" | "cancel" | "screenLock" | "pdfApp", "on"}),
 * or the camera capture code's decode ({"decode": path, "width", "height"}). Prints each reply and
 * each activity the app launched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        List<String> pending = new ArrayList<>();
        // If the calls property is not set, getProperty gives null and Path.of throws, which ends
        // the run.
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            System.out.println("> " + line);
            if (step.has("pluginId")) {
                // optJSONObject gives null when options is missing or is not an object, and an
                // empty object is sent in that case.
                String id = web.post(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
                pending.add(id);
            } else if (step.has("decode")) {
                try {
                    // optInt gives 0 for a missing width or height.
                    Bitmap bitmap = SampledCameraDecoder.decodeFile(step.getString("decode"), step.optInt("width"), step.optInt("height"));
                    System.out.println("decoded " + bitmap.getWidth() + "x" + bitmap.getHeight());
                } catch (Exception error) {
                    System.out.println("decode failed: " + error.getMessage());
                }
            } else switch (step.getString("phone")) {
                case "recreate" -> web.controller.recreate();
                // verify answers the open prompt with yes and cancel answers it with no. The
                // printout says whether a prompt was open.
                case "verify", "cancel" -> System.out.println(ShadowVerificationPrompt.answer(step.getString("phone").equals("verify")) ? "answered" : "no prompt is open");
                case "screenLock" -> web.screenLock(step.getBoolean("on"));
                case "pdfApp" -> web.pdfApp(step.getBoolean("on"));
                // A step with none of pluginId, decode or phone makes getString throw, which ends
                // the run.
                default -> System.out.println("unknown phone step");
            }
            // Iterates over a copy because ids are removed from pending inside the loop.
            for (String id : new ArrayList<>(pending)) {
                // reply runs the app's loopers for up to 100 rounds of 5 ms each, and gives null
                // if no reply came.
                JSONObject reply = web.reply(id);
                if (reply == null) continue;
                pending.remove(id);
                System.out.println(reply.getBoolean("success")
                    ? "resolved" + (reply.has("data") ? " " + reply.get("data") : "")
                    : "rejected: " + WebLayer.error(reply));
            }
            if (!pending.isEmpty()) System.out.println("no reply yet to call " + pending);
            // Every intent started during the step is printed, not only the first.
            for (Intent intent; (intent = shadowOf(web.activity().getApplication()).getNextStartedActivity()) != null; ) System.out.println("launched " + describe(intent));
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType() + " data=" + intent.getData()
            + " grant=" + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            // Nested intents, such as a chooser's target, are described in brackets by recursion.
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
        }
        return text.toString();
    }
}
