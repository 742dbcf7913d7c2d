package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import game.GameHelper;
import game.NeonControlView;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a view shows: drawn into a bitmap, with each text and where it was drawn; and touches on it.
 */
public class Screen extends Canvas {

    public final Bitmap bitmap;
    public final Map<String, PointF> texts = new LinkedHashMap<>();

    private Screen(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    public static Screen draw(View view) {
        // The size is at least 1x1 because createBitmap rejects a zero size. A view that is not
        // laid out yet has width and height 0.
        Screen screen = new Screen(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(screen);
        return screen;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // A text drawn again keeps its first place in the map's order but gets the latest
        // position.
        texts.put(text, new PointF(x, y));
        super.drawText(text, x, y, paint);
    }

    /** Where the first text starting with the prefix was drawn, or null. */
    public PointF find(String prefix) {
        for (Map.Entry<String, PointF> text : texts.entrySet()) {
            if (text.getKey().startsWith(prefix)) return text.getValue();
        }
        return null;
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // This is a single pointer whose down time is the event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on a text's first letters. */
    public static void tap(View view, PointF at) {
        // The touch is 4 px right of and above the text's start on the baseline, which is within
        // its first letters.
        touch(view, MotionEvent.ACTION_DOWN, at.x + 4, at.y - 4);
        touch(view, MotionEvent.ACTION_UP, at.x + 4, at.y - 4);
    }

    /** The control view's UI helper, for the areas it lays out. */
    public static GameHelper.UIHelper ui(NeonControlView view) throws ReflectiveOperationException {
        // Read by reflection. If the field is renamed, NoSuchFieldException is thrown.
        Field field = NeonControlView.class.getDeclaredField("uiHelper");
        field.setAccessible(true);
        return (GameHelper.UIHelper) field.get(view);
    }
}
