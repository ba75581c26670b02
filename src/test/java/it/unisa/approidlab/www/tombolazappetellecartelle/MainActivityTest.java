/*
 * Exercises the card-selection screen, which has six EditText fields and a list of 100 series
 * rows, each with a SERIE button and six card buttons. Tests click those buttons and the Gioca and
 * Cancella buttons. They then check field text, focus, toasts, stored preferences and the next
 * activity started. The last test runs the game, closes it, and opens a second MainActivity to
 * show that a stored game is resumed directly.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    /**
     * The series list. A ListView only holds visible rows as children, so button() scrolls before
     * it looks up a row.
     */
    private ListView list;

    private static final int[] FIELDS = {
            R.id.scelta_cartella_1, R.id.scelta_cartella_2, R.id.scelta_cartella_3,
            R.id.scelta_cartella_4, R.id.scelta_cartella_5, R.id.scelta_cartella_6 };

    /**
     * Every test starts from a freshly set up activity, with the main looper idled.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.listview_sceglicartelle);
    }

    private EditText field(int i) {
        return activity.findViewById(FIELDS[i]);
    }

    /** Button b (0 = SERIE, 1..6 = cards) of the row for series s, scrolled into view. */
    private Button button(int s, int b) {
        // Series s sits at list position s-1. The child index is offset by the first visible
        // position, because only on-screen rows are children.
        list.setSelection(s - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(s - 1 - list.getFirstVisiblePosition());
        int[] ids = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6 };
        return row.findViewById(ids[b]);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void opensWithHeaderFieldsButtonsAndOneHundredSeries() {
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewTombolaZappetelle)).getDrawable());
        assertEquals("Gioca", ((Button) activity.findViewById(R.id.scegli_cartelle_gioca)).getText().toString());
        assertEquals("Cancella", ((Button) activity.findViewById(R.id.cancella_cartelle_scelte)).getText().toString());
        assertEquals(100, list.getAdapter().getCount());
        // Series labels are padded to the width of "100", giving "SERIE   1" and "SERIE 100".
        // Series 100 holds cards 595 to 600.
        assertEquals("SERIE   1", button(1, 0).getText().toString());
        assertEquals("1", button(1, 1).getText().toString());
        assertEquals("6", button(1, 6).getText().toString());
        assertEquals("SERIE 100", button(100, 0).getText().toString());
        assertEquals("595", button(100, 1).getText().toString());
        assertEquals("600", button(100, 6).getText().toString());
        // On opening, the screen width and density are stored in preferences for the other screens
        // to read. Here they match Robolectric's default configuration.
        assertEquals(320, prefs().getInt("screenw_px", 0));
        assertEquals(1.0f, prefs().getFloat("density", 0), 0.001f);
    }

    @Test
    public void cardButtonFillsFocusedFieldAndMovesFocusOn() {
        // A card button writes its number into the focused field, which at start is field 0, and
        // moves focus to the next field.
        button(1, 3).performClick();
        assertEquals("3", field(0).getText().toString());
        assertTrue(field(1).hasFocus());
        field(4).requestFocus();
        // Series 50, card 2 is 6×49+2 = 296.
        button(50, 2).performClick();
        assertEquals("296", field(4).getText().toString());
        assertTrue(field(5).hasFocus());
        // Field 5 takes 298 and focus wraps to field 0. So series 2, card 1 (card 7) replaces 3
        // there, and field 1 stays empty.
        button(50, 4).performClick();
        button(2, 1).performClick();
        assertEquals("298", field(5).getText().toString());
        assertEquals("7", field(0).getText().toString());
        assertEquals("", field(1).getText().toString());
    }

    @Test
    public void seriesButtonFillsEmptyFieldsOnly() {
        // Series 3 fills all six empty fields with 13 to 18. Series 5 then finds no empty field
        // and shows a toast, and field 0 keeps 13.
        button(3, 0).performClick();
        for (int i = 0; i < 6; i++)
            assertEquals("" + (13 + i), field(i).getText().toString());
        button(5, 0).performClick();
        assertEquals(activity.getString(R.string.messaggio_scelta_serie), ShadowToast.getTextOfLatestToast());
        assertEquals("13", field(0).getText().toString());
    }

    @Test
    public void resetEmptiesFieldsAndFocusesFirst() {
        button(1, 0).performClick();
        field(3).requestFocus();
        // Cancella empties every field and focuses field 0, so the next card goes there.
        activity.findViewById(R.id.cancella_cartelle_scelte).performClick();
        for (int i = 0; i < 6; i++)
            assertEquals("", field(i).getText().toString());
        assertTrue(field(0).hasFocus());
        button(1, 5).performClick();
        assertEquals("5", field(0).getText().toString());
    }

    @Test
    public void playChecksFieldsThenStoresCardsAndOpensGame() {
        View play = activity.findViewById(R.id.scegli_cartelle_gioca);
        // With every field blank, a toast asks for at least one card and nothing is started.
        play.performClick();
        assertEquals(activity.getString(R.string.messaggio_almeno_una_cartella), ShadowToast.getTextOfLatestToast());

        field(1).setText("7");
        field(3).setText("7");
        // The same card 7 in fields 2 and 4 (1-based in the message) blocks play, and no count is
        // stored.
        play.performClick();
        assertEquals("Le cartelle 2 e 4 hanno lo stesso numero (7)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("NumeroCartelleInGioco", 0));

        // Blank fields are skipped and the filled ones compacted, so fields 2 and 4 become
        // cartella0 and cartella1. The unused slots hold 0.
        field(3).setText("600");
        play.performClick();
        assertEquals(2, prefs().getInt("NumeroCartelleInGioco", 0));
        assertEquals(7, prefs().getInt("cartella0", -1));
        assertEquals(600, prefs().getInt("cartella1", -1));
        assertEquals(0, prefs().getInt("cartella2", -1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GiocaCartelle.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * A narrow portrait screen makes the activity request landscape orientation.
     */
    @Test
    @Config(qualifiers = "w300dp-h470dp")
    public void narrowPortraitScreenTurnsToLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void startingWithAStoredGameResumesItWithItsBeans() {
        // Series 4, card 2 is card 20, which is table row 19.
        button(4, 2).performClick();
        activity.findViewById(R.id.scegli_cartelle_gioca).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        ActivityController<GiocaCartelle> game = Robolectric.buildActivity(GiocaCartelle.class, play).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A row's fifth number is at least 40, above the cells' own tags (1 to 27).
        ViewGroup cell = (ViewGroup) ((TextView) game.get().findViewById(R.integer.myid0)
                .findViewWithTag(CartelleData.numbers[19][4])).getParent();
        cell.performClick();
        game.pause().stop().destroy();

        // A new MainActivity that finds a stored game finishes at once and starts the game. The
        // resumed game still shows the bean on that number.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        Intent resume = shadowOf(again).getNextStartedActivity();
        GiocaCartelle resumed = Robolectric.buildActivity(GiocaCartelle.class, resume).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView number = resumed.findViewById(R.integer.myid0).findViewWithTag(CartelleData.numbers[19][4]);
        assertEquals(3, ((ViewGroup) number.getParent()).getChildCount());
    }
}
