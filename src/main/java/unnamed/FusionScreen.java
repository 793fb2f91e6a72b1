/*
 * Drives a screen where the player picks two entries from the spirit box, places up to five stones
 * from the bag, and then plays an animated fusion that either rewrites the first spirit or loses
 * the second. Three integer fields carry the shared state: state selects the menu, list or
 * animation mode, phase steps through the fusion animation, and dialogMode says which popup is
 * open. update runs once per tick to advance that state, handleKey changes it in response to
 * input, and drawExtras paints whatever the current values call for. loadResources caches the
 * image paths that drawing later fetches by path through ResourceLoader.getImage. After every
 * finished or failed fusion, reset restores the selection and animation fields so a new fusion
 * starts clean.
 */
package unnamed;

import java.util.Vector;

import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FusionScreen extends BattleHud
{
    /**
     * Every spirit and item lookup goes through this context's spirit box, so selectedSlotA,
     * selectedSlotB and the parsed candidate ids are all positions inside that box's lists.
     */
    private GameContext game;

    /**
     * Created lazily in fusion phase 1, which moves on once the system's particle vector is empty;
     * reset sets it back to null so each fusion gets a new burst.
     */
    private ParticleSystem effect;
    /**
     * Column header images for the spirit list, drawn left, middle and right by paintSelectList.
     */
    private String[] fontPaths = new String[]{"/res/bfont/0", "/res/bfont/6", "/res/bfont/9"};

    /**
     * Index 1 is the empty stone frame and index 0 is the strip of stone icons, which is clipped
     * to a 15-pixel window to show one frame.
     */
    private String[] itemIconPaths = new String[]{"/res/item/icon", "/res/part/ib"};

    /**
     * Indexed directly by a spirit's getElement value in paintSelectList, so element values must
     * stay within 0..6 or the row drawing fails with an index error.
     */
    private String[] partPaths = new String[]{"/res/part/wu", "/res/part/light", "/res/part/dark", "/res/part/fire",
                                              "/res/part/thunder", "/res/part/ice", "/res/part/water"};

    private String[] itemPaths = new String[]{"/res/item/f", "/res/item/u", "/res/item/u"};

    private String magicPath = "/res/part/magicZ";

    private String[] rfontPaths = new String[]{"/res/rfont/24", "/res/rfont/7"};

    /**
     * Index 0 and index 1 are chosen by pickedCount when the spirit list opens, and index 2 titles
     * the stone list.
     */
    private String[] fusionPrompts = new String[]{"选择你想融合的主精灵", "选择你想融合的副精灵", "选择融合之石！"};

    /**
     * Index 0 is shown when the same spirit is picked twice, indexes 1 and 2 are shown together by
     * showNotice, and indexes 3 to 5 come from showMessage during the start checks on the main
     * menu.
     */
    private String[] fusionNotices = new String[]{"你已选过此精灵！", "这个精灵不能", "作为副精灵融合。", "请选择精灵！",
                                                  "请注入融合石！", "王位精灵不能融合！"};

    /**
     * Index 0 titles the stone confirmation dialog, and index 1 is shown instead of the stone list
     * once five stones are already placed.
     */
    private String[] confirmLabels = new String[]{"确认加入", "不能再注入宝石"};

    /**
     * Indexes 0 and 1 fill the success dialog, and index 2 is the failure title.
     */
    private String[] resultLabels = new String[]{"融合成功,", "portal.example分享", "融合失败"};

    private String titleLine;
    private String subtitleLine;
    private String platePath = "/res/part/fp1";

    private Image spiritImage;
    private Image secondSpiritImage;
    private Image glowImage;
    /**
     * Counts chosen spirits from 0 to 2; starting a fusion needs 2.
     */
    private byte pickedCount;
    private byte extraCount;
    /**
     * Item kinds are matched against this value through getX on a bag stack; each stone of this
     * kind adds 4 to the success chance, against 2 for subStoneId.
     */
    private byte mainStoneId = 0x1a;
    private byte mainStoneCount;
    private byte subStoneId = 0x19;
    private byte subStoneCount;
    /**
     * Only passed to findItems, so such items are listed; the confirm handler fills slots only for
     * the main and sub kinds.
     */
    private byte kingStoneId = 0x22;

    /**
     * Stone kind held by each of the five slots, filled left to right; 0 marks an empty slot, and
     * returnSpirits stops at the first 0.
     */
    private int[] slotIds = new int[5];

    /**
     * Frame index into the stone icon strip for each slot, in 15-pixel steps.
     */
    private int[] slotOffsets = new int[5];
    /**
     * Pointer target recorded while the highlighted list row is painted; update copies it into
     * contentX/contentY on the next tick, so the pointer follows one frame behind the list.
     */
    private int listCursorX;
    private int listCursorY;
    private int panelOffset;
    /**
     * Strings that are each parsed as a bag index, as returned by findItems; it stays null when
     * nothing matched.
     */
    private Vector candidateIds;
    /**
     * Index of the first candidate in the visible window; cursorIndex is the row inside that
     * window, and selectedIndex stores their sum on confirm.
     */
    private byte scrollOffset;
    private int cursorIndex;
    private int totalItems;
    private byte visibleItems;
    private int selectedIndex;
    private int listSelection;
    private int centerX;
    /**
     * Holds exactly the ItemEntry objects for candidates scrollOffset to scrollOffset +
     * visibleItems - 1, kept in step by the scroll handlers, which add one end and drop the other.
     */
    private Vector entryList;
    private AnimationPlayer transition;
    /**
     * Cycles 0,1,2,3 once per update and picks one of the four horizontal frames in the glow
     * image.
     */
    private byte frameCounter;
    private byte marginY;
    /**
     * Set to the spirit image height in phase 2; paintFadingGlow draws only while it is above
     * zero, and reset sets it back to 0.
     */
    private int glowHeight;
    private byte clipWidth;
    private byte clipHeight;
    /**
     * Fusion animation step: 0 idle, 1 particles, 2 pause, 3 rise, 4 transition, 5 sink, 6
     * outcome, 7 results.
     */
    private byte phase;
    /**
     * Grows by one per tick in phase 3 until half the spirit height, then shrinks to 0 in phase 5;
     * it moves the glow and narrows the clip window around spirit A.
     */
    private int bobOffset;
    private String slotPathA;
    private String slotPathB;
    /**
     * Leftward shift of spirit A and its plate after a success, raised by 4 per tick until it
     * reaches a quarter of the view width.
     */
    private byte slideX;
    private byte phaseTimer;
    /**
     * Set right after a spirit is picked so handleKey ignores input until update sees the list
     * panel fully closed and clears it.
     */
    private boolean inputPending;
    /**
     * 0 selects the left button and 1 the right; closing the confirm dialog with 1 places no stone
     * and returns to the stone list.
     */
    private byte dialogChoice;
    private byte selectedSlotA;
    private byte selectedSlotB;
    /**
     * 0 means no popup, 1 is a one-line notice, 2 a two-line notice, 3 the stone confirmation, 4
     * the success dialog, 5 the failure dialog, and 6 the end of the success sequence; while it is
     * above 0, handleKey never reaches the menu and list handling.
     */
    private byte dialogMode;
    /**
     * Set when the second spirit is chosen; the next opening of the spirit list clears both picks
     * so the pair can be chosen again from scratch.
     */
    private boolean slotsChanged;
    /**
     * ELEMENT_KIND of the first pick; a first pick of 1 cannot pair with a second of 2, and the
     * reverse is blocked too.
     */
    private byte mainElement;
    /**
     * Becomes 3 once any chosen spirit has RANK_KIND 3, which makes the start command show notice
     * 5 instead of fusing.
     */
    private byte pickedRank;
    /**
     * Stays true until phase 6 has rolled the outcome once, so later phase 6 ticks, while the
     * success dialog is up, do not roll or rewrite the spirit again.
     */
    private boolean firstRun;
    private boolean fusionSucceeded;
    /**
     * Counts ticks after the success slide ends; result lines appear above 1, 10 and 20, and the
     * final dialog state is set once it passes 30.
     */
    private byte tickCounter;

    private String[] labelPaths;

    private int halfWidth;
    private int baseY;
    private int slotAX;
    private int slotAY;
    private int slotBX;
    private int slotBY;
    /**
     * Six angles 60 degrees apart; orbitIndex advances one entry per tick, so the spirits jump 60
     * degrees each frame, with spirit B always drawn at the opposite angle.
     */
    private int[] orbitAngles;
    private int orbitIndex;
    private int orbitRadius;

    public FusionScreen(GameContext context)
    {
        String[] menuLabels = new String[]{"融合精灵！", "选择需要融合的精灵", "注入融合石", "退出融合界面！"};
        // Screen geometry fixed at construction: slot A sits at a quarter of the display width and
        // slot B at three quarters, both starting from the middle height.
        this.centerX = this.viewWidth >> 1;
        this.marginY = 12;
        this.clipWidth = 51;
        this.clipHeight = 17;
        this.selectedSlotA = -1;
        this.selectedSlotB = -1;
        this.firstRun = true;
        this.labelPaths = new String[]{"/res/bfont/0", "/res/bfont/32", "/res/bfont/6"};
        this.halfWidth = Display.width >> 1;
        this.slotAX = Display.width >> 2;
        this.slotAY = (Display.height >> 1) - 5;
        this.slotBX = Display.width - (Display.width >> 2);
        this.slotBY = (Display.height >> 1) - 5;
        this.orbitAngles = new int[]{330, 30, 90, 150, 210, 270};
        // The orbit starts at a quarter of the display width; on a 240-pixel display that is 60,
        // which update shrinks by one per tick.
        this.orbitRadius = Display.width >> 2;
        this.game = context;
        this.lineHeight = 18;
        this.visibleRows = 5;
        System.out.println(this.lineHeight + "   wordH");
        // With lineHeight 18 this is 6 * 20 = 120 pixels, room for a title row plus five 20-pixel
        // list rows.
        this.panelHeight = 6 * (this.lineHeight + 2);
        this.textX = this.marginLeft + 10;
        this.lastSlot = 3;
        this.slotPaths = new String[]{"/res/rfont/29", "/res/rfont/3", "/res/rfont/30", "/res/rfont/7"};
        this.panelWidth = this.viewWidth - this.marginLeft * 3;
        // The header panel frames the main menu; its y is set below from centerY minus half of
        // panelHeight, and baseY, 50 pixels under it, becomes the orbit centre.
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                        ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft,
                                        this.panelWidth);
        this.header.centerY = (Display.height >> 1) - this.lineHeight;
        this.header.y = this.header.centerY - (this.panelHeight >> 1);
        this.baseY = this.header.y + 50;
        // These two lines replace the Y values computed above with 76, whereas reset later places
        // both slots at header.y + 50.
        this.slotBY = 76;
        this.slotAY = 76;
    }

    /**
     * Preloads every image set into the ResourceLoader cache; drawing later fetches these same
     * paths by name through getImage, and only the glow image is also kept as a direct reference.
     */
    public final void loadResources()
    {
        ResourceLoader.loadImage("/res/rfont/29");
        ResourceLoader.loadImages(this.slotPaths);
        ResourceLoader.loadImages(this.itemIconPaths);
        ResourceLoader.loadImages(this.partPaths);
        ResourceLoader.loadImages(this.itemPaths);
        ResourceLoader.loadImages(this.valueFontPaths);
        ResourceLoader.loadImages(this.rfontPaths);
        ResourceLoader.loadImages(this.fontPaths);
        this.glowImage = ResourceLoader.loadImage(this.magicPath);
        ResourceLoader.loadImages(this.labelPaths);
        ResourceLoader.loadImage(this.platePath);
    }

    /**
     * Returns the bag stack at a bag index; getX on it gives the item kind and getY the count
     * shown in the stone list.
     */
    private Mover2 getBagItem(int index)
    {
        return this.game.getSpiritBox().getItemStack(index);
    }

    /**
     * The index is a row in the visible window, not an absolute candidate index.
     */
    private ItemEntry getEntry(int index)
    {
        return (ItemEntry) this.entryList.elementAt(index);
    }

    /**
     * Paints in layers: slot plates, the spirits for the current phase, the staged result lines,
     * the five stone slots, particles, the active list with its pointer, and finally the popup.
     */
    final void drawExtras(Graphics g)
    {
        // Anchor 3 centres each plate 3 pixels above its slot; plate A moves with slideX just as
        // spirit A does.
        g.drawImage(ResourceLoader.getImage(this.platePath),
                    this.slotAX - this.slideX, this.slotAY - 3, 3);
        g.drawImage(ResourceLoader.getImage(this.platePath),
                    this.slotBX - this.slideX, this.slotBY - 3, 3);

        switch (this.phase)
        {
            case 0:
            case 1:
            {
                // Whichever slot has the smaller Y is drawn second and so covers the other, which
                // keeps the overlap consistent as the two spirits orbit.
                if (this.slotAY <= this.slotBY)
                {
                    if (this.selectedSlotB >= 0)
                    {
                        ResourceLoader.drawSpriteFrame(g, this.secondSpiritImage,
                                                       this.slotBX, this.slotBY, 0, 1,
                                                       3, 1);
                    }

                    if (this.selectedSlotA >= 0)
                    {
                        ResourceLoader.drawSpriteFrame(g, this.spiritImage,
                                                       this.slotAX - this.slideX,
                                                       this.slotAY, 0, 1, 3, 0);
                    }
                }
                else
                {
                    if (this.selectedSlotA >= 0)
                    {
                        ResourceLoader.drawSpriteFrame(g, this.spiritImage,
                                                       this.slotAX - this.slideX,
                                                       this.slotAY, 0, 1, 3, 1);
                    }

                    if (this.selectedSlotB >= 0)
                    {
                        ResourceLoader.drawSpriteFrame(g, this.secondSpiritImage,
                                                       this.slotBX, this.slotBY, 0, 1,
                                                       3, 0);
                    }
                }

                TextRenderer.resetClip(g);
                break;
            }
            case 2:
            case 3:
            {
                // In phases 2 to 5 the glow goes behind, then a clip window around the header
                // centre narrows as bobOffset grows; with a 40-pixel spirit and bobOffset 10, its
                // top moves down 10 and its height becomes 40 + 10 - 20 = 30. The reversed glow is
                // drawn over it.
                this.paintGlow(g);
                g.setClip(this.centerX - this.spiritImage.getWidth(),
                          this.header.centerY - this.spiritImage.getHeight() + this.marginY +
                          this.bobOffset - 4,
                          this.spiritImage.getWidth() << 1,
                          this.spiritImage.getHeight() + 10 - (this.bobOffset << 1));
                g.drawImage(this.spiritImage, this.slotAX - this.slideX, this.slotAY, 3);
                this.paintFadingGlow(g);
                break;
            }
            case 4:
            {
                this.paintGlow(g);
                g.setClip(this.centerX - this.spiritImage.getWidth(),
                          this.header.centerY - this.spiritImage.getHeight() + this.marginY +
                          this.bobOffset - 4,
                          this.spiritImage.getWidth() << 1,
                          this.spiritImage.getHeight() + 10 - (this.bobOffset << 1));
                g.drawImage(this.spiritImage, this.slotAX - this.slideX, this.slotAY, 3);
                this.paintFadingGlow(g);

                // The transition is created on first use and reset to null after the outcome; this
                // draw method, not update, moves phase 4 on to 5 once it reports finished.
                if (this.transition == null)
                {
                    this.transition = new AnimationPlayer(1);
                }

                TextRenderer.resetClip(g);
                this.transition.render(g, 0, Display.height >> 1);

                if (this.transition.isFinished())
                {
                    this.phase = 5;
                }
                break;
            }
            case 5:
            {
                this.paintGlow(g);
                g.setClip(this.centerX - this.spiritImage.getWidth(),
                          this.header.centerY - this.spiritImage.getHeight() + this.marginY +
                          this.bobOffset - 4,
                          this.spiritImage.getWidth() << 1,
                          this.spiritImage.getHeight() + 10 - (this.bobOffset << 1));
                g.drawImage(this.spiritImage, this.slotAX - this.slideX, this.slotAY, 3);
                this.paintFadingGlow(g);
                break;
            }
            case 6:
            {
                // Phases 6 and 7 draw spirit A unclipped; it now stands for the fused result.
                g.drawImage(this.spiritImage, this.slotAX - this.slideX, this.slotAY, 3);
                break;
            }
            case 7:
            {
                g.drawImage(this.spiritImage, this.slotAX - this.slideX, this.slotAY, 3);
                break;
            }
            default:
                break;
        }

        // the result lines appear one after another while the counter runs
        if (this.tickCounter > 1)
        {
            // These lines read spirit A after spirit B has been removed and selectedSlotA
            // adjusted, so they show the fused spirit; tickCounter only rises in phase 7 after a
            // success.
            this.drawLabeledIcon(g,
                                 ResourceLoader.getImage(this.labelPaths[0]),
                                 this.getSpirit(this.selectedSlotA).getName(),
                                 (this.viewWidth >> 1) - 18,
                                 this.header.y + (this.lineHeight + 3), 0, -3);
        }

        if (this.tickCounter > 10)
        {
            this.drawLabeledIcon(g,
                                 ResourceLoader.getImage(this.labelPaths[1]),
                                 this.getSpirit(this.selectedSlotA).getTypeName(),
                                 (this.viewWidth >> 1) - 18,
                                 this.header.y + 2 * (this.lineHeight + 3), 0, -2);
        }

        if (this.tickCounter > 20)
        {
            this.drawBadgeRow(g,
                                  ResourceLoader.getImage(this.labelPaths[2]),
                                  ResourceLoader.getImage(this.valueFontPaths[0]),
                                  this.getSpirit(this.selectedSlotA).getGrade() + "-"
                                  + this.getSpirit(this.selectedSlotA).getPoints(),
                                  (this.viewWidth >> 1) - 18,
                                  this.header.y + 3 * (this.lineHeight + 3), 2, 16, null);
        }

        // Stone slots show only on the menu and its two lists. On a 240-pixel view the spacing is
        // 240/6 = 40, so slot i's left edge is 48 - iconSize + 40 * i.
        if (this.state < 3)
        {
            for (int i = 0; i < 5; ++i)
            {
                g.drawImage(ResourceLoader.getImage(this.itemIconPaths[1]),
                            8 + this.viewWidth / 6 - this.iconSize +
                            this.viewWidth / 6 * i,
                            this.header.y +
                            (this.header.extent << 1) - this.iconSize - 10, 0);

                if (this.slotIds[i] != 0)
                {
                    // A 15x15 clip 3 pixels inside the frame shows one icon; shifting the strip
                    // left by 15 * slotOffsets[i] picks the frame, so offset 2 means 30 pixels.
                    g.setClip(8 + this.viewWidth / 6 - this.iconSize +
                              this.viewWidth / 6 * i + 3,
                              this.header.y +
                              (this.header.extent << 1) - this.iconSize - 10 + 3, 15, 15);
                    g.drawImage(ResourceLoader.getImage(this.itemIconPaths[0]),
                                8 + this.viewWidth / 6 - this.iconSize +
                                this.viewWidth / 6 * i + 3 -
                                15 * this.slotOffsets[i],
                                this.header.y +
                                (this.header.extent << 1) - this.iconSize - 10 + 3, 0);
                    TextRenderer.resetClip(g);
                }
            }
        }

        // Particles are drawn only during phase 1, while update waits for them to die out.
        if (this.effect != null && this.phase == 1)
        {
            this.effect.render(g);
        }

        TextRenderer.resetClip(g);

        // The pointer uses contentX/contentY as update last set them, drawn 5 pixels lower for the
        // menu and both lists.
        switch (this.state)
        {
            case 0:
                this.drawPointer(g, this.contentX, this.contentY + 5);
                break;
            case 1:
                this.paintSelectList(g);
                this.drawPointer(g, this.contentX, this.contentY + 5);
                break;
            case 2:
                this.paintCandidateList(g);
                this.drawPointer(g, this.contentX, this.contentY + 5);
                break;
            default:
                break;
        }

        // When drawFrame reports true, the text is skipped for this frame. Anchor 33 puts the
        // title's bottom just above the middle line, and anchor 17 hangs the subtitle just below
        // it.
        switch (this.dialogMode)
        {
            case 1:
            case 2:
            {
                if (!this.dialogPanel.drawFrame(g, this.panelOffset, this.headerHeight))
                {
                    g.setColor(8464399);
                    if (this.dialogMode == 1)
                    {
                        g.drawString(this.titleLine,
                                     this.viewWidth >> 1, this.viewHeight >> 1, 33);
                    }
                    else if (this.dialogMode == 2)
                    {
                        g.drawString(this.titleLine,
                                     this.viewWidth >> 1, (this.viewHeight >> 1) - 1, 33);
                        g.drawString(this.subtitleLine,
                                     this.viewWidth >> 1, (this.viewHeight >> 1) + 1, 17);
                    }
                }
                return;
            }
            case 3:
            case 4:
            case 5:
            {
                // Modes 3 to 5 share paintResultDialog, but only mode 3 has a choice, so only it
                // gets a pointer.
                this.paintResultDialog(g);
                if (this.dialogMode < 4)
                {
                    this.drawPointer(g, this.contentX - 10, this.contentY);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clips to a clipWidth by clipHeight (51x17) window starting at centerX - 25, and shifts the
     * glow strip left by a quarter of its width per frame; a 204-pixel strip at frameCounter 2
     * shifts 102 pixels.
     */
    private void paintGlow(Graphics g)
    {
        g.setClip(this.centerX - 25,
                  this.header.centerY + this.marginY - 8 - this.bobOffset, this.clipWidth,
                  this.clipHeight);
        g.drawImage(this.glowImage,
                    this.centerX - 25 -
                    (this.glowImage.getWidth() >> 2) * this.frameCounter,
                    this.header.centerY - 8 + this.marginY - this.bobOffset, 0);
        TextRenderer.resetClip(g);
    }

    /**
     * Uses the same window raised by glowHeight and lowered by bobOffset, playing the frames in
     * reverse order through 3 - frameCounter.
     */
    private void paintFadingGlow(Graphics g)
    {
        if (this.glowHeight > 0)
        {
            g.setClip(this.centerX - 25,
                      this.header.centerY + this.marginY - this.glowHeight -
                      8 + this.bobOffset, this.clipWidth, this.clipHeight);
            g.drawImage(this.glowImage,
                        this.centerX - 25 -
                        (this.glowImage.getWidth() >> 2) *
                        (3 - this.frameCounter),
                        this.header.centerY - 8 + this.marginY -
                        this.glowHeight + this.bobOffset, 0);
            TextRenderer.resetClip(g);
        }
    }

    /**
     * Draws rows topRow to topRow + visibleRows - 1; a true result from drawFrame skips the
     * contents this frame.
     */
    private void paintSelectList(Graphics g)
    {
        if (this.listPanel.drawFrame(g, this.panelHeight, this.headerHeight))
        {
            return;
        }

        g.drawImage(ResourceLoader.getImage(this.fontPaths[0]),
                    this.marginLeft + (this.spacing << 1) + 6,
                    this.listPanel.y + (this.lineHeight >> 1), 20);
        g.drawImage(ResourceLoader.getImage(this.fontPaths[1]),
                    this.marginLeft + (this.panelWidth >> 1) - 13,
                    this.listPanel.y + (this.lineHeight >> 1), 20);
        g.drawImage(ResourceLoader.getImage(this.fontPaths[2]),
                    this.marginLeft + this.panelWidth - (this.spacing << 2) - this.spacing - 3,
                    this.listPanel.y + (this.lineHeight >> 1), 20);

        g.setColor(8464399);

        // level is the highlighted row inside the window, so level + topRow is the spirit index.
        for (int i = 0; i < this.visibleRows; ++i)
        {
            if (i == this.level)
            {
                this.listCursorX = this.marginLeft + this.panelWidth - 40;
                this.listCursorY = this.listPanel.y +
                                (this.lineHeight << 1) + i * (this.lineHeight + 2) + 8;
            }

            // 16711680 is 0xFF0000, red, which marks the spirit already chosen as the first pick.
            if (i + this.topRow == this.selectedSlotA)
            {
                g.setColor(16711680);
            }
            else
            {
                g.setColor(8464399);
            }

            // Each row shows the element icon with the name, then grade-points such as "2-3", then
            // the level.
            this.drawLabeledIcon(g,
                                 ResourceLoader.getImage(this.partPaths[this.getSpirit(i + this.topRow)
                                                                            .getElement()]),
                                 this.getSpirit(i + this.topRow).getName(),
                                 this.textX - 2,
                                 this.listPanel.y + 8 + i * (this.lineHeight + 2) +
                                 this.lineHeight + 8, -4, -4);
            TextRenderer.drawNumber(g,
                                  ResourceLoader.getImage(this.valueFontPaths[0]),
                                  this.marginLeft + (this.panelWidth >> 1) +
                                  (this.badgeWidth << 1),
                                  this.listPanel.y + 8 + i * (this.lineHeight + 2) +
                                  this.lineHeight + 8, this.badgeWidth, this.badgeHeight, 2,
                                  this.getSpirit(i + this.topRow).getGrade() + "-"
                                  + this.getSpirit(i + this.topRow).getPoints());
            TextRenderer.drawNumber(g,
                                  ResourceLoader.getImage(this.valueFontPaths[0]),
                                  this.marginLeft + this.panelWidth - (this.spacing << 2) - this.spacing + 5 +
                                  (this.badgeWidth << 1),
                                  this.listPanel.y + 8 + i * (this.lineHeight + 2) +
                                  this.lineHeight + 8, this.badgeWidth, this.badgeHeight, 2,
                                  String.valueOf(this.getSpirit(i + this.topRow).getLevel()));
        }

        // The bar is drawn only when the list overflows, which also keeps the divisor above zero.
        // With panelHeight 120, eight spirits, five rows and topRow 3, the thumb sits 80 * 3 / 3 =
        // 80 pixels below the panel top.
        if (this.listCount > this.visibleRows)
        {
            this.drawScrollBar(g,
                               this.marginLeft + this.panelWidth, this.listPanel.y, this.panelHeight,
                               this.listPanel.centerY -
                               (this.panelHeight >> 1) +
                               (this.panelHeight - 40) * this.topRow /
                               (this.listCount - this.visibleRows));
        }
    }

    /**
     * Row i shows window entry i, but its count is read through candidateIds at i + scrollOffset;
     * both refer to the same candidate because entryList is kept in step with scrollOffset.
     */
    private void paintCandidateList(Graphics g)
    {
        if (this.listPanel.drawFrame(g, this.panelHeight, this.headerHeight))
        {
            return;
        }

        g.setColor(8464399);

        // With no candidates, only a centred message is drawn and the row and scroll drawing is
        // skipped.
        if (this.totalItems == 0)
        {
            g.drawString("没有可用融合石", this.viewWidth >> 1, this.viewHeight >> 1, 33);
            return;
        }

        g.drawString(this.titleLine, this.viewWidth >> 1,
                     this.listPanel.y + 8, 17);

        for (int i = 0; i < this.visibleItems; ++i)
        {
            if (i == this.cursorIndex)
            {
                this.listCursorX = this.marginLeft + this.panelWidth - 40;
                this.listCursorY = this.listPanel.y +
                                (this.lineHeight << 1) + i * (this.lineHeight + 2) + 8;
            }
            g.setColor(8464399);
            g.drawImage(ResourceLoader.getImage(this.itemIconPaths[1]),
                        this.marginLeft + 10,
                        this.listPanel.y + 8 + i * (this.iconSize + 2) +
                        this.lineHeight + 8, 0);
            g.setClip(this.listPanel.x + 13,
                      this.listPanel.y + 4 + i * (this.iconSize + 2) +
                      this.iconSize + 8 + 3, 15, 15);
            // The stone strip is shifted by ICON value minus one frames of 15 pixels, so value 1
            // shows the first frame unshifted.
            g.drawImage(ResourceLoader.getImage(this.itemIconPaths[0]),
                        this.listPanel.x + 13 - 15 *
                        (this.getEntry(i).getValue(ItemEntry.ICON) - 1),
                        this.listPanel.y + 4 + i * (this.iconSize + 2) +
                        this.iconSize + 8 + 3, 0);
            TextRenderer.resetClip(g);
            g.drawString(this.getEntry(i).getName(),
                         this.listPanel.x + (this.iconSize << 1),
                         this.listPanel.y + 10 + i * (this.iconSize + 2) +
                         this.iconSize, 0);
            TextRenderer.drawNumber(g,
                                  ResourceLoader.getImage(this.valueFontPaths[0]),
                                  this.listPanel.x + this.listPanel.width -
                                  (this.spacing << 1),
                                  this.listPanel.y + 2 + i * (this.iconSize + 2) +
                                  this.iconSize + 8, this.badgeWidth, this.badgeHeight, 4,
                                  new StringBuffer().append(this.getBagItem(Integer.parseInt(
                                          (String) this.candidateIds.elementAt(i + this.scrollOffset)))
                                                             .getY()).toString());
        }

        // Same thumb arithmetic as the spirit list, using scrollOffset against totalItems -
        // visibleItems.
        if (this.totalItems > this.visibleItems)
        {
            this.drawScrollBar(g,
                               this.marginLeft + this.panelWidth, this.listPanel.y, this.panelHeight,
                               this.listPanel.centerY -
                               (this.panelHeight >> 1) +
                               (this.panelHeight - 40) * this.scrollOffset /
                               (this.totalItems - this.visibleItems));
        }
    }

    /**
     * Mode 4 and mode 5 draw two text lines; mode 3 draws the chosen stone name, the confirm title
     * and two buttons, highlighting the right one when dialogChoice is 1.
     */
    private void paintResultDialog(Graphics g)
    {
        if (this.dialogPanel.drawFrame(g, this.panelOffset, this.headerHeight))
        {
            return;
        }

        g.setColor(8464399);

        if (this.dialogMode == 4)
        {
            g.drawString(this.titleLine, this.viewWidth >> 1,
                         (this.viewHeight >> 1) - 2, 33);
            g.drawString(this.subtitleLine, this.viewWidth >> 1,
                         (this.viewHeight >> 1) + 2, 17);
            return;
        }

        if (this.dialogMode == 5)
        {
            g.drawString(this.titleLine, this.viewWidth >> 1,
                         this.dialogPanel.y + this.lineHeight, 17);
            g.drawString(this.subtitleLine, this.viewWidth >> 1,
                         this.dialogPanel.y + (this.lineHeight << 1), 17);
            return;
        }

        // cursorIndex is a window row, and handleKey set selectedIndex = cursorIndex +
        // scrollOffset, so this shows the same item the dialog confirms.
        g.drawString(this.getEntry(this.cursorIndex).getName(),
                     this.viewWidth >> 1, (this.viewHeight >> 1) - 2, 33);
        g.drawString(this.titleLine, this.viewWidth >> 1,
                     (this.viewHeight >> 1) + 2, 17);
        for (int i = 0; i < 2; ++i)
        {
            g.drawImage(ResourceLoader.getImage(this.iconPaths[2]),
                        this.dialogPanel.x + 5,
                        this.dialogPanel.y +
                        (this.dialogPanel.extent << 1) - 5, 0);
            g.drawImage(ResourceLoader.getImage(this.iconPaths[2]),
                        this.dialogPanel.x +
                        this.dialogPanel.width - 5,
                        this.dialogPanel.y +
                        (this.dialogPanel.extent << 1) - 5, 24);

            if (1 == this.dialogChoice)
            {
                g.drawImage(ResourceLoader.getImage(this.iconPaths[3]),
                            this.dialogPanel.x +
                            this.dialogPanel.width - 5,
                            this.dialogPanel.y +
                            (this.dialogPanel.extent << 1) - 5, 24);
            }
            else
            {
                g.drawImage(ResourceLoader.getImage(this.iconPaths[3]),
                            this.dialogPanel.x + 5,
                            this.dialogPanel.y +
                            (this.dialogPanel.extent << 1) - 5, 0);
            }

            g.drawImage(ResourceLoader.getImage(this.rfontPaths[0]),
                        this.dialogPanel.x + 5 + this.iconOffsetX,
                        this.dialogPanel.y +
                        (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 0);
            g.drawImage(ResourceLoader.getImage(this.rfontPaths[1]),
                        this.dialogPanel.x +
                        this.dialogPanel.width - 5 - this.iconOffsetX,
                        this.dialogPanel.y +
                        (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 24);
        }
    }

    /**
     * Runs once per tick: it advances the glow frame, steps the current state, closes finished
     * popups, and turns the one-tick state 11 back into 0.
     */
    public final void update()
    {
        if (this.frameCounter == 3)
        {
            this.frameCounter = 0;
        }
        else
        {
            ++this.frameCounter;
        }

        switch (this.state)
        {
            case 0:
            {
                // Once the header has fully closed, the screen hands control back by pushing a
                // null panel, releasing cached images and resetting MapScreen.drawMode.
                if (!this.header.open && this.header.extent <= 0)
                {
                    Director.pushPanel(null);
                    ResourceLoader.releaseAll();
                    MapScreen.drawMode = 0;
                }

                this.contentX = this.drawX;
                this.contentY = this.drawY;
                break;
            }
            case 1:
            {
                this.contentX = this.listCursorX;
                this.contentY = this.listCursorY;

                // When the list finishes closing, the screen returns to the menu and input is
                // accepted again; a spirit pick made in handleKey takes effect here.
                if (!this.listPanel.open && this.listPanel.extent <= 0)
                {
                    this.state = 0;
                    this.listPanel = null;
                    this.inputPending = false;
                }

                break;
            }
            case 2:
            {
                this.contentX = this.listCursorX;
                this.contentY = this.listCursorY;

                if (!this.listPanel.open && this.listPanel.extent <= 0)
                {
                    this.state = 0;
                    this.listPanel = null;
                    this.inputPending = false;
                }

                break;
            }
            case 3:
            {
                // both spirits circle toward the centre before the fusion starts
                if (this.orbitRadius > 0)
                {
                    // orbitIndex wraps from 5 back to 0, cycling through all six angles.
                    if (this.orbitIndex < 5)
                    {
                        ++this.orbitIndex;
                    }
                    else
                    {
                        this.orbitIndex = 0;
                    }

                    // The radius drops by one per tick until 20, then snaps to 0; from 60 that
                    // takes 40 ticks plus one.
                    if (this.orbitRadius > 20)
                    {
                        --this.orbitRadius;
                    }
                    else
                    {
                        this.orbitRadius = 0;
                    }

                    // Spirit A sits at the current angle and spirit B at angle + 180, both around
                    // (halfWidth, baseY), using the Physics offsets for that angle and radius.
                    this.slotAX = this.halfWidth + Physics.offsetX(this.orbitAngles[this.orbitIndex], this.orbitRadius);
                    this.slotAY = this.baseY + Physics.offsetY(this.orbitAngles[this.orbitIndex], this.orbitRadius);
                    this.slotBX = this.halfWidth + Physics.offsetX(this.orbitAngles[this.orbitIndex] + 180, this.orbitRadius);
                    this.slotBY = this.baseY + Physics.offsetY(this.orbitAngles[this.orbitIndex] + 180, this.orbitRadius);
                    break;
                }

                // On the first tick after the orbit ends, phase 1 starts, and A's Y is lifted to
                // B's if it lies lower, so both spirits stand level.
                if (this.phase == 0)
                {
                    this.phase = 1;
                    this.phaseTimer = 0;

                    if (this.slotAY > this.slotBY)
                    {
                        this.slotAY = this.slotBY;
                    }
                }

                switch (this.phase)
                {
                    case 1:
                    {
                        if (this.effect == null)
                        {
                            this.effect = new ParticleSystem(50, this.viewWidth >> 1, this.viewHeight >> 1);
                        }

                        // The particle burst is centred on the view; the pause phase begins when
                        // its particle vector is empty.
                        if (this.effect.particles.size() == 0)
                        {
                            this.phase = 2;
                        }
                        break;
                    }
                    case 2:
                    {
                        // The post-increment compares the old timer, so values 0 through 15 are
                        // tested and phase 3 begins on the 16th tick.
                        if (this.phaseTimer++ >= 15)
                        {
                            this.phase = 3;
                        }

                        this.glowHeight = this.spiritImage.getHeight();
                        break;
                    }
                    case 3:
                    {
                        // Phase 4 has no case here because drawExtras ends it when the transition
                        // finishes.
                        ++this.bobOffset;

                        if (this.bobOffset >= this.spiritImage.getHeight() >> 1)
                        {
                            this.phase = 4;
                        }
                        break;
                    }
                    case 5:
                    {
                        --this.bobOffset;

                        if (this.bobOffset <= 0)
                        {
                            this.phase = 6;
                        }
                        break;
                    }
                    case 6:
                    {
                        if (this.firstRun)
                        {
                            // success chance in percent
                            int chance = this.getSpirit(this.selectedSlotA).getAttack() /
                                         (this.getSpirit(this.selectedSlotA).getGrade() << 1) +
                                         this.getSpirit(this.selectedSlotB).getAttack() /
                                         (this.getSpirit(this.selectedSlotB).getGrade() << 1) +
                                         (this.mainStoneCount << 2) + (this.subStoneCount << 1);
                            // For example, A with attack 40 at grade 1 gives 40/2 = 20, B with
                            // attack 30 at grade 2 gives 30/4 = 7, two main stones add 8 and one
                            // sub stone adds 2, making 37. A grade of 0 would divide by zero here.
                            boolean succeeded;

                            // The fusion succeeds when randomInt(100) + 1 does not exceed the
                            // chance.
                            if (MathUtil.randomInt(100) + 1 <= chance)
                            {
                                int gradeA = this.getSpirit(this.selectedSlotA).getGrade();
                                int gradeB = this.getSpirit(this.selectedSlotB).getGrade();
                                int baseA = 0;
                                int baseB = 0;

                                // Grades 1, 2 and 3 get base offsets 0, 9 and 81, which puts every
                                // grade on one scale; grade 2 with 3 points gives 3 * 9 + 9 = 36,
                                // taking MathUtil.power(9, 1) as 9.
                                switch (gradeA)
                                {
                                    case 2:
                                        baseA = 9;
                                        break;
                                    case 3:
                                        baseA = 81;
                                        break;
                                    default:
                                        break;
                                }

                                switch (gradeB)
                                {
                                    case 2:
                                        baseB = 9;
                                        break;
                                    case 3:
                                        baseB = 81;
                                        break;
                                    default:
                                        break;
                                }

                                int valueA = this.getSpirit(this.selectedSlotA).getPoints() *
                                             MathUtil.power(9, gradeA - 1) + baseA;
                                int valueB = this.getSpirit(this.selectedSlotB).getPoints() *
                                             MathUtil.power(9, gradeB - 1) + baseB;

                                // the weaker spirit only adds half of its value
                                if (valueA >= valueB)
                                {
                                    // With A at 36 and B at 5, B is halved to 5 >> 1 = 2 before a
                                    // random term drawn from its odd remainder is added.
                                    valueB = (valueB >> 1) + MathUtil.randomInt(valueB % 2);
                                }
                                else
                                {
                                    valueA = (valueA >> 1) + MathUtil.randomInt(valueA % 2);
                                }

                                int total = valueA + valueB;
                                int newGrade;

                                // A total of 38 lands in grade 2, giving newPoints (38 - 9) / 9 =
                                // 3 and rest (38 - 9) % 9 = 2.
                                if (total <= 9)
                                {
                                    newGrade = 1;
                                }
                                else if (total > 9 && total <= 81)
                                {
                                    newGrade = 2;
                                }
                                else
                                {
                                    newGrade = 3;
                                }

                                this.getSpirit(this.selectedSlotA).setGrade(newGrade);

                                int newPoints = 0;
                                int rest = 0;

                                switch (newGrade)
                                {
                                    case 1:
                                        newPoints = total;
                                        break;
                                    case 2:
                                        newPoints = (total - 9) / 9;
                                        rest = (total - 9) % 9;
                                        break;
                                    case 3:
                                        newPoints = (total - 81) / 81;
                                        rest = (total - 81) % 81;
                                        break;
                                    default:
                                        break;
                                }

                                // Grade 3 points are capped at 9, whatever the total.
                                if (newGrade == 3 && newPoints > 9)
                                {
                                    newPoints = 9;
                                }

                                this.getSpirit(this.selectedSlotA).setPoints(newPoints);
                                this.getSpirit(this.selectedSlotA).setRest(rest);

                                // The spirit with the higher strength supplies the strong stats,
                                // and a tie goes to A; every stat is copied into fresh arrays
                                // before writing, so updating A does not disturb values still
                                // being blended.
                                int powerA = this.getSpirit(this.selectedSlotA).getStrength();
                                int powerB = this.getSpirit(this.selectedSlotB).getStrength();
                                int elementA = this.getSpirit(this.selectedSlotA).getElement();
                                int elementB = this.getSpirit(this.selectedSlotB).getElement();
                                int rowA = this.getSpirit(this.selectedSlotA).getRow();
                                int rowB = this.getSpirit(this.selectedSlotB).getRow();
                                int[] statsA = this.getSpiritStats(this.selectedSlotA);
                                int[] statsB = this.getSpiritStats(this.selectedSlotB);

                                if (powerA >= powerB)
                                {
                                    this.applyBlend(elementB, elementA, rowA, rowB, statsA, statsB);
                                }
                                else
                                {
                                    this.applyBlend(elementB, elementA, rowA, rowB, statsB, statsA);
                                }

                                if (MathUtil.randomInt(1) == 1)
                                {
                                    this.getSpirit(this.selectedSlotA).setAttrValue(11, this.getSpirit(this.selectedSlotB).getPart());
                                }

                                // A gains skills only while it has fewer than seven, filled from
                                // index skillCount upward at SKILL_BASE + skillCount.
                                int[] skillsA = this.getSpirit(this.selectedSlotA).getSkillIds();
                                int skillCount = skillsA.length;

                                if (skillCount < 7)
                                {
                                    int[] skillsB = this.getSpirit(this.selectedSlotB).getSkillIds();
                                    int[] inherited = null;

                                    for (int i = 0; i < skillsB.length; i++)
                                    {
                                        // Only B's skill ids at or below 0, or at 7 and above, are
                                        // collected for inheritance.
                                        if (skillsB[i] <= 0 || skillsB[i] >= 7)
                                        {
                                            if (inherited == null)
                                            {
                                                inherited = new int[1];
                                                inherited[0] = skillsB[i];
                                            }
                                            else
                                            {
                                                inherited = MathUtil.expandInts(inherited, 1);
                                                inherited[inherited.length - 1] = skillsB[i];
                                            }
                                        }
                                    }

                                    if (inherited != null)
                                    {
                                        for (int i = 0; i < inherited.length; i++)
                                        {
                                            boolean known = false;

                                            if (skillCount == 7)
                                            {
                                                break;
                                            }

                                            for (int j = 0; j < skillsA.length; j++)
                                            {
                                                if (skillsA[j] == inherited[i])
                                                {
                                                    known = true;
                                                    break;
                                                }
                                            }

                                            // known is checked against A's skill array as it was
                                            // before this loop. canUseRank reads A's grade and
                                            // points, which were already rewritten above, so it
                                            // checks against the fused values.
                                            if (!known && this.canUseRank(inherited[i]))
                                            {
                                                this.getSpirit(this.selectedSlotA).setAttrValue(MessageEntry.SKILL_BASE + skillCount, inherited[i]);
                                                this.getSpirit(this.selectedSlotA).setSkillIds(new int[]{inherited[i]});
                                                skillCount++;
                                            }
                                        }
                                    }

                                    if (skillCount < 7)
                                    {
                                        // After inheriting, one random id of randomInt(42) + 6 is
                                        // offered, subject to the same duplicate and rank checks.
                                        int skillId = MathUtil.randomInt(42) + 6;
                                        boolean known = false;

                                        for (int j = 0; j < skillsA.length; j++)
                                        {
                                            if (skillsA[j] == skillId)
                                            {
                                                known = true;
                                                break;
                                            }
                                        }

                                        if (!known && this.canUseRank(skillId))
                                        {
                                            this.getSpirit(this.selectedSlotA).setAttrValue(MessageEntry.SKILL_BASE + skillCount, skillId);
                                            this.getSpirit(this.selectedSlotA).setSkillIds(new int[]{skillId});
                                        }
                                    }
                                }
                                else
                                {
                                    // With seven skills, a random slot from randomInt(6) + 1 is
                                    // redrawn while its stat equals 4, then upgraded to the next
                                    // rank when its tier is below 10 and A may use that rank; the
                                    // attribute and the skill list entry are both updated so they
                                    // agree.
                                    int slot;

                                    do
                                    {
                                        slot = MathUtil.randomInt(6) + 1;
                                    } while (this.getSpirit(this.selectedSlotA).getStat(MessageEntry.SKILL_BASE + slot) == 4);

                                    if (this.getSpirit(this.selectedSlotA).getSkillAt(slot).getTier() < 10
                                        && this.canUseRank(this.getSpirit(this.selectedSlotA).getSkillAt(slot).getRankId() + 1))
                                    {
                                        int nextRank = this.getSpirit(this.selectedSlotA).getSkillAt(slot).getRankId() + 1;

                                        this.getSpirit(this.selectedSlotA).setAttrValue(MessageEntry.SKILL_BASE + slot, nextRank);
                                        this.getSpirit(this.selectedSlotA).getSkillList().setElementAt(new Rank(nextRank), slot);
                                    }
                                }

                                int fusedRowA = this.getSpirit(this.selectedSlotA).getRow();
                                int fusedRowB = this.getSpirit(this.selectedSlotB).getRow();

                                if (fusedRowA - 1 >> 1 != fusedRowB - 1 >> 1)
                                {
                                    int lineA = fusedRowA - 1 >> 1;
                                    int lineB = fusedRowB - 1 >> 1;
                                    int lineSum = lineA + lineB;
                                    int lineDiff = MathUtil.abs(lineA - lineB);
                                    int boost = lineSum == 1 && lineDiff == 1 ? 4 : lineSum == 2 && lineDiff == 2 ? 2 : 0;

                                    // The higher grade, or at equal grade the higher points, picks
                                    // whose row parity decides the bonus; boostSlot always writes
                                    // the result to spirit A.
                                    if (this.getSpirit(this.selectedSlotA).getGrade() > this.getSpirit(this.selectedSlotB).getGrade())
                                    {
                                        this.boostSlot(boost, this.selectedSlotA);
                                    }
                                    else if (this.getSpirit(this.selectedSlotA).getGrade() >= this.getSpirit(this.selectedSlotB).getGrade())
                                    {
                                        if (this.getSpirit(this.selectedSlotA).getGrade() == this.getSpirit(this.selectedSlotB).getGrade())
                                        {
                                            if (this.getSpirit(this.selectedSlotA).getPoints() >= this.getSpirit(this.selectedSlotB).getPoints())
                                            {
                                                this.boostSlot(boost, this.selectedSlotA);
                                            }
                                            else
                                            {
                                                this.boostSlot(boost, this.selectedSlotB);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        this.boostSlot(boost, this.selectedSlotB);
                                    }
                                }

                                int fusedElementA = this.getSpirit(this.selectedSlotA).getElement();
                                int fusedElementB = this.getSpirit(this.selectedSlotB).getElement();

                                // mixed element from the sum and difference of both elements
                                if (fusedElementA != fusedElementB)
                                {
                                    // Each pair of different elements is matched by its sum and
                                    // difference, so the order of A and B does not matter;
                                    // elements 3 and 6 give sum 9 and difference 3, mixing to 5,
                                    // and any unlisted pair gives 1.
                                    MessageEntry target = this.getSpirit(this.selectedSlotA);
                                    int sum = fusedElementA + fusedElementB;
                                    int diff = MathUtil.abs(fusedElementA - fusedElementB);
                                    int mixed;

                                    if (sum == 9 && diff == 3)
                                    {
                                        mixed = 5;
                                    }
                                    else if (sum == 8 && diff == 2)
                                    {
                                        mixed = 6;
                                    }
                                    else if (sum == 7 && diff == 1)
                                    {
                                        mixed = 1;
                                    }
                                    else if (sum == 4 && diff == 2)
                                    {
                                        mixed = 4;
                                    }
                                    else if (sum == 8 && diff == 1)
                                    {
                                        mixed = 2;
                                    }
                                    else if (sum == 11 && diff == 1)
                                    {
                                        mixed = 1;
                                    }
                                    else if (sum == 10 && diff == 2)
                                    {
                                        mixed = 3;
                                    }
                                    else if (sum == 7 && diff == 5)
                                    {
                                        mixed = 4;
                                    }
                                    else if (sum == 8 && diff == 4)
                                    {
                                        mixed = 2;
                                    }
                                    else if (sum == 9 && diff == 1)
                                    {
                                        mixed = 3;
                                    }
                                    else if (sum == 6 && diff == 4)
                                    {
                                        mixed = 6;
                                    }
                                    else if (sum == 7 && diff == 3)
                                    {
                                        mixed = 2;
                                    }
                                    else if (sum == 5 && diff == 3)
                                    {
                                        mixed = 5;
                                    }
                                    else if (sum == 6 && diff == 2)
                                    {
                                        mixed = 2;
                                    }
                                    else
                                    {
                                        mixed = 1;
                                    }

                                    target.setAttrValue(MessageEntry.ELEMENT_KIND, mixed);
                                }

                                // Removing B shifts every later spirit down by one; with A at 3
                                // and B at 1, A's spirit moves to index 2, which the decrement
                                // keeps track of.
                                this.game.getSpiritBox().getActiveSpirits().removeElementAt(this.selectedSlotB);

                                if (this.selectedSlotB < this.selectedSlotA)
                                {
                                    --this.selectedSlotA;
                                }

                                succeeded = true;
                            }
                            else
                            {
                                succeeded = false;
                            }

                            // The transition is cleared so the next fusion creates a new one.
                            this.fusionSucceeded = succeeded;
                            this.firstRun = false;
                            this.transition = null;
                        }

                        // The success dialog opens once; phase stays 6 until a key closes it, and
                        // update's dialog handling then moves to phase 7.
                        if (this.fusionSucceeded)
                        {
                            if (this.dialogPanel == null)
                            {
                                this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                                  ResourceLoader.getImage(this.iconPaths[1]),
                                                                  this.marginLeft, this.panelWidth);
                                this.panelOffset = 3 * (this.lineHeight + 3);
                                this.dialogPanel.open = true;
                                this.titleLine = this.resultLabels[0];
                                this.subtitleLine = this.resultLabels[1];
                                this.dialogMode = 4;
                            }
                            break;
                        }

                        // A failure moves straight to phase 7, where the failure dialog is built
                        // on the next tick.
                        this.phase = 7;
                        break;
                    }
                    case 7:
                    {
                        if (this.fusionSucceeded)
                        {
                            // On a 240-pixel view the slide stops at 60, so it takes 15 ticks of 4
                            // pixels.
                            if (this.slideX < this.viewWidth >> 2)
                            {
                                this.slideX += 4;
                                break;
                            }

                            if (this.tickCounter <= 30)
                            {
                                ++this.tickCounter;
                                break;
                            }

                            // State 10 matches no case in the state switch, so the animation
                            // freezes until handleKey sees dialogMode 6 in phase 7 and resets the
                            // screen.
                            this.dialogMode = 6;
                            this.state = 10;
                            break;
                        }

                        // The subtitle reads B's name before B is removed; after the removal,
                        // selectedSlotB would point at a different spirit or past the end of the
                        // list.
                        if (this.dialogPanel == null)
                        {
                            this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                              ResourceLoader.getImage(this.iconPaths[1]),
                                                              this.marginLeft, this.panelWidth);
                            this.panelOffset = 3 * (this.lineHeight + 3);
                            this.dialogPanel.open = true;
                            this.titleLine = this.resultLabels[2];
                            this.subtitleLine = "精灵" + this.getSpirit(this.selectedSlotB).getName() + "消失！";
                            this.game.getSpiritBox().getActiveSpirits().removeElementAt(this.selectedSlotB);
                            this.dialogMode = 5;
                            this.state = 10;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4:
            {
                // Once the list panel has fully closed, it is released and the menu returns.
                if (!this.listPanel.open && this.listPanel.extent <= 0)
                {
                    this.listPanel = null;
                    this.state = 0;
                }

                break;
            }
            default:
                break;
        }

        switch (this.dialogMode)
        {
            case 1:
            case 2:
            {
                // A closed notice returns to the spirit list when raised from a list, while the
                // menu leaves state at 0.
                if (!this.dialogPanel.open && this.dialogPanel.extent <= 0)
                {
                    this.dialogMode = 0;
                    this.dialogPanel = null;

                    if (this.state != 0)
                    {
                        this.state = 1;
                    }
                }

                break;
            }
            case 3:
            {
                // The pointer follows the chosen button: the left one with layoutPad added, or the
                // right edge of the panel.
                if (this.dialogChoice == 0)
                {
                    this.contentX = this.dialogPanel.x + 5 + this.layoutPad;
                }
                else
                {
                    this.contentX = this.dialogPanel.x + this.dialogPanel.width - 5;
                }

                this.contentY = this.dialogPanel.y + (this.dialogPanel.extent << 1);

                if (!this.dialogPanel.open && this.dialogPanel.extent <= 0)
                {
                    this.dialogPanel = null;
                    this.dialogMode = 0;

                    // Choice 1 returns to the still-open stone list, and choice 0 goes back to the
                    // menu and drops the list panel.
                    if (this.dialogChoice == 1)
                    {
                        this.state = 2;
                        break;
                    }

                    this.state = 0;
                    this.listPanel = null;
                }

                break;
            }
            case 4:
            case 5:
            {
                if (this.dialogPanel != null && !this.dialogPanel.open &&
                    this.dialogPanel.extent <= 0)
                {
                    this.dialogPanel = null;

                    // Closing the success dialog in phase 6 starts the result slide; any other
                    // close returns to the menu.
                    if (this.phase == 6)
                    {
                        this.phase = 7;
                    }
                    else
                    {
                        this.state = 0;
                    }

                    this.dialogMode = 0;
                }

                break;
            }
            default:
                break;
        }

        // handleKey sets state 11 when it resets, so the menu state is restored only after the
        // rest of this tick has run.
        if (this.state == 11)
        {
            this.state = 0;
        }
    }

    public final void handleKey(int key)
    {
        // Input is dropped while a picked spirit's list is still closing.
        if (this.inputPending)
        {
            return;
        }

        switch (this.dialogMode)
        {
            case 1:
            case 2:
            {
                // Any key closes a notice.
                this.dialogPanel.open = false;
                break;
            }
            case 3:
            {
                switch (key)
                {
                    case 8:
                    case 102:
                    case 262144:
                    {
                        // These codes move the choice to the left button, and the 32/104/524288
                        // group moves it to the right.
                        if (this.dialogChoice > 0)
                        {
                            this.dialogChoice = 0;
                        }
                        break;
                    }
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                    {
                        if (this.dialogChoice == 1)
                        {
                            this.dialogPanel.open = false;
                            break;
                        }

                        // selectedIndex is the absolute candidate index, so the parse reads the
                        // bag slot the dialog showed.
                        int itemIndex = Integer.parseInt((String) this.candidateIds.elementAt(this.selectedIndex));
                        int kind = this.getBagItem(itemIndex).getX();

                        // The stone goes into the first empty slot, and one item is removed from
                        // the bag only when a slot was free; any other kind, including
                        // kingStoneId, fills nothing but still closes the dialog.
                        if (kind == this.mainStoneId)
                        {
                            for (int i = 0; i < this.slotIds.length; i++)
                            {
                                if (this.slotIds[i] == 0)
                                {
                                    this.slotIds[i] = this.mainStoneId;
                                    ++this.mainStoneCount;
                                    this.game.getSpiritBox().removeItem(itemIndex, 1);
                                    this.slotOffsets[i] = this.getEntry(this.cursorIndex)
                                                              .getValue(ItemEntry.ICON) - 1;
                                    break;
                                }
                            }
                        }
                        else if (kind == this.subStoneId)
                        {
                            for (int i = 0; i < this.slotIds.length; i++)
                            {
                                if (this.slotIds[i] == 0)
                                {
                                    this.slotIds[i] = this.subStoneId;
                                    ++this.subStoneCount;
                                    this.game.getSpiritBox().removeItem(itemIndex, 1);
                                    this.slotOffsets[i] = this.getEntry(this.cursorIndex)
                                                              .getValue(ItemEntry.ICON) - 1;
                                    break;
                                }
                            }
                        }

                        this.dialogPanel.open = false;
                        this.visible = true;
                        break;
                    }
                    case 32:
                    case 104:
                    case 524288:
                    {
                        if (this.dialogChoice != 1)
                        {
                            this.dialogChoice = 1;
                        }
                        break;
                    }
                    case 8192:
                    {
                        // This code cancels by forcing choice 1, so update returns to the stone
                        // list instead of the menu.
                        this.dialogPanel.open = false;
                        this.dialogChoice = 1;
                        break;
                    }
                    default:
                        break;
                }

                break;
            }
            case 4:
            case 5:
            case 6:
            {
                // In phase 6 only the success dialog can be closed by a key.
                if (this.phase == 6)
                {
                    if (this.dialogMode == 4)
                    {
                        this.dialogPanel.open = false;
                    }
                    break;
                }

                if (this.phase == 7)
                {
                    // Modes 6 and 5 end the fusion: reset clears all picks and animation fields,
                    // and state 11 tells update to return to the menu.
                    if (this.dialogMode == 6)
                    {
                        this.reset();
                        this.dialogMode = 0;
                        this.state = 11;
                        this.dialogPanel = null;
                        break;
                    }

                    if (this.dialogMode == 5)
                    {
                        this.reset();
                        this.dialogMode = 0;
                        this.state = 11;
                        this.dialogPanel.open = false;
                        this.dialogPanel = null;
                        break;
                    }

                    this.dialogPanel.open = false;
                    this.dialogChoice = 0;
                    this.visible = true;
                }

                break;
            }
            default:
                break;
        }

        // While any popup is open, keys never reach the menu or list handling.
        if (this.dialogMode > 0)
        {
            return;
        }

        switch (this.state)
        {
            case 0:
            {
                switch (key)
                {
                    case 8:
                    case 102:
                    case 262144:
                        if (this.menuIndex > 0)
                        {
                            this.menuIndex--;
                            // super.scrollOffset names the field in BattleHud, not the byte
                            // scrollOffset declared in this class.
                            super.scrollOffset = 0;
                        }
                        return;
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                        this.blinkCounter = 12;

                        // The start checks run in order: two spirits picked, at least one stone
                        // placed, and no pick with RANK_KIND 3; the first failing check shows its
                        // notice and stops.
                        if (this.menuIndex == 0)
                        {
                            if (this.pickedCount < 2)
                            {
                                this.showMessage(3);
                                return;
                            }

                            if (0 + this.mainStoneCount + this.subStoneCount == 0)
                            {
                                this.showMessage(4);
                                return;
                            }

                            if (this.pickedRank == 3)
                            {
                                this.showMessage(5);
                                return;
                            }

                            this.state = 3;
                            return;
                        }

                        if (this.menuIndex == 1)
                        {
                            // The window is capped at five rows and shrinks to the spirit count,
                            // so three spirits give three rows.
                            this.visibleRows = 5;
                            this.topRow = 0;
                            this.level = 0;
                            this.listCount = this.game.getSpiritBox().getSpiritCount();

                            if (this.visibleRows > this.listCount)
                            {
                                this.visibleRows = (byte) this.listCount;
                            }

                            this.state = 1;
                            if (this.listPanel == null)
                            {
                                this.listPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                                ResourceLoader.getImage(this.iconPaths[1]),
                                                                this.marginLeft,
                                                                this.panelWidth);
                                this.listPanel.centerY = (this.viewHeight >> 1) + this.lineHeight;

                                // This reset runs only when a new list panel is created, so a
                                // completed pair is cleared the next time the list opens.
                                if (this.slotsChanged)
                                {
                                    this.slotsChanged = false;
                                    this.selectedSlotA = -1;
                                    this.selectedSlotB = -1;
                                    this.pickedCount = 0;
                                    this.pickedRank = 0;
                                }
                            }

                            this.listPanel.open = true;
                            this.listCursorX = this.marginLeft + this.panelWidth - 40;
                            this.listCursorY = this.listPanel.centerY - (this.panelHeight >> 1) +
                                            (this.lineHeight << 1) + 14;
                            this.titleLine = null;

                            // With two spirits already chosen the title stays null; the picks are
                            // cleared above in that case anyway.
                            if (this.pickedCount == 0)
                            {
                                this.titleLine = this.fusionPrompts[0];
                            }
                            else if (this.pickedCount == 1)
                            {
                                this.titleLine = this.fusionPrompts[1];
                            }

                            this.phase = 0;
                            this.bobOffset = 0;
                            return;
                        }

                        if (this.menuIndex == 2)
                        {
                            // Five placed stones fill every slot, so a notice is shown instead of
                            // the list.
                            if (this.subStoneCount + this.mainStoneCount >= 5)
                            {
                                this.titleLine = this.confirmLabels[1];
                                this.dialogMode = 1;
                                if (this.dialogPanel == null)
                                {
                                    this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                                      ResourceLoader.getImage(this.iconPaths[1]),
                                                                      this.marginLeft + 30,
                                                                      this.panelWidth - 60);
                                    this.panelOffset = 4 * (this.lineHeight + 2);
                                }
                                return;
                            }

                            this.visibleItems = 6;
                            this.scrollOffset = 0;
                            this.cursorIndex = 0;
                            this.totalItems = 0;

                            // Matching bag positions for all three stone kinds are returned as
                            // strings; a null result leaves the list empty.
                            this.candidateIds = this.game.getSpiritBox()
                                                         .findItems(this.subStoneId,
                                                                    this.mainStoneId,
                                                                    this.kingStoneId);

                            if (this.candidateIds != null)
                            {
                                this.totalItems = this.candidateIds.size();
                            }
                            else
                            {
                                this.visibleItems = 0;
                            }

                            // With three candidates the window shrinks from 6 to 3, and entryList
                            // is filled for exactly those rows.
                            if (this.visibleItems > this.totalItems)
                            {
                                this.visibleItems = (byte) this.totalItems;
                            }

                            if (this.entryList == null)
                            {
                                this.entryList = new Vector();
                            }

                            this.entryList.removeAllElements();

                            for (int i = 0; i < this.visibleItems; i++)
                            {
                                this.entryList.addElement(new ItemEntry(this.getBagItem(Integer.parseInt(
                                        (String) this.candidateIds.elementAt(i))).getX()));
                            }

                            this.state = 2;
                            if (this.listPanel == null)
                            {
                                this.listPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                                ResourceLoader.getImage(this.iconPaths[1]),
                                                                this.marginLeft,
                                                                this.panelWidth);
                                this.listPanel.centerY = (this.viewHeight >> 1) + this.lineHeight;
                            }

                            this.titleLine = this.fusionPrompts[2];
                            this.listCursorX = this.marginLeft + this.panelWidth - 40;
                            this.listCursorY = this.listPanel.centerY - this.listPanel.extent +
                                            (this.lineHeight << 1) + 8;
                            return;
                        }

                        // Index 3 falls through to the same exit as the 8192 code: the header
                        // closes and the placed stones go back to the bag.
                        if (this.menuIndex == 3)
                        {
                            break;
                        }
                        return;
                    case 32:
                    case 104:
                    case 524288:
                        if (this.menuIndex < this.lastSlot)
                        {
                            this.menuIndex++;
                            super.scrollOffset = 0;
                        }
                        return;
                    case 8192:
                        break;
                    default:
                        return;
                }

                this.header.open = false;
                this.returnSpirits();
                return;
            }
            case 1:
            {
                if (this.dialogMode <= 0)
                {
                    switch (key)
                    {
                        case 2:
                        case 116:
                        case 65536:
                        {
                            // Moving above the first row scrolls the window up when possible, and
                            // otherwise clamps the cursor at row 0.
                            --this.level;
                            if (this.level < 0)
                            {
                                this.level = 0;
                                if (this.topRow > 0)
                                {
                                    --this.topRow;
                                    return;
                                }
                            }
                            break;
                        }
                        case 16:
                        case 103:
                        case 4096:
                        case 32768:
                        {
                            // With no spirits in the box, the confirm key does nothing.
                            if (!this.game.getSpiritBox().getActiveSpirits().isEmpty())
                            {
                                this.listSelection = this.level + this.topRow;

                                // Re-picking the first spirit as the second is refused with notice
                                // 0.
                                if (this.pickedCount == 1 && this.selectedSlotA == this.listSelection)
                                {
                                    this.dialogMode = 1;
                                    if (this.dialogPanel == null)
                                    {
                                        this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                                          ResourceLoader.getImage(this.iconPaths[1]),
                                                                          this.marginLeft,
                                                                          this.panelWidth);
                                        this.panelOffset = 4 * (this.lineHeight + 3);
                                        this.dialogPanel.open = true;
                                    }

                                    this.titleLine = this.fusionNotices[0];
                                    return;
                                }

                                // Once one spirit is chosen, a candidate whose QUALITY_ATTR is 8
                                // or lower cannot be the second pick.
                                if (this.pickedCount >= 1 && this.getSpirit(this.listSelection).getStat(MessageEntry.QUALITY_ATTR) <= 8)
                                {
                                    this.showNotice();
                                    return;
                                }

                                if (this.pickedCount == 1)
                                {
                                    if (this.mainElement == 1 && this.getSpirit(this.listSelection).getStat(MessageEntry.ELEMENT_KIND) == 2)
                                    {
                                        this.showNotice();
                                        return;
                                    }

                                    if (this.mainElement == 2 && this.getSpirit(this.listSelection).getStat(MessageEntry.ELEMENT_KIND) == 1)
                                    {
                                        this.showNotice();
                                        return;
                                    }
                                }

                                if (this.getSpirit(this.listSelection).getStat(MessageEntry.RANK_KIND) == 3)
                                {
                                    this.pickedRank = 3;
                                }

                                // The list closes and inputPending is set; update clears it and
                                // returns to the menu once the close animation ends.
                                this.listPanel.open = false;

                                if (this.pickedCount == 0)
                                {
                                    this.pickedCount = 1;
                                    this.selectedSlotA = (byte) this.listSelection;
                                    // The battle sprite path is built from the spirit's RACE_KIND,
                                    // and the image is loaded right away for drawing.
                                    this.slotPathA = "/res/battle/role/role"
                                                     + this.getSpirit(this.listSelection).getStat(MessageEntry.RACE_KIND)
                                                     + "/0";
                                    this.spiritImage = null;
                                    this.spiritImage = ResourceLoader.loadImage(this.slotPathA);
                                    this.mainElement = (byte) this.getSpirit(this.listSelection).getStat(MessageEntry.ELEMENT_KIND);
                                }
                                else if (this.pickedCount == 1)
                                {
                                    this.selectedSlotB = (byte) this.listSelection;
                                    this.pickedCount = 2;
                                    this.slotsChanged = true;
                                    this.slotPathB = "/res/battle/role/role"
                                                     + this.getSpirit(this.listSelection).getStat(MessageEntry.RACE_KIND)
                                                     + "/0";
                                    this.secondSpiritImage = null;
                                    this.secondSpiritImage = ResourceLoader.loadImage(this.slotPathB);
                                }

                                this.inputPending = true;
                                return;
                            }
                            break;
                        }
                        case 98:
                        case 128:
                        case 131072:
                        {
                            // Moving past the last visible row scrolls the window down while
                            // spirits remain below, and otherwise clamps at the last row.
                            ++this.level;
                            if (this.visibleRows > this.listCount)
                            {
                                this.visibleRows = (byte) this.listCount;
                            }

                            if (this.level > this.visibleRows - 1)
                            {
                                this.level = (byte) (this.visibleRows - 1);
                                if (this.level + this.topRow < this.listCount - 1)
                                {
                                    ++this.topRow;
                                    return;
                                }
                            }
                            break;
                        }
                        case 8192:
                        {
                            this.listPanel.open = false;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 2:
            {
                switch (key)
                {
                    case 2:
                    case 116:
                    case 65536:
                    {
                        // Scrolling up inserts the newly revealed candidate at the front of
                        // entryList and drops the last entry, keeping visibleItems entries.
                        --this.cursorIndex;
                        if (this.cursorIndex < 0)
                        {
                            this.cursorIndex = 0;
                            if (this.scrollOffset > 0)
                            {
                                --this.scrollOffset;
                                this.entryList.insertElementAt(new ItemEntry(this.getBagItem(Integer.parseInt(
                                        (String) this.candidateIds.elementAt(this.scrollOffset))).getX()), 0);
                                this.entryList.removeElementAt(this.visibleItems);
                                return;
                            }
                        }
                        break;
                    }
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                    {
                        if (this.totalItems != 0)
                        {
                            // Confirming moves to state 10, which freezes the state switch in
                            // update while dialog mode 3 is open.
                            this.selectedIndex = this.cursorIndex + this.scrollOffset;

                            if (this.dialogPanel == null)
                            {
                                this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                                                  ResourceLoader.getImage(this.iconPaths[1]),
                                                                  this.marginLeft + 3,
                                                                  this.panelWidth - 6);
                                this.panelOffset = 4 * (this.lineHeight + 2);
                            }

                            this.dialogPanel.open = true;
                            this.state = 10;
                            this.dialogMode = 3;
                            this.titleLine = this.confirmLabels[0];
                            return;
                        }
                        break;
                    }
                    case 98:
                    case 128:
                    case 131072:
                    {
                        ++this.cursorIndex;

                        if (this.visibleItems > this.totalItems)
                        {
                            this.visibleItems = (byte) this.totalItems;
                        }

                        // Scrolling down appends the entry at visibleItems + scrollOffset - 1
                        // after the increment, which is the new last row; with six rows and
                        // scrollOffset 1 that is candidate 6. The first entry is then dropped.
                        if (this.cursorIndex > this.visibleItems - 1)
                        {
                            this.cursorIndex = (byte) (this.visibleItems - 1);
                            if (this.cursorIndex + this.scrollOffset < this.totalItems - 1)
                            {
                                ++this.scrollOffset;
                                this.entryList.addElement(new ItemEntry(this.getBagItem(Integer.parseInt(
                                        (String) this.candidateIds.elementAt(this.visibleItems + this.scrollOffset - 1)))
                                                                            .getX()));
                                this.entryList.removeElementAt(0);
                                return;
                            }
                        }
                        break;
                    }
                    case 8192:
                    {
                        // The list closes and update returns to the menu once it has fully folded.
                        this.listPanel.open = false;
                        this.visible = true;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private void showNotice()
    {
        // Shows the two-line notice in a full-width panel, reusing an existing panel if one is
        // already present.
        this.dialogMode = 2;
        if (this.dialogPanel == null)
        {
            this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                              ResourceLoader.getImage(this.iconPaths[1]),
                                              this.marginLeft,
                                              this.panelWidth);
            this.panelOffset = 4 * (this.lineHeight + 3);
            this.dialogPanel.open = true;
        }

        this.titleLine = this.fusionNotices[1];
        this.subtitleLine = this.fusionNotices[2];
    }

    private void showMessage(int index)
    {
        // Shows a one-line notice from the menu checks, using a panel 30 pixels narrower on each
        // side.
        this.titleLine = this.fusionNotices[index];
        this.dialogMode = 1;
        if (this.dialogPanel == null)
        {
            this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]),
                                              ResourceLoader.getImage(this.iconPaths[1]),
                                              this.marginLeft + 30,
                                              this.panelWidth - 60);
            this.panelOffset = 4 * (this.lineHeight + 2);
        }
    }

    private void returnSpirits()
    {
        // Returns placed stones to the bag, adding each kind's whole count once and zeroing it so
        // later slots of that kind add nothing; slots main, sub, main with counts 2 and 1 return 2
        // main and 1 sub. The loop stops at the first empty slot, and slotIds itself is not
        // cleared here.
        for (int i = 0; i < 5 && this.slotIds[i] != 0; ++i)
        {
            if (this.slotIds[i] == this.subStoneId && this.subStoneCount != 0)
            {
                this.game.getSpiritBox().addItem(this.slotIds[i], this.subStoneCount);
                this.subStoneCount = 0;
            }
            else if (this.slotIds[i] == this.mainStoneId && this.mainStoneCount != 0)
            {
                this.game.getSpiritBox().addItem(this.slotIds[i], this.mainStoneCount);
                this.mainStoneCount = 0;
            }
        }
    }

    private void reset()
    {
        // Clears both picks, all stone slots and every animation field, so the next fusion starts
        // from phase 0 with the full orbit radius.
        this.subStoneCount = 0;
        this.mainStoneCount = 0;
        this.extraCount = 0;
        this.selectedSlotA = -1;
        this.selectedSlotB = -1;
        this.pickedCount = 0;

        for (int i = 0; i < 5; ++i)
        {
            this.slotIds[i] = 0;
            this.slotOffsets[i] = 0;
        }

        this.centerX = this.viewWidth >> 1;
        this.glowHeight = 0;
        this.effect = null;
        this.mainElement = 0;
        this.pickedRank = 0;
        this.phase = 0;
        this.bobOffset = 0;
        this.slotAX = Display.width >> 2;
        this.slotAY = this.header.y + 50;
        this.slotBX = Display.width - (Display.width >> 2);
        this.slotBY = this.header.y + 50;
        this.orbitRadius = Display.width >> 2;
        this.tickCounter = 0;
        this.firstRun = true;
        this.fusionSucceeded = false;
        this.slideX = 0;
    }

    /**
     * Index into the spirit box's spirit list; after a fusion, selectedSlotA has already been
     * adjusted for B's removal.
     */
    private MessageEntry getSpirit(int index)
    {
        return this.game.getSpiritBox().getSpirit(index);
    }

    private void applyBlend(int elementB, int elementA, int rowA, int rowB,
                            int[] strongStats, int[] weakStats)
    {
        // Same element and same row blend with mode 0, both different blend with mode 2, and a
        // match on only one of the two blends with mode 1.
        if (elementB == elementA && rowA == rowB)
        {
            this.applyBlendRows(strongStats, weakStats, 0);
            return;
        }

        if (elementB != elementA && rowA != rowB)
        {
            this.applyBlendRows(strongStats, weakStats, 2);
            return;
        }

        this.applyBlendRows(strongStats, weakStats, 1);
    }

    private void applyBlendRows(int[] strongStats, int[] weakStats, int mode)
    {
        // These nine attribute ids receive getSpiritStats' values in the same order, from hp to
        // the second resistance; ids 9 and 10 are also written to HP_ATTR and MP_ATTR.
        byte[] statIds = new byte[]{9, 10, 12, 14, 17, 18, 19, 20, 21};
        int value = 0;

        for (int i = 0; i < statIds.length; i++)
        {
            switch (mode)
            {
                case 0:
                    // Mode 0 adds half of the weak stat, so 100 and 40 give 120.
                    value = strongStats[i] + (weakStats[i] >> 1);
                    break;
                case 1:
                    // Mode 1 takes the distance to half of the weak stat, so 100 and 40 give 80; a
                    // result of 0 is raised to 1.
                    if ((value = MathUtil.abs(strongStats[i] - (weakStats[i] >> 1))) == 0)
                    {
                        value = 1;
                    }
                    break;
                case 2:
                    // Mode 2 takes the full difference, so 100 and 40 give 60, again with a floor
                    // of 1.
                    if ((value = MathUtil.abs(strongStats[i] - weakStats[i])) == 0)
                    {
                        value = 1;
                    }
                    break;
                default:
                    break;
            }

            this.getSpirit(this.selectedSlotA).setAttrValue(statIds[i], value);

            if (statIds[i] == 9)
            {
                this.getSpirit(this.selectedSlotA).setAttrValue(MessageEntry.HP_ATTR, value);
            }
            else if (statIds[i] == 10)
            {
                this.getSpirit(this.selectedSlotA).setAttrValue(MessageEntry.MP_ATTR, value);
            }
        }
    }

    private int[] getSpiritStats(int index)
    {
        // Reads nine stats in a fixed order that applyBlendRows pairs with its statIds table.
        int[] stats = new int[9];
        stats[0] = this.getSpirit(index).getHp();
        stats[1] = this.getSpirit(index).getMp();
        stats[2] = this.getSpirit(index).getAttack();
        stats[3] = this.getSpirit(index).getDefense();
        stats[4] = this.getSpirit(index).getMagic();
        stats[5] = this.getSpirit(index).getSpeed();
        stats[6] = this.getSpirit(index).getLuck();
        stats[7] = this.getSpirit(index).getResistA();
        stats[8] = this.getSpirit(index).getResistB();
        return stats;
    }

    private boolean canUseRank(int rankId)
    {
        // A rank is allowed when spirit A meets both its minimum grade and its minimum points.
        Rank rank = new Rank(rankId);

        return rank.getMinGrade() <= this.getSpirit(this.selectedSlotA).getGrade()
               && rank.getMinPoints() <= this.getSpirit(this.selectedSlotA).getPoints();
    }

    private void boostSlot(int boost, int slot)
    {
        // An odd row adds 1 to the boost and an even row adds 2, so boost 4 with an odd row
        // becomes 5; the total always goes to spirit A's BOOST_KIND.
        if (this.getSpirit(slot).getRow() % 2 == 1)
        {
            ++boost;
        }
        else
        {
            boost += 2;
        }

        this.getSpirit(this.selectedSlotA).setAttrValue(MessageEntry.BOOST_KIND, boost);
    }

    final void drawPointer(Graphics g, int x, int y)
    {
        // Stores the position, then draws the pointer with anchor 36, BOTTOM|LEFT, so its
        // lower-left corner sits on the point.
        this.pointerX = x;
        this.pointerY = y;
        g.drawImage(ResourceLoader.getImage(this.iconPaths[4]), this.pointerX, this.pointerY, 36);
    }
}
