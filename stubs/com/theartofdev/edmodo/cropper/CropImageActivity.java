/*
 * Imitates the library's crop screen: it decodes the source image, cuts the largest centred part
 * with the requested aspect ratio, shows that part with Cancel and OK, and on OK writes it as PNG
 * to the output Uri.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Android-Image-Cropper's CropImageActivity: shows the image cut to the requested
 * aspect ratio (a centred crop, scaled down to the requested size) and, on OK, writes it as PNG
 * to the output Uri and returns RESULT_OK with that Uri as data. Cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    private Bitmap cropped;
    private Uri output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        int width = intent.getIntExtra(CropImage.EXTRA_WIDTH, 0);
        int height = intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0);

        Bitmap bitmap = null;
        if (source != null) {
            try (InputStream in = "file".equals(source.getScheme())
                    ? new FileInputStream(source.getPath()) : getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                bitmap = null;
            }
        }
        if (bitmap == null || output == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The crop window is fixed at the centre here, while the library's screen lets the user
        // move and resize it.
        cropped = crop(bitmap, width, height);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(cropped);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> save());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    /** The largest centred part with the aspect ratio width:height, scaled down to width x height. */
    static Bitmap crop(Bitmap source, int width, int height) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        int cw = sw;
        int ch = sh;
        if (width > 0 && height > 0) {
            if ((long) sw * height > (long) sh * width)
                cw = (int) ((long) sh * width / height);
            else
                ch = (int) ((long) sw * height / width);
        }
        Bitmap result = Bitmap.createBitmap(source, (sw - cw) / 2, (sh - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
        if (width > 0 && height > 0 && (result.getWidth() > width || result.getHeight() > height))
            result = Bitmap.createScaledBitmap(result, width, height, true);
        return result;
    }

    private void save() {
        try (OutputStream out = "file".equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().setData(output));
        finish();
    }
}
