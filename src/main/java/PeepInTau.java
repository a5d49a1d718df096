import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PShape;

public class PeepInTau extends PApplet {

  /////////////////////////////////////////////////////////////////////////////////

  public static final boolean FULLSCREEN = true;

  // load the digits on a separate thread instead of inside draw()
  public static boolean LOAD_DIGITS_ON_BACKGROUND = true;
  public static boolean USE_FILECHANNEL = false;
  public static boolean PUFF_DIGITS_TO_MEMORY = false;
  public static String INPUT_FILENAME = "001.gz";
  public static String PUFFED_FILENAME = "digits.txt";
  
  /////////////////////////////////////////////////////////////////////////////////

  public boolean sketchFullScreen() {
    return FULLSCREEN;
  }

  

  byte[] typed; //what the user has typed
  int typedCount;

  int typedFoundCount; //length of the typed number when it was last found
  String typedStr = "";

  int foundIndex; //index of the match, or NOPE / STILL_LOADING
  int lastFirstMatch;
  int lastLastMatch; //last highlighted range, kept while still loading

  double each; //width of a single digit
  SoftDouble left; //upper-left most digit
  int visibleCount; //number of digits fitted on screen

  int baseline; //vertical center of text when in mode where digits appear
  int baselineTyping; //vertical center of text when in display-typing mode
  /**
   * Both are negative so they never collide with a real match index.
   */
  int NOPE = -3; //number isn't present
  int STILL_LOADING = -4; //number isn't present yet

  double oldPos;

  final int EDGE = 20; //padding on edge
  float scaling; //scaling amount of sketch 

  float threeDotWidth;

  static PShape taucon;
  static PImage infoImage;
  Rect infoRect;
  static PImage twitImage;
  Rect twitRect;
  String twitMess;



  
  boolean triggerNewSearchAfterLoad;
  
  static final int TOTAL_DIGITS = 100000000;


  /**
   * Static and written by the loading thread while draw() and find() read it. Only indices below
   * it hold loaded digits.
   */
  static int digitCounter = 0; // how many digits are loaded so far
  static byte[] digits = new byte[TOTAL_DIGITS];  // tau digits stored as byte array
  static boolean digitsLoaded = false;

  static PFont numberFont;
  static PFont wordFont;
  static PFont wordSmallFont;
  static PFont keyFont;
  static int numberFontSize;
  static int wordFontSize;
  static int wordSmallFontSize;
  static int keyFontSize;

  float exitY;
  Rect exitRect;

  boolean searching = false;
  int fadeOutMillis = 500; //how many milliseconds to fade over
  float alpha = 0;

  boolean loadDigitsNextFrame = true;

