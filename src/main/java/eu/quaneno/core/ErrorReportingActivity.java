/*
 * Shows a crash stack trace passed in the "stackTrace" extra and sends it, together with the
 * device's ANDROID_ID, as a form-encoded POST to the address in the system property
 * quaneno.report.url or to a built-in default.
 */
package eu.quaneno.core;

import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;

public class ErrorReportingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_reporting);

        TextView stackTrace = findViewById(R.id.stack_trace);
        stackTrace.setText(getIntent().getStringExtra("stackTrace"));

        String params = "deviceId=" +
                Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) + "&";
        params += "errorMessage=" + Utils.urlEncode(getIntent().getStringExtra("stackTrace"));

        WebView myWebView = new WebView(this);
        myWebView.setBackgroundColor(0);
        // The WebView is never added to the layout and only issues the POST, whose body has the
        // form "deviceId=...&errorMessage=...".
        myWebView.postUrl(System.getProperty("quaneno.report.url", "http://reports.example:8080"), params.getBytes());
    }
}
