package unnamed;

public final class EntityDef
{
	int kind = 0;
	TextBuffer owner;
	int x;
	int y;
	PlayerSlot[] items;
	int style;
	int flags;
	int level;
	
	public EntityDef(TextBuffer source, int x, int y, PlayerSlot[] slots, int count, int extraA, int extraB, int kind)
	{
		this.owner = source.copy();
		this.x = x;
		this.y = y;
		// items always has 11 slots. A longer slots array makes arraycopy throw, and a shorter one
		// leaves trailing nulls.
		this.items = new PlayerSlot[11];
		System.arraycopy(slots, 0, items, 0, slots.length);
		this.style = count;
		this.flags = extraA;
		this.level = extraB;
		this.kind = kind;
	}
}
