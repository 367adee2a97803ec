/*
 * Runs a MIDP tile-flipping puzzle on one full-screen canvas. A screen-state number decides what
 * paint draws and how pointer events are read, while a thread started in the constructor times the
 * logo and splash screens, animates sprites, moves the player and detects solved or failed levels.
 * Each level is a 6 by 6 TiledLayer filled from a text resource; stepping onto a cell swaps tile 3
 * with the animated tile, and a level counts as solved once no cell shows tile 3 within the move
 * budget. pointerPressed records the press point and handles buttons, and pointerReleased turns
 * the drag into a move or commits a menu or level choice. The event callbacks and the game thread
 * share the overlayOpen, paused and confirmingExit flags. Progress goes through RecordManager to
 * two stores: "SampleGame" holds the highest level saved and "Game" a level for Continue.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStoreException;

public final class PuzzleGameCanvas extends GameCanvas implements Runnable
{
	private Thread gameThread = null;
	/**
	 * Cleared only by the quit screen in paint, which ends the game thread's loop.
	 */
	private volatile boolean running = true;
	private EMidlet midlet;
	/**
	 * Set while a pause or exit-confirm overlay covers the game, or while a paused game waits
	 * behind the menu; while it is set the game thread does no work and the menu shows the
	 * CONTINUE row.
	 */
	private volatile boolean overlayOpen = false;
	/**
	 * Written both from the game thread and from event callbacks, so it is volatile to keep every
	 * thread reading the latest value.
	 */
	private volatile int screenState;
	private RecordManager levelStore;
	private Random random;
	/**
	 * Records of the "SampleGame" store; the first element, parsed as an int, is the saved level
	 * that unlocks icons on level select.
	 */
	private Vector sampleRecords;
	/**
	 * Records of the "Game" store; a non-empty list makes the menu offer CONTINUE, and its first
	 * element is the level that Continue loads.
	 */
	private Vector gameRecords;
	/**
	 * Replaced by startTimer whenever play starts or resumes, and cancelled on pause, on the menu
	 * button and in hideNotify.
	 */
	private Timer timer;
	private CounterTask timerTask;
	private long lastUpdateTime = 0;
	/**
	 * Only the length of this array is read, to count the menu rows; the rows themselves are drawn
	 * from /menu/img0.png to img5.png.
	 */
	private String[] menuLabels = { "CONTINUE", "NEWGAME", "HELP", "SOUND", "ABOUT", "EXIT" };
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * The constructor replaces this 70 with 56, and the same value sets both the drawn row
	 * positions and the menu hit bands.
	 */
	private int menuSpacing=70;
	
