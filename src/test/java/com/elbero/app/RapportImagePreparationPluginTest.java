/*
 * Tests the RapportImagePreparation plugin by sending a pickImages call and answering the system
 * photo picker it launches with file URIs made by the test. The result is then read through Page.
 * For each decodable pick the plugin writes preview, display and upload JPEGs into a folder named
 * by the asset id under the cache's rapport-image-drafts directory. The tests check size and byte
 * limits, reported metadata, the limit passed to the picker, handling of undecodable input,
 * release of drafts and clean-up of an earlier run's drafts. Native graphics mode makes Bitmap
 * encoding and decoding real, so dimensions and byte counts are genuine.
 */
package com.elbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RapportImagePreparationPluginTest {
    private static final String PLUGIN = "RapportImagePreparation";

    private static File drafts() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "rapport-image-drafts");
    }

    /** A JPEG that the run makes itself; noise keeps it from compressing well. */
    private static Uri image(String name, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // Seeding with the width makes an image of a given size come out the same on every run,
        // and the OR with 0xFF000000 makes every pixel opaque.
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (OutputStream output = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 95, output);
        }
        return Uri.fromFile(file);
    }

    private static Uri undecodable(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Picks with the given limit and answers the system picker with these images. */
    private static JSONObject pick(Page page, int limit, Uri... uris) throws Exception {
        String call = page.send(PLUGIN, "pickImages", new JSONObject().put("limit", limit));
        // send has already run the call on the plugin thread, so the picker intent is waiting on
        // the shadow activity. receiveResult delivers the answer to the callback the plugin
        // registered.
        IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        Intent data = new Intent();
        if (uris.length > 0) {
            // The first URI creates the ClipData and the rest are added as items; with no URIs the
            // intent carries no clip at all.
            ClipData clip = ClipData.newRawUri(null, uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        return page.result(call);
    }

    private static void assertJpeg(String uri, int maximumSide, long maximumBytes) {
        File file = new File(Uri.parse(uri).getPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Only bounds are decoded; requiring outWidth > 0 makes a file that fails to decode fail
        // the check.
        assertTrue(uri, Math.max(bounds.outWidth, bounds.outHeight) <= maximumSide && bounds.outWidth > 0);
        assertTrue(uri, file.length() <= maximumBytes);
    }

    @Test
    public void preparesPreviewDisplayAndUploadFilesForEachPickedImage() throws Exception {
        Page page = new Page();
        JSONObject result = pick(page, 3, image("large.jpg", 3200, 2400), image("small.jpg", 600, 400));
        JSONArray results = result.getJSONObject("data").getJSONArray("results");
        assertEquals(2, results.length());
        // Display keeps the aspect ratio within 2400 on the longer side: 3200x2400 scales to
        // 2400x1800, while 600x400 already fits and is unchanged.
        int[][] displaySizes = {{2400, 1800}, {600, 400}};
        for (int i = 0; i < 2; i++) {
            JSONObject asset = results.getJSONObject(i);
            String assetId = asset.getString("assetId");
            // The file name uses the first eight characters of the asset id.
            assertEquals("chat-image-" + assetId.substring(0, 8) + ".jpg", asset.getString("filename"));
            assertEquals("image/jpeg", asset.getString("mimeType"));
            File folder = new File(drafts(), assetId);
            assertEquals(Uri.fromFile(new File(folder, "preview.jpg")).toString(), asset.getString("previewUri"));
            assertEquals(Uri.fromFile(new File(folder, "display.jpg")).toString(), asset.getString("displayUri"));
            assertEquals(Uri.fromFile(new File(folder, "upload.jpg")).toString(), asset.getString("uploadUri"));
            assertJpeg(asset.getString("previewUri"), 480, Long.MAX_VALUE);
            assertJpeg(asset.getString("displayUri"), 2400, Long.MAX_VALUE);
            // The upload copy must fit within 1800 on its longer side and 1 MiB on disk, and
            // preview within 480.
            assertJpeg(asset.getString("uploadUri"), 1800, 1024 * 1024);
            assertEquals(displaySizes[i][0], asset.getInt("displayWidth"));
            assertEquals(displaySizes[i][1], asset.getInt("displayHeight"));
            // uploadBytes must equal the upload file's real size on disk.
            assertEquals(new File(folder, "upload.jpg").length(), asset.getLong("uploadBytes"));
        }
    }

    @Test
    public void picksOneOrUpToEightAndResolvesEmptyWhenNothingIsPicked() throws Exception {
        Page page = new Page();
        String single = page.send(PLUGIN, "pickImages", new JSONObject().put("limit", 1));
        IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // A limit of 1 asks for single selection, so no maximum extra is set.
        assertFalse(picker.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        // A cancelled picker resolves with an empty list rather than rejecting, and so does an OK
        // answer that carries no clip data.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, page.result(single).getJSONObject("data").getJSONArray("results").length());

        String multiple = page.send(PLUGIN, "pickImages", new JSONObject().put("limit", 20));
        picker = shadowOf(page.activity).getNextStartedActivityForResult();
        // A requested limit of 20 is capped at 8 in the picker's maximum extra.
        assertEquals(8, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(0, page.result(multiple).getJSONObject("data").getJSONArray("results").length());
    }

    @Test
    public void leavesOutUndecodableImagesAndFailsWhenNoneDecode() throws Exception {
        Page page = new Page();
        JSONObject mixed = pick(page, 8, undecodable("bad.jpg"), image("good.jpg", 300, 200));
        // An undecodable file is left out and the good one still yields an asset.
        assertEquals(1, mixed.getJSONObject("data").getJSONArray("results").length());

        // When every pick fails, the drafts folder must end with as many entries as before, so no
        // partial asset folder remains.
        File[] before = drafts().listFiles();
        assertEquals("IMAGE_PREPARATION_FAILED", Page.errorCode(pick(page, 8, undecodable("bad.jpg"), undecodable("worse.jpg"))));
        assertEquals(before.length, drafts().listFiles().length);
    }

    @Test
    public void releasesDraftsAndIgnoresMalformedIds() throws Exception {
        Page page = new Page();
        JSONArray results = pick(page, 8, image("a.jpg", 300, 200), image("b.jpg", 200, 300))
            .getJSONObject("data").getJSONArray("results");
        String released = results.getJSONObject(0).getString("assetId");
        String kept = results.getJSONObject(1).getString("assetId");
        // '../outside' names this sibling of the drafts folder. The release must skip that id and
        // remove only the valid asset's folder.
        File outside = new File(drafts().getParentFile(), "outside");
        assertTrue(outside.mkdirs());

        page.resolved(PLUGIN, "release", new JSONObject().put("assetIds", new JSONArray().put(released).put("../outside")));
        assertFalse(new File(drafts(), released).exists());
        assertTrue(new File(drafts(), kept).exists());
        assertTrue(outside.exists());
    }

    @Test
    public void removesDraftsOfAnEarlierRunOnLoad() throws Exception {
        // The folder is made before the Page, and so before the plugin loads and runs its start-up
        // clean-up.
        File earlier = new File(drafts(), "0f8fad5b-d9cb-469f-a165-70867728950e");
        assertTrue(earlier.mkdirs());
        assertTrue(new File(earlier, "upload.jpg").createNewFile());
        Page page = new Page();
        // Calls run on the plugin's file thread after its start-up cleanup.
        page.resolved(PLUGIN, "release", new JSONObject().put("assetIds", new JSONArray()));
        assertFalse(earlier.exists());
    }
}
