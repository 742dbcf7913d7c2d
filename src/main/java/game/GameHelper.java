/*
 * Holds the shared drawing resources (icon bitmaps, colour filters, paints) and the game-area
 * size, and draws player figures as either a vector pac-man built from arcs and paths or a bitmap
 * recoloured through pixel masks. The inner UIHelper lays out and paints the controller screen:
 * the top bar with Wi-Fi and Bluetooth status, a scrollable multi-column device list, the arrow
 * and control pads, score, lives, game-over overlays and the player list. sizeChanged must run
 * before any UIHelper draw method, because it creates every layout rectangle those methods read.
 * drawGameSelection rebuilds the item list each frame. drawSelectionList then records each visible
 * item's rectangle in listRectMap, and processListTouch hit-tests touches against those
 * rectangles. reloadSettings, called from the constructor, pulls the game height and the
 * fullscreen flag from CoreApplication preferences.
 */
package game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import app.CoreActivity;
import app.CoreApplication;

import cz.neonproject.core.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * None of the public icon bitmaps is assigned inside this class, so each is null until set from
 * outside. createPlayerIcon and drawBmpInRect both tolerate a missing bitmap rather than failing
 * the frame.
 */
public class GameHelper {

/** Rozmery hracieho pola v jednotkach */
    final public static int GAME_WIDTH = 1000;

    /**
     * Mutable, unlike GAME_WIDTH. reloadSettings overwrites it, so the logical field is 1000 wide
     * and 800, 675 or 777 units high depending on project type and preference.
     */
    public static int GAME_HEIGHT = 800;

    /**
     * Painted only by drawPlayerList, and only when the Berlin project runs with SHOW_DEBUG_INFO.
     */
    public static String testScoreMessage = "";

    /**
     * drawGameSelection shows one of these two on the home-button item, choosing by
     * CoreApplication.HOME_BUTTON_REVERSED.
     */
    public Bitmap icon_android;
    public Bitmap icon_android_r;
    public Bitmap icon_bluetooth;
    public Bitmap icon_wifi;
    public Bitmap icon_pacman;

    /**
     * icon_berlin is the list icon for Berlin devices. The fill, farb and cntr bitmaps are the
     * three pixel masks createPlayerIcon combines into a coloured player figure.
     */
    public Bitmap icon_berlin;
    public Bitmap icon_berlin_farb;
    public Bitmap icon_berlin_fill;
    public Bitmap icon_berlin_cntr;

    /**
     * icon_seattle_alien marks Seattle devices in the list. The fill and eyes bitmaps are the
     * masks for the Seattle player figure, which has no contour mask.
     */
    public Bitmap icon_seattle_alien;
    public Bitmap icon_seattle_alien_eyes;
    public Bitmap icon_seattle_alien_fill;

    public Bitmap[] icon_battery_level = null;
    public Bitmap[] icon_game_level = null;
    
    /**
     * Logical game size (GAME_WIDTH x GAME_HEIGHT). Several UIHelper draw methods divide by its y
     * to scale outline widths to the canvas height.
     */
    private PointF gameSize = new PointF();

    /**
     * Forced true for the NEON_CONTROL application type; otherwise read from the "game_fullscreen"
     * preference in reloadSettings.
     */
    public boolean enableFullscreen = false;

    /**
     * A 4x5 colour matrix in row-major order, 20 entries. updateColorTransform writes only the
     * diagonal scale slots 0, 6, 12 and 18.
     */
    private float[] colorTransform = new float[]{0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,};
    /**
     * Built once in the constructor from the static tables below. drawBmpInRect picks one of them
     * by its colour code.
     */
    public ColorMatrixColorFilter matrixFilterGreen;
    public ColorMatrixColorFilter matrixFilterBlue;
    public ColorMatrixColorFilter matrixFilterWhite;
    /**
     * Shared by drawPlayer for blitting cached player icons.
     */
    private Paint paint;

    /**
     * The fifth column of each row is an additive offset in ColorMatrix terms. Adding 255 to red,
     * green and blue saturates each colour channel while alpha passes through, so any pixel
     * becomes white at its own alpha; for example (10,200,30,255) becomes (255,255,255,255).
     */
    private static final float[] FILTER_WHITE = new float[]{
        1, 0, 0, 0, 255, // Red
        0, 1, 0, 0, 255, // Green
        0, 0, 1, 0, 255, // Blue
        0, 0, 0, 1, 0,  // Alpha
    };

    /**
     * Only green gets the +255 offset, so green saturates while red and blue keep their values. A
     * black icon pixel (0,0,0) is drawn as (0,255,0).
     */
    private static final float[] FILTER_GREEN = new float[]{
        1, 0, 0, 0, 0, // Red
        0, 1, 0, 0, 255, // Green
        0, 0, 1, 0, 0, // Blue
        0, 0, 0, 1, 0,  // Alpha
    };

    /**
     * Green gets +85 and blue gets +255, so a black icon pixel (0,0,0) becomes (0,85,255).
     */
    private static final float[] FILTER_BLUE = new float[]{
        1, 0, 0, 0, 0, // Red
        0, 1, 0, 0, 85, // Green
        0, 0, 1, 0, 255, // Blue
        0, 0, 0, 1, 0,  // Alpha
    };

    /**
     * Later checks override earlier ones, so Seattle and Berlin default to 675, Neon to 800, and
     * any other type to 777. The chosen default is passed to the "game_height" preference lookup,
     * which gets the final word.
     */
    public int retrieveGameHeight() {
        int defaultHeight = 777;
        if (CoreGame.isNeon())
            defaultHeight = 800;
        if (CoreGame.isSeattle())
            defaultHeight = 675;
        if (CoreGame.isBerlin())
            defaultHeight = 675;
        return CoreApplication.instance().getPreferenceNumber("game_height", defaultHeight);
    }

    /**
     * Returns the live object, not a copy, so holders of this reference see the values set by
     * later reloadSettings calls.
     */
    public PointF getGameSize() {
        return gameSize;
    }

    /**
     * GAME_HEIGHT must be refreshed before gameSize is set, since gameSize is filled from it.
     */
    public void reloadSettings() {
        GAME_HEIGHT = retrieveGameHeight();
        // set(PointF) copies x and y into the existing instance, which keeps references handed out
        // by getGameSize valid.
        gameSize.set(new PointF(GAME_WIDTH, GAME_HEIGHT));

        // For NEON_CONTROL the fullscreen preference is ignored entirely.
        if (CoreGame.getApplicationType() == ControlHandler.ApplicationType.NEON_CONTROL)
            enableFullscreen = true;
        else
            enableFullscreen = CoreApplication.instance().getPreferenceBoolean("game_fullscreen", false);
    }

    /**
     * Field initializers such as mPacBody run before this body. Only mPacOutline and mPacEye need
     * creating here before being configured.
     */
    public GameHelper() {
        paint = new Paint();

        // mPacBody was already created at its declaration, so it can be styled here without a null
        // check.
        mPacBody.setStyle(Paint.Style.FILL);
        mPacOutline = new Paint();
        mPacOutline.setStyle(Paint.Style.STROKE);
        // Round caps soften the ends of the open outline arc and the mouth polyline drawn with
        // this paint.
        mPacOutline.setStrokeCap(Paint.Cap.ROUND);

        // The eye is a solid fill without stroke.
        mPacEye = new Paint();
        mPacEye.setStyle(Paint.Style.FILL);

        matrixFilterGreen = new ColorMatrixColorFilter(FILTER_GREEN);
        matrixFilterBlue = new ColorMatrixColorFilter(FILTER_BLUE);
        matrixFilterWhite = new ColorMatrixColorFilter(FILTER_WHITE);

        // Runs last so the paints and filters exist before any settings-driven state is set.
        reloadSettings();
    }

    // ===================================== P L A Y E R S

    
    public int getPacmanColor(int playerColorsIndex,int iLayer,float fWobbly)
    {
        // Returns an ARGB colour for one part of a player figure: iLayer 1 is the body, 2 the eye
        // or marking, 3 the outline, matching how drawPacmanLayer and createPlayerIcon use it.
        // fWobbly shifts individual channels by about 6 to 12 per unit for a wobble effect. For
        // example, index 2, layer 1, fWobbly 1 gives argb(255, 0xac, 8, 0xca).
        switch(playerColorsIndex)
        {
        case 1: 
            switch (iLayer)
            {
            case 1: return Color.argb(0xff,0xff-(int)(12*fWobbly),0xff,(int)(8*fWobbly));
            case 2: return 0xff0000ff;
            case 3: return 0xff000000;
            }
            // Reached only when iLayer is outside 1..3. The break falls through to the shared
            // default palette below.
            break;
            
        case 2: 
            switch (iLayer)
            {
            case 1: return Color.argb(0xff,(int)(0xb4-8*fWobbly),(int)(8*fWobbly),(int)(0xd2-8*fWobbly));
            case 2: return Color.argb(0xff,0x00,(int)(0x78+8*fWobbly),0);
            case 3: return 0xffffff00;
            }
            break;

        case 3: 
                switch (iLayer)
                {
                case 1: return Color.argb(0xff,(int)(0x64+8*fWobbly),(int)(0xff-8*fWobbly),(int)(0xff-8*fWobbly));
                case 2: return Color.argb(0xff,(int)(0xa0+6*fWobbly),0x00,0x00);
                case 3: return 0xff000000;
                }
                break;
        case 4: 
                switch (iLayer)
                {
                case 1: return Color.argb(0xff,(int)(0xff-7*fWobbly),(int)(0xaa+8*fWobbly),0x00);
                case 2: return Color.argb(0xff,(int)(0x82-8*fWobbly),(int)(8*fWobbly),(int)(0x78+8*fWobbly));
                case 3: return 0xff000000;
                }
                break;
        case 5: 
                switch (iLayer)
                {
                case 1: return Color.argb(0xff,(int)(0x2c+8*fWobbly),(int)(0x2c+8*fWobbly),(int)(0xff-8*fWobbly));
                case 2: return Color.argb(0xff,(int)(0xff-7*fWobbly),(int)(0xdc+8*fWobbly),0x80);
                case 3: return 0xff00a0ff;
                }
                break;
        case 6: 
                switch (iLayer)
                {
                case 1: return Color.argb(0xff,(int)(0x40+8*fWobbly),(int)(0xff-8*fWobbly),(int)(0x40-8*fWobbly));
                case 2: return 0xffff0000;
                case 3: return 0xff000000;
                }
                break;
        case 7: 
                switch (iLayer)
                {
                case 1: return Color.argb(0xff,(int)(0xff-8*fWobbly),(int)(0x40-8*fWobbly),(int)(0x40-8*fWobbly));
                case 2: return 0xff00ff00;
                case 3: return 0xff000000;
                }
                break;
        }
        // Default palette for index 0 or any index above 7: white body, blue eye, black outline.
        switch (iLayer)
        {
        case 1: return 0xffffffff;
        case 2: return 0xff0000ff;
        case 3: return 0xff000000;
        default:
        }
        // Any other layer value, including 0, ends up opaque black.
        return 0xff000000;
    }

    private void updateColorTransform(int color, ColorMatrix cm) {
        colorTransform[0] = Color.red(color);
        colorTransform[6] = Color.green(color);
        colorTransform[12] = Color.blue(color);
        colorTransform[18] = Color.alpha(color);

        cm.setSaturation(0);
        cm.set(colorTransform);
    }

    /**
     * Vytvori bitmapu ikony hraca
     * @return ikona pre hraca
     */
    public Bitmap createPlayerIcon(int playerColorsIndex) 
    {
        // Builds a new ARGB_8888 bitmap sized like the fill mask. Every non-zero fill pixel
        // becomes the body colour, farb mask pixels override it with the layer-2 colour, and
        // contour pixels override both with opaque black. Any exception, such as a still-null
        // mask, is logged and null is returned, so drawPlayer simply retries on its next call.
        try
        {
        Bitmap bmpFill;
        Bitmap bmpFarb;
        Bitmap bmpCntr;
        // Seattle uses the alien masks with no contour. Every other project type falls back to the
        // Berlin masks.
        if (CoreGame.isSeattle())
        {
            bmpFill=icon_seattle_alien_fill;
            bmpFarb=icon_seattle_alien_eyes;
            bmpCntr=null;
        } else
        {
            bmpFill=icon_berlin_fill;
            bmpFarb=icon_berlin_farb;
            bmpCntr=icon_berlin_cntr;
        }
            
        // The fill mask fixes the output size. The farb and contour masks are read with the same w
        // and h, so they must be at least as large.
        int w=bmpFill.getWidth();
        int h=bmpFill.getHeight();
        Rect rectBmp=new Rect(0,0,w,h);
        Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        // Index 0 is only logged; the icon is still built, using the default palette.
        if (playerColorsIndex==0)
            CoreApplication.logMsg("0");
        
        // Wobble 0 gives the static palette colours for the cached icon.
        int clr1 = getPacmanColor(playerColorsIndex,1,0);
        int clr2 = getPacmanColor(playerColorsIndex,2,0);
        
    
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(clr2);
        canvas.drawRect(0,(int)(h*0.6f), w/2, h, paint);
        
        // ==== print log message
        String msg = String.format(Locale.ENGLISH, "GameHelper.updatePlayerIcon() colorIds=%d",
                                    playerColorsIndex);
        CoreApplication.logMsg(msg, true);

        
        // == prejde vsetky pixely vykresli farbu //
        int pixels[]=new int[w*h];
        // One full-size buffer per mask, each w*h ints; a 64x64 mask uses 4096 entries per buffer.
        int pixelsContour[]=new int[w*h];
        int pixelsFarbe[]=new int[w*h];
        bmpFill.getPixels(pixels, 0, w, 0, 0, w, h);
        // Any non-zero ARGB word counts as covered, even if fully transparent. The result is
        // either the opaque body colour or fully transparent 0.
        for (int i=0;i<pixels.length;i++)
            pixels[i]=pixels[i]!=0 ? clr1 : 0x00000000;
        // Applied after the fill so marking pixels win over the body colour.
        if (bmpFarb!=null)
        {
            bmpFarb.getPixels(pixelsFarbe, 0, w, 0, 0, w, h);
            for (int i=0;i<pixels.length;i++)
            {
                if (pixelsFarbe[i]!=0)
                    pixels[i]=clr2;
            }
        }
        // Applied last so the black contour wins over both fill and marking.
        if (bmpCntr!=null)
        {
            bmpCntr.getPixels(pixelsContour,0,w,0,0,w,h);
            for (int i=0;i<pixels.length;i++)
            {
                if (pixelsContour[i]!=0)
                    pixels[i]=0xff000000;
            }
        }
        // Writes the whole buffer back, replacing every pixel of the new bitmap.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
        } catch (Exception e)
        {
            // getMessage may be null, in which case String.format prints the text "null".
            String msg = String.format(Locale.ENGLISH, "GameHelper.updatePlayerIcon() %s", e.getMessage());
            CoreApplication.logMsg(msg, true);
            return null;
        }
    }


