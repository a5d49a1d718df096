/**
 * A double that eases toward a target: each update() moves it a share of the distance that
 * remains, so it slows as it arrives, and it snaps to the target once it is close enough.
 */
public class SoftDouble {

  // At 30 updates a second, a 100,000,000 digit move arrives in about three seconds.
  static final double ATTRACTION = 0.2; //share of the remaining distance moved each update
  static final double CLOSE_ENOUGH = 0.05; //distance at which it snaps to the target

  double value;
  double goal;
  boolean targeting; //true while moving toward the goal

  public SoftDouble(double value) {
    this.value = value;
    this.goal = value;
  }

  public void update() {
    if (targeting) {
      value += (goal - value) * ATTRACTION;
      if (Math.abs(goal - value) < CLOSE_ENOUGH) {
        value = goal;
        targeting = false;
      }
    }
  }

  public double get() {
    return value;
  }

  public void target(double goal) {
    this.goal = goal;
    targeting = true;
  }
}
