/*
 * Checks that the manual screen loads its start page into its WebView, and that the back key moves
 * back in the page history only when there is an earlier page. The shadow WebView's history and
 * goBack count show what the activity did.
 */
package com.belsatia.smartcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserMenualActivityTest {
    @Test
    public void manualLoadsAndBackGoesBackAPage() {
        UserMenualActivity screen = Robolectric.buildActivity(UserMenualActivity.class).setup().get();
        WebView page = screen.findViewById(R.id.menualWv);
        assertEquals("http://www.manual-host.example/rfamguide/intro.htm", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads no page: the test keeps its history as the engine would.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With only one history entry there is no page to go back to, so goBack must not be
        // called.
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowOf(page).getGoBackInvocations());

        shadowOf(page).pushEntryToHistory("http://www.manual-host.example/rfamguide/page2.htm");
        // With a second entry the key is consumed and goBack runs once, which pops the shadow
        // history back to a single entry.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(page.canGoBack());
    }
}