  public void setup() {

    size(displayWidth, displayHeight);


    // UI is sized relative to a 640 px short side. For example, a 1080 px short side gives 1.6875.
    scaling = min(width, height)/640f; //scaling amount for UI

    if (LOAD_DIGITS_ON_BACKGROUND) {
      thread("loadDigits");
    }

    // Must run before the font sizes and icon rectangles below, which read keyEach and keyY.
    setupKeys();


    // scale various type sizes if on a bigger screen
    numberFontSize     = (int) (120 * scaling);
    wordFontSize       = (int) (35 * scaling);
    wordSmallFontSize  = (int) (12 * scaling);
    keyFontSize        = (int) ((keyEach - keyBetween)/2.2f);

    numberFont      = createFont("SourceSansPro-Bold.ttf", numberFontSize);
    wordFont       = createFont("SourceSansPro-Light.ttf", wordFontSize);
    wordSmallFont   = createFont("SourceSansPro-Light.ttf", wordSmallFontSize);
    keyFont         = createFont("SourceSansPro-Light.ttf", keyFontSize);

    taucon = loadShape("taucon_sourcesans.svg");
    taucon.disableStyle();

    textFont(numberFont);
    each = textWidth('0');
    // Counts partially visible digits at both edges.
    visibleCount = (int) (1+Math.ceil(width/each)); //add 1 to be safe

    baseline = height/3; //divide UI into thirds
    textFont(numberFont);
    // The typing line sits one number-font ascent above the digit baseline.
    baselineTyping = (int) (baseline - textAscent());
    threeDotWidth = textWidth("3.");


    // The images are static, so they are loaded only once even if setup() runs again.
    if (twitImage == null) {
      twitImage = loadImage("twitter.png");
    }
    if (infoImage == null) {
      infoImage = loadImage("fathom.png");
    }

    textFont(wordFont);
    float textAscent = textAscent();

    // approximate positions of the twitter and info icons
    if (width > height) {
      float x  = width - textAscent*2;
      // keyY[7] and keyY[10] are the third and fourth key rows.
      twitRect = new Rect(x, keyY[7] - textAscent/2, x + textAscent, keyY[7] + textAscent/2);
      infoRect = new Rect(x, keyY[10] - textAscent/2, x + textAscent, keyY[10] +textAscent/2);
    } 
    else {

      float y  = textAscent;
      float x  = width - textAscent*3.5f;
      twitRect = new Rect(x, y, x + textAscent, y + textAscent);
      infoRect = new Rect(x + textAscent*1.75f, y, x + textAscent*2.75f, y + textAscent);
    }



    exitY = keyY[10];
    exitRect = new Rect(textAscent, exitY - textAscent()/2, textAscent + textWidth("Exit"), exitY + textAscent()/2);

    // handleNum() stops at typedCount + 1 < 10, so at most 9 digits can be typed.
    typed = new byte[10]; //max length
    typedCount = 0; //number of digits actually typed
    foundIndex = NOPE;
    // Starts at NOPE (-3), so digit 0 begins three digit widths in from the left edge.
    left = new SoftDouble(foundIndex);

    frameRate(30);
    smooth();
  }

  public int getDigit(int i) {
    return digits[i];
  }

