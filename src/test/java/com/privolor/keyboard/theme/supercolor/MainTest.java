package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertTrue;

import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {

    @Test
    public void backOpensTheExitSheet() {
        main.onBackPressed();
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("ForgotApplyWallpaperBSD") instanceof ForgotApplyWallpaperBSD);
    }
}
