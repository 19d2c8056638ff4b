/*
 * Checks how MocLib.setIngredients rescales ingredient amounts and converts units line by line. A
 * helper builds a fresh MocLib for each call, and each assertion pairs an input text, target
 * units, source units and a factor with the exact text expected back.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The amount rules of MocLib.setIngredients, called as Model.setIngredients calls it. */
@RunWith(RobolectricTestRunner.class)
public class IngredientsTest {
	private static final int METRIC = Model.UNITS_METRIC;
	private static final int US = Model.UNITS_US;

	private static String set(String text, int toUnits, int fromUnits, double factor) {
		return new MocLib().setIngredients(text, toUnits, fromUnits, factor);
	}

	@Test
	public void scalingReadsWholeDecimalFractionAndMixedAmounts() {
		// 4 times 1.5 is 6, which is written without a decimal point.
		assertEquals("6 eggs", set("4 eggs", METRIC, METRIC, 1.5));
		// The mixed amount 1 1/2 reads as 1.5, and doubled it gives a plain 3.
		assertEquals("3 cups flour", set("1 1/2 cups flour", US, US, 2.0));
		assertEquals("0.75 tsp salt", set("1/2 tsp salt", US, US, 1.5));
		assertEquals("2.5 dl milk", set("1.25 dl milk", METRIC, METRIC, 2.0));
		// A comma decimal stays a comma: 1,5 times 1.5 is written as 2,25.
		assertEquals("2,25 dl cream", set("1,5 dl cream", METRIC, METRIC, 1.5));
		// One third comes out rounded to two places.
		assertEquals("0.33 onion", set("1 onion", METRIC, METRIC, 1 / 3.0));
	}

	@Test
	public void linesWithoutAmountAndUnscaledLinesStayAsWritten() {
		// A factor of 0.0 with equal units leaves the text unchanged, blank lines included.
		assertEquals("Salt and pepper\n\n  2 eggs, beaten", set("Salt and pepper\n\n  2 eggs, beaten", METRIC, METRIC, 0.0));
		// Lines with no amount, leading spaces and the trailing newline all survive scaling.
		assertEquals("Salt\n  4 eggs, beaten\n", set("Salt\n  2 eggs, beaten\n", METRIC, METRIC, 2.0));
		assertEquals("1/2 lemon", set("1/2 lemon", US, METRIC, 0.0));
	}

	@Test
	public void eachMetricUnitConvertsToItsUsUnitAndBack() {
		assertEquals("7.05 oz sugar\n2.2 lbs beef\n3.38 fl oz cream\n2.11 cups milk\n1.06 quarts water",
				set("200 g sugar\n1 kg beef\n100 ml cream\n5 dl milk\n1 l water", US, METRIC, 0.0));
		assertEquals("226.8 g butter\n0.91 kg pork\n118.29 ml oil\n2.37 dl milk\n0.95 l stock",
				set("8 oz butter\n2 lb pork\n4 fl oz oil\n1 cup milk\n1 quart stock", METRIC, US, 0.0));
		// Below one, the US unit is expected in the singular: 2 dl gives 0.85 cup, while 5 dl gave
		// 2.11 cups.
		assertEquals("0.85 cup milk", set("2 dl milk", US, METRIC, 0.0));
		// Both the factor and the conversion apply: 200 g doubled is 400 g, shown as 14.11 oz, and
		// the unitless egg line is only doubled.
		assertEquals("14.11 oz fish\n2 egg", set("200 g fish\n1 egg", US, METRIC, 2.0));
	}
}
