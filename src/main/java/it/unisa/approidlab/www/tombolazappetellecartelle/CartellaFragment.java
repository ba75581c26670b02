/*
 * Shows one tombola card as a 3-by-9 grid of tappable cells and tracks which numbers are covered
 * by a bean. The host must call setup and setGame before the view is built, because onCreateView
 * reads the sizes, preferences and game they store in static fields, so all instances share the
 * sizes from the last setup call. onCreateView fills the 27 cells from CartelleData and then
 * restores beans from the game's saved CartellaState. Taps toggle a bean, and the other public
 * methods read or write the same cells, where a cell with three children is a covered one.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class CartellaFragment extends Fragment {

	/**
	 * 1-based card number: CartelleData.numbers is read at cartellaNumber-1, and the header's
	 * series number is derived from it.
	 */
	private int cartellaNumber;
	/**
	 * Cells in row-major order at index r*9+c-1. A numbered cell holds the number image, the
	 * number text and, when covered, the bean; an empty cell has no children.
	 */
	private RelativeLayout[] cellLayouts = new RelativeLayout[27];
	/**
	 * Bean image for each numbered cell, indexed like cellLayouts. It is created once and then
	 * moved into and out of its cell, and it stays null for empty cells.
	 */
	private ImageView[] beanViews = new ImageView[27];
	/**
	 * Static, so each setup call overwrites these for every card, and any view built afterwards
	 * uses the new values.
	 */
	private static int cartellaWidth;
	private static int screenHeight;
	private static float density;
	private static int cellSize;
	private static int numberTextSize;
	private static int titleTextSize;
	private static int headerSize;
	
	/**
	 * Static too, set by setGame; onCreateView and onCellClicked dereference them.
	 */
	private static SharedPreferences preferences;
	private static GiocaCartelle gc;





/*******
UTILITIES
*******/


	private void addBean(RelativeLayout cell) {
	   
		((ImageView)cell.getChildAt(0)).setAlpha(0.45f);
	   
	   // The cell tag is its 1-based grid index, so tag 12 picks beanViews[11]. The bean becomes
	   // child 2, which the childCount == 3 checks treat as covered.
	   int numero = (Integer)cell.getTag();
	   cell.addView(beanViews[numero-1]);
	   CommonUtils.log("CF:", "Messo fagiolo in cartellaFrameLayouts[" + (numero-1) + "] ... now has " + cellLayouts[numero-1].getChildCount() + " children");
	   CommonUtils.log("CF:", "cartellaFrameLayouts[" + (numero-1) + "]=" + cellLayouts[numero-1]);
	}
	
	
	/**
	 * Only a covered cell changes, so an uncovered or empty cell is left as it is.
	 */
	private void removeBean(RelativeLayout cell) {
		if(cell.getChildCount() == 3) { // immagine del numero, testo del numero, fagiolo
			cell.removeViewAt(2);
			((ImageView)cell.getChildAt(0)).setAlpha(0.75f);
			CommonUtils.log("CF:", "Rimosso fagiolo frame  ... now has " + cell.getChildCount() + " children");
			CommonUtils.log("CF:", "frame=" + cell);
		}
    }


   private void logBeans(boolean fagioli[])  {
      for (int i = 0; i < 15; ++i)
         CommonUtils.log("CF:", "fagiolo[" + i + "]=" + fagioli[i]);
      }


  public int getCartellaNumber() { return cartellaNumber; }
	/**
	 * Stores the card number and derives every static size from the card width w in pixels and the
	 * density d.
	 */
	public void setup(int number, int w, int h, float d) {
		CommonUtils.log("CARTELLA", "executing SETUP" + " - activity=" + getActivity());
		cartellaNumber = number;
		cartellaWidth = w;
		screenHeight = h;
		density = d;
		// Each cell has a 2-pixel margin on every side, which is 4 per cell and 36 across 9 cells,
		// so a 1000-pixel card gives (1000-36)/9 = 107-pixel cells.
		cellSize =  (cartellaWidth - 36)/9;
		// setTextSize takes scaled pixels, so the size is divided by density: with 107-pixel cells
		// and density 2, 0.55*107/2 = 29.4 truncates to 29. The title then gets 14 and the header
		// 64 pixels.
		numberTextSize = (int) (0.55 * cellSize/density);
		titleTextSize = (int) (0.50 * numberTextSize);
		headerSize = (int) (0.60 * cellSize);		
		CommonUtils.setSizes(cellSize, cellSize);
   }


	
