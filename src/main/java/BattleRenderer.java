/*
 * Draws the battle screen frame by frame from the shared BattleState, and renderFrame picks what
 * to paint from BattleState.currentState. It does not clear the screen each frame. Before a region
 * is repainted, drawFrameMask copies the saved background back over one fixed rectangle.
 * state.flags records, for each region bit, which layer (0 to 4) currently holds it; setFlag moves
 * a bit into exactly one layer, so later hasFlag checks decide whether a region still needs
 * restoring or redrawing. drawTrack, drawCursor, drawCards, drawGauge and drawProgress paint the
 * text track, cursor, answer cards, pie timer and HUD bars, and they write positions back into the
 * state that later frames read. setState must run before renderFrame or drawLoadingScreen, and all
 * text drawing uses GameScreen.charBuffer as shared scratch space.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleRenderer {

	/**
	 * Every method dereferences this without a null check, so it must be set through setState
	 * before any drawing call.
	 */
	private static BattleState state;
	static Resource cursorSprite;
	static Resource markerSprite;
	static Resource bannerSprite;
	static Resource ringSprite;
	static Resource dotSprite;
	static Resource skullSprite;
	static Resource arrowSprite;
	static Resource barFrameSprite;
	static Resource digitSprite;
	static Resource barEdgeSprite;
	public static Resource gaugeSprite;
	static Resource panelSprite;
	static Resource pieSprite;
	static Resource labelSprite;
	public static Resource frameLabelSprite;
	static Resource calloutSprite;
	private static Resource emblemSprite;
	public static Resource coinSprite;
	static Resource medalSprite;
	/**
	 * Index into palette of the highlight color used for the current target, pressed cards and
	 * active boxes.
	 */
	static byte colorIndex = 1;
	/**
	 * Entry 0 fills the gauge background in drawProgress; entry 1 is the highlight picked by
	 * colorIndex.
	 */
	static int[] palette = {145850, 5789784};
	/**
	 * Recounted from zero on each drawCards pass: the number of battle type 1 cards whose choice
	 * result is 1, compared with state.greyedCount when a pressed card is recolored.
	 */
	private static int activeChoiceCount = 0;

	public static final void setState(BattleState state) {
		BattleRenderer.state = state;
	}

	/**
	 * Called once per frame. Each case draws only what changed, using the screenDrawn, hudDrawn
	 * and resultDrawn booleans and the flag layers to paint one-off parts a single time. Cases 5
	 * and 10 break out of the switch to the shared soft-key label call at the end; every other
	 * case returns.
	 */
	public static final void renderFrame() {
		Graphics graphics = Gfx.getGraphics();

		// A popup replaces the whole battle frame. Nothing else is drawn until it goes away.
		if (GameScreen.hasPopup()) {
			GameScreen.drawPopup(graphics);
			return;
		}

		boolean isEnabled = true;

		switch (BattleState.currentState) {
		case 0:

			// Runs once per screenDrawn reset. In network mode it forces play mode 1 and draws the
			// guide start screen, a reset battle, the cleared HUD and the soft keys before the
			// full repaint is requested.
			if (!state.screenDrawn) {

				if (BattleState.networkMode) {
					state.playMode = 1;
					Guide.instance.drawStart(graphics);
					resetBattle(graphics);
					clearHudArea();

					GameScreen.drawSoftKeys(graphics);
					GameScreen.drawSoftKeyLabels(null);
				}
				state.screenDrawn = true;

				FrameInfo.repaintAll = true;
				return;
			}
			return;
		case 1:

			GameScreen.drawSoftKeys(graphics);
			GameScreen.drawSoftKeyLabels(null);
			return;
		case 2:
		case 6: {

			// Frames before the state is ready draw nothing, and that includes the hudDrawn setup
			// below.
			if (!state.isReady()) {
				return;
			}

			GameScreen.fullRepaint = false;

			if (state.largeFont != null) {
				GameScreen.drawIndicator((byte) 6, (byte) 2, (BitmapFont) state.largeFont.data);
			}

			// Once the fade has finished, only the background is redrawn under a clip that leaves
			// out the bottom 8 rows, and no battle content is drawn.
			if (GameScreen.fadeState == GameScreen.fadeDone) {
				Gfx.getGraphics().setClip(0, 0, ScreenInfo.width, ScreenInfo.height - 8);
				GameScreen.drawBackground(Gfx.getGraphics());
				return;
			}

			// The HUD strip below y=165 is cleared and its bars drawn once. Later frames change it
			// only through drawProgress calls.
			if (!state.hudDrawn) {
				state.hudDrawn = true;

				clearHudArea();
				drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);

				GameScreen.drawSoftKeys(graphics);
				GameScreen.drawSoftKeyLabels(null);
			}

			drawHandOverEffects(graphics);

			drawCallout(graphics);

			// resetFlags leaves the sign bit out of layer 0, so the first frame after a reset
			// restores the whole area above y=165 once. Setting bit 64 in layer 1 also takes it
			// out of layer 0, and that makes the coin area restore again when the slide branch
			// checks it.
			if (!hasFlag((byte) 0, Integer.MIN_VALUE)) {
				drawFrameMask(graphics, Integer.MIN_VALUE);

				if (state.playMode != 2 && !BattleState.networkMode
						|| BattleState.networkMode && BattleState.remoteTurn) {
					setFlag((byte) 1, 64);
				}
				setFlag((byte) 0, Integer.MIN_VALUE);
			}
			// With no target in mode 2, or in later stages of mode 1, the track is drawn with its
			// answer text disabled and card redraws are skipped.
			if (state.targetMissing && state.playMode == 2
					|| state.playMode == 1 && state.stage != 0 && state.targetMissing) {
				isEnabled = false;
				state.skipChoiceRedraw = true;
			}

			// Erases the cursor's previous 10x10 cell. The width is cut where it would pass
			// viewWidth: cursorX 235 with viewWidth 240 gives a cell 5 wide. In state 6 the
			// countdown branch below erases and redraws the cursor itself.
			if (BattleState.currentState != 6) {

				int cellWidth = 10;
				if (state.cursorX + 10 > GameScreen.viewWidth) {
					cellWidth = 10 - (state.cursorX + 10 - GameScreen.viewWidth);
				}

				GameScreen.restoreBackground(graphics, state.cursorX, state.cursorY, cellWidth, 10,
						state.cursorX, state.cursorY);
			}

			// One-shot: while not scrolling, and only when the deadline is exactly 1000 ahead of
			// elapsed, it restores the marker band and forces drawTrack to repaint the line text.
			if (state.scrollProgress == 0 && state.pastDeadline
					&& state.deadline == state.elapsed + 1000L
					&& !hasFlag((byte) 0, 4096)) {
				drawFrameMask(Gfx.getGraphics(), 4096);
				setFlag((byte) 0, 4096);
				state.forceTrackRedraw = true;
			}

			// Loaded lazily. drawTrack needs it for the next-stage preview and drawCards may
			// switch to it.
			if (state.battleFont == null) {
				state.battleFont = (Resource) ResourceLoader.instance.loadFont("fontBattle.fpak",
						13816530, false);
			}

			drawTrack(graphics, state.stage, state.currentLine, isEnabled);
			// Marks the track text as drawn, so the next drawTrack call skips the text until a
			// restore moves this bit or forceTrackRedraw is set.
			setFlag((byte) 1, 128);

			// When scrolling starts, the 26x24 top-left corner is restored once. scrollCleared
			// re-arms after scrolling stops.
			if (state.scrollProgress > 0 && !state.scrollCleared) {
				state.scrollCleared = true;
				GameScreen.restoreBackground(graphics, 0, 0, 26, 24, 0, 0);
			} else if (state.scrollProgress <= 0) {
				state.scrollCleared = false;
			}

			if (BattleState.currentState != 6) {
				drawCursor(graphics, state.elapsed, state.stage, state.beatDuration,
						state.textPosition);
			}

			// Marker icons are only drawn while the track is not scrolling. pastDeadline is set
			// true here while deadline >= elapsed and false otherwise.
			if (state.scrollProgress <= 0) {

				if (state.deadline >= state.elapsed) {
					state.pastDeadline = true;

					if (state.answered) {

						if (BattleState.networkMode) {

							if (!Guide.instance.isPractice()) {
								drawIcon(graphics, (byte) 8, state.markerX, state.markerY, 0);
							} else {

								// In practice mode the icon follows the result of the selected
								// choice: results 1 and 2 draw icon 9, and any other result draws
								// icon 8.
								byte result = state.getChoiceResult(state.stage, state.selectedChoice,
										false);

								if (result == 2) {
									result = 1;
								}

								if (1 == result) {
									drawIcon(graphics, (byte) 9, state.markerX, state.markerY, 0);
								} else {
									drawIcon(graphics, (byte) 8, state.markerX, state.markerY, 0);
								}
							}
						} else {
							drawIcon(graphics, (byte) 8, state.markerX, state.markerY, 0);
						}
						setFlag((byte) 1, 4096);

						// lastCombo keeps a combo change from redrawing the gauge on every frame.
						// It redraws only when combo differs from the last value drawn.
						if (state.isChoiceActive() && state.combo > 0
								&& state.combo != state.lastCombo) {
							state.lastCombo = state.combo;

							if (state.combo > 0) {
								state.updateGauge((byte) 2, state.barValue, state.gaugeValue);
								drawProgress(graphics, state.gaugeValue, state.barValue,
										state.gaugeMax);
							}
						}
					} else if (state.playMode == 1 && state.answerTime != -1L
							&& state.stage != 0) {

						drawIcon(graphics, (byte) 9, state.markerX, state.markerY, 0);
						setFlag((byte) 1, 4096);

						// gaugeOffset = 8 shifts the displayed gauge down by 8. It is applied
						// once; drawHandOverEffects uses the same 8-point shift in mode 1.
						if (state.gaugeOffset != 8) {
							state.gaugeOffset = 8;
							drawProgress(graphics, state.gaugeValue - state.gaugeOffset,
									state.barValue, state.gaugeMax);
						}
					} else {
						drawIcon(graphics, (byte) 10, state.markerX, state.markerY, 0);
						setFlag((byte) 1, 4096);
					}

					// Within one beat of choiceEnd the bar is recomputed from the answer progress.
					// For example, baseBarValue 40, combo 0 and answerProgress 80 give 40 +
					// 1*80*25/100 = 60, and results above 100 are cut to 100.
					if (state.isChoiceActive()
							&& Math.abs(state.choiceEnd - state.elapsed) < state.beatDuration
							&& state.gaugeMode != 1) {
						state.updateGauge((byte) 1, state.barValue, state.gaugeValue);

						if (state.choiceEnd < state.elapsed) {
							state.answerProgress = state.timeProgress;
						}
						state.barValue = state.baseBarValue
								+ (state.combo + 1) * state.answerProgress * 25 / 100;

						if (state.barValue > 100) {
							state.barValue = 100;
						}
						drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);
					}
					// drawFrameMask(4096) and drawLabel read markerLastX later to erase the marker
					// band.
					state.markerLastX = state.markerX;
				} else {
					state.pastDeadline = false;

					// After the deadline the marker band is restored once and the track redrawn
					// with answers enabled.
					if (!hasFlag((byte) 0, 4096)) {
						drawFrameMask(graphics, 4096);
						setFlag((byte) 0, 4096);
						state.forceTrackRedraw = true;
						drawTrack(graphics, state.stage, state.currentLine, true);
					}

					// Once drawLabel has cleared the dot, a bare marker (icon 12) is drawn at the
					// marker position, except in mode 2.
					if (state.markerCleared && state.playMode != 2) {
						drawIcon(graphics, (byte) 12, state.markerX, state.markerY, 0);
					}
				}
			}

			// The same combo check as inside the deadline branch. It also catches combo changes
			// while scrolling or after the deadline.
			if (state.answered && state.isChoiceActive() && state.combo > 0
					&& state.combo != state.lastCombo) {
				state.lastCombo = state.combo;

				if (state.combo > 0) {
					state.updateGauge((byte) 2, state.barValue, state.gaugeValue);
					drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);
				}
			}

			Gfx.getGraphics().setClip(0, 0, ScreenInfo.width, ScreenInfo.height);

			// The coin sits in the bottom-right corner of the area above the HUD line at y=165.
			int coinX = ScreenInfo.width - ((Image) coinSprite.data).getWidth();
			int coinY = 165 - ((Image) coinSprite.data).getHeight();
			if (state.playMode == 1) {

				if (state.stage == 0) {

					// In mode 1 the coin appears only at stage 0, while a target index exists and
					// coinHidden is false. Otherwise its area is restored.
					if (-1 != state.getTargetIndex(state.textPosition) && !state.coinHidden) {
						Gfx.drawSprite(coinSprite,
								ScreenInfo.width - ((Image) coinSprite.data).getWidth(),
								165 - ((Image) coinSprite.data).getHeight());
					} else {
						GameScreen.restoreBackground(graphics, coinX, coinY,
								((Image) coinSprite.data).getWidth(),
								((Image) coinSprite.data).getWidth(), coinX, coinY);
					}
				}
			} else if (state.playMode == 2) {

				// In mode 2 the coin shows for target indexes 0 to 3 before the end of the track
				// is reached.
				if (state.getTargetIndex(state.textPosition) < 4
						&& state.getTargetIndex(state.textPosition) != -1 && !state.endReached) {
					Gfx.drawSprite(coinSprite,
							ScreenInfo.width - ((Image) coinSprite.data).getWidth(),
							165 - ((Image) coinSprite.data).getHeight());
				} else {
					GameScreen.restoreBackground(graphics, coinX, coinY,
							((Image) coinSprite.data).getWidth(),
							((Image) coinSprite.data).getWidth(), coinX, coinY);
				}
			}

			setFlag((byte) 1, 64);

			// Before a choice has started, the four card areas are restored. restoreChoiceAreas
			// touches only areas whose bits are outside layer 0.
			if (state.isChoiceActive() && state.choiceStart == -1L) {
				restoreChoiceAreas(graphics);
			}

			// Cards are redrawn every frame in mode 1 after stage 0. They are not drawn during the
			// countdown.
			if (state.playMode == 1 && state.stage != 0 && BattleState.currentState != 6) {
				drawCards(graphics, state.stage);
			}

			if (state.isChoiceActive() && state.choiceStart != -1L) {

				// Maps slot 0..3 to transform codes 0, 5, 3 and 6, so each slot draws the same
				// sheet icon with its own transform.
				int transform = state.getChoiceSlot(state.getCurrentMarker());
				if (transform == 0) {
					transform = 0;
				} else if (transform == 1) {
					transform = 5;
				} else if (transform == 2) {
					transform = 3;
				} else if (transform == 3) {
					transform = 6;
				}

				// slideEnd set to 0 marks that the banner slide is over. The branch below then
				// draws the final layout.
				if (state.slideEnd <= state.elapsed) {
					state.slideEnd = 0L;
				}

				// After the slide there are three outcomes. With no answer time yet, it shows hint
				// text 81 and banner 5. If the player answered, it shows the gain text. Otherwise
				// it shows text 89 with banner 6 and the skull.
				if (state.slideEnd == 0L && state.slideDone) {

					if (state.answerTime == -1L) {

						if (!hasFlag((byte) 2, 32)) {

							drawFrameMask(graphics, 32768);

							drawIcon(graphics, (byte) 5,
									(240 - ((Image) bannerSprite.data).getWidth()) / 2, 120,
									transform);

							setFlag((byte) 2, 32);
						}

						// Text 81 is redrawn unless layer 1 already holds bit 16 and 81 is the
						// message on screen. The text area is restored first when layer 0 does not
						// hold it.
						if (!hasFlag((byte) 1, 16) || state.shownMessageId != 81) {
							if (!hasFlag((byte) 0, 16) || state.shownMessageId != 81) {
								drawFrameMask(graphics, 16);
							}

							drawCenteredText(GameScreen.getText(81, state.language));

							state.shownMessageId = 81;
							setFlag((byte) 1, 16);
						}
					} else if (state.answered) {

						// Gain grows with combo and timing. With combo 1 and timeProgress 60 it is
						// 2*60*25/100 + 1 = 31, inside the cap of 25*(combo+1) = 50.
						int gain = (state.combo + 1) * state.timeProgress * 25 / 100 + 1;

						if (gain < 0) {
							gain = 0;
						}

						if (gain > 25 * (state.combo + 1)) {
							gain = 25 * (state.combo + 1);
						}

						String message;
						int messageId;

						// When the gain would push the bar over 100, text 112 replaces the "+gain"
						// message.
						if (gain + state.baseBarValue > 100) {
							message = GameScreen.getText(112, state.language);

							messageId = 112;
						} else {
							message = new StringBuffer().append("+").append(gain).append(" ")
									.append(GameScreen.getText(105, state.language)).toString();

							messageId = 105;

							drawHealthBar(graphics, state.barValue);
						}

						// The message is copied into the shared buffer only to measure its width,
						// so it can be centered.
						message.getChars(0, message.length(), GameScreen.charBuffer, 0);
						int messageWidth = ((BitmapFont) state.textFont.data)
								.stringWidth(GameScreen.charBuffer, 0, message.length());

						// The message is redrawn only when it changes. The pie area and the text
						// line are restored first, each unless its bit is already in layer 0.
						if (state.shownMessageId != messageId) {
							if (!hasFlag((byte) 0, 32)) {
								drawFrameMask(graphics, 32);
							}

							if (!hasFlag((byte) 0, 16)) {
								drawFrameMask(graphics, 16);
							}

							drawTextAt(message, (ScreenInfo.width - messageWidth) / 2);

							state.shownMessageId = messageId;
						}
					} else {

						// An answer time exists but the player did not answer. The bar shows
						// baseBarValue unchanged.
						drawHealthBar(graphics, state.baseBarValue);

						// Layer 3 bit 32 is set after a pie gauge is drawn in the centre. Its area
						// is cleared once, and bits move to layers 0 and 4.
						if (!hasFlag((byte) 3, 32)) {

							drawFrameMask(graphics, 32);

							setFlag((byte) 0, 32);
							setFlag((byte) 4, 16384);
						}

						if (state.shownMessageId != 89) {

							drawFrameMask(graphics, 16);

							drawCenteredText(GameScreen.getText(89, state.language));

							state.shownMessageId = 89;
							setFlag((byte) 1, 16);
						}

						// Banner 6 and the skull are drawn once. Layer 2 bit 32 then blocks them,
						// and the pie area is restored first if a gauge was drawn there.
						if (!hasFlag((byte) 2, 32)) {
							if (hasFlag((byte) 3, 32)) {
								drawFrameMask(graphics, 32);
							}

							drawIcon(graphics, (byte) 6,
									(240 - ((Image) bannerSprite.data).getWidth()) / 2, 120,
									transform);

							drawIcon(graphics, (byte) 11,
									(240 - ((Image) skullSprite.data).getWidth()) / 2, 120,
									transform);

							setFlag((byte) 2, 32);
						}
					}
				} else {

					// While the banner slides, the coin, message, card, banner and text-line areas
					// are restored, each where its flag says so, before the banner is drawn at its
					// new x.
					if (!hasFlag((byte) 0, 64)) {

						drawFrameMask(graphics, 64);
						setFlag((byte) 0, 64);
					}

					if (!hasFlag((byte) 0, 16) || state.shownMessageId != 81) {

						drawFrameMask(graphics, 16);
						setFlag((byte) 0, 16);
					}

					restoreChoiceAreas(graphics);

					if (state.slideEnd <= state.elapsed) {
						state.slidePercent = 0;
						state.slideDone = true;
					} else {
						// The slide covers 250 units of elapsed. For example, 100 left gives
						// slidePercent 40, so with banner width 40 the base x of 100 becomes 100 +
						// 100*40/100 = 140. The banner moves from 200 at the start to 100 at the
						// end.
						state.slidePercent = (int) ((state.slideEnd - state.elapsed) * 100L) / 250;
					}

					if (!hasFlag((byte) 0, 32768)) {

						drawFrameMask(graphics, 32768);
					}

					if (!hasFlag((byte) 0, 16384)) {
						drawFrameMask(graphics, 16384);

						setFlag((byte) 0, 16384);
					}

					// The banner's x is the centred position plus slidePercent percent of that
					// same offset.
					drawIcon(graphics, (byte) 5,
							(240 - ((Image) bannerSprite.data).getWidth()) / 2
									+ (240 - ((Image) bannerSprite.data).getWidth()) / 2
											* state.slidePercent / 100,
							120, transform);

					setFlag((byte) 2, 32768);
				}

				if (state.answerTime == -1L && state.choiceLocked) {

					// Places the pie gauge over the centred banner, using the size difference
					// between panel and banner. A 20x20 banner and a 30x30 panel give x = 110 - 5
					// + 2 = 107 and y = 120 - 5 = 115.
					state.gaugeX = (240 - ((Image) bannerSprite.data).getWidth()) / 2
							- Math.abs(((Image) panelSprite.data).getWidth()
									- ((Image) bannerSprite.data).getWidth()) / 2
							+ 2;

					state.gaugeY = 120 - Math.abs(((Image) panelSprite.data).getHeight()
							- ((Image) bannerSprite.data).getHeight()) / 2;
				}

				// While locked, the pie is redrawn each frame and bit 32 goes to layer 3. The
				// not-answered branch above reads that bit to know a gauge covers the centre.
				if (state.choiceLocked) {

					if (!hasFlag((byte) 0, 32768)) {

						drawFrameMask(graphics, 32768);
						setFlag((byte) 0, 32768);
					}

					drawGauge(graphics, state.gaugeX - 2, state.gaugeY, state.answerProgress,
							state.timeProgress);
					setFlag((byte) 3, 32);

					state.barValue = state.baseBarValue
							+ (state.combo + 1) * state.answerProgress * 25 / 100;

					if (state.barValue > 100) {
						state.barValue = 100;
					}

					if (state.barValue <= 100) {
						drawHealthBar(graphics, state.barValue);
					}
				}
			} else if (state.playMode == 1 && state.stage != 0) {

				// Mode 1 after stage 0 with no active choice is the penalty path. slideDone is
				// cleared so the next choice slides in again.
				state.slideDone = false;

				if (state.choiceEnd < state.elapsed) {
					state.answerProgress = state.timeProgress;
				}

				// The loss is half the answer progress, at most 25. answerProgress 30 gives 15, so
				// a base of 40 becomes 25, and the bar never drops below 0.
				int loss = state.answerProgress * 25 / 50;

				if (loss > 25) {
					loss = 25;
				}

				state.barValue = state.baseBarValue - loss;

				if (state.barValue < 0) {
					state.barValue = 0;
				}

				// There are three cases. A started, locked choice draws the pie beside the chosen
				// card. A correct answer on this exact tick draws it at gaugeX and gaugeY.
				// Otherwise the pie marks are passed on.
				if (state.choiceLocked && state.choiceStart != -1L) {

					drawGauge(graphics, state.gaugeX + 9, state.gaugeY - 3, state.answerProgress,
							state.timeProgress);

					if (state.barValue >= 0) {
						drawHealthBar(graphics, state.barValue);
					}
				} else if (state.answerTime == state.elapsed
						&& state.selectedChoice == state.expectedChoice) {

					drawGauge(graphics, state.gaugeX, state.gaugeY, state.answerProgress,
							state.timeProgress);
				} else {

					// Moves each slot's pie bit from layer 3 to layer 4. drawCards tests layer 3
					// for those bits when it decides whether to clear a card's pie area.
					for (byte i = 0; i < 4; i++) {
						if (hasFlag((byte) 3, 256 << i)) {

							setFlag((byte) 4, 256 << i);
						}
					}
				}
			}

			// A pending gauge redraw runs under a full-screen clip. It subtracts gaugeOffset, and
			// the caller's clip is put back afterwards.
			if (state.gaugeDirty) {
				GameScreen.saveClip();

				GameScreen.setClipBounds((short) 0, (short) ScreenInfo.width,
						(short) ScreenInfo.height);

				drawProgress(graphics, state.gaugeValue - state.gaugeOffset, state.barValue,
						state.gaugeMax);
				state.gaugeDirty = false;
				GameScreen.restoreClip();
			}

			// State 6 is the countdown. It draws the blinking countdown text and bounces the
			// cursor at the start of the line instead of running drawCursor.
			if (BattleState.currentState == 6) {
				int countdownX = ScreenInfo.width / 2;

				state.countdownText.getChars(0, state.countdownText.length(),
						GameScreen.charBuffer, 0);

				// Once per beatDuration since blinkTime, a box sized to the first countdown
				// character is filled and blinkTime reset. Between blinks that box is restored,
				// which makes it flash.
				if (System.currentTimeMillis() - state.blinkTime > state.beatDuration) {

					graphics.setColor(16711680);

					graphics.fillRect(countdownX - 2, 123,
							Gfx.textWidth(GameScreen.charBuffer, 0, 1) + 4, Gfx.fontHeight());

					state.blinkTime = System.currentTimeMillis();
				} else {

					GameScreen.restoreBackground(graphics, countdownX - 2, 123,
							Gfx.textWidth(GameScreen.charBuffer, 0, 1) + 4, Gfx.fontHeight(),
							countdownX - 2, 123);
				}
				Gfx.drawText(GameScreen.charBuffer, 0, state.countdownText.length(), countdownX, 123);

				// the cursor bounces with the blink period while the countdown runs
				long phase = state.computeCursor(state.lineText[state.stage], state.beatDuration,
						state.elapsed, 0, 0, state.textPosition, 9, false);
				// blinkElapsed runs from 0 to beatDuration, and bounce rises from 0 to 100 and back.
				// cursorY goes from 9 up to -1 and back, which makes the bounce.
				int blinkElapsed;
				int bounce;

				// With beatDuration 500: 125 since the blink gives bounce 125*200/500 = 50 and
				// cursorY 4; 250 gives 200 - 100 = 100 and cursorY -1.
				if ((blinkElapsed = (int) (System.currentTimeMillis() - state.blinkTime))
						>= state.beatDuration / 2) {
					bounce = 200 - blinkElapsed * 200 / state.beatDuration;
				} else {
					bounce = blinkElapsed * 200 / state.beatDuration;
				}
				int cursorY = 9 - bounce * 10 / 100;

				// computeCursor packs the x offset above bit 16. Adding 26, the track's left
				// margin, and subtracting 5 gives the sprite's left edge.
				int cursorX = (int) (phase & ~0xffffL) >> 16;
				cursorX += 26;
				cursorX -= 5;

				// Erases the previous cursor cell, draws the new one and stores its position for
				// the next frame's erase.
				int cellWidth = 10;
				if (state.cursorX + 10 > GameScreen.viewWidth) {
					cellWidth = 10 - (state.cursorX + 10 - GameScreen.viewWidth);
				}

				GameScreen.restoreBackground(graphics, state.cursorX, state.cursorY, cellWidth, 10,
						state.cursorX, state.cursorY);

				drawIcon(graphics, (byte) 0, cursorX, cursorY, 0);
				state.cursorX = cursorX;
				state.cursorY = cursorY;
			}

			// Soft keys are drawn once, then their bit stays in layer 1 until another setFlag call
			// moves it.
			if (!hasFlag((byte) 1, 1048576)) {
				GameScreen.drawSoftKeys(graphics);
				GameScreen.drawSoftKeyLabels(null);

				setFlag((byte) 1, 1048576);
			}

			// updateTrack runs after drawing. lastStage is then saved, so drawTrack and drawCards
			// can spot a stage change on the next frame.
			state.updateTrack(state.elapsed, state.stage, state.beatDuration, state.textPosition);

			state.lastStage = state.stage;
			return;
		}
		// State 3 ends a stage. It restores the whole upper area, runs the hand-over effects and
		// callout, and refreshes the gauge. Offline it moves to phase 2 at once; in network mode
		// it waits for the remote side.
		case 3:
			drawFrameMask(graphics, Integer.MIN_VALUE);

			if (BattleState.networkMode) {

				graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
				GameScreen.drawSoftKeys(graphics);
				GameScreen.drawSoftKeyLabels(null);
			}

			drawHandOverEffects(graphics);
			drawCallout(graphics);

			state.updateGauge((byte) 1, state.barValue, state.gaugeValue);
			drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);

			Gfx.getGraphics().setClip(0, 0, ScreenInfo.width, ScreenInfo.height - 8);

			if (BattleState.networkMode) {
				state.waitingRemote = true;
				return;
			}
			state.setPhase((byte) 2);
			return;
		case 4:
		case 11:

			// The overlay repaints only when marked dirty. On the first repaint it also redraws
			// the background, HUD, callout and gauge, which later repaints leave in place.
			if (state.overlayDirty) {

				if (!state.hudDrawn) {
					graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height - 8);
					GameScreen.drawBackground(graphics);
					clearHudArea();
					drawCallout(graphics);

					state.updateGauge((byte) 1, state.barValue, state.gaugeValue);
					drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);

					state.hudDrawn = true;
				}

				GameScreen.drawSoftKeys(graphics);
				GameScreen.drawSoftKeyLabels(null);

				// A window 24 from the left and 22 from the top, width ScreenInfo.width - 48 and
				// height 137, frames the overlay contents.
				Guide.drawWindow(graphics, 24, 22, ScreenInfo.width - 52 + 4, 137);

				state.overlay.draw();

				// Outside state 11, the medal sprite is placed by the coin sprite's size so its
				// right edge lines up near the window's right side, 165 - coin height from the
				// top.
				if (BattleState.currentState != 11) {

					int OFFSET_X_MEDAL = 26 + ScreenInfo.width - 52 + 4
							- ((Image) coinSprite.data).getWidth();
					int OFFSET_Y_MEDAL = 165 - ((Image) coinSprite.data).getHeight();

					graphics.drawImage((Image) medalSprite.data, OFFSET_X_MEDAL, OFFSET_Y_MEDAL,
							Graphics.TOP | Graphics.LEFT);
				}

				state.overlayPending = false;
				state.overlayDirty = false;
				return;
			}
			return;
		// State 5 runs the guide screen. A full repaint is requested every frame, and
		// Guide.instance drives when the battle is set up, restarted or reset.
		case 5:
			FrameInfo.repaintAll = true;

			Guide.instance.update(graphics);

			// On the frame the guide finishes and closes, the same timing and score fields that
			// resetBattle clears are cleared here. A change to one list should match the other. -1
			// marks a time that is not set yet.
			if (Guide.instance.finished && Guide.instance.closed) {
				Guide.instance.finished = false;

				state.elapsed = 0L;
				state.deadline = -1L;
				state.combo = 0;
				state.outcome = BattleOutcome.NONE;
				state.currentLine = 1;

				state.choiceEnd = -1L;
				state.choiceStart = -1L;
				state.hitTime = -1L;
				state.answerTime = -1L;
				state.choiceLocked = false;
				state.gaugeOffset = 0;
				state.gaugeDirty = false;
				state.bonusPoints = 0;
				state.answered = false;
				state.targetMissing = false;

				if (!Guide.instance.restart) {
					setupBattle(graphics);
					clearHudArea();

					GameScreen.drawSoftKeys(graphics);
					if (state.cutSceneFont != null) {
						GameScreen.drawSoftKeyLabels((BitmapFont) state.cutSceneFont.data);
					} else {
						GameScreen.drawSoftKeyLabels(null);
					}
				}
			}

			// A restart resets and then sets up the battle. needsReset is cleared in between so
			// the check further down does not reset a second time this frame.
			if (Guide.instance.restart) {
				Guide.instance.setFont((BitmapFont) state.textFont.data);
				GameScreen.fadeState = GameScreen.fadeIn;
				Guide.instance.restart = false;
				state.greyedCount = 0;
				state.skipChoiceRedraw = true;
				resetBattle(graphics);
				Guide.instance.needsReset = false;
				setupBattle(graphics);
				clearHudArea();

				GameScreen.drawSoftKeys(graphics);
				GameScreen.drawSoftKeyLabels(null);
			}

			// The cut-scene font is optional. Without it the guide draws with the text font only.
			if (state.cutSceneFont == null) {
				Guide.instance.draw(graphics, (BitmapFont) state.textFont.data, null,
						state.cursorX, state.cursorY);
			} else {
				Guide.instance.draw(graphics, (BitmapFont) state.textFont.data,
						(BitmapFont) state.cutSceneFont.data, state.cursorX, state.cursorY);
			}

			if (Guide.instance.needsReset) {
				Guide.instance.needsReset = false;

				resetBattle(graphics);
			}

			GameScreen.drawSoftKeys(graphics);

			// Without a cut-scene font the labels are drawn here. With one, the break reaches the
			// shared label call after the switch.
			if (state.cutSceneFont == null) {
				GameScreen.drawSoftKeyLabels(null);
				return;
			}
			break;
		// State 7 redraws the HUD bars only when the guide reports a gauge change, and sets
		// enhanceShown every frame.
		case 7:
			if (Guide.instance.isGaugeChanged()) {

				drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);
			}
			state.enhanceShown = true;
			return;
		// State 8 paints a black screen and the background once, and skips both in network mode.
		case 8:

			if (!state.screenDrawn) {
				if (!BattleState.networkMode) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);

					GameScreen.drawBackground(graphics);
				}
				state.screenDrawn = true;
				return;
			}
			return;
		// State 9 redraws background and soft keys every frame, with labels only once the text
		// font exists.
		case 9:

			GameScreen.fullRepaint = false;
			GameScreen.drawBackground(graphics);
			GameScreen.drawSoftKeys(graphics);
			if (state.textFont != null) {
				GameScreen.drawSoftKeyLabels((BitmapFont) state.textFont.data);
				return;
			}
			return;
		// State 10 draws the result screen once, then starts the fade-in. The cut-scene font is
		// loaded before the break, because the call after the switch dereferences it.
		case 10:

			GameScreen.fullRepaint = false;

			if (GameScreen.fadeState == GameScreen.fadeDone) {
				return;
			}
			if (!state.resultDrawn) {
				state.resultDrawn = true;

				drawResultTexts();

				GameScreen.fadeState = GameScreen.fadeIn;
			}

			GameScreen.drawSoftKeys(graphics);

			if (state.cutSceneFont == null) {
				state.cutSceneFont = (Resource) ResourceLoader.instance.loadFont("fontCutScene.fpak",
						16777215, false);
			}
			break;
		default:
			return;
		}

		// Reached only through the breaks in states 5 and 10, and both make sure cutSceneFont is
		// not null first.
		GameScreen.drawSoftKeyLabels((BitmapFont) state.cutSceneFont.data);
	}

	/**
	 * Clears the timing, combo and answer fields to their start values, with -1 for times not set.
	 * In practice mode it only restores the four card areas. Otherwise it redraws the battle
	 * layout, and only when the guide is on page 0.
	 */
	private static final void resetBattle(Graphics graphics) {

		state.elapsed = 0L;
		state.deadline = -1L;
		state.combo = 0;
		state.outcome = BattleOutcome.NONE;
		state.currentLine = 1;

		state.choiceEnd = -1L;
		state.choiceStart = -1L;
		state.hitTime = -1L;
		state.answerTime = -1L;
		state.choiceLocked = false;
		state.gaugeOffset = 0;
		state.gaugeDirty = false;
		state.bonusPoints = 0;
		state.answered = false;
		state.targetMissing = false;

		if (Guide.instance.isPractice()) {
			drawFrameMask(graphics, 8);
			drawFrameMask(graphics, 4);
			drawFrameMask(graphics, 2);
			drawFrameMask(graphics, 1);
			return;
		}

		if (Guide.instance.getPage() == 0) {
			setupBattle(graphics);
		}
	}

	/**
	 * Restores everything from y=165 down to the screen bottom, the HUD strip under the battle
	 * area.
	 */
	private static final void clearHudArea() {
		GameScreen.restoreBackground(Gfx.getGraphics(), 0, 165, ScreenInfo.width,
				ScreenInfo.height - 165, 0, 165);
	}

	/**
	 * Shows the callout in the last two beats of stage 3, at the very start of stage 0, or when
	 * calloutPending is set, and only for battle types 2, 3, 5, 6, or 1 with a rival. It is drawn
	 * one callout height below y=165, with transform 2 in mode 2, and calloutPending is cleared.
	 */
	private static final void drawCallout(Graphics graphics) {
		if ((state.elapsed >= state.stageEnd - 2 * state.beatDuration && state.stage == 3
				|| state.elapsed == 0L && state.stage == 0 || state.calloutPending)
				&& (state.battleType == 3 || state.battleType == 2 || state.battleType == 5
						|| state.battleType == 6 || state.battleType == 1 && state.rivalActor != 0)) {

			int calloutWidth = ((Image) calloutSprite.data).getWidth();
			int calloutHeight = ((Image) calloutSprite.data).getHeight();
			int calloutX = (ScreenInfo.width - calloutWidth) / 2;
			int calloutY = 165 + calloutHeight;

			GameScreen.restoreBackground(graphics, calloutX, calloutY, calloutWidth, calloutHeight,
					calloutX, calloutY);

			if (state.playMode == 2) {
				Gfx.drawRegion(calloutSprite, 0, 0, calloutWidth, calloutHeight, 2, calloutX,
						calloutY);
			} else {
				Gfx.drawSprite(calloutSprite, calloutX, calloutY);
			}
			state.calloutPending = false;
		}
	}

	/**
	 * Draws a 50-pixel bar at x=28 that fills once per quarter of the percentage. 60 gives 60 % 25
	 * = 10, a fill 20 wide, in the 50..75 color pair. Exact multiples of 25 other than 0 draw the
	 * full 50 pixels in the brighter color.
	 */
	private static final void drawHealthBar(Graphics graphics, int percentage) {

		if (percentage > 100) {
			percentage = 100;
		} else if (percentage < 0) {
			percentage = 0;
		}

		int width;

		if (percentage == 0) {
			width = 0;
		} else if (percentage % 25 != 0) {
			width = 2 * (percentage % 25);
		} else {
			width = 50;
		}

		int y = ScreenInfo.height - ((Image) barFrameSprite.data).getHeight();
		y -= 8;
		y += 6;

		int h_1;
		int h_2;

		// Each quarter has its own pair: the first color paints the whole bar as the completed
		// level and the second paints the partial fill on top.
		if (percentage <= 25) {
			h_1 = 0;
			h_2 = 3436981;
		} else if (percentage <= 50) {
			h_1 = 3436981;
			h_2 = 5608150;
		} else if (percentage <= 75) {
			h_1 = 5608150;
			h_2 = 7779319;
		} else {
			h_1 = 7779319;
			h_2 = 10016255;
		}

		// A black 5-pixel strip sits behind a 3-pixel track; the track is drawn first, then the
		// fill.
		graphics.setColor(0);
		graphics.fillRect(28, y, 50, 5);
		graphics.setColor(h_1);
		graphics.fillRect(28, y + 1, 50, 3);
		graphics.setColor(h_2);
		graphics.fillRect(28, y + 1, width, 3);
	}

	/**
	 * Draws the gauge, the health bar, the max-value edge marks and either the combo multiplier or
	 * the numeric value. It also calls updateGauge according to mode. Values are clamped to 0..100
	 * first. The clip is saved and set full-screen, and the early return happens after that save.
	 */
	private static final void drawProgress(Graphics graphics, int gauge, int bar, int max_bar) {
		GameScreen.saveClip();
		graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);

		if (gaugeSprite == null) {
			return;
		}

		if (bar > 100) {
			bar = 100;
		} else if (bar < 0) {
			bar = 0;
		}

		if (gauge > 100) {
			gauge = 100;
		} else if (gauge < 0) {
			gauge = 0;
		}

		// The gauge sprite stands for 75 pixels per 100 points. gauge 40 gives start 30, so black
		// covers x 34 to 79 and hides the unfilled part of the sprite.
		int start = gauge * 3 / 4;
		int max_gauge = max_bar * 3 / 4;
		graphics.setColor(palette[0]);

		int h_1 = ScreenInfo.height - ((Image) barFrameSprite.data).getHeight();
		h_1 -= 8;
		graphics.fillRect(4, h_1 + 2, 21, 8);

		// The outline is drawn while the gauge is at most half of max_bar or has reached it, and
		// only when palette[0] is below palette[1].
		if ((gauge <= max_bar / 2 || gauge >= max_bar) && palette[0] < palette[1]) {
			graphics.setColor(palette[1]);
			graphics.drawRect(4, h_1 + 2, 20, 7);
		}

		int iry = ScreenInfo.height;
		iry -= 8;
		iry = iry - (((Image) gaugeSprite.data).getHeight() + 1);
		Gfx.drawSprite(gaugeSprite, 4, iry);

		int emptyX = start + 4;
		int bba = 75 - start;
		graphics.setColor(0);
		graphics.fillRect(emptyX, iry, bba, ((Image) gaugeSprite.data).getHeight());

		int frameY = ScreenInfo.height - ((Image) barFrameSprite.data).getHeight();
		frameY -= 8;
		((Image) barFrameSprite.data).getWidth();
		Gfx.drawSprite(barFrameSprite, 2, frameY);

		graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);

		if (bar >= 0) {
			drawHealthBar(graphics, bar);
		}

		// The edge mark sits at the scaled maximum: max_bar 80 gives 80*3/4 + 1 = 61. Its sprite
		// is drawn once with transform 3 at the top and once plain below.
		int maxw = max_gauge + 2 - 1;

		int edgeY = ScreenInfo.height;
		edgeY -= 8;
		edgeY = edgeY - ((Image) gaugeSprite.data).getHeight();
		edgeY -= 2;

		Gfx.drawRegion(barEdgeSprite, 0, 0, ((Image) barEdgeSprite.data).getWidth(),
				((Image) barEdgeSprite.data).getHeight(), 3, maxw, edgeY);

		int edgeBottomY = edgeY + ((Image) gaugeSprite.data).getHeight();
		edgeBottomY -= 2;

		Gfx.drawSprite(barEdgeSprite, maxw, edgeBottomY);

		// Which updateGauge mode runs depends on play mode and stage. Mode 2 and later mode-1
		// stages use 1. Otherwise an active choice earlier than one beat before its end uses 2.
		if (state.playMode == 2 && state.gaugeMode != 1) {
			state.updateGauge((byte) 1, state.barValue, state.gaugeValue);
		} else if (state.playMode == 1 && state.stage != 0 && state.gaugeMode != 1) {
			state.updateGauge((byte) 1, state.barValue, state.gaugeValue);
		} else if (state.isChoiceActive() && state.gaugeMode != 2
				&& state.elapsed < state.choiceEnd - state.beatDuration) {
			state.updateGauge((byte) 2, state.barValue, state.gaugeValue);
		}

		// With a combo, and with gaugeMode not 1 and no pending gauge redraw, the multiplier
		// replaces the number. Otherwise the number is gaugeValue minus gaugeOffset, floored at 0.
		if (state.gaugeMode != 1 && state.combo != 0 && !state.gaugeDirty) {
			drawMultiplier(state.combo + 1);
		} else {
			int v = state.gaugeValue - state.gaugeOffset;
			if (v < 0) {
				v = 0;
			}
			int digitY = ScreenInfo.height - ((Image) barFrameSprite.data).getHeight();
			digitY -= 8;

			if (digitSprite != null) {
				// Starting x depends on the digit count (5, 7 or 9), and each digit moves right by
				// 4. v = 45 puts 4 at x 7 from sheet (12,0) and 5 at x 11 from sheet (0,6), then
				// the trailing glyph at x 15.
				int offDmg = 2;
				if (v >= 100) {
					offDmg += 3;
				} else if (v >= 10) {
					offDmg += 5;
				} else {
					offDmg += 7;
				}

				// digits are laid out 5 per row, 3x6 pixels each
				if (v >= 100) {
					int vt = v / 100;
					Gfx.drawRegion(digitSprite, vt % 5 * 3, vt / 5 * 6, 3, 6, 0, offDmg, digitY + 3);
					offDmg += 4;
				}
				// The hundreds digit is removed once before the tens are read, so 123 draws 1,
				// then 2 from 23, then 3.
				if (v >= 10) {

					if (v >= 100) {
						v -= 100;
					}

					int vt = v / 10;
					Gfx.drawRegion(digitSprite, vt % 5 * 3, vt / 5 * 6, 3, 6, 0, offDmg, digitY + 3);
					offDmg += 4;
				}
				if (v >= 0) {
					int vt = v % 10;
					Gfx.drawRegion(digitSprite, vt % 5 * 3, vt / 5 * 6, 3, 6, 0, offDmg, digitY + 3);
					offDmg += 4;
				}
				// A 7x6 glyph from sheet position (15,6) follows the last digit.
				Gfx.drawRegion(digitSprite, 15, 6, 7, 6, 0, offDmg, digitY + 3);
			}
		}
		GameScreen.restoreClip();
	}

	/**
	 * Draws a small 3 x 3 glyph and then the digit multiplier from the top row of the digit sheet
	 * at x = multiplier*3. The glyph source lies between 15 and 21, so this assumes a value below 5.
	 */
	public static final void drawMultiplier(int multiplier) {
		int h_1 = ScreenInfo.height - ((Image) barFrameSprite.data).getHeight();
		h_1 -= 8;

		if (multiplier > 0) {

			Gfx.drawRegion(digitSprite, 18, 0, 3, 3, 0, 11, h_1 + 3 + 3);

			Gfx.drawRegion(digitSprite, multiplier * 3, 0, 3, 6, 0, 15, h_1 + 3);
		}
	}

	/**
	 * Maps a single region id to a fixed rectangle and copies the saved background back over it.
	 * The same ids are the bits kept in state.flags. An id that no case matches restores a
	 * zero-sized rectangle.
	 */
	private static final void drawFrameMask(Graphics graphics, int flags) {
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		byte i = 0;

		switch (flags) {
		case Integer.MIN_VALUE:

			w = ScreenInfo.width;
			h = 165;
			break;
		// The fall-through counts down to a slot index: 8 gives 3, 4 gives 2, 2 gives 1 and 1
		// gives 0.
		case 8:
			i = 1;
		case 4:
			i++;
		case 2:
			i++;
		case 1:
			w = 120;
			h = ((Image) labelSprite.data).getHeight();
			// Slots form a 2x2 grid of 120-wide cells from y=108. Slot 3 gives x = 1*240 >> 1 =
			// 120 and y = label height + 108.
			x = i % 2 * 240 >> 1;
			y = i / 2 * h + 109 - 1;
			break;
		// The text line at y=120 that drawTextAt and drawCenteredText write to, 100 wide and one
		// font height tall.
		case 16:
			y = 120;

			w = 90;
			w += 10;

			h = Gfx.fontHeight();
			break;
		case 32:

			x = 111;
			y = 119;
			w = 19;
			h = 20;
			x -= 4;
			w += 4;
			h += 2;
			break;
		case 64:

			w = ((Image) coinSprite.data).getWidth();
			h = ((Image) coinSprite.data).getHeight();
			x = ScreenInfo.width - w;
			y = 165 - h;

			break;
		case 128:
			w = 240;
			h = 107;
			break;
		// Same fall-through for 2048..256, giving slots 3..0. The rectangle covers the pie panel
		// that drawGauge draws at gaugeX+9 and gaugeY-3 beside a card, because drawCards keeps
		// choiceIconX 2 pixels left of gaugeX.
		case 2048:
			i = 1;
		case 1024:
			i++;
		case 512:
			i++;
		case 256:
			x = state.choiceIconX[i] + 2;
			y = state.choiceIconY[i];
			w = ((Image) panelSprite.data).getWidth() + 1;
			h = ((Image) panelSprite.data).getHeight() + 1;
			w++;
			h++;
			x += 9;
			y -= 3;
			break;
		// The marker band at the top, centred on markerLastX. markerLastX 100 gives x = 74 + 5 =
		// 79 and width 42. The height is 24 on the stage's last line in modes other than 2 when no
		// choice is active or the player has answered, and 29 otherwise.
		case 4096:

			if ((x = state.markerLastX - 26) < 0) {
				x = 0;
			}
			w = 52;
			// lineLayout[stage][0]*2 - 1 is the layout index where the stage's last line starts,
			// the form currentLine takes.
			if ((state.lineLayout[state.stage][0] << 1) - 1 == state.currentLine
					&& (!state.isChoiceActive() || state.answered) && state.playMode != 2) {
				h = 24;
			} else {
				h = 29;
			}
			x += 5;
			w -= 10;
			break;
		case 16384:
			x = 60;
			w = 120;
			y = 120;
			h = Gfx.fontHeight();
			break;
		case 32768:

			x = 111;
			y = 120;
			w = 129;
			h = 18;
			break;
		default:
			break;
		}

		GameScreen.restoreBackground(graphics, x, y, w, h, x, y);
	}

	/**
	 * Animates actors in the HUD strip at the end of round 0, per battle type, then redraws the
	 * soft keys. It draws nothing in network mode.
	 */
	private static final void drawHandOverEffects(Graphics graphics) {

		if (BattleState.networkMode) {
			return;
		}

		if (BattleState.currentState == 3 && state.round == 0) {

			switch (state.battleType) {
			case 2:
			case 3:
				// Over the last two beats the value rises from 0 to 100 across the first beat,
				// drops to 0 and rises again. With beat 400 and stageEnd 2000, elapsed 1400 gives
				// 200 - 150 = 50, and elapsed 1800 gives |100*(1600-1800)/400| = 50.
				if (state.elapsed >= state.stageEnd - 2 * state.beatDuration) {

					int value = 0;
					if (state.elapsed >= state.stageEnd - state.beatDuration) {
						value = Math.abs((int) (100L * (state.stageEnd - state.beatDuration
								- state.elapsed) / state.beatDuration));
					} else if (state.elapsed >= state.stageEnd - 2 * state.beatDuration) {
						value = 200 - Math.abs((int) (100L * (state.stageEnd - state.elapsed)
								/ state.beatDuration));
					}

					// A zero value returns at once, so the soft keys at the end are not redrawn on
					// that frame.
					if (value <= 0) {
						return;
					}

					if (value > 100) {
						value = 100;
					}

					drawActor(graphics, value, state.effectActorIndex);
					clearHudArea();

					if (state.playMode == 1) {
						drawProgress(graphics, state.gaugeValue - 8, state.barValue, state.gaugeMax);
						break;
					}
					drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);
				}
				break;
			// Type 4 at stage 0 redraws the HUD background. Even rounds draw actors 0 and 1 while
			// round is within the round count, and odd rounds redraw the whole background.
			case 4:
				if (BattleState.currentState == 3 && state.stage == 0) {
					graphics.setClip(0, 165, ScreenInfo.width, ScreenInfo.height - 165 - 8);
					GameScreen.drawBackground(graphics);

					graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height - 8);

					if (state.round % 2 == 0) {

						if (state.round <= state.getRoundCount()) {
							drawActor(graphics, 0, 0);
							drawActor(graphics, 0, 1);
						}

						clearHudArea();
						break;
					}
					GameScreen.drawBackground(Gfx.getGraphics());
				}
				break;
			case 5:
			case 6:
				// Types 5 and 6 use strict comparisons, so the exact beat boundaries keep v at
				// 100. v is kept between 1 and 100 instead of returning.
				if (state.elapsed >= state.stageEnd - 2 * state.beatDuration) {

					int v = 100;

					if (state.elapsed > state.stageEnd - state.beatDuration) {
						v = Math.abs((int) (100L * (state.stageEnd - state.beatDuration
								- state.elapsed) / state.beatDuration));
					} else if (state.elapsed > state.stageEnd - 2 * state.beatDuration) {
						v = 200 - Math.abs((int) (100L * (state.stageEnd - state.elapsed)
								/ state.beatDuration));
					}

					if (v < 1) {
						v = 1;
					} else if (v > 100) {
						v = 100;
					}

					// Draws this actor and the one before it. drawActor returns false and draws
					// nothing for index -1 or an empty entry.
					drawActor(graphics, v, state.effectActorIndex);
					drawActor(graphics, v, state.effectActorIndex - 1);
					clearHudArea();

					if (state.playMode == 1) {
						drawProgress(graphics, state.gaugeValue - 8, state.barValue, state.gaugeMax);
						break;
					}
					drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);
				}
				break;
			// Type 7 at stage 0 draws the actor whose index equals the round number.
			case 7:
				if (BattleState.currentState == 3 && state.stage == 0) {
					graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
					drawActor(graphics, 0, state.round);

					clearHudArea();
				}
				break;
			default:
				break;
			}

			GameScreen.drawSoftKeys(graphics);
			GameScreen.drawSoftKeyLabels(null);
		}
	}

	/**
	 * True only when every bit of flag is set in that layer, so multi-bit masks need all of their
	 * bits.
	 */
	private static final boolean hasFlag(byte layer, int flag) {
		if ((state.flags[layer] & flag) == flag) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the bits into one layer. For example, setFlag(1, 64) sets bit 64 in layer 1 and clears
	 * it in every other layer, so hasFlag(0, 64) turns false and the coin region is seen as
	 * needing a restore.
	 */
	public static final void setFlag(byte layer, int flag) {
		for (byte i = 0; i < state.flags.length; i++) {
			if (i == layer) {
				state.flags[i] |= flag;
			} else {
				state.flags[i] &= ~flag;
			}
		}
	}

	/**
	 * Layer 0 gets every bit but the sign bit, and all other layers are emptied. Every region
	 * except the full upper area (Integer.MIN_VALUE) then counts as already restored.
	 */
	public static final void resetFlags() {

		for (byte i = 0; i < state.flags.length; i++) {
			if (i == 0) {
				state.flags[i] = Integer.MAX_VALUE;
			} else {
				state.flags[i] = 0;
			}
		}
	}

	/**
	 * Draws up to three lines of the stage text from layout index cc, with labels, underlines and
	 * marker icons, and a preview of the next stage near the end. lineLayout holds the line count
	 * at index 0 and then start and length pairs, with the start of line k at index 2k-1.
	 */
	private static final void drawTrack(Graphics graphics, int stage, int cc,
			boolean isBattleBarEnabled) {

		short secondLength = state.eventLineCounts[stage];
		short secondStart = 0;
		int[] lines = state.lineLayout[stage];

		// Going from layout index 5 back to 1 means the track wrapped. endReached hides labels and
		// markers until the text is redrawn.
		if (state.lastLine == 5 && cc == 1) {
			state.endReached = true;
		}

		// ddist is 1 only when the current line moved forward since the last call.
		int ddist = 0;
		if (cc > state.lastLine) {
			ddist = 1;
		}

		state.lastLine = cc;

		int startY = 24;

		// While scrolling or after a stage change, the old text is wiped. Mode 2 restores the
		// whole upper area and resets its message flags; other modes restore the top 240x107 band.
		// Band, track and per-slot marker bits move as shown.
		if (state.scrollProgress != 0 || stage != state.lastStage) {
			if (state.playMode == 2) {
				drawFrameMask(graphics, Integer.MIN_VALUE);
				setFlag((byte) 0, Integer.MIN_VALUE);
				setFlag((byte) 0, 32);
				setFlag((byte) 0, 16);
				setFlag((byte) 0, 16384);
				setFlag((byte) 0, 8192);

				state.shownMessageId = 0;
			} else {
				drawFrameMask(graphics, 128);
			}
			setFlag((byte) 0, 4096);
			setFlag((byte) 0, 128);

			setFlag((byte) 4, 65536);
			setFlag((byte) 4, 131072);
			setFlag((byte) 4, 262144);
			setFlag((byte) 4, 524288);
		}

		// During a scroll the lines rise with progress: 50 percent gives startY 12. When the line
		// has just moved forward and the text position is off its start, startY goes back to 24.
		if (state.scrollProgress > 0 && state.textPosition != lines[cc]
				&& (startY = 24 - 24 * state.scrollProgress / 100) < 24 && ddist != 0) {
			startY = 24;
		}

		// Draws at most three lines, cc, cc+2 and cc+4. A layout of 6 lines with cc = 3 gives
		// min(13, 8) = 8, so lines start at 3, 5 and 7.
		int limitCc;
		if ((limitCc = (lines[0] << 1) + 1) > cc + 5) {
			limitCc = cc + 5;
		}

		for (int i = cc; i < limitCc; i += 2) {

			short start = (short) lines[i];
			short length = (short) lines[i + 1];

			// Only the current line, when not scrolling, gets the dot. The last line in non-mode-2
			// play with a deadline set flags finalLineReached instead.
			boolean isDrawSpecialLine = false;
			if (state.currentLine == i && state.scrollProgress == 0) {
				if (state.playMode != 2 && state.deadline != -1L
						&& (lines[0] << 1) - 1 == state.currentLine) {
					state.finalLineReached = true;
				} else {
					isDrawSpecialLine = true;
				}
			}

			// Text is drawn only when layer 1 lacks bit 128 or a redraw is forced. Drawing it also
			// clears endReached.
			if (!hasFlag((byte) 1, 128) || state.forceTrackRedraw) {
				Gfx.drawText(state.lineText[stage], start, length, 26, startY);

				state.forceTrackRedraw = false;

				state.endReached = false;
			}
			// Later mode-1 stages clip the labels to the top 94 rows, so boxes cannot spill into
			// the card area.
			GameScreen.saveClip();
			if (state.playMode == 1 && state.stage != 0) {
				Gfx.getGraphics().setClip(0, 0, ScreenInfo.width, 94);
			}

			// Only the last line drawn gets its answer box. With an active choice this happens
			// only when that line is the stage's final line.
			if (i + 2 >= limitCc) {

				if (state.isChoiceActive()) {

					if ((lines[0] << 1) + 1 == i + 2 && !state.endReached) {

						drawLabel(graphics, startY - 1, state.lineText[stage], start, length, true,
								isDrawSpecialLine, isBattleBarEnabled);

						drawSplitText(state.lineText[stage], start, length, 26, startY, true);
					}
				} else if (state.playMode == 2) {
					// Mode 2 draws the box once per layer-1 bit 8192, or always on the final line.
					// Before the deadline the bit stays in layer 1, after it moves to layer 4.
					if (!hasFlag((byte) 1, 8192) || cc + 1 == lines[0] << 1) {
						drawLabel(graphics, startY - 1, state.lineText[stage], start, length, false,
								false, isBattleBarEnabled);

						drawSplitText(state.lineText[stage], start, length, 26, startY, false);

						if (!state.pastDeadline) {
							setFlag((byte) 1, 8192);
						} else {
							setFlag((byte) 4, 8192);
						}
					}
				} else if (!state.endReached) {
					drawLabel(graphics, startY - 1, state.lineText[stage], start, length, false,
							isDrawSpecialLine, isBattleBarEnabled);

					drawSplitText(state.lineText[stage], start, length, 26, startY, false);
				}
			}
			GameScreen.restoreClip();

			// Lines below the current one get scrolling underlines. The current line gets marker
			// icons instead.
			boolean enableScrollingMessage = i != cc;
			char[] text = state.lineText[stage];
			char[] marks = state.lineMarks[stage];
			int lineStart = lines[i];

			// underline every marked word of the line and flag the current target
			int spaceIndex = -1;
			int scan = 0;
			// marks runs parallel to the text, with '*' at each marked word and ' ' after it. Each
			// pass measures one marked word and continues after its space.
			while (scan < length) {
				int markOffset;
				if ((markOffset = GameScreen.indexOf(marks, '*', start + scan, length - scan)) != -1) {
					markOffset -= start;
					int wordX = ((BitmapFont) state.textFont.data).stringWidth(text, start, markOffset);
					int wordWidth;
					if ((spaceIndex = GameScreen.indexOf(marks, ' ', start + markOffset,
							length - markOffset)) == -1) {
						wordWidth = ((BitmapFont) state.textFont.data).stringWidth(text,
								start + markOffset, length - markOffset);
					} else {
						spaceIndex -= start;
						wordWidth = ((BitmapFont) state.textFont.data).stringWidth(text,
								start + markOffset, spaceIndex - markOffset);
					}
					// Marker and slot come from the absolute text position of the marked word, not
					// its offset in the line.
					int marker = state.getMarkerAt(markOffset + lineStart);
					int slot = state.getChoiceSlot(marker);
					int target = state.getTargetIndex(state.textPosition);

					// Draws a two-rectangle underline, a fixed-color shadow one pixel right and
					// below plus a colored line. Its color is the highlight for the target, 255
					// for later markers and the shadow color for earlier ones. Outside network
					// mode, layer-2 bit 65536<<slot stops it being drawn again.
					if (enableScrollingMessage && !state.endReached) {
						graphics.setColor(5789784);
						if (!hasFlag((byte) 2, 65536 << slot)) {
							graphics.drawRect(wordX + 26 + 1, startY + 26 - 2, wordWidth, 1);
						}
						if (marker >= target && target != -1) {
							if (marker == target) {
								graphics.setColor(palette[colorIndex]);
							} else {
								graphics.setColor(255);
							}
						} else {
							graphics.setColor(5789784);
						}
						if (!hasFlag((byte) 2, 65536 << slot)) {
							graphics.drawRect(wordX + 26, startY + 26 - 3, wordWidth, 1);
							if (!BattleState.networkMode) {
								setFlag((byte) 2, 65536 << slot);
							}
						}
					}

					// Same slot-to-transform mapping as in renderFrame, so the word icon matches
					// the card slot.
					int transform = slot;
					if (slot == 0) {
						transform = 0;
					} else if (slot == 1) {
						transform = 5;
					} else if (slot == 2) {
						transform = 3;
					} else if (slot == 3) {
						transform = 6;
					}

					// Centres the icon on the word, then moves it left by two thirds of the banner
					// width.
					int iconX = wordX + 26 + wordWidth / 2
							- (((Image) bannerSprite.data).getWidth() << 1) / 3;

					// On the current line the target word gets icon 2. Later words get icon 4
					// once. Earlier words have a small square restored under a clip and then icon
					// 3.
					if (isDrawSpecialLine && !state.endReached) {
						if (marker == target) {
							drawIcon(graphics, (byte) 2, iconX, 6, transform);
						} else if (marker >= target && target != -1) {
							if (!hasFlag((byte) 2, 65536 << slot)) {
								drawIcon(graphics, (byte) 4, iconX, 6, transform);
								setFlag((byte) 2, 65536 << slot);
							}
						} else {
							GameScreen.saveClip();
							Gfx.getGraphics().setClip(iconX, 3,
									((Image) ringSprite.data).getWidth() / 2,
									((Image) ringSprite.data).getWidth() / 2);
							drawFrameMask(graphics, Integer.MIN_VALUE);
							GameScreen.restoreClip();
							drawIcon(graphics, (byte) 3, iconX, 6, transform);
							if (!BattleState.networkMode) {
								setFlag((byte) 2, 65536 << slot);
							}
							setFlag((byte) 4, 32);
						}
					}

					// The target word also fills the centre slot with icon 4 and shows text 101,
					// once per layer-1 bit 16.
					if (marker == target && BattleState.currentState != 6 && !state.endReached) {
						drawFrameMask(graphics, 32);
						setFlag((byte) 0, 32);
						drawIcon(graphics, (byte) 4, 112, 120, transform);
						setFlag((byte) 2, 32);
						if (!hasFlag((byte) 1, 16)) {
							drawCenteredText(GameScreen.getText(101, state.language));
							state.shownMessageId = 101;
							setFlag((byte) 1, 16);
						}
					}

					// Updated for each marked word found. A line without marks leaves the value
					// from before.
					if (target == -1) {
						state.targetMissing = true;
					} else {
						state.targetMissing = false;
					}
				}
				// The scan resumes after the word's trailing space; with no further mark or space
				// it ends.
				if (markOffset != -1 && spaceIndex != -1) {
					scan = spaceIndex;
					continue;
				}
				scan = length;
			}

			startY += 28;
		}

		// With fewer than three lines left before stage 3, the next stage's opening text is drawn
		// below in battleFont. For example, 4 lines with cc = 5 leaves 4 - 2 = 2. On the last line
		// a second preview line is added 28 lower.
		if (lines[0] - cc / 2 < 3 && stage < 3) {

			GameScreen.setFont((BitmapFont) state.battleFont.data);
			int[] linesNext = state.lineLayout[stage + 1];

			short nextStart = (short) linesNext[1];
			short nextLength = (short) (linesNext[1] + linesNext[2]);

			if (cc == (state.lineLayout[stage][0] << 1) - 1) {
				secondStart = (short) linesNext[3];
				secondLength = (short) linesNext[4];
			}

			if (!hasFlag((byte) 1, 128)) {
				Gfx.drawText(state.lineText[stage + 1], nextStart, nextLength, 26, startY);

				if (cc == (state.lineLayout[stage][0] << 1) - 1) {
					startY += 28;
					Gfx.drawText(state.lineText[stage + 1], secondStart, secondLength, 26, startY);
				}
			}

			GameScreen.setFont((BitmapFont) state.textFont.data);
		}

		if (!hasFlag((byte) 1, 128)) {
			setFlag((byte) 1, 128);
		}
	}

	/**
	 * Places the cursor between the marks around position, bouncing it vertically and sliding it
	 * right during scrolls, then stores its spot for the next frame's erase.
	 */
	private static final void drawCursor(Graphics graphics, long now, byte stage, int beat,
			int position) {
		int[] lines = state.lineLayout[stage];

		// h_1 is the nearest '*' at or before the position and h_2 the next one after it. When
		// there is no later mark, h_2 falls back to h_1.
		int h_1 = GameScreen.lastIndexOf(state.markerText[stage], '*', position, 0);
		int h_2;
		if ((h_2 = GameScreen.indexOf(state.markerText[stage], '*', position + 1,
				state.markerTextLengths[stage] - position - 1)) < 0) {
			h_2 = h_1;
		}

		// A '~' between the two marks makes the step held, so computeCursor is asked for the held
		// motion.
		int endP = GameScreen.indexOf(state.markerText[stage], '~', h_1,
				state.markerTextLengths[stage] - h_1);

		boolean held = false;
		if (endP != -1 && endP < h_2) {
			held = true;
		}

		long phase = state.computeCursor(state.lineText[stage], beat, now, h_1, h_2, position, 11,
				held);

		// The high bits carry the x offset along the whole text. The low 16 bits carry the bounce
		// height used below.
		int cursorX = (int) ((phase & ~0xffffL) >> 16);

		cursorX += 26;
		cursorX -= 5;

		// Subtracts the widths of earlier lines that position has passed, so x is measured from
		// the start of the line the position is on.
		int i = 1;
		int line_x = lines[2];
		int lineStart = 0;
		while (i < lines[0]) {

			if (position >= lines[(i << 1) + 1]) {

				cursorX -= ((BitmapFont) state.textFont.data).stringWidth(state.lineText[stage],
						lineStart, line_x + 1);
				i++;
				if (i <= lines[0]) {
					lineStart = lines[(i << 1) - 1];
					line_x = lines[i << 1];
				}
				continue;
			}
			i = lines[0];
		}

		// trackLength totals the lengths of lines up to the current one. A next mark beyond it
		// means the cursor is aiming at the following line.
		int trackLength = 0;
		for (int j = 1; j <= state.currentLine; j += 2) {
			trackLength += lines[j + 1];
		}

		// During a scroll the cursor slides right toward x=266, wrapping past 240. cursorX 100 at
		// 50 percent gains (240 - 100 + 26)*50/100 = 83, giving 183.
		if (h_2 > trackLength && (state.currentLine + 1) / 2 != lines[0] && h_2 > trackLength + 1) {

			cursorX += (240 - cursorX + 26) * state.scrollProgress / 100;
			if (240 < cursorX) {
				cursorX -= 240;
			}
		}

		// Outside a hold, and with the position not inside holdStart..holdEnd, the bounce lifts
		// the cursor from y=11. Held steps stay at 11.
		int cursorY;
		if (!state.isHeld(position, stage) && (state.holdStart == -1 || state.holdEnd == -1
				|| state.holdStart > position || state.holdEnd < position)) {
			cursorY = 11 - ((int) phase & 0xffff);
		} else {
			cursorY = 11;
		}

		// Out-of-range heights snap to 11. No cursor is drawn before its sprite is loaded or after
		// the end is reached.
		if (cursorSprite != null && !state.endReached) {
			if (cursorY < 0 || cursorY > 11) {
				cursorY = 11;
			}

			drawIcon(graphics, (byte) 0, cursorX, cursorY, 0);
		}

		state.cursorX = cursorX;
		state.cursorY = cursorY;
	}

	/**
	 * Draws one of the battle icons. The ring sheet splits into quadrants: type 4 top-left, 5
	 * top-right, 3 bottom-left, 6 bottom-right. For sheet icons c is a transform, and for type 1
	 * it is a fill color with 0 meaning the highlight. Type 7 and unknown types draw nothing.
	 */
	public static final void drawIcon(Graphics graphics, byte type, int x, int y, int c) {
		switch (type) {
		case 0:
			Gfx.drawSprite(cursorSprite, x, y);
			return;
		// A filled arc under the dot sprite tints it.
		case 1: {

			int ww = ((Image) dotSprite.data).getWidth();
			int hh = ((Image) dotSprite.data).getHeight();

			if (c != 0) {
				graphics.setColor(c);
			} else {
				graphics.setColor(palette[colorIndex]);
			}

			graphics.fillArc(x - 5, y - 1, ww, hh, 0, 360);
			Gfx.drawSprite(dotSprite, x - 5, y - 1);

			return;
		}
		case 2: {
			int ww = ((Image) bannerSprite.data).getWidth();
			int hh = ((Image) bannerSprite.data).getHeight();
			Gfx.drawRegion(bannerSprite, 0, 0, ww, hh, c, x, y);

			return;
		}
		case 3: {
			int ww = ((Image) ringSprite.data).getWidth() / 2;
			Gfx.drawRegion(ringSprite, 0, ww, ww, ww, c, x, y);

			return;
		}
		case 4: {
			int ww = ((Image) ringSprite.data).getWidth() / 2;
			Gfx.drawRegion(ringSprite, 0, 0, ww, ww, c, x, y);

			return;
		}
		case 5: {
			int ww = ((Image) ringSprite.data).getWidth() / 2;
			Gfx.drawRegion(ringSprite, ww, 0, ww, ww, c, x, y);

			return;
		}
		case 6: {
			int ww = ((Image) ringSprite.data).getWidth() / 2;
			Gfx.drawRegion(ringSprite, ww, ww, ww, ww, c, x, y);
			return;
		}
		// Types 8, 9 and 10 draw the marker, then an overlay centred on a 10x10 square at x and y:
		// the lower or upper half of the arrow sheet, or the skull. An arrow 16 wide sits at x -
		// 3.
		case 8: {

			int ww = ((Image) arrowSprite.data).getWidth();
			int hh = ((Image) arrowSprite.data).getHeight() / 2;

			Gfx.drawSprite(markerSprite, x, y);

			Gfx.drawRegion(arrowSprite, 0, hh, ww, hh, 0, x - Math.abs(ww - 10) / 2,
					y - Math.abs(hh - 10) / 2);

			return;
		}
		case 9: {

			int ww = ((Image) arrowSprite.data).getWidth();
			int hh = ((Image) arrowSprite.data).getHeight() / 2;

			Gfx.drawSprite(markerSprite, x, y);
			Gfx.drawRegion(arrowSprite, 0, 0, ww, hh, 0, x - Math.abs(ww - 10) / 2,
					y - Math.abs(hh - 10) / 2);

			return;
		}
		case 10: {

			int ww = ((Image) skullSprite.data).getWidth();
			int hh = ((Image) skullSprite.data).getHeight();

			Gfx.drawSprite(markerSprite, x, y);
			Gfx.drawSprite(skullSprite, x - (ww - 10) / 2, y - (hh - 10) / 2);

			return;
		}
		case 11:
			Gfx.drawSprite(skullSprite, x, y);
			break;
		case 12:

			Gfx.drawSprite(markerSprite, x, y);

			return;
		default:
			break;
		}
	}

	/**
	 * Each card area not already in layer 0 is restored and marked. Message and text-line bits are
	 * then set to layer 0 and shownMessageId cleared, so the next message is redrawn.
	 */
	private static final void restoreChoiceAreas(Graphics graphics) {

		for (byte i = 0; i < 4; i++) {
			if (!hasFlag((byte) 0, 1 << i)) {

				drawFrameMask(graphics, 1 << i);
				setFlag((byte) 0, 1 << i);

				setFlag((byte) 0, 16384);
				setFlag((byte) 0, 16);

				state.shownMessageId = 0;
			}
		}
	}

	/**
	 * Draws the answer cards for stage n, one per slot in choiceLayout[n]. The layout holds the
	 * count first, then per slot at slot*4+1..4 the label length, label x, box x and box width.
	 * Cards 0 and 1 go in the first row at y 107 and cards 2 and 3 one label height lower. Color,
	 * ring, label and the pie or bonus text depend on answer state, battle type and the flag
	 * layers.
	 */
	private static final void drawCards(Graphics graphics, int n) {

		int greyStep = 0;
		int transform = 0;

		int fh = ((Image) labelSprite.data).getHeight();

		if (!BattleState.networkMode || !Guide.instance.useSmallFont) {
			if (ResourceLoader.getQuality() > 2) {
				GameScreen.setFont((BitmapFont) state.largeFont.data);
			} else {
				GameScreen.setFont((BitmapFont) state.battleFont.data);
			}
		}

		GameScreen.setFont((BitmapFont) state.choiceFont.data);

		if (state.choiceLayout[n] != null) {

			int width = state.choiceLayout[n][0];
			int messageY = 107;
			int sm = state.greyedCount;

			// On a stage change every slot area is restored, its bit set in layer 0 and its pie
			// bit reset.
			for (int slot = 0; slot < width; slot++) {
				if (n != state.lastStage) {

					drawFrameMask(graphics, 1 << slot);
					setFlag((byte) 0, 1 << slot);
					setFlag((byte) 0, 256 << slot);
				}
			}

			activeChoiceCount = 0;

			for (int slot = 0; slot < width; slot++) {
				if (slot == 2) {
					messageY += fh;
				}

				int drawRing = 1;
				int xx = state.choiceLayout[n][(slot << 2) + 3];
				int ww = state.choiceLayout[n][(slot << 2) + 4];

				int cardColor;

				// Slots 0 to 3 answer to key codes 2, 8, 4 and 16 in ScreenInfo.lastKey.
				boolean isPressedSlot = ScreenInfo.lastKey == 2 && slot == 0
						|| ScreenInfo.lastKey == 8 && slot == 1
						|| ScreenInfo.lastKey == 4 && slot == 2
						|| ScreenInfo.lastKey == 16 && slot == 3;

				// Pressing the expected card before the bonus appears highlights it and marks its
				// area in layer 0.
				if (isPressedSlot && state.selectedChoice == state.expectedChoice
						&& !state.bonusShown) {
					cardColor = palette[colorIndex];
					graphics.setColor(palette[colorIndex]);
					setFlag((byte) 0, 1 << slot);
				} else {
					// Once the choice is locked, each card is redrawn in its stored color with its
					// label. The rest of the loop body is skipped for it.
					if (state.choiceLocked) {

						graphics.setColor(state.choiceColors[slot]);
						drawBarBackground(graphics, xx, messageY + 1, ww, true);

						int typeNum = state.choiceLayout[n][(slot << 2) + 2];
						int strLen = state.choiceLayout[n][(slot << 2) + 1];

						state.choiceLabels[n][slot].getChars(0, state.choiceLabels[n][slot].length(),
								GameScreen.charBuffer, 0);

						for (int a = 0; a < strLen; a++) {
							// Underscores are turned into spaces only in the scratch copy; the
							// stored label keeps them.
							if (GameScreen.charBuffer[a] == '_') {
								GameScreen.charBuffer[a] = ' ';
							}
						}

						Gfx.drawText(GameScreen.charBuffer, 0, strLen, typeNum, messageY + 2);

						continue;
					}
					// After an answer the selected card shows its result. Result 3 gets one color,
					// and result 2 gets another only offline and outside battle types 4, 5 and 7.
					// Any other result skips the card this frame.
					if (state.answerTime != -1L && state.selectedChoice == state.choiceKeys[slot]) {

						if (state.getChoiceResult((byte) n, state.selectedChoice, false) == 3) {
							cardColor = 65280;
							graphics.setColor(65280);
						} else {
							if (state.getChoiceResult((byte) n, state.selectedChoice, false) != 2
									|| BattleState.networkMode || state.battleType == 5
									|| state.battleType == 4 || state.battleType == 7) {
								continue;
							}
							cardColor = 15778315;
							graphics.setColor(15778315);
						}
					} else {
						cardColor = 0;
						graphics.setColor(0);
					}
				}

				// Battle type 1 greys greyedCount cards with result 1 in slot order, but never the
				// locked selection. Types 4, 5 and 7 grey cards over time instead.
				if (state.battleType != 5 && state.battleType != 4 && state.battleType != 7) {
					if (state.battleType == 1) {
						if (state.getChoiceResult((byte) n, state.choiceKeys[slot], false) == 1) {
							activeChoiceCount++;
						}
						if (sm > 0 && state.getChoiceResult((byte) n, state.choiceKeys[slot], false) == 1
								&& (!state.choiceLocked
										|| state.choiceKeys[slot] != state.selectedChoice)) {
							sm--;
							cardColor = 11184810;
							graphics.setColor(11184810);
							drawRing = 0;
						}
					}
				} else if (state.getChoiceResult((byte) n, state.choiceKeys[slot], true) == 1) {

					if (state.answerTime != -1L) {
						continue;
					}
					// Greying follows the share of the choice time used. With start 1000, end 3000
					// and elapsed 2000 that share is 50, so with thresholds 40 and 45 the first
					// two eligible cards turn grey. greyStep allows at most one card per threshold
					// per call.
					if (100L * (state.elapsed - state.choiceStart)
							/ (state.choiceEnd - state.choiceStart) > state.firstGreyPercent
							&& greyStep == 0 && !state.choiceLocked) {
						cardColor = 11184810;

						graphics.setColor(11184810);
						drawRing = 0;
						greyStep = 1;

						if (state.choiceColors[slot] != cardColor) {
							setFlag((byte) 0, 1 << slot);
						}
					} else if (100L * (state.elapsed - state.choiceStart)
							/ (state.choiceEnd - state.choiceStart) > state.secondGreyPercent
							&& greyStep == 1 && !state.choiceLocked) {
						cardColor = 11184810;

						graphics.setColor(11184810);
						drawRing = 0;
						greyStep = 2;

						if (state.choiceColors[slot] != cardColor) {
							setFlag((byte) 0, 1 << slot);
						}
					}
				}

				// A selected card whose result is not 1 gets no ring.
				if (state.answerTime != -1L && state.choiceKeys[slot] == state.selectedChoice
						&& state.getChoiceResult((byte) n, state.choiceKeys[slot], false) != 1) {
					drawRing = 0;
				}

				// Restores the card's pie area when a gauge was drawn there and a ring will
				// follow, or when the card goes grey. A grey card's bit moves to layer 2, which
				// later stops its ring and label from being redrawn.
				if ((hasFlag((byte) 3, 256 << slot) && drawRing != 0 || cardColor == 11184810)
						&& !state.skipChoiceRedraw) {

					drawFrameMask(graphics, 256 << slot);

					graphics.setColor(cardColor);

					if (cardColor == 11184810) {
						setFlag((byte) 2, 256 << slot);
					} else {
						setFlag((byte) 0, 256 << slot);
					}
				}

				// For a pressed card in battle type 1, the color comes from the greying rules
				// first. Before the choice starts a fixed color is used, and otherwise the
				// highlight.
				if (state.battleType == 1 && isPressedSlot) {
					if (state.choiceColors[slot] == 11184810) {

						if (activeChoiceCount < state.greyedCount
								&& state.getChoiceResult((byte) n, state.choiceKeys[slot], false) == 1) {
							graphics.setColor(11184810);
						} else if (state.choiceStart == -1L) {
							graphics.setColor(145850);
						} else {
							graphics.setColor(palette[colorIndex]);
							state.choiceColors[slot] = palette[colorIndex];
						}
					} else if (!state.skipChoiceRedraw) {

						if (state.choiceStart == -1L) {
							graphics.setColor(145850);
						} else {
							graphics.setColor(palette[colorIndex]);
							state.choiceColors[slot] = palette[colorIndex];
						}
					}
				}

				// The card body is painted in whatever color is current on graphics at this point.
				drawBarBackground(graphics, xx, messageY + 1, ww, true);

				// The stored color is compared on the next frame to decide whether a greyed card
				// needs its area marked again.
				state.choiceColors[slot] = cardColor;

				setFlag((byte) 4, 1 << slot);

				// Cards shown with a result color also draw the pie timer at the remembered gauge
				// position.
				if ((cardColor == 15778315 || cardColor == 65280) && !state.skipChoiceRedraw) {
					drawGauge(graphics, state.gaugeX, state.gaugeY, state.answerProgress,
							state.timeProgress);
				}

				int labelX;

				// The chosen wrong-result card shows a bonus text instead of its label:
				// bonusPoints + comboBonus + up to 4 time points + barPoints/6. For example,
				// timeProgress 40 gives 2 + 21/6 = 2 + 3 extra.
				if (state.answerTime != -1L && state.choiceKeys[slot] == state.selectedChoice
						&& state.getChoiceResult((byte) n, state.choiceKeys[slot], false) != 1) {

					state.bonusShown = true;

					int timePoints;
					if ((timePoints = 4 * state.timeProgress / 100 + 1) > 4) {
						timePoints = 4;
					}

					int barPoints;
					if (state.timeProgress > 50) {
						barPoints = 25;
					} else if ((barPoints = state.timeProgress / 2 + 1) > 25) {
						barPoints = 25;
					}

					if (state.baseBarValue < barPoints) {
						barPoints = state.baseBarValue;
					}

					int extraPoints;
					if ((extraPoints = barPoints / 6) < 0) {
						extraPoints = 0;
					}

					String bonusText = new StringBuffer().append("+")
							.append(state.bonusPoints + state.comboBonus + timePoints + extraPoints).toString();

					bonusText.getChars(0, bonusText.length(), GameScreen.charBuffer, 0);

					// The bonus text is centred on the card using bonusFont. The font is then
					// switched back to the choice font.
					labelX = state.choiceLayout[n][(slot << 2) + 3] + ww / 2
							- ((BitmapFont) state.bonusFont.data).stringWidth(GameScreen.charBuffer, 0,
									bonusText.length()) / 2;
					int length = bonusText.length();

					GameScreen.setFont((BitmapFont) state.bonusFont.data);

					Gfx.drawText(GameScreen.charBuffer, 0, length, labelX, messageY + 2);

					if (ResourceLoader.getQuality() > 2) {
						GameScreen.setFont((BitmapFont) state.largeFont.data);
					} else {
						GameScreen.setFont((BitmapFont) state.battleFont.data);
					}
					GameScreen.setFont((BitmapFont) state.choiceFont.data);
				} else {

					int typeNum = state.choiceLayout[n][(slot << 2) + 2];
					int strLen = state.choiceLayout[n][(slot << 2) + 1];

					// The label is redrawn when layer 1 lacks the card's bit, or when the ring bit
					// is not in layer 2 and the card is not grey. The bit then moves to layer 1.
					if (!hasFlag((byte) 1, 1 << slot)
							|| !hasFlag((byte) 2, 256 << slot) && cardColor != 11184810) {
						state.choiceLabels[n][slot].getChars(0, state.choiceLabels[n][slot].length(),
								GameScreen.charBuffer, 0);

						for (int a = 0; a < strLen; a++) {
							if (GameScreen.charBuffer[a] == '_') {
								GameScreen.charBuffer[a] = ' ';
							}
						}

						Gfx.drawText(GameScreen.charBuffer, 0, strLen, typeNum, messageY + 2);

						setFlag((byte) 1, 1 << slot);
					}
					labelX = state.choiceLayout[n][(slot << 2) + 3];
				}

				if (slot == 0) {
					transform = 0;
				} else if (slot == 1) {
					transform = 5;
				} else if (slot == 2) {
					transform = 3;
				} else if (slot == 3) {
					transform = 6;
				}

				// The ring goes right of the card once. Its bit moves to layer 2 even when
				// skipChoiceRedraw suppresses the drawing.
				if (drawRing != 0 && !hasFlag((byte) 2, 256 << slot)) {

					if (!state.skipChoiceRedraw) {
						drawIcon(graphics, (byte) 5, labelX + ww + 10,
								messageY + (fh - ((Image) bannerSprite.data).getHeight()) / 2 - 3,
								transform);
					}

					setFlag((byte) 2, 256 << slot);
				}

				// Remembers where the pie timer sits beside the pressed card. renderFrame and
				// drawFrameMask read the position from state.
				if (isPressedSlot && state.selectedChoice == ScreenInfo.lastKey) {

					state.gaugeX = labelX + ww + 2;
					state.gaugeY = messageY + (fh - ((Image) bannerSprite.data).getHeight()) / 2;
				}

				// The card's right edge and its vertical centre give the anchor that
				// drawFrameMask(256..2048) uses to clear the pie panel.
				state.choiceIconX[slot] = labelX + ww;

				state.choiceIconY[slot] = messageY
						+ (fh - ((Image) bannerSprite.data).getHeight() >> 1);
			}
		}

		GameScreen.setFont((BitmapFont) state.textFont.data);
	}

	/**
	 * Draws the pie timer at xx and yy, kept inside the screen's right edge. Time used r and
	 * answer progress n (percent, capped at 100) become sectors running clockwise from the top.
	 * The bit for the screen quadrant it landed in is then recorded in layer 3.
	 */
	private static final void drawGauge(Graphics graphics, int xx, int yy, int n, int r) {

		if (xx > ScreenInfo.width - ((Image) panelSprite.data).getWidth()) {
			xx = ScreenInfo.width - ((Image) panelSprite.data).getWidth();
		}

		int hh = ((Image) panelSprite.data).getHeight();

		// The adjustments cancel out: the panel and the pie overlay are drawn at xx and yy, and
		// the arcs at xx+1 and yy+1 with a diameter 2 smaller than the panel.
		xx++;
		yy++;

		xx--;
		yy--;

		Gfx.drawSprite(panelSprite, xx, yy);

		xx++;
		yy++;
		hh -= 2;

		if (r > 100) {
			r = 100;
		}

		if (n > 100) {
			n = 100;
		}

		// r 50 and n 25 give ss 180 and tt 90: a 90-degree progress sector from the top, then 90
		// degrees of the other color after it up to 180.
		int ss = r * 360 / 100;
		int tt;

		if ((tt = n * 360 / 100) > ss) {
			tt = ss;
		}

		graphics.setColor(11184810);
		graphics.fillArc(xx, yy, hh, hh, 90 - ss, ss - tt);

		graphics.setColor(5608150);
		graphics.fillArc(xx, yy, hh, hh, 90 - tt, tt);

		xx--;
		yy--;

		xx++;
		yy++;
		xx--;
		yy--;

		Gfx.drawSprite(pieSprite, xx, yy);

		// The quadrant bit matches the card slot ids: 256 top-left, 512 right of x 120, and
		// shifted twice to 1024 or 2048 below y 109.
		int ssf = 256;

		if (xx > 120) {
			ssf = 512;
		}

		if (yy > 109) {
			ssf <<= 2;
		}

		setFlag((byte) 3, ssf);
	}

	/**
	 * Sets up a fresh stage layout from the guide's stage and round. It draws background, track,
	 * cards or hint, the cursor at position 0 and the HUD bars, under a clip that leaves out the
	 * bottom 8 rows, then resets the clip to full screen.
	 */
	private static final void setupBattle(Graphics graphics) {

		GameScreen.setFont((BitmapFont) state.textFont.data);

		graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height - 8);

		state.stage = Guide.instance.stage;
		state.round = Guide.instance.round;

		// Even rounds play in mode 2 and odd rounds in mode 1. Many later checks branch on this
		// value.
		if (state.round % 2 == 0) {
			state.playMode = 2;
		} else {
			state.playMode = 1;
		}

		GameScreen.drawBackground(Gfx.getGraphics());

		resetFlags();

		// A requested reseed draws a new random seed only for mode 2 or stage 0, and is then
		// cleared.
		if (Guide.instance.reseed) {

			if (state.playMode == 2 || state.stage == 0) {

				state.randomSeed = BattleState.randomRange(0, 4, 4);
				state.getTargetIndex(state.stage);
			}
			Guide.instance.reseed = false;
		}

		// The track starts at layout index 1, the first line.
		drawTrack(graphics, state.stage, 1, false);

		if (state.playMode == 1 && state.stage != 0) {
			drawCards(graphics, state.stage);
		} else if (Guide.instance.showsHint()) {

			drawCenteredText(GameScreen.getText(81, state.language));
			drawIcon(graphics, (byte) 5, (240 - ((Image) bannerSprite.data).getWidth()) / 2, 120, 6);
		}

		drawCursor(graphics, state.elapsed, state.stage, state.beatDuration, 0);

		state.updateGauge((byte) 1, state.barValue, state.gaugeValue);
		drawProgress(graphics, state.gaugeValue, state.barValue, state.gaugeMax);

		graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
	}

	/**
	 * Paints the result screen: background, actor, medal-rate line and rank text in the centre,
	 * and a score table below.
	 */
	private static final void drawResultTexts() {
		int row = 1;
		int pose;

		// Reaching the gauge maximum selects actor pose 2, otherwise pose 1.
		if (state.gaugeValue >= state.gaugeMax) {
			pose = 2;
			GameScreen.getText(308, state.language);
		} else {
			pose = 1;
			GameScreen.getText(316, state.language);
		}

		String rate;
		String rankText;
		// The rank picks both the rate string appended to text 303 and the rank text. Unknown
		// ranks fall to the lowest.
		switch (state.getRank()) {
		case 1:
			rate = "10";
			rankText = GameScreen.getText(205, state.language);
			break;
		case 2:
			rate = "9";
			rankText = GameScreen.getText(218, state.language);
			break;
		case 3:
			rate = "7";
			rankText = GameScreen.getText(229, state.language);
			break;
		case 4:
			rate = "5";
			rankText = GameScreen.getText(240, state.language);
			break;
		default:
			rate = "1";
			rankText = GameScreen.getText(248, state.language);
			break;
		}
		String medalRate = new StringBuffer().append(GameScreen.getText(303, state.language))
				.append(rate).toString();

		GameScreen.drawBackground(Gfx.getGraphics());

		int actorNumber;

		// Which actor is loaded depends on resultSide: 1 when it is 2, otherwise 2.
		if (state.resultSide == 2) {
			actorNumber = 1;
		} else {
			actorNumber = 2;
		}

		Actor actor = (Actor) ResourceLoader.instance.load(
				BattleState.actorResourceId((byte) actorNumber), (byte) 0, pose);

		int actorX;

		// Starts at 75 percent of the width, pulls the actor left when its left extent would pass
		// the right edge, then pushes it right so its right extent stays at 55 percent or beyond.
		// With width 240, x 180 and right extent 60, 180 - 60 = 120 is under 132, so x becomes
		// 192.
		if ((actorX = ScreenInfo.width * 75 / 100) - Math.abs(actor.getLeft()) > ScreenInfo.width) {
			actorX = ScreenInfo.width - Math.abs(actor.getLeft());
		}

		if (actorX - Math.abs(actor.getRight()) < ScreenInfo.width * 55 / 100) {
			actorX = ScreenInfo.width * 55 / 100 + Math.abs(actor.getRight());
		}

		actor.draw(actorX, ScreenInfo.height - actor.getHeight(), true, false);

		if (state.textFont == null) {
			state.textFont = (Resource) ResourceLoader.instance.loadFont("fontBattle.fpak", 0, false);
		}

		GameScreen.setFont((BitmapFont) state.textFont.data);

		((BitmapFont) state.textFont.data).bold = true;

		medalRate.getChars(0, medalRate.length(), GameScreen.charBuffer, 0);

		int offx = ScreenInfo.width / 2 - ((BitmapFont) state.textFont.data)
				.stringWidth(GameScreen.charBuffer, 0, medalRate.length()) / 2;

		Gfx.drawText(GameScreen.charBuffer, 0, medalRate.length(), offx, 112);

		GameScreen.setFont((BitmapFont) state.textFont.data);

		((BitmapFont) state.textFont.data).bold = false;

		rankText.getChars(0, rankText.length(), GameScreen.charBuffer, 0);

		offx = ScreenInfo.width / 2 - ((BitmapFont) state.textFont.data)
				.stringWidth(GameScreen.charBuffer, 0, rankText.length()) / 2;

		Gfx.drawText(GameScreen.charBuffer, 0, rankText.length(), offx, 125);

		row++;

		// Each count in the table is shown out of getMaxScore(false), for example "7/20".
		String colon = new StringBuffer().append("/").append(state.getMaxScore(false)).toString();

		// Row 0 holds labels and row 1 the matching values, where null marks a bold heading. Row 2
		// holds the medal heading and the medal count out of getMaxScore(true).
		String[][] head = {
				{
						GameScreen.getText(260, state.language),
						GameScreen.getText(264, state.language),
						GameScreen.getText(269, state.language),
						GameScreen.getText(275, state.language),
						GameScreen.getText(280, state.language),
						GameScreen.getText(284, state.language),
						GameScreen.getText(269, state.language),
						GameScreen.getText(289, state.language),
						GameScreen.getText(294, state.language) },

				{
						null,
						new StringBuffer().append(state.hitCount).append(colon).toString(),
						new StringBuffer().append(state.goodCount).append(colon).toString(),
						new StringBuffer().append(state.missCount).append(colon).toString(),
						null,
						new StringBuffer().append(state.comboCount).append(colon).toString(),
						new StringBuffer().append(state.maxComboCount).append(colon).toString(),
						new StringBuffer().append(state.perfectCount).append(colon).toString(),
						new StringBuffer().append(state.rankCount).append(colon).toString() },

				{
						GameScreen.getText(299, state.language),
						new StringBuffer().append(GameScreen.getText(294, state.language))
								.append("  ").append(state.medalCount).append("/")
								.append(state.getMaxScore(true)).toString() } };

		int yy = state.resultTop + 39 - 3;

		// Battle types other than 1, 4 and 7 add a medal column at 55 percent of the width. Either
		// way row comes out as 1 before the table loop.
		if (state.battleType != 1 && state.battleType != 7 && state.battleType != 4) {
			int columnX = ScreenInfo.width * 55 / 100;
			((BitmapFont) state.textFont.data).bold = true;
			head[2][0].getChars(0, head[2][0].length(), GameScreen.charBuffer, 0);

			Gfx.drawText(GameScreen.charBuffer, 0, head[2][0].length(), columnX, yy + 26 - 3);

			((BitmapFont) state.textFont.data).bold = false;
			row++;

			head[2][1].getChars(0, head[2][1].length(), GameScreen.charBuffer, 0);

			Gfx.drawText(GameScreen.charBuffer, 0, head[2][1].length(), columnX, yy + 39 - 3);

			row -= 2;
		} else {
			row--;
		}

		int labelX = ScreenInfo.width / 10;

		// Rows are 13 pixels apart. A heading row is bold and preceded by a blank row. Values are
		// right-aligned to 45 percent of the width.
		for (int y = 0; y < head[0].length; y++) {

			if (head[1][y] == null) {
				((BitmapFont) state.textFont.data).bold = true;

				row++;
			}

			Gfx.drawText(head[0][y].toCharArray(), 0, head[0][y].length(), labelX, yy + row * 13 - 3);

			if (head[1][y] == null) {
				((BitmapFont) state.textFont.data).bold = false;
			} else {
				int valueX = ScreenInfo.width * 45 / 100 - ((BitmapFont) state.textFont.data)
						.stringWidth(head[1][y].toCharArray(), 0, head[1][y].length());

				Gfx.drawText(head[1][y].toCharArray(), 0, head[1][y].length(), valueX,
						yy + row * 13 - 3);
			}
			row++;
		}
	}

	/**
	 * Draws effect actor index into the back buffer at a slot x chosen by its type and the battle
	 * type, with its base kept inside the strip below y=165. It returns false only when the index
	 * is out of range or the entry is empty. It returns true without drawing when the type has no
	 * place in the current mode.
	 */
	public static final boolean drawActor(Graphics graphics, int percent, int index) {
		if (index >= 0 && state.effectActors.length > index && state.effectActors[index] != null) {
			Graphics backBuffer = GameScreen.getBackBuffer();
			int areaHeight = ScreenInfo.height - 165;
			short type = state.effectActorInfo[1][index];
			// Battle types 1, 4, 5, 6 and 7 map to modes 1 to 5, and all others to 0. The switch
			// below picks an x for each actor type and mode.
			int mode = 0;
			if (state.battleType == 1) {
				mode = 1;
			} else if (state.battleType == 4) {
				mode = 2;
			} else if (state.battleType == 5) {
				mode = 3;
			} else if (state.battleType == 6) {
				mode = 4;
			} else if (state.battleType == 7) {
				mode = 5;
			}
			int x = 0;
			switch (type) {
			case 0:
				if (mode == 3) {
					x = BattleState.nearLeftX;
					break;
				}
				if (mode == 2) {
					x = BattleState.farLeftX + 10;
					break;
				}
				if (mode == 5) {
					x = BattleState.edgeLeftX;
					break;
				}
				return true;
			case 1:
				if (mode != 0 && mode != 4) {
					if (mode == 5) {
						x = BattleState.nearRightX;
						break;
					}
					if (mode == 3) {
						x = BattleState.midRightX;
						break;
					}
					if (mode == 2) {
						x = BattleState.nearLeftX - 10;
						break;
					}
					if (mode == 1) {
						if (state.rivalActor != 0) {
							x = BattleState.centerX;
							break;
						}
						x = BattleState.edgeLeftX;
						break;
					}
					return true;
				}
				x = BattleState.centerX;
				break;
			case 2:
				if (mode == 5) {
					x = BattleState.farRightX;
					break;
				}
				if (mode >= 3) {
					x = BattleState.farLeftX;
					break;
				}
				return true;
			case 3:
				if (mode == 0) {
					x = BattleState.backX;
					break;
				}
				if (mode == 5) {
					x = BattleState.edgeRightX;
					break;
				}
				if (mode != 1 && mode < 3) {
					return true;
				}
				x = BattleState.frontX;
				break;
			case 29708:
				x = BattleState.bossX;
				break;
			default:
				break;
			}
			// Fits the actor's base into the strip. A height of 320 gives bottom 147. Baseline 150
			// makes y -3, and with offsetY -20 the top would fall above 0, so y becomes 20 and
			// then 185 after the 165 offset.
			int bottom = areaHeight;
			bottom -= 8;
			int y;
			if ((y = bottom - state.effectActors[index].getBaseline())
					- Math.abs(state.effectActors[index].getOffsetY()) < 0) {
				y += Math.abs(state.effectActors[index].getOffsetY()) - y;
			}
			// Actor types above 1 face the other way, except in battle type 7.
			boolean flip = false;
			if (type > 1 && state.battleType != 7) {
				flip = true;
			}
			// Drawing goes to the back buffer; the previous target is restored after the actor is
			// flushed.
			Graphics previous = Gfx.setGraphics(backBuffer);
			if (ScreenInfo.height < 160 && state.effectActorInfo[0][index] == 29705) {
				y += 2;
			}
			y += 165;
			state.effectActors[index].draw(x, y, flip, false);
			state.effectActors[index].flush();
			Gfx.setGraphics(previous);
			return true;
		}
		return false;
	}

	/**
	 * Draws the answer box at y on the track line of length chars from start in f. lastWord boxes
	 * the last word, and otherwise the "(...)" span. current draws the dot over the box.
	 */
	private static final void drawLabel(Graphics graphics, int y, char[] f, short start,
			short length, boolean lastWord, boolean current, boolean enable) {

		int s = 0;

		int strEnd = 0;

		if (lastWord) {

			// n1 is the first character after the last space, so for "to the park" it is 7. s is
			// the word's x and strEnd its width.
			int n1 = GameScreen.lastIndexOf(f, ' ', length - 1 + start, start) + 1;

			s = ((BitmapFont) state.textFont.data).stringWidth(f, start, n1 - start) + 26;

			strEnd = ((BitmapFont) state.textFont.data).stringWidth(f, n1,
					length + start - n1);

			if (state.choiceStart == -1L) {
				graphics.setColor(145850);
			} else {
				graphics.setColor(palette[colorIndex]);
			}

			drawTextBox(graphics, s, y, strEnd);

			if (enable) {
				if (ResourceLoader.getQuality() > 2) {
					GameScreen.setFont((BitmapFont) state.largeFont.data);
				} else {
					GameScreen.setFont((BitmapFont) state.battleFont.data);
				}

				int index;
				// The last underscore is turned into a space while the answer is drawn. It is put
				// back afterwards because lineText is shared and read again later and on every
				// later frame.
				if ((index = GameScreen.lastIndexOf(f, '_', start + length - 1, n1)) != -1) {
					f[index] = ' ';
				}

				Gfx.drawText(f, n1, length + start - n1, s, y + 1);

				GameScreen.setFont((BitmapFont) state.textFont.data);

				if (index != -1) {
					f[index] = '_';
				}
			}
			if (current) {

				drawIcon(graphics, (byte) 1, s + strEnd / 2, 12, 0);
			}
		} else {

			int index;
			if ((index = GameScreen.indexOf(f, '(', start, length)) >= 0) {

				s = ((BitmapFont) state.textFont.data).stringWidth(f, start, index - start)
						+ 26;

				int index2;
				if ((index2 = GameScreen.indexOf(f, ')', start, length)) >= 0) {
					strEnd = ((BitmapFont) state.textFont.data).stringWidth(f, index,
							index2 - index + 1);

					if (state.choiceStart == -1L) {
						graphics.setColor(145850);
					} else {
						graphics.setColor(palette[colorIndex]);
					}

					// With a target the box is drawn, and in mode 2 the unit label too. Without
					// one, mode 2 shows the result label and a clear or fail message, and other
					// modes color the box by the selected choice's result.
					if (!state.targetMissing) {

						drawTextBox(graphics, s, y, strEnd);

						if (enable) {

							if (ResourceLoader.getQuality() > 2) {
								GameScreen.setFont((BitmapFont) state.largeFont.data);
							} else {
								GameScreen.setFont((BitmapFont) state.battleFont.data);
							}

							if (state.playMode == 2) {
								drawUnitLabel(graphics, state.stage, s, y + 1, strEnd);
							}

							GameScreen.setFont((BitmapFont) state.textFont.data);
						}
					} else if (state.playMode == 2) {

						drawUnitLabel(graphics, state.stage, s, y + 1, strEnd);

						int msgId;
						String msg;
						int msgx;

						if (state.isCleared()) {

							msgId = 95;
							GameScreen.charCount = (msg = GameScreen.getText(95, state.language)).length();
							msg.getChars(0, GameScreen.charCount, GameScreen.charBuffer, 0);
							msgx = ((BitmapFont) state.textFont.data).stringWidth(GameScreen.charBuffer, 0,
									GameScreen.charCount) + 1;
						} else {

							msgId = 89;
							GameScreen.charCount = (msg = GameScreen.getText(89, state.language)).length();
							msg.getChars(0, GameScreen.charCount, GameScreen.charBuffer, 0);
							msgx = ((BitmapFont) state.textFont.data).stringWidth(GameScreen.charBuffer, 0,
									GameScreen.charCount) + 1;
						}

						// The message is drawn once per layer-1 bit 16384, twice one pixel apart.
						// Text 101 or 81 still on screen has its areas restored first.
						if (!hasFlag((byte) 1, 16384)) {

							if (state.shownMessageId == 101 || state.shownMessageId == 81) {

								drawFrameMask(Gfx.getGraphics(), 16);
								drawFrameMask(Gfx.getGraphics(), 32768);
							}

							state.shownMessageId = msgId;

							drawFrameMask(Gfx.getGraphics(), 16384);

							int ox = (ScreenInfo.width - msgx) / 2;
							String str = msg;
							drawTextAt(msg, ox);

							drawTextAt(str, ox + 1);

							setFlag((byte) 1, 16384);
						}
					} else {
						byte currentStage = state.stage;
						short choice = state.selectedChoice;

						if (state.choiceLayout[currentStage] != null) {

							int width = state.choiceLayout[currentStage][0];
							int slot;

							// Key codes map to slots only when the layout has that many slots.
							// Otherwise nothing is drawn.
							if (choice == 2 && width > 0) {
								slot = 0;
							} else if (choice == 8 && width > 1) {
								slot = 1;
							} else if (choice == 4 && width > 2) {
								slot = 2;
							} else if (choice == 16 && width > 3) {
								slot = 3;
							} else {
								slot = -1;
							}

							if (slot != -1) {

								byte result = state.getChoiceResult(currentStage, choice, false);

								// Network play treats result 2 as result 1 for the box color.
								if (BattleState.networkMode && result == 2) {
									result = 1;
								}

								if (1 == result) {
									graphics.setColor(16711680);
								} else if (2 == result) {
									graphics.setColor(15778315);
								} else if (3 == result) {
									graphics.setColor(65280);
								} else {
									graphics.setColor(11184810);
								}

								drawTextBox(graphics, s, y, strEnd);

								int ix = s + strEnd / 2;

								state.choiceLabels[currentStage][slot].getChars(0,
										state.choiceLabels[currentStage][slot].length(),
										GameScreen.charBuffer, 0);

								int ox = ix - ((BitmapFont) state.textFont.data).stringWidth(
										GameScreen.charBuffer, 0,
										state.choiceLabels[currentStage][slot].length()) / 2;

								Gfx.drawText(GameScreen.charBuffer, 0,
										state.choiceLabels[currentStage][slot].length(), ox,
										y);
							}
						}
					}

					// The current box stores its centre and width in state and gets the dot above
					// it.
					if (current) {

						state.labelCenterX = s + strEnd / 2;
						state.labelWidth = strEnd;

						drawIcon(graphics, (byte) 1, s + strEnd / 2, 12, 0);
					}
				}
			}
		}

		// The first non-current call after the final line is reached erases the dot above the box
		// once.
		if (!current && state.finalLineReached && !state.markerCleared) {

			int w = ((Image) dotSprite.data).getWidth();
			int h = ((Image) dotSprite.data).getHeight();

			int offSet = s + strEnd / 2 - w / 2;

			GameScreen.restoreBackground(graphics, offSet - 1, 11, w + 2, h, offSet - 1, 11);

			state.markerCleared = true;
			return;
		}

		// After the deadline, outside mode 2, the strip at y=24 between the last marker and the
		// box start is restored.
		if (!current && state.markerCleared && state.elapsed > state.deadline && state.playMode != 2) {
			int offSet;

			if ((offSet = state.markerLastX - ((Image) arrowSprite.data).getWidth() / 2) < 3) {
				offSet = 3;
			}

			if (offSet < s) {
				GameScreen.restoreBackground(graphics, offSet - 3, 24, s - offSet, 6, offSet - 3, 24);
			}
		}
	}

	/**
	 * Draws the line of length chars from start with a gap for the boxed part. lastWord = false
	 * skips "(...)" and draws the text on both sides of it. lastWord = true stops before the last
	 * word.
	 */
	private static final void drawSplitText(char[] f, int start, int length, int x, int yPos,
			boolean lastWord) {

		BitmapFont bfont = (BitmapFont) state.textFont.data;

		int u_seen = 0;
		int end = -1;
		int middle = -1;
		int v1 = 0;

		// Finds the bracketed span. For "I (go) home" the '(' at 2 gives end 1 and the ')' at 5
		// gives middle 6, so "I" is drawn at x 26 and " home" at 26 plus the width of "I (go)".
		if (!lastWord) {

			for (int i = 0; i < length; i++) {
				if (f[start + i] == '(') {
					end = i - 1;
				}
				if (f[start + i] == ')') {
					middle = i + 1;
					v1 = i;
					break;
				}
			}

			v1 = bfont.stringWidth(f, start, v1 + 1);
		} else {
			// Scans backward for the space before the last word. For a line whose last word
			// follows a space at index 6, only the first 6 characters are drawn.
			for (int i = length; i >= 0; i--) {
				if (f[start + i] == ' ') {
					if (u_seen != 0) {
						end = i;
						break;
					}
				} else {
					u_seen = 1;
				}
			}
		}
		// Nothing is drawn without a '(' before it or a space before the last word.
		if (end >= 0) {
			Gfx.drawText(f, start, end, 26, yPos);

			if (!lastWord) {
				Gfx.drawText(f, start + middle, length - middle, v1 + 26, yPos);
			}
		}
	}

	private static final void drawTextBox(Graphics graphics, int x, int y, int width) {
		drawBarBackground(graphics, x, y, width, false);
	}

	/**
	 * Draws a box with end caps around width w at xStart, filled in the current color. frm picks
	 * the frame sprite over the plain label sprite. A box wider than two caps gets a middle piece
	 * from the sprite.
	 */
	private static final void drawBarBackground(Graphics graphics, int xStart, int yPos, int w,
			boolean frm) {
		int h;
		int refw;

		if (frm) {
			h = ((Image) frameLabelSprite.data).getHeight();
			refw = ((Image) frameLabelSprite.data).getWidth();
		} else {
			h = ((Image) labelSprite.data).getHeight();
			refw = ((Image) labelSprite.data).getWidth();
		}

		// The box widens by 4 pixels each side. x 50 and width 40 give a fill from 43, 54 wide;
		// with 20-pixel caps the right cap starts at 46 + 48 - 20 + 3 = 77 and ends at 97, the
		// fill's right edge.
		xStart -= 4;

		w += 8;

		graphics.setClip(xStart - 4, yPos - 1, w + 8, h + 2);

		graphics.fillRect(xStart - 3, yPos, w + 6, h);

		if (frm) {
			Gfx.drawSprite(frameLabelSprite, xStart - 3, yPos);
		} else {
			Gfx.drawSprite(labelSprite, xStart - 3, yPos);
		}

		if (frm) {

			if (w + 6 > ((Image) frameLabelSprite.data).getWidth() << 1) {

				int factor = w + 6 - (((Image) frameLabelSprite.data).getWidth() << 1);

				Gfx.drawRegion(frameLabelSprite, ((Image) frameLabelSprite.data).getWidth() - factor,
						0, factor, h, 3, xStart - 3 + ((Image) frameLabelSprite.data).getWidth(), yPos);

				refw = ((Image) frameLabelSprite.data).getWidth();
			}
		} else if (w + 6 > ((Image) labelSprite.data).getWidth() << 1) {

			int factor = w + 6 - (((Image) labelSprite.data).getWidth() << 1);

			Gfx.drawRegion(labelSprite, ((Image) labelSprite.data).getWidth() - factor, 0, factor, h,
					3, xStart - 3 + ((Image) labelSprite.data).getWidth(), yPos);

			refw = ((Image) labelSprite.data).getWidth();
		}

		int rightX = xStart + (w - refw) + 3;

		if (frm) {

			Gfx.drawRegion(frameLabelSprite, 0, 0, refw, h, 3, rightX, yPos);
		} else {

			Gfx.drawRegion(labelSprite, 0, 0, refw, h, 3, rightX, yPos);
		}

		// The clip is reset to full width above the bottom 8 rows, whatever the caller had set.
		graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height - 8);
	}

	/**
	 * Boxes label 0 of the stage in a neutral color. With no target it switches to a result color:
	 * label 1 when cleared, label 0 otherwise.
	 */
	private static final void drawUnitLabel(Graphics graphics, byte n, int x, int y,
			int width) {
		if (state.choiceLayout[n] != null) {
			int slot = 0;

			if (state.targetMissing) {
				if (state.isCleared()) {
					graphics.setColor(65280);
					slot = 1;
				} else {
					graphics.setColor(16711680);
				}
			} else {
				graphics.setColor(145850);
			}

			drawTextBox(graphics, x, y - 1, width);

			int xx = x + width / 2;

			state.choiceLabels[n][slot].getChars(0, state.choiceLabels[n][slot].length(),
					GameScreen.charBuffer, 0);

			int ox = xx - ((BitmapFont) state.textFont.data).stringWidth(GameScreen.charBuffer, 0,
					state.choiceLabels[n][slot].length()) / 2;

			Gfx.drawText(GameScreen.charBuffer, 0, state.choiceLabels[n][slot].length(), ox,
					y);
		}
	}

	/**
	 * All single-line messages share y=115.
	 */
	private static final void drawTextAt(String str, int x) {

		str.getChars(0, str.length(), GameScreen.charBuffer, 0);
		Gfx.drawText(GameScreen.charBuffer, 0, str.length(), x, 115);
	}

	/**
	 * Computes (120 - width)/2: a 40-pixel text starts at x 40.
	 */
	private static final void drawCenteredText(String str) {

		str.getChars(0, str.length(), GameScreen.charBuffer, 0);

		int ox = 120 - ((BitmapFont) state.textFont.data).stringWidth(GameScreen.charBuffer, 0,
				str.length());

		drawTextAt(str, ox / 2);
	}

	/**
	 * Draws a one-pixel outline and fills the inside with a gradient repeated every 4 pixels
	 * across. The height is cut so the box ends above the bottom 8 rows, and the caller's clip is
	 * restored afterwards.
	 */
	public static final void drawFramedImage(Graphics graphics, int left, int top, int width,
			int height, int color) {

		if (top + height >= ScreenInfo.height - 8) {
			height = ScreenInfo.height - 8 - top - 1;
		}

		graphics.setColor(16777215);
		graphics.drawRect(left - 1, top - 1, width + 1, height + 1);

		int oX = graphics.getClipX();
		int oY = graphics.getClipY();
		int oW = graphics.getClipWidth();
		int oH = graphics.getClipHeight();

		graphics.setClip(left, top, width, height);

		Image image = Gfx.createGradient(height, color);

		for (int i = left; i < left + width; i += 4) {
			graphics.drawImage(image, i, top, 0);
		}

		graphics.setClip(oX, oY, oW, oH);
	}

	/**
	 * Paints the pre-battle screen: logo, background and actor portraits with names. Progress is
	 * reported between loads, with the caller's graphics swapped in for each showProgress. A false
	 * result from showProgress ends drawing at once.
	 */
	public static final void drawLoadingScreen(Graphics graphics) {
		Graphics g = Gfx.getGraphics();
		Gfx.setGraphics(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);

		int k;
		// A progress of -1 starts at 0, otherwise 5 is added, so 30 becomes 35.
		if ((k = GameScreen.getLoadProgress()) == -1) {
			k = 0;
		} else {
			k += 5;
		}

		GameScreen.setLoadStep(48);

		Gfx.setGraphics(g);
		int offset = k;
		if (!GameScreen.showProgress(k)) {
			return;
		}

		Gfx.setGraphics(graphics);

		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);

		Image logo;
		int logoWidth = (logo = (Image) ((Resource) ResourceLoader.instance.load(28676, (byte) 1, 0)).data)
				.getWidth();
		int logoHeight = logo.getHeight();
		// The logo is centred in viewWidth, then moved 7 left.
		int logoX = (GameScreen.viewWidth - logoWidth >> 1) - 7;
		byte logoY = (byte) (FrameInfo.logoBottom - FrameInfo.logoTop >> 1);

		if (state.backgroundId != 0) {
			int bgId = BattleState.backgroundResourceId(state.backgroundId);
			Image background = (Image) ((Resource) ResourceLoader.instance.load(bgId, (byte) 1, 0)).data;
			state.bgWidth = background.getWidth();
			state.bgHeight = background.getHeight();
			state.bgX = ScreenInfo.width - state.bgWidth >> 1;
			// The background is centred between the logo's bottom and the bottom 8 rows. Its
			// bounds are stored for placing the names and emblem later.
			state.bgY = logoY + logoHeight
					+ (ScreenInfo.height - logoY - logoHeight - 8 - state.bgHeight >> 1);
			graphics.drawImage(background, state.bgX, state.bgY, 0);
			Gfx.setGraphics(g);
			if (!GameScreen.showProgress(offset += 10 - GameScreen.getLoadProgress() / 10)) {
				return;
			}
			Gfx.setGraphics(graphics);
		}

		graphics.drawImage(logo, logoX, logoY, 0);
		Graphics saved = g;

		// Battle type 7 prepares the ending and shows text 70 centred below the background.
		if (state.battleType == 7) {
			state.prepareEnding((byte) 0);
			if (GameScreen.isCancelled()) {
				return;
			}
			String text = GameScreen.getText(70, state.language);
			drawAlignedText(graphics, text, (byte) 104, 0, 0);
		} else if (state.rivalActor == 0) {
			if (state.partnerActor == 0) {
				// One actor shares the remaining progress in two steps. Its 75x90 frame sits a
				// quarter across and two thirds down, and its name and text 63 go under the
				// background.
				int step = (100 - offset) / 2;
				Actor actor = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.playerActor), (byte) 0, 0);
				int frameX = ScreenInfo.width - 75 >> 2;
				int frameY = (ScreenInfo.height - 90 << 1) / 3;
				int actorX = frameX + 37;
				int actorY = frameY + 90 - actor.getHeight();
				Gfx.setGraphics(saved);
				if (!GameScreen.showProgress(offset + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				drawFramedImage(graphics, frameX, frameY, 75, 90, 16711680);
				actor.draw(actorX, actorY, false, false);
				if (ScreenInfo.height < 300) {
					drawStringAt(graphics, new StringBuffer().append(state.getActorName(state.playerActor))
							.append("\n").append(GameScreen.getText(63, state.language)).toString(),
							state.bgX + 2, state.bgY + state.bgHeight);
				} else {
					drawStringAt(graphics, new StringBuffer().append(state.getActorName(state.playerActor))
							.append("\n").append(GameScreen.getText(63, state.language)).toString(),
							state.bgX + 2, state.bgY + state.bgHeight + 2);
				}
			} else {
				// Player plus partner use four steps. The frame comes from the partner's bounds,
				// and both actors are clipped to the frame's bottom.
				int step = (100 - offset) / 4;
				Actor playerActor = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.playerActor), (byte) 0, 0);
				Gfx.setGraphics(saved);
				int progress;
				if (!GameScreen.showProgress(progress = offset + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				Actor partnerActor;
				int frameLeft = (partnerActor = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.partnerActor), (byte) 0, 0)).getLeft()
						+ (partnerActor.getRight() - partnerActor.getLeft()) / 10;
				int frameTop = partnerActor.getTop();
				int frameHeight = partnerActor.getHeight() - frameTop;
				int frameWidth = partnerActor.getRight() - frameLeft
						- (partnerActor.getRight() - frameLeft) / 10;
				int baseX = ScreenInfo.width - 75 >> 1;
				int baseY = (ScreenInfo.height - 90 << 1) / 3;
				Gfx.setGraphics(saved);
				if (!GameScreen.showProgress(progress += step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				int frameX = frameLeft + baseX;
				int frameY = frameTop + baseY;
				drawFramedImage(graphics, frameX, frameY, frameWidth, frameHeight, 16711680);
				int playerX = baseX + 25;
				int playerY = baseY + 1;
				// A player shorter than the frame is moved down so its feet line up with the frame
				// bottom.
				if (playerActor.getHeight() < frameHeight) {
					playerY = baseY + partnerActor.getTop() + 1 + frameHeight - playerActor.getHeight();
				}
				int partnerX = baseX - 15;
				int partnerY = baseY + 1;
				Actor playerDraw = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.playerActor), (byte) 0, 0);
				GameScreen.saveClip();
				GameScreen.setClipBounds((short) 0, (short) ScreenInfo.width,
						(short) (frameY + frameHeight + 1));
				playerDraw.draw(playerX, playerY, false, false);
				GameScreen.restoreClip();
				Gfx.setGraphics(saved);
				if (!GameScreen.showProgress(progress += step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				Actor partnerDraw = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.partnerActor), (byte) 0, 0);
				GameScreen.saveClip();
				GameScreen.setClipBounds((short) 0, (short) ScreenInfo.width,
						(short) (frameY + frameHeight + 1));
				partnerDraw.draw(partnerX, partnerY, false, false);
				GameScreen.restoreClip();
				Gfx.setGraphics(saved);
				if (!GameScreen.showProgress(progress + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				if (ScreenInfo.height < 300) {
					drawStringAt(graphics, new StringBuffer().append(state.getActorName(state.partnerActor))
							.append("\n").append(state.getActorName(state.playerActor)).toString(),
							state.bgX + 2, state.bgY + state.bgHeight + 2);
				} else {
					drawStringAt(graphics, new StringBuffer().append(state.getActorName(state.partnerActor))
							.append("\n").append(state.getActorName(state.playerActor)).toString(),
							state.bgX + 2, state.bgY + state.bgHeight);
				}
			}
		} else {
			// Each actor reports two steps: 8 for four actors, 6 for three, 4 for two. An offset
			// of 20 with both partners gives 80/8 = 10 per step.
			int step;
			if (state.partnerActor != 0 && state.rivalPartnerActor != 0) {
				step = (100 - offset) / 8;
			} else if (state.partnerActor == 0 && state.rivalPartnerActor == 0) {
				step = (100 - offset) / 4;
			} else {
				step = (100 - offset) / 6;
			}
			// The player side frame sits top-left under the logo and the rival frame bottom-right
			// above the bottom 8 rows, both 75x90.
			int leftX = ScreenInfo.width / 15;
			int leftY = logoY + logoHeight + ScreenInfo.height / 15;
			int rightX = ScreenInfo.width - leftX - 75;
			int rightY = ScreenInfo.height - 8 - 1 - ScreenInfo.height / 15 - 90;
			drawFramedImage(graphics, leftX, leftY, 75, 90, 16711680);
			drawFramedImage(graphics, rightX, rightY, 75, 90, 11495608);
			int partnerX = 0;
			if (state.partnerActor != 0) {
				partnerX = leftX + 57;
				int partnerY = leftY;
				Actor actor = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.partnerActor), (byte) 0, 0);
				Gfx.setGraphics(saved);
				int progress;
				if (!GameScreen.showProgress(progress = offset + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				// Actors shorter than 90 are moved down to stand on the frame bottom.
				if (actor.getHeight() < 90) {
					partnerY += 90 - actor.getHeight();
				}
				GameScreen.saveClip();
				GameScreen.setClipBounds((short) leftX, (short) ScreenInfo.width, (short) (leftY + 90));
				actor.draw(partnerX, partnerY, false, false);
				GameScreen.restoreClip();
				Gfx.setGraphics(saved);
				if (!GameScreen.showProgress(offset = progress + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
			}
			int actorX;
			if (state.partnerActor != 0) {
				actorX = partnerX - 37;
			} else {
				actorX = leftX + 37;
			}
			Actor actor = (Actor) ResourceLoader.instance.load(
					BattleState.actorResourceId(state.playerActor), (byte) 0, 0);
			int actorY = leftY + 10;
			Gfx.setGraphics(saved);
			int progress;
			if (!GameScreen.showProgress(progress = offset + step)) {
				return;
			}
			Gfx.setGraphics(graphics);
			if (actor.getHeight() < 90) {
				actorY += 90 - actor.getHeight();
			}
			GameScreen.saveClip();
			GameScreen.setClipBounds((short) leftX, (short) ScreenInfo.width, (short) (leftY + 90));
			actor.draw(actorX, actorY, false, false);
			GameScreen.restoreClip();
			Gfx.setGraphics(saved);
			int rivalProgress;
			if (!GameScreen.showProgress(rivalProgress = progress + step)) {
				return;
			}
			Gfx.setGraphics(graphics);
			if (state.rivalPartnerActor != 0) {
				actorX = rightX + 10;
				int rivalPartnerY = rightY;
				int pose = 0;
				if (BattleState.actorResourceId(state.rivalPartnerActor) == 29705) {
					pose = 2;
				}
				Actor rivalPartner = (Actor) ResourceLoader.instance.load(
						BattleState.actorResourceId(state.rivalPartnerActor), (byte) 0, pose);
				Gfx.setGraphics(saved);
				int partnerProgress;
				if (!GameScreen.showProgress(partnerProgress = rivalProgress + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
				if (rivalPartner.getHeight() < 90) {
					rivalPartnerY += 90 - rivalPartner.getHeight();
				}
				GameScreen.saveClip();
				GameScreen.setClipBounds((short) 0, (short) (rightX + 75), (short) (rightY + 90));
				rivalPartner.draw(actorX, rivalPartnerY, true, false);
				GameScreen.restoreClip();
				Gfx.setGraphics(saved);
				if (!GameScreen.showProgress(rivalProgress = partnerProgress + step)) {
					return;
				}
				Gfx.setGraphics(graphics);
			}
			if (state.rivalPartnerActor != 0) {
				actorX += 37;
			} else {
				actorX = rightX + 37;
			}
			Actor rival = (Actor) ResourceLoader.instance.load(
					BattleState.actorResourceId(state.rivalActor), (byte) 0, 0);
			int rivalY = rightY;
			Gfx.setGraphics(saved);
			int lastProgress;
			if (!GameScreen.showProgress(lastProgress = rivalProgress + step)) {
				return;
			}
			Gfx.setGraphics(graphics);
			if (rival.getHeight() < 90) {
				rivalY += 90 - rival.getHeight();
			}
			GameScreen.saveClip();
			GameScreen.setClipBounds((short) 0, (short) (rightX + 75), (short) (rightY + 90));
			rival.draw(actorX, rivalY, true, false);
			GameScreen.restoreClip();
			Gfx.setGraphics(saved);
			if (!GameScreen.showProgress(lastProgress + step)) {
				return;
			}
			Gfx.setGraphics(graphics);
			// Player-side names end at the background's right edge above it, stacked upward for a
			// partner. Rival names go under the background.
			if (state.partnerActor == 0) {
				drawAlignedText(graphics, state.getActorName(state.playerActor), (byte) 109,
						state.bgX + state.bgWidth, state.bgY - Gfx.fontHeight());
			} else {
				drawAlignedText(graphics, state.getActorName(state.partnerActor), (byte) 109,
						state.bgX + state.bgWidth, state.bgY - Gfx.fontHeight());
				drawAlignedText(graphics, state.getActorName(state.playerActor), (byte) 109,
						state.bgX + state.bgWidth, state.bgY - 2 * Gfx.fontHeight());
			}
			if (state.rivalPartnerActor == 0) {
				drawStringAt(graphics, state.getActorName(state.rivalActor), state.bgX,
						state.bgY + state.bgHeight);
			} else {
				drawStringAt(graphics, state.getActorName(state.rivalPartnerActor), state.bgX,
						state.bgY + state.bgHeight);
				drawStringAt(graphics, state.getActorName(state.rivalActor), state.bgX,
						state.bgY + state.bgHeight + Gfx.fontHeight());
			}
			// The emblem is loaded for battle types 2, 3, 5, 6, or 1 with a rival, centred on the
			// background, then handed back to ImageCache.
			if ((state.battleType == 3 || state.battleType == 2 || state.battleType == 5
					|| state.battleType == 6 || state.battleType == 1 && state.rivalActor != 0)
					&& emblemSprite == null) {
				emblemSprite = ImageCache.load((short) 12292, 1);
			}
			Gfx.drawSprite(emblemSprite,
					state.bgX + (state.bgWidth - ((Image) emblemSprite.data).getWidth() >> 1),
					state.bgY + (state.bgHeight - ((Image) emblemSprite.data).getHeight() >> 1));
			emblemSprite = ImageCache.release(emblemSprite.id);
		}
		Gfx.setGraphics(saved);
		GameScreen.showProgress(100);
	}

	private static final void drawStringAt(Graphics graphics, String str, int x, int y) {

		drawWrappedString(graphics, str.toCharArray(), x, y);
	}

	/**
	 * Draws at x and y, 8 higher on screens under 300 tall. Text wider than the screen is split
	 * into two centred lines at the space nearest the middle, and then x is not used.
	 */
	private static final void drawWrappedString(Graphics graphics, char[] buffer, int x,
			int y) {
		if (ScreenInfo.height < 300) {
			y -= 8;
		}

		Graphics previous = Gfx.setGraphics(graphics);
		int width = Gfx.textWidth(buffer, 0, buffer.length);

		if (width > ScreenInfo.width) {
			// split at the space nearest to the middle
			int closest = -1;
			int secondClosest = -1;
			int mid = buffer.length / 2;

			for (int i = mid; i > -1; i--) {
				if (buffer[i] == ' ') {
					closest = i;
					i = -1;
				}
			}

			for (int i = mid + 1; i < buffer.length; i++) {
				if (buffer[i] == ' ') {
					secondClosest = i;
					i = buffer.length;
				}
			}

			// Ties go to the later space: with mid 10 and spaces at 7 and 14, both distances are
			// 3, so the split is at 14.
			int chosen = mid - closest < secondClosest - (mid + 1) ? closest : secondClosest;

			Gfx.drawText(buffer, 0, chosen, ScreenInfo.width - Gfx.textWidth(buffer, 0, chosen) >> 1,
					y);
			Gfx.drawText(buffer, chosen + 1, buffer.length - chosen - 1,
					ScreenInfo.width - Gfx.textWidth(buffer, chosen + 1,
							buffer.length - (chosen + 1)) >> 1,
					y + Gfx.fontHeight() - 2);
		} else {
			Gfx.drawText(buffer, 0, buffer.length, x, y);
		}

		Gfx.setGraphics(previous);
	}

	/**
	 * Places text relative to the background. Codes 100 to 102 centre it vertically above the
	 * background and 103 to 105 below it, at left, centre and right with a margin of one seventh.
	 * 106 and 107 centre it on x, and 109 right-aligns it to end at x. The result is offset by x
	 * and y.
	 */
	private static final void drawAlignedText(Graphics graphics, String str, byte position,
			int x, int y) {

		char[] buffer = str.toCharArray();
		int width = Gfx.textWidth(buffer, 0, buffer.length);
		int height = Gfx.fontHeight();

		// Text with a newline counts as two font heights plus one for vertical centring.
		if (str.indexOf("\n") != -1) {
			height = (height << 1) + 1;
		}

		int ox;
		int oy;

		switch (position) {
		case 100:
			ox = ScreenInfo.width / 7;
			oy = state.bgY - height >> 1;
			break;
		case 101:
			ox = ScreenInfo.width - width >> 1;
			oy = state.bgY - height >> 1;
			break;
		case 102:
			ox = ScreenInfo.width - ScreenInfo.width / 7 - width;
			oy = state.bgY - height >> 1;
			break;
		case 103:
			ox = ScreenInfo.width / 7;
			oy = state.bgY + state.bgHeight
					+ (ScreenInfo.height - (state.bgY + state.bgHeight + 8) - height >> 1);
			break;
		case 104:
			ox = ScreenInfo.width - width >> 1;
			oy = state.bgY + state.bgHeight
					+ (ScreenInfo.height - (state.bgY + state.bgHeight + 8) - height >> 1);
			break;
		case 105:
			ox = ScreenInfo.width - ScreenInfo.width / 7 - width;
			oy = state.bgY + state.bgHeight
					+ (ScreenInfo.height - (state.bgY + state.bgHeight + 8) - height >> 1);
			break;
		case 106:
			ox = -(width >> 1);
			oy = state.bgY - height >> 1;
			break;
		case 107:
			ox = -(width >> 1);
			oy = state.bgY + state.bgHeight
					+ (ScreenInfo.height - (state.bgY + state.bgHeight + 8) - height >> 1);
			break;
		case 109:
			ox = -width;
			oy = 0;
			break;
		default:
			ox = 0;
			oy = 0;
			break;
		}

		drawWrappedString(graphics, buffer, ox + x, oy + y);
	}
}
