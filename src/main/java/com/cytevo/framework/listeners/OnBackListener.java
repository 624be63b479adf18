package com.cytevo.framework.listeners;

public interface OnBackListener {
    // back pressed action, eg confirm an action, such as save a text before close it
    void onBackPressed();
}
