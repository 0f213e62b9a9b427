/*
 * Checks that a gallery picture becomes the photo of a bought virtual number. The test buys a
 * number, makes it current and opens its settings, which first offer "Add photo" and have no
 * image. It then takes the gallery route through CropImageActivity, feeding back a generated PNG.
 * After saving, it waits for the local image file, then for the server's avatar and thumbnail keys
 * and their stored bytes. Finally it reopens settings and expects "Change photo" and a decoded
 * bitmap. onServer reads the server's record of the number for this user.
 */
package com.belbelio.android;

import static com.belbelio.android.AppDriver.nextStarted;
import static com.belbelio.android.AppDriver.open;
import static com.belbelio.android.AppDriver.text;
import static com.belbelio.android.AppDriver.waitFor;
import static com.belbelio.android.VirtualNumbers.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Server;

/**
 * A picture picked from the gallery is cropped and saved as the active virtual
 * number's photo, which the SDK keeps as the number's image, uploads with its thumbnail to the S3
 * store and gives the server as the number's avatar; the number's settings, opened again, show it
 * (ImageView.setImageURI decodes the file through ImageDecoder, which only the native graphics mode
 * reads from a file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NumberPhotoTest {

    /**
     * Runs once before any test in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIns.start();
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedAndBecomesTheNumbersPhoto() throws Exception {
        // Home starts for this user, who gets credit and buys a number, which is then made the
        // current profile.
        ActivityController<MainActivityVyke> home = VirtualNumbers.home("7911126471");
        VirtualNumbers.credit("5.00");
        ZKProfile studio = VirtualNumbers.buyNumber("Studio line");
        ZalteriaSDK.getProfileManager().setCurrentProfile(studio);
        // Pausing and resuming home makes it pick up the new current profile.
        home.pause().resume();
        home.get().findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity settings = open(nextStarted(home.get()));
        // Before any photo, the label offers adding one and the profile has no image URI.
        assertEquals(settings.getString(R.string.SETTINGS_Add_photo), text(settings.findViewById(R.id.change_photo_text)).trim());
        assertNull(studio.getProfileImageUri());

        // Grants the camera and media permissions that the image options need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        settings.findViewById(R.id.change_photo_layout).performClick();
        CropImageActivity crop = open(nextStarted(settings));
        // The options dialog opened by CropImageActivity lists the sources; its gallery row is
        // found by its text.
        ViewGroup options = AppDriver.dialog().findViewById(R.id.listView);
        row(options, settings.getString(R.string.IMAGEEDIT_gallery)).performClick();
        // The gallery choice launches an ACTION_GET_CONTENT picker.
        Intent pick = nextStarted(crop);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A plain 400x300 blue PNG in the cache directory serves as the picked picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file's URI as the picker's OK result.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Crop stays open until the user saves.
        assertFalse(crop.isFinishing());
        crop.findViewById(R.id.save).performClick();
        assertTrue(crop.isFinishing());

        // Saving stores the image under the active profile, so the test waits for its URI to be
        // set.
        waitFor(() -> ZalteriaSDK.getProfileManager().getActiveProfile().getProfileImageUri() != null);
        File kept = new File(ZalteriaSDK.getProfileManager().getActiveProfile().getProfileImageUri().getPath());
        assertTrue(kept.getPath(), kept.length() > 0);

        // Both server fields are filled in only after the uploads are recorded.
        waitFor(() -> !"".equals(onServer(studio).get("avatar")) && !"".equals(onServer(studio).get("thumbnail")));
        String avatar = (String) onServer(studio).get("avatar");
        String thumbnail = (String) onServer(studio).get("thumbnail");
        // Originals and thumbnails are kept under separate key prefixes, and each key must hold
        // non-empty bytes.
        assertTrue(avatar, avatar.startsWith("Profile/Avatar/Original/"));
        assertTrue(thumbnail, thumbnail.startsWith("Profile/Avatar/Thumbnail/"));
        assertTrue(avatar, Server.storedObject(avatar).length > 0);
        assertTrue(thumbnail, Server.storedObject(thumbnail).length > 0);

        // Settings is closed and opened again, so the check reads a fresh screen.
        settings.finish();
        home.get().findViewById(R.id.centerActionButton).performClick();
        MainMenuItemsActivity again = open(nextStarted(home.get()));
        assertEquals(settings.getString(R.string.SETTINGS_Change_photo), text(again.findViewById(R.id.change_photo_text)).trim());
        Drawable shown = ((ImageView) again.findViewById(R.id.contact_detail_ContactImage)).getDrawable();
        assertTrue(String.valueOf(shown), shown instanceof BitmapDrawable && shown.getIntrinsicWidth() > 0);
    }

    /**
     * Server profiles are keyed by the "44"-prefixed user number, then by profile id.
     */
    private static Map<String, Object> onServer(ZKProfile profile) {
        return Server.profilesOf("447911126471").get(profile.getProfileId());
    }
}
