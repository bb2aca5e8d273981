/*
 * Holds the game's shared static state: images, sounds, text tables, and the saved settings, tour
 * table and highscores kept in the device record store. Images go into one shared array. loadIcons
 * creates that array, so it must run before loadLevelImages or loadFaceImage. playSound lets only
 * one sound play at a time and uses currentSound to keep music (index 4) from being cut off. Each
 * store holds a single record. Highscores live in memory as five Vectors of "NAME-color=score"
 * strings, and loadHighscores must fill them before addHighscore is called.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameData {

	/**
	 * Both flags are saved by the settings methods as two characters, music first. playSound
	 * checks musicEnabled for index 4 and soundEnabled for every other index.
	 */
	public static boolean musicEnabled = true;
	public static boolean soundEnabled = true;
	/**
	 * Index of the last sound started, or -1 for none. While it is 4, playSound ignores every call
	 * until stopSounds resets it.
	 */
	private static int currentSound = -1;
	public static Sound[] sounds;

	/**
	 * Slots 4, 9 and 10 are filled by loadIcons, slots 0 to 3 and 5 to 8 by loadLevelImages, and
	 * slot 5 is replaced by loadFaceImage.
	 */
	public static Image[] images;

	public static final char[] scrollMetrics = { 0, 0, 119, 4, 0, 4, 119, 8, 0, 12, 119, 12,
			0, 24, 119, 16, 0, 40, 119, 6, 0, 46, 119, 2, 0, 48, 119, 6 };
	/**
	 * Holds 28 values, read as seven groups of four like scrollMetrics.
	 */
	public static final char[] landRects = { 2, 50, 30, 20, 2, 26, 30, 20, 36, 50, 30, 20,
			2, 2, 30, 20, 70, 50, 30, 20, 36, 26, 30, 20, 70, 2, 30, 20 };
	/**
	 * Seven pairs of indexes, each from 0 to 6, which matches the seven entries of regionNames.
	 */
	public static final byte[] landPairs = { 0, 1, 0, 2, 1, 3, 2, 4, 3, 5, 4, 5, 5, 6 };

	/**
	 * regionNames, regionDescriptions, opponentNames and opponentQuotes each have seven entries,
	 * so one index selects matching entries in all four.
	 */
	public static final String[] regionNames = { "Patrixia", "Lesvos", "",
			"Ciskal", "Berhivian", "", "" };
	public static final String[] regionDescriptions = {
			"",
			"The isle of Lesvos, where beauty, art and culture flourish and evolve every second!",
			"The land of Krukon holds the strangest and the most attractive toys. All the game playing on this island can sometimes shake the entire planet!",
			"Strange beings from outer space inhabit the Ciskal desert. Keep an eye out for an unknown object flying around obducting PahTum stones.",
			"Berhivian, the land of crazy scientists. The Arkkadian gravity field is often disrupted by the experiments conducted there!",
			"Seowuun, the White island. It is this white color that drives the people to seek and achieve perfection.",
			"Moptiya. The final challenge. Great masters of PahTum developed a highly evolved AI brain to play a perfect game of PahTum. The time has come to prove them wrong!" };

	public static final String[] opponentNames = { "", "Lekirri", "Kernil",
			"Cirroon", "Bugool", "Spheerius", "Mahputam" };

	/**
	 * Each entry has two quotes, and entry 0 is empty like opponentNames[0].
	 */
	public static final String[][] opponentQuotes = { { "", "" },
			{ "Teeheehee, I am smarter than you are!", "I admit, PahTum is not my specialty." }, 
			{ "I won! I won!   You lost! You lost!", "Waaa! This cannot be! I wanna win!" },
			{ "Your brain cells are extremely inferior to mine!", "Hmm, your brain is highly evolved!" }, 
			{ "Aha! Experience is the key to success!", "Ouch, I have not anticipated this!" },
			{ "I have greater ambitions! Now I will conquer the rest of your land!", "You may have won this battle, but the war is not over yet!" }, 
			{ "With my AI brain set to Master, you cannot hope for victory!", "#$%&@?! I .. win .. not .. me .. lost .. yes .. !?" } };

	/**
	 * addHighscore writes exactly this many entries per table, and each default row in
	 * highscoreEntries has this many.
	 */
	public static int scoresPerTable = 7;
	// an array of 5 vectors, each holding strings of the form NAME-color=score
	// colors: 0=black,  1=white

	public static Vector[] highscoreTables = new Vector[5];

	/**
	 * One record store per game mode. Index q here matches highscoreTables[q] and
	 * gameModeNames[q].
	 */
	public static String[] highscoreStoreNames = { "score0", "score1", "score2", "score3", "score4" };
	/**
	 * "-0=" parses as an empty name with color 0 and score 0, because scoreOf turns the empty
	 * score text into 0.
	 */
	public static String[][] highscoreEntries = {
			{ "-0=", "-0=", "-0=", "-0=", "-0=", "-0=", "-0=" }, { "-0=", "-0=", "-0=", "-0=", "-0=", "-0=", "-0=" },
			{ "-0=", "-0=", "-0=", "-0=", "-0=", "-0=", "-0=" }, { "-0=", "-0=", "-0=", "-0=", "-0=", "-0=", "-0=" },
			{ "-0=", "-0=", "-0=", "-0=", "-0=", "-0=", "-0=" } };

	public static String settingsStoreName = "settings";
	public static String tableStoreName = "tour";
	public static String[] gameModeNames = { "NOVICE", "EXPERT", "MASTER",
			"2 PLAYER", "TOURNAMENT" };

	public static String[] menuLabels = { "New game", "Highscore", "Sound: on",
			"Sound: off", "Music: on", "Music: off", "Help", "About", "Exit",
			"Novice", "Expert", "Master", "Play: black", "Play: white",
			"Resume", "Back", "Main menu", "Classic", "Tournament", "2 player",
			"", "Cancel", "Save", "Continue", "Next", "Previous",
			"End tournament", "", "Lekirri", "Kernil", "Cirroon", "Bugool",
			"Spheerius", "Mahputam", "Undo", "Redo", "New tournament",
			"Continue tour." };

	public static void loadIcons() throws IOException {
		// Creates a new 11-slot array and drops any images loaded before.
		images = new Image[11];

		images[4] = Image.createImage("/font.png");
		images[9] = Image.createImage("/s2.png");
		images[10] = Image.createImage("/s1.png");
	}

	public static void loadLevelImages() throws IOException {

		// Needs loadIcons to have created the array first.
		images[1] = Image.createImage("/bg.png");
		images[0] = Image.createImage("/b.png");

		images[2] = Image.createImage("/fl.png");

		images[5] = Image.createImage("/f0.png");
		images[3] = Image.createImage("/scroll.png");

		images[6] = Image.createImage("/mp.png");

		images[7] = Image.createImage("/bh.png");
		images[8] = Image.createImage("/ET.png");
	}

	public static void loadSounds() {

		try {

			Object object = new Object();

			InputStream in;
			String filename;
			// Each of the 14 resources /snd1 to /snd14 is read as 8 bytes.
			short[] soundSize = new short[] { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };

			sounds = new Sound[14];

			// Any exception ends the loop and leaves the later entries null. stopSounds skips null
			// entries.
			for (int i = 0; i < sounds.length; i++) {
				filename = "/snd";
				in = object.getClass().getResourceAsStream(filename + "" + (i + 1) + "");
				byte[] byteArr = new byte[soundSize[i]];
				in.read(byteArr);
				in.close();
				sounds[i] = new Sound(byteArr, 1);
				sounds[i].init(byteArr, 1);
				byteArr = null;
			}

			in = null;
			soundSize = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs over all 14 sounds, so loadSounds must have filled each one.
	 */
	public static void setAllGain() {
		for (int i = 0; i < 14; i++) {
			sounds[i].setGain(100);
		}
	}

	public static void stopSounds() {
		try {
			for (int i = 0; i < 14; i++) {
				if (sounds != null && sounds[i] != null) {
					// state 0 = playing
					if (sounds[i].getState() == 0) {
						sounds[i].stop();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reset happens whether or not anything was stopped. It is the only way to unblock
		// playSound after music has started.
		currentSound = -1;
	}

	/**
	 * Example: with currentSound 2 and sound on, playSound(7, 1) stops sound 2, plays sound 7 and
	 * sets currentSound to 7. The index is recorded even if play threw an exception.
	 */
	public static void playSound(int i, int loops) {
		if ((i != 4 && soundEnabled) || (i == 4 && musicEnabled)) {
			if (currentSound != 4) { // music still playing?
				try {
					if (currentSound > -1) {
						sounds[currentSound].stop();
					}
					sounds[i].play(loops);
				} catch (Exception e) {
					e.printStackTrace();
				}

				currentSound = i;
			}
		}
	}

	/**
	 * The record is two characters, '1' or '0', for music and then sound. An empty store gets the
	 * current values written to it, so saveSettings later has a record to overwrite.
	 */
	public static void loadSettings() {

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(GameData.settingsStoreName,
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null, null, false);
			if (enum1.hasNextElement()) {
				String record = new String(enum1.nextRecord());
				musicEnabled = record.charAt(0) == '1';
				soundEnabled = record.charAt(1) == '1';
			} else {
				String record = (GameData.musicEnabled ? "1" : "0")
						+ (GameData.soundEnabled ? "1" : "0");
				store.addRecord(record.getBytes(), 0, record.length());
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the first record. If loadSettings has not created it yet, nextRecordId throws,
	 * the stack trace is printed and nothing is saved.
	 */
	public static void saveSettings() {

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(GameData.settingsStoreName,
					true);
			RecordEnumeration enum1 = store.enumerateRecords(null, null, false);
			String record = (musicEnabled ? "1" : "0")
					+ (soundEnabled ? "1" : "0");
			store.setRecord(enum1.nextRecordId(), record.getBytes(), 0, record
					.length());
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the caller's array in place, row by row, from the first record. If the record is too
	 * short, readShort throws and the method returns false, but the rows already read stay in the
	 * array.
	 */
	public static boolean loadShortTable(short[][] saveTable) {
		// extract table details from recordStore
		// return false on failure

		RecordStore store = null;

		boolean ok = false;
		try {
			store = RecordStore.openRecordStore(tableStoreName,
					true);

			RecordEnumeration enum1 = store.enumerateRecords(null, null, false);
			if (enum1.hasNextElement()) {
				byte[] b = enum1.nextRecord();
				ByteArrayInputStream byteArrInput = new ByteArrayInputStream(b);
				DataInputStream dataInput = new DataInputStream(byteArrInput);
				for (int y = 0; y < saveTable.length; y++) {
					for (int x = 0; x < saveTable[y].length; x++) {
						saveTable[y][x] = dataInput.readShort();
					}
				}
				ok = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return ok;
	}

	/**
	 * Writes in the same row-major order that loadShortTable reads, two bytes per value, so a 3×4
	 * table takes 24 bytes. It updates the first record if one exists and otherwise adds one.
	 * Errors are swallowed.
	 */
	public static void saveShortTable(short[][] saveTable) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(tableStoreName,
					true);

			RecordEnumeration enum1 = store.enumerateRecords(null, null, false);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream oos = new DataOutputStream(bos);

			for (int y = 0; y < saveTable.length; y++) {
				for (int x = 0; x < saveTable[y].length; x++) {
					oos.writeShort(saveTable[y][x]);
				}
			}

			if (enum1.hasNextElement()) {
				store.setRecord(enum1.nextRecordId(), bos.toByteArray(), 0,
						bos.size());
			} else {
				store.addRecord(bos.toByteArray(), 0, bos.size());
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds all five tables. An empty store is seeded with the default row, which is both
	 * written to disk and added in memory. Otherwise exactly scoresPerTable UTF strings are read.
	 * If an exception occurs, that table stays partly filled or empty.
	 */
	public static Vector[] loadHighscores() {
		for (int q = 0; q < 5; q++) {
			highscoreTables[q] = new Vector(scoresPerTable);

			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore(GameData.highscoreStoreNames[q],
						true);

				RecordEnumeration enum1 = store.enumerateRecords(null, null,
						false);

				if (!enum1.hasNextElement()) {
					// nothing stored?
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream oos = new DataOutputStream(bos);

					for (int i = 0; i < scoresPerTable; i++) {
						oos.writeUTF(highscoreEntries[q][i]);
						highscoreTables[q].addElement(highscoreEntries[q][i]);
					}

					store.addRecord(bos.toByteArray(), 0, bos.size());
				} else {

					// recordStore input stream
					enum1 = store.enumerateRecords(null, null, false);

					ByteArrayInputStream byteArrInput = new ByteArrayInputStream(
							enum1.nextRecord());
					DataInputStream obj = new DataInputStream(byteArrInput);

					for (int i = 0; i < scoresPerTable; i++) {
						String str = new String(obj.readUTF());
						highscoreTables[q].addElement(str);
					}
				}

				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return highscoreTables;
	}

	public static void addHighscore(byte gameMode, byte color, String name,
			int score) {
		RecordStore store = null;

		// Example: name "ANN", color 1, score 42 gives "ANN-1=42".
		String data = name + "-" + color + "=" + score;

		if (highscoreTables[gameMode].size() == 0) {
			highscoreTables[gameMode].addElement(data);
		} else {
			highscoreTables[gameMode].insertElementAt(data, findInsertIndex(
					gameMode, score, color));
			// Dropping the last entry keeps the table at scoresPerTable entries.
			if (highscoreTables[gameMode].size() > GameData.scoresPerTable) { // number of scores per table
				highscoreTables[gameMode]
						.removeElementAt(highscoreTables[gameMode].size() - 1);
			}
		}

		try {
			store = RecordStore.openRecordStore(
					GameData.highscoreStoreNames[gameMode], true);

			RecordEnumeration enum1 = store.enumerateRecords(null, null, false);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream oos = new DataOutputStream(bos);

			// write all highscores of this table
			for (int q = 0; q < scoresPerTable; q++) {
				// Needs the table to hold at least scoresPerTable entries, which loadHighscores
				// ensures.
				oos.writeUTF((String) highscoreTables[gameMode].elementAt(q));
			}

			// Replaces the record that loadHighscores read or created.
			store.setRecord(enum1.nextRecordId(), bos.toByteArray(), 0, bos
					.size());

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Example: with entries "A-0=50" and "B-1=40", score 40 with color 0 stops at index 1, because
	 * the scores tie and 0 < 1. A tie with the same color goes after the existing entry.
	 */
	public static int findInsertIndex(byte gameMode, int score, byte color) {
		// check where to put the score in the highscore table: before the first
		// worse entry (lower points, or same points and higher color).
		// -1 = does not fit in the table

		int index;
		for (index = 0; index < highscoreTables[gameMode].size(); index++) {
			int curScore = scoreOf((String) highscoreTables[gameMode]
					.elementAt(index));
			byte curColor = colorOf((String) highscoreTables[gameMode]
					.elementAt(index));

			if (score > curScore || (score == curScore && color < curColor))
				break;
		}

		// A loop that runs to the end leaves index equal to size. That position becomes -1 once
		// the table already holds scoresPerTable entries.
		if (index > highscoreTables[gameMode].size()
				|| index >= scoresPerTable)
			index = -1;

		return index;
	}

	/**
	 * Takes the text after the first "=", so "ANN-1=42" gives 42. If there is no "=", the whole
	 * string is parsed. Any text that fails to parse gives 0.
	 */
	public static int scoreOf(String scoreString) {
		int score = 0;

		String strScore = scoreString.substring(
				scoreString.indexOf("=") + 1, scoreString.length());

		try {
			score = Integer.parseInt(strScore);
		} catch (NumberFormatException e) {
			score = 0;
		}

		return score;
	}

	/**
	 * Returns the text before the first "-", so "ANN-1=42" gives "ANN".
	 */
	public static String nameOf(String scoreString) {
		String name = null;

		name = scoreString.substring(0, scoreString.indexOf("-"));

		return name;
	}

	/**
	 * Reads the one character after the first "-": "0" gives 0, and anything else gives 1.
	 */
	public static byte colorOf(String scoreString) {
		byte color = (byte) (scoreString.substring(
				scoreString.indexOf("-") + 1,
				scoreString.indexOf("-") + 2).equals("0") ? 0 : 1);
		return color;
	}

	public static void loadFaceImage(int faceNumber) {
		// Clearing the slot first means a failed load leaves it null rather than holding the
		// previous face.
		images[5] = null;
		try {
			// The name is built from the number alone, so face 3 loads "3.png".
			images[5] = Image.createImage(faceNumber + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
