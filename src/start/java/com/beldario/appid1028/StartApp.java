/*
 * Drives the app from its splash screen under Robolectric, with native graphics and a fixed
 * 411x731 dp screen. AppFlow.follow launches each started activity in turn and waits up to 15 s
 * for the next one. For every screen the visitor prints the activity class and each visible
 * non-empty text, then draws the decor view into a bitmap and saves it as a PNG in target/screens.
 */
package com.beldario.appid1028;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1028.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (its host): launches the launcher, follows each started
 * activity through its lifecycle, prints each screen's activity and visible texts, and writes a
 * screenshot of each screen to target/screens/. Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        final File dir = new File("target/screens");
        // The boolean result is ignored: it is false when the folder already exists, and only the
        // folder's existence matters for the PNG writes below.
        dir.mkdirs();
        AppFlow.follow(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), 15000,
                new AppFlow.Visitor() {
                    @Override
                    public void visit(int screen, Activity activity) throws Exception {
                        System.out.println("== Screen " + screen + ": " + activity.getClass().getName());
                        View root = activity.getWindow().getDecorView();
                        printTexts(root);
                        // A view that is not laid out has zero width or height, which createBitmap
                        // rejects, so each side is kept at 1 pixel or more.
                        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                                Bitmap.Config.ARGB_8888);
                        root.draw(new Canvas(bitmap));
                        // Files are named by screen index and simple class name, e.g.
                        // 0-SplashActivity.png, so a rerun overwrites the same files.
                        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
                        try (FileOutputStream out = new FileOutputStream(png)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        System.out.println("   screenshot: " + png.getPath());
                    }
                });
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
