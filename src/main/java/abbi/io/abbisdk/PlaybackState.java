package abbi.io.abbisdk;

/**
 * What a step handler produced for a walkthrough step: the element found on screen
 * (ViewElementRef) or a split decision (ActionConfig).
 */
public interface PlaybackState {
}
