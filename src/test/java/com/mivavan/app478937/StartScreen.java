/*
 * Opens one screen through Host as its launcher entry does, with every simulated track two minutes
 * long. It reports the screen in two ways: a depth-first print of its visible views, and a PNG
 * drawn from its decor view. When no class of the requested name exists it prints a note and
 * returns, so the test still passes.
 */
package com.mivavan.app478937;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start example: opens the audio screen named by -Dscreen (default Audio412078) as its
 * launcher entry does, prints what it shows and writes target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Read from the JVM system property "screen", as set by -Dscreen=Audio412078.
        String name = System.getProperty("screen", "Audio412078");
        Class<? extends Activity> type;
        try {
            type = Class.forName("com.mivavan.app478937." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(name + " is not built yet");
            return;
        }
        // the device's part: every track is two minutes long and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        Host host = new Host();
        Activity activity = host.open(type);
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        // Sized to the decor view as laid out by setup; the NATIVE graphics mode makes draw render
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // The quality of 100 has no effect, since PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/" + name + ".png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print an empty id.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Button extends TextView, so buttons are excluded here and printed as buttons below; text
        // views with empty text print nothing.
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("Text " + id + ": " + text);
            }
        } else if (view instanceof ImageButton || view instanceof android.widget.Button) {
            System.out.println("Button " + id + (view.isEnabled() ? " enabled" : " disabled"));
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println("Seek bar " + bar.getProgress() + "/" + bar.getMax());
        }
        // A group is printed before its children, which follow in index order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
