/*
 * The start, under Robolectric (the host here): starts the bus API stand-in, launches the launcher
 * screen named by -Dscreen the way the launcher does (its MAIN/LAUNCHER intent from the manifest),
 * lets its loads finish, prints what the screen shows and writes a PNG of its window under target/.
 * -Dphone=NUMBER saves a phone first, as the phone settings screen would have done.
 */
package bravatra.sanavto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bravatra.sanavto.utils.SaveData;
import stubs.BusApiServer;

/**
 * Runs as a single JUnit test under Robolectric. Native graphics mode is on, so drawing the window
 * into the Bitmap at the end produces real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is started before the screen, so the requests the screen makes on launch
        // reach it.
        new BusApiServer().start();
        String screen = System.getProperty("screen", "RacesSearchActivity");
        Context context = RuntimeEnvironment.getApplication();
        // The phone is saved before the activity is built, so the screen finds it when it is
        // created.
        if (System.getProperty("phone") != null) {
            new SaveData(context).putPhoneNumber(System.getProperty("phone"));
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        String name = null;
        // Names are matched on "." + screen, so "SearchActivity" does not match
        // "RacesSearchActivity"; if several names match, the last one wins.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("No launcher screen named " + screen);
        }
        // An explicit intent to the resolved class, with the new-task flag a launcher adds.
        launcher.setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), launcher).setup().get();
        // Sixty rounds of idling the main looper with 50 ms pauses give roughly three seconds.
        // Background answers can arrive during the pauses, and their posted results run on the
        // next idle.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("== " + screen + ": " + activity.getTitle());
        View window = activity.getWindow().getDecorView();
        print(window);
        // Only the most recently created dialog is checked, and it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // The decor view must have been laid out to a size above zero; createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView, including buttons and edit
     * fields, which are TextViews too. A view that is not VISIBLE is skipped together with
     * everything under it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
