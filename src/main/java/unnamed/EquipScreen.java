/*
 * Runs the equipment screen: a scrollable column of character stats with a three-entry menu, a
 * slot picker for the two equipment slots, and a popup list of equipment with a detail dialog
 * before equipping. The screen is a state machine driven by `state`: 0 is the menu, 3 is slot
 * selection, 4 is the item list and its optional detail dialog. `handleKey` changes state and
 * opens or closes popup panels, `update` moves to the next state once a panel has finished
 * closing, and `drawExtras` renders whatever the current state needs. `inputLocked` links these
 * steps: it blocks keys after an equip until `update` sees the list panel closed.
 */
package unnamed;

import java.util.Vector;

import engineModule.Director;
import engineModule.Display;

import javax.microedition.lcdui.Graphics;

/**
 * Inherits the panels, pointer, scroll-bar helpers and layout fields from `BattleHud`; this class
 * sets those fields and adds the equip flow.
 */
public final class EquipScreen extends BattleHud {
   /**
    * Row labels for stat rows 0 to 7, indexed by absolute row number (`row + topRow`), so the
    * order here matches the row order and not the file names.
    */
   private String[] fontPaths = new String[]{"/res/bfont/0", "/res/bfont/1", "/res/bfont/3", "/res/bfont/2", "/res/bfont/6", "/res/bfont/7", "/res/bfont/4", "/res/bfont/5"};
   /**
    * Six images used in pairs: rows 8, 9 and 10 draw index 0, 1 and 2 on the left and index 3, 4
    * and 5 on the right.
    */
   private String[] elementPaths = new String[]{"/res/part/water", "/res/part/fire", "/res/part/ice", "/res/part/light", "/res/part/thunder", "/res/part/dark"};
   private String[] numberPaths = new String[]{"/res/part/num"};
   private String goldIconPath = "/res/item/s0";
   /**
    * Index 0 is the frame drawn behind each list icon. Index 1 is an icon sheet of 15-pixel cells,
    * clipped to show one cell.
    */
   private String[] itemIconPaths = new String[]{"/res/part/ib", "/res/item/icon"};
   /**
    * Labels for the two dialog buttons, indexed by `buttonIndex`; index 0 equips and index 1
    * closes the dialog.
    */
   private String[] buttonPaths = new String[]{"/res/rfont/11", "/res/rfont/7"};
   private String emptyText = "当前无装备！";
   /**
    * Holds `ItemEntry` objects only for the visible window of the list, at most `visibleCount` of
    * them. Scrolling adds one at one end and removes one at the other.
    */
   private Vector entries;
   /**
    * Position of the highlighted line inside the visible window, from 0 to `visibleCount - 1`; the
    * absolute index is `listCursor + listOffset`.
    */
   private byte listCursor = 0;
   /**
    * Index in `itemIds` of the first visible list line.
    */
   private byte listOffset = 0;
   /**
    * Number of list lines shown: reset to 3 when the list opens, then lowered to `itemCount` when
    * fewer items exist (0 when there are none).
    */
   private int visibleCount = 3;
   private int detailVisibleRows = 2;
   /**
    * Row count used to size the detail dialog: bonus rows plus one per penalty; see the confirm
    * branch of the list for how it is worked out.
    */
   private int detailRowCount;
   private byte detailOffset = 0;
   private byte detailCursor = 0;

   private boolean detailOpen = false;
   /**
    * Countdown that makes the chosen dialog button flicker. Confirm sets it to 6, and
    * `drawDetailPanel` decrements it until it settles at 0.
    */
   private byte buttonBlink = 0;
   private byte slotIndex = 0;
   /**
    * Chosen dialog button, either 0 or 1.
    */
   private byte buttonIndex = 0;
   private int cursorX = 0;
   private int cursorY = 0;
   private int bonusCount = 0;
   private int penaltyCount = 0;
   private int buttonY = 0;
   /**
    * Flat list of string pairs, (effect image index, value); entry `2*i` is the image index and
    * entry `2*i+1` is the number shown, so the effect count is `size() >> 1`.
    */
   private Vector bonusEffects;
   private Vector penaltyEffects;
   /**
    * Item ids as strings, parsed with `Integer.parseInt` wherever they are used; null when
    * `listEquipment` returned none.
    */
   private Vector itemIds;
   /**
    * Set when the menu's second entry was chosen. Confirm in slot selection then unequips right
    * away instead of opening the item list.
    */
   private boolean unequipMode = false;
   /**
    * Set by `equipSelected` to ignore keys while the panels close; cleared in `update` once the
    * list or dialog panel has fully shrunk.
    */
   private boolean inputLocked = false;
   private int detailHeight = 0;
   /**
    * Total number of equipment ids, as opposed to `visibleCount`, which is the window size.
    */
   private int itemCount = 0;
   private int buttonX = 0;
   private int listHeight = 0;
   private String description = "";

