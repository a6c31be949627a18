/*
 * Runs a side-scrolling brawler on a single full-screen canvas. A thread started by the
 * constructor shows two splash images, then repaints about every 60 ms. Each paint both advances
 * the game one tick and draws it. The first frame creates the actor and shot objects, the back
 * buffer and stage 1. Later frames load images step by step, then show either the menu or one tick
 * of play drawn into frameImage and copied to the screen. buildStage places scenery and enemies
 * from per-stage scripts and records heights in floorMap, which every move, fall and jump then
 * reads. During play the key handlers only set flags that the next paint acts on.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Most arrays are sized one past their limit because the loops over them run from 1. Shot and
     * Actor objects are not created here: paint builds them on its first frame, so shots, actors
     * and effects hold nulls until then. The thread is started last, after every field it reads
     * has been set.
     */
    GameCanvas(RollerMIDlet midlet) {
        drawOrder = new byte[MAX_SORTED + 1];
        // One cache entry per image index; getImage uses indices up to 187.
        imageCache = new Image[190 + 1];
        random = new Random();
        cellW = 10;
        cellH = 10;
        shots = new Shot[SHOT_SLOTS + 1];
        spawnFlags = new byte[MAX_FLAGS + 1];
        actors = new Actor[MAX_ACTORS + 1];
        effects = new Actor[EFFECT_SLOTS + 1];
        // Floor heights in 10 px cells: 151 columns by 51 rows cover 1510 by 510 px of stage. A
        // cell value times cellH is the floor height, and smaller means higher: 0 is ground, -2 a
        // ledge 20 px up, 2 a pit 20 px down, and -100 a height no actor reaches, so that cell
        // blocks movement.
        floorMap = new byte[150 + 1][MAP_ROWS + 1];
        // Entries 0–9 hold the digit images and entry 10 the score label. The HUD indexes this
        // array directly with a digit or with the life count.
        scoreDigits = new Image[11 + 1];

        this.midlet = midlet;

        // While this is set, paint draws only the splash and returns, and run clears it once both
        // images have been shown.
        splashScreen = true;
        runFlag = true;
        (new Thread(this)).start();
    }

    /**
     * The splash takes two 2 s waits: the first image shows during the first wait, the repaint
     * switches to the second, and after the second wait loading begins. Each later pass asks for a
     * full repaint, blocks in serviceRepaints until paint has finished, and sleeps away the rest
     * of a 60 ms frame. So each pass runs one game tick, and ticks are never closer together than
     * 60 ms. runFlag is checked only at the end of a pass.
     */
    public void run() {
        if (splashScreen) {
            pause(2000L);
            splashFrame++;
            repaint();
            pause(2000L);
            splashFrame++;
            splashScreen = false;
        }

        do {
            long startTime = System.currentTimeMillis();
            repaint(0, 0, WIDTH, HEIGHT);
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - startTime;
            // Example: a paint that took 25 ms is followed by a 35 ms sleep, and one that took 70
            // ms by no sleep at all.
            if (elapsed < 60L) {
                try {
                    synchronized (this) {
                        Thread.sleep(60L - elapsed);
                    }

                } catch (InterruptedException exception) {
                    System.out.println((new StringBuffer()).append("error=").append(String.valueOf(exception)).toString());
                }
            }

        }
        while (runFlag);

    }

    private void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the image from splashFrame, which run advances: 0 draws the first splash image and 1
     * the second, each centred on a white screen. Any later value only clears splashScreen, so
     * paint stops coming here.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        Image img = null;
        if (splashFrame == 0) {
            try {
                img = Image.createImage("/mw.png");
                g.drawImage(img, getWidth() / 2, getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (splashFrame == 1) {
            try {
                img = Image.createImage("/company.png");
                g.drawImage(img, getWidth() / 2, getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            splashScreen = false;
        }
    }


    /**
     * Stops the frame loop after its current pass and asks the MIDlet to quit.
     */
    public void exitGame() {
        runFlag = false;
        midlet.quit();
    }

    // Enemy AI: chases a target spot beside the player and attacks when in range.
    void moveActor(Actor m, int speed, int step) {
        // reachY is the vertical band for both attack checks. The player's y must lie strictly
        // within 4 px of the enemy's.
        int attackCheck = 0;
        int reachY = 5;
        // Higher difficulty speeds enemies up. Difficulty 2 adds 1 to both steps, and difficulty 3
        // adds 1 horizontally and 2 vertically. A 301, called with 3 and 1, moves at 4 and 3 on
        // stage 4.
        if (difficulty > 1) {
            speed++;
            step++;
        }
        if (difficulty > 2) {
            step++;
        }
        int playerIndex = playerActor;
        m.stateTimer++;
        // stateTimer is 0 right after any setActorState, so this block runs once each time the
        // enemy returns to its own state. It picks the side of the player with fewer active
        // actors. The side the enemy already stands on has 0–3 subtracted from its count, so the
        // enemy tends to stay there, and a tie picks the left (-1). Example: enemy left of the
        // player, roll 2, two actors already on the left and none on the right: 0 against 0 gives
        // -1.
        if (m.stateTimer == 1) {
            int leftCount = 0;
            int rightCount = 0;
            if (m.x < actors[playerIndex].x) {
                leftCount -= randomInt(4);
            } else {
                rightCount -= randomInt(4);
            }
            for (int i = 1; i <= actorCount; i++) {
                if (actors[i].actionId > 0) {
                    if (actors[i].side < 0)
                        leftCount++;
                    if (actors[i].side > 0)
                        rightCount++;
                }
            }
            m.side = -1;
            if (leftCount > rightCount) {
                m.side = 1;
            }
        }
        // The target is refreshed once every 20 ticks. It is 80 px from the player on m.side plus
        // 0–29, and from 20 px above to 19 px below the player's y.
        if (cycle20 == 1) {
            m.target_x = actors[playerIndex].x + m.side * 80 + randomInt(30);
            m.target_y = actors[playerIndex].y - 20 + randomInt(40);
        }
        // The floor under the enemy may be lower than its z and also be a pit (height above 0). In
        // that case the last step is undone on each axis in turn, x first, and the cell is read
        // again after the x undo. An enemy that has just stepped onto a pit edge backs out instead
        // of dropping in.
        if ((floorMap[m.x / cellW][m.y / cellH] * cellH) > m.z) {
            if ((floorMap[m.x / cellW][m.y / cellH] * cellH) > 0) {
                m.x -= m.dx;
                m.dx = 0;
            }
            if ((floorMap[m.x / cellW][m.y / cellH] * cellH) > 0) {
                m.y -= m.dy;
                m.dy = 0;
            }
        }
        // If it is still over lower floor after backing out, it drops with STATE_FALL and skips
        // the rest of the tick.
        if ((floorMap[m.x / cellW][m.y / cellH] * cellH) > m.z) {
            System.out.println((new StringBuffer()).append("floor=").append(floorMap[m.x / cellW][m.y / cellH]).append(" m.z=").append(m.z).toString());
            setActorState(m, STATE_FALL);
            return;
        }

        // Looks one step ahead with the current dx and dy. A floor higher than the enemy by less
        // than 50 px starts a jump, whose arc peaks 72 px up. Example: z 0 and a ledge cell of -2
        // give -20, which lies between -50 and 0. Walls at -1000 fall outside the band and never
        // start one.
        int floorY = floorMap[(m.x + m.dx) / cellW][(m.y + m.dy) / cellH] * cellH;
        if (floorY < m.z && floorY > m.z - 50) {
            setActorState(m, STATE_JUMP);
            m.dy /= 2;
        }

        // An enemy that has not moved since the last tick is treated as blocked. It retargets 20
        // px down, or 20 px up in the second half of each 20-tick cycle, until the next target
        // refresh replaces that.
        if (m.x == m.prevX && m.y == m.prevY) {
            m.target_y = m.y + 20;
            if (cycle20 > 10)
                m.target_y = m.y - 20;
        }
        m.prevX = m.x;
        m.prevY = m.y;

        // dx and dy are rebuilt from zero each tick. paint applies them in its movement step
        // before calling here again, so the values set now move the enemy on the next frame.
        m.dx = 0;
        m.dy = 0;
        // The enemy always turns toward the player; at equal x it faces right.
        m.facing = 1;
        if (m.x > actors[playerIndex].x)
            m.facing = -1;

        // An enemy moves only while the target is more than one step away, so it stops within one
        // step instead of overshooting back and forth. Example: speed 3 with the target 5 px to
        // the right gives dx 3, and with it 2 px to the right gives 0.
        if (m.x + speed < m.target_x)
            m.dx = speed;
        if (m.x - speed > m.target_x)
            m.dx = -speed;
        if (m.y + step < m.target_y)
            m.dy = step;
        if (m.y - step > m.target_y)
            m.dy = -step;

        // A moving enemy alternates between its base image and the next as walkFlag flips; a
        // standing one keeps the image it last had.
        if (m.dx != 0 || m.dy != 0) {
            m.runFrameId = m.id + walkFlag;
        }

        // Attack checks run on 1 of 5 ticks at difficulty 1, 2 of 5 at difficulty 2, and every
        // tick at 3. None run while the player is knocked down.
        if (difficulty == 1 && cycle5 == 1)
            attackCheck = 1;
        if (difficulty == 2 && (cycle5 == 1 || cycle5 == 3))
            attackCheck = 1;
        if (difficulty == 3) {
            attackCheck = 1;
        }

        if (attackCheck > 0 && actors[this.playerActor].actionId != STATE_KNOCKDOWN) {

            // A 15% roll per check tries a charge. The player must be within 150 px across (100
            // for types 303 and up) and inside the reachY band. Type 305's range of 0 can never
            // satisfy both strict bounds, so that type never charges.
            if (randomInt(100) < 15) {
                int range = 150;
                if (m.type >= MONSTER_303) {
                    range = 100;
                }
                if (m.type == MONSTER_305) {
                    range = 0;
                }
                if (m.x + range > actors[playerIndex].x &&
                        m.x - range < actors[playerIndex].x &&
                        m.y + reachY > actors[playerIndex].y &&
                        m.y - reachY < actors[playerIndex].y) {
                    setActorState(m, STATE_CHARGE);
                    // On the two lower difficulties the weaker types often start with a negative
                    // stateTimer, which holds them in the wind-up image before the dash at tick 1.
                    // Example: difficulty 1 with a roll of 6 + 2 counts from -8, so the dash
                    // begins on the ninth tick.
                    if (difficulty == 1 && m.type < MONSTER_303 && randomInt(10) < 7) {
                        m.stateTimer -= 6 + randomInt(3);
                    }
                    if (difficulty == 2 && m.type < MONSTER_303 && randomInt(10) < 5) {
                        m.stateTimer -= 3 + randomInt(3);
                    }
                }
            }
            // The melee check runs after the charge check, with reach 50, 60 for types 303 and up,
            // and 80 for 305. When it passes, it replaces any charge set just above, because
            // setActorState resets the timer.
            int range = 50;
            if (m.type >= MONSTER_303) {
                range = 60;
            }
            if (m.type == MONSTER_305) {
                range = 80;
            }
            if (m.x + range > actors[playerIndex].x &&
                    m.x - range < actors[playerIndex].x &&
                    m.y + reachY > actors[playerIndex].y &&
                    m.y - reachY < actors[playerIndex].y) {
                setActorState(m, STATE_ATTACK);
                // The same kind of delay before the swing pushes the first shot, due at tick 3,
                // back by 7–9 ticks at difficulty 1 and by 4–6 at difficulty 2 for the weaker
                // types. Type 303 always waits 2 extra ticks.
                if (difficulty == 1 && m.type < MONSTER_303 && randomInt(10) < 8) {
                    m.stateTimer -= 7 + randomInt(3);
                }
                if (difficulty == 2 && m.type < MONSTER_303 && randomInt(10) < 7) {
                    m.stateTimer -= 4 + randomInt(3);
                }
                if (m.type == MONSTER_303) {
                    m.stateTimer -= 2;
                }
            }
        }
    }

    /**
     * Loads images on first use and caches them by index. 21–39 map to back1–back19, 51–55 to the
     * five area images, and each block of ten from 101 upward to one frame set, with the index
     * minus the block base as the file number. Scenery uses indices 21–34 and the pit images 38
     * and 39. Actor frames are id plus an offset: the player (id 101) uses up to +8 and enemies up
     * to +6. An index outside the listed cases, or a failed load, returns whatever the cache
     * holds, which may be null.
     */
    public Image getImage(int i) {
        switch (i) {
            case 0:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/blank.png");
                break;

            case 10:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/logo.png");
                break;

            case 11:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/ready.png");
                break;

            case 12:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/gameover.png");
                break;

            case 13:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/stageclear.png");
                break;

            case 16:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/congratulations.png");
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/back").append(i - 20).append(".png").toString());
                break;

            // 41 and 42 are separate cache entries for the same file; play draws 41 as its far
            // background.
            case 41:
            case 42:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage("/back21.png");
                break;

            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/area").append(i - 50).append(".png").toString());
                break;

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/a").append(i - 100).append(".png").toString());
                break;

            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/b").append(i - 120).append(".png").toString());
                break;

            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/c").append(i - 130).append(".png").toString());
                break;

            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/d").append(i - 140).append(".png").toString());
                break;

            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/e").append(i - 150).append(".png").toString());
                break;

            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/f").append(i - 160).append(".png").toString());
                break;

            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/f").append(i - 170).append(".png").toString());
                break;

            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
                if (imageCache[i] == null)
                    imageCache[i] = loadImage((new StringBuffer()).append("/f").append(i - 180).append(".png").toString());
                break;
        }
        return imageCache[i];
    }

    // Loads one batch of images per frame while the progress bar is shown.
    private void loadImageStep() {
        // Steps run in loadStep order, and only a handful of images are preloaded here; stage
        // images arrive later through getImage. Steps 0 and 5 have no case and only advance
        // loadStep. Step 9 sets assetsLoaded and inMenu, which ends paint's loading branch and
        // brings up the menu. An exception skips the increment, so the same step runs again on the
        // next frame.
        try {
            switch (loadStep) {
                case 1:
                    for (int i = 0; i <= 9; i++) {
                        scoreDigits[i] = loadImage((new StringBuffer()).append("/num").append(i).append(".png").toString());
                    }
                    break;
                case 2:
                    scoreDigits[10] = loadImage("/score.png");
                    break;
                case 3:
                    imageCache[33] = loadImage("/back13.png");
                    break;
                case 4:
                    imageCache[42] = loadImage("/back21.png");
                    break;
                case 6:
                    imageCache[145] = loadImage("/d5.png");
                    break;
                case 7:
                    imageCache[167] = loadImage("/f7.png");
                    break;
                case 8:
                    imageCache[28] = loadImage("/back8.png");
                    break;
                case 9:
                    assetsLoaded = true;
                    inMenu = true;
                    break;
            }
            loadStep++;
        } catch (Exception e) {
            System.out.println("error in load images");
        }
    }

    /**
     * Loads the full image set over ten calls, choosing each batch by loadStep. The last call also
     * fetches the nine menu images and opens the menu. It shares loadStep, the flags it sets and
     * the retry-on-exception rule with loadImageStep.
     */
    public void loadImages() {
        try {
            switch (loadStep) {
                case 0:
                    imageCache[0] = loadImage("/blank.png");
                    imageCache[11] = loadImage("/ready.png");
                    break;
                case 1:
                    imageCache[12] = loadImage("/gameover.png");
                    imageCache[13] = loadImage("/stageclear.png");
                    imageCache[16] = loadImage("/congratulations.png");
                    break;
                case 2:
                    for (int i = 0; i <= 9; i++) {
                        scoreDigits[i] = loadImage((new StringBuffer()).append("/num").append(i).append(".png").toString());
                    }
                    scoreDigits[10] = loadImage("/score.png");
                    break;
                case 3:
                    for (int i = 1; i <= 10; i++)
                        imageCache[20 + i] = loadImage((new StringBuffer()).append("/back").append(i).append(".png").toString());
                    for (int i = 11; i <= 19; i++)
                        imageCache[20 + i] = loadImage((new StringBuffer()).append("/back").append(i).append(".png").toString());
                    break;
                case 4:
                    for (int i = 21; i <= 22; i++)
                        imageCache[20 + i] = loadImage("/back21.png");
                    for (int i = 1; i <= 5; i++)
                        imageCache[50 + i] = loadImage((new StringBuffer()).append("/area").append(i).append(".png").toString());
                    break;
                case 5:
                    for (int i = 1; i <= 9; i++)
                        imageCache[100 + i] = loadImage((new StringBuffer()).append("/a").append(i).append(".png").toString());
                    for (int i = 1; i <= 7; i++)
                        imageCache[120 + i] = loadImage((new StringBuffer()).append("/b").append(i).append(".png").toString());
                    break;
                case 6:
                    for (int i = 1; i <= 7; i++)
                        imageCache[130 + i] = loadImage((new StringBuffer()).append("/c").append(i).append(".png").toString());
                    for (int i = 1; i <= 7; i++)
                        imageCache[140 + i] = loadImage((new StringBuffer()).append("/e").append(i).append(".png").toString());
                    break;
                case 7:
                    for (int i = 1; i <= 7; i++)
                        imageCache[150 + i] = loadImage((new StringBuffer()).append("/d").append(i).append(".png").toString());
                    for (int i = 1; i <= 7; i++)
                        imageCache[160 + i] = loadImage((new StringBuffer()).append("/f").append(i).append(".png").toString());
                    break;
                case 8:
                    for (int i = 1; i <= 7; i++)
                        imageCache[170 + i] = loadImage((new StringBuffer()).append("/g").append(i).append(".png").toString());
                    for (int i = 1; i <= 7; i++)
                        imageCache[180 + i] = loadImage((new StringBuffer()).append("/h").append(i).append(".png").toString());
                    break;
                case 9:
                    for (int i = 0; i < 9; i++) getMenuImage(i);
                    assetsLoaded = true;
                    inMenu = true;
                    break;
            }
            loadStep++;
        } catch (Exception e) {
            System.out.println("error in load images");
        }
    }


    /**
     * Returns 0 to range - 1 by flipping the sign of nextInt() % range. range must be positive,
     * because a range of 0 makes the remainder throw. Example: nextInt -17 with range 4 gives -1,
     * then 1.
     */
    public int randomInt(int range) {
        int val;
        val = random.nextInt();
        val = val % range;

        if (val < 0)
            val *= -1;

        return val;
    }


    /**
     * Writes v into every cell of a w by h block of floorMap, starting at column tx and row ty. A
     * negative row start is moved to 0 with the height kept, so a block starting at row -13 with
     * height 5 fills rows 0–4. Callers must keep the block inside 151 columns and 51 rows.
     */
    void fillFloor(int tx, int ty, int w, int h, int v) {
        if (ty < 0)
            ty = 0;
        for (int x2 = tx; x2 <= ((tx + w) - 1); x2++) {
            for (int y2 = ty; y2 <= ((ty + h) - 1); y2++) {
                floorMap[x2][y2] = (byte) v;
            }
        }
    }


    /**
     * Gives the live enemy count for paint's scroll gate, which opens the next stretch of stage
     * only when this count reaches 0.
     */
    int countEnemies() {
        int count;

        count = 0;

        for (int i = 1; i <= actorCount; i++) {
            // Counts team-2 actors that are alive and out of STATE_WAIT, which they are given at
            // spawn. Enemies still in that state do not hold the scroll limit.
            if (actors[i].team == 2 && actors[i].hp > 0 && actors[i].actionId != STATE_WAIT)
                count++;
        }

        return count;
    }

    /**
     * Runs only while clearTimer < 1. Once bossPhase is set and no actor of type 303–306 has hp
     * left, clearTimer 1 starts the stage-clear sequence in paint, and doBomb knocks out every
     * remaining team-2 actor. doBomb calls back here only while clearTimer < 1, which is already 1
     * on this path, so the pair recurses at most once.
     */
    void checkBossDead() {
        if (clearTimer < 1) {
            int aliveCount = 0;
            // Each of the four types is tested separately, so an actor of any other type never
            // keeps the stage open, whatever its hp.
            for (int i = 1; i <= actorCount; i++) {
                if (actors[i].type == MONSTER_303 && actors[i].hp > 0)
                    aliveCount++;
                if (actors[i].type == MONSTER_304 && actors[i].hp > 0)
                    aliveCount++;
                if (actors[i].type == MONSTER_305 && actors[i].hp > 0)
                    aliveCount++;
                if (actors[i].type == MONSTER_306 && actors[i].hp > 0)
                    aliveCount++;
            }
            if (aliveCount < 1 && bossPhase > 0) {
                clearTimer = 1;
                System.out.println("CheckBossDie()");
                doBomb();
            }
        }
    }

    /**
     * Ends every active team-2 actor. hp 0 sends its knockdown down the removal path. Team 0
     * removes it from resolveHits, since no shot owner equals 3 - 0, and from countEnemies. Each
     * one still scores when it is removed after 20 ground ticks.
     */
    void doBomb() {
        System.out.println("DoBomb()");
        for (int i = 1; i <= actorCount; i++) {
            if (actors[i].team == 2 && actors[i].actionId > 0) {
                actors[i].hp = 0;
                setActorState(actors[i], STATE_KNOCKDOWN);
                actors[i].team = 0;
            }
        }
        if (clearTimer < 1) {
            checkBossDead();
        }
    }


    /**
     * Makes a standard hit box: 20 px half-width and 10 px half-depth and half-height, with
     * addShot's defaults of 10 hp and 40 armor damage. Callers widen or strengthen the returned
     * slot.
     */
    int spawnShot(int x, int y, int z, int team) {
        return addShot(x, y, z, 20, 10, 10, team);
    }

    /**
     * Shots use a three-slot ring (1–3), so a fourth shot in one frame overwrites the first. The
     * slot is filled in place and returned so callers can change its fields. owner is the firing
     * actor's team.
     */
    int addShot(int x, int y, int z, int xr, int yr, int zr, int owner) {
        int slot = ++shotIndex;
        if (shotIndex > SHOT_SLOTS) {
            shotIndex = 1;
            slot = 1;
        }
        shots[slot].owner = owner;
        shots[slot].x = x;
        shots[slot].y = y;
        shots[slot].z = z;
        shots[slot].r_x = xr;
        shots[slot].r_y = yr;
        shots[slot].r_z = zr;
        shots[slot].damage = 10;
        shots[slot].shieldDamage = 40;
        return slot;
    }

    /**
     * Tests each shot against every actor once, then clears its owner, so a shot lives only in the
     * frame it was made. A shot hits actors of the other team: owner 1 hits team 2 and the
     * reverse, and team 0 never matches. It hits when the x gap is under r_x + 20, the actor's y
     * lies strictly within r_y of the shot, and the shot's z band overlaps the 50 px above the
     * actor's feet. An actor whose cooldown is above 0 cannot be hit.
     */
    void resolveHits() {
        int rx = 20;
        int rz = 50;
        for (int sh = 1; sh <= SHOT_SLOTS; sh++) {
            for (int m = 1; m <= actorCount; m++) {
                if (shots[sh].owner == 3 - actors[m].team &&
                        shots[sh].x + shots[sh].r_x > actors[m].x - rx &&
                        shots[sh].x - shots[sh].r_x < actors[m].x + rx &&
                        shots[sh].y + shots[sh].r_y > actors[m].y &&
                        shots[sh].y - shots[sh].r_y < actors[m].y &&
                        shots[sh].z + shots[sh].r_z > actors[m].z - rz &&
                        shots[sh].z - shots[sh].r_z < actors[m].z &&
                        actors[m].cooldown < 1) {
                    // Armor absorbs hits on the way to a knockdown, and hp on the way to death.
                    // With the default 40, armor 100 goes to 60, 20, then -20, and the hurt state
                    // knocks the actor down on the third hit. A 100 shield hit knocks it down at
                    // once. hp is clamped at 0.
                    actors[m].armor -= shots[sh].shieldDamage;
                    actors[m].hp -= shots[sh].damage;
                    if (actors[m].hp < 0)
                        actors[m].hp = 0;
                    setActorState(actors[m], STATE_HURT);
                    // The victim turns to face the shot, and the hurt state then pushes it back
                    // the opposite way. At equal x it keeps its old facing.
                    if (actors[m].x < shots[sh].x)
                        actors[m].facing = 1;
                    if (actors[m].x > shots[sh].x)
                        actors[m].facing = -1;
                }
            }

            shots[sh].owner = 0;
        }
    }


    /**
     * Starts a stage from scratch. All cached images are dropped, so getImage reloads only what
     * the stage draws. Difficulty is 1 on stage 1, 2 on stages 2–3 and 3 on stages 4–5. Every
     * actor and effect slot is released and the spawn flags are cleared before the whole floor map
     * becomes walls. Scenery placed by buildStage then marks the walkable floor, so any area no
     * scenery covers blocks movement.
     */
    void initStage(int stage) {
        int i;
        System.out.println((new StringBuffer()).append("InitStage:").append(stage).toString());

        System.gc();
        releaseMenuImages();
        System.gc();
        for (int i2 = 0; i2 < imageCache.length; i2++) {
            imageCache[i2] = null;
        }
        System.gc();

        // The camera starts at 50 with a 1000 px limit on each axis; buildStage then narrows those
        // limits for the stage.
        cameraMinX = CAMERA_START;
        cameraMinY = CAMERA_START;
        cameraMaxX = 1000;
        cameraMaxY = 1000;
        autoScroll = 0;
        cameraX = cameraMinX;

        stageNumber = stage;

        difficulty = 1;
        if (stageNumber > 1)
            difficulty = 2;
        if (stageNumber > 3)
            difficulty = 3;

        sceneMode = 0;
        endingTimer = 0;
        gameOverTimer = 0;

        clearTimer = 0;
        fadeTimer = 0;
        // The opening fade starts fully closed at 20, and paint holds it there while the ready
        // banner runs.
        fadeInTimer = 20;

        // readyTimer 1 starts the stage banner. paint holds fadeInTimer at 20 until readyTimer
        // reaches 30. Waiting actors, the player included, wake only once fadeInTimer is 0.
        readyTimer = 1;

        actorCount = 0;
        effectCount = 0;

        for (i = 1; i <= MAX_ACTORS; i++) {
            releaseActor(actors[i]);
        }
        for (i = 1; i <= EFFECT_SLOTS; i++) {
            releaseActor(effects[i]);
        }

        for (i = 1; i <= MAX_FLAGS; i++) {
            spawnFlags[i] = 0;
        }

        fillFloor(0, 0, 150, MAP_ROWS, -100);

        // 0 selects the spare slot 0 until buildStage stores the player's index.
        playerActor = 0;
        bossPhase = 0;
        buildStage();
    }

    // Places the scenery and actors of the current stage around the camera.
    void buildStage() {
        int i;
        System.out.println("getstory");
        // Script coordinates are relative to (50, 50). The spawn calls add these offsets, and they
        // are set back to 0 at the end, so only calls made from this method are shifted.
        storyOffsetX = 50;
        storyOffsetY = 50;
        // spawnCounter restarts at 0 each time the script runs, so every spawn call in a stage
        // script gets the same serial number each time. spawnFlags[serial] remembers what is
        // already placed, so rerunning the script as the camera moves on only adds pieces that
        // were out of range before. Keep the order of spawn calls: inserting one shifts the serial
        // of every later call in that stage.
        spawnCounter = 0;
        // Enemies left more than 200 px behind the camera are released, and releasing also clears
        // their spawn flags.
        for (i = 1; i <= actorCount; i++) {
            if (actors[i].x < cameraX - 200) {
                releaseActor(actors[i]);
            }
        }
        // All scenery is released and rebuilt on every run. spawnEffect places again whatever lies
        // in range, and the pass at the end drops pieces that fall outside it.
        for (i = 1; i <= effectCount; i++) {
            releaseActor(effects[i]);
        }

        effectCount = 0;
        // cameraMinX follows cameraX, so the camera never scrolls back left of where the script
        // last ran. nextStoryX and scrollLimitX both sit 150 px ahead. paint holds the camera at
        // the limit until the enemies are cleared, and crossing nextStoryX runs this method again.
        // Example: a run at cameraX 50 sets both to 200.
        cameraMinX = cameraX;
        scrollLimitX = nextStoryX = cameraX + 150;

        if (stageNumber == 1) {
            spawnEffectAt(480, 140, 26);
            spawnEffectAt(720, 140, 26);
            spawnEffectAt(809, 38, 28);
            spawnEffectAt(800, 140, 26);
            spawnEffectAt(640, 140, 26);
            spawnEffectAt(560, 140, 26);
            spawnEffectAt(0, 140, 26);
            spawnEffectAt(80, 140, 26);
            spawnEffectAt(160, 140, 26);
            spawnEffectAt(240, 140, 26);
            spawnEffectAt(320, 140, 26);
            spawnEffectAt(400, 140, 26);
            spawnEffectAt(186, 12, 28);
            spawnEffect(130, 120, -20, 31);
            spawnEffectAt(458, 3, 28);
            spawnEffect(360, 120, -20, 31);
            spawnEffect(300, 100, -40, 33);
            spawnMonster(10, 160, 0, 301, 121);

            spawnEffectAt(560, 5, 28);
            spawnEffectAt(705, 7, 28);
            spawnEffect(550, 120, -20, 31);
            spawnEffect(460, 80, -40, 31);
            spawnEffectAt(875, 5, 28);
            spawnEffectAt(880, 140, 26);
            // Stage 1 ends at 50 + 960 = 1010, so the camera stops at x 770, and the boss phase
            // starts once it reaches 720.
            cameraMaxX = storyOffsetX + 960;
            // The player is a type-1 actor. Its index is stored only when the spawn succeeds,
            // because later runs of the script return 0 for its already-flagged serial.
            int player = spawnMonster(50, 160, 0, 1, 101);
            if (player > 0) {
                this.playerActor = player;
            }
            spawnMonster(378, 208, 0, 301, 121);
            spawnMonster(200, 153, -20, 302, 121);
            spawnMonster(170, 203, 0, 302, 121);
            spawnMonster(495, 173, -20, 302, 121);
            spawnMonster(560, 113, -40, 302, 121);
            spawnMonster(640, 160, -20, 302, 121);
            spawnMonster(680, 213, 0, 301, 121);
            spawnMonster(790, 173, 0, 302, 121);
            cameraMaxY = storyOffsetY + 220;
            spawnEffect(890, 30, -80, 33);
            spawnMonster(353, 118, -40, 301, 121);
            spawnMonster(919, 42, -80, 303, 121);
            spawnMonster(951, 51, -80, 303, 121);
            spawnMonster(925, 54, -80, 302, 121);
        }
        if (stageNumber == 2) {
            // Stage 2 floor fills use value 2, a height of 20 below ground, which makes them pits.
            // Example: column (680 + 50) / 10 = 73 and row (240 + 50) / 10 = 29, filled 40 cells
            // wide and 10 deep.
            fillFloor((680+storyOffsetX)/cellW, (240+storyOffsetY)/cellH, 40, 10, 2);
            fillFloor((680+storyOffsetX)/cellW, (180+storyOffsetY)/cellH, 40, 10, 2);
            fillFloor((400+storyOffsetX)/cellW, (240+storyOffsetY)/cellH, 40, 10, 2);
            spawnEffectAt(103, 96, 28);
            fillFloor((0+storyOffsetX)/cellW, (220+storyOffsetY)/cellH, 40, 10, 2);
            spawnEffectAt(183, 136, 28);
            spawnEffect(0, 220, 0, 33);
            spawnEffect(40, 200, -20, 33);
            spawnEffect(220, 220, 0, 31);
            spawnEffect(100, 180, -40, 33);
            spawnEffect(400, 220, 0, 31);
            spawnEffect(300, 110, 0, 32);
            spawnEffect(420, 110, 0, 32);
            spawnEffect(640, 130, -20, 31);
            spawnEffect(540, 190, -20, 31);
            spawnEffect(830, 130, -20, 31);
            spawnEffect(730, 190, -20, 31);
            spawnEffect(650, 20, -20, 32);
            spawnEffect(750, 50, -20, 32);

            cameraMaxX = storyOffsetX + 980;
            spawnMonster(510, 276, 0, 301, 131);
            spawnMonster(290, 250, 0, 302, 131);
            spawnMonster(890, 206, -20, 301, 131);
            spawnMonster(730, 190, -20, 301, 131);
            spawnMonster(780, 216, -20, 301, 131);
            spawnMonster(580, 230, -20, 302, 131);
            int player = spawnMonster(75, 216, -20, 1, 101);
            if (player > 0) {
                this.playerActor = player;
            }
            cameraMaxY = storyOffsetY + 320;
            spawnMonster(940, 156, -20, 304, 131);
        }
        if (stageNumber == 3) {
            // Stage 3 scrolls by itself at 1 px per frame. paint adds autoScroll to cameraX, stops
            // following the player and ignores the scroll limit, so the player is carried along by
            // the screen edge clamp.
            autoScroll = 1;
            fillFloor((1010+storyOffsetX)/cellW, (230+storyOffsetY)/cellH, 40, 10, 2);
            fillFloor((800+storyOffsetX)/cellW, (230+storyOffsetY)/cellH, 40, 10, 2);
            fillFloor((0+storyOffsetX)/cellW, (230+storyOffsetY)/cellH, 40, 10, 2);
            spawnEffectAt(60, 230, 25);
            fillFloor((400+storyOffsetX)/cellW, (230+storyOffsetY)/cellH, 40, 10, 2);
            spawnEffectAt(430, 230, 25);
            spawnEffectAt(0, 230, 25);
            spawnEffectAt(370, 230, 25);
            spawnEffectAt(270, 230, 25);
            spawnEffectAt(210, 230, 25);
            spawnEffectAt(150, 230, 25);
            spawnEffectAt(240, 260, 25);
            spawnEffectAt(180, 260, 25);

            spawnEffectAt(980, 230, 25);
            spawnEffectAt(920, 230, 25);
            spawnEffectAt(1100, 230, 25);
            spawnEffectAt(1040, 230, 25);
            spawnEffectAt(1220, 230, 25);
            spawnEffectAt(1160, 230, 25);
            spawnEffectAt(1090, 260, 25);
            spawnEffectAt(1030, 260, 25);
            spawnEffectAt(970, 260, 25);
            spawnEffectAt(1210, 260, 25);
            spawnEffectAt(1150, 260, 25);

            // The end at 1350 stops the camera at x 1110.
            cameraMaxX = storyOffsetX + 1300;
            spawnMonster(460, 252, 0, 302, 141);
            spawnMonster(206, 243, 0, 302, 141);
            spawnMonster(250, 275, 0, 301, 141);
            spawnMonster(820, 240, 0, 303, 141);
            int player = spawnMonster(50, 248, 0, 1, 101);
            if (player > 0) {
                this.playerActor = player;
            }
            cameraMaxY = storyOffsetY + 320;
            spawnEffectAt(1340, 220 , 25);
            spawnEffectAt(1280, 230 , 25);
            spawnEffectAt(1330, 250 , 25);
            spawnEffectAt(1270, 260 , 25);
            spawnEffectAt(590, 230 , 25);
            spawnEffectAt(530, 230 , 25);
            spawnEffectAt(650, 230 , 25);
            spawnEffectAt(580, 260 , 25);
            spawnEffectAt(640, 260 , 25);
            spawnMonster(630, 253, 0, 302, 141);
            spawnMonster(680, 280, 0, 302, 141);
            spawnMonster(1257, 250, 0, 305, 141);
            spawnMonster(1171, 258, 0, 302, 141);
            spawnMonster(1213, 276, 0, 301, 141);
            spawnMonster(1273, 276, 0, 301, 141);
            spawnEffectAt(860, 230 , 25);
            spawnEffectAt(800, 230 , 25);
            spawnEffectAt(740, 230 , 25);
            spawnMonster(910, 250, 0, 303, 141);
        }
        if (stageNumber == 4) {
            spawnEffectAt(620, -180, 21);
            spawnEffectAt(800, -180, 27);
            spawnEffectAt(880, -180, 27);
            spawnEffectAt(800, -190, 22);
            spawnEffectAt(940, -189, 22);
            spawnEffectAt(800, -100, 27);
            spawnEffectAt(880, -100, 27);
            // Stage 4 climbs. cameraMaxY 220 with the cameraMinY of -120 set below keeps the
            // camera between y -120 and -100.
            cameraMaxY = storyOffsetY + 170;
            fillFloor((0+storyOffsetX)/cellW, (130+storyOffsetY)/cellH, 40, 10, 2);
            fillFloor((590+storyOffsetX)/cellW, (130+storyOffsetY)/cellH, 40, 10, 2);
            spawnEffect(0, 130, 0, 31);
            spawnEffectAt(220, 4, 28);
            spawnEffectAt(416, -28, 28);
            spawnEffectAt(620, -100, 21);
            spawnEffectAt(620, -140, 21);
            spawnEffectAt(620, -25, 21);
            spawnEffectAt(620, -65, 21);
            spawnEffectAt(590, -20, 22);
            spawnEffectAt(590, -140, 22);
            spawnEffectAt(590, -100, 22);
            spawnEffectAt(590, -60, 22);
            spawnEffectAt(620, 90, 21);
            spawnEffectAt(590, 100, 22);
            fillFloor((400+storyOffsetX)/cellW, (130+storyOffsetY)/cellH, 40, 10, 2);
            spawnEffectAt(620, 50, 21);
            spawnEffectAt(590, 60, 22);
            spawnEffectAt(590, 20, 22);
            spawnEffectAt(705, -117, 28);
            spawnEffectAt(800, 10, 27);
            spawnEffectAt(880, 10, 27);
            spawnEffectAt(850, -160, 30);
            spawnEffectAt(800, -151, 22);
            spawnEffectAt(800, -111, 22);
            spawnEffectAt(940, -150, 22);
            spawnEffectAt(940, -110, 22);

            cameraMinY = storyOffsetY-170;
            int player = spawnMonster(60, 160, 0, 1, 101);
            if (player > 0) {
                this.playerActor = player;
            }
            cameraMinY = storyOffsetY-170;

            spawnEffectAt(590, -180, 22);
            // A run of platform pieces rising from z -20 to -160. Each marks a ledge at its own
            // height, and the player reaches each one by jumping from the one below.
            spawnEffect(170, 110, -20, 33);
            spawnEffect(230, 90, -40, 33);
            spawnEffect(370,70,-60,33);
            spawnEffect(430, 50, -80, 33);
            spawnEffect(290, 70, -60, 33);
            spawnEffect(490, 30, -100, 33);
            spawnEffect(610, 10, -120, 33);
            spawnEffect(670, -10, -140, 33);
            spawnEffect(730, -30, -160, 33);
            spawnEffect(810, -30, -160, 33);
            spawnEffectAt(800, -70, 22);
            spawnEffect(890, -30, -160, 33);
            spawnEffectAt(940, -70, 22);

            spawnMonster(918, -20, -160, 305, 151);
            spawnMonster(868, -20, -160, 305, 151);
            spawnMonster(790, -14, -160, 304, 151);
            spawnMonster(520, 56, -100, 304, 151);
            spawnMonster(380, 86, -60, 304, 151);
            spawnMonster(194, 126, -20, 304, 151);
            spawnMonster(650, 23, -120, 302, 151);
            spawnMonster(755, -7, -160, 302, 151);
            cameraMaxX = storyOffsetX + 970;
        }
        if (stageNumber == 5) {
            spawnEffectAt(30, 0, 27);
            spawnEffectAt(110, 0, 27);
            spawnEffectAt(190, 0, 27);
            spawnEffectAt(270, 0, 27);
            spawnEffectAt(30, 80, 27);
            spawnEffectAt(110, 80, 27);
            spawnEffectAt(190, 80, 27);
            spawnEffectAt(270, 80, 27);
            spawnEffectAt(30, 140, 34);
            spawnEffectAt(110, 140, 34);
            spawnEffectAt(190, 140, 34);
            spawnEffectAt(270, 140, 34);
            spawnEffect(20, 180, 0, 33);
            spawnEffect(100, 180, 0, 33);
            spawnEffect(180, 180, 0, 33);
            spawnEffect(260, 180, 0, 33);

            spawnEffectAt(350, 0, 27);
            spawnEffectAt(350, 80, 27);
            spawnEffectAt(350, 140, 34);
            spawnEffect(340, 180, 0, 33);

            spawnEffectAt(70, 20, 21);
            spawnEffectAt(70, 60, 21);
            spawnEffectAt(70, 100, 21);
            spawnEffectAt(50, 0, 21);
            spawnEffectAt(50, 40, 21);
            spawnEffectAt(50, 80, 21);
            spawnEffectAt(50, 120, 21);
            spawnEffectAt(30, 20, 22);
            spawnEffectAt(30, 60, 22);
            spawnEffectAt(30, 100, 22);

            spawnEffectAt(30, 140, 22);
            // Stage 5 narrows both x limits, to 70 and then to 470 below, which leaves the camera
            // x range 70 to 230. The later spawnEffect calls also test their x against this new
            // minimum.
            cameraMinX=storyOffsetX+20;
            spawnEffectAt(0, 40, 22);
            spawnEffectAt(0, 80, 22);
            spawnEffectAt(0, 120, 22);
            spawnEffectAt(0, 160, 22);
            spawnEffectAt(330, 20, 21);
            spawnEffectAt(330, 60, 21);
            spawnEffectAt(330, 100, 21);
            spawnEffectAt(350, 0, 21);
            spawnEffectAt(350, 40, 21);
            spawnEffectAt(350, 80, 21);
            spawnEffectAt(350, 120, 21);
            spawnEffectAt(370, 20, 22);
            spawnEffectAt(370, 60, 22);
            spawnEffectAt(370, 100, 22);

            spawnEffectAt(370, 140, 22);
            spawnEffectAt(400, 40, 22);
            spawnEffectAt(400, 80, 22);
            spawnEffectAt(400, 120, 22);
            spawnEffectAt(400, 160, 22);
            cameraMaxX = storyOffsetX +420;
            spawnEffectAt(400, 0, 22);
            spawnEffectAt(0, 0, 22);
            spawnEffectAt(250, 100, 21);
            spawnEffectAt(250, 60, 22);
            spawnEffectAt(250, 20, 21);
            spawnEffectAt(150, 100, 21);
            spawnEffectAt(150, 60, 22);
            spawnEffectAt(150, 20, 21);
            spawnEffectAt(180, 20, 30);

            // cameraMinY 80 and cameraMaxY 280 leave less than a screen of height. paint's max
            // clamp runs last and wins, so cameraY stays at -40.
            cameraMinY=storyOffsetY+30;
            spawnMonster(370, 190, 0, 306, 161);
            spawnMonster(256, 149, 0, 305, 161);
            spawnMonster(318, 164, 0, 303, 161);
            spawnMonster(280, 186, 0, 304, 161);
            spawnMonster(300, 196, 0, 304, 161);
            spawnMonster(230, 166, 0, 304, 161);
            spawnMonster(343, 200, 0, 301, 161);
            int player = spawnMonster(85, 196, 0, 1, 101);
            if (player > 0) {
                this.playerActor = player;
            }
            cameraMaxY = storyOffsetY+230;
        }

        int ei;
        // The final cull releases pieces outside cameraMinX - 200 to cameraX + 400. This frees
        // their slots and spawn flags, so a later run can place them again.
        for (ei = 1; ei <= effectCount; ei++) {
            if (effects[ei].x < cameraMinX - 200 || effects[ei].x > cameraX + 400)
                releaseActor(effects[ei]);
        }
        storyOffsetX = 0;
        storyOffsetY = 0;
    }

    // Places a scenery piece and marks its area in the floor map.
    int spawnEffect(int x, int y, int z, int frame) {
        int floorW;
        int floorH;
        int floorZ;
        int fx;
        int fy;

        // Every call takes the next serial, whether or not it places anything, so serials stay
        // aligned between runs. A piece is placed only if its serial is unflagged and its script x
        // is no more than 200 px left of cameraMinX.
        spawnCounter++;
        if (spawnFlags[spawnCounter] <= 0 && x >= cameraMinX - 200) {
            // fy is shifted by -z, so a piece at z -20 marks its floor cells 20 px lower on the
            // map than its drawn y. spawnMonster gives actors standing on it the same shift.
            // Example: spawnEffect(130, 120, -20, 31) gives fx 180, fy 190, cell column 18, row 19
            // and floor value -2, and the piece is drawn at y 170.
            fx = x + storyOffsetX;
            fy = y + (storyOffsetY - z);
            floorW = fx / cellW;
            floorH = fy / cellH;
            floorZ = z / cellH;
            // Takes the lowest effects slot whose runFrameId is below 1, meaning a free slot.
            for (int i = 1; i <= i; i++) {
                if (effects[i].runFrameId < 1) {
                    spawnFlags[spawnCounter] = 1;
                    effects[i].slot = spawnCounter;
                    effects[i].x = fx;
                    effects[i].y = fy + z;
                    effects[i].runFrameId = frame;
                    effects[i].id = frame;

                    // Each frame number has a fixed footprint in cells. 25 is 6×3 and 26 is 8×8 at
                    // the piece's height, which stages 3 and 1 lay every 60 and 80 px. 31, 33 and
                    // 34 form raised or level floor. 30, 32, 21 and 22 write -100, making solid
                    // obstacles. Other frames are only drawn.
                    if (frame == 25) {
                        fillFloor(floorW, floorH, 6, 3, floorZ);
                    } else if (frame == 26) {
                        fillFloor(floorW, floorH, 8, 8, floorZ);
                    } else if (frame == 31) {
                        fillFloor(floorW, floorH, 19, 3, floorZ);
                        fillFloor(floorW, floorH+3, 16, 1, floorZ);
                        fillFloor(floorW+2, floorH+4, 14, 2, floorZ);
                    } else if (frame == 33) {
                        fillFloor(floorW, floorH, 8, 3, floorZ);
                    } else if (frame == 34) {
                        fillFloor(floorW, floorH, 8, 5, floorZ);
                    } else if (frame == 32) {
                        fillFloor(floorW, floorH, 12, 13, -100);
                        fillFloor(floorW+3, floorH+13, 7, 1, -100);
                    } else if (frame == 30) {
                        fillFloor(floorW, floorH, 8, 13, -100);
                    } else if (frame == 21 || frame == 22) {
                        fillFloor(floorW, floorH, 4, 5, -100);
                    }

                    // effectCount is the highest slot in use. paint draws slots 1 to effectCount,
                    // and freed slots below it show image 0.
                    if (i > effectCount)
                        effectCount = i;
                    return i;
                }
            }

            return 0;
        } else
            return 0;
    }

    /**
     * Places a piece at ground height, z 0.
     */
    int spawnEffectAt(int x, int y, int frame) {
        return spawnEffect(x, y, 0, frame);
    }

    void resetActor(Actor a) {
        a.dx = 0;
        a.dy = 0;
        a.vy = 0;
    }

    /**
     * Every state change goes through here. It clears motion, stateTimer and hitCount, so each
     * state's tick count starts at 1 on its first run. Passing e.type returns an actor to its own
     * state: type 1 equals STATE_STAND, and enemy types 301–306 are their chase states. STATE_NONE
     * also zeroes team and hp. That frees the slot for spawning but leaves its spawn flag set, so
     * the script does not place that actor again.
     */
    void setActorState(Actor a, int actionId) {
        resetActor(a);
        a.actionId = actionId;
        a.stateTimer = 0;
        a.hitCount = 0;
        if (actionId == STATE_NONE) {
            a.team = 0;
            a.hp = 0;
        }
    }

    /**
     * Frees an actor or effect slot and clears its spawn flag, so the stage script can place it
     * again when it is in range. A slot that was never spawned has slot 0, which no serial uses
     * because serials start at 1.
     */
    void releaseActor(Actor a) {
        a.actionId = STATE_NONE;
        a.runFrameId = 0;
        spawnFlags[a.slot] = 0;
        a.slot = 0;
        a.team = 0;
    }

    /**
     * Adds the image base and height to a placed actor. y - z moves a raised actor down to the
     * floor row that its scenery marked (see spawnEffect), and drawing at y + z puts the sprite
     * back at the script y. When the slot call returns 0, these writes go to actors[0] and 0 is
     * returned.
     */
    int spawnMonster(int x, int y, int z, int type, int id) {
        int ei = spawnMonsterSlot(x, y, type);
        actors[ei].runFrameId = id;
        actors[ei].id = id;
        actors[ei].z = z;
        actors[ei].y -= z;
        return ei;
    }

    int spawnMonsterSlot(int x, int y, int type) {
        spawnCounter++;
        // Placement needs an unflagged serial and a script x within 300 px of cameraX on either
        // side.
        if (spawnFlags[spawnCounter] <= 0 && x >= cameraX - 300 && x <= cameraX + 300) {
            int effectiveX = x + storyOffsetX;
            int effectiveY = y + storyOffsetY;
            for (int i = 1; i <= MAX_ACTORS; i++) {
                if (actors[i].actionId < 1) {
                    actors[i].slot = spawnCounter;
                    spawnFlags[spawnCounter] = 1;
                    // Defaults are 40 hp, 100 armor and team 0. The player gets team 1, 300 hp and
                    // a right facing. Every enemy type gets team 2 and a left facing, with hp 40,
                    // 40, 100, 70, 150 and 200 for types 301 to 306.
                    actors[i].hp = 40;
                    actors[i].armor = 100;
                    actors[i].x = effectiveX;
                    actors[i].y = effectiveY;
                    actors[i].facing = 0;
                    actors[i].team = 0;
                    actors[i].type = type;
                    if (type == 1) {
                        actors[i].facing = 1;
                        actors[i].team = 1;
                        actors[i].hp = 300;
                        actors[i].drawOffsetX = 20;
                    }
                    if (type == MONSTER_301) {
                        actors[i].team = 2;
                        actors[i].drawOffsetX = 20;
                    }
                    if (type == MONSTER_302) {
                        actors[i].team = 2;
                        actors[i].drawOffsetX = 20;
                    }
                    if (type == MONSTER_303) {
                        actors[i].team = 2;
                        actors[i].drawOffsetX = 20;
                        actors[i].hp = 100;
                    }
                    if (type == MONSTER_304) {
                        actors[i].team = 2;
                        actors[i].drawOffsetX = 20;
                        actors[i].hp = 70;
                    }
                    if (type == MONSTER_305) {
                        actors[i].team = 2;
                        actors[i].drawOffsetX = 20;
                        actors[i].hp = 150;
                    }
                    if (type == MONSTER_306) {
                        actors[i].team = 2;
                        actors[i].drawOffsetX = 20;
                        actors[i].hp = 200;
                    }
                    if (actors[i].team == 2) {
                        actors[i].facing = -1;
                    }
                    // New actors start in STATE_WAIT, which paint's wake-up pass ends; the player
                    // starts there too.
                    setActorState(actors[i], STATE_WAIT);
                    // actorCount tracks the highest slot in use, and the loops over actors run up
                    // to it.
                    if (i >= actorCount)
                        actorCount = i;
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    // Orders the actors by screen depth for drawing.
    void sortActors() {
        // Buckets actors by y in 2 px steps, measured from 30 px below the camera top and clamped
        // to 0–90; a taken bucket pushes the actor to the next free one. Example: with cameraY 0,
        // actors at y 100 and 101 both map to bucket 35, so the second goes to 36. With at most 30
        // actors the probing ends by 119, inside the 121-entry table.
        int i;
        byte order[] = new byte[120 + 1];
        int bucket, top, bucketSize;
        top = cameraY + 30;
        bucketSize = 2;
        for (i = 1; i <= MAX_SORTED; i++) {
            drawOrder[i] = 0;
        }
        for (i = 1; i <= actorCount; i++) {
            bucket = (actors[i].y - top) / bucketSize;
            if (bucket < 0)
                bucket = 0;
            if (bucket > 90)
                bucket = 90;
            while (order[bucket] > 0) {
                bucket++;
            }
            order[bucket] = (byte) i;
        }
        sortCount = 0;
        // Buckets are read from 1 upward, so a smaller y comes first in drawOrder and is drawn
        // first, behind the rest.
        for (i = 1; i < 120; i++) {
            if (order[i] > 0) {
                sortCount++;
                if (sortCount > MAX_SORTED) {
                    sortCount = MAX_SORTED;
                }
                drawOrder[sortCount] = order[i];
            }
        }
    }


    void addScore(int value) {
        score += value;
    }

    /**
     * Sets a full-screen clip first, so a clip left by earlier drawing on this Graphics cannot cut
     * the sprite.
     */
    private void drawImage(Graphics g, Image img, int x, int y) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the image flipped left to right, with the given point as the bottom-right corner of
     * the flipped image.
     */
    private void drawImageMirrored(Graphics g, Image img, int x, int y) {
        int iw;
        int ih;
        iw = img.getWidth();
        ih = img.getHeight();
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR, x - iw, y - ih, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts stage 1 afresh, then restores 9 lives, the highest count one HUD digit can show, and
     * a score of 0.
     */
    void resetGame() {
        System.out.println("reset()");
        initStage(1);
        playerLives = 9;
        score = 0;
    }

    public void showNotify() {
    }

    /**
     * The system hiding the canvas pauses play exactly as pauseGame does. Nothing happens during
     * the splash, the menu, loading or an existing pause.
     */
    public void hideNotify() {
        if (splashScreen || inMenu || paused || !assetsLoaded) return;
        paused = true;
        clearKeys();
    }

    /**
     * Public entry to the same pause that hideNotify uses.
     */
    public void pauseGame() {
        if (splashScreen || inMenu || paused || !assetsLoaded) return;
        paused = true;
        clearKeys();
    }

    /**
     * Clears every held-key flag. Pausing needs this because keyReleased ignores keys while the
     * game is paused or in the menu, so a key let go then would otherwise stay held.
     */
    private void clearKeys() {
        left = right = up = down = false;
        key1 = key2 = key3 = key4 = fire = key6 = key7 = key8 = key9 = key0 = false;
    }

    /**
     * Runs one game tick and draws it. The splash, pause and menu screens draw and return early. A
     * play tick goes in this order: scroll gate and script, backgrounds, scenery, then each
     * actor's move, draw and state, the wake-up pass, hit resolution, foreground and HUD, input
     * and camera, and last the overlays for fade, clear, ending, ready, game over and death. The
     * finished back buffer is then copied to the screen.
     */
    public void paint(Graphics g) {

        g.setFont(smallFont);

        if (splashScreen) {
            drawSplash(g);
            return;
        }
        if (paused) {
            drawMenuBackground(g);
            drawMenuButtons(g);
            return;
        }
        if (inMenu) {
            drawMenu(g);
            return;
        }

        // Frame counters count from 1 up to the period in their name and wrap. walkFlag is 1 for
        // cycle8 5–8, switching the walk pose every 4 frames.
        frameCounter++;
        flipPhase++;
        if (flipPhase > 2) flipPhase = 1;
        cycle5++;
        if (cycle5 > 5) cycle5 = 1;
        cycle8++;
        if (cycle8 > 8) cycle8 = 1;
        cycle10++;
        if (cycle10 > 10) cycle10 = 1;
        cycle12++;
        if (cycle12 > 12) cycle12 = 1;
        cycle20++;
        if (cycle20 > 20) cycle20 = 1;
        cycle30++;
        if (cycle30 > 30) cycle30 = 1;
        cycle40++;
        if (cycle40 > 40) cycle40 = 1;
        cycle50++;
        if (cycle50 > 50) cycle50 = 1;
        animFrame++;
        if (animFrame > 100) animFrame = 1;
        cycle200++;
        if (cycle200 > 200) cycle200 = 1;
        walkFlag = 0;
        if (cycle8 > 4) walkFlag = 1;
        if (flashTimer > 0) flashTimer--;

        // While loading, one loadImageStep runs per frame. The bar drawn over the logo grows 15 px
        // a frame up to 220 px.
        if (!assetsLoaded && frameCounter > 1) {
            loadImageStep();
            backBuffer.setColor(0x993366);
            backBuffer.fillRect(10, HEIGHT - 10, WIDTH - 20, 10);
            backBuffer.setColor(0x034462);
            backBuffer.fillRect(11, HEIGHT - 9, loadProgress, 8);
            loadProgress += 15;
            if (loadProgress > WIDTH - 20) loadProgress = (short)(WIDTH - 20);
            g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (frameCounter <= 2) {
            if (frameCounter == 1) {
                // Only on frame 1, the method creates every Shot and Actor, including slot 0, then
                // the back buffer, then a new game. resetGame must come after the objects exist,
                // since initStage releases and spawns actors.
                for (int i2 = 0; i2 <= SHOT_SLOTS; i2++) shots[i2] = new Shot();
                for (int i2 = 0; i2 <= MAX_ACTORS; i2++) actors[i2] = new Actor();
                for (int i2 = 0; i2 <= EFFECT_SLOTS; i2++) effects[i2] = new Actor();
                random = new Random();
                frameImage = Image.createImage(WIDTH, HEIGHT);
                backBuffer = frameImage.getGraphics();
                resetGame();
                imageCache[10] = loadImage("/logo.png");
            }
            backBuffer.drawImage(getImage(10), 0, 0, Graphics.TOP | Graphics.LEFT);
            backBuffer.setColor(0x993366);
            backBuffer.fillRect(10, HEIGHT - 10, WIDTH - 20, 10);
            backBuffer.setColor(0x034462);
            backBuffer.fillRect(11, HEIGHT - 9, loadProgress, 8);
            loadProgress += 15;
            if (loadProgress > WIDTH - 20) loadProgress = (short)(WIDTH - 20);
        }
        else if (sceneMode <= 0) {

        // The camera is held at scrollLimitX unless the stage auto-scrolls or the boss phase has
        // begun.
        if (cameraX > scrollLimitX && autoScroll == 0 && bossPhase < 1) {
            cameraX = scrollLimitX;
        }
        // Crossing nextStoryX runs the stage script again for the stretch ahead of the camera.
        if (cameraX > nextStoryX) {
            buildStage();
        }
        // Every 10 frames, once no active enemy remains and the camera is within 100 px of the
        // limit, the limit moves 150 px past nextStoryX, or to cameraMaxX when that is within 100
        // px. Example: a limit and nextStoryX of 200 become a limit of 350.
        if (cycle10 == 6 && countEnemies() < 1 && cameraX + 100 > scrollLimitX) {
            scrollLimitX = nextStoryX + 150;
            if (scrollLimitX + 100 >= cameraMaxX) {
                scrollLimitX = cameraMaxX;
            }
        }
        // scrollDelta is how far the camera moved this frame, and the parallax layers use it.
        scrollDelta = cameraX - prevCameraX;
        prevCameraX = cameraX;

        if (stageNumber == 1) {
            // The far layer moves at half the camera's speed and wraps into -90 to 0, so tiles
            // every 90 px always cover the screen. The halving is integer, so a 1 px camera step
            // moves it by 0.
            bgScrollX -= scrollDelta / 2;
            if (bgScrollX < -90) bgScrollX += 90;
            if (bgScrollX > 0) bgScrollX -= 90;
            for (int i1 = bgScrollX; i1 <= WIDTH; i1 += 90)
                backBuffer.drawImage(getImage(41), i1, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (stageNumber == 2) {
            bgScrollX -= scrollDelta / 2;
            if (bgScrollX < -90) bgScrollX += 90;
            if (bgScrollX > 0) bgScrollX -= 90;
            for (int i1 = bgScrollX; i1 <= WIDTH; i1 += 90)
                backBuffer.drawImage(getImage(41), i1, 0, Graphics.TOP | Graphics.LEFT);
            // The nearer stage 2 layers drift at a fixed 3, 5 and 8 px per frame whatever the
            // camera does, each wrapping over a 40 px tile.
            bgScrollY -= 3;
            if (bgScrollY < -40) bgScrollY += 40;
            for (int i1 = bgScrollY; i1 <= WIDTH; i1 += 40)
                backBuffer.drawImage(getImage(24), i1, 275 - cameraY, Graphics.TOP | Graphics.LEFT);
            bgScrollZ -= 5;
            if (bgScrollZ < -40) bgScrollZ += 40;
            for (int i1 = bgScrollZ; i1 <= WIDTH; i1 += 40)
                backBuffer.drawImage(getImage(24), i1, 300 - cameraY, Graphics.TOP | Graphics.LEFT);
            bgScrollW -= 8;
            if (bgScrollW < -40) bgScrollW += 40;
            for (int i1 = bgScrollW; i1 <= WIDTH; i1 += 40)
                backBuffer.drawImage(getImage(23), i1, 335 - cameraY, Graphics.TOP | Graphics.LEFT);
        }
        if (stageNumber == 3) {
            bgScrollX -= scrollDelta / 2;
            if (bgScrollX < -90) bgScrollX += 90;
            if (bgScrollX > 0) bgScrollX -= 90;
            for (int i1 = bgScrollX; i1 <= WIDTH; i1 += 90)
                backBuffer.drawImage(getImage(41), i1, 0, Graphics.TOP | Graphics.LEFT);
            bgScrollY -= 3;
            if (bgScrollY < -40) bgScrollY += 40;
            for (int i1 = bgScrollY; i1 <= WIDTH; i1 += 40)
                backBuffer.drawImage(getImage(24), i1, 275 - cameraY, Graphics.TOP | Graphics.LEFT);
            bgScrollZ -= 5;
            if (bgScrollZ < -40) bgScrollZ += 40;
            for (int i1 = bgScrollZ; i1 <= WIDTH; i1 += 40)
                backBuffer.drawImage(getImage(24), i1, 300 - cameraY, Graphics.TOP | Graphics.LEFT);
            bgScrollW -= 8;
            if (bgScrollW < -40) bgScrollW += 40;
            for (int i1 = bgScrollW; i1 <= WIDTH; i1 += 40)
                backBuffer.drawImage(getImage(23), i1, 335 - cameraY, Graphics.TOP | Graphics.LEFT);
        }
        if (stageNumber == 4) {
            bgScrollX -= scrollDelta / 2;
            if (bgScrollX < -90) bgScrollX += 90;
            if (bgScrollX > 0) bgScrollX -= 90;
            for (int i1 = bgScrollX; i1 <= WIDTH; i1 += 90)
                backBuffer.drawImage(getImage(41), i1, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Scenery is drawn before any actor, so actors always appear in front of it.
        for (int i1 = 1; i1 <= effectCount; i1++) {
            backBuffer.drawImage(getImage(effects[i1].runFrameId), effects[i1].x - effects[i1].drawOffsetX - cameraX, effects[i1].y - effects[i1].drawOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);
        }

        // The order is rebuilt only every 10 frames. The loop below walks drawOrder, so an actor
        // spawned since the last sort is not drawn and does not move or run its state until the
        // next one.
        if (cycle10 == 1) {
            sortActors();
        }
        int playerIndex = this.playerActor;
        for (int i = 1; i <= sortCount; i++) {
            byte index = drawOrder[i];
            Actor e = actors[index];
            if (e.actionId > 0) {
                // cooldown counts down the frames during which resolveHits skips this actor.
                if (e.cooldown > 0) {
                    e.cooldown--;
                }
                // Each axis moves separately and is undone if it lands on floor higher than the
                // actor's z, so an actor slides along a wall or ledge edge instead of stopping
                // dead. Example: at z 0, stepping onto a -20 ledge cell is undone, while during a
                // jump at z -40 it is allowed. Wall cells at -1000 always block.
                e.x += e.dx;
                if (floorMap[e.x / cellW][e.y / cellH] * cellH < e.z) {
                    e.x -= e.dx;
                }
                e.y += e.dy;
                if (floorMap[e.x / cellW][e.y / cellH] * cellH < e.z) {
                    e.y -= e.dy;
                }
                // Right-facing sprites sit with their bottom at y + z. Mirrored ones use
                // drawImageMirrored's bottom-right anchor, so with drawOffsetX 20 a 40 px sprite's
                // left edge is at x - 20 either way.
                if (e.facing >= 0) {
                    drawImage(backBuffer, getImage(e.runFrameId), e.x - e.drawOffsetX - cameraX, e.y - e.drawOffsetY - imageCache[e.runFrameId].getHeight() + e.z - cameraY);
                } else {
                    drawImageMirrored(backBuffer, getImage(e.runFrameId), e.x - cameraX + e.drawOffsetX, e.y + e.z - cameraY - e.drawOffsetY);
                }
                // An enemy whose actionId equals its type runs the chase code with that type's
                // speeds. The 2xx checks below run in the same frame, so a state set by moveActor
                // takes its first tick at once.
                if (e.actionId > 300) {
                    if (e.actionId == MONSTER_301) moveActor(e, 3, 1);
                    if (e.actionId == MONSTER_302) moveActor(e, 2, 1);
                    if (e.actionId == MONSTER_303) moveActor(e, 3, 2);
                    if (e.actionId == MONSTER_304) moveActor(e, 4, 3);
                    if (e.actionId == MONSTER_305) moveActor(e, 3, 1);
                    if (e.actionId == MONSTER_306) moveActor(e, 6, 5);
                }
                // In each timed state, stateTimer gains 1 per frame, and several states pass back
                // through setActorState(e, e.type) or into STATE_PIT when they land. The checks
                // run one after another, so a state entered in one check can run its first tick in
                // a later check during the same frame.
                if (e.actionId > 200) {
                    // Ticks 1–4 dash at 8 px per tick, and tick 5 leaps with vy -10 and dx 6.
                    // After that gravity adds 1 per tick, 2 after tick 10. The hit at tick 9 is a
                    // wider, stronger shot. Landing on floor above 0, a pit, goes to STATE_PIT.
                    if (e.actionId == STATE_CHARGE) {
                        e.stateTimer++;
                        e.runFrameId = e.id + 6;
                        if (e.stateTimer > 0 && e.stateTimer < 5) {
                            e.dx = e.facing * 8;
                            e.runFrameId = e.id + walkFlag;
                        }
                        if (e.stateTimer == 5) {
                            e.vy = -10;
                            e.dx = e.facing * 6;
                        }
                        if (e.stateTimer > 5) {
                            e.vy++;
                            if (e.stateTimer > 10) e.vy++;
                            e.z += e.vy;
                            e.runFrameId = e.id + 6;
                            if (e.stateTimer > 8) e.runFrameId = e.id + 5;
                            if (e.stateTimer > 11) e.runFrameId = e.id + 4;
                            int floor = floorMap[e.x / cellW][e.y / cellH] * cellH;
                            if (e.z > floor) {
                                e.z = floor;
                                setActorState(e, e.type);
                                if (floor > 0) setActorState(e, STATE_PIT);
                            }
                            if (e.stateTimer == 9) {
                                int shotIdx = spawnShot(e.x + e.facing * 25, e.y, e.z - 20, e.team);
                                shots[shotIdx].r_x = 30;
                                shots[shotIdx].r_z = 25;
                                shots[shotIdx].shieldDamage = 100;
                                shots[shotIdx].damage = 20;
                            }
                        }
                    }
                    // A hurt actor is pushed back 3 px per tick on ticks 1–3 with a 1 px bob,
                    // shown on image +2. It goes back to its base image after tick 5 and to its
                    // own state after tick 7, and each new hit restarts the count. Armor at or
                    // below 0 turns the hurt into a knockdown and runs the clear check.
                    if (e.actionId == STATE_HURT) {
                        e.stateTimer++;
                        e.dx = 0;
                        if (e.stateTimer < 4) e.dx = -e.facing * 3;
                        e.runFrameId = e.id + 2;
                        if (e.stateTimer < 4) {
                            if (flipPhase == 1) e.z--; else e.z++;
                        }
                        if (e.stateTimer > 5) e.runFrameId = e.id;
                        if (e.stateTimer > 7) setActorState(e, e.type);
                        if (e.armor <= 0) { setActorState(e, STATE_KNOCKDOWN); checkBossDead(); }
                    }
                    // During a knockdown, cooldown is set to 2 every tick, so the actor cannot be
                    // hit at any point. Tick 1 refills armor and launches the actor backward at 3
                    // px per tick with vy -12, and gravity then adds 2 per tick. hitCount counts
                    // floor contacts. The first two bounce back at a third of the fall speed (vy
                    // 16 gives -5), and once the actor rests, every tick on the floor adds one.
                    if (e.actionId == STATE_KNOCKDOWN) {
                        e.cooldown = 2;
                        e.stateTimer++;
                        if (e.stateTimer == 1) { e.armor = 100; e.dx = -e.facing * 3; e.vy = -12; }
                        e.z += e.vy;
                        e.vy += 2;
                        int floor = floorMap[e.x / cellW][e.y / cellH] * cellH;
                        e.runFrameId = e.id + 2;
                        if (e.stateTimer > 2) e.runFrameId = e.id + 3;
                        if (e.z > floor) {
                            e.z = floor;
                            e.hitCount++;
                            if (e.hitCount <= 2) e.vy = -e.vy / 3;
                            if (e.hitCount == 2 || e.hitCount == 8 || e.hitCount > 12) e.dx /= 2;
                            // A player at 0 hp starts the death sequence on the first landing.
                            if (e.hp < 1 && e.hitCount == 1 && index == this.playerActor) deathTimer = 1;
                            // A survivor gets up after 10 ground ticks. A dead actor blinks by
                            // showing image 0 on alternate frames, and after 20 ground ticks it
                            // scores 300 for types 303 and up or 50 otherwise, then frees its
                            // slot.
                            if (e.hitCount > 10 && e.hp > 0) { e.runFrameId = e.id; setActorState(e, e.type); }
                            if (e.hitCount > 10 && e.hp < 1) {
                                if (flipPhase == 1) e.runFrameId = 0;
                                if (e.hitCount > 20) {
                                    if (e.type >= MONSTER_303) addScore(300); else addScore(50);
                                    setActorState(e, STATE_NONE);
                                }
                            }
                            if (e.z > 0) setActorState(e, STATE_PIT);
                        }
                    }
                    // A fall starts from vy 0 with gravity 2 per tick on image +4, and ends on
                    // landing like the other airborne states.
                    if (e.actionId == STATE_FALL) {
                        e.stateTimer++;
                        e.runFrameId = e.id + 4;
                        e.vy += 2;
                        e.z += e.vy;
                        int floor = floorMap[e.x / cellW][e.y / cellH] * cellH;
                        if (e.z > floor) {
                            e.z = floor;
                            setActorState(e, e.type);
                            if (e.z > 0) setActorState(e, STATE_PIT);
                        }
                    }
                    // Entered after coming down on floor above 0. It shows image 38, then 39. The
                    // player loses a life at tick 7, unless a knockout took it and deathTimer is
                    // still short of the restart at 20. The slot is freed at tick 9.
                    if (e.actionId == STATE_PIT) {
                        e.stateTimer++;
                        if (e.stateTimer == 1) e.runFrameId = 38;
                        if (e.stateTimer == 4) e.runFrameId = 39;
                        if (e.stateTimer == 7 && index == this.playerActor && (deathTimer < 1 || deathTimer >= 20)) deathTimer = 1;
                        if (e.stateTimer == 9) { setActorState(e, STATE_NONE); checkBossDead(); }
                    }
                    // A jump sets vy -18 on tick 1 and adds gravity of 2 per tick, which gives a
                    // 72 px peak and a landing on tick 18 on level floor. The player steers with
                    // left or right at 4 px per tick and starts an air attack with fire. From tick
                    // 3 any jumper, enemy or player, attacks on its own when an actor of the
                    // opposing team is within 80 px across and 10 px deep.
                    if (e.actionId == STATE_JUMP) {
                        e.stateTimer++;
                        if (e.stateTimer == 1) e.vy = -18;
                        if (index == this.playerActor) {
                            if (left) { e.dx = -4; e.facing = -1; }
                            if (right) { e.dx = 4; e.facing = 1; }
                            if (fire && e.hitCount < 1) e.hitCount = 1;
                        }
                        if (e.stateTimer > 2 && e.hitCount < 1) {
                            for (int other = 1; other <= actorCount; other++) {
                                if (actors[other].x + 80 > e.x && actors[other].x - 80 < e.x &&
                                        actors[other].y + 10 > e.y && actors[other].y - 10 < e.y &&
                                        e.team == 3 - actors[other].team) {
                                    e.hitCount = 1;
                                }
                            }
                        }
                        e.runFrameId = e.id + 4;
                        // The air attack runs on hitCount 2–9. It shows image +5, then +6 from 4
                        // and +5 again from 8, with a stronger, taller shot on 2 and on 8.
                        // hitCount then returns to 0, so another attack can start during the same
                        // jump.
                        if (e.hitCount > 0) {
                            e.hitCount++;
                            e.runFrameId = e.id + 5;
                            if (e.hitCount > 3) e.runFrameId = e.id + 6;
                            if (e.hitCount > 7) e.runFrameId = e.id + 5;
                            if (e.hitCount > 9) e.hitCount = 0;
                            if (e.hitCount == 2 || e.hitCount == 8) {
                                int shotIdx = spawnShot(e.x + e.facing * 25, e.y, e.z - 20, e.team);
                                shots[shotIdx].r_x = 25;
                                shots[shotIdx].r_y = 25;
                                shots[shotIdx].shieldDamage = 100;
                                shots[shotIdx].damage = 20;
                            }
                        }
                        e.vy += 2;
                        e.z += e.vy;
                        int floor = floorMap[e.x / cellW][e.y / cellH] * cellH;
                        if (e.z > floor) {
                            e.z = floor;
                            setActorState(e, e.type);
                            if (e.z > 0) setActorState(e, STATE_PIT);
                        }
                    }
                    // Shots on ticks 3 and 10: 303 and up deal 50 shield damage, and 305 and up
                    // reach 40. The player holding fire after tick 13 chains into STATE_CHAIN.
                    // The state ends after tick 16.
                    if (e.actionId == STATE_ATTACK) {
                        e.stateTimer++;
                        e.runFrameId = e.id + 6;
                        if (e.stateTimer > 2) e.runFrameId = e.id + 5;
                        if (e.stateTimer > 5) e.runFrameId = e.id + 4;
                        if (e.stateTimer > 9) e.runFrameId = e.id + 5;
                        if (e.stateTimer > 12) e.runFrameId = e.id + 6;
                        if (index == this.playerActor && e.stateTimer > 13 && fire) setActorState(e, STATE_CHAIN);
                        if (e.stateTimer > 16) setActorState(e, e.type);
                        if (e.stateTimer == 3 || e.stateTimer == 10) {
                            int shotIdx = spawnShot(e.x + e.facing * 30, e.y, e.z - 20, e.team);
                            if (e.type >= MONSTER_303) shots[shotIdx].shieldDamage = 50;
                            if (e.type >= MONSTER_305) shots[shotIdx].r_x = 40;
                        }
                    }
                    // STATE_DASH sets dx 16 on ticks 1–3 and it is halved before being applied
                    // next tick, giving 8, 8, 8, 4, 2, 1. STATE_CHAIN lunges once at tick 4
                    // (6, 3, 1). Shots come on ticks 6 and 8, and the actor returns to its own
                    // state after tick 11.
                    if (e.actionId == STATE_CHAIN || e.actionId == STATE_DASH) {
                        e.stateTimer++;
                        e.runFrameId = e.id + 7;
                        if (e.actionId == STATE_DASH) {
                            if (e.stateTimer <= 3) e.dx = e.facing * 16;
                        } else {
                            if (e.stateTimer == 4) e.dx = e.facing * 12;
                        }
                        e.dx /= 2;
                        if (e.stateTimer > 5) e.runFrameId = e.id + 8;
                        if (e.stateTimer > 11) {
                            e.runFrameId = e.id + 7;
                            setActorState(e, e.type);
                        }
                        if (e.stateTimer == 6 || e.stateTimer == 8) {
                            int shotIdx = spawnShot(e.x + e.facing * 27, e.y, e.z - 20, e.team);
                            shots[shotIdx].r_x = 25;
                            shots[shotIdx].shieldDamage = 100;
                        }
                    }
                }
            }
        }

        // Every 5 frames, wakes waiting actors. STATE_HOLD stays unhittable for more than 10
        // passes (about 55 frames) and until it is on screen. STATE_WAIT stays unhittable until
        // the opening fade ends and it is less than 120 px right of the player. Types 303 and up
        // in the last 440 px of the stage go to STATE_HOLD instead.
        if (cycle5 == 1) {
            for (int i2 = 1; i2 <= actorCount; i2++) {
                Actor e = actors[i2];
                if (e.actionId > 100 && e.actionId < 200) {
                    if (e.actionId == STATE_HOLD) {
                        e.stateTimer++;
                        e.cooldown = 2;
                        if (e.stateTimer > 10 && e.x < cameraX + WIDTH) setActorState(e, e.type);
                    }
                    if (e.actionId == STATE_WAIT) {
                        e.cooldown = 6;
                        if (fadeInTimer < 1 && e.x < actors[playerIndex].x + 120) {
                            setActorState(e, e.type);
                            if (e.type >= MONSTER_303 && cameraX > cameraMaxX - WIDTH - 200)
                                setActorState(e, STATE_HOLD);
                        }
                    }
                }
            }
        }

        // Hits are resolved after every actor has moved and fired this frame. Shots made this
        // frame are tested here and then cleared.
        resolveHits();


        // The stage 4 foreground moves at twice the camera speed and wraps over 300 px. It is
        // drawn after the actors, so it passes in front of them.
        if (stageNumber == 4) {
            bgScrollY -= scrollDelta * 2;
            if (bgScrollY < -300) bgScrollY += 300;
            if (bgScrollY > 0) bgScrollY -= 300;
            for (int i1 = bgScrollY; i1 <= WIDTH; i1 += 300) {
                backBuffer.drawImage(getImage(28), i1, 80 - cameraY, Graphics.TOP | Graphics.LEFT);
                backBuffer.drawImage(getImage(28), i1 + 110, 110 - cameraY, Graphics.TOP | Graphics.LEFT);
                backBuffer.drawImage(getImage(28), i1 + 200, 90 - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The HUD shows the stage's area image, the life icon and the life count as one digit
        // image.
        backBuffer.drawImage(getImage(50 + stageNumber), 30, 5, Graphics.TOP | Graphics.LEFT);
        backBuffer.drawImage(getImage(36), 5, 22, Graphics.TOP | Graphics.LEFT);
        backBuffer.drawImage(scoreDigits[playerLives], 73, 27, Graphics.TOP | Graphics.LEFT);
        int bx = 42, by = 44, barw = 40;
        // The health bar is 40 px wide for 300 hp, so 150 hp shows 20 px; the width is clamped to
        // 0–40.
        int hpWidth = actors[this.playerActor].hp * barw / 300;
        if (hpWidth < 0) hpWidth = 0;
        if (hpWidth > barw) hpWidth = barw;
        backBuffer.setColor(0xffffff);
        backBuffer.fillRect(bx - 1, by - 1, barw + 2, 10);
        backBuffer.setColor(0xcc0000);
        backBuffer.fillRect(bx, by, barw, 8);
        backBuffer.setColor(0xf9f400);
        backBuffer.fillRect(bx, by, hpWidth, 8);
        // a quick double tap of left or right starts a dash
        if (left) leftHoldFrames++; else leftHoldFrames = 0;
        if (right) rightHoldFrames++; else rightHoldFrames = 0;
        // The first frame of each press adds 10 to that side's timer and clears the other side's.
        // Timers fall by 1 per frame, and standing with either one above 10 starts a dash. A
        // second press k frames after the first leaves 19 - k, so it must come within 8 frames,
        // about half a second.
        if (leftHoldFrames == 1) { leftTapTimer += 10; rightTapTimer = 0; }
        if (rightHoldFrames == 1) { rightTapTimer += 10; leftTapTimer = 0; }
        if (leftTapTimer > 0) leftTapTimer--;
        if (rightTapTimer > 0) rightTapTimer--;

        // The boss phase begins when the camera comes within 50 px of its right end. checkBossDead
        // clears the stage at once if no type 303–306 remains.
        if (cameraX + WIDTH + 50 >= cameraMaxX && bossPhase < 1) {
            bossPhase = 1;
            checkBossDead();
        }

        int p = this.playerActor;
        if (actors[p].actionId > 0) {
            // The camera closes on the player's x minus 120, which keeps the player mid-screen. It
            // moves 10 px per frame and snaps once within 10 px. cameraY keeps the player's drawn
            // position 200 px below the top of the view.
            if (autoScroll == 0) {
                int targetX = actors[p].x - 120;
                if (cameraX < targetX) cameraX += 10;
                if (cameraX > targetX) cameraX -= 10;
                if (cameraX + 10 > targetX && cameraX - 10 < targetX) cameraX = targetX;
            }
            cameraY = actors[p].y + actors[p].z - 160 - 40;
        }
        // The clamps run after the follow step. When a range is shorter than the screen, the max
        // clamp comes last and wins.
        cameraX += autoScroll;
        if (cameraX < cameraMinX) cameraX = cameraMinX;
        if (cameraX + WIDTH > cameraMaxX) cameraX = cameraMaxX - WIDTH;
        if (cameraY < cameraMinY) cameraY = cameraMinY;
        if (cameraY + HEIGHT > cameraMaxY) cameraY = cameraMaxY - HEIGHT;

        // Player input acts only in STATE_STAND. Movement keys set 4 px-per-frame steps, and jump,
        // attack and dash change state. Later checks win, so fire overrides a jump pressed in the
        // same frame, and key 1 overrides key 3.
        if (actors[p].actionId == STATE_STAND) {
            actors[p].dx = 0;
            actors[p].dy = 0;
            if (rightTapTimer > 10 || leftTapTimer > 10) {
                leftTapTimer = 0;
                rightTapTimer = 0;
                setActorState(actors[p], STATE_DASH);
            }
            // The arrow keys and number keys 4, 6, 2 and 8 both walk. Right is tested after left,
            // so holding both walks right.
            if (left || key4) {
                actors[p].facing = -1;
                actors[p].dx = -4;
            }
            if (right || key6) {
                actors[p].facing = 1;
                actors[p].dx = 4;
            }
            if (up || key2) {
                actors[p].dy = -4;
            }
            if (down || key8) {
                actors[p].dy = 4;
            }
            if (key0) {
                setActorState(actors[p], STATE_JUMP);
            }
            if (key3) {
                setActorState(actors[p], STATE_JUMP);
                actors[p].facing = 1;
                actors[p].dx = 4;
            }
            if (key1) {
                setActorState(actors[p], STATE_JUMP);
                actors[p].facing = -1;
                actors[p].dx = -4;
            }
            if (fire) {
                setActorState(actors[p], STATE_ATTACK);
            }
            actors[p].runFrameId = actors[p].id;
            if (actors[p].dx != 0 || actors[p].dy != 0) {
                actors[p].runFrameId = actors[p].id + walkFlag;
            }
            // Stepping off a ledge or onto a pit cell leaves the floor lower than z, so the player
            // falls. A landing above 0 then ends in STATE_PIT.
            if (floorMap[actors[p].x / cellW][actors[p].y / cellH] * cellH > actors[p].z) {
                setActorState(actors[p], STATE_FALL);
            }
        }
        // The player is kept at least 20 px inside the screen edges, and on stage 3 this pushes it
        // along with the auto scroll.
        if (actors[p].x < cameraX + 20) {
            actors[p].x = cameraX + 20;
        }
        if (actors[p].x > (cameraX + WIDTH) - 20) {
            actors[p].x = (cameraX + WIDTH) - 20;
        }

        // The score shows as five digits, from ten-thousands down to ones. Example: 12345 gives 1,
        // 2, 3, 4 and 5.
        int scoreX = 3, scoreY = 302, taken = 0;
        int sc = score;
        if (sc > 999999) sc -= 1000000;
        int d1 = sc / 10000; taken += d1 * 10000;
        int d2 = (sc - taken) / 1000; taken += d2 * 1000;
        int d3 = (sc - taken) / 100; taken += d3 * 100;
        int d4 = (sc - taken) / 10;
        int d5 = sc - (taken + d4 * 10);
        backBuffer.drawImage(scoreDigits[d1], scoreX + 5 + 0, scoreY, Graphics.TOP | Graphics.LEFT);
        backBuffer.drawImage(scoreDigits[d2], scoreX + 5 + 8, scoreY, Graphics.TOP | Graphics.LEFT);
        backBuffer.drawImage(scoreDigits[d3], scoreX + 5 + 16, scoreY, Graphics.TOP | Graphics.LEFT);
        backBuffer.drawImage(scoreDigits[d4], scoreX + 5 + 24, scoreY, Graphics.TOP | Graphics.LEFT);
        backBuffer.drawImage(scoreDigits[d5], scoreX + 5 + 32, scoreY, Graphics.TOP | Graphics.LEFT);

        }

        else {

            System.out.println("donghuahauaahauadonghuadonghua");
            if (sceneMode == 1) {
                fadeInTimer = 20;
                readyTimer = 0;
            }
            if (sceneMode > 0 && sceneMode <= 100) {
                sceneMode = 99;
                bgScrollX--; if (bgScrollX < -90) bgScrollX += 90;
                bgScrollY -= 2; if (bgScrollY < -300) bgScrollY += 300;
                bgScrollZ -= 3; if (bgScrollZ < -200) bgScrollZ += 200;
                for (int i1 = bgScrollX; i1 <= WIDTH; i1 += 90)
                    backBuffer.drawImage(getImage(42), i1, 0, Graphics.TOP | Graphics.LEFT);
                for (int i1 = bgScrollY; i1 <= WIDTH; i1 += 300) {
                    backBuffer.drawImage(getImage(33), i1, 150, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(33), i1 + 60, 170, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(33), i1 + 120, 150, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(33), i1 + 180, 130, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(107), i1, 100, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(145), i1 + 100, 100, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(167), i1 + 200, 80, Graphics.TOP | Graphics.LEFT);
                }
                for (int i1 = bgScrollZ; i1 <= WIDTH; i1 += 200) {
                    backBuffer.drawImage(getImage(28), i1, 60, Graphics.TOP | Graphics.LEFT);
                    backBuffer.drawImage(getImage(28), i1 + 100, 140, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (sceneMode > 100) {
                if (sceneMode == 101) fadeTimer = 1;
                if (sceneMode == 120) initStage(1);
            }
            if (sceneMode > 0) sceneMode++;
        }
        // In the closing fade, bands grow 10 px per frame at the top and bottom and 8.7 px at the
        // sides. They cover the 240×320 screen once fadeTimer reaches 16, and stay until a new
        // stage or reset sets fadeTimer back to 0.
        if (fadeTimer > 0) {
            fadeTimer++;
            int side = fadeTimer * 87 / 10;
            int band = fadeTimer * 10;
            backBuffer.setColor(0x4477);
            backBuffer.fillRect(0, 0, WIDTH, band);
            backBuffer.fillRect(0, HEIGHT - band, WIDTH, band);
            backBuffer.fillRect(0, 0, side, HEIGHT);
            backBuffer.fillRect(WIDTH - side, 0, side, HEIGHT);
        }

        // Overlays start only after the two setup frames.
        if (frameCounter > 2) {
            if (fadeInTimer > 0) {
                fadeInTimer--;
                // The opening uses the same bands, shrinking as fadeInTimer counts down from 20.
                int side = fadeInTimer * 87 / 10;
                int band = fadeInTimer * 10;
                backBuffer.setColor(0x4477);
                backBuffer.fillRect(0, 0, WIDTH, band);
                backBuffer.fillRect(0, HEIGHT - band, WIDTH, band);
                backBuffer.fillRect(0, 0, side, HEIGHT);
                backBuffer.fillRect(WIDTH - side, 0, side, HEIGHT);
            }
            if (clearTimer > 0) {
                // clearTimer counts frames after a clear. It adds 1000 × stage once, fades at 80
                // except on stage 5, and moves on at 100; after stage 5 the ending runs.
                if (clearTimer == 1) addScore(stageNumber * 1000);
                backBuffer.drawImage(getImage(13), 30, 155, Graphics.TOP | Graphics.LEFT);
                clearTimer++;
                if (clearTimer == 80 && stageNumber < 5) fadeTimer = 1;
                if (clearTimer == 100) {
                    stageNumber++;
                    if (stageNumber > 5) {
                        stageNumber = 5; clearTimer = 0; endingTimer = 1;
                    } else {
                        System.out.println("ddddddddddzzzzzzzzzz");
                        initStage(stageNumber);
                    }
                }
            }
        }
        // The ending shows its image, starts a fade at 60 and at 80 starts a new game behind the
        // menu.
        if (endingTimer > 0) {
            endingTimer++;
            backBuffer.drawImage(getImage(16), 0, 115, Graphics.TOP | Graphics.LEFT);
            if (endingTimer == 60) fadeTimer = 1;
            if (endingTimer == 80) { resetGame(); inMenu = true; }
        }
        if (readyTimer > 0) {
            if (readyTimer > 5) {
                backBuffer.drawImage(getImage(11), 30, 135, Graphics.TOP | Graphics.LEFT);
                backBuffer.drawImage(getImage(50 + stageNumber), 30, 165, Graphics.TOP | Graphics.LEFT);
            }
            // Holding fadeInTimer at 20 makes the opening wait until readyTimer 30. The banner
            // shows from 6 to 35.
            if (readyTimer < 30) fadeInTimer = 20;
            readyTimer++;
            if (readyTimer > 35) readyTimer = 0;
        }
        // Game over shows its image after 5 frames, fades at 50 and at 60 starts a new game behind
        // the menu.
        if (gameOverTimer > 0) {
            gameOverTimer++;
            if (gameOverTimer > 5) backBuffer.drawImage(getImage(12), 30, 155, Graphics.TOP | Graphics.LEFT);
            if (gameOverTimer == 50) fadeTimer = 1;
            if (gameOverTimer == 60) { resetGame(); inMenu = true; }
        }
        // deathTimer 1 costs a life. With lives left, the screen fades and the stage restarts at
        // 20; at 0 lives the game-over sequence runs. After 20, deathTimer keeps counting until
        // something sets it to 1 again.
        if (deathTimer > 0) {
            if (deathTimer == 1) {
                playerLives--;
                if (playerLives > 0) fadeTimer = 1;
                else gameOverTimer = 1;
            }
            deathTimer++;
            if (deathTimer == 20 && playerLives > 0) initStage(stageNumber);
        }

        // The whole frame reaches the screen only here, as one copy of the back buffer.
        g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Menu images load on first use into their own fields, and releaseMenuImages drops them. Ids
     * 0–8 are the menu, the background, the four buttons, pause, back and exit. A failed load
     * returns null.
     */
    private Image getMenuImage(int id) {
        Image img = null;
        try {
            switch (id) {
                case 0: if (menuImage == null) menuImage = Image.createImage("/menu.png"); img = menuImage; break;
                case 1: if (bgImage == null) bgImage = Image.createImage("/bg.png"); img = bgImage; break;
                case 2: if (startImage == null) startImage = Image.createImage("/start.png"); img = startImage; break;
                case 3: if (aboutImage == null) aboutImage = Image.createImage("/about.png"); img = aboutImage; break;
                case 4: if (helpImage == null) helpImage = Image.createImage("/help.png"); img = helpImage; break;
                case 5: if (quitImage == null) quitImage = Image.createImage("/quit.png"); img = quitImage; break;
                case 6: if (pauseImage == null) pauseImage = Image.createImage("/pause.png"); img = pauseImage; break;
                case 7: if (backImage == null) backImage = Image.createImage("/back.png"); img = backImage; break;
                case 8: if (exitImage == null) exitImage = Image.createImage("/exit.png"); img = exitImage; break;
            }
        } catch (IOException e) {
            System.out.println("menu img error");
        }
        return img;
    }

    /**
     * Tiles the background image down the screen in 17 rows 20 px apart, from y 0 to y 320.
     */
    public void drawMenuBackground(Graphics g) {
    	g.setClip(0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < 17; i++) {
            g.drawImage(getMenuImage(1), 0, i * 20, 0);
        }
    }

    /**
     * Called when a stage starts or when play leaves for the menu; getMenuImage reloads each image
     * on its next use.
     */
    private void releaseMenuImages() {
        startImage = null;
        aboutImage = null;
        helpImage = null;
        quitImage = null;
        bgImage = null;
        menuImage = null;
        pauseImage = null;
        backImage = null;
        exitImage = null;
    }

    /**
     * The main menu draws four button strips, each clipped to 53×30 at x 40 and spaced 35 px
     * apart. The selected one is drawn at x 40, showing its first 53 columns, and slides down into
     * place as menuCursorTimer falls from 5 to 0. The others are drawn at x -13, so the clip shows
     * columns 53–105 of the same image.
     */
    private void drawMenu(Graphics g) {
        switch (menuState) {
            case 0:
            	g.setClip(0, 0, WIDTH, HEIGHT);
                // Anchor 0 means TOP | LEFT.
                g.drawImage(getMenuImage(0), 0, 0, Graphics.TOP | Graphics.LEFT);
                // The slide lasts five frames after each key press and then stops at 0.
                menuCursorTimer--;
                if (menuCursorTimer <= 0) menuCursorTimer = 0;
                for (int i = 0; i < 4; i++) {
                    if (i == menuSelection) {
                        g.setClip(40, (20 - menuCursorTimer) + 35 * i, 53, 30);
                        g.drawImage(getMenuImage(2 + i), 40, (20 - menuCursorTimer) + 35 * i, 0);
                    } else {
                        g.setClip(40, 20 + 35 * i, 53, 30);
                        g.drawImage(getMenuImage(2 + i), -13, 20 + 35 * i, 0);
                    }
                }
                break;
            case 1:
                drawMenuBackground(g);
                drawAboutPage(g);
                break;
            case 2:
                drawMenuBackground(g);
                drawHelpPage(g);
                break;
        }
    }

    /**
     * Lines are spaced lineHeight (18 px) apart, starting at scrollOffset, which the up and down
     * keys move in 18 px steps.
     */
    private void drawAboutPage(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        textY = scrollOffset;
        
        g.setColor(0xffffff);
        g.drawString("关 于", 4, 2 + textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.setColor(0xffff00);
        g.drawString("游戏名称:", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("星战英雄", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.drawString("游戏版本:", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("V1.0.0", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.drawString("服务提供商:", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("示例科技", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.drawString("客服电话:", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("000-00000000", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.drawString("E-MAIL:", 4, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("service@provider.example", 4, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the same scrolling layout as the about page, with headings in red and text in yellow,
     * starting at x 0.
     */
    private void drawHelpPage(Graphics g) {
    	g.setClip(0, 0, WIDTH, HEIGHT);
        textY = scrollOffset;
        
        g.setColor(0xffffff);
        g.drawString("帮  助", 0, 2 + textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.setColor(0xff0000);
        g.drawString("游戏介绍：", 0, textY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffff00);
        textY += lineHeight;
        g.drawString("星球遭到邪恶势力入侵，", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("英雄要通过街道、城镇、", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("吊桥，进入邪恶势力的", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("领地攻破邪恶城堡。", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("游戏一共有5关！", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        
        g.setColor(0xff0000);
        g.drawString("按键介绍：", 0, textY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffff00);
        textY += lineHeight;
        g.drawString("方向键左：向左走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("方向键右：向右走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("方向键上：向上走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("方向键下：向下走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("左软键、OK键：确定", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("右软键：返回、暂停", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 2：向上走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 4：向左走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 6：向右走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 8：向下走", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 0：向上跳", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 1：向左跳", 0, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString("数字键 3：向右跳", 0, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The pause overlay draws the pause image centred at x 120 and y 160, with the back and exit
     * images in the bottom corners.
     */
    private void drawMenuButtons(Graphics g) {
    	g.setClip(0, 0, WIDTH, HEIGHT);
        g.drawImage(getMenuImage(6), 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(getMenuImage(7), 0, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(getMenuImage(8), WIDTH, HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Keys are ignored until loading finishes. In the menu, -1 and -2 move the selection or scroll
     * the text, and -5 or -6 select. While paused, only -7 (to the menu) and -6 (resume) act. In
     * play, -7 pauses and the other keys set flags for paint. 48–57 are the character codes of
     * '0'–'9', and '5' acts as fire.
     */
    public void keyPressed(int keyCode) {
        if (!assetsLoaded) return;
        if (inMenu) {
            switch (menuState) {
                case 0:
                    if (keyCode == -1) {
                        menuCursorTimer = 5;
                        menuSelection--;
                        // The selection wraps across the four entries 0–3.
                        if (menuSelection < 0) menuSelection = 3;
                    }
                    if (keyCode == -2) {
                        menuCursorTimer = 5;
                        menuSelection++;
                        if (menuSelection > 3) menuSelection = 0;
                    }
                    if (keyCode == -5 || keyCode == -6) {
                        if (menuSelection == 0) {
                        	// Start builds a fresh game at stage 1 before leaving the menu.
                        	resetGame();
                            inMenu = false;
                            menuState = 0;
                        } else if (menuSelection == 1) {
                            menuState = 1; scrollOffset = 0;
                        } else if (menuSelection == 2) {
                            menuState = 2; scrollOffset = 0;
                        } else if (menuSelection == 3) {
                            exitGame();
                        }
                    }
                    break;
                case 1:
                case 2:
                    // Text scrolls 18 px per press. Moving up stops at 0, and moving down past
                    // -300 wraps back to the top.
                    if (keyCode == -1) { menuCursorTimer = 5; scrollOffset += lineHeight; if (scrollOffset > 0) scrollOffset = 0; }
                    if (keyCode == -2) { menuCursorTimer = 5; scrollOffset -= lineHeight; if (scrollOffset < -300) scrollOffset = 0; }
                    if (keyCode == -5 || keyCode == -7 || keyCode == -6) menuState = 0;
                    break;
            }
            return;
        }
        if (paused) {
            // -7 leaves the paused game for the menu and drops all images. Starting from the menu
            // begins a fresh game at stage 1, reloading images on demand. -6 resumes.
            if (keyCode == -7) {
                paused = false; inMenu = true;
                System.gc();
                releaseMenuImages();
                System.gc();
                for (int i = 0; i < imageCache.length; i++) imageCache[i] = null;
                System.gc();
            } else if (keyCode == -6) {
                paused = false;
            }
            return;
        }
        if (keyCode == -7) {
            paused = true;
            clearKeys();
            return;
        }
        if (keyCode < 0) {
            switch (keyCode) {
                case -5: fire = true; break;
                case -4: right = true; break;
                case -3: left = true; break;
                case -2: down = true; break;
                case -1: up = true; break;
            }
        } else {
            switch (keyCode) {
                case 48: key0 = true; break;
                case 49: key1 = true; break;
                case 50: key2 = true; break;
                case 51: key3 = true; break;
                case 52: key4 = true; break;
                case 53: fire = true; break;
                case 54: key6 = true; break;
                case 55: key7 = true; break;
                case 56: key8 = true; break;
                case 57: key9 = true; break;
            }
        }
    }

    /**
     * Clears the flag of a released key. Releases are ignored while loading, in the menu or while
     * paused, which is why pausing calls clearKeys.
     */
    public void keyReleased(int keyCode) {
        if (!assetsLoaded) return;
        if (inMenu) return;
        if (paused) return;
        if (keyCode > 0) {
            switch (keyCode) {
                case 48: key0 = false; break;
                case 49: key1 = false; break;
                case 50: key2 = false; break;
                case 51: key3 = false; break;
                case 52: key4 = false; break;
                case 53: fire = false; break;
                case 54: key6 = false; break;
                case 55: key7 = false; break;
                case 56: key8 = false; break;
                case 57: key9 = false; break;
            }
        } else {
            switch (keyCode) {
                case -5: fire = false; break;
                case -4: right = false; break;
                case -3: left = false; break;
                case -2: down = false; break;
                case -1: up = false; break;
            }
        }
    }

    /**
     * Returns null when the resource can't be read, logging its name, and callers draw whatever
     * comes back. The garbage collector runs after every load.
     */
    public Image loadImage(String filename) {
        Image tmp;

        try {
            tmp = Image.createImage(filename);
        } catch (IOException e) {
            System.out.println(String.valueOf(filename).concat(" not loaded"));
            tmp = null;
        }

        System.gc();
        return tmp;
    }



    /**
     * A hit box for one frame: centre x, y, z with half-sizes r_x, r_y, r_z. owner is the firing
     * team, and resolveHits sets it to 0 afterwards. damage comes off hp and shieldDamage off
     * armor.
     */
    class Shot {

        int x;
        int y;
        int z;
        int damage;
        int shieldDamage;
        int ttl;
        int owner;
        int lifetime;
        int r_x;
        int r_y;
        int r_z;
    }

    private boolean left;
    private boolean right;
    private boolean up;
    private boolean down;
    private boolean key1;
    private boolean key2;
    private boolean key3;
    private boolean key4;
    private boolean fire;
    private boolean key6;
    private boolean key7;
    private boolean key8;
    private boolean key9;
    private boolean key0;
    private int leftHoldFrames;
    private int rightHoldFrames;
    /**
     * drawOrder can list at most 100 actors; its entries are byte actor indices.
     */
    private static final byte MAX_SORTED = 100;
    private byte sortCount;
    private byte drawOrder[];
    private static final int PLAYER_HEIGHT_LIMIT = 190;
    private Image imageCache[];
    private Random random;
    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;
    /**
     * Counts frames that get past the splash, pause and menu screens. Frame 1 does setup, and the
     * overlays need frameCounter above 2.
     */
    private int frameCounter;
    private int cycle200;
    private int animFrame;
    private int cycle50;
    private int cycle40;
    private int cycle30;
    private int cycle20;
    private int cycle10;
    private int cycle8;
    private int cycle12;
    private int cycle5;
    private int flipPhase;
    /**
     * These timers are 0 when idle and count up from 1 once started, except fadeInTimer, which
     * counts down from 20.
     */
    private int clearTimer;
    private int readyTimer;
    private int deathTimer;
    private int fadeTimer;
    private int fadeInTimer;
    private int gameOverTimer;
    private int endingTimer;
    private int sceneMode;
    private int stageNumber;
    private int playerLives;
    /**
     * cameraX and cameraY are the top-left of the view in stage pixels, and every draw subtracts
     * them.
     */
    private int cameraX;
    private int bgScrollX;
    private int bgScrollY;
    private int bgScrollZ;
    private int bgScrollW;
    private int cameraY;
    /**
     * actionId values: 0 is a free slot, 1 is standing (the player's type), 2xx are timed states
     * run in paint, 101–102 are waiting states ended by the 5-frame wake pass, and 301–306 are
     * enemy types that also serve as their chase states.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_STAND = 1;
    private static final int STATE_FALL = 201;
    private static final int STATE_ATTACK = 202;
    private static final int STATE_PIT = 203;
    private static final int STATE_JUMP = 204;
    private static final int STATE_DASH = 205;
    private static final int STATE_CHAIN = 206;
    private static final int STATE_HURT = 207;
    private static final int STATE_KNOCKDOWN = 208;
    private static final int STATE_CHARGE = 209;
    private static final int MONSTER_301 = 301;
    private static final int MONSTER_302 = 302;
    private static final int MONSTER_303 = 303;
    private static final int MONSTER_304 = 304;
    private static final int MONSTER_305 = 305;
    private static final int MONSTER_306 = 306;
    private static final int STATE_WAIT = 101;
    private static final int STATE_HOLD = 102;
    /**
     * Serial of the latest spawn call in the current script run, used as the index into
     * spawnFlags.
     */
    private int spawnCounter;
    private int nextStoryX;
    private int autoScroll;
    private int prevCameraX;
    private int scrollDelta;
    private int score;
    private int difficulty;
    /**
     * 0 until the camera nears the stage end. Once set, it lifts the scroll limit and lets
     * checkBossDead clear the stage.
     */
    private int bossPhase;
    private int scrollLimitX;
    private int leftTapTimer;
    private int rightTapTimer;
    private int flashTimer;
    /**
     * The floorMap cell size in pixels. cellH is also the height unit, so a cell value of -2 means
     * 20 px up.
     */
    private int cellW;
    private int cellH;
    /**
     * Offsets added to script coordinates while buildStage runs, and 0 the rest of the time.
     */
    private int storyOffsetX;
    private int storyOffsetY;
    /**
     * Index in actors of the player, whom paint steers from the keys and follows with the camera.
     */
    private int playerActor;
    /**
     * 1 during frames 5–8 of each 8-frame cycle, added to an id to pick the second walk image.
     */
    private int walkFlag;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;
    private static final int MAP_ROWS = 50;
    private static final int CAMERA_START = 50;
    private static final int MAX_ACTORS = 30;
    private int actorCount;
    /**
     * Spawn serials 1–1000 can be flagged; each script run uses one serial per spawn call.
     */
    private static final int MAX_FLAGS = 1000;
    private static final int SHOT_SLOTS = 3;
    private int shotIndex;
    private Shot shots[];
    /**
     * Nonzero for a serial whose actor or scenery piece is placed or dead. releaseActor clears it
     * so the piece can be placed again.
     */
    private byte spawnFlags[];
    private Actor actors[];
    /**
     * Scenery uses slots 1–150; spawnEffect takes the lowest free one.
     */
    private static final int EFFECT_SLOTS = 150;
    private int effectCount;
    private Actor effects[];
    private byte floorMap[][];
    private Image scoreDigits[];
    /**
     * Width of the loading bar's fill, up to 220 px.
     */
    private short loadProgress;
    private short loadStep;
    /**
     * Keys are ignored until this is set, and paint leaves its loading branch once it is.
     */
    private boolean assetsLoaded;
    /**
     * All play drawing goes into frameImage through backBuffer, and paint copies it to the screen
     * at the end of each tick.
     */
    private Image frameImage;
    private Graphics backBuffer;
    private RollerMIDlet midlet;
    private boolean splashScreen;
    private boolean runFlag;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int splashFrame;
    private boolean inMenu;
    private Image startImage;
    private Image aboutImage;
    private Image helpImage;
    private Image quitImage;
    private Image bgImage;
    private Image menuImage;
    private Image pauseImage;
    private Image backImage;
    private Image exitImage;
    /**
     * 0 is the main menu, 1 the about page and 2 the help page.
     */
    private int menuState;
    private int menuSelection;
    private int menuCursorTimer = 5;
    /**
     * Scroll position of the about and help text, from 0 down to -300 in 18 px steps.
     */
    private int scrollOffset;
    private int lineHeight = 18;
    private int textY;
    /**
     * When set, paint draws the pause overlay instead of play, and keys other than -6 and -7 are
     * ignored.
     */
    private boolean paused;



    /**
     * Holds both fighting actors and scenery pieces. x and y are the ground position and z the
     * height, with negative meaning up. runFrameId is the image drawn this frame, and id is the
     * base of the actor's frame set. actionId is the current state, and type is the state the
     * actor returns to. stateTimer and hitCount count ticks within a state, cooldown above 0 makes
     * the actor unhittable, and slot is its spawn serial.
     */
    class Actor {

        int slot;
        int hp;
        int team;
        int facing;
        int side;
        int x;
        int y;
        int z;
        int target_x;
        int target_y;
        int prevX;
        int prevY;
        int aux;
        int aux1;
        int actionVar;
        int dx;
        int dy;
        int vy;
        int runFrameId;
        int id;
        int actionId;
        int type;
        int hitCount;
        int stateTimer;
        int armor;
        int drawOffsetX;
        int drawOffsetY;
        int cooldown;
    }

}
