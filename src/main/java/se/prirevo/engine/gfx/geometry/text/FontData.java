package se.prirevo.engine.gfx.geometry.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import se.prirevo.engine.prirevo.EncryptedAssetUnpacker;
import se.prirevo.engine.prirevo.xml.XmlPullReader;
import se.prirevo.engine.utils.Vector2f;

/**
 * The FontData class contains metadata for a font. This data
 * includes glyph offsets and sizes, letter spacing and kerning.
 */
public class FontData
{
	private final Map<Character, Glyph> glyphs = new HashMap<>();
	private float spacing;

	public FontData(String path) throws IOException, XmlPullParserException {
		try (InputStream stream = new EncryptedAssetUnpacker().openFile(null, path)) {
			XmlPullReader reader = new XmlPullReader(stream);
			Glyph currentGlyph = null;

			while(reader.next()) {
				if(!(reader.isStartTag() || reader.isEndTag()))
					continue;

				String nodeName = reader.getName();

				switch(nodeName) {
					case "Font":
						if(reader.isStartTag()) {
							spacing = reader.getAttribute("spacing").asFloat();
						}

						break;

					case "Char":
						if(reader.isStartTag()) {
							char character = reader.getAttribute("char").join().charAt(0);
							float x = reader.getAttribute("x").asFloat();
							float y = reader.getAttribute("y").asFloat();
							float width = reader.getAttribute("width").asFloat();
							float height = reader.getAttribute("height").asFloat();

							currentGlyph = new Glyph(new Vector2f(x, y), new Vector2f(width, height));
							glyphs.put(character, currentGlyph);
						} else {
							// Kerning entries only apply inside their Char element
							currentGlyph = null;
						}

						break;

					case "Kern":
						if(reader.isStartTag()) {
							char character = reader.getAttribute("char").join().charAt(0);
							float kerning = reader.readText().asFloat();
							currentGlyph.setKerning(character, kerning);
						}

						break;
				}
			}
		}
	}

	/**
	 * Get the spacing between letters in a word.
	 */
	public float getSpacing() {
		return spacing;
	}

	/**
	 * Get the size of a glyph.
	 */
	public Vector2f getSize(char character)
	{
		Glyph glyph = glyphs.get(character);
		return glyph != null ? glyph.size : new Vector2f(0);
	}

	/**
	 * Get the offset to use when laying out the glyph.
	 */
	public Vector2f getOffset(char character)
	{
		Glyph glyph = glyphs.get(character);
		return glyph != null ? glyph.offset : new Vector2f(0);
	}

	/**
	 * Get the kerning adjustment between two characters. This term is used
	 * to modulate the spacing between two letters for e.g. "VA" (no larger gap)
	 * and "l." (larger gap).
	 */
	public float getKerning(char current, char next)
	{
		Glyph glyph = glyphs.get(current);
		return glyph != null ? glyph.getKerning(next) : 0;
	}
}
