/*
 * Runs a full-screen MIDP game as a single loop thread. Each pass measures elapsed time, routes
 * the latest key press and release by input mode, advances the current phase, then repaints and
 * waits until paint() has drawn the frame. The phase number sits in mCurPhase[0] with its
 * parameters in slots 1-4. changePhase tears down the old phase and sets up the new one, phase 2
 * is a stepped loader driven by runMenuAction, and phase 8 animates into a pre-rendered snapshot
 * of the next phase. Popups, single or queued, pause play and take over input until onDialogClosed
 * restores it and acts on the choice. Options, scores and campaign progress are kept in two record
 * stores.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so other classes can call the static dialog, save and state methods without
 * holding the instance; the loop itself only runs inside run().
 */
public final class GameScreen extends FullCn implements Runnable {
	
	private static MIDlet mMidlet;
	/**
	 * Cleared by stopGame or by an interrupted wait; run() then leaves its loop, releases
	 * resources and destroys the MIDlet.
	 */
	private static boolean mRunning;
	/**
	 * While set, pauseUpdate routes elapsed time to mPauseTime instead of mTicks, and phase 5
	 * skips the battle update.
	 */
	private static boolean mPaused;
	
	/* 0: Current Phase, 1-4: phase parameters */
	private static final int[] mCurPhase = new int[5];
	/* Saved copy of the phase parameters 1-4 */
	private static final int[] mPrevPhase = new int[4];
	
	/* Start times of the phase steps */
	private static final int[] mPhaseInfo = new int[mCurPhase.length];
	
	/**
	 * Up to four keys held at once; free slots hold the sentinel 2147483642.
	 */
	private static int[] mKeys = new int[4];
	/**
	 * Edge events since the last loop pass; run() resets both to the sentinel after each update so
	 * a key acts only once.
	 */
	private static int mKeyPressed;
	private static int mKeyReleased;
	/**
	 * -1 means no input is handled, 1 routes keys to the popup, 2 to the battle and 3 to the main
	 * menu.
	 */
	private static int mInputState;
	public static Dialog mPopupWindow;
	/**
	 * Saved by startDialog and restored by onDialogClosed, so a popup returns input and pause
	 * state to what they were.
	 */
	private static int mPrevInputState;
	private static boolean mPrevPaused;
	
	/* Queued dialogs, three ints each: text id, portrait, kind */
	private static int[] mDialogQueue = new int[0];
	/**
	 * -1 means no queue is active; otherwise it is the index of the queued triple now on screen.
	 */
	private static int mDialogIndex = -1;
	
	/**
	 * Set once when run() starts; pauseUpdate measures all time from here.
	 */
	private static long mLastTime;
	/**
	 * Game clock in ms; it advances only while not paused and only by steps of at most 2000 ms.
	 */
	private static int mTicks;
	private static int mPauseTime;
	/**
	 * Despite its name this ends up as total wall time since mLastTime, because each pass adds
	 * exactly the time not yet counted.
	 */
	private static int mTotalPaused;
	
	private static boolean mVibra = false;
	/**
	 * Handshake flag: run() clears it after an update, paint() sets it once the frame is drawn,
	 * and run() waits for that.
	 */
	private static boolean mFrameReady;
	private static boolean mSoundOn;
	/**
	 * Index 0 enables the left button sprite and index 1 the right one in paintOverlay.
	 */
	private static final int[] mOverlayFlags = new int[2];

	private static Image mImageBack;
	/**
	 * Snapshot of the next phase, drawn piece by piece by paintTransition while phase 8 runs.
	 */
	private static Image mImageOffSc;
	private static Graphics mGraphics;
	
	private static Rect mScreenRect;
	private static Rect mGameRect;
	
	public static byte mChapter = 0;
	/**
	 * Position within the current chapter's script row; every chapter change resets it to 0.
	 */
	private static byte mScriptStep;
	
	/**
	 * Set when runScript opens a queue of story dialogs, so closing them runs the script again.
	 */
	private static boolean mScriptPending;
	public static int mScore;
	/**
	 * Kept in descending order by insertHighScore.
	 */
	private static int[] mHighScores = new int[10];
	
	private static BattleScreen mGame;
	
	public static byte mDifficulty;
	
	private static SpriteSheet mSheetFont;
	
	public static SpriteSheet spriteSheet;
	
	/**
	 * Menu slide-in: 0 start offset, 1 current offset, 2 target offset, 3 start time, 4 duration
	 * in ms.
	 */
	private static int[] mMenuSlide = new int[5];

	private static SliderWidget mMenu;
	
	private static String[] imageNames = {
	"logo.jpg",
	"cover.png"
	};
	/**
	 * One row of codes per chapter, read by runScript: 1000 and up start a cutscene, 200 to 999
	 * queue dialog text code-200, 100 to 199 start a battle.
	 */
	private static int[][] script = {
		{
			101
		},
		{
			102
		},
		{
			103
		},
		{
			104
		},
		{
	
			105
		},
		{
			106
		},
		{
			107
		},
		{
			108
		},
		{
	
			109
		},
		{
		
			110
		},
		{
			111
		},
		{
			112
		},
		{
			113
		},
		{
			114
		},
		{
	
			115
		},
		{
			116
		},
		{
			117
		},
		{
			118
		}
	};
	/**
	 * Indexed by script[mChapter][1] * 3 plus 0 or 1 in getCutsceneAnim.
	 */
	private static byte[] cutsceneAnims = {
			60, 59, 58
	};
	
	/**
	 * Registered with SoundPlayer at loader step 15 of phase 9, in this order, so index 0 is what
	 * playSound((byte) 0) plays; the array is dropped afterwards.
	 */
	private static String[] soundNames = {
		"menu",
		
		"win",
		"lose"
	};
	
	public static void playSound(byte id) {
		SoundPlayer.play(id);
	}
	
	public GameScreen(MIDlet midlet) {
		mMidlet = midlet;
	}
	
	/* Loading steps run at fixed progress values */
	private static final void doAction(int act) {
		switch (act) {
			case 30:
				loadRecords((byte) 0);
				
				SoundPlayer.setEnabled(mSoundOn);
				break;
			case 55:
				mMenu = createMenu((byte) 1);
				break;
			case 80:
				mImageBack = TextRenderer.loadImage("cover.png");
				break;
		}
	}
	
	public static byte getChapter() {
		return mChapter;
	}
	
	public static void setChapter(int chapter) {
		mChapter = (byte) chapter;
		mScriptStep = 0;
	}
	
