package abbi.io.abbisdk;

import android.graphics.Point;

/**
 * Plain data holder for one step element.
 */
public class StepElement extends BaseModel{
    //region Dto Properties

    public int width;

    public String name;

    public boolean isVisible;

    public boolean isDismissible;

    public Point position;

    public Integer priority;

    public int height;

    public boolean isAnimated;

    public String title;

    public boolean isRepeatable;

    public int maxDisplays;

    public boolean isModal;

    public boolean isCancelable;

    public boolean isEnabled;

    //endregion

    //region C'tor

    public StepElement(int min_width, String name, boolean is_visible, boolean dismissable, Point position,
                       Integer priority, int min_height, boolean animation, String title, boolean is_modal,
                       boolean is_cancelable)
    {
        this.width = min_width;
        this.name = name;
        this.isVisible = is_visible;
        this.isDismissible = dismissable;
        this.position = position;
        this.priority = priority;
        this.height = min_height;
        this.isAnimated = animation;
        this.title = title;
        this.isModal = is_modal;
        this.isCancelable = is_cancelable;
    }

    //endregion
}