  public void draw() {
      background(0);

    // In this mode the first frame only draws the message and returns. The load, which blocks
    // draw(), starts on the next frame, so the message is visible first.
    if (!digitsLoaded && loadDigitsNextFrame && !LOAD_DIGITS_ON_BACKGROUND) {
      fill(0xff808080);
      textAlign(CENTER);
      text("Loading 100,000,000 digits of Tau...", displayWidth/2, displayHeight/2);
      loadDigitsNextFrame = false;
      return;
    }

    if (!digitsLoaded && !LOAD_DIGITS_ON_BACKGROUND) {
      loadDigits();
    }
    
    // Draws nothing until the first 1000 digits are available.
    if (digitCounter < 1000) return; // no drawing until we've loaded the first batch

    fill(255);

    left.update();
    int i = (int) Math.round(left.get()); //which digit is leftmost on screen
    // att is the screen x of digit 0. For example, with left at 5 and each at 60, att is -300, so
    // digit 5 is drawn at x = 0.
    double att = -left.get()*each; //location of left of the digits

   
    tint(128);
    imageMode(CORNERS);
    image(twitImage, twitRect.x1, twitRect.y1, twitRect.x2, twitRect.y2);
    image(infoImage, infoRect.x1, infoRect.y1, infoRect.x2, infoRect.y2);
    
    textFont(numberFont);
    textAlign(LEFT, BASELINE);


    //always re-localize match
    int found0 = foundIndex;
    int found1 = foundIndex;
    // With found0 = NOPE (-3) and found1 = -1, no digitIndex >= 0 falls in the range, so nothing
    // is highlighted.
    if (foundIndex == NOPE) found1 = -1; //fix for negative indices
    else if (foundIndex == STILL_LOADING) {
      // While the search waits for loading, the previous highlight stays on screen.
      found0 = lastFirstMatch; //keep old value until new one comes in
      found1 = lastLastMatch;
    } 
    else {
      found0 = foundIndex;
      found1 = foundIndex + typedFoundCount;
    }
    lastFirstMatch = found0;
    lastLastMatch = found1;

    for (int x = 0; x < visibleCount; x++) {
      int digitIndex = i+x;
      if (digitIndex >= 0 && digitIndex < digitCounter) {
        int c = (digitIndex >= found0 && digitIndex < found1) ? 0xffffcc00 : 0xffffffff;
        fill(c);
        text((char)getDigit(digitIndex), (float)(att + digitIndex*each), baseline);
      }
    }
    // The leading "6." is drawn only while digit 0 is on screen.
    if (att > 0 && att < width) {
      fill(255);
      text("6.", (float)(att - threeDotWidth), baseline);
    }

    // i >= 0 keeps the ordinal from showing while the view is left of digit 0.
    if (foundIndex >= 0 && i >= 0) {
      fill(128);
      textFont(wordFont);
      int ord   = i+1;
      String suffix = "th";
      // The suffix is chosen from the last digit of ord, except that 11, 12 and 13 take "th".
      switch (ord % 100 / 10 == 1 ? 0 : ord % 10) {
        case 1: 
          suffix = "st"; 
          break;
        case 2: 
          suffix = "nd"; 
          break;
        case 3: 
          suffix = "rd"; 
          break;
      }
      String message = "Found starting at the " + nfc(ord) + suffix + " digit of ";
      float messWidth = textWidth(message);
      text(message, EDGE, baseline + 50*scaling);
      float y =  baseline + 50*scaling;
      shapeBottomLeft(taucon, EDGE + messWidth, y, .5f * wordFontSize);

      twitMess = "I found " + typedStr + " at the " + nfc(ord) + suffix + " digit of Tau.";
    } 
    else {

      twitMess = "Search for numbers in the digits of Tau: ";
    }

    textFont(wordFont);
    if (typedCount == 0) {
      fill(0xff808080);
      String searchStr = "Tap below to search for a number in the digits of ";
      float searchStrWidth = textWidth(searchStr);
      text(searchStr, EDGE, baselineTyping);
      float x = EDGE + searchStrWidth;
      float y = baselineTyping;

      shapeBottomLeft(taucon, x, y, .5f * wordFontSize);
    } 
    else if (foundIndex == NOPE && !searching) {
      fill(0xffcc0000);
      text(typedStr + " is not in the first 100 million digits.", EDGE, baselineTyping);
    } 
    else if (foundIndex == STILL_LOADING) {
      fill(128);
      textFont(wordSmallFont);
      text("(loading digits in the background, please wait)", EDGE, baseline + 50*scaling);
      textFont(wordFont);
    }




    //draw the pulsing searching message
    if (!searching && !left.targeting && foundIndex != STILL_LOADING) {
      if (alpha > 1) {
        // Fades out over fadeOutMillis. At 30 fps and 500 ms this is 255000/15000 = 17 per frame,
        // reaching zero in about 15 frames.
        alpha -= 255000/(fadeOutMillis * frameRate);
      } 
      else {
        alpha = 0;
      }
    } 
    else {
      alpha = 255;
    }
    if (foundIndex == NOPE && !searching ) {
      alpha = 0;  //no searching message if something's not found
    }
    if (alpha > 1) {
      fill(0xffffcc00, alpha);
      // The frame count cycles 0..59, giving 20 frames each of one, two and three dots.
      int onThird = frameCount % (3*20); 
      text("Searching for " + typedStr + (onThird<20?".":(onThird<40?"..":"...")), 
      EDGE, baselineTyping);
    }

    //draw keys on the bottom half of the screen
    drawKeys();

    //draw exit at the bottom, to the left
    textFont(wordFont);
    textAlign(LEFT, CENTER);
    text("Exit", exitRect.x1, exitY);


    boolean hand = false;
    for (int j = 0; j < 12; j++) {
      if (insideKey(j)) {
        hand = true;
      }
    }

    //check for exit, twitter and info
    if (exitRect.containsExpanded(mouseX, mouseY, 2) || 
      infoRect.contains(mouseX, mouseY) || 
      twitRect.contains(mouseX, mouseY)) {
      hand = true;
    }
    cursor(hand?HAND:ARROW);
  }