	/* Popup handling first, then the logic of the current phase */
	private final void update() {
		if (mPopupWindow != null) {
			// A popup starts with input off; once it waits for input and no other mode is active,
			// keys are routed to it.
			if (mPopupWindow.isAwaitingInput() && mInputState == -1) setPhaseMode(1);
			if (mPopupWindow.isFinished()) {
				// Inside a queue, finishing one dialog opens the next triple; after the last one
				// the queue is cleared and the close is handled once.
				if (mDialogIndex >= 0) {
					mDialogIndex++;
					if (mDialogIndex < mDialogQueue.length / 3) {
						mPopupWindow = createDialog(mDialogIndex);
						mPopupWindow.slideIn(mTotalPaused);
					} else {
						mDialogQueue = new int[0];
						mDialogIndex = -1;
						
						onDialogClosed();
					}
				} else {
					onDialogClosed();
				}
			}
		}
		
		switch (mCurPhase[0]) {
			case 0:
				changePhase(1);
				break;
			case 1:
				// The first tick loads shared resources. After that each splash image stays 1500
				// ms: imageNames[0] was loaded by changePhase, index 1 is loaded here, and the
				// next expiry moves to phase 500.
				if (mCurPhase[1] == 0) {
					loadCommon();
					mCurPhase[1]++;
				} else {
					if (mTicks - mPhaseInfo[0] > 1500) {
						if (mCurPhase[1] < 2) {
							mImageBack = null;
							mImageBack = TextRenderer.loadImage(imageNames[mCurPhase[1]++]);
							mPhaseInfo[0] = mTicks;
						} else {
							changePhase(500);
						}
					}
				}
				break;
			case 2:
				// Loader: slot 1 holds the target, slot 2 the progress 0..100, slot 3 whether to
				// animate. After reaching 100 it waits 300 ms, restores the parameters enterPhase
				// saved, then enters the target with or without a transition.
				if (mCurPhase[2] >= 100) {
					if (mTicks - mPhaseInfo[0] > 300) {
						int nextPhase = mCurPhase[1];
						boolean animated = mCurPhase[3] == 0;
						
						System.arraycopy(mPrevPhase, 0, mCurPhase, 1, mPrevPhase.length);
						
						if (animated) {
							switchPhase(nextPhase);
						} else {
							changePhase(nextPhase);
						}
					}
				} else {
					mCurPhase[2] = runMenuAction(mCurPhase[1], mCurPhase[2]);
				}
				break;
			case 3:
				updateTransition();
				break;
			case 4:
				Animation ani = Animation.find(Animation.basePath(), "" + getCutsceneAnim(false));
				// A negative startTime is taken as not started, so the script resumes only after
				// the cutscene has played its full duration.
				if (ani.startTime >= 0 && mTicks - ani.startTime >= ani.duration()) {
					runScript();
				}
				
				break;
			case 5:
				// A true result from the battle sets battle sub-state 57 and gives input back to
				// the battle.
				if (!mPaused && mGame.update(mTicks)) {
					beginState(57);
				}
				break;
			case 6:
				Animation.find(Animation.basePath(), "" + getCutsceneAnim(true));
				
				break;
			case 8:
				// Key 5 backdates the start by 300 ms, which ends the transition on this same
				// tick.
				if (mKeyPressed == KEY_NUM5) mPhaseInfo[0] = mTicks - 300;
				
				if (mTicks - mPhaseInfo[0] >= 300) {
					int next = mCurPhase[1];
					
					System.arraycopy(mPrevPhase, 0, mCurPhase, 1, mPrevPhase.length);
					
					// Ends the transition by entering the next phase again, this time for real,
					// with its setup running a second time.
					changePhase(next);
				}
				break;
				
			case 500:
				// Waits until the sound question opened on entering phase 500 is closed, then
				// loads phase 9 on a dark background.
				if (mPopupWindow == null) enterPhase(9, false, true);
				break;
		}
	}
	
	/**
	 * Walks up from the bottom, shifting each lower score down one slot, and writes the new score
	 * below the first entry that is not lower. For [50,30,10,0,...] and score 20 the result is
	 * [50,30,20,10,0,...]. Equal scores go below the old one, and a score not above the last entry
	 * is not stored.
	 */
	public static final void insertHighScore() {
		for (int s = mHighScores.length - 1; s > -1; s--) {
			if (mHighScores[s] < mScore) {
				if (s + 1 < mHighScores.length) mHighScores[s + 1] = mHighScores[s];
				if (s == 0) mHighScores[0] = mScore;
			} else {
				if (s + 1 < mHighScores.length) mHighScores[s + 1] = mScore;
				break;
			}
		}
	}
	
	private static final SliderWidget createMenu(byte id) {
		String[] strings = new String[0];
		int[] actions = new int[0];
		int items = 0;
		
		switch (id) {
			case 1:
				// The resume entry (24) exists only when saved progress has a chapter past 0; the
				// array is sized to fit exactly.
				boolean showResume = mChapter > 0;
				strings = new String[showResume ? 7 : 6];
				actions = new int[strings.length];
				if (mChapter > 0) strings[items] = Resources.getString(actions[items++] = 24);
				strings[items] = Resources.getString(actions[items++] = 2);
				strings[items] = Resources.getString(actions[items++] = 3);
				strings[items] = Resources.getString(actions[items++] = 5);
				strings[items] = Resources.getString(actions[items++] = 4);
				strings[items] = Resources.getString(actions[items++] = 6);
				// The final entry does not advance items, since no slot follows it; these codes
				// are the cases handleMenuAction switches on.
				strings[items] = Resources.getString(actions[items] = 8);
				break;
		}
		
		SliderWidget menu = new SliderWidget(id, strings, actions, 240, 0);
		
		setOverlayFlags(1, 2);

		playSound((byte) 0);
		
		return menu;
	}
	
	/**
	 * Starts the menu slide: state 1 in slot 3, offset moving from 0 to the bar height over 350
	 * ms.
	 */
	private static final void startEvents() {
		mCurPhase[3] = 1;
		mPhaseInfo[3] = mTicks;
		mMenuSlide[0] = 0;
		mMenuSlide[2] = SliderWidget.getBarHeight();
		
		mMenuSlide[3] = mTicks;
		mMenuSlide[4] = 350;
	}
	
	private static final void releaseResources() {
		if (mSheetFont != null) TextRenderer.release(mSheetFont);
		
		mSheetFont = null;
		mImageBack = null;
	}
	
	private static final void updateTransition() {
		switch (mCurPhase[3]) {
			case 1:
				// The slide ends only once the interpolated offset equals the target; then menu
				// input (3) opens and state 2 marks the menu as shown.
				if (mMenuSlide[1] != mMenuSlide[2]) {
					mMenuSlide[1] = Resources.interpolate(mTicks, mMenuSlide[3], mMenuSlide[0], mMenuSlide[2], mMenuSlide[4]);
				
				} else {
					setPhaseMode(3);
					
					mCurPhase[3] = 2;
					mPhaseInfo[3] = mTicks;
					
					SoundPlayer.play(0);
				}
				break;
		
		}
	
	}
	
	private static final void paintMenu(Graphics graphicsContext) {
		int formatOffsetY = mGameRect.height;
		int lineHeight = 0;
		
		// Shift binds looser than minus, so this is (240 - width) / 2, centring the image; anchor
		// 20 is TOP | LEFT.
		graphicsContext.drawImage(mImageBack, 240 - mImageBack.getWidth() >> 1, 320 - mImageBack.getHeight() >> 1, 20);
		if (mCurPhase[3] == 2 || mCurPhase[3] == 1) {
			// Drawn at the game height minus the slide offset, so the menu rises from the bottom
			// edge as the offset grows.
			mMenu.paint(graphicsContext, lineHeight, formatOffsetY - mMenuSlide[1], mTicks - mPhaseInfo[0] + mPauseTime);
		}
	}
	
	private static final void loadCommon() {
		TextRenderer.loadFont("interface.obj");
		
		SpriteSheet font = TextRenderer.getSprite("gfx_font.obj", "font.png");
		
		// The font sprite is acquired before it becomes the active font.
		TextRenderer.acquire(font);
		
		TextRenderer.setFont(font);
		
		spriteSheet = TextRenderer.getSprite("interface.obj", "interface_win.png");
		
		Resources.initLanguage(mMidlet);
	
		mScreenRect = new Rect(0, 0, 240, 320);
		mGameRect = new Rect(0, 0, 240, 320);
		
		// Needs mGameRect, so the rectangles must be built first.
		Dialog.loadResources(mGameRect);
		
		Resources.loadRecords("map.pass");
		
		
		Animation.preload("load.anm3");
	}
	
