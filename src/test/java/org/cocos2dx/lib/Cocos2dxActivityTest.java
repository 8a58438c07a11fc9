/*
 * Checks that building a Cocos2dxActivity through its lifecycle makes it the shared context, from
 * which the app's version code and name are then read.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxActivityTest {
    @Test
    public void startMakesTheActivityTheContextAndReadsTheManifestVersion() {
        // setup() runs onCreate, which stores the activity, so the static lookups below have a
        // context.
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();

        assertSame(activity, Cocos2dxActivity.getContext());
        // Version code 1 and name "1.0" are what this test package is expected to report.
        assertEquals(1, Cocos2dxSystemUtil.getAppVersionCode());
        assertEquals("1.0", Cocos2dxSystemUtil.getAppVersionName());
    }
}
