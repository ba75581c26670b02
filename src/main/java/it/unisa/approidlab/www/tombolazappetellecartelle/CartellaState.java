package it.unisa.approidlab.www.tombolazappetellecartelle;

import java.io.Serializable;

/* Saved bean state of the cartelle, used when restoring CartellaFragments */
public class CartellaState implements Serializable {
   /**
    * Only entries 0 to count-1 of numbers and beans are valid, and there are at most six.
    */
   int count;  // the number of cartelle to restore
   int[] numbers;  // the cartella number
   /**
    * One row of 15 flags per saved card, in the row-major order getBeanStates produces.
    */
   boolean[][] beans;  // the beans
   
   public CartellaState()
	  {
	  count = 0;
	  numbers = new int[6];  // at most six cartelle
	  beans = new boolean[][] {
		 {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false},
		 {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false},
		 {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false},
		 {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false},
		 {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false},
		 {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false},
		 };
      }
  
   }
