/*
 * Turns images chosen in the system photo picker into three cached JPEG drafts per image (preview,
 * display and upload) and reports their file URIs and sizes back to the web layer. pickImages
 * launches the picker, and pickImagesResult parses the returned URIs with the same contract, then
 * hands them to a single worker thread. On that thread each image is decoded to at most 2400 px on
 * the longer side. The display copy is written from it, then a scaled preview, then an upload copy
 * that is shrunk until it fits 1 MiB. Each image gets its own UUID-named directory under one cache
 * root, and release and startup cleanup delete those directories on the same thread.
 */
package com.elbero.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

@CapacitorPlugin(name = "RapportImagePreparation")
public final class RapportImagePreparationPlugin extends Plugin {
    private static final String TAG = "RapportImagePrep";
    /**
     * Requested limits are clamped into the range 1 to this value.
     */
    private static final int MAXIMUM_SELECTION_COUNT = 8;
    /**
     * Longest-side caps in pixels. Preview and upload are scaled from the bitmap decoded at the
     * display cap, so neither can exceed the display size.
     */
    private static final int PREVIEW_MAX_PIXEL = 480;
    private static final int DISPLAY_MAX_PIXEL = 2400;
    private static final int UPLOAD_MAX_PIXEL = 1800;
    /**
     * Floor for the upload shrink loop in writeBoundedUpload.
     */
    private static final int MINIMUM_UPLOAD_MAX_PIXEL = 640;
    /**
     * Compared against the length of the written file, not the bitmap's memory size.
     */
    private static final long UPLOAD_MAX_BYTES = 1024L * 1024L;
    /**
     * At each upload size these qualities are tried in order, and the first encoding that fits
     * wins.
     */
    private static final int[] UPLOAD_QUALITIES = new int[]{84, 76, 68, 60, 55, 48};

    /**
     * Preparation, release and cleanup all run on this one thread, so they execute one at a time
     * in the order they were submitted.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // This is queued before any preparation can be submitted, so stale drafts are gone before
        // new ones are written.
        fileExecutor.execute(this::removeAllDrafts);
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow discards queued tasks, so calls still waiting on a queued prepare or release
        // are never resolved by them.
        fileExecutor.shutdownNow();
    }

    @PluginMethod
    public void pickImages(final PluginCall call) {
        final int requestedLimit = call.getInt("limit", MAXIMUM_SELECTION_COUNT);
        // For example, a limit of 0 becomes 1, 20 becomes 8, and a missing limit uses 8.
        final int effectiveLimit = Math.max(1, Math.min(MAXIMUM_SELECTION_COUNT, requestedLimit));
        final PickVisualMediaRequest request =
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build();
        final Intent intent;
        // A limit of 1 uses the single-item contract. The result callback must pick the same
        // contract again to parse the returned intent.
        if (effectiveLimit == 1) {
            intent =
                    new ActivityResultContracts.PickVisualMedia()
                            .createIntent(getContext(), request);
        } else {
            intent =
                    new ActivityResultContracts.PickMultipleVisualMedia(effectiveLimit)
                            .createIntent(getContext(), request);
        }
        // The string must match the @ActivityCallback method name, and the saved call is passed
        // back so its "limit" can be read again.
        startActivityForResult(call, intent, "pickImagesResult");
    }

    @ActivityCallback
    private void pickImagesResult(final PluginCall call, final ActivityResult activityResult) {
        // A cancelled picker resolves with an empty results array instead of rejecting.
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            call.resolve(emptyResult());
            return;
        }

        // This recomputes the same limit as pickImages so the parsing contract matches the one
        // that launched the picker.
        final int requestedLimit = call.getInt("limit", MAXIMUM_SELECTION_COUNT);
        final int effectiveLimit = Math.max(1, Math.min(MAXIMUM_SELECTION_COUNT, requestedLimit));
        final List<Uri> uris;
        if (effectiveLimit == 1) {
            final Uri uri =
                    new ActivityResultContracts.PickVisualMedia()
                            .parseResult(activityResult.getResultCode(), activityResult.getData());
            uris = new ArrayList<>();
            if (uri != null) {
                uris.add(uri);
            }
        } else {
            uris =
                    new ActivityResultContracts.PickMultipleVisualMedia(effectiveLimit)
                            .parseResult(activityResult.getResultCode(), activityResult.getData());
        }

        // Covers a missing single result as well as an empty multi-select, and both resolve like a
        // cancel.
        if (uris == null || uris.isEmpty()) {
            call.resolve(emptyResult());
            return;
        }

        // Decoding and encoding happen on the worker thread, and the call is resolved from there
        // later.
        fileExecutor.execute(() -> prepareSelectedImages(call, uris));
    }

    @PluginMethod
    public void release(final PluginCall call) {
        // If assetIds is missing nothing is deleted, but the call still resolves.
        final JSArray assetIds = call.getArray("assetIds", new JSArray());
        fileExecutor.execute(
                () -> {
                    try {
                        for (final Object value : assetIds.toList()) {
                            // Only a value that parses as a UUID becomes a directory name. Other
                            // values are skipped silently.
                            removeDraft(String.valueOf(value));
                        }
                    } catch (final JSONException exception) {
                        Log.w(TAG, "Could not parse prepared image identifiers.", exception);
                    }
                    // This runs even after a parse failure, so the caller sees success either way.
                    call.resolve();
                });
    }

    /**
     * A failure on one image is logged and skipped. The call rejects only when no image succeeded;
     * for example, if 3 are picked and 1 fails, it resolves with 2 results.
     */
    private void prepareSelectedImages(final PluginCall call, final List<Uri> uris) {
        final JSArray results = new JSArray();
        for (final Uri uri : uris) {
            try {
                // prepareAsset deletes its own directory on failure, so a skipped image leaves no
                // draft behind.
                results.put(prepareAsset(uri).bridgeValue());
            } catch (final Exception exception) {
                Log.w(TAG, "Selected image could not be prepared.", exception);
            }
        }

        if (results.length() == 0) {
            call.reject("The selected images could not be prepared.", "IMAGE_PREPARATION_FAILED");
            return;
        }

        final JSObject result = new JSObject();
        result.put("results", results);
        call.resolve(result);
    }