/*******
LISTENERS
*******/

	public void onCellClicked(View v) {
		gc.loadAd();
		RelativeLayout cell = (RelativeLayout)v;
		// Empty cells never get a click listener, so only numbered cells reach this toggle.
		if (cell.getChildCount() == 3)
			removeBean(cell);
		else
			addBean(cell);
	}
	

	public void setGame(GiocaCartelle game) {
		gc = game;
		preferences = PreferenceManager.getDefaultSharedPreferences(game.getApplicationContext());
		}
	
	
	
	/**
	 * fagioli[x] belongs to the x-th numbered cell in row-major order, which is the order the
	 * card's numbers were laid out in. The array must have at least one entry per numbered cell.
	 */
	public void placeBeans(boolean[] fagioli) {
		CommonUtils.log("CF:", "setFagioli " + fagioli.toString());
        int x = 0;
        for (int i = 0; i < 27; ++i)
        	{
		   CommonUtils.log("CF:", "Checking cartellaFrameLayouts[" + i + "] ... has " + cellLayouts[i].getChildCount() + " children");
		   // The number comes from the tag of the text view, child 1. A cell without children
		   // counts as 0, so x advances only on numbered cells.
		   int number = (cellLayouts[i].getChildCount() > 0) ? (Integer)((TextView)cellLayouts[i].getChildAt(1)).getTag() : 0;
		   if (number > 0)
		      { 
			   if (fagioli[x]) {
			      // An existing bean is only logged, because adding beanViews again to the cell
			      // that already holds it would throw.
			      if (cellLayouts[i].getChildCount() == 3) {
				     CommonUtils.log("CARTELLA", "setFagioli: il fagiolo c'è già non dovrebbe succedere");
				     CommonUtils.log("CARTELLA", "Cartella "+ cartellaNumber + "  Numero: " + number);
				     }
			      else
				     addBean(cellLayouts[i]);
			   }
			   ++x;
		      }
        	}
		}


	/**
	 * Uses the same walk and index x as placeBeans, so passing the result back to placeBeans
	 * covers the same cells.
	 */
	public boolean[] getBeanStates() {
      boolean fagioli[] = new boolean[15];
      int x = 0;
      for(int i = 0; i < 27; ++i)
      	{
		   CommonUtils.log("CF:", "Checking cartellaFrameLayouts[" + i + "] ... has " + cellLayouts[i].getChildCount() + " children");
		   CommonUtils.log("CF:", "cartellaFrameLayouts[" + i + "]=" + cellLayouts[i]);
		   int number = (cellLayouts[i].getChildCount() > 0) ? (Integer)((TextView)cellLayouts[i].getChildAt(1)).getTag() : 0;
		   if (number > 0) { // le celle vuote (numero 0) non contano
			   if(cellLayouts[i].getChildCount() == 3)
			   fagioli[x] = true;
			   ++x;
               }
      	}
      return fagioli;
	  }



	public void removeBeans() {
		for(int i = 0; i < 27; ++i) {
			int number = (cellLayouts[i].getChildCount() > 0) ? (Integer)((TextView)cellLayouts[i].getChildAt(1)).getTag() : 0;
			if (number > 0)
				removeBean(cellLayouts[i]);
         }
	}
	
	/**
	 * Returns the highest bean count in any of the 3 rows, or 6 when 15 cells are covered: rows
	 * with 3, 5 and 2 beans give 5.
	 */
	public int getMaxRowBeans() {
		int total = 0;
		int maxRow = 0;
		for (int r = 0; r < 3; ++r) {
			int rowBeans = 0;
			for (int c = 0; c < 9; ++c) {				
				if(cellLayouts[c + r * 9].getChildCount() == 3) {	
					++rowBeans;
					++total;
				}
			}
			if (rowBeans > maxRow)
				maxRow = rowBeans;
		}
		// 6 indica che tutti i 15 numeri hanno il fagiolo
		if (total == 15)
			maxRow = 6;
		return maxRow;
	}
	
	/**
	 * Uses the same row-major walk as getMaxRowBeans and returns only the total.
	 */
	protected int countBeans() {
		int total = 0;
		for (int r = 0; r < 3; ++r) {
			for (int c = 0; c < 9; ++c) {	
				if(cellLayouts[c + r * 9].getChildCount() == 3)
					++total;
			}
		}
		return total;
	}




