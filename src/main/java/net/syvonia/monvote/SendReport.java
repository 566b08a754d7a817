/*
 * Report-sending screen reached after registration: it fetches the registered citizen's record by
 * id, stores it through MultiTool, then opens the system share chooser with the report text,
 * subject, recipient and image file. The id and the pending report come in as intent extras. The
 * flow is onCreate, then loadUserDataFromApi, then on success sendData, while a failed fetch
 * returns to RegisterScreen. The progress dialog is created in loadUserDataFromApi and dismissed
 * by the other callbacks, so that method must run before any of them.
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

public class SendReport extends Activity
{
	private Context mContext;
	private String userId;
	private MultiTool multiTool;
    private static Dao<Post, String> dao = null;
    private List<Post> postList;
	private ProgressDialog dialog;
	private RequestQueue queue;
    private Bitmap imageBitmap;
	private String resultData = "";
    private String reportTitle, reportDescription;


	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        mContext = SendReport.this;
        multiTool = new MultiTool(mContext);
        Log.v("mytag","entered SendReportActivity");
		setContentView(R.layout.first_loading_activity);
		queue= Volley.newRequestQueue(mContext);
		// Without extras, no request is made and only the layout is shown.
		if(getIntent().getExtras()!=null){
			userId = getIntent().getExtras().getString("userId");
			reportTitle = getIntent().getExtras().getString("reportTitle");
            reportDescription = getIntent().getExtras().getString("reportDescription");
			imageBitmap = getIntent().getParcelableExtra("imageBitmap");
			Log.v("mytag","On FirstLoading userData: "+userId);
			loadUserDataFromApi(userId);
		}
	}

    public void loadUserDataFromApi(String userId) {
        // Created here, and dismissed in sendData and in the error callbacks of loadEtape and
        // loadLieux, which therefore rely on this having run first.
        dialog=new ProgressDialog(mContext);
        dialog.setMessage("Synchronisation avec le Serveur");
        dialog.show();

        String saveUserToPhoneApiRoute = "https://backend.example/api/citoyen";
        // The id is appended as a raw path segment.
        saveUserToPhoneApiRoute=saveUserToPhoneApiRoute+"/"+userId;

        // With a null or empty id, no request is queued and the dialog stays shown.
        if(userId!=null && !userId.isEmpty()){
            StringRequest userDataRequest = new StringRequest(Request.Method.GET, saveUserToPhoneApiRoute,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            Log.d("Response", response);
                            resultData = response;
                            // An empty body saves nothing and does not share, leaving the dialog
                            // open.
                            if (response != null && !response.isEmpty()) {
                                // Runs before sendData, which reads the name, email and phone
                                // through multiTool.getUserData().
                                multiTool.saveUserToPhone(response);
                                sendData();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            Log.d("Error.Response", String.valueOf(error));
                            Log.v("mytag", "in loadUserDataFromApi - "+ error);
                            Toast.makeText(mContext,String.valueOf(error), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
							// A failed fetch sends the user back to registration and closes this
							// screen.
							registerScreen();
                            finish();
                        }
                    }
            );
            queue.add(userDataRequest);
        }
    }


    private void loadEtape(String etapeID){
        String etapeApi= "https://backend.example/api/taches";
        // The step id is appended as a path segment of the request URL.
        etapeApi = etapeApi+"/"+etapeID;
        StringRequest loadEtapeRequest = new StringRequest(Request.Method.GET, etapeApi,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Response", response);
                        // The response body is passed unparsed to MultiTool for storage.
                        multiTool.saveFromEtapeApi(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error));
                        Log.v("mytag", "in loadEtape - "+ error);
                        Toast.makeText(mContext,String.valueOf(error), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }
        );

        queue.add(loadEtapeRequest);
    }

    private void loadLieux(String communeID){
        String lieuxVoteApi= "https://backend.example/api/lieuxcommunes";
        // The commune id becomes the final path segment.
        lieuxVoteApi = lieuxVoteApi+"/"+communeID;
        Log.v("mytag", "lieuxVoteApi is: "+lieuxVoteApi);
        StringRequest loadLieuxRequest = new StringRequest(Request.Method.GET, lieuxVoteApi,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Response", response);
                        multiTool.saveFromLieuxApi(response);

                        // Only after the places are saved does it open the tabs screen and close
                        // this one.
                        loadHomeFragment();
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error));
                        Log.v("mytag", "in loadLieux - "+ error);
                        Toast.makeText(mContext,String.valueOf(error), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }
        );

        queue.add(loadLieuxRequest);
    }

    public void loadHomeFragment(){
        //create intent to go to home page
        Intent intent= new Intent(mContext,TabsActivity.class);
        // Page index 2 is passed to TabsActivity to pick its starting page.
        intent.putExtra("page",2);
        startActivity(intent);
    }
    
    public void registerScreen() {
		//create intent to go to register screen
		Intent intent= new Intent(mContext,RegisterScreen.class);

		startActivity(intent);
	}

    public void sendData(){
        // share the report text and image through the system chooser
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The body is the description, then a blank line and "Rapporteur: " with name and first
        // names, then email and phone joined by "/ ". For example, description "Urne absente"
        // gives that text followed by the reporter block.
        sendIntent.putExtra(Intent.EXTRA_TEXT, reportDescription+
        " \n  \nRapporteur: "+multiTool.getUserData().getNom()+" "+
                multiTool.getUserData().getPrenoms()+" \n  \n "
                +multiTool.getUserData().email+
                "/ "+multiTool.getUserData().getPhone());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, " Rapport Monvote - "+"par "+
                multiTool.getUserData().getNom() );
        // The recipient comes from Constants.reportEmail, as the one-element array that
        // EXTRA_EMAIL expects.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {Constants.reportEmail});
        // The bitmap is turned into a File by MultiTool and attached as a file Uri.
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(multiTool.imageFromBitmap(imageBitmap)));
        // The chooser lets the user pick which app sends the report.
        startActivity(Intent.createChooser(sendIntent, "Rapporter un fait"));
        // The dialog is dismissed before finish() so it is not left attached to a finished
        // activity.
        dialog.dismiss();
        finish();
    }


}
