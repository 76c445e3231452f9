/*
 * Runs a tick-driven menu screen as a static state machine. setAction and setNextAction map key
 * codes to actions and dispatch them on the current mode, tick advances that mode's animation, and
 * render draws the background, an animated character sprite, a text panel or a character grid.
 * Modes chain through setMode and nextMode; each setMode restarts frameCount and the sprite
 * position and usually starts a new frame route. While SELECT is held, a shake mode bounces the
 * sprite between walls, then picks a weighted random text for the chosen slot. User lists live in
 * preallocated StringBuffers, feed GameCanvas menus, and are saved and loaded in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is held in static fields. Constructing an instance only resets the slot count and
 * background index and allocates the list buffers.
 */
public final class MenuScreens
{
	public MenuScreens(GameMidlet midlet)
	{
		// slotCount goes back to 4, meaning no user lists exist until addList or load adds them.
		MenuScreens.reset();

		// The list StringBuffers must exist before addList, renameList or load write into
		// them.
		MenuScreens.initLists(); // buffers for slot 4
	}

	// maps game key codes to menu actions
	private static int mapKey(int key)
	{
		// Codes 299 and 304 both become SELECT. Any other code is returned as it is, so 0 stays
		// ACTION_NONE.
		switch (key) 
		{
			case 299:
			case 304:
			{
				return ACTION_SELECT;
			}
			case 300:
			{
				return ACTION_UP;
			}
			case 301:
			{
				return ACTION_DOWN;
			}
			case 302:
			{
				return ACTION_LEFT;
			}
			case 303:
			{
				return ACTION_RIGHT;
			}
			case 305:
			{
				return ACTION_BACK;
			}
		}
		// The ACTION_ constants start at 700, so an unmapped key code cannot collide with them.
		return key;
	}

	public static void resetActions()
	{
		// Both pending actions are cleared together, so neither handleInput nor update sees a
		// stale key.
		action = nextAction = ACTION_NONE;
	}

	public static void setAction(int key)
	{
		// A primary key event is dispatched at once rather than waiting for the next tick.
		action = mapKey(key);
		if (action == ACTION_BACK) 
		{

			// Back from the select grid resumes the menu. During the load animation it changes no
			// screen and only clears the actions. Every other mode returns to the root menu.
			if (mode == MODE_OPEN_SELECT) 
			{
				GameCanvas.resumeMenu();
			} 
			else if (mode != MODE_LOAD_ANIM) 
			{
				GameCanvas.goToRootMenu();
			}

			// Actions are cleared so that update never sees BACK on a later tick.
			resetActions();
			return;
		}

		if (action != ACTION_NONE) 
		{
			handleInput();
			// Only the latest key event of either kind stays pending; a primary action drops any
			// secondary one.
			nextAction = ACTION_NONE;
		}
	}

	public static void setNextAction(int key)
	{
		nextAction = mapKey(key);
		if (nextAction != ACTION_NONE)
		{
			handleNextAction();
			// Mirrors setAction: a secondary key event replaces the primary action.
			action = ACTION_NONE;
		}
	}

	public static void tick()
	{
		// Each call is one animation tick; all timing in this class counts these ticks.
		MenuScreens.update();
	}
	
	/**
	 * Slot values 4 and above select list slot-4 and are all stored as slot 4.
	 */
	public static void selectSlot(int slot)
	{
		MenuScreens.slot = slot;
		if (MenuScreens.slot >= 4) 
		{
			// Example: slot 6 selects list 2 for slot 4 and stores slot 4.
			setListIndex(MenuScreens.slot - 4);
			MenuScreens.slot = 4;
		}
		setMode(MODE_START_ANIM);
	}

	private static void setMode(int modeId)
	{
		// Every mode change restarts the per-mode tick counter and moves the sprite back to its
		// rest position for the current stage.
		mode = modeId;
		frameCount = 0;
		resetScroll();

		switch (mode)
		{
			case MODE_IDLE:
			{
				resetActions();
				return;
			}
			case MODE_START_ANIM:
			{
				// stage is set to 0 before resetScroll, so the sprite starts at the centre
				// position (29<<7, 45<<7) rather than the stage-10 corner.
				stage = 0;
				// Both flags are raised so the next WISHER and NEW_PROPERTY visits wrap their text
				// once.
				firstVisit = true;
				newSession = true;
				resetScroll();
				// Starts a random route 13..22, each with a start and end frame but no loop. Its
				// 10000-tick wait is never used because those routes skip the loop step. The route
				// keeps running into MODE_IDLE, which schedules nothing.
				scheduleNext();
			}
			// falls through
			case MODE_LOAD_ANIM:
			{
				// START_ANIM falls through to here, so both animation modes begin with no pending
				// key.
				resetActions();
				break;
			}
			case MODE_WISHER:
			{
				resetActions();
				if (firstVisit) 
				{
					// Text is wrapped only on the first visit after START_ANIM. Returns from
					// WISHER2INTRO reuse the wrapped lines and only recompute the panel height.
					wrapPanelText(slotItemId[slot]);
					firstVisit = false;
				}
				updateHeight();
				scheduleNext();
				break;
			}
			case MODE_WISHER2INTRO:
			{
				resetActions();
				scheduleNext();
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				// Actions are not reset here. The SELECT that entered this mode is still pending,
				// so the update call below counts it as held on the first tick.
				bumps = 0;
				timer = 0;
				newSession = true;
				scheduleNext();
				// Runs one tick at once: frameCount becomes 1, then 0 if SELECT is still set.
				MenuScreens.update();
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				resetActions();
				if (newSession) 
				{
					// pickIndex was chosen by pickOutcome in nextMode just before this call, so
					// the picked text is wrapped.
					wrapPanelText(slotSequence[slot][pickIndex]);
					newSession = false;
				}
				updateHeight();
				scheduleNext();
				break;
			}
			case MODE_FUTRZAK2INTRO:
			{
				resetActions();
				scheduleNext();
				break;
			}
			case MODE_OPEN_SELECT:
			{
				resetActions();
				break;
			}
		}
	}

	private static void handleInput()
	{
		switch (mode) 
		{
			case MODE_START_ANIM:
			{
				break;
			}
			case MODE_IDLE:
			{
				switch (action)
				{
					case ACTION_SELECT:
					{
						// A negative wait ends the route's loop step on its next tick.
						waitTicks = -1;
						action = ACTION_NONE;
						// Still in the start step: jump straight to the end frame. Example: with
						// route 13 {19,-1,20}, SELECT during frame 19 switches to frame 20, and
						// the mode moves to WISHER when that frame ends.
						if (routeStep == 0) 
						{
							routeStep = 2;
							frame = routeTable[routeIndex][routeStep];
							frameTick = 0;
						}
						break;
					}
				}
				break;
			}
			case MODE_WISHER:
			{
				switch (action) 
				{
					case ACTION_NONE:
					{
						break;
					}
					case ACTION_SELECT:
					{
						// Any key restarts the 160-tick wait, so the panel stays up while keys
						// keep coming.
						waitTicks = 160;
						setMode(MODE_FUTRZAK_SHAKE);
						break;
					}
					default: 
					{
						// Keys other than SELECT only extend the panel's display time.
						waitTicks = 160;
						break;
					}
				}
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				switch (action) 
				{
					case ACTION_NONE:
					{
						break;
					}
					case ACTION_SELECT:
					{
						waitTicks = 160;
						setMode(MODE_WISHER);
						break;
					}
					default:
					{
						waitTicks = 160;
						break;
					}
				}
				break;
			}
			case MODE_WISHER2INTRO:
			{
				switch (action) 
				{
					case ACTION_NONE:
					{
						break;
					}
					default: 
					{
						// Only the loop step can be cut short; a key during the start or end frame
						// does nothing.
						if (routeStep == 1) 
						{
							waitTicks = -1;
						}
						break;
					}
				}
				break;
			}
			case MODE_FUTRZAK2INTRO:
			{
				switch (action) 
				{
					case ACTION_NONE:
					{
						break;
					}
					default: 
					{
						if (routeStep == 1) 
						{
							waitTicks = -1;
						}
						break;
					}
				}
				break;
			}
			case MODE_OPEN_SELECT:
			{
				switch (action) 
				{
					case ACTION_SELECT:
					{
						// Picking the character already loaded just resumes the menu. Another pick
						// goes through nextMode to MODE_LOAD_ANIM, whose setMode already clears
						// the actions before this break.
						if (cursor == characterIndex) 
						{
							GameCanvas.resumeMenu();
						}
						else
						{
							nextMode();
							break;
						}
						resetActions();
						break;
					}
					// The select grid is 3 per row. UP and DOWN wrap by characterCount. Example:
					// cursor 1 -3 = -2, then +9 = 7.
					case ACTION_UP: 
					{
						cursor -= 3;
						if (cursor < 0) 
						{
							cursor += characterCount;
						}
						resetActions();
						break;
					}
					case ACTION_DOWN:
					{
						cursor += 3;
						if (cursor >= characterCount) 
						{
							cursor -= characterCount;
						}
						resetActions();
						break;
					}
					case ACTION_LEFT: 
					{
						// Left from the first column wraps to the end of the row. Example: cursor
						// 6 becomes 8. If the row is short, the cursor is clamped to the last
						// existing character.
						if (cursor % 3 == 0) 
						{
							cursor += 2; // jump to the last one in the row
							if (cursor >= characterCount) 
							{
								cursor = characterCount - 1; // the last one does not exist
							}
						} 
						else 
						{
							cursor -= 1;
						}
						resetActions();
						break;
					}
					case ACTION_RIGHT: 
					{
						// Right from the third column wraps to the row start. Example: cursor 2
						// becomes 0.
						if (cursor % 3 == 2) 
						{
							cursor -= 2;
							if (cursor < 0) 
							{
								cursor = 0;
							}
						} 
						else
						{
							cursor += 1;
						}
						resetActions();
						break;
					}
				}
				break;
			}
		}
	}


