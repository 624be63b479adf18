/*
 * Pairs a View with an id string; both fields stay null until assigned.
 */
package com.cytevo.rpg.campaign.manager.items;

import android.view.View;

public class LinkerView {
    public View v;
    public String pvId;
}
