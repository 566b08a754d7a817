package net.syvonia.monvote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.Backend;
import net.syvonia.monvote.db.Model;

/**
 * Starts the backend stand-in, and gives each test a database of its own: ORMLite keeps its one
 * helper in a static field, which outlives a test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The commune id that every registration in these tests uses.
     */
    protected static final String COCODY = "5601a0c1e4b0a1b2c3d40002";
    /**
     * A counter plus nanoTime keeps each test's email different from every earlier registration.
     */
    private static int registered;

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void closeDatabase() {
        // Closing and then clearing the static helper makes the next test open a fresh database in
        // its own application.
        Model.getHelper(RuntimeEnvironment.getApplication()).close();
        OpenHelperManager.setHelper(null);
    }

    /**
     * Waits for the activity to start another, and takes that one's intent.
     */
    protected static Intent waitForStart(String what, Activity from) throws InterruptedException {
        // peek leaves the intent queued; get then takes it off.
        waitFor(what, () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Types into a field as a person would, the field taking the focus.
     */
    protected static void type(Activity activity, int field, String text) {
        EditText editText = (EditText) activity.findViewById(field);
        // Robolectric answers getCurrentFocus() from its shadow, not from the view tree
        shadowOf(activity).setCurrentFocus(editText);
        editText.setText(text);
    }

    /**
     * Runs the main looper, where Volley delivers its replies, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 500 rounds of 20 ms, about ten seconds, before the test fails.
            if (i == 500) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            // Idling runs the Volley callbacks posted to the main looper since the last round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Registers the email at the backend, with password "secret" and the commune Cocody; returns
     * the citoyen's id.
     */
    protected static String registerCitoyen(String email) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://backend.example/api/citoyen").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("nom=Kouassi&prenoms=Awa&pays=ci&commune=" + COCODY + "&communes=" + COCODY
                    + "&telephone=0102030405&password=secret&statusEnrolement=false&email=" + email)
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The reply's data._id is the new citoyen's id.
        return new JSONObject(read(post)).getJSONObject("data").getString("_id");
    }

    protected static String uniqueEmail() {
        return "citoyen" + (++registered) + "-" + System.nanoTime() + "@mail.example";
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // With "\\A" as the delimiter, next() returns the whole body as one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