  public void loadDigits() {
    long t = millis();     
      // 64*256 is a 16384-byte buffer.
      try (BufferedInputStream input = new BufferedInputStream(createInput(INPUT_FILENAME), 64*256)) {   //large digits file
        // reading directly from the GZipInputStream 
        // is very slow.. so we're reading into a byte[] first
        for (int count=0; count<TOTAL_DIGITS; count++) {
          // Bytes are stored exactly as read from the file. check() compares them with the ASCII
          // codes in typed, and draw() casts them to char for display.
          digits[digitCounter] = (byte) input.read();
          digitCounter++;      
        }
        
        // Under the searches' lock, so a search either sees every digit or leaves the flag for this.
        synchronized (digits) {
          digitsLoaded = true;
          println("Done loading digits in " + (millis()-t) + "ms");

          // if a search ran before digits were done loading,
          // it bailed out, so re-search with the latest number
          if (triggerNewSearchAfterLoad) {

            println("triggering triggerNewSearchAfterLoad");
            // Runs on a new thread so the loading thread can finish.
            thread("updateSearch");
            triggerNewSearchAfterLoad = false;
          }
        }
      } 
      catch (IOException e) {
        e.printStackTrace();
      }
  }



  public boolean insideKey(int i) {
    // Keys are hit-tested as circles of radius keyEach/2 around their centers.
    if (dist(mouseX, mouseY, keyX[i], keyY[i]) <= keyEach/2) {        
      return true;
    }
    return false;
  }

  public void mousePressed() {
    // A key fires only if it was pressed and then released inside the same key.
    keyWhich = -1;
    if (exitRect.containsExpanded(mouseX, mouseY, 2)) {
      exit();
    } 
    else if (mouseX >= infoRect.x1 && mouseX <= infoRect.x2 && 
    mouseY >= infoRect.y1 && mouseY <= infoRect.y2) {
      openWebpage("//studio.example/tau", false);
      // Moves the stored pointer off the icon, so hover detection doesn't see it there until the
      // mouse moves.
      mouseX = mouseY = 0;
    } 
    else if (mouseX >= twitRect.x1 && mouseX <= twitRect.x2 && 
    mouseY >= twitRect.y1 && mouseY <= twitRect.y2) {
      openWebpage("//twitter.com/share?url=http://studio.example/tau&text="+twitMess+"&via=studiohandle", true);

      mouseX = mouseY = 0;
    } 
    else {
      for (int i = 0; i < 12; i++) {
        if (insideKey(i)) {
          keyWhich = i;
          return;
        }
      }
    }
  }

  public void mouseReleased() {
    if (keyWhich != -1 && insideKey(keyWhich)) {
      if (keyWhich == 10) {
        handleBack();
      } 
      else if (keyWhich == 11) {
        handleClear();
      } 
      else {
        handleNum(keyWhich);
      }
    }
    keyWhich = -1;
  }



  int keyWhich = -1;

  int keyTop;
  int keyLeft;
  int keyEach;
  int keyBetween;

  int[] keyX;
  int[] keyY;

  public void setupKeys() {


    // The keypad fills the bottom half in four rows. For example, height 800 gives keyTop 400 and
    // keyEach 100. Width 1280 then gives keyLeft 490 + 50 = 540, which is the center of the first
    // column.
    keyTop = height/2;
    keyEach = (height - keyTop)/4;
    keyBetween = floor(20 * scaling);
    int innerWidth = keyEach * 3;
    keyLeft = (width - innerWidth)/2 + keyEach/2;

    keyX = new int[12];
    keyY = new int[12];
    for (int y = 0; y < 3; y++) {
      for (int x = 0; x < 3; x++) {
        // Maps the rows top-down to keys 1-2-3, 4-5-6, 7-8-9.
        int i = y*3 + (x+1);
        keyX[i] = keyLocX(y, x);
        keyY[i] = keyLocY(y, x);
      }
    }
    // Fill in locations for the 0 key, the back arrow and the clear key
    keyX[0] = keyLocX(3, 1);
    keyY[0] = keyLocY(3, 1);
    keyX[10] = keyLocX(3, 2);
    keyY[10] = keyLocY(3, 2);
    keyX[11] = keyLocX(3, 0);
    keyY[11] = keyLocY(3, 0);
  }