    /**
     * Neon players are drawn as a vector figure every call. Seattle and Berlin players get a
     * bitmap that is built on first need and cached on the PlayerInfo.
     */
    public void drawPlayer(Canvas canvas,RectF rect,PlayerInfo playerInfo) 
    {        
         // Saturation 0.2 gives a mouth half-angle of 33*0.2+1 = 7.6 degrees in drawPacmanLayer.
         if (playerInfo.isNeon())
            drawPacman(canvas,rect,playerInfo.getPlayerColor(),180.0f,0.0f,0.2f);
         
         if ((playerInfo.isSeattle() || playerInfo.isBerlin()))
         {
             // Lazy creation: the icon is built once and stored on the player for later frames.
             if (playerInfo.getPlayerIcon()==null)
             {
                 CoreApplication.logMsg("playerInfo.getPlayerIcon()==null");
                 Bitmap playerIcon=createPlayerIcon(playerInfo.getPlayerColor());
                 playerInfo.setPlayerIcon(playerIcon);
             }
             // Checked again because createPlayerIcon returns null on failure.
             if (playerInfo.getPlayerIcon()!=null)
                  canvas.drawBitmap(playerInfo.getPlayerIcon(),null,rect,paint);
         }
    }
    
    

    // =====    P A C M A N
    
    private void drawPacman(Canvas canvas,RectF rect,int iColors,float fPacmanDirection,float fWobbly,float fSaturation) 
    {
        // Layer 0 draws body, eye and outline together in palette colours.
        drawPacmanLayer(canvas,rect,iColors,0,fPacmanDirection,fWobbly,fSaturation);
    }
    
    /**
     * Created at declaration, unlike the other two pac-man paints, which the constructor creates.
     */
    private Paint mPacBody = new Paint();
    private Paint mPacOutline;
    private Paint mPacEye;
    
    public void drawPacmanLayer(Canvas canvas,RectF rect,int iColors,int layer,float fPacmanDirection,float fWobbly,float fSaturation) 
    {
        // Layer 0 paints every part in palette colours. Layers 1, 2 and 3 repaint only the body,
        // eye or outline in white, and any other layer returns without drawing. The three paints
        // are fields, so the colours set here persist into later calls.
        switch(layer)
        {
        case 0:
            mPacBody.setColor(getPacmanColor(iColors,1,fWobbly));
            mPacEye.setColor(getPacmanColor(iColors,2,fWobbly));
            mPacOutline.setColor(getPacmanColor(iColors,3,fWobbly));
                break;
        case 1:
            mPacBody.setColor(0xffffffff);
                break;
        case 2:
            mPacEye.setColor(0xffffffff);
                break;
        case 3:
            mPacOutline.setColor(0xffffffff);
                break;
                
        default:
            return;
        }
                
        // Stroke width is 3% of the height; a 100-pixel-tall figure gets a 3-pixel outline.
        float outline_w = rect.height() * 0.03f;
        mPacOutline.setStrokeWidth(outline_w);

        // Mouth opening depends on the saturation phase.
        float mouth_angle = Math.abs(33.0f*fSaturation) + 1.0f;
        // With fSaturation 0.2 and direction 180: mouth_angle is 7.6, arc_start is -172.4 and
        // arc_width is 172.4. The body arcs together span 344.8 degrees, leaving a 15.2-degree
        // gap, which is twice mouth_angle.
        float arc_start = mouth_angle - fPacmanDirection;
        float arc_width = 180.0f - mouth_angle;

        // The smaller side bounds the eye distance, so the eye stays inside non-square rectangles.
        float arc_width_height = Math.min(rect.width(), rect.height());

        float half_width = rect.width() / 2.0f;
        float half_height = rect.height() / 2.0f;

        // Eye position above the center.
        float eye_angle_deg = -90.0f;
        // Canvas y grows downward, so -90 degrees gives sin = -1 and puts the eye a third of the
        // smaller side above the centre.
        double eye_angle_rad = eye_angle_deg * Math.PI / 180.0;
        float eye_pos_x = rect.centerX() + (float) (arc_width_height / 3.0f * Math.cos(eye_angle_rad));
        float eye_pos_y = rect.centerY() + (float) (arc_width_height / 3.0f * Math.sin(eye_angle_rad));

        
        // Create the mouth
        Path br = new Path();
        // br outlines the filled inner wedge of the body; ol is the open mouth polyline that gets
        // stroked.
        Path ol = new Path();

        // Angle of the start point in radians. The minus in the x0 and y0 lines mirrors it through
        // the centre; for direction 180, x0 = centerX + half_width and y0 = centerY. xs and ys sit
        // halfway between the centre and that point.
        double cta = -fPacmanDirection * Math.PI / 180.0;

        float x0 = rect.centerX() - half_width * (float) Math.cos(cta);
        float y0 = rect.centerY() - half_height * (float) Math.sin(cta);
        float xs = rect.centerX() - 0.5f * half_width * (float) Math.cos(cta);
        float ys = rect.centerY() - 0.5f * half_height * (float) Math.sin(cta);

        br.moveTo(x0, y0);

        // x1,y1 and x2,y2 are the two ends of the full arc span, at arc_start and arc_start +
        // 2*arc_width. The mouth line runs from one end to xs,ys and on to the other end.
        cta = (arc_start) * Math.PI / 180.0;
        float x1 = rect.centerX() + half_width * (float) Math.cos(cta);
        float y1 = rect.centerY() + half_height * (float) Math.sin(cta);
        br.lineTo(x1, y1);
        ol.moveTo(x1, y1);

        br.lineTo(xs, ys);
        ol.lineTo(xs, ys);

        cta = (arc_start + arc_width * 2.0f) * Math.PI / 180.0;
        float x2 = rect.centerX() + half_width * (float) Math.cos(cta);
        float y2 = rect.centerY() + half_height * (float) Math.sin(cta);
        br.lineTo(x2, y2);
        ol.lineTo(x2, y2);

        // drawArc with useCenter false on a FILL paint fills the region between each arc and its
        // chord, and br fills the remaining inner region. The two arcs each get one extra degree
        // so they overlap without a seam.
        if (layer == 0 || layer==1) {
            canvas.drawArc(rect, arc_start, arc_width + 1.0f, false, mPacBody);
            canvas.drawArc(rect, arc_start + arc_width - 1, arc_width + 1.0f, false, mPacBody);
            canvas.drawPath(br, mPacBody);
        }
        
        // === Draw the eye
        float eye_radius = rect.height() / 8.0f;

        // The eye is filled only for layers 0 and 2; its outline is stroked separately with the
        // outline layer.
        if(layer==0 || layer==2)
            canvas.drawCircle(eye_pos_x, eye_pos_y, eye_radius, mPacEye);

        // Draw outline parts
        if(layer==0 || layer==3)
        {
            // The outline arc covers the whole span in one call, unlike the body, which is drawn
            // as two halves.
            canvas.drawArc(rect, arc_start, arc_width * 2.0f, false, mPacOutline);
            canvas.drawPath(ol, mPacOutline);
            // Stroked with the outline paint so the eye gets the same rim as the body.
            canvas.drawCircle(eye_pos_x, eye_pos_y, eye_radius, mPacOutline);
        }
    }

    
    private int getBarColor(int iLevel)
    {
        // Levels 0 to 4 have fixed colours, and any other level falls to the default.
        // drawGameController asks for levels 0 to 5.
        int col;
        switch(iLevel)
        {
        case 0: col= 0xff000000;break;
        case 1: col= 0xffff0000;break;
        case 2: col= 0xff00ff40;break;
        case 3: col= 0xff00ffff;break;
        case 4: col= 0xffff00ff;break;
        default:col= 0xff0000ff;break;
        }

        return col;
    }
    
    public int getBarShade(int iLevel)
    {
        // Maps level 0..4 to a grey value 0..255, truncating; level 2 gives 255*2/4 = 127.5,
        // stored as 127.
        int col= (int)(255.*iLevel/4.);
        // The low 24 bits are always below 0x01000000, so the subtraction borrows into the top
        // byte and yields alpha 0xff. Level 2 gives 0x007f7f7f - 0x01000000 = 0xff7f7f7f, level 0
        // gives 0xff000000 and level 4 gives 0xffffffff.
        col=(col<<16)-0x01000000+(col<<8)+col;
        return col;
    }
    
    public UIHelper createUIHelper() {
        // Creates a client-side helper; serverView is false for helpers built here.
        return new UIHelper(false);
    }

    
    ///////////// Trieda na kreslenie ovladaca
    public class UIHelper {

        /**
         * drawGameTitle uses LIGHT_BLUE or LIGHT_TYRKYS as the outer outline colour of the title.
         */
        public static final int LIGHT_BLUE = 0xff00a0ff;
        public static final int LIGHT_MAGENTA = 0xff8040e0;
        public static final int LIGHT_TYRKYS = 0xff00e0a0;

        /**
         * Every layout rectangle stays null until sizeChanged runs, and sizeChanged replaces them
         * with new objects on each call.
         */
        private RectF rBarOuter;
        private RectF rOriginal;
        public RectF rIconWifi;
        private RectF rIconWifiIn;
        public RectF rIconBlue;
        private RectF rIconBlueIn;
        public RectF rControl;
        public RectF rControlIn;
        public RectF rControlPad;
        public RectF rControlPadIn;
        public RectF rArrows;
        public RectF rArrowsIn;

        /**
         * Third top-bar slot, made narrower than the others by 0.6 of a field width in
         * sizeChanged.
         */
        private RectF rIconDrei; 
        RectF rIconDreiIn; 

        RectF rBar;
        public RectF rRightBar;
        RectF rRightBarIn;
        private RectF rRightTop;

        
        private Paint mPaintFill;
        private Paint mPaintLine;

        Paint mPaintText;
        Paint mPaintRejected;

        /**
         * Filled in the constructor with 20 random strings of six colon-separated hex bytes.
         */
        private String macs[] = new String[20];
        /**
         * A server with its local player enabled and exactly one game player counts as
         * single-player, which changes the top-bar text and suppresses the big overlays.
         */
        boolean serverLocalPlayer = true;
        int serverGamePlayers = 0;
        private PlayerInfo playerInfo = null;

        /**
         * Id of the highlighted list entry: a device id string or one of the fixed ids ("local",
         * "game-settings", "home-button-reversed", "game-exit", "game-exit-to-confirm",
         * "bluetooth-scan", "bluetooth-discoverable"). When null, drawGameSelection adopts the
         * first listed device.
         */
        public String mSelectedDeviceAddr = null;

        /**
         * Fixed at construction. It switches texts, colours and list contents between the server
         * and client variants.
         */
        final boolean serverView;
        /**
         * Screen density, reduced by sizeChanged on small screens. Most text sizes in this class
         * multiply it in.
         */
        float densityRatio = 1.0f;
        
        public float layoutMarginX = 0;
        float layoutMarginY = 0;
        private float layoutFieldWidth = 0;
        /**
         * Number of field-width slots across the top bar. It is 4 unless sizeChanged raises it to
         * 5 or 6 on larger screens.
         */
        private int layoutFieldCount = 4;
        private float layoutT = 0;
        private float layoutL = 0;
        private float layoutR = 0;
        /**
         * Geometric mean of the view's width and height, scaled down on small screens; the base
         * unit for the layout.
         */
        float mediumWH = 1;
        float textWHFactor = 1;
        float marginT = 0;

        /**
         * Scratch rectangles reused on every frame so drawing does not allocate new ones.
         */
        RectF rectInside = new RectF();
        private RectF textRect = new RectF();
        private Rect textBounds = new Rect();
        /**
         * Title shrink factor computed in drawGameTitle. drawPlayerList also scales its text sizes
         * by it.
         */
        float scoreZoomFactor = 1.0f;


        
        /**
         * paintBold is declared further down but is assigned here, before any draw method can use
         * it.
         */
        UIHelper(boolean server) {
            this.serverView = server;
            mPaintFill = new Paint();
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintLine = new Paint();
            mPaintLine.setStyle(Paint.Style.STROKE);

            mPaintText = new Paint();
            mPaintText.setStyle(Paint.Style.FILL);
            mPaintText.setAntiAlias(true);
        
            mPaintRejected = new Paint();
            mPaintRejected.setStyle(Paint.Style.STROKE);
            mPaintRejected.setAntiAlias(true);
        
            paintBold = new Paint();
            paintBold.setStyle(Paint.Style.FILL_AND_STROKE);
            paintBold.setStrokeCap(Paint.Cap.ROUND);
            // Requests a bold face by family name; Typeface.create returns some available face if
            // that family is absent.
            paintBold.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            paintBold.setAntiAlias(true);
            
            // One 6-byte buffer is refilled for each of the 20 strings.
            byte mac[]=new byte[6];
            for (int j = 0; j < 20; j++)
            {
                CoreApplication.rand.nextBytes(mac);
                // The offset is reset per string, so each format call consumes exactly the six
                // fresh bytes.
                int offset=0;
                // For a negative byte, %02x prints its unsigned value, so byte -1 becomes "ff" and
                // each group is always two digits.
                macs[j] = String.format(
                        Locale.ENGLISH,
                        "%02x:%02x:%02x:%02x:%02x:%02x", 
                        mac[offset++],
                        mac[offset++], 
                        mac[offset++],
                        mac[offset++], 
                        mac[offset++], 
                        mac[offset++]
                );
            }
        }

        
        public PlayerInfo getPlayerInfo() {
            return playerInfo;
        }

