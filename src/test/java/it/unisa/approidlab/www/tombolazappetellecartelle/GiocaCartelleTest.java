/*
 * Drives the game screen GiocaCartelle under Robolectric. Each test seeds the default
 * SharedPreferences with a card count and six card slots, builds the activity, and reads its
 * views. Each card frame holds a 3×9 table of RelativeLayout cells, and a cell's child count tells
 * its state: at most one for a blank cell, two for a number, three for a number with a bean. The
 * helpers map screen position k to the stored card number, and from there to a CartelleData row.
 * Menu items are clicked through the shadow activity and dialogs are answered, with the main
 * looper idled after each step so posted work runs.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GiocaCartelleTest {

    /**
     * Reassigned by open(), so lifecycle calls always target the latest instance when a test
     * reopens the screen.
     */
    private ActivityController<GiocaCartelle> controller;
    private GiocaCartelle activity;

    /**
     * View ids of the six card frames in screen order. Index k here matches the preference key
     * "cartella"+k.
     */
    private static final int[] FRAMES = { R.integer.myid0, R.integer.myid1, R.integer.myid2,
            R.integer.myid3, R.integer.myid4, R.integer.myid5 };

    /**
     * These are the same default preferences the activity reads and writes. Values seeded here
     * reach it, and what it saves can be asserted.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores the chosen cards as MainActivity does and opens the game screen. */
    private void play(int... cards) {
        // All six "cartella" keys are always written, padded with 0, so no card is left over from
        // an earlier play() in the same test. For example, play(12, 40) stores 12, 40, 0, 0, 0, 0.
        SharedPreferences.Editor editor = prefs().edit().putInt("NumeroCartelleInGioco", cards.length);
        for (int i = 0; i < 6; i++)
            editor.putInt("cartella" + i, i < cards.length ? cards[i] : 0);
        // commit() writes synchronously, so the activity built next already sees the new values.
        editor.commit();
        open();
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper then lets anything it posted finish before views are inspected.
        controller = Robolectric.buildActivity(GiocaCartelle.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 27 cells of the k-th card on screen, row by row. */
    private RelativeLayout[] cells(int k) {
        // Reads children by index, so this assumes three TableRows of nine cells each.
        // cells[r*9+c] is row r, column c.
        TableLayout table = activity.findViewById(FRAMES[k]).findViewById(R.id.table_cartella);
        RelativeLayout[] cells = new RelativeLayout[27];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                cells[r * 9 + c] = (RelativeLayout) ((TableRow) table.getChildAt(r)).getChildAt(c);
        return cells;
    }

    private static int number(RelativeLayout cell) {
        // A numbered cell keeps its number as an Integer tag on its second child. Cells with at
        // most one child count as 0, meaning blank.
        return cell.getChildCount() > 1 ? (Integer) cell.getChildAt(1).getTag() : 0;
    }

    /** Taps the cell of the k-th card that holds number n. */
    private RelativeLayout tap(int k, int n) {
        RelativeLayout cell = cellOf(k, n);
        cell.performClick();
        return cell;
    }

    /** Puts a bean on the k-th card's numbers from..to-1 (row by row) that have none. */
    private void mark(int k, int from, int to) {
        // Card numbers are 1-based and the table is 0-based, hence the -1. from and to index the
        // card's 15 numbers, five per row, so mark(k, 10, 13) covers the first three numbers of
        // the third row.
        int[] numbers = CartelleData.numbers[cardOf(k) - 1];
        // Only cells with exactly two children are tapped, so numbers that already have a bean are
        // not toggled off again.
        for (int i = from; i < to; i++)
            if (cellOf(k, numbers[i]).getChildCount() == 2) tap(k, numbers[i]);
    }

    private int cardOf(int k) {
        return prefs().getInt("cartella" + k, 0);
    }

    private RelativeLayout cellOf(int k, int n) {
        for (RelativeLayout cell : cells(k))
            if (number(cell) == n) return cell;
        // Fails the test when number n is not shown on card k.
        throw new AssertionError("no " + n);
    }

    private int beans(int k) {
        int n = 0;
        // The third child is the bean image, so this counts the marked cells.
        for (RelativeLayout cell : cells(k))
            if (cell.getChildCount() == 3) n++;
        return n;
    }

    private void menu(int id) {
        // Clicks the options item as a user would, then idles so any dialog or toast it posts is
        // shown.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogMessage() {
        // Reads the most recently shown AlertDialog, so it must follow the action that opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardsAreDrawnFromTheTableByDecadeWithTheirTitle() {
        play(7, 600);
        for (int k = 0; k < 2; k++) {
            int card = cardOf(k);
            TextView title = activity.findViewById(FRAMES[k]).findViewById(R.id.textview_numero_cartella);
            // The series number comes from the card number. Card 600 gives 599/6+1 = 100, and card
            // 7 gives 6/6+1 = 2.
            assertEquals("Cartella " + card + " (Serie " + ((card - 1) / 6 + 1) + ")", title.getText().toString());
            RelativeLayout[] cells = cells(k);
            int i = 0;
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 9; c++) {
                    int n = number(cells[r * 9 + c]);
                    if (n == 0) continue;
                    // Each number must sit in its decade column, with 80–90 sharing the last one.
                    // For example, 85 goes to column 8.
                    assertEquals(Math.min(n / 10, 8), c);
                    // Reading the rows left to right must give the table's 15 numbers in table
                    // order, so i advances only on numbered cells.
                    assertEquals(CartelleData.numbers[card - 1][i++], n);
                }
            assertEquals(15, i);
        }
    }

    @Test
    public void tappingANumberTogglesItsBeanAndRunsTheBannerRule() {
        play(1);
        RelativeLayout cell = tap(0, CartelleData.numbers[0][0]);
        assertEquals(3, cell.getChildCount());
        // A tap also changes the banner frame, whose height is expected to be 60 afterwards.
        assertEquals(60, activity.findViewById(R.id.bannerFrame).getLayoutParams().height);
        cell.performClick();
        assertEquals(2, cell.getChildCount());
        // Tapping blank cells must add no bean. The one bean was removed by the second tap, so
        // none remain.
        for (RelativeLayout empty : cells(0))
            if (number(empty) == 0) empty.performClick();
        assertEquals(0, beans(0));
    }

    /**
     * Opens the check-winnings item and compares the message of the dialog it shows.
     */
    private void assertWin(String message) {
        menu(R.id.action_menu_controlla_vincita);
        assertEquals(message, dialogMessage());
    }

    @Test
    public void checkWinningsReportsTheBestPrizeAndItsCards() {
        // One bean on card 1 and one on card 2, each in a different row, make no prize.
        play(1, 2, 3);
        tap(0, CartelleData.numbers[0][0]);
        tap(1, CartelleData.numbers[1][5]);
        assertWin("Nessuna vincita, per ora!");
        // Indices 5 and 6 are two numbers of card 1's second row, giving an ambo on that card.
        mark(0, 5, 7);
        assertWin("Ambo nella cartella 1");
        // Card 2 now has three beans in row three and card 3 three in row one. Both are listed,
        // and card 1's lesser ambo is no longer reported.
        mark(1, 10, 13);
        mark(2, 0, 3);
        assertWin("Terno nelle cartelle 2, 3");
        // Marking all 15 numbers of card 2 gives a tombola. Only the best prize and its one card
        // are reported.
        mark(1, 0, 15);
        assertWin("Tombola! nella cartella 2");
    }

    @Test
    public void clearingBeansAsksFirstAndCancelKeepsThem() {
        play(1, 2);
        // With no beans anywhere, the item shows a notice instead of asking for confirmation.
        menu(R.id.action_menu_azzera_cartella);
        assertEquals("Non ci sono fagioli da togliere!", dialogMessage());
        mark(0, 0, 2);
        mark(1, 10, 11);
        menu(R.id.action_menu_azzera_cartella);
        assertEquals(activity.getString(R.string.sei_sicuro_togli_fagioli), dialogMessage());
        // The negative button leaves the beans alone. The positive one, below, clears every card:
        // card 1's two beans and card 2's one.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, beans(0));
        menu(R.id.action_menu_azzera_cartella);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, beans(0));
        assertEquals(0, beans(1));
    }

    @Test
    public void newCardsGoesBackToSelectionWithNoGameStored() {
        play(1);
        menu(R.id.action_menu_nuove_cartelle);
        assertEquals(activity.getString(R.string.sei_sicuro_nuove_cartelle), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A stored count of 0 means there is no game to resume. The activity starts MainActivity
        // and finishes itself.
        assertEquals(0, prefs().getInt("NumeroCartelleInGioco", -1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The title the action bar's menu shows for item id. */
    private String menuTitle(int id) {
        // Reaches the action bar menu through the window's private fields mPanels and menu via
        // reflection, to read an item's current title.
        Object[] panels = ReflectionHelpers.getField(activity.getWindow(), "mPanels");
        Menu menu = ReflectionHelpers.getField(panels[Window.FEATURE_OPTIONS_PANEL], "menu");
        return menu.findItem(id).getTitle().toString();
    }

    private ImageView image(int k, int n, int child) {
        return (ImageView) cellOf(k, n).getChildAt(child);
    }

    @Test
    public void imagesCanBeTurnedOffAndOnKeepingTheBeans() {
        play(5);
        // Card 5 is table row 4. Index 3 is the fourth number of its first row, the one that
        // mark(0, 3, 4) beans.
        int n = CartelleData.numbers[4][3];
        mark(0, 3, 4);
        assertNotNull(image(0, n, 0).getDrawable());
        assertEquals("Togli le immagini", menuTitle(R.id.action_menu_immagini_smorfia));
        menu(R.id.action_menu_immagini_smorfia);
        // With images off, the cell image has no drawable and shows the numbers' background
        // colour. The choice is saved as IMMAGINI_NELLE_CARTELLE false, and the menu title flips.
        assertNull(image(0, n, 0).getDrawable());
        assertEquals(activity.getColor(R.color.colore_background_numeri_cartelle),
                ((ColorDrawable) image(0, n, 0).getBackground()).getColor());
        assertFalse(prefs().getBoolean("IMMAGINI_NELLE_CARTELLE", true));
        assertEquals("Metti le immagini", menuTitle(R.id.action_menu_immagini_smorfia));
        // The bean survives the redraw, and it is still there after images are turned back on.
        assertEquals(1, beans(0));
        menu(R.id.action_menu_immagini_smorfia);
        assertNotNull(image(0, n, 0).getDrawable());
        assertEquals("Togli le immagini", menuTitle(R.id.action_menu_immagini_smorfia));
        assertEquals(1, beans(0));
    }

    private String beanImage(int k, int n) {
        // Child 2 is the bean image. Robolectric's shadow bitmap description names the resource it
        // was decoded from, so "fagiolo" or "buccia" identifies the picture.
        Bitmap bitmap = ((BitmapDrawable) image(k, n, 2).getDrawable()).getBitmap();
        return shadowOf(bitmap).getDescription();
    }

    @Test
    public void beansAndPeelsSwitchKeepingTheMarks() {
        play(9);
        // Index 14 is the last number of card 9, in its third row.
        int n = CartelleData.numbers[8][14];
        mark(0, 14, 15);
        assertTrue(beanImage(0, n).contains("fagiolo"));
        assertEquals("Usa le bucce di mandarino", menuTitle(R.id.action_menu_fagioli_mandarini));
        menu(R.id.action_menu_fagioli_mandarini);
        assertTrue(beanImage(0, n).contains("buccia"));
        assertFalse(prefs().getBoolean("USA_FAGIOLI", true));
        assertEquals("Usa i fagioli", menuTitle(R.id.action_menu_fagioli_mandarini));
        menu(R.id.action_menu_fagioli_mandarini);
        assertTrue(beanImage(0, n).contains("fagiolo"));
        assertEquals(1, beans(0));
    }

    @Test
    public void twoColumnsNeedAWideScreen() {
        // The default test screen is too narrow for two columns. A toast explains this, and the
        // container keeps one row per card, three in all.
        play(1, 2, 3);
        menu(R.id.action_menu_due_colonne);
        assertEquals("La larghezza dello schermo non è sufficiente per usare la modalità a due colonne",
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.fragments_container)).getChildCount());
    }

    /**
     * At 800dp wide, two columns are allowed. The three cards become two rows holding 2 and 1,
     * COLUMNS stores the choice, and card 3's two beans survive the relayout both ways.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void oneOrTwoColumnsOnAWideScreenKeepTheBeans() {
        play(1, 2, 3);
        mark(2, 0, 2);
        TableLayout container = activity.findViewById(R.id.fragments_container);
        assertEquals(3, container.getChildCount());
        menu(R.id.action_menu_due_colonne);
        container = activity.findViewById(R.id.fragments_container);
        assertEquals(2, container.getChildCount());
        assertEquals(2, ((TableRow) container.getChildAt(0)).getChildCount());
        assertEquals(1, ((TableRow) container.getChildAt(1)).getChildCount());
        assertEquals(2, prefs().getInt("COLUMNS", 0));
        assertEquals(2, beans(2));
        menu(R.id.action_menu_una_colonna);
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.fragments_container)).getChildCount());
        assertEquals(1, prefs().getInt("COLUMNS", 0));
        assertEquals(2, beans(2));
    }

    @Test
    public void informationScreenIsSizedFromTheStoredWidth() {
        // The stored width of 800 and density of 2 are what InfoActivity sizes from. The heights
        // and text sizes asserted below follow from these two values.
        prefs().edit().putInt("screenw_px", 800).putFloat("density", 2f).commit();
        play(1);
        menu(R.id.action_menu_informazioni);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The info screen is built from the intent the menu started, so it runs with whatever
        // extras the game screen put there.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals(108, info.findViewById(R.id.titoloTombolaZappetelle).getLayoutParams().height);
        assertEquals(28f, ((TextView) info.findViewById(R.id.textViewInformazioniTitolo)).getTextSize(), 0.01f);
        TextView text = info.findViewById(R.id.textViewInformazioniTesto);
        assertEquals(18f, text.getTextSize(), 0.01f);
        assertEquals(info.getString(R.string.testo_informazioni), text.getText().toString());
    }

    @Test
    public void beansAreSavedOnCloseAndPutBackOnTheSameCards() {
        play(11, 12);
        mark(0, 0, 3);
        mark(1, 7, 8);
        // Full teardown, then a fresh activity. The beans must come back from storage, including
        // the one on card 11's third number.
        controller.pause().stop().destroy();
        open();
        assertEquals(3, beans(0));
        assertEquals(1, beans(1));
        assertEquals(3, cellOf(0, CartelleData.numbers[10][2]).getChildCount());
        // recreate() mimics a configuration change. Each frame must still hold exactly one child,
        // so no card is added twice, and card 1's beans remain.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int k = 0; k < 2; k++)
            assertEquals(1, ((RelativeLayout) activity.findViewById(FRAMES[k])).getChildCount());
        assertEquals(3, beans(0));
        controller.pause().stop().destroy();
        // Card 12 moves from position 1 to position 0 and its single bean moves with it, so beans
        // follow the card number, not the screen position. Card 40 is new and starts empty.
        play(12, 40);
        assertEquals(1, beans(0));
        assertEquals(3, cellOf(0, CartelleData.numbers[11][7]).getChildCount());
        assertEquals(0, beans(1));
    }
}
