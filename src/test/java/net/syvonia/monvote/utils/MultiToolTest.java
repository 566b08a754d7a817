/*
 * Tests of MultiTool's storage and parsing on the Robolectric application. They cover saving and
 * replacing the user, reading login replies, finding commune ids, rejecting unreadable communes
 * replies, and writing the report photo as a JPEG file. Each test gets a new MultiTool from setUp.
 */
package net.syvonia.monvote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import net.syvonia.monvote.AppTestBase;
import net.syvonia.monvote.objects.Citoyen;

public class MultiToolTest extends AppTestBase {
    /**
     * One citoyen as the API returns it. Tests make a second user from it by replacing the id u1
     * with u0.
     */
    private static final String CITOYEN = "{\"_id\":\"u1\",\"nom\":\"Kouassi\",\"prenoms\":\"Awa\","
            + "\"telephone\":\"0102030405\",\"email\":\"awa@mail.example\",\"_commune\":\"c1\","
            + "\"_etape\":\"e1\",\"statusEnrolement\":false}";

    private MultiTool multiTool;

    @Before
    public void setUp() {
        multiTool = new MultiTool(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedCitoyenIsReadBackAndReplacesTheEarlierUser() {
        // After the second save, u0's etape is no longer found, so a save replaces the earlier
        // user rather than adding to it.
        multiTool.saveUserToPhone("{\"data\":" + CITOYEN.replace("u1", "u0") + "}");
        multiTool.saveUserToPhone("{\"data\":" + CITOYEN + "}");

        Citoyen user = multiTool.getUserData();
        assertEquals("u1", user.getCitoyenId());
        assertEquals("Kouassi", user.getNom());
        assertEquals("Awa", user.getPrenoms());
        assertEquals("0102030405", user.getPhone());
        assertEquals("awa@mail.example", user.email);
        assertEquals("e1", multiTool.getEtapeId("u1"));
        assertNull(multiTool.getEtapeId("u0"));
    }

    @Test
    public void loginRepliesAreReadAndOnlyALoggedInOneStoresItsUser() {
        assertFalse(multiTool.isUserLoggedIn("{\"isLogged\":false}"));
        // A reply with isLogged false yields false and a null id, and stores no user.
        assertNull(multiTool.getUserId("{\"isLogged\":false}"));
        assertNull(multiTool.getUserData());

        String loggedIn = "{\"isLogged\":true,\"data\":" + CITOYEN + "}";
        assertTrue(multiTool.isUserLoggedIn(loggedIn));
        assertEquals("u1", multiTool.getUserId(loggedIn));
        assertEquals("u1", multiTool.getUserData().getCitoyenId());
    }

    @Test
    public void communeIdIsFoundByLibelleElseByUserId() {
        multiTool.saveFromCommuneApi("{\"data\":[{\"_id\":\"c1\",\"libelle\":\"Abobo\"},"
                + "{\"_id\":\"c2\",\"libelle\":\"Cocody\"}]}");
        multiTool.saveUserToPhone("{\"data\":" + CITOYEN + "}");

        assertEquals("c2", multiTool.getCommuneId("Cocody"));
        // "u1" matches no libelle, so it is taken as a user id and gives that user's _commune, c1.
        // An unknown libelle gives null.
        assertEquals("c1", multiTool.getCommuneId("u1"));
        assertNull(multiTool.getCommuneId("Yopougon"));
        assertEquals(2, multiTool.getCommunes().size());
    }

    @Test
    public void unreadableCommunesReplyGivesNullAndStoresNothing() {
        // Neither HTML nor JSON without a "data" array is accepted. Both give null and leave the
        // store empty.
        assertNull(multiTool.saveFromCommuneApi("<html>erreur</html>"));
        assertNull(multiTool.saveFromCommuneApi("{\"communes\":[]}"));
        assertTrue(multiTool.getCommunes().isEmpty());
    }

    @Test
    public void photoIsWrittenAsAReadableJpegAndRemovedWhenTheNextReportHasNone() {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File written = multiTool.imageFromBitmap(photo);
        assertTrue(written.length() > 0);
        assertEquals(40, BitmapFactory.decodeFile(written.getPath()).getWidth());

        // With null, the same File is returned but deleted, so a report without a photo attaches
        // no earlier image.
        File none = multiTool.imageFromBitmap(null);
        assertEquals(written, none);
        assertFalse(none.exists());
    }
}
