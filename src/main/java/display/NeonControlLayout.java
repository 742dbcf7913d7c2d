/*
 * Splits its space between two children, one region per child by child index. In landscape the
 * first region is the left third and the second is the rest. In portrait the first is a top band
 * that grows from 37% to half of the height while a game is connected, and the second takes the
 * remainder. Every child is first measured at the layout's full size, then placed in its region.
 */
package display;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.NeonControlApplication;

import game.ClientPlayerInfo;

public class NeonControlLayout extends ViewGroup {

    private Rect layoutRect = new Rect();
    private Rect rect0 = new Rect();
    private Rect rect1 = new Rect();

    public NeonControlLayout(Context context) {
        super(context);
    }

    public NeonControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NeonControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display deviceDisplay = wm.getDefaultDisplay();

        Point deviceDisplaySize = new Point();
        deviceDisplay.getSize(deviceDisplaySize);
        int displayWidth = deviceDisplaySize.x;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        // Children are placed in this view's own coordinates, whatever its offset in the parent.
        r -= l;
        b -= t;
        l = 0;
        t = 0;
        layoutRect.set(l, t, r, b);

        // A square layout counts as portrait.
        boolean landscape = false;
        if (layoutRect.width() > layoutRect.height())
            landscape = true;

        // Read on every layout pass, so the portrait split only follows the game's connection
        // state when a new layout happens.
        ClientPlayerInfo playerInfo = NeonControlApplication.instance().getPlayerInfo();
        boolean gameConnected = playerInfo != null && playerInfo.isGameConnected();

        if (landscape) {
            float wFactor = 0.3333F;
            // E.g. a width of 1200 gives (int)(1200 * 0.3333) = 399, so child 0 spans 0 to 399 and
            // child 1 spans 399 to 1200.
            int w1 = (int) (layoutRect.width() * wFactor);
            int h1 = layoutRect.height() - (w1 * 4) / 5;
            // scrollview
            rect0.set(l, t, l + w1, b);
            // zby torzo
            // spolu s horni
            rect1.set(l + w1, t, r, b);
        } else {
            float hFactor = 0.37F;
            // neonslot ma mit vetsi takze se posune
            if (gameConnected) {
                hFactor = 0.5f;
            }
            // E.g. a height of 1200 gives 444 when disconnected and 600 when connected; the cast
            // truncates any fraction.
            int h1 = (int) (layoutRect.height() * hFactor);
            // scrollview
            rect0.set(l, t, r, t + h1);
            // zby torzo
            rect1.set(l, t + h1, r, b);
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                Rect subLayoutRect;
                switch (i) {
                    case 0:
                        subLayoutRect = rect0;
                        break;
                    case 1:
                        subLayoutRect = rect1;
                        break;
                    // Children beyond the second share the first region, so they overlap child 0.
                    default:
                        subLayoutRect = rect0;
                }
                child.layout(subLayoutRect.left, subLayoutRect.top, subLayoutRect.right, subLayoutRect.bottom);
                // Any rotation set on a ScrollView child is cleared on each layout pass.
                if (child instanceof ScrollView) {
                    child.setRotation(0f);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // add spec for swipe layout to fill parent
        int MatchParentSpecWidth = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int MatchParentSpecHeight = MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.measure(MatchParentSpecWidth, MatchParentSpecHeight);
        }
    }
}