	/**
	 * Sets a battle sub-state in slot 1, stamps its start time and gives keys to the battle.
	 */
	private static void beginState(int id) {
		mCurPhase[1] = id;
		mPhaseInfo[1] = mTicks;
		
		setPhaseMode(2);
	}
	
	public final void run() {
		setFullScreenMode(true);
		
		Display.getDisplay(mMidlet).setCurrent(this);
		
		
		resetInput();
		
		mFrameReady = false;
		mRunning = true;
		
		resumeGame();
		
		mLastTime = System.currentTimeMillis();
		mTicks = 0;
		mPauseTime = 0;
		mTotalPaused = 0;
		
		while (mRunning) {
			// Key dispatch and update run under the same lock as keyPressed, keyReleased and
			// paint, so input cannot change halfway through a pass.
			synchronized (this) {
				pauseUpdate();
				
				dispatchKey(mKeyPressed, mKeyReleased);
				
				update();
				
				mKeyPressed = mKeyReleased = 2147483642;
				mFrameReady = false;
			}
			
			repaint();
			
			synchronized (this) {
				try {
					// wait releases the lock so paint can run; the 50 ms timeout rechecks the flag
					// in case a notify arrives before the wait.
					while (!mFrameReady) {
						wait(50L);
					}
				} catch (Exception e) {
					// An interrupt ends the game loop.
					mRunning = false;
				}
			}
		}
		
		
		end();
		
		SoundPlayer.stop();
		
		mMidlet.notifyDestroyed();
	}

	private void dispatchKey(int key, int released) {
		switch (mInputState) {
			case 1:
				handleDialogKey(mPopupWindow, key, released);
				
				break;
			case 2:
				// Key -7 during battle states 4 or 5 opens the pause menu (kind 3) instead of
				// reaching the battle. Its choices 5, 25 and 3 are handled in onDialogClosed; 24
				// has no case there.
				if (key == -7) {
					if (mGame.state == 4 || mGame.state == 5) {
						int[] ids = {
								24,
								
								3,
								5,
								25
						};
						String[] actions = new String[ids.length];
						
						
						
						actions[0] = Resources.getString(24);
						actions[1] = Resources.getString(3);
						actions[2] = Resources.getString(5);
						actions[3] = Resources.getString(25);
						
						showDialogWithIds(3, "", ids, actions);
						return;
					}
				}
				mGame.setKeys(key, released);
				break;
				
			case 3:
				switch (key) {
				case -7:
					// In the menu, key -7 asks for the same exit confirmation (kind 4) as the exit
					// entry; a yes answer stops the game.
					showDialog(1, 4, "", Resources.getString(23));
					break;
				case KEY_NUM5:
				case -6:
					handleMenuAction(mMenu.id, mMenu.getValue());
					break;
					
				case KEY_NUM4:
					mMenu.step(false, mTicks - mPhaseInfo[0] + mPauseTime);
					break;
					
				case KEY_NUM6:
					mMenu.step(true, mTicks - mPhaseInfo[0] + mPauseTime);
					break;
				
				}
				break;
		}
	}
	
	/**
	 * Reacts to the menu entry picked with key 5 or -6. Dialogs opened here are resolved in
	 * onDialogClosed under phase 3.
	 */
	private final void handleMenuAction(int id, int col) {
		switch (id) {
			case 1:
				switch (col) {
					case 2:
						// With no saved chapter, the difficulty choice (kind 2) opens at once;
						// otherwise a yes/no warning (kind 1) comes first, and yes resets progress
						// before asking.
						if (mChapter == 0) {
							int[] ids = {
									0,
									1,
									2
							};
							String[] actions = new String[ids.length];
						
							
							actions[0] = Resources.getString(33);
							actions[1] = Resources.getString(34);
							actions[2] = Resources.getString(35);
							
							showDialogWithIds(2, Resources.getString(29), ids, actions);
						} else {
							showDialog(1, 1, "", Resources.getString(259));
						}
						break;
					case 3:
						showDialog(2, 0, Resources.getString(3), Resources.getString(250));
						break;
					case 4:
						String[] rankingNames = new String[10];
						String[] rankingScores = new String[10];
						for (int i = 0; i < 10; i++) {
							rankingNames[i] = "" + i + ".";
							rankingScores[i] = "" + mHighScores[i];
						}
						// Ten rows labelled "0." to "9." with the stored scores.
						showDialogWithItems(0, Resources.getString(4), rankingNames, rankingScores);
						break;
					case 5:
						int[] ids2 = {
								0,
								
								1,
								2
						};
						String[] actions2 = new String[ids2.length];
						
						actions2[0] = Resources.getString(26) + ' ' + Resources.getString(mSoundOn ? 36 : 37);
						
						actions2[1] = Resources.getString(31) + ' ' + Resources.getString(BattleScreen.hintsOn ? 36 : 37);
						
						actions2[2] = Resources.getString(204) + ' ' + Resources.getString(BattleScreen.showBars ? 36 : 37);
						// Options popup (kind 7): left and right flip the selected line in
						// handleDialogKey, and closing it saves store 0.
						showDialogWithIds(7, Resources.getString(5), ids2, actions2);
						break;
					case 6:
						showDialog(2, 0, Resources.getString(6), Resources.getString(257) + mMidlet.getAppProperty("MIDlet-Version"));
						
						break;
					case 8:
						showDialog(1, 4, "", Resources.getString(23));
						break;
					// Resume: runScript creates mGame when missing before loadRecords(1), which
					// fills in battle data only when mGame exists.
					case 24:
						runScript();
						
						loadRecords((byte) 1);
						break;
					
					}
				break;
		}
	}
	
	private static final void handleDialogKey(Dialog dialog, int key, int released) {
		switch (key) {
			case KEY_NUM4:
			case KEY_NUM6:
				// In the options popup, each left or right press flips the setting of the selected
				// line and rewrites that line; the sound change takes effect at once.
				if (dialog.kind == 7) {
					if (dialog.getSelectedId() == 0) {
						mSoundOn = !mSoundOn;
						SoundPlayer.setEnabled(mSoundOn);
						if (!mSoundOn) SoundPlayer.stop();
						dialog.setCurrentLine(Resources.getString(26) + ' ' + Resources.getString(mSoundOn ? 36 : 37));
					
					}
					if (dialog.getSelectedId() == 1) {
						BattleScreen.hintsOn = !BattleScreen.hintsOn;
						dialog.setCurrentLine(Resources.getString(31) + ' ' + Resources.getString(BattleScreen.hintsOn ? 36 : 37));
					
					}
					if (dialog.getSelectedId() == 2) {
						BattleScreen.showBars = !BattleScreen.showBars;
						dialog.setCurrentLine(Resources.getString(204) + ' ' + Resources.getString(BattleScreen.showBars ? 36 : 37));
					
					}
					
				}
				break;
			case KEY_NUM2:
				
				// Keys 2 and 8 both toggle the choice and differ only in the scroll direction
				// passed to Dialog.
				dialog.toggleChoice();
				Dialog.setScrollDirection(false);
				break;
			case KEY_NUM8:
				
				dialog.toggleChoice();
				Dialog.setScrollDirection(true);
				break;
			case KEY_NUM5:
			case -6:
				dialog.slideOut(mTotalPaused);
				resetInput();
				break;
			
			case -7:
				// Key -7 during battle states 6, 7 or 8 drops the rest of any queue, closes the
				// popup and also passes the key to the battle.
				if (mGame != null && (mGame.state == 6 || mGame.state == 7 || mGame.state == 8)) {
					mDialogQueue = new int[0];
					mDialogIndex = -1;
					
					dialog.slideOut(mTotalPaused);
					mGame.setKeys(key, released);
					resetInput();
					break;
				}
				break;
		}
	}
	