   /**
    * Sets layout from a 15-pixel line height. `panelHeight` is 6 × 17 = 102 and `listHeight`
    * starts at 9 × 17 = 153. The stat column is centred vertically and moved 16 pixels down.
    * `lastSlot = 2` limits the menu cursor to three entries.
    */
   public EquipScreen(GameContext context) {
      String[] unusedPaths = new String[]{"/res/bfont/1", "/res/bfont/2", "/res/bfont/3", "/res/bfont/12", "/res/bfont/13", "/res/part/water", "/res/part/ice", "/res/part/thunder", "/res/part/light", "/res/part/dark", "/res/part/fire"};
      String[] unusedLabels = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
      this.lineHeight = 15;
      this.battleState = context;
      this.visibleRows = 4;
      this.panelHeight = 6 * (this.lineHeight + 2);
      this.listHeight = 9 * (this.lineHeight + 2);
      this.textX = this.marginLeft + 10;
      // Vertical centring: half the free height above the panel, found with a shift, then moved
      // down by 16.
      this.listTop = (this.viewHeight - this.panelHeight >> 1) + 16;
      this.lastSlot = 2;
      this.slotPaths = new String[]{"/res/rfont/11", "/res/rfont/12", "/res/rfont/7"};
      this.panelWidth = this.viewWidth - this.marginLeft * 3;
      this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
   }

   /**
    * Looks up the stack for an item id; callers pass its `getX()` result to `ItemEntry`.
    */
   private Mover2 getItemData(int id) {
      return this.battleState.getSpiritBox().getItemStack(id);
   }

   private ItemEntry getEntry(int index) {
      return (ItemEntry)this.entries.elementAt(index);
   }

   /**
    * Preloads every image the draw methods use, so they can call `getImage` without loading during
    * a frame.
    */
   public final void loadResources() {
      ResourceLoader.loadImage("/res/rfont/2");
      ResourceLoader.loadImages(this.fontPaths);
      ResourceLoader.loadImages(this.elementPaths);
      ResourceLoader.loadImages(this.numberPaths);
      ResourceLoader.loadImages(this.slotPaths);
      ResourceLoader.loadImage(this.goldIconPath);
      ResourceLoader.loadImages(this.itemIconPaths);
      ResourceLoader.loadImages(this.effectPaths);
   }

