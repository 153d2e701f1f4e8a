/*
 * Maps the labels "absolute" and "relative" to value types; fromLabel falls back to ABSOLUTE for
 * any unknown or null label.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform;

public enum ValueType
{
	ABSOLUTE("absolute"), RELATIVE("relative");
	
	public final String label;
	
	private ValueType(String label)
	{
		this.label = label;
	}
	
	public static ValueType fromLabel(String label)
	{
		for(ValueType type: ValueType.values())
			if(type.label.equals(label))
				return type;
			
		return ABSOLUTE;
	}
}
