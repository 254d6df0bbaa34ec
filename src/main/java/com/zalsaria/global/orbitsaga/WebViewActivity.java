/*
 * Shows the page named by the "URL" extra in a window sized to 90% of the screen, with JavaScript
 * on and the page fitted to the view width. RedirectFixer handles every link: an "orbit" link ends
 * the activity and returns its URI as the result, and any other link loads in the same view.
 * closeActivity takes a View so it can serve as a click handler, and it finishes without setting a
 * result.
 */
package com.zalsaria.global.orbitsaga;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity
{
    public final static String TAG                    = "WebViewActivity-Java";
    public final static int RESULT_HOST_REQUESTED     = 9010;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String url = this.getIntent().getStringExtra("URL");
        setContentView(R.layout.webview);
        WebView webView = findViewById(R.id.mybrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // With a wide viewport, this zooms the page out so its full width fits the view.
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new RedirectFixer(this));
        webView.loadUrl(url);

        DisplayMetrics dm = new DisplayMetrics();
       	this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // For example, a 1080x1920 display gives a 972x1728 window.
        int height = (int)(dm.heightPixels*0.9);
        int width =  (int)(dm.widthPixels*0.9);

        Log.d(TAG, "WebViewActivity onCreate height="+height+" width="+width);

        getWindow().setLayout(width,height);
        // Touches outside the window do not close it, so the user must leave through
        // closeActivity, back or an orbit link.
        this.setFinishOnTouchOutside(false);

    }

    public void closeActivity(View button){
        Log.d(TAG, "WebViewActivity closeActivity TID:"+ Thread.currentThread().getId());

        // No result has been set, so the caller receives the default cancelled result.
        this.finish();
    }
    private class RedirectFixer extends WebViewClient {

        private Activity activity;

        public RedirectFixer (Activity act ) {
            activity = act;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);

            // Links with the "orbit" scheme end the activity and return the full URI under "host"
            // with RESULT_HOST_REQUESTED. Any other URL loads in this same view. Returning true in
            // both cases keeps the WebView from handling navigation itself.
            if ( uri.getScheme().equals("orbit")) {

                Log.d(TAG, "WebViewActivity shouldOverrideUrlLoading uri = "+ url);

                // The intent only carries the result data back to the caller; it is not started.
                Intent intent = new Intent(activity, ScarletNativeActivity.class);

                Bundle backpack =new Bundle();
                backpack.putString("host",uri.toString());

                intent.putExtras(backpack);

                activity.setResult(RESULT_HOST_REQUESTED, intent);
                activity.finish();
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

}
