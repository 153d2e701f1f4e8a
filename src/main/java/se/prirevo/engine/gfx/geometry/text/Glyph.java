package se.prirevo.engine.gfx.geometry.text;

import java.util.HashMap;
import java.util.Map;

import se.prirevo.engine.utils.Vector2f;

/**
 * A single character glyph with info about its size and offset.
 */
@SuppressWarnings("WeakerAccess")
public class Glyph
{
	public final Vector2f offset;
	public final Vector2f size;

	private final Map<Character, Float> kerning = new HashMap<>();

	public Glyph(Vector2f offset, Vector2f size)
	{
		this.offset = offset;
		this.size = size;
	}

	public void setKerning(Character next, float value)
	{
		kerning.put(next, value);
	}

	/**
	 * Get the kerning between this character and another character.
	 *
	 * @return kerning, or 0 if none is defined
	 */
	public float getKerning(Character character)
	{
		return kerning.containsKey(character) ? kerning.get(character) : 0;
	}
}
