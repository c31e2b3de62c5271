/*
 * Drives the change log through Start.launch: the first launch shows a What's new dialog beginning
 * with version 1.0, and a second launch of the same version shows nothing. After the package's
 * versionName is changed to 1.1, a launch shows What's new again with an empty message. The home
 * menu item then opens an About dialog holding the whole log. shownDialog fetches the latest
 * dialog and fails unless it is showing.
 */
package ar.com.ixreza.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import ar.com.ixreza.bananadressup.Start;
import ar.com.ixreza.bananadressup.library.DressUpActivitySVG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest {

    private ShadowAlertDialog shownDialog() {
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog);
    }

    @Test
    public void theLogShowsOnTheFirstRunOfEachVersionAndHomeShowsItAll() throws Exception {
        Start.launch();
        assertEquals("What's new", shownDialog().getTitle().toString());
        assertTrue(shownDialog().getMessage().toString().startsWith("Version 1.0\n - "));

        // reset clears the latest dialog, so the null check below proves that the second launch
        // opened none.
        ShadowDialog.reset();
        Start.launch();
        assertNull(ShadowDialog.getLatestDialog());

        final Application app = RuntimeEnvironment.getApplication();
        // Editing Robolectric's package info makes the next launch see a different app version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        ShadowDialog.reset();
        final DressUpActivitySVG activity = Start.launch();
        assertEquals("What's new", shownDialog().getTitle().toString());
        assertEquals("", shownDialog().getMessage().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("About", shownDialog().getTitle().toString());
        assertTrue(shownDialog().getMessage().toString().startsWith("Version 1.0\n - "));
    }
}
