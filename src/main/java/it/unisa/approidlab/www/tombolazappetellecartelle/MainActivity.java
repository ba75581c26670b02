/*
 * Lets the user choose up to six card numbers from a scrolling list of series rows, then saves
 * them and opens the GiocaCartelle screen. onCreate sizes every widget from the screen metrics and
 * fills the list with 100 rows. If a card count is already saved, it starts GiocaCartelle straight
 * away. Row buttons go through buttonClicked, which writes numbers into the six fields at
 * focusedIndex; a focus listener keeps that index in step with manual taps. The play button runs
 * startGame, which checks the choices, writes them to the shared preferences, starts GiocaCartelle
 * and closes this screen. The widget sizes computed in onCreate are shared with the list adapter.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MainActivity extends Activity {

    ListView listView;
    CardRowAdapter adapter;

    /**
     * Raw display size in pixels, read once in onCreate.
     */
    int screen_w_px, screen_h_px;
    /**
     * Physical size in centimetres: pixels become dp by dividing by density, then dp become cm
     * because 160 dp make one inch of 2.54 cm.
     */
    float screen_w_cm, screen_h_cm;
    float density;
    /**
     * Button geometry derived in onCreate and reused by CardRowAdapter, so rows must not be built
     * before onCreate sets these.
     */
    int available_width;
    int width_pulsante, height_pulsante;
    int size_text;

    private boolean isFreeVersion = false;
    private int     freeLimit     = 3;

    /**
     * The six choice fields in screen order; index k is field k+1 in user messages.
     */
    private EditText[] editTexts    = new EditText[6];
    /**
     * Field that the next row button press writes into; it wraps from 5 back to 0.
     */
    private int        focusedIndex = 0;

    private int      numero_cartelle_in_gioco;
    /**
     * Number of series rows in the list; row p covers cards p*6+1 to p*6+6, so 100 rows reach card
     * 600.
     */
    private int      item_count   = 100;
    private static Context context;
    private static SharedPreferences prefs;

    /* Counts how many card fields are filled in */
    private int countFilledCards()
    {
        // A field counts as filled when its text is non-empty, whatever it contains.
        int filledCards = 0;

        for (int i = 0; i < 6; i++) {
            String str = editTexts[i].getText().toString();
            if (!str.isEmpty())
                filledCards++;
        }

        return filledCards;
    }


    private void startGame()
    {
        Resources res;
        Context cntx;
        SharedPreferences.Editor editor;
        int numeroCartelle;
        // Chosen numbers packed at the front in field order, so empty fields leave gaps only at
        // the end; slots not filled stay 0.
        int[] cartelle = {
                0,0,0,0,0,0,0
        };
        // campi[n] is the 1-based field that packed slot n came from, used only to name fields in
        // the duplicate warning.
        int[] campi = new int[6];

        cntx       = getApplicationContext();
        res        = cntx.getResources();
        numeroCartelle = 0;
        for (int i = 0; i < 6; i++) {
            String str = editTexts[i].getText().toString();
            if (!str.isEmpty()) {
                // Example: fields 2 and 5 hold 12 and 40, giving cartelle = {12, 40, 0, ...},
                // campi = {2, 5, ...} and numeroCartelle = 2.
                cartelle[numeroCartelle] = Integer.parseInt(str);
                campi[numeroCartelle] = i + 1;
                numeroCartelle++;
            }
        }
        CommonUtils.log("MAIN", "Si gioca con " + numeroCartelle + " cartelle");

        /*
         * Run through these tests to check if we have to display some Toast
         * before playing.
         */
        if (numeroCartelle == 0) {
            int duration;
            duration = Toast.LENGTH_SHORT;
            String str;

            if (numeroCartelle == 0) {
                // No cartelle selected, warn user
                str = res.getString(R.string.messaggio_almeno_una_cartella);
                Toast.makeText(cntx, str, duration).show();
            }

            return;
        }

        // Each packed card is checked against the free limit and against every other card; the
        // first failure shows a toast and leaves the fields unchanged.
        for (int i = 0; i < numeroCartelle; i++) {
            if (isFreeVersion) {
                if (cartelle[i] > freeLimit)
                {
                    String str = "Questa è la versione gratis. Puoi usare solo le prime " + freeLimit + " cartelle.";
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            /* We have to check that no card number is present more than once */
            for (int j = 0; j < numeroCartelle; j++) {
                // Skipping j == i stops a card from matching itself; each pair is still met twice,
                // but the return stops at the first match, which has the smaller i.
                if (j == i) continue;
                // i and j index the packed list; campi maps them back to the fields, so fields 1 and
                // 3 both holding 7 are reported as 1 and 3.
                if (cartelle[i] == cartelle[j]) {
                    /* Card i and j have the same number, warn the user */
                    String str = res.getString(R.string.messaggio_cartelle_stesso_numero_1)
                            + " " + campi[i] + " e " + campi[j] + " " +
                            res.getString(R.string.messaggio_cartelle_stesso_numero_2) +
                            " (" + cartelle[i] + ")";
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        /* Standard execution. Store card numbers and start the Game */
        editor = prefs.edit();
        CommonUtils.log("MAIN", "Scrivo numero_cartelle_in_gioco: " + numeroCartelle);
        // A positive count here makes the next onCreate skip this screen and go straight to the
        // game.
        editor.putInt("NumeroCartelleInGioco", numeroCartelle);

        // Writes keys cartella0 to cartella5 in packed order, so unused trailing keys are
        // overwritten with 0 rather than keeping earlier choices.
        for (int i = 0; i < 6; i++) {
            String chiave = "cartella" + i;
            editor.putInt(chiave, cartelle[i]);
        }
        // commit writes synchronously, so the values are stored before GiocaCartelle is started
        // below.
        editor.commit();

        Intent intent;
        intent = new Intent(this, GiocaCartelle.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack once the game starts.
        finish();
    }

    public void buttonClicked(View v) {
        int cartella;
        boolean selectedCard = false;

        // The tag is the row position set in getView, which the cases below turn into a card
        // number.
        cartella = Integer.parseInt(v.getTag().toString());

        /*******************************************
         * Test if we pressed a button. In that case we set the EditText field
         * editTexts[focusedIndex] accordingly
         *******************************************/
        switch (v.getId()) {
            // The series button fills all six fields with its series, for example row 2 gives 13
            // to 18, but only when every field is empty; otherwise a toast explains the rule.
            case R.id.button0:
                selectedCard = false;

                if (isFreeVersion && cartella >= (freeLimit/6)) {
                    String str = "Questa è la versione gratis. Puoi usare solo le prime " + (freeLimit/6) + " serie.";
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                    break;
                }

                if (countFilledCards() == 0) {
                    for (int i = 0; i < 6; i++) {
                        editTexts[i].setText("" + (cartella * 6 + i + 1));
                    }
                } else {
                    Resources res = getResources();
                    String str = res.getString(R.string.messaggio_scelta_serie);
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.button1:
                selectedCard = true;
                // Card buttons turn row and column into a card number, for example row 2 with
                // button3 gives 2*6+3 = 15.
                cartella = cartella * 6 + 1;
                break;
            case R.id.button2:
                selectedCard = true;
                cartella = cartella * 6 + 2;
                break;
            case R.id.button3:
                selectedCard = true;
                cartella = cartella * 6 + 3;
                break;
            case R.id.button4:
                selectedCard = true;
                cartella = cartella * 6 + 4;
                break;
            case R.id.button5:
                selectedCard = true;
                cartella = cartella * 6 + 5;
                break;
            case R.id.button6:
                selectedCard = true;
                cartella = cartella * 6 + 6;
                break;
        }

        /**********************************
         * Set the correct number in the currently focused editText
         **********************************/
        if (selectedCard) {
            if (isFreeVersion && cartella > freeLimit) {
                String str = "Questa è la versione gratis. Puoi usare solo le prime " + freeLimit + " cartelle.";
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                return;
            }

            // The number replaces whatever the focused field held, so pressing again on the same
            // field overwrites it.
            editTexts[focusedIndex].setText("" + cartella);

            /* Move to the next edit text */
            focusedIndex = (focusedIndex + 1) % 6;
            editTexts[focusedIndex].requestFocus();
        }
    }

    public void buttonGiocaClicked(View v) {
        startGame();
    }

    public void buttonResetClicked(View v) {
        for (int i = 0; i < 6; i++) {
            editTexts[i].setText("");
        }
        /* Puts the cursor again in the first cell */
        focusedIndex = 0;
        editTexts[0].requestFocus();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scegli_cartelle);

        /* Compute your own size specifications */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Example used below: 1080 px wide at density 3 is 360 dp, or about 5.7 cm.
        display.getSize(size);
        screen_w_px = size.x;
        screen_h_px = size.y;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        int screen_w_dp = (int)(screen_w_px/density);
        int screen_h_dp = (int)(screen_h_px/density);
        screen_w_cm = screen_w_dp * 2.54f / 160;
        screen_h_cm = screen_h_dp * 2.54f / 160;

        // With the example, available_width = 1026, width_pulsante = 136 and height_pulsante = 40.
        available_width = (int)(screen_w_px * 0.95);
        width_pulsante = (int)(available_width / 7.5);
        height_pulsante = (int)(width_pulsante * 0.3);
        // Test that the height of the pulsante has a minimum height
        if (height_pulsante / density < 35)
            height_pulsante = (int)(35 * density);
        // Text size derived from the height of the button
        size_text = (int)(height_pulsante / (density*3.2));

        CommonUtils.log("MAIN", "DISPLAY: screenw_px=" + screen_w_px);
        CommonUtils.log("MAIN", "DISPLAY: available_width=" + available_width);
        CommonUtils.log("MAIN", "DISPLAY: width_pulsante=" + width_pulsante);
        CommonUtils.log("MAIN", "DISPLAY: height_pulsante=" + height_pulsante);
        CommonUtils.log("MAIN", "DISPLAY: size_text=" + size_text);

        /* Retrieve preferences (remained values) */
        context = getApplicationContext();
        prefs   = PreferenceManager.getDefaultSharedPreferences(context);

        numero_cartelle_in_gioco = prefs.getInt("NumeroCartelleInGioco", 0);
        CommonUtils.log("MAIN", "numero_cartelle_in_gioco = " + numero_cartelle_in_gioco);

        // finish does not end this method, so the layout setup below still runs before the screen
        // closes.
        if (numero_cartelle_in_gioco > 0) {
            // Already chosen cards. Skip this activity and start playing.
            Intent intent = new Intent(this, GiocaCartelle.class);

            startActivity(intent);

            finish();
        }


        /* Resize the top image layout to be the correct size */
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.contenitoreSuperiore);
        ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
        layoutParams.width  = screen_w_px;
        // The top strip is 3.2 button heights tall, leaving room for the 2.5-height image.
        layoutParams.height = (int)(height_pulsante * 3.2);

        /* Set the images */

        int bitmap_h = (int)(height_pulsante * 2.5);

        int bitmap_w;

        // Multiplying before dividing keeps the 300:145 width-to-height ratio in integer maths; a
        // height of 262 gives a width of 542.
        bitmap_w = bitmap_h * 300/145;
        Drawable drawable = loadDrawable("tombolazappetelle_v_low", bitmap_w, bitmap_h);
        ImageView iv = (ImageView)findViewById(R.id.imageViewTombolaZappetelle);
        iv.setImageDrawable(drawable);


        Button bt;
        // Set play button, used 3 times the width of other buttons
        bt = (Button) findViewById(R.id.scegli_cartelle_gioca);
        // Play and reset buttons take three button widths each, so together they match the six
        // fields in the row.
        bt.getLayoutParams().width = 3*width_pulsante;
        bt.getLayoutParams().height = height_pulsante;
        bt.setTextSize(size_text);

        // Set reset button, used 3 times the width of other buttons, same height
        bt = (Button) findViewById(R.id.cancella_cartelle_scelte);
        bt.getLayoutParams().width = 3*width_pulsante;
        bt.getLayoutParams().height = height_pulsante;
        bt.setTextSize(size_text);

        // Set the size of the edit text boxes
        editTexts[0] = (EditText) findViewById(R.id.scelta_cartella_1);
        editTexts[1] = (EditText) findViewById(R.id.scelta_cartella_2);
        editTexts[2] = (EditText) findViewById(R.id.scelta_cartella_3);
        editTexts[3] = (EditText) findViewById(R.id.scelta_cartella_4);
        editTexts[4] = (EditText) findViewById(R.id.scelta_cartella_5);
        editTexts[5] = (EditText) findViewById(R.id.scelta_cartella_6);
        for (int k = 0; k < 6; k++) {
            editTexts[k].getLayoutParams().width = width_pulsante;
            editTexts[k].getLayoutParams().height = height_pulsante;
            editTexts[k].setTextSize(size_text);
        }

        /* Track which edit text has the focus */
        for (int k = 0; k < 6; k++) {
            // Each field reports its index when it gains focus, so taps on a field redirect where
            // row buttons write.
            editTexts[k].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focused) {
                    if (focused) {
                        switch (v.getId()) {
                            case R.id.scelta_cartella_1:
                                focusedIndex = 0;
                                break;
                            case R.id.scelta_cartella_2:
                                focusedIndex = 1;
                                break;
                            case R.id.scelta_cartella_3:
                                focusedIndex = 2;
                                break;
                            case R.id.scelta_cartella_4:
                                focusedIndex = 3;
                                break;
                            case R.id.scelta_cartella_5:
                                focusedIndex = 4;
                                break;
                            case R.id.scelta_cartella_6:
                                focusedIndex = 5;
                                break;
                        }
                    }
                }
            });
        }

        /* Create the list view of buttons */
        listView = (ListView) findViewById(R.id.listview_sceglicartelle);
        adapter = new CardRowAdapter(this, R.layout.list_element);
        listView.setAdapter(adapter);

        // add some items
        for (int i = 0; i < item_count; i++) {
            // Null items only give the adapter its row count; getView derives everything from the
            // position.
            adapter.add(null);
        }

        // Store also density and screenw_px
        SharedPreferences.Editor editor = prefs.edit();
        // Screen width and density are stored next to the card choices for later reads from the
        // same preferences.
        editor.putInt("screenw_px", screen_w_px);
        editor.putFloat("density", density);
        editor.commit();

        // Rotations 0 and 180 are taken as portrait, the display's natural orientation.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180;

        // Narrow screens under 5 cm in portrait are switched to landscape; 280 dp wide gives about
        // 4.4 cm and triggers it, while the 5.7 cm example does not.
        if (portrait && (screen_w_cm < 5)) {
            CommonUtils.log("MAIN", "Setting orientation portrait="+portrait+"  screeenw_cm=" + screen_w_cm);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    /**
     * Builds each list row as one series button followed by six card buttons, all sized from the
     * activity's button geometry.
     */
    private class CardRowAdapter extends ArrayAdapter {
        private int layoutResourceId;
        private LayoutInflater inflater;

        public CardRowAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);

            this.layoutResourceId = layoutResourceId;
            inflater = LayoutInflater.from(context);
        }


        /**
         * Rows are recycled through convertView, so text, tags and sizes are set on every call so
         * that no row keeps values from an earlier position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_element, null);
            }

            int NUM_BUTTONS = 7;
            Button[] bt = new Button[NUM_BUTTONS];

            bt[0] = (Button) view.findViewById(R.id.button0);
            bt[1] = (Button) view.findViewById(R.id.button1);
            bt[2] = (Button) view.findViewById(R.id.button2);
            bt[3] = (Button) view.findViewById(R.id.button3);
            bt[4] = (Button) view.findViewById(R.id.button4);
            bt[5] = (Button) view.findViewById(R.id.button5);
            bt[6] = (Button) view.findViewById(R.id.button6);

            /* First button writes "SERIE n" */
            String str = String.format("%s %3d", getString(R.string.scegli_cartelle_serie), position + 1);
            bt[0].setText(str);
            bt[0].setTag(position);
            // Width and height
            bt[0].getLayoutParams().width = 2 * width_pulsante;
            bt[0].getLayoutParams().height = height_pulsante;
            bt[0].setTextSize(size_text);

            /* Next 6 buttons write card number */
            for (int i = 1; i < NUM_BUTTONS; i++) {
                // Button i in row p shows card p*6+i, the same formula buttonClicked applies to
                // the tag.
                bt[i].setText("" + (position * 6 + i));
                bt[i].getLayoutParams().width = width_pulsante;
                bt[i].getLayoutParams().height = height_pulsante;
                bt[i].setTextSize(size_text);
                bt[i].setTag(position);
            }


            return view;
        }
    }

    /**
     * Finds a drawable resource by name, scales it to the given size and wraps it; any failure is
     * logged and gives null.
     */
    private Drawable loadDrawable(String name, int bitmap_w, int bitmap_h)
    {
        Context cntx;
        Resources res;
        Drawable drawable;
        Bitmap bitmap, bitmap_scaled;
        cntx = getApplicationContext();
        // Load resources
        res = cntx.getResources();
        int id;

        bitmap_scaled = null;

        // Load main image
        try
        {
            // An unknown name gives id 0, so decoding finds nothing and the null check below
            // returns null.
            id = res.getIdentifier(name, "drawable", cntx.getPackageName());
            bitmap = BitmapFactory.decodeResource(res, id);
        } catch (Exception e) {
            CommonUtils.log("MAIN", "Problem in loading file: " + name);
            return null;
        }

        if (bitmap == null) return null;

        // Resize image
        try
        {
            // Filtering is on to smooth the resize, since the image is usually scaled to a size
            // different from the source.
            bitmap_scaled = Bitmap.createScaledBitmap(bitmap, bitmap_w, bitmap_h, true);
            drawable = new BitmapDrawable(res, bitmap_scaled);
        } catch (Exception e) {
            CommonUtils.log("MAIN", "Problem in resizing img: " + name);
            return null;
        }

        return drawable;
    }


}