  public int keyLocX(int y, int x) {
    return keyLeft + x*keyEach;
  }

  public int keyLocY(int y, int x) {
    return keyTop + y*keyEach;
  }

  public void drawKeys() {
    textFont(keyFont);
    textAlign(CENTER, CENTER);


    for (int i = 0; i < 12; i++) { //start from 0
      // Indices 0..9 are labelled with their digits, and 10 and 11 with an arrow and a
      // multiplication sign.
      char label = (char)('0' + i);
      if (i == 10) label = '\u2190';
      else if (i == 11) label = '\u00d7';

      drawButton(i, keyX[i], keyY[i], label, keyWhich == i && insideKey(i));
    }
  }

  public void highlightKey(char which, int i) {
    textFont(wordFont);
    textAlign(CENTER, CENTER);
    drawButton(i, keyX[i], keyY[i], which, true);
  }

  public void drawButton(int i, float x, float y, char t, boolean on) {


    if (on) {
      fill(0xffffcc00);
      noStroke();
    } 
    else {
      stroke(90);
      strokeWeight(1);
      noFill();
    }
    float ew = keyEach - keyBetween;
    ellipse(x, y, ew, ew);
    if (on) fill(0);
    else fill(0xffa0a0a0);
    float yOff = 0;
    if (i == 10) { 
      // Vertical offsets scale with keyFontSize so glyph placement holds at any screen size.
      yOff = -keyFontSize * 0.09f;  //nudge the arrow glyph up
    }
    text(t, x + keyFontSize * 0.012f, y - keyFontSize * 0.15f + yOff);
  }

  public void handleClear() {
    typedCount = 0;
    triggerNewSearchAfterLoad = false;
    thread("updateSearch");
  }

  public void handleBack() {
    if (typedCount > 0) {
      typedCount--;
      triggerNewSearchAfterLoad = false;
      thread("updateSearch");
    }
  }

  public void handleNum(int i) {
    // Leaves one slot of typed unused. The cap is 9 digits.
    if (typedCount + 1 < typed.length) {
      typed[typedCount++] = (byte) ('0'+i);
      triggerNewSearchAfterLoad = false;
      thread("updateSearch");
    }
  }

  public void keyPressed() { //need to highlight the number that's pressed
    if (key == BACKSPACE) { //a back
      highlightKey('\u2190', 10);
      handleBack();
    } 
    else if (key == 'x' || key == 'X') {
      highlightKey('\u00d7', 11);
      handleClear();
    } 
    else if (key >= '0' && key <= '9') { 
      // key-'0' turns the character into its digit, which is also its key index.
      highlightKey(key, key-'0');
      handleNum(key-'0');
    }
  }


  public void updateSearch() {
    // Searches run one at a time, each on its own thread, and each reads typedCount when it starts,
    // so the last one to finish is for the latest number.
    synchronized (digits) {
      alpha = 255;
      int t = millis();
      int l = typedCount;
      typedStr = new String(typed, 0, l); //what the user has requested
      String originalTyped = typedStr;
      searching = true;
      foundIndex = find(l);
      if (foundIndex != NOPE && foundIndex != STILL_LOADING) {
        // Only a real match updates the highlight length, so it matches the string that was found.
        typedFoundCount = l; //l is captured at the start of the function
      }
      oldPos = left.get();
      // While still loading, the view stays where it is.
      if (foundIndex != STILL_LOADING) {
        left.target(foundIndex); //go to the target
      }
      searching = false;
      println("found " + originalTyped + " in: " + nfc(millis() - t) + "ms");
    }
  }


