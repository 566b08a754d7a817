/*
 * Registration screen: it collects a citizen's identity, password, commune and enrolment status,
 * checks them, and POSTs them to the server with Volley. A pending report (title, description,
 * bitmap) arrives as intent extras and is passed on unchanged to whichever screen comes next,
 * either LoginScreen or SendReport. The commune spinner is filled from communes already stored
 * through MultiTool, or from a server fetch when none are stored. loadAndCheckFields must run
 * before registerCitoyen, because the request body is built from the string fields it fills.
 */
package net.syvonia.monvote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Commune;
import net.syvonia.monvote.objects.Pays;
import net.syvonia.monvote.utils.MultiTool;

public class RegisterScreen extends AppCompatActivity {

    private MultiTool multiTool;
    /**
     * Static and reassigned each time getParams builds a registration body.
     */
    static private Dao<Commune, String> daoCommune = null;
    static private Dao<Pays, String> daoPays = null;
    private List<Pays> paysList;
    private List<Commune> communeList;
    private ProgressDialog dialog;
    private RequestQueue queue;
    private Context mContext;

    private EditText nomText, prenomsText, phoneText, emailText,passwordText, confirmText;
    /**
     * Snapshot of the form taken at the last submit; Volley reads these when it builds the request
     * body, not when the button is clicked.
     */
    private String nomString, prenomsString, phoneString, emailString, passwordString, confirmString, communeString;
    private Bitmap imageBitmap;
    /**
     * Pending report carried in from the previous screen; stays null when no extras were given and
     * is then forwarded as null extras.
     */
    private String reportTitle, reportDescription;
    private boolean statusEnrolement;

    private String paysUrl = "https://backend.example/api/pays";
    private String communesUrl = "https://backend.example/api/communes";
    private String registerApiUrl = "https://backend.example/api/citoyen";

    private ProgressBar progressBar;
    private Spinner paysSpinner, communesSpinner;
    private CheckBox statusEnrolementCheck;
    private  TextView loginLabel;

    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=RegisterScreen.this;
        queue = Volley.newRequestQueue(mContext);
        multiTool = new MultiTool(mContext);
        dialog = new ProgressDialog(mContext);

