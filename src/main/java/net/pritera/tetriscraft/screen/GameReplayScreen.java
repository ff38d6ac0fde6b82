/*
 * Plays back a recorded game as a timed sequence of board frames, drawn with a supplied Painter
 * and controlled by mouse, keyboard and focus navigation. Each render first advances a millisecond
 * position from the system clock at the selected speed, then rebuilds the layout and the
 * navigation targets, then draws. The frame shown is the last one at or before that position,
 * found by binary search. Seeking, toggling, dragging the timeline and key handling all go through
 * the same position, playing flag and clock fields. Because the clock is reset on each change of
 * state, time that passed while paused or dragging is never counted later.
 */
package net.pritera.tetriscraft.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Client-side playback of a locally recorded game replay. */
public final class GameReplayScreen extends Screen {
    private static final int KEY_ESCAPE=41,KEY_ENTER=40,KEY_TAB=43,KEY_RIGHT=79,KEY_LEFT=80,KEY_HOME=74,KEY_END=77,
            KEY_SPACE=44,KEY_NUMPAD_ENTER=88;
    /**
     * Playback multipliers applied to elapsed wall-clock time; speedIndex selects one and the
     * Speed button cycles through them in order, wrapping from the last back to the first.
     */
    private static final int[] SPEEDS={1,2,4,8};
    private static final DateTimeFormatter DATE_FORMAT=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Screen parent;
    /**
     * The frame list is copied once here and then searched by timeMs, so the search expects frames
     * in ascending time order.
     */
    private final LocalGameReplays.Replay replay;private final Painter painter;private final List<LocalGameReplays.Frame> frames;
    private final MenuButtonNavigation navigation=new MenuButtonNavigation();
    private final long durationMs;
    /**
     * frameIndex starts at -1 so the first updateFrame always stores a frame; lastClockNanos of 0
     * means the clock has not started yet, and advancePlayback then adds no time.
     */
    private double positionMs;private long lastClockNanos;private int frameIndex=-1,speedIndex;
    /**
     * heldActivationKey holds the activation key that is down, so key repeat does not toggle
     * again; resumeAfterDrag holds whether playback was running when a timeline drag began.
     */
    private boolean playing,draggingTimeline,resumeAfterDrag;private int heldActivationKey=-1;
    /**
     * Set by activate to drive the short pressed animation drawn by drawButton.
     */
    private MenuButtonNavigation.Bounds pressedButton;private long pressedUntilNanos;
    private LocalGameReplays.Frame currentFrame;
    private Layout layout;

    public GameReplayScreen(Screen parent,LocalGameReplays.Replay replay,Painter painter){
        super(Component.literal("Local replay"));this.parent=Objects.requireNonNull(parent,"parent");this.replay=Objects.requireNonNull(replay,"replay");
        this.painter=Objects.requireNonNull(painter,"painter");frames=List.copyOf(replay.frames());
        // The duration is the larger of the recorded duration and the last frame's time, floored
        // at zero; for example, metadata of 0 and a last frame at 12000 give 12000.
        long lastFrame=frames.isEmpty()?0:frames.getLast().timeMs();durationMs=Math.max(0,Math.max(replay.meta().durationMs(),lastFrame));
        // Playback starts at position 0 only when there is something to play; the first
        // updateFrame call then selects the earliest frame.
        playing=!frames.isEmpty()&&durationMs>0;updateFrame();
    }

