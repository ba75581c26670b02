/*
 * Checks the static table CartelleData.numbers, which holds 600 cards of 15 numbers each. Every
 * six consecutive cards form a series that uses each number from 1 to 90 exactly once. Within a
 * card, each run of five numbers moves left to right across columns. Every column holds one to
 * three numbers, rising down the column.
 */
package it.unisa.approidlab.www.tombolazappetellecartelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CartelleDataTest {

    /**
     * Gives the column of nine that a number falls in: 1–9 go to 0 and 10–19 go to 1. The min
     * clamps 90 (90/10 = 9) into column 8 alongside 80–89.
     */
    private static int column(int n) {
        return Math.min(n / 10, 8);
    }

    @Test
    public void everySeriesHoldsEachNumberOnceInCardsOfThreeRowsByDecade() {
        assertEquals(600, CartelleData.numbers.length);
        for (int s = 0; s < 100; s++) {
            boolean[] seen = new boolean[91];
            // Series s covers table indices 6s to 6s+5. Series 0 is cards 0–5, reported in
            // messages as cards 1–6 of series 1.
            for (int k = 6 * s; k < 6 * s + 6; k++) {
                int[] card = CartelleData.numbers[k];
                assertEquals(15, card.length);
                int[] perColumn = new int[9];
                int[] lastInColumn = new int[9];
                for (int i = 0; i < 15; i++) {
                    int n = card[i];
                    assertTrue(n >= 1 && n <= 90);
                    assertTrue("card " + (k + 1) + " repeats " + n, !seen[n]);
                    seen[n] = true;
                    // Every fifth index starts a new row, so i % 5 > 0 compares only neighbours
                    // within one five-number row, and those must lie in strictly increasing
                    // columns.
                    if (i % 5 > 0)
                        assertTrue("card " + (k + 1), column(card[i - 1]) < column(n));
                    perColumn[column(n)]++;
                    // The array starts at zero, so a column's first number always passes. Each
                    // later number in that column must be larger than the one before it.
                    assertTrue("card " + (k + 1), lastInColumn[column(n)] < n);
                    lastInColumn[column(n)] = n;
                }
                // Each of the nine columns must hold one, two or three of the card's numbers.
                for (int c = 0; c < 9; c++)
                    assertTrue("card " + (k + 1), perColumn[c] >= 1 && perColumn[c] <= 3);
            }
            for (int n = 1; n <= 90; n++)
                assertTrue("series " + (s + 1) + " lacks " + n, seen[n]);
        }
    }
}
