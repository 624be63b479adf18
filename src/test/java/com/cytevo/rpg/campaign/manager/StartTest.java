/*
 * Launches SelectActivity with no Parse user logged in and hands that launch to Host.follow with a
 * limit of 3. It then expects a LoginMainPageActivity whose screen texts include "[Email]". The
 * logOut step has to come first so that an earlier test's user cannot change where the launch
 * ends.
 */
package com.cytevo.rpg.campaign.manager;

import android.app.Activity;
import android.content.Intent;

import com.cytevo.rpg.campaign.manager.activities.LoginMainPageActivity;
import com.cytevo.rpg.campaign.manager.activities.SelectActivity;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherArrivesAtTheLoginScreen() {
        // As on a fresh install: no user from an earlier test.
        ParseUser.logOut();
        Activity shown = Host.follow(Host.launch(new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class)), 3);
        assertTrue(shown instanceof LoginMainPageActivity);
        // contains checks for an equal element, so one entry must be exactly "[Email]", brackets
        // included.
        assertTrue(Host.texts(shown).contains("[Email]"));
    }
}
