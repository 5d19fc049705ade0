/*
 * Launches the app as a launcher would, prints the text on its main screen and, when native
 * graphics are on, saves a picture of the screen. The service, VPN consent and billing are
 * installed first, so the screen starts as it would on a set-up device.
 */
package com.ixvedex.droidvpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): opens the app as the launcher does, on Robolectric as the device, prints
 * what the main screen shows and, where the native graphics runtime exists (x86_64), writes a
 * picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.installService();
        Host.grantVpnConsent();
        Host.installBilling();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainGUIActivity.class);
        Activity activity = Robolectric.buildActivity(MainGUIActivity.class, launcher).setup().get();
        ListView list = activity.findViewById(R.id.server_listview);
        // The output is only printed after the server list has loaded past its placeholder.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen shows:");
        printTexts(root);

        // The robolectric.graphicsMode system property chooses between drawing the picture and
        // printing a note instead.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap is sized from the laid-out decor view, so layout must already have run
            // during setup.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } else {
            System.out.println("No picture drawn: the native graphics runtime exists for x86_64 only.");
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView, which also covers button
     * labels. A view that is not VISIBLE is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // ListView children are not visited, so server rows are not printed one by one.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
