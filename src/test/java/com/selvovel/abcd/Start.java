/*
 * Launches the app through the package's launch intent, as a home screen does, and prints its
 * buttons, labels and board as text. MainActivityTest reuses launch to get a fresh activity for
 * each test.
 */
package com.selvovel.abcd;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints its screen: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Resolves the launcher activity through the package manager, so the class comes from the
	 * manifest rather than being named in code. Robolectric setup runs create, start and resume
	 * and makes the activity visible before returning it.
	 */
	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selvovel.abcd");
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity a = launch();
		for (int id : new int[] { R.id.butnewgame, R.id.butlikegame, R.id.howgame, R.id.butbiggame })
			System.out.print("[" + ((TextView) a.findViewById(id)).getText() + "] ");
		System.out.println();
		System.out.println(((TextView) a.findViewById(R.id.tv_mark)).getText() + "  Score "
				+ ((TextView) a.findViewById(R.id.tv_score)).getText() + "  Best "
				+ ((TextView) a.findViewById(R.id.tv_best)).getText());
		// gameView holds one LinearLayout per column, each with one TextView per cell, so the loop
		// reads row j across every column and prints '.' for an empty cell.
		LinearLayout board = (LinearLayout) a.findViewById(R.id.gameView);
		int rows = ((LinearLayout) board.getChildAt(0)).getChildCount();
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < board.getChildCount(); i++) {
				CharSequence letter = ((TextView) ((LinearLayout) board.getChildAt(i)).getChildAt(j)).getText();
				System.out.print(letter.length() == 0 ? "." : letter);
			}
			System.out.println();
		}
	}
}