  /**
   * Returns the index where the typed digits start, NOPE if they are
   * not present, or STILL_LOADING if digits are still being loaded
   */
  public int find(int l) {
    println("started searching: "+searching);
    if (l == 0) return NOPE;
    // The bound keeps i+j in check() below digitCounter, so the search only reads digits that have
    // already been loaded.
    for (int i = 0; i <= digitCounter-l; i++) {
      if (check(i, l)) return i;
    }
    println("digitcounter: " + digitCounter);
    // NOPE is returned only once every digit was in before the search began. Otherwise the flag
    // makes loadDigits() run the search again when it finishes.
    if (digitsLoaded) {
      println("not found, and done loading digits");      
      return NOPE;
    } 
    else {
      println("not found, but still loading digits");      
      triggerNewSearchAfterLoad = true;
      return STILL_LOADING;
    }
    
  }

  public boolean check(int i, int l) {
    for (int j = 0; j < l; j++) {
      if (digits[i+j]!=typed[j]) return false;
    }
    return true;
  }

  


  public double map(double value, double istart, double istop, 
  double ostart, double ostop) {
    return ostart + (ostop - ostart) * ((value - istart) / (istop - istart));
  }



  class Rect {

    float x1;
    float y1;
    float x2;
    float y2;
    float w;
    float h;

    Rect() {
    }

    Rect(float x1, float y1, float x2, float y2) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;

      this.w = x2 - x1;
      this.h = y2 - y1;
    }

    public boolean contains(int mx, int my) {
      if (mx >= x1 && mx <= x2 && my >= y1 && my <= y2) return true;
      else return false;
    }


    //greater than one makes it larger, smaller than 1 makes it smaller
    public boolean containsExpanded(int mx, int my, float scale) {
      // A scale of 2 adds a full width and height on each side. For example, a 60x30 rect accepts
      // points 60 px further left or right and 30 px further up or down.
      float wBuff = (scale - 1) * w;
      float hBuff = (scale - 1) * h;
      if (mx >= x1 - wBuff && mx <= x2 + wBuff &&
        my >= y1 - hBuff && my <= y2 + hBuff) {
        return true;
      } 
      else return false;
    }
  }


  public static void openWebpage(String url, boolean isHttps) {
    Desktop desktop = (Desktop.isDesktopSupported() ? Desktop.getDesktop() : null);
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
      try {
        // The three-argument URI constructor quotes characters that are illegal in a URI, such as
        // the spaces in twitMess. That is why callers pass the part after the scheme, starting
        // with "//".
        URI uri = new URI((isHttps?"https":"http"), url, null);
        Desktop.getDesktop().browse(uri);
      } 
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }



  public void shapeBB(PShape s, float x, float y, float h) { //bb is bounding box
    float ow = s.width;
    float oh = s.height;
    float nw, nh;
    // Fits the longer side to h and keeps the aspect ratio. For example, a 200x100 shape with h =
    // 20 draws at 20x10.
    if (ow > oh) { //scale to width
      nw = h;
      nh = h*oh/ow;
    } 
    else {
      nh = h;
      nw = h*ow/oh;
    }
    pushStyle();
    shapeMode(CENTER);
    shape(s, x, y, nw, nh);
    popStyle();
  }
   
   public void shapeBottomLeft(PShape s, float x, float y, float h) { //draws with (x, y) as the bottom-left corner
    float ow = s.width;
    float oh = s.height;
    float nw, nh;
    if (ow > oh) { //scale to width
      nw = h;
      nh = h*oh/ow;
    } 
    else {
      nh = h;
      nw = h*ow/oh;
    }
    pushStyle();
    shapeMode(CORNER); 
    // CORNER mode places the top-left corner, so y is raised by the drawn height.
    shape(s, x, y - nh, nw, nh);
    popStyle();
  }   



  static public void main(String args[]) {
    // The sketch class name comes last, and any extra arguments are appended after it.
    String presentArgs[] = new String[] { "--full-screen", "--bgcolor=#000000", "--hide-stop", "PeepInTau" };
    if (args != null) {
      PApplet.main(concat(presentArgs, args));
    } 
    else {
      PApplet.main(presentArgs);
    }
  }
}
