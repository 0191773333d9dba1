/*
 * Full-screen MIDP canvas that records key presses and releases in MainMidlet's key state and
 * hands each paint to the game engine, or to a loading frame while no engine exists. applySettings
 * reads preferences that can add two blank soft-key commands, swap their meaning and shrink or
 * center the drawable area; the static screenWidth, screenHeight and currentGraphics it leaves are
 * shared with the drawing code. Hiding the canvas clears keys, may pause and silences sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {

    private boolean commandsSwapped = false;
    private Command okCommand,cancelCommand;
    private int offsetX,offsetY;
    private boolean clipToScreen=false;

    public static int screenWidth,screenHeight;
    public static Graphics currentGraphics;
    public final void applySettings(){
        clipToScreen = MainMidlet.getBoolPref("CLIP", clipToScreen);
        if (MainMidlet.getBoolPref("CL", false)) {
            commandsSwapped = MainMidlet.getBoolPref("CLLG", commandsSwapped);
            okCommand = new Command(" ", Command.OK, 1);
            cancelCommand = new Command(" ", Command.SCREEN, 2);
            addCommand(okCommand);
            addCommand(cancelCommand);
            setCommandListener(this);
            MainMidlet.sleepBriefly();
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        // EW and EH override the drawing size. If either differs from the real size, clipping is
        // forced on; only when both differ is the area centered, e.g. a 240-wide screen with EW
        // 176 gives offsetX (240-176)>>1 = 32. When only one differs the offsets keep their
        // previous values.
        int eW = MainMidlet.getIntPref("EW", screenWidth), eH = MainMidlet.getIntPref("EH", screenHeight);
        if(eW!=screenWidth || eH!=screenHeight){
            clipToScreen=true;
            if(eW!=screenWidth && eH!=screenHeight){
                offsetX=(screenWidth-eW)>>1;
                offsetY=(screenHeight-eH)>>1;
            }
            screenHeight=eH;
            screenWidth=eW;
        }
    }
    public GameCanvas() {
        setFullScreenMode(true);
    }
    /**
     * serviceRepaints blocks until the queued paint has run, so the screen is current when this
     * returns.
     */
    public final void refreshScreen(){
        repaint();
        serviceRepaints();
    }
    /**
     * The whole URL is lowercased first; any exception yields false, otherwise the platform's
     * result is returned.
     */
    public static boolean openUrl(String url) {
        try {
            return MainMidlet.instance.platformRequest(url.toLowerCase());
        } catch (Exception ex) {
        }
        return false;
    }
    public final void commandAction(Command c, Displayable disp) {
        // Without CLLG, OK maps to softLeftKey3 and the other command to softRightKey3. CLLG
        // reverses this.
        if ((c == okCommand && commandsSwapped==false) || (c == cancelCommand && commandsSwapped==true)) {
            MainMidlet.setKeyState(MainMidlet.softLeftKey3, true);
        } else if ((c == okCommand && commandsSwapped==true) || (c == cancelCommand && commandsSwapped==false)) {
            MainMidlet.setKeyState(MainMidlet.softRightKey3, true);
        }
    }

    public final void paint(Graphics g) {
        currentGraphics=g;
        if( clipToScreen) {
            // translate is relative, so subtracting the current translation puts the origin
            // exactly at the offset even if the Graphics arrives already translated.
            if( (offsetX|offsetY) != 0 )
                g.translate( offsetX-g.getTranslateX(), offsetY-g.getTranslateY() );
            g.setClip(0,0, screenWidth, screenHeight );
        }
        if (MainMidlet.gameEngine != null) {
            MainMidlet.gameEngine.paintScreen();
            return;
        }
        MainMidlet.drawLoadingFrame();
    }
    public final void keyPressed(int keyCode) {
        MainMidlet.setKeyState(keyCode, true);
    }
    public final void keyReleased(int keyCode) {
        MainMidlet.setKeyState(keyCode, false);
    }
    public final void showNotify() {
        MainMidlet.paused = false;
    }
    public final void hideNotify() {
        MainMidlet.clearKeys();
        // SN decides whether hiding pauses the game; without the preference it does.
        MainMidlet.paused = MainMidlet.getBoolPref("SN", true);
        if (MainMidlet.gameEngine != null) {
            StarGame.silence();
        }
    }
    public final void sizeChanged(int w, int h) {

    }
    public final void pointerPressed(int x, int y) {
    }
    public final void pointerReleased(int x, int y) {
        MainMidlet.clearKeys();
    }
    public final void pointerDragged(int x, int y) {
    }
}
