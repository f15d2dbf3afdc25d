/*
 * Robolectric tests of the share screen for a finished cook record. setUp seeds one record, opens
 * the records tab, taps that record's row and then the summary's share button, and keeps the share
 * fragment's view in share. pickPhoto drives the photo-source dialog through the gallery request
 * and returns a generated JPEG file. shown reads what has been drawn onto the displayed bitmap.
 * The tests check the record and title overlay, the camera path, and that sharing writes a JPEG
 * into the media store and sends it through a chooser, with Host.idle after each tap so the main
 * looper runs the posted work before the next check.
 */
package com.brabetia.maverick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brabetia.maverick.launcher.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Holds the service and main activity that TestApp.start brought up, as a returning user sees
     * them.
     */
    private TestApp app;
    /**
     * Root view of the share fragment, found only after setUp's two taps have run.
     */
    private View share;

    @Before
    public void setUp() {
        app = TestApp.start();
        // The showcase overlays of the records, summary and share screens are marked as seen, so
        // they stay out of the way of the taps below.
        app.noRecordTutorials();
        // Start 1700000000 s and target 63 °C; the five temperatures, 5 s apart, give (5-1)*5 = 20
        // s of cook time and a max of 50.
        app.main.addRecord(TestApp.record("Brisket", 1700000000, 63, 20, 30, 40, 50));
        app.open(R.id.navigation_record);
        // Pager item 1 is the records page, the second entry of the bottom navigation.
        RecordWrapperFragment records = (RecordWrapperFragment) app.main.fragmentAdapter.getItem(1);
        ((androidx.recyclerview.widget.RecyclerView) records.getView().findViewById(R.id.recordList)).getChildAt(0).performClick();
        Host.idle();
        records.getView().findViewById(R.id.cookSummaryShareButton).performClick();
        Host.idle();
        // The share fragment takes the summary's place in recordContainer, so it is read from
        // there after the second idle.
        share = records.getChildFragmentManager().findFragmentById(R.id.recordContainer).getView();
    }

    /** Taps the photo, chooses the gallery and picks a photo there. */
    private void pickPhoto() throws Exception {
        share.findViewById(R.id.photoImage).performClick();
        // Entry 1 of the photo-source dialog is the gallery; the camera test taps entry 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        // receiveResult below needs this request, because the result is routed back by the same
        // intent and request code.
        ShadowActivity.IntentForResult request = shadowOf(app.main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertEquals(MainActivity.PICK_IMAGE, request.requestCode);
        File photo = new File(app.main.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 400 by 300 JPEG is written to the cache dir, so the app has a decodable
            // landscape file to load.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the file Uri as its data, in the way a gallery picker hands back its
        // choice.
        shadowOf(app.main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.idle();
    }

    /** What has been drawn on the picture the share screen shows. */
    private String shown() {
        ImageView photo = share.findViewById(R.id.photoImage);
        // The shadow bitmap keeps a text description of what was drawn on it; an empty string
        // while no bitmap is shown makes the contains checks fail instead of throwing.
        return photo.getDrawable() instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription() : "";
    }

    @Test
    public void galleryPhotoGetsTheRecordAndATitleAndIsSharedAsJpeg() throws Exception {
        // Until a photo is picked, the add-text button is hidden and the hint is shown; picking a
        // photo swaps them.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.addTextButton).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.imageHintText).getVisibility());
        pickPhoto();
        assertEquals(View.VISIBLE, share.findViewById(R.id.addTextButton).getVisibility());
        assertEquals(View.INVISIBLE, share.findViewById(R.id.imageHintText).getVisibility());

        share.findViewById(R.id.recordShareButton).performClick();
        AlertDialog records = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, records.getListView().getCount());
        // Entry 1 of the record picker is the seeded record, whose label ends in "] Brisket".
        assertTrue(records.getListView().getItemAtPosition(1).toString().endsWith("] Brisket"));
        shadowOf(records).clickOnItem(1);
        Host.idle();

        share.findViewById(R.id.textShareButton).performClick();
        Dialog title = ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(R.id.inputEditText)).setText("Sunday brisket");
        title.findViewById(R.id.inputDoneButton).performClick();
        // Tapping done must close the title dialog.
        assertFalse(title.isShowing());
        // The record's target, time and date rows are drawn with their icons on the photo.
        assertTrue(Host.waitFor(() -> shown().contains("drawable/probe_share_icon"), 5000));
        assertTrue(shown().contains("drawable/stop_share") && shown().contains("drawable/cal_share"));
        // Reopening the title dialog must show the saved title; cancel then closes it.
        share.findViewById(R.id.textShareButton).performClick();
        assertEquals("Sunday brisket", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputEditText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.inputCancelButton).performClick();

        ShadowContentResolver resolver = shadowOf(app.main.getContentResolver());
        // The media store gives the first picture of this phone the id 1.
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Bytes that the app writes through the resolver to this Uri land in jpeg.
        resolver.registerOutputStream(stored, jpeg);
        // This button starts the share: the picture is stored under the media-store Uri and a
        // chooser wrapping an ACTION_SEND intent is started.
        share.findViewById(R.id.addTextButton).performClick();
        Intent chooser = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] bytes = jpeg.toByteArray();
        // A JPEG starts with the marker bytes FF D8; masking with 0xff turns the signed bytes into
        // 0 to 255 before they are compared.
        assertTrue(bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8);
    }

    @Test
    public void aMissingPhotoPathKeepsTheShownPhotoUsable() throws Exception {
        pickPhoto();
        ((RecordWrapperFragment) app.main.fragmentAdapter.getItem(1)).loadImage(new File(app.main.getCacheDir(), "gone.jpg").getPath());
        Host.idle();
        share.findViewById(R.id.recordShareButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(app.main.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg);
        share.findViewById(R.id.addTextButton).performClick();
        // More than 2 bytes written shows that the photo picked earlier was still used for the
        // share.
        assertTrue(jpeg.size() > 2);
    }

    @Test
    public void cameraPhotoIsTakenIntoTheAppsPicturesFileAndShown() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so the app finds a handler for
        // its capture intent.
        shadowOf(app.main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        share.findViewById(R.id.photoImage).performClick();
        // Entry 0 of the photo-source dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        ShadowActivity.IntentForResult request = shadowOf(app.main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app hands the camera a FileProvider content Uri under the pictures path as
        // EXTRA_OUTPUT.
        assertEquals("content://com.brabetia.maverick.fileprovider/pictures/IMG_myImage.jpg", output.toString());
        // The camera app writes its photo into the file behind that address.
        File photo = new File(app.main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_myImage.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 300 wide by 400 high, so the photo is portrait.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera returns no data intent, so the app must read the file it named in
        // EXTRA_OUTPUT.
        shadowOf(app.main).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(View.VISIBLE, share.findViewById(R.id.recordShareButton).getVisibility());
        assertEquals(View.INVISIBLE, share.findViewById(R.id.imageHintIcon).getVisibility());
        // The upright camera photo is what the share screen shows.
        ImageView shown = share.findViewById(R.id.photoImage);
        assertTrue(Host.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable, 5000));
        // A height greater than the width shows that the portrait photo was not turned sideways.
        assertTrue(shown.getDrawable().getIntrinsicHeight() > shown.getDrawable().getIntrinsicWidth());
    }
}
