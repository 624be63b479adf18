/*
 * Shows the terms page in a WebView and stores the user's choice as hasConsented in the "CONSENT"
 * preferences, 1 for accept and 0 for reject, then closes. Back is swallowed, so the screen closes
 * only through one of the two buttons.
 */
package com.cytevo.framework.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.R;

public class ConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.framework_acitivity_consent);

        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("https://www.consent-host.example/terms.html");

        findViewById(R.id.reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences("CONSENT", 0);
                // apply() writes to disk in the background. Readers of the same preferences see
                // the new value in memory right away.
                pref.edit().putInt("hasConsented", 0).apply();

                finish();
            }
        });

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences("CONSENT", 0);
                pref.edit().putInt("hasConsented", 1).apply();

                finish();
            }
        });
    }

    /**
     * Overridden without calling super, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
