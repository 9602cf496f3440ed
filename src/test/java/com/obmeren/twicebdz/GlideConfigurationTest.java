/*
 * Gets Glide for the test application and checks, by reflection on its non-public getDecodeFormat,
 * that the manifest's module has set ARGB_8888 decoding.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // Glide's own default is PREFER_RGB_565; the module registered in the manifest sets ARGB_8888.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
