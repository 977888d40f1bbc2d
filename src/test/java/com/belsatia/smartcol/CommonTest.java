/*
 * Checks that Common.setLocale moves the application's configuration and resources to Korean,
 * returning true the first time and false when the same locale is set again.
 */
package com.belsatia.smartcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belsatia.customadapter.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Test
    public void setLocaleChangesTheLocaleOnce() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Common.setLocale(context, Locale.KOREA));
        assertEquals(Locale.KOREA, context.getResources().getConfiguration().locale);
        // Resolving a platform string shows that the resources follow the new locale, not just the
        // configuration field.
        assertEquals("확인", context.getString(android.R.string.ok));
        assertFalse(Common.setLocale(context, Locale.KOREA));
    }
}
