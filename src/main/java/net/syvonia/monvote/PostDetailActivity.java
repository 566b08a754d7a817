package net.syvonia.monvote;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.List;

/**
 * Shows the page of the post tapped in the news list: "posts" holds every link in list order,
 * "tabPosition" the tapped one.
 */
public class PostDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_detail_activity);
        List<String> posts = getIntent().getStringArrayListExtra("posts");
        // The position indexes the posts list directly, so both extras must describe the same list
        // in the same order; with no position, the first post opens.
        int position = getIntent().getIntExtra("tabPosition", 0);
        WebView postWebView = (WebView) findViewById(R.id.postWebView);
        postWebView.loadUrl(posts.get(position));
    }
}
