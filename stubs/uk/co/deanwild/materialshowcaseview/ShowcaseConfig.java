/*
 * Stand-in for ShowcaseConfig of MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, not
 * served by any registry).
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Settings a MaterialShowcaseSequence gives each of its items: the delay before each is shown.
 */
public class ShowcaseConfig {

    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