        public void setPlayerInfo(PlayerInfo playerInfo) {
            this.playerInfo = playerInfo;
        }

        void drawBmpInRect(Canvas canvas,Bitmap bmp,RectF rDraw,int col)
        {
            // Paints a black rounded tile, then fits the bitmap inside it with letterboxing and
            // tints it by col: 1 is dim green, 2 full green, 3 blue, 4 faint white, anything else
            // dim white. A null or empty bitmap leaves just the black tile, which
            // selectionDrawTopBar uses to clear the right bar.
            mPaintFill.setAlpha(255);
            mPaintFill.setColor(0xff000000);
            canvas.drawRoundRect(rDraw, layoutMarginX, layoutMarginY,mPaintFill);
            
            // Inner rectangle inset by one margin on each side.
            rectSmaller.left=rDraw.left+layoutMarginX;
            rectSmaller.top=rDraw.top+layoutMarginY;
            rectSmaller.right=rDraw.right-layoutMarginX;
            rectSmaller.bottom=rDraw.bottom-layoutMarginY;

            // Returns after the tile is painted, so the bitmap size can safely be used as a
            // divisor below.
            if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0)
                return;

            rectInside.left = rectSmaller.left;
            rectInside.top = rectSmaller.top;
            rectInside.right = rectSmaller.right;
            rectInside.bottom = rectSmaller.bottom;

            // Aspect fit. A 200x100 bitmap (ratio 2) in a 100x100 inner box (ratio 1) takes the
            // first branch: border2 = 100/2/2 = 25, so it is drawn 50 pixels tall and centred
            // vertically.
            float bmpratio = (float) bmp.getWidth() / bmp.getHeight();
            float paintratio = rectInside.width() / rectInside.height();
            if (bmpratio > paintratio) {
                float border2 = (rectInside.width() / bmpratio) / 2f;
                rectInside.top = rDraw.centerY() - border2;
                rectInside.bottom = rDraw.centerY() + border2;
            } else {
                float border2 = (rectInside.height() * bmpratio) / 2f;
                rectInside.left = rDraw.centerX() - border2;
                rectInside.right = rDraw.centerX() + border2;
            }

            if (bmp != null)
            {
                // The alpha is set after the colour on purpose, since setColor would replace it.
                switch(col)
                {
                case 1:
                        mPaintFill.setAlpha(80);
                        mPaintFill.setColorFilter(matrixFilterGreen);
                        break;
                case 2:
                        mPaintFill.setAlpha(255);
                        mPaintFill.setColorFilter(matrixFilterGreen);
                        break;
                case 3:
                        mPaintFill.setAlpha(255);
                        mPaintFill.setColorFilter(matrixFilterBlue);
                        break;
                case 4:
                        mPaintFill.setAlpha(16);
                        mPaintFill.setColorFilter(matrixFilterWhite);
                        break;
                default:
                        mPaintFill.setAlpha(80);
                        mPaintFill.setColorFilter(matrixFilterWhite);
                        break;
                }
                canvas.drawBitmap(bmp, null, rectInside, mPaintFill);
                // mPaintFill is shared with every other fill in this class, so the alpha and
                // filter must be reset or later shapes would be tinted.
                mPaintFill.setAlpha(255);
                mPaintFill.setColorFilter(null);
            }

        }

        /**
         *  Nastavi rozmery elementov hraciej plochy v zavislosti od dpi a rotacie.
         *  @param sx nova sirka
         *  @param sy nova vyska
         */
        public void sizeChanged(final float sx,final  float sy)
        {
            // Recomputes every layout rectangle for a view of sx by sy. It must be called before
            // drawing, and again after setPlayerInfo changes the project type, because the Seattle
            // pad split depends on it.
            rOriginal = new RectF(0, 0, sx, sy);

            final float buttonMarginX=0.07f; // margin around button - as fraction of button size
            final float buttonMarginVertRatio=1.3f; // vertical margin relative to the horizontal one
            
            // Example: a 1080x1920 view gives sqrt = 1440, which takes the last branch with 5
            // fields, or 6 when density exceeds 2. A 480x320 view gives about 391.9, reduced by
            // 0.6 to about 235.
            mediumWH=(float) Math.sqrt(sx*sy);
            
            densityRatio = CoreActivity.screenDensity;
            if (mediumWH < 500)
            {
                mediumWH*=0.6f;
                densityRatio*=0.6f;
            } else if (mediumWH < 800)
            {
                mediumWH*=0.75f;
                densityRatio*=0.75f;
            } else
            {
                layoutFieldCount=5;
                if (densityRatio>2.0f)
                    layoutFieldCount++;
            }

            // Capped at 1, so text sizes that use it only shrink when mediumWH is smaller than the
            // height.
            textWHFactor=Math.min(mediumWH / sy,1);
            // Each field plus its margin, plus one trailing margin, fills mediumWH. With 1440, 5
            // fields and a 0.07 margin, the divisor is 5*1.07+0.07 = 5.42, giving a field width of
            // about 265.7 and a horizontal margin of about 18.6.
            layoutFieldWidth=mediumWH  / (layoutFieldCount*(1+buttonMarginX)+buttonMarginX);
            layoutMarginX=layoutFieldWidth*buttonMarginX;


            // On very dense screens the vertical margin is divided by density/1.7. Density 3 gives
            // a factor of about 1.76.
            float densityBorderFactorY=1.0f;
            if (densityRatio > 2.0f)
                densityBorderFactorY=Math.max(1.0f, densityRatio / 1.7f);
            // Always based on 4 fields, whatever layoutFieldCount is, then stretched by the 1.3
            // vertical ratio.
            layoutMarginY= mediumWH  / (4*(1+buttonMarginX)+buttonMarginX)*buttonMarginX*buttonMarginVertRatio/densityBorderFactorY;
            
            layoutL=0;
            layoutR=sx;
            // Top-bar height in portrait. In landscape it becomes 8 vertical margins, or 6 in
            // polygon mode.
            layoutT=layoutMarginY*7*densityBorderFactorY;
            
            
            if (sx>sy)
            {
                layoutT = layoutMarginY*8;
                if (isPolygonDrawModeEnabled())
                    layoutT = layoutMarginY*6;
            }
            // Screens with mediumWH below 800 get two extra margins of bar height.
            if (mediumWH < 800)
                layoutT += layoutMarginY*2;

            // The outer strip spans the full width from the top; rBar is the same strip inset by
            // one margin on each side.
            rBarOuter = new RectF(layoutL, 0, layoutR, layoutT);

            rBar = new RectF(rBarOuter.left + layoutMarginX, rBarOuter.top + layoutMarginY, rBarOuter.right - layoutMarginX, rBarOuter.bottom - layoutMarginY);
            
            // Slots 0, 1 and 2 count from the left; -2 counts from the right. The true flag
            // returns the enlarged touch area.
            rIconWifi = getBorderRect(rBarOuter, 0, true);
            rIconBlue = getBorderRect(rBarOuter, 1, true);
            rIconDrei = getBorderRect(rBarOuter, 2, true);
            rRightBar = getBorderRect(rBarOuter, -2, true);
            // The right bar reaches the screen edge instead of stopping at its slot boundary.
            rRightBar.right = layoutR;

            rIconWifiIn = getBorderRect(rBarOuter, 0, false);
            rIconBlueIn = getBorderRect(rBarOuter, 1, false);
            rIconDreiIn = getBorderRect(rBarOuter, 2, false);
            rRightBarIn = getBorderRect(rBarOuter, -2, false);
            rRightBarIn.right=layoutR-layoutMarginX;
            
            // Both the touch and the drawn version of the third slot lose 0.6 of a field width
            // from their right edge.
            rIconDrei.right-=layoutFieldWidth*0.6f;
            rIconDreiIn.right-=layoutFieldWidth*0.6f;
            
            // Strip right of rBar, used for the health gauge and the Neon statistics.
            rRightTop = new RectF(rBar.right+layoutMarginX, rBar.top, sx-layoutMarginX, rBar.bottom);
            
            // Starts one vertical margin above the bar's bottom edge and runs to the bottom of the
            // view.
            rControl = new RectF(layoutL, layoutT-layoutMarginY, layoutR, sy);
            rControlIn= new RectF(rControl.left+layoutMarginX, rControl.top+layoutMarginY, rControl.right-layoutMarginX, rControl.bottom-layoutMarginY);
            float cab=rControlIn.width(); 
        
            // Seattle players get arrows on the left 80% and a second control pad on the rest.
            // Other players get arrows over the whole area and null pad rectangles, and
            // drawControlPad is only called for Seattle.
            if (playerInfo!=null && playerInfo.isSeattle())
            {
                cab*=0.8f;
                rArrows = new RectF(rControl.left, rControl.top , rControl.left+cab, rControl.bottom);
                rArrowsIn = new RectF(rArrows.left+layoutMarginX, rArrows.top+layoutMarginY, rArrows.right-layoutMarginX, rArrows.bottom-layoutMarginY);

                rControlPad = new RectF(rControl.left+cab, rControl.top, rControl.right, rControl.bottom);
                rControlPadIn=new RectF(rControlPad.left, rControlPad.top+layoutMarginY, rControlPad.right-layoutMarginX,rControlPad.bottom-layoutMarginY);
            } else
            {
                rArrows = rControl;
                rArrowsIn= rControlIn;

                rControlPad = null;
                rControlPadIn=null;
            }           
            
            // While a game is not over, rBar stops 7 margins short of the right edge, and
            // rRightTop becomes the narrow strip beside it.
            if (playerInfo!=null && !playerInfo.isGameOver())
            {
                rBar.right=sx-7*layoutMarginX;
                rRightTop.left=rBar.right+layoutMarginX;
            }

            // Makes the next drawGameTitle call re-fit the title to the new size.
            recalculateScoreZoomFactor=true;
        }


        /**
         * Vrati obdlznik policka v hornej liste; zaporne iArea sa pocitaju od praveho okraja.
         */
        public RectF getBorderRect(RectF rectOuter,int iArea,boolean bTouchArea) {
            // Example with a margin of 18.6 and a field width of 265.7: iArea 1 gives left =
            // outer.left + 2*18.6 + 265.7 = outer.left + 302.9. For negative areas, -1 is the
            // rightmost slot ending one margin from the right edge, and -2 is the slot to its
            // left.
            RectF rt = new RectF();
                
            if (iArea>=0)
            {
                rt.left=rectOuter.left+(iArea+1)*layoutMarginX+iArea*layoutFieldWidth;
                rt.top=rectOuter.top+layoutMarginY;
                rt.right=rt.left+layoutFieldWidth;
                rt.bottom=rectOuter.bottom-layoutMarginY;
            } else 
            {
                // For iArea -2: right = outer.right - 2*margin - 1*fieldWidth.
                rt.right=rectOuter.right+iArea*layoutMarginX+(iArea+1)*layoutFieldWidth;
                rt.left=rt.right-layoutFieldWidth;
                rt.top=rectOuter.top+layoutMarginY;
                rt.bottom=rectOuter.bottom-layoutMarginY;
            }
            // The drawn rectangle stops here; touch areas are widened by half a margin on each
            // side and a full margin vertically.
            if (!bTouchArea)
                return rt;
            rt.left-=layoutMarginX/2;
            rt.right+=layoutMarginX/2;
            rt.top-=layoutMarginY;
            rt.bottom+=layoutMarginY;
            // The outermost slots get another half margin toward the screen edge.
            if (iArea==0)
                rt.left-=layoutMarginX/2;
            if (iArea==layoutFieldCount-1 || iArea==-1)
                rt.right+=layoutMarginX/2;
            

            return rt;
        }
            
         void drawRectRejected(Canvas canvas, RectF pad, int iConnected, float fProgress) {
             // Blends from red at fProgress 0 toward iConnected at 1. With 0.5 and 0xff00ff00, red
             // is 127, green 127 and blue 0; the cross stroke is 3.5 and the frame 5. An
             // iConnected of 0 fades from red to black.
             int colReject=Color.argb(255, (int)(Color.red(iConnected)*fProgress)+(int)((1-fProgress) * 254),(int)(Color.green(iConnected)*fProgress),(int)(Color.blue(iConnected)*fProgress));
             mPaintRejected.setColor(colReject);
             // The cross thins to nothing as progress reaches 1, while the frame settles at 3.
             mPaintRejected.setStrokeWidth((1-fProgress) * 7);

             canvas.drawLine(pad.left, pad.top, pad.right, pad.bottom, mPaintRejected);
             canvas.drawLine(pad.left, pad.bottom, pad.right, pad.top, mPaintRejected);
             mPaintRejected.setStrokeWidth((1-fProgress) * 4 + 3);
             canvas.drawRect(pad, mPaintRejected);
             // Resets the stroke width so this paint does not carry it into its next use.
             mPaintRejected.setStrokeWidth(0);
        }