	private static void pauseUpdate() {
		// Takes the wall time not yet counted. Up to 2000 ms of it goes to the game clock when not
		// paused; anything else goes to mPauseTime. Frames at 0, 40 and 3040 ms add 40 ms to
		// mTicks, then 3000 ms to mPauseTime, so a stall cannot jump the game ahead.
		int elapsed = (int) (System.currentTimeMillis() - mLastTime - mTotalPaused);
		
		mTotalPaused += elapsed;
		
		if (!mPaused && elapsed <= 2000) mTicks += elapsed; else mPauseTime += elapsed;
	}
	
	private static final void setPhaseMode(int mode) {
		// Clears held keys so a key still down from the old mode does not act in the new one.
		resetInput();
		
		mInputState = mode;
	}
	private static final void resetInput() {
		mInputState = -1;
		mKeyPressed = mKeyReleased = 2147483642;
		
		Resources.fillAll(mKeys, 2147483642);
	}
	
	public synchronized final void keyPressed(int key) {
		
		key = mapKeyCode(key);
		
		// A key already held (a repeat) is ignored. It is recorded as pressed only when
		// Resources.replace finds a slot for it in mKeys.
		if (!Resources.contains(mKeys, key)) {
			if (Resources.replace(mKeys, key, 2147483642) > -1) mKeyPressed = key;
		}
	}
	public synchronized final void keyReleased(int key) {
		
		key = mapKeyCode(key);
		
		int keyIdx = Resources.indexOf(mKeys, key);
		
		// A release counts only for a key recorded as held.
		if (keyIdx > -1) {
			Resources.removeValue(mKeys, keyIdx, 2147483642);
			
			mKeyReleased = key;
		}
	}
	
	
	public synchronized final void paint(Graphics graphicsContext) {
		// Draws at most one frame per update; the notifyAll still wakes run() when nothing new is
		// drawn.
		if (!mFrameReady) {
			graphicsContext.translate(0, 0);
			graphicsContext.setClip(0, 0, 240, 320);
			
			paintPhase(graphicsContext, mCurPhase[0]);
			
			paintOverlay(graphicsContext);
			mFrameReady = true;
		}
		notifyAll();
	}
	
	private static final void paintOverlay(Graphics graphicsContext) {
		int spriteGID;
		
		// Outside a battle, sprite 13 is drawn at the bottom-left in menu mode or when the popup's
		// state is 2, and sprite 12 is right-aligned to x 173 in menu mode; both rest on y 217.
		if (mGame == null) {
			spriteGID = -1;
			
			if (mOverlayFlags[0] != 0) {
				if (mInputState == 3) {
					spriteGID = 13;
				} else {
					if (mPopupWindow != null && mPopupWindow.state == 2) {
						spriteGID = 13;
					}
				}
				if (spriteGID != -1) {
					TextRenderer.drawSprite(graphicsContext, spriteSheet, spriteGID, false, 3, 217 - spriteSheet.frames[spriteGID].height);
				}
			}
			spriteGID = -1;
			if (mOverlayFlags[1] != 0) {
				if (mInputState == 3) spriteGID = 12;
				
				if (spriteGID != -1) {
					int xOffset = 173 - spriteSheet.frames[spriteGID].width;
					
					TextRenderer.drawSprite(graphicsContext, spriteSheet, spriteGID, false, xOffset, 217 - spriteSheet.frames[spriteGID].height);
				}
			}
		} else if ((mGame.state >= 3 && mGame.state != 6) || mPopupWindow != null) {
			mGame.drawButtons(graphicsContext);
		}
	}
	
	private static final void paintPhase(Graphics graphicsContext, int p) {
		switch (p) {
			case 2:
				if (mCurPhase[4] == 1) fillBackground(graphicsContext, true);
				
				break;
			case 1:
				fillBackground(graphicsContext, false);
				
				graphicsContext.drawImage(mImageBack, 240 - mImageBack.getWidth() >> 1, 320 - mImageBack.getHeight() >> 1, 20);
				
				break;
			case 3:
				fillBackground(graphicsContext, false);
				
				paintMenu(graphicsContext);
				
				break;
			case 4:
			case 6:
				
				Animation.drawAnim(graphicsContext, "" + getCutsceneAnim(p != 4), Animation.basePath(), false, mGameRect.x + (mGameRect.width >> 1), mGameRect.y + (mGameRect.height >> 1), mTicks, -1L, false, true);
				
				break;
			
			case 5:
				mGame.draw(graphicsContext);
				
				break;
				
			case 8:
				paintTransition(graphicsContext);
				
				break;
			case 500:
				fillBackground(graphicsContext, true);
				
				break;
		}
		// Any popup is drawn over every phase, including when painting into the off-screen
		// snapshot.
		if (mPopupWindow != null) mPopupWindow.drawFrame(graphicsContext, mTotalPaused);
	}
	
	private static final int getCutsceneAnim(boolean second) {
		// For example, a value of 1 at script[mChapter][1] gives index 3 for the first animation
		// and index 4 for the second.
		int index = script[mChapter][1] * 3 + (second ? 1 : 0);
		return cutsceneAnims[index];
	}
	private static final void paintTransition(Graphics graphicsContext) {
		int cellW;
		int win_y;
		int cellH;
		int win_h;
		// Slot 2 picks the reveal pattern; over 300 ms each piece grows until the snapshot covers
		// the screen.
		switch (mCurPhase[2]) {
			case 1:
				// 10 by 10 grid: on 240 by 320 the cells are 24 by 32, each opened from its
				// centre.
				cellW = mGameRect.width / 10;
				cellH = mGameRect.height / 10;
				
				win_y = Resources.interpolate(mTicks, mPhaseInfo[0], 0, cellW, 300);
				win_h = Resources.interpolate(mTicks, mPhaseInfo[0], 0, cellH, 300);
				
				int xOffset = cellW - win_y >> 1;
				int yOffset = cellH - win_h >> 1;
				
				for (int y = mGameRect.y; y < mGameRect.y + mGameRect.height; y += cellH) {
					
					for (int x = mGameRect.x; x < mGameRect.x + mGameRect.width; x += cellW) {
						graphicsContext.setClip(x + xOffset, y + yOffset, win_y, win_h);
						graphicsContext.drawImage(mImageOffSc, 0, 0, 20);
					}
				}
				break;
			case 2:
				// 15 vertical strips 16 px wide, growing from their left or right edge according
				// to slot 3.
				cellW = mGameRect.width / 15;
				win_y = Resources.interpolate(mTicks, mPhaseInfo[0], 0, cellW, 300);
				
				for (int x = mGameRect.x; x < mGameRect.x + mGameRect.width; x += cellW) {
					
					if (mCurPhase[3] == 0) {
						graphicsContext.setClip(x, mGameRect.y, win_y, mGameRect.height);
					} else {
						graphicsContext.setClip(x + cellW - win_y, mGameRect.y, win_y, mGameRect.height);
					}
					
					graphicsContext.drawImage(mImageOffSc, 0, 0, 20);
				}
				break;
			case 3:
				// 20 horizontal strips 16 px high, growing from top or bottom according to slot 3.
				cellH = mGameRect.height / 20;
				win_h = Resources.interpolate(mTicks, mPhaseInfo[0], 0, cellH, 300);
				
				for (int y = mGameRect.y; y < mGameRect.y + mGameRect.height; y += cellH) {
					
					if (mCurPhase[3] == 0) {
						graphicsContext.setClip(mGameRect.x, y, mGameRect.width, win_h);
					} else {
						graphicsContext.setClip(mGameRect.x, y + cellH - win_h, mGameRect.width, win_h);
					}
					
					graphicsContext.drawImage(mImageOffSc, 0, 0, 20);
				}
				break;
			default:
				// The snapshot slides in from x 240 to 0; the clamp keeps it from overshooting.
				cellW = Resources.interpolate(mTicks, mPhaseInfo[0], 240, 0, 300);
				if (cellW < 0) cellW = 0;
				
				graphicsContext.drawImage(mImageOffSc, cellW, 0, 20);
				break;
		}
	}
	
