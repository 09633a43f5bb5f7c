import java.util.Random;
import java.util.Vector;

/**
 * The battle shared by the renderer, the game loop and the guide: the data of the battle read
 * from /battles.txt, the phase (currentState), the track position and the open choice, the scores.
 * A battle is played in rounds of four stages (0..3). Each stage is a few lines of text that the
 * cursor crosses one beat mark at a time; reaching a marked word opens a choice that the direction
 * keys answer. Even rounds answer in boxes (play mode 2), odd rounds with cards (play mode 1).
 */
public final class BattleState {

	/** Key codes of slots 0..3: up, right, down and left. */
	static final short[] KEYS = {2, 8, 4, 16};

	/**
	 * -1 until the first setPhase.
	 */
	static byte currentState = -1;
	static boolean networkMode;
	static boolean remoteTurn;

	// x of the effect actors drawn in the HUD strip, by place and battle type
	static final int edgeLeftX = 20;
	static final int farLeftX = 40;
	static final int nearLeftX = 70;
	static final int frontX = 90;
	static final int centerX = 120;
	static final int bossX = 120;
	static final int backX = 150;
	static final int midRightX = 170;
	static final int nearRightX = 190;
	static final int farRightX = 210;
	static final int edgeRightX = 225;

	private static final Random random = new Random();

	// the battle as read
	byte battleType;
	byte playerActor;
	byte partnerActor;
	byte rivalActor;
	byte rivalPartnerActor;
	byte backgroundId;
	int bgX;
	int bgY;
	int bgWidth;
	int bgHeight;
	byte language;
	int beatDuration;
	private int rounds;
	private boolean networked;
	private long phaseTime;
	private int quiz;
	byte resultSide;
	int resultTop = 82;
	Actor[] effectActors = new Actor[0];
	short[][] effectActorInfo = new short[2][0];
	int effectActorIndex;
	int firstGreyPercent = 40;
	int secondGreyPercent = 70;
	int gaugeMax = 60;

	// the stages, [stage]
	char[][] lineText = new char[4][];
	char[][] lineMarks = new char[4][];
	char[][] markerText = new char[4][];
	int[] markerTextLengths = new int[4];
	int[][] lineLayout = new int[4][];
	short[] eventLineCounts = new short[4];
	int[][] choiceLayout = new int[4][];
	String[][] choiceLabels;
	short[] choiceKeys = KEYS;
	private String[][] cardLabels = new String[4][];
	private byte[][] cardResults = new byte[4][];
	private String[][] answerLabels = new String[4][];
	private int[][] wordStarts = new int[4][];
	private int[][] beatMarks = new int[4][];

	// fonts
	Resource textFont;
	Resource choiceFont;
	Resource bonusFont;
	Resource largeFont;
	Resource battleFont;
	Resource cutSceneFont;

	// phase latches
	boolean screenDrawn;
	boolean hudDrawn;
	boolean resultDrawn;
	boolean overlayDirty;
	boolean overlayPending;
	boolean enhanceShown;
	boolean waitingRemote;
	Guide overlay;
	byte outcome;

	// round and track
	int round;
	byte stage;
	byte lastStage;
	byte playMode;
	long elapsed;
	long stageEnd;
	int textPosition;
	int currentLine = 1;
	int lastLine;
	int scrollProgress;
	boolean scrollCleared;
	int holdStart = -1;
	int holdEnd = -1;
	int cursorX;
	int cursorY;
	long blinkTime;
	String countdownText = "";
	boolean endReached;
	boolean finalLineReached;
	boolean forceTrackRedraw;
	boolean targetMissing;
	int randomSeed;
	private boolean stageOver;
	private int markIndex;

	// the open choice
	private int choiceMarker = -1;
	private boolean choiceOpen;
	long choiceStart = -1L;
	long choiceEnd = -1L;
	long deadline = -1L;
	long answerTime = -1L;
	long hitTime = -1L;
	long slideEnd;
	int slidePercent;
	boolean slideDone;
	boolean pastDeadline;
	short expectedChoice;
	short selectedChoice;
	boolean answered;
	boolean choiceLocked;
	int timeProgress;
	int answerProgress;
	int markerX;
	int markerY = 12;
	int markerLastX;
	boolean markerCleared;
	int[] choiceColors = new int[4];
	int[] choiceIconX = new int[4];
	int[] choiceIconY = new int[4];
	int labelCenterX;
	int labelWidth;
	int greyedCount;
	boolean skipChoiceRedraw;
	boolean bonusShown;
	boolean coinHidden;
	boolean calloutPending;
	int shownMessageId;
	int[] flags = new int[5];

