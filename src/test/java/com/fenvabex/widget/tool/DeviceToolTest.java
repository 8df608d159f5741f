/*
 * Checks DeviceTool against Robolectric's simulated device. Screen size and density come from the
 * test's resource qualifiers, and Fire detection comes from the Build model that ShadowBuild sets.
 */
package com.fenvabex.widget.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvabex.GameTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

public class DeviceToolTest extends GameTest {

    @Test
    @Config(qualifiers = "w400dp-h700dp-port-xhdpi")
    public void screenAnswersInPixelsOfTheDisplay() {
        startGame();
        // xhdpi gives density 2.0, so the 400x700 dp qualifier comes out as 800x1400 pixels, and
        // the singular and plural getters must agree.
        assertEquals(2.0f, DeviceTool.getScreenDensity(activity), 0f);
        assertEquals(800, DeviceTool.getScreenWidth(activity));
        assertEquals(800, DeviceTool.getScreenWidths(activity));
        assertEquals(1400, DeviceTool.getScreenHeight(activity));
        assertEquals(1400, DeviceTool.getScreenHeights(activity));
    }

    @Test
    public void fireTabletsByModel() {
        ShadowBuild.setModel("KFAPWI");
        assertTrue(DeviceTool.isFire89());
        assertFalse(DeviceTool.isFireKFJWI());
        ShadowBuild.setModel("KFJWI");
        assertTrue(DeviceTool.isFire89() && DeviceTool.isFireKFJWI());
        ShadowBuild.setModel("Pixel 8");
        assertFalse(DeviceTool.isFire89() || DeviceTool.isFireKFJWI());
    }
}
