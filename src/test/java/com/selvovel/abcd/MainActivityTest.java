/*
 * Drives the launched main activity under Robolectric through its buttons, board taps and keys,
 * and checks labels, backgrounds, scores, dialogs, started intents and ad setup. Each test gets a
 * fresh activity from Start.launch. The helpers write a board from letter rows into gameData and
 * redraw it, read the board back as one string, and tap cells through tvArray. Scoring takes two
 * taps: the first marks the joined same-letter group and shows its size and points, and a second
 * tap inside that group removes it. Best scores pass through the private file config.txt.
 */
package com.selvovel.abcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Activity under test, replaced before every test so no board, selection or score carries over
	 * between tests.
	 */
	MainActivity a;

	@Before
	public void start() throws Exception {
		// The cast holds only while the manifest's launcher activity is MainActivity.
		a = (MainActivity) Start.launch();
	}

	/** Sets the board from rows of letters ('.' is an empty cell) and redraws it. */
	void board(String... rows) {
		// Row strings index j and their characters index column i; '.' maps to 0 and 'A' to 'D'
		// map to 1 to 4, so "AA." sets 1, 1, 0. Cells past the end of a short row keep their old
		// value.
		for (int j = 0; j < rows.length; j++)
			for (int i = 0; i < rows[j].length(); i++)
				a.gameData[j][i] = ".ABCD".indexOf(rows[j].charAt(i));
		// Redraws so that later taps and background checks see the letters just written.
		a.showGameView();
	}

	String rows() {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < a.heightlines; j++) {
			for (int i = 0; i < a.widthlines; i++)
				sb.append(".ABCD".charAt(a.gameData[j][i])).append(i + 1 < a.widthlines ? "" : " ");
		}
		return sb.toString().trim();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int bg(View v) {
		// getCreatedFromResId gives the drawable resource the background was inflated from, which
		// can be compared with R.drawable ids or textColors entries.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	void tap(int row, int col) {
		a.tvArray[row][col].performClick();
	}

	void writeBest(String best) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which overwrites the file; a new game reads this value
		// as the best shown in tv_best.
		OutputStreamWriter w = new OutputStreamWriter(a.openFileOutput("config.txt", 0));
		w.write(best);
		w.close();
	}

	AlertDialog dialog() {
		// Null when no dialog has been shown.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startShowsButtonsScoresBannerAndFullBoard() {
		assertEquals("New Game Like How to play Big", text(R.id.butnewgame) + " " + text(R.id.butlikegame) + " "
				+ text(R.id.howgame) + " " + text(R.id.butbiggame));
		assertEquals("M:0 P:0 0 0", text(R.id.tv_mark) + " " + text(R.id.tv_score) + " " + text(R.id.tv_best));
		// The banner keeps its request in a private field, so the test reads it by reflection.
		Object request = ReflectionHelpers.getField(a.findViewById(R.id.adView), "request");
		assertEquals(List.of("TEST_DEVICE_ID"), ReflectionHelpers.getField(request, "testDevices"));
		assertEquals(7, a.heightlines);
		assertEquals(3, a.widthlines);
		for (int j = 0; j < 7; j++)
			for (int i = 0; i < 3; i++) {
				int n = a.gameData[j][i];
				assertTrue(n >= 1 && n <= 4);
				assertEquals("ABCD".substring(n - 1, n), a.tvArray[j][i].getText().toString());
				// textColors, indexed by letter value, holds that letter's background drawable.
				assertEquals(a.textColors[n], bg(a.tvArray[j][i]));
			}
	}

	@Test
	public void newGameDropsSelectionAndReadsBest() throws Exception {
		board("AA.", "BCD", "CDB", "DBC", "BCD", "CDB", "DBC");
		// Selects the AA group, which the new game has to clear.
		tap(0, 0);
		writeBest("42");
		int[][] old = a.gameData;
		a.findViewById(R.id.butnewgame).performClick();
		assertNotSame(old, a.gameData);
		assertEquals("M:0 P:0 0 42", text(R.id.tv_mark) + " " + text(R.id.tv_score) + " " + text(R.id.tv_best));
		// A leftover selection would make this a removing second tap; a score of 0 shows that the
		// selection was dropped.
		tap(0, 0);
		assertEquals(0, a.score);
		assertFalse(rows().contains("."));
	}

	@Test
	public void firstTapSelectsJoinedSameLettersOnly() {
		board("B.C", "AAD", "AAC", "DBA", "CDB", "BCD", "DBC");
		// A lone B is a group of one: M:1 P:0.
		tap(0, 0);
		assertEquals("M:1 P:0", text(R.id.tv_mark));
		// Tapping an empty cell clears the selection and leaves the mark label unchanged.
		tap(0, 1);
		assertFalse(a.selectFlag);
		assertEquals("M:1 P:0", text(R.id.tv_mark));
		tap(1, 1);
		// The four joined A cells give M:4 for 12 points.
		assertEquals("M:4 P:12", text(R.id.tv_mark));
		for (int[] p : new int[][] { { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 1 } })
			assertEquals(R.drawable.textview_border, bg(a.tvArray[p[0]][p[1]]));
		// Unselected cells keep their letter background: A uses bk_1 and B uses bk_2.
		assertEquals(R.drawable.bk_1, bg(a.tvArray[3][2]));
		assertEquals(R.drawable.bk_2, bg(a.tvArray[0][0]));
	}

	@Test
	public void secondTapRemovesGroupLettersFallAndColumnsClose() {
		board("A.B", "B.C", "C.A", "DDB", "BDB", "CDA", "ADC");
		// Selects the five joined D cells: (3,0), (3,1), (4,1), (5,1), (6,1).
		tap(3, 0);
		// Tapping a cell outside the group drops the selection and restores the D background
		// instead of selecting the A.
		tap(0, 0);
		assertFalse(a.selectFlag);
		assertEquals(a.textColors[4], bg(a.tvArray[3][0]));
		tap(3, 0);
		assertEquals("M:5 P:20", text(R.id.tv_mark));
		// A second tap anywhere in the selected group removes it, adds 20 to the score and clears
		// the mark label.
		tap(4, 1);
		assertEquals("M:0 P:0 20", text(R.id.tv_mark) + " " + text(R.id.tv_score));
		// Column 0 letters fall one row into the gap at (3,0), column 1 empties, and column 2
		// slides left, which leaves the last column empty.
		assertEquals(".B. AC. BA. CB. BB. CA. AC.", rows());
		assertEquals("", a.tvArray[0][0].getText().toString());
		assertEquals(R.drawable.textview_border0, bg(a.tvArray[0][2]));
		// No dialog appears because the BB in row 4 is still joined.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void gameOverShowsNewBestKeepsItAndReplays() {
		board("...", "...", "...", "...", "...", "B..", "AAC");
		tap(6, 0);
		// Removes AA for 2 points; B falls to (6,0) and C slides to column 1, so no two same
		// letters touch and the game ends.
		tap(6, 0);
		assertTrue(rows().endsWith("BC."));
		AlertDialog d = dialog();
		assertEquals("Game End", shadowOf(d).getTitle());
		// A score of 2 beats the stored best of 0, so the dialog shows the new-best message.
		assertEquals("Bester ^_^ Score:2 ^_^", ((TextView) shadowOf(d).getView()).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button click before checking that a new game began.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("M:0 P:0 0 2", text(R.id.tv_mark) + " " + text(R.id.tv_score) + " " + text(R.id.tv_best));
		assertFalse(rows().contains("."));
	}

	@Test
	public void bigAndSmallResizeBoardAndStartNewGame() {
		View big = a.findViewById(R.id.butbiggame);
		big.performClick();
		assertEquals("Small", text(R.id.butbiggame));
		assertEquals(9, a.gameData.length);
		assertEquals(4, a.gameData[0].length);
		// The big board has 9 rows and 4 columns, with cells 42 high and 16 text size; the small
		// board uses 24.
		assertEquals(42, a.tvArray[0][0].getLayoutParams().height);
		assertEquals(16f, a.tvArray[0][0].getTextSize(), 0);
		board("ABCD", "BCDA", "CDAB", "DABC", "ABCD", "BCDA", "CDAA", "DABA", "ABCD");
		// Selects the A group at (6,2), (6,3) and (7,3), which the resize must discard.
		tap(6, 3);
		big.performClick();
		assertEquals("Big", text(R.id.butbiggame));
		assertEquals(7, a.gameData.length);
		assertEquals(3, a.gameData[0].length);
		assertEquals(24f, a.tvArray[0][0].getTextSize(), 0);
		// A kept selection could make this tap remove cells; a score of 0 shows it counts as a
		// first tap.
		tap(6, 2);
		assertEquals(0, a.score);
	}

	@Test
	public void howToPlayShowsPicture() {
		a.findViewById(R.id.howgame).performClick();
		AlertDialog d = dialog();
		assertEquals("How to Play!", shadowOf(d).getTitle());
		assertEquals(R.drawable.howtoplay, shadowOf(((ImageView) shadowOf(d).getView()).getDrawable())
				.getCreatedFromResId());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void likeOpensStoreOrFallsBackToWeb() {
		a.findViewById(R.id.butlikegame).performClick();
		// Without activity checking, the market intent is recorded as started.
		assertEquals("market://details?id=com.love.superabcd",
				shadowOf(a).getNextStartedActivity().getDataString());

		// With checking on, starting an intent that nothing resolves throws. Only the web address
		// is registered here, so the market link fails and the click falls back to the web
		// address.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.love.superabcd";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)),
				new android.content.pm.ResolveInfo());
		a.findViewById(R.id.butlikegame).performClick();
		assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void backClosesOtherKeysAreConsumed() {
		// True means the key was consumed.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void interstitialAdLoadsAndClosingItFinishes() {
		// Builds the interstitial; its loadAd fires onAdLoaded at once.
		a.buildad();
		Object ad = ReflectionHelpers.getField(a, "mInterstitialAd");
		assertEquals(a.getString(R.string.page_ad_unit_id), ReflectionHelpers.getField(ad, "adUnitId"));
		assertEquals(List.of("TEST_DEVICE_ID", AdRequest.DEVICE_ID_EMULATOR),
				ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "request"), "testDevices"));
		((AdListener) ReflectionHelpers.getField(ad, "listener")).onAdClosed();
		// Closing the interstitial finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void print2DArrayShowsVisitedAsDiamond() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes every print reach the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			MainActivity.print2DArray(new int[][] { { 1, 9 }, { 0, 4 } });
		} finally {
			// Restores the console even if the print throws.
			System.setOut(out);
		}
		// The value 9 prints as a diamond, other values print as digits, and each row ends with a
		// newline.
		assertEquals("1\u2666\n04\n", buf.toString());
	}

	@Test
	public void emptiedBoardEndsGameBelowBestAndKeepsIt() throws Exception {
		// Stores a best of 2 for the new game to read.
		writeBest("2");
		a.findViewById(R.id.butnewgame).performClick();
		board("...", "...", "...", "...", "...", "...", "AA.");
		tap(6, 1);
		tap(6, 0);
		// A score of 2 only equals the best of 2, so the plain message shows instead of the
		// new-best one.
		assertEquals("Score:2!!", ((TextView) shadowOf(dialog()).getView()).getText().toString());
		// Reloading still gives 2, so the stored best was not lowered.
		a.loadGame();
		assertEquals(2, a.best);
		// A one-cell group is worth 1 point here, although the mark label shows P:0 for it.
		assertEquals(1, a.calcPoint(1));
	}
}
