/*
 * A MIDlet for a rally game, built on a shared menu framework. It paints a loading bar, keeps each
 * track's best finishing position and race time in the record store, and handles the end of a
 * race. gameScreen is assigned only in loadTopScores, so that call has to come before destroyApp
 * or commandAction reads the results table.
 */
import com.bsg.bsmenu2.nokias60.MenuList;
import com.bsg.bsmenu2.nokias60.MenuMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class RallyChallenge extends MenuMidlet
{
  /**
   * A static initializer runs when the class loads, so the style is already set before
   * MenuMidlet's constructor runs.
   */
  static
  {
    MenuMidlet.menuStyle = 3;
  }
   
  private GameCanvas gameScreen;

  public final void paintLoading(final Graphics graphics, final int loadValue)
  {
    graphics.setColor(8498453);
    graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    // The bar is narrowed by the mini image's width, so the image stays on screen when it is
    // centered on the bar's end.
    final int gaugeWidth = canvas.getWidth() - ((GameCanvas)canvas).miniImage.getWidth();
    // This uses fixed point with 8 fraction bits. For loadValue 50 and gaugeWidth 200: 12800/100 =
    // 128, then 200*128 = 25600, and 25600>>8 = 100 pixels.
    final int gaugeValue = gaugeWidth * ((loadValue << 8) / 100) >> 8;
    
    graphics.setColor(14676312);
    graphics.drawLine((canvas.getWidth() - gaugeWidth) / 2, canvas.getHeight() / 2, (canvas.getWidth() - gaugeWidth) / 2 + gaugeValue, canvas.getHeight() / 2);

    graphics.setColor(12640797);
    graphics.drawRect((canvas.getWidth() - gaugeWidth) / 2, canvas.getHeight() / 2 - 1, gaugeWidth, 2);
    
    if (((GameCanvas)canvas).miniImage != null) {
      graphics.drawImage(((GameCanvas)canvas).miniImage, (canvas.getWidth() - gaugeWidth) / 2 + gaugeValue, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public RallyChallenge()
  {
    super(new GameCanvas(), true, false, new int[] { 16777215, 16777215 });
    super.menuMode = 1;

    if(canvas.getWidth() < 150)
      menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    super.backgroundColor = 8498453;
  }
  
  public final void loadTopScores(final Gauge gauge)
  {
    gameScreen = (GameCanvas)canvas;
    
    // Each track gets one row: entry 0 is the best position and entry 1 is the best time.
    gameScreen.finishResults = new int[tracks.length][2];
    
    try
    {
      // The record holds two ints per track, in track order, matching the layout that destroyApp
      // writes.
      final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord("TopScores")));
      for (int i = 0; i < gameScreen.finishResults.length; ++i) 
      {
        gameScreen.finishResults[i][0] = dataInputStream.readInt();
        gameScreen.finishResults[i][1] = dataInputStream.readInt();
      }
      
      dataInputStream.close();
    }
    catch (Exception exceptionObj)
    {
      // Any read failure, such as a missing or short record, resets every track to position 8 and
      // time 360000. This also overwrites any rows already read.
      for (int i = 0; i < gameScreen.finishResults.length; ++i)
      {
        gameScreen.finishResults[i][0] = 8;
        gameScreen.finishResults[i][1] = 360000;
      }
    }
    
    super.wrappedLines = canvas.layoutText(canvas.strings[14], canvas.getWidth());
  }
  
  public final void showMenu()
  {
    if(super.menuState == 1)
    { 
      super.showMenu();
      
      // Sound 0 plays only when the menu is shown in state 1, after the base class has shown it.
      canvas.playSound(((GameCanvas)canvas).sounds[0]);
    }
    else
      super.showMenu();
  }

  public final void destroyApp(final boolean unconditional)
  {
    try
    {
      final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      
      // Any write failure is swallowed, so super.destroyApp still runs.
      for (int i = 0; i < gameScreen.finishResults.length; ++i)
      {
        dataOutputStream.writeInt(gameScreen.finishResults[i][0]);
        dataOutputStream.writeInt(gameScreen.finishResults[i][1]);
      }
      
      writeRecord("TopScores", byteArrayOutputStream.toByteArray());
      
      dataOutputStream.close();
    }
    catch (Exception e) 
    {
      
    }
    
    super.destroyApp(unconditional);
  }

  public final void commandAction(final Command command, final Displayable displayable)
  {
    if(command == canvas.raceEndCommand) 
    {
      canvas.releaseImages();

      canvas.releaseTrackData();

      try
      {
        RecordStore.deleteRecordStore("s");
        // If deleting store "s" throws, the removal of strings[1] from the main menu is skipped.
        mainMenuItems = removeItem(mainMenuItems, strings[1]);
      }
      catch(Exception exceptionObj) 
      { 
        
      }
    
      // A better position or time updates the top scores and shows them
      if(gameScreen.playerPosition < gameScreen.finishResults[selectedTrack][0])
      { 
        // A better position is kept even if the time is worse. For a record of (3, 90000) and a
        // finish of (2, 95000), the stored result becomes (2, 90000).
        gameScreen.finishResults[selectedTrack][0] = gameScreen.playerPosition;

        if(gameScreen.raceTime < gameScreen.finishResults[selectedTrack][1])
          gameScreen.finishResults[selectedTrack][1] = gameScreen.raceTime;

        gameScreen.gameState = 11;
        gameScreen.showNotify();
     
        canvas.playSound(((GameCanvas)canvas).sounds[2]);
      }
      else if(gameScreen.raceTime < gameScreen.finishResults[selectedTrack][1])
      {
        gameScreen.finishResults[selectedTrack][1] = gameScreen.raceTime;
      
        gameScreen.gameState = 11;
        gameScreen.showNotify();
        
        canvas.playSound(((GameCanvas)canvas).sounds[2]);
      }
      else
      {
        // When no record is beaten, menuState 1 makes showMenu also play sound 0.
        canvas.hideNotify();
        
        menuState = 1;
        
        showMenu();
      }
    }
    else
    {
      if(command == selectCommand)
      {
        // menuData is an Object[]: index 1 holds the item labels, and entry 0 of the int[] at
        // index 2 is the selected index.
        final int[] cursor = ((int[])((Object[])((MenuList)displayable).menuData)[2]);
      
        // Choosing the item labelled strings[31] sets state 11 and menu state 9, then returns
        // without calling the base handler.
        if(((String[])((Object[])((MenuList)displayable).menuData)[1])[cursor[0]].equals(strings[31]))
        {
          gameScreen.gameState = 11;
          menuState = 9;
          canvas.active = false;
          return;
        }
      }

      super.commandAction(command, displayable);
    }
  }
}