    public Screen parentForPresence(){return parent;}
    /**
     * Restarting the clock here keeps time from before the screen opened out of the first advance.
     */
    @Override protected void init(){lastClockNanos=System.nanoTime();updateLayout();registerNavigation();}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mouseX,int mouseY,float delta){
        // Each render advances playback and rebuilds the layout and navigation before drawing, so
        // window resizes and position changes show on the same frame.
        advancePlayback();updateLayout();registerNavigation();g.fill(0,0,width,height,0xED111111);
        int margin=layout.margin();float titleScale=physicalTextScale(4);
        drawCentered(g,painter.text("Local replay"),width/2,margin,width-margin*2,titleScale,0xFFE8DFB9);
        float subtitleScale=physicalTextScale(2);
        String meta=replay.meta().playerName()+"  ·  "+displayMode(replay.meta().mode())+"  ·  "+recordedDate(replay.meta().startedAt());
        drawCentered(g,meta,width/2,margin+scaled(44),width-margin*2,subtitleScale,0xFFB8B8B8);
        if(currentFrame==null) drawCentered(g,painter.text("Replay unavailable"),width/2,height/2,width-margin*2,physicalTextScale(3),0xFFB8B8B8);
        else{drawBoard(g,currentFrame);drawDetails(g,currentFrame);}
        // The enabled flags match registerNavigation: Play needs frames and a positive duration,
        // Speed and Restart need frames, and Back is always enabled.
        drawTimeline(g,mouseX,mouseY);drawButton(g,layout.play(),painter.text(playing?"Pause":"Play"),mouseX,mouseY,!frames.isEmpty()&&durationMs>0);
        drawButton(g,layout.speed(),painter.text("Speed: "+SPEEDS[speedIndex]+"x"),mouseX,mouseY,!frames.isEmpty());
        drawButton(g,layout.restart(),painter.text("Restart replay"),mouseX,mouseY,!frames.isEmpty());
        drawButton(g,layout.back(),painter.text("Back"),mouseX,mouseY,true);
        drawCentered(g,painter.text("Local recording; not a verified result"),width/2,height-margin-scaled(16),width-margin*2,physicalTextScale(2),0xFF999999);
    }

    private void drawBoard(GuiGraphicsExtractor g,LocalGameReplays.Frame frame){
        int boardX=layout.boardX(),boardY=layout.boardY(),cell=layout.cell();
        int boardW=frame.width()*cell,boardH=frame.height()*cell;int border=Math.max(1,scaled(3));
        g.fill(boardX-border,boardY-border,boardX+boardW+border,boardY+boardH+border,0xFFB8B8B8);
        g.fill(boardX,boardY,boardX+boardW,boardY+boardH,0xFF101010);
        // Grid lines are capped at an eighth of a cell, so on a 16-pixel cell they are at most 2
        // wide.
        int lineThickness=Math.max(1,Math.min(scaled(2),cell/8));
        for(int i=1;i<frame.width();i++) g.fill(boardX+i*cell,boardY,boardX+i*cell+lineThickness,boardY+boardH,0xFF242424);
        for(int i=1;i<frame.height();i++) g.fill(boardX,boardY+i*cell,boardX+boardW,boardY+i*cell+lineThickness,0xFF242424);
        // Locked cells are drawn first and active-piece cells over them, so the moving piece
        // covers whatever it overlaps.
        drawCells(g,frame.cells(),frame.width(),frame.height(),boardX,boardY,cell);
        drawCells(g,frame.activeCells(),frame.width(),frame.height(),boardX,boardY,cell);
    }

    private void drawCells(GuiGraphicsExtractor g,int[] cells,int width,int height,int x,int y,int cell){
        // Entries beyond width*height are ignored and zero means empty; index i sits at column
        // i%width and row i/width, so with width 10, index 23 is column 3, row 2.
        int count=Math.min(cells.length,width*height);
        for(int i=0;i<count;i++) if(cells[i]!=0) painter.drawCell(g,x+(i%width)*cell,y+(i/width)*cell,cell,cells[i]);
    }

    private void drawDetails(GuiGraphicsExtractor g,LocalGameReplays.Frame frame){
        int x=layout.sideX(),y=layout.boardY(),width=layout.sideWidth();float scale=physicalTextScale(3);
        // The row spacing is capped at a seventh of the board height, leaving room below four stat
        // rows for the previews and the two status lines.
        int rowStep=Math.max(1,Math.min(scaled(40),layout.boardHeight()/7));
        String[] rows={"Score: "+frame.score(),"Level: "+frame.level(),"Lines: "+frame.lines(),"Combo: "+frame.combo()};
        for(int i=0;i<rows.length;i++) {
            String row=painter.text(rows[i]);
            // The text scale is also capped so one line plus 2 pixels fits the row step; the score
            // row gets its own color.
            drawText(g,row,x,y+i*rowStep,width,Math.min(scale,(float)rowStep/Math.max(1,font.lineHeight+2)),i==0?0xFFE6D46D:0xFFE0E0E0);
        }
        // Preview cells are sized so two 4-cell boxes and the gap fit the side width: a width of
        // 200 with a gap of 16 gives 23, and this is then capped at the board cell size.
        int gap=Math.max(1,scaled(16));int preview=Math.max(1,Math.min(layout.cell(),(width-gap)/8));
        int boxSize=preview*4,previewY=y+rowStep*4+scaled(12);int labelGap=scaled(28);
        // Previews are drawn only when they end above the two status lines drawn near the bottom
        // of the board.
        if(previewY+labelGap+boxSize+scaled(42)<=y+layout.boardHeight()){
            drawText(g,painter.text("Next"),x,previewY,boxSize,physicalTextScale(2),0xFFBBBBBB);
            drawText(g,painter.text("Hold"),x+boxSize+gap,previewY,boxSize,physicalTextScale(2),0xFFBBBBBB);drawPreview(g,frame.nextCells(),x,previewY+labelGap,preview);
            drawPreview(g,frame.holdCells(),x+boxSize+gap,previewY+labelGap,preview);
        }
        // The first matching status wins: finished at the end, then the frame's own paused flag,
        // then the playback state.
        String status=positionMs>=durationMs&&!playing?"Replay finished":frame.paused()?"Game paused":playing?"Playing":"Paused";
        drawText(g,painter.text(status),x,y+layout.boardHeight()-scaled(52),width,physicalTextScale(2),0xFFCECFB8);
        drawText(g,painter.text(replay.meta().complete()?"Complete replay":"Partial replay"),x,y+layout.boardHeight()-scaled(26),width,physicalTextScale(2),0xFF888888);
    }

    private void drawPreview(GuiGraphicsExtractor g,int[] cells,int x,int y,int cell){
        int border=Math.max(1,scaled(2));int size=cell*4;g.fill(x-border,y-border,x+size+border,y+size+border,0xFF707070);
        g.fill(x,y,x+size,y+size,0xFF151515);drawCells(g,cells,4,4,x,y,cell);
    }

    private void drawTimeline(GuiGraphicsExtractor g,int mouseX,int mouseY){
        MenuButtonNavigation.Bounds timeline=layout.timeline();float labelScale=physicalTextScale(2);
        String label=formatTime((long)positionMs)+" / "+formatTime(durationMs);
        drawCentered(g,label,width/2,timeline.y()-scaled(26),timeline.width(),labelScale,0xFFCFCFCF);
        int centerY=timeline.y()+timeline.height()/2;int railHeight=Math.max(1,scaled(4));
        int knobWidth=Math.max(2,scaled(12));int knobRange=Math.max(1,timeline.width()-knobWidth);
        // The knob moves across the width minus its own width; with a width of 400 and a knob of
        // 12, half progress puts it 194 pixels in.
        int knobX=timeline.x()+(int)Math.round(knobRange*progress());
        boolean focused=navigation.isFocused(timeline);boolean hovered=timeline.contains(mouseX,mouseY);
        g.fill(timeline.x(),centerY-railHeight,timeline.x()+timeline.width(),centerY+railHeight,0xFF343434);
        // The filled part of the rail ends at the knob's center.
        g.fill(timeline.x(),centerY-railHeight,knobX+knobWidth/2,centerY+railHeight,0xFFB8C69C);
        MinecraftButtonStyle.draw(g::fill,knobX,timeline.y(),knobWidth,timeline.height(),Math.max(1,scaled(2)),
                hovered,focused,draggingTimeline,durationMs>0);
        if(focused){
            int outline=Math.max(1,scaled(1));
            g.fill(timeline.x(),timeline.y()-outline,timeline.x()+timeline.width(),timeline.y(),0xFFC6C6C6);
            g.fill(timeline.x(),timeline.y()+timeline.height(),timeline.x()+timeline.width(),timeline.y()+timeline.height()+outline,0xFFC6C6C6);
        }
    }

    private void drawButton(GuiGraphicsExtractor g,MenuButtonNavigation.Bounds rect,
                             String label,int mouseX,int mouseY,boolean enabled){
        int border=Math.max(1,Math.min(scaled(4),Math.max(1,rect.height()/8)));
        // Layout rebuilds create new Bounds objects on each frame, so the pressed button is
        // matched with equals rather than by identity.
        boolean activationAnimation=rect.equals(pressedButton)&&System.nanoTime()<pressedUntilNanos;
        MinecraftButtonStyle.draw(g::fill,rect.x(),rect.y(),rect.width(),rect.height(),border,
                enabled&&rect.contains(mouseX,mouseY),enabled&&navigation.isFocused(rect),
                enabled&&activationAnimation,enabled);
        int maxWidth=Math.max(1,rect.width()-border*6);float desired=Math.min(physicalTextScale(3),
                (float)Math.max(1,rect.height()-border*6)/Math.max(1,font.lineHeight));
        float scale=fitScale(label,maxWidth,desired);int textWidth=Math.round(font.width(label)*scale);
        int textHeight=Math.round(font.lineHeight*scale);
        int textX=rect.x()+(rect.width()-textWidth)/2;
        // While pressed, the label moves down by one border width along with the pressed button
        // style.
        int textY=rect.y()+(rect.height()-textHeight)/2+(activationAnimation?border:0);
        drawRawText(g,label,textX,textY,scale,MinecraftButtonStyle.textColor(enabled));
    }

    private void drawText(GuiGraphicsExtractor g,String text,int x,int y,int width,float requestedScale,int color){
        float scale=fitScale(text,width,requestedScale);
        drawRawText(g,text,x,y,scale,color);
    }

    private void drawCentered(GuiGraphicsExtractor g,String text,int centerX,int y,int maxWidth,float requestedScale,int color){
        float scale=fitScale(text,maxWidth,requestedScale);
        int textWidth=Math.round(font.width(text)*scale);
        drawRawText(g,text,centerX-textWidth/2,y,scale,color);
    }

    private void drawRawText(GuiGraphicsExtractor g,String text,int x,int y,float scale,int color) {
        // The push and pop pair keeps this text's translation and scale from affecting later
        // drawing.
        g.pose().pushMatrix();g.pose().translate(x,y);g.pose().scale(scale,scale);
        g.text(font,text,0,0,color,true);g.pose().popMatrix();
    }

    private float fitScale(String text,int maxWidth,float requestedScale){
        // The scale is the requested one, floored at 0.01, or less if needed so the text fits
        // maxWidth.
        float fitted=Math.min(Math.max(0.01f,requestedScale),
                (float)Math.max(1,maxWidth)/Math.max(1,font.width(text)));
        // The scale is rounded down to a multiple of 1/guiScale so glyphs land on whole physical
        // pixels; with a scale of 3, a fit of 0.9 becomes 2/3, and the small epsilon keeps float
        // error from losing a step.
        int scale=guiScale();float pixelAligned=(float)Math.floor(fitted*scale+0.0001f)/scale;
        // When rounding would reach zero, as with 0.2 at a scale of 3, the unrounded fit is used
        // so the text still shows.
        return pixelAligned>0?pixelAligned:fitted;
    }

    private void updateLayout(){
        int margin=Math.max(2,Math.min(scaled(24),Math.min(width,height)/18));
        int gap=Math.max(2,scaled(16));int buttonHeight=Math.max(10,scaled(48));
        int contentWidth=Math.max(4,Math.min(width-margin*2,scaled(880)));
        int left=(width-contentWidth)/2;int gapAllowance=Math.min(gap,Math.max(1,contentWidth/24));
        // Controls sit one button height above the footer text, and the timeline sits above the
        // controls.
        int buttonWidth=Math.max(1,(contentWidth-gapAllowance*3)/4);int controlsY=height-margin-scaled(36)-buttonHeight;
        int timelineHeight=Math.max(4,scaled(18));int timelineY=controlsY-scaled(38);
        int boardTop=margin+scaled(90);
        // With no frame, a 10 by 20 board is assumed for sizing.
        int availableHeight=Math.max(1,timelineY-scaled(42)-boardTop);int frameWidth=currentFrame==null?10:Math.max(1,currentFrame.width());
        int frameHeight=currentFrame==null?20:Math.max(1,currentFrame.height());
        int sideWidth=Math.max(12,Math.min(scaled(320),(width-margin*2)/3));int sideGap=Math.max(2,scaled(28));
        int maxBoardWidth=Math.max(1,width-margin*2-sideWidth-sideGap);int scale=guiScale();
        // The cell is first worked out in physical pixels and capped at 48 so the snapping below
        // works on real pixel sizes.
        int cell=Math.max(1,Math.min(48,Math.min(availableHeight*scale/frameHeight,maxBoardWidth*scale/frameWidth)));
        // Snap the physical cell size to a multiple of 12, or else of 4, when that loses at most 10%.
        int harmonized=cell/12*12;
        if(harmonized<=0||harmonized<cell*0.9f){
            harmonized=cell/4*4;
        }
        if(harmonized>0&&harmonized>=cell*0.9f) {
            cell=harmonized;
        }
        // The result goes back to GUI units and is capped again so the board fits: at a scale of
        // 2, a height of 300 and 20 rows, 30 snaps to 28, becomes 14, and stays under 300/20=15.
        cell=Math.max(1,Math.min(cell/scale,Math.min(availableHeight/frameHeight,maxBoardWidth/frameWidth)));
        int boardWidth=frameWidth*cell,boardHeight=frameHeight*cell;
        // The board and the side panel are centered together as one group, but never start left of
        // the margin.
        int groupWidth=boardWidth+sideGap+sideWidth;int boardX=Math.max(margin,(width-groupWidth)/2);
        int boardY=boardTop+Math.max(0,(availableHeight-boardHeight)/2);
        // The fourth button takes the rest of the content width, so the row ends exactly at the
        // content edge despite integer division.
        layout=new Layout(margin,boardX,boardY,cell,boardHeight,boardX+boardWidth+sideGap,sideWidth,
                new MenuButtonNavigation.Bounds(left,timelineY,contentWidth,timelineHeight),
                new MenuButtonNavigation.Bounds(left,controlsY,buttonWidth,buttonHeight),
                new MenuButtonNavigation.Bounds(left+buttonWidth+gapAllowance,controlsY,buttonWidth,buttonHeight),
                new MenuButtonNavigation.Bounds(left+(buttonWidth+gapAllowance)*2,controlsY,buttonWidth,buttonHeight),
                new MenuButtonNavigation.Bounds(left+(buttonWidth+gapAllowance)*3,controlsY,
                        contentWidth-(buttonWidth+gapAllowance)*3,buttonHeight));
    }

    private void registerNavigation(){
        // Controls are registered between beginFrame and endFrame each frame, and only when
        // usable, so disabled buttons are never hit or focused.
        navigation.beginFrame("local-replay");
        if(!frames.isEmpty()) {
            if(durationMs>0){register(layout.timeline());register(layout.play());}
            register(layout.speed());register(layout.restart());
        }
        register(layout.back());navigation.endFrame();
    }

    private void register(MenuButtonNavigation.Bounds bounds){navigation.register(bounds.x(),bounds.y(),bounds.width(),bounds.height());}

    private void advancePlayback(){
        long now=System.nanoTime();
        // The check for a zero clock skips the gap before the first clock start; dragging freezes
        // the position so the mouse alone controls it.
        if(lastClockNanos!=0 && playing && !draggingTimeline){
            // Elapsed nanoseconds become milliseconds and are scaled by speed: 16 ms at 4x moves
            // 64 ms. Playback stops on reaching the end.
            double delta=Math.max(0,now-lastClockNanos)/1_000_000.0;
            positionMs=Math.min(durationMs,positionMs+delta*SPEEDS[speedIndex]);if(positionMs>=durationMs) playing=false;
        }
        // The clock is reset even when paused, so paused time is never added later.
        lastClockNanos=now;updateFrame();
    }

    private void updateFrame(){
        if(frames.isEmpty()){currentFrame=null;frameIndex=-1;return;}
        // Binary search for the last frame at or before the current position.
        long target=(long)positionMs;int left=0,right=frames.size()-1;
        // Rounding middle up keeps the loop going when left and right are neighbours; if every
        // frame lies after the target, left stays 0 and the first frame is shown.
        while(left<right){int middle=left+(right-left+1)/2;if(frames.get(middle).timeMs()<=target)left=middle;else right=middle-1;}
        if(frameIndex!=left){frameIndex=left;currentFrame=frames.get(left);}
    }

    /**
     * Clamps to the duration, stops at the end, and restarts the clock so the seek does not count
     * the time before it.
     */
    private void seek(double timeMs){positionMs=Math.max(0,Math.min(durationMs,timeMs));if(positionMs>=durationMs)playing=false;lastClockNanos=System.nanoTime();updateFrame();}

    private void seekFromMouse(double mouseX){
        MenuButtonNavigation.Bounds timeline=layout.timeline();int knobWidth=Math.max(2,scaled(12));
        int knobRange=Math.max(1,timeline.width()-knobWidth);
        // This reverses the knob placement in drawTimeline, subtracting half the knob so the
        // cursor lands on the knob's center; positions outside the rail clamp to 0 or 1.
        double progress=Math.max(0,Math.min(1,(mouseX-timeline.x()-knobWidth/2.0)/knobRange));seek(durationMs*progress);
    }

    private double progress(){return durationMs<=0?0:Math.max(0,Math.min(1,positionMs/durationMs));}
    /**
     * Advancing first credits time at the old state; pressing play at the end starts again from
     * zero.
     */
    private void togglePlayback(){advancePlayback();if(frames.isEmpty()||durationMs<=0)return;if(!playing&&positionMs>=durationMs)seek(0);playing=!playing;lastClockNanos=System.nanoTime();}
    private void activate(MenuButtonNavigation.Bounds target){
        // Targets other than the four buttons fall through to the final return, so they get
        // neither an action nor a click sound, though the pressed animation is still set.
        if(target==null)return;pressedButton=target;pressedUntilNanos=System.nanoTime()+120_000_000L;
        if(target.equals(layout.play())) togglePlayback();
        else if(target.equals(layout.speed())){advancePlayback();speedIndex=(speedIndex+1)%SPEEDS.length;}
        else if(target.equals(layout.restart())){seek(0);playing=!frames.isEmpty()&&durationMs>0;}
        else if(target.equals(layout.back())) onClose();else return;
        if(minecraft!=null)minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK,1.0f));
    }

    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){
        // Only button 1 is handled here; other buttons go straight to the superclass.
        if(event.button()!=1)return super.mouseClicked(event,doubleClick);
        // Layout and navigation are rebuilt first so hit testing uses the current window size.
        advancePlayback();updateLayout();registerNavigation();int mouseX=(int)event.x(),mouseY=(int)event.y();
        if(durationMs>0&&layout.timeline().contains(mouseX,mouseY)){
            // Dragging pauses playback and records whether to resume when the button is released.
            navigation.focusAt(mouseX,mouseY);draggingTimeline=true;resumeAfterDrag=playing;playing=false;
            seekFromMouse(event.x());return true;
        }
        MenuButtonNavigation.Bounds button=navigation.buttonAt(mouseX,mouseY);
        if(button!=null){navigation.focusAt(mouseX,mouseY);activate(button);return true;}
        navigation.clearFocus();return super.mouseClicked(event,doubleClick);
    }
    @Override public boolean mouseDragged(MouseButtonEvent event,double dragX,double dragY){
        if(event.button()==1&&draggingTimeline){seekFromMouse(event.x());return true;}
        return super.mouseDragged(event,dragX,dragY);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event){
        // Playback resumes after a drag only if it was running and the drag did not end at the
        // finish.
        if(event.button()==1&&draggingTimeline){seekFromMouse(event.x());draggingTimeline=false;playing=resumeAfterDrag&&positionMs<durationMs;resumeAfterDrag=false;lastClockNanos=System.nanoTime();return true;}
        return super.mouseReleased(event);
    }
    @Override public boolean keyPressed(KeyEvent event){
        int key=event.key();
        if(key==KEY_ESCAPE){onClose();return true;}if(key==KEY_TAB){navigation.moveFocus(event.hasShiftDown());return true;}
        // Arrow keys seek 5 seconds, or 30 with Shift, clamped to the replay by seek.
        if(key==KEY_LEFT||key==KEY_RIGHT){advancePlayback();seek(positionMs+(key==KEY_RIGHT?1:-1)*(event.hasShiftDown()?30_000L:5_000L));return true;}
        if(key==KEY_HOME||key==KEY_END){seek(key==KEY_HOME?0:durationMs);return true;}
        if(key==KEY_SPACE||key==KEY_ENTER||key==KEY_NUMPAD_ENTER) {
            // Repeats of a held activation key are consumed without action until keyReleased
            // clears it.
            if(heldActivationKey==key)return true;heldActivationKey=key;
            MenuButtonNavigation.Bounds target=navigation.focus();
            // With no focus, or with the timeline focused, activation keys toggle playback.
            if(target==null||target.equals(layout.timeline())) togglePlayback();
            else activate(target);
            return true;
        }
        return super.keyPressed(event);
    }
    @Override public boolean keyReleased(KeyEvent event){
        if(heldActivationKey==event.key()){heldActivationKey=-1;return true;}return super.keyReleased(event);
    }
    @Override public boolean isPauseScreen(){return false;}
    /**
     * Playback and dragging are stopped before the parent screen is shown again.
     */
    @Override public void onClose(){playing=false;draggingTimeline=false;if(minecraft!=null)minecraft.gui.setScreen(parent);}

    /**
     * The scale is floored at 1, which keeps divisions by it safe.
     */
    private int guiScale(){return minecraft==null?1:Math.max(1,minecraft.getWindow().getGuiScale());}
    /**
     * Converts physical pixels to GUI units, at least 1: 44 at a scale of 3 gives 15.
     */
    private int scaled(int physicalPixels){return Math.max(1,Math.round((float)physicalPixels/guiScale()));}
    private float physicalTextScale(int physicalFontPixels){return (float)Math.max(1,physicalFontPixels)/guiScale();}

    private String displayMode(String mode){
        String value=mode==null?"":mode;int colon=value.indexOf(':');
        // A mode such as "public:40lines" splits into the base "public" and the name "40lines";
        // without a colon the base is empty and the whole value is the name.
        String base=colon<0?"":value.substring(0,colon);String name=colon<0?value:value.substring(colon+1);
        String label=painter.text(switch(name.toLowerCase(Locale.ROOT)){
            case "standard"->"Standard";case "40lines","40 lines","lines"->"40 Lines";
            case "garbage"->"Garbage";default->name;
        });
        // Known bases add a prefix to the label; any other base shows the label alone.
        return switch(base){case "public"->painter.text("Public match")+" · "+label;
            case "private"->painter.text("Private room")+" · "+label;
            case "custom"->painter.text("Custom")+" · "+label;default->label;};
    }

    private static String recordedDate(String value){
        // An ISO instant is shown in the local time zone; null or unparseable values fall back to
        // their first 24 characters, or to empty for null.
        try{return DATE_FORMAT.format(Instant.parse(value).atZone(ZoneId.systemDefault()));}
        catch(DateTimeParseException | NullPointerException ignored){
            return value==null?"":value.substring(0,Math.min(24,value.length()));
        }
    }
    private static String formatTime(long milliseconds){
        long safe=Math.max(0,milliseconds);long seconds=safe/1000;
        // Hour-long times add an hour field: 3723456 ms shows as 1:02:03.456, and 65000 ms as
        // 1:05.000.
        if(seconds>=3600)return String.format(Locale.ROOT,"%d:%02d:%02d.%03d",seconds/3600,(seconds/60)%60,seconds%60,safe%1000);
        return String.format(Locale.ROOT,"%d:%02d.%03d",seconds/60,seconds%60,safe%1000);
    }

    /**
     * Supplied by the caller: text turns English keys into display strings, and drawCell draws one
     * block of a nonzero type at the given position and unit size.
     */
    public interface Painter {
        String text(String key);
        void drawCell(GuiGraphicsExtractor g,int x,int y,int unit,int typeId);
    }
    /**
     * Rebuilt by updateLayout on each render and each mouse click; every draw and hit test reads
     * from the latest copy.
     */
    private record Layout(int margin,int boardX,int boardY,int cell,int boardHeight,int sideX,int sideWidth,
                          MenuButtonNavigation.Bounds timeline,MenuButtonNavigation.Bounds play,
                          MenuButtonNavigation.Bounds speed,MenuButtonNavigation.Bounds restart,
                          MenuButtonNavigation.Bounds back){}
}
