/*
 * Holds the game's shared static state: music and sound flags, the loaded images and Nokia Sound
 * clips, fixed text tables, and one highscore list per level. allocateImages must run before
 * loadImages, and loadSounds must run before any method that plays, stops or sets the gain of a
 * clip. playEffect and playTrack remember the last clip they started so they can stop it before
 * starting another, and both wait while track 4 is playing. Settings and the saved board use the
 * first record of their RMS store, while highscores use one record per entry, stored as
 * "name-mode=score" strings sorted by score.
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

public class GameResources {
	public static boolean musicOn = true;
	public static boolean soundOn = true;

	//sound objects
	private static int lastEffect = -1;
	/**
	 * Like lastEffect, holds the index of the last track started, or -1 after stopTracks;
	 * playTrack stops that track before starting the next.
	 */
	private static int lastTrack = -1;
	/**
	 * Four effect slots and nine track slots, filled by loadSounds and indexed directly by
	 * playEffect and playTrack.
	 */
	public static Sound effects[];
	public static Sound tracks[];
	/**
	 * Fifteen slots, indexed by fixed position in loadImages.
	 */
	public static Image images[];

	//Language Text
	public static final char[] emptyChars = {};
	public static final char[] emptyCharsAlt = {};
	public static final byte[] emptyBytes = {};
	public static final String islandNames[] = {"Patrixia","Lesvos","","Ciskal","Berhivian","","",};	
	public static final String islandDescriptions[] =	{"",
		"The isle of Lesvos, where beauty, art and culture flourish and " 
		+ "evolve every second!",
		"The land of Krukon holds the strangest and the most attractive toys." 
		+ " All the game playing on this island can sometimes shake the"
		+ " entire planet!",
		"Strange beings from outer space inhabit the Ciskal desert. Keep " 
		+ "an eye out for an unknown object flying around obducting PahTum "
		+ "stones.",
		"Berhivian, the land of crazy scientists. The Arkkadian gravity field"
		+ " is often disrupted by the experiments conducted there!",
		"Seowuun, the White island. It is this white color that drives the " 
		+ "people to seek and achieve perfection.",
		"Moptiya. The final challenge. Great masters of PahTum developed a"
		+ " highly evolved AI brain to play a perfect game of PahTum. The"
		+ " time has come to prove them wrong!"
	};
	public static final String opponentNames[] = {"","Lekirri","Kernil","Cirroon","Bugool","Spheerius","Mahputam",};
	/**
	 * Row i pairs with opponentNames[i]; row 0 is empty, as name 0 is.
	 */
	public static final String opponentQuotes[][] = {
		{"",""},
		{"Teeheehee, I am smarter than you are!","I admit, PahTum is not my specialty."},
		{"I won! I won!   You lost! You lost!","Waaa! This cannot be! I wanna win!"},
		{"Your brain cells are extremely inferior to mine!","Hmm, your brain is highly evolved!"},
		{"Aha! Experience is the key to success!","Ouch, I have not anticipated this!"},
		{"I have greater ambitions! Now I will conquer the rest of your land!","You may have won this battle, but the war is not over yet!"},
		{"With my AI brain set to Master, you cannot hope for victory!","#$%&@?! I .. win .. not .. me .. lost .. yes .. !?"}
	};
	/**
	 * Caps each level's list: addHighscore drops the bottom entry past this count, and
	 * findInsertIndex returns -1 once this rank is reached.
	 */
	public static int maxScores = 7;
	/**
	 * One list per entry of levelNames, created by loadHighscores; addHighscore and
	 * findInsertIndex need it loaded first.
	 */
	public static Vector highscores[] = new Vector[5];
	public static String[] scoreStoreNames = {"","","","",""};
	
	/**
	 * One row per level, with maxScores strings each, written into a level's store the first time
	 * it is found empty.
	 */
	public static String[][] defaultScores = {
		{"","","","","","",""},
		{"","","","","","",""},
		{"","","","","","",""},
		{"","","","","","",""},
		{"","","","","","",""},
	};

	public static String settingsStoreName = "";
	public static String boardStoreName = "";

	public static String[] levelNames = {"NOVICE","EXPERT","MASTER","2 PLAYER","TOURNAMENT"};
	/**
	 * Looked up by position, so the inline index markers must stay correct if entries are added or
	 * removed.
	 */
	public static String[] labels = {
		"New game", "Highscore", "Sound: on", "Sound: off", "Music: on", "Music: off", "Help", "About", "Exit", 
		"Novice", "Expert", "Master",
		"Play: black", "Play: white",
		"Resume", "Back", "Main menu", //16
		"Classic", "Tournament", "2 player", "",
		"Cancel", "Save", "Continue", "Next", "Previous",
		"End tournament", "", //26
		"Lekirri", "Kernil", "Cirroon", "Bugool", "Spheerius", "Mahputam", //28-33
		"Undo", "Redo", "New tournament", "Continue tour."
	};

	//*****************************************************************************************
	// Methods
	//*****************************************************************************************
	public static void allocateImages() throws IOException {
		// loadImages only assigns into this array, so it must be allocated here first.
		images = new Image[15];
		images[4] = Image.createImage("");
	}

	public static void loadImages() throws IOException {
		images[1] = Image.createImage("/bg.png");		
		images[0] = Image.createImage("/b.png");

		images[2] = Image.createImage("/fl.png");
		
		images[5] = Image.createImage("/f0.png");
		images[6] = Image.createImage("/f1.png");
		images[7] = Image.createImage("/f2.png");
		images[8] = Image.createImage("/f3.png");
		images[9] = Image.createImage("/f4.png");
		images[10] = Image.createImage("/f5.png");
		images[11] = Image.createImage("/f6.png");

		images[3] = Image.createImage("");

		images[12] = Image.createImage("/mp.png");
		images[13] = Image.createImage("/bh.png");
		images[14] = Image.createImage("/ET.png");
	}

	public static void loadSounds() {
		try {
			Object ob = new Object();

			int effectlength[] = {};
			int lengths[] = effectlength;
			effects = new Sound[4];
			for(int i = 0; i < 4; i++) {
				InputStream is = ob.getClass().getResourceAsStream("/wav_" + (i+1) + ".wav");
				byte b[] = new byte[lengths[i]];
				is.read(b);
				is.close();
				effects[i] = new com.nokia.mid.sound.Sound(b,com.nokia.mid.sound.Sound.FORMAT_WAV);
				effects[i].init(b,com.nokia.mid.sound.Sound.FORMAT_WAV);
			}

			short tracklength[] = {};
			tracks = new Sound[9];
			for(int i = 0; i < 9; i++) {
				InputStream is = ob.getClass().getResourceAsStream("" + (i+1) + "");
				byte b[] = new byte[tracklength[i]];
				is.read(b);
				is.close();
				tracks[i] = new com.nokia.mid.sound.Sound(b,com.nokia.mid.sound.Sound.FORMAT_TONE);
				tracks[i].init(b,com.nokia.mid.sound.Sound.FORMAT_TONE);
			}
		} catch (Exception e) {}
	}

	/**
	 * Sets gain 200 on every clip, so all thirteen slots must already hold loaded clips.
	 */
	public static void applyGain() {
		for(int i = 0; i < 4; i++) {
			effects[i].setGain(200);
		}
		for(int i = 0; i < 9; i++) {
			tracks[i].setGain(200);
		}
	}

	/**
	 * Only clips reported as playing are stopped; lastTrack is cleared even when the loop throws.
	 */
	public static void stopTracks() {
		try {
			for(int i = 0; i < 9; i++)
				if(tracks[i].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING )
					tracks[i].stop();
		} catch (Exception e){e.printStackTrace();}
		lastTrack = -1;
	}

	public static void stopEffects() {
		try {
			for (int i = 0; i < 4; i++) {
				if (effects[i].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING )
					effects[i].stop();
			}
		} catch (Exception e) {};
		lastEffect = -1;
	}

	public static void playEffect(int effect, int loops) {
		// Effects play only while track 4 is stopped, and the previous effect is stopped first so
		// no more than one effect is started at a time.
		if (soundOn && tracks[4].getState() == com.nokia.mid.sound.Sound.SOUND_STOPPED) {
			try {
				if (lastEffect > -1) effects[lastEffect].stop();
				effects[effect].play(loops);
			} catch (Exception e) {}
			// Recorded even when play threw, so the next call still tries to stop this slot.
			lastEffect = effect;
		}
	}

	public static void playTrack(int track, int loops){
		// Track 4 is controlled by the music flag; every other track is controlled by the sound
		// flag.
		if((track != 4 && soundOn) || (track == 4 && musicOn)){			
			// Nothing starts while track 4 is playing, not even track 4 itself.
			if (tracks[4].getState() == com.nokia.mid.sound.Sound.SOUND_STOPPED) {
				try {
					if (lastTrack > -1) tracks[lastTrack].stop();
					tracks[track].play(loops);
				} catch (Exception e) {}	
				lastTrack = track;
			}
		}
	}

	/**
	 * The settings record is two characters, music then sound, for example "10" for music on and
	 * sound off; an empty store gets the current flags written as its first record.
	 */
	public static void loadSettings() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(settingsStoreName,true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			if(re.hasNextElement()) {
				String tst = new String(re.nextRecord());
				musicOn = tst.charAt(0) == '1' ? true : false;
				soundOn = tst.charAt(1) == '1' ? true : false;
			} else {
				String s = (musicOn ? "1" : "0") + (soundOn ? "1" : "0");
				byte[] bt = s.getBytes();
				rs.addRecord(bt, 0, s.length());
			}
			rs.closeRecordStore();	
		} catch (Exception e) {}
	}

	/**
	 * Overwrites the first record, so the record must already exist, as loadSettings creates it;
	 * otherwise nextRecordId throws and the save is silently skipped.
	 */
	public static void saveSettings() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(settingsStoreName,true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			String s = (musicOn ? "1" : "0") + (soundOn ? "1" : "0");
			rs.setRecord(re.nextRecordId(),s.getBytes(), 0, s.length());
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Reads one short per cell in row-major order, with the count taken from the board's own
	 * dimensions; it returns true only when a record existed and every cell was read.
	 */
	public static boolean loadBoard(short[][] board) {
		RecordStore rs = null;
		boolean loadOk = false;
		try {
			rs = RecordStore.openRecordStore(boardStoreName,true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			if(re.hasNextElement()) {
				byte r[] = re.nextRecord();
				ByteArrayInputStream baos = new ByteArrayInputStream(r);
				DataInputStream dos = new DataInputStream(baos);
				for(int y = 0; y < board.length; y++)
					for(int x = 0; x < board[y].length; x++) {
						// A record shorter than the board throws here, leaving earlier cells
						// overwritten and the result false.
						board[y][x] = dos.readShort();
					}
				loadOk = true;
			} 
			rs.closeRecordStore();	
		} catch (Exception e) {}
		return loadOk;
	}
	
	/**
	 * Writes two bytes per cell in row-major order, so a 3x3 board becomes an 18-byte record, the
	 * layout loadBoard expects.
	 */
	public static void saveBoard(short[][] board) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(boardStoreName,true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(b);
			for(int y = 0; y < board.length; y++)
				for(int x = 0; x < board[y].length; x++) {
					dos.writeShort(board[y][x]);
				}
			// The first existing record is replaced; a new record is added only when the store is
			// empty.
			if(re.hasNextElement()) {
				rs.setRecord(re.nextRecordId(),b.toByteArray(), 0, b.size());
			} else {
				rs.addRecord(b.toByteArray(), 0, b.size());
			}
			rs.closeRecordStore();	
		} catch (Exception e) {}
	}

	public static Vector[] loadHighscores() {
		//if none, insert defaults
		for(int lev = 0; lev < 5; lev++) {
			highscores[lev] = new Vector(maxScores);
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(scoreStoreNames[lev],true);
				RecordEnumeration re = rs.enumerateRecords(null,null,false);
				// First run for this level: add the default records and fill the list with the
				// same strings.
				if(!re.hasNextElement()) {
					for(int i = 0; i < maxScores; i++) {
						rs.addRecord(defaultScores[lev][i].getBytes(), 0, defaultScores[lev][i].length());
						highscores[lev].addElement(defaultScores[lev][i]);
					}
					// Rewrites the records in enumeration order, so that the record order
					// addHighscore later walks matches the list order.
					re = rs.enumerateRecords(null,null,false);
					for(int i = 0; re.hasNextElement() && i < highscores[lev].size(); i++) {
						String s = (String)highscores[lev].elementAt(i);
						rs.setRecord(re.nextRecordId(), s.getBytes(), 0, s.length());
					}
				} else {
					// Existing store: entries are read in enumeration order, which addHighscore
					// also uses when it writes them back.
					RecordEnumeration re2 = rs.enumerateRecords(null,null,false);
					while(re2.hasNextElement()) {
						String s = new String(re2.nextRecord());
						highscores[lev].addElement(s);
					}
				}				
				rs.closeRecordStore();						
			} catch (Exception e) {}
		}
		return highscores;
	}

	//add new highscore
	public static void addHighscore(byte lev, byte mode, String pname, int score) {
		RecordStore rs = null;
		// For example, name "P1", mode 1 and score 120 give "P1-1=120", the form the parse methods
		// split.
		String score_s = pname + "-" + mode + "=" + score;
		if(highscores[lev].size() == 0) {
			highscores[lev].addElement(score_s);
		} else {
			// Inserts at the rank findInsertIndex computes, then trims the list back to maxScores.
			highscores[lev].insertElementAt(score_s, findInsertIndex(lev, score, mode));
			if(highscores[lev].size() > maxScores)
				highscores[lev].removeElementAt(highscores[lev].size()-1);
		}
		//update highscore file
		try {
			rs = RecordStore.openRecordStore(scoreStoreNames[lev],true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			// Overwrites existing records in enumeration order and stops when records or entries
			// run out, so the number of records never changes here.
			for(int i = 0; re.hasNextElement() && i < highscores[lev].size(); i++) {
				String s = (String)highscores[lev].elementAt(i);
				rs.setRecord(re.nextRecordId(), s.getBytes(), 0, s.length());
			}
			rs.closeRecordStore();									
		} catch (Exception e) {}
	}

	//find index to insert to; if past bottom of highscores return -1
	public static int findInsertIndex(byte lev, int score, byte mode) {
		// Walks down until the new score is higher, or equal with a lower mode. With scores 300
		// (mode 1), 200 (mode 0) and 200 (mode 1), a new 200 with mode 0 stops at index 2.
		int i = 0;
		while(i < highscores[lev].size()) {
			int tscore = parseScore((String)highscores[lev].elementAt(i));
			byte tmode = parseMode((String)highscores[lev].elementAt(i));
			if(score > tscore || (score == tscore && mode < tmode))
				break;
			i++;
		}
		// Returns -1 when the walk reaches maxScores, meaning the list is full and the score ranks
		// below every entry.
		return (i <= highscores[lev].size() && i < maxScores) ? i : -1;
	}

	//parse highscore strings
	public static int parseScore(String highscore) {
		int score = 0;
		// Takes the text after the first '='; with no '=', indexOf gives -1, so the whole string
		// is parsed. Non-numeric text yields 0.
		int index = highscore.indexOf("=") + 1;
		String scoreString = highscore.substring(index,highscore.length());
		try {
			score = (Integer.parseInt(scoreString));
		} catch (NumberFormatException e) {
		}
		return score;
	}

	public static String parseName(String highscore) {
		String name = "";
		// The name is everything before the first '-'.
		int index = highscore.indexOf("-");
		name = highscore.substring(0,index);
		return name;
	}

	public static byte parseMode(String highscore) {
		// Reads the single character after the first '-'; "0" gives mode 0 and any other character
		// gives 1.
		String tmode = highscore.substring(highscore.indexOf("-") + 1, highscore.indexOf("-") + 2);
		return (byte)(tmode.equals("0") ? 0 : 1);
	}

	public static Image loadImage(String fileName) {
		Image img = null;
		try {
			// The file name is resolved from the root of the resources; on failure the stack trace
			// is printed and null is returned.
			img = Image.createImage("/" + fileName);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return img;
	}	
}
