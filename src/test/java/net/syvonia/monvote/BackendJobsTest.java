/*
 * Drives the login, registration, report-sending and first-loading screens under Robolectric
 * against the backend that AppTestBase starts, checking which activity each screen starts and with
 * what extras. Each test builds a screen from an intent carrying a sample report, types into
 * fields through type() and clicks buttons. It then idles the main looper with waitFor or
 * waitForStart until the Volley replies land. Citoyens are registered directly over HTTP with
 * unique emails, so each test gets a fresh account.
 */
package net.syvonia.monvote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Etape;
import net.syvonia.monvote.objects.Lieu;
import net.syvonia.monvote.utils.Constants;
import net.syvonia.monvote.utils.MultiTool;

/**
 * Login, registration, report sending and the first synchronisation, against the backend
 * stand-in.
 */
public class BackendJobsTest extends AppTestBase {
    /**
     * A small blank bitmap: enough to check that the photo travels as a Parcelable extra and is
     * written to a file.
     */
    private final Bitmap photo = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);

    /**
     * Intent for a screen with the same three report extras that TabReportingFragment sends, so
     * each screen can be checked for passing them on.
     */
    private Intent withReport(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("reportTitle", "Urne absente");
        intent.putExtra("reportDescription", "Pas d'urne au bureau 3");
        intent.putExtra("imageBitmap", photo);
        return intent;
    }

    /**
     * Checks that an outgoing intent still carries the report from withReport; the photo is
     * checked only by its type.
     */
    private static void assertCarriesReport(Intent intent) {
        assertEquals("Urne absente", intent.getStringExtra("reportTitle"));
        assertEquals("Pas d'urne au bureau 3", intent.getStringExtra("reportDescription"));
        assertTrue(intent.getParcelableExtra("imageBitmap") instanceof Bitmap);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredPairLogsInAndOpensSendReportWithTheReport() throws Exception {
        String email = uniqueEmail();
        String id = registerCitoyen(email);
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, withReport(LoginScreen.class)).setup().get();
        type(login, R.id.emailTextLogin, email);
        type(login, R.id.passwordTextLogin, "secret");
        login.findViewById(R.id.sendButtonLogin).performClick();

        // The login reply comes through Volley on the main looper, so the next activity appears
        // only once waitForStart has idled it.
        Intent next = waitForStart("SendReport", login);
        assertEquals(SendReport.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("userId"));
        assertCarriesReport(next);
        assertEquals("Connexion r\u00e9ussie!", text(login, R.id.notificationMessage));
        assertTrue(login.isFinishing());
    }

    @Test
    public void failedLoginsStayOnTheScreen() throws Exception {
        String email = uniqueEmail();
        registerCitoyen(email);
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        // no field has the focus yet
        login.findViewById(R.id.sendButtonLogin).performClick();
        // An empty submit is rejected on the screen with a toast, and the progress bar stays gone.
        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.progressBarLogin).getVisibility());

        type(login, R.id.emailTextLogin, email);
        // A wrong password for a real account reaches the backend, so the failure message shows
        // only after the reply is handled.
        type(login, R.id.passwordTextLogin, "wrong");
        login.findViewById(R.id.sendButtonLogin).performClick();
        waitFor("the failure message", () -> text(login, R.id.notificationMessage).startsWith("Connexion echou\u00e9e"));
        // Nothing is started and the screen stays open for another try.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginAndRegisterLinkToEachOtherWithTheReport() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, withReport(LoginScreen.class)).setup().get();
        login.findViewById(R.id.registerLabel).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterScreen.class.getName(), register.getComponent().getClassName());
        assertCarriesReport(register);

        // The register screen is built from the exact intent that login started.
        RegisterScreen registerScreen = Robolectric.buildActivity(RegisterScreen.class, register).setup().get();
        registerScreen.findViewById(R.id.loginLabel).performClick();
        Intent back = shadowOf(registerScreen).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), back.getComponent().getClassName());
        assertCarriesReport(back);
    }

    /**
     * Fills every text field; confirm lets a test make the two passwords differ.
     */
    private static void fillRegistration(RegisterScreen screen, String email, String confirm) {
        type(screen, R.id.nomText, "Kon\u00e9");
        type(screen, R.id.prenomText, "Ibrahim");
        type(screen, R.id.phoneText, "0708091011");
        type(screen, R.id.emailText, email);
        type(screen, R.id.passwordText, "motdepasse");
        type(screen, R.id.confirmText, confirm);
    }

    @Test
    public void registrationLoadsTheCommunesAndOpensSendReportForTheNewUser() throws Exception {
        // The spinner has no adapter until the communes reply is handled, so the test waits for
        // it; three communes are then stored.
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class, withReport(RegisterScreen.class)).setup().get();
        Spinner communes = (Spinner) screen.findViewById(R.id.communesSpinner);
        waitFor("the communes", () -> communes.getAdapter() != null);
        assertEquals(3, new MultiTool(screen).getCommunes().size());

        fillRegistration(screen, uniqueEmail(), "motdepasse");
        // The later getCommuneId check expects COCODY to be the commune saved for the new user.
        communes.setSelection(1);
        ((CheckBox) screen.findViewById(R.id.statusEnrolementCheck)).setChecked(true);
        screen.findViewById(R.id.sendButtonRegister).performClick();

        Intent next = waitForStart("SendReport", screen);
        assertEquals(SendReport.class.getName(), next.getComponent().getClassName());
        assertCarriesReport(next);
        String userId = next.getStringExtra("userId");
        // Registration stores the new user locally, so MultiTool finds it by the id that
        // SendReport receives.
        assertEquals(userId, new MultiTool(screen).getUserData().getCitoyenId());
        // The user id matches no commune libelle, so getCommuneId falls back to the stored user's
        // commune.
        assertEquals(COCODY, new MultiTool(screen).getCommuneId(userId));
        assertEquals("5603c0c1e4b0a1b2c3d40002", new MultiTool(screen).getEtapeId(userId));
    }

    @Test
    public void rejectedRegistrationsStayOnTheScreen() throws Exception {
        // With one commune already stored, the spinner holds just that one right after setup, with
        // no wait.
        new MultiTool(RuntimeEnvironment.getApplication()).saveFromCommuneApi(
                "{\"data\":[{\"_id\":\"" + COCODY + "\",\"libelle\":\"Cocody\"}]}");
        String email = uniqueEmail();
        registerCitoyen(email);
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        assertEquals(1, ((Spinner) screen.findViewById(R.id.communesSpinner)).getAdapter().getCount());

        // The email is already registered and the confirmation differs; the mismatch toast shows
        // first.
        fillRegistration(screen, email, "autre");
        screen.findViewById(R.id.sendButtonRegister).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ne correspondent pas"));
        // An emptied confirmation gives the empty-field toast instead.
        type(screen, R.id.confirmText, "");
        screen.findViewById(R.id.sendButtonRegister).performClick();
        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarRegister).getVisibility());

        // With matching passwords the request is sent, and the reply for the already-registered
        // email shows the failure message.
        type(screen, R.id.confirmText, "motdepasse");
        screen.findViewById(R.id.sendButtonRegister).performClick();
        waitFor("the failure message", () -> text(screen, R.id.notificationMessageRegister).startsWith("Inscription echou\u00e9e"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void submittingBeforeTheCommunesArriveAsksForEveryField() throws Exception {
        // create() only, without start and resume: the form is sent before the communes reply is
        // handled, so the empty-field toast shows.
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).create().get();
        fillRegistration(screen, uniqueEmail(), "motdepasse");
        screen.findViewById(R.id.sendButtonRegister).performClick();
        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
        // Waits for the communes anyway, so the request that create() started completes within
        // this test.
        waitFor("the communes", () -> ((Spinner) screen.findViewById(R.id.communesSpinner)).getAdapter() != null);
    }

    @Test
    public void sendReportOpensTheChooserWithTheReportAndTheReporter() throws Exception {
        Intent start = withReport(SendReport.class);
        // registerCitoyen uses Kouassi Awa, phone 0102030405 and an @mail.example email, and the
        // text and subject checks below look for these.
        start.putExtra("userId", registerCitoyen(uniqueEmail()));
        SendReport sendReport = Robolectric.buildActivity(SendReport.class, start).setup().get();

        Intent chooser = waitForStart("the chooser", sendReport);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Rapporter un fait", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Pas d'urne au bureau 3"));
        assertTrue(text, text.contains("Rapporteur: Kouassi Awa"));
        // Email and phone are joined by "/ ", so the end of the email and the phone number are
        // checked together.
        assertTrue(text, text.contains("@mail.example/ 0102030405"));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("par Kouassi"));
        assertArrayEquals(new String[]{Constants.reportEmail}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The photo is attached as a file stream; a non-empty file shows the bitmap was written
        // out.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);
        assertTrue(sendReport.isFinishing());
    }

    @Test
    public void firstLoadingStoresTheUserItsEtapeAndItsCommunesPlacesThenOpensTheTabs() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FirstLoadingActivity.class);
        start.putExtra("userId", registerCitoyen(uniqueEmail()));
        FirstLoadingActivity loading = Robolectric.buildActivity(FirstLoadingActivity.class, start).setup().get();

        Intent next = waitForStart("TabsActivity", loading);
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(start.getStringExtra("userId"), new MultiTool(loading).getUserData().getCitoyenId());
        assertEquals(1, count(Etape.class));
        List<Lieu> lieux = Model.getHelper(loading).getDao(Lieu.class).queryForAll();
        assertEquals(3, lieux.size());
        assertEquals("Lyc\u00e9e classique de Cocody", lieux.get(0).getLibelle());
    }

    /**
     * Row count of any entity's table through the shared helper; a database error fails the test.
     */
    private static long count(Class<?> table) {
        try {
            return Model.getHelper(RuntimeEnvironment.getApplication()).getDao(table).countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anUnknownUserGoesBackToRegistration() throws Exception {
        // Both screens get an id the backend doesn't know, and each must start RegisterScreen and
        // finish.
        for (Class<? extends Activity> screen : List.of(SendReport.class, FirstLoadingActivity.class)) {
            Intent start = withReport(screen);
            start.putExtra("userId", "inconnu");
            Activity activity = Robolectric.buildActivity(screen, start).setup().get();

            Intent next = waitForStart("RegisterScreen", activity);
            assertEquals(RegisterScreen.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
