/*
 * Runs the overworld map screen. loadResources first folds the last battle's outcome into the
 * story state, then builds the tile grid, tileset, village walkers and NPC contexts; after that,
 * update, paint and the key handlers drive each frame. Each tileGrid cell packs a ground tile in
 * its low byte, an overlay tile in the second byte and an object or NPC id in the third, and paint
 * turns those ids into cached drawables that it queues by depth. Paint also records what the
 * player touches in contacts and sawContact, and the next movement key uses them through
 * continueMove and checkCollisions to shorten the step and set hitId and hitKey for the action
 * key. The static uiMode, encounterState, drawMode, battleNpcId and viewport carry state between
 * this screen, the panels it opens and the MapScreen built after a battle or a map change.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

/**主地图场景*/
public final class MapScreen extends BaseScreen
{
    /**
     * Camera over tileGrid. It is static so the static paintEntries can read its scroll offsets,
     * and releaseFields sets it to null, so nothing may use it after dispose.
     */
    public static Viewport viewport;
    /**
     * Four status bars. Slots 0 and 1 show the lead spirit's HP and MP, slots 2 and 3 the hero's
     * HP and experience. updateHud rebuilds them and drawHud moves them by hudOffset on every
     * frame.
     */
    private HudBar hudBars[];
    /**
     * Option bubble shown while uiMode is 2. showEventMessage creates it for the touched NPC,
     * handleKey reads its last option index, and closeBubble drops it.
     */
    private SpeechBubble npcBubble;
    /**
     * Per-level data: water and tile animation tables, door triggers and the map name label.
     * Walkers also get it in each think call.
     */
    private GameSave levelData;
    private Sprite player;     // 主角
    /**
     * Companion sprite. ensureHelper creates it, or the prologue events in checkEvents do. paint
     * queues it while helperFlag equals the current story value, or during certain prologue
     * stages, and script dialogs receive it.
     */
    private Sprite helperSprite;
    /**
     * Scout sprite that updateDirectionPicker sends out before a random encounter. While it
     * exists, paint tests queued objects against it instead of the player. When the picker is
     * done, its position and facing seed the cutscene and the field is cleared.
     */
    private Sprite selectSprite;
    /**
     * Party, inventory and story state. On a map change it is handed to the next MapScreen and
     * then set to null here, so this screen must stop handling input at that point.
     */
    private GameContext playerState;
    /**
     * One GameContext per NPC cell, filled by spawnNpcs in row-major order. paint and the story
     * checks null entries whose NPC has been removed, so every lookup skips null slots.
     */
    private GameContext npcStates[];
    /**
     * Map cells indexed [row][column]. Bits 0–7 hold the ground tile, 8–15 the overlay tile and
     * 16–23 the object or NPC id. Masking with 0xff00ffff erases the id and leaves both tiles.
     */
    private int tileGrid[][];
    /**
     * Frame ids that the water tile codes cycle through. viewport.waterFrame indexes it.
     */
    private short tileAnimFrames[];
    /**
     * Six rows of frame ids, one for each animated tile code from 102 to 177 in steps of 15.
     * update advances viewport.animFrame through the columns.
     */
    private short tileAnimTable[][];
    /**
     * EntityViews that overlapped the moving sprite in the last paint while a move key was held.
     * checkCollisions walks them to shorten the step and then empties the list.
     */
    private Vector contacts;
    /**
     * Trigger rows read by checkDoorsAndTriggers as: tile column, tile row, target level, target
     * column, target row, and the gate level needed to pass.
     */
    private byte triggerTable[][];
    /**
     * Kind of the last entity that stopped a step completely, set by checkCollisions. The action
     * key treats 2–64 as NPCs, 71–186 as map objects and 120–124 as village walkers.
     */
    private int hitId;
    /**
     * Key of that same entity. confirmChoice and the action key put the level id in front of it to
     * build the FlagRegistry key of an explored object.
     */
    private String hitKey;
    /**
     * Index into npcStates of the NPC in the current conversation, set by showEventMessage and
     * checkEvents.
     */
    private byte npcIndex = 0;
	/**
	 * Yes/no button labels, indexed by choice slot 0 and 1 in drawMessageBox.
	 */
	private String yesNoLabelPaths[]={"/res/rfont/24","/res/rfont/7"};
	/**
	 * Slot 0 is the hero sprite sheet and slot 1 the world-menu label. releaseFields nulls this
	 * array, so initMap cannot run after dispose.
	 */
	private String heroAndLabelPaths[]={"/res/game/player/nan","/res/rfont/1"};
	/**
	 * Slot 0 is the normal button, slot 1 the highlighted button and slot 2 the pointer image that
	 * drawCursor draws.
	 */
	private String uiPartPaths[]={
			"/res/part/yf",
			"/res/part/bf",
			"/res/part/m"
			};
	/**
	 * Eight world-menu entries. menuIndex 0 to 7 selects one, and the switch in onMenuKey maps
	 * each index to its screen, so the two must stay in step.
	 */
	private String menuItemPaths[]={
			"/res/rfont/2",
			"/res/rfont/3",
	        "/res/rfont/4",
	        "/res/rfont/10",
	        "/res/rfont/5",
	        "/res/rfont/6",
	        "/res/rfont/7",
	        "/res/rfont/8"
	        };
	/**
	 * Image pairs handed to HudBar for the HP, MP and experience bars.
	 */
	private String hpBarPaths[]={
			"/res/part/hp2",
			"/res/part/hp1"
			};
	private String mpBarPaths[]={
			"/res/part/m1",
			"/res/part/m2"
			};
	private String expBarPaths[]={
			"/res/part/tone1",
			"/res/part/tone2"
			};
	/**
	 * Vertical offset of the partner row (lead spirit portrait and bars) below the hero row.
	 */
	private byte partnerRowY=20;
	private Image head;
	private Image partnerHead;
	private Image hudFrame;
	private Image menuLabel;
	private Image menuButton;
	/**
	 * The menu button is drawn with its bottom-left corner at this point, with the label offset by
	 * menuLabelOffsetX and menuLabelOffsetY.
	 */
	private byte menuButtonX = 5;
	private int menuButtonY = Display.height - 3;
	/**
	 * World-menu selection. onMenuKey wraps it between 0 and menuItemPaths.length - 1.
	 */
	private byte menuIndex;
	/**
	 * Drawn pointer position. drawCursor eases it toward cursorTargetX and cursorTargetY each
	 * frame, and resetMenu and closeBubble put it back at the top centre.
	 */
	private short cursorX = (short) (Display.width >> 1);
	private short cursorY = 0;
	private int cursorTargetX;
	private int cursorTargetY;
	/**
	 * Frame for the uiMode 3 and 4 popups. update discards it once it is closed and its extent has
	 * shrunk to zero.
	 */
	private PopupPanel menuPanel;
	private Panel choicePanel;
	private int panelX = 4;
	private int panelWidth = Display.width - panelX * 3;
	/**
	 * Popup body height, five text lines. It also sets where the yes/no buttons and the pointer
	 * sit.
	 */
	private int choiceHeight = 5 * (Display.fontHeight + 1);
	/**
	 * Popup selection. 0 is the left button, which confirmChoice acts on; 1 is the right button,
	 * which only closes the popup.
	 */
	private byte choiceIndex;
	/**
	 * Button width. The right button is placed at panel width minus this, and the pointer is
	 * centred on the selected button.
	 */
	private byte choiceWidth = 55;
	private String pendingText;
	/**
	 * Stays 0 until checkEvents has run its one-time post-return check on this screen instance.
	 */
	private byte eventChecked;
	private InteractionHandler interactionHandler;
	private Cutscene cutscene;
	/**
	 * Static so it survives the trip into a battle and back. handleAction sets it before a fight
	 * and loadResources reads it to credit the win, then clears it. Id 10 is stored as 20 and
	 * turned back into 10 when it is recorded.
	 */
	private static byte battleNpcId;
	/**
	 * 0 means the HUD is shown, 1 that it is slid up because the hero is under it, 2 that the menu
	 * button is hidden because the hero is near it.
	 */
	private byte hudMode;
	private Image mapNameFrame;
	private Image tile[];
	/**
	 * Village walkers, only on levels below 28. Element j carries id 120 + j, which is how
	 * pushBackNpc and handleKey find it again from hitId.
	 */
	private Npc[] enemies;
	private byte headX=4;
	private byte hudInsetY=6;
	private String enemyNames[]={"","","","",""};
	private Image leftArrow;
	private Image rightArrow;
	/**
	 * Static. It is 1 while a menu, shop or status overlay opened from here is up, and the menu
	 * button is drawn only while it is 0.
	 */
	public static byte drawMode;
	/**
	 * paint queues helperSprite while this equals the current stage's story value. Setting it to 1
	 * hides the helper after the script, because the story values it is compared with are larger.
	 */
	private int helperFlag;
	/**
	 * 1 asks update to show the game-over screen. 3 marks that as done, which also stops
	 * checkEvents.
	 */
	private byte deathState;
	/**
	 * 0 until the first paint has given every walker its opening think call and decided which
	 * walkers stay active.
	 */
	private byte npcsReady;
	/**
	 * Vertical shift of the whole HUD. 0 means fully shown, and hudMode 1 slides it up to -51.
	 */
	private int hudOffset;
	private short menuSlots[] = new short[8];
	private byte menuLabelOffsetX = 10;
	private byte menuLabelOffsetY = 6;
	/**
	 * Set after a walker was pushed back, so holding the key against it nudges it only once.
	 * finishMove resets it as soon as the player really moves.
	 */
	private byte bumped;
	/**
	 * Player position at the last door check that hit no trigger. A refused gate puts the player
	 * back here.
	 */
	private int lastX;
	private int lastY;
	private int memInit;
	private long freeMemory;
	/**
	 * Counts the first three updates. The HUD mode is set on the first and the level-1 help screen
	 * waits for the third.
	 */
	private byte startupFrames;
	/**
	 * Static count of moves made under a speed boost, shared across map screens. updateSpeedBoost
	 * ends the boost at 500.
	 */
	private static short boostTicks;
	private short stepCounter;
	/**
	 * A random-encounter roll happens after stepUnit << 4 moves, 16 with the default of 1.
	 */
	private byte stepUnit = 1;
	/**
	 * Static encounter phase: 0 none, 1 alert and direction picker, 2 cutscene, 3 challenger
	 * approach, 6 dialog shown. handleKey ignores every key while it is above 0.
	 */
	public static byte encounterState;
	/**
	 * Threshold out of 1000 that a roll must beat. It drops by 10 on every failed roll and returns
	 * to 1000 when an encounter starts.
	 */
	private short encounterChance = 1000;
	/**
	 * Bit set of the scout directions already tried: 1 up, 2 down, 4 left, 8 right.
	 */
	private byte triedDirections;
	/**
	 * Scout direction 0–3, or 5 once all four have failed.
	 */
	private byte pickDirection;
	private boolean repick;
	private boolean pickDone;
	/**
	 * The scout must get at least pickMax pixels from the hero to finish early, and stopping
	 * closer than pickMin forces a new direction. The approach in encounter state 3 also uses
	 * pickMin as its stopping gap.
	 */
	private byte pickMax = 40;
	private byte pickMin = 25;
	/**
	 * During the picker it holds the bit of the current direction. enterMapFromTrigger also adds
	 * it to the saved entry Y, and checkDoorsAndTriggers sets it to -5 for two level-2 triggers.
	 */
	private byte pickBitOrEntryShift = 0;
	/**
	 * Set to 1 once the scout exists. While it is nonzero, a blocked step does not slide around
	 * corners.
	 */
	private byte pickerActive;
	private Image alertMark;
	/**
	 * Frame counter of the alert animation in encounter state 1.
	 */
	private byte alertTicks;
	private byte alertJumpY=-10;
	private byte alertOffsetX=5;
	/**
	 * Images preloaded during the alert so they are cached when the cutscene starts.
	 */
	private String doorPaths[] = {
			"/res/door/1","/res/door/2","/res/door/3", 
			"/res/door/4", "/res/door/5", "/res/door/6",    
			"/res/door/7","/res/door/8", "/res/door/9"};
	/**
	 * Screen position of the NPC bubble. showEventMessage places it to the left or right of the
	 * hero.
	 */
	private int bubbleX;
	private int bubbleY;
	private byte optionIndex;
	/**
	 * Static UI mode: 0 walking, 1 world menu, 2 NPC bubble, 3 yes/no popup, 4 notice popup.
	 */
	private static byte uiMode;
	/**
	 * True between a move key press and its release. While it is false, addEntry drops contacts,
	 * so only held moves collide with objects.
	 */
	private boolean moveKeyHeld;
	/**
	 * Set by addEntry when something overlaps the walker in the current paint. continueMove uses
	 * it to decide whether a move needs a collision pass.
	 */
	private boolean sawContact;
	/**
	 * True while moveSprite is re-run in a side direction to slide around a corner. It caps that
	 * side step at 2 pixels, and continueMove clears it.
	 */
	private boolean sliding;

    public MapScreen()
    {
        super(new LoadingScreen());
        // Mode 5 builds only the player state and hero sprite. loadResources, paint and
        // keyReleased skip their map work in that mode, and most paint code also checks mode 5.
        if ( GameState.mode != 5) 
        {
        	playerState = new GameContext(0);
        	initMap();
        	// Only this constructor resets EventTable. The context constructor used for map
        	// changes leaves it as it is, so the chest flags held there carry over between maps.
        	EventTable.reset();
        } 
        else 
        {
        	playerState = new GameContext(0);	
   	     player = new Sprite(ResourceLoader.loadImage(heroAndLabelPaths[0]), 0);
        }
    }

    public MapScreen(GameContext context)
    {
        super(new LoadingScreen());
        // uiMode is static, so it is reset here to keep a popup left open on the previous screen
        // from carrying over.
        uiMode = 0;                                       
        playerState = context;
        // Story value 512 is the one case where a pending encounter phase survives the screen
        // change.
        if(playerState.getSpiritBox().storyProgress[GameState.stage] != 512)
            encounterState = 0;
        playerState.update();
        // Story value 260 on the current stage is moved to 263 with script type 5, the last active
        // spirit is removed and result 1 is applied.
        if(playerState.getSpiritBox().storyProgress[GameState.stage] == 260)
        {
            playerState.getSpiritBox().storyProgress[GameState.stage] = 263;
            playerState.getSpiritBox().lastScriptTypes[GameState.stage] = 5;
            playerState.getSpiritBox().getActiveSpirits().removeElementAt(playerState.getSpiritBox().getSpiritCount() - 1);
            playerState.applyResult(1);
            GameState.battleCause = 0;
        }
        // Keeps mentor story value 520 tied to a complete mask. If not all three mentor bits (7)
        // are set, 520 goes back to 528; loadResources makes the opposite move when the third bit
        // arrives.
        if((playerState.getSpiritBox().mentorMask & 7) != 7 && playerState.getSpiritBox().storyProgress[1] == 520)
            playerState.getSpiritBox().storyProgress[1] = 528;
    }

    private void initMap()
    {
    	// Clears the shared object and image caches before the new hero sheet is loaded, so
    	// objects from the previous map are not reused.
    	ObjectCache.clear();
	    ResourceLoader.releaseAll();
      	player = new Sprite(ResourceLoader.loadImage(heroAndLabelPaths[0]), 0);
      	player.setX(playerState.getSpiritBox().returnX);
      	// finishMove and handleAction save returnY 30 pixels below the sprite, so subtracting 30
      	// puts the hero back where it stood; for example a saved 130 places it at 100.
      	player.setY(playerState.getSpiritBox().returnY - 30);
      	player.setDirection(playerState.getSpiritBox().returnDir);
        // Refreshes the hit box at the new position before the first move test reads it.
        player.updateHitBox();
    }

	private void releaseFields()
	{
		// Drops every map reference so the screen can be collected. The arrays are cleared element
		// by element first, and the path arrays are nulled as well, so only a new MapScreen can
		// load again.
		levelData = null;
		npcBubble = null;
		helperSprite = null;
		selectSprite = null;
		if ( npcStates != null) {
			for (int i = 0; i < npcStates.length; i++)
				npcStates[i] = null;
		}
		npcStates = null;
		tileGrid = null;
		triggerTable = null;
		menuItemPaths = null;
		uiPartPaths = null;
		heroAndLabelPaths = null;
		hpBarPaths = null;
		mpBarPaths = null;
		expBarPaths = null;
		hudFrame = null;
		partnerHead = null;
		head = null;
		yesNoLabelPaths = null;
		hitKey = null;
		interactionHandler = null;
		cutscene = null;
		mapNameFrame = null;
		tile=null;
		enemyNames=null;
		tileAnimFrames=null;
		tileAnimTable=null;
		player = null;
		menuLabel = null;
		menuButton = null;
		// The static camera is shared, so clearing it here also affects paintEntries until a new
		// screen loads.
		viewport = null;
		if(contacts != null)
			contacts.removeAllElements();
		contacts = null;
		if( hudBars != null) {
			for (int i = hudBars.length - 1; i >= 0; i--)
				hudBars[i] = null;
		}
		hudBars = null;
		if(enemies != null) {
			for (int i = 0; i < enemies.length; i++)
				enemies[i] = null;
		}
		choicePanel = null;
	}