	// bar, gauge and score
	int barValue = 50;
	int baseBarValue = 50;
	int gaugeValue;
	byte gaugeMode = 1;
	int gaugeOffset;
	boolean gaugeDirty;
	int gaugeX;
	int gaugeY;
	int combo;
	int lastCombo;
	int comboBonus;
	int bonusPoints;
	int hitCount;
	int goodCount;
	int missCount;
	int comboCount;
	int maxComboCount;
	int perfectCount;
	int rankCount;
	int medalCount;
	private int stageHits;
	private int streak;

	/**
	 * Reads battle number from /battles.txt, and its stages from the quiz block it names. Guide
	 * pages go to Guide.instance.
	 */
	static BattleState read(int number) {
		BattleState s = new BattleState();
		String data = GameScreen.readText("/battles.txt");
		// These statics outlive a BattleState, so each read starts them afresh.
		networkMode = false;
		remoteTurn = false;
		currentState = -1;

		// The battle block's "stages" row sets quiz, so the battle block must be read before the
		// quiz block. Both blocks must exist.
		if (!s.readBlock(data, "battle " + number) || !s.readBlock(data, "quiz " + s.quiz)) {
			throw new IllegalArgumentException("no battle " + number);
		}
		// Guide.instance must already exist; BattleMidlet creates it before reading.
		s.overlay = Guide.instance;
		Guide.instance.state = s;
		return s;
	}

	/**
	 * Reads the rows from the header line to the next header ("battle" or "quiz"). A row is a key,
	 * a blank and its values.
	 */
	private boolean readBlock(String data, String header) {
		boolean found = false;
		int n = -1;
		StringBuffer text = null;
		StringBuffer marks = null;
		StringBuffer beats = null;
		Vector layout = null;

		// split drops empty parts, so no line is empty and charAt(0) cannot throw.
		String[] lines = split(data, '\n');
		for (int row = 0; row < lines.length; row++) {
			String line = lines[row];
			int space = line.indexOf(' ');

			// Comment rows and rows without a blank are skipped. This includes a header with no
			// number.
			if (line.charAt(0) == '#' || space < 0) {
				continue;
			}
			String key = line.substring(0, space);
			String rest = line.substring(space + 1);

			if (key.equals("battle") || key.equals("quiz")) {
				// The next header after the block closes it.
				if (found) {
					break;
				}
				// trim lets a header with trailing blanks or a '\r' still match.
				found = line.trim().equals(header);
				continue;
			}
			if (!found) {
				continue;
			}
			// Every row is parsed. Text rows and other rows that are not numbers give {0}.
			int[] v = numbers(rest);

			if (key.equals("stage")) {
				// A new stage row first stores the stage read so far.
				endStage(n, text, marks, beats, layout);
				n = v[0];
				text = new StringBuffer();
				marks = new StringBuffer();
				beats = new StringBuffer();
				layout = new Vector();
			} else if (key.equals("t")) {
				// every line is followed by one blank, the last one too
				layout.addElement(new int[] {text.length(), rest.length()});
				text.append(rest).append(' ');
			} else if (key.equals("m")) {
				// m and b rows are padded out to the start of the last t row, so each column sits
				// under its character.
				pad(marks, rest, ((int[]) layout.lastElement())[0]);
			} else if (key.equals("b")) {
				pad(beats, rest, ((int[]) layout.lastElement())[0]);
			} else if (key.equals("c")) {
				readCards(n, rest);
			} else if (key.equals("a")) {
				answerLabels[n] = split(rest.trim(), ':');
			} else if (key.equals("stages")) {
				quiz = v[0];
			} else if (key.equals("type")) {
				battleType = (byte) v[0];
			} else if (key.equals("actors")) {
				playerActor = (byte) v[0];
				partnerActor = (byte) v[1];
				rivalActor = (byte) v[2];
				rivalPartnerActor = (byte) v[3];
			} else if (key.equals("background")) {
				backgroundId = (byte) v[0];
			} else if (key.equals("language")) {
				language = (byte) v[0];
			} else if (key.equals("beat")) {
				beatDuration = v[0];
			} else if (key.equals("rounds")) {
				rounds = v[0];
			} else if (key.equals("network")) {
				networked = v[0] == 1;
			} else if (key.equals("result")) {
				resultSide = (byte) v[0];
			} else if (key.equals("effects")) {
				// Values come in pairs. The last value is also the index, so an even count shares
				// it with the last pair.
				int count = v.length / 2;
				effectActorInfo = new short[2][count];
				effectActors = new Actor[count];
				for (int i = 0; i < count; i++) {
					// Row 0 holds the ids that prepareEnding loads.
					effectActorInfo[0][i] = (short) v[i << 1];
					effectActorInfo[1][i] = (short) v[(i << 1) + 1];
				}
				effectActorIndex = v[v.length - 1];
			} else if (key.equals("page")) {
				Guide.instance.addPage(v);
			}
		}
		// The last stage ends at the end of the block or the file.
		endStage(n, text, marks, beats, layout);
		return found;
	}

