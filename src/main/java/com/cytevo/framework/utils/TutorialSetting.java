/*
 * Abstract source of each tutorial's title, message and drawable resource IDs, with TAG prefixing
 * its preference keys.
 */
package com.cytevo.framework.utils;

public abstract class TutorialSetting {

    public String TAG;

    abstract public int getTutorialTitle(int tutorialID);

    abstract public int getTutorialMsg(int tutorialID);

    abstract public int getTutorialDrawable(int tutorialID);

    public String getTag() {
        return TAG;
    }
}
