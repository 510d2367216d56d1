/*
 * Launches the radio screen through AndroidHost and prints what it shows: the toolbar title, each
 * laid-out station row, the track title, the time, and whether play or pause shows. It then draws
 * the window's decor view into a bitmap and saves it as a PNG. Nothing is asserted; the output is
 * for a person to read.
 */
package com.mivorio.dev628627.app653478;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android (here Robolectric, through AndroidHost) opens the radio screen, which loads
 * its playlist; prints what the screen shows and writes its picture to target/radio-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioScreenExample {
    @Test
    public void showRadioScreen() throws Exception {
        Radio185958 radio = new AndroidHost().launch().get();
        System.out.println("Toolbar: " + radio.getSupportActionBar().getTitle());
        RecyclerView list = radio.findViewById(R.id.recycler);
        // getChildCount counts only rows the RecyclerView has laid out, not every adapter item, so
        // stations scrolled off screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Station " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.playlist_item_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.playlist_item_description)).getText());
        }
        System.out.println("Track title: " + ((TextView) radio.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) radio.findViewById(R.id.time_current)).getText());
        // Only the play button's visibility is checked: when it is not VISIBLE the line says
        // pause, whatever the pause button shows.
        System.out.println("Shows: " + (radio.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));

        View screen = radio.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
        // decor view must already be laid out; NATIVE graphics mode is what lets draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException when the target folder does not exist.
        File png = new File("target/radio-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
