package it.unisa.approidlab.www.tombolazappetellecartelle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GiocaCartelle extends Activity {

	private static Context context;

	int displayWidth, displayHeight;
	float widthCm, heightCm;
	float density;
	private boolean usaFagioli;
	private boolean immaginiNelleCartelle = true;
	private static SharedPreferences preferences;

	/*
	 * Array che contiene i layout id. Servono per creare dinamicamente i frammenti e assegnarli
	 * ai contenitori
	 */
    private int[] layoutIds = new int[6];

    /**
     * This array is fixed at six entries, as are layoutIds and the winner list in checkWinnings.
     * numberOfCartelle must stay within 6 to index them.
     */
    private CartellaFragment cartelle[] = new CartellaFragment[6];

	private static int bannerHeight;
	private static int cartellaWidth;
	private static int cartellaMargin;
	private static int cartellaSpacing; /* Spazio di separazione fra le due cartelle della riga */
	private static int availableWidth; /* Larghezza disponibile per costruire il display */

	private TableLayout fragmentsContainer;

	private static RelativeLayout bannerFrame;
	private int numberOfCartelle;

	private static CartellaState savedState;

	/* Numero di colonne per l'allineamento (1 o 2)
	 * Iniziare con 1 come default.
	 * L'utente può cambiare ed impostare la preferenza 2.
	 */
	private int columns;

	private FragmentManager fragmentManager;

	/**
	 * This is static, so it returns whatever file state the last buildLayout or onCreate read.
	 */
	public static CartellaState getSavedState() {
		return savedState;
	}

	/**
	 * This reads the static preferences and bannerFrame, so it may run only after onCreate and
	 * buildLayout have set them.
	 */
	protected static void loadAd() {
    	/* Il banner viene mostrato solo se dall'ultima visita sono passati
    	   almeno 300 secondi, altrimenti la sua altezza viene azzerata.
    	 */
    	long timeCurrent = System.currentTimeMillis();
    	// The value defaults to 0 when never stored, which makes delta very large and shows the
    	// banner.
    	long timeLast = preferences.getLong("TIME_ULTIMA_VISITA_BANNER", 0);
    	CommonUtils.log("GIOCA", "AD: loadAd called --- banner height=" + bannerFrame.getLayoutParams().height);

    	// Milliseconds are converted to seconds; 300 s is five minutes.
    	long delta = (timeCurrent - timeLast)/1000;
			CommonUtils.log("GIOCA", "AD: Current time="+timeCurrent+"   Last visit time="+timeLast+"--- DELTA: "+delta+" secs");
    	if (delta < 300) {
    		CommonUtils.log("GIOCA", "AD: Setting banner height to 0");
    		bannerFrame.getLayoutParams().width = 0;
    		bannerFrame.getLayoutParams().height = 0;
    		bannerFrame.invalidate();
    		return;
    	}
    	// The size is restored only when the height was zeroed, so a banner that is already sized
    	// is left alone.
    	if (bannerFrame.getLayoutParams().height <= 0) {
    		CommonUtils.log("GIOCA", "AD: Send request for loading ad");
    		bannerFrame.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
    		bannerFrame.getLayoutParams().height = bannerHeight;
    	}
	}

	private void computeSizes() {

		/* Calcola le dimensioni delle cartelle in base alla larghezza del display
		 * e al numero di colonne.
		 */

		availableWidth = (int) (displayWidth * 0.95);

		// This is the same 10 cm limit as the two-column menu item, so a stored COLUMNS of 2 is
		// overridden on narrow screens.
		if (widthCm < 10) {
			/* Con meno di 10cm di larghezza si usa per forza una sola colonna */
			columns = 1;
		}

		// Only the values 1 and 2 are handled.
		switch (columns) {
		case 1:
			cartellaWidth = availableWidth;
			break;
		case 2:
			cartellaWidth = (int) (availableWidth * 0.48);
			break;
		}
		cartellaMargin = cartellaWidth/3;
		// With two columns the leftover width is split around the cards. For example, 1026 px
		// available gives card width 492 and spacing (1026 - 984) / 2 = 21. With one column the
		// result is negative and is never used.
		cartellaSpacing = (availableWidth - (cartellaWidth*2))/2;
		CommonUtils.log("GIOCA", "available width = " + availableWidth);
		CommonUtils.log("GIOCA", "width_container_cartella = " + cartellaWidth);
		CommonUtils.log("GIOCA", "spazio_fra_le_cartelle = " + cartellaSpacing);

		// This is 60 dp in pixels; for example, density 3 gives 180 px.
		bannerHeight = (int) (density * 60.0F);
	}

	private void refreshLayout() {
		/*
		 * Rifare le cartelle e ricostruire il display
		 * Continuare a giocare sulle vecchie cartelle
		 */
		removeFragments();
		computeSizes();
		buildLayout();
		/* Salva 'columns' */
		SharedPreferences.Editor editor = preferences.edit();
		// This is saved after computeSizes, so the stored value reflects any forced switch to one
		// column.
		editor.putInt("COLUMNS", columns);
	 	editor.commit();
	}

	private void buildLayout() {

		// This replaces the whole view tree, so every view reference below, including the static
		// bannerFrame, must be looked up again on each rebuild.
		setContentView(R.layout.gioca_cartelle);

		// Rereading the file here lets the rebuilt cards see the state that the menu handlers save
		// just before calling refreshLayout.
		savedState = readCartelleFromFile();

		bannerFrame = (RelativeLayout) findViewById(R.id.bannerFrame);

		fragmentsContainer = (TableLayout) findViewById(R.id.fragments_container);
		fragmentsContainer.setBackgroundColor(getResources().getColor(R.color.colore_sfondo_disegni_smorfia));
	 	fragmentsContainer.getLayoutParams().width = availableWidth; /* Imposta la larghezza per tutti */

		fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        /* Crea numero_cartelle_in_gioco frammenti e li aggiunge
         * alla riga di layout. Se le colonne sono due, allora controlla che c sia 
         * pari per creare la TableRow.
         * Significa: se c è dispari (partendo da zero), allora tr era già stata creata.
         * Devo solo aggiungere la riga alla tavola. Altrimenti va creata nuovamente.
         */
		TableRow tr = null;

	 	for (int c=0; c<numberOfCartelle; c++) {

			int cartella_number = preferences.getInt("cartella"+c, 0);

			CommonUtils.log("GIOCA", "TTT c="+c);
			/* Per la modalità di visualizzazione, occorre creare una tabella formata dalle cartelle */

			switch (columns) {
			case 1:
				/* Nuova riga nella tabella */
				tr = new TableRow(getApplicationContext());
				CommonUtils.log("GIOCA", "1 COL - Creo nuovo RIGA, c="+c+"   tr="+tr);
				break;
			case 2:
				// A new row starts at each even index and is attached to the table after the odd
				// index or after the last card. Five cards give rows {0,1}, {2,3}, {4}.
				if ((c%2) == 0) {
					tr = new TableRow(getApplicationContext());
					CommonUtils.log("GIOCA", "TTT - Creo nuovo RIGA, c="+c+"   tr="+tr);
				}
				break;
			}

			/* Per controllare il bordo e i margini del layout
			 * bisogna creare un LayoutParam e specificare i margini.
			 * Il PADDING definisce quanta spazio vuoto inserire fra contenuto e bordo.
			 * Il MARGIN specifica quanto spazio vuoto lasciare fra frammento e genitore.
			 *
			 * Si aggiunge il LayoutParam alla chiamata addView.
			 */

			/* Il RelativeLayout rappresenta lo spazio per il frammento */
			RelativeLayout cartellaFrame = new RelativeLayout(getApplicationContext());
			cartellaFrame.setPadding(0, 0, 0, 0); /* Rende uniforme, elimina il margine interno */
			cartellaFrame.setGravity(RelativeLayout.CENTER_HORIZONTAL);

			/* Attribuzione degli id programmatico */
			String strid = String.format("myid%d", c);

			/* Calcolo il viewid dato l'id stringa */
			int viewid = getResources().getIdentifier(strid, "integer", getPackageName());
			cartellaFrame.setId(viewid);

			CommonUtils.log("GIOCA", "TTT strid="+strid+"   viewid="+viewid);

			/* Il layoutparam posiziona il viewgroup appena creato dentro la riga */
			TableRow.LayoutParams lp = new TableRow.LayoutParams(cartellaWidth, TableRow.LayoutParams.WRAP_CONTENT);

			switch (columns) {
			case 1:
				lp.setMargins(0, 0, 0, 30);
				break;
			case 2:
				// The left card gets a right margin and the right card a left margin, so the gap
				// between them is twice cartellaSpacing.
				if ((c%2) == 0) {
					CommonUtils.log("GIOCA", "TTT setto i margini per c="+c);
					lp.setMargins(0, 0, cartellaSpacing, 20);
				}
				else {
					CommonUtils.log("GIOCA", "TTT setto i margini per c="+c);
					lp.setMargins(cartellaSpacing, 0, 0, 20);
				}
				break;
			}

			/* Si aggiunge il frame alla riga */
			tr.addView(cartellaFrame, lp);

			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(10, 10, 10, 10);

			cartelle[c] = new CartellaFragment();

			cartelle[c].setup(cartella_number, cartellaWidth, cartellaMargin, density);
			cartelle[c].setGame(this);

	 		CommonUtils.log("GIOCA", "TTT aggiungo frammento per cartella "+c+"  viewid="+cartellaFrame.getId());

			/* Si aggiunge il frammento al layout specificato */
			fragmentTransaction.add(cartellaFrame.getId(), cartelle[c]);
	 		layoutIds[c] = cartellaFrame.getId();

	 		if (columns == 1) {
		 		CommonUtils.log("GIOCA", "1 Aggiungo RIGA a tavola   tr="+tr);
	 			fragmentsContainer.addView(tr, rowParams);
	 		}
	 		else {
				CommonUtils.log("GIOCA", "TTT Controllo c="+c+" numero_cartelle_in_gioco="+numberOfCartelle);
	 			if (((c%2) == 1) || (c == (numberOfCartelle-1))) {
	 				/* Aggiungo la riga alla tavola */
		 			CommonUtils.log("GIOCA", "TTT Aggiungo RIGA a tavola   tr="+tr);
	  				fragmentsContainer.addView(tr, rowParams);
	 			}
	 			else {
	 				CommonUtils.log("GIOCA", "TTT Non ho aggiunto la riga alla tavola");
	 			}
	 		}
	 	}

		/* Applica il commit della transazione */
		fragmentTransaction.commit();
	}

	private void removeFragments() {

		fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		for (int c=0; c<numberOfCartelle; c++) {
            // This relies on cartelle still holding the fragments from the previous buildLayout,
            // with the same numberOfCartelle.
            fragmentTransaction.remove(cartelle[c]);
		}
		fragmentTransaction.commit();
	}

	private void saveCartelleToFile() {

		/* Salva su file le informazioni sulle cartelle attive.

		   Si utilizza un oggetto contenente le informazioni necessarie
		   per poter ricostruire lo stato delle cartelle. Questo oggetto viene poi
		   serializzato su file.
		 */

		CommonUtils.log("CF:", "saveCartelleToFile(): saving object sc to file saved_cartelle");
		CommonUtils.log("CF:", "numero_cartelle_inn_gioco: "+numberOfCartelle);
		CartellaState sc = new CartellaState();
		sc.count = numberOfCartelle;
		// Each card contributes one number and one bean array, indexed by its position on screen.
		for (int c=0; c<numberOfCartelle; c++) {
			CommonUtils.log("CF:", "Writing cartella["+c+"]="+cartelle[c]+" into object sc");
			sc.numbers[c] = cartelle[c].getCartellaNumber();
			sc.beans[c] = cartelle[c].getBeanStates();
		}
		CommonUtils.log("GIOCA", "Writing object sc to file saved_cartelle - cartelle="+sc.count);

		try {
			// MODE_PRIVATE replaces the file on every save. Any error is printed and ignored, so
			// the earlier file may remain.
			FileOutputStream fos = openFileOutput("saved_cartelle", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(sc);
			os.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private CartellaState readCartelleFromFile() {

		/* Legge da file lo stato serializzato delle cartelle.
		   Restituisce null se il file non può essere letto.
		 */

		CommonUtils.log("CF:", "readCartelleFromFile(): reading object sc from file saved_cartelle");
		CartellaState sc = null;

		try (FileInputStream ifs = openFileInput("saved_cartelle");
				ObjectInputStream is = new ObjectInputStream(ifs)) {
			// Any failure yields null, including a missing file or a stored class that no longer
			// matches; both streams are closed either way.
			sc = (CartellaState) is.readObject();
		} catch (Exception e) {
			CommonUtils.log("CF:", "Problems in opening file saved_cartelle");
			e.printStackTrace();
		}

		if (sc != null) {
			CommonUtils.log("CF:", "cartelle="+sc.count);
			return sc;
		}

		CommonUtils.log("CF:", "No state from file");
		return null;
	}

	private void checkWinnings() {
		int[] riferimenti_vincita = new int[6];
		int occorrenze = 0, max = 0;

		/* Scorri le cartelle e trova quelle con il valore massimo.
		   Se più cartelle hanno lo stesso massimo, vengono tutte riportate.
		 */
		int c=0;
		while (c < numberOfCartelle) {
			int n = cartelle[c].getMaxRowBeans();
			if (n > 0) {
				// Equality is checked before the greater-than branch on purpose. Once a new
				// maximum is set, the same card would otherwise also match n == max and be listed
				// twice.
				if (n == max) {
					/* Un'altra cartella con la stessa vincita */
					riferimenti_vincita[occorrenze++] = c;
				}
				if (n > max) {
					/* Aggiorna la configurazione vincente */
					riferimenti_vincita[0] = c;
					occorrenze = 1;
					max = n;
				}
			}
			c++;
		}

		String messaggio;
		// Fewer than two beans in any row counts as no win. This includes the case where no card
		// has a bean at all and max stays 0.
		if (max < 2) {
			messaggio = getString(R.string.nessuna_vincita);
		}
		else {
			// desc_vincita is indexed by the bean count itself, so it needs an entry at every
			// index a maximum can reach. Counts 0 and 1 never get here.
			messaggio = getResources().getStringArray(R.array.desc_vincita)[max];
			if (occorrenze != 1) {
				messaggio += " ";
				messaggio += getString(R.string.nelle_cartelle);
				messaggio += " ";
				// Every card but the last is followed by ", ", so cards 12 and 40 end the message
				// with "12, 40".
				for (int z=0; z<occorrenze-1; z++) {
					messaggio += cartelle[riferimenti_vincita[z]].getCartellaNumber();
					messaggio += ", ";
				}
				messaggio += cartelle[riferimenti_vincita[occorrenze-1]].getCartellaNumber();
			}
			else {
				messaggio += " ";
				messaggio += getString(R.string.nella_cartella);
				messaggio += " ";
				messaggio += cartelle[riferimenti_vincita[0]].getCartellaNumber();
			}
		}

		showMessage(messaggio);
	}

	public void showMessage(String messaggio) {
		/* Listener del bottone Ok: non fa nulla, chiude solo la finestra */

		class gestoreClick implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
			}
		 }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messaggio).setPositiveButton("Ok", new gestoreClick())
		.show();

	}

	public void buttonNuoveCartellePressed(View v) {
		SharedPreferences.Editor editor = preferences.edit();
		/* Azzera il numero di cartelle */
		editor.putInt("NumeroCartelleInGioco", 0);
		editor.commit();

		/* Salva l'array dei numeri delle cartelle */
		CommonUtils.log("CF:", "buttonNuoveCartellePressed: calling saveCartelleToFile");
		saveCartelleToFile();

		/* Torna a MainActivity */
		Intent intent_main = new Intent(this, MainActivity.class);
		startActivity(intent_main);
		finish();
	}

	public void confirmClearBeans() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.conferma));
		builder.setMessage(getString(R.string.sei_sicuro_togli_fagioli));

		/* Recupera il layout notifica.xml e lo assegna a v */
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.notifica, null);
		/* Assegna il layout "v" alla finestra di dialogo */
		builder.setView(v);

		/* Tasto di conferma
		 * Toglie i fagioli da tutte le cartelle */
		builder.setPositiveButton(getString(R.string.pulsante_togli_i_fagioli), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.log("GIOCA", "Nuova partita. Azzero lo stato e simulo il back pressed");
				for (int c = 0; c < numberOfCartelle; c++) {
					cartelle[c].removeBeans();
				}
			}
		});

		/* Tasto ANNULLA
		 * Non fa niente di niente */
		builder.setNegativeButton(getString(R.string.pulsante_annulla), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Non fa nulla, chiude solo la finestra
			}
		});

		builder.show();
	}

	public void confirmNewCartelle() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.conferma));
		builder.setMessage(getString(R.string.sei_sicuro_nuove_cartelle));

		/* Recupera il layout notifica.xml e lo assegna a v */
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.notifica, null);
		/* Assegna il layout "v" alla finestra di dialogo */
		builder.setView(v);

		/* Tasto di conferma
		 * Passa a nuove cartelle */
		builder.setPositiveButton(getString(R.string.pulsante_nuove_cartelle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buttonNuoveCartellePressed(null);
			}
		});

		/* Tasto ANNULLA
		 * Non fa niente di niente */
		builder.setNegativeButton(getString(R.string.pulsante_annulla), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Non fa nulla, chiude solo la finestra
			}
		});

		builder.show();
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
		CommonUtils.log("CF:", "onBackPressed: calling saveCartelleToFile");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * Calcola le dimensioni del display, legge le preferenze e lo stato
		 * salvato delle cartelle e costruisce il layout.
		 */

		// No old fragments are restored: buildLayout adds fresh ones to the same frames.
		super.onCreate(null);

        Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    displayWidth = size.x;
	    displayHeight = size.y;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		int widthDp = (int)(displayWidth / density);
		int heightDp = (int)(displayHeight / density);
		// 160 dp make one inch, so 2.54/160 converts dp to centimetres. For example, 1080 px at
		// density 2.625 is 411 dp, about 6.5 cm, which forces one column.
		widthCm = widthDp*2.54f/160;
		heightCm = heightDp*2.54f/160;

		CommonUtils.log("GIOCA", "DISPLAY: "+"w="+displayWidth+" h="+displayHeight+"  (pixels)");
		CommonUtils.log("GIOCA", "DISPLAY: density="+(metrics.density));
		CommonUtils.log("GIOCA", "DISPLAY: "+"w="+widthDp+" h="+heightDp+"  (dip)");
		CommonUtils.log("GIOCA", "DISPLAY: "+"w="+widthCm+" h="+heightCm+"  (cm)");

		// The static preferences field set here is also used by the static loadAd.
		context = getApplicationContext();
	    preferences = PreferenceManager.getDefaultSharedPreferences(context);

		/* Prende il numero di cartelle e le impostazioni salvate */
		numberOfCartelle = preferences.getInt("NumeroCartelleInGioco", 0);
		columns = preferences.getInt("COLUMNS", 1);

		immaginiNelleCartelle = preferences.getBoolean("IMMAGINI_NELLE_CARTELLE", true);
		usaFagioli = preferences.getBoolean("USA_FAGIOLI", true);

		CommonUtils.log("GIOCA", "USA_FAGIOLI="+usaFagioli);

		/* Legge dal file lo stato delle cartelle */
		CommonUtils.log("CF:", "onCreate GiocaCratelle, calling readCartelleFromFile");
		savedState = readCartelleFromFile();

		// An out-of-range count is only logged, and the layout is still built with it.
		if ((numberOfCartelle < 1) || (numberOfCartelle > 6))
			CommonUtils.log("GIOCA", "ERRORE!!!! numero_cartelle_in_gioco:" + numberOfCartelle);

		CommonUtils.log("GIOCA", "Gioco con " + numberOfCartelle + " cartelle");

		/* Costruisce il layout */
		computeSizes();
		buildLayout();

		/* Imposta l'activity su commonutils */
		CommonUtils.setActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cartelle, menu);

		MenuItem item = menu.findItem(R.id.action_menu_immagini_smorfia);
		if (immaginiNelleCartelle)
			item.setTitle(getResources().getString(R.string.menu_togli_immagini_smorfia));
		else
			item.setTitle(getResources().getString(R.string.menu_metti_immagini_smorfia));

		MenuItem item2 = menu.findItem(R.id.action_menu_fagioli_mandarini);
		CommonUtils.log("GIOCA", "Setting menu item name: USA_FAGIOLI="+usaFagioli);
		if (usaFagioli)
			item2.setTitle(getResources().getString(R.string.menu_mandarini));
		else
			item2.setTitle(getResources().getString(R.string.menu_fagioli));
		return true;
	}

	/* Quando la scheda gioca viene chiusa, salva lo stato delle cartelle su file */
	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonUtils.log("CF:", "onDestroy: calling saveCartelleToFile");
		saveCartelleToFile();
		CommonUtils.log("GIOCA", "onDestroy");
		CommonUtils.clearCache();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_menu_nuove_cartelle) {
			confirmNewCartelle();
		}

		if (id == R.id.action_menu_immagini_smorfia) {

			/* Cambia il valore delle immagini */
			if (immaginiNelleCartelle == true)
				immaginiNelleCartelle = false;
			else
				immaginiNelleCartelle = true;

			/* Scrivi lo stato sulle preferenze */
			SharedPreferences.Editor editor = preferences.edit();
		 	editor.putBoolean("IMMAGINI_NELLE_CARTELLE", immaginiNelleCartelle);
		 	editor.commit();

			CommonUtils.log("GIOCA", "SMORFIA: IMMAGINI_NELLE_CARTELLE="+immaginiNelleCartelle);

			/* Salva lo stato delle cartelle e ricostruisce completamente il layout */
			saveCartelleToFile();
			refreshLayout();
		}

		if (id == R.id.action_menu_controlla_vincita) {
			checkWinnings();
		}

		if (id == R.id.action_menu_fagioli_mandarini) {

			CommonUtils.log("GIOCA", "Cambio Fagioli/Mandarini: USA_FAGIOLI="+usaFagioli);
			if (usaFagioli == true)
				usaFagioli = false;
			else
				usaFagioli = true;

			/* Aggiorna le immagini dei fagioli */
			for (int e=0; e<10; e++)
				CommonUtils.getBeanDrawable(e%10, usaFagioli, true);

			/* Scrivi lo stato sulle preferenze */
			SharedPreferences.Editor editor = preferences.edit();
		 	editor.putBoolean("USA_FAGIOLI", usaFagioli);
		 	editor.commit();

			CommonUtils.log("GIOCA", "SMORFIA: USA_FAGIOLI="+usaFagioli);

			/* Salva lo stato delle cartelle e ricostruisce completamente il layout */
			saveCartelleToFile();
			refreshLayout();
		}

		if (id == R.id.action_menu_una_colonna) {
			// The layout is rebuilt only when the column count actually changes.
			if (columns != 1) {
				columns = 1;
				saveCartelleToFile();
				refreshLayout();
			}
		}

		if (id == R.id.action_menu_due_colonne) {
			// This is the same 10 cm limit that computeSizes enforces.
			if (widthCm < 10) {
				Toast.makeText(getApplicationContext(), "La larghezza dello schermo non è sufficiente per usare" +
						" la modalità a due colonne", Toast.LENGTH_LONG).show();
			}
			else {
				if (columns != 2) {
					columns = 2;
					saveCartelleToFile();
					refreshLayout();
				}
			}
		}

		if (id == R.id.action_menu_azzera_cartella) {
			int totalBeans = 0;
			for (int c=0; c<numberOfCartelle; c++) {
				totalBeans += cartelle[c].countBeans();
			}
			// Confirmation is asked only when at least one bean is on some card.
			if (totalBeans > 0)
				confirmClearBeans();
			else
				showMessage("Non ci sono fagioli da togliere!");
		}

		if (id == R.id.action_menu_informazioni) {
			Intent new_intent= new Intent(getApplicationContext(), InfoActivity.class);
			startActivity(new_intent);
		}

		// Each branch is a separate if; since the ids differ, at most one runs.
		return super.onOptionsItemSelected(item);
	}
}
