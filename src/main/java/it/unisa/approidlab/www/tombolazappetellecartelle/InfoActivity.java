/*
 * Sizes the information screen from the screen width in pixels and the density read from the
 * default preferences, so the title band height and both text sizes scale with the device width.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoActivity extends Activity {

	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		/* Preferences */
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		/* Calcolo dimensioni testi e titoli rispetto allo smartphone */
		int screenw_px = preferences.getInt("screenw_px", 0);
		float density = preferences.getFloat("density", 0);
		// This is a tenth of the width in dp: 1080 px at density 3 gives 1080/30 = 36.
		double screenw_dp = screenw_px/(density*10);

		/* Imposta l'altezza in funzione della larghezza */
		RelativeLayout frameTitle = (RelativeLayout)findViewById(R.id.titoloTombolaZappetelle);
		// For a 1080 px width the title band is (int)(145.8) = 145 px tall.
		frameTitle.getLayoutParams().height = (int) (screenw_px*1.35/10);

		/* Modifica la dimensione del font */
		TextView infoTitolo = (TextView)findViewById(R.id.textViewInformazioniTitolo);
		// With 36 this gives (int)25.2 = 25 for the title and (int)16.2 = 16 for the body text.
		infoTitolo.setTextSize((int)(0.7*screenw_dp));
		TextView textoInfo = (TextView)findViewById(R.id.textViewInformazioniTesto);
		textoInfo.setTextSize((int)(0.45*screenw_dp));
		textoInfo.setText(R.string.testo_informazioni);
	}
}