	private static void handleNextAction()
	{
		switch (mode) 
		{
			case MODE_IDLE:
			{
				break;
			}
			case MODE_START_ANIM:
			{
				break;
			}
			case MODE_WISHER:
			{
				break;
			}
			case MODE_WISHER2INTRO:
			{
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				// Releasing SELECT in shake mode takes the same path as update's not-held branch:
				// timer cleared and frameCount set to 20.
				if (nextAction == ACTION_SELECT) 
				{
					timer = 0;
					frameCount = 20;
					resetActions();
				}
				break;
			}
		}
	}

	private static void update()
	{
		// The counter is bumped before the mode logic, so a mode's first tick sees 1.
		frameCount++;

		switch (mode)
		{
			case MODE_IDLE:
			{
				advanceRoute();
				break;
			}
			case MODE_START_ANIM:
			{
				// Leaves after 7 ticks. The backdrop below slides from 22 px down to 160 px
				// over those ticks.
				if (frameCount > 7)
				{
					resetActions();
					nextMode();
				}
				break;
			}
			case MODE_WISHER:
			{
				advanceRoute();
				break;
			}
			case MODE_WISHER2INTRO:
			{
				advanceRoute();
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				// In shake mode frameCount is a held marker. It is 0 on a tick where SELECT is
				// still the action and at least 20 after a release, so advanceRoute tests
				// frameCount == 0 for held and >= 2 for released.
				switch (action) 
				{
					case ACTION_SELECT:
					{
						GameCanvas.vibrate();
						frameCount = 0;
						timer++;
						break;
					}
					default: 
					{
						timer = 0;
						frameCount = 20;
						resetActions();
						break;
					}
				}

				advanceRoute();

				// Holding for more than 160 ticks counts as a release. Example: at the 161st held
				// tick timer reaches 161, so frameCount becomes 20 and the actions are cleared.
				if (timer > 160) 
				{
					timer = 0;
					frameCount = 20;
					resetActions();
				}
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				advanceRoute();
				break;
			}
			case MODE_FUTRZAK2INTRO:
			{
				advanceRoute();
				break;
			}
			case MODE_OPEN_SELECT:
			{
				break;
			}
			case MODE_LOAD_ANIM:
			{
				// Work is spread over ticks: the character loads on the second tick, settings are
				// saved on the third, and the mode leaves on the fourth.
				if (frameCount == 2) 
				{
					loadCharacter(cursor, false);
				}
				if (frameCount == 3) 
				{
					GameCanvas.saveSettings();
				}
				if (frameCount == 4) 
				{
					nextMode();
				}
				break;
			}
		}
	}

	private static void nextMode()
	{
		switch (mode)
		{
			case MODE_IDLE:
			{
				setMode(MODE_WISHER);
				return;
			}
			case MODE_START_ANIM:
			{
				setMode(MODE_IDLE);
				return;
			}
			case MODE_WISHER:
			{
				setMode(MODE_WISHER2INTRO);
				return;
			}
			case MODE_WISHER2INTRO:
			{
				setMode(MODE_WISHER);
				return;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				// The outcome is chosen before setMode, so NEW_PROPERTY can wrap and size the
				// picked text at once.
				pickOutcome();
				setMode(MODE_FUTRZAK_NEW_PROPERTY);
				return;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				setMode(MODE_FUTRZAK2INTRO);
				return;
			}
			case MODE_FUTRZAK2INTRO:
			{
				setMode(MODE_FUTRZAK_NEW_PROPERTY);
				return;
			}
			case MODE_OPEN_SELECT:
			{
				setMode(MODE_LOAD_ANIM);
				return;
			}
			case MODE_LOAD_ANIM:
			{
				// Leaving the load animation returns to the menu; no further mode is set.
				GameCanvas.resumeMenu();
				resetActions();
				break;
			}
		}
	}