	private void endStage(int n, StringBuffer text, StringBuffer marks, StringBuffer beats,
			Vector layout) {
		if (n < 0) {
			return;
		}
		// The marks and beats rows are padded and then cut to the text's length, so index i means
		// the same character in all three.
		int length = text.length();
		pad(marks, "", length);
		pad(beats, "", length);
		marks.setLength(length);
		beats.setLength(length);
		lineText[n] = text.toString().toCharArray();
		lineMarks[n] = marks.toString().toCharArray();
		markerText[n] = beats.toString().toCharArray();
		markerTextLengths[n] = length;

		// Layout is {count, start0, length0, start1, length1, ...}; lineOf reads the starts from
		// it.
		int[] lines = new int[1 + 2 * layout.size()];
		lines[0] = layout.size();
		for (int i = 0; i < layout.size(); i++) {
			int[] line = (int[]) layout.elementAt(i);
			lines[1 + 2 * i] = line[0];
			lines[2 + 2 * i] = line[1];
		}
		lineLayout[n] = lines;
		eventLineCounts[n] = (short) layout.size();
		// wordStarts holds the '*' of the m rows (marked words), and beatMarks the '*' of the b
		// rows (beat marks).
		wordStarts[n] = positions(lineMarks[n]);
		beatMarks[n] = positions(markerText[n]);
	}

	private void readCards(int n, String rest) {
		String[] cards = split(rest.trim(), ' ');
		cardLabels[n] = new String[cards.length];
		cardResults[n] = new byte[cards.length];
		for (int i = 0; i < cards.length; i++) {
			String[] card = split(cards[i], ':');
			cardLabels[n][i] = card[0];
			// A card is "label:result", with results as in getChoiceResult.
			cardResults[n][i] = (byte) Integer.parseInt(card[1]);
		}
	}

	/** Pads buffer with blanks up to start, then appends row. */
	private static void pad(StringBuffer buffer, String row, int start) {
		while (buffer.length() < start) {
			buffer.append(' ');
		}
		buffer.append(row);
	}

	/** The indices of the '*' in row. */
	private static int[] positions(char[] row) {
		int count = 0;
		for (int i = 0; i < row.length; i++) {
			if (row[i] == '*') {
				count++;
			}
		}
		// Counting first sizes the array exactly.
		int[] result = new int[count];
		for (int i = 0, j = 0; i < row.length; i++) {
			if (row[i] == '*') {
				result[j++] = i;
			}
		}
		return result;
	}