	private final int mapKeyCode(int keyCode) {
		// Digits, '#', '*', -6 and -7 pass through, and -11 counts as -7. Game actions become keys
		// 5, 2, 8, 4 and 6, so the rest of the code only handles number keys.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -6 || keyCode == -7) return keyCode;
		
		try {
			if (keyCode == -11) return -7;
			
			int gameAction = getGameAction(keyCode);
			switch (gameAction) {
				case FIRE:
					return KEY_NUM5;
				case UP:
					return KEY_NUM2;
				case DOWN:
					return KEY_NUM8;
				case LEFT:
					return KEY_NUM4;
				case RIGHT:
					return KEY_NUM6;
			}
			
			// Other keys return their game action code; a key code getGameAction rejects throws,
			// and is then returned as it was.
			return gameAction;
		} catch (Throwable e) {}
		
		return keyCode;
	}
	
	public static final void pauseGame() {
		if (mPaused) return;
		
		mPaused = true;
	}
	
	public static final void resumeGame() {
		if (!mPaused) return;
		
		// A popup keeps the game paused; onDialogClosed restores the pause state later.
		if (mPopupWindow == null) {
			mPaused = false;
		}
	}
	
	public final void showNotify() {
		resumeGame();
	}
	
	public final void hideNotify() {
		pauseGame();
	}
	
	public static final void stopGame() {
		mRunning = false;
	}

	private static final void end() {
		Animation.releaseAll();
		
		SliderWidget.releaseResources();
		
		Dialog.releaseResources();
	
	}
	
	public static final boolean isRunning() {
		return mRunning;
	}
	
	private static final void loadRecords(byte store) {
		
		String name = null;
		if (store == 0) name = "options_db_rec";
		if (store == 1) name = "game_db_rec";
		
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(name, true);
			
			
			if (db.getNumRecords() > 0) {
				
				
				byte[] data = null;
				RecordEnumeration re = db.enumerateRecords(null, null, false);
				data = re.nextRecord();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				
				if (store == 0) {
					
					mVibra = dis.readBoolean();
					BattleScreen.hintsOn = dis.readBoolean();
					BattleScreen.showBars = dis.readBoolean();
					
					// Reading the saved chapter here is what shows or hides the resume entry in
					// createMenu.
					mChapter = dis.readByte();
					mScriptStep = 0;
					
					mScore = dis.readInt();
					for (int i = 0; i < mHighScores.length; i++)
						mHighScores[i] = dis.readInt();
				}
				if (store == 1 && mGame != null) {
					
					mDifficulty = dis.readByte();
					
					byte chapter = dis.readByte();
					if (mChapter != chapter) System.out.println("BUG:  mCurLevel != level in loadData()");
					mChapter = chapter;
					mScriptStep = 0;
					
					
					mScore = dis.readInt();
					
					mGame.gold = dis.readInt();
					if (BattleScreen.unitState == null) BattleScreen.initTables();
					// Reads unitState[i].length ints per row while saveRecords writes nine per
					// row, so the two stay in step only with rows of nine.
					for (int i = 0; i < BattleScreen.unitState.length; i++)
						for (int j = 0; j < BattleScreen.unitState[i].length; j++)
							BattleScreen.unitState[i][j] = dis.readInt();
					
					for (int i = 0; i < BattleScreen.trapCounts.length; i++)
						BattleScreen.trapCounts[i] = dis.readInt();
				
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (RecordStoreException rsnfe) {}
			}
		}
	}
	/**
	 * Deletes and recreates the store so it holds exactly one record. Store 1 gets data only
	 * during a battle past chapter 0; otherwise an empty record is written, which loadRecords
	 * cannot read and skips.
	 */
	public static final void saveRecords(byte store) {
		
		String name = null;
		if (store == 0) name = "options_db_rec";
		if (store == 1) name = "game_db_rec";
		
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {}

		
		byte[] data = null;
		RecordStore db = null;
		DataOutputStream dos = null;
		
		try {
			
			db = RecordStore.openRecordStore(name, true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			if (store == 0) {
				
				dos.writeBoolean(mVibra);
				dos.writeBoolean(BattleScreen.hintsOn);
				dos.writeBoolean(BattleScreen.showBars);
				
				dos.writeByte(mChapter);
				
				dos.writeInt(mScore);
				for (int i = 0; i < mHighScores.length; i++) {
					
					dos.writeInt(mHighScores[i]);
				}
			}
			if (store == 1 && mGame != null && mChapter != 0) {
				dos.writeByte(mDifficulty);
				
				dos.writeByte(mChapter);
				
				dos.writeInt(mScore);
				dos.writeInt(mGame.gold);
				for (int i = 0; i < BattleScreen.unitState.length; i++) {
					for (int j = 0; j < 3; j++)
						dos.writeInt(BattleScreen.unitState[i][j]);
					for (int j = 0; j < 2; j++)
						dos.writeInt(0);
					dos.writeInt(1);
					
					dos.writeInt(0);
					dos.writeInt(0);
					dos.writeInt(0);
				}
				for (int i = 0; i < BattleScreen.trapCounts.length; i++)
					dos.writeInt(BattleScreen.trapCounts[i]);
			}
			data = baos.toByteArray();
			
			db.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return;
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (RecordStoreException rsnfe) {}
			}
		}
	}
	
	
	
	private static String formatTime(int ms) {
		// Negative times clamp to 0; 125000 ms gives 125 s, so 2 min 5 s, shown as "02:05".
		int seconds = (ms / 1000 > 0) ? ms / 1000 : 0;
		
		int minutes = seconds / 60;
		
		String text = "" + (minutes / 10) + (minutes % 10) + ":";
		
		seconds %= 60;
		
		return text + (seconds / 10) + (seconds % 10);
	}

	private static void setOverlayFlags(int showButtons, int showScoresFrame) {
		mOverlayFlags[0] = showButtons;
		mOverlayFlags[1] = showScoresFrame;
	}
	
	private static final void fillBackground(Graphics graphicsContext, boolean lampOn) {
		// Fills the whole 240 by 320 screen near-black when lampOn is true, near-white otherwise.
		if (lampOn) {
			graphicsContext.setColor(1, 2, 4);
		} else {
			graphicsContext.setColor(254, 253, 254);
		}
		
		graphicsContext.fillRect(0, 0, 240, 320);
	}
	