        private void selectionDrawTopBar(Canvas canvas) {
            int color=0;
            // A null bitmap just paints the black tile, clearing any text left in the right bar.
            drawBmpInRect(canvas, null,rRightBarIn, 0);
        
            // Code 4 (faint white) means no adapter. The server shows dim green when enabled; a
            // client shows full green only once connected to a game, which requires playerInfo to
            // be set.
            if (!CoreApplication.getWifiConnector().adapterExists())
                color = 4;
            else if (serverView)
                color = CoreApplication.getWifiConnector().isEnabled() ? 1 : 0;
            else 
                color = CoreApplication.getWifiConnector().isEnabled() ? playerInfo.isGameConnected() ? 2 : 1 : 0;
            drawBmpInRect(canvas, icon_wifi,rIconWifiIn, color);
        
            // Code 3 (blue) marks the Bluetooth discovery LED state; otherwise enabled is dim
            // green and disabled dim white.
            if (!CoreApplication.getBluetoothConnector().adapterExists())
                color = 4;
            else if (CoreApplication.getBluetoothConnector().isEnabled())
                color = BluetoothConnector.bluetoothDiscoveringLEDState ? 3 : 1;
            else
                color = 0;
            drawBmpInRect(canvas, icon_bluetooth,rIconBlueIn, color);

            
            
            boolean enabledWifi = CoreApplication.getWifiConnector().isEnabled();
            boolean connectedWifi = CoreApplication.getWifiConnector().isConnected();
            boolean enabledBluetooth = CoreApplication.getBluetoothConnector().isEnabled();
            // Status text is shown only when some radio is active, or always on the server.
            if (connectedWifi || enabledWifi || enabledBluetooth  || serverView)
            {
                float textSize = 33 * densityRatio;
                float yTextScale=1.0f;
                String info;
                int col = 0xff00ff00;
                // Server texts: single-player in grey, waiting while fewer than two players are
                // present, otherwise start in green.
                if (serverView) 
                {
                    if (serverLocalPlayer && serverGamePlayers==1)
                    {
                        info = CoreGame.getString(R.string.game_single);
                        col = 0xffcccccc;
                    }
                    else if (serverGamePlayers < 2) 
                    {
                        // A smaller base size combined with the 1.3 vertical stretch fits the
                        // waiting text.
                        textSize = 27 * densityRatio;
                        yTextScale=1.3f;
                        info = CoreGame.getString(R.string.game_wait);
                    } 
                    else
                    {
                        info = CoreGame.getString(R.string.game_start);
                    }
                }
                else
                {
                    // === item is CLIENT
                    info = CoreGame.getString(R.string.game_connect);
                    // The client text switches to the pairing prompt when the selected Bluetooth
                    // device exists but is unpaired.
                    RemoteBluetoothDevice remote = CoreApplication.getBluetoothConnector().getRemote(mSelectedDeviceAddr);
                    if (remote != null && !remote.paired)
                        info = CoreGame.getString(R.string.net_pair);
                    col = 0xff888888;

                    // The text stays grey unless the selected Wi-Fi device, or failing that the
                    // selected Bluetooth device, reports it can connect.
                    RemoteDevice remoteWifi = CoreApplication.getWifiConnector().getRemoteDevice(mSelectedDeviceAddr);
                    if (remoteWifi!=null && remoteWifi.canConnect())
                        col = 0xff00ff00;
                    else 
                    {
                        RemoteDevice remoteBluetooth = CoreApplication.getBluetoothConnector().getRemote(mSelectedDeviceAddr);
                        if (remoteBluetooth!=null && remoteBluetooth.canConnect())
                            col = 0xff00ff00;
                    }
                }
                
                // Size grows by yTextScale while horizontal scale shrinks by its inverse, giving
                // taller glyphs of about the same width. At 1.3, base size 27 becomes 35.1 with
                // scaleX about 0.77.
                mPaintText.setTextSize(textSize*yTextScale);
                mPaintText.setTextScaleX(1.f/yTextScale);
                mPaintText.getTextBounds(info, 0, info.length(), textBounds);

                // widen the right bar when the text does not fit
                float textWidth = mPaintText.measureText(info) + layoutMarginX * 8;
                // The bar only ever grows leftward here, stopping at the Wi-Fi icon, and stays
                // widened until the next sizeChanged.
                if (rRightBar.width() < textWidth) {
                    float barLeft = rRightBar.right - textWidth;
                    if (barLeft < rIconWifi.right)
                        barLeft = rIconWifi.right;
                    rRightBar.left = barLeft;
                    rRightBarIn.left=barLeft+layoutMarginX;
                }

                // Subtracting the bounds centre centres the glyphs themselves rather than the
                // baseline origin.
                float textX = rRightBar.centerX() - textBounds.centerX();
                float textY = rRightBar.centerY() - textBounds.centerY();
                mPaintText.setColor(col);
                canvas.drawText(info, textX, textY, mPaintText);
            }
        }

        /**
         * Returns false here, so drawGameSelection skips its polygon branch and the landscape top
         * bar stays 8 margins tall.
         */
        boolean isPolygonDrawModeEnabled()
        {
            return false;
        }

        boolean isPolygonDrawModeAllowed()
        {
            return false;
        }
        
        
        void polygonDrawModeTopBar(Canvas canvas)
        {
        }
        
        void drawPolygonModeEnableItem()
        {
        }
        
        void drawPolygonModeMenu()
        {
        }

        /**
         * Empty hook, called between the last separator and the exit item in drawGameSelection.
         */
        void gameSpecificFunctions()
        {
            
        }
    
        
        /**
         * Draw device selection screen
         * @param canvas Canvas to draw on
         * */
        public void drawGameSelection(Canvas canvas) 
        {
            int sx = canvas.getWidth();
            int sy = canvas.getHeight();
            // Opaque dark blue background behind the whole selection screen.
            canvas.drawARGB(255, 0, 0, 64);

            mPaintFill.setColor(0xff000000);
            canvas.drawRoundRect(rControlIn, layoutMarginX, layoutMarginY,mPaintFill);

            
            boolean enabledWifi = CoreApplication.getWifiConnector().isEnabled();
            boolean connectedWifi = CoreApplication.getWifiConnector().isConnected();
            boolean enabledBluetooth = CoreApplication.getBluetoothConnector().isEnabled();

            
            // The polygon branch draws whatever the list already holds, without rebuilding it.
            if (isPolygonDrawModeEnabled())
            {
                polygonDrawModeTopBar(canvas);
                drawPolygonModeMenu();
                drawSelectionList(canvas);
                return;
            }
            
            selectionDrawTopBar(canvas);

            // Rebuilt every frame so the list always matches the current device sets and the
            // current selection.
            clearSelectionList();
            if (serverView) {
                String info = CoreGame.getString(serverLocalPlayer ? R.string.game_local_player_enabled : R.string.game_local_player_disabled);
                String id="local";
                // When enabled, the dot shows the local player's colour, which needs playerInfo.
                // The frame appears only while "local" is selected.
                addSelectionListItem(info, id, 0xff00ff00,id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0,serverLocalPlayer?playerInfo.getPlayerColorValue():0,layoutMarginY/2);
                addSelectionSeparator();
            }

            if (isPolygonDrawModeAllowed()) 
                drawPolygonModeEnableItem();
            
            if (!CoreGame.isSimpleControl())
            {
                String msg = "Wi-Fi: " + CoreApplication.getWifiConnector().getStatusInfo();
                addSelectionListItem(msg, null, 0xff00ff00,0,0,0);
            }

            if (CoreApplication.getWifiConnector().isEnabled()) 
            {
                Map<String, RemoteWifiDevice> remoteDevices = CoreApplication.getWifiDevices();
                // Iterates under the map's own lock, the same lock processListTouch takes.
                synchronized (remoteDevices) 
                {
                    int remoteCount = remoteDevices.size();
                

                    if (CoreGame.isSimpleControl()) 
                    {
                        String msg = "Wi-Fi";
                        addSelectionListItem(msg, null, 0xff00ff00,0,0,0);
                    } else
                    {
                        String msg = CoreGame.getString(serverView ? R.string.net_remote_devices :R.string.net_servers) + ": ";
                        // Only clients list a server count line; the server lists its devices
                        // without a header.
                        if (!serverView)
                            addSelectionListItem(msg + (remoteCount > 0 ? remoteCount : CoreGame.getString(R.string.net_none)), null, connectedWifi ? 0xff00ff00 : enabledWifi ? 0xffffff80 : 0xff888888,0,0,0);
                    }
                    int index=0;
                    for (RemoteDevice remote : remoteDevices.values()) 
                    {
                        // With nothing selected, the first device becomes the selection, so the
                        // equals below never sees null.
                        if (mSelectedDeviceAddr==null)
                            mSelectedDeviceAddr=remote.getIdString();
                        
                        if (mSelectedDeviceAddr.equals(remote.getIdString()))
                            selectedRemoteDevice=remote;
                        index++;
                        int col;
                        // Green for alive, dark red for not yet dead, grey for dead. Every entry
                        // turns grey when Wi-Fi is not connected.
                        if (remote.isAlive()) col=0xff00ff00; 
                        else if (!remote.isDead()) col=0xff800000;
                        else col=0xff888888;
                        
                        if (!connectedWifi)
                            col = 0xff888888;
                        String info = remote.getInfoString();
                        String id = remote.getIdString();
                        // On the server, a connected device with a player shows that player's
                        // colour as a dot, which also suppresses the icon.
                        SelectionListItem item = addSelectionListItem(info, id, col, id.equals(mSelectedDeviceAddr) ? 0xff00ff00 : 0,serverView && remote.isConnected() && remote.getPlayer()!=null ? remote.getPlayer().getPlayerColorValue() : 0,0);
                        // Later checks overwrite earlier ones, so the Berlin icon wins if several
                        // project checks match.
                        if (remote.isNeonProject())
                            item.icon=CoreGame.helper().icon_pacman;
                        if (remote.isSeattleProject())
                            item.icon=CoreGame.helper().icon_seattle_alien;
                        if (remote.isBerlinProject())
                            item.icon=CoreGame.helper().icon_berlin;
                        // Progress above 0 makes drawSelectionList draw the fading rejection cross
                        // over this entry.
                        if (remote.isConnectionRejected())
                        {
                            item.rejectedProgress=remote.getConnectionRejectedProgress();
                            item.rejectedColor=0xff00ff00;
                        }
                    }
                }
            }

            addSelectionSeparator();
                                
            
            
            if (enabledBluetooth) 
            {
                // This set is iterated below while holding the application instance lock.
                Set<RemoteBluetoothDevice> remoteDevices = CoreApplication.getBluetoothDevices();
                if (CoreGame.isSimpleControl()) 
                {
                    addSelectionListItem("Bluetooth", null, 0xff00ff00,0,0,0);
                    if (!CoreApplication.getBluetoothConnector().isScanning()) 
                        addSelectionListItem(CoreGame.getString(R.string.net_scan_bluetooth), "bluetooth-scan", 0xff00ff00,0,0,0);
                } else 
                {
                    addSelectionListItem("Bluetooth", null, 0xff00ff00,0,0,0);
                    if (!CoreApplication.getBluetoothConnector().isDiscoverable()) 
                        addSelectionListItem(CoreGame.getString(R.string.net_bluetooth_discovery), "bluetooth-discoverable", 0xff00ff00,0,0,0);
                }

                synchronized (CoreApplication.instance()) 
                {
                    int remoteCount = remoteDevices.size();
                    // The paired count appears in the header line in extended mode.
                    int paired = 0;
                    for (RemoteBluetoothDevice remote : remoteDevices) 
                        if (remote.paired) 
                            paired++;

                    if (!CoreGame.isSimpleControl()) 
                    {
                        String msg = CoreGame.getString(R.string.net_paired_devices) + ": " + (paired > 0 ? paired : CoreGame.getString(R.string.net_none));
                        // The total is appended only when some devices are unpaired.
                        if (paired < remoteCount) 
                            msg += (remoteCount > 0 ? ", " + CoreGame.getString(R.string.net_total_count) + ": " + remoteCount : "");
                        addSelectionListItem(msg, null, 0xff00ff00,0,0,0);
                    }
                
                    // In simple mode, unpaired devices appear only when the connector's
                    // display-unpaired option is on; in extended mode this loop lists every
                    // device.
                    for (RemoteBluetoothDevice remote : remoteDevices) 
                    {
                        // unpaired BT devices are skipped in simple mode unless displaying unpaired is enabled
                        if (!remote.paired && (CoreGame.isSimpleControl()) && !CoreApplication.getBluetoothConnector().isDisplayUnpaired())
                            continue;

                        if (mSelectedDeviceAddr==null)
                            mSelectedDeviceAddr=remote.getIdString();

                        if (mSelectedDeviceAddr.equals(remote.getIdString()))
                            selectedRemoteDevice=remote;

                        int col;
                        // Light blue for paired, light grey for unpaired; the selection frame is
                        // blue.
                        if (remote.paired) col=0xff0080ff;
                        else col= 0xffcccccc;
                        
                        SelectionListItem item = addSelectionListItem(
                                remote.getInfoString(), 
                                remote.getIdString(), 
                                col, 
                                remote.getIdString().equals(mSelectedDeviceAddr) ? 0xff0000ff : 0, 
                                serverView && remote.isConnected() && remote.getPlayer()!=null  ? remote.getPlayer().getPlayerColorValue() : 0,0);
                        if (remote.isConnectionRejected())
                        {
                            item.rejectedProgress=remote.getConnectionRejectedProgress();
                            item.rejectedColor=0xff0000ff;
                        }
                    }
                }
            }
            
            // The server ends the list with the settings entry. The client gets the home-button
            // toggle, whose icon shows the current orientation.
            if (serverView) 
            {
                addSelectionSeparator();
                String info = CoreGame.getString(R.string.menu_settings);
                String id="game-settings";
                addSelectionListItem(info, id, 0xff800080,id.equals(mSelectedDeviceAddr)?0xff800080:0,0,0);
            } else
            {
                addSelectionSeparator();
                String info = CoreGame.getString(R.string.game_home_button_reversed );
                String id="home-button-reversed";
                SelectionListItem item = addSelectionListItem(info, id, 0xff800080,id.equals(mSelectedDeviceAddr)?0xff800080:0,0,0);
                item.icon = CoreApplication.HOME_BUTTON_REVERSED ? CoreGame.helper().icon_android_r: CoreGame.helper().icon_android;
            }

            // In extended mode, with display-unpaired on, unpaired devices are listed again after
            // the settings or home-button item.
            if (enabledBluetooth
            &&  !CoreGame.isSimpleControl() 
            && CoreApplication.getBluetoothConnector().isDisplayUnpaired()) 
            {
                Set<RemoteBluetoothDevice> remoteDevices = CoreApplication.getBluetoothDevices();
                synchronized (CoreApplication.instance()) 
                {
                    for (RemoteBluetoothDevice remote : remoteDevices) 
                    {
                        // only unpaired BT devices here
                        if (remote.paired)
                            continue;

                        if (mSelectedDeviceAddr==null)
                            mSelectedDeviceAddr=remote.getIdString();

                        if (mSelectedDeviceAddr.equals(remote.getIdString()))
                            selectedRemoteDevice=remote;
                        
                        int col;
                        if (remote.paired) col=0xff0080ff;
                        else col= 0xffcccccc;        
                        
                        SelectionListItem item = addSelectionListItem(
                                remote.getInfoString(), 
                                remote.getIdString(), 
                                col,
                                remote.getIdString().equals(mSelectedDeviceAddr) ? 0xff0000ff : 0, 
                                serverView && remote.isConnected() && remote.getPlayer()!=null  ? remote.getPlayer().getPlayerColorValue() : 0,0);
                        if (remote.isConnectionRejected())
                        {
                            item.rejectedProgress=remote.getConnectionRejectedProgress();
                            item.rejectedColor=0xff0000ff;
                        }
                    }
                }
            }
            
            addSelectionSeparator();
            gameSpecificFunctions();
            
            {
                // exit needs a second touch to confirm
                String info = CoreGame.getString(R.string.menu_exit);
                // First the item carries id "game-exit-to-confirm". Once the selection equals
                // "game-exit", it shows a question mark and a green frame and is registered under
                // "game-exit".
                boolean exitSelected = "game-exit".equals(mSelectedDeviceAddr);
                String id = exitSelected ? "game-exit" : "game-exit-to-confirm";
                if (exitSelected)
                    info+="?";
                // The exit entry is pushed to the bottom of its column.
                addSelectionListItem(info, id, 0xff00ff00,exitSelected?0xff00ff00:0,0,0).alignBottom=true;
            }
            drawSelectionList(canvas);
        }


