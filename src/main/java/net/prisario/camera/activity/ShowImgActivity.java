/*
 * Displays the bitmap stored in BitmapSaver under the key "bitmap" in a single ImageView. The
 * entry stays in BitmapSaver after it is read.
 */
package net.prisario.camera.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import hd.sweet.selfie.beauty.candy.camera.R;
import net.prisario.engine.camera.BitmapSaver;

/**
 * Shows the picture just taken, which CameraActivity hands over through BitmapSaver under
 * "bitmap".
 */
public class ShowImgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_img);
        ImageView imageView = findViewById(R.id.iv_show_img);
        // Reads whatever is stored under the key at creation time, which is null if nothing was
        // put.
        imageView.setImageBitmap(BitmapSaver.get("bitmap"));
    }
}
