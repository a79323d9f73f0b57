package abbi.io.abbisdk;

/**
 * Case numbers for switching on a campaign class (mCls), indexed by its ordinal (code - 1):
 * 1 launcher, 2 shoutout, 3 smart walk-thru (and its split/pending steps), 4 walk-thru, 5 survey,
 * 6 native survey, 0 for the others.
 */
public final class SwitchMap {

    private SwitchMap() {
    }

    public static final int[] clsCases = {
            2, // 1 PROMOTION_BUILDER
            4, // 2 WALKTHROUGH
            3, // 3 SWT
            3, // 4 SWT_SPLIT
            3, // 5 SWT_PENDING
            5, // 6 SURVEY
            1, // 7 LAUNCHER
            6, // 8 NATIVE_SURVEY
            0, 0, 0, 0, 0 // 9..13
    };
}
