/*
 * Stand-in for the materialshowcaseview library (uk.co.deanwild.materialshowcaseview), which no
 * registry serves here. Written for this project from its callers only: the settings a sequence
 * hands to each of its items.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private int fadeDuration = 300;

    /** How long, in ms, each item takes to fade in. */
    public void setFadeDuration(int fadeDuration) {
        this.fadeDuration = fadeDuration;
    }

    int getFadeDuration() {
        return fadeDuration;
    }
}
