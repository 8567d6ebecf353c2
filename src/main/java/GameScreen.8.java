import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen 
  extends GameCanvas  
  implements Runnable, CommandListener
{

  private static int[] keyQueue;

  private static int scrWidth;
  private static int scrHeight;

  private static byte[] iendTag;

  private static int frameWidth;

  private static byte[] scratchBuffer = new byte[84868];
  private static int bufferLength;

  private static Font largeFont = Font.getFont(64, 1, 16);

  private static int textColor;

  private static int bufferOffset;

  // Timers
  private static int elapsedTicks;
  private static int accumulatedDelta;
  private static int frameDelta;

  // Touch screen input vars
  private static int dragStartX;
  private static int pointerX;
  private static int pointerY;

  private static int keyedOffset;
  private static int boardRight;

  // Text labels for the menus and screens.
  private static String[] labels = new String[102];

  private static int canvasHeight;
  private static int keyQueueCount = 0;

  // Full-screen graphic
  private static Graphics graphics2;

  private static int canvasWidth;

  // Board items, ten values per item:
  //   [0]-> type (items of type 0 and 4 are not drawn)
  //   [1]-> x position
  //   [2]-> y position
  //   [3]-> sprite
  //   [5]-> row
  private static int[] dirtyFlags;

  // Moving actors, eight values per actor:
  //   [0]-> current x-position
  //   [1]-> row
  //   [2]-> x-target
  //   [3]-> speed/direction of move (positive: right, negative: left)
  //   [4]-> current sprite
  //   [5]-> elapsedTicks when the sprite is to change
  //   [6]-> index of the carried board item, if any (-1 otherwise)
  //   [7]-> state (0: inactive)
  private static int[] ghostActors;

  // Hint popup
  private static int nextWaveTime;
  private static int animEnd;
  private static int animColor;

  // Level map
  private static int deadline;
  private static int animFrame;
  private static int abortFlag;
  private static boolean canScroll;
  private static int autoAdvanceTime;
  private static int currentLevel;
  private static int displayLevel;
  private static int lockUntil;
  private static int lastEventTime;
  private static int hoverFrames;

  // Dialog
  private static int dialogEndTime;
  private static String dialogText;
  private static int dialogValue;
  private static int dialogExpire;
  private static int dialogMode;
  private static int rewardTotal;
  private static int bubbleOffset;
  private static int stateChangeTime;
  private static int rewardStep;

  private static int displayedCount;

  private static int boardLeft;

  // World data, twelve values per world:
  //   [0]-> x position on the map
  //   [1]-> y position on the map
  //   [8]-> sprite whose size sets the reward range
  //   [11]-> reward step (computed when not positive)
  private static int[] cellMap;

  private static int currentScore2;

  // Game state
  private static int levelNumber;
  private static int gameState;
  private static int bonusCount3;
  private static int lastPlayableLevel;

  private static boolean autoAdvance;
  private static boolean bonusAvailable;
  private static boolean pendingRedraw;

  // Game Field X Offset
  private static int cameraOffset;


  static {
    iendTag = "IEND".getBytes();
  }


  /*
   * Graphics
   * ----------------------------------------------------------------------
   */

  private static void drawBoard() {
    int level;
    int i;
    int c;
    int n;
    int idx;
    int iBase;
    int iterBoard;
    int carried;
    int hgt;

    // Already drawn first row
    boolean firstRow = true;
    int r = 0;

    // Backdrop of the current world
    iBase = 198 + (1 + (levelNumber - 1) / 5) - 1;

    // Bottom edge of the backdrop; its top stays at or below 476
    hgt = 610;
    // Keeps the backdrop top at or below 476: with a sprite height of 200, 610-200 = 410 < 476, so
    // the bottom moves to 676.
    if (610 - levelSize(iBase) < 476) {
      hgt = 476 + levelSize(iBase);
    }


    // Draw the board row by row.
    while (r < 32) {
      level = dirtyFlags[r * 10 + 5];
      // Screen y of the row being drawn, from the row value stored in field [5] of the row's first
      // item.
      i = 168 + (level * 38 >> 18);

      // Draw row items
      do {
        if (dirtyFlags[r*10 + 0] != 4 
          && dirtyFlags[r*10 + 0] != 0) 
        {
          // Board and actor coordinates are fixed-point; "* 38 >> 18" scales them to screen
          // pixels, so 69000 maps to 69000*38>>18 = 10. The same scaling must be used everywhere a
          // position is drawn or hit-tested.
          n = boardLeft + (dirtyFlags[r*10 + 1] * 38 >> 18);
          c = 168 + (dirtyFlags[r*10 + 2] * 38 >> 18);
          drawSprite(dirtyFlags[r*10+3], n, c, 33, 0);
          
        }

        r++;
      } while (r < 32 && dirtyFlags[r*10 + 5] == level);

      // Draw sprites
      iterBoard = hgt-6 - i;
      for (c = 0; c < 14; c++) {
        if (ghostActors[(c<<3) + 1] != level || ghostActors[(c<<3) + 7] == 0){
          continue;
        }

        n = boardLeft + (ghostActors[(c<<3) + 0] * 38 >> 18);
        if (n >= -spriteWidth(ghostActors[(c<<3) + 4])
          && n < 360) 
        {
          // Actors 12 and 13 never get the vertical offset that other actors get near the left
          // edge.
          if (c >= 12 && c < 14) {
            idx = 0;
          } else if (n > 0 && n < 90) {
            // Within 90 pixels of the left edge the actor is raised by a share of the height left
            // above it, shrinking linearly to zero at x = 90.
            idx = iterBoard - n * iterBoard / 90 ;
          } else {
            idx = 0;
          }

          // Heading right
          if (ghostActors[(c<<3) + 0 ] 
            < ghostActors[(c<<3) + 2]) 
          {
              drawSprite(ghostActors[(c<<3) + 4], n, i + idx, 36, 0);
              
          } 
      
          // Heading left, with the carried item
          else if (ghostActors[(c<<3) + 0 ] 
                     > ghostActors[(c<<3) + 2]) 
          {
              
              // A carried item is drawn only while the actor heads left, and only in states 2 and
              // 5; the offsets differ with the carried index and the state.
              if ((carried = ghostActors[(c<<3)+6]) >= 0) {
                if (ghostActors[(c<<3)+7] == 2) {
                  if (carried < 4) {
                    drawSprite(dirtyFlags[(carried*10)+3], 10+n,i + idx, 40, 0);
                  } else {

                      drawSprite(dirtyFlags[(carried*10)+3], 12+n, i + idx - 12, 40, 0);
                  }
                } else if (ghostActors[(c<<3)+7] == 5) {
                  drawSprite(dirtyFlags[(carried*10)+3], 12+n, i + idx - 6, 40, 0);
                } 
              }
              drawSprite(ghostActors[(c<<3) + 4], n, i + idx, 36, 4);
          }
        }
      }   

      // Draw backdrop
      if (firstRow) {
        firstRow = false;
        drawSprite(iBase, 0, hgt, 36, 0);
      }  

    } //end for iterating rows


    // Foreground of the current world
    iBase = 205 + 
            (1+(levelNumber-1)/5)-1;
    drawSprite(iBase,0,hgt-levelSize(iBase),20, 0);
    }

  private static void drawEnemy(int x){
    int gY;
    int gX;
    int carried;
    int spark;

    if(ghostActors[x*8 + 7] == 0){
      return;
    }
    
    // Unlike drawBoard, this subtracts cameraOffset before scaling, so enemies scroll with the
    // field.
    gX = boardLeft + ((ghostActors[x*8 + 0] - cameraOffset) * 38 >> 18);
    gY = 168 + (ghostActors[x*8 + 1] * 38 >> 18);
    
    if ((carried = ghostActors[(x*8)+6]) >= 0) {
      drawSprite(dirtyFlags[(carried*10)+3], 12+3+gX,gY-12, 36, 0);
    }

    if (ghostActors[x*8 + 3] >= 0) {
      drawSprite(ghostActors[x*8 + 4] ,gX,gY, 36, 0);

      // Flickering sparks
      spark = 2 + nextRandom() % 3;
      graphics2.setColor(14462999);
      if (spark == 4) {
        graphics2.fillRect(gX - 3, gY - 3, 1, 1);
      }
      graphics2.fillRect(gX + 2, gY - 1, spark >> 1, 2);
      graphics2.setColor(13276672);
      graphics2.fillRect(gX, gY - spark, 2, 2);
      graphics2.fillRect(gX - 2, gY - (spark >> 1), 1, 1);
    } 
    
    else if (ghostActors[x*8 + 3] < 0) {
      drawSprite(ghostActors[x*8 + 4] ,gX,gY, 36, 4);
    }
  }

  private static void updateEnemies () {


    for (int i = 0; i < 14; i++) {
      if (ghostActors[(i<<3) + 7] 
          == 0)
        {
          continue;
        }
        // Update enemy sprite
        if (elapsedTicks > ghostActors[(i<<3) + 5]){
          int r;
          r = ghostActors[(i<<3) + 4];
          // State 2 cycles sprites 11..14 and state 3 cycles 7..10; other states keep the current
          // sprite.
          if (ghostActors[(i<<3) + 7] == 2 
              && ++r > 14) 
          {
            r = 11;
          }
          if (ghostActors[(i<<3) + 7] == 3 
              && ++r > 10)
          {
            r = 7;
          }
          ghostActors[(i<<3) + 4] = r;
          ghostActors[(i<<3) + 5] = elapsedTicks + 100;
          // Actors faster than 250 swap frames after 50 ticks instead of 100.
          if (ghostActors[(i<<3)+3] > 250) {
            ghostActors[(i<<3)+5] -= 50;
          }
        }
        // Position advances by speed times frame time, so motion does not depend on frame rate.
        ghostActors[(i<<3)] += ghostActors[(i<<3)+3] * frameDelta;
        // The actor turns inactive once it reaches or passes its target in its direction of
        // travel; a speed of 0 never ends it here.
        if (ghostActors[(i<<3)] 
            >= ghostActors[(i<<3)+2] 
            && ghostActors[(i<<3)+3] > 0) 
        {
          ghostActors[(i<<3)+7] = 0;
        }
        if (ghostActors[i << 3] <= ghostActors[(i<<3)+2] 
            && ghostActors[(i<<3)+3] < 0)
        {
          ghostActors[(i<<3)+7] = 0;
        }
    }
  }

  /*
   * Animation 
   --------------------------------------------------------------------- */

  // This method shows the hint of the given type and keeps it for the given
  // duration; unknown types clear the hint.
  private static void showHint(int id, int target) {
    String l;

    // Set before the switch so a known type stays recorded; the default case overwrites it with
    // -1.
    nextWaveTime = id;
    
    switch(id) {
    case 2:
      animColor = 9906698; 
      l = labels[73];
      break;
    case 3:
      animColor = 9906698; 
      l = labels[75];
      break;
    
    case 5:
      animColor = 9906698; 
      l = labels[78];
      break;
    
    default:
      nextWaveTime = -1;
      return;
    }

    drawWrappedBox(1025, l,
                   boardLeft + 19,
                   187,
                   273,
                   234, 8, 8,
                   15, true);
    // The hint stays until accumulatedDelta passes animEnd.
    animEnd = accumulatedDelta + target;


  }

  // This method updates the animation frame of the level map marker.
  private static void updateAnimation(){
    if(elapsedTicks > abortFlag){
      // The marker cycles sprites 284..287 and then jumps back to 284, changing every 150 ticks.
      if(animFrame++ >= 287){
        animFrame = 284;
      }
      abortFlag = elapsedTicks + 150;
    }

    // Reset counter
    if(elapsedTicks > lastEventTime){
      hoverFrames = 0;
    }
  }

  private static void drawLevelMap () {
    int saveLevel;
    int level;
    int next;
    int h;
    int starX;
    int pathDrawn;
    int node;
    int nodeX;
    int nodeY;
    int cOstart;
    int rOstart;

    int cNext;
    int rNext;

    int rPos;
    int cPos;

    level = currentLevel;
    next = levelNumber;
    saveLevel = 640;

    // Map slides in
    if (lockUntil >= 0 && accumulatedDelta < lockUntil + 1000) {
      // Over the first 1000 after lockUntil the visible height grows from 0 to 640; at 500 it is
      // 320.
      saveLevel = 640 - 640*(1000-(accumulatedDelta-lockUntil))/1000;
      setClip(0,0,360,saveLevel-8);
    }


    drawLevelBackground(displayLevel,0, saveLevel);

    drawTiledRow(0,0,360,saveLevel);


    // Move on to the next world once the path is drawn
    if (autoAdvanceTime >= 0 && accumulatedDelta > autoAdvanceTime+1200) {
      level++;
      next = 1;
    }

    drawSprite(281, 71,
               ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1,
               20, 0);
    starX = 109;
    for (h = 0; h < 5; h++) {
      // Stars at and after the current stage within the world use sprite 288; earlier ones use
      // 289.
      if (h >= 1+(next-1)%5) {
        drawSprite(288, starX,
                   (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
                   + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2,
                   20, 0);
      } else {
        drawSprite(289, starX,
                   (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
                   + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2,
                   20, 0);
      }
      starX += 28;
    }

    if (level <= 7) {
      graphics2.setColor(9134365);
      drawText(0, labels[level + 53 - 1], 180,
               (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
               + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
               + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2,
               17);
    }

    // Fill in path
    pathDrawn = 0;
    if (autoAdvanceTime >= 0 && accumulatedDelta > autoAdvanceTime) {
      if (accumulatedDelta <= autoAdvanceTime+1200) {
        // Past world 7 there is no next node, so no path is drawn and all nodes show as passed.
        if (level >= 7) {
          level = 8;
        } else {
          rOstart = cellMap[(level-1)*12];
          cOstart = cellMap[(level-1)*12+1];
          rNext = cellMap[level*12];
          cNext = cellMap[level*12+1];

          // The path from the current node to the next grows linearly over 1200; halfway through
          // it covers half the distance.
          rPos = (rNext-rOstart)*(accumulatedDelta-autoAdvanceTime)/1200;
          cPos = (cNext-cOstart)*(accumulatedDelta-autoAdvanceTime)/1200;
          graphics2.setColor(10956063);
          graphics2.drawLine(rOstart+71,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cOstart,
                              rOstart+71+rPos,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cOstart + cPos);
          graphics2.setColor(16711680);
          // The red line is drawn one pixel above the first to give the path a two-tone edge.
          graphics2.drawLine(rOstart+71,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cOstart - 1,
                              rOstart+71+rPos,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cOstart + cPos - 1);
          pathDrawn = 1;
        }
      } else if (level <= 7) {
        // After the animation, the finished path is drawn from the previous world's node to the
        // current one, which needs level >= 2.
        rOstart = cellMap[(level-2)*12];
        cOstart = cellMap[(level-2)*12+1];
        rNext = cellMap[(level-1)*12];
        cNext = cellMap[(level-1)*12+1];
        graphics2.setColor(10956063);
        graphics2.drawLine(rOstart+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cOstart,
                            rNext+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cNext);
        graphics2.setColor(16711680);
        graphics2.drawLine(rOstart+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cOstart - 1,
                            rNext+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + cNext - 1);
      }
    }

    // Draw level nodes
    for (node = 0; node < 7; node++) {
      nodeX = 71 + cellMap[(node + 1 - 1)*12];
      nodeY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1)
              + cellMap[(node + 1 - 1)*12 + 1];
      // The animated marker is shown on the current node only while no path is being drawn.
      if (node == level-1 && pathDrawn == 0) {
        drawSprite(animFrame,nodeX,nodeY,3, 0);
      }
      if (node >= level-1 && (pathDrawn == 0 || node >= level)) {
        drawSprite(283,nodeX,nodeY,3, 0);
      } else {
        drawSprite(282,nodeX,nodeY,3, 0);
      }
    }

    // Remove clip restrictions
    if (lockUntil >= 0 && accumulatedDelta < lockUntil + 1000) {
      setClip(0,0,360,640);
      drawTopBar(0,saveLevel);
      return;
    }

    // Stage selector
    if (canScroll) {
      // The selector appears only when more than one stage is playable; 0 shows a label instead.
      if (lastPlayableLevel > 1) {
        drawStageSelect();
      }
      else if (lastPlayableLevel == 0) {
        drawText(0,labels[81],180,
                 (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
                 + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
                 + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
                 + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1),
                 17);
      }
    }

    // Button labels
    if (deadline == -1 || canScroll) {
      drawButtonLabels(40, 42);
    }
  }

  private static void drawStageSelect() {
    int rightBack;
    int leftBack;
    int rightForward;
    int leftForward;
    int tipY;
    int topY;
    int botY;

    // Back arrow
    leftBack = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1);
    tipY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
           + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1)
           + (((getFontHeight(0)+1)&-2) >> 1);
    rightBack = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1)
              + (((((getFontHeight(0)+1)&-2) >> 1) + 1) & -2);
    topY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
           + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1);
    botY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
           + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1)
           + ((getFontHeight(0)+1)&-2);

    // Draw back arrow shadow
    graphics2.setColor(2105376);
    fillTriangle(leftBack-1,tipY+1
                  ,rightBack-1,topY+1
                  ,rightBack-1,botY+1);

    // Draw active back arrow
    if (levelNumber > 1) {
      if (pointerX >= leftBack && pointerX <= rightBack && pointerY >= topY && pointerY <= botY) {
        graphics2.setColor(16777164);
      } else {
        graphics2.setColor(9134365);
      }
    } else {
      graphics2.setColor(10982237);
    }
    fillTriangle(leftBack,tipY,rightBack,topY,rightBack,botY);

    // Draw menu text
    String menuLevel = new StringBuffer().append("").append(1 + (levelNumber-1)/5).append("-").append(1 + (levelNumber-1)%5).toString();
    graphics2.setColor(9134365);
    textColor = 16641400;
    drawText(0,menuLevel, 180,
             (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
             + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
             + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
             + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1)
             + (getFontHeight(0) >> 3),
             17);

    // Forward arrow
    rightForward = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1)
                 + (((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1));
    leftForward = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1)
                + (((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1))
                - (((((getFontHeight(0)+1)&-2) >> 1) + 1) & -2);

    // Draw forward arrow shadow
    graphics2.setColor(2105376);
    fillTriangle(rightForward-1,tipY+1
                  ,leftForward-1,topY+1
                  ,leftForward-1,botY+1);

    // Draw active forward arrow
    if (levelNumber < lastPlayableLevel) {
      if (pointerX >= leftForward && pointerX <= rightForward && pointerY >= topY && pointerY <= botY) {
        graphics2.setColor(16777164);
      } else {
        graphics2.setColor(9134365);
      }
    } else {
      graphics2.setColor(10982237);
    }
    fillTriangle(rightForward,tipY,leftForward,topY,leftForward,botY);
  }

  /*
   * Flow Control
   ------------------------------------------------------------------------------ */
  
  // This method opens the level map for the current world.
  private static void startRound(boolean allowScroll, int deadTime, boolean unlocking) {
    // -1 means no deadline; any other value counts from now.
    deadline = deadTime == -1 ? -1 : accumulatedDelta + deadTime;
    canScroll = allowScroll;
    lastEventTime = elapsedTicks;
    hoverFrames = 0;
    abortFlag = elapsedTicks;
    autoAdvanceTime = -1;
    lockUntil = unlocking ? accumulatedDelta : -1;
    displayLevel = currentLevel = 1 + (levelNumber - 1) / 5;
    
    if (autoAdvance) {
      // The path animation starts 1300 after opening, or 2300 when the map also slides in.
      autoAdvanceTime = accumulatedDelta + 1300;
      if (unlocking) {
        autoAdvanceTime += 1000;
      }
    }
  }

  // This method closes the level map.
  private static void endRound() {
    // Clears the map; abortFlag -1 makes the next updateAnimation step the marker at once.
    deadline = accumulatedDelta;
    abortFlag = -1;
    if (canScroll) {
      int restart;
      restart = levelNumber - 1;
      currentScore2 = 0;
      displayedCount = 0;
      canScroll = false;
    }
    
  }

  // This method moves the selected stage by the given amount, if the result
  // is a playable stage.
  private static void changeStage(int change){
    int n;

    // Out-of-range changes are ignored, so the stage stays within 1..lastPlayableLevel.
    if ((n = levelNumber+change) < 1 || n > lastPlayableLevel) {
      return;
    }
    levelNumber = n;
    hoverFrames = 0;
    currentLevel = 1 + (levelNumber - 1) / 5;
  }

  // This method clears the dialog state.
  private static void resetDialog() {
    dialogEndTime = 0;
    dialogExpire = -1;
    dialogText = null;
    // Mode 2 means no dialog; updateDialog does nothing in this mode.
    dialogMode = 2;
    dialogValue = 0;
    bubbleOffset = 0;
    rewardStep = 1;
  }

  // This method updates whatever dialog message is to be displayed to the
  // player. If no message is in view, then it just returns.
  private static void updateDialog() {
    if (dialogMode == 2) {
      return;
    }
    if (pendingRedraw) {
      showDialog(dialogValue, dialogEndTime-accumulatedDelta, false);
    }
    // One second after the expiry time, mode 1 closes the dialog; other modes go to mode 4 and
    // start the reward roll.
    if (dialogExpire >= 0 && accumulatedDelta > dialogExpire + 1000) {
      dialogExpire = -1;
      if (dialogMode == 1) {
        dialogMode = 2;
      } else {
        dialogMode = 4;
        stateChangeTime = accumulatedDelta;
      }
    }
    // In mode 4, bubbleOffset climbs by rewardStep every 100 until it reaches rewardTotal; it can
    // overshoot when the step does not divide the gap.
    if (dialogMode == 4 && stateChangeTime >= 0 && accumulatedDelta > stateChangeTime + 100) {
      if(bubbleOffset < rewardTotal){
        bubbleOffset += rewardStep;
        stateChangeTime = accumulatedDelta;
      } else {
        stateChangeTime = -1;
      }
    }
  }

  // This method displays the dialog for the specified value and duration.
  private static void showDialog(int n, int duration, boolean startRoll) {
    dialogExpire = startRoll ? accumulatedDelta : -1;
    dialogMode = startRoll ? 3 : 4;
    dialogValue = n;
    stateChangeTime = accumulatedDelta;
    if (duration == -1) {
      dialogEndTime = -1;
    } else {
      dialogEndTime = accumulatedDelta + duration;
    }
    if (bonusAvailable) {
      String wlevel;

      if (bonusCount3 < 0) {
        wlevel = labels[46+(1+(levelNumber-1)/5)-1];
        drawWrappedBox(0,
                       replacePlaceholder(labels[80],wlevel,1),
                       22,40,316,567,
                       0,0,15,true);
      } else {
        drawWrappedBox(0,
                       labels[79],
                       22,40,316,567,
                       0,0,15,true);
      }
    } else {
      drawWrappedBox(0,
                     labels[46+(1+(levelNumber-1)/5-1)],
                     22,69,316,92,
                     0,0,15,true);
      dialogText = replacePlaceholder(labels[74],""+n,1);

      int q, wsize;
      q = 1+(levelNumber-1)/5;
      wsize = cellMap[((q-1)*12)+8];
      // A value of 100 fills the full range; other positive values set the offset from the stage
      // within the world.
      if(dialogValue == 100){
        rewardTotal = levelSize(wsize);
      }
      else if(dialogValue > 0){
        int start;
        int size;

        start = 1+(levelNumber-1)%5;
        if((size = cellMap[((q-1)*12)+11]) <= 0){
          size = levelSize(wsize) 
                 / 7;
        }
        // compute the bonus offset
        rewardTotal = (levelSize(wsize)>>1) 
                      - ((size * 5)>>1) 
                      + (start-1) * size;
      }
      else {
        rewardTotal = 0;
        bubbleOffset = 0;
      }

      if (gameState == 3) {
        // In state 3 the roll takes about ten steps; a gap under 10 gives step 0, raised to 1 so
        // the roll still ends.
        if ((rewardStep = (rewardTotal - bubbleOffset) * 100 / 1000) == 0) {
          rewardStep = 1;
        }
      } else {

        // Outside state 3 the offset jumps straight to its total, with no roll.
        bubbleOffset = rewardTotal;
      }
    }
    pendingRedraw = false;
  }

  // This method pulls back the dialog
  private static void pauseDialog(boolean queue) {
    // Expiring now lets updateDialog close the dialog one second later through mode 1.
    dialogEndTime = accumulatedDelta;
    dialogExpire = accumulatedDelta;
    dialogMode = 1;
  }


}
