/*
 * Maps the labels "set", "add" and "multiply" to modes; fromLabel falls back to SET for any
 * unknown or null label.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

public enum Mode
{
	SET("set"), ADD("add"), MULTIPLY("multiply");
	
	public final String label;
	
	private Mode(String label)
	{
		this.label = label;
	}
	
	public static Mode fromLabel(String label)
	{
		for(Mode mode: Mode.values())
			if(mode.label.equals(label))
				return mode;
		
		return SET;
	}
}
