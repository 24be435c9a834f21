package com.priverio.dalailmerdu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start. Android is the host; here Robolectric is: this opens the launcher screen
 * as the launcher would, lets the host's part run (Host), prints the text the screen shows and
 * writes a screenshot of its window to target/screenshot.png. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Context.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Audio627925 screen = Robolectric.buildActivity(Audio627925.class, launch).setup().get();
        host.settle();

        View window = screen.getWindow().getDecorView();
        print(window);

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints each shown text, and the word of each shown image button.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println(((TextView) view).getText());
        } else if ((view instanceof ImageView) && (view.getContentDescription() != null)) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
