/*
 * Android view that shows either a game controller or a game-selection screen, depending on
 * whether the player info reports a connected game, and routes touches to the matching handler.
 * onTouch refreshes the UI on every event, then calls onTouchGameController or
 * onTouchGameSelection. Button presses are stored by actionDown as a level plus a start time; a
 * release on the same level passes to TopBar with the elapsed time, and anything over 2000 ms
 * counts as a long click. The handlers share the controller, the helper's hit rectangles,
 * playerInfo, the pending-press fields and the swipe fields.
 */
package game;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.CoreApplication;
import app.NeonControlApplication;

import java.util.Locale;

public class NeonControlView extends View implements View.OnTouchListener {

    private static int index = 20;

    /**
     * Holds the client stick position computed from touches; it is drawn by the helper and
     * attached to player info only through setPlayerInfo.
     */
    private final Controller controller = new Controller();
    private final GameHelper.UIHelper uiHelper;
    /**
     * onDraw and onTouch dereference this directly, so it must be non-null before the view is
     * drawn or touched.
     */
    private ClientPlayerInfo playerInfo = null;

    private String lastNeonServer = "";     // address of server to connect to

    public NeonControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skips all-zero bounds and bounds equal to the previous ones, so updateUI runs only when
        // the layout actually moves or resizes.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if ((l == 0) && (t == 0) && (r == 0) && (b == 0))
                return;
            if ((l == ol) && (t == ot) && (r == or) && (b == ob))
                return;
            updateUI();
        });
        // The constructor gives this player info to the helper but does not attach the controller
        // to it; setPlayerInfo does the reverse and leaves the helper's player info unchanged.
        playerInfo = NeonControlApplication.instance().getPlayerInfo();
        uiHelper = CoreGame.helper().createUIHelper();      // helper for Neon Control UI
        uiHelper.setPlayerInfo(playerInfo);
    }

    public void resetController() {
        controller.reset();
    }

    public void setPlayerInfo(ClientPlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        playerInfo.setController(controller);
    }

    public void updateUI() {
        // Refreshes the activity first, then hands the current size to the helper and requests a
        // redraw.
        CoreGame.activityUpdateUI();
        sizeChanged();
    }

    public void sizeChanged() {
        uiHelper.sizeChanged(getWidth(), getHeight());
        invalidate();
    }

    public String getLastNeonServer() {
        return lastNeonServer;
    }

    public void setLastNeonServer(String lastNeonServer) {
        this.lastNeonServer = lastNeonServer;
        // Afterwards the helper's selected address always equals lastNeonServer; the write happens
        // only when they differ.
        if ((uiHelper.mSelectedDeviceAddr == null) || !uiHelper.mSelectedDeviceAddr.equals(lastNeonServer))
            uiHelper.mSelectedDeviceAddr = lastNeonServer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (playerInfo.isGameConnected()) {
            uiHelper.drawGameController(canvas, controller);
        } else {
            uiHelper.drawGameSelection(canvas);
        }
    }

    public void LeftBar(int level) {
        NeonControlApplication.getControlHandler().txLeftBar(level);
    }

    public void RightBar(int level) {
        NeonControlApplication.getControlHandler().txRightBar(level);
    }

    /**
     * Maps a released button level to an action: 0 and 1 open Wi-Fi or Bluetooth settings, 2
     * connects the selected device if it can connect, and 3 asks for a restart only after game
     * over; other levels do nothing.
     */
    public void TopBar(int level, long durationMS) {
        boolean long_click = (durationMS > 2000);
        if (level == 0) CoreApplication.getWifiConnector().showWifiSettings(long_click);
        if (level == 1) CoreApplication.getBluetoothConnector().showBluetoothSettings(long_click);
        if (level == 2) {
            if ((uiHelper.selectedRemoteDevice != null) && (uiHelper.selectedRemoteDevice.canConnect()))
                uiHelper.selectedRemoteDevice.gameConnect();
        }
        if (level == 3) {
            if (playerInfo.isGameOver()) {
                NeonControlApplication.getControlHandler().txGameRestart(playerInfo.getRemote());
            }
        }
    }

    /**
     * -1 and 0 mean no press is pending; actionUp and the selection handler reset to these values.
     */
    int actionPressed = -1;
    long actionTimestamp = 0;
    private void actionDown(int level) {
        actionPressed = level;
        actionTimestamp = System.currentTimeMillis();
    }

    private void actionUp(int level) {
        // Only a release of the same level counts: a press at 1000 ms released at 3500 ms gives
        // 2500 ms, which TopBar treats as a long click.
        if (level == actionPressed) {
            long duration = System.currentTimeMillis() - actionTimestamp;
            TopBar(level, duration);
        }
        // Cleared whether or not the release matched, so one press can fire at most once.
        actionPressed = -1;
        actionTimestamp = 0;
    }

    float swipeStartX = 0;
    float swipeStartY = 0;
    boolean swipeOn = false;

    /**
     * A rightward swipe passes -1 and a leftward swipe passes 1.
     */
    private void swipeAction(int d) {
        uiHelper.listScroll(d);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean res = false;
        updateUI();
        if (playerInfo.isGameConnected())
            res = onTouchGameController(event);
        else
            res = onTouchGameSelection(event);
        return res;
    }

    public boolean onTouchGameController(MotionEvent event) {
        // For pointer down and up this index names the finger that changed; its coordinates drive
        // the hit tests below.
        final int pointerIndex = event.getActionIndex();
        int masked = event.getActionMasked();

        swipeOn = false;
        boolean res = false;
        float ex = event.getX(pointerIndex);
        float ey = event.getY(pointerIndex);

        // The branches below treat getDx() below 0, getDx() above 1 and getDy() below 0 as touches
        // on the left, right and top bars, with 0 to 1 lying inside rControlIn.
        controller.recalcClientPosition(uiHelper.rControlIn, ex, ey);

        // On the first finger, a game-over touch on the right bar only records press 3 and
        // continues. While the game is ready, the lives square, the top command or a low tap (dy
        // over 0.3 after 3 s ready) each send a command and return early.
        if (masked == MotionEvent.ACTION_DOWN) {
            // check ACTION_DOWN
            if (uiHelper.getPlayerInfo().isGameConnected() && uiHelper.getPlayerInfo().isGameOver() && uiHelper.rRightBar.contains(ex, ey)) {
                actionDown(3);
            }
            if (uiHelper.getPlayerInfo().isGameConnected() && uiHelper.getPlayerInfo().isGameReady()) {
                // check actions on devices - click on lives square
                if (uiHelper.rectLivesTouch.contains(ex, ey)) {
                    NeonControlApplication.getControlHandler().txPlayerColor(playerInfo.getRemote());
                    CoreApplication.playTone(44, 123);
                    invalidate();
                    return true;
                } else if (uiHelper.rectTopCommand.contains(ex, ey)) {
                    NeonControlApplication.getControlHandler().txDisconnect(playerInfo.getRemote());
                    invalidate();
                    return true;
                } else if ((controller.getDy() > 0.3f) && (uiHelper.getPlayerInfo().getTimeGameReady() >= 3.0f)) {
                    NeonControlApplication.getControlHandler().txGameStart(playerInfo.getRemote());
                    invalidate();
                    return true;
                }
            }
            // end of ACTION_DOWN
        }

        switch (masked) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // 5=MotionEvent.ACTION_POINTER_DOWN
                // check ACTION_POINTER_DOWN
                if (controller.getDx() < 0) {
                    // bar left
                    int iLevel = (int) Math.floor(controller.getDy() * 6);
                    // floor(dy * 6) splits the left bar into six levels, so dy 0.5 gives level 3.
                    LeftBar(iLevel);
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "left bar=%d", iLevel));
                    invalidate();
                    return true;
                } else if (controller.getDx() > 1) {
                    // bar right
                    int iLevel = (int) Math.floor(controller.getDy() * 5);
                    // The right bar uses five levels, so dy 0.5 gives level 2.
                    RightBar(iLevel);
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "right bar=%d", iLevel));
                    invalidate();
                    return true;
                } else if (controller.getDy() < 0) {
                    // bar top
                    invalidate();
                    return true;
                }
                // end of ACTION_POINTER_DOWN, otherwise handled as a move

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                // change of controller position
                controller.processTouchOrMove(event, uiHelper.rArrowsIn, uiHelper.rControlPadIn);
                if (controller.isChanged()) {
                    if (playerInfo != null) {
                        playerInfo.controllerChanged();
                    }
                }
                invalidate();
                res = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                int pressed = -1;
                // check and set emulated buttons for paddle
                if (uiHelper.rRightBar.contains(ex, ey)) {
                    // Only a release over the right bar emulates a button, and actionUp fires
                    // TopBar only if press 3 was recorded on the down event.
                    pressed = 3;
                }
                if (pressed >= 0)
                    actionUp(pressed);
                // The pointer id is used rather than the index because ids stay stable while
                // indices shift as fingers lift.
                int pointerId = event.getPointerId(pointerIndex);
                controller.releasePointer(pointerId);
                if (controller.isChanged()) {
                    if (playerInfo != null) {
                        playerInfo.controllerChanged();
                    }
                }
                invalidate();
                res = true;
                break;

            default:
                CoreApplication.logMsg("NeonControlView.onTouchGameController() event=" + event.toString());
                break;
        }
        return res;
    }

    /**
     * Uses the unmasked action and the first pointer, so secondary-pointer events match no case
     * and return false.
     */
    public boolean onTouchGameSelection(MotionEvent event) {
        float ex = event.getX();
        float ey = event.getY();
        int actionID;
        boolean res = false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                if (uiHelper.rIconWifi.contains(ex, ey)) {
                    actionID = 0;
                    actionDown(actionID);
                    return true;
                }

                if (uiHelper.rIconBlue.contains(ex, ey)) {
                    actionID = 1;
                    actionDown(actionID);
                    return true;
                }

                if (uiHelper.rRightBar.contains(ex, ey)) {
                    actionID = 2;
                    actionDown(actionID);
                    return true;
                }

                // A press on the control panel records level 123 and the swipe start, then still
                // lets the list handle the touch.
                if (uiHelper.rControl.contains(ex, ey)) {
                    actionID = 123;     //control button swipe
                    swipeOn = true;
                    swipeStartX = ex;
                    swipeStartY = ey;
                    actionDown(actionID);
                }

                return uiHelper.processListTouch(ex, ey);
            }

            case MotionEvent.ACTION_MOVE: {
                // A move is ignored unless a press is pending and at least 2000 ms old; it then
                // falls through to release handling, so holding an icon fires it as a long click.
                if ((actionTimestamp == 0) || (System.currentTimeMillis() < actionTimestamp + 2000))
                    return res;
                // long press is handled like a release
            }
            case MotionEvent.ACTION_UP: {
                int action = -1;
                // check and set emulated buttons
                if (uiHelper.rIconWifi.contains(ex, ey)) {
                    action = 0;
                } else if (uiHelper.rIconBlue.contains(ex, ey)) {
                    action = 1;
                } else if (uiHelper.rRightBar.contains(ex, ey)) {
                    action = 2;
                } else if (uiHelper.rControl.contains(ex, ey)) {
                    action = 123;
                    if (swipeOn) {
                        // check swipe
                        if (ex - swipeStartX > uiHelper.layoutMarginX * 5) {
                            swipeAction(-1);
                            action = -1;
                        } else if (swipeStartX - ex > uiHelper.layoutMarginX * 5) {
                            swipeAction(1);
                            action = -1;
                        }
                        swipeOn = false;
                    }
                }
                if (action >= 0) {
                    // Returns before actionUp, so level 123 stays pending until the next press or
                    // a release off every icon.
                    if (action == 123)   // consider panel click done
                        return true;
                    actionUp(action);
                    res = true;
                } else {
                    // released off every icon: the pending press is dropped
                    actionPressed = -1;
                    actionTimestamp = 0;
                }
                break;
            }
        }
        return res;
    }
}
