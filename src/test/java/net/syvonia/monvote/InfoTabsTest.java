/*
 * Robolectric tests of two information tabs of TabsActivity. One checks the HTML in the
 * verification tab's WebView. The other stores one lieu through MultiTool and attaches a
 * TabEtapeFragment, then follows its map markers, camera target and HTML while the communes
 * spinner loads and changes. Both tests read the HTML through shownPage, which accepts either of
 * the two WebView load calls.
 */
package net.syvonia.monvote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import net.syvonia.monvote.fragments.TabEtapeFragment;
import net.syvonia.monvote.utils.MultiTool;

/**
 * The verification tab, and the etape tab with its map.
 */
public class InfoTabsTest extends AppTestBase {

    /**
     * The page as its WebView shows it: loadData reads its data as a URL, which a "#" ends.
     */
    private static String shownPage(TabsActivity tabs, int webView) {
        // Uses loadDataWithBaseURL's data when it was called and falls back to loadData's. For
        // example, "abc#def" given to loadData is returned as "abc".
        ShadowWebView page = shadowOf((WebView) tabs.findViewById(webView));
        return page.getLastLoadDataWithBaseURL() != null ? page.getLastLoadDataWithBaseURL().data
                : page.getLastLoadData().data.split("#")[0];
    }

    @Test
    public void verificationTabShowsTheWholeVerificationPage() {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        String page = shownPage(tabs, R.id.verificationWebView);
        // The entities are matched as written, so the page must carry them encoded rather than as
        // decoded characters.
        assertTrue(page.contains(
                "<h2 class='title' style='color:#b71050'>V&eacute;rification de la liste &eacute;lectorale provisoire</h2>"));
        assertTrue(page.contains("Plus aucun recours n&rsquo;est possible"));
    }

    @Test
    public void etapeTabShowsStoredPlacesThenTheSelectedCommunesPlaces() throws Exception {
        // One lieu of commune c9 is stored before the activity starts, so the first marker has to
        // come from the phone's store and not from a download.
        new MultiTool(RuntimeEnvironment.getApplication()).saveFromLieuxApi("{\"data\":[{\"_id\":\"l9\","
                + "\"libelle\":\"Centre d\u00e9j\u00e0 connu\",\"latitude\":\"5.30\",\"longitude\":\"-4.00\",\"_commune\":\"c9\"}]}");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        tabs.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TabEtapeFragment.newInstance(0, "Page # 1")).commit();
        tabs.getSupportFragmentManager().executePendingTransactions();

        GoogleMap map = ((MapView) tabs.findViewById(R.id.mapView)).getMap();
        List<MarkerOptions> markers = map.getMarkers();
        // Before any download, the stored lieu is the only marker.
        assertEquals(1, markers.size());
        assertEquals("Centre d\u00e9j\u00e0 connu", markers.get(0).getTitle());
        String page = shownPage(tabs, R.id.etapeWebView);
        assertTrue(page.contains(">Enrolement</h2>"));
        assertTrue(page.contains("pour vous faire enroler."));

        Spinner communes = (Spinner) tabs.findViewById(R.id.communesSpinnerTab);
        // The wait depends on markers being the list the map keeps, so that it grows while the
        // selected commune's lieux arrive in the background.
        waitFor("Abobo's places", () -> markers.size() == 2);
        assertEquals(3, communes.getAdapter().getCount());
        // Index 0 is now an Abobo place and index 1 is another (see the last assertion), so the
        // stored marker was replaced, not joined by the download.
        assertEquals("EPP Abobo Baoul\u00e9", markers.get(0).getTitle());
        // The camera target is compared within 1e-9 in each coordinate.
        assertEquals(5.4235, map.getCameraTarget().latitude, 1e-9);
        assertEquals(-4.0201, map.getCameraTarget().longitude, 1e-9);

        // Index 2 is the last of the three communes. Its empty reply raises the toast and leaves
        // the two Abobo markers in place.
        communes.setSelection(2);
        waitFor("the no-places toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Auncun lieu"));
        assertEquals(2, markers.size());
        assertEquals("Mairie d'Abobo", markers.get(1).getTitle());
    }
}