   /**
    * Draws the visible stat rows starting at `topRow`, then a scroll bar for the 11 rows in total
    * (0 to 10). It ends with the overlay for the current state: the slot description and pointer
    * in state 3, or the item list, optional dialog and pointer in state 4.
    */
   final void drawExtras(Graphics graphics) {
      graphics.setColor(8464399);

      // Each visible row sits 18 pixels below the previous one (`lineHeight + 3`). The switch uses
      // the absolute row, so scrolling only changes which cases run.
      for(int row = 0; row < this.visibleRows; ++row) {
         switch(row + this.topRow) {
         case 0:
            this.drawIconPair(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), this.battleState.getPortrait(), this.textX, this.listTop + row * (this.lineHeight + 3), 2, 0);
            break;
         case 1:
            // The hit points are shown as "current/max" through the number image strip.
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf((new StringBuffer(String.valueOf(this.battleState.getHp()))).append("/").append(this.battleState.getMaxHp()).toString()), this.textX, this.listTop + row * (this.lineHeight + 3), 4, (this.badgeWidth << 3) - this.badgeWidth, null);
            break;
         case 2:
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), ResourceLoader.getImage(this.numberPaths[0]), (new StringBuffer(String.valueOf(String.valueOf(this.battleState.exp)))).append("/").append(100).toString(), this.textX, this.listTop + row * (this.lineHeight + 3), 2, (this.badgeWidth << 3) - this.badgeWidth, null);
            break;
         case 3:
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getGold()), this.textX, this.listTop + row * (this.lineHeight + 3), 2, this.badgeWidth * 3, ResourceLoader.getImage(this.goldIconPath));
            break;
         case 4:
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getLevel()), this.textX, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            break;
         case 5:
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.lives), this.textX, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            break;
         case 6:
         case 7:
            // rows 6 and 7 show the two equipment slots
            if (!this.battleState.getSpiritBox().getSlotItems(row + this.topRow - 6).isEmpty()) {
               int itemId = this.battleState.getSpiritBox().getSlot(row + this.topRow - 6).getX();
               // The icon sheet can be missing here when resources were released, so it is loaded
               // again before use.
               if (ResourceLoader.getImage(this.itemIconPaths[1]) == null) {
                  ResourceLoader.loadImage(this.itemIconPaths[1]);
               }

               // A negative offset of 15 pixels per id selects a cell from the icon sheet: id 1
               // gives offset 0 and id 4 gives −45.
               this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), ResourceLoader.getImage(this.itemIconPaths[1]), "+-719", this.textX, this.listTop + row * (this.lineHeight + 3), 5, -((itemId - 1) * 15), null);
            } else {
               this.drawBadgeRow(graphics, ResourceLoader.getImage(this.fontPaths[row + this.topRow]), null, "+-719", this.textX, this.listTop + row * (this.lineHeight + 3), 5, 0, null);
            }
            break;
         case 8:
            // Two stats share each of rows 8 to 10, the right one moved over by half the screen
            // width. For row 8 the image indices are 8 − 8 = 0 and 8 − 5 = 3.
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.elementPaths[row + this.topRow - 8]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getAttack()), this.textX, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.elementPaths[row + this.topRow - 5]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getDefense()), this.textX + this.halfScreenWidth, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            break;
         case 9:
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.elementPaths[row + this.topRow - 8]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getSpeed()), this.textX, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.elementPaths[row + this.topRow - 5]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getLuck()), this.textX + this.halfScreenWidth, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            break;
         case 10:
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.elementPaths[row + this.topRow - 8]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getMagic()), this.textX, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            this.drawBadgeRow(graphics, ResourceLoader.getImage(this.elementPaths[row + this.topRow - 5]), ResourceLoader.getImage(this.numberPaths[0]), String.valueOf(this.battleState.getSpirit()), this.textX + this.halfScreenWidth, this.listTop + row * (this.lineHeight + 3), 2, 0, null);
            break;
         default:
            break;
         }
      }

      // The bar only appears when fewer than all 11 rows fit.
      if (11 > this.visibleRows) {
         // Thumb position grows in proportion to `topRow` over its largest value, `11 -
         // visibleRows`. With `panelHeight` 102 and 4 visible rows, `topRow` 7 puts the thumb 62
         // pixels below the top of the track.
         this.drawScrollBar(graphics, this.header.x + this.header.width, this.header.centerY - (this.panelHeight >> 1), this.panelHeight, this.header.centerY - (this.panelHeight >> 1) + (this.panelHeight - 40) * this.topRow / (11 - this.visibleRows));
      }

      // The state chosen here matches the state machine in `handleKey`; states 0 and 1 only draw
      // the pointer.
      switch(this.state) {
      case 3:
         switch(this.slotIndex) {
         case 0:
         case 1:
            // A description is shown only for a slot that holds an item; the pointer is drawn in
            // either case.
            if (!this.battleState.getSpiritBox().getSlotItems(this.slotIndex).isEmpty()) {
               this.drawScrollingText(graphics, this.description);
            }

            this.drawPointer(graphics, this.contentX, this.contentY);
            break;
         default:
            this.drawPointer(graphics, this.contentX, this.contentY);
         }
         break;
      // The list is drawn first so that the dialog, when open, covers it.
      case 4:
         this.drawItemList(graphics);
         if (this.detailOpen) {
            this.drawDetailPanel(graphics);
         }
      // Case 4 falls through to here, so the pointer is drawn last, on top of the list and dialog.
      default:
         this.drawPointer(graphics, this.contentX, this.contentY);
      }
   }

   /**
    * Draws the visible window of `entries` with icons and names and records where the pointer goes
    * for the highlighted line. It also shows the highlighted item's description, or an empty
    * message when there are no items, plus a scroll bar when more items exist than fit.
    */
   private void drawItemList(Graphics graphics) {
      // nothing else is drawn while the panel is still animating
      if (!this.listPanel.drawFrame(graphics, this.listHeight, this.headerHeight)) {
         graphics.setColor(8464399);
         if (this.visibleCount != 0) {
            int top = this.listPanel.centerY - this.listPanel.extent + 16;

            // Line `line` draws `entries[line]`, which stands for `itemIds[listOffset + line]`,
            // since `entries` holds only the window.
            for(int line = 0; line < this.visibleCount; ++line) {
               // The pointer position is stored here and read by `update`, which passes it to
               // `drawPointer`.
               if (line == this.listCursor) {
                  this.cursorY = this.listPanel.centerY - this.listPanel.extent + 20 + (this.iconSize + 3) * line;
                  this.cursorX = this.listPanel.x + this.listPanel.width - 32;
               }

               graphics.setColor(8464399);
               graphics.drawImage(ResourceLoader.getImage(this.itemIconPaths[0]), this.listPanel.x + 16, top + (this.iconSize + 1) * line, 0);
               // A 15×15 clip window leaves one cell of the icon sheet visible. The sheet is
               // shifted left by 15 × (icon − 1), so icon 3 moves it 30 pixels and shows the third
               // cell.
               graphics.setClip(this.listPanel.x + 19, top + (this.iconSize + 1) * line, 15, 15);
               graphics.drawImage(ResourceLoader.getImage(this.itemIconPaths[1]), this.listPanel.x + 16 + 3 - 15 * (this.getEntry(line).getValue(ItemEntry.ICON) - 1), top + (this.iconSize + 1) * line + 3, 0);
               // The clip must be reset, or the name and every later drawing would be cut to the
               // icon cell.
               TextRenderer.resetClip(graphics);
               graphics.drawString(this.getEntry(line).getName(), this.listPanel.x + (this.iconSize << 1), top + (this.iconSize + 1) * line, 0);
            }

            if (this.itemCount > 0) {
               this.drawScrollingText(graphics, this.getEntry(this.listCursor).getDescription());
            }
         } else {
            this.cursorY = this.listPanel.centerY - this.listPanel.extent + 20;
            this.cursorX = this.listPanel.x + this.listPanel.width - 32;
            // Anchor 17 is `TOP | HCENTER`, so the message is centred across the panel.
            graphics.drawString(this.emptyText, this.listPanel.x + (this.listPanel.width >> 1), this.listPanel.centerY, 17);
         }

         if (this.itemCount > this.visibleCount) {
            // Same proportional thumb as the stat bar. The thumb is based on `listOffset` over its
            // largest value, `itemCount - visibleCount`.
            this.drawScrollBar(graphics, this.listPanel.x + this.listPanel.width, this.listPanel.centerY - (this.listHeight >> 1), this.listHeight, this.listPanel.centerY - (this.listHeight >> 1) + (this.listHeight - 40) * this.listOffset / (this.itemCount - this.visibleCount));
         }
      }

   }

   /**
    * Lays out bonus effects two per row, then a separator and the penalty effects below them, then
    * two buttons along the bottom edge. The chosen button's frame flickers while `buttonBlink`
    * counts down.
    */
   private void drawDetailPanel(Graphics graphics) {
      if (!this.dialogPanel.drawFrame(graphics, this.detailHeight, this.headerHeight)) {
         graphics.setColor(8464399);
         int bonusRows = 0;

         int index;
         int shiftY;
         // Effect `index` goes in column `index % 2` and row `index >> 1`: effect 3 lands in
         // column 1 of row 1.
         for(index = 0; index < this.bonusCount; ++index) {
            shiftY = 0;
            // A single bonus is moved down 16 pixels to centre it in the two rows set aside for it
            // (`detailRowCount` is 2 in that case).
            if (this.bonusCount == 1) {
               shiftY = 16;
            }

            graphics.drawImage(ResourceLoader.getImage(this.effectPaths[Integer.parseInt((String)this.bonusEffects.elementAt(index << 1))]), this.dialogPanel.x + 16 + (this.dialogPanel.width - 16 >> 1) * (index % 2), this.dialogPanel.y + 14 + (index >> 1) * (this.lineHeight + 3) + shiftY, 0);
            TextRenderer.drawNumber(graphics, ResourceLoader.getImage(this.numberPaths[0]), this.dialogPanel.x + 16 + this.spacing * 3 + (this.dialogPanel.width - 16 >> 1) * (index % 2) + (this.badgeWidth << 2), this.dialogPanel.y + 14 + (index >> 1) * (this.lineHeight + 3) + shiftY, this.badgeWidth, this.badgeHeight, 4, (String)this.bonusEffects.elementAt((index << 1) + 1));
            // Records how many rows the bonuses used, so penalties start below them: 3 bonuses
            // give (2 >> 1) + 1 = 2 rows.
            bonusRows = (index >> 1) + 1;
         }

         for(index = 0; index < this.penaltyCount; ++index) {
            shiftY = 0;
            // A lone penalty is moved down only when there are no bonuses to place it under.
            if (this.penaltyCount == 1 && this.bonusCount == 0) {
               shiftY = 16;
            }

            // One separator line is drawn above the first penalty, at the top of the penalty
            // block.
            if (index == 0) {
               graphics.fillRect(this.dialogPanel.x + 16, this.dialogPanel.y + 16 + ((index >> 1) + bonusRows) * (this.lineHeight + 3) + shiftY, this.dialogPanel.width - 32, 1);
            }

            graphics.drawImage(ResourceLoader.getImage(this.effectPaths[Integer.parseInt((String)this.penaltyEffects.elementAt(index << 1))]), this.dialogPanel.x + 16 + (this.dialogPanel.width - 16 >> 1) * (index % 2), this.dialogPanel.y + 16 + ((index >> 1) + bonusRows) * (this.lineHeight + 3) + shiftY + 6, 0);
            TextRenderer.drawNumber(graphics, ResourceLoader.getImage(this.numberPaths[0]), this.dialogPanel.x + 16 + (this.charWidth << 2) + (this.dialogPanel.width - 16 >> 1) * (index % 2), this.dialogPanel.y + 16 + ((index >> 1) + bonusRows) * (this.lineHeight + 3) + shiftY + 6, this.badgeWidth, this.badgeHeight, 4, (String)this.penaltyEffects.elementAt((index << 1) + 1));
         }

         // Button 0 sits 5 pixels in from the left and button 1 sits against the right edge,
         // `width - slotWidth - 5` further across.
         for(index = 0; index < 2; ++index) {
            graphics.drawImage(ResourceLoader.getImage(this.iconPaths[2]), this.dialogPanel.x + 5 + (this.dialogPanel.width - this.slotWidth - 5) * index, this.dialogPanel.y + this.detailHeight - 6, 0);
            if (index == this.buttonIndex) {
               // The chosen button's position is stored for the pointer, which `update` reads
               // while the dialog is open.
               this.buttonX = this.dialogPanel.x + (this.slotWidth >> 1) + (this.dialogPanel.width - this.slotWidth - 5) * index;
               this.buttonY = this.dialogPanel.y + this.detailHeight + 12;
               // Starting from 6, the counter draws the plain frame at 6 and 5, the highlight at
               // 4, the plain frame at 3, 2 and 1, then the highlight for good at 0, which is not
               // decremented further.
               if (this.buttonBlink >= 0 && this.buttonBlink % 4 == 0) {
                  graphics.drawImage(ResourceLoader.getImage(this.iconPaths[3]), this.dialogPanel.x + 5 + (this.dialogPanel.width - this.slotWidth - 5) * index, this.dialogPanel.y + this.detailHeight - 6, 0);
                  if (this.buttonBlink > 0) {
                     --this.buttonBlink;
                  }
               } else {
                  graphics.drawImage(ResourceLoader.getImage(this.iconPaths[2]), this.dialogPanel.x + 5 + (this.dialogPanel.width - this.slotWidth - 5) * index, this.dialogPanel.y + this.detailHeight - 6, 0);
                  --this.buttonBlink;
               }
            }

            graphics.drawImage(ResourceLoader.getImage(this.buttonPaths[index]), this.dialogPanel.x + 5 + (this.dialogPanel.width - this.slotWidth - 5) * index + this.iconOffsetX, this.dialogPanel.y + this.detailHeight - 3, 0);
         }
      }

   }

   /**
    * Each frame, finishes state changes that wait for a panel's closing animation and sets
    * `contentX`/`contentY`, where `drawExtras` places the pointer.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         // Once the header has fully closed, the screen removes itself, releases all images and
         // resets the map's draw mode; doing this earlier would cut off the closing animation.
         if (!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
         }

         this.contentX = this.drawX;
         this.contentY = this.drawY;
         return;
      case 1:
         return;
      case 3:
         // The slot pointer moves one row (18 pixels) per slot index, next to the slot rows that
         // `topRow = 4` brings into view.
         this.contentX = this.textX + this.spacing * 6 + 10;
         this.contentY = this.listTop + (3 + this.slotIndex) * (this.lineHeight + 3) - 2 - 7;
         return;
      case 4:
         // A closed and fully shrunk list returns to slot selection and unlocks input; this ends
         // both the back key and the equip path.
         if (this.listPanel.extent <= 0 && !this.listPanel.open) {
            this.state = 3;
            this.inputLocked = false;
         }

         // While the dialog is open the pointer follows the chosen button; once the dialog has
         // shrunk, control returns to the list.
         if (this.detailOpen) {
            if (this.dialogPanel.extent <= 0 && !this.dialogPanel.open) {
               this.inputLocked = false;
               this.detailOpen = false;
            }

            this.contentX = this.buttonX;
            this.contentY = this.buttonY;
            return;
         }

         this.contentX = this.cursorX;
         this.contentY = this.cursorY;
         break;
      default:
         break;
      }
   }

   /**
    * Handles keys for the current state. Each action is bound to several key codes: one group
    * moves up, one moves down, one moves left, one moves right, one confirms and 8192 goes back.
    */
   public final void handleKey(int key) {
      // Keys are ignored while an equip is waiting for the panels to close.
      if (this.inputLocked) {
         return;
      }

      switch(this.state) {
      case 0:
         switch(key) {
         // Moves the stat highlight up; `level` stays at 3 or more, and pressing further scrolls
         // the rows up by lowering `topRow`.
         case 2:
         case 116:
         case 65536:
            --this.level;
            if (this.level < 3) {
               this.level = 3;
               if (this.topRow > 0) {
                  --this.topRow;
               }
            }
            return;
         case 8:
         case 102:
         case 262144:
            // The menu cursor stays in the range 0 to `lastSlot` (0 to 2).
            if (this.menuIndex > 0) {
               --this.menuIndex;
            }
            return;
         case 16:
         case 103:
         case 4096:
         case 32768:
            // The menu index picks the mode. 0 equips and 1 unequips; both go to slot selection
            // with `topRow` 4 so the slot rows are visible. 2 closes the header, which `update`
            // then uses to leave the screen.
            this.blinkCounter = 12;
            this.state = this.menuIndex;
            if (this.state == 0) {
               this.state = 3;
               this.updateDescription();
               this.unequipMode = false;
               this.topRow = 4;
            } else if (this.state == 1) {
               this.state = 3;
               this.unequipMode = true;
               this.topRow = 4;
            } else if (this.state == 2) {
               this.state = 0;
               this.header.open = false;
            }
            return;
         case 32:
         case 104:
         case 524288:
            if (this.menuIndex < this.lastSlot) {
               ++this.menuIndex;
            }
            return;
         // Moves the highlight down. When it passes the last visible row, it is held there and
         // `topRow` scrolls, while `level + topRow < 10`. With 4 visible rows, `topRow` stops at
         // 7, which shows rows 7 to 10.
         case 98:
         case 128:
         case 131072:
            if (this.level < 3) {
               this.level = 3;
            }

            ++this.level;
            if (this.visibleRows > 11) {
               this.visibleRows = 11;
            }

            if (this.level > this.visibleRows - 1) {
               this.level = (byte)(this.visibleRows - 1);
               if (this.level + this.topRow < 10) {
                  ++this.topRow;
               }
            }

            this.scrollOffset = 0;
            return;
         case 8192:
            this.header.open = false;
            return;
         default:
            return;
         }
      case 1:
         return;
      case 3:
         switch(key) {
         // Up and down pick slot 0 or 1 and refresh that slot's description only when the choice
         // changes.
         case 2:
         case 116:
         case 65536:
            if (this.slotIndex != 0) {
               this.slotIndex = 0;
               this.scrollOffset = 0;
               this.updateDescription();
            }
            break;
         case 16:
         case 103:
         case 4096:
         case 32768:
            // Both confirm paths change equipment, so the battle HUD is flagged to rebuild.
            GameState.rebuildHud = true;
            if (this.unequipMode) {
               this.battleState.getSpiritBox().unequip(this.slotIndex);
               // Removing an item can lower the maximum hit points, so current hit points are
               // lowered to match.
               if (this.battleState.getHp() > this.battleState.getMaxHp()) {
                  this.battleState.setHp(this.battleState.getMaxHp());
               }

               this.battleState.getSpiritBox().refresh(false);
               return;
            }

            this.state = 4;
            this.itemIds = null;
            // Opens the item list. It fetches the equipment ids, resets the cursor and window, and
            // sets the window to at most 3 lines; 0 lines when there are no ids.
            this.itemIds = this.battleState.getSpiritBox().listEquipment();
            this.visibleCount = 3;
            this.itemCount = 0;
            this.listCursor = 0;
            this.listOffset = 0;
            if (this.itemIds != null) {
               this.itemCount = this.itemIds.size();
            } else {
               this.visibleCount = 0;
            }

            if (this.visibleCount > this.itemCount) {
               this.visibleCount = this.itemCount;
            }

            if (this.entries == null) {
               this.entries = new Vector();
            }

            this.entries.removeAllElements();

            // Only the first `visibleCount` ids get `ItemEntry` objects; the rest are created as
            // the window scrolls.
            for(int index = 0; index < this.visibleCount; ++index) {
               this.entries.addElement(new ItemEntry(this.getItemData(Integer.parseInt((String)this.itemIds.elementAt(index))).getX()));
            }

            // The list panel is sized for the window only, then rebuilt and opened so its opening
            // animation starts fresh.
            this.listHeight = BattleHud.computeLayout(this.visibleCount, this.iconSize, 1);
            this.listPanel = null;
            if (this.listPanel == null) {
               this.listPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), 135, this.viewWidth - 140);
               this.listPanel.centerY = this.viewHeight - this.panelHeight >> 1;
               this.cursorY = this.listPanel.centerY - this.listPanel.extent + 16;
               this.cursorX = this.listPanel.x + this.listPanel.width - 32;
               this.listPanel.open = true;
               this.scrollOffset = 0;
            }
            break;
         case 98:
         case 128:
         case 131072:
            if (this.slotIndex == 0) {
               this.slotIndex = 1;
               this.scrollOffset = 0;
               this.updateDescription();
            }
            break;
         // Back returns straight to the menu; slot selection has no panel of its own to close.
         case 8192:
            this.state = 0;
            break;
         default:
            break;
         }

         return;
      case 4:
         // With the dialog open, keys act on the dialog and never reach the list below.
         if (this.detailOpen) {
            switch(key) {
            case 2:
            case 116:
            case 65536:
               // `detailCursor` moves inside the `detailVisibleRows` window and `detailOffset`
               // scrolls by one at either end, the same pattern as the list cursor.
               --this.detailCursor;
               if (this.detailCursor < 0) {
                  this.detailCursor = 0;
                  if (this.detailOffset > 0) {
                     --this.detailOffset;
                  }
               }
               break;
            case 8:
            case 102:
            case 262144:
               if (this.buttonIndex > 0) {
                  this.buttonIndex = 0;
               }
               break;
            case 16:
            case 103:
            case 4096:
            case 32768:
               // Button 0 equips the item, which also closes both panels; button 1 closes only the
               // dialog and returns to the list.
               if (this.buttonIndex == 0) {
                  this.equipSelected();
                  this.battleState.getSpiritBox().refresh(false);
               } else {
                  this.dialogPanel.open = false;
               }

               // Starts the button flicker.
               this.buttonBlink = 6;
               break;
            case 32:
            case 104:
            case 524288:
               if (this.buttonIndex < 1) {
                  this.buttonIndex = 1;
               }
               break;
            case 98:
            case 128:
            case 131072:
               ++this.detailCursor;
               if (this.detailVisibleRows > this.detailRowCount) {
                  this.detailVisibleRows = this.detailRowCount;
               }

               // With 6 rows and 4 visible, the cursor stays at 3 and `detailOffset` rises until
               // `3 + offset` reaches 5.
               if (this.detailCursor > this.detailVisibleRows - 1) {
                  this.detailCursor = (byte)(this.detailVisibleRows - 1);
                  if (this.detailCursor + this.detailOffset < this.detailRowCount - 1) {
                     ++this.detailOffset;
                  }
               }
               break;
            case 8192:
               this.dialogPanel.open = false;
               break;
            default:
               break;
            }

            return;
         }

         switch(key) {
         case 2:
         case 116:
         case 65536:
            // At the top of the window, when earlier items exist, the window shifts back by one.
            // The entry for `itemIds[listOffset]` is put at the front and the last entry is
            // removed, so `entries` keeps exactly `visibleCount` items.
            --this.listCursor;
            if (this.listCursor < 0) {
               this.listCursor = 0;
               if (this.listOffset > 0) {
                  --this.listOffset;
                  this.entries.insertElementAt(new ItemEntry(this.getItemData(Integer.parseInt((String)this.itemIds.elementAt(this.listOffset))).getX()), 0);
                  this.entries.removeElementAt(this.visibleCount);
                  return;
               }

               this.scrollOffset = 0;
               return;
            }

            this.scrollOffset = 0;
            return;
         case 16:
         case 103:
         case 4096:
         case 32768:
            // Converts the window position into an absolute index in `itemIds`.
            this.selectedIndex = this.listCursor + this.listOffset;
            // An empty list skips the dialog and falls out of the switch to the close step below,
            // so confirm then closes the list.
            if (this.visibleCount != 0) {
               this.detailVisibleRows = 4;
               this.detailRowCount = 0;
               this.detailCursor = 0;
               this.detailOffset = 0;
               this.bonusCount = 0;
               this.penaltyCount = 0;
               if (this.itemIds != null) {
                  this.bonusEffects = this.battleState.getSpiritBox().getEffects(this.slotIndex, Integer.parseInt((String)this.itemIds.elementAt(this.selectedIndex)), 0);
                  this.penaltyEffects = this.battleState.getSpiritBox().getEffects(this.slotIndex, Integer.parseInt((String)this.itemIds.elementAt(this.selectedIndex)), 1);
               }

               this.detailOpen = false;
               if (this.bonusEffects != null) {
                  this.detailOpen = true;
                  // Works out `detailRowCount`. A single bonus takes 2 rows, and more bonuses are
                  // rounded up to an even count. Each penalty adds one more, so 3 bonuses and 2
                  // penalties give 4 + 2 = 6.
                  this.bonusCount = this.bonusEffects.size() >> 1;
                  if (this.bonusCount == 0) {
                     this.detailRowCount = this.bonusCount;
                  } else if (this.bonusCount == 1) {
                     this.detailRowCount = 2;
                  } else {
                     this.detailRowCount = this.bonusCount;
                     if (this.bonusCount % 2 == 1) {
                        ++this.detailRowCount;
                     }
                  }
               }

               if (this.penaltyEffects != null) {
                  this.detailOpen = true;
                  this.detailRowCount += this.penaltyEffects.size() >> 1;
                  this.penaltyCount = this.penaltyEffects.size() >> 1;
               }

               if (this.detailVisibleRows > this.detailRowCount) {
                  this.detailVisibleRows = this.detailRowCount;
               }

               // When neither effect list exists, the item is equipped without a dialog; otherwise
               // a dialog sized for `detailRowCount` rows is opened.
               if (!this.detailOpen) {
                  this.equipSelected();
               } else {
                  this.detailHeight = BattleHud.computeLayout(this.detailRowCount, this.lineHeight, 0);
                  this.dialogPanel = null;
                  if (this.dialogPanel == null) {
                     this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
                     this.buttonX = this.dialogPanel.x + this.slotWidth;
                     this.dialogPanel.centerY = (Display.height >> 1) - 10;
                     // The stored button position gives the pointer somewhere to go before
                     // `drawDetailPanel` first works out the real one.
                     this.buttonY = (Display.height - this.detailHeight - 10 >> 1) + this.detailHeight + 6;
                     this.buttonIndex = 0;
                  }

                  this.dialogPanel.open = true;
               }

               // Reads the highlighted entry's description; `listCursor` indexes the window, not
               // `itemIds`.
               this.description = ((ItemEntry)this.entries.elementAt(this.listCursor)).getDescription();
               return;
            }
            break;
         case 98:
         case 128:
         case 131072:
            // At the bottom of the window, when more items follow, the window moves forward by
            // one. With 3 lines and 5 items, moving `listOffset` from 0 to 1 adds `itemIds[3 + 1 -
            // 1]` = `itemIds[3]` and drops the first entry.
            ++this.listCursor;
            if (this.visibleCount > this.itemCount) {
               this.visibleCount = this.itemCount;
            }

            if (this.listCursor > this.visibleCount - 1) {
               this.listCursor = (byte)(this.visibleCount - 1);
               if (this.listCursor + this.listOffset < this.itemCount - 1) {
                  ++this.listOffset;
                  this.entries.addElement(new ItemEntry(this.getItemData(Integer.parseInt((String)this.itemIds.elementAt(this.visibleCount + this.listOffset - 1))).getX()));
                  this.entries.removeElementAt(0);
                  return;
               }

               this.scrollOffset = 0;
               return;
            }

            this.scrollOffset = 0;
            return;
         // Back leaves the switch and closes the list panel; `update` then returns to slot
         // selection once the panel has shrunk.
         case 8192:
            break;
         default:
            return;
         }

         this.listPanel.open = false;
         break;
      default:
         break;
      }
   }

   /**
    * Caches the description of the item in the chosen slot. An empty slot keeps the old text, but
    * `drawExtras` does not show the description for an empty slot anyway.
    */
   private void updateDescription() {
      if (this.battleState.getSpiritBox().getSlotItems(this.slotIndex).isEmpty()) {
         return;
      }

      this.description = new ItemEntry(true, this.battleState.getSpiritBox().getSlot(this.slotIndex).getX()).getDescription();
   }

   /**
    * Equips `itemIds[selectedIndex]` into the chosen slot, then closes the list and any dialog.
    * Input stays locked until `update` sees the list closed and returns to slot selection.
    * `listOffset` is reset for the next time the list opens.
    */
   private void equipSelected() {
      if (this.itemIds != null) {
         this.battleState.getSpiritBox().equipItem(this.slotIndex, Integer.parseInt((String)this.itemIds.elementAt(this.selectedIndex)));
      }

      this.listPanel.open = false;
      if (this.dialogPanel != null) {
         this.dialogPanel.open = false;
      }

      this.inputLocked = true;
      this.listOffset = 0;
   }

   /**
    * Stores the pointer position in the inherited fields, then draws the pointer there.
    */
   final void drawPointer(Graphics graphics, int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      // Anchor 36 is `BOTTOM | LEFT`, so the pointer image sits with its lower-left corner at the
      // given point.
      graphics.drawImage(ResourceLoader.getImage(this.iconPaths[4]), this.pointerX, this.pointerY, 36);
   }
}
