/*
 * Tests of MainModule's permission requests and gallery saving as seen from the game: the yes or
 * no comes back as 6002, and toasts report the result of a save. The test plays the system's part.
 * answer builds the PermissionActivity that was started, grants or denies each permission and
 * delivers the result. comeBackFromSettings returns from the app's settings page. click presses a
 * button in the dialogs the module shows after a denial.
 */
package com.fenvabex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fenvabex.GameTest;
import com.fenvabex.utils.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** 6001/6000 and the gallery (6, 17): the system answers through PermissionActivity. */
public class MainModulePermissionTest extends GameTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A path resolved against the working directory of the test run; the gallery tests expect this
     * file to exist.
     */
    private static final String PICTURE = "src/main/assets/video/skip.png";

    private final Application app = RuntimeEnvironment.getApplication();

    /** As the system: the bridge the SDK started asks; each permission is granted or denied. */
    private void answer(boolean grant, boolean mayAskAgain, String... permissions) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // The module must have started PermissionActivity; any other next activity means the
        // request went elsewhere.
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        Activity bridge = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        // The bridge must request exactly the listed permissions, in the same order.
        assertEquals(List.of(permissions), List.of(shadowOf(bridge).getLastRequestedPermission().requestedPermissions));
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (grant) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                shadowOf(app).denyPermissions(permissions[i]);
                // For a denial, mayAskAgain sets whether a rationale would be shown. The tests
                // pass true for a plain denial and false for one made for good.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], mayAskAgain);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The results line up with permissions index by index.
        bridge.onRequestPermissionsResult(1, permissions, results);
        idle();
        shadowOf(app).clearNextStartedActivities(); // the permission controller's
    }

    /** As the system: the app's settings page opened by the bridge, and the user coming back. */
    private void comeBackFromSettings() {
        Activity bridge = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent settings = shadowOf(bridge).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A cancelled result stands for the user coming back from settings. The outcome then
        // follows whatever the permission's state is at that moment.
        shadowOf(bridge).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void permissionsAskedAnswer6002AndAreKnownBy6000() {
        startGame();
        // Before any request, 6000 answers N for the pair.
        assertEquals("N", ask(6000, CAMERA + "," + AUDIO));
        send(6001, CAMERA + "," + AUDIO);
        answer(true, false, CAMERA, AUDIO);
        assertEquals(List.of("6002 0 Y"), received());
        assertEquals("Y", ask(6000, CAMERA + "," + AUDIO));

        // Asking for permissions already held, or for none, answers Y at once and starts no
        // bridge.
        send(6001, CAMERA);
        send(6001, "");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("6002 0 Y", "6002 0 Y"), received());
    }

    @Test
    public void aDenialAnswersNAndTheNextAskExplainsFirst() {
        startGame();
        send(6001, AUDIO);
        answer(false, true, AUDIO);
        assertEquals(List.of("6002 0 N"), received());

        send(6001, AUDIO);
        // After a plain denial the next ask shows an explanation dialog instead of starting the
        // bridge, and its negative button answers N straight away.
        assertNull(shadowOf(app).getNextStartedActivity());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("6002 0 N", "6002 0 N"), received());

        send(6001, AUDIO);
        // The positive button goes on to a real request, which this time is granted.
        click(AlertDialog.BUTTON_POSITIVE);
        answer(true, false, AUDIO);
        assertEquals("6002 0 Y", received().get(2));
    }

    @Test
    public void aPermissionDeniedForGoodLeadsToTheSettings() {
        startGame();
        send(6001, CAMERA);
        answer(false, false, CAMERA);
        // A denial made for good sends nothing yet; the answer waits on the settings offer.
        assertTrue(received().isEmpty());
        click(AlertDialog.BUTTON_POSITIVE);
        // The permission is granted while the settings page is open, so coming back reports Y.
        shadowOf(app).grantPermissions(CAMERA);
        comeBackFromSettings();
        assertEquals(List.of("6002 0 Y"), received());

        shadowOf(app).denyPermissions(CAMERA);
        send(6001, CAMERA);
        answer(false, false, CAMERA);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Declining the settings offer answers N.
        assertEquals(List.of("6002 0 Y", "6002 0 N"), received());
    }

    private static int picturesInGallery() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            // A null cursor counts as an empty gallery.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private static void waitForToast(int count) throws InterruptedException {
        // The save finishes asynchronously, so this polls up to 250 times at 20 ms each (about 5
        // s), running the looper each round, until count toasts have been shown.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void aPictureGoesToTheGalleryThroughMediaStoreAndAMissingOneIsRefused() throws Exception {
        startGame();
        send(6, "/no/such/picture.png");
        send(17, PICTURE);
        waitForToast(1);
        // Exactly one toast and one picture: the missing path adds neither.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Picture saved to the gallery.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, picturesInGallery());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void beforeQTheGalleryNeedsStorageAndOffersTheSettingsWhenDeniedForGood() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to P so that saving needs WRITE_EXTERNAL_STORAGE. The static field is
        // shared with later tests, so finally puts it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            startGame();
            send(6, PICTURE);
            answer(true, false, STORAGE);
            assertEquals("Picture saved to the gallery.", ShadowToast.getTextOfLatestToast());
            assertEquals(1, picturesInGallery());

            shadowOf(app).denyPermissions(STORAGE);
            send(6, PICTURE);
            answer(false, false, STORAGE);
            click(AlertDialog.BUTTON_POSITIVE);
            comeBackFromSettings();
            // After a denial for good and a return from settings without a grant, the save is
            // refused and the gallery still holds one picture.
            assertEquals("Picture not saved.", ShadowToast.getTextOfLatestToast());
            assertEquals(1, picturesInGallery());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