/*******
LIFECYCLE
*******/

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
	      super.onAttach(activity);
	      try {
	    	  CommonUtils.log("CARTELLA", "onAttach()");
	      } catch (ClassCastException e) {
	          throw new ClassCastException(activity.toString()
	                  + " must implement OnArticleSelectedListener");
	      }
		}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance is not restored: GiocaCartelle builds new fragments on each create,
		// and onCreateView refills both cell arrays.
		setRetainInstance(true);
		CommonUtils.log("CARTELLA", "Fragment cartella created. Numero =" + cartellaNumber);
	}


	
	@Override
	public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		// The cells are built in code inside the inflated layout. The static sizes from setup size
		// the root, the header and every cell.
		View view = layoutInflater.inflate(R.layout.cartella, container, false);
		RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.cartella_root);

		CommonUtils.log("CARTELLA","onCreateView Cartella --- w=" + view.getWidth() + "   h=" + view.getHeight());
		CommonUtils.log("CARTELLA", "  setting width of cartella "+ this + " to " + cartellaWidth);
		mainLayout.getLayoutParams().width = cartellaWidth;
		
		RelativeLayout strisciaSuperiore = (RelativeLayout) view.findViewById(R.id.striscia_superiore);
		strisciaSuperiore.getLayoutParams().height = headerSize;
		TextView numeroCartella = (TextView) view.findViewById(R.id.textview_numero_cartella);
		numeroCartella.setTextSize(titleTextSize);
		// Cards are grouped six to a series: card 6 gives (6-1)/6+1 = 1, and card 7 gives 2.
		int numeroSerie = (cartellaNumber - 1)/6 + 1;
		String cartellaString = getResources().getString(R.string.cartella_n);
		String serieString = getString(R.string.serie_n);
		numeroCartella.setText(cartellaString + " " + cartellaNumber + " (" + serieString + " " + numeroSerie + ")");

		FrameLayout cf = (FrameLayout) view.findViewById(R.id.frame_nome_cartella); // cf => cartella frame
		cf.getLayoutParams().height = headerSize;
		cf.getLayoutParams().width = headerSize * 7;

	    TableLayout table = (TableLayout) view.findViewById(R.id.table_cartella);

	    // Both options default to true. The first picks a picture or a plain colour behind each
	    // number, and the second picks the fagiolo or buccia bean images.
	    boolean easterEgg = preferences.getBoolean("IMMAGINI_NELLE_CARTELLE",  true);
		boolean fagioli = preferences.getBoolean("USA_FAGIOLI",  true);
	    
		// Position in the card's list of 15 numbers. It advances only when the current number fits
		// the column, so the numbers fill the cells in row-major order.
		int nextIndex = 0;
		for (int r = 0; r < 3; ++r) {
			TableRow tableRow = new TableRow(getActivity().getApplicationContext());
						
			for(int c = 1; c <= 9; ++c) {
				int index = r * 9 + c;
				RelativeLayout frame = new RelativeLayout(getActivity().getApplicationContext());
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(cellSize, cellSize);
				layoutParams.setMargins(2, 2, 2, 2);  
				frame.setBackgroundColor(Color.rgb(220, 220,  220));
				frame.setAlpha(1f);
				frame.setPadding(0, 0, 0, 0);
				frame.setTag(index); 
				
			
				int number = 0;
				// Past the 15th entry, number stays 0, which also keeps the array read in bounds.
				if (nextIndex < 15)
					number= CartelleData.numbers[cartellaNumber-1][nextIndex];
				
				CommonUtils.log("CARTELLA", "sono nella colonna: " + c +" .... index_next= " + nextIndex + " ... devo inserire "+ number);
				int min = 10 * (c - 1);
				int max = 10 * c - 1;
				CommonUtils.log("CARTELLA", "In questa colonna vanno i numeri da "+ min +" a " + max);		
				// Column c takes 10(c-1) to 10c-1, so column 3 holds 20 to 29. 90 is also accepted
				// in column 9. A number that does not fit leaves this cell without children and is
				// tried again in the next column.
				if((min <= number && number <= max) || (c == 9 && number == 90)){
					CommonUtils.log("CARTELLA", "Inserisco " + number + " nella colonna " + c);
					nextIndex++;
					frame.setClickable(true);
					frame.setOnClickListener(new View.OnClickListener() {
						   public void onClick(View v) {
							 onCellClicked(v);
								  }});
               
					ImageView numberImage=new  ImageView(getActivity().getApplicationContext());
					numberImage.setLayoutParams(new ViewGroup.LayoutParams(cellSize, cellSize));
					if (easterEgg)
						numberImage.setImageDrawable(CommonUtils.getNumberDrawable(number));
					else {
						numberImage.setImageDrawable(null);
						numberImage.setBackgroundColor(getResources().getColor(R.color.colore_background_numeri_cartelle));
					}
					numberImage.setAlpha(0.5f);
					frame.addView(numberImage);
							
					// Child 1 is the text view, and its tag holds the number that placeBeans,
					// getBeanStates and removeBeans read.
					TextView numberText = new TextView(getActivity().getApplicationContext());	
					numberText.setLayoutParams(new ViewGroup.LayoutParams(cellSize, cellSize));
					numberText.setText(""+number);
					numberText.setTypeface(null,Typeface.BOLD);
					numberText.setTag(number);
					
					numberText.setTextColor(Color.BLACK);
					numberText.setAlpha(1.0f);
					numberText.setTextSize(numberTextSize);
					numberText.setGravity(Gravity.CENTER);
					numberText.setTypeface(CommonUtils.getFont());
								
				  	frame.addView(numberText);
				  	
					// The bean is prepared here but not attached; addBean adds it later as child
					// 2.
					ImageView bean = new ImageView(getActivity().getApplicationContext());
					RelativeLayout.LayoutParams beanParams = new RelativeLayout.LayoutParams(CommonUtils.getIconSize(), CommonUtils.getIconSize());
					beanParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					bean.setLayoutParams(beanParams);
					// The image variant is the grid index mod 10, so cell 23 gets variant 3.
					// Because variants are cached, the fagioli flag only matters on the first load
					// of each variant.
					bean.setImageDrawable(CommonUtils.getBeanDrawable((index % 10), fagioli, false));
					beanViews[index-1] = bean;
					
					}   // fine if
                tableRow.addView(frame, layoutParams);
                // Every cell, numbered or empty, is stored, so the loops can read all 27 entries.
                cellLayouts[index-1] = frame;
                CommonUtils.log("CF:", "cartellaFrameLayouts[" + (index - 1) + "] stored has " + cellLayouts[index-1].getChildCount() + " children");
				}
			
			RelativeLayout.LayoutParams tableLayout = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			tableLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			tableLayout.addRule(RelativeLayout.BELOW, R.id.striscia_superiore);
			table.setLayoutParams(tableLayout);
			table.addView(tableRow);
			}
		

		
	    // Place the beans
        CommonUtils.log("CF:", "onCreateView cartella: " + cartellaNumber);
        CommonUtils.log("CF:", "controllo i fagioli leggendo lo stato dal disco, chiamo gc.getStatoCartelleDaDisco");
		// Beans are restored by finding this card's number among the count saved entries. With no
		// saved state or no match, the card starts uncovered.
		CartellaState sc = gc.getSavedState();
		if (sc != null) {
			CommonUtils.log("CF:", "sc c'è! " + sc.count);
		    for (int i = 0; i < sc.count; ++i) {
		    	CommonUtils.log("CF:", "sc[" + i + "]=cartella n." + sc.numbers[i]);
		    	if (sc.numbers[i] == cartellaNumber) {
		    		CommonUtils.log("CF:", "Ok, chiamo setFagioli()");
		    		placeBeans(sc.beans[i]);
		    		logBeans(sc.beans[i]);
		        }
         }
		}
		return view;
	}
	
	@Override
	public void onDestroy() {
    	super.onDestroy();
    	CommonUtils.log("CF:", "onDestroy Cartella");
	}
	
	@Override
    public void onDetach() {
		super.onDetach();
    	CommonUtils.log("CF:", "onDetach Cartella");
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	
} // class end
