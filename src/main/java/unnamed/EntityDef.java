/*
 * Holds one entity's settings: a copy of its name, a position, style, flags, level and kind, and
 * its player slots copied into a fresh 11-element array.
 */
package unnamed;

public final class EntityDef
{
	int kind = 0;
	TextBuffer name;
	int x;
	int y;
	PlayerSlot[] items;
	int style;
	int flags;
	int level;
	
	public EntityDef(TextBuffer name, int x, int y, PlayerSlot[] slots, int style, int flags, int level, int kind)
	{
		this.name = name.copy();
		this.x = x;
		this.y = y;
		this.items = new PlayerSlot[11];
		System.arraycopy(slots, 0, items, 0, slots.length);
		this.style = style;
		this.flags = flags;
		this.level = level;
		this.kind = kind;
	}
}