    private PreparedAsset prepareAsset(final Uri sourceUri) throws IOException {
        // The lower-case UUID serves as the bridge id and the directory name, and its first 8
        // characters form the filename.
        final String assetId = UUID.randomUUID().toString().toLowerCase(Locale.US);
        final File directory = draftDirectory(assetId, true);
        final File previewFile = new File(directory, "preview.jpg");
        final File displayFile = new File(directory, "display.jpg");
        final File uploadFile = new File(directory, "upload.jpg");
        Bitmap original = null;
        try {
            // Every output is derived from this single decoded bitmap.
            original = decodeBoundedBitmap(sourceUri, DISPLAY_MAX_PIXEL);
            if (original == null) {
                throw new IOException("The selected image could not be decoded.");
            }

            // The display copy is encoded from the unscaled decode at quality 88, before any
            // scaling.
            writeJpeg(original, displayFile, 88);

            // scaleDown may return the original itself when it is already small enough.
            // recycleIfDistinct then leaves it alone so the upload step can still use it.
            final Bitmap previewBitmap = scaleDown(original, PREVIEW_MAX_PIXEL);
            try {
                writeJpeg(previewBitmap, previewFile, 78);
            } finally {
                recycleIfDistinct(previewBitmap, original);
            }

            final Bitmap uploadBitmap = scaleDown(original, UPLOAD_MAX_PIXEL);
            final ImageOutput uploadOutput;
            try {
                uploadOutput = writeBoundedUpload(uploadBitmap, uploadFile);
            } finally {
                recycleIfDistinct(uploadBitmap, original);
            }

            // The display dimensions reported are those of the decoded bitmap, not of the source
            // file.
            return new PreparedAsset(
                    assetId,
                    "chat-image-" + assetId.substring(0, 8) + ".jpg",
                    Uri.fromFile(previewFile).toString(),
                    Uri.fromFile(displayFile).toString(),
                    Uri.fromFile(uploadFile).toString(),
                    original.getWidth(),
                    original.getHeight(),
                    uploadOutput.width,
                    uploadOutput.height,
                    uploadOutput.bytes);
        } catch (final Exception exception) {
            // Any failure removes the partly written directory, and non-IO exceptions are wrapped
            // so callers only handle IOException.
            deleteRecursively(directory);
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException("The selected image could not be prepared.", exception);
        } finally {
            // The original is recycled on both success and failure. The returned asset holds only
            // strings and numbers, so nothing still references the bitmap.
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
        }
    }

