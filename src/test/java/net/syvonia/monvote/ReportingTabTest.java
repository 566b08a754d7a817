/*
 * Robolectric tests of the report tab, the third page of TabsActivity's pager. The first test
 * follows a report from the typed title and description and a camera result, through LoginScreen
 * and SendReport, to an email chooser. It then checks that chooser's text, recipient and attached
 * image file. Before this, an account is registered under a unique email that the login then uses.
 * The second test shows that an empty field stops the report with a toast and starts nothing.
 */
package net.syvonia.monvote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import net.syvonia.monvote.utils.Constants;

/**
 * The report tab, TabsActivity's third.
 */
public class ReportingTabTest extends AppTestBase {

    /**
     * Selecting page 2 and idling the main looper lets the third tab create its views before the
     * test looks them up.
     */
    private static TabsActivity reportTab() {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.vpPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    @Test
    public void aReportWithAPhotoGoesThroughLoginToTheChooser() throws Exception {
        String email = uniqueEmail();
        registerCitoyen(email);
        TabsActivity tabs = reportTab();
        type(tabs, R.id.reportTitleText, "Bureau ferm\u00e9");
        type(tabs, R.id.reportDescriptionText, "Le bureau 12 est rest\u00e9 ferm\u00e9");

        tabs.findViewById(R.id.photoButton).performClick();
        Intent camera = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // Simulates the camera's reply: a thumbnail Bitmap in the "data" extra, as
        // ACTION_IMAGE_CAPTURE returns when no output file is given. assertSame then requires the
        // very same Bitmap object to be shown.
        shadowOf(tabs).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ImageView shown = (ImageView) tabs.findViewById(R.id.reportImage);
        assertSame(photo, ((BitmapDrawable) shown.getDrawable()).getBitmap());

        tabs.findViewById(R.id.sendReportButton).performClick();
        // Sending without being logged in opens LoginScreen. The title and the bitmap travel as
        // extras so that the report can continue after login.
        Intent toLogin = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("Bureau ferm\u00e9", toLogin.getStringExtra("reportTitle"));
        assertSame(photo, toLogin.getParcelableExtra("imageBitmap"));

        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, toLogin).setup().get();
        type(login, R.id.emailTextLogin, email);
        type(login, R.id.passwordTextLogin, "secret");
        login.findViewById(R.id.sendButtonLogin).performClick();
        // The login reply comes back off the main thread, so the test waits for SendReport to be
        // started.
        Intent toSendReport = waitForStart("SendReport", login);

        SendReport sendReport = Robolectric.buildActivity(SendReport.class, toSendReport).setup().get();
        // SendReport starts a chooser, and the email intent is carried inside it as EXTRA_INTENT.
        Intent send = waitForStart("the chooser", sendReport).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Le bureau 12 est rest\u00e9 ferm\u00e9"));
        assertTrue(text, text.contains("Rapporteur: Kouassi Awa"));
        assertTrue(text, text.contains(email));
        assertEquals(Constants.reportEmail, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attached Uri's path must name a non-empty file, which shows that the photo was
        // written to disk.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
    }

    @Test
    public void anEmptyFieldStopsTheReport() {
        TabsActivity tabs = reportTab();
        type(tabs, R.id.reportTitleText, "Bureau ferm\u00e9");
        // The description is left empty, which must give the toast and no started activity.
        tabs.findViewById(R.id.sendReportButton).performClick();

        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