    public final void loadResources()
    {
        // Mode 5 skips map loading entirely. Any exception in the block below is only printed,
        // which leaves the screen partly built.
        if ( GameState.mode != 5) {   
try{
   // Places the hero at the saved return position before anything else reads player.
   initMap(); 
                // settle the outcome of the previous battle
                if(playerState.getSpiritBox().storyProgress[0] > 107 && (GameState.battleCause > 0 || playerState.getSpiritBox().storyProgress[GameState.stage] == 517 || playerState.getSpiritBox().storyProgress[GameState.stage] == 523 || playerState.getSpiritBox().storyProgress[GameState.stage] == 524 || playerState.getSpiritBox().storyProgress[GameState.stage] == 1026 || playerState.getSpiritBox().storyProgress[GameState.stage] == 1539 || playerState.getSpiritBox().storyProgress[GameState.stage] == 1281 || playerState.getSpiritBox().storyProgress[GameState.stage] == 1283 || playerState.getSpiritBox().storyProgress[GameState.stage] == 1285))
                {
                    // Clears the cause first so the outcome is applied once; the next load will
                    // not see it again.
                    GameState.battleCause = 0;
                    // The hero survived. The branches below split a win from a loss.
                    if(playerState.getHp() > 0)
                    {
                        // A win. battleNpcId says whom it was against; 0 means a random encounter,
                        // and then nothing is recorded.
                        if(playerState.battleWon >= 1)
                        {
                            // This test governs the whole else-if chain beneath it. The resets
                            // after the chain run on every win.
                            if(battleNpcId != 0)
                                if(battleNpcId == 4 && (playerState.getSpiritBox().mentorMask & 1) == 0)
                                {
                                    // The first win over mentor 4, 5 or 6 sets that mentor's bit
                                    // (1, 2 or 4), moves progress[1] to 528 and adds a mentor win.
                                    // The win that completes mask 7 turns 528 into 520 at once,
                                    // e.g. mask 3 plus a win over 6 gives 7 and 520.
                                    playerState.getSpiritBox().mentorMask |= 1;
                                    playerState.getSpiritBox().storyProgress[1] = 528;
                                    playerState.mentorWins++;
                                    if((playerState.getSpiritBox().mentorMask & 7) == 7 && playerState.getSpiritBox().storyProgress[1] == 528)
                                        playerState.getSpiritBox().storyProgress[1] = 520;
                                } else
                                if(battleNpcId == 5 && (playerState.getSpiritBox().mentorMask & 2) == 0)
                                {
                                    playerState.getSpiritBox().mentorMask |= 2;
                                    playerState.getSpiritBox().storyProgress[1] = 528;
                                    playerState.mentorWins++;
                                    if((playerState.getSpiritBox().mentorMask & 7) == 7 && playerState.getSpiritBox().storyProgress[1] == 528)
                                        playerState.getSpiritBox().storyProgress[1] = 520;
                                } else
                                if(battleNpcId == 6 && (playerState.getSpiritBox().mentorMask & 4) == 0)
                                {
                                    playerState.getSpiritBox().mentorMask |= 4;
                                    playerState.getSpiritBox().storyProgress[1] = 528;
                                    playerState.mentorWins++;
                                    if((playerState.getSpiritBox().mentorMask & 7) == 7 && playerState.getSpiritBox().storyProgress[1] == 528)
                                        playerState.getSpiritBox().storyProgress[1] = 520;
                                } else
                                if(battleNpcId == 64)
                                    playerState.getSpiritBox().lastScriptTypes[GameState.stage] = 5;
                                else
                                {
                                    // Id 10 was stored as 20 for the fight and is recorded under
                                    // its real id.
                                    if(battleNpcId == 20)
                                        battleNpcId = 10;
                                    // Appends the beaten NPC to enemyList, e.g. [3, 7] becomes [3,
                                    // 7, 10]. On later loads of levels above 1, spawnNpcs erases
                                    // cells carrying any listed id.
                                    if(playerState.getSpiritBox().enemyList == null)
                                    {
                                        playerState.getSpiritBox().enemyList = new byte[1];
                                        playerState.getSpiritBox().enemyList[0] = battleNpcId;
                                    } else
                                    {
                                        playerState.getSpiritBox().enemyList = MathUtil.expandBytes(playerState.getSpiritBox().enemyList, 1);
                                        playerState.getSpiritBox().enemyList[playerState.getSpiritBox().enemyList.length - 1] = battleNpcId;
                                    }
                                }
                            playerState.battleWon = 0;
                            battleNpcId = 0;
                            // Result 0 is applied after the win and battleNpcId is cleared, so a
                            // later load does not credit the same fight again.
                            playerState.applyResult(0);
                        } else
                        if(battleNpcId == 3 && playerState.getSpiritBox().storyProgress[GameState.stage] == 514)
                        {
                            playerState.advanceStory();
                            playerState.applyResult(1);
                        } else
                        {
                            // Counts fallen spirits. A party where every spirit is down ends the
                            // game through deathState, otherwise result 0 is applied. An empty
                            // party skips this test.
                            if(playerState.getSpiritBox().getSpiritCount() != 0)
                            {
                                byte dead = 0;
                                for(int i = 0; i < playerState.getSpiritBox().getSpiritCount(); i++)
                                    if(playerState.getSpiritBox().getSpirit(i).getHp() <= 0)
                                        dead++;

                                if(dead == playerState.getSpiritBox().getSpiritCount())
                                    deathState = 1;
                                else
                                    playerState.applyResult(0);
                            }
                            // After a loss the stage's last script type becomes 1.
                            playerState.getSpiritBox().lastScriptTypes[GameState.stage] = 1;
                        }
                    } else
                    if(battleNpcId == 3 && playerState.getSpiritBox().storyProgress[GameState.stage] == 514)
                    {
                        playerState.applyResult(1);
                        playerState.advanceStory();
                    } else
                    if(battleNpcId == 3 && playerState.getSpiritBox().storyProgress[GameState.stage] == 517)
                    {
                        deathState = 1;
                        playerState.getSpiritBox().lastScriptTypes[GameState.stage] = 0;
                    } else
                    if(battleNpcId == 10 && playerState.getSpiritBox().storyProgress[GameState.stage] == 1026)
                    {
                        // Losing to NPC 10 at 1026 adds spirit 9 to the active party and still
                        // ends the game.
                        playerState.getSpiritBox().getActiveSpirits().addElement(new MessageEntry(9, 0));
                        deathState = 1;
                    } else
                    if(battleNpcId == 64)
                    {
                        playerState.getSpiritBox().lastScriptTypes[GameState.stage] = 5;
                        playerState.getSpiritBox().storyProgress[GameState.stage] = 774;
                        playerState.applyResult(1);
                        playerState.advanceStory();
                    } else
                    {
                        deathState = 1;
                    }

                }
                // Read after any level change, because enterMapFromTrigger sets the static
                // GameSave.levelId before the new screen is built.
                levelData = new GameSave();
                tileAnimFrames = levelData.getAnimFrames();
                tileAnimTable = levelData.getAnimTable();
                
 //----------------------NPC-------------------------
                if(GameSave.levelId < 28)
                {
                    // Level 1 gets three walkers and other levels below 28 get five. The image
                    // index comes from npcImages, giving /res/npc/0, 1, 2, 0, 1 in order.
                    if(GameSave.levelId == 1)
                        enemies = new Npc[3];
                    else
                        enemies = new Npc[5];
                    byte npcImages[] = new byte[5];
                    npcImages[1] = 1;
                    npcImages[2] = 2;
                    npcImages[4] = 1;
                    
                    for(int j = 0; j < enemies.length; j++)
                    {
                        enemies[j] = new Npc(ResourceLoader.loadImage((new StringBuffer("/res/npc/")).append(npcImages[j]).toString()), 0);
                        // Walker ids start at 120, so hitId 120–124 maps straight back to
                        // enemies[hitId - 120].
                        enemies[j].setId(j + 120);
                        // Each coordinate is MathUtil.randomInt(320) plus 32, so walkers start
                        // away from the top-left map edge.
                        enemies[j].setX(MathUtil.randomInt(320) + 32);
                        enemies[j].setY(MathUtil.randomInt(320) + 32);
                        enemies[j].active = 1;
                    }
                }
                menuLabel = ResourceLoader.loadImage(heroAndLabelPaths[1]);
                menuButton = ResourceLoader.loadImage(uiPartPaths[0]);
                int tileMapData[][];
                // Selects the grid class for each level id from 1 to 32. Any other id leaves
                // tileGrid null.
                switch(GameSave.levelId)
                {
                case 1: // '\001'
                    tileMapData = (new LevelMap1()).tileGrid;
                    break;

                case 2: // '\002'
                    tileMapData = (new LevelMap2()).tileGrid;
                    break;

                case 3: // '\003'
                    tileMapData = (new LevelMap3()).tileGrid;
                    break;

                case 4: // '\004'
                    tileMapData = (new GrasslandMap()).tileGrid;
                    break;

                case 5: // '\005'
                    tileMapData = (new LevelMap5()).tileGrid;
                    break;

                case 6: // '\006'
                    tileMapData = (new MelodyTable()).tileGrid;
                    break;

                case 7: // '\007'
                    tileMapData = (new LevelMap7()).tileGrid;
                    break;

                case 8: // '\b'
                    tileMapData = (new LevelMap8()).tileGrid;
                    break;

                case 9: // '\t'
                    tileMapData = (new LevelMap9()).tileGrid;
                    break;

                case 10: // '\n'
                    tileMapData = (new LevelMap10()).tileGrid;
                    break;

                case 11: // '\013'
                    tileMapData = (new LevelMap11()).tileGrid;
                    break;

                case 12: // '\f'
                    tileMapData = (new LevelMap12()).tileGrid;
                    break;

                case 13: // '\r'
                    tileMapData = (new LevelMap13()).tileGrid;
                    break;

                case 14: // '\016'
                    tileMapData = (new LevelMap14()).tileGrid;
                    break;

                case 15: // '\017'
                    tileMapData = (new LevelMap15()).tileGrid;
                    break;

                case 16: // '\020'
                    tileMapData = (new LevelMap16()).tileGrid;
                    break;

                case 17: // '\021'
                    tileMapData = (new LevelMap17()).tileGrid;
                    break;

                case 18: // '\022'
                    tileMapData = (new MapLayoutB()).mapTable;
                    break;

                case 19: // '\023'
                    tileMapData = (new LevelMap19()).tileGrid;
                    break;

                case 20: // '\024'
                    tileMapData = (new MapLayoutA()).mapTable;
                    break;

                case 21: // '\025'
                    tileMapData = (new FrameTable()).tileGrid;
                    break;

                case 22: // '\026'
                    tileMapData = (new LevelMap22()).tileGrid;
                    break;

                case 23: // '\027'
                    tileMapData = (new BossMapData()).tileGrid;
                    break;

                case 24: // '\030'
                    tileMapData = (new LevelMap24()).tileGrid;
                    break;

                case 25: // '\031'
                    tileMapData = (new LevelMap25()).tileGrid;
                    break;

                case 26: // '\032'
                    tileMapData = (new LevelMap26()).tileGrid;
                    break;

                case 27: // '\033'
                    tileMapData = (new LevelMap27()).tileGrid;
                    break;

                case 28: // '\034'
                    tileMapData = (new LevelMap28()).tileGrid;
                    break;

                case 29: // '\035'
                    tileMapData = (new VillageMap()).tileGrid;
                    break;

                case 30: // '\036' 
                    tileMapData = (new LevelMap30()).tileGrid;
                    break;

                case 31: // '\037'
                    tileMapData = (new TownMusicTable()).tileTable;
                    break;

                case 32: // ' '
                    tileMapData = (new LevelMap32()).tileGrid;
                    break;

                default:
                    tileMapData = null;
                    break;
                }
                tileGrid = tileMapData;
                viewport = null;
                Image tileSet = ResourceLoader.loadImage(GameSave.getTilesetPath());
                viewport = new Viewport(tileSet, tileGrid);      // 相机 
                // Cuts the tileset into 16×16 tiles. paint draws tile id t from tile[t - 1], so id
                // 0 is reserved for an empty overlay.
                tile = MathUtil.splitTiles(tileSet, 16, 16);
                // Centres the camera on the restored hero before the first paint.
                viewport.follow(player.getX(), player.getY());
                // Runs after tileGrid is set because it reads and erases NPC cells in the grid.
                spawnNpcs(); //npc			
                contacts = new Vector();
                triggerTable = levelData.getTriggers(); 
                updateHud();
                // Sets the terrain that handleAction passes on to BattleScreen. Levels not listed
                // get terrain 2.
                switch(GameSave.levelId)
                {
                case 11:
                case 12:
                case 21:
                case 22:
                    playerState.setTerrain(3);
                    break;

                case 16:
                case 17:
                case 27:
                    playerState.setTerrain(1);
                    break;

                case 24:
                case 25:
                case 26:
                    playerState.setTerrain(4);
                    break;

                default:
                    playerState.setTerrain(2);
                    return;
                }
}catch(Exception e)
{
	e.printStackTrace();
}
        }
    }

    private void updateHud()
    {
        // Throws away the old bar array so the bars are rebuilt from current HP, MP and
        // experience.
        if(hudBars != null)
        {
            for(int idx = 0; idx < hudBars.length; idx++)
                hudBars[idx] = null;

            hudBars = null;
        }
        // 主角状态显示
        if(hudFrame == null)
            hudFrame = ResourceLoader.loadImage("/res/part/fl");
        if(hudBars == null)
            hudBars = new HudBar[4];
        if(head == null)
            head = ResourceLoader.loadImage("/res/head/0");
        // Starts slots 0 and 1 empty so the partner bars vanish when no living lead spirit
        // qualifies below.
        for(int i = 0; i < 2; i++)
            hudBars[i] = null;

        partnerHead = null;
        // Partner bars are shown only when the party has a lead spirit that is not fallen.
        if(!playerState.getSpiritBox().getActiveSpirits().isEmpty() && playerState.getSpiritBox().getSpirit(0).isFallen() != 1)
        {
        	//显示主角头像
            partnerHead = ResourceLoader.loadImage((new StringBuffer("/res/head/")).append(playerState.getSpiritBox().getSpirit(0).getHeadId()).toString());
          //HpBar
            hudBars[0] = new HudBar((head.getWidth() >> 1) + partnerHead.getWidth() - 4, partnerRowY + hudInsetY, 0, (playerState.getPartyArr()[0].getHp() * 100) / playerState.getPartyArr()[0].getMaxHp(), 50, hpBarPaths, 0, 0);
          //MpBar
            hudBars[1] = new HudBar((head.getWidth() >> 1) + partnerHead.getWidth() - 4, partnerRowY + 12 + hudInsetY, 0, (playerState.getPartyArr()[0].getMp() * 100) / playerState.getPartyArr()[0].getMaxMp(), 50, mpBarPaths, 2, 2);
        }
        // The array was rebuilt above, so the hero's bars in slots 2 and 3 are created on every
        // call.
        if(hudBars[2] == null)
        {
        	//显示主角状态
            hudBars[2] = new HudBar(head.getWidth() + headX, 0 + hudInsetY, 0, (playerState.getHp() * 100) / playerState.getMaxHp(), 50, hpBarPaths, 0, 0);
            // Experience levels up at 100 (see update), so exp * 100 / 100 is already a
            // percentage.
            hudBars[3] = new HudBar(head.getWidth() + headX, 12 + hudInsetY, 0, (playerState.exp * 100) / 100, 50, expBarPaths, 2, 2);
        }
        // Clears the request that made update call this method.
        GameState.rebuildHud = false;
    }