    private Bitmap decodeBoundedBitmap(final Uri uri, final int maximumPixel) throws IOException {
        // From API 28 ImageDecoder scales while decoding to an exact target size, and older
        // releases fall back to power-of-two sampling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(getContext().getContentResolver(), uri),
                    (decoder, info, source) -> {
                        final Size size = info.getSize();
                        // For example, a 4000x3000 source with a cap of 2400 gets scale 0.6 and a
                        // target of 2400x1800. A source already within the cap decodes at full
                        // size.
                        final int largestSide = Math.max(size.getWidth(), size.getHeight());
                        // A software-backed bitmap is requested so writeJpeg can draw it onto a
                        // software Canvas.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                        // Returning true keeps a truncated or partly corrupt image instead of
                        // failing the decode.
                        decoder.setOnPartialImageListener(partialImage -> true);
                        if (largestSide > maximumPixel) {
                            final double scale = maximumPixel / (double) largestSide;
                            decoder.setTargetSize(
                                    Math.max(1, (int) Math.round(size.getWidth() * scale)),
                                    Math.max(1, (int) Math.round(size.getHeight() * scale)));
                        }
                    });
        }

        return decodeLegacyBoundedBitmap(uri, maximumPixel);
    }

    private Bitmap decodeLegacyBoundedBitmap(final Uri uri, final int maximumPixel)
            throws IOException {
        final ContentResolver resolver = getContext().getContentResolver();
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("The selected image is unavailable.");
            }
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // An unreadable header leaves the dimensions non-positive, and that is rejected here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("The selected image has invalid dimensions.");
        }

        final int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // The sample size doubles until the longest side fits. For example, with 5000 px and a cap
        // of 2400, 5000 and 2500 are too large, so the size becomes 4 and the result is about 1250
        // px, well below the cap.
        while (largestSide / sampleSize > maximumPixel) {
            sampleSize *= 2;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap;
        // The stream is reopened because the bounds pass consumed the first one.
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("The selected image is unavailable.");
            }
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new IOException("The selected image could not be decoded.");
        }

        // BitmapFactory does not apply the EXIF orientation tag, so it is read in a third pass and
        // applied here.
        final int orientation = readExifOrientation(resolver, uri);
        return applyExifOrientation(bitmap, orientation);
    }

    /**
     * A missing stream or any read failure falls back to normal orientation, so a bad tag never
     * fails the decode.
     */
    private int readExifOrientation(final ContentResolver resolver, final Uri uri) {
        try {
            final InputStream input = resolver.openInputStream(uri);
            if (input == null) {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            // The alias lets try-with-resources close the stream after ExifInterface has read it.
            try (InputStream ignored = input) {
                return new ExifInterface(input)
                        .getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (final IOException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Normal or unknown codes return the input unchanged without copying. Every other code builds
     * a transform and draws into a new bitmap.
     */
    private Bitmap applyExifOrientation(final Bitmap bitmap, final int orientation) {
        final Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }

        final Bitmap rotated =
                Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input is recycled only when a separate bitmap came back, so the caller always owns
        // exactly one bitmap.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * When the bitmap already fits, it returns the very same instance, so callers must compare
     * identity before recycling. For example, 2400x1800 with a cap of 480 gives scale 0.2 and a
     * 480x360 result.
     */
    private Bitmap scaleDown(final Bitmap source, final int maximumPixel) {
        final int largestSide = Math.max(source.getWidth(), source.getHeight());
        if (largestSide <= maximumPixel) {
            return source;
        }
        final double scale = maximumPixel / (double) largestSide;
        final int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        final int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Each attempt overwrites uploadFile. On success the file holds the encoding whose size and
     * dimensions are returned, and only bitmaps scaled here are recycled, never the caller's.
     */
    private ImageOutput writeBoundedUpload(final Bitmap original, final File uploadFile)
            throws IOException {
        Bitmap current = original;
        boolean currentOwned = false;
        try {
            // Tries each quality from highest to lowest at the current size. If none fits in 1
            // MiB, the longer side shrinks by 18%, but not below 640. For example, 1800 goes to
            // 1476, 1210, 992, 813, 666 and then 640. Once 640 has been tried, the next size does
            // not shrink, so the loop breaks and the method throws. An image below 640 is tried
            // once at its own size.
            do {
                for (final int quality : UPLOAD_QUALITIES) {
                    writeJpeg(current, uploadFile, quality);
                    // The size is measured from disk after each write, because the encoded length
                    // can't be known in advance.
                    final long size = uploadFile.length();
                    if (size <= UPLOAD_MAX_BYTES) {
                        return new ImageOutput(current.getWidth(), current.getHeight(), size);
                    }
                }

                final int largestSide = Math.max(current.getWidth(), current.getHeight());
                final int nextLargestSide =
                        Math.max(MINIMUM_UPLOAD_MAX_PIXEL, (int) Math.floor(largestSide * 0.82));
                if (nextLargestSide >= largestSide) {
                    break;
                }
                final Bitmap next = scaleDown(current, nextLargestSide);
                // The previous intermediate is recycled only after the next bitmap has been scaled
                // from it.
                if (currentOwned && current != original && !current.isRecycled()) {
                    current.recycle();
                }
                current = next;
                currentOwned = current != original;
            } while (Math.max(current.getWidth(), current.getHeight()) >= MINIMUM_UPLOAD_MAX_PIXEL);
        } finally {
            if (currentOwned && current != original && !current.isRecycled()) {
                current.recycle();
            }
        }
        // Reached only when no size and quality fit. The over-limit file left here is removed by
        // prepareAsset's failure cleanup.
        throw new IOException("The prepared upload image is still too large.");
    }

    /**
     * Bitmaps with alpha are first drawn over white, so transparent areas come out white in the
     * JPEG.
     */
    private void writeJpeg(final Bitmap source, final File destination, final int quality)
            throws IOException {
        final Bitmap opaque;
        if (source.hasAlpha()) {
            opaque =
                    Bitmap.createBitmap(
                            source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, 0, 0, null);
        } else {
            opaque = source;
        }
        try (BufferedOutputStream output =
                new BufferedOutputStream(new FileOutputStream(destination))) {
            // A false return from compress becomes an IOException, and the finally block still
            // recycles any flattened copy.
            if (!opaque.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                throw new IOException("The prepared image could not be encoded.");
            }
        } finally {
            recycleIfDistinct(opaque, source);
        }
    }

    /**
     * With create set to false it only builds the path, so cleanup can run when the directory does
     * not exist.
     */
    private File draftRoot(final boolean create) throws IOException {
        final File root = new File(getContext().getCacheDir(), "rapport-image-drafts");
        if (create && !root.exists() && !root.mkdirs()) {
            throw new IOException("The prepared image cache could not be created.");
        }
        return root;
    }

    private File draftDirectory(final String assetId, final boolean create) throws IOException {
        try {
            // Ids that UUID.fromString rejects never reach path construction.
            UUID.fromString(assetId);
        } catch (final IllegalArgumentException exception) {
            throw new IOException("Invalid prepared image identifier.", exception);
        }
        final File directory = new File(draftRoot(create), assetId);
        if (create && !directory.exists() && !directory.mkdirs()) {
            throw new IOException("The prepared image directory could not be created.");
        }
        return directory;
    }

    private void removeDraft(final String assetId) {
        try {
            // A directory that does not exist is a no-op inside deleteRecursively.
            deleteRecursively(draftDirectory(assetId, false));
        } catch (final IOException ignored) {
            // The identifier was malformed; no path was constructed.
        }
    }

    private void removeAllDrafts() {
        try {
            // This removes the root itself too, and draftRoot recreates it on the next
            // preparation.
            deleteRecursively(draftRoot(false));
        } catch (final IOException exception) {
            Log.w(TAG, "Prepared image cache could not be cleared.", exception);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Failures are
     * logged rather than thrown, so the rest of the tree is still attempted.
     */
    private void deleteRecursively(final File file) {
        if (file == null || !file.exists()) {
            return;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Prepared image cache entry could not be deleted: " + file.getName());
        }
    }

    /**
     * This guards the cases where scaleDown or writeJpeg returned the input itself, which must
     * stay usable.
     */
    private void recycleIfDistinct(final Bitmap candidate, final Bitmap retained) {
        if (candidate != null && candidate != retained && !candidate.isRecycled()) {
            candidate.recycle();
        }
    }

    /**
     * It has the same shape as a successful result, so the web layer handles a cancel like an
     * empty pick.
     */
    private JSObject emptyResult() {
        final JSObject result = new JSObject();
        result.put("results", new JSArray());
        return result;
    }

    /**
     * Holds the size and byte length of the upload encoding that fit the limit.
     */
    private static final class ImageOutput {
        final int width;
        final int height;
        final long bytes;

        ImageOutput(final int width, final int height, final long bytes) {
            this.width = width;
            this.height = height;
            this.bytes = bytes;
        }
    }

    private static final class PreparedAsset {
        final String assetId;
        final String filename;
        final String previewUri;
        final String displayUri;
        final String uploadUri;
        final int displayWidth;
        final int displayHeight;
        final int uploadWidth;
        final int uploadHeight;
        final long uploadBytes;

        PreparedAsset(
                final String assetId,
                final String filename,
                final String previewUri,
                final String displayUri,
                final String uploadUri,
                final int displayWidth,
                final int displayHeight,
                final int uploadWidth,
                final int uploadHeight,
                final long uploadBytes) {
            this.assetId = assetId;
            this.filename = filename;
            this.previewUri = previewUri;
            this.displayUri = displayUri;
            this.uploadUri = uploadUri;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.uploadWidth = uploadWidth;
            this.uploadHeight = uploadHeight;
            this.uploadBytes = uploadBytes;
        }

        /**
         * mimeType is fixed because all three outputs are always JPEG.
         */
        JSObject bridgeValue() {
            final JSObject result = new JSObject();
            result.put("assetId", assetId);
            result.put("filename", filename);
            result.put("previewUri", previewUri);
            result.put("displayUri", displayUri);
            result.put("uploadUri", uploadUri);
            result.put("mimeType", "image/jpeg");
            result.put("displayWidth", displayWidth);
            result.put("displayHeight", displayHeight);
            result.put("uploadWidth", uploadWidth);
            result.put("uploadHeight", uploadHeight);
            result.put("uploadBytes", uploadBytes);
            return result;
        }
    }
}
