/*
 * Static cache shared by the cards: number pictures (90 slots) and bean pictures (10 slots) are
 * loaded by resource name, scaled and kept until clearCache empties the slots. setActivity must
 * run first, because it supplies the context, loads the font and allocates both arrays. setSizes
 * must run before the first load, since a cached drawable keeps the size it was scaled to. log
 * ignores its arguments.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// Shared drawable cache, font and sizes for the cartelle

public class CommonUtils {
    
   private static Activity activity;
   private static int numberWidth;
   private static int numberHeight;
   private static Drawable[] numberDrawables;
   private static Drawable[] beanDrawables;
   private static int iconSize;
   private static int beanSize;
   private static Typeface font;

  // Getters
   protected static int getIconSize() {return iconSize;}

   /**
    * Number 7 maps to resource smorfia_cartelle07 in slot 6. A failed load leaves the slot null,
    * so the next call tries again.
    */
   protected static Drawable getNumberDrawable(int numero) {
		if (numero< 1 || numero > 90)
			return null;
		if(numberDrawables[numero-1] == null) 
	         {
			 String nomeFile = String.format("smorfia_cartelle%02d" , numero);
			 numberDrawables[numero-1] = loadDrawable(nomeFile, numberWidth, numberHeight);
	         }
		return numberDrawables[numero - 1];
		}

   /**
    * fagioli picks the name prefix, so variant 4 is fagiolo4 or buccia4. A cached slot is returned
    * whatever fagioli is, unless reload is true.
    */
   protected static Drawable getBeanDrawable(int numero, boolean fagioli, boolean reload) {
        if (numero < 0 || numero > 9)
            return null;
        if (beanDrawables[numero] == null || reload) {
            String nomeFile = String.format("%s%01d", (fagioli ? "fagiolo" : "buccia") , numero);
            beanDrawables[numero] = loadDrawable(nomeFile,  beanSize, iconSize);
        }
        return beanDrawables[numero];
    }

   /**
    * Looks up the drawable by name in the app package, then decodes it and scales it with
    * filtering. A failure in either step is logged and returns null.
    */
   private static Drawable loadDrawable(String nomeFile, int width, int height){
       CommonUtils.log("MEM:", "caricaDrawableDaFile " + nomeFile);
       Context context = activity.getApplicationContext();
       Bitmap bitmap = null;
       try {
    	   CommonUtils.log("MEM:", "   carico bitmap ... ");
           bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(nomeFile , "drawable", context.getPackageName()));
           }
       catch(Exception e){
           CommonUtils.log("UTILS - ", "Problem in loading file: " + nomeFile);
           }
       if (bitmap == null) return null;
       Bitmap scaledBitmap;
       try {
     	   CommonUtils.log("MEM:", "   scaling bitmap ... ");
           scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
           return new BitmapDrawable(context.getResources(), scaledBitmap);
           }
       catch(Exception e){
           CommonUtils.log("UTILS - ", "Problem in resizing img: " + nomeFile);
           }
       return null;
       }

   protected static void setSizes(int w, int h) {
		numberWidth = w;
		numberHeight = h;
		// Bean icons are square, since beanSize equals iconSize, and 60 percent of the cell: a
		// 107-pixel cell gives 64.
		iconSize = (int) (0.60 * w);
		beanSize = iconSize;
   }

   protected static void setActivity(Activity a) {
       CommonUtils.log("UTILS - ", "setActivity=" + a);
	   activity = a;
	   font = Typeface.createFromAsset(activity.getAssets(), "fonts/Days.otf");
	   numberDrawables = new Drawable[90];
       beanDrawables = new Drawable[10];
       }

   // Logging disabled
   protected static void log(String prefix, String msg) {}

   protected static Typeface getFont(){
	  return font;
	  }

   /**
    * Only empties the slots, so the getters reload and rescale on their next call.
    */
   protected static void clearCache(){
       CommonUtils.log("UTILS - ", "onDestroy CommonUtils");
       for (int i = 0;i < 90;++i) {
    	  CommonUtils.log("UTILS - ", "smorfia=" + numberDrawables[i]);
       	  numberDrawables[i] = null;
       	  }
       for (int i = 0; i < 10; ++i) {
    	  CommonUtils.log("UTILS - ", "fagioli=" + beanDrawables[i]);
          beanDrawables[i] = null;
          }
  		}
	
}  // end of class
