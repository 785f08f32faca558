/*
 * Starts the app through WebLayer and checks that four plugins are registered on the bridge and
 * that the version plugin reports the build's application id and version. It then checks every
 * generated resource id against the app's own resources.
 */
package com.solnenix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithPluginsAndReportsVersion() throws Exception {
        WebLayer web = new WebLayer();
        // getPlugin gives null for a name that is not registered. The name is passed as the
        // assertion message, so a failure shows which plugin is missing.
        for (String name : new String[] {"HQCameraSession", "HQDocuments", "DeviceLogin", "HQAppVersion"}) assertNotNull(name, web.activity().getBridge().getPlugin(name));
        JSONObject data = web.call("HQAppVersion", "getInfo", new JSONObject()).getJSONObject("data");
        assertEquals("com.solnenix.mobile", data.getString("applicationId"));
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
    }

    @Test
    public void committedIdsNameLinkedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The fields of R's nested classes are static, so they are read with a null
                // instance.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource names containing dots, such as style names, appear in R with
                // underscores, hence the replace before comparing.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
