/*
 * Collects a report on one pager tab and passes it on to the login screen. The view and its
 * widgets are built once and kept in fields. The photo button launches the camera, and
 * onActivityResult keeps the returned thumbnail in imageBitmap and shows it. The send button
 * checks both text fields, then starts LoginScreen with the title, description and bitmap as
 * extras.
 */
package net.syvonia.monvote.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import net.syvonia.monvote.LoginScreen;
import net.syvonia.monvote.R;

/**
 * Tab fragment where a report starts: a title, a description and an optional photo, handed to
 * LoginScreen as the extras "reportTitle", "reportDescription" and "imageBitmap".
 */
public class TabReportingFragment extends Fragment {
    /**
     * Request code that picks out the camera's reply in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private View view;
    private EditText reportTitleText;
    private EditText reportDescriptionText;
    private ImageView reportImage;
    /**
     * Null until a photo comes back; it is sent as is, so a report without a photo carries a null
     * "imageBitmap" extra.
     */
    private Bitmap imageBitmap;

    /**
     * Builds the fragment with its page number and title in its arguments bundle, which the
     * framework keeps if it recreates the fragment.
     */
    public static TabReportingFragment newInstance(int page, String title) {
        TabReportingFragment fragment = new TabReportingFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // The inflated view is kept in a field, so the typed report survives the pager
        // recreating the view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tab_reporting, container, false);
            reportTitleText = (EditText) view.findViewById(R.id.reportTitleText);
            reportDescriptionText = (EditText) view.findViewById(R.id.reportDescriptionText);
            reportImage = (ImageView) view.findViewById(R.id.reportImage);
            Button photoButton = (Button) view.findViewById(R.id.photoButton);
            Button sendButton = (Button) view.findViewById(R.id.sendReportButton);

            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No output URI is given, so the camera app returns only a small thumbnail,
                    // under the "data" extra read below.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                            REQUEST_IMAGE_CAPTURE);
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReport();
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or a reply without extras, leaves any earlier photo in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null) {
            imageBitmap = (Bitmap) data.getExtras().get("data");
            reportImage.setImageBitmap(imageBitmap);
        }
    }

    private void sendReport() {
        String reportTitle = reportTitleText.getText().toString();
        String reportDescription = reportDescriptionText.getText().toString();
        // Both fields must be non-empty; the text isn't trimmed, so a title of spaces still
        // passes.
        if (reportTitle.isEmpty() || reportDescription.isEmpty()) {
            Toast.makeText(getActivity(), "Veuillez remplir tous les champs", Toast.LENGTH_LONG).show();
            return;
        }
        // Login comes next, and LoginScreen receives all three report extras.
        Intent i = new Intent(getActivity(), LoginScreen.class);
        i.putExtra("reportTitle", reportTitle);
        i.putExtra("reportDescription", reportDescription);
        i.putExtra("imageBitmap", imageBitmap);
        startActivity(i);
    }
}
