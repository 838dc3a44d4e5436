/*
 * Runs a tile-matching game on a grid of letter cells. loadGame sizes the grid from the screen,
 * fills gameData with random values 1 to 4 and builds one TextView per cell, tagged with that
 * cell's Point. A first tap flood-fills the same-letter group on a copy of the grid and highlights
 * it if it has two or more cells. A second tap inside that group clears it, adds its points, drops
 * cells down and closes empty columns, then checks whether any group remains. gameData, tvArray,
 * selList, target_n and the flags are shared state these methods overwrite in that order, and the
 * best score persists as text in a private file.
 */
package com.selvovel.abcd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Side of each square cell in pixels, recomputed from the screen height in loadGame.
	 */
	int	tv_height	= 120;
	/**
	 * Row count of the grid; gameData and tvArray are indexed [row][column].
	 */
	int	heightlines	= 0;
	int	widthlines	= 0;
	/**
	 * Letter value being matched by recursiveFind; it is set before every flood fill, including
	 * the fills that checkGameOver runs.
	 */
	int	target_n	= -1;
	/**
	 * Size of the last found group, and the potential points for it, as shown by showMsg.
	 */
	int	mark		= 0;
	int	point		= 0;
	int	score		= 0;
	int	best		= 0;

	// 0:'', 1:'A', 2:'B', 3:'C', 4:'D'
	String	textArray[]	= new String[] { "", "A", "B", "C", "D" };
	/**
	 * Indexed by the same cell value as textArray, so value n gets letter textArray[n] and
	 * background textColors[n]; 0 is the cleared cell.
	 */
	int		textColors[] = new int[] { R.drawable.textview_border0, R.drawable.bk_1, R.drawable.bk_2,
			R.drawable.bk_4, R.drawable.bk_3, R.drawable.textview_border5 };

	int[][]		gameData;
	TextView	tvArray[][];
	/**
	 * Points (x = column, y = row) of the current group; a second tap is matched against this
	 * list.
	 */
	ArrayList	selList;
	/**
	 * True while a group of two or more is highlighted and waiting for the confirming tap.
	 */
	boolean		selectFlag	= false;
	boolean		gameoverFlag = false;
	boolean		bigFlag		= false;

	int			clicknumber	= 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// ==========================
		// Start AD Module
		// ==========================
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID").build();
		mAdView.loadAd(adRequest);

		// Builds the first board before the buttons are wired; the new-game and size buttons call
		// loadGame again.
		loadGame();

		Button but = findViewById(R.id.butnewgame);
		but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				loadGame();
			}
		});

		Button likebut = findViewById(R.id.butlikegame);
		likebut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final String appPackageName = "com.love.superabcd";
				try {
					// Opens the store listing through the market scheme, and falls back to the web
					// URL when no activity can handle that scheme.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});

		Button howbut = findViewById(R.id.howgame);
		howbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showHowtoPlay();
			}
		});

		// Big game
		final Button bigbut = findViewById(R.id.butbiggame);
		bigbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Switches between the normal and the dense board; the label names the mode a
				// further tap will give.
				bigFlag = !bigFlag;
				if (bigFlag) {
					bigbut.setText("Small");
				} else {
					bigbut.setText("Big");
				}
				loadGame();
			}
		});

	}

	private InterstitialAd mInterstitialAd;

	public void buildad() {
		mInterstitialAd = new InterstitialAd(this);

		String id = getString(R.string.page_ad_unit_id);
		mInterstitialAd.setAdUnitId(id);

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID");

		// Add Test DeviceID
		if (BuildConfig.DEBUG) {
			adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		}

		// Set listener
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
				finish(); // close the activity once the ad is closed
			}
		});

		// Start loading the ad.
		mInterstitialAd.loadAd(adRequestBuilder.build());
	}

	public void loadGame() {
		tv_height = 120;
		mark = 0;
		point = 0;
		score = 0;
		selectFlag = false;
		gameoverFlag = false;

		// get best
		try {
			// A missing file makes readFromFile return an empty string, which fails to parse, so
			// best falls back to 0.
			best = Integer.parseInt(readFromFile());
		} catch (Exception e) {
			best = 0;
		}

		showMsg();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Example: a 1920 pixel high screen gives cells of 213 pixels, 1920 / 213 = 9, minus 2
		// leaves 7 rows; in big mode 174-pixel cells give 9 rows.
		tv_height = height / 9;
		if (bigFlag)
			tv_height = height / 11;

		heightlines = height / tv_height - 2;
		LinearLayout ll = findViewById(R.id.gameView);
		ll.removeAllViews();
		// Example: 1080 pixels wide with 213-pixel cells gives (1080 - 100) / 213 - 1 = 3 columns.
		if (width < 1920) {
			widthlines = (width - 100) / tv_height - 1;
		} else {
			widthlines = (width - 200) / tv_height - 1;
		}

		gameData = new int[heightlines][widthlines];
		tvArray = new TextView[heightlines][widthlines];

		int n;
		System.out.println("heightlines=" + heightlines);
		System.out.println("widthlines=" + widthlines);
		// Each column is built as its own vertical LinearLayout, so cells stack top to bottom in
		// row order.
		for (int i = 0; i < widthlines; i++) {
			LinearLayout line = new LinearLayout(MainActivity.this);
			line.setOrientation(LinearLayout.VERTICAL);
			for (int j = 0; j < heightlines; j++) {
				tvArray[j][i] = new TextView(MainActivity.this);
				TextView tv = tvArray[j][i];
				// Math.random() * 4 truncates to 0 to 3, so n is 1 to 4 and never the empty value
				// 0.
				n = (int) (Math.random() * (textArray.length - 1)) + 1;
				gameData[j][i] = n;
				// tv texts
				tv.setText(textArray[n]);
				// tv size
				if (bigFlag)
					tv.setTextSize(16);
				else
					tv.setTextSize(24);

				tv.setOnClickListener(this);
				Point point = new Point();
				point.y = j;
				point.x = i;
				// The tag carries the cell's grid position so onClick can map the tapped view back
				// to gameData.
				tv.setTag(point);

				tv.setLayoutParams(new ViewGroup.LayoutParams(tv_height, tv_height));
				tv.setBackgroundColor(Color.GRAY);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv.setTypeface(null, Typeface.BOLD);
				line.addView(tv);
				tv.setBackgroundResource(textColors[n]);
			}
			ll.addView(line);
		}

	}

	/**
	 * Redraws every cell from gameData, which also removes the selection highlight.
	 */
	public void showGameView() {
		for (int i = 0; i < widthlines; i++) {
			for (int j = 0; j < heightlines; j++) {
				int n = gameData[j][i];
				tvArray[j][i].setText(textArray[n]);
				tvArray[j][i].setBackgroundResource(textColors[n]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Point tv_point = (Point) v.getTag();

		// check the area of selected
		mark = 0;
		point = 0;
		// Read before branching, because recursiveFind compares against target_n.
		target_n = gameData[tv_point.y][tv_point.x];

		// Taps on an empty cell do nothing, and any current selection stays highlighted.
		if (target_n != 0) {
			if (selectFlag) {
				if (inSelected(tv_point)) {
					// clearSelected must run before moveData, since checkGameOver inside moveData
					// replaces selList.
					clearSelected();
					moveData();
				}
				// A tap outside the group only cancels the selection, and the next tap starts a
				// new search.
				showGameView();
				selectFlag = false;
			} else {
				selList = new ArrayList();
				// The fill marks cells with 9, so it works on a copy to leave gameData intact.
				int tempArray[][] = deepCopy(gameData);
				recursiveFind(tempArray, tv_point.y, tv_point.x);
				// A lone cell sets mark to 1 but is not selected and point stays 0.
				mark = selList.size();
				if (selList != null && selList.size() > 1) {
					selectFlag = true;
					for (int i = 0; i < selList.size(); i++) {
						Point p = (Point) selList.get(i);
						TextView tv = tvArray[p.y][p.x];
						tv.setBackgroundResource(R.drawable.textview_border);
					}
					point = calcPoint(mark);
				}
			}

			showMsg();

		}
	}

	public void showGameOver() {
		AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
		exitDialog.setTitle("Game End");
		TextView tv = new TextView(this);
		tv.setTextSize(40);
		tv.setTextColor(Color.RED);
		exitDialog.setView(tv);
		// The new best is written before the dialog shows, so RePlay's loadGame reads it back.
		if (score > best) {
			best = score;
			tv.setText("Bester ^_^ Score:" + score + " ^_^");
		} else {
			tv.setText("Score:" + score + "!!");
		}
		// store best score
		writeToFile(best + "");

		exitDialog.setPositiveButton("RePlay", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				loadGame();
			}
		});
		exitDialog.show();
	}

	public void showMsg() {
		TextView tv_mark = findViewById(R.id.tv_mark);
		TextView tv_score = findViewById(R.id.tv_score);
		TextView tv_best = findViewById(R.id.tv_best);

		tv_mark.setText("M:" + mark + " P:" + point);
		tv_score.setText(score + "");
		tv_best.setText(best + "");
	}

	/**
	 * Returns n × (n − 1) for groups of two or more: 2 cells give 2, 3 give 6, 4 give 12; 0 gives
	 * 0.
	 */
	int calcPoint(int n) {
		int returnN = 1;
		switch (n) {
		case 1:
			returnN = 1;
			break;
		default:
			returnN = (n - 1) * n;
			break;
		}
		return returnN;
	}

	public void showHowtoPlay() {
		AlertDialog.Builder howtoplayDialog = new AlertDialog.Builder(this);
		howtoplayDialog.setTitle("How to Play!");
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.howtoplay);

		howtoplayDialog.setView(img);
		howtoplayDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		howtoplayDialog.show();
	}

	/**
	 * Drops each column's non-empty cells to the bottom in their original order, then shifts
	 * columns left over any fully empty column.
	 */
	private void moveData() {
		int n;
		for (int i = 0; i < widthlines; i++) {
			ArrayList arrList = new ArrayList();
			// line check
			for (int j = 0; j < heightlines; j++) {
				n = gameData[j][i];
				if (n != 0)
					arrList.add(n);
			}
			// reverse it & re-store
			for (int j = 0; j < heightlines; j++) {
				gameData[j][i] = 0;
			}
			// Example: column A,0,B top to bottom gives list [A,B], reversed [B,A]; B goes to the
			// bottom row and A above it, giving 0,A,B.
			Collections.reverse(arrList);
			for (int k = 0; k < arrList.size(); k++) {
				int moveN = heightlines - k - 1;
				n = (Integer) arrList.get(k);
				gameData[moveN][i] = n;
			}
		}

		// check if w is all 0, it will delete it
		for (int g = 0; g < widthlines; g++) {
			for (int i = 0; i < widthlines; i++) {
				ArrayList arrList = new ArrayList();
				// line check
				for (int j = 0; j < heightlines; j++) {
					n = gameData[j][i];
					if (n == 0) arrList.add(n);
				}
				// if this row is all 0, need to move to next
				if (arrList.size() == heightlines) {
					for (int k = i; k < widthlines - 1; k++) {
						for (int j = 0; j < heightlines; j++) {
							gameData[j][k] = gameData[j][k + 1];
							gameData[j][k + 1] = 0;
						}
					}
				}
			}
		}
		checkGameOver();
	}

	/**
	 * Any cell whose same-letter group has two or more members keeps the game going; otherwise the
	 * end dialog opens.
	 */
	private void checkGameOver() {
		// get selected area
		gameoverFlag = true;
		for (int i = 0; i < widthlines; i++) {
			for (int j = 0; j < heightlines; j++) {
				target_n = gameData[j][i];
				if (target_n != 0) {
					selList = new ArrayList();
					int tempArray[][] = deepCopy(gameData);
					recursiveFind(tempArray, j, i);
					if (selList.size() > 1) {
						// can play
						gameoverFlag = false;
						// Leaves only the row loop; later columns are still scanned, but the flag
						// can no longer become true again.
						break;
					}
				}
			}
		}
		if (gameoverFlag) {
			showGameOver();
		}
	}

	private void clearSelected() {
		if (selList != null && selList.size() > 1) {
			for (int i = 0; i < selList.size(); i++) {
				Point p = (Point) selList.get(i);
				gameData[p.y][p.x] = 0;
				// Resets the tag to the same grid position the cell already had, since cells never
				// move.
				tvArray[p.y][p.x].setTag(new Point(p.x, p.y));
				tvArray[p.y][p.x].setText("");
				tvArray[p.y][p.x].setBackgroundResource(R.drawable.textview_border0);
			}
		}
		// Adds calcPoint of the group size to the running score.
		score += calcPoint(selList.size());
	}

	private boolean inSelected(Point targetPoint) {
		if (selList != null && selList.size() > 1) {
			selectFlag = true;
			for (int i = 0; i < selList.size(); i++) {
				Point p = (Point) selList.get(i);
				if (targetPoint.y == p.y && targetPoint.x == p.x) { return true; }
			}
		}
		return false;
	}

	public int[][] deepCopy(int[][] original) {
		if (original == null) { return null; }

		final int[][] result = new int[original.length][];
		for (int i = 0; i < original.length; i++) {
			result[i] = Arrays.copyOf(original[i], original[i].length);
		}
		return result;
	}

	/**
	 * Flood fill from the given cell over the four neighbours, adding each matching cell to
	 * selList and marking it 9 in the copy so it is never added twice.
	 */
	public boolean recursiveFind(int[][] array, int curY, int curX) {
		// Stops at the grid edges; the steps are of one, so checking exactly -1 and the size is
		// enough.
		if (curX == -1 || curX == widthlines || curY == -1 || curY == heightlines) return false;
		if (array[curY][curX] != target_n || array[curY][curX] == 9) return false;

		array[curY][curX] = 9; // 9 is a special character indicating that it's been visited
		selList.add(new Point(curX, curY));
		// S | N | E | W
		if (recursiveFind(array, curY + 1, curX) || recursiveFind(array, curY - 1, curX)
				|| recursiveFind(array, curY, curX + 1) || recursiveFind(array, curY, curX - 1)) { return true; }
		return false;
	}

	public static void print2DArray(int[][] array) {
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				// Prints visited cells as a diamond so the flood fill can be seen in a grid dump.
				System.out.print(array[i][j] == 9 ? "\u2666" : array[i][j]);
			}
			System.out.println();
		}
	}

	private void writeToFile(String data) {
		try {
			// MODE_PRIVATE replaces the file, so it holds only the latest best score.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("config.txt",
					Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	private String readFromFile() {

		String ret = "";

		try {
			InputStream inputStream = openFileInput("config.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					// Lines are joined without separators, so a single number written by
					// writeToFile comes back unchanged.
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home close the activity; returning true consumes every key, so other keys are
		// ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			finish();
		}
		return true;
	}

}
