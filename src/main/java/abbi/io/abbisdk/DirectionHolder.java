/*
 * Keeps one direction string. Each new value replaces the old one, except that "horizontal"
 * together with "left" or "right", in either order, becomes one combined value.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

public class DirectionHolder implements BaseModel {
	public void addLine(String line) {
		addDirection(line);
	}

	public String direction;

	public void addDirection(String dir) {
		if (this.direction != null) {
			List<String> tpl = new ArrayList<>();
			tpl.add(this.direction);
			tpl.add(dir);
			// Example: direction "left" followed by addDirection("horizontal") stores
			// "left_horizontal". The reverse order gives the same result.
			if (tpl.contains("horizontal") && tpl.contains("left")) {
				dir = "left_horizontal";
			} else if (tpl.contains("horizontal") && tpl.contains("right")) {
				dir = "right_horizontal";
			}
		}
		this.direction = dir;
	}
}
