/*
 * Syncs a citoyen's data from the server after login or registration, then opens TabsActivity.
 * onCreate reads the user id and report extras from the launching intent and starts a chain of
 * three GET requests, each started from the previous one's success listener: profile, then etape,
 * then lieux. Each response is handed to MultiTool to be saved, and the ids for the next request
 * come from MultiTool lookups by user id. One ProgressDialog is shared by every step: its message
 * changes per step, and it is dismissed on any error or after the last save.
 */
package net.syvonia.monvote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import net.syvonia.monvote.objects.Post;
import net.syvonia.monvote.utils.Constants;
import net.syvonia.monvote.utils.MultiTool;

public class FirstLoadingActivity extends Activity {

    private static Dao<Post, String> dao;
    private List<Post> postList;
    private Context mContext;
    private MultiTool multiTool;
    private String userId;
    private String reportTitle;
    private String reportDescription;
    private Bitmap imageBitmap;
    /**
     * Holds the raw profile response from the last successful first request; it starts as an empty
     * string so it is never null.
     */
    private String resultData = "";
    /**
     * Created in loadUserDataFromApi before the first request is queued, so every listener below
     * can use it without a null check.
     */
    private ProgressDialog dialog;
    /**
     * One Volley queue per activity instance; it must exist before loadUserDataFromApi runs, which
     * is why onCreate creates it first.
     */
    private RequestQueue queue;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        multiTool = new MultiTool(mContext);
        Log.v("mytag", "entered FirstLoadingActivity");
        setContentView(R.layout.first_loading_activity);
        queue = Volley.newRequestQueue(mContext);


        // With no extras no request is sent, and the activity just shows its loading layout.
        if (getIntent().getExtras() != null) {
            userId = getIntent().getExtras().getString("userId");
            reportTitle = getIntent().getExtras().getString("reportTitle");
            reportDescription = getIntent().getExtras().getString("reportDescription");
            imageBitmap = getIntent().getParcelableExtra("imageBitmap");

            Log.v("mytag", "On FirstLoading userData: " + userId);

            // Only the id drives the sync; the title, description and bitmap are kept for
            // sendData.
            loadUserDataFromApi(userId);
        }

    }

    /**
     * Each call creates a new dialog and queues a new chain, so calling it twice runs two chains
     * that share the dialog field.
     */
    public void loadUserDataFromApi(String userId) {

        /**
         * Step 1: fetch and save the user/citoyen profile
         * Step 2: get the etapeID
         * Step 3: load and save the Etape data
         * Step 4: load and save the LieuxCommunes data, then redirect to TabsActivity
         */

        dialog = new ProgressDialog(mContext);
        dialog.setMessage("Synchronisation avec le Serveur");
        dialog.show();

        // A null or empty id returns here, before any request is queued.
        if (userId == null || userId.isEmpty())
            return;

        // The citoyen endpoint with the id appended; Volley runs both listeners on the main
        // thread, so they can update the dialog and start activities directly.
        StringRequest req1 = new StringRequest(Request.Method.GET, "https://vote-server.example/api/citoyen/" + userId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);

                        // Kept on the activity field.
                        FirstLoadingActivity.this.resultData = response;

                        //Step 1: Save user/citoyen profile
                        if (response != null && !response.isEmpty()) {
                            // The profile is saved before the etape id lookup below, which passes
                            // MultiTool only the user id and not this response.
                            FirstLoadingActivity.this.multiTool.saveUserToPhone(response);

                            //now fetch the other data
                            //fetch etapeID, and get Etape data from etape API

                            //Step 2: fetch the etapeID
                            String etapeid = multiTool.getEtapeId(userId);

                            //Step 3: load etape's data, then save
                            FirstLoadingActivity.this.dialog.setMessage("Chargement des Etapes");
                            // Step 4 follows once the etape is saved, so the tabs open with it.
                            loadEtape(etapeid);

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));

                Log.v("mytag", "in loadUserDataFromApi - " + error);
                Toast.makeText(mContext, String.valueOf(error), Toast.LENGTH_LONG).show();
                // A failed profile request sends the user to RegisterScreen, and finish removes
                // this screen so Back does not return to it.
                FirstLoadingActivity.this.dialog.dismiss();

                //finish this Activity when it's the first request that fails
                registerScreen();
                finish();
            }
        }
        );

        queue.add(req1);

    }

    private void loadEtape(String etapeID) {
        // If the etape id lookup returned null, string concatenation puts the text "null" in the
        // path.
        StringRequest req2 = new StringRequest(Request.Method.GET, "https://vote-server.example/api/taches/" + etapeID,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);

                        // We got the JSON data here, now save
                        multiTool.saveFromEtapeApi(response);

                        //now fetch the other data
                        String communeId = multiTool.getCommuneId(userId);

                        //Step 4: load LieuxCommunes's data, then save
                        FirstLoadingActivity.this.dialog.setMessage("Enregistrement de votre profil dans la base de données");
                        // Only the lieux response leads on to TabsActivity.
                        loadLieux(communeId);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));

                Log.v("mytag", "in loadEtape - " + error);
                Toast.makeText(mContext, String.valueOf(error), Toast.LENGTH_LONG).show();
                // An etape failure only dismisses the dialog: the activity stays on its loading
                // layout and lieux is never requested.
                FirstLoadingActivity.this.dialog.dismiss();
            }
        }
        );
        queue.add(req2);
    }

    private void loadLieux(String communeId) {
        // Built as a separate variable so the exact URL can be logged before the request.
        String lieuxVoteApi = "https://vote-server.example/api/lieuxcommunes/" + communeId;
        Log.v("mytag", "lieuxVoteApi is: " + lieuxVoteApi);
        StringRequest req3 = new StringRequest(Request.Method.GET, lieuxVoteApi,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);

                        // We got the JSON data here, now save
                        multiTool.saveFromLieuxApi(response);

                        //after saving data, go to TabsActivity
                        FirstLoadingActivity.this.dialog.dismiss();
                        loadHomeFragment();

                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));

                Log.v("mytag", "in loadLieux - " + error);
                Toast.makeText(mContext, String.valueOf(error), Toast.LENGTH_LONG).show();
                // A lieux failure, like an etape failure, leaves the user on this screen with only
                // a toast.
                FirstLoadingActivity.this.dialog.dismiss();
            }
        }
        );
        queue.add(req3);
    }

    public void loadHomeFragment() {

        // Starts TabsActivity with no extras; it gets its data from what the chain saved.
        Intent intent = new Intent(mContext, TabsActivity.class);
        startActivity(intent);
    }


    public void registerScreen() {
        Intent intent = new Intent(mContext, RegisterScreen.class);
        startActivity(intent);
    }


    /**
     * Builds a plain-text ACTION_SEND with the description plus a line naming the app, the title
     * as subject, Constants.reportEmail as recipient, and the file MultiTool makes from
     * imageBitmap as the stream. It is shown through a chooser.
     */
    public void sendData() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, reportDescription + " " + " \n " + " \n Rapporté avec " + getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, reportTitle);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Constants.reportEmail});
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(multiTool.imageFromBitmap(imageBitmap)));
        startActivity(Intent.createChooser(sendIntent, "Rapporter un fait"));
    }
}
