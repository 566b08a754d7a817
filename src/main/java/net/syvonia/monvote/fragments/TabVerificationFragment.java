/*
 * Shows a fixed French help page in a WebView inside a tab. The page explains how to check the
 * provisional electoral list and how to contest an entry. newInstance packs page and title into
 * the fragment's arguments. onCreateView inflates the layout once per instance and calls
 * showWebView. showWebView joins a style block, a heading and the body text into one HTML string,
 * strips empty tags and bracketed text, and loads the result into the WebView.
 */
package net.syvonia.monvote.fragments;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import net.syvonia.monvote.R;
import net.syvonia.monvote.objects.Citoyen;
import net.syvonia.monvote.objects.Etape;
import net.syvonia.monvote.objects.Lieu;
import net.syvonia.monvote.utils.MultiTool;

public class TabVerificationFragment extends Fragment {

    private int page;
    private String title;


    /**
     * These three DAO fields are static, so any value stored in them is shared by every instance
     * of this fragment.
     */
    private static Dao<Lieu, String> lieuDao;
    private static Dao<Etape, String> etapeDao;
    private static Dao<Citoyen, String> citoyenDao;

    private List<Lieu> listLieux;
    private int positionInListView;
    private Context mContext;
    private View view;
    private TextView etapeDescription;
    private MultiTool multiTool;
    private ProgressDialog dialog;
    private Citoyen citoyen;
    private WebView verificationWebView;



    private Spinner communesSpinner;

    private MapView mapView;
    private GoogleMap etapeMap;
    private List<Lieu> tempLieux;
    private RequestQueue queue;
    private Bundle args;
    private FragmentManager mapFragmentManager;

    /**
     * Uses the same argument keys as the news tab, "someInt" for the page and "someTitle" for the
     * title, so both tabs are built the same way.
     */
    public static TabVerificationFragment newInstance(int page, String title) {
        TabVerificationFragment fragment = new TabVerificationFragment();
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
        // savedInstanceState is null on first creation and set only when the framework restores
        // the fragment, so this field is null in the first case.
        args = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle args) {

        // The view is kept in a field, so a second onCreateView call on the same instance returns
        // it with its loaded page and does not rebuild the HTML.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tab_verification_liste, container, false);

            mContext = getActivity();



            // The layout must contain verificationWebView; otherwise this is null and showWebView
            // throws a NullPointerException on its first use.
            verificationWebView = (WebView) view.findViewById(R.id.verificationWebView);

            // The page is built and loaded on the first inflate only, and the content does not
            // depend on any arguments or saved state.
            showWebView();
        }

