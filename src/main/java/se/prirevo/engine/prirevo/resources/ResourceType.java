/*
 * Maps resource type names to constants; fromValue returns null for an unknown or differently
 * cased name.
 */
package se.prirevo.engine.prirevo.resources;

public enum ResourceType {
	PRIREVO("PrireVo"),
	NUMBER("Number"),
	TEXT("Text"),
	TEXTURE("Texture"),
	BOOLEAN("Boolean"),
	;

	public final String value;

	ResourceType(String value) {
		this.value = value;
	}

	public static ResourceType fromValue(String value) {
		for (ResourceType type : values()) {
			if(type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