	private final void switchPhase(int nextPhase) {
		// Saves parameters 1-4 so phase 8 can restore them and starts the transition to nextPhase.
		// The extra pauseUpdate absorbs the time changePhase(8) spent building the snapshot, so
		// the 300 ms transition starts after it.
		System.arraycopy(mCurPhase, 1, mPrevPhase, 0, mPrevPhase.length);
		
		mCurPhase[1] = nextPhase;
		
		changePhase(8);
		pauseUpdate();
		
		mPhaseInfo[0] = mTicks;
	}
	
	/* Goes to phase 2, which loads step by step and then enters the given phase */
	public final void enterPhase(int phase, boolean animated, boolean darkBackground) {
		// changePhase runs first since it resets input and leaves the old phase; the old
		// parameters are then saved for the loader to restore.
		changePhase(2);
		
		System.arraycopy(mCurPhase, 1, mPrevPhase, 0, mPrevPhase.length);
		
		mCurPhase[1] = phase;
		mCurPhase[2] = 0;
		mCurPhase[3] = animated ? 0 : 1;
		mCurPhase[4] = darkBackground ? 1 : 0;
	}
	
	private final void changePhase(int newPhase) {
		
		// A popup from the old phase is dropped and play unpaused, so the new phase always starts
		// without a popup.
		if (mPopupWindow != null) {
			mPopupWindow = null;
			mPaused = false;
		}
		
		resetInput();
		
		int p = mCurPhase[0];
		leavePhase(p);
		mCurPhase[0] = newPhase;
		mPhaseInfo[0] = mTicks;
		
		switch (newPhase) {
			case 1:
				mImageBack = null;
				mImageBack = TextRenderer.loadImage(imageNames[0]);
				break;
			case 3:
				startEvents();
				
				break;
			case 5:
				beginState(53);
				
				break;
			case 8:
				/* Render the next phase off-screen for the transition effect */
				int next = mCurPhase[1];
				// Sets up the next phase for real so it can be drawn into the snapshot; update
				// later enters it again once the transition ends.
				changePhase(next);
				
				mImageOffSc = null;
				
				mImageOffSc = TextRenderer.createImage(240, 320);
				mGraphics = mImageOffSc.getGraphics();
				mGraphics.translate(0, 0);
				mGraphics.setClip(0, 0, 240, 320);
				paintPhase(mGraphics, next);
				
				// Popups or queues opened by that setup are discarded, and the phase is then
				// forced back to 8 with transition pattern 1.
				if (mPopupWindow != null) {
					
					mPopupWindow = null;
					mPaused = false;
				}
				if (mDialogIndex >= 0) {
					
					mDialogIndex = -1;
					mDialogQueue = new int[0];
				}
				newPhase = 8;
				mCurPhase[0] = newPhase;
				mCurPhase[1] = next;
				mCurPhase[2] = 1;
				switch (mCurPhase[2]) {
				
				case 2:
				case 3:
					mCurPhase[3] = (MathUtil.random(1000) < 500) ? 1 : 0;
					SoundPlayer.stop();
					return;
				default:
					SoundPlayer.stop();
					return;
				}
			case 9:
				// Phase 9 has finished loading the menu's resources, so it hands over to the menu
				// through a transition.
				switchPhase(3);
				
				break;
			case 500:
				// Kind 5 asks whether sound should be on; onDialogClosed turns sound on when
				// choice 0 is picked.
				showDialog(1, 5, Resources.getString(5), Resources.getString(22));
				
				setOverlayFlags(1, 0);
				break;
		}	
		SoundPlayer.stop();
	}

	private static final void leavePhase(int p) {
		// Frees what the leaving phase held: menu font and background, cutscene animations, the
		// battle, or the snapshot.
		switch (p) {
			case 3:
				if (mMenu != null) {
					releaseResources();
					
					mMenu = null;
				}
				break;
			case 4:
			
			case 6:
				Animation.releaseAll();
				break;
			case 5:
			
				if (mGame != null) {
					mGame.leave(-1);
				
					mGame = null;
				}
				break;
			case 8:
			
				mImageOffSc = null;
				mGraphics = null;
				
				break;
		}
	}
	
	public static void queueDialog(int textId, int portrait, int kind) {
		appendDialog(textId, portrait, kind);
	}
	
	private static void queueDialogSimple(int textId, int portrait) {
		appendDialog(textId, portrait, 0);
	}
	
	public static void startQueuedDialogs() {
		// Shows the first queued triple; update steps through the rest as each one finishes.
		mPopupWindow = createDialog(0);
		
		startDialog();
	}
	
	private static final Dialog createDialog(int idx) {
		Dialog d;
		// Kind 9 sits above the height of sprite 96 (y 70 minus that height minus 4); a portrait
		// of -1 leaves the dialog's slot unset.
		if (mDialogQueue[idx * 3 + 2] == 9) {
			int score_h = spriteSheet.frames[96].height;
			
			d = new Dialog(9, 70 - score_h - 4);
		} else {
			int sy = MathUtil.percentOf(320, 100);
			
			
			d = new Dialog(mDialogQueue[idx * 3 + 2], sy);
		}
		d.setText(Resources.getString(mDialogQueue[idx * 3 + 0]));
		if (mDialogQueue[idx * 3 + 1] >= 0) d.slot = mDialogQueue[idx * 3 + 1];
		
		return d;
	}
	
	public static void showDialog(int mode, int type, String name, String message) {
		// Drops any active queue. The index is left at 0 with an empty queue, so when this popup
		// finishes update moves to 1, finds no entry and still ends at onDialogClosed.
		if (mDialogIndex >= 0) {
			mDialogIndex = 0;
			mDialogQueue = new int[0];
		}
		
		int screenY = MathUtil.percentOf(320, 100);
		mPopupWindow = new Dialog(type, screenY);
		switch (mode) {
			case 1:
				// Mode 1 gives the popup a selectable choice, which onDialogClosed reads as choice
				// 0 for yes.
				mPopupWindow.setChoiceEnabled(true);
				break;
		}
		mPopupWindow.setTitle(name);
		mPopupWindow.setText(message);
		
		startDialog();
	}
	
	public static void showDialogWithItems(int type, String message, String[] items, String[] values) {
		if (mDialogIndex >= 0) {
			mDialogIndex = 0;
			mDialogQueue = new int[0];
		}
		
		int screenY = MathUtil.percentOf(320, 100);
		mPopupWindow = new Dialog(type, screenY);
		mPopupWindow.setTitle(message);
		mPopupWindow.setContent(items, values);
		startDialog();
	}
	
	private static final void startDialog() {
		// Saves input mode and pause state for onDialogClosed, then pauses; input stays off until
		// update sees the popup waiting for input.
		mPopupWindow.slideIn(mTotalPaused);
		mPrevInputState = mInputState;
		resetInput();
		
		mPrevPaused = mPaused;
		mPaused = true;
	}
	
	private static final void appendDialog(int textId, int portrait, int kind) {
		// Starting a queue discards any single popup; each call copies the array into one three
		// ints longer.
		if (mDialogIndex < 0) {
			mPopupWindow = null;
			mDialogIndex = 0;
		}
		
		int[] newQueue = new int[mDialogQueue.length + 3];
		
		System.arraycopy(mDialogQueue, 0, newQueue, 0, mDialogQueue.length);
		
		newQueue[mDialogQueue.length + 0] = textId;
		newQueue[mDialogQueue.length + 1] = portrait;
		newQueue[mDialogQueue.length + 2] = kind;
		
		mDialogQueue = newQueue;
	}
	
