/*
 * Parses direction names; fromValue returns RIGHT for any unrecognised string, null included.
 */
package se.prirevo.engine.utils;

public enum Direction {
	LEFT("left"),
	RIGHT("right"),
	UP("up"),
	DOWN("down"),
	;

	public final String value;

	Direction(String value) {
		this.value = value;
	}

	public static Direction fromValue(String value) {
		for (Direction direction : values()) {
			if(direction.value.equals(value)) {
				return direction;
			}
		}
		return RIGHT;
	}
	
	public static boolean isHorizontal(Direction direction) {
		return direction == RIGHT || direction == LEFT;
	}
}