        public class SelectionListItem
        {
            /**
             * Used only when pointColor is 0. It is drawn at the text height, keeping its own
             * aspect ratio.
             */
            Bitmap icon;
            /**
             * Non-zero draws a coloured dot left of the title and suppresses the icon.
             */
            int pointColor;
            /**
             * Null makes the item a spacer of height 2*vertMargin.
             */
            String title = null;
            public String id = null;
            int titleColor = 0;
            /**
             * Shifts the item, and everything after it in the same column, to the bottom of the
             * control area.
             */
            boolean alignBottom = false;
            int frameColor = 0;
            /**
             * Extra space added both above and below the item.
             */
            float vertMargin = 0;
            float rejectedProgress = 0;
            int rejectedColor = 0;
            /**
             * Forces a column break before this item.
             */
            boolean newColumn = false;
            /**
             * Draws an arrow pad instead of a text row; it is about 8 text lines tall, clipped at
             * the control bottom.
             */
            boolean arrows = false;
            boolean arrowActive = false;
            Controller controller=null;
        }

        /**
         * Insertion order is display order; drawSelectionList walks the list front to back.
         */
        private final List<SelectionListItem> selectionListItems = new LinkedList<>();
        
        /**
         * Returns the item so callers can set the icon, rejection state or bottom alignment
         * afterwards.
         */
        protected SelectionListItem addSelectionListItem(String title, String id, int color, int col,int point, float vertMargin) {
            SelectionListItem item = new SelectionListItem();
            item.title = title;
            item.id = id;
            item.titleColor = color;
            item.frameColor = col;
            item.pointColor = point;
            item.vertMargin = vertMargin;
            selectionListItems.add(item);
            return item;
        }

        void addSelectionSeparator() {
            // An untitled item whose height is 2 * layoutMarginY/2, one vertical margin.
            addSelectionListItem(null, null, 0, 0,0,layoutMarginY/2);
        }

        void addSelectionNewColumn()
        {
            // A bare marker with no title or id, so it is never drawn or hit-tested.
            SelectionListItem i = new SelectionListItem();
            i.newColumn=true;
            selectionListItems.add(i);
        }

        void addSelectionArrows(String id, float vertMargin,boolean active)
        {
            // The item is tied to polygonModeArrows, whose pressed buttons are highlighted when
            // drawn.
            SelectionListItem i = new SelectionListItem();
            i.id=id;
            i.vertMargin=vertMargin;
            i.arrows=true;
            i.arrowActive=active;
            i.controller=polygonModeArrows;
            selectionListItems.add(i);
        }
        
        
        private RectF selectionListItemIconRect=new RectF();
        public Controller polygonModeArrows = new Controller();
        /**
         * Updated by drawGameSelection when the selected id matches a listed device, and by
         * processListTouch on a hit.
         */
        public  RemoteDevice selectedRemoteDevice = null;

        private RectF rectPac = new RectF();
        
        public void clearSelectionList() {
            selectionListItems.clear();
        }

        /**
         * listStartCol is the first visible column and listColCount the number visible at once.
         * listTotalCols is recounted by every drawSelectionList call.
         */
        private int listStartCol = 0;
        private int listColCount = 2;
        /**
         * Starts at 3 so the first frame divides the width by listColCount, as min(3, 2) = 2.
         */
        private int listTotalCols = listColCount+1;

        public void listScroll(int deltax) 
        {
            // Only -1 and +1 move, within 0..listTotalCols-listColCount. With 3 columns and 2
            // visible, the start can be 0 or 1, so +1 at 1 is refused.
            if (deltax==-1 && listStartCol>0) 
                listStartCol--;
            else if (deltax==+1 && listStartCol < listTotalCols-listColCount) 
                listStartCol++;
            else
            {
                // A refused move plays a tone only when there are more columns than fit; a
                // successful move plays a different tone.
                if (listTotalCols>listColCount)
                    CoreApplication.playTone(41, 60);
                return;
            }
            CoreApplication.playTone(96, 60);
        }
        
        void drawSelectionList(Canvas canvas)
        {
            // Lays items out top to bottom, breaking into a new column when an item would pass
            // rControlIn.bottom or asks for one. Columns before listStartCol are laid out but
            // skipped, and drawing stops past the last visible column. Each drawn item with an id
            // is recorded in listRectMap.
            float textSize = 23 * densityRatio;
            float xText=1;

            mPaintText.setTextSize(textSize*xText);
            mPaintText.setTextScaleX(1.f/xText);
            mPaintText.setColor(0xff00ff00);
            // Gap added to each text line, on top of layoutMarginY: at text size 46 it is
            // layoutMarginY + 9.2.
            float marginY=layoutMarginY + textSize*0.2f;
            float itemHeightWithMarginY = (textSize + marginY);
            
            float x=rControlIn.left+layoutMarginX;
            float y=rControlIn.top;
            
            // Cleared each pass, so only items drawn this time can be hit by processListTouch.
            listRectMap.clear();

            int col=0;
            boolean newColumn=true;
            // Uses the previous pass's column count, so a list that fit in one column last time
            // spans the full width.
            int currentCols = listTotalCols<listColCount?listTotalCols:listColCount;
            // Recounted as items are placed below.
            listTotalCols=0;
            int tc=0;
            int total=selectionListItems.size();
            for (SelectionListItem item : selectionListItems)
            {
                tc++;
                textRect.left = (int)(x-layoutMarginX);
                if (item.frameColor == 0 && item.rejectedColor == 0) 
                    textRect.right = textRect.left + (int)(rControlIn.width() / (currentCols));
                else
                    textRect.right = textRect.left + (int)(rControlIn.width() / (currentCols));
                textRect.top = (int) y;
                     
                // A titled row is 2*layoutMarginY + textSize + 2*vertMargin tall; a spacer only
                // 2*vertMargin.
                if (item.title!=null)
                    textRect.bottom = textRect.top + (int)(layoutMarginY*2 + textSize+item.vertMargin*2);
                else
                    textRect.bottom = textRect.top + (int)(item.vertMargin*2);
                
                // On overflow the current item moves to the top of the next column.
                if (textRect.bottom > rControlIn.bottom || item.newColumn)
                {
                    // move to next column
                    col++;
                    newColumn=true;
                    // ox is negative; it lifts y and the item back to rControlIn.top.
                    float ox=rControlIn.top-textRect.top;
                    y+=ox;
                    textRect.top+=ox;
                    textRect.bottom+=ox;
                    // x advances only once the column is at or past listStartCol, so hidden
                    // columns share the first visible position.
                    if (col>listStartCol)
                    {
                        float ox2=rControlIn.width() / (currentCols);
                        x+=ox2;
                        textRect.left+=ox2;
                        textRect.right+=ox2;
                    }
                }
                // After the loop this counts every column reached. When drawing stops early it is
                // one past the visible range, which lets listScroll move right.
                listTotalCols=col+1;

                // A trailing spacer that alone would open a new column is dropped and not counted.
                if (tc==total && newColumn && item.title==null)
                {
                    listTotalCols--;
                    break;
                }

                newColumn=false;

                // Hidden items advance y by exactly what a drawn item would, so column breaks stay
                // the same however far the list is scrolled.
                if (listStartCol>col)
                {
                    y+=item.vertMargin;
                    if (item.title != null)
                        y += layoutMarginY*2 + textSize + item.vertMargin;
                    else
                        y += item.vertMargin;
                    continue;
                }
                
                // The first item in a column beyond the visible range ends the pass.
                if (col-listStartCol >= listColCount)
                    break;
                
                // The arrow pad is clipped at the control bottom, and its inner rounded rectangle
                // is inset by vertMargin.
                if (item.arrows)
                {
                    textRect.bottom = textRect.top + (int)(8*textSize + layoutMarginY*2 + item.vertMargin*2);
                    if (textRect.bottom > rControlIn.bottom)
                        textRect.bottom = rControlIn.bottom;

                    RectF r = new RectF(textRect);
                    r.left+=item.vertMargin;
                    r.top+=item.vertMargin;
                    r.right-=item.vertMargin;
                    r.bottom-=item.vertMargin;
                    drawArrows(canvas, textRect, r, polygonModeArrows, 0xff400040, 0xff800080, item.arrowActive ? 0xff006000 : 0xff202020, item.arrowActive ? 0xff00c000 : 0xff606060, item.vertMargin, item.vertMargin);
                }

                // Moves the item to the column bottom and carries y along with it.
                if (item.alignBottom)
                {
                    float ox=rControlIn.bottom - textRect.bottom;
                    textRect.top+=ox;
                    textRect.bottom+=ox;
                    y+=ox;
                }
                
                
                // Rectangles are truncated to int; processListTouch looks them up by id.
                if (item.id!=null) 
                    listRectMap.put(item.id, new Rect((int) textRect.left, (int) textRect.top, (int) textRect.right, (int) textRect.bottom));

                
                // A framed item's rejection cross fades toward its rejectedColor; an unframed one
                // fades from red to black.
                if (item.rejectedProgress > 0) 
                    drawRectRejected(canvas, textRect, item.frameColor == 0 ? 0 : item.rejectedColor, item.rejectedProgress);

                // Clips to the row so long titles do not spill into the neighbouring column; the
                // frame is drawn after restore.
                canvas.save();
                canvas.clipRect(textRect);
                
                // The top half of vertMargin spacing goes above the text, and the rest is added
                // after the row.
                y+= item.vertMargin;
                // The dot radius is 0.3 of a text line plus its gap; at text size 46 with a gap of
                // 20 that is 19.8.
                float punktR = 0.3f*itemHeightWithMarginY;
                float marginX=0;
                if (item.pointColor != 0)
                {
                    mPaintFill.setColor(item.pointColor);
                    canvas.drawCircle(x + punktR, textRect.centerY(), punktR, mPaintFill);
                    marginX = punktR * 2 + layoutMarginX;
                }
                // Icon width follows its aspect ratio; a 64x32 icon is drawn 4*punktR wide and
                // 2*punktR tall.
                if (item.icon!=null && item.pointColor == 0)
                {
                        float punktR1=punktR*item.icon.getWidth()/item.icon.getHeight();
                        selectionListItemIconRect.set(x, textRect.centerY() - punktR, x+punktR1*2, textRect.centerY() + punktR);
                        canvas.drawBitmap(item.icon, null, selectionListItemIconRect, mPaintFill);
                        marginX = punktR * 2 + layoutMarginX;
                }
                mPaintText.setColor(item.titleColor); 

                // Baseline at the row top plus the text size and half the line gap.
                if (item.title!=null)
                    canvas.drawText(item.title, x + marginX, y + textSize + marginY/2, mPaintText);
                canvas.restore();
                
                // Drawn outside the clip with a 3-pixel stroke so the frame is complete.
                if (item.frameColor!=0) 
                {
                    mPaintLine.setColor(item.frameColor);
                    mPaintLine.setStrokeWidth(3);
                    canvas.drawRect(textRect, mPaintLine);
                }
                if (item.title!=null)
                    y += layoutMarginY*2 + textSize+item.vertMargin;
                else
                    y += item.vertMargin;


            }
            
            // Pulls the start column back when the list has shrunk; with 2 columns in total and a
            // start of 1, it resets to 0.
            if (listStartCol>Math.max(0,listTotalCols-listColCount))
                listStartCol=Math.max(0,listTotalCols-listColCount);
        }

        public void drawBigText(Canvas canvas,String text,float textX,float textY,float fOutlineIn,float fOutlineOut, int colNormal,int colLight,int colDark)
        {
            // Bounds are measured with the paint's current size and scale, which the caller must
            // set first, and the text is centred on (textX, textY). Because paintBold is
            // FILL_AND_STROKE, each stroke width fattens the glyphs: first a wide colDark pass,
            // then a narrower colLight pass, then a plain colNormal pass on top.
            paintBold.getTextBounds(text, 0, text.length(), textBounds);

            // An outline width of 0 or less skips that pass.
            if (fOutlineOut>0)
            {
                paintBold.setStrokeWidth(fOutlineOut);
                paintBold.setColor(colDark);
                canvas.drawText(text, textX - textBounds.centerX(), textY - textBounds.centerY()
                        , paintBold
                        );
            }

            if (fOutlineIn > 0)
            {
                paintBold.setStrokeWidth(fOutlineIn);
                paintBold.setColor(colLight);
                canvas.drawText(text, textX - textBounds.centerX(), textY - textBounds.centerY()
                        , paintBold
                        );
            }
            // Leaves paintBold with stroke 0 and colNormal for the next user.
            paintBold.setStrokeWidth(0);
            paintBold.setColor(colNormal);
            canvas.drawText(text, textX - textBounds.centerX(), textY - textBounds.centerY()
                    , paintBold
                    );
        }

