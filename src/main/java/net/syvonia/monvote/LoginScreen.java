/*
 * Login form that posts email and password and, on success, forwards the user id with the report
 * title, description and bitmap it was launched with to SendReport. onCreate reads those optional
 * extras and wires the submit button to validation and then the request. It wires the register
 * label to RegisterScreen, passing the same three extras. The progress bar shows while the request
 * runs and is hidden in both listeners. One notification TextView reports a failed or successful
 * login. The activity finishes whenever it hands off to another screen.
 */
package net.syvonia.monvote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syvonia.monvote.objects.Citoyen;
import net.syvonia.monvote.objects.Post;
import net.syvonia.monvote.utils.MultiTool;

public class LoginScreen extends AppCompatActivity {

    private static Dao<Citoyen, String> daoCitoyen;
    private List<Post> postList;
    private String reportTitle;
    private String reportDescription;
    /**
     * Set by loadAndCheckFields and read later by getParams when Volley builds the request body,
     * so they hold the values checked just before queueing.
     */
    private String emailString;
    private String passwordString;
    private TextView registerLabel;
    private Context mContext;
    private EditText emailText;
    private RequestQueue queue;
    private MultiTool multiTool;
    private Button submitButton;
    private ProgressBar progressBar;
    private Bitmap imageBitmap;
    private EditText passwordText;

    private static int SPLASH_TIME_OUT = 2000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        queue = Volley.newRequestQueue(mContext);
        multiTool = new MultiTool(mContext);

        // Without extras, the title, description and bitmap stay null and are passed on as null
        // extras.
        if (getIntent().getExtras() != null) {
            reportTitle = getIntent().getExtras().getString("reportTitle");
            reportDescription = getIntent().getExtras().getString("reportDescription");
            imageBitmap = getIntent().getParcelableExtra("imageBitmap");
        }

        setContentView(R.layout.fragment_login);

        // Assumes the activity theme gives an action bar, since getSupportActionBar returns null
        // without one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setDisplayShowHomeEnabled(true);


        //init
        progressBar = (ProgressBar) findViewById(R.id.progressBarLogin);
        // hideBar only changes VISIBLE to GONE and showBar only changes GONE to VISIBLE, so the
        // bar moves between those two states.
        hideBar();
        submitButton = (Button) findViewById(R.id.sendButtonLogin);
        registerLabel = (TextView) findViewById(R.id.registerLabel);
        emailText = (EditText) findViewById(R.id.emailTextLogin);
        passwordText = (EditText) findViewById(R.id.passwordTextLogin);


        //setOn Listener
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();

                // Clears the message from a previous attempt before a new one starts.
                showErrorMessage(false, "", 0);

                sendToApi();
            }
        });
        registerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginScreen.this, RegisterScreen.class);
                i.putExtra("reportDescription", reportDescription);
                i.putExtra("reportTitle", reportTitle);
                i.putExtra("imageBitmap", imageBitmap);
                startActivity(i);
                // Finishing here means Back from RegisterScreen does not return to this form.
                finish();
            }
        });


    }

    private void hideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's own token, which is there even when no view has focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendToApi() {

        // With an empty field only a toast is shown and nothing is sent.
        if (loadAndCheckFields()) {
            loginCitoyen();
        }
    }

    private void loginCitoyen() {
        showBar();

        // A form POST whose body comes from the getParams override below.
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://vote-server.example/api/auth",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Response", response);

                        hideBar();

                        //get isLogged and userId from the response
                        boolean isLogged = multiTool.isUserLoggedIn(response);
                        String userID = multiTool.getUserId(response);

                        Log.v("mytag", "userID: " + userID);

                        if (!isLogged || userID == null || userID.isEmpty()) {
                            // Passing color 0 makes showErrorMessage use the yellow default.
                            showErrorMessage(true, "Connexion echouée," +
                                    " votre e-mail ou mot de passe est incorrecte", 0);
                        } else {
                            showErrorMessage(true, "Connexion réussie!", getResources().getColor(R.color.greenLight));

                            // Starts SendReport right away, so the success message is shown only
                            // briefly before this activity finishes.
                            sendReport(userID);//we have the id, now open the report screen

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", String.valueOf(error));
                        Log.v("mytag", "Error.Response " + error);
                        // On a network error only a generic toast appears; the notification stays
                        // hidden, and the button can be pressed again to retry.
                        Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_LONG).show();
                        hideBar();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // params to the server
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", emailString);
                params.put("password", passwordString);

                Log.v("mytag", "email: " + emailString);

                return params;
            }
        };
        queue.add(postRequest);
    }

    //get data from each EditText Field
    // and validate it
    private boolean loadAndCheckFields() {
        boolean valid = true;

        //get data from EditText fields
        emailString = emailText.getText().toString();
        passwordString = passwordText.getText().toString();

        //validate data
        if (emailString.isEmpty() || passwordString.isEmpty()) {
            Toast.makeText(mContext, "Veuillez remplir tous les champs", Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;

    }

    public void hideBar() {
        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);
    }

    public void showBar() {
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A color of 0 means the default yellow, and any other value is used as the text color. For
     * example, a failed login passes 0 and gets yellow, while a success passes greenLight. When
     * shouldDisplay is false the view is hidden, and the message and color are ignored.
     */
    public void showErrorMessage(boolean shouldDisplay, String message, int color) {
        TextView notificationMessage = (TextView) findViewById(R.id.notificationMessage);
        //show or hide the notification message
        if (shouldDisplay) //show it

        {
            notificationMessage.setVisibility(View.VISIBLE);
            if (color != 0) {
                notificationMessage.setTextColor(color);
            } else {
                //noinspection ResourceType
                notificationMessage.setTextColor(getResources().getColor(R.color.yellow));
            }
            notificationMessage.setText(message);

        } else { //dismiss it
            notificationMessage.setVisibility(View.GONE);
        }

    }

    public void sendReport(String userId) {
        // A null or empty id does nothing, and the login screen stays open.
        if (userId != null && !userId.isEmpty()) {

            Intent i = new Intent(mContext, SendReport.class);
            // Uses the same extra keys that FirstLoadingActivity.onCreate reads.
            i.putExtra("userId", userId);
            i.putExtra("reportDescription", reportDescription);
            i.putExtra("reportTitle", reportTitle);
            i.putExtra("imageBitmap", imageBitmap);
            startActivity(i);
            finish();
        }
    }

}
