/*
 * Checks the app's identity as Robolectric loads it: the expected package name, an app label and
 * launcher icon that resolve through the generated R class, and a manifest that requests both
 * camera and microphone permissions.
 */
package com.evdatro.raum.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {

    @Test
    public void manifestResolvesThroughCommittedIds () throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageManager pm = app.getPackageManager();
        assertEquals("com.evdatro.raum.pico", app.getPackageName());
        // Label and icons named by the manifest are the ones in the committed R
        final ApplicationInfo info = app.getApplicationInfo();
        assertEquals("Raum", app.getString(R.string.app_name));
        assertEquals("Raum", info.loadLabel(pm).toString());
        // The manifest's icon ID must equal the R constant; the drawables confirm that both icons
        // resolve.
        assertEquals(R.mipmap.app_icon, info.icon);
        assertNotNull(app.getDrawable(R.mipmap.app_icon));
        assertNotNull(app.getDrawable(R.mipmap.app_icon_round));
        // Camera and microphone permissions
        final PackageInfo pkg = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        final List<String> permissions = Arrays.asList(pkg.requestedPermissions);
        assertTrue(permissions.contains(Manifest.permission.CAMERA));
        assertTrue(permissions.contains(Manifest.permission.RECORD_AUDIO));
    }
}
