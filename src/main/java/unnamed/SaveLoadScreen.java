/*
 * Shows two save slots and lets the player either load a game from one (mode 0) or save the
 * current game into one (mode 1). The constructor reads any existing saves into per-slot arrays.
 * paint draws each slot as a record, an empty message or save progress. update aims the cursor at
 * the selected slot, and handleKey changes the selection or starts a load or save. A load with no
 * file behind it switches to a popup, and any later key closes the screen. After a save, paint
 * drives the write itself on its next frame and then re-reads that slot so the record shows the
 * new data.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

public final class SaveLoadScreen
  extends BaseScreen
{
  private PopupPanel list = new PopupPanel(null, null, 4, Display.width - 12);
  /**
   * Each slot box is four font lines tall; with a 12-pixel font that is 48 pixels.
   */
  private int rowHeight = Display.fontHeight << 2;
  private Image nameLabel;
  private Image levelLabel;
  private Image timeLabel;
  private Image goldLabel;
  private Image numberSheet;
  private Image cursorImage;
  private Image confirmLabel;
  private Image buttonImage;
  private Image backLabel;
  /**
   * These five arrays are created together by readSlot, two entries each, indexed by slot number
   * minus one; they stay null if no save exists.
   */
  private String[] slotNames;
  private int[] slotScores;
  private byte[] slotLevels;
  private String[] slotHours;
  private String[] slotMinutes;
  private String emptyMessage = "无保存记录！";
  /**
   * The selection is 1 or 2, starting on the first slot; load, save and cursor targeting all read
   * it.
   */
  private byte selectedSlot = 1;
  private GameContext store;
  /**
   * Set from screenMode: 0 makes confirm load a slot, 1 makes it save into the slot.
   */
  private byte mode;
  /**
   * 0 shows the slot's record or empty message; 1, set by confirm in save mode, makes paint call
   * saveRecord for that slot.
   */
  private byte slot1Pending;
  private byte slot2Pending;
  private PopupPanel emptyPanel;
  private byte marginX = 5;
  private int baseY = Display.height - 3;
  private byte iconGap = 10;
  private byte iconLift = 6;
  private String recordName;
  /**
   * 0 draws the slot list; 1 draws emptyPanel and makes the next key close the screen.
   */
  private byte state;
  private boolean saving;
  /**
   * The cursor starts off the right edge of the screen and slides toward targetX/targetY during
   * paint.
   */
  private int markX = Display.width + 50;
  private int markY = Display.height >> 1;
  private int targetX;
  private int targetY;
  private byte blinkTick;
  
  public SaveLoadScreen(GameContext context, int screenMode)
  {
    this.store = context;
    this.recordName = context.getName();
    try
    {
      if (context.hasSave(1)) {
        // IOException is swallowed, so a slot that fails to read stays blank, and the screen still
        // opens.
        readSlot(1, context);
      }
      if (context.hasSave(2)) {
        readSlot(2, context);
      }
    }
    catch (IOException e) {}
    ResourceLoader.loadImage("/res/part/9G");
    ResourceLoader.loadImage("/res/part/9GT");
    this.nameLabel = ResourceLoader.loadImage("/res/bfont/0");
    this.goldLabel = ResourceLoader.loadImage("/res/bfont/2");
    this.levelLabel = ResourceLoader.loadImage("/res/bfont/6");
    this.timeLabel = ResourceLoader.loadImage("/res/bfont/10");
    this.numberSheet = ResourceLoader.loadImage("/res/part/num");
    this.backLabel = ResourceLoader.loadImage("/res/rfont/7");
    this.buttonImage = ResourceLoader.loadImage("/res/part/yf");
    this.confirmLabel = ResourceLoader.loadImage("/res/rfont/24");
    this.cursorImage = ResourceLoader.loadImage("/res/part/m");
    // The first target is the right edge at one third of the height, matching the initial
    // selectedSlot of 1.
    this.targetX = (Display.width - this.cursorImage.getWidth());
    this.targetY = (Display.height / 3);
    this.mode = ((byte)screenMode);
  }
  
  private void parseSlot(int slot, GameContext context)
  {
    int i = slot - 1;
    this.slotNames[i] = context.getName();
    this.slotScores[i] = context.getSavedGold();
    this.slotLevels[i] = ((byte)context.getSavedLevel());
    String[] time = new String[2];
    // The time comes from this screen's store rather than the context argument; the constructor
    // and saveRecord both pass store, so they agree.
    long millis = this.store.getPlayTime();
    // Despite its name, hours first holds whole seconds. For 7,384,000 ms that is 7384 s, so
    // minutes = 123 % 60 = 3 and hours = 7384 / 3600 = 2, padded below to "02" and "03".
    long hours = millis / 1000L;
    long minutes = hours / 60L;
    minutes %= 60L;
    hours /= 3600L;
    
    time[0] = String.valueOf(hours);
    time[1] = String.valueOf(minutes);
    
    this.slotHours[i] = time[0];
    this.slotMinutes[i] = time[1];
    if (this.slotHours[i].length() == 1) {
      this.slotHours[i] = new StringBuffer("0").append(this.slotHours[i]).toString();
    }
    if (this.slotMinutes[i].length() == 1) {
      this.slotMinutes[i] = new StringBuffer("0").append(this.slotMinutes[i]).toString();
    }
  }
  
  private void readSlot(int slot, GameContext context)
  {
    // The arrays are created on the first slot read, so reading slot 2 alone still gets index 1.
    if (this.slotNames == null)
    {
      this.slotNames = new String[2];
      this.slotScores = new int[2];
      this.slotLevels = new byte[2];
      this.slotHours = new String[2];
      this.slotMinutes = new String[2];
    }
    parseSlot(slot, context);
  }
  
  public final void paint(Graphics graphics)
  {
    switch (this.state)
    {
    case 0: 
      // One PopupPanel is reused for both slots by moving its centerY before each drawFrame. Slot
      // content is drawn only when drawFrame returns false.
      this.list.centerY = (Display.height / 4);
      if (!this.list.drawFrame(graphics, this.rowHeight, 16))
      {
        graphics.setColor(8464399);
        if (this.slot1Pending == 0)
        {
          if (!SaveFiles.exists("game1")) {
            // Anchor 17 is HCENTER|TOP, so the text is centered on half the screen width.
            graphics.drawString(this.emptyMessage, Display.width >> 1, Display.height / 3 - Display.fontHeight, 
              
              17);
          } else {
            // drawSlot positions everything from list.y, so it runs right after this slot's
            // drawFrame call.
            drawSlot(graphics, 0);
          }
        }
        else if (this.slot1Pending == 1) {
          saveRecord(graphics, 1);
        }
      }
      this.list.centerY = (Display.height - Display.height / 3);
      if (!this.list.drawFrame(graphics, this.rowHeight, 16))
      {
        graphics.setColor(8464399);
        if (this.slot2Pending == 0)
        {
          if (!SaveFiles.exists("game2")) {
            graphics.drawString(this.emptyMessage, Display.width >> 1, Display.height - Display.height / 3 - (Display.fontHeight >> 
              1), 17);
          } else {
            drawSlot(graphics, 1);
          }
        }
        else if (this.slot2Pending == 1) {
          saveRecord(graphics, 2);
        }
      }
      // Called on every frame, these move the cursor's current position toward the target that
      // update sets.
      this.markX = MathUtil.stepTowards(this.targetX, this.markX);
      this.markY = MathUtil.stepTowardsShort(this.targetY, this.markY);
      graphics.drawImage(this.cursorImage, this.markX, this.markY, 36);
      
      // Anchor 36 is BOTTOM|LEFT: the confirm button sits at the bottom-left, and its label is
      // shifted right by iconGap and up by iconLift.
      graphics.drawImage(this.buttonImage, this.marginX, this.baseY, 36);
      graphics.drawImage(this.confirmLabel, this.marginX + this.iconGap, this.baseY - this.iconLift, 36);
      
      // The back button mirrors the confirm button at the right margin.
      graphics.drawImage(this.buttonImage, Display.width - this.marginX - this.buttonImage.getWidth(), this.baseY, 36);
      
      graphics.drawImage(this.backLabel, Display.width - this.marginX - this.buttonImage.getWidth() + this.iconGap, this.baseY - this.iconLift, 36);
      
      break;
    case 1: 
      if (!this.emptyPanel.drawFrame(graphics, 6 * Display.fontHeight, 16))
      {
        graphics.setColor(10227728);
        graphics.drawString("没有保存资料！", Display.width >> 1, (Display.height - 6 * Display.fontHeight >> 1) + 2 * (Display.fontHeight - 1), 17);
        
        graphics.drawString("share.example分享", Display.width >> 1, (Display.height - 6 * Display.fontHeight >> 1) + 3 * (Display.fontHeight + 1), 17);
      }
      break;
    }
  }
  
  /* The first call writes the record; later calls only show that saving is done. */
  private void saveRecord(Graphics graphics, int slot)
  {
    // handleKey clears saving when save is confirmed. This frame draws the progress text, writes
    // to selectedSlot, and then marks the save as done.
    if (!this.saving)
    {
      if (slot == 1) {
        graphics.drawString("保存中...", Display.width >> 1, Display.height / 3 - (Display.fontHeight >> 1), 17);
      } else if (slot == 2) {
        graphics.drawString("保存中...", Display.width >> 1, Display.height - Display.height / 3 - (Display.fontHeight >> 1), 17);
      }
      try
      {
        this.store.setName(this.recordName);
        this.store.save(this.selectedSlot);
      }
      catch (IOException e) {}
      this.saving = true;
      try
      {
        // Re-reading the slot after the write refreshes its arrays with the new name, gold, level
        // and play time.
        if (this.store.hasSave(this.selectedSlot)) {
          readSlot(this.selectedSlot, this.store);
        }
      }
      catch (IOException e) {}
    }
    else
    {
      if (slot == 1) {
        graphics.drawString("保存完毕...", Display.width >> 1, Display.height / 3 - (Display.fontHeight >> 1), 17);
      } else if (slot == 2) {
        graphics.drawString("保存完毕...", Display.width >> 1, Display.height - Display.height / 3 - (Display.fontHeight >> 1), 17);
      }
    }
  }
  
  private void drawSlot(Graphics graphics, int index)
  {
    Image icon = this.nameLabel;
    String name = this.slotNames[index];
    int x = (Display.width >> 2) - this.nameLabel.getWidth();
    int y = this.list.y + (this.rowHeight >> 2) - (this.nameLabel.getHeight() >> 1) - 2;
    graphics.drawImage(icon, x, y, 0);
    // The name is centered vertically against whichever is taller, icon or font. A 16-pixel icon
    // with a 12-pixel font moves the text down (16-12)>>1 = 2 pixels.
    if (icon.getHeight() >= Display.fontHeight) {
      graphics.drawString(name, x + icon.getWidth() + 20, 
        y + 1 + (icon.getHeight() - Display.fontHeight >> 1), 0);
    } else {
      graphics.drawString(name, x + icon.getWidth() + 20, 
        y + 1 + (Display.fontHeight - icon.getHeight() >> 1), 0);
    }
    drawField(graphics, this.levelLabel, (Display.width >> 2) - this.nameLabel.getWidth(), this.list.y + (this.rowHeight >> 1) - (this.nameLabel.getHeight() >> 1), 0, new StringBuffer(String.valueOf(this.slotLevels[index])).toString());
    
    // scores longer than two digits are shifted right by eight pixels per extra digit
    String score = String.valueOf(this.slotScores[index]);
    // For 12345 the offset is (5-2)<<3 = 24, because subtraction binds before the shift. A one- or
    // two-digit score keeps its length, 1 or 2, as the offset.
    int offset = score.length();
    if (offset > 2) {
      offset = offset - 2 << 3;
    }
    drawField(graphics, this.goldLabel, Display.width >> 1, this.list.y + (this.rowHeight >> 1) - (this.nameLabel.getHeight() >> 1), offset, new StringBuffer(String.valueOf(this.slotScores[index])).toString());
    
    graphics.drawImage(this.timeLabel, (Display.width >> 2) - this.nameLabel.getWidth(), this.list.y + this.rowHeight - (this.rowHeight >> 2) - (
      this.nameLabel.getHeight() >> 1), 0);
    // The colon is placed 3 pixels right of the midpoint of the right three quarters of the
    // screen. Hours are drawn at that midpoint and minutes 32 pixels further right.
    graphics.drawString("：", (
      Display.width - (Display.width >> 2) >> 1) + (Display.width >> 2) + 3, this.list.y + this.rowHeight - (this.rowHeight >> 2) - (this.nameLabel.getHeight() >> 1) - 1, 
      0);
    TextRenderer.drawNumber(graphics, this.numberSheet, 
      (Display.width - (Display.width >> 2) >> 1) + (Display.width >> 2), this.list.y + this.rowHeight - (this.rowHeight >> 2) - (this.nameLabel.getHeight() >> 1) + 2, 
      8, 
      11, 
      2, 
      this.slotHours[index]);
    TextRenderer.drawNumber(graphics, this.numberSheet, 
      (Display.width - (Display.width >> 2) >> 1) + (Display.width >> 2) + 32, this.list.y + this.rowHeight - (this.rowHeight >> 2) - (this.nameLabel.getHeight() >> 1) + 2, 
      8, 
      11, 
      2, 
      this.slotMinutes[index]);
  }
  
  private void drawField(Graphics graphics, Image image, int x, int y, int offset, String text)
  {
    graphics.drawImage(image, x, y, 0);
    // The number starts 20 pixels past the label's right edge plus the caller's offset, and 2
    // pixels lower.
    TextRenderer.drawNumber(graphics, this.numberSheet, x + image.getWidth() + offset + 20, 
      y + 2, 8, 11, 2, text);
  }
  
  public final void update()
  {
    // For the first 10 updates the cursor keeps its initial target; after that, the target follows
    // the selection.
    if (this.blinkTick < 10)
    {
      this.blinkTick = ((byte)(this.blinkTick + 1));
      return;
    }
    if (this.selectedSlot == 1)
    {
      this.targetX = (Display.width - this.cursorImage.getWidth());
      this.targetY = (Display.height / 3);
    }
    else if (this.selectedSlot == 2)
    {
      this.targetX = (Display.width - this.cursorImage.getWidth());
      this.targetY = (Display.height - Display.height / 3);
    }
  }
  
  public final void handleKey(int key)
  {
    // While the empty-save popup is shown, any key closes the screen the same way the back key
    // does.
    if (this.state == 1)
    {
      Director.pushPanel(null);
      this.store = null;
      MapScreen.drawMode = 0;
      return;
    }
    switch (key)
    {
    case 2: 
    case 116: 
    case 65536: 
      this.selectedSlot = 1;
      break;
    case 16: 
    case 103: 
    case 4096: 
    case 32768: 
      // In load mode a slot with a save file is loaded and the game opens. An empty slot creates
      // the popup once and switches to state 1. A load IOException is ignored, and the game opens
      // anyway.
      if (this.mode == 0)
      {
        switch (this.selectedSlot)
        {
        case 1: 
          if (SaveFiles.exists("game1")) {
            try
            {
              this.store.load(this.selectedSlot);
            }
            catch (IOException e) {}
            openGame();
            
            return;
          }
          if (this.emptyPanel == null) {
            this.emptyPanel = new PopupPanel(null, null, 4, Display.width - 12);
          }
          this.state = 1; break;
        case 2: 
          if (SaveFiles.exists("game2")) {
            try
            {
              this.store.load(this.selectedSlot);
            }
            catch (IOException e) {}
            openGame();
            
            return;
          }
          if (this.emptyPanel == null) {
            this.emptyPanel = new PopupPanel(null, null, 4, Display.width - 12);
          }
          this.state = 1; break;
        }
      }
      else if (this.mode == 1)
      {
        // In save mode only the pending flag for the selected slot is set; the write happens on
        // the next paint through saveRecord.
        if (this.selectedSlot == 1) {
          this.slot1Pending = 1;
        } else if (this.selectedSlot == 2) {
          this.slot2Pending = 1;
        }
        this.saving = false;
      }
      break;
    case 98: 
    case 128: 
    case 131072: 
      this.selectedSlot = 2;
      break;
    // Both modes leave the same way: the panel is cleared, the store reference is dropped, and
    // MapScreen.drawMode is reset to 0.
    case 8192: 
      if (this.mode == 0)
      {
        Director.pushPanel(null);
        this.store = null;
      }
      else if (this.mode == 1)
      {
        Director.pushPanel(null);
        this.store = null;
      }
      MapScreen.drawMode = 0;
    }
  }
  
  private void openGame()
  {
    Director.pushPanel(null);
    // The session start time is recorded before the MapScreen is built. This screen then drops its
    // reference to the store, which now belongs to the new screen.
    GameState.sessionStart = System.currentTimeMillis();
    Director.setScreen(new MapScreen(this.store));
    this.store = null;
  }
}
