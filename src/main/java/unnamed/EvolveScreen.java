/*
 * Runs the spirit evolution screen: a four-entry menu lets the player pick one spirit from the
 * session's spirit box, fill up to five slots with evolution stones taken from the inventory,
 * start the evolution, or leave. Two fields drive it: state selects the menu, spirit list, stone
 * list or evolution sequence, and popupMode layers hint, confirm and result dialogs over that
 * state, with popups taking keys first. handleKey changes these fields and opens panels, and
 * update advances panel closing and the evolution steps each tick. drawExtras paints the result
 * and also steps the animation stages, so update and drawExtras must both run every frame. A
 * successful roll replaces the spirit's entry with a higher form; stones leave the inventory when
 * inserted and are only given back when leaving through the exit path.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.Director;
import engineModule.Display;

public final class EvolveScreen extends BattleHud {
   private GameContext session;
   private ParticleSystem sparks;
   /**
    * Index 1 is the slot frame image and index 0 a horizontal strip of 15-pixel icons; the code
    * clips a 15x15 window and shifts the strip left by 15 per icon index.
    */
   private String[] itemIconPaths = new String[]{"/res/item/icon", "/res/part/ib"};
   /**
    * Indexed directly by a spirit's element value, so the entry order must match the element
    * numbering that evolveTable and finalForms use.
    */
   private String[] elementIconPaths = new String[]{"/res/part/wu", "/res/part/light", "/res/part/dark", "/res/part/fire", "/res/part/thunder", "/res/part/ice", "/res/part/water"};
   private String magicPath = "/res/part/magicZ";
   private String[] buttonPaths = new String[]{"/res/rfont/24", "/res/rfont/7"};
   private String[] selectPrompts = new String[]{"选择你想进化精灵", "选择你想进化的副精灵", "选择进化之石！"};
   /**
    * Looked up by showHint with the index chosen by the menu checks in handleKey.
    */
   private String[] hintTexts = new String[]{"你已选过此精灵！", "请注入进化上位石", "请注入进化下位石。", "请选择精灵！", "请注入进化石！", "请注入进化王位石！"};
   private String[] gemPrompts = new String[]{"确认加入", "不能再注入宝石"};
   private String[] resultTexts;
   private String message;
   private String subMessage;
   private String platformPath;
   /**
    * Indexed [element][branch]; row 0 is empty, so only elements 1 to 6 can take the first-stage
    * path.
    */
   private byte[][] evolveTable;
   /**
    * Second-stage target form per element, used when the spirit's grade before evolving is 2.
    */
   private byte[] finalForms;
   private Image roleImage;
   private Image magicImage;
   /**
    * Stays 0 until a spirit is chosen in the list, then becomes 1; the evolve entry needs it to be
    * at least 1, and the list prompt follows it.
    */
   private byte pickedCount;
   private byte extraStones;
   /**
    * Item types 24, 23 and 33 are set in the constructor, and insertStone switches on the same
    * literal values, so changing one here also needs that switch changed.
    */
   private byte upperStoneType;
   /**
    * upperStones, lowerStones and kingStones count the stones put into slots by type; their sum
    * caps injection at five and feeds the success chance.
    */
   private byte upperStones;
   private byte lowerStoneType;
   private byte lowerStones;
   private byte kingStoneType;
   private byte kingStones;
   /**
    * Five stone slots filled from index 0 upward by insertStone, with 0 meaning empty;
    * refundStones stops at the first empty slot and relies on that order. slotIcons keeps each
    * slot's strip index.
    */
   private int[] slotTypes;
   private int[] slotIcons;
   private int cursorX;
   private int cursorY;
   private int dialogHeight;
   /**
    * Inventory indices of stones, held as decimal strings from findItems and parsed back with
    * Integer.parseInt; null when the box holds none.
    */
   private Vector stoneIds;
   /**
    * itemScroll is the stoneIds index of the first visible row and itemRow the cursor row inside
    * the window, so the chosen stone is itemRow + itemScroll.
    */
   private byte itemScroll;
   private int itemRow;
   private int itemCount;
   private byte visibleItems;
   private int itemIndex;
   private int centerX;
   /**
    * Sliding window of ItemEntry objects for the visible rows only, kept aligned so that element
    * row matches stoneIds[row + itemScroll].
    */
   private Vector itemEntries;
   private AnimationPlayer particleEffect;
   /**
    * Frame 0 to 3 of the magic circle strip, advanced once per update.
    */
   private byte magicFrame;
   private byte roleOffsetY;
   /**
    * Pixels the upper magic circle has risen; update grows it in state 3 up to the role image
    * height, and reaching that height starts animStage 1.
    */
   private int riseOffset;
   private byte clipWidth;
   private byte clipHeight;
   /**
    * 0 is the rising circle, 1 the closing clip and particle effect, 2 the reopening, 3 the roll
    * and result dialog, 4 the success reveal or failure dialog.
    */
   private byte animStage;
   /**
    * How far the role clip has closed from top and bottom; it grows to half the image height in
    * stage 1 and shrinks back to 0 in stage 2.
    */
   private int slideOffset;
   private boolean animDone;
   private String rolePath;
   /**
    * Spirit box indices, held as decimal strings, of the spirits able to evolve; a list row plus
    * topRow maps into it.
    */
   private Vector roleIds;
   private String[] columnLabelPaths;
   private boolean firstRun;
   private boolean succeeded;
   /**
    * Set after a spirit is picked so keys are ignored while the list panel closes; update clears
    * it once the panel is fully shut.
    */
   private boolean inputBlocked;
   /**
    * 0 selects the left button, which inserts the stone, and 1 the right button, which cancels, in
    * the stone confirm dialog.
    */
   private byte confirmChoice;
   /**
    * Spirit box index of the chosen spirit, -1 when none; drawing the role and the result stats
    * needs it to be 0 or above.
    */
   private byte evolveSlot;
   /**
    * 0 none, 1 or 2 message, 3 stone confirm, 4 success dialog, 5 failure dialog, 6 reveal
    * finished and waiting for a key; any value above 0 keeps keys from reaching the state switch
    * in handleKey.
    */
   private byte popupMode;
   private boolean roleChosen;
   private byte roleRank;
   private byte slideOffsetX;
   /**
    * Counts ticks of the success reveal; name, type and points appear once it passes 1, 10 and 20,
    * and after 31 the screen waits for a key.
    */
   private byte revealTicks;
   private String[] resultLabelPaths;

   /**
    * Sets the fixed texts, tables and layout values and builds the header panel; the images drawn
    * later are preloaded by loadResources.
    */
   public EvolveScreen(GameContext context) {
      String[] titles = new String[]{"进化精灵！", "选择需要进化的精灵", "注入进化石", "退出进化界面！"};
      this.resultTexts = new String[]{"进化成功,", "game.example分享", "进化失败!"};
      this.platformPath = "/res/part/fp1";
      // evolution targets per element for the first stage, two possible branches each
      this.evolveTable = new byte[][]{new byte[0], {10, 16}, {11, 17}, {9, 18}, {13, 14}, {12, 15}, {8, 19}};
      byte[] forms = new byte[7];
      forms[1] = 1;
      forms[2] = 2;
      forms[3] = 3;
      forms[4] = 4;
      forms[5] = 6;
      forms[6] = 5;
      this.finalForms = forms;
      this.upperStoneType = 24;
      this.lowerStoneType = 23;
      this.kingStoneType = 33;
      this.slotTypes = new int[5];
      this.slotIcons = new int[5];
      this.centerX = viewWidth >> 1;
      this.roleOffsetY = 5;
      this.clipWidth = 51;
      this.clipHeight = 17;
      this.columnLabelPaths = new String[]{"/res/bfont/0", "/res/bfont/6", "/res/bfont/9"};
      this.firstRun = true;
      this.evolveSlot = -1;
      this.resultLabelPaths = new String[]{"/res/bfont/0", "/res/bfont/32", "/res/bfont/6"};
      this.session = context;
      this.visibleRows = 2;
      this.lineHeight = 18;
      // Panel height is 6 * (18 + 2) = 120 pixels, room for six rows of lineHeight plus 2 spacing.
      this.panelHeight = 6 * (this.lineHeight + 2);
      this.textX = this.marginLeft + 10;
      // Shift binds looser than minus, so this is (viewHeight - 120) / 2 + 16; with viewHeight 320
      // that gives 116.
      this.listTop = (viewHeight - this.panelHeight >> 1) + 16;
      this.lastSlot = 3;
      this.slotPaths = new String[]{"/res/rfont/25", "/res/rfont/3", "/res/rfont/30", "/res/rfont/7"};
      // Leaves marginLeft on the left and twice that on the right; a width of 240 with a margin of
      // 10 gives 210.
      this.panelWidth = viewWidth - this.marginLeft * 3;
      this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
   }

   /**
    * Preloads every image path the screen draws and keeps the magic circle strip in magicImage,
    * because drawExtras reads its width for frame offsets.
    */
   public final void loadResources() {
      ResourceLoader.loadImage("/res/rfont/25");
      ResourceLoader.loadImages(this.slotPaths);
      ResourceLoader.loadImages(this.itemIconPaths);
      ResourceLoader.loadImages(this.elementIconPaths);
      ResourceLoader.loadImages(this.valueFontPaths);
      ResourceLoader.loadImages(this.buttonPaths);
      this.magicImage = ResourceLoader.loadImage(this.magicPath);
      ResourceLoader.loadImage(this.platformPath);
      ResourceLoader.loadImages(this.columnLabelPaths);
      ResourceLoader.loadImages(this.resultLabelPaths);
   }

   /**
    * Returns the inventory stack at an index; its getX is used as the item type and its getY as
    * the number shown beside each stone.
    */
   private Mover2 getStack(int index) {
      return this.session.getSpiritBox().getItemStack(index);
   }

   private ItemEntry itemEntry(int index) {
      return (ItemEntry)this.itemEntries.elementAt(index);
   }

   /**
    * Rebuilds the stone list for state 2 from the three stone types, showing at most six rows:
    * with 8 stones visibleItems stays 6, with 3 it becomes 3, and with null from findItems it is
    * 0. Only the first visibleItems entries go into itemEntries, and scrolling in handleKey adds
    * and drops entries to keep that window.
    */
   private void loadStoneList() {
      this.visibleItems = 6;
      this.itemScroll = 0;
      this.itemRow = 0;
      this.itemCount = 0;
      this.stoneIds = this.session.getSpiritBox().findItems(this.lowerStoneType, this.upperStoneType, this.kingStoneType);
      if(this.stoneIds != null) {
         this.itemCount = this.stoneIds.size();
      } else {
         this.visibleItems = 0;
      }

      if(this.visibleItems > this.itemCount) {
         this.visibleItems = (byte)this.itemCount;
      }

      if(this.itemEntries == null) {
         this.itemEntries = new Vector();
      }

      // Cleared on each call so rows left over from an earlier opening do not shift the window.
      this.itemEntries.removeAllElements();

      for(int row = 0; row < this.visibleItems; ++row) {
         this.itemEntries.addElement(new ItemEntry(this.getStack(Integer.parseInt((String)this.stoneIds.elementAt(row))).getX()));
      }

   }

   /**
    * Paints the platform, magic circles, role, result stats and stone slots, then the list for the
    * current state and any popup. It also advances slideOffset and animStage, so the evolution
    * animation only moves while this is called.
    */
   final void drawExtras(Graphics g) {
      // Anchor 33 is HCENTER | BOTTOM; slideOffsetX pushes the platform and the role left during
      // the success reveal.
      g.drawImage(ResourceLoader.getImage(this.platformPath), this.centerX - this.slideOffsetX, this.header.centerY + this.roleOffsetY + 20, 33);
      // Lower magic circle: the strip holds four frames, each a quarter of its width, and the
      // 51x17 clip shows frame magicFrame by shifting the strip left by frame * width / 4.
      if(this.animStage < 3) {
         g.setClip(this.centerX - 25, this.header.centerY + this.roleOffsetY - 8 - this.slideOffset, this.clipWidth, this.clipHeight);
         g.drawImage(this.magicImage, this.centerX - 25 - (this.magicImage.getWidth() >> 2) * this.magicFrame, this.header.centerY - 8 + this.roleOffsetY - this.slideOffset, 0);
         TextRenderer.resetClip(g);
      }

      if(this.animStage == 1 && this.roleImage != null) {
         // The clip closes from top and bottom by slideOffset each; with a 40-pixel role its
         // height goes 50, 48 and so on down to 10 when slideOffset reaches 20.
         g.setClip(this.centerX - this.roleImage.getWidth(), this.header.centerY - this.roleImage.getHeight() + this.roleOffsetY + this.slideOffset - 4, this.roleImage.getWidth() << 1, this.roleImage.getHeight() + 10 - (this.slideOffset << 1));
         if(this.slideOffset != this.roleImage.getHeight() >> 1) {
            ++this.slideOffset;
            if(this.evolveSlot >= 0) {
               g.drawImage(this.roleImage, this.centerX, this.header.centerY + this.roleOffsetY + 4, 33);
            }
         } else {
            // Once the clip is fully closed the particle effect plays; it is created on first use
            // here and cleared when stage 2 ends, so a later run starts a fresh one.
            if(this.particleEffect == null) {
               this.particleEffect = new AnimationPlayer(0);
            }

            TextRenderer.resetClip(g);
            this.particleEffect.render(g, 0, Display.height >> 1);
            if(this.particleEffect.isFinished()) {
               this.animStage = 2;
            }
         }
      } else if(this.animStage == 2) {
         // Stage 2 reopens the same clip one pixel per frame, and the role is drawn inside it by
         // the check after this block.
         g.setClip(this.centerX - this.roleImage.getWidth(), this.header.centerY - this.roleImage.getHeight() + this.roleOffsetY + this.slideOffset - 4, this.roleImage.getWidth() << 1, this.roleImage.getHeight() + 10 - (this.slideOffset << 1));
         --this.slideOffset;
         if(this.slideOffset == 0) {
            this.animStage = 3;
            this.particleEffect = null;
         }
      }

      // In stage 1 the role is drawn only inside the closing branch above, so this check skips
      // that stage.
      if(this.evolveSlot >= 0 && this.animStage != 1) {
         g.drawImage(this.roleImage, this.centerX - this.slideOffsetX, this.header.centerY + this.roleOffsetY + 4, 33);
      }

      // Stats of the evolved spirit appear one after another as revealTicks passes 1, 10 and 20,
      // each row lineHeight + 3 pixels lower.
      if(this.revealTicks > 1) {
         this.drawLabeledIcon(g, ResourceLoader.getImage(this.resultLabelPaths[0]), this.getSpirit(this.evolveSlot).getName(), (viewWidth >> 1) - 20, this.header.y + 2 * (this.lineHeight + 3) - 20, 0, -3);
      }

      if(this.revealTicks > 10) {
         this.drawLabeledIcon(g, ResourceLoader.getImage(this.resultLabelPaths[1]), this.getSpirit(this.evolveSlot).getTypeName(), (viewWidth >> 1) - 20, this.header.y + 3 * (this.lineHeight + 3) - 20, 0, -2);
      }

      if(this.revealTicks > 20) {
         this.drawBadgeRow(g, ResourceLoader.getImage(this.resultLabelPaths[2]), ResourceLoader.getImage(this.valueFontPaths[0]), new StringBuffer(String.valueOf(this.getSpirit(this.evolveSlot).getPoints())).toString(), (viewWidth >> 1) - 20, this.header.y + 4 * (this.lineHeight + 3) - 20, 2, 16, null);
      }

      // animDone lets update in state 3 go on past the rising step to the sparks and the roll.
      if(this.animStage == 3) {
         this.animDone = true;
      }

      // Upper magic circle rises with riseOffset and plays the frames in reverse order, 3 -
      // magicFrame.
      if(this.animStage < 3) {
         if(this.riseOffset > 0) {
            g.setClip(this.centerX - 25, this.header.centerY + this.roleOffsetY - this.riseOffset - 8 + this.slideOffset, this.clipWidth, this.clipHeight);
            g.drawImage(this.magicImage, this.centerX - 25 - (this.magicImage.getWidth() >> 2) * (3 - this.magicFrame), this.header.centerY - 8 + this.roleOffsetY - this.riseOffset + this.slideOffset, 0);
            TextRenderer.resetClip(g);
         }
      }

      // Stage 1 starts once the upper circle has risen by the full role height; animDone keeps it
      // from restarting after stage 3.
      if(!this.animDone && this.roleImage != null && this.riseOffset == this.roleImage.getHeight() && this.animStage == 0) {
         this.animStage = 1;
      }

      // Five slot frames spaced viewWidth / 6 apart; a filled slot also shows its stone icon,
      // clipped to 15x15 from the icon strip at slotIcons.
      for(int slot = 0; slot < 5; ++slot) {
         g.drawImage(ResourceLoader.getImage(this.itemIconPaths[1]), 8 + viewWidth / 6 - this.iconSize + viewWidth / 6 * slot, this.header.y + (this.header.extent << 1) - this.iconSize - 10, 0);
         if(this.slotTypes[slot] != 0) {
            g.setClip(8 + viewWidth / 6 - this.iconSize + viewWidth / 6 * slot + 3, this.header.y + (this.header.extent << 1) - this.iconSize + 3 - 10, 15, 15);
            g.drawImage(ResourceLoader.getImage(this.itemIconPaths[0]), 8 + viewWidth / 6 - this.iconSize + viewWidth / 6 * slot + 3 - 15 * this.slotIcons[slot], this.header.y + (this.header.extent << 1) - this.iconSize + 3 - 10, 0);
            TextRenderer.resetClip(g);
         }
      }

      if(this.sparks != null) {
         this.sparks.render(g);
      }

      TextRenderer.resetClip(g);
      // The pointer target comes from contentX and contentY, which update sets from the menu
      // position or from the list cursor.
      switch(this.state) {
      case 0:
         this.drawPointer(g, this.contentX, this.contentY + 5);
         break;
      case 1:
         this.paintRoleList(g);
         this.drawPointer(g, this.contentX, this.contentY + 5);
         break;
      case 2:
         this.paintItemList(g);
         this.drawPointer(g, this.contentX, this.contentY + 5);
      }

      // Popups paint last so they cover the lists; their text is drawn only when drawFrame returns
      // false.
      switch(this.popupMode) {
      case 1:
      case 2:
         if(!this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
            g.setColor(8464399);
            if(this.popupMode == 1) {
               // Anchor 33 puts the message's bottom centre at the screen middle; in mode 2 the
               // second line hangs from the middle with anchor 17, HCENTER | TOP.
               g.drawString(this.message, viewWidth >> 1, viewHeight >> 1, 33);
            } else if(this.popupMode == 2) {
               g.drawString(this.message, viewWidth >> 1, (viewHeight >> 1) - 1, 33);
               g.drawString(this.subMessage, viewWidth >> 1, (viewHeight >> 1) + 1, 17);
            }
         }
         break;
      case 3:
      case 4:
      case 5:
         this.paintConfirm(g);
         // Only the confirm dialog, mode 3, gets a pointer; the result dialogs have none.
         if(this.popupMode < 4) {
            this.drawPointer(g, this.contentX, this.contentY);
         }
      }

   }

   /**
    * Draws the list of spirits able to evolve from roleIds, rows topRow to topRow + visibleRows -
    * 1, each with element icon, name and grade-points text, and the chosen spirit's row in red
    * (0xFF0000). It also stores the cursor row's position in cursorX and cursorY for update to
    * copy into the pointer.
    */
   private void paintRoleList(Graphics g) {
      if(!this.listPanel.drawFrame(g, this.panelHeight, this.headerHeight)) {
         g.drawImage(ResourceLoader.getImage(this.columnLabelPaths[0]), this.marginLeft + (this.spacing << 1) + 6, this.listPanel.y + (this.lineHeight >> 1), 20);
         g.drawImage(ResourceLoader.getImage(this.columnLabelPaths[1]), this.marginLeft + this.panelWidth - (this.spacing << 2) - this.spacing - 3, this.listPanel.y + (this.lineHeight >> 1), 20);
         g.setColor(8464399);
         if(this.listCount == 0) {
            g.drawString(this.emptyLabel, viewWidth >> 1, viewHeight >> 1, 33);
         } else {
            for(int row = 0; row < this.visibleRows; ++row) {
               if(row == this.level) {
                  this.cursorX = this.marginLeft + this.panelWidth - 40;
                  this.cursorY = this.listPanel.y + (this.lineHeight << 1) + row * (this.lineHeight + 2) + 8;
               }

               if(row + this.topRow == this.evolveSlot) {
                  g.setColor(16711680);
               } else {
                  g.setColor(8464399);
               }

               TextRenderer.resetClip(g);
               this.drawLabeledIcon(g, ResourceLoader.getImage(this.elementIconPaths[this.getSpirit(this.getRoleId(row + this.topRow)).getElement()]), this.getSpirit(this.getRoleId(row + this.topRow)).getName(), this.textX - 2, this.listPanel.y + 6 + row * (this.lineHeight + 2) + this.lineHeight + 8, -4, -4);
               // Shows grade and points joined with a dash, such as 2-9, in the number font.
               TextRenderer.drawNumber(g, ResourceLoader.getImage(this.valueFontPaths[0]), this.marginLeft + this.panelWidth - (this.spacing << 2) - this.spacing + 5 + (this.badgeWidth << 1), this.listPanel.y + 8 + row * (this.lineHeight + 2) + this.lineHeight + 8, this.badgeWidth, this.badgeHeight, 2, new StringBuffer(String.valueOf(this.getSpirit(this.getRoleId(row + this.topRow)).getGrade())).append("-").append(this.getSpirit(this.getRoleId(row + this.topRow)).getPoints()).toString());
            }

            // The bar is drawn only when the list overflows, which also keeps the divisor
            // listCount - visibleRows above 0; with a 120-pixel panel, 7 spirits and 5 rows,
            // topRow 1 gives 80 * 1 / 2 = 40 pixels down.
            if(this.listCount > this.visibleRows) {
               this.drawScrollBar(g, this.marginLeft + this.panelWidth, this.listPanel.y, this.panelHeight, this.listPanel.centerY - (this.panelHeight >> 1) + (this.panelHeight - 40) * this.topRow / (this.listCount - this.visibleRows));
            }

         }
      }
   }

   /**
    * Draws the stone list window: row r takes its icon and name from itemEntries[r] and its count
    * from the stack at stoneIds[r + itemScroll], so both sources must stay aligned by the
    * scrolling code in handleKey.
    */
   private void paintItemList(Graphics g) {
      if(!this.listPanel.drawFrame(g, this.panelHeight, this.headerHeight)) {
         g.setColor(8464399);
         g.drawString(this.message, viewWidth >> 1, this.listPanel.y + 8, 17);
         if(this.itemCount == 0) {
            g.drawString(this.emptyLabel, viewWidth >> 1, viewHeight >> 1, 33);
         } else {
            for(int row = 0; row < this.visibleItems; ++row) {
               if(row == this.itemRow) {
                  this.cursorX = this.marginLeft + this.panelWidth - 40;
                  this.cursorY = this.listPanel.y + (this.lineHeight << 1) + row * (this.lineHeight + 2) + 8;
               }

               g.setColor(8464399);
               g.drawImage(ResourceLoader.getImage(this.itemIconPaths[1]), this.marginLeft + 10, this.listPanel.y + 8 + row * (this.iconSize + 2) + this.lineHeight + 8, 0);
               g.setClip(this.listPanel.x + 13, this.listPanel.y + 4 + row * (this.iconSize + 2) + this.iconSize + 8 + 3, 15, 15);
               // ICON is 1-based, so 1 is subtracted to get the strip offset; icon 3 shifts the
               // strip 30 pixels left.
               g.drawImage(ResourceLoader.getImage(this.itemIconPaths[0]), this.listPanel.x + 13 - 15 * (this.itemEntry(row).getValue(ItemEntry.ICON) - 1), this.listPanel.y + 4 + row * (this.iconSize + 2) + this.iconSize + 8 + 3, 0);
               TextRenderer.resetClip(g);
               g.drawString(this.itemEntry(row).getName(), this.listPanel.x + (this.iconSize << 1), this.listPanel.y + 10 + row * (this.iconSize + 2) + this.iconSize, 0);
               TextRenderer.drawNumber(g, ResourceLoader.getImage(this.valueFontPaths[0]), this.listPanel.x + this.listPanel.width - (this.spacing << 1), this.listPanel.y + 2 + row * (this.iconSize + 2) + this.iconSize + 8, this.badgeWidth, this.badgeHeight, 4, new StringBuffer().append(this.getStack(Integer.parseInt((String)this.stoneIds.elementAt(row + this.itemScroll))).getY()).toString());
            }

            if(this.itemCount > this.visibleItems) {
               this.drawScrollBar(g, this.marginLeft + this.panelWidth, this.listPanel.y, this.panelHeight, this.listPanel.centerY - (this.panelHeight >> 1) + (this.panelHeight - 40) * this.itemScroll / (this.itemCount - this.visibleItems));
            }

         }
      }
   }

   /**
    * Mode 4 shows the success texts, mode 5 the failure text near the top of the dialog, and mode
    * 3 the chosen stone's name with the confirm prompt and two buttons, with the highlight image
    * drawn over the side confirmChoice selects.
    */
   private void paintConfirm(Graphics g) {
      if(!this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
         g.setColor(8464399);
         if(this.popupMode == 4) {
            g.drawString(this.message, viewWidth >> 1, (viewHeight >> 1) - 2, 33);
            g.drawString(this.subMessage, viewWidth >> 1, (viewHeight >> 1) + 2, 17);
         } else if(this.popupMode == 5) {
            g.drawString(this.message, viewWidth >> 1, this.dialogPanel.y + this.lineHeight, 17);
            g.drawString(this.subMessage, viewWidth >> 1, this.dialogPanel.y + (this.lineHeight << 1), 17);
         } else {
            g.drawString(this.itemEntry(this.itemRow).getName(), viewWidth >> 1, (viewHeight >> 1) - 2, 33);
            g.drawString(this.message, viewWidth >> 1, (viewHeight >> 1) + 2, 17);

            for(int pass = 0; pass < 2; ++pass) {
               // Button backgrounds sit at the dialog's left edge with anchor 0 and at its right
               // edge with anchor 24, TOP | RIGHT.
               g.drawImage(ResourceLoader.getImage(this.iconPaths[2]), this.dialogPanel.x + 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 0);
               g.drawImage(ResourceLoader.getImage(this.iconPaths[2]), this.dialogPanel.x + this.dialogPanel.width - 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 24);
               if(1 == this.confirmChoice) {
                  g.drawImage(ResourceLoader.getImage(this.iconPaths[3]), this.dialogPanel.x + this.dialogPanel.width - 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 24);
               } else {
                  g.drawImage(ResourceLoader.getImage(this.iconPaths[3]), this.dialogPanel.x + 5, this.dialogPanel.y + (this.dialogPanel.extent << 1) - 5, 0);
               }

               g.drawImage(ResourceLoader.getImage(this.buttonPaths[0]), this.dialogPanel.x + 5 + this.iconOffsetX, this.dialogPanel.y + (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 0);
               g.drawImage(ResourceLoader.getImage(this.buttonPaths[1]), this.dialogPanel.x + this.dialogPanel.width - 5 - this.iconOffsetX, this.dialogPanel.y + (this.dialogPanel.extent << 1) - this.iconOffsetY + 5, 24);
            }

         }
      }
   }

   /**
    * Ticks once per frame: cycles magicFrame, runs the step for the current state, then the step
    * for the current popup. The menu and list states track pointer positions and watch for panels
    * to finish closing, while state 3 runs the evolution.
    */
   public final void update() {
      if(this.magicFrame == 3) {
         this.magicFrame = 0;
      } else {
         ++this.magicFrame;
      }

      switch(this.state) {
      case 0:
         // The screen leaves only after the header has finished closing; pushPanel(null) and
         // releaseAll drop the screen and its images, and the stone ids are cleared.
         if(!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
            if(this.stoneIds != null) {
               this.stoneIds.removeAllElements();
            }

            this.stoneIds = null;
            MapScreen.drawMode = 0;
         }

         this.contentX = this.drawX;
         this.contentY = this.drawY;
         break;
      case 1:
         this.contentX = this.cursorX;
         this.contentY = this.cursorY;
         // When the list has fully closed, return to the menu and discard the panel so the next
         // opening builds a new one; this also releases the input block set after a pick.
         if(!this.listPanel.open && this.listPanel.extent <= 0) {
            this.state = 0;
            this.listPanel = null;
            this.inputBlocked = false;
         }
         break;
      case 2:
         this.contentX = this.cursorX;
         this.contentY = this.cursorY;
         if(!this.listPanel.open && this.listPanel.extent <= 0) {
            this.state = 0;
            this.listPanel = null;
            this.inputBlocked = false;
         }
         break;
      case 3:
         // First the upper circle rises a pixel per tick up to the role height; drawExtras then
         // carries the animation through stages 1 to 3 and sets animDone.
         if(this.roleImage != null && this.riseOffset < this.roleImage.getHeight()) {
            ++this.riseOffset;
         } else if(this.animDone) {
            if(this.sparks == null) {
               this.sparks = new ParticleSystem(50, viewWidth >> 1, viewHeight >> 1);
            }

            // The roll waits until the spark burst created here has no particles left.
            if(this.sparks != null && this.sparks.particles.size() == 0) {
               switch(this.animStage) {
               case 3:
                  // firstRun makes the roll and the form change happen only once; later ticks in
                  // stage 3 only check the dialog.
                  if(this.firstRun) {
                     // success chance in percent; a king stone guarantees success
                     int chance = this.getSpirit(this.evolveSlot).getStrength() / this.getSpirit(this.evolveSlot).getGrade() + (this.upperStones << 2) + (this.lowerStones << 1);
                     if(this.kingStones > 0) {
                        chance = 100;
                     }

                     // The roll is randomInt(100) + 1 compared against chance, so a higher chance
                     // lets more rolls pass.
                     if(MathUtil.randomInt(100) + 1 <= chance) {
                        // A spirit with this one specific name is swapped for the fixed entry
                        // MessageEntry(2, 7) instead of following the grade path.
                        if(this.getSpirit(this.evolveSlot).getName().equals("莉莉丝")) {
                           this.session.getSpiritBox().getActiveSpirits().setElementAt(new MessageEntry(2, 7), this.evolveSlot);
                        } else {
                           // The old grade picks the target: grade 1 uses evolveTable with a
                           // branch from randomInt(2) indexing the element's two-entry row, so
                           // element 3 with branch 1 gives form 18, while grade 2 uses finalForms;
                           // any other grade only gets the stat changes.
                           int oldLevel = this.getSpirit(this.evolveSlot).getGrade();
                           this.getSpirit(this.evolveSlot).setGrade(oldLevel + 1);
                           this.getSpirit(this.evolveSlot).setPoints(1);
                           this.getSpirit(this.evolveSlot).setRest(0);
                           int branch = MathUtil.randomInt(2);
                           short spiritId = this.getSpirit(this.evolveSlot).getStat(MessageEntry.ATTR_ID);
                           byte form;
                           switch(oldLevel) {
                           case 1:
                              form = this.evolveTable[this.getSpirit(this.evolveSlot).getElement()][branch];
                              this.session.getSpiritBox().getActiveSpirits().setElementAt(new MessageEntry(spiritId, form), this.evolveSlot);
                              break;
                           case 2:
                              form = this.finalForms[this.getSpirit(this.evolveSlot).getElement()];
                              this.session.getSpiritBox().getActiveSpirits().setElementAt(new MessageEntry(spiritId, form), this.evolveSlot);
                           }
                        }

                        // The role image is reloaded from the new entry's race so that the reveal
                        // shows the evolved look.
                        this.rolePath = new StringBuffer("/res/battle/role/role").append(this.getSpirit(this.evolveSlot).getStat(MessageEntry.RACE_KIND)).append("/0").toString();
                        this.roleImage = null;
                        this.roleImage = ResourceLoader.loadImage(this.rolePath);
                        this.succeeded = true;
                     } else {
                        // A failed roll still sets rest to 0, and the stones in the slots are
                        // later cleared by reset without being given back.
                        this.session.getSpiritBox().getSpirit(this.evolveSlot).setRest(0);
                        this.succeeded = false;
                     }

                     this.firstRun = false;
                     this.particleEffect = null;
                  }

                  // Success opens the result dialog once, as popupMode 4, and closing it moves
                  // animStage to 4 in the popup step below; failure goes straight to stage 4.
                  if(this.succeeded) {
                     if(this.dialogPanel == null) {
                        this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
                        this.dialogHeight = 3 * (this.lineHeight + 3);
                        this.dialogPanel.open = true;
                        this.message = this.resultTexts[0];
                        this.subMessage = this.resultTexts[1];
                        this.popupMode = 4;
                     }
                  } else {
                     this.animStage = 4;
                  }
                  break;
               case 4:
                  if(this.succeeded) {
                     // Success reveal: slide the role left 4 pixels per tick up to a quarter of
                     // the width, then count revealTicks up to 31, then wait for a key in
                     // popupMode 6.
                     if(this.slideOffsetX < viewWidth >> 2) {
                        this.slideOffsetX += 4;
                     } else if(this.revealTicks <= 30) {
                        ++this.revealTicks;
                     } else {
                        this.popupMode = 6;
                        this.state = 10;
                     }
                  } else {
                     // Failure shows the failure text in popupMode 5 and waits for a key.
                     if(this.dialogPanel == null) {
                        this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
                        this.dialogHeight = 3 * (this.lineHeight + 3);
                        this.dialogPanel.open = true;
                     }

                     this.message = this.resultTexts[2];
                     this.subMessage = "";
                     this.popupMode = 5;
                     this.state = 10;
                  }
               }
            }
         }
         break;
      // State 4 returns to the menu once the list panel has fully closed, like the list states,
      // but leaves inputBlocked as it is.
      case 4:
         if(!this.listPanel.open && this.listPanel.extent <= 0) {
            this.listPanel = null;
            this.state = 0;
         }
      }

      switch(this.popupMode) {
      case 1:
      case 2:
         // When a message dialog has closed it is dropped; state 0 stays, and any other state goes
         // back to the spirit list.
         if(!this.dialogPanel.open && this.dialogPanel.extent <= 0) {
            this.popupMode = 0;
            this.dialogPanel = null;
            if(this.state != 0) {
               this.state = 1;
            }
         }
         break;
      case 3:
         // The pointer sits over the left button for choice 0 and over the right one for 1; after
         // the dialog closes, cancel returns to the stone list while insert returns to the menu
         // and drops the list.
         if(this.confirmChoice == 0) {
            this.contentX = this.dialogPanel.x + 5 + this.layoutPad;
         } else {
            this.contentX = this.dialogPanel.x + this.dialogPanel.width - 5;
         }

         this.contentY = this.dialogPanel.y + (this.dialogPanel.extent << 1);
         if(!this.dialogPanel.open && this.dialogPanel.extent <= 0) {
            this.dialogPanel = null;
            this.popupMode = 0;
            if(this.confirmChoice == 1) {
               this.state = 2;
            } else {
               this.state = 0;
               this.listPanel = null;
            }
         }
         break;
      case 4:
      case 5:
         // Closing the success dialog in stage 3 starts the reveal; in any other stage the screen
         // returns to the menu.
         if(this.dialogPanel != null && !this.dialogPanel.open && this.dialogPanel.extent <= 0) {
            this.dialogPanel = null;
            if(this.animStage == 3) {
               this.animStage = 4;
            } else {
               this.state = 0;
            }

            this.popupMode = 0;
         }
      }

      // State 11, set when the reveal is dismissed, lasts until the end of this tick and then
      // becomes the menu.
      if(this.state == 11) {
         this.state = 0;
      }

   }

   /**
    * Handles one key press: an open popup consumes the key first, and a popup still open
    * afterwards stops the key from reaching the state switch. Key codes are grouped by the action
    * they trigger, with several codes in each group doing the same thing.
    */
   public final void handleKey(int key) {
      if(this.inputBlocked) {
         return;
      }

      switch(this.popupMode) {
      case 1:
      case 2:
         // Any key closes a message dialog; update clears popupMode once it has shut.
         this.dialogPanel.open = false;
         break;
      case 3:
         switch(key) {
         case 8:
         case 102:
         case 262144:
            if(this.confirmChoice > 0) {
               this.confirmChoice = 0;
            }
            break;
         case 16:
         case 103:
         case 4096:
         case 32768:
            // With cancel selected the dialog is only closed, and update then returns to the stone
            // list.
            if(this.confirmChoice == 1) {
               this.dialogPanel.open = false;
               break;
            }

            // itemIndex was set to itemRow + itemScroll when the dialog opened; the stack's type
            // picks which counter insertStone raises.
            int itemId = Integer.parseInt((String)this.stoneIds.elementAt(this.itemIndex));
            int type = this.getStack(itemId).getX();
            if(type == this.upperStoneType) {
               this.insertStone(this.upperStoneType, itemId);
            } else if(type == this.lowerStoneType) {
               this.insertStone(this.lowerStoneType, itemId);
            } else if(type == this.kingStoneType) {
               this.insertStone(this.kingStoneType, itemId);
            }

            this.dialogPanel.open = false;
            this.visible = true;
            break;
         case 32:
         case 104:
         case 524288:
            if(this.confirmChoice != 1) {
               this.confirmChoice = 1;
            }
            break;
         // This key selects cancel and closes the dialog in one step.
         case 8192:
            this.dialogPanel.open = false;
            this.confirmChoice = 1;
         }
         break;
      case 4:
      case 5:
      case 6:
         // During stage 3 only the success dialog, mode 4, reacts, by closing; in stage 4 a key
         // ends the reveal (mode 6) or the failure dialog (mode 5) and clears all picks and stones
         // with reset.
         if(this.animStage != 3) {
            if(this.animStage == 4) {
               if(this.popupMode == 6) {
                  this.reset();
                  this.popupMode = 0;
                  this.state = 11;
                  this.dialogPanel = null;
               } else if(this.popupMode == 5) {
                  this.reset();
                  this.popupMode = 0;
                  this.state = 0;
                  this.dialogPanel.open = false;
               }
            }
         } else if(this.popupMode == 4) {
            this.dialogPanel.open = false;
         }
      }

      if(this.popupMode > 0) {
         return;
      }

      switch(this.state) {
      case 0:
         switch(key) {
         case 8:
         case 102:
         case 262144:
            // menuIndex moves between 0 and lastSlot, which is 3.
            if(this.menuIndex > 0) {
               --this.menuIndex;
               this.scrollOffset = 0;
            }
            return;
         case 16:
         case 103:
         case 4096:
         case 32768:
            this.blinkCounter = 12;
            // Evolve entry: without a picked spirit it shows hint 3, with no stones hint 4, and
            // with roleRank 5 hint 5; otherwise state 3 starts the animation in update.
            if(this.menuIndex == 0) {
               if(this.pickedCount >= 1) {
                  if(0 + this.upperStones + this.lowerStones + this.kingStones == 0) {
                     this.showHint(4);
                  } else if(this.roleRank == 5) {
                     this.showHint(5);
                  } else if(this.roleRank == 5) {
                     this.showHint(1);
                  } else if(this.roleRank == 5) {
                     this.showHint(2);
                  } else {
                     this.state = 3;
                  }
               } else {
                  this.showHint(3);
               }
               return;
            }

            // Spirit entry: rebuilds roleIds and opens the spirit list with up to five rows.
            if(this.menuIndex == 1) {
               this.visibleRows = 5;
               this.topRow = 0;
               this.level = 0;
               this.listCount = 0;
               if(this.roleIds != null) {
                  this.roleIds.removeAllElements();
               }

               // list the spirits that are still able to evolve
               for(int index = 0; index < this.session.getSpiritBox().getSpiritCount(); ++index) {
                  // A spirit can evolve only with loyalty exactly 100, points exactly 9 and a
                  // grade other than 3.
                  if(this.getSpirit(index).getLoyalty() == 100 && this.getSpirit(index).getPoints() == 9 && this.getSpirit(index).getGrade() != 3) {
                     if(this.roleIds == null) {
                        this.roleIds = new Vector();
                     }

                     this.roleIds.addElement(new StringBuffer(String.valueOf(index)).toString());
                     ++this.listCount;
                  }
               }

               if(this.visibleRows > this.listCount) {
                  this.visibleRows = (byte)this.listCount;
               }

               this.state = 1;
               // A new panel is built only when none is left from before, and reopening then
               // clears an earlier pick so the new choice replaces it.
               if(this.listPanel == null) {
                  this.listPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
                  this.listPanel.centerY = (viewHeight >> 1) + this.lineHeight;
                  if(this.roleChosen) {
                     this.roleChosen = false;
                     this.evolveSlot = -1;
                     this.pickedCount = 0;
                     this.roleRank = 0;
                  }
               }

               this.listPanel.open = true;
               this.cursorX = this.marginLeft + this.panelWidth - 40;
               // Places the cursor on the first list row.
               this.cursorY = this.listPanel.centerY - (this.panelHeight >> 1) + (this.lineHeight << 1) + 14;
               this.message = null;
               if(this.pickedCount == 0) {
                  this.message = this.selectPrompts[0];
               } else if(this.pickedCount == 1) {
                  this.message = this.selectPrompts[1];
               }

               // Resets the animation so that a new pick starts from stage 0.
               this.animStage = 0;
               this.slideOffset = 0;
               return;
            }

            if(this.menuIndex == 2) {
               // Five stones fill all slots, so further stones are refused with a message.
               if(this.lowerStones + this.upperStones + this.kingStones >= 5) {
                  this.message = this.gemPrompts[1];
                  this.popupMode = 1;
                  if(this.dialogPanel == null) {
                     this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft + 30, this.panelWidth - 60);
                     this.dialogHeight = 4 * (this.lineHeight + 2);
                  }
                  return;
               }

               this.loadStoneList();
               this.state = 2;
               if(this.listPanel == null) {
                  this.listPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
                  this.listPanel.centerY = (viewHeight >> 1) + this.lineHeight;
               }

               this.message = this.selectPrompts[2];
               this.cursorX = this.marginLeft + this.panelWidth - 40;
               this.cursorY = this.listPanel.centerY - this.listPanel.extent + (this.lineHeight << 1) + 8;
               return;
            }

            // The exit entry, like the back key 8192, falls through to close the header and refund
            // the stones; update then leaves once the header has shut.
            if(this.menuIndex != 3) {
               return;
            }
            break;
         case 32:
         case 104:
         case 524288:
            if(this.menuIndex < this.lastSlot) {
               ++this.menuIndex;
               this.scrollOffset = 0;
            }
            return;
         case 8192:
            break;
         default:
            return;
         }

         this.header.open = false;
         this.refundStones();
         break;
      case 1:
         if(this.popupMode <= 0) {
            switch(key) {
            case 2:
            case 116:
            case 65536:
               // Moving up past row 0 scrolls the window up by one when it is not already at the
               // top.
               --this.level;
               if(this.level < 0) {
                  this.level = 0;
                  if(this.topRow > 0) {
                     --this.topRow;
                  }
               }
               break;
            case 16:
            case 103:
            case 4096:
            case 32768:
               // Needs a non-empty active list and at least one entry; a rank-3 spirit sets
               // roleRank to 3.
               if(!this.session.getSpiritBox().getActiveSpirits().isEmpty() && this.listCount != 0) {
                  this.selectedIndex = this.level + this.topRow;
                  if(this.getSpirit(this.getRoleId(this.selectedIndex)).getStat(MessageEntry.RANK_KIND) == 3) {
                     this.roleRank = 3;
                  }

                  this.listPanel.open = false;
                  // Stores the pick and loads its battle image for the animation.
                  if(this.pickedCount == 0) {
                     this.pickedCount = 1;
                     this.evolveSlot = (byte)this.getRoleId(this.selectedIndex);
                     this.rolePath = new StringBuffer("/res/battle/role/role").append(this.getSpirit(this.getRoleId(this.selectedIndex)).getStat(MessageEntry.RACE_KIND)).append("/0").toString();
                     this.roleImage = null;
                     this.roleImage = ResourceLoader.loadImage(this.rolePath);
                     this.getSpirit(this.getRoleId(this.selectedIndex));
                     this.roleChosen = true;
                  }

                  this.inputBlocked = true;
               }
               break;
            case 8192:
               this.listPanel.open = false;
               break;
            case 98:
            case 128:
            case 131072:
               // Moving down clamps at the last visible row and then scrolls while rows remain;
               // with 7 spirits and 5 rows, topRow stops at 2, where 4 + 2 = 6 is the last index.
               ++this.level;
               if(this.visibleRows > this.listCount) {
                  this.visibleRows = (byte)this.listCount;
               }

               if(this.level > this.visibleRows - 1) {
                  this.level = (byte)(this.visibleRows - 1);
                  if(this.level + this.topRow < this.listCount - 1) {
                     ++this.topRow;
                  }
               }
            }
         }
         break;
      case 2:
         switch(key) {
         case 2:
         case 116:
         case 65536:
            // Scrolling up inserts the entry for the new first index and drops the last one,
            // keeping itemEntries aligned with itemScroll.
            --this.itemRow;
            if(this.itemRow < 0) {
               this.itemRow = 0;
               if(this.itemScroll > 0) {
                  --this.itemScroll;
                  this.itemEntries.insertElementAt(new ItemEntry(this.getStack(Integer.parseInt((String)this.stoneIds.elementAt(this.itemScroll))).getX()), 0);
                  this.itemEntries.removeElementAt(this.visibleItems);
               }
            }
            break;
         case 16:
         case 103:
         case 4096:
         case 32768:
            // Opens the confirm dialog on the chosen stone; update has no step for state 10, so
            // nothing else moves while the dialog is open.
            if(this.itemCount != 0) {
               this.itemIndex = this.itemRow + this.itemScroll;
               if(this.dialogPanel == null) {
                  this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft + 3, this.panelWidth - 6);
                  this.dialogHeight = 4 * (this.lineHeight + 2);
               }

               this.dialogPanel.open = true;
               this.state = 10;
               this.popupMode = 3;
               this.message = this.gemPrompts[0];
            }
            break;
         case 8192:
            this.listPanel.open = false;
            this.visible = true;
            break;
         case 98:
         case 128:
         case 131072:
            // Scrolling down appends the entry for stoneIds[visibleItems + itemScroll - 1] and
            // drops the first; with 8 stones and 6 rows, the first scroll adds index 6 and drops
            // index 0.
            ++this.itemRow;
            if(this.visibleItems > this.itemCount) {
               this.visibleItems = (byte)this.itemCount;
            }

            if(this.itemRow > this.visibleItems - 1) {
               this.itemRow = (byte)(this.visibleItems - 1);
               if(this.itemRow + this.itemScroll < this.itemCount - 1) {
                  ++this.itemScroll;
                  this.itemEntries.addElement(new ItemEntry(this.getStack(Integer.parseInt((String)this.stoneIds.elementAt(this.visibleItems + this.itemScroll - 1))).getX()));
                  this.itemEntries.removeElementAt(0);
               }
            }
         }
      }

   }

   /**
    * Puts a stone of the given type into the first empty slot, raises its type counter, takes one
    * of that item out of the spirit box and records its icon from the current row's entry. With
    * all five slots full nothing changes, the inventory included.
    */
   private void insertStone(int type, int itemId) {
      for(int slot = 0; slot < this.slotTypes.length; ++slot) {
         if(this.slotTypes[slot] == 0) {
            this.slotTypes[slot] = type;
            switch(type) {
            case 23:
               ++this.lowerStones;
               break;
            case 24:
               ++this.upperStones;
               break;
            case 33:
               ++this.kingStones;
            }

            this.session.getSpiritBox().removeItem(itemId, 1);
            this.slotIcons[slot] = this.itemEntry(this.itemRow).getValue(ItemEntry.ICON) - 1;
            return;
         }
      }

   }

   private void showHint(int index) {
      this.message = this.hintTexts[index];
      this.popupMode = 1;
      if(this.dialogPanel == null) {
         this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft + 30, this.panelWidth - 60);
         this.dialogHeight = 4 * (this.lineHeight + 2);
      }

   }

   // gives the stones still sitting in the slots back when leaving the screen
   private void refundStones() {
      // The loop stops at the first empty slot, which works because insertStone fills slots in
      // order. Each counter is paid out whole at the first slot of its type and then zeroed, so
      // later slots of that type add nothing: slots 23, 24, 23 with counts 2 and 1 give two lower
      // stones at slot 0, one upper stone at slot 1, and nothing at slot 2.
      for(int slot = 0; slot < 5 && this.slotTypes[slot] != 0; ++slot) {
         if(this.slotTypes[slot] == this.lowerStoneType && this.lowerStones != 0) {
            this.session.getSpiritBox().addItem(this.slotTypes[slot], this.lowerStones);
            this.lowerStones = 0;
         } else if(this.slotTypes[slot] == this.upperStoneType && this.upperStones != 0) {
            this.session.getSpiritBox().addItem(this.slotTypes[slot], this.upperStones);
            this.upperStones = 0;
         } else if(this.slotTypes[slot] == this.kingStoneType && this.kingStones != 0) {
            this.session.getSpiritBox().addItem(this.slotTypes[slot], this.kingStones);
            this.kingStones = 0;
         }
      }

   }

   /**
    * Clears the pick, the stone counters, the slots and every animation field, so the next
    * evolution starts from stage 0 with firstRun set; the stones counted here are dropped, not
    * returned.
    */
   private void reset() {
      this.lowerStones = 0;
      this.upperStones = 0;
      this.extraStones = 0;
      this.kingStones = 0;
      this.evolveSlot = -1;
      this.pickedCount = 0;

      for(int slot = 0; slot < 5; ++slot) {
         this.slotTypes[slot] = 0;
         this.slotIcons[slot] = 0;
      }

      this.centerX = viewWidth >> 1;
      this.animDone = false;
      this.riseOffset = 0;
      this.sparks = null;
      this.roleRank = 0;
      this.animStage = 0;
      this.slideOffset = 0;
      this.revealTicks = 0;
      this.firstRun = true;
      this.succeeded = false;
      this.slideOffsetX = 0;
   }

   private MessageEntry getSpirit(int index) {
      return this.session.getSpiritBox().getSpirit(index);
   }

   /**
    * Maps a list position to a spirit box index by parsing the stored decimal string.
    */
   private int getRoleId(int index) {
      return Integer.parseInt((String)this.roleIds.elementAt(index));
   }

   /**
    * Records the pointer position and draws the pointer image with anchor 36, BOTTOM | LEFT, so
    * its lower-left corner sits at x, y.
    */
   final void drawPointer(Graphics g, int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      g.drawImage(ResourceLoader.getImage(this.iconPaths[4]), this.pointerX, this.pointerY, 36);
   }
}
