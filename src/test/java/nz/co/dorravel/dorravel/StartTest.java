/*
 * A Robolectric test that resolves the launcher intent from the manifest, checks that it points to
 * LoginActivity and starts that activity through its full setup. It then walks the visible view
 * tree, collecting every non-empty text. It asserts that "Sign In" is among those texts and draws
 * the window into a PNG for inspection.
 */
package nz.co.dorravel.dorravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import nz.co.dorravel.dorravel.controllers.login.LoginActivity;

/**
 * The README's start command: opens the manifest's launcher activity with the stub API server up,
 * prints the texts it shows and saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Starts with fresh server data and no session, so nothing left from earlier tests changes
        // what the launcher shows.
        TestSupport.reset();
    }

    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // The class is loaded by the intent's name, so the activity actually built is the
        // manifest's launcher; setup() takes it through create, start, resume and visible.
        try (ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup()) {
            View root = controller.get().getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Visible on " + launch.getComponent().getShortClassName() + ":" + texts);
            // The collected texts are the failure message, so a failing run shows what the screen
            // held.
            assertTrue(texts.toString(), texts.toString().contains("Sign In"));

            // Native graphics mode makes draw produce real pixels; with the w411dp-h731dp-xhdpi
            // qualifiers (2x density), the decor view measures about 822 by 1462 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/start.png");
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees add
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text is appended as " [text]", giving output such as " [Sign In]".
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
