import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the real sketch, started with main()'s arguments, on the shipped 001.gz. Keys and taps go
 * through Processing's own event queue, so the sketch's handlers run on its animation thread.
 * Needs a display: xvfb-run gives one where there is none.
 */
public class PeepInTauTest {

  static PeepInTau sketch;

  @BeforeClass
  public static void startSketch() {
    sketch = new PeepInTau();
    PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#000000", "--hide-stop", "PeepInTau" }, sketch);
    waitFor(() -> sketch.frameCount > 2);
  }

  @Before
  public void clear() {
    waitFor(() -> PeepInTau.digitsLoaded);
    key('x');
  }

  @Test
  public void digitsLoad() {
    assertEquals(PeepInTau.TOTAL_DIGITS, PeepInTau.digitCounter);
    assertEquals("2831853071", new String(PeepInTau.digits, 0, 10));
  }

  @Test
  public void keypadTapsAreFound() {
    for (char c : "4444".toCharArray()) {
      tap(c - '0');
    }
    assertFoundAt(4901, 4);
  }

  @Test
  public void keyboardTypingIsFound() {
    type("55555");
    assertFoundAt(151492, 5);
  }

  @Test
  public void backDropsTheLastDigitAndClearEmpties() {
    type("79");
    tap(10); //the arrow key
    assertEquals("7", sketch.typedStr);
    assertFoundAt(8, 1);
    type("9");
    key(PApplet.BACKSPACE);
    assertFoundAt(8, 1);
    tap(11); //the cross key
    assertEquals(0, sketch.typedCount);
    assertEquals(sketch.NOPE, sketch.foundIndex);
    type("79x");
    assertEquals(0, sketch.typedCount);
    assertEquals(sketch.NOPE, sketch.foundIndex);
    // A back while the slow search for the absent 12345678 still runs ends on 1234567.
    type("1234567");
    press('8');
    waitFor(() -> sketch.typedStr.length() == 8);
    key(PApplet.BACKSPACE);
    assertFoundAt(5869516, 7);
  }

  @Test
  public void absentNumberIsNope() {
    type("123456789");
    assertEquals(sketch.NOPE, sketch.foundIndex);
  }

  @Test
  public void numberAtTheVeryEndIsFound() {
    type("375503184");
    assertFoundAt(PeepInTau.TOTAL_DIGITS - 9, 9);
  }

  @Test
  public void searchBeforeLoadingEndsRunsAgainAfterLoading() {
    PeepInTau.digitCounter = 0; //as at start-up, before any digit is in
    PeepInTau.digitsLoaded = false;
    type("79");
    assertEquals(sketch.STILL_LOADING, sketch.foundIndex);
    sketch.loadDigits(); //at its end, it starts the search again
    waitForSearch();
    assertFoundAt(10, 2);
  }

  @Test
  public void shareMessageNamesTheNumberAndOrdinal() {
    type("4444");
    assertEquals("I found 4444 at the 4,902nd digit of Tau.", sharedMessage());
  }

  @Test
  public void elevenTwelveThirteenTakeTh() {
    type("79");
    assertEquals("I found 79 at the 11th digit of Tau.", sharedMessage());
  }

  // Waits for the frame after the view arrives, which sets the message from what it shows.
  static String sharedMessage() {
    waitFor(() -> !sketch.left.targeting);
    waitFrames();
    return sketch.twitMess;
  }

  static void assertFoundAt(int index, int length) {
    assertEquals(index, sketch.foundIndex);
    assertEquals(length, sketch.typedFoundCount);
    waitFor(() -> !sketch.left.targeting);
    assertEquals(index, sketch.left.get(), 0);
  }

  static void type(String keys) {
    for (char c : keys.toCharArray()) {
      key(c);
    }
  }

  static void key(char k) {
    press(k);
    waitForSearch();
  }

  static void press(char k) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, k, k));
  }

  static void tap(int which) {
    int x = sketch.keyX[which];
    int y = sketch.keyY[which];
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
    waitForSearch();
  }

  // The events are handled after the next draw(), each starting a search thread; waits until those
  // searches are done.
  static void waitForSearch() {
    waitFrames();
    waitFor(() -> sketch.typedStr.length() == sketch.typedCount && !searchRunning());
  }

  static boolean searchRunning() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement e : stack) {
        if (e.getMethodName().equals("updateSearch")) return true;
      }
    }
    return false;
  }

  static void waitFrames() {
    int frame = sketch.frameCount;
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 120000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } 
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