	private static void showDialogWithIds(int mode, String title, int[] messages, String[] param) {
		if (mDialogIndex >= 0) {
			mDialogIndex = 0;
			mDialogQueue = new int[0];
		}
		
		int screenY = MathUtil.percentOf(320, 100);
		
		mPopupWindow = new Dialog(mode, screenY);
		mPopupWindow.setTitle(title);
		mPopupWindow.setMenu(messages, param);
		startDialog();
	}
	
	public static Rect getScreenRect() {
		return mScreenRect;
	}
	
	private final void onDialogClosed() {
		// kind is read from the closing dialog after the field is cleared, since follow-up dialogs
		// opened below replace mPopupWindow.
		Dialog dialog = mPopupWindow;
		
		if (mPopupWindow.kind == 9) Dialog.releaseMovie();
		
		mPopupWindow = null;
		setPhaseMode(mPrevInputState);
		
		mPaused = mPrevPaused;
		
		if (dialog.kind == 5) {
			mSoundOn = (dialog.choice == 0);
			SoundPlayer.setEnabled(mSoundOn);
			if (!mSoundOn) SoundPlayer.stop();
		
		} else if (mScriptPending) {
			mScriptPending = false;
			runScript();
		} else {
			if (dialog.kind == 7) saveRecords((byte) 0);
			
			switch (mCurPhase[0]) {
				case 5:
					switch (dialog.kind) {
						case 6:
							// Choice 0 sends the battle to its phase 10; the shared dialog scroll
							// and menu position are reset either way.
							if (dialog.choice == 0) {
								mGame.setPhase(10);
							}
							
							
							Dialog.scrollOffset = 0;
							Dialog.menuIndex = 0;
							break;
					
						case 3:
							switch (dialog.getSelectedId()) {
								case 5:
									int[] ids = {
											0,
											
											1,
											2
									};
									String[] actions = new String[ids.length];
									
									
									
									actions[0] = Resources.getString(26) + ' ' + Resources.getString(mSoundOn ? 36 : 37);
									actions[1] = Resources.getString(31) + ' ' + Resources.getString(BattleScreen.hintsOn ? 36 : 37);
									actions[2] = Resources.getString(204) + ' ' + Resources.getString(BattleScreen.showBars ? 36 : 37);
									
									showDialogWithIds(7, Resources.getString(5), ids, actions);
									break;
								// Choice 25 restores the battle state, saves both stores and
								// returns to the menu with a transition.
								case 25:
									mGame.restoreState();
									saveRecords((byte) 1);
									saveRecords((byte) 0);
									
									enterPhase(3, true, false);
									break;
								case 3:
									showDialog(2, 0, Resources.getString(3), Resources.getString(250));
									break;
							}					
							
							break;
						case 8:
							// Choice 0 restores the battle state; otherwise the run ends, chapter
							// 0 is set, the score enters the table and options are saved.
							if (dialog.choice == 0) {
								mGame.restoreState();
							} else {
								enterPhase(3, true, false);
								
								mChapter = 0;
								
								insertHighScore();
								saveRecords((byte) 0);
							}
							break;
					}
					break;
				case 3:
					switch (dialog.kind) {
						case 2:
							// The difficulty is the id of the picked line, 0 to 2, then the script
							// starts.
							mDifficulty = (byte) dialog.getSelectedId();
							runScript();
							break;
						case 1:
							if (dialog.choice == 0) {
								resetGame();
								
								int[] ids = {
										
										0,
										1,
										2
								};
								String[] actions = new String[ids.length];
								
								
								actions[0] = Resources.getString(33);
								actions[1] = Resources.getString(34);
								actions[2] = Resources.getString(35);
								
								showDialogWithIds(2, Resources.getString(29), ids, actions);
							}
							break;
						case 4:
							if (dialog.choice == 0) stopGame();
							break;
					}
					break;
			}
		}
	}
	
	private final void runScript() {
		// Reads the code at the current step and acts on its range.
		int stopAction = 0;
		
		
		byte prevChapter = mChapter;
		
		if (mGame == null) mGame = new BattleScreen();
		
		if (script[mChapter][mScriptStep] >= 1000) {
			advanceScript();
			
			enterPhase(4, true, false);
			return;
		}
		
		if (script[mChapter][mScriptStep] >= 200 && script[mChapter][mScriptStep] < 1000) {
			do {
				stopAction = 0;
				// Gathers consecutive dialog codes into one queue, stopping at the first other
				// code or when advanceScript rolls into the next chapter.
				if (prevChapter == mChapter && script[mChapter][mScriptStep] >= 200 && script[mChapter][mScriptStep] < 1000) {
					int action = script[mChapter][mScriptStep] - 200;
					
					queueDialogSimple(action, portraitOf(action));
					stopAction = 1;
					
					advanceScript();
				}
			} while (stopAction != 0);
			
			startQueuedDialogs();
			mScriptPending = true;
			return;
		}
		if (script[mChapter][mScriptStep] >= 100 && script[mChapter][mScriptStep] < 200) {
			
			// Chapter 0 is the start of a campaign, so the score is cleared; the step is not
			// advanced here.
			if (mChapter == 0) mScore = 0;
			enterPhase(5, false, false);
			return;
		}
	}
	
	/**
	 * Called each tick of phase 2 with the target phase and the progress so far; returns the new
	 * progress. By default it adds 5 per tick, and 96 or more becomes 100.
	 */
	private final int runMenuAction(int action, int progress) {
		switch (action) {
			case 3:
				doAction(progress);
				break;
			case 5:
				// Progress 0 to 15 just advances by 5. From 20 on, the remaining 80 points are
				// turned into a battle loading step rounded down to a multiple of 5, and the
				// progress of the following step is returned.
				if (progress != 0 && progress >= 20) {
					int step = MathUtil.ratio(progress - 20, 80);
					step = 5 * (step / 5);
					
					mGame.enter(this, step);
					
					step += 5;
					step = 20 + MathUtil.percentOf(80, step);
					return (step > 100) ? 100 : step;
				}
				break;
			case 4:
			case 6:
				
				Animation.setup("" + getCutsceneAnim(action != 4), mGameRect.width, mGameRect.height);
				// Setting up the cutscene animation finishes the loader in one tick.
				progress = 100;
				break;
			case 9:
				switch (progress) {
					case 5:
						SliderWidget.loadResources();
						break;
					case 15:
						SoundPlayer.allocate(soundNames.length);
						for (int i = 0; i < soundNames.length; i++) {
							SoundPlayer.add('/' + soundNames[i], 0, (i == 0) ? -1 : 1);
						}
						
						soundNames = null;
						break;
				}
				// From 20 on, phase 9 runs the menu's loading steps (action 3) stretched over the
				// rest of the bar.
				if (progress >= 20) return advanceValue(3, 20, progress);
				break;
		}
		return (progress < 96) ? (progress + 5) : 100;
	}
	
	/* Scales the progress from..100 to a step 0, 5, ..., 95 of the action, runs it and returns the
	 * progress of the next step, so that each step runs once */
	private final int advanceValue(int action, int from, int progress) {
		int step = 100 - from;
		step = MathUtil.ratio(progress - from, step);
		step /= 5;
		step *= 5;
		step = runMenuAction(action, step);
		step = from + MathUtil.percentOf(100 - from, step);
		// The +1 makes progress always grow, so the loader cannot stall on one value.
		if (step <= progress) step++;
		return (step > 100) ? 100 : step;
	}
	