	public static void render(Graphics g)
	{
		g.setColor(0, 0, 0);
		// Clears the whole 128x160 screen; the background image is centred at (64, 80).
		g.fillRect(0, 0, 128, 160);

		if (background != null) 
		{
			if (mode == MODE_FUTRZAK_SHAKE) 
			{
				int x = 0;
				int y = 0;

				switch (stage) 
				{
					case 0:
						// Stage 0 jitters the background by -3..3 px on each axis, because the
						// remainder of a negative int is negative.
						x = random.nextInt() % 4;
						y = random.nextInt() % 4;
						break;
					case 2:
						// Moving and bounce stages shift the background to match the sprite's
						// direction. Stages 3, 5, 7 and 9 add a random extra pixel.
						x = -1; 
						y = 0;
						break;
					case 3:
						x = -2 - Math.abs(random.nextInt() % 2); 
						y = 0;
						break;
					case 4:
						x = 1; 
						y = 0;
						break;
					case 5:
						x = 2 + Math.abs(random.nextInt() % 2);
						y = 0;
						break;
					case 6:
						x = -1; 
						y = 1; 
						break;
					case 7:
						x = -2 - Math.abs(random.nextInt() % 2); 
						y = 2 + Math.abs(random.nextInt() % 2); 
						break;
					case 8:
						x = 1; 
						y = -1;
						break;
					case 9:
						x = 2 + Math.abs(random.nextInt() % 2); 
						y = -2 - Math.abs(random.nextInt() % 2); 
						break;
					case 1:
					case 11:
						x = 0; 
						y = 0;
						break;
				}

				g.drawImage(background, 64 + x, 80 + y, Graphics.VCENTER | Graphics.HCENTER);
			}
			else 
			{
				g.drawImage(background, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		renderSprite(g);
		renderMode(g);

		switch (mode) 
		{
			case MODE_START_ANIM: 
			{
				// The backdrop's y grows as 160*frameCount/7. Example: tick 1 gives 22, tick 4
				// gives 91 and tick 7 gives 160.
				GameCanvas.drawBackdrop(0, (160 * frameCount) / 7, true, g);
				break;
			}
		}
	}

	private static void renderMode(Graphics g)
	{
		switch (mode) 
		{
			case MODE_IDLE:
			{
				GameCanvas.drawSoftKeys(3, g);
				GameCanvas.drawSoftKeys(8, g);
				break;
			}
			case MODE_WISHER:
			{
				renderPanel(g);
				if (slot != 4)
				{
					// Fixed slots draw their item text. Slot 4 draws the list title on one line,
					// with the text of slotItemId[1] below it.
					GameCanvas.drawTextBlock(slotItemId[slot], 0, 0, PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, g, 3);
				}
				else
				{
					int fontId = GameCanvas.glyphFontIds[FONT_SCALE_BIG];
					int lineHeight = GameCanvas.fontGlyphHeights[fontId]+GameCanvas.fontPadding[fontId];
					int textId = slotItemId[1];
					// One extra line is counted for the title row.
					int linesCount = GameCanvas.fontWrapParts[GameCanvas.currentPage][textId].length + 1;

					// Centres the title and text in the panel. Example: lineHeight 10 with 2
					// wrapped parts needs 30 px; boxHeight is then 38, so the block starts
					// (38-30)>>1 = 4 px below PANEL_Y.
					int panelTextY = PANEL_Y+((boxHeight-(lineHeight*linesCount)) >> 1);

					GameCanvas.drawTextAt(-1, listNames[listIndex].toString(), -1, GameCanvas.glyphFontIds[FONT_SCALE_BIG], 0, panelTextY,
							PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, g, 1);

					GameCanvas.drawTextBlock(textId, 0, panelTextY+lineHeight,
							PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, g, 1);
				}
				GameCanvas.drawSoftKeys(3, g);
				GameCanvas.drawSoftKeys(8, g);
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				GameCanvas.drawSoftKeys(8, g);
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				renderPanel(g);

				// Slot 1 puts currentTitle above the picked text, using the same centring as slot
				// 4 in WISHER.
				if (slot == 1)
				{
					int fontId = GameCanvas.glyphFontIds[FONT_SCALE_BIG];
					int lineHeight = GameCanvas.fontGlyphHeights[fontId]+GameCanvas.fontPadding[fontId];
					int textId = slotSequence[slot][pickIndex];
					int linesCount = GameCanvas.fontWrapParts[GameCanvas.currentPage][textId].length + 1;

					int panelTextY = PANEL_Y+((boxHeight-(lineHeight*linesCount)) >> 1);

					GameCanvas.drawTextAt(-1, currentTitle, -1, GameCanvas.glyphFontIds[FONT_SCALE_BIG], 0, panelTextY,
							PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, g, 1);

					GameCanvas.drawTextBlock(textId, 0, panelTextY+lineHeight, PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, g, 1);
				}
				else if (slot != 4) 
				{
					GameCanvas.drawTextBlock(slotSequence[slot][pickIndex], 0, 0, PANEL_X, PANEL_Y,
							PANEL_WIDTH, boxHeight, g, 3);
				}
				else
				{
					// Slot 4 shows the picked list text as a single line, not a text id.
					GameCanvas.drawTextAt(-1, listItems[listIndex][pickIndex].toString(), -1, GameCanvas.glyphFontIds[FONT_SCALE_BIG], 0, 0,
							PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, g, 3);
				}	
				GameCanvas.drawSoftKeys(3, g);
				GameCanvas.drawSoftKeys(8, g);
				break;
			}
		}
	}

	private static void renderPanel(Graphics g)
	{
		drawFrame(PANEL_X, PANEL_Y, PANEL_WIDTH, boxHeight, true, g);
	}

	public static void drawFrame(int x, int y, int w, int h, boolean left, Graphics g)
	{
		// borderSize is read from sprite frame 11's width and written to the static field, so
		// later callers see the last value.
		borderSize = SpriteRenderer.frameWidths[0][11];

		g.setColor(255, 255, 255);
		// The white fill forms a cross: the full-height middle column plus two side strips. This
		// leaves the corners for the sprites drawn below.
		g.fillRect(x, y - borderSize, w, h + borderSize * 2);
		g.fillRect(x - borderSize, y, borderSize, h);
		g.fillRect(x + w, y, borderSize, h);

		g.setColor(0);

		// lines
		g.fillRect(x, y - borderSize, w, 2);
		// Each edge gets a 2-px black line on the outer side of the border.
		g.fillRect(x, y + h + borderSize - 2, w, 2);
		g.fillRect(x - borderSize, y, 2, h);
		g.fillRect(x + w + borderSize - 2, y, 2, h);

		// corners
		SpriteRenderer.drawSprite(0, 11, x - borderSize, y - borderSize, 0, g);
		SpriteRenderer.drawSprite(0, 12, x + w, y - borderSize, 0, g);
		SpriteRenderer.drawSprite(0, 13, x + w, y + h, 0, g);
		SpriteRenderer.drawSprite(0, 14, x - borderSize, y + h, 0, g);

		if (left)
		{
			// With left set, sprite 15 is drawn flush with the right end of the bottom edge.
			SpriteRenderer.drawSprite(0, 15,
					x + w - SpriteRenderer.frameWidths[0][15],
					y + h + borderSize - 2, 0, g);
		}
	}

	private static void resetScroll()
	{
		// Positions are fixed point with 7 fraction bits. Stage 10 rests at sprite pixel (35, 125)
		// after renderSprite adds 4480 (35 px); other stages rest at the screen centre (64, 80).
		if (stage == 10)
		{
			scrollX = 0;
			scrollY = 90 << 7;
		}
		else
		{
			scrollX = 29 << 7;
			scrollY = 45 << 7;
		}
		speedX = speedY = 0;
	}

	private static void scheduleNext()
	{
		switch (mode)
		{
			case MODE_IDLE:
			{
				break;
			}
			case MODE_START_ANIM:
			{
				// Gives a route index 13..22: the rows with start and end frames but no loop.
				int delay = 10 + 3 + Math.abs(random.nextInt() % 10);
				startRoute(delay, 10000);
				break;
			}
			case MODE_WISHER:
			{
				int anim;

				if (stage == 10)
				{
					// abs(x % 1) is always 0, so stage 10 always uses route 2.
					anim = 2 + Math.abs(random.nextInt() % 1);
				}
				else
				{
					// Routes 0 and 1 have only a loop frame, so the panel shows one animation for
					// the whole wait.
					anim = 0 + Math.abs(random.nextInt() % 2);
				}
				startRoute(anim, 160);
				break;
			}
			case MODE_WISHER2INTRO:
			{
				int anim;

				if (stage == 10)
				{
					anim = 2 + Math.abs(random.nextInt() % 1);
				}
				else
				{
					// Routes 3..12 have start, loop and end frames. The 800-tick loop can be cut
					// short by any key.
					anim = 3 + Math.abs(random.nextInt() % 10);
				}
				startRoute(anim, 800);
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				if (stage == 10)
				{
					// After resting in the corner (stage 10), shaking resumes by moving up and
					// right from there.
					setStage(8);
				}
				else
				{
					// From any other stage, a random starting stage is chosen among 0, 2, 4, 6 and
					// 8.
					chooseStage(-1);
				}
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				int anim;

				if (stage == 10)
				{
					anim = 2 + Math.abs(random.nextInt() % 1);
				}
				else
				{
					anim = 0 + Math.abs(random.nextInt() % 2);
				}
				startRoute(anim, 160);
				break;
			}
			case MODE_FUTRZAK2INTRO:
			{
				int anim;

				if (stage == 10)
				{
					anim = 2 + Math.abs(random.nextInt() % 1);
				}
				else
				{
					anim = 3 + Math.abs(random.nextInt() % 10);
				}
				startRoute(anim, 800);
				break;
			}
		}
	}

	private static void setStage(int s)
	{
		stage = s;
		// Each stage has a fixed frame and flip flag from the two tables below, and its animation
		// restarts from tick 0.
		flipped = stageFlipFlags[stage];
		frame = stageFrames[stage];
		frameTick = 0;
		switch (stage) 
		{
			case 0:
			case 11:
			{
				resetScroll();
				break;
			}
			case 2:
			{
				// 3714 units per tick is about 29 px per tick. From the centre (3712), one tick
				// reaches -2 and hits the left wall.
				speedX = -3714;
				speedY = 0;
				break;
			}
			case 4:
			{
				speedX = 3714;
				speedY = 0;
				break;
			}
			case 6:
			{
				speedX = -3714;
				// Diagonal speeds reach both walls in two ticks. Example: from (3712, 5760), one
				// tick of stage 6 gives (-2, 11522), which is past both walls.
				speedY = 5762;
				break;
			}
			case 8:
			{
				speedX = 3714;
				speedY = -5762;
				break;
			}
			default:
			{
				speedX = 0;
				speedY = 0;
				break;
			}
		}
	}

	private static void startRoute(int index, int delay)
	{
		routeIndex = index;
		waitTicks = delay;
		routeStep = 0;
		frameTick = 0;
		// Leading -1 entries are skipped, so a route with no start frame begins in its loop step
		// and one with no loop frame goes straight to its end frame.
		frame = routeTable[routeIndex][routeStep];
		if (frame == -1)
		{
			routeStep++;
			frame = routeTable[routeIndex][routeStep];
			if (frame == -1)
			{
				routeStep++;
				frame = routeTable[routeIndex][routeStep];
				if (frame == -1)
				{
					// Every row of routeTable has at least one frame, so this message is not
					// reached with the table as given.
					System.out.println("BUG startFutrzakAnimation");
				}
			}
		}
	}

	private static void chooseStage(int previousStage) 
	{
		int nextStage = 0;

		if (previousStage == -1) 
		{
			// A first choice from stage 0, 2, 4, 6 or 8 with equal odds. bumps is cleared, so the
			// block below does not run on this call.
			nextStage = 2 * Math.abs(random.nextInt() % 5);
			resetScroll();
			setStage(nextStage);
			bumps = 0;
		}
		// A new direction is chosen only after three counted bumps. The switch tests the current
		// stage; previousStage is just the default result.
		if (bumps == 3) 
		{
			nextStage = previousStage;

			switch (stage) 
			{
				case 0: 
				{
					// From stage 0 the result is 2, 4, 6 or 8, each with equal odds.
					nextStage += 2 * (Math.abs(random.nextInt() % 4) + 1);
					if (nextStage >= 10) 
					{
						nextStage -= 10;
					}
					break;
				}
				case 2: 
				{
					int choice;

					// Choices 0 and 1 both give 6, so stage 2 turns to 6 with odds 2/3 and to 0
					// with odds 1/3. Stages 4, 6 and 8 follow the same pattern.
					if ((choice = Math.abs(random.nextInt() % 3)) == 0) 
					{
						nextStage = 6;
					} 
					else if (choice == 1) 
					{
						nextStage = 6;
					} 
					else 
					{
						nextStage = 0;
					}
					break;
				}
				case 4: 
				{
					int choice;

					if ((choice = Math.abs(random.nextInt() % 3)) == 0) 
					{
						nextStage = 8;
					} 
					else if (choice == 1) 
					{
						nextStage = 8;
					} 
					else 
					{
						nextStage = 0;
					}
					break;
				}
				case 6: 
				{
					int choice;

					if ((choice = Math.abs(random.nextInt() % 3)) == 0) 
					{
						nextStage = 2;
					} 
					else if (choice == 1) 
					{
						nextStage = 2;
					} 
					else 
					{
						nextStage = 0;
					}
					break;
				}
				case 8:
				{
					int choice;

					if ((choice = Math.abs(random.nextInt() % 3)) == 0) 
					{
						nextStage = 4;
					} 
					else if (choice == 1) 
					{
						nextStage = 4;
					} 
					else 
					{
						nextStage = 0;
					}
					break;
				}
				default:
					break;
			}
			resetScroll();
			setStage(nextStage);
			bumps = 0;
		}
	}

	private static void advanceRoute()
	{
		switch (mode) 
		{
			case MODE_FUTRZAK_SHAKE:
			{
				// The sprite moves by the stage speed before the frame advances. Walls are tested
				// only afterwards, so a position can overshoot by a few units and is then clamped.
				scrollX += speedX;
				scrollY += speedY;

				// advanceFrame's result replaces frameTick; the code below treats -1 as the frame
				// having finished.
				frameTick = SpriteRenderer.advanceFrame(CHARACTER_SPRITES, frame, frameTick, flipped ? 0 : 1);

				switch (stage) 
				{
					case 1: 
					{
						if (frameTick == -1) 
						{
							// Resting stages 1, 10 and 11 end the shake once their frame finishes
							// without SELECT. onRouteEnd then picks the outcome and opens
							// NEW_PROPERTY.
							onRouteEnd();
							break;
						}
						if (frameCount == 0)
						{
							chooseStage(-1);
						}
						break;
					}
					case 0: 
					{
						if (frameTick == -1) 
						{
							frameTick = 0;
							if (frameCount == 0)
							{
								// Held when the stage-0 frame ends: bumps is forced to 3, so
								// chooseStage picks a moving stage at once.
								bumps = 3;
								chooseStage(0);
							} 
							else 
							{
								// Released: stage 1 then ends the shake unless SELECT is held
								// again before its frame finishes.
								setStage(1);
								resetScroll();
								break;
							}
						}
						break;
					}
					case 2: 
					{
						// Horizontal walls are at 0 and 7424 (58<<7), which puts the sprite
						// between x 35 and 93 px.
						int maxx = 7426;

						if (scrollX <= 0) 
						{
							scrollX = 0;
							setStage(3);
							break;
						}
						// Held inside the walls counts a bump; released for at least one tick
						// moves to resting stage 11.
						if (frameCount == 0 &&
								scrollX > -2 && scrollX <= maxx) 
						{
							bumps++;
							chooseStage(2);
						} 
						else if (frameCount >= 2 &&
								scrollX >= -2 && scrollX <= maxx)
						{
							setStage(11);
						}
						break;
					}
					case 3: 
					{
						if (frameTick == -1) 
						{
							// The left-wall bounce leads to rightward motion, and the right-wall
							// bounce (stage 5) leads back to leftward motion.
							setStage(4);
							break;
						}
						break;
					}
					case 4: 
					{
						int maxx = 7426;

						if (scrollX >= 7424) 
						{
							scrollX = 7424;
							setStage(5);
							break;
						}

						if (frameCount == 0 &&
								scrollX >= -2 && scrollX < maxx) 
						{
							bumps++;
							chooseStage(4);
						} 
						else if (frameCount >= 2 &&
								scrollX >= -2 && scrollX <= maxx) 
						{
							setStage(11);
						}
						break;
					}
					case 5: 
					{
						if (frameTick == -1) 
						{
							setStage(2);
							break;
						}
						break;
					}
					case 6: 
					{
						int minx = 0;
						int maxy = 11520;
						int maxx = 7426;

						// 11520 is 90<<7, the bottom rest row. Either wall clamps the sprite to
						// the bottom-left corner, which matches stage 10's resetScroll position.
						if (scrollX <= minx || scrollY >= maxy) 
						{
							scrollX = minx;
							scrollY = maxy;
							setStage(7);
							break;
						}
						if (frameCount == 0 &&
								scrollX > -2 && scrollX <= maxx) 
						{
							bumps++;
							chooseStage(6);
						} 
						else if (frameCount >= 2 &&
								scrollX >= -2 && scrollX <= maxx) 
						{
							setStage(0);
						}					
						break;
					}
					case 7: 
					{
						if (frameTick == -1) 
						{
							// Released at the corner: stage 10 rests there and ends the shake.
							// Still held: bounce back up and right.
							if (frameCount >= 2)
							{
								setStage(10);
							} 
							else 
							{
								setStage(8);
							}
							break;
						}
						break;
					}
					case 8:
					{
						int miny = 0;
						int maxx = 7426;
						
						// Either wall clamps the sprite to the top-right corner (7424, 0).
						if (scrollX >= 7424 || scrollY <= miny) 
						{
							scrollX = 7424;
							scrollY = miny;
							setStage(9);
							break;
						}
						if (frameCount == 0 &&
								scrollX >= -2 && scrollX < maxx)
						{
							bumps++;
							chooseStage(8);
						}
						else if (frameCount >= 2 &&
								scrollX >= -2 && scrollX <= maxx)
						{
							setStage(0);
						}
						break;
					}
					case 9: 
					{
						if (frameTick == -1) 
						{
							setStage(6);
						}
						break;
					}
					case 10: 
					{
						if (frameTick == -1) 
						{
							onRouteEnd();
							break;
						}
						if (frameCount == 0)
						{
							// SELECT held again while resting in the corner restarts the up-right
							// motion.
							setStage(8);
						}
						break;
					}
					case 11: 
					{
						if (frameTick == -1) 
						{
							onRouteEnd();
							break;
						}
						if (frameCount == 0)
						{
							chooseStage(-1);
						}
						break;
					}
				}
				break;
			}
			default:
			{
				frameTick = SpriteRenderer.advanceFrame(CHARACTER_SPRITES, frame, frameTick, routeStep == 1 ? 0 : 1);

				// Routes play in three steps: step 0 runs the start frame once, step 1 waits
				// waitTicks ticks, and step 2 runs the end frame once; then onRouteEnd is called.
				// A -1 step is skipped.
				switch (routeStep)
				{
					case 0:
					{
						if (frameTick == -1)
						{
							routeStep++;
							frame = routeTable[routeIndex][routeStep];
							frameTick = 0;
							if (frame == -1)
							{
								routeStep++;
								frame = routeTable[routeIndex][routeStep];
								frameTick = 0;
								if (frame == -1)
								{
									onRouteEnd();
								}
							}
						}
						break;
					}
					case 1:
					{
						// waitTicks counts down once per tick. Example: 160 ends the loop after
						// 161 ticks, and -1 (set by a key) ends it on the next tick.
						waitTicks--;
						if (waitTicks < 0)
						{
							routeStep++;
							frame = routeTable[routeIndex][routeStep];
							frameTick = 0;
							if (frame == -1)
							{
								onRouteEnd();
							}
						}
						break;
					}
					case 2:
					{
						if (frameTick == -1)
						{
							frameTick = 0;
							onRouteEnd();
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Every animated mode's route end moves to the next mode; the select and load modes have no
	 * route.
	 */
	private static void onRouteEnd()
	{
		switch (mode)
		{
			case MODE_IDLE:
			{
				nextMode();
				break;
			}
			case MODE_WISHER:
			{
				nextMode();
				break;
			}
			case MODE_WISHER2INTRO:
			{
				nextMode();
				break;
			}
			case MODE_FUTRZAK_SHAKE:
			{
				nextMode();
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				nextMode();
				break;
			}
			case MODE_FUTRZAK2INTRO:
			{
				nextMode();
				break;
			}
		}
	}

	public static void loadCharacter(int index, boolean withAnimations)
	{
		characterIndex = index;
		// With withAnimations false no animation file is passed, only the sprite graphics.
		String spr = (withAnimations ? "f.ani" : null);
		String grp = "f.bgs";
		SpriteRenderer.load(spr, grp, CHARACTER_SPRITES);
	}

	public static void openSelect()
	{
		// The grid opens with the cursor on the character already loaded.
		cursor = characterIndex;
		setMode(MODE_OPEN_SELECT);
	}

	public static void openResult()
	{
		// The load animation then loads character 0.
		cursor = 0;
		setMode(MODE_LOAD_ANIM);
	}

	private static void renderSelect(Graphics g)
	{
		switch (mode) 
		{
			case MODE_OPEN_SELECT: 
			{
				int cnt = 0;
				int row = 0;
				for (int i = 0; i < characterCount; i++) 
				{
					// Characters are laid out three per row with a 36-px pitch. Example: column 0
					// is at x 28, row 2 at y 116, and the cursor's sprite jitters by -2..2 px.
					SpriteRenderer.drawAnimated(CHARACTER_SPRITES, CHARACTER_THUMBS + i, 0,
							64 + (cnt - 1) * (2 * 18) + ((i == cursor) ? (random.nextInt() % 3) : 0), 
							80 + (row - 1) * (2 * 18) + ((i == cursor) ? (random.nextInt() % 3) : 0), 0, g);
					cnt++;
					if (cnt >= 3) 
					{
						cnt = 0;
						row++;
					}
				}
				GameCanvas.drawSoftKeys(0, g);
				break;
			}
			case MODE_LOAD_ANIM: 
			{
				// The bar shows frameCount out of the 4 ticks the load takes.
				GameCanvas.drawProgressBar(frameCount, 4, 7, 80, 115, 8, g);
				
				break;
			}
		}
	}

	private static void renderSprite(Graphics g)
	{
		switch (mode) 
		{
			case MODE_IDLE:
			case MODE_START_ANIM:
			case MODE_WISHER:
			case MODE_WISHER2INTRO:
			case MODE_FUTRZAK_SHAKE:
			case MODE_FUTRZAK_NEW_PROPERTY:
			case MODE_FUTRZAK2INTRO:
			{
				// scrollX and scrollY hold 1/128-px units. Adding 4480 (35 px) and shifting by 7
				// gives screen pixels; example: scrollX 3712 draws at x 64.
				SpriteRenderer.drawAnimated(CHARACTER_SPRITES,
							frame, frameTick, (4480 + scrollX) >> 7, (4480 + scrollY) >> 7, 0, g);
				break;
			}
			case MODE_OPEN_SELECT:
			case MODE_LOAD_ANIM:
			{
				renderSelect(g);
				break;
			}
		}
	}

	public static void initSlots()
	{
		// initSlots sets the four fixed slots; slot 4 is filled later by setListIndex.
		slotCount = 4;

		int baseTextId;

		// slot 0
		int slot = 0;
		// Slot 0 uses text 43 as its base and 44 as its item text.
		baseTextId = 43;
		slotBaseId[slot] = baseTextId;
		slotItemId[slot] = baseTextId + 1;

		slotGroupA[slot] = 10;
		slotThresholdA[slot] = 50;
		slotGroupB[slot] = 5;
		slotThresholdB[slot] = 75;
		slotGroupC[slot] = 5;
		slotThresholdC[slot] = 100;
		slotLength[slot] = slotGroupA[slot] + slotGroupB[slot] + slotGroupC[slot];

		int idx = 0;

		// Slot 0's sequence is ids 45..54 (group A), 55..59 (B) and 60..64 (C), with no gaps.
		for (int i = 0; i < slotGroupA[slot]; i++) {
			slotSequence[slot][idx++] = baseTextId + i + 2;
		}
		for (int i = 0; i < slotGroupB[slot]; i++) {
			slotSequence[slot][idx++] = baseTextId + i + 2 + slotGroupA[slot];
		}
		for (int i = 0; i < slotGroupC[slot]; i++) {
			slotSequence[slot][idx++] = baseTextId + 17 + i;
		}

		// slot 1
		slot = 1;
		// Each later slot starts 2 ids after the previous sequence ends. Example: slot 1 has base
		// 65, item 66 and texts 67..76; slot 2 has 77, 78 and 79..88; slot 3 has 89, 90 and
		// 91..100.
		baseTextId = 43 + slotLength[slot - 1] + 2;
		slotBaseId[slot] = baseTextId;
		slotItemId[slot] = baseTextId + 1;

		slotGroupA[slot] = 10;
		// A threshold of 100 sends every dice roll to group A, so groups B and C stay unused.
		slotThresholdA[slot] = 100;
		slotGroupB[slot] = 0;
		slotThresholdB[slot] = -1;
		slotGroupC[slot] = 0;
		slotThresholdC[slot] = -1;
		slotLength[slot] = slotGroupA[slot]
				+ slotGroupB[slot] + slotGroupC[slot];

		idx = 0;

		for (int i = 0; i < slotGroupA[slot]; i++) {
			slotSequence[slot][idx++] = baseTextId + i + 2;
		}

		// slot 2
		slot = 2;
		baseTextId = baseTextId + slotGroupA[slot - 1] + 2;
		slotBaseId[slot] = baseTextId;
		slotItemId[slot] = baseTextId + 1;

		slotGroupA[slot] = 10;
		slotThresholdA[slot] = 100;
		slotGroupB[slot] = 0;
		slotThresholdB[slot] = -1;
		slotGroupC[slot] = 0;
		slotThresholdC[slot] = -1;
		slotLength[slot] = slotGroupA[slot]
				+ slotGroupB[slot] + slotGroupC[slot];

		idx = 0;
		for (int i = 0; i < slotGroupA[slot]; i++) {
			slotSequence[slot][idx++] = baseTextId + i + 2;
		}

		// slot 3
		slot = 3;
		baseTextId = baseTextId + slotGroupA[slot - 1] + 2;
		slotBaseId[slot] = baseTextId;
		slotItemId[slot] = baseTextId + 1;

		slotGroupA[slot] = 10;
		slotThresholdA[slot] = 100;
		slotGroupB[slot] = 0;
		slotThresholdB[slot] = -1;
		slotGroupC[slot] = 0;
		slotThresholdC[slot] = -1;
		slotLength[slot] = slotGroupA[slot]
				+ slotGroupB[slot] + slotGroupC[slot];

		idx = 0;

		for (int i = 0; i < slotGroupA[slot]; i++) {
			slotSequence[slot][idx++] = baseTextId + i + 2;
		}

	}

	private static void pickOutcome()
	{
		int groupA = slotGroupA[slot];
		int groupB = slotGroupB[slot];
		int groupC = slotGroupC[slot];

		int thresholdA = slotThresholdA[slot];
		int thresholdB = slotThresholdB[slot];

		// dice is 0..99. Example for slot 0: 0..50 (51 rolls) picks index 0..9, 51..75 picks
		// 10..14, and 76..99 picks 15..19.
		int dice = Math.abs(random.nextInt() % 100);

		if (dice <= thresholdA) // dice in range 0..99
		{
			pickIndex = Math.abs(random.nextInt() % groupA);
			return;
		}

		if (dice <= thresholdB) 
		{
			pickIndex = groupA + Math.abs(random.nextInt() % groupB);
			return;
		}
		pickIndex = groupA + groupB + Math.abs(random.nextInt() % groupC);
	}

	private static void wrapPanelText(int textId) 
	{
		// Fixed slots wrap the given id to the panel width. Slot 4 wraps only the shared text of
		// slotItemId[1], and only in WISHER, because list texts are drawn as single strings.
		if (slot != 4)
		{
			GameCanvas.wrapTextLine(textId, PANEL_WIDTH, GameCanvas.currentPage);
			return;
		} 
		if (mode == MODE_WISHER)
		{				
			GameCanvas.wrapTextLine(slotItemId[1], PANEL_WIDTH, GameCanvas.currentPage);
		}
	}

	private static void updateHeight()
	{
		switch (mode)
		{
			case MODE_WISHER: 
			{
				if (slot != 4)
				{
					// Fixed slots take the height of the wrapped text. Slot 4 counts the wrapped
					// parts plus one title line.
					boxHeight = GameCanvas.textHeight(slotItemId[slot]);
				} 
				else 
				{
					int fontId = GameCanvas.glyphFontIds[FONT_SCALE_BIG];
					int lineHeight = GameCanvas.fontGlyphHeights[fontId]+GameCanvas.fontPadding[fontId];

					int textId = slotItemId[1];
					int linesCount = GameCanvas.fontWrapParts[GameCanvas.currentPage][textId].length + 1;

					boxHeight = lineHeight*linesCount;
				}
				break;
			}
			case MODE_FUTRZAK_NEW_PROPERTY:
			{
				if (slot == 1)
				{
					int fontId = GameCanvas.glyphFontIds[FONT_SCALE_BIG];
					int lineHeight = GameCanvas.fontGlyphHeights[fontId]+GameCanvas.fontPadding[fontId];
					int textId = slotSequence[slot][pickIndex];
					int linesCount = GameCanvas.fontWrapParts[GameCanvas.currentPage][textId].length + 1;
					boxHeight = lineHeight*linesCount;
				}
				else if (slot != 4) 
				{
					boxHeight = GameCanvas.textHeight(slotSequence[slot][pickIndex]);
				}
				else
				{
					int fontId = GameCanvas.glyphFontIds[FONT_SCALE_BIG];
					int lineHeight = GameCanvas.fontGlyphHeights[fontId]+GameCanvas.fontPadding[fontId];
					// A list text always takes one line.
					int linesCount = 1;
					boxHeight = lineHeight*linesCount;
				}
				break;
			}
		}
		// Panels are at least 38 px high; taller ones get 1 extra px. Example: 30 becomes 38, and
		// 45 becomes 46.
		if (boxHeight < PANEL_HEIGHT_MIN) 
		{
			boxHeight = PANEL_HEIGHT_MIN;
		} 
		else 
		{
			boxHeight += 1;
		}
	}

	public static void refreshTexts()
	{
		// Re-wraps the text now on the panel against GameCanvas.currentPage; other modes have no
		// panel text.
		switch (mode)
		{
			case MODE_WISHER:
				wrapPanelText(slotItemId[slot]);
				break;
			case MODE_FUTRZAK_NEW_PROPERTY:
				wrapPanelText(slotSequence[slot][pickIndex]);
				break;
		}
	}

	/**
	 * -1 loads from backgroundPath. If that fails, it falls back to image 0, which is also
	 * recorded when record is set.
	 */
	public static void loadBackground(int number, boolean record)
	{
		// The requested number is recorded before loading, so a failed -1 load with record set
		// leaves both the field and the loaded image at 0.
		if (record) 
		{
			backgroundIndex = number;
		}
		if (number == -1) 
		{
			GameCanvas.currentFolderPath = backgroundPath;
			// A successful file load returns here and does not touch background.
			if (GameCanvas.loadImageFile(""))
			{
				return;
			}
			if (record) 
			{
				backgroundIndex = 0;
				number = 0;
			}
		}
		try 
		{
			// The old image is released before loading the next one. A failed load is swallowed
			// and leaves background null, so render skips the image.
			background = null;
			System.gc();
			background = Image.createImage("/b" + number);
		} 
		catch (Exception e) 
		{
		}
	}

	// list buffers
	private static void initLists() 	
	{
		// Every list and text buffer is allocated once here and reused. The methods below copy
		// contents rather than references, so each index keeps its own buffer.
		for (int i = 0; i < MAX_LISTS; i++) 
		{
			listNames[i] = new StringBuffer();
			for (int j = 0; j < MAX_LIST_ITEMS; j++) 
			{
				listItems[i][j] = new StringBuffer();
			}
		}
	}

	/**
	 * Shifts existing entries down one and puts the new title at 0 with no texts. There must be
	 * fewer than MAX_LISTS entries. slotCount counts the 4 fixed slots plus one per
	 * list.
	 */
	public static void addList(String s) 
	{
		// count is the number of lists. Example: with lists A and B, entry 1 is copied to 2, then
		// 0 to 1, and the new title goes into 0.
		int count = slotCount - 4;
		for (int i = count - 1; i >= 0; i--) 
		{
			listNames[i + 1].setLength(0);
			// Copying the text, rather than the reference, keeps two indices from sharing one
			// buffer that a later setLength would clear for both.
			listNames[i + 1].append(listNames[i].toString());

			listItemCounts[i + 1] = listItemCounts[i];
			for (int j = 0; j < listItemCounts[i + 1]; j++) 
			{
				listItems[i + 1][j].setLength(0);
				listItems[i + 1][j].append(listItems[i][j].toString());
			}
		}
		listNames[0].setLength(0);
		listNames[0].append(s);
		listItemCounts[0] = 0;
		slotCount++;
	}

	public static void renameList(String s, int index) 
	{
		listNames[index].setLength(0);
		// Only the title changes; the list's texts and count stay.
		listNames[index].append(s);
	}

	public static void removeList(int index) 
	{
		int count = slotCount - 4;
		// Entries after index move up one. The last entry's buffers keep their old text but fall
		// outside the new count.
		for (int i = index; i < count - 1; i++) 
		{
			listNames[i].setLength(0);
			listNames[i].append(listNames[i + 1].toString());

			listItemCounts[i] = listItemCounts[i + 1];
			for (int j = 0; j < listItemCounts[i]; j++) 
			{
				listItems[i][j].setLength(0);
				listItems[i][j].append(listItems[i + 1][j].toString());
			}
		}
		slotCount--;
	}

	/**
	 * Inserts at the front. The entry must hold fewer than MAX_LIST_ITEMS texts.
	 */
	public static void addItem(String s, int index) 
	{
		int count = listItemCounts[index];
		// Texts shift from the end backwards, so no entry is overwritten before it is copied.
		for (int i = count - 1; i >= 0; i--) 
		{
			listItems[index][i + 1].setLength(0);
			listItems[index][i + 1].append(listItems[index][i].toString());
		}
		listItems[index][0].setLength(0);
		listItems[index][0].append(s);
		listItemCounts[index]++;
	}

	public static void removeItem(int h, int index) 
	{
		int count = listItemCounts[h];
		// Later texts move up over index; the last buffer keeps stale text beyond the new count.
		for (int i = index; i < count - 1; i++) 
		{
			listItems[h][i].setLength(0);
			listItems[h][i].append(listItems[h][i + 1].toString());
		}
		listItemCounts[h]--;
	}

	public static void renameItem(String s, int h, int index) 
	{
		listItems[h][index].setLength(0);
		listItems[h][index].append(s);
	}

	/**
	 * Slot 4 shows the texts of a user list instead of text ids. 10000 marks those entries, and
	 * the group size equals the list's text count.
	 */
	private static void setListIndex(int i)
	{
		// i is a list index, already reduced by 4 in selectSlot.
		listIndex = i;
		int slot = 4;
		slotBaseId[slot] = 10000;
		slotItemId[slot] = 10000;

		// The slot's sequence length follows the list's current text count, so a pickIndex from
		// group A indexes listItems directly.
		slotLength[slot] = listItemCounts[listIndex];

		slotGroupA[slot] = slotLength[slot];
		slotThresholdA[slot] = 100;
		slotGroupB[slot] = 0;
		slotThresholdB[slot] = -1;
		slotGroupC[slot] = 0;
		slotThresholdC[slot] = -1;

		for (int idx = 0, j = 0; j < slotGroupA[slot]; j++)
		{
			slotSequence[slot][idx++] = 10000;
		}
	}

	public static void initMenus()
	{
		// Starts with the four fixed slots; buildListMenu sets the real count.
		GameCanvas.itemOptionCount[LIST_MENU] = 4;
		// 14 = the 4 fixed slots plus up to 10 lists.
		GameCanvas.itemOptionIds[LIST_MENU] 						= new short[14];
		GameCanvas.itemOptionActions[LIST_MENU]				= new short[14];
		GameCanvas.itemOptionEnabled[LIST_MENU]  		 	= new boolean[14];

		GameCanvas.itemOptionCount[LIST_NAMES_MENU] = 1;
		GameCanvas.itemOptionIds[LIST_NAMES_MENU] 							= new short[MAX_LISTS];
		GameCanvas.itemOptionActions[LIST_NAMES_MENU]					= new short[MAX_LISTS];
		GameCanvas.itemOptionEnabled[LIST_NAMES_MENU]  		= new boolean[MAX_LISTS];

		GameCanvas.itemOptionCount[LIST_ITEMS_MENU] = 3;
		// 12 entries cover the largest refreshItems menu: 9 texts plus 3 extras, or 10 texts plus
		// 2.
		GameCanvas.itemOptionIds[LIST_ITEMS_MENU] 						= new short[MAX_LIST_ITEMS + 2];
		GameCanvas.itemOptionActions[LIST_ITEMS_MENU]					= new short[MAX_LIST_ITEMS + 2];
		GameCanvas.itemOptionEnabled[LIST_ITEMS_MENU]   			= new boolean[MAX_LIST_ITEMS + 2];
	}

	public static void buildListMenu()
	{
		// slotCount includes the 4 fixed slots, so the menu has one entry per slot and per list.
		short listItemCount = (short)slotCount;

		GameCanvas.itemOptionCount[LIST_MENU] = listItemCount;
		for (int idx = 0, i = 0; i < 4; i++)
		{
			// Fixed slots use their base text id as the label and action 1000 plus the slot
			// number.
			GameCanvas.itemOptionIds[LIST_MENU][idx] = (short) slotBaseId[i];
			GameCanvas.itemOptionActions[LIST_MENU][idx] = (short) (1000 + i);
			GameCanvas.itemOptionEnabled[LIST_MENU][idx] = true;
			idx++;
		}
		for (int idx = 4, i = 4; i < slotCount; i++)
		{
			// List entries use id 10000, which marks them as user lists rather than text ids.
			GameCanvas.itemOptionIds[LIST_MENU][idx] 				= 10000; 
			// Empty lists get action 30 instead of their open action.
			GameCanvas.itemOptionActions[LIST_MENU][idx]	 		= (short)(listItemCounts[i - 4] > 0 ? (1000 + i) : 30);
			GameCanvas.itemOptionEnabled[LIST_MENU][idx] 		= true;
			idx++;
		}

		GameCanvas.itemSelectedIndex[LIST_MENU] = 0;
		GameCanvas.recalcItemHeight(LIST_MENU);
	}

	public static void refreshListNames()
	{
		// With room left, entry 0 becomes "add" and entries 1..n are the lists. Example: 3
		// lists give 4 entries. When full, there are 10 entries and none is "add".
		int rootItemCount = ((slotCount - 4) == MAX_LISTS) ? MAX_LISTS : (slotCount - 4) + 1;
		GameCanvas.itemOptionCount[LIST_NAMES_MENU] = (short)rootItemCount;
		for (int idx = 0, j = 0; j < rootItemCount; j++) 
		{
			// Every entry first gets id 10000 and action 301; entry 0 is then replaced below while
			// there is room.
			GameCanvas.itemOptionIds[LIST_NAMES_MENU][idx] 			= 10000;
			GameCanvas.itemOptionActions[LIST_NAMES_MENU][idx] 		= 301;
			GameCanvas.itemOptionEnabled[LIST_NAMES_MENU][idx] 		= true;
			idx++;
		}
		// first entry adds a new list while there is room
		if (!((slotCount - 4) == MAX_LISTS))
		{
			GameCanvas.itemOptionIds[LIST_NAMES_MENU][0] 			= 33;
			GameCanvas.itemOptionActions[LIST_NAMES_MENU][0]				= 305;
		}
		GameCanvas.itemSelectedIndex[LIST_NAMES_MENU] = 0;
		GameCanvas.recalcItemHeight(LIST_NAMES_MENU);
	}

	public static void refreshItems(int list)
	{
		selectedList = list;
		int listItemCount = listItemCounts[selectedList];

		// Entries: an add entry unless the list is full, one per text, and two fixed entries at
		// the end. Example: 3 texts give 6 entries; 10 texts give 12.
		int subItemCount = (listItemCount == MAX_LIST_ITEMS) ? listItemCount + 2 : listItemCount + 3;
		GameCanvas.itemOptionCount[LIST_ITEMS_MENU] = (short)subItemCount;

		int idx = 0;

		if (! (listItemCount == MAX_LIST_ITEMS) ) 
		{
			GameCanvas.itemOptionIds[LIST_ITEMS_MENU][idx] 			= 34;
			GameCanvas.itemOptionActions[LIST_ITEMS_MENU][idx] 		= 311;
			GameCanvas.itemOptionEnabled[LIST_ITEMS_MENU][idx] = true;
			idx++;
		}

		for (int j = 0; j < listItemCount; j++) 
		{
			GameCanvas.itemOptionIds[LIST_ITEMS_MENU][idx] 			= 10000;
			GameCanvas.itemOptionActions[LIST_ITEMS_MENU][idx] = 314;
			GameCanvas.itemOptionEnabled[LIST_ITEMS_MENU][idx] = true;
			idx++;
		}
		// These two entries always come after the texts, with ids 35 and 36.
		GameCanvas.itemOptionIds[LIST_ITEMS_MENU][idx] 				= 35;
		GameCanvas.itemOptionActions[LIST_ITEMS_MENU][idx] 		= 308;
		GameCanvas.itemOptionEnabled[LIST_ITEMS_MENU][idx] = true;
		idx++;

		GameCanvas.itemOptionIds[LIST_ITEMS_MENU][idx] 				= 36;
		GameCanvas.itemOptionActions[LIST_ITEMS_MENU][idx] 		= 22;
		GameCanvas.itemOptionEnabled[LIST_ITEMS_MENU][idx] = true;
		GameCanvas.itemSelectedIndex[LIST_ITEMS_MENU] = 0;
		GameCanvas.recalcItemHeight(LIST_ITEMS_MENU);
	}

	public static void reset() 
	{
		slotCount = 4;
		// Both fields return to their defaults; list buffers keep their text but are hidden by
		// slotCount.
		backgroundIndex = 0;
	}

	/**
	 * Record layout: title, slotCount, then per list its count, title and texts, then
	 * backgroundIndex and characterIndex, then backgroundPath when backgroundIndex is -1 and the
	 * path is non-empty.
	 * load must read in this same order. Each block has its own try, so a failure in one does not
	 * stop the next from being attempted.
	 */
	public static void save(DataOutputStream os) 
	{
		try 
		{
			// The title comes first, then one block per list with its count before its title and
			// texts, so load knows how many texts to read.
			os.writeUTF(currentTitle);
			os.writeInt(slotCount);
			for (int i = 0; i < slotCount - 4; i++) 
			{
				os.writeInt(listItemCounts[i]);
				os.writeUTF(listNames[i].toString());
				for (int j = 0; j < listItemCounts[i]; j++) 
				{
					os.writeUTF(listItems[i][j].toString());
				}
			}
		} 
		catch (Exception e) {}

		try 
		{
			// Written in its own try, so a failure in the list block still lets these two ints be
			// attempted.
			os.writeInt(backgroundIndex);
			os.writeInt(characterIndex);
		} 
		catch (Exception e) {}

		try 
		{

			// The path is written only for a custom background with a non-empty path.
			if (backgroundIndex == -1 && backgroundPath.length() > 0) 
			{
				os.writeUTF(backgroundPath);
			}
		} 
		catch (Exception e) {}
	}

	public static void load(DataInputStream is) 
	{
		try 
		{
			currentTitle = is.readUTF();
			// slotCount is read before the lists, so the loop below knows how many list blocks
			// follow.
			slotCount = is.readInt();

			// slotCount - 4 entries follow, matching save.
			for (int i = 0; i < slotCount - 4; i++) 
			{
				listItemCounts[i] = is.readInt();
				listNames[i].setLength(0);
				listNames[i].append(is.readUTF());
				for (int j = 0; j < listItemCounts[i]; j++) 
				{
					listItems[i][j].setLength(0);
					listItems[i][j].append(is.readUTF());
				}
			}
		} 
		catch (Exception e) {}
		try 
		{
			// These are read in save's order, right after the last list block.
			backgroundIndex = is.readInt();
			characterIndex = is.readInt();
		} 
		catch (Exception e) {}

		try 
		{
			if (backgroundIndex == -1) 
			{
				// The path is read only when backgroundIndex is -1.
				backgroundPath = is.readUTF();
			}
		} 
		catch (Exception e) {}

	}


	/**
	 * Mode ids are compared only for equality; the values set no order.
	 */
	private static final int MODE_IDLE = 0;
	private static final int MODE_START_ANIM = 1;
	private static final int MODE_WISHER = 10;
	private static final int MODE_WISHER2INTRO = 20;
	private static final int MODE_FUTRZAK_SHAKE = 25;
	private static final int MODE_FUTRZAK_NEW_PROPERTY = 30;
	private static final int MODE_FUTRZAK2INTRO = 40;
	private static final int MODE_OPEN_SELECT = 100;
	private static final int MODE_LOAD_ANIM = 105;

	private static final int ACTION_NONE = 0;
	/**
	 * Actions start at 700, outside the key codes 299..305 that mapKey translates.
	 */
	private static final int ACTION_SELECT = 700;
	private static final int ACTION_UP = 701;
	private static final int ACTION_DOWN = 702;
	private static final int ACTION_LEFT = 703;
	private static final int ACTION_RIGHT = 704;
	private static final int ACTION_BACK = 705;

	/**
	 * Indices into the GameCanvas menu tables that initMenus sizes and the refresh methods fill.
	 */
	private static final int LIST_MENU = 14;
	private static final int LIST_NAMES_MENU = 20;
	private static final int LIST_ITEMS_MENU = 21;

	/**
	 * Both caps size the list arrays. They are checked by refreshListNames and refreshItems, and
	 * assumed by addList and addItem.
	 */
	private static final int MAX_LISTS = 10;
	private static final int MAX_LIST_ITEMS = 10;

	/**
	 * The panel spans x 14..114, leaving equal 14-px margins on the 128-px screen.
	 */
	private static final int PANEL_X = 14;
	private static final int PANEL_Y = 14;
	private static final int PANEL_WIDTH = 100;
	/**
	 * Minimum panel height in px, applied by updateHeight.
	 */
	private static final int PANEL_HEIGHT_MIN = 38;
	private static final int FONT_SCALE_BIG = 1;

	/**
	 * Sprite set used for the character, the stage frames and the grid thumbnails. The thumbnail
	 * for character i is frame 49 + i.
	 */
	private static final int CHARACTER_SPRITES = 1;
	private static final int CHARACTER_THUMBS = 49;

	public static final Random random = new Random();

	public static int action = ACTION_NONE;
	public static int nextAction = ACTION_NONE;

	/**
	 * Counts ticks since the last mode change. In shake mode it is forced to 0 or 20 to mark
	 * SELECT as held or released.
	 */
	public static int frameCount = 0;

	/**
	 * 0..3 are fixed text slots; 4 is the user list chosen by listIndex.
	 */
	public static int slot;
	public static int mode;

	public static boolean firstVisit = true;
	public static boolean newSession = true;

	/**
	 * Consecutive ticks SELECT has been held in shake mode.
	 */
	public static int timer;
	public static Image background;

	public static int borderSize = 3;
	public static int boxHeight = PANEL_HEIGHT_MIN;

	/**
	 * Sprite position in 1/128 px, relative to the 35-px offset added by renderSprite.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Per-tick movement in the same units, set by setStage.
	 */
	public static int speedX;
	public static int speedY;

	public static int frame;
	/**
	 * Animation tick within frame; -1 after advanceFrame means the frame finished.
	 */
	public static int frameTick;

	public static int routeIndex;
	/**
	 * Ticks left in the route's loop step; any value below 0 ends it.
	 */
	public static int waitTicks;
	public static int routeStep;

	// frames of each route: start, loop, end (-1 = none)
	public static int[][] routeTable = 
	{ 
		{ -1, 0, -1 },
		{ -1, 17, -1 },
		{ -1, 13, -1 },
		{ 18, 19, 20 },
		{ 21, 22, 23 },
		{ 24, 25, 26 },
		{ 27, 28, 29 },
		{ 30, 31, 32 },
		{ 33, 34, 35 },
		{ 36, 37, 38 },
		{ 39, 40, 41 },
		{ 42, 43, 44 },
		{ 45, 46, 47 },
		{ 19, -1, 20 },
		{ 22, -1, 23 },
		{ 25, -1, 26 },
		{ 28, -1, 29 },
		{ 31, -1, 32 },
		{ 34, -1, 35 },
		{ 37, -1, 38 },
		{ 40, -1, 41 },
		{ 43, -1, 44 },
		{ 46, -1, 47 },
	};

	/**
	 * Shake-mode sub-state 0..11: 0 jitters, 2, 4, 6 and 8 move, 3, 5, 7 and 9 bounce off walls,
	 * and 1, 10 and 11 rest before the outcome.
	 */
	public static int stage;
	public static boolean flipped;
	public static int[] stageFrames = { 1, 48, 8, 11, 6, 7, 4, 5, 2, 3, 12, 14 }; // frame of each stage
	public static boolean[] stageFlipFlags = { false, false, true, false, true, false, true, false, true, false, false, false }; // flip flag of each stage

	/**
	 * Held ticks counted inside the walls; chooseStage changes direction at 3.
	 */
	public static int bumps = 0;

	public static int characterIndex;
	/**
	 * 9 characters fill the 3x3 select grid.
	 */
	public static int characterCount = 9;
	public static int cursor;
	/**
	 * Index into the current slot's sequence, set by pickOutcome.
	 */
	public static int pickIndex = 0;
	/**
	 * Equals 4 plus the number of user lists, so slotCount - 4 is the list count in every method
	 * that walks the lists.
	 */
	public static int slotCount = 4;

	/**
	 * Size 5 holds the four fixed slots plus slot 4 for user lists.
	 */
	public static int[] slotBaseId = new int[5];
	public static int[] slotItemId = new int[5];
	/**
	 * Up to 50 text ids per slot; slot 0 uses 20, and slot 4 uses as many as its list holds.
	 */
	public static int[][] slotSequence = new int[5][50];
	public static int[] slotLength = new int[5];
	public static int[] slotGroupA = new int[5];
	public static int[] slotThresholdA = new int[5];
	public static int[] slotGroupB = new int[5];
	public static int[] slotThresholdB = new int[5];
	public static int[] slotGroupC = new int[5];
	public static int[] slotThresholdC = new int[5];

	public static int selectedList;
	public static int selectedItem;
	public static int cursorBlink;
	public static int listIndex;

	public static int[] listItemCounts = new int[MAX_LISTS];
	public static StringBuffer[][] listItems = new StringBuffer[MAX_LISTS][MAX_LIST_ITEMS]; 
	public static StringBuffer[] listNames = new StringBuffer[MAX_LISTS];
	/**
	 * Written and read by save and load, and shown as the heading for slot 1's picked text.
	 */
	public static String currentTitle = "";

	public static int backgroundIndex;
	/**
	 * Folder of a custom background, used when backgroundIndex is -1.
	 */
	public static String backgroundPath = "";

}
