package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app in Robolectric, its host, from its launcher: the real
 * Application, then each activity that the app starts. Prints the activity shown and the texts on
 * its screen, and saves a screenshot to target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
        Activity shown = Host.follow(Host.launch(launcher), 5);
        Host.idle(2);
        System.out.println("Activity shown: " + shown.getClass().getName());
        for (String text : Host.texts(shown)) System.out.println("  " + text);
        Host.screenshot(shown, "target/start.png");
        System.out.println("Screenshot: target/start.png");
    }
}
