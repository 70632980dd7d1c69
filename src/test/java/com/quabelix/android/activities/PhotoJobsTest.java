/*
 * Robolectric tests for a record's photo grid, camera and gallery capture, the upload of new
 * photos and the local photo gallery, run against the stub server. openPhotos opens
 * GridPhotosActivity with the extras the list screens use. A camera or upload button then starts a
 * capture or pick for result. answerCamera acts as the camera: it writes JPEG bytes to the
 * requested output URI and answers OK. The description dialog's positive button queues the upload,
 * letUploadsRun lets the queue send it, and serverPhoto or server.uploads shows what arrived.
 * Thumbnails arrive through delayed main-looper messages, so waitWhileTimePasses moves the looper
 * clock while polling.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.UploadQueue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Photos of a record (GridPhotosActivity), taking and picking photos, the local photo gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest extends UploadTestSupport {

    /** A computer's photos: the list, the thumbnail from the server, a tap shows the full picture. */
    @Test
    public void photosOfAComputerShowThumbnailsAndATapShowsTheFullPicture() throws Exception {
        signIn("tech1", "secret1", "FS");
        // The intent data holds the id whose computers the list loads; the stub server answers
        // with two of them.
        ListComputersActivity computers = start(ListComputersActivity.class, new Intent().setData(Uri.parse("21")));
        waitFor(() -> computers.getListView().getCount() == 2);
        shadowOf(computers.getListView()).performItemClick(0); // FRONT-PC, computer 31
        GridPhotosActivity photos = follow(computers, GridPhotosActivity.class);

        GridView grid = photos.findViewById(R.id.list);
        // The grid is ready only once its one cell holds a decoded BitmapDrawable; a plain waitFor
        // would never advance the clock that delivers it.
        waitWhileTimePasses(() -> grid.getChildCount() == 1
                && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        StubServer.Call thumbnail = server.lastCall("getphotos");
        assertEquals("tech1", thumbnail.login);
        // Thumbnails are requested 128 pixels wide, under the signed-in login.
        assertEquals("128", thumbnail.param("width"));

        // GridView needs the child view, its position and its id to fire the click listener.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> shadowOf(photos).peekNextStartedActivity() != null);
        PreviewImageActivity preview = follow(photos, PreviewImageActivity.class);
        String text = ((TextView) preview.findViewById(R.id.preview_textview_description)).getText().toString();
        // The preview text starts with the author line and ends with the description line; the
        // message argument shows the full text if the check fails.
        assertTrue(text, text.startsWith("Author: Alex Tech\n") && text.endsWith("\nDescription: Front desk PC"));
        // The preview's data URI must hold exactly the bytes the server has for computer 31.
        assertArrayEquals((byte[]) serverPhoto("computers", 31).get("bytes"), read(preview.getIntent().getData()));
    }

    /** Camera, then the description dialog: the photo is uploaded and then listed. */
    @Test
    public void cameraPhotoIsUploadedWithItsDescriptionAndThenListed() throws Exception {
        signIn("tech1", "secret1", "FS");
        GridPhotosActivity photos = openPhotos(PhotoType.COMPUTERS, 32);
        TextView empty = photos.findViewById(android.R.id.empty);
        // Computer 32 has no photos, so the grid's empty view shows the type-specific message once
        // the list has loaded.
        waitFor(() -> "There are no photos for this computer.".equals(empty.getText().toString()));

        photos.findViewById(R.id.photo_grid_activity_cameraButton).performClick();
        byte[] picture = picture();
        answerCamera(photos, picture);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText description = dialog.findViewById(R.id.dlg_edittext_description);
        // The dialog is prefilled with the default description for computers.
        assertEquals("Computer photo", description.getText().toString());
        description.setText("Back of the PC");
        dialog.findViewById(R.id.buttonPositive).performClick();
        // The description is changed before the positive button queues the upload, so the server
        // gets the edited text and the unchanged bytes.
        letUploadsRun();

        Map<String, Object> uploaded = serverPhoto("computers", 32);
        assertEquals("Back of the PC", uploaded.get("description"));
        assertArrayEquals(picture, (byte[]) uploaded.get("bytes"));
        // Refresh restarts the grid as a new activity instead of reloading in place, so the count
        // is read from the follower.
        clickOption(photos, R.string.refresh_images);
        GridPhotosActivity refreshed = follow(photos, GridPhotosActivity.class);
        GridView grid = refreshed.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter().getCount() == 1);
    }

    /** The upload button picks a picture from the gallery; it is uploaded with the description. */
    @Test
    public void galleryPictureIsUploaded() throws Exception {
        signIn("tech1", "secret1", "FS");
        GridPhotosActivity photos = openPhotos(PhotoType.NETWORK_DEVICES, 41);
        // Any text in the empty view means the photo list request has finished.
        waitFor(() -> ((TextView) photos.findViewById(android.R.id.empty)).length() > 0);

        photos.findViewById(R.id.photo_grid_activity_uploadButton).performClick();
        // The upload button starts a chooser that wraps an ACTION_PICK intent in EXTRA_INTENT.
        Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        byte[] picture = picture();
        // The picked picture is a file in the cache directory, returned as the chooser's result
        // data.
        File file = new File(app.getCacheDir(), "gallery.jpg");
        Files.write(file.toPath(), picture);
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonPositive).performClick();
        letUploadsRun();

        Map<String, Object> uploaded = serverPhoto("networkdevices", 41);
        // Network devices get a different default description, sent unchanged here.
        assertEquals("Device photo", uploaded.get("description"));
        assertArrayEquals(picture, (byte[]) uploaded.get("bytes"));
    }

    /**
     * A work-order photo from the order's menu: the chosen tag travels in the uploaded file's name,
     * and a gallery pick offered after it sends the pick alone.
     */
    @Test
    public void workOrderPhotoCarriesItsTagAndAGalleryPickAfterItSendsOnlyThePick() throws Exception {
        signIn("tech1", "secret1", "FS");
        // createIntent receives two ids, and the second, 5002, is the one that later leads the
        // file name.
        WorkOrderActivity wo = start(WorkOrderActivity.class, WorkOrderActivity.createIntent(app, 1002, 5002));
        waitFor(() -> wo.workOrder != null);
        shadowOf(wo).clickMenuItem(WorkOrderActivity.OPTION_MENU_TAKE_PHOTO);
        GridPhotosActivity photos = follow(wo, GridPhotosActivity.class);
        // The menu option opens the grid, which asks for a source at once and then for a tag.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the camera
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the first tag
        byte[] camera = picture();
        answerCamera(photos, camera);
        letUploadsRun();
        // The file name starts with 5002, the first tag's getTag value and an underscore; a tag
        // "X" gives a name beginning "5002_X_".
        assertTrue(String.valueOf(server.uploads.get(0).get("filename")),
                String.valueOf(server.uploads.get(0).get("filename")).startsWith("5002_" + photos.pictureTags.get(0).getTag() + "_"));

        // After the upload another source dialog is showing; item 1 picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // another photo, from the gallery
        Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
        File file = new File(app.getCacheDir(), "gallery.jpg");
        // Three arbitrary bytes are enough: the upload sends the file as is and needs no valid
        // image.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        letUploadsRun();

        // The second upload keeps the picked file's own name with no id or tag prefix, and its
        // bytes are intact.
        assertEquals(2, server.uploads.size());
        assertEquals("gallery.jpg", server.uploads.get(1).get("filename"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) server.uploads.get(1).get("bytes"));
    }

    /** The receipt screen's capture: the camera picture is handed back, nothing is uploaded. */
    @Test
    public void receiptCaptureHandsThePictureBackWithoutUploading() throws Exception {
        signIn("tech1", "secret1", "FS");
        // The built but unstarted Activity only supplies the caller context that
        // capturePhotoNotUpload uses to build its intent.
        Activity receiptScreen = Robolectric.buildActivity(Activity.class).get();
        GridPhotosActivity capture = start(GridPhotosActivity.class,
                GridPhotosActivity.capturePhotoNotUpload(receiptScreen, 0, false));
        // In this mode the grid opens the source choice immediately.
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(source).clickOnItem(0); // the camera
        byte[] picture = picture();
        answerCamera(capture, picture);

        // Capture mode finishes with RESULT_OK and hands back a list of captured URIs under
        // KEY_CAPTURED_URL instead of uploading.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        ArrayList<Uri> captured = shadowOf(capture).getResultIntent()
                .getParcelableArrayListExtra(GridPhotosActivity.KEY_CAPTURED_URL);
        assertEquals(1, captured.size());
        assertArrayEquals(picture, read(captured.get(0)));
        assertNothingQueued();
    }

    /** The local gallery lists the photos taken on the device, a tap previews one. */
    @Test
    public void localGalleryShowsTheTakenPhotoAndPreviewsIt() throws Exception {
        signIn("tech1", "secret1", "FS");
        GridPhotosActivity photos = openPhotos(PhotoType.COMPUTERS, 32);
        photos.findViewById(R.id.photo_grid_activity_cameraButton).performClick();
        answerCamera(photos, picture());
        // The negative button closes the dialog without queuing an upload, yet the photo stays on
        // the device for the local gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNegative).performClick();

        PhotoGalleryActivity gallery = start(PhotoGalleryActivity.class, new Intent());
        Gallery pictures = gallery.findViewById(R.id.photo_preview_gallery);
        // Exactly one entry, the photo this test just took.
        assertEquals(1, pictures.getAdapter().getCount());
        // Gallery's click listener accepts a null view here; position 0 opens the preview.
        pictures.performItemClick(null, 0, 0);
        PhotoPreviewActivity preview = follow(gallery, PhotoPreviewActivity.class);
        assertFalse(preview.isFinishing());
        ViewGroup content = preview.findViewById(android.R.id.content);
        // The preview's root content is the zooming view.
        assertTrue(content.getChildAt(0) instanceof PhotoPreviewActivity.Zoom);
    }

    /** Credentials whose Base64 has a '+' reach the server intact in the thumbnail address. */
    @Test
    public void thumbnailAddressCarriesCredentialsWithAPlus() throws Exception {
        synchronized (server) {
            server.user("tech1").put("password", "pa>ss"); // Base64 of the reversed text: "c3M+YXA="
        }
        // The same password is used so the login succeeds with the changed credentials.
        signIn("tech1", "pa>ss", "FS");
        GridPhotosActivity photos = openPhotos(PhotoType.COMPUTERS, 31);
        GridView grid = photos.findViewById(R.id.list);
        waitWhileTimePasses(() -> grid.getChildCount() == 1
                && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        StubServer.Call thumbnail = server.lastCall("getphotos");
        // The thumbnail request asks for raw bytes with no_json=1 and carries the encoded
        // credential in phone_number; in a query string an unescaped '+' is read as a space, so
        // the exact match proves it was escaped.
        assertEquals("1", thumbnail.param("no_json"));
        assertEquals("c3M+YXA=", thumbnail.param("phone_number"));
        assertEquals("tech1", thumbnail.login);
    }

    /** An empty description keeps the dialog open with an error, and nothing is queued. */
    @Test
    public void emptyDescriptionIsRefused() throws Exception {
        signIn("tech1", "secret1", "FS");
        GridPhotosActivity photos = openPhotos(PhotoType.COMPUTERS, 32);
        photos.findViewById(R.id.photo_grid_activity_cameraButton).performClick();
        answerCamera(photos, picture());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText description = dialog.findViewById(R.id.dlg_edittext_description);
        // An empty description is rejected inside the dialog: it stays showing with an error on
        // the field, and no UploadQueue start is recorded.
        description.setText("");
        dialog.findViewById(R.id.buttonPositive).performClick();

        assertTrue(dialog.isShowing());
        assertEquals("The description cannot be empty", description.getError().toString());
        assertNothingQueued();
    }

    /** A photo list the server refuses (wrong password) shows the download error. */
    @Test
    public void refusedPhotoListShowsTheDownloadError() throws Exception {
        // With a refused password the photo list fails, a Download error dialog appears and the
        // grid adapter stays empty.
        signIn("tech1", "wrong", "FS");
        GridPhotosActivity photos = openPhotos(PhotoType.COMPUTERS, 31);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Download error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(0, ((GridView) photos.findViewById(R.id.list)).getAdapter().getCount());
    }

    /** Without taken photos the local gallery says so. */
    @Test
    public void localGalleryWithoutPhotosSaysSo() {
        start(PhotoGalleryActivity.class, new Intent());
        // With no photos taken on the device, the gallery reports this in a toast.
        assertEquals("There are no photos.", ShadowToast.getTextOfLatestToast());
    }

    private void assertNothingQueued() {
        // getAllStartedServices does not consume the queue, so every start so far is checked.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(UploadQueue.class.getName(), started.getComponent().getClassName());
        }
    }

    /** The grid as the list screens open it (ListComputersActivity, ListDevicesActivity). */
    private GridPhotosActivity openPhotos(PhotoType type, int recordId) {
        Intent intent = new Intent(app, GridPhotosActivity.class);
        intent.putExtra("record_id", recordId);
        // The cast selects putExtra's Parcelable overload, so the type travels as a Parcelable.
        intent.putExtra("photo_type", (Parcelable) type);
        intent.putExtra("enable_upload", true);
        return start(GridPhotosActivity.class, intent);
    }

    /** The host's camera: writes a picture where the app asked and answers OK. */
    private void answerCamera(Activity activity, byte[] picture) throws Exception {
        // Consumes the next for-result start, which must be an image capture.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written through the content resolver to the URI the app passed in
        // EXTRA_OUTPUT, as a real camera would do.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        // The answer has no data intent, because the app reads the picture from its own output
        // URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A small JPEG, as a camera would write. */
    private static byte[] picture() throws Exception {
        // A 320 by 240 solid-colour image is encoded to JPEG with ImageIO; tests compare the
        // returned array itself, so no re-encoding is involved.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2266aa));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The stream is read to the end and closed by try-with-resources.
            return in.readAllBytes();
        }
    }

    private Map<String, Object> serverPhoto(String type, int recordId) {
        // A linear search under the server's lock; record_id must be stored as an Integer, since
        // Integer.equals fails for a Long with the same value.
        synchronized (server) {
            for (Map<String, Object> photo : server.photos) {
                if (type.equals(photo.get("type")) && Integer.valueOf(recordId).equals(photo.get("record_id"))) {
                    return photo;
                }
            }
        }
        // Reached only when no stored photo matches both the type and the record.
        throw new AssertionError("no " + type + " photo of " + recordId + " on the server");
    }

    /** Picasso hands its results over after a short delay, so the looper's clock must move. */
    private void waitWhileTimePasses(BooleanSupplier condition) throws Exception {
        waitFor(() -> {
            // Each poll moves the main looper's clock by 100 ms and runs what falls due, then
            // checks the condition.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
