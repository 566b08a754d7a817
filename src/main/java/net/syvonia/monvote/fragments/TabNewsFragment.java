/*
 * Shows news posts in a tab. It reads the 50 newest posts from a local ORMLite table. When none
 * are stored or the read fails, it fetches a feed with Volley, saves it through VolleyRequest and
 * reads the table again. onCreateView inflates the layout once and starts checkPostsInDb, and
 * tapping the wifi icon restarts the same check. A tap on a list row opens PostDetailActivity with
 * the row position and the links of every listed post. A progress dialog covers loading and is
 * dismissed on display, on failure and in onDestroy.
 */
package net.syvonia.monvote.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.syvonia.monvote.PostDetailActivity;
import net.syvonia.monvote.R;
import net.syvonia.monvote.adapters.PostAdapter;
import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Post;
import net.syvonia.monvote.utils.VolleyRequest;

public class TabNewsFragment extends Fragment {

    private int page;
    private String title;
    private String category;
    private String categorySlug;
    private int positionInListView;
    private int categoryNumber;

    /**
     * Static, so every instance of this fragment shares it; loadFromOffline reassigns it on each
     * read.
     */
    private static Dao<Post, String> dao;
    private PostAdapter adapter;
    private ListView listView;
    private List<Post> postList;
    private Context mContext;


    private View view;
    private VolleyRequest volleyRequest;
    private ProgressDialog dialog;
    private ImageView wifiIcon;
    private Handler handler;
    private RequestQueue queue;
    private DialogInterface.OnClickListener dialogClickListener;
    private Boolean hasArguments;

    /**
     * Stores page and title as arguments under "someInt" and "someTitle", the keys onCreateView
     * reads back, so they survive when the framework recreates the fragment.
     */
    public static TabNewsFragment newInstance(int page, String title) {
        TabNewsFragment fragment = new TabNewsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The dialog and queue are built with the activity as context, so getActivity must be
        // non-null here. The queue belongs to this fragment and is stopped in onDestroy.
        dialog = new ProgressDialog(mContext);
        volleyRequest = new VolleyRequest(mContext);
        handler = new Handler(Looper.getMainLooper());
        queue = Volley.newRequestQueue(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle args) {
        // getArguments is null unless the fragment was built through newInstance or given
        // arguments, and then this line throws. A missing "someInt" gives page 1.
        page = getArguments().getInt("someInt", 1);
        title = getArguments().getString("someTitle");

        // The inflated view is kept in a field, so a later call on the same instance returns it
        // without reloading posts.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tab_news, container, false);
            wifiIcon = (ImageView) view.findViewById(R.id.wifiIcon);
            wifiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is hidden and the spinner shown before the check; if the table is
                    // still empty, checkPostsInDb shows the icon again and starts another
                    // download.
                    hideWifiIcon();
                    showDialog();
                    checkPostsInDb();
                }
            });

            mContext = getActivity();
            // Each new view loads the list, a fragment restored from saved state too.
            checkPostsInDb();
        }



        return view;
    }
    /**
     * An empty or failed database read shows the retry icon and starts a download; when the
     * download stores posts it calls back here, so this runs a second time.
     */
    private void checkPostsInDb(){
        postList = loadFromOffline(mContext);
        // loadFromOffline returns null only after an SQLException, so a failed read is handled
        // like an empty table.
        if (postList == null || postList.isEmpty()) {
            // tableau vide;
            showWifiIcon();
            redownloadPost();
        } else {
            showList(mContext);
            hideDialog();
            hideWifiIcon();
        }
    }

    private void showDialog(){
        // The guard keeps repeated calls, such as the tap handler followed by redownloadPost, from
        // showing the dialog twice.
        if (!dialog.isShowing()){
            dialog.setMessage("Chargement, patientez...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
        }
    }
    private void hideDialog(){
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    private void showWifiIcon(){
        wifiIcon.setVisibility(View.VISIBLE);
    }
    private void hideWifiIcon(){
        wifiIcon.setVisibility(View.GONE);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the queue stops, so no spinner stays up for a response
        // that will not arrive.
        hideDialog();
        queue.stop();
    }
    public void showList(Context context) {

        //check if postList is null or empty....
        if ((postList != null) && (!postList.isEmpty())) {
            Log.v("mytag", "on showList, postList contains: " + postList.size() + " items");
            // The spinner is shown and hidden within the same synchronous main-thread pass around
            // the adapter setup.
            showDialog();

            // A new adapter and click listener replace the previous ones on each call, so a second
            // load rebinds the list to the new postList.
            adapter = new PostAdapter(mContext, postList);
            listView = (ListView) view.findViewById(R.id.newsList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            hideDialog();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    ArrayList<String> postLinks = new ArrayList<String>();
                    // The links are built at click time from postList, in row order, so position
                    // indexes them directly: tapping the third row sends tabPosition 2 and every
                    // link.
                    for (int i=0; i < postList.size();i++){
                        postLinks.add(postList.get(i).getLink());
                    }
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("tabPosition", position);
                    intent.putStringArrayListExtra("posts", postLinks);
                    startActivity(intent);
                }
            });
        }

    }

    public List<Post> loadFromOffline(Context context) {
        List<Post> dbPostlist = null;
        try {
            Log.v("mytag", " loading from Database");
            dao = Model.getHelper(mContext).getDao(Post.class);

            QueryBuilder<Post, String> queryBuilder = dao.queryBuilder();
            // false sorts pubDate descending; with 80 posts stored, the 50 newest come back.
            queryBuilder.orderBy("pubDate", false);
            queryBuilder.limit(50);

            // An empty table yields an empty list, not null.
            dbPostlist = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.v("mytag", " Dao error" + e.getMessage());
        }
        return dbPostlist;
    }
    public void redownloadPost(){
            // The spinner stays up until one of the two listeners below dismisses it or
            // checkPostsInDb shows the list.
            showDialog();
            final String urlJsonObj = "http://elections-feed.example/json-feed";
            // Creating volley request obj
        StringRequest req = new StringRequest(Request.Method.GET, urlJsonObj,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String jsonText) {
                        Log.v("mytag", jsonText);
                        Log.v("mytag", "start Parsing json feed");
                        // The response is saved first and the database is read again afterwards;
                        // if the table is still empty, the spinner goes and the wifi icon stays
                        // for a retry, rather than downloading again.
                        volleyRequest.savePostsFromOnline(jsonText);
                        List<Post> saved = loadFromOffline(mContext);
                        if (saved != null && !saved.isEmpty()) {
                            checkPostsInDb();
                        } else {
                            hideDialog();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The wifi icon that checkPostsInDb made visible stays, so the user can
                        // tap it to retry.
                        hideDialog();

                        Log.v("mytag", "onErrorResponse, Error while parsing: " + error.getMessage());
                        Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_SHORT).show();
                    }
                });
            // Volley runs both listeners on the main thread, so they may touch the dialog, list
            // and toast directly.
            queue.add(req);
    }

}
