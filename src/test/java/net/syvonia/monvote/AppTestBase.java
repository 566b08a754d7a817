package net.syvonia.monvote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;
import net.syvonia.monvote.db.Model;

/**
 * Starts the backend stand-in, and gives each test a database of its own: ORMLite keeps its one
 * helper in a static field, which outlives a test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void closeDatabase() {
        Model.getHelper(RuntimeEnvironment.getApplication()).close();
        OpenHelperManager.setHelper(null);
    }

    /**
     * Runs the main looper, where Volley delivers its replies, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