	static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		// The end of s counts as a separator. Empty parts are dropped: "a::b" gives {"a", "b"}.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == separator) {
				if (i > start) {
					parts.addElement(s.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static int[] numbers(String s) {
		String[] parts = split(s.trim(), ' ');
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				result[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				// One bad part turns the whole row into {0}.
				return new int[1];
			}
		}
		return result;
	}

	/**
	 * Loads the fonts and lays the cards out in a 2 x 2 grid of 120-wide cells: each box is 80
	 * wide, 20 in from its cell, with the label centred in it.
	 */
	void loadFonts() {
		textFont = (Resource) ResourceLoader.instance.loadFont("fontBattle.fpak", 16777215, false);
		choiceFont = (Resource) ResourceLoader.instance.loadFont("fontBattle.fpak", 16777215, false);
		bonusFont = (Resource) ResourceLoader.instance.loadFont("fontBattle.fpak", 16776960, false);
		largeFont = (Resource) ResourceLoader.instance.loadFont("fontCutScene.fpak", 13816530, false);
		// the guide and the network intro set the battle up before a battle frame loads it
		battleFont = (Resource) ResourceLoader.instance.loadFont("fontBattle.fpak", 13816530, false);

		for (int n = 0; n < 4; n++) {
			// Cards, when a stage has them, take the layout in place of the answer labels.
			String[] labels = cardLabels[n] != null ? cardLabels[n] : answerLabels[n];
			if (labels == null) {
				continue;
			}
			choiceLayout[n] = new int[1 + 4 * labels.length];
			choiceLayout[n][0] = labels.length;
			for (int slot = 0; slot < labels.length; slot++) {
				// Slots 0 and 2 go in the left column at x 20, and slots 1 and 3 at 140. A label
				// 40 wide starts 20 into its box. An entry is {length, label x, box x, box width}.
				int box = slot % 2 * 120 + 20;
				choiceLayout[n][1 + 4 * slot] = labels[slot].length();
				choiceLayout[n][2 + 4 * slot] = box + (80 - ((BitmapFont) choiceFont.data)
						.stringWidth(labels[slot].toCharArray(), 0, labels[slot].length())) / 2;
				choiceLayout[n][3 + 4 * slot] = box;
				choiceLayout[n][4 + 4 * slot] = 80;
			}
		}
	}

	/**
	 * The fonts the battle frames draw with are loaded.
	 */
	boolean isReady() {
		return textFont != null && choiceFont != null && bonusFont != null && largeFont != null;
	}

	/**
	 * Loads the effect actors in the given pose. Battle type 7 does it while the loading screen is
	 * up, the others once loading is done.
	 */
	void prepareEnding(byte pose) {
		for (int i = 0; i < effectActors.length; i++) {
			// Only empty places are loaded, so a second call with another pose keeps the actors
			// already loaded.
			if (effectActors[i] == null) {
				effectActors[i] = (Actor) ResourceLoader.instance.load(effectActorInfo[0][i],
						(byte) 0, pose);
			}
		}
	}

	/**
	 * Enters a phase. Entering 6 starts the first round, entering 2 from the hand-over (3) the next
	 * one, and 10 decides the outcome.
	 */
	void setPhase(byte phase) {
		byte from = currentState;
		currentState = phase;
		// phaseTime times the 1500 ms wait of phase 0 and the hand-over check of phase 3.
		phaseTime = System.currentTimeMillis();
		hudDrawn = false;
		screenDrawn = false;
		GameScreen.fullRepaint = true;

		// && binds tighter: this is phase 6, or phase 2 entered from 3.
		if (phase == 6 || phase == 2 && from == 3) {
			if (from == 3) {
				round++;
			}
			beginRound();
		} else if (phase == 2) {
			beginStage(stage);
		} else if (phase == 10) {
			// The gauge must reach gaugeMax (60 unless changed) for a win.
			outcome = gaugeValue >= gaugeMax ? BattleOutcome.WON : BattleOutcome.LOST;
			resultDrawn = false;
		}
	}

	private void beginRound() {
		// Round 0 is answered in boxes, round 1 with cards, and so on alternately.
		playMode = (byte) (round % 2 == 0 ? 2 : 1);
		selectLabels(round);
		// In network play the other phone answers the odd rounds.
		remoteTurn = networkMode && round % 2 == 1;
		BattleRenderer.resetFlags();
		beginStage((byte) 0);
	}

	/**
	 * The labels of the round's play mode: the cards in odd rounds, the answer boxes in even ones.
	 */
	void selectLabels(int round) {
		choiceLabels = round % 2 == 1 ? cardLabels : answerLabels;
	}

	private void beginStage(byte n) {
		stage = n;
		elapsed = 0L;
		// Two beats of slack follow the last mark: 10 marks at 500 ms end the stage at 6000 ms.
		stageEnd = (long) (beatMarks[n].length + 2) * beatDuration;
		// Every stage needs at least one '*' in its b rows, or this index throws.
		textPosition = beatMarks[n][0];
		// -1 makes mark 0 count as a new mark on the first update.
		markIndex = -1;
		currentLine = 1;
		scrollProgress = 0;
		holdStart = -1;
		holdEnd = -1;
		// choiceStart and choiceEnd keep the last window: the card greying divides by its length
		choiceMarker = -1;
		choiceOpen = false;
		deadline = -1L;
		answerTime = -1L;
		answered = false;
		choiceLocked = false;
		stageHits = 0;
		endReached = false;
		finalLineReached = false;
		markerCleared = false;
		targetMissing = false;
		skipChoiceRedraw = false;
	}

	/**
	 * Called by the game loop before each frame: runs the clock of phases 2 and 6, and moves to the
	 * next stage, round or the result once a stage is over.
	 */
	void advance(long dt) {
		long now = System.currentTimeMillis();
		if (currentState == 2 || currentState == 6) {
			elapsed += dt;
		} else if (currentState == 8 && screenDrawn && OtherPhone.isConnected()) {
			networkMode = true;
			setPhase((byte) 0);
		} else if (currentState == 0 && screenDrawn && now - phaseTime >= 1500L) {
			setPhase((byte) 6);
		} else if (currentState == 3 && waitingRemote && OtherPhone.handOver(phaseTime)) {
			waitingRemote = false;
			setPhase((byte) 2);
		}
		// updateTrack only flags the end of a stage. The change happens here, between frames.
		if (!stageOver) {
			return;
		}
		stageOver = false;
		// Closes the last choice first, so an unanswered one still counts as a miss.
		closeChoice();
		if (isCleared() && !Guide.instance.isPractice()) {
			medalCount++;
		}
		if (stage < 3) {
			beginStage((byte) (stage + 1));
		} else if (round + 1 < rounds) {
			// The round number goes up only when phase 2 is entered from the hand-over.
			stage = 0;
			setPhase((byte) 3);
		} else {
			setPhase((byte) 10);
		}
	}

	/**
	 * Advances the track to the mark of the current beat: the countdown in phase 6; the cursor, the
	 * line and its scroll, holds, and the choice windows in phase 2. The stage itself is changed
	 * by advance, before the next frame.
	 */
	void updateTrack(long now, byte stage, int beat, int position) {
		if (currentState == 6) {
			// Counts 3, 2, 1, one beat each. With a 500 ms beat, phase 2 starts at 1500 ms and
			// beginStage resets elapsed to 0.
			int left = 3 - (int) (now / beat);
			if (left <= 0) {
				setPhase((byte) 2);
			} else {
				countdownText = String.valueOf(left);
			}
			return;
		}
		int[] beats = beatMarks[stage];
		int mark = (int) (now / beat);

		if (now >= stageEnd) {
			stageOver = true;
		}
		// Each beat mark is handled once, on the first frame that reaches it.
		if (mark < beats.length && mark != markIndex) {
			markIndex = mark;
			textPosition = position = beats[mark];
			// A hold ends once the cursor passes its end mark.
			if (holdEnd < position) {
				holdStart = -1;
				holdEnd = -1;
			}
			// A hold on the last mark has no end mark and is not started.
			if (isHeld(position, stage) && mark + 1 < beats.length) {
				holdStart = position;
				holdEnd = beats[mark + 1];
			}
			int marker = getMarkerAt(position);
			if (marker != -1) {
				openChoice(marker, now, beat);
			}
		}
		// After the last mark, the cursor stays on it during the slack beats.
		mark = Math.min(mark, beats.length - 1);
		int line = lineOf(stage, beats[mark]);

		// The last beat of a line scrolls the text up. The frame that moves to the next line
		// keeps a scroll of 1, so the renderer draws the text once more at its new place.
		if (2 * line + 1 > currentLine) {
			scrollProgress = 1;
		} else if (mark + 1 < beats.length && lineOf(stage, beats[mark + 1]) > line) {
			// A percent of the beat: 250 ms into a 500 ms beat gives 50.
			scrollProgress = (int) (now % beat * 100 / beat);
		} else {
			scrollProgress = 0;
		}
		currentLine = 2 * line + 1;

		if (choiceOpen && answerTime == -1L) {
			// Runs from 100 down to 0 over the window. 500 ms into a 1000 ms window gives 50.
			timeProgress = (int) Math.max(0L, (choiceEnd - now) * 100 / (choiceEnd - choiceStart));
		}
		// The remote answer comes half a beat into the window.
		if (remoteTurn && choiceOpen && answerTime == -1L && now >= choiceStart + beat / 2) {
			answer(OtherPhone.chooseAnswer(this));
		}
		// Closing here still leaves the result shown until the deadline, one beat later (see
		// isChoiceActive).
		if (choiceOpen && now > choiceEnd) {
			closeChoice();
		}
	}

	private int lineOf(byte n, int position) {
		int line = 0;
		// Entry 3 + 2 * line is the start of the next line. The result is the last line starting
		// at or before position.
		while (line + 1 < lineLayout[n][0] && position >= lineLayout[n][3 + 2 * line]) {
			line++;
		}
		return line;
	}

	private void openChoice(int marker, long now, int beat) {
		// A choice still open when the next marked word arrives is closed first, and counted as a
		// miss if unanswered.
		closeChoice();
		choiceOpen = true;
		choiceMarker = marker;
		choiceStart = now;
		choiceEnd = now + 2 * beat;
		deadline = choiceEnd + beat;
		slideEnd = now + 250;
		answerTime = -1L;
		answered = false;
		choiceLocked = false;
		bonusShown = false;
		coinHidden = false;
		skipChoiceRedraw = false;
		selectedChoice = 0;
		timeProgress = 100;
		answerProgress = 0;
		baseBarValue = barValue;

		// On card stages the card with result 3 is the expected one. If several cards have result
		// 3, the last one wins.
		expectedChoice = KEYS[getChoiceSlot(marker)];
		if (hasCards(stage)) {
			for (int slot = 0; slot < cardResults[stage].length; slot++) {
				if (cardResults[stage][slot] == 3) {
					expectedChoice = KEYS[slot];
				}
			}
		}
		// the marker sits on the word, below the cursor
		int start = wordStarts[stage][marker];
		int lineStart = lineLayout[stage][1 + 2 * lineOf(stage, start)];
		BitmapFont font = (BitmapFont) textFont.data;
		// Word start 40 in and a word 30 wide give 26 + 40 - 5 + 15 = 76.
		markerX = 26 + font.stringWidth(lineText[stage], lineStart, start - lineStart) - 5
				+ font.stringWidth(lineText[stage], start, wordEnd(start) - start) / 2;
	}

	private int wordEnd(int start) {
		int end = start;
		// The word runs as far as its mark row holds no blank.
		while (end < lineMarks[stage].length && lineMarks[stage][end] != ' ') {
			end++;
		}
		return end;
	}

	/**
	 * Ends the open choice: an unanswered one is a miss. The bar keeps what an answer gained; a
	 * wrong or missing answer leaves answerProgress for the loss the renderer shows.
	 */
	private void closeChoice() {
		if (!choiceOpen) {
			return;
		}
		choiceOpen = false;
		// answerTime stays -1 only if no key came in the window.
		if (answerTime == -1L) {
			if (!Guide.instance.isPractice()) {
				missCount++;
			}
			streak = 0;
			combo = 0;
			answerProgress = 100;
		}
		// Only a right or partly right answer sets answered. A wrong one keeps answerProgress as
		// answer set it.
		if (answered) {
			baseBarValue = barValue;
			answerProgress = 0;
		}
		if (gaugeOffset == 8) {
			gaugeOffset = 0;
			changeGauge(-8);
		}
	}

	/**
	 * A direction key in phase 2. Only the first key of an open choice window counts. In network
	 * play a partly right answer counts as wrong, and the remote player's answers (practice, from
	 * this side) are shown but not counted.
	 */
	void answer(short key) {
		// Only the first key of a window counts; later keys and keys outside a window are ignored.
		if (!choiceOpen || answerTime != -1L) {
			return;
		}
		selectedChoice = key;
		// Times are on the stage clock, so -1 can still mean "none".
		answerTime = elapsed;
		hitTime = elapsed;
		answerProgress = timeProgress;
		byte result = getChoiceResult(stage, key, false);
		boolean counted = !Guide.instance.isPractice();

		if (networkMode && result == 2) {
			result = 1;
		}
		if (result == 1) {
			streak = 0;
			combo = 0;
			if (counted) {
				missCount++;
			}
			// In battle type 1 each wrong answer greys one more card, at most 3.
			if (battleType == 1 && greyedCount < 3) {
				greyedCount++;
			}
			return;
		}
		answered = true;
		choiceLocked = true;
		coinHidden = true;
		// Only a right answer earns the bonus point.
		bonusPoints = result == 3 ? 1 : 0;
		// the combo level, and so the multiplier combo + 1, goes up to 3 right answers in a row
		if (result == 3) {
			stageHits++;
			streak++;
			combo = Math.min(streak, 3);
		}
		// A partly right answer keeps the earlier combo level without raising it.
		comboBonus = combo;
		if (!counted) {
			return;
		}
		if (result == 2) {
			goodCount++;
			changeGauge(2);
			return;
		}
		hitCount++;
		// Perfect means the answer came in the first half of the window.
		if (timeProgress >= 50) {
			perfectCount++;
		}
		if (streak > 1) {
			comboCount++;
		}
		if (streak >= 3) {
			rankCount++;
			calloutPending = true;
		}
		if (streak > maxComboCount) {
			maxComboCount = streak;
		}
		// A right answer at combo 3 adds 7. The gauge stays within 0..100.
		changeGauge(4 + combo);
	}

	private void changeGauge(int change) {
		gaugeValue = Math.max(0, Math.min(100, gaugeValue + change));
		gaugeDirty = true;
	}

	/**
	 * Handles a key in the phases that take one: the left soft key (-6) starts the battle from
	 * phase 1, direction keys answer in phase 2, any key leaves the result page, and the guide
	 * takes the keys of its pages.
	 */
	void keyPressed(int code) {
		switch (currentState) {
		case 1:
			if (code == -6) {
				if (Guide.instance.hasPages()) {
					Guide.instance.open();
				} else {
					startBattle();
				}
			}
			return;
		case 2:
			// During the remote turn local keys are ignored. Codes of 0 or below (soft keys,
			// unmapped keys) are never answers.
			if (code > 0 && !remoteTurn) {
				answer((short) code);
			}
			return;
		case 10:
			// Any key, even one with code 0, leaves the result page.
			setPhase((byte) 9);
			return;
		case 4:
		case 5:
		case 7:
		case 11:
			Guide.instance.keyPressed(this, code);
			return;
		default:
			return;
		}
	}

	/**
	 * The battle proper begins: a network battle waits for the other phone first (phase 8).
	 */
	void startBattle() {
		if (networked) {
			OtherPhone.connect();
			setPhase((byte) 8);
		} else {
			setPhase((byte) 6);
		}
	}

	private boolean hasCards(byte n) {
		return playMode == 1 && cardResults[n] != null;
	}

	/**
	 * A choice of this stage is open, or its result is still shown (up to the deadline).
	 */
	boolean isChoiceActive() {
		return choiceMarker != -1 && elapsed <= deadline;
	}

	/**
	 * 3 right, 2 partly right, 1 wrong. Card stages of play mode 1 take the card of the key's
	 * slot; otherwise only the expected key is right. strict counts a partly right card as wrong.
	 */
	byte getChoiceResult(byte n, short key, boolean strict) {
		if (!hasCards(n)) {
			return (byte) (key == expectedChoice ? 3 : 1);
		}
		for (int slot = 0; slot < cardResults[n].length; slot++) {
			if (KEYS[slot] == key) {
				byte result = cardResults[n][slot];
				// Keys match by slot, as KEYS lists them.
				return (byte) (strict && result == 2 ? 1 : result);
			}
		}
		// A key with no card slot is wrong.
		return 1;
	}

	/**
	 * The direction of a marked word, turned by the random seed.
	 */
	int getChoiceSlot(int marker) {
		if (marker < 0) {
			return marker;
		}
		// Marker 5 with seed 2 gives slot 3, the left key (16). Negative markers pass through.
		return (marker + randomSeed) % 4;
	}

	int getCurrentMarker() {
		return choiceMarker;
	}

	/**
	 * The ordinal of the marked word that starts at textIndex, or -1.
	 */
	int getMarkerAt(int textIndex) {
		for (int i = 0; i < wordStarts[stage].length; i++) {
			if (wordStarts[stage][i] == textIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The marked word the cursor at position comes to next, or -1 when none is left.
	 */
	int getTargetIndex(int position) {
		for (int i = 0; i < wordStarts[stage].length; i++) {
			if (wordStarts[stage][i] >= position) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A '~' follows the mark at position: the note is held until the next mark.
	 */
	boolean isHeld(int position, byte n) {
		// The bounds check keeps the look-ahead from running past the stage text.
		return position + 1 < markerTextLengths[n] && markerText[n][position + 1] == '~';
	}

	/**
	 * Every marked word of the stage was answered right.
	 */
	boolean isCleared() {
		// Only right answers count toward stageHits.
		return stageHits == wordStarts[stage].length;
	}

	/**
	 * The cursor between two marks: x is the text width from index 0 to the mark, moved toward the
	 * next mark as the beat passes, and y the height of its bounce, baseY at mid-beat and 0 on a
	 * held note. x goes in the bits above 16, y in the low 16.
	 */
	long computeCursor(char[] text, int beat, long now, int prevMark, int nextMark, int position,
			int baseY, boolean held) {
		BitmapFont font = (BitmapFont) textFont.data;
		// A mark of -1 measures as width 0.
		int from = font.stringWidth(text, 0, Math.max(prevMark, 0));
		int to = font.stringWidth(text, 0, Math.max(nextMark, 0));
		int f = (int) (now % beat * 100 / beat);
		int x = from + (to - from) * f / 100;
		// A parabola in the beat: f 50 gives baseY, f 25 gives three quarters of it, and f 0 gives
		// 0.
		int y = held ? 0 : baseY * 4 * f * (100 - f) / 10000;
		// y must be within 0..65535, or it spills into x. Unpack with x = (int) (v >> 16) and y =
		// (int) (v & 0xFFFF).
		return (long) x << 16 | y;
	}

	/**
	 * Stores the gauge mode and the bar and gauge values, each kept within 0..100.
	 */
	void updateGauge(byte mode, int bar, int gauge) {
		gaugeMode = mode;
		barValue = Math.max(0, Math.min(100, bar));
		gaugeValue = Math.max(0, Math.min(100, gauge));
	}

	int getRoundCount() {
		return rounds;
	}

	/**
	 * 1 for 90 % right answers or more, 2 for 70 %, 3 for 50 %, 4 for 30 %, else 5.
	 */
	int getRank() {
		// Max(1, ...) keeps a battle with no marked words from dividing by 0. 27 of 40 gives 67
		// percent, rank 3.
		int percent = hitCount * 100 / Math.max(1, getMaxScore(false));
		if (percent >= 90) {
			return 1;
		} else if (percent >= 70) {
			return 2;
		} else if (percent >= 50) {
			return 3;
		} else if (percent >= 30) {
			return 4;
		}
		return 5;
	}

	/**
	 * medals: the stages played; else the marked words of all rounds.
	 */
	int getMaxScore(boolean medals) {
		// a network battle counts only the rounds of this side: the even ones
		int counted = networked ? (rounds + 1) / 2 : rounds;
		if (medals) {
			return 4 * counted;
		}
		int words = 0;
		for (int n = 0; n < 4; n++) {
			words += wordStarts[n].length;
		}
		return words * counted;
	}

	String getActorName(byte actor) {
		return GameScreen.getText(500 + actor, language);
	}

	static int actorResourceId(byte actor) {
		return 29700 + actor;
	}

	static int backgroundResourceId(byte background) {
		return 28688 + background;
	}

	/**
	 * A random number from min to max, both included, other than except.
	 */
	static int randomRange(int min, int max, int except) {
		int value;
		do {
			// abs of the remainder gives 0..max-min. The range must hold a value other than
			// except, or the loop never ends.
			value = min + Math.abs(random.nextInt() % (max - min + 1));
		} while (value == except);
		return value;
	}
}