        private void drawArrows(Canvas canvas,RectF part,RectF mitte,Controller c,int col1,int col2,int col31,int col32,float xPicker,float yPicker)
        {
            // Paints the pad background, then the black inner rounded area.
            mPaintFill.setColor(col1);
            canvas.drawRect(part, mPaintFill);
            mPaintFill.setColor(0xff000000);
            canvas.drawRoundRect(mitte, xPicker, yPicker,mPaintFill);
            
            // highlight the quarter of each pressed arrow button
            for (Controller.Button b : c.getButtons()) 
            {
                if (!b.isArrow())
                    continue;

                // For each arrow button from the controller, a wedge from the centre spanning 45
                // degrees either side of its direction is clipped and repainted in col2.
                Path p = new Path();
                p.moveTo(part.centerX(), part.centerY());
                // Negated because canvas y grows downward; getAngle 90 centres the wedge at -90
                // degrees, above the centre.
                double angle0 = (-b.getAngle() - 45f) * Math.PI / 180;
                double angle1 = (-b.getAngle() + 45f) * Math.PI / 180;
                // A radius of w/sqrt(2) at 45 degrees gives cos 45 * w/sqrt(2) = w/2, so the wedge
                // corners land exactly on the rectangle corners.
                double rx=part.width()/Math.sqrt(2);
                double ry=part.height()/Math.sqrt(2);
                double dx0 = Math.cos(angle0);
                double dy0 = Math.sin(angle0);
                double dx1 = Math.cos(angle1);
                double dy1 = Math.sin(angle1);
                p.lineTo((float)(part.centerX() + rx * dx0), (float)(part.centerY() + ry * dy0));
                p.lineTo((float)(part.centerX() + rx * dx1), (float)(part.centerY() + ry * dy1));
                
                canvas.save();
                canvas.clipPath(p);
                mPaintFill.setColor(col1);
                canvas.drawRect(part,mPaintFill);
                mPaintFill.setColor(col2);
                canvas.drawRoundRect(mitte, xPicker, yPicker,mPaintFill);
                
                canvas.restore();

            }
            
            // Four triangles at 0, 90, 180 and 270 degrees. i=1 gives a0 = -90, so dxb is 0 and
            // dyb is -1, pointing up.
            for (int i=0;i<4;i++)
            {
                int iWinkel=(90*i);
                double a0 = (-iWinkel) * Math.PI / 180;
                double a1 = (90-iWinkel) * Math.PI / 180;
                
                double dx0 =Math.cos(a0)*0.4;
                double dy0 =Math.sin(a0)*0.4;
                double dx1 =Math.cos(a1)*0.4;
                double dy1 =Math.sin(a1)*0.4;
                double dxb=Math.cos(a0);
                double dyb=Math.sin(a0);
                // The mean side length when wider than tall, otherwise the height.
                float polygonSize=(float)(part.width()>part.height() ? ((part.width()+part.height())/2) : part.height());

                // Anchored at part's top-left corner using mitte's size. With mitte inset by m on
                // each side, part.left + mitte.width()*0.5 equals part.centerX() - m.
                double dxbase=part.left+mitte.width()*(0.23*dxb+0.5);
                double dybase=part.top+mitte.height()*(0.23*dyb+0.5);

                
                Path foa = new Path();
                // The tip lies 0.08*polygonSize along the arrow direction, and the two base
                // corners lie 0.08*polygonSize to either side, perpendicular to it.
                foa.moveTo((float)(dxbase+polygonSize * 0.2*(dx0+0)),(float)( dybase+polygonSize * 0.2*(dy0+0)));
                foa.lineTo((float)(dxbase+polygonSize * 0.2*dx1),(float)( dybase+polygonSize * 0.2*dy1));
                foa.lineTo((float)(dxbase+polygonSize * 0.2*-dx1),(float)( dybase+polygonSize * 0.2*-dy1));
                foa.lineTo((float)(dxbase+polygonSize * 0.2*(dx0+0)),(float)( dybase+polygonSize * 0.2*(dy0+0)));
                
                mPaintFill.setColor(col31);
                canvas.drawPath(foa, mPaintFill);
                mPaintLine.setColor(col32);
                mPaintLine.setStrokeWidth(5);
                canvas.drawPath(foa, mPaintLine);
            }
        }
        