        return view;
    }
    private void showWebView(){
        // A style block giving the bullet and pink span classes a rose color. It goes first in the
        // content, before the heading that reuses the same color inline.
        String cssString = "<style>span.bullet {color:#b71050;padding-right:5px;font-size:1.2em;}span.pink {color:#b71050;}</style>";
        // The body is HTML with named entities for accented letters and typographic quotes, so the
        // markup carries them no matter how the source file is encoded. The "\n" pairs between
        // paragraphs only separate the source, since HTML collapses the whitespace.
        String doc = "<p>L&rsquo;enr&ocirc;lement est termin&eacute;. La Commission Electorale Ind&eacute;pendante a publi&eacute; la liste &eacute;lectorale provisoire pour permettre &agrave; tous les &eacute;lecteurs de v&eacute;rifier la justesse de leurs informations.</p>\n" +
                "\n" +
                "<p>Vous pouvez le faire sur le site de la CEI en suivant ce <a href=\"https://www.cei-ci.org/recherche/\">lien</a><a name=\"_GoBack\"></a>.</p>\n" +
                "\n" +
                "<p><strong>CONTENTIEUX DE L&rsquo;INSCRIPTION SUR LA LISTE ELECTORALE</strong></p>\n" +
                "\n" +
                "<p>En cas de contentieux la loi vous offre les recours suivants&nbsp;:</p>\n" +
                "\n" +
                "<p>&laquo; Tout &eacute;lecteur inscrit sur la liste &eacute;lectorale peut r&eacute;clamer l&rsquo;inscription d&rsquo;un individu omis ou la radiation d&rsquo;un individu ind&ucirc;ment inscrit&raquo; (Code &eacute;lectoral).</p>\n" +
                "\n" +
                "<p>La r&eacute;clamation doit &ecirc;tre pr&eacute;sent&eacute;e &agrave; la Commission Electorale Ind&eacute;pendante(CEI). La r&eacute;clamation devant la CEI est pr&eacute;alable &agrave; tout recours devant les juridictions comp&eacute;tentes (d&eacute;cret).</p>\n" +
                "\n" +
                "<p><strong>1. LA PROCEDURE DEVANT LA COMMISSION ELECTORALE&nbsp; </strong></p>\n" +
                "\n" +
                "<p>Les r&eacute;clamations sont re&ccedil;ues par la CEI, dans les dix (10) jours suivant la fin de l&rsquo;affichage de la liste &eacute;lectorale provisoire.</p>\n" +
                "\n" +
                "<p><strong>R&eacute;ception tous les jours, de 8 H &agrave; 15 H, du 10 au 19 Ao&ucirc;t 2015</strong></p>\n" +
                "\n" +
                "<p>Le r&eacute;clamant se pr&eacute;sente dans les locaux de la Commission Electorale Locale (C.E.I.)&agrave; laquelle est rattach&eacute; son lieu de vote. Il remplit un formulaire qui lui est remis gratuitement et sur lequel il indique :</p>\n" +
                "\n" +
                "<ul>\n" +
                "\t<li>son identit&eacute; ; c&rsquo;est-&agrave;-dire ses nom, pr&eacute;noms, date et lieu de naissance, et sa filiation</li>\n" +
                "\t<li>le motif de sa r&eacute;clamation</li>\n" +
                "\t<li>la nature des pi&egrave;ces justificatives.</li>\n" +
                "</ul>\n" +
                "\n" +
                "<p>La CEI lui remet un r&eacute;c&eacute;piss&eacute; de r&eacute;clamation et lui indique le d&eacute;lai d&rsquo;affichage de la&nbsp; liste des r&eacute;clamations.</p>\n" +
                "\n" +
                "<p>La CEI&nbsp; statue dans un d&eacute;lai maximum de sept <strong>(7) jours</strong>, &agrave; compter de la r&eacute;ception de la r&eacute;clamation, et affiche la liste des r&eacute;clamations re&ccedil;ues.</p>\n" +
                "\n" +
                "<p>Une fois qu&rsquo;elle a affich&eacute; la liste des r&eacute;clamations, la CEI recueille des r&eacute;clamants ou de tout autre individu int&eacute;ress&eacute;, les observations sur cette liste.</p>\n" +
                "\n" +
                "<p>Les observations doivent &ecirc;tre faites, dans un d&eacute;lai de 05 jours, &agrave; compter de l&rsquo;affichage de la liste des r&eacute;clamations, soit dans la p&eacute;riode <strong>du 12 au 26 Ao&ucirc;t 2015, de 8 H &agrave; 15 H</strong>.</p>\n" +
                "\n" +
                "<p>Les r&eacute;clamants peuvent consulter les d&eacute;cisions de la CEI au si&egrave;ge de la CEI.</p>\n" +
                "\n" +
                "<p><strong>1. 1. Objet de la r&eacute;clamation</strong></p>\n" +
                "\n" +
                "<p>Les r&eacute;clamations peuvent porter sur :</p>\n" +
                "\n" +
                "<ul>\n" +
                "\t<li>la rectification des irr&eacute;gularit&eacute;s sur les mentions de la liste &eacute;lectorale concernant le r&eacute;clamant (nom, pr&eacute;nom, date et lieu de naissance, filiation, lieu de vote) ;</li>\n" +
                "\t<li>son inscription ou sa radiation</li>\n" +
                "\t<li>l&rsquo;inscription ou la radiation d&rsquo;un individu (d&eacute;c&eacute;d&eacute; ou ayant perdu son droit de vote, par exemple).</li>\n" +
                "\t<li>Les r&eacute;clamations n&rsquo;&eacute;manant pas des int&eacute;ress&eacute;s eux-m&ecirc;mes, ne peuvent avoir pour objet que des inscriptions ou des radiations individuelles.</li>\n" +
                "</ul>\n" +
                "\n" +
                "<p><strong>1.2. Les d&eacute;cisions de la CEI</strong></p>\n" +
                "\n" +
                "<p>La CEI statue sur toutes les r&eacute;clamations et observations dont elle est saisie et publie ses d&eacute;cisions, en les affichant au si&egrave;ge de la Commission Locale.</p>\n" +
                "\n" +
                "<p><strong>2. LA PROCEDURE DEVANT LE JUGE</strong></p>\n" +
                "\n" +
                "<p>Si le r&eacute;clamant n&rsquo;est pas d&rsquo;accord avec la d&eacute;cision de la CEI, il peut porter l&rsquo;affaire devant le tribunal de premi&egrave;re instance, territorialement comp&eacute;tent.</p>\n" +
                "\n" +
                "<p>Au tribunal, il va au greffe et dit simplement au greffier qu&rsquo;il a fait une r&eacute;clamation &agrave; la CEI portant sur la liste &eacute;lectorale provisoire, mais que la CEI ne lui pas donn&eacute; satisfaction. La plainte au greffe du tribunal est gratuite.</p>\n" +
                "\n" +
                "<p><strong>Huit (08) jours</strong> apr&egrave;s, au plus tard, le Juge rend sa d&eacute;cision. Le r&eacute;clamant est oblig&eacute; de respecter cette d&eacute;cision, m&ecirc;me si elle lui est d&eacute;favorable. Cette d&eacute;cision s&rsquo;impose aussi &agrave; la CEI.</p>\n" +
                "\n" +
                "<p>Plus aucun recours n&rsquo;est possible, apr&egrave;s la d&eacute;cision du Tribunal.</p>\n" +
                "\n" +
                "<p>&nbsp;</p>\n" +
                "<br><br>";

        // The pattern removes a tag without attributes that is directly followed by any closing
        // tag. For example, "<p></p>" is removed. The anchor written as "<a name=...></a>" stays,
        // because its attribute stops the first part from matching. The cleaned body is then
        // wrapped in a div at font-size 1em.
        String s = "<div style='font-size:1em;'>" + doc.replaceAll("<[a-zA-Z0-9]*></[a-zA-Z0-9]*>", "") + "</div>";
        // The content is assembled in order: style block, h2 heading, then the wrapped body. The
        // bracket removal below therefore also runs over the heading and CSS, which hold no
        // brackets.
        String content = cssString+"<h2 class='title' style='color:#b71050'>" +
                "V&eacute;rification de la liste &eacute;lectorale provisoire" +
                "</h2>" + s;

        // Removes bracketed text. The pattern ".*" is greedy and does not cross line breaks, so on
        // a line holding "[a] x [b]" everything from the first "[" to the last "]" is removed. The
        // content is loaded as it is, not as a URL, so the "#" of the style does not cut it off.
        verificationWebView.loadDataWithBaseURL(null, content.replaceAll("\\[.*]", ""), "text/html; charset=UTF-8", "UTF-8", null);
        // SINGLE_COLUMN asks the WebView to lay the content out in one column the width of the
        // view, so the long paragraphs wrap instead of needing sideways scrolling.
        verificationWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only forwards to the superclass; all setup of this tab happens in onCreate and
        // onCreateView.
        super.onActivityCreated(savedInstanceState);
    }
}
