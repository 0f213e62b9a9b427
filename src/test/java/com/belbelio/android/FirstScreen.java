package com.belbelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.activity.TermsActivity;

/**
 * The app's start for a person: boots the manifest's Application and LAUNCHER activity under
 * Robolectric, prints the view tree and writes target/screenshots/first-screen.png; with
 * -Dbelbelio.register=NUMBER it registers that UK mobile number and goes on to home.
 * Not a test (no Test suffix): run through AppMain (README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {
    private static final List<Integer> MAIN_MENU_IDS = List.of(3, 4, 5, 6, 25, 27, 28, 29, 30, 43);

    @Test
    public void show() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch)) {
            show(controller.setup().visible().get(), "first-screen");
        }
        // With a UK mobile number given, a new user goes on as a person would: the number, the code
        // the server sent, the terms, the permission screen's "later", then the next start at home.
        String number = System.getProperty("belbelio.register", "");
        if (!number.isEmpty()) {
            RegistrationActivity registration = AppDriver.registerThroughScreens(number);
            TermsActivity terms = AppDriver.open(AppDriver.nextStarted(registration));
            show(terms, "terms");
            terms.findViewById(R.id.accept).performClick();
            Activity permissions = AppDriver.open(AppDriver.nextStarted(terms));
            show(permissions, "permissions");
            permissions.findViewById(R.id.later).performClick();
            Activity home = AppDriver.open(AppDriver.nextStarted(
                    Robolectric.buildActivity(RegistrationActivity.class).setup().get()));
            show(home, "home");
            // the screens of -Dbelbelio.screens in their hosts: the home's circle menu and toolbar open
            // these ids in MainMenuItemsActivity, the screens' own links the others in SimpleDefaultActivity
            for (String id : System.getProperty("belbelio.screens", "3,24").split(",")) {
                int screen = Integer.parseInt(id.trim());
                show(AppDriver.open(MAIN_MENU_IDS.contains(screen)
                        ? MainMenuItemsActivity.getMainMenuItemIntent(home, screen, "")
                        : SimpleDefaultActivity.getIntent(home, screen)), "screen-" + screen);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Showing " + activity.getClass().getName() + " (title \"" + activity.getTitle() + "\")");
        dump(root, 0);
        System.out.println("Screenshot: " + snapshot(root, name).getAbsolutePath());
    }

    /** Draws a view into target/screenshots/NAME.png. */
    static File snapshot(View root, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
        }
        if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