        private void drawControlPad(Canvas canvas,RectF part,RectF mitte,Controller c,int col1,int col2,int col31,int col32,float xPicker,float yPicker)
        {
            // Second pad for Seattle: the upper half highlights while a Func1 button is reported
            // and the lower half for Func2. An arrowhead icon sits at 25% of the inner height and
            // a seven-spiked shape at 75%.
            mPaintFill.setColor(col1);
            canvas.drawRect(part, mPaintFill);
            mPaintFill.setColor(0xff000000);
            canvas.drawRoundRect(mitte, xPicker, yPicker,mPaintFill);
            
            // Half-rectangle clip paths splitting the pad at its vertical centre.
            Path pShootUp=new Path();
            Path pShootDown=new Path();
            pShootUp.addRect(part.left,part.top,part.right,part.centerY(), Path.Direction.CCW);
            pShootDown.addRect(part.left,part.centerY(),part.right,part.bottom, Path.Direction.CCW);
            
            // Both halves can be lit at once if both buttons are reported.
            for (Controller.Button b : c.getButtons()) 
            {
                if (b.isFunc1())
                {
                    canvas.save();
                    canvas.clipPath(pShootUp);
                    mPaintFill.setColor(col1);
                    canvas.drawRect(part,mPaintFill);
                    mPaintFill.setColor(col2);
                    canvas.drawRoundRect(mitte, xPicker, yPicker,mPaintFill);
                    canvas.restore();
                }
                if (b.isFunc2())
                {
                    canvas.save();
                    canvas.clipPath(pShootDown);
                    mPaintFill.setColor(col1);
                    canvas.drawRect(part,mPaintFill);
                    mPaintFill.setColor(col2);
                    canvas.drawRoundRect(mitte, xPicker, yPicker,mPaintFill);
                    canvas.restore();
                }
            }
            
            // Icon half-size is 23% of the inner width.
            float rPad=mitte.width()*0.23f;

            float dxbase=part.centerX();
            float dybase=mitte.top + mitte.height()*0.25f;
            float dyBase2=mitte.top + mitte.height()*0.75f;
            
            // upper button: arrow head
            Path pfOben = new Path();
            // Top point, lower right, a notch at half the size below the centre, then lower left:
            // a chevron-shaped head.
            pfOben.moveTo(dxbase,dybase-rPad);
            pfOben.lineTo(dxbase+rPad,dybase+rPad);
            pfOben.lineTo(dxbase,rPad/2+dybase);
            pfOben.lineTo(dxbase-rPad,dybase+rPad);
            pfOben.close();

            // lower button: star-like shape
            Path pfUnten = new Path();
            
            // Arcs lie on a circle of radius 0.9*rPad, and the spikes reach rPad.
            float bDia=0.9f*rPad;
            pfUnten.moveTo(dxbase,dyBase2-bDia);
            RectF oval=new RectF(dxbase-bDia, dyBase2-bDia, dxbase+bDia, dyBase2+bDia);
            // Seven arcs, each 360/7 - 10 = 41 degrees with integer division, separated by spikes.
            int tc=7;
            float angleoffset = 5;
            for (int i=0;i<tc;i++)
            {
                // Canvas angles run clockwise from +x, so 270 is straight up. For i=0 the arc runs
                // from 275 to 316 degrees, and the next starts at 270+51+5 = 326.
                pfUnten.arcTo(oval, 360*i/tc+angleoffset+270, 360/tc-angleoffset*2,false);
                // The spike angle is measured clockwise from the top, using sin for x and -cos for
                // y. For i=0 it is about 51.4 degrees, between the two arcs.
                double a = ((float)(i+1)/tc*2.0f)*Math.PI;
                float s=(float)Math.sin(a)*rPad;
                float cs=(float)Math.cos(a)*rPad;
                pfUnten.lineTo(dxbase+s,dyBase2-cs);
            }
            pfUnten.close();
            
            // Fill first, then a 5-pixel stroke in the line colour over it.
            mPaintFill.setColor(col31);
            canvas.drawPath(pfOben, mPaintFill);
            mPaintLine.setColor(col32);
            mPaintLine.setStrokeWidth(5);
            canvas.drawPath(pfOben, mPaintLine);
            
            mPaintFill.setColor(col31);
            canvas.drawPath(pfUnten, mPaintFill);
            mPaintLine.setColor(col32);
            mPaintLine.setStrokeWidth(5);
            canvas.drawPath(pfUnten, mPaintLine);
        }
        

        
        /**
         * Draws the restart hint into the right part of the top bar when the game is over.
         */
        private void controllerDrawTopBar(Canvas canvas)
        {
            // Uses paintBold at a 1.3 vertical stretch, widens the right bar leftward when needed
            // as selectionDrawTopBar does, and draws a black outline 17% of the text size under
            // green text.
            if (playerInfo != null && playerInfo.isGameOver()) 
            {
                float textSize = 23 * densityRatio;
                int col = 0xff00ff00;
                String info = CoreGame.getString(R.string.game_touch_to_restart);

                float xText=1.3f;
                // The size grows by 1.3 while scaleX shrinks by 1/1.3, giving taller text of
                // similar width.
                paintBold.setTextSize(textSize*xText);
                paintBold.setTextScaleX(1.f/xText);
                paintBold.getTextBounds(info, 0, info.length(), textBounds);

                float textWidth = paintBold.measureText(info) + layoutMarginX * 8;
                // The widening persists in rRightBar until the next sizeChanged.
                if (rRightBar.width() < textWidth) {
                    float barLeft = rRightBar.right - textWidth;
                    if (barLeft < rIconWifi.right)
                        barLeft = rIconWifi.right;
                    rRightBar.left = barLeft;
                    rRightBarIn.left=barLeft+layoutMarginX;
                }

                float textX = rRightBar.centerX() - textBounds.centerX();
                float textY = rRightBar.centerY() - textBounds.centerY();
            
                // The FILL_AND_STROKE paint with a thick black stroke forms the outline; the
                // second draw with stroke 0 puts the green text on top.
                paintBold.setStrokeWidth(textSize*0.17f);
                paintBold.setColor(0xff000000);
                canvas.drawText(info, textX, textY
                        , paintBold
                        );
                paintBold.setStrokeWidth(0);
                paintBold.setColor(col);
                canvas.drawText(info, textX, textY
                        , paintBold
                        );
            }
        }

        
        /**
         * Draw game controller: top bar, arrows, player status and lives.
         * 
         * @param canvas 
         *                Drawing canvas to draw to.
         * @param controller
         *                Controller to be drawn.
         */
        public void drawGameController(Canvas canvas,Controller controller) 
        {
            int sx = canvas.getWidth();
            int sy = canvas.getHeight();

            // Base size for the small Neon statistics lines.
            float textSize = 9 * densityRatio;

            
            mPaintFill.setColor(0xff000000);
            // Black background for the top bar.
            canvas.drawRoundRect(rBar, layoutMarginX, layoutMarginY,mPaintFill);

            // The side strip used by the health gauge and statistics is painted only while the
            // game is not over.
            if (playerInfo!=null && !playerInfo.isGameOver())
                canvas.drawRoundRect(rRightTop, layoutMarginX, layoutMarginY,mPaintFill);
            
            for (int i=0;i<6;i++)
            {
                int col= getBarColor(i);
                mPaintFill.setColor(col);
                int top=(int)layoutT+(int)(rControl.height()*i/6);
                int bottom=(int)layoutT+(int)(rControl.height()*(i+1)/6);
                canvas.drawRect(0, top, (int)layoutL, bottom, mPaintFill);
            }
            
            if (playerInfo!=null)
            {
                // The pressed-area colour depends on the project type; everything is grey while
                // the game is not active.
                int arrowAreaFill=0xffc00000;
                int arrowFill=0xff006000;
                int arrowLine=0xff00c000;

                if (playerInfo.isSeattle())
                    arrowAreaFill=0xff000060;
                if (playerInfo.isBerlin())
                    arrowAreaFill=0xff006020;
                if (playerInfo.isNeon())
                    arrowAreaFill=0xff400060;
                // col1 is the pad background, col2 the lit wedge of a pressed arrow, and col31 and
                // col32 the fill and stroke of the four arrow triangles.
                drawArrows(canvas, rArrows,rArrowsIn,controller,
                        playerInfo.isGameActive() ? 0xff000040 : 0xff202020,
                        playerInfo.isGameActive() ? arrowAreaFill : 0xff606060,
                                playerInfo != null && playerInfo.isGameActive() ? arrowFill : 0xff202020,
                                        playerInfo != null && playerInfo.isGameActive() ? arrowLine : 0xff606060, layoutMarginX, layoutMarginY);
                
                // rControlPad is non-null only if sizeChanged ran while this player was Seattle.
                if (playerInfo.isSeattle())
                {
                    drawControlPad(canvas, rControlPad,rControlPadIn,controller,
                            playerInfo.isGameActive() ? 0xff000040 : 0xff202020,
                            playerInfo.isGameActive() ? arrowAreaFill : 0xff606060,
                            playerInfo != null && playerInfo.isGameActive() ? arrowFill : 0xff202020,
                                    playerInfo != null && playerInfo.isGameActive() ? arrowLine : 0xff606060, layoutMarginX, layoutMarginY);
                }
            }
            
            // Four lines are centred vertically in rRightTop. textY starts one line above because
            // each line increases it before drawing.
            if (playerInfo!=null && (playerInfo.isNeon() && !playerInfo.isGameOver())) 
            {
                mPaintText.setColor(0xffffffff);

                float factor=0.3f;
                float marginY = textSize*factor;
                mPaintText.setTextSize(textSize);
                mPaintText.setTextScaleX(1.f);
                float textX = rRightTop.left+layoutMarginX;
                int tc=4;
                // Vertical padding is (height - 4 lines * 1.3 * textSize)/2, minus one line gap.
                float textY = rRightTop.top + (rRightTop.height()-(textSize+marginY)*tc)/2 - marginY;
                mPaintText.setTextSize(textSize);
                String msg = String.format(Locale.ENGLISH, "siz=%d", (int) playerInfo.getPlayerSize());
                textY+=textSize+marginY;
                canvas.drawText(msg, textX, textY, mPaintText);

                // Half the wobble value with a per-mille sign; getWobbly 100 shows "alc=50‰".
                msg = String.format(Locale.ENGLISH, "alc=%d\u2030", (int) (playerInfo.getWobbly() / 2));
                textY+=textSize+marginY;
                canvas.drawText(msg, textX, textY, mPaintText);
            
                // Packet counters appear only for a player with a remote connection.
                if (playerInfo.getRemote() != null) 
                {
                    msg = String.format(Locale.ENGLISH, "rx:%d", playerInfo.getRemote().rxPacketCounter);
                    textY+=textSize+marginY;
                    canvas.drawText(msg, textX, textY, mPaintText);
                    
                    msg = String.format(Locale.ENGLISH, "tx:%d", playerInfo.getRemote().txPacketCounter);
                    textY+=textSize+marginY;
                    canvas.drawText(msg, textX, textY, mPaintText);
                }
            }

            // lines from the control border to each touch point
            SparseArray<Controller.TouchPointer> pointers = controller.getPointers();           
            // The SparseArray of pointers is guarded against null; each active pointer is drawn.
            for (int i = 0; pointers != null && i < pointers.size(); i++) 
            {
                float lastTouchX = pointers.valueAt(i).getEventX();
                float lastTouchY = pointers.valueAt(i).getEventY();
                // Touches outside rControl draw nothing.
                if (rControl.contains(lastTouchX, lastTouchY)) 
                {
                    // Half-transparent lines (alpha 0x80) from the corners and third-points of the
                    // control border to the touch point.
                    mPaintLine.setColor((playerInfo!=null && playerInfo.isGameActive()) ? 0x800060ff : 0x80404040);

                    mPaintLine.setStrokeWidth(1);
                    canvas.drawLine(rControl.left + 0 * 1, rControl.top
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 1 / 3, rControl.top
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 2 / 3, rControl.top
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.top
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.top + rControl.height() * 1 / 3
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width(), rControl.top + rControl.height() * 2 / 3
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 1, rControl.bottom
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 2 / 3, rControl.bottom
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + rControl.width() * 1 / 3, rControl.bottom
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + 0 * 1, rControl.bottom
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + 0 * 1, rControl.top + rControl.height() * 2 / 3
                            , lastTouchX, lastTouchY, mPaintLine);
                    canvas.drawLine(rControl.left + 0 * 1, rControl.top + rControl.height() * 1 / 3
                            , lastTouchX, lastTouchY, mPaintLine);
                }
            }
            mPaintLine.setColor((playerInfo!=null && playerInfo.isGameConnected()) ? 0xff00c000 : 0xff404040);

            // Score, overlays, player label, lives and gauge are drawn only while connected to a
            // game.
            if (playerInfo!=null && playerInfo.isGameConnected()) 
            {
                float textSize2 = 44 * densityRatio;
                float xText=1;
                // The resource text followed by a space and the score number.
                String score=String.format(Locale.ENGLISH,CoreGame.getString(R.string.game_score)+" %d",playerInfo.getScore());
                String info;
                // While running, the score is drawn at 0.7 height with scaleX 1/0.7: shorter
                // glyphs of similar width.
                if (playerInfo.isGameRunning())
                {
                    info=score;
                    xText=0.7f;
                }
                else
                    info=CoreGame.getString(R.string.game_disconnect);
                
                mPaintText.setColor(0xffffffff);
                mPaintText.setTextSize(textSize2*xText);
                mPaintText.setTextScaleX(1.f/xText);
                mPaintText.getTextBounds(info, 0, info.length(), textBounds);
                float textX = rControlIn.left + layoutMarginX*2;
                float textY = rBar.centerY() - textBounds.centerY();
                mPaintText.setColor(0xffffffff);
                canvas.drawText(info, textX, textY, mPaintText);

                // The touch-to-start prompt appears once the ready time reaches 3.
                if (playerInfo.isGameReady()
                        && playerInfo.isGameReady() && playerInfo.getTimeGameReady() >= 3.0f)
                {
                    // Blinks every 5 iterations: 0 to 4 green, 5 to 9 yellow.
                    boolean nahore = (CoreApplication.instance().iterations/5) % 2 == 0;
                    int textColor = 0xff00ff00;
                    if (!nahore)
                    {
                        textColor = 0xffffff00;
                    }
                    float textSize1 = this.textWHFactor*77;
                    float xText1=1;
                    
                    paintBold.setTextSize(textSize1*xText1);
                    paintBold.setTextScaleX(1.f/xText1);
                    // The outline scales with canvas height relative to game height; a 1600-pixel
                    // canvas with height 800 gives 32.
                    float fOutlineIn=16.f*sy/gameSize.y;
                    textX = rControl.centerX();
                    textY=rControl.centerY()-textSize1/2f;

                    // The dark outline width is 0, so only the black light pass and the coloured
                    // text are drawn.
                    drawBigText(canvas, "<"+CoreGame.getString(R.string.game_touch_to_start)+">", textX, textY, fOutlineIn, 0, textColor
                            , 0xff000000 
                            ,0
                            );
                }
                // Game-over and pause overlays are skipped for a local single-player server.
                boolean singlePlayer = serverLocalPlayer && serverGamePlayers==1;

                if (playerInfo.isGameOver() || playerInfo.isGamePaused())
                {
                    if (!singlePlayer)
                    {
                        boolean nahore = (CoreApplication.instance().iterations / 5) % 2 == 0;
                        int textColor = 0xffcccccc;
                        float textXi, textYi;
                        if (!nahore)
                        {
                            textColor = 0xffffff00;
                        }

                        // Very large text, 176*textWHFactor high at 0.7 vertical scale.
                        float textSize1 = this.textWHFactor * 176;
                        float xText1 = 0.7f;

                        paintBold.setTextSize(textSize1 * xText1);
                        paintBold.setTextScaleX(1.f / xText1);
                        float fOutlineIn = 13.f * sy / gameSize.y;

                        if (playerInfo.isGameOver())
                        {
                            textX = rControl.centerX();
                            textY = rControl.centerY() - rControl.height() / 5f;
                            String info1 = CoreGame.getString(R.string.game_gameover_1);
                            float fOutlineOut = 0;
                            drawBigText(canvas, info1, textX, textY, fOutlineIn, fOutlineOut, textColor, 0xffff0000, 0);
                            // textBounds was last filled inside drawBigText, so the next line sits
                            // 1.5 text heights lower.
                            textYi = (float) (textY + textBounds.height() * 1.5);
                            textXi = textX;

                            String info2 = CoreGame.getString(R.string.game_gameover_2);
                            drawBigText(canvas, info2, textXi, textYi, fOutlineIn, fOutlineOut, textColor, 0xffff0000, 0);
                            textYi = (float) (textYi + textBounds.height() * 1.5);

                            // The score line uses a smaller size but keeps the same outline width.
                            textSize1 = this.textWHFactor * 123;
                            paintBold.setTextSize(textSize1 * xText1);
                            drawBigText(canvas, score, textXi, textYi, fOutlineIn, fOutlineOut, textColor, 0xffff0000, 0);
                        }

                        if (playerInfo.isGamePaused())
                        {
                            textX = rControl.centerX();
                            textY = rControl.centerY();
                            String s = CoreGame.getString(R.string.game_game_paused_1);
                            float fOutlineOut = 0;
                            drawBigText(canvas, s, textX, textY, fOutlineIn, fOutlineOut, textColor, 0xffff0000, 0);
                        }

                    }
                }


                // The player label goes just below the top bar.
                float textSize1 = this.textWHFactor*33;
                mPaintText.setTextSize(textSize1);
                mPaintText.setTextScaleX(1);

                textX = rBar.left+ layoutMarginX ;
                textY = rBar.top +  rBar.height() / 2f;

                
                String msg = CoreGame.getString(R.string.game_player) + " " + playerInfo.playerNumber;
                canvas.drawText(msg, textX, rBar.bottom+ textSize1 + layoutMarginY, mPaintText);

                
                textSize1 = this.textWHFactor*33;
                mPaintText.setTextSize(textSize1);
                mPaintText.setTextScaleX(1);
                
                textX = rRightTop.right - layoutMarginX ;
                textY = rBar.top +  rBar.height() / 3f;

                // A server with remote players shows the remote-players label right-aligned
                // against rRightTop.right.
                if (serverView && (serverGamePlayers>1 || (!serverLocalPlayer && serverGamePlayers>0)))
                {
                    msg=CoreGame.getString(R.string.net_remote_players)+":";
                    mPaintText.getTextBounds(msg, 0, msg.length(), textBounds);
                    canvas.drawText(msg, textX-textBounds.width(), rBar.height()+ textY-textBounds.centerY(), mPaintText);
                }
                    
                // The client shows the device it is connected to; this needs
                // playerInfo.getRemote() to be set.
                if (!serverView) 
                {
                    msg = CoreGame.getString(R.string.net_connected_to) + ": " + playerInfo.getRemote().getReadableDeviceId();
                    mPaintText.getTextBounds(msg, 0, msg.length(), textBounds);
                    canvas.drawText(msg, textX - textBounds.width(), rBar.height() + textY - textBounds.centerY(), mPaintText);
                }

                
                
                // naVysku is false here, so every life icon is placed from rBar.right.
                boolean naVysku = false;
                
                float rPac = rBar.height()*0.33f;

                // A client not yet running shows a single figure instead of the life count.
                int livesDraw=playerInfo.getLives();
                if (!serverView && !playerInfo.isGameRunning())
                    livesDraw=1;
                for (int leben=0;leben<livesDraw;leben++) 
                {
                    float otherTextSize=0;
                    if (naVysku)
                    {
                        textX=rControlIn.right;
                        textY=rControlIn.top+layoutMarginX*7/2;
                    } else
                    {
                        textX = rBar.right-otherTextSize;
                        textY = rBar.top +  rBar.height() / 2f;
                    }
                    // Each figure sits 7 horizontal margins further left: the first at right - 7m,
                    // the second at right - 14m. Each is 0.66 of the bar height wide.
                    textX=textX-layoutMarginX*7*(leben+1);

                    rectPac.left = textX;
                    rectPac.top = textY - rPac;
                    rectPac.right = textX + rPac * 2;
                    rectPac.bottom = textY + rPac;

                    // The first figure fixes the top, bottom and right of the lives area; each
                    // later figure pushes its left edge further out.
                    if (leben==0)
                    {
                        rectLives.top=rectPac.top;
                        rectLives.bottom=rectPac.bottom;
                        rectLives.right=rectPac.right;
                    }
                    rectLives.left=textX;
                    
                    drawPlayer(canvas, rectPac, playerInfo);
                }

                // Without lives drawn, rectLives keeps the last frame's area instead of growing.
                if (livesDraw > 0) {
                    rectLives.left-=layoutMarginX*3;
                    rectLives.top-=layoutMarginY;
                    rectLives.bottom+=layoutMarginX*3;
                }
                
                // The touch area runs from 7 margins left of the lives to rControlIn.right, from
                // the bar top down.
                rectLivesTouch.set(rectLives);
                rectLivesTouch.left-=layoutMarginX*7;
                rectLivesTouch.top=rBar.top;
                rectLivesTouch.right=rControlIn.right;
                rectLivesTouch.bottom+=layoutMarginY*2;

                // The remaining bar area left of the lives.
                rectTopCommand.top = rectLives.top;
                rectTopCommand.bottom = rectLives.bottom;
                rectTopCommand.right = rectLives.left;
                rectTopCommand.left = rControlIn.left;

                // Drawn after the lives so the restart hint lies on top.
                controllerDrawTopBar(canvas);

                
                // The health gauge fills rRightTop from the bottom.
                if (playerInfo.isGameRunning())
                {
                    float fuel = playerInfo.getHealth()/100.0f;
                    // Health 75 gives fuel 0.75 and argb(0xc0, 63, 191, 0), shifting from red
                    // toward green as health rises.
                    int lifecolor = Color.argb(0xc0, (int)((1.0f-fuel) * 0xff), (int)((0xff) * fuel), 0);
                    mPaintFill.setColor(lifecolor);

                    // rectLives is reused as the gauge clip after rectLivesTouch and
                    // rectTopCommand copied the lives area. While running it holds the gauge
                    // rectangle afterwards.
                    rectLives.set(rRightTop);
                    rectLives.top=rectLives.bottom-rectLives.height()*fuel;
                    canvas.save();
                    canvas.clipRect(rectLives);
                    canvas.drawRoundRect(rRightTop, layoutMarginX, layoutMarginY,mPaintFill);
                    canvas.restore();
                }
            }
        }
      
        private String getGameTitle() {
            return CoreApplication.instance().getGameTitle();
        }
      
