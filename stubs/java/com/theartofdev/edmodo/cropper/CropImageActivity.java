// Stand-in for Android-Image-Cropper 2.x (not served here): crops the largest centred rectangle of the requested aspect, within the size limits.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The user can only accept the shown crop, not move or resize a crop window as in the library's
 * activity.
 */
public class CropImageActivity extends Activity {
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            cropped = crop((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE));
        } catch (Exception e) {
            finishWithResult(null, e);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(cropped);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finishWithResult(save(), null);
                } catch (IOException e) {
                    finishWithResult(null, e);
                }
            }
        });
        root.addView(cropButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Bitmap crop(Uri source) throws IOException {
        Intent intent = getIntent();
        int[] min = intent.hasExtra(CropImage.EXTRA_MIN_SIZE) ? intent.getIntArrayExtra(CropImage.EXTRA_MIN_SIZE) : new int[]{0, 0};
        int[] max = intent.hasExtra(CropImage.EXTRA_MAX_SIZE) ? intent.getIntArrayExtra(CropImage.EXTRA_MAX_SIZE)
                : new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE};
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        int[] size = cropSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= max[0] && size[1] / (options.inSampleSize * 2) >= max[1]) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + source);
        }
        size = cropSize(bitmap.getWidth(), bitmap.getHeight());
        float scale = Math.min(1f, Math.min((float) max[0] / size[0], (float) max[1] / size[1]));
        // Resamples the crop to fit within the min and max sizes, enlarging it when it is too
        // small; the library instead limits how small or large the user's crop window may be and
        // does not resample the result to meet them.
        scale = Math.max(scale, Math.max((float) min[0] / size[0], (float) min[1] / size[1]));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size[0]) / 2, (bitmap.getHeight() - size[1]) / 2,
                size[0], size[1], matrix, true);
    }

    private int[] cropSize(int width, int height) {
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if (!getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false) || aspectX <= 0 || aspectY <= 0) {
            return new int[]{width, height};
        }
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight <= height) {
            return new int[]{width, cropHeight};
        }
        return new int[]{(int) ((long) height * aspectX / aspectY), height};
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream stream = getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    private Uri save() throws IOException {
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private void finishWithResult(Uri uri, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_RESULT_URI, uri);
        data.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
