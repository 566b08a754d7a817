/*
 * Builds a tab with a commune picker, a map of voting places and a short HTML note on enrolment.
 * The first onCreateView fills the spinner from communes stored through MultiTool, or requests
 * them online and stores them first. It then shows every place kept in the local Lieu table as
 * markers. Choosing a commune requests that commune's places, parses the JSON into Lieu objects
 * and replaces the markers. Requests go through a Volley queue owned by the fragment, and one
 * progress dialog field is shown before each request and dismissed by its listeners.
 */
package net.syvonia.monvote.fragments;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.syvonia.monvote.R;
import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Citoyen;
import net.syvonia.monvote.objects.Commune;
import net.syvonia.monvote.objects.Etape;
import net.syvonia.monvote.objects.Lieu;
import net.syvonia.monvote.utils.MultiTool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This TabEtapeFragment is used to display info about the different stages of the voting process
 */
public class TabEtapeFragment extends Fragment {
    private int page;
    private String title;
    private View view;
    private Bundle args;
    private MultiTool multiTool;
    private Context mContext;
    /**
     * Static, so all instances share these DAOs; lieuDao is reassigned on each offline load.
     */
    private static Dao<Etape, String> etapeDao;
    private static Dao<Citoyen, String> citoyenDao;
    private static Dao<Lieu, String> lieuDao;
    private Citoyen citoyen;
    private MapView mapView;
    private  GoogleMap etapeMap;
    /**
     * Some request methods replace this with a new dialog. The listeners read the field when the
     * response arrives, so they dismiss whichever dialog it holds at that moment.
     */
    private ProgressDialog dialog;
    private List<Lieu> listLieux;
    private RequestQueue queue;
    private Spinner communesSpinner;
    private FragmentManager mapFragmentManager;
    private TextView etapeDescription;
    private WebView etapeWebView;
    private int positionInListView;
    /**
     * Last list of places parsed from a network response; null until one arrives.
     */
    private List<Lieu> tempLieux;

