package com.mirafen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.core.TrialSortedList;

/**
 * The View bean as a host program creates it, headless. Its sheet view is a cell editor, whose
 * construction runs the trial check; the trial has expired, so the view stops there.
 */
public class ViewTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void aNewViewStopsAtTheExpiredTrial() {
		try {
			new View();
			fail("the view started past the expired trial");
		} catch (TrialSortedList.Trial.TrialExpiredError expected) {
			assertTrue(expected.getMessage().contains("timed out"));
		}
	}
}
