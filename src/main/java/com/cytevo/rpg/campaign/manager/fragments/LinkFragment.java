/*
 * A form that takes a link name and URL and reports through OnFragmentDataExchange whether the
 * link is usable. Both text watchers, checkValidate and the onCreateView start-up report validity,
 * which only the URL field decides, in a Bundle with "valid" and usually "type" 0, plus "url" and
 * "name" when valid. One Bundle instance is reused for every report and cleared on invalid ones,
 * so a receiver that keeps the reference sees it change later.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.rpg.campaign.manager.R;

public class LinkFragment extends Fragment {

    private EditText link_name;
    private EditText link_url;
    /**
     * The one Bundle reused for all reports, created on demand by whichever path runs first.
     */
    private Bundle data;
    private OnFragmentDataExchange listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_link, container, false);

        link_url = (EditText)rootView.findViewById(R.id.link_url);
        link_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (data == null) {
                    data = new Bundle();
                }
                // Valid reports overwrite keys without clearing, so a later valid report replaces
                // "url" and "name".
                if (validate(s.toString())) {
                    if (listener != null) {
                        data.putInt("type",0);
                        data.putBoolean("valid",true);
                        data.putString("url",s.toString());
                        // link_name is assigned after this watcher is registered, so before that
                        // point the name is left out.
                        if (link_name != null) {
                            data.putString("name",link_name.getText().toString());
                        }
                        listener.onFragmentData(data);
                    }
                } else {
                    if (listener != null) {
                        // Clearing drops the url and name of an earlier valid report, for example
                        // typing "ab" after "abc" sends valid false with no url.
                        data.clear();
                        data.putInt("type",0);
                        data.putBoolean("valid",false);
                        listener.onFragmentData(data);
                    }
                }
            }
        });

        link_name = (EditText)rootView.findViewById(R.id.link_name);
        link_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (data == null) {
                    data = new Bundle();
                }
                // A name change re-reports validity, which still depends only on the URL text.
                if (link_url != null) {
                    if (validate(link_url.getText().toString())) {
                        if (listener != null) {
                            data.putInt("type", 0);
                            data.putBoolean("valid", true);
                            data.putString("url", link_url.getText().toString());
                            data.putString("name", s.toString());
                            listener.onFragmentData(data);
                        }
                    } else {
                        if (listener != null) {
                            data.clear();
                            data.putInt("type", 0);
                            data.putBoolean("valid", false);
                            listener.onFragmentData(data);
                        }
                    }
                }
            }
        });

        // Initial report is always invalid and carries no "type" key. It is skipped when no
        // listener is set yet, as after the fragment is recreated.
        if (data == null) {
            data = new Bundle();
        }
        data.clear();
        data.putBoolean("valid",false);
        if (listener != null) {
            listener.onFragmentData(data);
        }

        return rootView;
    }

    /**
     * Recomputes validity from both fields and reports it; onResume calls it, and a host can too.
     */
    public void checkValidate() {
        if (data == null) {
            data = new Bundle();
        }
        // A valid report needs both fields inflated; otherwise the result counts as invalid.
        if (link_url != null && link_name != null && validate(link_url.getText().toString())) {
            if (listener != null) {
                data.putInt("type", 0);
                data.putBoolean("valid", true);
                data.putString("url", link_url.getText().toString());
                data.putString("name", link_name.getText().toString());
                listener.onFragmentData(data);
            }
        } else {
            // The Bundle is cleared even when no listener is set, so no stale url or name stays in
            // it.
            data.clear();
            data.putInt("type", 0);
            data.putBoolean("valid", false);
            if (listener != null) {
                listener.onFragmentData(data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the initial invalid report, so URL text restored into the field yields a
        // valid report.
        checkValidate();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * setText("") fires the URL watcher, which already reports invalid because an empty string is
     * shorter than three characters; the explicit report below follows it.
     */
    private void clearSearch() {
        if (link_name != null) {link_name.setText("");}
        if (link_url != null) {
            link_url.setText("");
            link_url.setError(null);
        }
        if (listener != null) {
            if (data == null) {
                data = new Bundle();
            }
            data.clear();
            data.putInt("type",0);
            data.putBoolean("valid",false);
            listener.onFragmentData(data);
        }
    }

    /**
     * A null link counts as valid; otherwise at least three characters are needed, for example
     * "ab" fails and "a.b" passes, with no format check.
     */
    private boolean validate(String link) {
        return (link == null || link.length() >= 3);
    }

    /**
     * A listener set before onCreateView also receives the initial invalid report.
     */
    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
