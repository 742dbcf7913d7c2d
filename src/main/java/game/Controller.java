/*
 * Turns multitouch events into a set of pressed direction and function buttons. processTouchOrMove
 * maps each finger into the unit square of the arrow rect and tags it FUNC1 or FUNC2 inside the
 * fire rect. It queues changed fingers in changedPointers, drops fingers idle for over two
 * seconds, and recomputes the queued fingers' buttons with the layout chosen by the game type.
 * update merges all fingers into buttons and the bits mask, and raises the changed flag when the
 * mask differs.
 */
package game;

import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Controller {
	/**
	 * Per-finger state: position normalised to the arrow rect, raw event coordinates, a function
	 * button from the fire rect, last update time in milliseconds, and the buttons this finger
	 * presses.
	 */
	public static class TouchPointer {
		private double x = 0.0;
		private double y = 0.0;
		private float eventX = 0.0f;
		private float eventY = 0.0f;
		private Button func = Button.NONE;
		long timestamp = 0;

		private EnumSet<Button> buttons = EnumSet.noneOf(Button.class);

		TouchPointer() {
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public float getEventX() {
			return eventX;
		}

		public float getEventY() {
			return eventY;
		}

		public Button getFunc() {
			return func;
		}

		public void setFunc(Button func) {
			this.func = func;
		}

		/**
		 * Returns false when all four values match, so an unmoved finger is not queued for
		 * recalculation.
		 */
		public boolean setPosition(double x, double y, float eventX, float eventY) {
			if ((this.x == x) && (this.y == y) && (this.eventX == eventX) && (this.eventY == eventY) ) {
				return false;
			}
			this.x = x;
			this.y = y;
			this.eventX = eventX;
			this.eventY = eventY;
			return true;
		}

		private void clearButtons() {
			buttons.clear();
		}

		void setButton(Button button) {
			buttons.add(button);
		}
	}

	/**
	 * Each bit is a distinct power of two, so a set of buttons packs into an int mask; NONE's bit
	 * is 0, so it never shows in a mask. The angle is 0 for right and 90 for up, and center marks
	 * the inner-ring variants.
	 */
	public enum Button {
		//                { bit, value, name,	arrow, angle, center }
		NONE(0, "NONE", "None", false, 0.0f, false),
		LEFT(1, "LEFT", "Left", true, 180.0f, false),
		RIGHT(2, "RIGHT", "Right", true, 0.0f, false),
		UP(4, "UP", "Up", true, 90.0f, false),
		DOWN(8, "DOWN", "Down", true, -90.0f, false),
		CLEFT(16, "CLEFT", "CenterLeft", true, 180.0f, true),
		CRIGHT(32, "CRIGHT", "CenterRight", true, 0.0f, true),
		CUP(64, "CUP", "CenterUp", true, 90.0f, true),
		CDOWN(128, "CDOWN", "CenterDown", true, -90.0f, true),
		FUNC1(256, "FUNC1", "Function1", false, 0.0f, false),
		FUNC2(512, "FUNC2", "Function2", false, 0.0f, false);

		private int bit;
		private String id;
		private String name;
		boolean arrow;
		private float angle;
		private boolean center;

		private Button(int bit, String value, String name, boolean arrow, float angle, boolean center) {
			this.bit = bit;
			this.id = value;
			this.name = name;
			this.arrow = arrow;
			this.angle = angle;
			this.center = center;
		}

		public int getBit() {
			return bit;
		}

		public String toString() {
			return id;
		};

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isArrow() {
			return arrow;
		}

		public float getAngle() {
			return angle;
		}

		public boolean isCenter() { return center;	}

		public boolean isFunc1() {
			return this == FUNC1;
		}

		public boolean isFunc2() {
			return this == FUNC2;
		}

	}

	/**
	 * Mask form of buttons; for example LEFT plus UP is 1 + 4 = 5.
	 */
	private int bits = 0;
	private EnumSet<Button> buttons = EnumSet.noneOf(Button.class);
	private StringBuilder sb = new StringBuilder();

	/**
	 * Ids of fingers whose buttons must be recomputed; guarded by its own monitor as well as the
	 * controller's.
	 */
	private final ArrayList<Integer> changedPointers = new ArrayList<Integer>();

	public int getBits() {
		return bits;
	}

	public EnumSet<Button> getButtons() {
		return buttons;
	}

	public synchronized void reset() {
		bits = 0;
		buttons.clear();
		pointers.clear();
	}

	/**
	 * Summing equals OR-ing here because the bits never overlap; for example RIGHT and FUNC1 give
	 * 2 + 256 = 258.
	 */
	private synchronized int getButtonBits(EnumSet<Button> buttons) {
		int result = 0;
		for (Button button : buttons) {
			result += button.getBit();
		}
		return result;
	}

	/**
	 * Decodes a mask; for example 5 yields LEFT and UP. The changed flag is raised only when the
	 * mask differs from the stored one.
	 */
	public synchronized void setButtonsFromBits(int bits) {
		buttons.clear();
		for (Button button : Button.values()) {
			if ((button.getBit() & bits) > 0) {
				buttons.add(button);
			}
		}
		if (this.bits != bits) {
			setChanged(true);
			this.bits = bits;
		}
	}

	private synchronized String getButtonString(EnumSet<Button> set, boolean dlouhy) {
		sb.setLength(0);
		boolean plus = false;
		for (Button b : Button.values()) {
			if (dlouhy) {
				if (plus) {
					sb.append("+");
				}
				plus = true;
				sb.append(b.getName());
			}
			else {
				// Short form writes one character per button in enum order: the id's first letter,
				// or the lowercased second letter for centre ids, or '-' when absent. For example,
				// a set holding just UP gives "---U-------".
				if (set.contains(b)) {
					char ch = b.getId().charAt(0);
					sb.append(ch == 'C' ? Character.toLowerCase(b.getId().charAt(1)) : ch);
				}
				else {
					sb.append("-");
				}
			}
		}
		if (set.isEmpty() && dlouhy) {
			sb.append("None");
		}
		return sb.toString();
	}

	/**
	 * The two diagonals split the unit square: x+y<1 is the upper-left half and y<x the
	 * upper-right half, with y growing downward. Both halves give UP, only the first LEFT, only
	 * the second RIGHT, neither DOWN. For example (0.5, 0.1): 0.6<1 and 0.1-0.5<0 give UP. Points
	 * exactly on a diagonal fall on the side the strict tests leave.
	 */
	private Button getButtonFromTriangles(double x, double y, final boolean center) {
		boolean left = (x + y < 1.0);
		boolean right = (y - x < 0.0);
		Button b = Button.NONE;
		if (left && right) {
			b = (center) ? Button.CUP : Button.UP;
		}
		else if (left && !right) {
			b = (center) ? Button.CLEFT : Button.LEFT;
		}
		else if (!left && right) {
			b = (center) ? Button.CRIGHT : Button.RIGHT;
		}
		else {
			b = (center) ? Button.CDOWN : Button.DOWN;
		}
		return b;
	}

	public Button getButtonFromTriangles(double x, double y) {
		return getButtonFromTriangles(x, y, false);
	}

	private void pressButtonFromTriangles(int id) {
		TouchPointer touch = getPointer(id);
		Button b = getButtonFromTriangles(touch.x, touch.y);
		setPointerButton(id, b);
	}

	/**
	 * A finger in the fire rect presses only its function button.
	 */
	private void pressButtonFromOctagon(int id) {
		final TouchPointer touch = getPointer(id);
		touch.clearButtons();
		touch.timestamp = System.currentTimeMillis();
		if (touch.getFunc() != Button.NONE) {
			touch.setButton(touch.getFunc());
			update();
			return;
		}
		// shrink each axis towards the center to allow diagonal presses
		double x = (touch.x - 0.5) * 0.8 + 0.5;
		double y = (touch.y - 0.5) * 0.8 + 0.5;
		final Button b1 = getButtonFromTriangles(x, touch.y);
		final Button b2 = getButtonFromTriangles(touch.x, y);
		touch.setButton(b1);
		touch.setButton(b2);
		update();
	}

	/**
	 * Reused on every matrix press and cleared first.
	 */
	private final EnumSet<Button> squareControllerButtons = EnumSet.noneOf(Button.class);
	private void pressButtonFromMatrix(int id) {
		final TouchPointer touch = getPointer(id);
		touch.clearButtons();
		touch.timestamp = System.currentTimeMillis();
		if (touch.getFunc() != Button.NONE) {
			touch.setButton(touch.getFunc());
			update();
			return;
		}

		final double corner1 = 0.25;
		final double corner0 = 0.75;
		double x = touch.x;
		double y = touch.y;
		squareControllerButtons.clear();
		// Points closer than 0.25 to the centre press the centre variants, the rest the outer
		// ones. The edge bands add sides one by one, so (0.1, 0.1), at distance about 0.57,
		// presses LEFT and UP. With no band hit, the triangle split picks a single button.
		final boolean center = (Math.sqrt((x - 0.5)*(x - 0.5) + (y - 0.5)*(y - 0.5)) < 0.25); 
		if (center) {
			if (0.00 <= x && x <= corner1) { squareControllerButtons.add(Button.CLEFT);  }
			if (corner0 <= x && x <= 1.00) { squareControllerButtons.add(Button.CRIGHT); }
			if (0.00 <= y && y <= corner1) { squareControllerButtons.add(Button.CUP);    }
			if (corner0 <= y && y <= 1.00) { squareControllerButtons.add(Button.CDOWN);  }
			if (squareControllerButtons.isEmpty()) {
				squareControllerButtons.add(getButtonFromTriangles(x, y, true));
			}
		}
		else {
			if (0.00 <= x && x <= corner1) { squareControllerButtons.add(Button.LEFT);  }
			if (corner0 <= x && x <= 1.00) { squareControllerButtons.add(Button.RIGHT); }
			if (0.00 <= y && y <= corner1) { squareControllerButtons.add(Button.UP);    }
			if (corner0 <= y && y <= 1.00) { squareControllerButtons.add(Button.DOWN);  }
			if (squareControllerButtons.isEmpty()) {
				squareControllerButtons.add(getButtonFromTriangles(x, y, false));
			}
		}
		for (Button button: squareControllerButtons) {
			touch.setButton(button);
		}
		update();
	}

	private SparseArray<TouchPointer> pointers = new SparseArray<TouchPointer>();

	SparseArray<TouchPointer> getPointers() {
		return pointers;
	}

	/**
	 * Creates and queues a finger on first sight. If exactly one finger already existed, it is
	 * queued too, so going from one to two fingers recomputes both.
	 */
	private synchronized TouchPointer getPointer(int id) {
		TouchPointer p = pointers.get(id);
		synchronized (changedPointers) {
			if (p == null) {
				if (pointers.size() == 1) {
					changedPointers.add(pointers.keyAt(0));
				}
				p = new TouchPointer();
				pointers.put(id, p);
				changedPointers.add(id);
			}
		}
		return p;
	}

	/**
	 * Timestamp and function button refresh on every call, but the finger is queued only when its
	 * position changed.
	 */
	private synchronized void setPointerPosition(int id, double x, double y, float eventX, float eventY, Button func) {
		TouchPointer p = getPointer(id);
		p.timestamp = System.currentTimeMillis();
		p.setFunc(func);
		if (p.setPosition(x, y, eventX, eventY)) {
			synchronized (changedPointers) {
				changedPointers.add(id);
			}
		}
	}

	/**
	 * Dropping the finger and calling update releases whatever only this finger was pressing.
	 */
	public synchronized void releasePointer(int id) {
		pointers.remove(id);
		update();
	}

	/**
	 * NONE is ignored and leaves the finger's buttons as they were; otherwise the finger presses
	 * exactly this one button.
	 */
	public synchronized void setPointerButton(int id, Button button) {
		if (button == Button.NONE) {
			return;
		}
		TouchPointer p = getPointer(id);
		p.timestamp = System.currentTimeMillis();
		p.clearButtons();
		p.setButton(button);
		update();
	}

	/**
	 * Raised by update and setButtonsFromBits when the mask changes; only setChanged lowers it.
	 */
	private boolean changed = false;

	public synchronized boolean isChanged() {
		return changed;
	}

	public synchronized void setChanged(boolean changed) {
		this.changed = changed;
	}

	private double dx = 0;
	private double dy = 0;
	
	/**
	 * Results land in the shared dx and dy. For example, left 100, width 200 and ex 150 give dx =
	 * 0.25; values from 0 to 1 mean inside the rect.
	 */
	public void recalcClientPosition(final RectF r, final double ex, final double ey) {
		dx = (ex - r.left) / r.width();
		dy = (ey - r.top) / r.height();
	}

	public float getDx() {
		return (float) dx;
	}

	public float getDy() {
		return (float) dy;
	}

	/**
	 * Scratch list that processTouchOrMove reuses for expired ids and then for the snapshot of
	 * queued ids.
	 */
	private ArrayList<Integer> tmpChangedPointers = new ArrayList<Integer>();

	/**
	 * MOVE events update every pointer; other actions update only the action pointer and stop
	 * early when it lies outside both arrowRect and the fire rect. The fire rect is tested first, because
	 * recalcClientPosition overwrites dx and dy for the arrow rect afterwards.
	 */
	public synchronized void processTouchOrMove(MotionEvent event, RectF arrowRect, RectF fireRect) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int cnt = event.getPointerCount();
			for (int i = 0; i < cnt; i++) {
				int id = event.getPointerId(i);
				float eventX = event.getX(i);
				float eventY = event.getY(i);
				Button func = Button.NONE;
				if (fireRect != null) {
					recalcClientPosition(fireRect, eventX, eventY);
					// Upper half of the fire rect is FUNC1 and lower half FUNC2; dy of exactly 0.5
					// still counts as FUNC1.
					if ((0.0 <= dx) && (dx <= 1.0) && (0.0 <= dy) && (dy <= 1.0)) {
						func = dy <= 0.5 ? Button.FUNC1 : Button.FUNC2;
					}
				}
				recalcClientPosition(arrowRect, eventX, eventY);
				setPointerPosition(id, dx, dy, eventX, eventY, func);
			}
		}
		else {
			int i = event.getActionIndex();
			int id = event.getPointerId(i);
			float eventX = event.getX(i);
			float eventY = event.getY(i);
			Button func = Button.NONE;
			if (fireRect != null) {
				recalcClientPosition(fireRect, eventX, eventY);
				if ((0.0 <= dx) && (dx <= 1.0) && (0.0 <= dy) && (dy <= 1.0)) {
					func = dy <= 0.5 ? Button.FUNC1 : Button.FUNC2;
				}
			}
			recalcClientPosition(arrowRect, eventX, eventY);
			setPointerPosition(id, dx, dy, eventX, eventY, func);
			// An early return skips expiry and recalculation, but the finger's new position is
			// already stored and queued.
			if ((func == Button.NONE) && ((dx < 0) || (dx > 1.0) || (dy < 0) || (dy > 1.0))) {
				return;
			}
		}
		// remove pointers not updated for more than 2 seconds
		for (int i = 0; i < pointers.size(); i++) {
			TouchPointer p = pointers.valueAt(i);
			// For example, last update at 1000 and now 3001 make the finger stale.
			if (p.timestamp + 2000 < System.currentTimeMillis()) {
				tmpChangedPointers.add(pointers.keyAt(i));
			}
		}
		// Removal runs after the scan because removing during the index loop would shift later
		// indices.
		for (Integer i: tmpChangedPointers) {
			pointers.remove(i);
			// Because i is an Integer, this removes the matching id value, not the element at that
			// index.
			changedPointers.remove(i);
		}
		// recalculate buttons of changed pointers
		tmpChangedPointers.clear();
		// A copy is taken and the shared list cleared under its lock, so the recomputation below
		// iterates a list that nothing else touches.
		synchronized (changedPointers) {
			tmpChangedPointers.addAll(changedPointers);
			changedPointers.clear();
		}
		for (Integer id : tmpChangedPointers) {
			// Neon and Berlin use the octagon layout and Seattle the matrix; any other game type
			// leaves every finger's buttons unchanged.
			if (CoreGame.isNeon()) {
				pressButtonFromOctagon(id);
			}
			if (CoreGame.isSeattle()) {
				pressButtonFromMatrix(id);
			}
			if (CoreGame.isBerlin()) {
				pressButtonFromOctagon(id);
			}
		}
		tmpChangedPointers.clear();
	}

	private void update() {
		synchronized (this) {
			// Counts how many fingers press each button, so a button held by two fingers stays
			// pressed until both let go.
			buttonTouches.clear();
			for (int i = 0; i < pointers.size(); i++) {
				TouchPointer p = pointers.valueAt(i);
				for (Button b : p.buttons) {
					int cnt = buttonTouches.containsKey(b) ? buttonTouches.get(b) : 0;
					cnt = cnt + 1;
					buttonTouches.put(b, cnt);
				}
			}
			pressedButtons.clear();
			sb.setLength(0);
			for (Button b : Button.values()) {
				if (b == Button.NONE) {
					continue;
				}
				final int cnt = buttonTouches.containsKey(b) ? buttonTouches.get(b) : 0;
				char ch = b.getId().charAt(0);
				sb.append((ch == 'C' ? Character.toLowerCase(b.getId().charAt(1)) : ch) + cnt);
				if (cnt > 0) {
					pressedButtons.add(b);
				}
			}
			// The mask is rebuilt from the merged set, and the changed flag is raised only when it
			// differs.
			buttons.clear();
			buttons.addAll(pressedButtons);
			int bits = getButtonBits(buttons);
			if (this.bits != bits) {
				setChanged(true);
				this.bits = bits;
			}
		}
	}

	/**
	 * Button-to-finger-count map, rebuilt on every update.
	 */
	private Map<Button, Integer> buttonTouches = new HashMap<Button, Integer>();
	private EnumSet<Button> pressedButtons = EnumSet.noneOf(Button.class);
}