        // When there are no extras, the three report fields keep their null defaults.
        if(getIntent().getExtras()!=null){
            reportTitle = getIntent().getExtras().getString("reportTitle");
            reportDescription = getIntent().getExtras().getString("reportDescription");
            imageBitmap = getIntent().getParcelableExtra("imageBitmap");
        }

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.fragment_register);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setDisplayShowHomeEnabled(true);
        // load components
        nomText = (EditText) findViewById(R.id.nomText);
        prenomsText = (EditText) findViewById(R.id.prenomText);
        phoneText = (EditText) findViewById(R.id.phoneText);
        emailText = (EditText) findViewById(R.id.emailText);
        passwordText=(EditText) findViewById(R.id.passwordText);
        confirmText=(EditText) findViewById(R.id.confirmText);
        communesSpinner = (Spinner) findViewById(R.id.communesSpinner);
        statusEnrolementCheck = (CheckBox) findViewById(R.id.statusEnrolementCheck);
        paysSpinner = (Spinner) findViewById(R.id.paysSpinner);
        progressBar = (ProgressBar) findViewById(R.id.progressBarRegister);
        submitButton = (Button) findViewById(R.id.sendButtonRegister);
        loginLabel = (TextView) findViewById(R.id.loginLabel);

        // use the locally stored communes, otherwise fetch them from the server
        List<Commune> communes = multiTool.getCommunes();
        // When no communes are stored, the spinner has no adapter until the online fetch answers,
        // so submitting earlier fails validation on the empty commune.
        if(communes!=null && !communes.isEmpty()) {
            addCommunesToSpinner(communes);
        }else {
            preloadPaysAndCommunesFromOnline();
        }
        // The bar is hidden at start and shown only while a registration request is in flight.
        hideBar();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToApi();
            }
        });

        // Switching to login keeps the pending report by copying the same three extras, and
        // finish() removes this screen from the back stack.
        loginLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterScreen.this, LoginScreen.class);
                i.putExtra("reportDescription",reportDescription);
                i.putExtra("reportTitle",reportTitle);
                i.putExtra("imageBitmap",imageBitmap);

                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so requests still queued are not processed after the
        // activity is destroyed.
        queue.stop();
    }

    /**
     * Nothing is sent when validation fails; the toast from loadAndCheckFields is then the only
     * feedback.
     */
    private void sendToApi(){
        if(loadAndCheckFields()){
            registerCitoyen();
        }
    }

    private void registerCitoyen(){
        // Shown here and hidden again in both the success and the error callback.
        showBar();
        StringRequest postRequest = new StringRequest(Request.Method.POST, registerApiUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Response", response);
                        hideBar();
                        // The user id is read from multiTool only after isUserLoggedIn has
                        // accepted the response.
                        boolean connected = multiTool.isUserLoggedIn(response);
                        if (connected) {
                            showErrorMessage(true, "Inscription r\u00e9ussie!",getResources().getColor(R.color.greenLight));
                            // Hands off to SendReport, which also finishes this activity.
                            sendReport(multiTool.getUserData().getCitoyenId());
                        } else {
                            // A color of 0 makes showErrorMessage use the yellow resource.
                            showErrorMessage(true, "Inscription echou\u00e9e, veuillez essayer \u00e0 nouveau", 0);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error));
                        Log.v("mytag", "Error.Response "+ error);
                        Toast.makeText(mContext,R.string.network_error_text, Toast.LENGTH_LONG).show();
                        hideBar();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nom", nomString);
                params.put("prenoms", prenomsString);
                params.put("pays", "556f8edc554ff20300000001");
                Log.v("mytag", "before DB query communeString is: "+communeString);
                // send the id of the selected commune label
                String communeId = communeString;
                try {
                    daoCommune = Model.getHelper(mContext).getDao(Commune.class);
                    // The lookup runs only when the table has rows, and takes the id of the first
                    // row whose libelle equals the selected label.
                    if (daoCommune.queryForAll()!= null && !daoCommune.queryForAll().isEmpty()) {
                        // The field keeps the label, so a retry's getParams looks it up again.
                        communeId = daoCommune.queryBuilder().where().eq("libelle", communeString).query().get(0).get_id();
                    }
                    Log.v("mytag", "before DB query communeString is: "+communeString);

                } catch (SQLException e) {
                    Log.v("mytag", "on DB query communeString is: "+communeString);
                    Log.v("mytag","on DB query error is: "+e.getMessage());
                }

                // The same id is sent under both keys.
                params.put("commune", communeId);
                params.put("communes", communeId);
                params.put("telephone", phoneString);
                params.put("email", emailString);
                params.put("password", passwordString);
                // Sent as the text "true" or "false".
                params.put("statusEnrolement", String.valueOf(statusEnrolement));

                return params;
            }
        };
        queue.add(postRequest);
    }

    /**
     * Shows a dialog, then after 2000 ms on the main looper opens LoginScreen with the report
     * extras and finishes this screen.
     */
    private void loadLoginScreen(){
        dialog.setMessage("Redirection vers la page de connexion.");
        dialog.setTitle("Inscription r\u00e9ussie!");
        dialog.show();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(RegisterScreen.this, LoginScreen.class);
                i.putExtra("reportDescription",reportDescription);
                i.putExtra("reportTitle",reportTitle);
                i.putExtra("imageBitmap",imageBitmap);

                startActivity(i);
                finish();
            }
        }, 2000);

    }

    /**
     * Returns true only when all seven strings are non-empty and the password equals its
     * confirmation. Text made only of spaces counts as filled, so "  " passes the empty check.
     * Example: password "abc" with confirmation "abd" shows the mismatch toast and returns false.
     */
    private boolean loadAndCheckFields(){

        boolean checked = false;
        nomString = nomText.getText().toString();
        prenomsString = prenomsText.getText().toString();
        phoneString = phoneText.getText().toString();
        emailString = emailText.getText().toString();

        passwordString = passwordText.getText().toString();
        confirmString = confirmText.getText().toString();

        // getSelectedItem() is null when the spinner has no adapter or no items, which happens
        // while communes are still loading; the commune then counts as an empty field.
        Object commune = communesSpinner.getSelectedItem();
        communeString = commune == null ? "" : commune.toString();
        statusEnrolement = statusEnrolementCheck.isChecked();



        // The empty-field check runs first, so a blank form never reaches the password comparison.
        if(nomString.isEmpty() || prenomsString.isEmpty() || phoneString.isEmpty()||
                emailString.isEmpty()  || passwordString.isEmpty() || confirmString.isEmpty()
                || communeString.isEmpty()){
            Toast.makeText(mContext,"Veuillez remplir tous les champs", Toast.LENGTH_LONG).show();
            checked=false;
        }else if(!passwordString.equals(confirmString)){
            Toast.makeText(mContext,"Le mote de passe de passe et sa confirmation ne correspondent pas",
                    Toast.LENGTH_LONG).show();
            checked = false;
        }else{
            checked=true;
        }

        return checked;
    }


    /**
     * Fetches only communes; the dialog stays shown until one of the two callbacks dismisses it.
     */
    public void preloadPaysAndCommunesFromOnline(){
        dialog.setMessage("Loading, please wait.");
        dialog.show();
        StringRequest communesRequest = new StringRequest(Request.Method.GET, communesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("Response", response);
                        dialog.dismiss();
                        // A null result leaves the spinner without an adapter, so the commune
                        // counts as empty at submit.
                        communeList = multiTool.saveFromCommuneApi(response);
                        if(communeList != null){
                            addCommunesToSpinner(communeList);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", String.valueOf(error));
                        Toast.makeText(mContext,R.string.network_error_text, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                }
        );
        queue.add(communesRequest);
    }

    /**
     * The spinner shows each Pays through its toString().
     */
    private void addPaysToSpinner(List<Pays> list) {
        ArrayAdapter<Pays> dataAdapter;
        dataAdapter = new ArrayAdapter<Pays>(this, android.R.layout.simple_spinner_item, list) ;
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paysSpinner.setAdapter(dataAdapter);
    }

    /**
     * The spinner holds libelle labels, not ids, which is why getParams maps the selected label
     * back to an id. A null list gives an empty adapter.
     */
    private void addCommunesToSpinner(List<Commune> list) {
        ArrayAdapter<String> dataAdapter;
        List<String> communeLabels =  new ArrayList<String>();
        if(list!=null){

            for(int i=0; i< list.size();i++){
                communeLabels.add(list.get(i).getLibelle());
            }
        }
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, communeLabels) ;
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        communesSpinner.setAdapter(dataAdapter);
    }

    /**
     * Toggles only between VISIBLE and GONE; a bar set to INVISIBLE is left as it is by both
     * methods.
     */
    public void hideBar(){
        if(progressBar.getVisibility()==View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showBar(){
        if(progressBar.getVisibility()==View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a null or empty id nothing happens and this screen stays open.
     */
    public void loadSaveUserToPhoneFragment(String userId){
        if(userId!=null && !userId.isEmpty()) {
            Intent i = new Intent(mContext, FirstLoadingActivity.class);
            i.putExtra("userId", userId);
            i.putExtra("reportDescription",reportDescription);
            i.putExtra("reportTitle",reportTitle);
            i.putExtra("imageBitmap", imageBitmap);
            startActivity(i);
            finish();
        }
    }

    /**
     * When shouldDisplay is false the message is hidden and message and color are ignored. A color
     * of 0 means use the yellow resource.
     */
    public void showErrorMessage(boolean shouldDisplay, String message, int color){
        // One notification view serves both the success and the failure text.
        TextView notificationMessage= (TextView) findViewById(R.id.notificationMessageRegister);
        if(shouldDisplay){
            notificationMessage.setVisibility(View.VISIBLE);
            if (color != 0) {
                notificationMessage.setTextColor(color);
            }else {
                notificationMessage.setTextColor(getResources().getColor(R.color.yellow));
            }
            notificationMessage.setText(message);
        }else{
            notificationMessage.setVisibility(View.GONE);
        }
    }

    /**
     * finish() runs even when userId is null or empty; only the launch of SendReport depends on
     * the id.
     */
    public void sendReport(String userId){

        if(userId!=null && !userId.isEmpty()) {
            Intent i = new Intent(mContext, SendReport.class);
            i.putExtra("userId", userId);
            i.putExtra("reportDescription",reportDescription);
            i.putExtra("reportTitle",reportTitle);
            i.putExtra("imageBitmap",imageBitmap);
            startActivity(i);
        }
        finish();
    }

}
