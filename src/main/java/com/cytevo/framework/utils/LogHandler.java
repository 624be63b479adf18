/*
 * Shows a changelog dialog once for each new version number. The first string of the list holds
 * the version number; mustShowLog compares it with the one stored in the "LOG" preferences. When
 * it is newer, or the show is forced, showLog stores it and lists the remaining lines in a
 * RecyclerView inside a dialog: either all of them or only the first section, which ends at the
 * second "HEADER_" line.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.adapters.LogAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class LogHandler {
    private static LogHandler instance;

    public static LogHandler getInstance() {
        return instance != null ? instance : (instance = new LogHandler());
    }

    /**
     * Verifica se deve mostrare il LOG
     */
    private boolean mustShowLog(Context context, int numero) {
        String target = "currentVersion";
        SharedPreferences prefs = context.getSharedPreferences("LOG", Context.MODE_PRIVATE);
        // The default -1 means a fresh install shows any version from 0 up; with 5 stored, numero
        // 6 shows the log and numero 5 does not.
        int currNumber = prefs.getInt(target, -1);
        return currNumber < numero;
    }

    public void showLog(Context context, ArrayList<String> log, boolean showFullLog, boolean forceShow) {
        // The list needs the version plus at least one line; a list of one entry does nothing.
        if (log != null && log.size() > 1) {
            try {
                // A non-numeric first entry throws NumberFormatException, caught below, so no
                // dialog appears and nothing is stored.
                if (forceShow || mustShowLog(context, Integer.parseInt(log.get(0)))) {
                    // Storiamo in memoria
                    String target = "currentVersion";
                    // The number is stored before the dialog opens, so the log is not shown again
                    // even if the dialog never appears; a forced show also overwrites it, possibly
                    // with a lower number.
                    context.getSharedPreferences("LOG", Context.MODE_PRIVATE)
                            .edit()
                            .putInt(target, Integer.parseInt(log.get(0)))
                            .apply();

                    // Ok mostriamo il log
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setTitle(R.string.changelog);
                    builder.setPositiveButton(R.string.framework_ok, (dialog, which) -> {
                    });

                    // Istanziamo la vista
                    View viewRecycler = LayoutInflater.from(context).inflate(R.layout.framework_view_recyclerview, null);
                    // The RecyclerView in the inflated layout holds the changelog lines through a
                    // LogAdapter.
                    builder.setView(viewRecycler);

                    // Istanziamo il RecyclerView
                    RecyclerView recyclerView = viewRecycler.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setNestedScrollingEnabled(false);
                    // Creiamo l'adapter e lo settiamo
                    LogAdapter adapter = new LogAdapter(context);
                    recyclerView.setAdapter(adapter);
                    // Alimentiamo la lista
                    // Una copia senza il numero di versione: la lista del chiamante resta intatta
                    log = new ArrayList<>(log.subList(1, log.size()));

                    // The version entry has already been dropped from the copy, so both branches
                    // list only changelog lines.
                    if (showFullLog) {
                        // Log intero
                        adapter.setList(log);
                    } else {
                        // Mostriamo solo la prima release disponibile
                        ArrayList<String> newLog = new ArrayList<>();

                        // Keeps every line before the second "HEADER_" line;
                        // ["HEADER_2","a","HEADER_1","b"] gives ["HEADER_2","a"], and lines before
                        // the first header are kept too.
                        boolean firstVersionEnounteredThrowed = false;

                        // Cerchiamo la prima release
                        for (String s : log) {
                            if (s.startsWith("HEADER_")) {
                                if (firstVersionEnounteredThrowed) {
                                    break;
                                } else {
                                    firstVersionEnounteredThrowed = true;
                                }
                            }
                            newLog.add(s);
                        }

                        adapter.setList(newLog);
                    }
                    builder.show();
                }
            } catch (Throwable e) {
                // Any failure, including inflation or dialog errors, is printed and dropped.
                e.printStackTrace();
            }
        }
    }

    public void showLog(Context context, ArrayList<String> log) {
        // Defaults to the first section only, shown only for a newer version.
        showLog(context, log, false, false);
    }
}