	private static void advanceScript() {
		mScriptStep++;
		
		// Past the end of a row, the script moves to step 0 of the next chapter.
		if (mScriptStep > script[mChapter].length - 1) {
			mScriptStep = 0;
			
			mChapter++;
		}
	}

	public static int portraitOf(int textId) {
		int portrait = -1;
		
		// Text ids 39 to 128 get portrait 1 and 129 to 197 portrait 2; any other id gets -1, which
		// createDialog leaves unset.
		if (textId >= 39 && textId < 129) portrait = 1;
		
		if (textId >= 129 && textId < 198) portrait = 2;
		return portrait;
	}
	
	private static final void resetGame() {
		mChapter = 0;
		mScriptStep = 0;
		
		mScore = 0;
		
		// Saved at once, so the cleared chapter also hides the resume entry after a restart.
		saveRecords((byte) 0);
	}

	public static void paintTiles(Graphics graphicsContext, int starty, int y2) {
		int map_tile_idx = 40;
		// Each row uses the next tile of frames 40 to 44, wrapping after 44; every row advances by
		// the height of frame 40, and tiles are clipped to the band from starty with height y2.
		for (int offset_y = 0; offset_y < y2; offset_y += spriteSheet.frames[40].height) {
			for (int offset_x = 0; offset_x <= mGameRect.width; offset_x += spriteSheet.frames[map_tile_idx].width) {
				TextRenderer.drawSpriteFrame(graphicsContext, spriteSheet, map_tile_idx, false, offset_x, starty + offset_y, 0, starty, mGameRect.width, y2);
			}
			
			map_tile_idx++;
			if (map_tile_idx == 45) map_tile_idx = 40;
		}
	}
	private static void drawFrame(Graphics graphicsContext, int x, int y, int w, int h, boolean b, boolean fillBg) {
		if (fillBg) {
			// The fill is inset 4 px from the frame's top and left edges.
			graphicsContext.setColor(12829858);
			graphicsContext.fillRect(x + 4, y + 4, w - 10, h - 8);
		}
		
		// Corners are frames 2, 4 (top) and 7, 8 (bottom); edges are 3 (top), 5 and 6 (sides) and
		// 9 (bottom). The edge loops stop before the far corner, which is then drawn flush to it.
		if (b) {
			
			TextRenderer.drawSprite(graphicsContext, spriteSheet, 2, false, x, y);
			
			
			for (int xx = x + spriteSheet.frames[2].width; xx < x + w - spriteSheet.frames[4].width; xx += spriteSheet.frames[3].width) {
				TextRenderer.drawSprite(graphicsContext, spriteSheet, 3, false, xx, y);
			}
			
			
			TextRenderer.drawSprite(graphicsContext, spriteSheet, 4, false, x + w - spriteSheet.frames[4].width, y);
			for (int yy = y + spriteSheet.frames[2].height; yy < y + h - spriteSheet.frames[7].height; yy += spriteSheet.frames[5].height) {
				
				TextRenderer.drawSprite(graphicsContext, spriteSheet, 5, false, x, yy);
				
				TextRenderer.drawSprite(graphicsContext, spriteSheet, 6, false, x + w - spriteSheet.frames[6].width, yy);
			}
			
			int yy = y + (h - spriteSheet.frames[7].height);
			
			TextRenderer.drawSprite(graphicsContext, spriteSheet, 7, false, x, yy);
			
			
			for (int xx = x + spriteSheet.frames[7].width; xx < x + w - spriteSheet.frames[8].width; xx += spriteSheet.frames[9].width) {
				TextRenderer.drawSprite(graphicsContext, spriteSheet, 9, false, xx, yy);
			}
			
			TextRenderer.drawSprite(graphicsContext, spriteSheet, 8, false, x + w - spriteSheet.frames[8].width, yy);
			}
		}

	public final int[] drawPanel(Graphics graphicsContext, int x, int y, int w, int h, boolean b, boolean fillBg) {
		int[] iClip = new int[4];
		
		
		// Width and height are rounded down to whole edge tiles and the panel is centred on the
		// given width. y is the bottom edge, since panel_y = y - panel_h; the returned array is
		// the inner clip x, y, width, height.
		int inner_w = w - spriteSheet.frames[2].width - spriteSheet.frames[4].width;
		int tiles_w = inner_w / spriteSheet.frames[3].width * spriteSheet.frames[3].width;
		int panel_x = x + (w - (tiles_w + (spriteSheet.frames[2].width + spriteSheet.frames[4].width)) >> 1);
		
		int inner_h = h - spriteSheet.frames[2].height - spriteSheet.frames[7].height;
		int tiles_h = inner_h / spriteSheet.frames[5].height * spriteSheet.frames[5].height;
		int panel_h = tiles_h + (spriteSheet.frames[2].height + spriteSheet.frames[7].height);
		int panel_y = y - panel_h;
		
		iClip[0] = panel_x + 4;
		iClip[1] = panel_y + 4;
		iClip[2] = inner_w - 16;
		iClip[3] = panel_h - 16;
		
		drawFrame(graphicsContext, panel_x, panel_y, inner_w, panel_h, b, fillBg);
		
		return iClip;
	}
	
	public final int[] drawLabel(Graphics graphicsContext, int x, int y, int val, boolean fitToTime) {
		String text = "" + val;
		
		int ref_x = x;
		int diff = spriteSheet.frames[13].width;
		
		if (fitToTime) text = formatTime(val);
	
		int[] iOutDrawn = new int[2];
		int bar_w = 0;
		// The box is sized for "000", or "00:00" for times, not for the actual text. The width is
		// rounded up to whole top-edge tiles plus the two corners.
		bar_w = TextRenderer.stringWidth("000", 2);
		if (fitToTime) bar_w = TextRenderer.stringWidth("00:00", 2);
		
		int win_w = bar_w / spriteSheet.frames[3].width + 1;
		win_w *= spriteSheet.frames[3].width;
		win_w += spriteSheet.frames[2].width + spriteSheet.frames[4].width;
		
		int win_h = 0;
		// The line height is rounded down to whole side tiles when it is not already a multiple.
		if ((win_h = TextRenderer.getLineHeight(2)) % spriteSheet.frames[5].height != 0) win_h = (win_h / spriteSheet.frames[5].height) * spriteSheet.frames[5].height;
		
		win_h += spriteSheet.frames[2].height + spriteSheet.frames[7].height;
		
		x = ref_x - (win_w >> 1);
		// The box is centred on x but kept between the width of sprite 13 plus 1 and the right
		// edge of the game area minus 1.
		if (x < diff + 1) x = diff + 1;
		if (x > mGameRect.width - win_w - 1) x = mGameRect.width - win_w - 1;
		bar_w = x + (win_w >> 1);
		
		drawFrame(graphicsContext, x, y, win_w, win_h, true, true);
		// The text is centred on the box, 2 px left of centre; the returned array holds the box
		// width and height.
		TextRenderer.drawString(graphicsContext, bar_w - 2 - (TextRenderer.stringWidth(text, 2) >> 1), y + (win_h - TextRenderer.getLineHeight(2) >> 1), text, 2);
		
		iOutDrawn[0] = win_w;
		iOutDrawn[1] = win_h;
		
		return iOutDrawn;
	}
}
