package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: runs the main looper in real time and starts the activities that the app asks for. */
public class Host {

    /**
     * As a new app process: no caches from an earlier test's app, no Picasso bound to an earlier app, Picasso's
     * provider installed as Android installs the merged manifest's providers (Robolectric does not), and
     * FileProvider's roots read anew for this test's directories.
     */
    public static void newProcess() throws Exception {
        RPGCampaignManagerApp.groupsList = null;
        RPGCampaignManagerApp.pinSettingList = null;
        java.lang.reflect.Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.cytevo.rpg.campaign.manager.com.squareup.picasso");
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds or the seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }

    public static void idle(double seconds) {
        idleUntil(() -> false, seconds);
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each activity that the app asks for, until it asks for none within the seconds; returns the last one. */
    public static Activity follow(Activity current, double seconds) {
        while (true) {
            Intent next = nextStarted(seconds);
            if (next == null || next.getComponent() == null) return current;
            current = launch(next);
        }
    }

    /** The next activity that the app asks for within the seconds, or null. */
    public static Intent nextStarted(double seconds) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, seconds);
        return next[0];
    }

    /** A plain name or title as the app's editors save it, in HTML. */
    public static String saved(String text) {
        return Html.toHtml(new SpannedString(text)).trim();
    }

    /** The first view under root, depth first, that matches. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        return null;
    }

    /** The first text view under root that shows the text. */
    public static TextView find(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first view under root of the type. */
    public static <T> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** The texts and hints shown on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
            else if (v instanceof EditText && ((EditText) v).getHint() != null) out.add("[" + ((EditText) v).getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