        public void drawGameTitle(Canvas canvas, float textX, float textY, Paint paintBold, float textSize) {
            int sx = canvas.getWidth();
            int sy = canvas.getHeight();
            String title = getGameTitle();

            paintBold.setTextSize(textSize);
            // Runs once after each sizeChanged. It shrinks the title by 5% per step, up to 20
            // steps, until it fits.
            if (recalculateScoreZoomFactor) 
            {
                recalculateScoreZoomFactor = false;

                scoreZoomFactor = 1.0f;
                scoreLineStep = 1.0f;

                // The width limit is 93% of the width but at most twice the height; 1000x400 gives
                // min(930, 800) = 800.
                float maxTextWidth = sx * (0.93f);
                if (maxTextWidth>sy*2)
                    maxTextWidth=sy*2;
                // A title 1000 wide at factor 1 needs five steps (950, 902.5, 857.4, 814.5,
                // 773.8), stopping at about 0.774. The lowest possible factor is 0.95^20, about
                // 0.358.
                int i = 20;
                while (i-- > 0) 
                {
                    paintBold.setTextSize(textSize*scoreZoomFactor);
                    float textWidth = paintBold.measureText(title);
                    // shrink until the title fits
                    if (textWidth > maxTextWidth) 
                        scoreZoomFactor *= 0.95f;
                    else break;
                }
            }
            // Outline widths shrink together with the title.
            float fOutlineOut=16*scoreZoomFactor;
            float fOutlineIn=4*scoreZoomFactor;
            
            paintBold.setTextSize(textSize * scoreZoomFactor);

            // Berlin gets the turquoise outer outline; every other type gets light blue.
            int color2 = LIGHT_BLUE;
            if (CoreGame.isBerlin())
                color2 = LIGHT_TYRKYS;
            else if (CoreGame.isSeattle())
                color2 = LIGHT_BLUE;

            // Black glyphs inside a white rim inside the coloured outer outline.
            drawBigText(canvas, title, textX, textY, fOutlineIn, fOutlineOut, 0xff000000, 0xffffffff, color2);
        }

        /**
         * Draw game title and players
         */
        public void drawPlayerList(Canvas canvas,String title,Set<PlayerInfo> pListSorted) 
        {
            float sx = canvas.getWidth();
            float sy = canvas.getHeight();
            float xTitle=0.8f;
            float textSize = 177;
            // Stretches the title horizontally by 1/0.8 = 1.25; drawGameTitle keeps whatever scale
            // is set here.
            paintBold.setTextScaleX(1.0f / xTitle);

            float textX = rControl.centerX();
            float textY = sy / 6f;

            // Also refreshes scoreZoomFactor, which the player and detail sizes below depend on.
            drawGameTitle(canvas, textX, textY, paintBold, textSize*xTitle);

            float xText=0.9f;
            float textSizePlayer = scoreZoomFactor*77*xText;
            paintBold.setTextSize(textSizePlayer);
            paintBold.setTextScaleX(1 / xText);

            
            // More players move the subtitle line closer to the title: mins/4 for up to 2 players,
            // /5 for 3, /6 for more.
            int navic=0;
            if (pListSorted.size()==3)
                navic=1;
            else if (pListSorted.size()>3)
                navic=2;
            
            float mins = Math.min(sx, sy);
            // Offset from the title by a share of the shorter side.
            float textYPlayer = textY + mins/(4+navic);
            
            // With a shorter side of 720 and game height 800, the outline is 6.3.
            float fOutlineIn=7*mins/gameSize.y;
            
            String text=title;

            // Shrinks 5% per step until the subtitle fits 95% of the width.
            while (true) 
            {
                paintBold.getTextBounds(text, 0, text.length(), textBounds);
                if (textBounds.width() > sx * 0.95)
                {
                    textSizePlayer*=0.95;
                    paintBold.setTextSize(textSizePlayer);
                } 
                else
                    break;
            }

            drawBigText(canvas, text, textX, textYPlayer, fOutlineIn, 0, 0xffffffff, 0xff000000, 0);

            // During game selection the local Bluetooth name is shown in red below the subtitle.
            if (CoreGame.state().isGameSelection())
            {
                String bt=BluetoothConnector.getLocalBluetoothName();
                float serverInfoY;
                if (pListSorted.size()==0)
                    serverInfoY=textYPlayer+textBounds.height()*1.5f;
                else
                    serverInfoY=textYPlayer+textBounds.height()*1.5f;
                
                if (pListSorted.size()<3)
                    textYPlayer+=textBounds.height();
                
                // This call leaves textBounds holding the Bluetooth name, which the spacing below
                // then uses.
                drawBigText(canvas, bt, textX,serverInfoY,fOutlineIn, 0,0xffff0000, 0xff000000, 0);

                if (pListSorted.size()<3)
                    textYPlayer+=textBounds.height()*0.5f;
            }

            // One extra slot is counted; each player row is capped at about 1.7 text heights plus
            // a margin.
            int players = pListSorted.size()+1;
            float textAreaHmax=(sy-textYPlayer)/players;
            float playerItemInfoYOffset;
            
            float textSizePlayerColorPts = 66;
            float playerLineWidthMax = sx*0.7f;
            float distanceOffset=0.2f;
            
            // The offset is taken from whichever text drawBigText last measured.
            playerItemInfoYOffset = textBounds.height()*distanceOffset;

            
            float textSizeDetail = 33;
            xText=0.9f;
            textSizeDetail=scoreZoomFactor*textSizeDetail*xText;
            textSizePlayerColorPts=scoreZoomFactor*textSizePlayerColorPts*xText;

            // scoreLineStep is reset to 1 in drawGameTitle.
            float playerAreaHeight = scoreLineStep*1.7f*textBounds.height() + layoutMarginY;
            if (textAreaHmax>playerAreaHeight)
                textAreaHmax=playerAreaHeight;
                
            // One builder is reused for every player's leader dots.
            StringBuilder strBuilder = new StringBuilder();
            for (PlayerInfo playerInfo : pListSorted) 
            {
                if (playerInfo == null)
                    continue;
                String player = CoreGame.getString(R.string.game_player);
                player += " " + playerInfo.playerNumber;

                String scoreStr = CoreGame.getString(R.string.game_score);
                scoreStr += " " + playerInfo.getScore();

                paintBold.setTextSize(textSizePlayerColorPts);
                float textWidth1 = paintBold.measureText(player);
                float textWidth3 = paintBold.measureText(scoreStr);
                float textWidth2 = 0;

                strBuilder.setLength(0);
                // Seven spaces, a bullet per life, then ". " pairs until label, dots and score
                // reach 70% of the width. With label plus score at 300 and width 1000, dots are
                // added until the total is at least 700.
                strBuilder.append("       ");
                textWidth2 = paintBold.measureText(strBuilder.toString());

                // Lives are shown only while the game state reports running.
                int lives = GameHelper
                        .isGameRunning() 
                        ? playerInfo.getLives() : 0;
                for (int leben=0;leben<lives;leben++)  
                    strBuilder.append("\u2022 ");
                // fill with dots up to the line width
                while (textWidth1+textWidth2+textWidth3 < playerLineWidthMax)
                {
                    strBuilder.append(". ");
                    textWidth2=paintBold.measureText(strBuilder.toString());
                }

                // White for living players, grey otherwise.
                int col=playerInfo.isAlive() ? 0xffffffff : 0xff888888;
                textYPlayer += textAreaHmax;
                
                drawBigText(canvas, player + strBuilder + scoreStr, textX, textYPlayer, fOutlineIn, 0, col, 0xff000000, 0);
                // player picture after the player name
                float dia = textBounds.height();
                // textX is the view centre, so sx/2 minus half the measured line width is its left
                // edge. Adding the label width and half a glyph height puts the figure just after
                // the player label.
                float picturePad = sx/2 - textBounds.centerX() + textWidth1 + dia/2;

                // A square as tall as the line's glyph bounds, shifted down by
                // playerItemInfoYOffset.
                RectF playerRect = new RectF(picturePad, textYPlayer + playerItemInfoYOffset + textBounds.top
                        , picturePad + textBounds.height(), textYPlayer + playerItemInfoYOffset + textBounds.bottom);
        
                drawPlayer(canvas, playerRect, playerInfo);

                paintBold.setTextSize(textSizeDetail);
                String s;
                // Shows the remote's info string, or "Local" when the player has no remote.
                if (playerInfo.getRemote() != null)
                    s = playerInfo.getRemote().getInfoString();
                else 
                    s = "Local";
                
                float textWidth = paintBold.measureText(s);
                
                // The short text is centred so its left edge lands 2 margins right of the main
                // line's left edge.
                drawBigText(canvas, s, textX-textBounds.centerX()+textWidth/2+layoutMarginX*2, textYPlayer + textSizeDetail + layoutMarginY/3, fOutlineIn, 0, 0xffff0000, 0xff000000, 0);
            }
            
            if (CoreGame.isBerlin() && CoreGame.SHOW_DEBUG_INFO)
            {

                float textXT = 10;
                float textYT = sy - 20;
                float textSizeA = 21*textWHFactor;
                
                mPaintText.setTextSize(textSizeA);
                mPaintText.setTextScaleX(1);
                mPaintText.setColor(0x80ffffff);
                canvas.drawText(testScoreMessage, textXT, textYT, mPaintText);
            }
            
        }
        
        public boolean processListTouch(float ex, float ey)
        {
            // Wi-Fi devices are hit-tested only while Wi-Fi is connected, Bluetooth only while
            // enabled, and the first matching rectangle wins. Fixed ids such as exit or settings
            // are not checked here, and a miss returns false. Coordinates are truncated to int.
            if (CoreApplication.getWifiConnector().isConnected()) 
            {
                Map<String, RemoteWifiDevice> remoteDevices = CoreApplication.getWifiDevices();
                synchronized (remoteDevices) 
                {
                    for (RemoteDevice remote : remoteDevices.values()) 
                    {
                        String id = remote.getIdString();
                        // A device in a hidden column has no rectangle and cannot be hit.
                        Rect rect = listRectMap.get(id);
                        if (rect!=null && rect.contains((int)ex, (int)ey))
                        {
                            mSelectedDeviceAddr=id;
                            selectedRemoteDevice=CoreApplication.getWifiConnector().getRemoteDevice(id);
                            return true;
                        }
                    }
                }
                
            }
            // Bluetooth devices are tested only when the Wi-Fi pass found no hit.
            if (CoreApplication.getBluetoothConnector().isEnabled()) 
            {
                Set<RemoteBluetoothDevice> remoteDevices = CoreApplication.getBluetoothDevices();
                // Locks the set itself, while drawGameSelection iterates it under the application
                // instance lock.
                synchronized (remoteDevices) 
                {
                    for (RemoteBluetoothDevice remote : remoteDevices) 
                    {
                        String id = remote.getIdString();
                        Rect rect = listRectMap.get(id);
                        if (rect!=null && rect.contains((int)ex, (int)ey))
                        {
                            mSelectedDeviceAddr=id;
                            selectedRemoteDevice=CoreApplication.getBluetoothConnector().getRemote(id);
                            return true;
                        }
                    }
                }
                
            }
            return false;
        }
        
        /**
         * Maps item id to its last drawn rectangle; rebuilt on every drawSelectionList pass.
         */
        Map<String,Rect> listRectMap = new HashMap<String,Rect>();

        /**
         * Shared bold paint. Size, scale, stroke and colour set by one draw call stay in effect
         * for the next.
         */
        public Paint paintBold;
        private RectF rectSmaller = new RectF();
        float scoreLineStep = 1.0f;
        /**
         * Starts false, so the title zoom stays 1.0 until sizeChanged requests a re-fit.
         */
        private boolean recalculateScoreZoomFactor = false;
        /**
         * Public so touch handling can use the last computed lives area, its enlarged touch area
         * and the command area beside it.
         */
        public RectF rectLives = new RectF();
        public RectF rectLivesTouch = new RectF();
        public RectF rectTopCommand = new RectF();
        private RectF rWhole=new RectF();
        /**
         * When true, drawRestartGameInfo paints no background and no game-over text, only the
         * delayed restart hint.
         */
        public boolean isSinglePlayer = false;

        
        public void drawRestartGameInfo(Canvas canvas,int iRestartCounter)
        {
            int sx = canvas.getWidth();
            int sy = canvas.getHeight();
            // Outside single-player, a dark blue background with a black rounded panel one margin
            // in from every edge.
            if (!isSinglePlayer)
            {
                canvas.drawARGB(255, 0, 0, 64);

                rWhole.left=layoutMarginX;
                rWhole.top=layoutMarginY;
                rWhole.right=sx-layoutMarginX;
                rWhole.bottom=sy-layoutMarginY;

                mPaintFill.setColor(0xff000000);
                canvas.drawRoundRect(rWhole, layoutMarginX, layoutMarginY,mPaintFill);
            }

            float xText=1;
            // 88 units scaled by textWHFactor; the outline scales with canvas height, for example
            // 7*1600/800 = 14.
            float textSize1 = this.textWHFactor*88;
            
            paintBold.setTextSize(textSize1*xText);
            paintBold.setTextScaleX(1.f/xText);
            float fOutlineIn=7*sy/gameSize.y;
            float textX = sx/2;
            float textY = sy/3;
            
            String info= CoreGame.getString(R.string.game_gameover);
            // Alternates red and yellow as the counter changes parity.
            int textColor = iRestartCounter%2==0 ? 0xffff0000 : 0xffffff00;
            if (!isSinglePlayer)
            {
                // Black glyphs with a blinking coloured rim, since colLight is the rim colour.
                drawBigText(canvas, info, textX,textY,fOutlineIn, 0, 0xff000000,textColor, 0);
            }

            
            // The restart hint appears only once the counter passes 5.
            if (iRestartCounter>5)
            {
                // textWHFactor is applied a second time here; at factor 1 the size drops from 88
                // to 67.76.
                textSize1 = 0.77f*textSize1*this.textWHFactor;

                paintBold.setTextSize(textSize1*xText);
                textY = sy*4/6;
                info=CoreGame.getString(R.string.game_touch_to_restart);
                textColor = iRestartCounter%2==0 ? 0xffff0000 : 0xff00ff00;

                drawBigText(canvas, info, textX,textY,fOutlineIn, 0, 0xff000000,textColor, 0);
                
            }
            
        }

    }

    /**
     * Static and null-tolerant: returns false until CoreGame has a state object.
     */
    public static boolean isGameRunning() {
        final GameState gameState = CoreGame.state();
        if (gameState != null)
            return gameState.isGameRunning();
        return false;
    }

}
