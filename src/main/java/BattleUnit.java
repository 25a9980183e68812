/*
 * Models an animated battle object kept in a static doubly linked list that starts at first. Units
 * join the list through insertAtTail or insertSorted, which orders them by y. They move by
 * time-based linear interpolation from a stored start point. Each unit draws an animation named
 * through animIds, taken from an animation file chosen by kind and type. init loads that
 * file and setActive(true) releases it, while enemyCount tracks live units of kind 3.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit {
	public int targetX;
	public int targetY;
	public int startX;
	public int startY;
	public int x;
	public int y;
	public byte kind;
	public byte type;
	public int stage;
	public boolean placed;
	public int stageStart;
	public boolean loop;
	public boolean flipped;
	public boolean animDone;
	public boolean initialized;
	public boolean turned;
	public int bloodX;
	/**
	 * Links in the shared list; both are null for the only or an unlinked unit.
	 */
	public BattleUnit next = null;
	public BattleUnit prev = null;

	public byte bloodType;
	public byte variant;
	public byte moveSteps;
	public int hp;
	public int moveType;
	public int moveStart;
	public int duration;
	public int speed;

	public int maxHp;
	public int[] offsets;
	public int frame;
	public int bloodY;
	public BattleUnit target;
	public boolean attacking;
	public boolean shooting;

	/**
	 * First unit in the shared list; null when the list is empty.
	 */
	public static BattleUnit first = null;

	/**
	 * Indexed by kind. animFile overrides the entry for kind 2 with certain types and
	 * for kind 3 by type, and setActive skips the release when the result is null.
	 */
	public static String[] animFiles = { "geroi.anm3", "interface.anm3", "lovywki.anm3", "Zombi1.anm3", "geroi.anm3",
			null };

	/**
	 * One row per kind, mapping stage to the animation name that draw passes to Animation.drawAnim
	 * as a decimal string.
	 */
	public static int[][] animIds = {
			{ 40, 41, 42, 43, 44, 23, 10, 11, 12, 13, 14, 15, 16, 17, 18,
			19, 20, 21, 22, 23, 24, 28, 29, 30, 25, 26, 27 },
			{ 5, 6, 11, 7, 8, 12, 9, 10, 13, 2, 3, 4, 1, 14 },
			{ 20, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10, 10, 14, -1,
			-1, -1, 17, -1, -1, -1, -1, 30, 30, 31, 32, 33, 34, 35, 36, 37, 38,
			39, 11, 11, 15, -1, -1, -1, 18, -1, -1, -1, -1, 10, 10, 11, 12, 13,
			14, 15, 16, 17, 18, 19, 12, 12, 16, -1, -1, -1, 19, -1, -1, -1, -1,
			13, 13, 50, -1, -1, -1, 22, -1, -1, -1, -1, 40, 40, 41, 42, -1, -1,
			44, 45, 46, -1, 43, 50, 50, 51, 52, -1, -1, 54, 55, 56, -1, 53, 60,
			60, -1, -1, -1, -1, 62, -1, -1, -1, 61, 70, 70, 71, 72, -1, -1, 74,
			75, 76, -1, 73, 80, 80, -1, -1, -1, -1, 82, -1, -1, -1, 81, 83, 83,
			-1, -1, -1, -1, 85, -1, -1, -1, 84, 90, 90, -1, -1, -1, -1, 92, -1,
			-1, -1, 91, 86, 86, -1, -1, -1, -1, 88, -1, -1, -1, 87, 41, 41, 42,
			-1, -1, -1, 45, 46, -1, -1, 43, 51, 51, 52, -1, -1, -1, 55, 56, -1,
			-1, 53, 93, 93, 94, -1, -1, -1, 96, 97, -1, -1, 95 },
			{ 1, 2, 1, 9, 10, 11, 3, 4, 5, 13, 15, 6, 7, 8, 14, 21, 22, 21,
			29, 30, 31, 23, 24, 25, 33, 35, 26, 27, 28, 34, 41, 42, 41, 49, 50,
			51, 43, 44, 45, 53, 55, 46, 47, 48, 54, 1, 2, -1, -1, -1, -1, 3, 3,
			4, 7, 7, 5, 5, 6, 8 },
			{ 46, 47, 48, 49 } };

	public static int[][] footprints = { { 2, 1, 2, 1 }, { 1, 1, 3, 2 },
			{ 2, 2, 2, 2 }, { 1, 1, 4, 3 }, { 2, 2, 2, 2 },
			{ 1, 1, 5, 3 }, { 1, 1, 6, 4 }, { 2, 2, 2, 2 }, { 2, 1, 2, 1 },
			{ 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 },
			{ 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 2, 1, 2, 1 }, { 2, 1, 2, 1 },
			{ 1, 1, 1, 1 } };

	public static int[][] stats = { { 6, 6, 8, 12, 1, 2, 750 },
			{ 4, 4, 6, 10, 1, 1, 750 }, { 4, 4, 6, 10, 1, 1, 900 },
			{ 6, 6, 0, 0, 1, 1, 250 } };

	/**
	 * Incremented by the constructor and decremented by setActive(true) for kind 3 units; as a byte
	 * it wraps past 127.
	 */
	public static byte enemyCount = 0;

	public BattleUnit(byte kind) {
		this.kind = kind;
		this.initialized = false;
		if (this.kind == 3) {
			enemyCount = (byte) (enemyCount + 1);
		}
	}

	/**
	 * With true it also releases the animation file and updates enemyCount; with false it only
	 * unlinks, so the unit can be reinserted. Neighbours are joined around the unit and first
	 * advances if the unit was first, but the unit's own links are left unchanged.
	 */
	public final void setActive(boolean release) {
		if (release) {
			String str;
			if ((str = animFile()) != null) {
				Animation.release(str);
			}
			if (this.kind == 3) {
				enemyCount = (byte) (enemyCount - 1);
			}
		}
		if (this.next != null) {
			this.next.prev = this.prev;
		}
		if (this.prev != null) {
			this.prev.next = this.next;
		} else if (first == this) {
			first = this.next;
		}
	}

	public static void clearAll() {
		// Each pass removes the current first, which moves first to its successor, until the list is
		// empty.
		for (; first != null; first.setActive(true)) {
			;
		}
	}

	/**
	 * Walks to the last unit, so appending takes time linear in the list length, and on an empty
	 * list the unit becomes first. The unit must not already be linked, or the list could form a
	 * cycle.
	 */
	public final void insertAtTail() {
		BattleUnit unit;
		BattleUnit last = null;
		for (unit = first; unit != null; unit = unit.next) {
			last = unit;
		}
		if (last == null) {
			this.prev = null;
			this.next = null;
			first = this;
		} else {
			this.next = null;
			this.prev = last;
			last.next = this;
		}
	}

	// keeps the list ordered by y, inserting before the first unit lower on screen
	public final void insertSorted() {
		BattleUnit unit;
		if (first == null) {
			this.prev = null;
			this.next = null;
			first = this;
		} else {
			unit = first;
			while (unit != null) {
				// The strict comparison places a unit after others with equal y, so ties keep
				// insertion order. For example, with ys 10, 20, 30, a new unit at 20 goes between
				// 20 and 30.
				if (this.y < unit.y) {
					this.next = unit;
					this.prev = unit.prev;
					if (unit.prev != null) {
						unit.prev.next = this;
					} else {
						first = this;
					}
					unit.prev = this;
					return;
				}
				unit = unit.next;
			}
			// No unit lies lower, so this one goes last.
			insertAtTail();
		}
	}

	/**
	 * Also resets the move origin, so a later updateMove measures from here.
	 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.startX = x;
		this.y = y;
		this.startY = y;
	}

	/**
	 * Takes the current time, move type, duration and distance. It clears variant, so a vertical
	 * component must be set again after this call.
	 */
	public final void startMove(int now, int moveType, int duration,
			int distance) {
		this.moveType = moveType;
		this.startX = this.x;
		this.startY = this.y;
		this.moveStart = now;
		this.duration = duration;
		this.speed = distance;
		this.moveSteps = 1;
		this.variant = 0;
	}

	/**
	 * Moves the unit along its path at time now; maxX and maxY bound x and y. Types 3 and 4 move
	 * left and right, 1 and 2 move vertically, and variant 1 or 2 adds vertical motion. With
	 * margins, x stays 32 from each edge and y stays between 48 and maxY minus 16. For
	 * example, startX 100, start 0, duration 500, distance 50 and type 3 at time 250 give m 25 and
	 * x 75. updateMove never clears moveSteps; stopMove does.
	 */
	public final void updateMove(int now, int maxX, int maxY,
			boolean margins) {
		if (this.moveSteps != 1)
			return;
		if ((this.moveType == 3) || (this.moveType == 4)) {
			int m = travel(now, this.moveStart, this.duration,
					this.speed);
			this.x = (this.startX + (this.moveType == 3 ? -m : m));
			int i;
			int k;
			if (margins) {
				i = 32;
				k = 32;
			} else {
				k = 0;
				i = 0;
			}
			this.x = Resources.clamp(this.x, i, maxX - k);
		}
		if ((this.moveType == 1) || (this.moveType == 2)
				|| (this.variant == 1) || (this.variant == 2)) {
			int m = travel(now, this.moveStart, this.duration,
					this.speed);
			// The offset is negative for type 1 or variant 1 and positive otherwise.
			this.y = (this.startY + ((this.moveType != 1)
					&& (this.variant != 1) ? m : -m));
			int j;
			int i;
			if (margins) {
				j = 48;
				i = 16;
			} else {
				i = 0;
				j = 0;
			}
			this.y = Resources.clamp(this.y, j, maxY - i);
		}
	}

	/**
	 * Freezes the current position as the new origin and clears both movement flags.
	 */
	public final void stopMove() {
		setPosition(this.x, this.y);
		this.moveSteps = 0;
		this.variant = 0;
	}

	// linear progress: elapsed time scaled from duration to distance
	public static int travel(long now, long start,
			int duration, int distance) {
		// Computed in long so elapsed time times distance cannot overflow before the division; a
		// duration of zero throws ArithmeticException.
		return (int) ((now - start) * distance / duration);
	}

	/**
	 * Loads the animation file that setActive(true) later releases, then flags the unit.
	 */
	public final void init() {
		Animation.preload(animFile());

		this.initialized = true;
	}

	/**
	 * Selects the stage and the time it began and resets playback flags, so animDone turns true again only
	 * after a draw reports it.
	 */
	public final void setStage(int stage, int stageStart, boolean loop) {
		this.stage = stage;
		this.stageStart = stageStart;
		this.loop = loop;
		this.animDone = false;
		this.turned = false;
		this.attacking = false;
	}

	/**
	 * Starts from the kind's table entry. Kind 2 with type 1, 3, 5 or 6 switches to the vzriv
	 * file. Kind 3 picks a Zombi file for types 0 to 3, and other types keep the table
	 * entry.
	 */
	public final String animFile() {
		String str;
		str = animFiles[this.kind];
		if ((this.kind == 2)
				&& ((this.type == 1) || (this.type == 3)
						|| (this.type == 5) || (this.type == 6))) {
			str = "vzriv.anm3";
		}

		if (this.kind == 3) {
			if (this.type == 0) {
				str = "Zombi1.anm3";
			}
			if (this.type == 1) {
				str = "Zombi2.anm3";
			}
			if (this.type == 2) {
				str = "Zombi3.anm3";
			}
			if (this.type == 3) {
				str = "Zombi4.anm3";
			}
		}
		return str;
	}

	/**
	 * The frame name is animIds[kind][stage] as a decimal string; for example, kind 4 with
	 * stage 1 gives "47". animDone is set only when Animation.drawAnim returns true.
	 */
	public final void draw(Graphics g, int x, int y, int now) {
		if (Animation.drawAnim(g, String.valueOf(animIds[this.kind][this.stage]),
			animFile(), turned, x, y, now, stageStart, this.loop, false)) {
			animDone = true;
		}
	}
}