// Screen states:
// 0 = game, 1 = continue, 2 = level select, 3 = help, 4 = sound,
// 5 = about, 6 = exit, 8 = logo, 9 = menu, 10 = splash, 11 = swipe hint
	private int menuChoice=1;
	/**
	 * Holds the level being played, but on the level-select screen it holds the highest unlocked
	 * level read from "SampleGame" until a level is started.
	 */
	private int level;
	private int menuTop, menuOffset, movesLeft;
	/**
	 * playerCol and playerRow track the player's board cell. idleCellCount reaches 36 only when a
	 * full scan of all 36 cells finds no tile 3, which marks the level solved. cellX and cellY
	 * serve as that scan's loop indices.
	 */
	private int cellX, cellY, playerCol, playerRow, idleCellCount;
	/**
	 * selectedLevel is 0 after a tap on a locked icon. volumeLevel runs from 0 to 5 and is
	 * multiplied by 20 to fit the 0 to 100 range of VolumeControl.
	 */
	private int selectedLevel=1, savedLevel, volumeLevel=5;	
	/**
	 * boardX and boardY are the board's top-left pixel. levelIconSpacing is the level icon width
	 * plus 10 pixels, used both to place the icons and to hit-test them.
	 */
	private int boardX, boardY, levelIconSpacing;
	/**
	 * When this is non-zero, the next game-loop pass advances the decoration sprites and the
	 * animated tile. The loop itself only resets it to 0; it is package-private and volatile so
	 * another thread can set it.
	 */
	volatile int tileAnimationDue;
	/**
	 * animatedTileIndex is the negative index that TiledLayer.createAnimatedTile returns; board
	 * cells holding it show whichever static tile tileFrame names.
	 */
	private int animatedTileIndex, menuWidth;
	private Image tileImage, levelsImage, lockImage, volumeOffImage, volumeOnImage, moveLeftImage,moveRightImage, moveDownImage ;
	private Image yesImage, noImage, levelImage, menuButtonImage, arrowLeftImage, arrowRightImage, resetImage;
	private Sprite lockSprite, levelsSprite, playerSprite = null;
	private TiledLayer board;
	/**
	 * The press point is stored by pointerPressed and compared with the release point in
	 * pointerReleased to classify a swipe.
	 */
	private int pressX, releaseX, pressY, releaseY;
	/**
	 * confirmingExit marks the overlay that hideNotify opens. musicOn decides whether the game
	 * loop and the menu paint start or stop their players.
	 */
	private boolean paused = false, confirmingExit = false,musicOn=true;
	private InputStream levelStream;
	private int readValue;
	private StringBuffer levelText;
	private Player bgMusicPlayer;
	private Player menuMusicPlayer;
	/**
	 * The static tile, 1 or 2, that the animated tile currently shows; run flips it on each
	 * animation tick.
	 */
	private int tileFrame=1;
	private VolumeControl menuVolume, bgVolume;
	/**
	 * pointerReleased sets at most one of these flags, and only when all are clear; run clears the
	 * flag once the five-step move ends.
	 */
	private volatile boolean movingUp, movingDown, movingRight, movingLeft;
	private Image backgroundImage;
	private Sprite guitarSprite, drumSprite, dancerSprite, dancer2Sprite;
	/**
	 * Set by the reset button; the game loop then rebuilds the level, and loadLevel clears the
	 * flag again.
	 */
	private volatile boolean resetRequested;
	private int musicState=0; 
	// 0 = music must be (re)started, 1 = menu music handled
	private int moveStep = 0;
	/**
	 * run advances one walking step when stepTick is above 0, or one idle frame when it is above
	 * 1, and then resets stepTick to 0.
	 */
	volatile int stepTick,frameCounter;

	/**
	 * Sets the menu and board geometry, loads the images every screen needs, reads both record
	 * stores and starts the game thread on the logo screen. The two MIDI players are created only
	 * after the thread starts, which is why run and paint null-check them.
	 */
	public PuzzleGameCanvas(EMidlet parent)
	{
		// Passing false keeps key events delivered to this canvas as usual.
		super(false);
		InputStream is;
		
		this.midlet = parent;
		setFullScreenMode(true);
		random = new Random();
		
		// Logo screen first; run switches to the splash screen after 2 seconds and to the menu 2
		// seconds after that.
		screenState=8;
		levelStore=new RecordManager();
		sampleRecords=new Vector();
		gameRecords=new Vector();
		menuWidth = 225;
		menuTop = 185;
		menuOffset = 0;
		menuSpacing = 56;
		boardX = 30;
		boardY = 100;
		level = 1;

		try 
		{
			 yesImage = Image.createImage("/yes.png"); 
			 noImage = Image.createImage("/no.png");
			 levelImage = Image.createImage("/level.png");
			 levelsImage = Image.createImage("/levels.png");
			 volumeOffImage = Image.createImage("/vol0.png");
			 volumeOnImage = Image.createImage("/vol1.png");
			 menuButtonImage = Image.createImage("/menu1.png");
			 arrowLeftImage = Image.createImage("/left.png");
			 arrowRightImage = Image.createImage("/right.png");
			 resetImage = Image.createImage("/reset.png");
			 moveLeftImage=Image.createImage("/M_Left.png");
			 moveRightImage=Image.createImage("/M_Right.png");
			 moveDownImage=Image.createImage("/M_Down.png");
			 
			 // decoration sprites placed around the board
			 Image guitarImage = Image.createImage("/guitar.png");
			 Image drumImage = Image.createImage("/drum.png");
			 Image dancerImage = Image.createImage("/dancer3.png");
			 Image dancer2Image = Image.createImage("/dancer4.png");
			// Each strip is cut into equal horizontal frames: 2 for the guitar and the drum, 4 and
			// 3 for the two dancers; run steps through them with nextFrame.
			guitarSprite = new Sprite(guitarImage, guitarImage.getWidth() / 2, guitarImage.getHeight());
			drumSprite = new Sprite(drumImage, drumImage.getWidth() / 2, drumImage.getHeight());
			dancerSprite = new Sprite(dancerImage, dancerImage.getWidth() / 4, dancerImage.getHeight());
			dancer2Sprite = new Sprite(dancer2Image, dancer2Image.getWidth() / 3, dancer2Image.getHeight());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
		// The Game store is read only after SampleGame succeeds, so if SampleGame fails,
		// gameRecords stays the empty vector made above and the menu hides CONTINUE.
		levelStore.openStore("SampleGame");
		sampleRecords = levelStore.readRecords();
		levelStore.closeStore();

		levelStore.openStore("Game");
		gameRecords = levelStore.readRecords();
		levelStore.closeStore();
		}
		catch (RecordStoreException e) { } // no saved progress read: the game starts from level 1
		
		// The first screen after the logo is the menu, where every press sets menuChoice again
		// before a release reads it.
		menuChoice=2;
		// Started before the players exist; its first 4 seconds are spent on the logo and splash
		// screens.
		gameThread = new Thread(this);
		gameThread.start();
		
		 is = getClass().getResourceAsStream("/sound/menu.mid");
			try 
			{
				menuMusicPlayer = Manager.createPlayer(is, "audio/midi");
				menuMusicPlayer.realize();
				// A loop count of -1 makes the player repeat the MIDI track without end.
				menuMusicPlayer.setLoopCount(-1);
				menuVolume = (VolumeControl) menuMusicPlayer.getControl("VolumeControl");
				// Maps volume steps 0 to 5 onto 0 to 100, so the starting value 5 gives full
				// volume.
				menuVolume.setLevel(volumeLevel * 20);
			}  
			catch (MediaException mediaEx) 
			{
				mediaEx.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		
		is = getClass().getResourceAsStream("/sound/bg.mid");

		try 
		{
			bgMusicPlayer = Manager.createPlayer(is, "audio/midi");
			bgMusicPlayer.setLoopCount(-1);
			bgMusicPlayer.realize();
			bgVolume = (VolumeControl) bgMusicPlayer.getControl("VolumeControl");
			bgVolume.setLevel(volumeLevel * 20);
		} 
		catch (MediaException mediaEx) 
		{
			mediaEx.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stops the menu player if it exists and resets musicState, so the next menu paint starts or
	 * stops the menu music again according to musicOn.
	 */
	private void stopMenuMusic() 
	{
		try
		{
			if (menuMusicPlayer != null) 
			{
				menuMusicPlayer.stop();
			}
		} 
		catch (MediaException mediaEx) 
		{
			mediaEx.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		musicState = 0;
	}
	
	/**
	 * Stops the background player if it exists and resets musicState. The game loop restarts this
	 * player on its next pass while musicOn is set and the game is shown.
	 */
	private void stopBackgroundMusic() 
	{
		try 
		{
			if (bgMusicPlayer != null) 
			{
				bgMusicPlayer.stop();
			}
		} 
		catch (MediaException mediaEx) 
		{
			mediaEx.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		musicState = 0;
	}
	
	/**
	 * Rebuilds everything for the current level: it picks the background and tile art, creates a
	 * fresh 6 by 6 board with the player on cell (2,2), places the decorations, sets the move
	 * budget and fills the board from the level's text resource. Exceptions after the image block
	 * are printed, not thrown.
	 */
	private void loadLevel() 
	{
		try 
		{
			try 
			{
				backgroundImage = null;
				// Three background images are shared among the levels; levels not listed in the
				// first two tests get bg2.png.
				if (level == 5 || level == 6 || level == 15 || level == 16 || level == 9 || level == 10 || level == 19)
				{
					backgroundImage = Image.createImage("/bg1.png");
				}
				else if (level == 3 || level == 4 || level == 13 || level == 14 || level == 7 || level == 8 || level==18 || level==17) 
				{
					backgroundImage = Image.createImage("/bg.png");
				}
				else 
				{
					backgroundImage = Image.createImage("/bg2.png");
				}
				// Every level from 1 to 20 matches exactly one of these five branches; the tile
				// sets come in pairs that repeat ten levels later.
				if (level == 1 || level == 2 || level == 11 || level == 12) 
				{
					 
					tileImage = Image.createImage("/tile1.png");
				}
				else if (level == 3 || level == 4 || level == 13 || level == 14) 
				{
					 
					tileImage = Image.createImage("/tile2.png");
				}
				else if (level == 5 || level == 6 || level == 15 || level == 16) 
				{
					 
					tileImage = Image.createImage("/tile3.png");
				}
				else if (level == 7 || level == 8 || level == 17 || level == 18) 
				{
					 
					tileImage = Image.createImage("/tile4.png");
				}
				else if (level == 9 || level == 10 || level == 19 || level == 20) 
				{
					 
					tileImage = Image.createImage("/tile5.png");
				}
			} 
			catch (Exception e) 
			{}
			levelText = new StringBuffer();
			// Reset so the fresh board is judged only after the game loop scans it again.
			idleCellCount = 0;
			movingUp = movingDown = movingLeft = movingRight = false;
			// The tile image is cut into four equal columns, giving tile indexes 1 to 4. Tiles 1
			// and 2 are the frames of the animated tile, tile 3 is the cell left to clear, and
			// tile 4 is the 'A' cell.
			board = new TiledLayer(6, 6, tileImage, tileImage.getWidth() / 4, tileImage.getHeight());
			stepTick = 0;
			moveStep = 0;
			// The walking strips hold five frames each; the idle pose uses the down strip.
			playerSprite = new Sprite(moveDownImage, moveDownImage.getWidth() / 5, moveDownImage.getHeight());
			playerSprite.setFrame(0);
			board.setPosition(boardX, boardY);
			playerCol = 2;
			playerRow = 2;
			// The animated tile starts on the current tileFrame, so a reload keeps the animation
			// phase.
			animatedTileIndex = board.createAnimatedTile(tileFrame);
			// Puts the sprite in column 2 and half a cell above the top of row 2. Example: with
			// 40-pixel cells, x = 30 + 80 = 110 and y = 100 + 80 - 20 = 160.
			playerSprite.setPosition(board.getX()+ 2* board.getCellWidth(), boardY + 2 * board.getCellHeight()-board.getCellHeight()/2);
			playerSprite.setVisible(true);
			resetRequested = false;
			
			if (level != 1) 
			{
				// Java's % keeps the sign of nextInt, so the remainder lies between -3 and 3 and
				// Math.abs turns it into 0 to 3. Each of the four layouts lines three sprites up
				// along the bottom and hides the fourth.
				int placement = Math.abs(random.nextInt() % 4);
				if (placement == 0) 
				{
					guitarSprite.setPosition(0, getHeight() - guitarSprite.getHeight() * 3 / 2);
					drumSprite.setPosition(getWidth() / 2 - drumSprite.getWidth() / 2, getHeight() - drumSprite.getHeight() * 3 / 2);
					dancerSprite.setPosition(getWidth() - dancerSprite.getWidth(), getHeight() - dancerSprite.getHeight() * 3 / 2);
					dancer2Sprite.setVisible(false);
					guitarSprite.setVisible(true);
					drumSprite.setVisible(true);
					dancerSprite.setVisible(true);
				}
				else if (placement == 1) 
				{
					dancer2Sprite.setPosition(0, getHeight() - dancer2Sprite.getHeight() * 3 / 2);
					guitarSprite.setPosition(getWidth() / 2 - guitarSprite.getWidth() / 2, getHeight() - guitarSprite.getHeight() * 2);
					drumSprite.setPosition(getWidth() - drumSprite.getWidth(), getHeight() - drumSprite.getHeight() * 3 / 2);
					dancerSprite.setVisible(false);
					guitarSprite.setVisible(true);
					drumSprite.setVisible(true);
					dancer2Sprite.setVisible(true);
				}
				else if (placement == 2) 
				{
					dancerSprite.setPosition(5, getHeight() - dancerSprite.getHeight() * 3 / 2);
					dancer2Sprite.setPosition(getWidth() / 2 - dancer2Sprite.getWidth() / 2, getHeight() - dancer2Sprite.getHeight() * 3 / 2);
					guitarSprite.setPosition(getWidth() - guitarSprite.getWidth(), getHeight() - guitarSprite.getHeight() * 3 / 2);
					drumSprite.setVisible(false);
					guitarSprite.setVisible(true);
					dancerSprite.setVisible(true);
					dancer2Sprite.setVisible(true);
				}
				else if (placement == 3) 
				{
					drumSprite.setPosition(5, getHeight() - drumSprite.getHeight() * 3 / 2);
					dancerSprite.setPosition(getWidth() / 2 - dancerSprite.getWidth() / 2, getHeight() - dancerSprite.getHeight() * 3 / 2);
					dancer2Sprite.setPosition(getWidth() - dancer2Sprite.getWidth(), getHeight() - dancer2Sprite.getHeight() * 3 / 2);
					guitarSprite.setVisible(false);
					drumSprite.setVisible(true);
					dancerSprite.setVisible(true);
					dancer2Sprite.setVisible(true);
				}
			}
			else {
				// Level 1 shows all four decorations: two along the bottom and two beside the
				// board at half its height.
				if (Math.abs(random.nextInt() % 2) == 0) 
				{
					guitarSprite.setPosition(0+5, board.getY()+board.getHeight() / 2);
					drumSprite.setFrame(1);
					drumSprite.setPosition(getWidth() / 2 - 2*drumSprite.getWidth(), getHeight() - drumSprite.getHeight() * 3 / 2);
					dancerSprite.setPosition(getWidth() / 2 + drumSprite.getWidth(), getHeight() - dancerSprite.getHeight() * 3 / 2);
					dancer2Sprite.setPosition(getWidth() - drumSprite.getWidth(), board.getY()+board.getHeight() / 2);
				}
				else
				{
					dancerSprite.setPosition(0-5, board.getY()+board.getHeight() / 2);
					drumSprite.setFrame(1);
					guitarSprite.setPosition(getWidth() / 2 - 2*drumSprite.getWidth(), getHeight() - guitarSprite.getHeight() * 3 / 2);
					dancer2Sprite.setPosition(getWidth() / 2 + drumSprite.getWidth(), getHeight() - dancer2Sprite.getHeight() * 3 / 2);
					drumSprite.setPosition(getWidth() - drumSprite.getWidth(), board.getY()+board.getHeight() / 2);
				}
				guitarSprite.setVisible(true);
				drumSprite.setVisible(true);
				dancerSprite.setVisible(true);
				dancer2Sprite.setVisible(true);
			}
		

// Each level sets its own move budget and opens its own resource; a move is charged only when it
// completes in run.
switch(level) 
{
	case 1:
		movesLeft = 3;
		levelStream = this.getClass().getResourceAsStream("/levels/one.txt");
		break;
		
	case 2:
		movesLeft = 10;
		levelStream = this.getClass().getResourceAsStream("/levels/two.txt");
		break;

	case 3:
		movesLeft = 16;
		levelStream = this.getClass().getResourceAsStream("/levels/three.txt");
		break;

	case 4:
		movesLeft = 10;
		levelStream = this.getClass().getResourceAsStream("/levels/four.txt");
		break;

	case 5:
		movesLeft = 23;
		levelStream = this.getClass().getResourceAsStream("/levels/five.txt");
		break;

	case 6:
		movesLeft = 23;
		levelStream = this.getClass().getResourceAsStream("/levels/six.txt");
		break;

	case 7:
		movesLeft = 20;
		levelStream = this.getClass().getResourceAsStream("/levels/seven.txt");
		break;

	case 8:
		movesLeft = 7;
		levelStream = this.getClass().getResourceAsStream("/levels/eight.txt");
		break;

	case 9:
		movesLeft = 16;
		levelStream = this.getClass().getResourceAsStream("/levels/nine.txt");
		break;

	case 10:
		movesLeft = 26;
		levelStream = this.getClass().getResourceAsStream("/levels/ten.txt");
		break;

	case 11:
		movesLeft = 22;
		levelStream = this.getClass().getResourceAsStream("/levels/11.txt");
		break;
		
	
	case 12:
		movesLeft = 26;
		levelStream = this.getClass().getResourceAsStream("/levels/12.txt");
		break;
	case 13:
		movesLeft = 20;
		levelStream = this.getClass().getResourceAsStream("/levels/13.txt");
		break;
	case 14:
		movesLeft = 29;
		levelStream = this.getClass().getResourceAsStream("/levels/14.txt");
		break;
		
	case 15:
		movesLeft = 28;
		levelStream = this.getClass().getResourceAsStream("/levels/15.txt");
		break;
	case 16:
		movesLeft = 17;
		levelStream = this.getClass().getResourceAsStream("/levels/16.txt");
		break;
		
	case 17:
		movesLeft = 14;
		levelStream = this.getClass().getResourceAsStream("/levels/17.txt");
		break;
		
	case 18:
		movesLeft = 26;
		levelStream = this.getClass().getResourceAsStream("/levels/18.txt");
		break;
	case 19:
		movesLeft = 32;
		levelStream = this.getClass().getResourceAsStream("/levels/19.txt");
		break;
		
	case 20:
		movesLeft = 36;
		levelStream = this.getClass().getResourceAsStream("/levels/20.txt");
		break;
}

// reads the level
while ((readValue = levelStream.read()) != -1)
levelText.append((char) readValue);
levelStream.close();
// col starts at -1 so that the first letter of a row lands in column 0.
int col = -1;
int row = 0;
int lineBreakCount = 0;
for (int i = 0; i < levelText.length(); i++) 
{

char currentChar = levelText.charAt(i);
// 'A' places fixed tile 4, 'B' places the animated tile and 'C' places tile 3, the one the player
// must clear.
if (currentChar == 'A') 
{
// setCell runs in every case; the guard only stops col at 5, so a sixth or later letter in the
// same line keeps writing column 5.
if (col < 5)
	col++;
	board.setCell(col,row, 4);

}
else if (currentChar == 'B') 
{
if (col < 5)
	col++;
	board.setCell(col,row, animatedTileIndex);

}
else if (currentChar == 'C') 
{
if (col < 5)
	col++;
	board.setCell(col, row, 3);

}
else 
{
// any other character counts towards a line break; the first one starts a new row
lineBreakCount++;

// With CR LF line ends, CR advances the row and LF only resets the count, so each text line fills
// one board row. row stops at 5 in the same way col does.
if (lineBreakCount == 1) 
{
if (row < 5)
	row++;
	col = -1;

}
else 
{
if (lineBreakCount >= 2)
    lineBreakCount = 0;
}
}
}
} 
catch (Exception e) 
{
e.printStackTrace();
}
}

/**
 * Draws the screen named by screenState. The Continue (1) and quit (6) cases change state instead
 * of only drawing, and the menu case starts or stops the menu music once after each musicState
 * reset. Images beyond those held in fields are loaded again on every paint.
 */
public final void paint(Graphics g)
	{
		switch (screenState) 
	{
		case 8: // LogoScreen
		{
			int width = getWidth();
			int height = getHeight();
			g.setColor(255, 255, 255);
			g.fillRect(0,0, width, height);
			try 
			{
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, width, height);
				Image logoImage = Image.createImage("/logo.png");
				g.drawImage(logoImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		break;
			
			
			case 10: // SplashScreen
			{
				int width = getWidth();
				int height = getHeight();
				g.setColor(255, 255, 255);
				g.fillRect(0,0, width, height);
				try 
				{
					Image splashImage = Image.createImage("/splash.png");
					g.drawImage(splashImage, 0, 0, 0);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			break;
			
			
				case 11: // Game swipe screen
				{
					
					try 
					{
						Image screenBg = Image.createImage("/helpscreen.png");
						g.drawImage(screenBg, 0, 0, 0);
						Image swipeImage = Image.createImage("/swipe.png");
						g.drawImage(swipeImage, 60, 170, 0);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				break;
			
			case 2:// select level
			{
				
				int width = getWidth();
				int height = getHeight();
				
				try 
				{
					Image titleImage;
					Image screenBg = Image.createImage("/helpscreen.png");
					g.drawImage(screenBg, 0, 0, 0);
					titleImage = Image.createImage("/selectstage.png");
					g.drawImage(titleImage, width / 2, 20, Graphics.HCENTER | Graphics.VCENTER);
				} 
				catch (Exception e) { }
				
				g.setColor(0, 100, 0);
				for (int i = 0; i < 20; i++) 
				{
					// Icons sit five to a row, and row r (0 to 3) has its top at (r + 1) * height
					// / 6. Example: i = 7 is column 2 of the second row, at x = 2 *
					// levelIconSpacing and y = 2 * height / 6. A lock is drawn for every index at
					// or above level.
					if (i < 5)
						lockSprite.setPosition(levelIconSpacing * i, height / 6);
					
					if (i < 10 && i >= 5)
						lockSprite.setPosition(levelIconSpacing * (i - 5), 2 * height / 6);
					
					if (i < 15 && i >= 10)
						lockSprite.setPosition(levelIconSpacing * (i - 10), 3 * height / 6);
					
					if (i < 20 && i >= 15)
						lockSprite.setPosition(levelIconSpacing * (i - 15), 4 * height / 6);
					if (i >= level)
						lockSprite.paint(g);
				}
				for (int i = 0; i < 20; i++) 
				{
					if (i < level) 
					{
						if (i < 5)
							levelsSprite.setPosition(levelIconSpacing * i, height / 6);
						if (i < 10 && i >= 5)
							levelsSprite.setPosition(levelIconSpacing * (i - 5), 2 * height / 6);
						if (i < 15 && i >= 10)
							levelsSprite.setPosition(levelIconSpacing * (i - 10), 3 * height / 6);
						if (i < 20 && i >= 15)
							levelsSprite.setPosition(levelIconSpacing * (i - 15), 4 * height / 6);
						// The levels strip is 5 frames wide and 4 high, so frame i is the icon for
						// level i + 1; only unlocked levels get an icon.
						levelsSprite.setFrame(i);
						levelsSprite.paint(g);
					}
				}
				g.drawImage(menuButtonImage, getWidth() - menuButtonImage.getWidth(), getHeight() - menuButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				
				
			}
			break;
		
		case 3:
		{
			
			int w = getWidth();
			int h = getHeight();
			g.setColor(255, 255, 255);
			g.fillRect(0,0, w, h);
			
			try 
			{
				Image screenBg = Image.createImage("/helpscreen.png");
				g.drawImage(screenBg, 0, 0, 0);
				Image helpImage = Image.createImage("/help.png");
				g.drawImage(helpImage, 0, 0, 0);
				g.drawImage(menuButtonImage, getWidth() - menuButtonImage.getWidth(), getHeight() - menuButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} 
			catch (Exception e) 
			{
			}
		}
		break;
		
		case 4:
		{
			Image soundBg;
			int w = getWidth();
			int h = getHeight();
			g.setColor(255, 255, 255);
			g.fillRect(0,0, w, h);
			
			try 
			{
				Image screenBg=Image.createImage("/helpscreen.png");
				g.drawImage(screenBg, 0, 0, 0);
				soundBg = Image.createImage("/sound.png");
				g.drawImage(menuButtonImage, getWidth() - menuButtonImage.getWidth(), getHeight() - menuButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(arrowLeftImage, 0, (getHeight() - arrowLeftImage.getHeight()) / 2, 0);
				g.drawImage(arrowRightImage, getWidth() - arrowRightImage.getWidth(), (getHeight() - arrowRightImage.getHeight()) / 2, 0);
				g.drawImage(soundBg, (getWidth() - soundBg.getWidth()) / 2, 0, 0);
				g.drawImage(volumeOffImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				// The clip reveals only part of the "on" image over the "off" image, 10 pixels per
				// volume step. Example: at volume 3 the lit area starts 25 pixels left of centre
				// and is 30 pixels wide.
				g.setClip(getWidth() / 2 - 25, getHeight() / 2 - 15, 10 * volumeLevel, 40);
				g.drawImage(volumeOnImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		break;
		

	case 5:
	{
		Image aboutBg;
		int w = getWidth();
		int h = getHeight();
		g.setColor(255, 255, 255);
		g.fillRect(0,0, w, h);
		try 
		{
			Image screenBg=Image.createImage("/helpscreen.png");
			g.drawImage(screenBg, 0, 0, 0);
			aboutBg = Image.createImage("/about.png");
			g.drawImage(aboutBg, 0, 0, 0);
			g.drawImage(menuButtonImage, getWidth() - menuButtonImage.getWidth(), getHeight() - menuButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	break;
	
	case 1:// Continue
	{
		// A game paused behind the menu simply resumes: the timer restarts and the existing board
		// is kept.
		if (overlayOpen && paused) 
		{
			musicState = 0;
			paused = false;
			confirmingExit = false;
			overlayOpen = false;
			
			startTimer();		
			screenState = 0;
		
		}
		else 
		{
			musicState = 0;
			paused = false;
			overlayOpen = false;
			confirmingExit = false;
			
			startTimer();
			
			// Otherwise the level comes from the first "Game" record, and the store is deleted
			// after it is read. If the store has no record, level keeps its current value before
			// the board is rebuilt.
			try 
			{
			levelStore.openStore("Game");
			gameRecords = levelStore.readRecords();
			levelStore.closeStore();
			}
			catch (RecordStoreException e) { }
			
			if (gameRecords.size() > 0)
			{
				level = Integer.parseInt(gameRecords.elementAt(0).toString());
			}
			
			RecordManager.deleteStore("Game");
			loadLevel();
			screenState = 0;
		}
	}
	break;

	case 9:
		
		drawMenu(g);
		// musicState 0 means the player must follow musicOn once more; setting it to 1 stops later
		// repaints from calling start or stop again.
		if (musicState == 0) 
	
	{
	try 
	{
	if (musicOn) 
	{
		if (menuMusicPlayer != null) 
		{
			menuMusicPlayer.start();
		}
	} 
	else 
	{
		if (menuMusicPlayer != null) 
		{
			menuMusicPlayer.stop();
		}
	}
	} 
	catch (MediaException mediaEx) 
	{
		mediaEx.printStackTrace();
	}
	catch (Exception e) { }
	musicState = 1;
	}
	break; 
	case 0:// Game
	{
		// With no overlay open, the plain play view is drawn and nothing more.
		if (overlayOpen == false) 
		{
			drawGame(g);
			return;
		}
		
		// The pause overlay: the play button drawn at the bottom left is the area pointerPressed
		// treats as resume.
		if (paused && overlayOpen && confirmingExit == false) 
		{
			drawGame(g);
			try 
			{
				int w = getWidth();
				int h = getHeight();
				Image pausedBg = Image.createImage("/gamepaused.png");
				g.drawImage(pausedBg, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
				Image playButton = Image.createImage("/play.png");
				g.drawImage(playButton, 0, h - 30, Graphics.TOP | Graphics.LEFT);
			} 
			catch (Exception e) 
			{
				return;
			}
		}
		else if (confirmingExit) 
		{
			drawGame(g);
			try 
			{
				Image exitImage = Image.createImage("/exit.png");
				g.drawImage(exitImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), 0);
				g.drawImage(noImage, 0, getHeight() - noImage.getHeight(), 0);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	break;
	
	case 6:// Quit Game
	{
		try 
		{
			// Cleared before destroyApp so the game thread's loop ends even if destroyApp throws.
			running = false;
			midlet.destroyApp(false);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		midlet.notifyDestroyed();
	}
	break;
	
	
default:
	break;
	}
	}

	/**
	 * Draws the menu background and one image per row at menuTop + i * menuSpacing. Row 0,
	 * CONTINUE, appears only when a game is paused behind the menu or gameRecords is non-empty;
	 * otherwise its slot stays blank, so the other rows keep the positions that pointerPressed
	 * hit-tests.
	 */
	private void drawMenu(Graphics gr)
	{
		try 
		{
			Image menu=Image.createImage("/menubg.png");
			gr.drawImage(menu, 0, 0, 0);
			
			if (overlayOpen || gameRecords.size() > 0) 
			{
				for (int i = 0; i < menuLabels.length; i++) 
				{
					Image menuItemImage = Image.createImage("/menu/img" + i + ".png");
					gr.drawImage(menuItemImage, menuOffset, menuTop + menuSpacing * i, Graphics.TOP | Graphics.LEFT);
				}
			}
			else 
			{
				// without a saved game the CONTINUE entry is skipped
				for (int i = 1; i < menuLabels.length; i++) 
				{
					Image menuItemImage = Image.createImage("/menu/img" + i + ".png");
					gr.drawImage(menuItemImage, menuOffset, menuTop + menuSpacing * i, Graphics.TOP | Graphics.LEFT);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}


	/**
	 * Paints the play screen: background, board, level and move counters, player and decorations,
	 * then any try-again, level-finished or congratulations picture, plus the pause, reset and
	 * menu buttons whose areas pointerPressed tests.
	 */
	private void drawGame(Graphics gr)
	{
		try {
			
			gr.drawImage(backgroundImage, 0, 0, 0);
			board.paint(gr);
			
			Image movesImage = Image.createImage("/moves.png");
	
			gr.drawImage(levelImage, 0, 15, 0);
			// The moves icon sits at width - 3w/2 and its number at width - w/2. Example: with a
			// 40-pixel icon on a 360-pixel screen, the icon is at x 300 and the number at x 340.
			gr.drawImage(movesImage, getWidth() - 3 * movesImage.getWidth() / 2, 15, 0);
			gr.setColor(240, 230, 140);
			gr.setFont(font);
			gr.drawString(":" + level, levelImage.getWidth(), 10, 0);// levels
			// The displayed count never goes below zero.
			if (movesLeft > 0) 
			{
				gr.drawString(":" + movesLeft, getWidth() + movesImage.getWidth() - 3 * movesImage.getWidth() / 2, 10, 0);
			}
			else 
			{
				gr.drawString(":" + 0, getWidth() + movesImage.getWidth() - 3 * movesImage.getWidth() / 2, 10, 0);
			}
		
		playerSprite.paint(gr);
	
		//paint objects
		
		guitarSprite.paint(gr);
		drumSprite.paint(gr);
		dancerSprite.paint(gr);
		dancer2Sprite.paint(gr);
		
			// Out of moves with tile 3 still on the board; the game thread shows this for 3
			// seconds and then replays the level.
			if (movesLeft <= 0 && idleCellCount < 36) 
			{
				try 
				{
					if (confirmingExit == false && overlayOpen == false) 
					{
						Image tryAgainImage = Image.createImage("/tryagain.png");
						gr.drawImage(tryAgainImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					}
				} 
				catch (Exception e) { }
			}
			// Solved with levels left; the game thread loads the next level 1 second later unless
			// an overlay opens first.
			if (movesLeft >= 0 && idleCellCount >= 36 && level < 20) 
			{
				Image lvlFinished;
			
				try 
				{
	                if (confirmingExit == false && overlayOpen == false) 
	                {
						lvlFinished = Image.createImage("/l1.png");
						gr.drawImage(lvlFinished, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			

// The pause button is drawn at the bottom left, inside the 60-pixel square that pointerPressed
// treats as pause.
if ((!paused && !confirmingExit))
{
	gr.drawImage(Image.createImage("/pause.png"), 0, getHeight() - 28, Graphics.TOP | Graphics.LEFT);
}
		} 
		
		catch (Exception e) {
			e.printStackTrace();
		}

		// The reset button is centred at the bottom and the menu button sits in the bottom-right
		// corner; both are hidden while the exit overlay is up.
		if (confirmingExit == false) 
		{
			gr.drawImage(resetImage, (getWidth() - resetImage.getWidth()) / 2, getHeight() - resetImage.getHeight(), 0);
			gr.drawImage(menuButtonImage, getWidth() - menuButtonImage.getWidth(), getHeight() - menuButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		
		// Once the last level is solved, the congratulations image covers the whole screen until
		// the game thread returns to the menu.
		if (movesLeft >= 0 && idleCellCount >= 36 && level >= 20) {
			Image congratulationsImage;
			try {
				congratulationsImage = Image.createImage("/congrtzbg.png");
				gr.drawImage(congratulationsImage, 0, 0, 0);
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}	
		
	}
	
/**
 * MIDP calls this when the canvas leaves the screen. During play it saves the level to
 * "SampleGame" if it is higher than the saved one, freezes the game behind the exit-confirm
 * overlay and cancels the timer; on every screen it stops both players.
 */
public final void hideNotify()
	{
		
	try 
	{
		if (screenState == 0) 
		{
			try 
			{
			levelStore.openStore("SampleGame");
			sampleRecords = levelStore.readRecords();
			
			if (sampleRecords.size() > 0) 
			{
				savedLevel = Integer.parseInt(sampleRecords.elementAt(0).toString());
			}
			
			levelStore.closeStore();
			// Level 1 is never written. The store is deleted before writing, so it holds one
			// record. Example: saved 4 and playing 6 replaces the record with "6"; saved 6 and
			// playing 4 leaves it alone.
			if (savedLevel < level && level > 1) 
			{
				if (sampleRecords.size() > 0) 
				{
					RecordManager.deleteStore("SampleGame");
				}
				levelStore.openStore("SampleGame");
				levelStore.writeRecord(String.valueOf(level));
				levelStore.closeStore();
			}
			}
			catch (RecordStoreException e) { } // progress not saved, the game still pauses
			
			// All three flags are set, so the first branch of pointerPressed handles the next
			// press: resume or return to the menu.
			overlayOpen = true;
			paused = true;
			confirmingExit = true;
			timer.cancel();
		}
		musicState = 0;
		stopMenuMusic();
		stopBackgroundMusic();
	}
	catch (Exception e) 
	{
		e.printStackTrace();
	}
	}
	
	/**
	 * Blocks the calling thread; an interrupt only prints its trace and cuts the wait short.
	 */
	private static void sleepFor(int milliseconds) 
	{
		try 
		{
			Thread.sleep(milliseconds);
		} 
		catch (InterruptedException ie) 
		{
			ie.printStackTrace();
		}
	}
	
/**
 * Game thread. It loops until running is cleared and skips all work while overlayOpen is set. It
 * times the logo and splash screens and repaints level select. During play it keeps the background
 * music in line with musicOn, steps the animations, moves the player five sub-steps per cell,
 * advances, retries or resets levels and rescans the board for tile 3.
 */
public void run() 
	{
	while(running)
	{
	try 
	{
	if (overlayOpen == false) 
	{
	// Both screen tests can pass in one pass, so the logo and the splash each stay up 2 seconds
	// before the menu appears.
	if (screenState==8)
	{
		sleepFor(2000);
		screenState = 10;
		repaint();
	}

	if (screenState==10)
	{
		sleepFor(2000);
		musicState = 0;
		screenState = 9;
		repaint();
	}

	if (screenState==2)
	{
		repaint();
	}
	if (screenState == 0) 
	{
	if (overlayOpen == false) 
	{
	try 
	{
	if (musicOn) 
	{
	// Checked on every pass, so music stopped by a pause or by hideNotify starts again once play
	// continues with musicOn set.
	if (bgMusicPlayer != null && bgMusicPlayer.getState() != Player.STARTED)
	{
	bgMusicPlayer.start();
	}	
	}
	else 
	{
	if (bgMusicPlayer != null) 
	{
	bgMusicPlayer.stop();
	}
	}
	} 
	catch (MediaException mediaEx) 
	{
		mediaEx.printStackTrace();
	} 
	catch (Exception e) { }
	
	
	// the timer task raises tileAnimationDue to advance the animations
	if (tileAnimationDue > 0)
	{
		guitarSprite.nextFrame();
		drumSprite.nextFrame();
		dancerSprite.nextFrame();
		dancer2Sprite.nextFrame();
	}
	if (tileAnimationDue > 0)
	{
		// The animated tile alternates between static tiles 1 and 2 on each tick.
		if (tileFrame < 2)
		{
			tileFrame++;
		}
		else
		{
			tileFrame = 1;
		}
		board.setAnimatedTile(animatedTileIndex, tileFrame);
		tileAnimationDue = 0;
	}
	// New movement steps run only while moves remain and the board is unsolved; a swipe accepted
	// after that never moves.
	if (movesLeft > 0 && idleCellCount < 36) 
	{
		if (movingUp) 
		{
			if (moveStep == 0) 
			{
				playerSprite.setImage(moveDownImage, moveDownImage.getWidth() / 5, moveDownImage.getHeight());
			}
			// Each tick moves the sprite a fifth of a cell; with 40-pixel cells that is 8 pixels,
			// and five ticks cover one cell.
			if (stepTick > 0) 
			{
				playerSprite.nextFrame();
				playerSprite.move(0, -board.getCellHeight() / 5);
				moveStep++;
				stepTick = 0;
			}
			// After the fifth step the sprite stands on the new cell, so the cell index is
			// updated, that cell is toggled and one move is charged.
			if (moveStep == 5) 
			{
				if (playerRow > 0)
				{
					playerRow--;
				}
				toggleTargetCell();
				if (movesLeft >= 0) {
					movesLeft--;
				}
				movingUp = false;
				moveStep = 0;
			}
		}
		else if (movingDown) 
		{
			if (moveStep == 0) 
			{
				playerSprite.setImage(moveDownImage, moveDownImage.getWidth() / 5, moveDownImage.getHeight());
			}
			if (stepTick > 0) 
			{
				playerSprite.nextFrame();
				playerSprite.move(0, board.getCellHeight() / 5);
				moveStep++;
				stepTick = 0;
			}
			if (moveStep == 5) 
			{
				if (playerRow < 7)
				{
					playerRow++;
				}
				toggleTargetCell();
				if (movesLeft >= 0)
				{
					movesLeft--;
				}
				movingDown = false;
				moveStep = 0;
			}
		}
		else if (movingLeft) 
		{
			if (moveStep == 0) 
			{
				playerSprite.setImage(moveLeftImage, moveLeftImage.getWidth() / 5, moveLeftImage.getHeight());
			}
			if (stepTick > 0) 
			{
				playerSprite.nextFrame();
				playerSprite.move(-board.getCellWidth() / 5, 0);
				moveStep++;
				stepTick = 0;
			}
			if (moveStep == 5) 
			{
				if (playerCol > 0)
				{
					playerCol--;
				}
				toggleTargetCell();
				if (movesLeft >= 0)
				{
					movesLeft--;
				}
				movingLeft = false;
				moveStep = 0;
			}
		}
		else if (movingRight) 
		{
			if (moveStep == 0) 
			{
				playerSprite.setImage(moveRightImage, moveRightImage.getWidth() / 5, moveRightImage.getHeight());
			}
			if (stepTick > 0) 
			{
				playerSprite.nextFrame();
				playerSprite.move(board.getCellWidth() / 5, 0);
				moveStep++;
				stepTick = 0;
			}
			if (moveStep == 5) 
			{
				if (playerCol < 7)
				{
					playerCol++;
				}
				toggleTargetCell();
				if (movesLeft >= 0)
				{
					movesLeft--;
				}
				movingRight = false;
				moveStep = 0;
			}
		}
		else 
		{
			// Standing still shows the down strip and advances a frame on every second tick, so
			// the idle animation runs slower than walking.
			playerSprite.setImage(moveDownImage, moveDownImage.getWidth() / 5, moveDownImage.getHeight());
			if (stepTick > 1) 
			{
				playerSprite.nextFrame();
				stepTick = 0;
			}
		}
	}
			// Uses idleCellCount from the previous pass's scan. Example: the final allowed move
			// clears the last tile 3 and drops movesLeft to 0; this test still sees the old count,
			// the scan below lifts it to 36 or more so the failure test is skipped, and the next
			// pass takes this branch.
			if (movesLeft >= 0 && idleCellCount >= 36 && level < 20)
		{
			sleepFor(1000);
			// A pause or menu press during the 1-second wait sets overlayOpen and keeps the
			// current level.
			if (overlayOpen == false)
			{
				level++;
				clearLevelObjects();
				loadLevel();
			}
		}
			// The last level was solved: progress is saved, the level is rebuilt and the menu is
			// shown after 3 seconds.
			if (movesLeft >= 0 && level >= 20 && idleCellCount >= 36)
			{
				sleepFor(3000);
					if (overlayOpen == false) 
					{
						menuChoice = 2;
						try 
						{
						levelStore.openStore("SampleGame");
						sampleRecords = levelStore.readRecords();

						if (sampleRecords.size() > 0) 
						{
							savedLevel = Integer.parseInt(sampleRecords.elementAt(0).toString());
						}
						levelStore.closeStore();

						// Same saving rule as in hideNotify: only a level above the saved one, and
						// never level 1.
						if (savedLevel < level && level > 1) 
						{
							if (sampleRecords.size() > 0) 
							{
								RecordManager.deleteStore("SampleGame");
							}
							levelStore.openStore("SampleGame");
							levelStore.writeRecord(String.valueOf(level));
							levelStore.closeStore();
						}
						levelStore.openStore("Game");
						gameRecords = levelStore.readRecords();
						levelStore.closeStore();
						
						if (gameRecords.size() > 0) 
						{
							RecordManager.deleteStore("Game");
						}
						if (level > 1 && level < 20)
						{
							levelStore.openStore("Game");
							levelStore.writeRecord(String.valueOf(level));
							levelStore.closeStore();
						}
						}
						catch (RecordStoreException e) { }
				// The board is rebuilt before the screen switches, so drawGame has a board to
				// paint when play resumes.
				clearLevelObjects();
				loadLevel();
				stopBackgroundMusic();
				musicState = 0;
				screenState = 9;
				}
				}
				// Counts non-3 cells and resets on every tile 3. Example: if only the last cell
				// scanned, (5,5), holds tile 3, the count ends at 0. If no cell holds it, the
				// count grows by 36 from its previous value each pass, so it is at least 36.
				for (cellX = 0; cellX < 6; cellX++)
				{
					for (cellY = 0; cellY < 6; cellY++)
					{
						if (board.getCell(cellX, cellY) != 3)
						{
							idleCellCount++;
						}
						else if (board.getCell(cellX, cellY) == 3)
							{
							idleCellCount = 0;
							}
					}
			}
		// The reset button rebuilds the level with a full move budget; loadLevel clears the
		// request.
		if (resetRequested) 
		{
			clearLevelObjects();
			loadLevel();
		}
		// Failed: repaint so drawGame shows try-again, wait 3 seconds, then replay the same level
		// unless an overlay opened during the wait.
		if (movesLeft <= 0 && idleCellCount < 36) 
		{
			repaint();
			sleepFor(3000);
		if (overlayOpen == false) 
		{
			clearLevelObjects();
			loadLevel();
		}
		}
	
		repaint();
	}
	}
	}
	}
	
	catch (Exception e) 
	{
	e.printStackTrace();
	}
	}
	}
/**
 * Swaps the player's cell between tile 3 and the animated tile and leaves tile 4 as it is. A 'C'
 * cell is cleared by one visit, while a 'B' cell becomes tile 3 on its first visit and needs a
 * second.
 */
private void toggleTargetCell() 
	{
		if (board.getCell(playerCol, playerRow)==animatedTileIndex) 
		{
			board.setCell(playerCol, playerRow, 3);
		}
		else if (board.getCell(playerCol, playerRow)==3) 
		{
			board.setCell(playerCol,playerRow, animatedTileIndex);
		}
	}

	/**
	 * Commits what the press prepared. On level select it starts selectedLevel, on the swipe hint
	 * it enters play, on the menu it opens the chosen screen or Continue, and in play it turns the
	 * press-to-release vector into a single move.
	 */
	protected final void pointerReleased(int x, int y) 
	{
	Graphics g = getGraphics();
	
try {
	switch (screenState) 
	{
	
	case 2:
		releaseX=0;
		pressX=0;
		releaseY=0;
		pressY=0;
		{
			// Level 1 passes through the swipe hint screen first, and other unlocked levels start
			// directly. selectedLevel 0, from a locked icon, matches neither branch and starts
			// nothing.
			if (selectedLevel == 1) 
			{
				if (overlayOpen) {
					overlayOpen = false;
				}
				
				level = selectedLevel;
				
				startTimer();
				stopMenuMusic();
				loadLevel();
				screenState = 11;
			}
			if (selectedLevel > 1) 
			{
				if (overlayOpen) {
					overlayOpen = false;
				}
				
				level = selectedLevel;
				
				startTimer();
				stopMenuMusic();
				loadLevel();
				screenState = 0;
			}
		}
		break;
	case 11:
		screenState=0;
		repaint();
		break;
		
	case 9:
		// menuChoice 9, set by a press outside the listed rows, opens nothing.
		if (menuChoice > 0 && menuChoice < 7) 
		{
			screenState = menuChoice;
			stopMenuMusic();
			
			// Entering level select drops any saved Continue level, clears the pause state and
			// loads the lock and icon images the level-select paint needs.
			if (screenState == 2) 
			{
				try 
				{
				levelStore.openStore("Game");
				gameRecords = levelStore.readRecords();
				levelStore.closeStore();
		
				if (gameRecords.size() > 0) 
				{
					RecordManager.deleteStore("Game");
				}
				}
				catch (RecordStoreException e) { }
		
				musicState = 0;
				selectedLevel = 1;
				overlayOpen = false;
				paused = false;
				confirmingExit = false;
				stopMenuMusic();
				stopBackgroundMusic();
				musicState = 0;
				selectedLevel = 1;
				try 
				{
				levelStore.openStore("SampleGame");
				sampleRecords = levelStore.readRecords();
		
				// level now holds the highest unlocked level, which the level-select paint and the
				// icon hit tests compare against; it stays 1 without a record.
				if (sampleRecords.size() > 0) 
				{
					level = Integer.parseInt(sampleRecords.elementAt(0).toString());
				}
				else 
				{
					level = 1;
				}
		
				levelStore.closeStore();
				}
				catch (RecordStoreException e) { }
		
				try 
				{
					Image screenBg = Image.createImage("/helpscreen.png");
					g.drawImage(screenBg, 0, 0, 0);
					lockImage = Image.createImage("/lock.png");
					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				// Splits the levels strip into 5 by 4 frames, one per level.
				levelsSprite = new Sprite(levelsImage, levelsImage.getWidth() / 5, levelsImage.getHeight() / 4);
				lockSprite = new Sprite(lockImage);
				levelIconSpacing = levelsSprite.getWidth() + 10;
			}
		}
		
		// A release on the CONTINUE row works only when that row is drawn, and it overrides any
		// screen chosen above.
		if (overlayOpen || gameRecords.size() > 0) 
		{
			if (x >= menuOffset && x < menuOffset + menuWidth && y >= menuTop && y < menuTop + menuSpacing) 
			{
				stopMenuMusic();
				screenState = 1;
			}
		}
		
		repaint();
		break;
	
	case 0:
		// Swipes are ignored while an overlay is open or a move is still running.
		if (overlayOpen == false && movingUp == false && movingLeft == false && movingDown == false && movingRight == false && moveStep == 0) 
		{
			releaseX = x;
			releaseY = y;
			
			// Horizontal moves need more than 30 pixels of horizontal travel and at most 50 of
			// vertical drift; vertical moves are tested only after that. Example: press (200,300)
			// and release (120,320) moves left; press (200,300) and release (120,200) drifts 100
			// pixels vertically, so it moves up.
			if (pressX - releaseX > 30 && pressY - releaseY <= 50 && pressY - releaseY >= -50 && moveStep == 0)
			{
				// In column 0 the sprite's x equals board.getX(), so a left move is refused there.
				if (playerSprite.getX() > board.getX() && movingUp == false && movingLeft == false && movingDown == false && movingRight == false) 
				{
					 movingLeft = true;
					 pressX = 0;
					 releaseX = 0;
					 movingRight = false;
					 movingUp = false;
					 movingDown = false;
				}
			}
			else if (releaseX - pressX > 30 && pressY - releaseY <= 50 && pressY - releaseY >= -50 && moveStep == 0) 
			{
				// In column 5, x plus one cell width equals boardX plus the board width, so a
				// right move is refused there.
				if (playerSprite.getX() + board.getCellWidth() < board.getWidth() + boardX && movingUp == false && movingDown == false && movingLeft == false && movingRight == false) 
				{
					movingRight = true;
					pressX = 0;
					releaseX = 0;
					movingLeft = false;
					movingUp = false;
					movingDown = false;
				}
			}
			else if (pressY - releaseY > 30 && moveStep == 0) 
			{
				// In row 0 the sprite's y is half a cell above the board top, so an up move is
				// refused; from row 1 on it lies inside.
				if (playerSprite.getY() > board.getY() && movingUp == false && movingLeft == false && movingDown == false && movingRight == false)
				{
					movingUp = true;
					pressX = 0;
					releaseX = 0;
					movingRight = false;
					movingLeft = false;
					movingDown = false;
				}
			}
			else if (pressY - releaseY < -30 && moveStep == 0) 
			{
				if (playerSprite.getY() + playerSprite.getHeight() + board.getCellHeight() / 2 < board.getHeight() + boardY && movingUp == false && movingLeft == false && movingDown == false && movingRight == false)
				{
					movingDown = true;
					pressX = 0;
					releaseX = 0;
					movingUp = false;
					movingRight = false;
					movingLeft = false;
					
				}
			}
			
		}
		repaint();
	break;
		
	}
	}
	
	catch (Exception e) 
	{
		e.printStackTrace();
	}
	}
	
	/**
	 * Handles buttons on press, tested in a chain so one press triggers at most one of them:
	 * exit-confirm choices, pause, resume, then the menu button. The switch that follows uses the
	 * screenState as it stands after those tests, to record swipe starts, mark the tapped level or
	 * menu row, or adjust sound.
	 */
	public final void pointerPressed(int x, int y) 
	{
		Graphics g = getGraphics();
		
		try 
		{
			if (confirmingExit) 
			{
				// Bottom-left 60-pixel square: "no", so play resumes with a new timer.
				if (screenState == 0 && x >= 0 && x <= 60 && y >= getHeight() - 60 && y <= getHeight() && overlayOpen) 
				{
					startTimer();
					musicState = 0;
					overlayOpen = false;
					paused = false;
					confirmingExit = false;
					repaint();
				} 
				else if (x >= getWidth() - menuButtonImage.getWidth() && x <= getWidth() && y >= getHeight() - 2 * menuButtonImage.getHeight() && y <= getHeight()) 
				{
					// "Yes" leaves overlayOpen and paused set, so the menu shows CONTINUE and
					// Continue resumes this board.
					confirmingExit = false;
					musicState = 0;
					screenState = 9;
					drawMenu(g);
					flushGraphics();
				}
			}	
			else if (screenState == 0 && !overlayOpen && !paused && x >= 0 && x <= 60 && y >= getHeight() - 60 && y <= getHeight()) 
			{
				timer.cancel();
				paused = true;
				overlayOpen = true;
				musicState = 0;
				stopBackgroundMusic();
				repaint();
			}
			else if (paused && x >= 0 && x <= 50 && y >= getHeight() - 50 && y <= getHeight() && screenState == 0) 
			{
				paused = false;
				overlayOpen = false;
				musicState = 0;
				startTimer();
				repaint();
			} 
			else if (x >= getWidth() - menuButtonImage.getWidth() && x <= getWidth() && y >= getHeight() - menuButtonImage.getHeight() && y <= getHeight()) 
			{
				try 
				{
					if (screenState == 0) 
					{
						timer.cancel();
						// For any level below 20 the game is left paused behind the menu; at level
						// 20 neither test passes, so no overlay is kept.
						if (level != 20 && idleCellCount < 36) 
						{
							paused = true;
							overlayOpen = true;
						}
						if (level < 20) 
						{
							paused = true;
							overlayOpen = true;
						}
						 
						try 
						{
						levelStore.openStore("SampleGame");
						sampleRecords = levelStore.readRecords(); 
				
						if (sampleRecords.size() > 0) 
						{
							savedLevel = Integer.parseInt(sampleRecords.elementAt(0).toString());
						}
						
						levelStore.closeStore();
						if (savedLevel < level && level > 1) 
						{
							if (sampleRecords.size() > 0) 
							{
								RecordManager.deleteStore("SampleGame");
							}
							 
							levelStore.openStore("SampleGame");
							levelStore.writeRecord(String.valueOf(level));
							levelStore.closeStore();
						}
						}
						catch (RecordStoreException e) { }
					}
					stopBackgroundMusic();
					musicState = 0;
					screenState = 9;
					repaint();
				} 
				catch (Exception e) { }
			}
			switch (screenState) 
			{
				case 0:
				{
				// The press point is kept only when no move is running; otherwise zeros are
				// stored, which pointerReleased ignores anyway while moving.
				if (overlayOpen == false && movingUp == false && movingDown == false && movingLeft == false && movingRight == false) 
				{
					pressX = x;
					pressY = y;
				} 
				else 
				{
					pressX = 0;
					pressY = 0;
				}
				// A press on the centred reset button asks the game thread to rebuild the level.
				if (x >= (getWidth() - resetImage.getWidth()) / 2 && x <= (getWidth() - resetImage.getWidth()) / 2 + resetImage.getWidth() && y >= getHeight() - resetImage.getHeight() && y <= getHeight() && overlayOpen == false) 
				{
					resetRequested = true;
				} 
				
				repaint();
				}
				break;
	
				case 2:
				{
					// The cell for level n sets selectedLevel to n only when level (the highest
					// unlocked) is above n - 1, otherwise to 0. Example: with level 7, the second
					// icon of the second row gives 7 and the third gives 0; a tap outside every
					// cell leaves selectedLevel unchanged.
					if (x >= 0 && x < levelIconSpacing && y >= getHeight() / 6 && y < 2 * getHeight() / 6) 
					{
						selectedLevel = 1;
					}
					
					if (x >= levelIconSpacing && x < levelIconSpacing * 2 && y >= getHeight() / 6 && y < 2 * getHeight() / 6) 
					{
						if (level > 1) 
						{
							selectedLevel = 2;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing * 2 && x < levelIconSpacing * 3 && y >= getHeight() / 6 && y < 2 * getHeight() / 6) 
					{
						if (level > 2) 
						{
							selectedLevel = 3;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing * 3 && x < levelIconSpacing * 4 && y >= getHeight() / 6 && y < 2 * getHeight() / 6) 
					{
						if (level > 3) 
						{
							selectedLevel = 4;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing * 4 && x < levelIconSpacing * 5 && y >= getHeight() / 6 && y < 2*getHeight() / 6) 
					{
						if (level > 4) 
						{
							selectedLevel = 5;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= 0 && x < levelIconSpacing && y >= 2*getHeight() / 6 && y < 3 * getHeight() / 6) 
					{
						if (level > 5) 
						{
							selectedLevel = 6;	
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing && x < levelIconSpacing * 2 && y >= 2*getHeight() / 6 && y < 3 * getHeight() / 6) 
					{
						if (level > 6) 
						{
							selectedLevel = 7;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing * 2 && x < levelIconSpacing * 3 && y >= 2*getHeight() / 6 && y < 3 * getHeight() / 6) 
					{
						if (level > 7) 
						{
							selectedLevel = 8;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing * 3 && x < levelIconSpacing * 4 && y >= 2*getHeight() / 6 && y < 3 * getHeight() / 6) 
					{
						if (level > 8) 
						{
							selectedLevel = 9;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					
					if (x >= levelIconSpacing * 4 && x < levelIconSpacing * 5 && y >= 2*getHeight() / 6 && y < 3 * getHeight() / 6) 
					{
						if (level > 9) 
						{
							selectedLevel = 10;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= 0 && x < levelIconSpacing && y >= 3*getHeight() / 6 && y < 4 * getHeight() / 6) 
					{
						if (level > 10) 
						{
							selectedLevel = 11;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing && x < levelIconSpacing * 2 && y >= 3*getHeight() / 6 && y < 4 * getHeight() / 6) 
					{
						if (level > 11) 
						{
							selectedLevel = 12;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing * 2 && x < levelIconSpacing * 3 && y >= 3*getHeight() / 6 && y < 4 * getHeight() / 6) 
					{
						if (level > 12) 
						{
							selectedLevel = 13;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing * 3 && x < levelIconSpacing * 4 && y >= 3*getHeight() / 6 && y < 4 * getHeight() / 6) 
					{
						if (level > 13) 
						{
							selectedLevel = 14;
						}
						else 
						{
							selectedLevel = 0;
						}
					}	
						
					if (x >= levelIconSpacing * 4 && x < levelIconSpacing * 5 && y >= 3*getHeight() / 6 && y < 4 * getHeight() / 6) 
					{
						if (level > 14) 
						{
							selectedLevel = 15;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= 0 && x < levelIconSpacing && y >= 4*getHeight() / 6 && y < 5 * getHeight() / 6) 
					{
						if (level > 15) 
						{
							selectedLevel = 16;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing && x < levelIconSpacing * 2 && y >= 4*getHeight() / 6 && y < 5 * getHeight() / 6) 
					{
						if (level > 16) 
						{
							selectedLevel = 17;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing * 2 && x < levelIconSpacing * 3 && y >= 4*getHeight() / 6 && y < 5 * getHeight() / 6) 
					{
						if (level > 17) 
						{
							selectedLevel = 18;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing * 3 && x < levelIconSpacing * 4 && y >= 4*getHeight() / 6 && y < 5 * getHeight() / 6) 
					{
						if (level > 18) 
						{
							selectedLevel = 19;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
						
					if (x >= levelIconSpacing * 4 && x < levelIconSpacing * 5 && y >= 4*getHeight() / 6 && y < 5 * getHeight() / 6) 
					{
						if (level > 19) 
						{
							selectedLevel = 20;
						}
						else 
						{
							selectedLevel = 0;
						}
					}
					}
					break;
				
				case 9:
					// Bands sit at menuTop + k * menuSpacing for k = 1 to 5. Example: with 185 and
					// 56, y = 300 falls in 297 to 352 and selects HELP (3); the CONTINUE band is
					// left to the release.
					if (x >= menuOffset && x < menuOffset + menuWidth && y >= menuTop + menuSpacing && y < menuTop + 2 * menuSpacing) 
					{
						menuChoice = 2;
					} 
					else if (x >= menuOffset && x < menuOffset + menuWidth && y >= menuTop + 2 * menuSpacing && y < menuTop + 3 * menuSpacing) 
					{
						menuChoice = 3;
					} 
					else if (x >= menuOffset && x < menuOffset + menuWidth && y >= menuTop + 3 * menuSpacing && y < menuTop + 4 * menuSpacing) 
					{
						menuChoice = 4;
					} 
					else if (x >= menuOffset && x < menuOffset + menuWidth && y >= menuTop + 4 * menuSpacing && y < menuTop + 5 * menuSpacing) 
					{
						menuChoice = 5;
					} 
					else if (x >= menuOffset && x < menuOffset + menuWidth && y >= menuTop + 5 * menuSpacing && y < menuTop + 6 * menuSpacing) 
					{
						System.out.println("exit the game");
						menuChoice = 6;
					}
					else 
					{
						menuChoice = 9;
					}
					break;
		
				case 4:
					// The bottom-left area turns music on and the bottom-right area turns it off;
					// both return to the menu.
					if (x > 0 && x <= 2 * yesImage.getWidth() && y > getHeight() - 2 * yesImage.getHeight() && y < getHeight()) 
					{
						musicState = 0;
						musicOn = true;
						screenState = 9;
						menuChoice = 9; // the release lands on the menu: no entry was pressed there
					}
				
					// Left arrow: one step quieter, and reaching 0 turns music off. Example: going
					// from 3 to 2 sets both players to 40.
					if (x >= 0 && x <= 3 * arrowLeftImage.getWidth() && y >= (getHeight() - 4 * arrowLeftImage.getHeight()) / 2 && y <= (getHeight() - arrowLeftImage.getHeight()) / 2 + arrowLeftImage.getHeight()) 
					{
						if (volumeLevel > 0) {
							volumeLevel--;
							if (bgMusicPlayer != null) {
								bgVolume.setLevel(volumeLevel * 20);
							}
							if (menuMusicPlayer != null) {
								menuVolume.setLevel(volumeLevel * 20);
							}
						}
						if (volumeLevel == 0)
							musicOn = false;
						musicState = 0;
						screenState = 4;
						repaint();
					} 
					else if (x >= getWidth() - arrowRightImage.getWidth() && x <= getWidth() && y >= (getHeight() - arrowLeftImage.getHeight()) / 2 && y <= (getHeight() - arrowLeftImage.getHeight()) / 2 + arrowLeftImage.getHeight()) 
					{
						// Right arrow: one step louder up to 5, and any step up turns music back
						// on.
						if (volumeLevel < 5) 
						{
							musicOn = true;
							volumeLevel++;
							
							if (bgMusicPlayer != null) {
								bgVolume.setLevel(volumeLevel * 20);
							}
							
							if (menuMusicPlayer != null) {
								menuVolume.setLevel(volumeLevel * 20);
							}
						}
						musicState = 0;
						screenState = 4;
						repaint();
					}
					
					if (x > getWidth() - noImage.getWidth() && x < getWidth() && y > getHeight() - noImage.getHeight() && y < getHeight()) 
					{
						musicState = 0;
						musicOn = false;
						screenState = 9;
						menuChoice = 9;
					}
					repaint();
					break;
				
				case 3:
					// Back to the menu from help; the hit area is twice the menu button's size in
					// both directions.
					if (x > getWidth() - 2 * menuButtonImage.getWidth() && x < getWidth() && y > getHeight() - 2 * menuButtonImage.getHeight() && y < getHeight()) 
					{
						musicState = 0;
						screenState = 9;
						repaint();
					}
					break;
				
				case 5:
					// Same back area as on the help screen.
					if (x > getWidth() - 2 * menuButtonImage.getWidth() && x < getWidth() && y > getHeight() - 2 * menuButtonImage.getHeight() && y < getHeight())
					{
						musicState = 0;
						screenState = 9;
						repaint();
					}
					break;
				
				default:
					break;
		}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
}
	
	/**
	 * Drops the level's board, player and text so that loadLevel can build fresh ones; drawGame
	 * paints the board and player without null checks, so every call here is followed by
	 * loadLevel.
	 */
	private void clearLevelObjects() 
	{
		if (playerSprite != null) 
		{
			playerSprite = null;
		}
		
		if (levelText != null) 
		{
			levelText = null;
		}
		
		if (board != null) 
		{
			board = null;
		}
	}
	/**
	 * Starts a new timer that runs a CounterTask every 30 milliseconds with no initial delay. A
	 * java.util.Timer cannot schedule again once cancelled, so each start makes a new one.
	 */
	private void startTimer() 
	{
		if (timer != null)
			timer.cancel(); // the timer of the game before, still running when level 20 was finished
		timer = new Timer();
		timerTask = new CounterTask(this);
		timer.schedule(timerTask, 0, 30);
	}
}
