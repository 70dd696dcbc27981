/*
 * Shows an update prompt built from the url and updateIntro extras of its starting intent.
 * Download opens the url in an external viewer, Later stores the current time under lCheckVersion
 * and Never stores zero there; each button then closes the screen.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public final class ActivityCustomDialog extends Activity {
    private String httpURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_custom_dialog);
        this.setTitle(String.format("%s - 已有新版本", App.NAME));

        Bundle opData = getIntent().getExtras();

        //getting the url
        this.httpURL = opData.getString("url");

        //getting the description
        String updateIntro = opData.getString("updateIntro");

        final String text = updateIntro.trim();
        // When the intro is empty, the layout's own text is left in place.
        if (!TextUtils.isEmpty(updateIntro)) {
            ((TextView) findViewById(R.id.mtvMain)).setText("更新说明：\n".concat(text));
        }

        findViewById(R.id.mbtnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(httpURL)));
                ActivityCustomDialog.this.finish();
            }
        });

        findViewById(R.id.mbtnLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the value is saved before the screen closes.
                App.getSharedPreferences().edit().putLong("lCheckVersion", System.currentTimeMillis()).commit();
                ActivityCustomDialog.this.finish();
            }
        });

        findViewById(R.id.mbtnNever).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getSharedPreferences().edit().putLong("lCheckVersion", 0L).commit();
                ActivityCustomDialog.this.finish();
            }
        });
    }
}