    /**
     * Stores the page and title in the fragment's arguments under "someInt" and "someTitle", which
     * the fragment manager keeps across re-creation.
     */
    public static TabEtapeFragment newInstance(int page, String title) {
        TabEtapeFragment fragment = new TabEtapeFragment();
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
        // The saved state bundle, kept so onCreateView can hand it to mapView.onCreate.
        args = savedInstanceState;
        dialog = new ProgressDialog(mContext);
        multiTool = new MultiTool(mContext);

        // This queue belongs to the fragment and is stopped in onDestroy.
        queue = Volley.newRequestQueue(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // The view is cached in a field, so when the pager asks for the view again the setup below
        // is skipped. The map, spinner and listeners are therefore built once per fragment
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tab_etape, container, false);
            mContext = getActivity();

            citoyen = multiTool.getUserData();
            communesSpinner = (Spinner) view.findViewById(R.id.communesSpinnerTab);
            communesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    String communeLibelle = communesSpinner.getSelectedItem().toString();
                    // The spinner holds labels, not ids; the label is mapped back to a commune id
                    // inside the request method.
                    parseAndReloadMarkersOnMap(communeLibelle);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg) {
                }
            });
            // Gets the MapView from the XML layout and creates it
            mapView = (MapView) view.findViewById(R.id.mapView);
            etapeWebView = (WebView) view.findViewById(R.id.etapeWebView);

            // A MapView has to be driven by its host: it gets onCreate and onResume here and later
            // onResume, onPause, onDestroy and onLowMemory from this fragment's callbacks.
            mapView.onCreate(args);
            mapView.onResume();

            // Initialised before markers and camera updates are built, since those use the map's
            // descriptor and camera factories.
            MapsInitializer.initialize(mContext);
            // Communes already stored locally fill the spinner at once. Only when none are stored
            // is the online request made, and that request fills the spinner from its response.
            List<Commune> communes = multiTool.getCommunes();
            if (communes != null && !communes.isEmpty()) {
                Log.v("mytag", "Oncreate, communes contains " + communes.size() + " items");
                addCommunesToSpinner(communes);
            }
            else {
                preloadCommunesFromOnline();
            }
            // Set before the method returns. Volley responses arrive later on the main thread, so
            // any marker reload they trigger finds the map ready.
            etapeMap = mapView.getMap();
            // Enables/Disables zooming and scrolling
            etapeMap.getUiSettings().setZoomControlsEnabled(true);
            etapeMap.getUiSettings().setZoomGesturesEnabled(true);
            // Every stored place is shown at first, whatever its commune, until a commune is
            // picked.
            listLieux = loadListLieuxFromOffline();
            if (listLieux != null && !listLieux.isEmpty()) {
                reloadMarkersOnMap(listLieux);
            }
            showWebView();

        }
        return view;
    }

    /**
     * Shows the dialog, requests the places of the commune whose label was picked, parses the
     * response into tempLieux and redraws the markers. The dialog is dismissed on both the success
     * path and the error path.
     */
    private void parseAndReloadMarkersOnMap(String communeLibelle) {
        dialog.setMessage("Chargement des lieux de vote sur la carte, patientez...");
        dialog.show();
        // The commune id from MultiTool is appended to the path, so the server returns that
        // commune's places.
        StringRequest lieuxRequest = new StringRequest(Request.Method.GET, "https://voting-api.example/api/lieuxcommunes/" + multiTool.getCommuneId(communeLibelle),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        tempLieux = parseLieux(response);
                        reloadMarkersOnMap(tempLieux);
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));
                Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }
        );
        // The policy is set before add, so the dispatcher never runs the request without it;
        // 10000 ms is the timeout of each attempt, with Volley's default retry count and backoff.
        lieuxRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(lieuxRequest);
    }

    /**
     * Adding markers from the list to google map
     */
    private void reloadMarkersOnMap(List<Lieu> lieux) {
        // A null or empty list leaves the current markers as they are; the map is cleared only
        // when there is something to show. For example, a response with 3 places gives 3 markers,
        // and the camera moves to the first of them.
        if (lieux != null && !lieux.isEmpty()) {
            etapeMap.clear();
            for (int i = 0; i < lieux.size(); i++) {
                // Latitude and longitude are kept as text and must be numeric, because
                // Double.parseDouble throws on anything else.
                etapeMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(lieux.get(i).getLatitude()), Double.parseDouble(lieux.get(i).getLongitude())))
                        .title(lieux.get(i).getLibelle())
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_launcher)));
            }
            // Updates the location and zoom of the MapView
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lieux.get(0).getLatitude()), Double.parseDouble(lieux.get(0).getLongitude())), 13);
            etapeMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Requests the voting places of a commune online and shows them on the map
     * once the response arrives; the returned list is not filled yet on return.
     */
    private List<Lieu> loadListLieuxFromOnline(String commune) {
        tempLieux = null;
        // A fresh dialog replaces the field, so the listeners below dismiss this one unless
        // another method replaces the field first.
        dialog = new ProgressDialog(mContext);
        dialog.setMessage("Chargement des lieux de vote sur la carte, patientez...");
        dialog.show();
        String communeId = multiTool.getCommuneId(commune);
        StringRequest lieuxRequest = new StringRequest(Request.Method.GET, "https://voting-api.example/api/lieuxcommunes/" + communeId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        tempLieux = parseLieux(response);
                        reloadMarkersOnMap(tempLieux);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));
                Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }
        );
        lieuxRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(lieuxRequest);
        return tempLieux;
    }

    /**
     * Expects a JSON object whose "data" array holds objects with _id, libelle, latitude,
     * longitude and _commune; the description is always empty. getJSONArray throws when "data" is
     * missing, so such a response ends in the catch and returns an empty list with no toast. A
     * parse error partway through returns the places read before it.
     */
    private List<Lieu> parseLieux(String result) {
        List<Lieu> tempList = new ArrayList<Lieu>();
        Lieu lieu;
        Log.v("mytag", "jsonText:" + result);

        try {
            JSONObject jObject = new JSONObject(result);
            JSONArray data = jObject.getJSONArray("data");
            Log.v("mytag", "On lieuxParse, contains " + data.length() + " items");

            // getJSONArray never returns null, so only the length decides. An empty array
            // dismisses the dialog, shows the notice and returns an empty list, which
            // reloadMarkersOnMap ignores.
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject c = (JSONObject) data.get(i);
                    String lieuIdString = c.getString("_id");
                    String libelleString = c.getString("libelle");
                    String descriptionString = "";
                    String latitudeString = c.getString("latitude");
                    String longitudeString = c.getString("longitude");
                    String communeIdString = c.getString("_commune");

                    Log.v("mytag", "Lieu " + i + ": " + lieuIdString + ", " + libelleString);

                    Log.v("mytag", "adding Lieu " + i + " " + lieuIdString + " " + libelleString + " " + descriptionString + " " + longitudeString + " " + latitudeString + " " + communeIdString);
                    // creating new Lieu and Adding it to tempList to be reloaded on map
                    lieu = new Lieu(lieuIdString, libelleString, descriptionString, longitudeString, latitudeString, communeIdString);
                    tempList.add(lieu);
                    Log.v("mytag", "Lieu " + i + " was added");
                }
            } else {
                dialog.dismiss();
                Toast.makeText(mContext, "Auncun lieu de vote disponible en ce moment. Nous en rajoutons au fur et à mésure.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempList;
    }

    /**
     * Fetching listLieux from the db
     */
    private List<Lieu> loadListLieuxFromOffline() {
        try {
            lieuDao = Model.getHelper(mContext).getDao(Lieu.class);
            listLieux = lieuDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return listLieux;
    }

    /**
     * Builds a fixed HTML note with inline styles and loads it into the web view.
     */
    private void showWebView() {
        String customStyle = "<style>span.bullet {color:#b71050;padding-right:5px;font-size:1.2em;}span.pink {color:#b71050;}</style>";
        String doc = "Vous êtes priés de vous rendre dans l'un des centres d’enrôlement affichés sur la carte muni de votre <span class='pink'>Carte Nationale d'Identité</span> ou d'un <span class='pink'>Certificat de nationalité</span> pour vous faire enroler.<br><br>";
        // Removes empty tag pairs whose names are only letters or digits, such as "<b></b>". Tags
        // with attributes, such as the pink spans, do not match and are kept.
        doc = "<div style='font-size:1em;'>" + doc.replaceAll("<[a-zA-Z0-9]*></[a-zA-Z0-9]*>", "") + "</div>";
        String data = customStyle + "<h2 class='title' style='color:#b71050'>Enrolement</h2><span style='padding:3px 4px;background:#000;color:#FFF;font-size:0.7em;display:block;text-transform:uppercase;'>date limite  : 12 Juillet, 2015</span><br>" + doc;
        // The greedy pattern removes everything from the first '[' to the last ']' on a line. This
        // text has no square brackets, so nothing is removed here.
        data = data.replaceAll("\\[.*]", "");
        // Loaded as it is, not as a URL, so the "#" of the colours does not cut off the text.
        etapeWebView.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", "UTF-8", null);
        // A single-column layout makes the note wrap to the view's width.
        etapeWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

    }

    /**
     * Requests all communes, stores them through MultiTool and then fills the spinner. A network
     * error or an empty result shows the network error toast.
     */
    public void preloadCommunesFromOnline() {
        dialog = new ProgressDialog(mContext);
        dialog.setMessage("Loading, please wait.");
        dialog.show();
        StringRequest communesRequest = new StringRequest(Request.Method.GET, "https://voting-api.example/api/communes",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        dialog.dismiss();
                        // The response is saved first and then read back from the store, so the
                        // spinner shows what was stored, not the raw response. An empty read-back
                        // means nothing usable was saved.
                        multiTool.saveFromCommuneApi(response);
                        List<Commune> communeList = multiTool.getCommunes();
                        if (communeList != null && !communeList.isEmpty()) {
                            addCommunesToSpinner(communeList);
                        }
                        else {
                            Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));
                Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }
        );
        queue.add(communesRequest);
    }

    /**
     * Fill the spinner menu with the list of Commune extended by a ArrayAdapter and a transformed list of String with the values from the communes list
     */
    private void addCommunesToSpinner(List<Commune> list) {
        List<String> communeLabels = new ArrayList<String>();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                communeLabels.add(list.get(i).getLibelle());
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, communeLabels);
            communesSpinner.setAdapter(dataAdapter);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Forwards resume to the map view, as the MapView lifecycle requires.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops this fragment's queue together with the map view once the fragment is destroyed.
        queue.stop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

}