    private void spawnNpcs()
    {
        // The first pass counts NPC cells (attribute 2 between 2 and 64) and applies the story
        // rules that remove NPCs; the second pass builds a GameContext for every NPC cell still
        // present.
        int rows = tileGrid.length;
        int cols = tileGrid[0].length;
        int count = 0;
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < cols; j++)
            {
                int k;
                //NPC
                if((k = GameSave.getTileAttr(2, tileGrid[i][j])) > 1 && k <= 64)
                {
                    count++;
                    switch(GameSave.levelId)
                    {
                    case 3: // '\003'
                        if(playerState.getSpiritBox().storyProgress[3] > 1026)
                        {
                            // Erasing bits 16–23 removes the NPC id that paint reads. The return
                            // ends the scan at once, leaving npcStates unbuilt for this map.
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    case 8: // '\b'
                        if(playerState.getSpiritBox().storyProgress[3] > 1025)
                        {
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    case 11: // '\013'
                        if(playerState.getSpiritBox().storyProgress[4] > 1282)
                        {
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    case 12: // '\f'
                        // On level 12 every NPC cell is erased as it is found and the tally
                        // restarts.
                        tileGrid[i][j] &= 0xff00ffff;
                        count = 0;
                        break;

                    case 13: // '\r'
                        if(playerState.getSpiritBox().storyProgress[5] > 1540)
                        {
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    case 14: // '\016'
                        if(playerState.getSpiritBox().storyProgress[4] > 1284 || playerState.getSpiritBox().storyProgress[4] < 1282)
                        {
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    case 17: // '\021'
                        if(playerState.getSpiritBox().storyProgress[4] > 1286 || playerState.getSpiritBox().storyProgress[4] < 1284)
                        {
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    case 19: // '\023'
                        if(playerState.getSpiritBox().storyProgress[5] > 1537)
                        {
                            tileGrid[i][j] &= 0xff00ffff;
                            return;
                        }
                        break;

                    default:
                        break;
                    }
                    // On levels above 1, NPCs already beaten (listed in enemyList) are erased and
                    // the tally restarts.
                    if(GameSave.levelId > 1 && playerState.getSpiritBox().enemyList != null)
                    {
                        for(int l = 0; l < playerState.getSpiritBox().enemyList.length; l++)
                            if(k == playerState.getSpiritBox().enemyList[l])
                            {
                                tileGrid[i][j] &= 0xff00ffff;
                                count = 0;
                                break;
                            }

                    }
                }
            }

        }

        // Second pass. Cells erased above no longer match, so only NPCs still present get a
        // context.
        if(count > 0)
        {
            int idx = 0;
            npcStates = new GameContext[count];
            for(int j = 0; j < rows; j++)
            {
                for(int col = 0; col < cols; col++)
                {
                    if(GameSave.getTileAttr(2, tileGrid[j][col]) > 1 && GameSave.getTileAttr(2, tileGrid[j][col]) <= 64)
                    {
                        npcStates[idx] = new GameContext(1);
                        int tileId = GameSave.getTileAttr(2, tileGrid[j][col]);
                        // After progress[1] passes 513, cell id 15 plays as character 64 and id 64
                        // as 65. The else keeps 15 from being mapped twice.
                        if(playerState.getSpiritBox().storyProgress[1] > 513)
                            if(tileId == 15)
                                tileId = 64;
                            else
                            if(tileId == 64)
                                tileId = 65;
                        // Cells are 16 pixels. The NPC is placed one row above its cell, e.g. row
                        // 5, column 3 gives (48, 64).
                        npcStates[idx].setMapX(col << 4);//X
                        npcStates[idx].setMapY(j - 1 << 4);//Y
                        npcStates[idx].getSpiritBox().addSpirit(tileId);
                        npcStates[idx].getSpiritBox().getSpirit(0).setStrength(100);
                        GameContext.initMember(npcStates[idx].getSpiritBox().getSpirit(0));
                        npcStates[idx].setFacing(0);
                        // The NPC id stays the raw cell id even when the character was remapped,
                        // because showEventMessage and checkEvents match npcId against hitId,
                        // which comes from the cell.
                        npcStates[idx].setNpcId(GameSave.getTileAttr(2, tileGrid[j][col]));
                        npcStates[idx].getSpiritBox().getSpirit(0).setExp(20);
                        // Adds up to three partner spirits listed in the leader's partner
                        // attributes, stopping at the first 0.
                        for(int slot = 0; slot < 3; slot++)
                        {
                            if(npcStates[idx].getSpiritBox().getSpirit(0).getStat(MessageEntry.partnerAttr + slot) == 0)
                                break;
                            npcStates[idx].getSpiritBox().addSpirit(npcStates[idx].getSpiritBox().getSpirit(0).getStat(MessageEntry.partnerAttr + slot));
                            npcStates[idx].getSpiritBox().getSpirit(slot + 1).setExp(10);
                        }

                        // Moves the leader to the end of the active list. npcLeader and the other
                        // lookups read the last spirit as the one that talks and fights.
                        if(npcStates[idx].getSpiritBox().getActiveSpirits().size() > 1)
                        {
                            npcStates[idx].getSpiritBox().getActiveSpirits().addElement(npcStates[idx].getSpiritBox().getSpirit(0));
                            npcStates[idx].getSpiritBox().getActiveSpirits().removeElementAt(0);
                        }
                        idx++;
                    }
                }

            }

        }
    }

    //--------------------
    public final void paint(Graphics g)
    {
        // Levels above 28 are drawn on a black screen with the map translated by the viewport
        // offset, and the translation is undone before the HUD is drawn.
        if(GameState.mode != 5)
        {
	         if(GameSave.levelId > 28)
	         {
	            g.setColor(0);
	            g.fillRect(0, 0, viewport.screenWidth, viewport.screenHeight);
	            g.translate(viewport.offsetX, viewport.offsetY);
	         }
	        // spriteQueue collects every drawable sorted by bottom edge. drawnMarkers makes sure
	        // each level-1 prop group is queued once per paint.
	        Vector spriteQueue = new Vector();
	        Vector drawnMarkers = new Vector();
            // Cleared here and set again by addEntry, so continueMove sees only this frame's
            // overlaps.
            sawContact = false;
            // 画主角
            addEntry(spriteQueue, new EntityView(player));
	        // Before npcsReady is set every walker is queued; after that only active ones are.
	        // Each gets its colliding flag cleared so addEntry can set it again for this frame.
	        if(GameSave.levelId < 28 && GameState.mode != 5)
                   for(int j = enemies.length - 1; j >= 0; j--)// 画NPC
                   {
                       if(npcsReady == 1 && enemies[j].active == 1)
                       {
                    	   // 画敌人
                           addEntry(spriteQueue, new EntityView(enemies[j]));
                           enemies[j].setColliding(false);
                       } else
	                 if(npcsReady == 0)
	                   {
	   	                addEntry(spriteQueue, new EntityView(enemies[j]));
	                    enemies[j].setColliding(false);
	                   }
                   }
	         // From encounter state 2 on, the cutscene actor is drawn in depth order with the map.
	         if(encounterState >= 2)
	         //cutscene
	            addEntry(spriteQueue, new EntityView(cutscene)); 
	           
	           // handleAction and checkEvents set helperFlag to this value when a script wants the
	           // companion, so the helper stays visible until the story value changes.
	           int flag = playerState.getSpiritBox().storyProgress[GameState.stage];
	           if(helperFlag == flag)
	             {
	               ensureHelper();
	                addEntry(spriteQueue, new EntityView(helperSprite));
	             }
	            if((playerState.getSpiritBox().storyProgress[0] > 257 && playerState.getSpiritBox().storyProgress[0] <= 260 || playerState.getSpiritBox().storyProgress[0] == 263) && helperSprite != null)
	               addEntry(spriteQueue, new EntityView(helperSprite));
	            else if(player.showHelper && helperSprite != null)
	              addEntry(spriteQueue, new EntityView(helperSprite));
                //可视区域
	            int startCol = (viewport.scrollX >> 4) - 1;
	            if(startCol < 0)
	            startCol = 0;
	            int endCol = startCol + viewport.viewCols + 4;
	            if(endCol > viewport.mapCols)
	            endCol = viewport.mapCols;
	            int startRow = viewport.scrollY >> 4;
	            if(startRow < 0)
	            startRow = 0;
	            int endRow = startRow + viewport.viewRows + 3;
	            if(endRow > viewport.mapRows)
	            endRow = viewport.mapRows;
	            int innerStartCol = viewport.scrollX >> 4;
	            if(innerStartCol < 0)
	            innerStartCol = 0;
	            int innerEndCol = innerStartCol + viewport.viewCols + 1;
	            if(innerEndCol > viewport.mapCols)
	            innerEndCol = viewport.mapCols;
	            int innerStartRow = viewport.scrollY >> 4;
	            if(innerStartRow < 0)
	            innerStartRow = 0;
	            int innerEndRow = innerStartRow + viewport.viewRows + 1;
	            if(innerEndRow > viewport.mapRows)
	            innerEndRow = viewport.mapRows;
	            // Makes sure the water frame timer ticks at most once per paint, however many
	            // water tiles are visible.
	            int waterAdvanced = 0;
	           for(int iy = startRow; iy < endRow; iy++)
	           {
	            for(int ix = startCol; ix < endCol; ix++)
	              {
	                if(ix >= innerStartCol || ix < innerEndCol || iy >= innerStartRow || iy < innerEndRow)
	                   {
	            	   	// low byte: ground tile, second byte: overlay tile
	            	   	int bg = tileGrid[iy][ix] & 0xff;
	                    // The overlay tile in bits 8–15 is drawn over the ground tile; 0 means
	                    // none.
	                    int fg = tileGrid[iy][ix] >>> 8 & 0xff;
	                    boolean useAnim = true;
	            	   if(tileAnimFrames!=null)
	            	   {
	                     // Ground codes 4, 134, 135, 149 and 150 are water and all show the
	                     // current water frame instead of their own tile. useAnim is set to false
	                     // so the second animation table is not applied on top.
	                     switch (bg) {
						case 4:
			            case 134:
			            case 135:
			            case 149:
			            case 150:
			            bg = tileAnimFrames[viewport.waterFrame];
			            useAnim = false;
										if(waterAdvanced != 1)
							        	{
							                short frames[] = tileAnimFrames;
							                // The timer is set back to 4 and tested before it is
							                // decremented, so the frame moves on every fifth paint
							                // that shows water: 4, 3, 2, 1, 0, then a new frame.
							                if(frames != null && viewport.waterTimer-- <= 0)
							                {
							                    if(viewport.waterFrame < frames.length - 1)
							                        viewport.waterFrame++;
							                    else
							                        viewport.waterFrame = 0;
												viewport.waterTimer = 4;
											 }
									              waterAdvanced = 1;
												}
			                             break;
						default:
							break;
						}
	            	   }
		              // Codes 102 to 177 in steps of 15 each pick row 0–5 of the animation table
		              // at the shared frame that update advances.
		              if (tileAnimTable != null && useAnim) {
						switch (bg) {

						case 102:
							bg = tileAnimTable[0][viewport.animFrame];
							break;

						case 117:
							bg = tileAnimTable[1][viewport.animFrame];
							break;

						case 132:
							bg = tileAnimTable[2][viewport.animFrame];
							break;

						case 147:
							bg = tileAnimTable[3][viewport.animFrame];
							break;

						case 162:
							bg = tileAnimTable[4][viewport.animFrame];
							break;

						case 177:
							bg = tileAnimTable[5][viewport.animFrame];
							break;
						default:
							break;
						}
					}
	                // Turns map pixels into screen pixels, e.g. column 10 with scrollX 100 is
	                // drawn at x 60. Anchor 20 is TOP|LEFT.
	                int dx = (ix << 4) - viewport.scrollX;
	                int dy = (iy << 4) - viewport.scrollY;
                    g.drawImage(tile[bg - 1], dx, dy, 20);
	                if(fg != 0)
	                      g.drawImage(tile[fg -1], dx, dy, 20);
	                    }
                   // third byte: object / NPC id
                   int n = tileGrid[iy][ix] >>> 16 & 0xff;
                   if(n != 0)
                       {
                           String key = String.valueOf(n);
                           switch(n)
                           {
                           // Static map objects. Before an encounter has picked its scout,
                           // overlaps are tested against the hero; once the scout exists, against
                           // it.
                           case 71: // 'G'
                           case 74: // 'J'
                           case 75: // 'K'
                           case 76: // 'L'
                           case 79: // 'O'
                           case 97: // 'a'
                           case 186: // '\272'
                               if(!ObjectCache.contains(key))
                                   ObjectCache.put(key, new MapObject(n));
                               MapObject mapObject = (MapObject)ObjectCache.get(key);
                               mapObject.setTile(ix, iy);
                               mapObject.setId(n);
                               mapObject.setAnchor(ix, iy);
                               if(encounterState > 0)
                               {
                                   if(selectSprite != null)
                                       addEntry(spriteQueue, selectSprite, mapObject, n);
                                   else
                                       addEntry(spriteQueue, player, mapObject, n);
                               } else
                               {
                                   addEntry(spriteQueue, player, mapObject, n);
                               }
                               break;

                           // Animated objects. On level 29 they appear only once progress[1] is
                           // 527; update advances their frames each tick.
                           case 78: // 'N'
                           case 95: // '_'
                           case 96: // '`'
                           case 140:
                           case 162: // '\242'
                           case 184: // '\270'
                        	   if(GameSave.levelId != 29 || playerState.getSpiritBox().storyProgress[1] == 527)
	                        	   {
	                               if(!ObjectCache.contains(key))
	                                   ObjectCache.put(key, new AnimatedImage(n));
	                               AnimatedImage animImage = (AnimatedImage)ObjectCache.get(key);
	                               animImage.setTile(ix, iy);
	                               animImage.setId(n);
	                               animImage.setAnchor(ix, iy);
	                               if(encounterState > 0)
	                                {
	                                   if(selectSprite != null)
	                                       addEntry(spriteQueue, selectSprite, animImage, n);
	                                   else
	                                       addEntry(spriteQueue, player, animImage, n);
	                                } else
	                                {
	                                    addEntry(spriteQueue, player, animImage, n);
	                                }
	                            	   }
	                            break;

                          	 case 101: // 'e'
                           case 102: // 'f'
                           case 103: // 'g'
                           case 104: // 'h'
                           case 105: // 'i'
                        	   // Chests 101–105 are placed one column to the right of their cell.
                        	   // They show as opened once bit 0x10 of their EventTable entry is
                        	   // set, which confirmChoice does after the reward.
                        	   if(GameState.mode != 5)
                        	   {
                        		   if(!ObjectCache.contains(key))
   		                               ObjectCache.put(key, new ChestObject(n, ResourceLoader.loadImage("/res/map/box/0")));
		                           ChestObject chest = (ChestObject)ObjectCache.get(key);
		                           chest.setTile(ix+1, iy);
		                           chest.setId(n);
		                           chest.setAnchor(ix, iy);
		                           // Indexed by level minus 1 and chest id minus 101, e.g. level
		                           // 3, id 103 reads chestFlags[2][2].
		                           if((EventTable.chestFlags[GameSave.levelId - 1][n - 101] & 0x10) == 16)
		                               chest.setOpened(1);
		                           if(encounterState > 0)
		                           {
	                               if(selectSprite != null)
                               addEntry(spriteQueue, selectSprite, chest, n);
	                               else
	                                   addEntry(spriteQueue, player, chest, n);
		                           } else
		                            {
		                            addEntry(spriteQueue, player, chest, n);
		                            }
                        		   }
                        	   break;

                           // Props are repositioned but get no anchor, unlike the other object
                           // types.
                           case 143: // '\217'
                           case 167: // '\247'
                           case 170: // '\252'
                           case 173: // '\255'
	                                if(!ObjectCache.contains(key))
	                                    ObjectCache.put(key, new PropSprite(n));
	                                PropSprite prop = (PropSprite)ObjectCache.get(key);
	                                prop.setTile(ix, iy);
	                                prop.setId(n);
	                                if(encounterState > 0)
	                                {
	                                    if(selectSprite != null)
	                                        addEntry(spriteQueue, selectSprite, prop, n);
	                                    else
	                                        addEntry(spriteQueue, player, prop, n);
	                                } else
	                                {
	                                    addEntry(spriteQueue, player, prop, n);
	                                }
	    						break;

                           default:
                               break;
                           }
	                       // Level-1 marker ids 111–114 each stand for a group of props at fixed
	                       // cells. drawnMarkers queues each group once per paint even when the
	                       // marker fills several cells.
	                       if(GameSave.levelId == 1 && n >= 111 && n <= 114)
	                            switch(n)
	                            {
	                            case 111:  // 'o'
	                                if(!drawnMarkers.contains("111"))
	                                {
	                                    drawnMarkers.addElement("111");
	                                    addMarker111Props(spriteQueue);
	                                }
	                                break;

	                            case 112:  // 'p'
	                                if(!drawnMarkers.contains("112"))
	                                {
	                                    drawnMarkers.addElement("112");
	                                    addMarker112Props(spriteQueue);
	                                }
	                                break;

	                            case 113:  // 'q'
	                                if(!drawnMarkers.contains("113"))
	                                {
	                                    drawnMarkers.addElement("113");
	                                    addMarker113Props(spriteQueue);
	                                }
	                                break;

	                            case 114:  // 'r'
	                                if(!drawnMarkers.contains("114"))
	                                {
	                                    drawnMarkers.addElement("114");
	                                    addMarker114Props(spriteQueue);
	                                }
	                                break;

	                            default:
	                                break;
	                            }
                           // NPC ids 3–64 except 9. The story checks below erase a departed NPC
                           // from the grid, null its context and continue with the next column.
                           if( n > 2 && n <= 64 && n != 9)
                           {
                               switch(GameSave.levelId)
                               {
                               case 3: // '\003'
                                   if(playerState.getSpiritBox().storyProgress[3] > 1027)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       // Goes on with the next column of the tile loop, so nothing
                                       // more is drawn for this cell.
                                       continue;
                                   }
                                   break;

                               case 11: // '\013'
                                   if(playerState.getSpiritBox().storyProgress[4] > 1282)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       continue;
                                   }
                                   break;

                               case 13: // '\r'
                                   if(playerState.getSpiritBox().storyProgress[5] > 1540)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       continue;
                                   }
                                   break;

                               case 14: // '\016'
                                   if(playerState.getSpiritBox().storyProgress[4] > 1284)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       continue;
                                   }
                                   break;

                               case 17: // '\021'
                                   if(playerState.getSpiritBox().storyProgress[4] > 1286)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       continue;
                                   }
                                   break;

                               case 19: // '\023'
                                   if(playerState.getSpiritBox().storyProgress[5] > 1537)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       continue;
                                   }
                                   break;

                               case 26: // '\032'
                                   if(playerState.getSpiritBox().storyProgress[1] > 525)
                                   {
                                       if(npcStates != null)
                                           npcStates[0] = null;
                                       tileGrid[iy][ix] &= 0xff00ffff;
                                       continue;
                                   }
                                   break;

                               default:
                                   break;
                                }
                               // Builds the cached sprite once per id. Id 14 takes its portrait
                               // from a fixed path; otherwise the path comes from the portrait
                               // attribute of the NPC context whose last spirit carries this id.
                               if(!ObjectCache.contains(key))
                               {
                                   String portraitPath = null;
                                   if(n == 9 || n == 14)
                                   {
                                       for(int k = 0; k < npcStates.length; k++)
                                       {
                                           if(npcStates[k].getSpiritBox().getSpirit(npcStates[k].getSpiritBox().getSpiritCount() - 1).getStat(MessageEntry.ATTR_ID) != n)
                                               continue;
                                         
                                           if(n == 14)
                                               portraitPath = "/res/fnpc/16";
                                           else
                                           if(n == 12 && GameSave.levelId == 14)
                                               portraitPath = "/res/fnpc/13";
                                           else
                                               portraitPath = (new StringBuffer("/res/fnpc/")).append(npcStates[k].getSpiritBox().getSpirit(npcStates[k].getSpiritBox().getSpiritCount() - 1).getStat(MessageEntry.portraitAttr)).toString();
                                           break;
                                       }
                                       ObjectCache.put(key, new FriendSprite(ResourceLoader.loadImage(portraitPath)));
                                   } else
                                   {
                                       ObjectCache.put(key, new EnemySprite(n));
                                   }
                               }
                               // Ids 3–13, 15–23 and 64 are drawn as EnemySprite and step their
                               // animation on each paint; every other id in range uses the
                               // FriendSprite created for it.
                               if(n >= 3 && n <= 8 || n >= 10 && n <= 12 || n == 13 || n >= 15 && n <= 23 || n == 64)
                               {
                                   EnemySprite enemySprite = (EnemySprite)ObjectCache.get(key);
                                   enemySprite.setTile(ix, iy);//x,y
                                   enemySprite.setId(n);//id
                                   if(encounterState > 0)
                                   {
                                       if(selectSprite != null)
                                           addEntry(spriteQueue, selectSprite, enemySprite, n);
                                       else
                                           addEntry(spriteQueue, player, enemySprite, n);
                                   } else
                                   {
                                       addEntry(spriteQueue, player, enemySprite, n);
                                   }
                                   enemySprite.advance();
                               } else
                               {
                                   FriendSprite friendSprite = (FriendSprite)ObjectCache.get(key);
                                   friendSprite.setTile(ix, iy);
                                   friendSprite.setId(n);
                                   if(encounterState > 0)
                                   {
                                       if(selectSprite != null)
                                           addEntry(spriteQueue, selectSprite, friendSprite, n);
                                       else
                                           addEntry(spriteQueue, player, friendSprite, n);
                                   } else
                                   {
                                       addEntry(spriteQueue, player, friendSprite, n);
                                   }
                               }
                           }
	                       // Id 9 is an animated figure that disappears once progress[3] passes
	                       // 1025.
	                       if(n == 9)
	                             {
	                             if(playerState.getSpiritBox().storyProgress[3] > 1025)
	                              {
	                                  tileGrid[iy][ix] &= 0xff00ffff;
	                                  if(npcStates != null)
	                                      npcStates[0] = null;
	                              } else
	                              {
	                                  if(!ObjectCache.contains(key))
	                                      ObjectCache.put(key, new AnimatedImage(n));
	                                  AnimatedImage animImage = (AnimatedImage)ObjectCache.get(key);
	                                  animImage.setTile(ix, iy);
	                                  animImage.setId(n);
	                                  animImage.setAnchor(ix, iy);
	                                  if(encounterState > 0)
	                                  {
	                                      if(selectSprite != null)
	                                          addEntry(spriteQueue, selectSprite, animImage, n);
	                                      else
	                                          addEntry(spriteQueue, player, animImage, n);
	                                  } else
	                                  {
	                                      addEntry(spriteQueue, player, animImage, n);
	                                  }
	                               }
	                             }
	                    }
		            }
	              }
	              // Draws everything in depth order, then empties both lists for the next paint.
	              paintEntries(g, spriteQueue);
	              spriteQueue.removeAllElements();
	              drawnMarkers.removeAllElements();
		          viewport.paintOverlay(g);
		           //npc AI
		          if(npcsReady == 0 && GameSave.levelId < 28)
		          {
		            npcsReady = 1;
		            for(int j = enemies.length - 1; j >= 0; j--)
		            {
		               enemies[j].think(levelData, tileGrid, viewport);
		                 if(!enemies[j].done && enemies[j].getStep() > 0)
		                 {
		                   enemies[j].active = 1;
		                   if(MathUtil.randomInt(7) < 4)
		            	       enemies[j].challenger = 1;
		                   else
		                     {
		            	     MessageEntry msgEntry = new MessageEntry(MathUtil.randomInt(44) + 20, true);
		                     enemyNames[j] = msgEntry.getName();
		                     }
		                   // Active walkers start with a one-pixel maximum step.
		                   enemies[j].setMaxStep(1);
		                   enemies[j].setStep(1);
		                 } else
		                {
		                 enemies[j].active = 0;
		                 enemies[j].getObstacles().removeAllElements();
		                 }
		            }
		          }
		           TextRenderer.resetClip(g);
		          // The alert animation is driven by alertTicks; the scout is moved each paint
		          // until pickDone. Because the third test is a separate if, ticks below 15
		          // advance twice in one paint and the hero ends facing 3; for example a paint
		          // starting at 0 ends at 2.
		          if(encounterState == 1)
		          {
		               if(alertMark == null)
		                   alertMark = ResourceLoader.loadImage("/res/map/gan");
		               if(!pickDone)
		                   updateDirectionPicker();
			           if(alertTicks < 5)
			            {
			                alertTicks++;
			                player.setDirection((byte) 2);
			            } else if(alertTicks < 10)
			            {
			                alertTicks++;
			               player.setDirection((byte) 1);
			            }
			            if(alertTicks < 15)
			            {
			                alertTicks++;
			                player.setDirection((byte) 3);
			            } else if(alertTicks < 20)
			            {
			                // Anchor 36 is BOTTOM|LEFT, so the mark sits on top of the hero's
			                // head. From tick 20 to 24 it is raised by alertJumpY.
			                g.drawImage(alertMark, (player.getX() + alertOffsetX) - viewport.scrollX, player.getY() - viewport.scrollY, 36);
			                alertTicks++;
			            } else if(alertTicks < 25)
			            {
			                g.drawImage(alertMark, (player.getX() + alertOffsetX) - viewport.scrollX, (player.getY() - viewport.scrollY) + alertJumpY, 36);
			                alertTicks++;
			                // Preloads the door images in the middle of the alert so they are
			                // cached before the cutscene needs them.
			                if(alertTicks == 22)
			                    ResourceLoader.loadImages(doorPaths);
			            } else if(alertTicks < 30)
			            {
			                g.drawImage(alertMark, (player.getX() + alertOffsetX) - viewport.scrollX, player.getY() - viewport.scrollY, 36);
			                // The alert holds at tick 25 until the scout has finished. Its screen
			                // position and facing then seed the cutscene, and the scout is
			                // released.
			                if(pickDone)
			                {
			                    encounterState = 2;
			                    if(cutscene == null)
			                        cutscene = new Cutscene();
			                    cutscene.actorX = selectSprite.getX() - viewport.scrollX;
			                    cutscene.actorY = selectSprite.getY() - viewport.scrollY;
			                    cutscene.direction = selectSprite.getDirection();
			                    cutscene.playerX = player.getX() - viewport.scrollX;
			                    cutscene.playerY = player.getY() - viewport.scrollY;
			                    cutscene.scrollY = (short) viewport.scrollY;
			                    selectSprite = null;
			                    cutscene.start();
			                }
			            }
		          } else if(encounterState == 3)
		            {
		          	// Cleared so that loadResources credits no NPC after a random encounter.
		          	battleNpcId = 0;
		                // The challenger walks 2 pixels per paint toward the hero from the side
		                // the scout went, first lining up horizontally if needed, until the gap
		                // drops below the threshold. Then it sets state 6 and battle cause 1 and
		                // opens the challenge dialog.
		                switch(cutscene.direction)
	                    {
			            case 0: // '\0'
			                player.setDirection((byte) 1);
			                if(cutscene.getActor().getDirection() == 3)
			                {
			                    cutscene.getActor().moveX(2);
			                    cutscene.getActor().stepAnimation();
			                    if(cutscene.getActor().getX() >= player.getX() - viewport.scrollX)
			                        cutscene.getActor().setDirection((byte) 0);
			                    break;
			                }
			                if(cutscene.getActor().getY() - player.getY() + viewport.scrollY >= pickMin)
			                {
			                    cutscene.getActor().moveY(-2);
			                    cutscene.getActor().stepAnimation();
			                    break;
			                }
			                encounterState = 6;
			                GameState.battleCause = 1;
			                Director.showDialog(new DialogPanel(1, "\u4f60\u770b\u8d77\u6765\u5f88\u5f3a\u7684\u6837\u5b50\uff0c\u8981\u4e0d\u8981\u6765\u8bd5\u4e00\u4e0b\uff0c\u770b\u770b\u8c01\u66f4\u5f3a\u3002", playerState, player));
			                break;

			            case 1: // '\001'
			                player.setDirection((byte) 0);
			                if(cutscene.getActor().getDirection() == 2)
			                {
			                    cutscene.getActor().moveX(-2);
			                    cutscene.getActor().stepAnimation();
			                    if(cutscene.getActor().getX() <= player.getX() - viewport.scrollX)
			                        cutscene.getActor().setDirection((byte) 1);
			                    break;
			                }
			                if(player.getY() - viewport.scrollY - cutscene.getActor().getY() >= pickMin + 4)
			                {
			                    cutscene.getActor().moveY(2);
			                    cutscene.getActor().stepAnimation();
			                    break;
			                }
			                encounterState = 6;
			                GameState.battleCause = 1;
			                Director.showDialog(new DialogPanel(1, "   \u6211\u611f\u53d7\u5230\u4e86\u6218\u6597\u7684\u6c14\u606f\uff0c\u662f\u4f60\u5f15\u6765\u7684\u5417\uff1f", playerState, player));
			                break;

			            case 2: // '\002'
			                player.setDirection((byte) 3);
			                // Horizontal approaches stop at pickMin - 20, a 5-pixel gap.
			                if(cutscene.getActor().getX() - player.getRight() + viewport.scrollX >= pickMin - 20)
			                {
			                    cutscene.getActor().moveX(-2);
			                    cutscene.getActor().stepAnimation();
			                    break;
			                }
			                encounterState = 6;
			                GameState.battleCause = 1;
			                Director.showDialog(new DialogPanel(1, "   \u6b7b\u6216\u751f\uff0c\u5c31\u7528\u4f60\u624b\u4e2d\u7684\u6b66\u5668\u6765\u4f5c\u56de\u7b54\u5427\u3002", playerState, player));
			                break;

			            case 3: // '\003'
			                player.setDirection((byte) 2);
			                if(player.getX() - viewport.scrollX - cutscene.getActor().getRight() >= pickMin - 20)
			                {
			                    cutscene.getActor().moveX(2);
			                    cutscene.getActor().stepAnimation();
			                    break;
			                }
			                encounterState = 6;
			                GameState.battleCause = 1;
			                Director.showDialog(new DialogPanel(1, "   \u95ea\u5f00\uff0c\u522b\u963b\u6321\u6211\u3002", playerState, player));
			                break;

			            // Direction 5 means every scout direction failed, so the attack starts
			            // with no approach.
			            case 5: // '\005'
			                encounterState = 6;
			                GameState.battleCause = 1;
			                Director.showDialog(new DialogPanel(1, "   \u7a81\u7136\u906d\u9047\u654c\u88ad\uff01", playerState, player));
			                break;

			            default:
			                break;
	                   }
		           }
                    // Drawn before the level-29-and-up translation is undone, so the bubble and
                    // popups move with the map on those levels.
                    drawMessageBox(g);
		            if(GameSave.levelId > 28)
		               g.translate(-viewport.offsetX, -viewport.offsetY);
		           // The HUD slides 5 pixels per frame. Going up, it settles at -partnerRowY - 25
		           // - hudInsetY = -51 after ten frames (…, -45, -50, then clamped to -51); going
		           // back, it returns to 0.
		           if(hudMode != 1)
		            {
		               if(hudOffset < 0)
		                   hudOffset += 5;
		               if(hudOffset > 0)
		                   hudOffset = 0;
		               drawHud(g);
		            }
		           else if(hudMode == 1)
		             {
		            	 if(hudOffset > -partnerRowY - 25 - hudInsetY)
		                    hudOffset -= 5;
		                if(hudOffset < -partnerRowY - 25)
		                    hudOffset = -partnerRowY - 25 - hudInsetY;
		                drawHud(g);
		           }
		           TextRenderer.resetClip(g);
		           // The menu button is hidden while the hero stands near it (hudMode 2) and while
		           // an overlay is open.
		           if(hudMode != 2 && drawMode == 0)
		           {
		                g.drawImage(menuButton, menuButtonX, menuButtonY, 36);
		                g.drawImage(menuLabel, menuButtonX + menuLabelOffsetX, menuButtonY - menuLabelOffsetY, 36);
		           }
        }
        if(GameState.mode != 5)
        {
            if(mapNameFrame== null)
                mapNameFrame = ResourceLoader.loadImage("/res/part/lable");
            g.setColor(10227728);
            g.drawImage(mapNameFrame, Display.width - 1, 1, 24);
            // Centres the map name in a frame 96 pixels wide that is anchored top-right; e.g. 4
            // characters of width 12 give (96 - 48) >> 1 = 24.
            byte nameInset = (byte)(96 - levelData.getLabel(1).length() * Display.charWidth >> 1);

            TextRenderer.drawOutlined(g, levelData.getLabel(1), Display.width - nameInset, 4, 24, 16777215, 8464399);
        }
    }

    private void drawMessageBox(Graphics g)
    {
        switch(uiMode)
        {
        // The NPC bubble with its option pointer.
        case 2: // '\002'
            if(npcBubble != null)
                npcBubble.paint(g, bubbleX, bubbleY);
            drawCursor(g, cursorTargetX, cursorTargetY);
            return;

        case 3: // '\003'
            // drawFrame returns true while the popup is still opening or closing, and the contents
            // are skipped until it is fully open.
            if(menuPanel.drawFrame(g, choiceHeight, 16))
                return;
            for(int i = 0; i < 2; i++)
                if(choiceIndex == i)
                {
                    // The pointer target is the centre of the selected button. Button 1 is shifted
                    // by the panel width minus the button width, so the two buttons sit at
                    // opposite edges of the panel.
                    cursorTargetX = (short) (menuPanel.x + (choiceWidth >> 1) + (menuPanel.width - choiceWidth) * i);
                    cursorTargetY = (short) (menuPanel.y + choiceHeight + 8);
                    choicePanel.drawButton(g, ResourceLoader.getImage(uiPartPaths[1]), ResourceLoader.getImage(yesNoLabelPaths[i]), menuPanel.x + 4 + (menuPanel.width - choiceWidth) * i, (menuPanel.y + choiceHeight) - 5);
                } else
                {
                    choicePanel.drawButton(g, ResourceLoader.getImage(uiPartPaths[0]), ResourceLoader.getImage(yesNoLabelPaths[i]), menuPanel.x + 4 + (menuPanel.width - choiceWidth) * i, (menuPanel.y + choiceHeight) - 5);
                }

            TextRenderer.drawWrapped(g, panelX + 20, menuPanel.y + 16, menuPanel.width - 20, (Display.fontHeight + 1) * 3, pendingText, 8464399);
            drawCursor(g, cursorTargetX, cursorTargetY);
            return;

        case 4: // '\004'
            // Notice popup: the same frame as the yes/no popup, with text only.
            if(menuPanel.drawFrame(g, choiceHeight, 16))
                return;
            g.setColor(8464399);
            TextRenderer.drawWrapped(g, panelX + 20, menuPanel.y + 16, menuPanel.width - 20, (Display.fontHeight + 1) * 3, pendingText, 8464399);
            break;

        default:
            break;
        }
    }

    private void drawHud(Graphics g)
    {
        TextRenderer.resetClip(g);
        // Draws the partner row first and then the hero row, each moved by hudOffset. The hero
        // portrait and frame go last so they cover the ends of the bars.
        if(partnerHead != null)
        {
            g.drawImage(partnerHead, (head.getWidth() >> 1) - 4, partnerRowY + hudOffset + hudInsetY, 0);//头像
            hudBars[0].setY(partnerRowY + hudOffset + hudInsetY);//hp
            hudBars[0].paint(g);
            hudBars[1].setY(partnerRowY + 12 + hudOffset + hudInsetY);//mp
            hudBars[1].paint(g);
        }
        hudBars[2].setY(hudOffset + hudInsetY);
        hudBars[2].paint(g);
        hudBars[3].setY(12 + hudOffset + hudInsetY);
        hudBars[3].paint(g);
        TextRenderer.resetClip(g);
        g.drawImage(head, headX, hudOffset + hudInsetY, 0);
        g.drawImage(hudFrame, 0, hudOffset, 0);
    }

    public final void paintMenu(Graphics g)
    {
        switch(uiMode)
        {
        // uiMode 1 shows the world-menu carousel: arrows 40 pixels either side of the centre and
        // the current entry drawn with anchor 3 (HCENTER|VCENTER) over a button.
        case 1: // '\001'
            if(leftArrow == null)
            {
                leftArrow = ResourceLoader.loadImage("/res/jiantou/2");
                rightArrow = ResourceLoader.loadImage("/res/jiantou/1");
            }
            g.drawImage(leftArrow, (Display.width >> 1) - 40, (Display.height >> 1) - 10, 24);
            g.drawImage(rightArrow, (Display.width >> 1) + 40 , (Display.height >> 1) - 10 , 20);
            g.drawImage(ResourceLoader.getImage(uiPartPaths[0]), Display.width >> 1, Display.height >> 1, 3);
            g.drawImage(ResourceLoader.getImage(menuItemPaths[menuIndex]), Display.width >> 1, Display.height >> 1, 3);
            break;

        default:
            break;
        }
    }

    private void drawCursor(Graphics g, int x, int y)
    {
        // Moves the pointer a step toward its target on each call, so it glides instead of
        // jumping.
        cursorX = MathUtil.stepTowards(x, cursorX);
        cursorY = MathUtil.stepTowardsShort(y, cursorY);
        g.drawImage(ResourceLoader.getImage(uiPartPaths[2]), cursorX, cursorY, 36);
    }

    private void checkCollisions(Sprite sprite)
    {
        // Clears the previous hit so the action key sees only what blocked this step.
        hitId = 0;
        hitKey = null;
        byte step;
        // For each contact, the sprite's bounds are shifted by the pending step, and the step
        // shrinks one pixel at a time while the shifted box still overlaps. Reaching 0 means the
        // entity blocks outright; it is recorded as the hit, the sprite stops, and a walker is
        // turned to face back the opposite way.
        for(Enumeration enumeration = contacts.elements(); enumeration.hasMoreElements();)
        {
            EntityView entityView = (EntityView)enumeration.nextElement();
            step = (byte)sprite.getStep();
            if(sprite.getDirection() == 0)
            {
                for(int i = 0; i < sprite.getMaxStep(); i++)
                {
                    // Moving up, step counts down only while the box raised by step overlaps. For
                    // example, with step 4, if raises of 4 and 3 overlap but 2 does not, the
                    // sprite moves 2.
                    if(MathUtil.boxesOverlap(entityView.getBounds()[0], entityView.getBounds()[1], entityView.getBounds()[2], entityView.getBounds()[3], sprite.getBounds()[0], sprite.getBounds()[1] - step, sprite.getBounds()[2], sprite.getBounds()[3] - step)
                    		&& --step == 0)
                    {
                        hitId = entityView.getKind();
                        hitKey = entityView.getKey();
                        stopSprite(sprite);
                        sprite.setStep(step);
                        pushBackNpc(1);
                        break;
                    }

                }
                sprite.setStep(step);
            } else if(sprite.getDirection() == 1)
            {
                while(MathUtil.boxesOverlap(entityView.getBounds()[0], entityView.getBounds()[1], entityView.getBounds()[2], entityView.getBounds()[3], sprite.getBounds()[0], sprite.getBounds()[1] + step, sprite.getBounds()[2], sprite.getBounds()[3] + step))
                {
                    if(--step == 0)
                    {
                        hitId = entityView.getKind();
                        hitKey = entityView.getKey();
                        stopSprite(sprite);
                        sprite.setStep(step);
                        pushBackNpc(0);
                        break;
                    }
                }
                sprite.setStep(step);
            } else if(sprite.getDirection() == 2)
            {
                while(MathUtil.boxesOverlap(entityView.getBounds()[0], entityView.getBounds()[1], entityView.getBounds()[2], entityView.getBounds()[3], sprite.getBounds()[0] - step, sprite.getBounds()[1], sprite.getBounds()[2] - step, sprite.getBounds()[3]))
                {
                    if(--step == 0)
                    {
                        hitId = entityView.getKind();
                        hitKey = entityView.getKey();
                        stopSprite(sprite);
                        sprite.setStep(step);
                        pushBackNpc(3);
                        break;
                    }
                }
                sprite.setStep(step);
            } else if(sprite.getDirection() == 3)
            {
                while(MathUtil.boxesOverlap(entityView.getBounds()[0], entityView.getBounds()[1], entityView.getBounds()[2], entityView.getBounds()[3], sprite.getBounds()[0] + step, sprite.getBounds()[1], sprite.getBounds()[2] + step, sprite.getBounds()[3]))
                {
                    if(--step == 0)
                    {
                        hitId = entityView.getKind();
                        hitKey = entityView.getKey();
                        stopSprite(sprite);
                        sprite.setStep(step);
                        pushBackNpc(2);
                        break;
                    }
                }
                sprite.setStep(step);
            }
            // Once one contact has shortened the step, the remaining contacts are skipped.
            if(step != (byte)sprite.getMaxStep())
                break;
        }

        // Contacts come from a single paint, so they are dropped once they have been used.
        contacts.removeAllElements();
    }

    // pushes a walking village NPC back and turns it toward the player
    private void pushBackNpc(int direction)
    {
        // Only walkers (ids 120–124) react. bumped limits the 2-pixel nudge to once until the hero
        // moves again, while the stop and the turn toward the hero happen on every bump.
        if(hitId >= 120 && hitId <= 124)
        {
            System.out.println(player.getStep());
            if(bumped == 0)
            {
                bumped++;
                // The nudge happens only when walker and hero face opposite ways on the same axis.
                // A walker facing up (0) is moved down 2 pixels, one facing down is moved up.
                if(enemies[hitId - 120].getDirection() == 0 && player.getDirection() == 1 || enemies[hitId - 120].getDirection() == 1 && player.getDirection() == 0)
                {
                    switch(enemies[hitId - 120].getDirection())
                    {
                    case 0: // '\0'
                        enemies[hitId - 120].setY(enemies[hitId - 120].getY() + 2);
                        break;

                    case 1: // '\001'
                        enemies[hitId - 120].setY(enemies[hitId - 120].getY() - 2);
                        break;

                    default:
                        break;
                    }
                    enemies[hitId - 120].updateHitBox();
                } else
                if(enemies[hitId - 120].getDirection() == 2 && player.getDirection() == 3 || enemies[hitId - 120].getDirection() == 3 && player.getDirection() == 2)
                    switch(enemies[hitId - 120].getDirection())
                    {
                    case 2: // '\002'
                        enemies[hitId - 120].setX(enemies[hitId - 120].getX() + 2);
                        break;

                    case 3: // '\003'
                        enemies[hitId - 120].setX(enemies[hitId - 120].getX() - 2);
                        break;

                    default:
                        break;
                }
                enemies[hitId - 120].updateHitBox();
            }
            enemies[hitId - 120].setStopped(true);
            stopSprite(enemies[hitId - 120]);
            enemies[hitId - 120].setDirection((byte) direction);
        }
    }

    // keeps the draw queue ordered by depth
    private static void addEntry(Vector vector, EntityView entityView)
    {
        // Inserts the view before the first entry whose bottom is equal or lower on screen, so
        // drawables higher up are painted first and overlapped by those below. For example,
        // bottoms [40, 80] plus 60 become [40, 60, 80].
        int elIdx = 0;
        boolean found = false;
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            EntityView other = (EntityView)enumeration.nextElement();
            if(entityView.getBottom() <= other.getBottom())
            {
                found = true;
                break;
            }
            elIdx++;
        }

        if(found)
            vector.insertElementAt(entityView, elIdx);
        else
            vector.addElement(entityView);
    }

    private static void paintEntries(Graphics g, Vector spriteQueue)
    {
        for(Enumeration enumeration = spriteQueue.elements(); enumeration.hasMoreElements();)
        {
            EntityView entityView = (EntityView)enumeration.nextElement();
            entityView.draw(g, viewport.scrollX, viewport.scrollY);
        }
    }

    private void addEntry(Vector spriteQueue, Drawable walker, Drawable item, int n)
    {
    	// Every object is queued for drawing. Its overlap with the walker counts as contact except
    	// for ids 75 and 95, which never block. The entry is kept for collision only while a move
    	// key is held.
    	EntityView entry = new EntityView(item);
        addEntry(spriteQueue, entry);
        if(n!= 75&&n!=95&&MathUtil.rectsIntersect(((Sprite) (walker)).getRect(), item.getBounds()))
        {
        	sawContact = true;
            if(moveKeyHeld)
                contacts.addElement(entry);
        }
        // With no move key held, the contact list is emptied on every call, so a move starts from
        // a clean list built by the next paint.
        if(!moveKeyHeld)
            contacts.removeAllElements();
        if(GameSave.levelId < 28 && GameState.mode != 5)
        {
            // Active walkers collect the objects and the hero they overlap as obstacles when in
            // move mode 1. A walker touching the hero also becomes a hero contact under its id 120
            // + j.
            for(int j = enemies.length - 1; j >= 0; j--)
            {
                if(npcsReady == 1 && enemies[j].active == 0)
                    continue;
                if(n!= 75&&n!=95&&MathUtil.rectsIntersect(enemies[j].getRect(), item.getBounds()))
                {
                    enemies[j].setColliding(true);
                    if(enemies[j].getMoveMode() == 1)
                        enemies[j].getObstacles().addElement(entry);
                    else
                        enemies[j].getObstacles().removeAllElements();
                }
                if(n!= 75&&n!=95&&MathUtil.rectsIntersect(enemies[j].getRect(), player.getRect()))
                {
                    enemies[j].setColliding(true);
                    sawContact = true;
                    enemies[j].setId(j + 120);
                    contacts.addElement(new EntityView(enemies[j]));
                    if(enemies[j].getMoveMode() == 1)
                        enemies[j].getObstacles().addElement(new EntityView(player));
                    else
                        enemies[j].getObstacles().removeAllElements();
                }
            }
        }
    }

    //---------------------
    private void moveSprite(Sprite sprite)
    {
        // Works out how many pixels, up to maxSteps, the sprite can move before the tile row or
        // column ahead blocks it. The probe line moves one pixel further at each free step, and
        // the hit-box array is read as x, y, width, height.
        byte speed = 0;
        byte stepSize = 1;
        int base = 0;
        // A corner slide is capped at 2 pixels.
        byte maxSteps = !sliding ? (byte) sprite.getMaxStep() : (byte) 2;
        int mapCol;

        switch(sprite.getDirection())
        {
        case 0: // '\0'
            // Moving up, the probe starts on the row just above the box, e.g. top 33 gives (33 -
            // 1) >> 4 = row 2. A free row raises speed to 1 and moves the probe to top - 2. The
            // loop stops at the first blocked row or after maxSteps.
            base = sprite.updateHitBox()[1] - 1 >> 4;
            mapCol = sprite.updateHitBox()[0] >> 4;
            int mapColEnd = sprite.updateHitBox()[0] + sprite.updateHitBox()[2] >> 4;
            if(base < 0)
                base = 0;
            for(int i = 0; i < maxSteps && isBlockedH(base, mapCol, mapColEnd); i++)
            {
                speed = stepSize;
                stepSize++;
                if(stepSize == maxSteps + 1)
                    break;
                base = sprite.updateHitBox()[1] - stepSize >> 4;
            }

            sprite.setStep(speed);

            // A fully blocked step tries to slide around a corner, except while the scout picker
            // is running.
            if(sprite.getStep() == 0 && pickerActive == 0)
                handleBlockedHorizontal(base, mapCol, mapColEnd, sprite);
            break;

        case 1: // '\001'
            base = sprite.updateHitBox()[1] + sprite.updateHitBox()[3] + 1 >> 4;
            mapCol = sprite.updateHitBox()[0] >> 4;
            mapColEnd = sprite.updateHitBox()[0] + sprite.updateHitBox()[2] >> 4;
            // The probe row is kept inside the map.
            if(base > (viewport.mapHeight >> 4) - 1)
                base = (viewport.mapHeight >> 4) - 1;
            for(int i = 0; i < maxSteps; i++)
            {
                if(isBlockedH(base, mapCol, mapColEnd))
                {
                    speed = stepSize;
                    stepSize++;
                    if(stepSize == maxSteps + 1)
                        break;
                    base = sprite.updateHitBox()[1] + sprite.updateHitBox()[3] + stepSize >> 4;
                }
            }

            sprite.setStep(speed);

            if(sprite.getStep() == 0 && pickerActive == 0)
                handleBlockedHorizontal(base, mapCol, mapColEnd, sprite);
            break;

        case 2: // '\002'
            // Horizontal moves probe the column beside the box, between the rows of its top and
            // bottom edges.
            base = sprite.updateHitBox()[0] - 1 >> 4;
            mapCol = sprite.updateHitBox()[1] + sprite.updateHitBox()[3] >> 4;
            mapColEnd = sprite.updateHitBox()[1] >> 4;
            if(base < 0)
                base = 0;
            for(int i = 0; i < maxSteps; i++)
            {
                if(isBlockedV(mapCol, mapColEnd, base))
                {
                    speed = stepSize;
                    stepSize++;
                    if(stepSize == maxSteps + 1)
                        break;
                    base = sprite.updateHitBox()[0] - stepSize >> 4;
                }
            }

            sprite.setStep(speed);

            if(sprite.getStep() == 0 && pickerActive == 0)
                handleBlockedVertical(mapCol, mapColEnd, base, sprite);
            break;

        case 3: // '\003'
            base = sprite.updateHitBox()[0] + sprite.updateHitBox()[2] + 1 >> 4;
            mapCol = sprite.updateHitBox()[1] + sprite.updateHitBox()[3] >> 4;
            mapColEnd = sprite.updateHitBox()[1] >> 4;
            if(base > (viewport.mapWidth >> 4) - 1)
                base = (viewport.mapWidth >> 4) - 1;
            for(int i = 0; i < maxSteps; i++)
            {
                if(isBlockedV(mapCol, mapColEnd, base))
                {
                    speed = stepSize;
                    stepSize++;
                    if(stepSize == maxSteps + 1)
                        break;
                    base = sprite.updateHitBox()[0] + sprite.updateHitBox()[2] + stepSize >> 4;
                }
            }
            sprite.setStep(speed);

            if(sprite.getStep() == 0 && pickerActive == 0)
                handleBlockedVertical(mapCol, mapColEnd, base, sprite);
            break;

        default:
            break;
        }
    }

    private static void stopSprite(Sprite s)
    {
        // State 0 and frame 0 show the idle pose.
        s.setState((byte)0);
        s.setFrame(0);
    }

    // slides around corner tiles when walking up or down
    private void handleBlockedHorizontal(int row, int colA, int colB, Sprite sprite)
    {
        // Attribute 3 of the blocking tile names a corner shape. slideDirection turns it into 0
        // (slide left) or 1 (slide right); the sprite turns that way, moves with a capped step,
        // and the camera follows. A tile with no corner shape on either side stops the sprite.
        int collider;
        if((collider = GameSave.getTileAttr(3, tileGrid[row][colA])) > 0)
        {
            int slide;
            if((slide = sprite.slideDirection(collider)) == 0)
            {
                sliding = true;
                sprite.setDirection((byte)2);
                moveSprite(sprite);
                viewport.follow(player.getX(), player.getY());
                return;
            }
            if(slide == 1)
            {
                sliding = true;
                sprite.setDirection((byte)3);
                moveSprite(sprite);
                viewport.follow(player.getX(), player.getY());
                return;
            }
        } else
        if((collider = GameSave.getTileAttr(3, tileGrid[row][colB])) > 0)
        {
            int slide;
            if((slide = sprite.slideDirection(collider)) == 0)
            {
                sliding = true;
                sprite.setDirection((byte)2);
                moveSprite(sprite);
                viewport.follow(player.getX(), player.getY());
                return;
            }
            if(slide == 1)
            {
                sliding = true;
                sprite.setDirection((byte)3);
                moveSprite(sprite);
                viewport.follow(player.getX(), player.getY());
                return;
            }
        } else
        {
            stopSprite(sprite);
        }
    }
    
   //判断移动方向是否被阻挡
    private boolean isBlockedH(int mapRow, int colStart, int colEnd)
    {
        // Returns true when the row can be entered, and moveSprite counts one more free pixel each
        // time it does. Indices past the map are clamped to the last row or column.
        if(mapRow > tileGrid.length - 1)
            mapRow = tileGrid.length - 1;
        if(colStart > tileGrid[0].length - 1)
            colStart = tileGrid[0].length - 1;
        if(colEnd > tileGrid[0].length - 1)
            colEnd = tileGrid[0].length - 1;
        // When both ends touch the same cell value: attribute 1 flag 2 blocks, and otherwise
        // either attribute 1 flag 3 or attribute 0 flag 1 lets the sprite pass.
        if(tileGrid[mapRow][colStart] == tileGrid[mapRow][colEnd])
        {
            if(Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[mapRow][colStart]), 2))
                return false;
            if(!Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[mapRow][colStart]), 3) && !Sprite.hasFlag(GameSave.getTileAttr(0, tileGrid[mapRow][colStart]), 1))
                return false;
        } else
        {
            // With two different cells, flag 2 on either blocks, and the row is open only when
            // both carry flag 3 or both carry attribute 0 flag 1.
            if(Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[mapRow][colStart]), 2) || Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[mapRow][colEnd]), 2))
                return false;
            if(!Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[mapRow][colStart]), 3) || !Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[mapRow][colEnd]), 3))
                if(!Sprite.hasFlag(GameSave.getTileAttr(0, tileGrid[mapRow][colStart]), 1) || !Sprite.hasFlag(GameSave.getTileAttr(0, tileGrid[mapRow][colEnd]), 1))
                    return false;
        }
        return true;
    }

    // slides around corner tiles when walking left or right
    private void handleBlockedVertical(int rowA, int rowB, int col, Sprite s)
    {
        // The same corner slide for left and right moves; it turns the sprite up (0) or down (1).
        int collider;
        if((collider = GameSave.getTileAttr(3, tileGrid[rowA][col])) > 0)
        {
            int slide;
            if((slide = s.slideDirection(collider)) == 0)
            {
                sliding = true;
                s.setDirection((byte)0);
                moveSprite(s);
                viewport.follow(player.getX(), player.getY());
                return;
            }
            if(slide == 1)
            {
                sliding = true;
                s.setDirection((byte)1);
                moveSprite(s);
                viewport.follow(player.getX(), player.getY());
                return;
            }
        } else
        if((collider = GameSave.getTileAttr(3, tileGrid[rowB][col])) > 0)
        {
            int slide;
            if((slide = s.slideDirection(collider)) == 0)
            {
                sliding = true;
                s.setDirection((byte)0);
                moveSprite(s);
                viewport.follow(player.getX(), player.getY());
                return;
            }
            if(slide == 1)
            {
                sliding = true;
                s.setDirection((byte)1);
                moveSprite(s);
                viewport.follow(player.getX(), player.getY());
                return;
            }
        } else
        {
            stopSprite(s);
        }
    }

    //判断移动方向是否被阻挡
    private boolean isBlockedV(int rowA, int rowB, int col)
    {
        // Column counterpart of isBlockedH, with the same flag rules and the same clamping; true
        // means the column can be entered.
        if(rowA > tileGrid.length - 1)
            rowA = tileGrid.length - 1;
        if(col > tileGrid[0].length - 1)
            col = tileGrid[0].length - 1;
        if(rowB > tileGrid.length - 1)
            rowB = tileGrid.length - 1;
        if(tileGrid[rowA][col] == tileGrid[rowB][col])
        {
            if(Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[rowA][col]), 2))
                return false;
            if(!Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[rowA][col]), 3) && !Sprite.hasFlag(GameSave.getTileAttr(0, tileGrid[rowA][col]), 1))
                return false;
        } else
        {
            if(Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[rowA][col]), 2) || Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[rowB][col]), 2))
                return false;
            if(!Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[rowA][col]), 3) || !Sprite.hasFlag(GameSave.getTileAttr(1, tileGrid[rowB][col]), 3))
                if(!Sprite.hasFlag(GameSave.getTileAttr(0, tileGrid[rowA][col]), 1) || !Sprite.hasFlag(GameSave.getTileAttr(0, tileGrid[rowB][col]), 1))
                    return false;
        }
        return true;
    }

    // door and trigger tiles; returns true when the step was handled
    private boolean checkDoorsAndTriggers()
    {
        // Checks the tile just ahead of the hero's feet against every trigger. A gate the hero has
        // not unlocked pushes them back with a message; an open one changes map. Returning true
        // tells handleKey the move has been handled and this screen may already be replaced.
        int triggerCount = triggerTable.length;
        int footDx = 0;
        int footDy = 0;
    	  // Probe offset in front of the feet: up 1 pixel (14 on level 28), down and right 15
    	  // pixels. Left uses the foot itself.
    	  switch(player.getDirection())
          {
          case 0: // '\0'
              footDy= GameSave.levelId!=28?-1:-14;
              break;

          case 1: // '\001'
        	  footDy =15;
              break;

          case 3: // '\003'
        	  footDx =15;
              break;

          default:
              break;
            }
        // Levels 24 to 26 probe 8 pixels up and 16 pixels down instead.
        if(GameSave.levelId >= 24 && GameSave.levelId <= 26 || GameSave.levelId == 25)
            switch(player.getDirection())
            {
            case 0: // '\0'
            	footDy=-8;
                break;

            case 1: // '\001'
            	footDy=16;
                break;

            default:
                break;
            }
        // The loop stops at the first row whose column is more than one past the foot column, so
        // triggerTable rows must be sorted by column for later rows to be reached.
        for(int i = 0; i < triggerCount && player.getFootX() >> 4 >= triggerTable[i][0] - 1; i++)
        {
                // Foot x 100 moving right gives (100 + 15) >> 4 = column 7. A gate level above the
                // hero's sends the hero back to where the last clear check left them. Level 29 has
                // no gate refusals.
                if(player.getFootX() + footDx >> 4 == triggerTable[i][0] && player.getFootY() + footDy >> 4 == triggerTable[i][1] && GameSave.levelId != 29 && playerState.getSpiritBox().gateLevel < triggerTable[i][5])
                {
                    player.setX(lastX);
                    player.setY(lastY);
                    String message = null;
                        switch(playerState.getSpiritBox().gateLevel)
                        {
                        case 1: // '\001'
                            if(playerState.getSpiritBox().storyProgress[0] < 265)
                                message = "\u5c31\u4f60\u90a3\u6837\u8fd8\u4e71\u8dd1\uff0c\u5feb\u53bb\u6293\u4e2a\u7cbe\u7075\u56de\u53bb\u5411\u9a6c\u7f57\u59ae\u6c47\u62a5\u5427\u3002";
                            else
                                message = "\u6211\u8fd8\u662f\u4e0d\u8981\u4e71\u8dd1\u4e86\uff0c\u5feb\u53bb\u6293\u4e2a\u7cbe\u7075\u56de\u53bb\u5411\u9a6c\u7f57\u59ae\u6c47\u62a5\u5427\u3002";
                            break;

                        case 2: // '\002'
                            message = "\u6211\u4eec\u73b0\u5728\u5e94\u8be5\u53bb\u6311\u6218\u706b\u4e4b\u5973\u738b\uff0c\u5176\u4ed6\u7684\u4e8b\u60c5\u4e4b\u540e\u518d\u8bf4\u5427\u3002";
                            break;

                        case 3: // '\003'
                            message = "\u4f60\u662f\u4e0d\u662f\u8ff7\u8def\u4e86\uff1f\u641e\u4e0d\u6e05\u695a\u65b9\u5411\u7684\u8bdd\u5c31\u770b\u770b\u4efb\u52a1\u63d0\u793a\u5427\u3002";
                            break;

                        case 4: // '\004'
                            message = "\u6211\u4eec\u73b0\u5728\u8981\u8d76\u5feb\u627e\u5230\u5149\u4e4b\u5973\u738b\uff0c\u8bf7\u6c42\u4ed6\u7684\u5e2e\u52a9\uff0c\u4e71\u8dd1\u662f\u5f88\u5371\u9669\u7684\u3002";
                            break;

                        default:
                            break;
                        }
                        Director.snapshot(Display.width, Display.height);
                        // Before story value 265 the refusal is spoken by a fixed companion,
                        // afterwards in the hero's own name.
                        if(playerState.getSpiritBox().storyProgress[0] < 265)
                            Director.pushPanel(new DialogPanel(message, "\u8389\u8389\u4e1d", 1, 1));
                        else
                            Director.pushPanel(new DialogPanel(message, playerState.getName(), 0, 1));
                    return true;
                }
                if(player.getFootX() + footDx >> 4 == triggerTable[i][0] && player.getFootY() + footDy >> 4 == triggerTable[i][1] && playerState.getSpiritBox().gateLevel >= triggerTable[i][5])
                {
                    switch(GameSave.levelId)
                    {
                    case 28: // '\034' 
                        // Level 28's cells (6, 11) and (7, 11) lead out: mode 0 opens the intro
                        // and switches to mode 1, and mode 2 frees this screen and returns to the
                        // main menu.
                        if(triggerTable[i][0] == 6 && triggerTable[i][1] == 11 || triggerTable[i][0] == 7 && triggerTable[i][1] == 11)
                        {
                            if(GameState.mode == 0)
                            {
                            	GameState.mode = 1;
                                Director.snapshot(Display.width, Display.height);
                            	Director.pushPanel(new IntroScreen(playerState));
                                break;
                            }
                            if(GameState.mode == 2)
                            {
                                releaseFields();
                                viewport = null;
                                playerState = null;
                                ResourceLoader.releaseAll();
                                Director.setScreen(new MainMenuScreen());
                            }
                            break;
                        }
                        if(triggerTable[i][0] == 16 && triggerTable[i][1] == 9 || triggerTable[i][0] == 16 && triggerTable[i][1] == 9)
                        {
                        	// The new MapScreen takes the player state, and this screen drops its
                        	// reference and returns at once.
                        	enterMapFromTrigger(i);
                            if(player.getDirection() == 1)
                                playerState.getSpiritBox().returnY += 12;
                            Director.setScreen(new MapScreen(playerState));
                            playerState = null;
                            return true;
                        }
                        break;

                    case 32: // ' '
                        // On level 32 only moves that are not upward trigger a change of map.
                        if(player.getDirection() >= 1)
                        {
                        	enterMapFromTrigger(i);
                            playerState.getSpiritBox().returnY += 12;
                            Director.setScreen(new MapScreen(playerState));
                            playerState = null;
                            return true;
                        }
                        break;

                    default:
                        // These two level-2 triggers shift the entry point 5 pixels up.
                        if(GameSave.levelId == 2 && (triggerTable[i][0] == 0 && triggerTable[i][1] == 7 || triggerTable[i][0] == 0 && triggerTable[i][1] == 8))
                            pickBitOrEntryShift = -5;
                        enterMapFromTrigger(i);
                        if(player.getDirection() == 1)
                            playerState.getSpiritBox().returnY += 12;
                        Director.setScreen(new MapScreen(playerState));
                        playerState = null;
                        break;
                    }
                    return true;
                }
        }
        // Remembers the last position that hit no trigger so a refused gate can push the hero back
        // to it.
        lastX = player.getX();
        lastY = player.getY();
        return false;
    }

    private void enterMapFromTrigger(int idx)
    {
        // Trigger cells are tiles, so a target column of 5 gives returnX 80. returnY gets
        // pickBitOrEntryShift added, and initMap later subtracts 30 from it.
        GameSave.levelId = triggerTable[idx][2];
        playerState.getSpiritBox().returnX = triggerTable[idx][3] << 4;
        playerState.getSpiritBox().returnY = triggerTable[idx][4] << 4;
        playerState.getSpiritBox().returnY += pickBitOrEntryShift;
        playerState.getSpiritBox().returnDir = player.getDirection();
        // Resets the pose so the hero starts idle on the new map.
        player.setState((byte)0);
        player.setFrame(0);
    }

    public final void update()
    {
        // Panels opened from here raise rebuildHud when HP, MP or experience change.
        if(GameState.rebuildHud)
            updateHud();
       // The hero levels up when exp passes 100 below level 99: 100 is taken off (130 becomes 30)
       // and the record screen opens. At level 99 exp is held at 100 instead. The method returns
       // so one level-up is shown per update.
       if(playerState.getLevel() <= 99 && playerState.exp > 100 && !playerState.levelLocked)
        {
            boolean leveled;
            if(playerState.getLevel() < 99)
            {
                playerState.exp = (short)(playerState.exp - 100);
                leveled = true;
            } else
            {
                if(playerState.exp >= 100)
                    playerState.exp = 100;
                leveled = false;
            }
            if(leveled)
            {
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new RecordScreen(0, playerState.getName(), playerState, 0));
                return;
            }
        }
        // 升级
        for(int i = 0; i < playerState.getSpiritBox().getSpiritCount(); i++)
            if(playerState.getSpiritBox().getSpirit(i).getExp() > 100 && playerState.getSpiritBox().getSpirit(i).canLevelUp())
            {
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new RecordScreen(1, playerState.getSpiritBox().getSpirit(i).getName(), playerState, i));
                return;
            }

        // The game-over request is handled once: state 3 stops checkEvents, and a life is taken
        // without going below 0.
        if(deathState == 1)
        {
            deathState = 3;
            playerState.lives--;
          
            if(playerState.lives < 0)
                playerState.lives = 0;
            Director.snapshot(Display.width, Display.height);
            (new StringBuffer()).append(playerState.getName()).append("\u6c14\u7edd!\n").toString();
           /**游戏结束*/ Director.pushPanel(new GameOverScreen(0));
            
            return;
        }
        switch(uiMode)
        {
        case 3: // '\003'
            // A closed popup is discarded only after its closing animation has finished, and the
            // pointer is reset along with it.
            if(!menuPanel.open && menuPanel.extent <= 0)
            {
                menuPanel = null;
                uiMode = 0;
                choiceIndex = 0;
                cursorX = (short) (Display.width >> 1);
                cursorY = 0;
                if(choicePanel != null)
                    choicePanel = null;
                ResourceLoader.releaseAll();
            }
            break;

        case 4: // '\004'
            if(!menuPanel.open && menuPanel.extent <= 0)
            {
                menuPanel = null;
                uiMode = 0;
                choiceIndex = 0;
                ResourceLoader.releaseAll();
            }
            break;
            
         default:
             break;
        }
        if(uiMode != 3 && uiMode != 4)
        {
        	// After the first update the HUD mode fits the hero's starting position. The level-1
        	// help screen waits until the third update, shows once (bit 0x400), and is skipped
        	// when tip bit 1 is set.
        	if(startupFrames < 3)
                startupFrames++;
            if(startupFrames == 1)
                updateHudMode();
            if(GameSave.levelId == 1 && (playerState.getSpiritBox().tipFlags & 0x400) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0 && startupFrames >= 3)
            {
                playerState.getSpiritBox().tipFlags |= 0x400;
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new HelpScreen2(playerState));
            }
            if(memInit == 0)
            {
                freeMemory = Runtime.getRuntime().freeMemory();
                memInit = 1;
                System.out.println((new StringBuffer(" memory")).append(freeMemory).toString());
            }
            // Steps every cached animated object that paint may have created.
            if(ObjectCache.contains("9"))
            {
                ((AnimatedImage)ObjectCache.get("9")).advance();
            }
            if(ObjectCache.contains("78"))
            {
                ((AnimatedImage)ObjectCache.get("78")).advance();
            }
            if(ObjectCache.contains("95"))
            {
                ((AnimatedImage)ObjectCache.get("95")).advance();
            }
            if(ObjectCache.contains("140"))
            {
                ((AnimatedImage)ObjectCache.get("140")).advance();
            }
            if(ObjectCache.contains("162"))
            {
                ((AnimatedImage)ObjectCache.get("162")).advance();
            }
            if(ObjectCache.contains("184"))
            {
                ((AnimatedImage)ObjectCache.get("184")).advance();
            }
            if(ObjectCache.contains("96"))
            {
                ((AnimatedImage)ObjectCache.get("96")).advance();
            }
            player.visible = true;
            if(deathState != 3)
            {
                checkEvents();
            }
            // Tile animation moves on one frame every fourth update (timer 3, 2, 1, 0) and wraps
            // at the table's width.
            if(tileAnimTable != null)
            {
            	 Viewport view = viewport;
                 short mTable[][] = tileAnimTable;
                 if(mTable != null && view.animTimer-- <= 0)
                 {
                     view.animFrame++;
                     if(view.animFrame >= mTable[0].length)
                         view.animFrame = 0;
                     view.animTimer = 3;
                 }
            }
           
            if(GameSave.levelId < 28 && GameState.mode != 5)
            {
                // Only active walkers inside the screen, inset by 2 pixels, think; those
                // off-screen are put in state 0.
                for(int npcIdx = enemies.length - 1; npcIdx >= 0; npcIdx--)
                    if(enemies[npcIdx].active != 0)
                    {
                        if(MathUtil.boxesOverlap(viewport.scrollX + 2, viewport.scrollY + 2, viewport.scrollX + Display.width - 2, viewport.scrollY + Display.height - 2, enemies[npcIdx].getX(), enemies[npcIdx].getY(), enemies[npcIdx].getX() + enemies[npcIdx].getWidth(), enemies[npcIdx].getY() + enemies[npcIdx].getHeight()))
                            enemies[npcIdx].think(levelData, tileGrid, viewport);
                        else
                            enemies[npcIdx].setState((byte)0);
                    }
            }
        }
    }

    private void updateSpeedBoost()
    {
        // A boost lasts 500 moves across screens because boostTicks is static; after that, or with
        // no boost, the speed returns to 4 pixels.
        if(playerState.getSpeedBoost() > 0 && boostTicks < 500)
        {
            boostTicks++;
            player.setMaxStep(playerState.getSpeedBoost());
            return;
        }
        playerState.setSpeedBoost(0);
        player.setMaxStep(4);
        boostTicks = 0;
    }

    // sends the second sprite out in a random free direction before an encounter
    private void updateDirectionPicker()
    {
        // The first call creates the scout on the hero and picks a random direction, marking its
        // bit as tried. Each later call moves the scout along that direction with the hero's tile
        // and contact checks.
        if(selectSprite == null)
        {
            pickerActive = 1;
            selectSprite = new Sprite(ResourceLoader.loadImage("/res/game/player/si"), 0);
            selectSprite.setX(player.getX());
            selectSprite.setY(player.getY());
            selectSprite.updateHitBox();
            selectSprite.setMaxStep(4);
            pickDirection = (byte)MathUtil.randomInt(4);
            switch(pickDirection)
            {
            case 0: // '\0'
                triedDirections |= 1;
                pickBitOrEntryShift = 1;
                break;

            case 1: // '\001'
                triedDirections |= 2;
                pickBitOrEntryShift = 2;
                break;

            case 2: // '\002'
                triedDirections |= 4;
                pickBitOrEntryShift = 4;
                break;

            case 3: // '\003'
                triedDirections |= 8;
                pickBitOrEntryShift = 8;
                break;

            default:
                break;
            }
        }
        // A new direction is drawn until its bit is untried. Once all four bits are set, direction
        // 5 stops the search and the hero is ambushed where they stand.
        if(repick)
        {
            while((triedDirections & pickBitOrEntryShift) > 0) 
                if((triedDirections & 0xf) == 15)
                {
                    pickDirection = 5;
                    break;
                } else
                {
                    pickDirection = (byte)MathUtil.randomInt(4);
                    switch(pickDirection)
                    {
                    case 0: // '\0'
                        pickBitOrEntryShift = 1;
                        break;

                    case 1: // '\001'
                        pickBitOrEntryShift = 2;
                        break;

                    case 2: // '\002'
                        pickBitOrEntryShift = 4;
                        break;

                    case 3: // '\003'
                        pickBitOrEntryShift = 8;
                        break;

                    default:
                        break;
                    }
            }
        }
        repick = false;
        switch(pickDirection)
        {
        case 0: // '\0'
            triedDirections |= 1;
            selectSprite.setDirection(pickDirection);
            // No move is tried within two steps of the map edge. A blocked or short walk below
            // pickMin puts the scout back on the hero and asks for a new direction; reaching
            // pickMax, or stopping at or beyond pickMin, finishes with the scout facing the hero.
            if(selectSprite.getBounds()[1] - (selectSprite.getMaxStep() << 1) > 0)
            {
                moveSprite(selectSprite);
                if(selectSprite.getStep() > 0)
                    checkCollisions(selectSprite);
            } else
            {
                selectSprite.setStep(0);
                repick = true;
            }
            selectSprite.moveY(-selectSprite.getStep());
            if(selectSprite.getStep() > 0)
            {
                if(player.getY() - selectSprite.getBottom() >= pickMax)
                {
                    pickDone = true;
                    selectSprite.setDirection((byte) 1);
                    return;
                }
                break;
            }
            if(player.getY() - selectSprite.getBottom() < pickMin)
            {
                repick = true;
                selectSprite.setX(player.getX());
                selectSprite.setY(player.getY());
                selectSprite.updateHitBox();
                return;
            }
            pickDone = true;
            selectSprite.setDirection((byte) 1);
            return;

        case 1: // '\001'
            triedDirections |= 2;
            selectSprite.setDirection(pickDirection);
            if(selectSprite.getBounds()[3] + (selectSprite.getMaxStep() << 1) < viewport.mapHeight)
            {
                moveSprite(selectSprite);
                if(selectSprite.getStep() > 0)
                    checkCollisions(selectSprite);
            } else
            {
                selectSprite.setStep(0);
                repick = true;
            }
            selectSprite.moveY(selectSprite.getStep());
            if(selectSprite.getStep() > 0)
            {
                if(selectSprite.getY() - player.getBottom() >= pickMax)
                {
                    pickDone = true;
                    selectSprite.setDirection((byte) 0);
                    return;
                }
                break;
            }
            if(selectSprite.getY() - player.getBottom() < pickMin)
            {
                repick = true;
                selectSprite.setX(player.getX());
                selectSprite.setY(player.getY());
                selectSprite.updateHitBox();
                return;
            }
            pickDone = true;
            selectSprite.setDirection((byte) 0);
            return;

        case 2: // '\002'
            triedDirections |= 4;
            selectSprite.setDirection(pickDirection);
            if(selectSprite.getBounds()[0] - (selectSprite.getMaxStep() << 1) > 0)
            {
                moveSprite(selectSprite);
                if(selectSprite.getStep() > 0)
                    checkCollisions(selectSprite);
            } else
            {
                selectSprite.setStep(0);
                repick = true;
            }
            selectSprite.moveX(-selectSprite.getStep());
            if(selectSprite.getStep() > 0)
            {
                if(player.getX() - selectSprite.getRight() >= pickMax)
                {
                    pickDone = true;
                    selectSprite.setDirection((byte) 3);
                    return;
                }
                break;
            }
            if(player.getX() - selectSprite.getRight() < pickMin)
            {
                repick = true;
                selectSprite.setX(player.getX());
                selectSprite.setY(player.getY());
                selectSprite.updateHitBox();
                return;
            }
            pickDone = true;
            selectSprite.setDirection((byte) 3);
            return;

        case 3: // '\003'
            triedDirections |= 8;
            selectSprite.setDirection(pickDirection);
            if(selectSprite.getBounds()[2] + (selectSprite.getMaxStep() << 1) < viewport.mapWidth)
            {
                moveSprite(selectSprite);
                if(selectSprite.getStep() > 0)
                    checkCollisions(selectSprite);
            } else
            {
                selectSprite.setStep(0);
                repick = true;
            }
            selectSprite.moveX(selectSprite.getStep());
            if(selectSprite.getStep() > 0)
            {
                if(selectSprite.getX() - player.getRight() >= pickMax)
                {
                    pickDone = true;
                    selectSprite.setDirection((byte) 2);
                    return;
                }
                break;
            }
            if(selectSprite.getX() - player.getRight() < pickMin)
            {
                repick = true;
                selectSprite.setX(player.getX());
                selectSprite.setY(player.getY());
                selectSprite.updateHitBox();
                return;
            }
            pickDone = true;
            selectSprite.setDirection((byte) 2);
            return;

        // Direction 5 skips the cutscene walk and goes straight to the ambush dialog in encounter
        // state 3.
        case 5: // '\005'
            if(cutscene == null)
                cutscene = new Cutscene();
            encounterState = 3;
            cutscene.direction = 5;
            break;

        default:
            break;
        }
    }

    // 遇见NPC所出听的提示
    private void showEventMessage()
    {
        // Finds the context of the NPC that was hit and opens its option bubble (uiMode 2),
        // preloading the bubble and pointer images.
        for(byte i = 0; i < npcStates.length; i++)
        {
            if(npcStates[i] == null || npcStates[i].getNpcId() != hitId)
                continue;
            npcIndex = i;
            uiMode = 2;
            final String[] bubblePaths = {
                "/res/part/9G", "/res/part/9GT"
            };
            ResourceLoader.loadImages(bubblePaths);
            ResourceLoader.loadImage(uiPartPaths[2]);
       
            // At these story points NPCs 3 and 7 take role 4, so handleAction's third option
            // starts a fight with them.
            if(hitId == 3 && playerState.getSpiritBox().storyProgress[1] >= 518)
            	npcStates[npcIndex].getSpiritBox().getSpirit(npcStates[npcIndex].getSpiritBox().getSpiritCount() - 1).setRole(4);
            else if(hitId == 7 && playerState.getSpiritBox().storyProgress[1] > 521)
                npcStates[npcIndex].getSpiritBox().getSpirit(npcStates[npcIndex].getSpiritBox().getSpiritCount() - 1).setRole(4);
                    
            npcBubble = null;
            npcBubble = new SpeechBubble(npcStates[npcIndex].getSpiritBox().getSpirit(npcStates[npcIndex].getSpiritBox().getSpiritCount() - 1).getRole(), hitId);
            // the bubble opens on the side away from the NPC
            if(hitId == 9)
            {
                if(((AnimatedImage)ObjectCache.get((new StringBuffer()).append(hitId).toString())).getCenterX() > player.getCenterX())
                {
                    bubbleX = player.getX() - 40 - viewport.scrollX;
                    bubbleY = player.getY() - viewport.scrollY;
                    cursorTargetX = bubbleX + 35;
                    cursorTargetY = bubbleY + 8;
                } else
                {
                    bubbleX = player.getRight() + 3 - viewport.scrollX;
                    bubbleY = player.getY() - viewport.scrollY;
                    cursorTargetX = bubbleX + 35;
                    cursorTargetY = bubbleY + 8;
                }
            } else
            if(hitId == 14)
            {
                if(((FriendSprite)ObjectCache.get((new StringBuffer()).append(hitId).toString())).getCenterX() > player.getCenterX())
                {
                    bubbleX = player.getX() - 40 - viewport.scrollX;
                    bubbleY = player.getY() - viewport.scrollY;
                    cursorTargetX = bubbleX + 35;
                    cursorTargetY = bubbleY + 8;
                } else
                {
                    bubbleX = player.getRight() + 3 - viewport.scrollX;
                    bubbleY = player.getY() - viewport.scrollY;
                    cursorTargetX = bubbleX + 35;
                    cursorTargetY = bubbleY + 8;
                }
            } else
            {
                if(((EnemySprite)ObjectCache.get((new StringBuffer()).append(hitId).toString())).getCenterX() <= player.getCenterX())
                {
                    bubbleX = player.getRight() + 3 - viewport.scrollX;
                    bubbleY = player.getY() - viewport.scrollY;
                    cursorTargetX = bubbleX + 35;
                    cursorTargetY = bubbleY + 8;
                    return;
                }
                bubbleX = player.getX() - 40 - viewport.scrollX;
                bubbleY = player.getY() - viewport.scrollY;
                cursorTargetX = bubbleX + 35;
                cursorTargetY = bubbleY + 8;
            }
            break;
        }
    }

    public final void handleKey(int i)
    {
        // Input is ignored during two prologue stages, while a script interaction is busy and
        // during any encounter phase.
        if(playerState.getSpiritBox().storyProgress[0] == 266 || playerState.getSpiritBox().storyProgress[0] == 268)
            return;
        if(interactionHandler != null && InteractionHandler.busy)
            return;
        if(encounterState > 0)
            return;
        // This key opens the world menu from walking mode. The first time it also shows its help
        // page (tip bit 2), unless tip bit 1 turns tips off.
        if(i == 4096 && uiMode == 0)
        {
            ResourceLoader.loadImages(uiPartPaths);
            drawMode = 1;
            ResourceLoader.loadImages(menuItemPaths);
            uiMode = 1;
            Director.snapshot(Display.width, Display.height);
            if((playerState.getSpiritBox().tipFlags & 2) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0)
            {
            	playerState.getSpiritBox().tipFlags |= 2;
                Director.pushPanel(new HelpScreen2(2, new WorldScreen(this)));
                return;
            } else
            {
                Director.pushPanel(new WorldScreen(this));
                return;
            }
        }
        switch(uiMode)
        {
        case 0: // '\0'
            // Each move key runs the same sequence: unfreeze walkers, set direction and walking
            // state, refit the HUD, check doors (which may replace the screen), stop at the map
            // border, test tiles and contacts, then apply the step.
            switch(i)
            {
            case 2: // '\002'
            case 116: // 't'
            case 65536:
            	clearNpcBlocks();
                Display.keyEvent(i);
                if(encounterState > 0)
                    return;
                updateSpeedBoost();
                player.setDirection((byte) 0);
                player.setState((byte) 1);
                moveKeyHeld = true;
                updateHudMode();
                if(checkDoorsAndTriggers())
                    return;
                // Moves are refused within twice the step size of the map edge.
                if(player.getBounds()[1] - (player.getMaxStep() << 1) > 0)
                    continueMove();
                else
                    player.setStep(0);
                finishMove();
                break;

            case 8: // '\b'
            case 102: // 'f'
            case 262144:
                clearNpcBlocks();
                Display.keyEvent(i);
                if(encounterState > 0)
                    return;
                updateSpeedBoost();
                player.setDirection((byte) 2);
                player.setState((byte) 1);
                moveKeyHeld = true;
                updateHudMode();
                if(checkDoorsAndTriggers())
                    return;
                if(player.getBounds()[0] - (player.getMaxStep() << 1) >= 0)
                    continueMove();
                else
                    player.setStep(0);
                finishMove();
                break;

            case 16: // '\020'
            case 103: // 'g'
            case 32768:
            	// On level 30 the action key inside the rectangle 16, 48 to 33, 81 opens the
            	// result screen.
            	if(GameSave.levelId == 30)
                    {
                		int areaX0 = 16;
                		int areaY0 = 48;
                		int areaX1 = 33;
                		int areaY1 = 81;
                    	if(MathUtil.rectsIntersect(player.getBounds(), new int[] {areaX0,areaY0,areaX1,areaY1}))
                        {
                    		 Director.snapshot(Display.width, Display.height);
                    	     Director.pushPanel(new ResultScreen(playerState.getName()));
                      }
                    }
                break;

            case 32: // ' '
            case 104: // 'h'
            case 524288:
                clearNpcBlocks();
                Display.keyEvent(i);
                if(encounterState > 0)
                    return;
                updateSpeedBoost();
                player.setDirection((byte) 3);
                player.setState((byte) 1);
                moveKeyHeld = true;
                updateHudMode();
                if(checkDoorsAndTriggers())
                    return;
                if(player.getBounds()[2] + (player.getMaxStep() << 1) < viewport.mapWidth)
                    continueMove();
                else
                    player.setStep(0);
                finishMove();
                break;

            case 98: // 'b'
            case 128: // '\200'
            case 131072:
                clearNpcBlocks();
                Display.keyEvent(i);
                if(encounterState > 0)
                    return;
                updateSpeedBoost();
                player.setDirection((byte) 1);
                player.setState((byte) 1);
                moveKeyHeld = true;
                updateHudMode();
                if(checkDoorsAndTriggers())
                    return;
                if(player.getBounds()[3] + (player.getMaxStep() << 1) < viewport.mapHeight)
                    continueMove();
                else
                    player.setStep(0);
                finishMove();
                break;

            default:
                break;
            }
            // Random encounters happen only on levels 2 to 27. A roll comes on every 17th step
            // (the counter runs 0 to 16). The first roll needs MathUtil.randomInt(1000) above 990,
            // and each failed roll lowers that bar by 10 until an encounter resets it to 1000.
            if(player.getStep() > 0)
            {
                // random encounter roll every few steps
                if(GameSave.levelId != 1 && GameSave.levelId < 28)
                {
                    if(stepCounter < stepUnit << 4)
                        stepCounter++;
                    else
                    if(stepCounter == stepUnit << 4)
                    {
                        stepCounter = 0;
                        encounterChance -= 10;
                        if(MathUtil.randomInt(1000) > encounterChance)
                        {
                            player.setState((byte) 0);
                            player.setFrame(0);
                            player.setStep(0);
                            encounterState = 1;
                            encounterChance = 1000;
                        }
                    }
                }
                // The camera follows only when the hero actually moved.
                viewport.follow(player.getX(), player.getY());
            }
            switch(i)
            {
            case 16: // '\020'
            case 103: // 'g'
            case 32768:
            // The action key talks to the NPC that last blocked the hero, but only when that NPC's
            // sprite ends above the hero's feet. A cleared cell has no cached sprite, so nothing
            // happens.
            if(hitId > 1 && hitId <= 64)
               {
            		if(!ObjectCache.contains((new StringBuffer()).append(hitId).toString()))
            	            return;
            		if(hitId == 9)
            		{
              if(((AnimatedImage)ObjectCache.get((new StringBuffer()).append(hitId).toString()))
            		  .getBottom() < player.getBottom() - (player.getStep() << 1))
              {
                  showEventMessage();
              }
            		}else if(hitId == 14)
            		{
                        if(((FriendSprite)ObjectCache.get((new StringBuffer()).append(hitId).toString()))
                      		  .getBottom() < player.getBottom() - (player.getStep() << 1))
                        {
                            showEventMessage();
                        }
            		}else
            		{
            				        if(((EnemySprite)ObjectCache.get((new StringBuffer()).append(hitId).toString()))
            				        .getBottom() < player.getBottom() - (player.getStep() << 1))
            		          	   {
                  showEventMessage();
              		}
            		}
                } else
                if(hitId == 71 || hitId == 74 || hitId == 140 || hitId == 184 || hitId == 186 || hitId > 100 && hitId < 106)
                {
                    String flagKey = String.valueOf(GameSave.levelId).concat(hitKey);
                    if(menuPanel == null)
                    {
                        ResourceLoader.loadImages(uiPartPaths);
                        ResourceLoader.loadImages(yesNoLabelPaths);
                        ResourceLoader.loadImages(new String[] {
                            "/res/part/9G", "/res/part/9GT"
                        });
                        menuPanel = new PopupPanel(panelX, panelWidth);
                    }
                    if(choicePanel == null)
                        choicePanel = new Panel();
                    if(!FlagRegistry.hasFlag(flagKey))
                    {
                        uiMode = 3;
                        cursorX = (short) (4 + (choiceWidth + 2));
                        cursorY = (short) ((Display.height >> 1) + (choiceHeight >> 11));
                        pendingText = null;
                        new TextBuilder();
                        String message;
                       	 switch(hitId)
	                     {
	                     case 71: // 'G'
	                         message = "\u8fd9\u5806\u9057\u9ab8\u770b\u8d77\u6765\u6709\u4e9b\u7279\u522b\uff0c\u4f60\u60f3\u63a2\u7d22\u8fd9\u5806\u9057\u9ab8\u5417\uff1f";
	                         break;

	                     case 74: // 'J'
	                         message = "\u91cc\u9762\u770b\u4e0a\u53bb\u597d\u50cf\u6709\u4ec0\u4e48\u4e1c\u897f\uff0c\u4f60\u60f3\u8bd5\u7740\u6572\u5b83\u5417\uff1f";
	                         break;

	                     case 101: // 'e'
	                     case 102: // 'f'
	                     case 103: // 'g'
	                     case 104: // 'h'
	                     case 105: // 'i'
	                         message = "   \u4f60\u60f3\u6253\u5f00\u8fd9\u4e2a\u5b9d\u7bb1\u5417\uff1f";
	                         break;

	                     case 140: // '\214'
	                         message = "\u6c34\u770b\u8d77\u6765\u5f88\u6e05\u6f88\uff0c\u4f60\u60f3\u559d\u4e00\u53e3\u5417\uff1f";
	                         break;

	                     case 184: // '\270'
	                         message = "\u8611\u83c7\u540e\u9762\u597d\u50cf\u6709\u4ec0\u4e48\u4e1c\u897f\uff0c\u4f60\u60f3\u63a2\u4e2a\u7a76\u7adf\u4e48\uff1f";
	                         break;

	                     case 186: // '\272'
	                         message = "\u8fd9\u5806\u9f99\u9aa8\u4f3c\u4e4e\u6709\u4e9b\u4e0d\u5bfb\u5e38\uff0c\u4f60\u60f3\u63a2\u7d22\u8fd9\u5806\u9f99\u9aa8\u5417\uff1f";
	                         break;

	                     default:
	                         message = "";
	                         break;
	                     }
                        pendingText = message;
                        TextRenderer.laidOut = false;
                    } else
                    {
                        TextRenderer.laidOut = false;
                        pendingText = null;
                        new TextBuilder();
                        String message;
                     	 switch(hitId)
	                     {
	                     case 71: // 'G'
	                         message = "\u8fd9\u5806\u9057\u9ab8\u660e\u663e\u6709\u88ab\u4eba\u7ffb\u5f04\u8fc7\u7684\u75d5\u8ff9\uff0c\u8fd9\u4e2a\u4eba\u662f\u8c01\u5462\uff1f";
	                         break;

	                     case 74: // 'J'
	                         message = "\u51b0\u96d5\u5df2\u7ecf\u6709\u4e9b\u635f\u574f\u4e86\uff0c\u91cc\u9762\u4f3c\u4e4e\u4ec0\u4e48\u90fd\u6ca1\u6709\u3002";
	                         break;

	                     case 101: // 'e'
	                     case 102: // 'f'
	                     case 103: // 'g'
	                     case 104: // 'h'
	                     case 105: // 'i'
	                         message = "\u8fd9\u4e2a\u5b9d\u7bb1\u65e9\u5df2\u88ab\u67d0\u4eba\u6d17\u52ab\u4e00\u7a7a\u3002";
	                         break;

	                     case 140: // '\214'
	                         message = "\u6c34\u770b\u8d77\u6765\u5f88\u6d51\u6d4a\uff0c\u4f30\u8ba1\u4e0d\u77e5\u9053\u88ab\u559d\u4e86\u591a\u5c11\u6b21\u4e86\u3002";
	                         break;

	                     case 184: // '\270'
	                         message = "\u8fd9\u8611\u83c7\u4e00\u5b9a\u6709\u6bd2\uff01";
	                         break;

	                     case 186: // '\272'
	                         message = "\u8fd9\u5806\u9f99\u9aa8\u5df2\u7ecf\u98ce\u5316\u7684\u5f88\u4e25\u91cd\u4e86\uff0c\u7b97\u4e86\u5427\u3002";
	                         break;

	                     default:
	                         message = "";
	                         break;
	                     }

                        pendingText = message;
                        uiMode = 4;
                    }
                } else
                if(hitId >= 120 && hitId <= 124 && (GameSave.levelId < 28) && (GameState.mode != 5))
                    if(GameSave.levelId == 1)
                    {
                        switch(hitId)
                        {
                        case 120:
                            Director.showDialog(new DialogPanel("\u542c\u8bf4\u5916\u9762\u7684\u4e16\u754c\u6709\u79cd\u53ef\u4ee5\u77ac\u95f4\u593a\u8d70\u522b\u4eba\u6218\u6597\u529b\u7684\u9b54\u6cd5\uff0c\u4e0d\u77e5\u9053\u662f\u771f\u7684\u8fd8\u662f\u5047\u7684\uff1f", 12, "\u59ae\u59ae"));
                            break;

                        case 121:
                            Director.showDialog(new DialogPanel("\u60f3\u53d8\u7684\u66f4\u5f3a\u8bdd\uff0c\u5c31\u53bb\u5927\u9646\u5404\u5730\u770b\u770b\u5427\uff0c\u4f1a\u6709\u8bb8\u591a\u60ca\u5947\u7684\u53d1\u73b0\u4e5f\u8bf4\u4e0d\u5b9a\u3002", 16, "\u831c\u831c"));
                            break;

                        case 122:
                            Director.showDialog(new DialogPanel("\u5408\u7406\u7684\u8fd0\u7528\u540c\u9891\u7387\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u65bd\u653e\u5a01\u529b\u5f3a\u5927\u7684\u5fc5\u6740\u6280\u54e6\u3002", 10, "\u838e\u838e"));
                            break;

                        default:
                            break;
                        }
                    } else
                    if(enemies[hitId - 120].challenger == 1)
                    {
                        GameState.battleCause = 1;
                        Director.showDialog(new DialogPanel(playerState, player, false));
                    } else
                    {
                        Director.showDialog(new DialogPanel(playerState, player, true));
                    }
                return;

            case 1025:
                break;

            default:
                break;
            }
            return;

        case 1: // '\001'
            return;

        // In the bubble, up and down move the option and the pointer 16 pixels within the bubble's
        // range, action runs the option, and 8192 closes the bubble.
        case 2: // '\002'
            switch(i)
            {
            case 2: // '\002'
            case 116: // 't'
            case 65536:
                if(optionIndex > 0)
                {
                    optionIndex--;
                    cursorTargetY -= 16;
                }
        	    break;

            case 16: // '\020'
            case 103: // 'g'
            case 4096:
            case 32768:
        	    handleAction(npcIndex);
                break;

            case 98: // 'b'
            case 128: // '\200'
            case 131072:
                if(optionIndex < npcBubble.getLastIndex())
                {
                    optionIndex++;
                    cursorTargetY += 16;
                }
                break;

            case 8192:
        	    uiMode = 0;
                closeBubble();
                break;

            default:
                break;
            }
            return;

        case 3: // '\003'
            switch(i)
            {
            // Left selects button 0 and right selects button 1. Action confirms only on button 0,
            // while key 4096 confirms whatever is selected.
            case 8: // '\b'
            case 102: // 'f'
            case 262144:
                if(choiceIndex > 0)
                    choiceIndex = 0;
                break;

            case 16: // '\020'
            case 103: // 'g'
            case 32768:
                if(choiceIndex == 0)
                {
            	    confirmChoice();
                    break;
                }
                menuPanel.open = false;
                break;

            case 32: // ' '
            case 104: // 'h'
            case 524288:
                if(choiceIndex < 1)
                    choiceIndex = 1;
                break;

            case 4096:
                confirmChoice();
                break;

            case 8192:
            	menuPanel.open = false;
                break;

            default:
                break;
            }
            return;

        // Any key closes a notice popup. update removes it once the closing animation ends.
        case 4: // '\004'
            menuPanel.open = false;
            break;

        default:
            break;
        }
    }

    public final void onMenuKey(int i)
    {
        switch(i)
        {
        case 8: // '\b'
        case 102: // 'f'
        case 262144:
            // Moving left from entry 0 wraps to the last entry (7), and moving right from the last
            // wraps to 0.
            menuIndex--;
            if(menuIndex < 0)
            {
                menuIndex = (byte) (menuItemPaths.length - 1);
                return;
            }
            break;

        case 16: // '\020'
        case 103: // 'g'
        case 4096:
        case 32768:
            // Choosing an entry leaves menu mode and opens that entry's screen. The first visit to
            // entries 0, 1 and 2 shows help first, and entries 0 and 2 also slide the HUD fully
            // off screen.
            uiMode = 0;
            switch(menuIndex)
            {
            case 0:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                if((playerState.getSpiritBox().tipFlags & 4) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0)
                {
                    playerState.getSpiritBox().tipFlags |= 4;
                    Director.pushPanel(new HelpScreen2(3, new EquipScreen(playerState)));
                    break;
                }
                hudOffset = -partnerRowY - 25 - hudInsetY - 20;
                Director.pushPanel(new EquipScreen(playerState));
                break;

            case 1:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                if((playerState.getSpiritBox().tipFlags & 8) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0)
                {
                    playerState.getSpiritBox().tipFlags |= 8;
                    Director.pushPanel(new HelpScreen2(4, new SpiritSelectScreen(playerState)));
                    break;
                }
                Director.pushPanel(new SpiritSelectScreen(playerState));
                break;

            case 2:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                if((playerState.getSpiritBox().tipFlags & 0x10) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0)
                {
                    playerState.getSpiritBox().tipFlags |= 0x10;
                    Director.pushPanel(new HelpScreen2(5, new SkillScreen(playerState, hudBars)));
                    break;
                }
                hudOffset = -partnerRowY - 25 - hudInsetY - 20;
                Director.pushPanel(new SkillScreen(playerState, hudBars));
                break;

            case 3:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new QuestScreen(playerState));
                break;

            case 4:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new SettingsScreen(playerState));
                break;

            case 5:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new HelpScreen2(playerState));
                break;

            case 6:
                Director.pushPanel(null);
                drawMode = 0;
                break;

            case 7:
                Director.pushPanel(null);
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(new ExitScreen());
                break;

            default:
                break;
            }
            resetMenu();
            return;

        case 32: // ' '
        case 104: // 'h'
        case 524288:
            menuIndex++;
            if(menuIndex > (byte) menuItemPaths.length - 1)
            {
                menuIndex = 0;
                return;
            }
            break;

        // Cancel unloads the menu entry images and clears the overlay state.
        case 8192:
            uiMode = 0;
            resetMenu();
            for(int idx = menuItemPaths.length - 1; idx >= 0; idx--)
                ResourceLoader.removeImage(menuItemPaths[idx]);
            Director.pushPanel(null);
            drawMode = 0;
            break;

        default:
            break;
        }
    }

    private SpiritBox npcBox(int i)
    {
        // Party box of NPC context i. The context must not have been nulled by paint's story
        // checks.
        return npcStates[i].getSpiritBox();
    }

    private MessageEntry npcLeader(int i)
    {
        // The speaking and fighting spirit is the last in the active list, because spawnNpcs moves
        // the leader to the end.
        return npcBox(i).getSpirit(npcBox(i).getActiveSpirits().size() - 1);
    }

    // runs the option picked in the NPC speech bubble
    private void handleAction(int i)
    {
        // Option 0 talks. Certain NPCs first move the story on or set a fight strength, then
        // MoveSearch looks for a script that fits the story state. With no script the NPC says one
        // of its first three lines.
        switch(optionIndex)
        {
        case 0:
        {
            if(hitId == 64)
                playerState.getSpiritBox().storyProgress[2] = 769;
            else if(hitId == 9 && playerState.getSpiritBox().storyProgress[3] == 1024 && playerState.getSpiritBox().storyProgress[0] >= 271)
                playerState.getSpiritBox().storyProgress[3] = 1025;
            else if(hitId == 12 && playerState.getSpiritBox().storyProgress[4] == 1280 && playerState.getSpiritBox().storyProgress[0] >= 271)
                playerState.getSpiritBox().storyProgress[4] = 1281;
            else if(hitId == 14 && playerState.getSpiritBox().storyProgress[5] == 1536 && playerState.getSpiritBox().storyProgress[0] >= 271)
                playerState.getSpiritBox().storyProgress[5] = 1537;
            else if(hitId == 3 && playerState.getSpiritBox().storyProgress[1] == 517)
            {
                for(int j = 0; j < playerState.getSpiritBox().getSpiritCount(); j++)
                    if(playerState.getSpiritBox().getSpirit(j).getName().equals("\u8389\u8389\u4e1d"))
                        playerState.getSpiritBox().getSpirit(j).setStrength(120);
            } else if(hitId == 8)
            {
                // Mentor strength is mentorWins * strengthPerWin + 100, with mentorWins raised to
                // at least 5 first and kept; e.g. 5 wins at 4 per win give 120.
                if(playerState.mentorWins < 5)
                    playerState.mentorWins = 5;
                npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(playerState.mentorWins * playerState.strengthPerWin + 100);
            } else if(hitId == 12)
            {
                switch(playerState.getSpiritBox().storyProgress[4])
                {
                case 1283:
                    npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(110);
                    break;

                case 1285:
                    npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(120);
                    break;

                default:
                    break;
                }
            }
            CharacterData result = null;
            int allowed = 1;
            // NPCs 10 and 13 run their script only when a spirit with one particular name is in
            // the party; otherwise allowed ends at 0 and the default line is spoken. With an empty
            // party, allowed stays 1.
            if(hitId == 10)
            {
                for(int j = 0; j < playerState.getSpiritBox().getSpiritCount(); j++)
                {
                    if(playerState.getSpiritBox().getSpirit(j).getName().equals("\u838e\u62c9"))
                    {
                        allowed = 1;
                        break;
                    }
                    allowed = 0;
                }
            } else if(hitId == 13)
            {
                for(int j = 0; j < playerState.getSpiritBox().getSpiritCount(); j++)
                {
                    if(playerState.getSpiritBox().getSpirit(j).getName().equals("\u963f\u745f\u7c73\u62c9"))
                    {
                        allowed = 1;
                        hitId = battleNpcId;
                        break;
                    }
                    allowed = 0;
                }
            }
            if(allowed != 0)
                result = new MoveSearch().findScript(playerState.getSpiritBox().storyProgress, npcStates[i], playerState);
            if(result == null)
            {
                Director.showDialog(new DialogPanel(npcLeader(i).getLines()[MathUtil.randomInt(3)], npcLeader(i).getPortrait(), npcLeader(i).getName()));
                break;
            }
            // Stores the script type for checkEvents after returning, and saves the hero's
            // position with the same 30-pixel offset as finishMove.
            playerState.getSpiritBox().lastScriptTypes[GameState.stage] = result.getType();
            playerState.getSpiritBox().returnX = player.getX();
            playerState.getSpiritBox().returnY = player.getY() + 30;
            playerState.getSpiritBox().returnDir = player.getDirection();
            // Script option 3 equal to 1 shows the companion for as long as the story value stays
            // the same.
            if(result.getOptions()[3] == 1)
            {
                helperFlag = playerState.getSpiritBox().storyProgress[GameState.stage];
                ensureHelper();
            } else
            {
                helperFlag = 1;
            }
            Director.showDialog(new DialogPanel(result, playerState, npcStates[i], player, helperSprite));
            break;
        }

        // Option 1 shows the NPC's status. Option 2 depends on the leader's role: role 2 offers
        // services, roles 3 and 4 fight.
        case 1:
            drawMode = 1;
            Director.showDialog(new StatusScreen(npcStates[i]));
            break;

        case 2:
            switch(npcLeader(npcIndex).getRole())
            {
            case 2:
                if(hitId == 17)
                {
                    Director.snapshot(Display.width, Display.height);
                    if((playerState.getSpiritBox().tipFlags & 0x20) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0)
                    {
                        playerState.getSpiritBox().tipFlags |= 0x20;
                        Director.pushPanel(new HelpScreen2(7, new EvolveScreen(playerState)));
                        break;
                    }
                    drawMode = 1;
                    Director.pushPanel(new EvolveScreen(playerState));
                    break;
                }
                if(hitId == 16)
                {
                    // Item ids each shop offers.
                    byte items[] = {42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53, 54, 55, 56, 58, 59, 60, 61, 62, 63,
                            64};
                    drawMode = 1;
                    Director.snapshot(Display.width, Display.height);
                    Director.pushPanel(new ShopScreen(playerState, items));
                    break;
                }
                if(hitId == 21)
                {
                    byte items[] = {35, 36, 37, 38, 39, 40, 41};
                    drawMode = 1;
                    Director.snapshot(Display.width, Display.height);
                    Director.pushPanel(new ShopScreen(playerState, items));
                    break;
                }
                if(hitId == 20)
                {
                    byte items[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23,
                            24, 25, 26};
                    drawMode = 1;
                    Director.snapshot(Display.width, Display.height);
                    Director.pushPanel(new ShopScreen(playerState, items));
                    break;
                }
                if(hitId == 18)
                {
                    Director.snapshot(Display.width, Display.height);
                    // Fusion opens only after story value 267; before that a notice is shown.
                    if(playerState.getSpiritBox().storyProgress[0] >= 267)
                    {
                        if((playerState.getSpiritBox().tipFlags & 0x40) == 0 && (playerState.getSpiritBox().tipFlags & 1) == 0)
                        {
                            playerState.getSpiritBox().tipFlags |= 0x40;
                            Director.pushPanel(new HelpScreen2(8, new FusionScreen(playerState)));
                            break;
                        }
                        drawMode = 1;
                        Director.pushPanel(new FusionScreen(playerState));
                        break;
                    }
                    drawMode = 1;
                    Director.pushPanel(new NoticeScreen(0));
                    break;
                }
                if(hitId == 19)
                {
                    drawMode = 1;
                    Director.snapshot(Display.width, Display.height);
                    Director.pushPanel(new NpcMenuScreen(playerState));
                }
                break;

            case 3:
            case 4:
            {
                // Saves where to put the hero back after the fight and records whom the fight is
                // against for loadResources; id 10 is stored as 20.
                playerState.getSpiritBox().returnDir = player.getDirection();
                playerState.getSpiritBox().returnX = player.getX();
                playerState.getSpiritBox().returnY = player.getY() + 30;
                if(hitId > 1 && hitId < 15 || hitId == 64)
                {
                    if((battleNpcId = (byte) hitId) == 10)
                        battleNpcId = 20;
                } else
                {
                    battleNpcId = 0;
                }
                if(hitId == 64)
                {
                    playerState.getSpiritBox().storyProgress[2] = 770;
                    CharacterData result = new MoveSearch().findScript(playerState.getSpiritBox().storyProgress, npcStates[i], playerState);
                    Director.showDialog(new DialogPanel(result, playerState, npcStates[npcIndex], player, helperSprite));
                    break;
                }
                CharacterData result;
                if((result = new MoveSearch().findScript(playerState.getSpiritBox().storyProgress, npcStates[i], playerState)) == null)
                {
                    GameState.battleCause = 2;
                    playerState.setEvent(0);
                    String line;
                    if((line = npcLeader(i).getLines()[MathUtil.randomInt(2) + 3]).equals("null"))
                        line = npcLeader(i).getLines()[3];
                    if(hitId == 4 && playerState.getSpiritBox().storyProgress[1] == 528 && (playerState.getSpiritBox().mentorMask & 1) == 0)
                    {
                        playerState.setEvent(529);
                        npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setState(-1);
                    } else if(hitId == 5 && playerState.getSpiritBox().storyProgress[1] == 528 && (playerState.getSpiritBox().mentorMask & 2) == 0)
                    {
                        playerState.setEvent(530);
                        npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setState(-1);
                    } else if(hitId == 6 && playerState.getSpiritBox().storyProgress[1] == 528 && (playerState.getSpiritBox().mentorMask & 4) == 0)
                    {
                        playerState.setEvent(531);
                        npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setState(-1);
                    }
                    Director.showDialog(new DialogPanel(line, playerState, npcStates[i], npcLeader(i).getName()));
                    break;
                }
                // NPCs up to 8 with a script go through its dialog instead of a direct battle.
                if(hitId <= 8)
                {
                    if(result.getOptions()[3] == 1)
                    {
                        helperFlag = playerState.getSpiritBox().storyProgress[GameState.stage];
                        ensureHelper();
                    } else
                    {
                        helperFlag = 1;
                    }
                    Director.showDialog(new DialogPanel(result, playerState, npcStates[i], player, helperSprite));
                    break;
                }
                // Other NPCs fight at once: caches and images are released, the opponent's
                // strength is set, and the screen is replaced by the battle.
                playerState.setEvent(0);
                ResourceLoader.releaseAll();
                ResourceLoader.removeImage("/res/part/9G");
                ResourceLoader.removeImage("/res/part/9GT");
                ObjectCache.clear();
                if(hitId >= 3 && hitId <= 6)
                    npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(playerState.mentorWins * playerState.strengthPerWin + 100);
                if(hitId == 7)
                {
                    if(playerState.mentorWins < 5)
                        playerState.mentorWins = 5;
                    npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(playerState.mentorWins * playerState.strengthPerWin + 100);
                }
                if(hitId == 12)
                {
                    switch(playerState.getSpiritBox().storyProgress[4])
                    {
                    case 1283:
                        npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(110);
                        break;

                    case 1285:
                        npcStates[i].getSpiritBox().getSpirit(npcStates[i].getSpiritBox().getSpiritCount() - 1).setStrength(120);
                        break;

                    default:
                        break;
                    }
                }
                Director.setScreen(new BattleScreen(playerState, npcStates[i], playerState.getTerrain()));
                break;
            }

            default:
                break;
            }
            break;

        case 3:
            if(hitId == 20)
                Director.pushPanel(new FusionScreen(playerState));
            npcLeader(npcIndex);
            break;

        default:
            break;
        }
        // The bubble closes after every option, including those that opened another screen.
        closeBubble();
    }

    private void confirmChoice()
    {
        // Marks the object explored under the level id plus hitKey before the reward is shown, so
        // the next action shows the notice instead.
        menuPanel = null;
        uiMode = 0;
        FlagRegistry.setFlag(String.valueOf(GameSave.levelId).concat(hitKey), 1);
        if(hitId > 100 && hitId < 106)
        {
            // The chest reward text is built from the chest's EventTable entry, and bit 0x10 is
            // then set so paint draws it opened.
            Director.showDialog(new DialogPanel(1, new RewardText().describe(playerState, hitId, EventTable.chestFlags[GameSave.levelId - 1][hitId - 101]), playerState, player));
            EventTable.chestFlags[GameSave.levelId - 1][hitId - 101] |= 0x10;
            return;
        }
        Director.showDialog(new DialogPanel(1, new RewardText().describe(playerState, hitId, 0), playerState, player));
    }

    private void resetMenu()
    {
        for(int i = 0; i < menuSlots.length; i++)
            menuSlots[i] = 0;
        cursorX = (short) (Display.width >> 1);
        cursorY = 0;
        menuIndex = 0;
    }

    private void closeBubble()
    {
        cursorX = (short) (Display.width >> 1);
        cursorY = 0;
        // The pointer image is released only for options 0 and 1.
        if(optionIndex < 2)
            ResourceLoader.removeImage(uiPartPaths[2]);
        uiMode = 0;
        optionIndex = 0;
        npcBubble = null;
    }

    public final void keyReleased(int i)
    {
        if(GameState.mode != 5)
        {
            // Releasing any move key returns the hero to the idle pose and ends contact
            // collection.
            player.setFrame(0);
            switch(i)
            {
            case 2:
            case 116:
            case 65536:
                player.setState((byte) 0);
                break;

            case 8:
            case 102:
            case 262144:
                player.setState((byte) 0);
                break;

            case 32:
            case 104:
            case 524288:
                player.setState((byte) 0);
                break;

            case 98:
            case 128:
            case 131072:
                player.setState((byte) 0);
                break;

            default:
                break;
            }
        }
        moveKeyHeld = false;
    }

    private void startScript(int scriptId)
    {
        // The handler is created once and marks input busy. Each call advances it, and when update
        // reports it ready, the script dialog opens, with NPC context 0 as speaker at story value
        // 259+1.
        if(interactionHandler == null)
        {
            interactionHandler = new InteractionHandler();
            InteractionHandler.busy = true;
        }
        if(interactionHandler.update(player, playerState.getSpiritBox().storyProgress[GameState.stage], playerState, helperSprite))
        {
            CharacterData result = new CharacterData(scriptId, 0);
            if(playerState.getSpiritBox().storyProgress[0] == 260 && npcStates != null)
            {
                Director.showDialog(new DialogPanel(result, playerState, npcStates[0], player, helperSprite));
                return;
            }
            Director.showDialog(new DialogPanel(result, playerState, null, player, helperSprite));
        }
    }

    private void checkEvents()
    {
        // Opening story: values 257 to 259 and 266 start their scripts, some only when the hero
        // enters a region or is on level 29, stopping the hero first. A pending cause of 100 asks
        // for a name while the hero's name is still "???".
        if(playerState.getSpiritBox().storyProgress[0] <= 259 || playerState.getSpiritBox().storyProgress[0] == 266)
        {
            switch(playerState.getSpiritBox().storyProgress[0])
            {
            case 257:
                startScript(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[0]));
                break;

            case 258:
                // Story value 258 fires when the hero reaches the left edge area: x at most 64
                // with y from 95 to 119, or x below 64 with y above 120.
                if(player.getX() <= 64 && player.getY() >= 95 && player.getY() < 120 || player.getX() < 64 && player.getY() > 120)
                {
                    stopPlayer();
                    if(helperSprite == null)
                        helperSprite = new Sprite(ResourceLoader.loadImage("/res/game/player/li"), 0);
                    startScript(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[0]));
                }
                break;

            case 259:
                if(GameSave.levelId == 29)
                {
                    stopPlayer();
                    if(helperSprite == null)
                        helperSprite = new Sprite(ResourceLoader.loadImage("/res/game/player/li"), 0);
                    startScript(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[0]));
                }
                break;

            case 266:
                if(GameSave.levelId == 29)
                {
                    stopPlayer();
                    if(helperSprite == null)
                    {
                        player.showHelper = true;
                        helperSprite = new Sprite(ResourceLoader.loadImage("/res/game/player/li"), 0);
                    }
                    startScript(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[0]));
                }
                break;

            default:
                break;
            }
            if(GameState.battleCause == 100)
            {
                GameState.battleCause = 0;
                if(playerState.getName().equals("???"))
                {
                    Director.snapshot(Display.width, Display.height);
                    Director.pushPanel(new NameInputScreen(playerState));
                    return;
                }
            }
        }
        // Runs once per screen, or when the hero sets triggered. Value 264 with at least two
        // spirits starts script 8. Script types 2, 5 and 8 left by a fight or dialog continue with
        // a follow-up script for the same NPC.
        if(eventChecked == 0 || player.triggered)
        {
            eventChecked = 1;
            player.triggered = false;
            if(playerState.getSpiritBox().storyProgress[0] == 264 && playerState.getSpiritBox().getSpiritCount() >= 2)
            {
                CharacterData result = new CharacterData(8, 0);
                InteractionHandler.busy = true;
                Director.showDialog(new DialogPanel(result, playerState, null, null, null));
                return;
            }
            if(playerState.getSpiritBox().lastScriptTypes[GameState.stage] == 2 || playerState.getSpiritBox().lastScriptTypes[GameState.stage] == 5 || playerState.getSpiritBox().lastScriptTypes[GameState.stage] == 8)
            {
                // Types 2 and 8 first move the current stage's story value on by one.
                if(playerState.getSpiritBox().lastScriptTypes[GameState.stage] == 2 || playerState.getSpiritBox().lastScriptTypes[GameState.stage] == 8)
                    playerState.getSpiritBox().storyProgress[GameState.stage]++;
                // Finds the context of the NPC that was hit last. If none matches, npcIndex keeps
                // its previous value.
                for(byte b = 0; b < npcStates.length; b++)
                {
                    if(npcStates[b] != null && npcStates[b].getNpcId() == hitId)
                    {
                        npcIndex = b;
                        break;
                    }
                }
                CharacterData result = new MoveSearch().findScript(playerState.getSpiritBox().storyProgress, npcStates[npcIndex], playerState);
                // When MoveSearch finds nothing, a script chosen by story value is used for values
                // 513, 771 to 774, 1027 and 1029. Values 263 and 268 use the opening stage's
                // script and turn the hero to face up.
                if(playerState.getSpiritBox().storyProgress[GameState.stage] != 263 && playerState.getSpiritBox().storyProgress[GameState.stage] != 268)
                {
                    if(playerState.getSpiritBox().storyProgress[GameState.stage] == 513)
                    {
                        if(result == null)
                            result = new CharacterData(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[1]), 0);
                    } else if(playerState.getSpiritBox().storyProgress[GameState.stage] != 1027 && playerState.getSpiritBox().storyProgress[GameState.stage] != 1029)
                    {
                        if(playerState.getSpiritBox().storyProgress[GameState.stage] >= 771 && playerState.getSpiritBox().storyProgress[GameState.stage] <= 774 && result == null)
                            result = new CharacterData(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[GameState.stage]), 0);
                    } else if(result == null)
                    {
                        result = new CharacterData(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[GameState.stage]), 0);
                    }
                } else
                {
                    player.setDirection((byte) 0);
                    if(result == null)
                        result = new CharacterData(SpiritBox.scriptOf(playerState.getSpiritBox().storyProgress[0]), 0);
                }
                if(result.getOptions()[3] == 1)
                {
                    helperFlag = playerState.getSpiritBox().storyProgress[GameState.stage];
                    ensureHelper();
                } else
                {
                    helperFlag = 1;
                }
                InteractionHandler.busy = true;
                Director.showDialog(new DialogPanel(result, playerState, npcStates[npcIndex], player, helperSprite));
                return;
            }
        }
    }

    private void ensureHelper()
    {
        // The companion appears 25 pixels left of the hero, facing up, the first time it is
        // needed.
        if(helperSprite == null)
        {
            helperSprite = new Sprite(ResourceLoader.loadImage("/res/game/player/li"), 0);
            helperSprite.setX(player.getX() - 25);
            helperSprite.setY(player.getY());
            helperSprite.setDirection((byte) 0);
        }
    }

    private void stopPlayer()
    {
        // Only a walking hero is stopped, and that also marks the script interaction busy.
        if(player.getState() == 1)
        {
            InteractionHandler.busy = true;
            player.setState((byte) 0);
            player.setFrame(0);
        }
    }

    // moves the HUD out of the way when the player walks under it
    private void updateHudMode()
    {
        // On levels up to 28 the HUD slides away when the hero is in the upper-left area (left of
        // the centre minus 15, top 55 pixels), and the menu button hides when the hero is in the
        // lower-left 70 pixels.
        if(GameSave.levelId < 29)
        {
            if(player.getX() - viewport.scrollX < (Display.width >> 1) - 15 && player.getY() - viewport.scrollY < 55)
            {
                hudMode = 1;
                return;
            }
            if(player.getX() - viewport.scrollX < Display.width >> 1 && player.getY() - viewport.scrollY > Display.height - 70)
            {
                hudMode = 2;
                return;
            }
            hudMode = 0;
        }
    }

    private void clearNpcBlocks()
    {
        // Each move key releases walkers that pushBackNpc stopped, so they only stay put while
        // being bumped.
        if(GameSave.levelId < 28 && GameState.mode != 5)
        {
            for(int i = enemies.length - 1; i >= 0; i--)
                enemies[i].setStopped(false);
        }
    }

    private void finishMove()
    {
        // Applies the step worked out by continueMove, and allows the next bump nudge once the
        // hero has really moved.
        if(player.getStep() > 0)
        {
            bumped = 0;
            switch(player.getDirection())
            {
            case 0:
                player.moveY(-player.getStep());
                break;

            case 1:
                player.moveY(player.getStep());
                break;

            case 2:
                player.moveX(-player.getStep());
                break;

            case 3:
                player.moveX(player.getStep());
                break;

            default:
                break;
            }
            player.stepAnimation();
        }
        // Saves the position on every move key, 30 pixels below the sprite to match initMap's
        // offset, so any screen change restores the hero here.
        playerState.getSpiritBox().returnDir = player.getDirection();
        playerState.getSpiritBox().returnX = player.getX();
        playerState.getSpiritBox().returnY = player.getY() + 30;
    }

    private void continueMove()
    {
        // Tile collision sets the step first. If the last paint saw contact, recorded contacts
        // then shorten it. Contact with nothing recorded (the key was not yet held during that
        // paint) cancels the step.
        sliding = false;
        player.stepAnimation();
        moveSprite(player);
        if(player.getStep() > 0 && sawContact)
        {
            if(!contacts.isEmpty())
            {
                checkCollisions(player);
                return;
            }
            player.setStep(0);
        }
    }

    private void addMarker111Props(Vector vector)
    {
        // Four props around level-1 marker 111 at fixed cells (column, row). The third prop's
        // column is left at 0.
        int cols[] = new int[4];
        cols[0] = 6;
        cols[1] = 2;
        cols[3] = 6;
        int rows[] = {2, 2, 5, 4};
        String keys[] = {"80", "81", "82", "83"};
        int ids[] = {80, 81, 82, 83};
        for(int i = 0; i < 4; i++)
        {
            if(!ObjectCache.contains(keys[i]))
                ObjectCache.put(keys[i], new MapObject(ids[i]));
            Drawable prop;
            (prop = (MapObject)ObjectCache.get(keys[i])).setTile(cols[i], rows[i]);
            prop.setId(ids[i]);
            if(encounterState > 0)
            {
                if(selectSprite != null)
                    addEntry(vector, selectSprite, prop, ids[i]);
                else
                    addEntry(vector, player, prop, ids[i]);
            } else
            {
                addEntry(vector, player, prop, ids[i]);
            }
        }
    }

    private void addMarker112Props(Vector vector)
    {
        // Cache key "80" is shared by all four marker groups, so one MapObject is moved between
        // their positions in each paint.
        int cols[] = {15, 15};
        int rows[] = {13, 15};
        String keys[] = {"80", "84"};
        int ids[] = {80, 84};
        for(int i = 0; i < 2; i++)
        {
            if(!ObjectCache.contains(keys[i]))
                ObjectCache.put(keys[i], new MapObject(ids[i]));
            Drawable prop;
            (prop = (MapObject)ObjectCache.get(keys[i])).setTile(cols[i], rows[i]);
            prop.setId(ids[i]);
            if(encounterState > 0)
            {
                if(selectSprite != null)
                    addEntry(vector, selectSprite, prop, ids[i]);
                else
                    addEntry(vector, player, prop, ids[i]);
            } else
            {
                addEntry(vector, player, prop, ids[i]);
            }
        }
    }

    private void addMarker113Props(Vector vector)
    {
        // Props for marker 113 at fixed cells near the bottom of level 1.
        int cols[] = {15, 11, 9, 15};
        int rows[] = {26, 26, 28, 27};
        String keys[] = {"80", "81", "85", "86"};
        int ids[] = {80, 81, 85, 86};
        for(int i = 0; i < 4; i++)
        {
            if(!ObjectCache.contains(keys[i]))
                ObjectCache.put(keys[i], new MapObject(ids[i]));
            Drawable prop;
            (prop = (MapObject)ObjectCache.get(keys[i])).setTile(cols[i], rows[i]);
            prop.setId(ids[i]);
            if(encounterState > 0)
            {
                if(selectSprite != null)
                    addEntry(vector, selectSprite, prop, ids[i]);
                else
                    addEntry(vector, player, prop, ids[i]);
            } else
            {
                addEntry(vector, player, prop, ids[i]);
            }
        }
    }

    private void addMarker114Props(Vector vector)
    {
        // Five props for marker 114 at fixed cells.
        int cols[] = {31, 25, 27, 30, 31};
        int rows[] = {3, 5, 6, 7, 6};
        String keys[] = {"80", "87", "88", "89", "90"};
        int ids[] = {80, 87, 88, 89, 90};
        for(int i = 0; i < 5; i++)
        {
            if(!ObjectCache.contains(keys[i]))
                ObjectCache.put(keys[i], new MapObject(ids[i]));
            Drawable prop;
            (prop = (MapObject)ObjectCache.get(keys[i])).setTile(cols[i], rows[i]);
            prop.setId(ids[i]);
            if(encounterState > 0)
            {
                if(selectSprite != null)
                    addEntry(vector, selectSprite, prop, ids[i]);
                else
                    addEntry(vector, player, prop, ids[i]);
            } else
            {
                addEntry(vector, player, prop, ids[i]);
            }
        }
    }

    public final void dispose()
    {
        // Releases all map references. The static viewport goes too, so nothing may paint this
        // screen afterwards.
        releaseFields();
    }
}
