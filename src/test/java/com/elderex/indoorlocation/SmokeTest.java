package com.elderex.indoorlocation;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void assetsAreThere() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertNotNull(c.getAssets().open("demo/map-m1.json"));
        assertEquals("com.elderex.indoorlocation", c.getPackageName());
    }
}
