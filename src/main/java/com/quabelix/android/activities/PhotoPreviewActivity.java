/*
 * Shows a stored photo in a custom view that draws it as a square centred on the canvas, resized
 * with the up and down direction keys. onCreate builds the path from the intent extra and checks
 * that the file exists, then either installs the Zoom view or shows a not-found toast and
 * finishes.
 */
package com.quabelix.android.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.FileHelper;

import java.io.File;

public class PhotoPreviewActivity extends ConfigActivity {

    public class Zoom extends View {
        private Drawable image = null;
        /**
         * Half the side of the drawn square, in pixels. Keys change it in steps of 10, and it
         * never drops below 10.
         */
        private int zoomControler = 240;

        public Zoom(Context context, String filePath) {
            super(context);
            try {
                // If decoding fails, image stays null, so the draw in onDraw throws and its catch
                // hands the exception to RB.handleInfo.
                image = Drawable.createFromPath(filePath);
            } catch (Exception e) {
                RB.handleInfo(e);
            }
            // Without focus, the view would not receive the direction-key events handled in
            // onKeyDown.
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            try {
                super.onDraw(canvas);
                // The bounds extend zoomControler from the centre in each direction. On a
                // 1080x1920 canvas with 240 they run from 300,720 to 780,1200, a 480-pixel square,
                // and the image is stretched to fit it whatever its own proportions.
                int x1 = (canvas.getWidth() / 2) - zoomControler;
                int y1 = (canvas.getHeight() / 2) - zoomControler;
                int x2 = (canvas.getWidth() / 2) + zoomControler;
                int y2 = (canvas.getHeight() / 2) + zoomControler;
                Log.i("PhotoPreviewActivity", "x1:" + x1 + " y1:" + y1 + " ,x2:" + x2 + " y2:" + y2);
                image.setBounds(x1, y1, x2, y2);
                image.draw(canvas);
            } catch (Exception e) {
                RB.handleInfo(e);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                image = null;
                finish();
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return super.onKeyDown(keyCode, event);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                zoomControler += 10;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                zoomControler -= 10;
            }
            // Clamping after the step makes repeated down presses stop at a 20-pixel square
            // instead of reaching zero or inverted bounds.
            if (zoomControler < 10) {
                zoomControler = 10;
            }
            invalidate();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        String photopath = "";
        try {
            // A missing extras bundle throws here and lands in the catch. A missing photo_path
            // extra instead gives a path ending in null, which the exists check below rejects.
            photopath = FileHelper.getFileDirectory(this).toString()
                    + "/photos/" + bundle.getString("photo_path");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.photo_not_found),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if ((new File(photopath)).exists()) {
            Zoom Zv = new Zoom(this, photopath);
            setContentView(Zv);
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.photo_not_found)
                            + photopath, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
