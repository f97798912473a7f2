/*
 * Runs a two-world tile platform game as one scene. tick() and draw() both switch on baseState,
 * the screen number set through onEvent, which covers image loading, menus, stage loading, play,
 * goal, time-up, results and ending. Nearly all state lives in static fields that tick writes and
 * draw reads, and each tick ends with a repaint. In play, collisionCheck, updateFacing and
 * updateCamera move an 8.8 fixed-point player across a nibble-packed tile map and scroll a 128 by
 * 160 logical view. Settings and each world's progress persist in a record store through
 * saveRecord and loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * StageData supplies the tables read here through the StageData prefix: stage names and files,
 * per-world time limits, help pages and time-digit rows.
 */
public final class GameScreen extends Scene implements StageData
{
    /**
     * Both are loaded on demand. lineImage is loaded when a link or exit prompt opens, and
     * exitImage once an exit is confirmed. They stay loaded after the prompt closes, and
     * drawExitPrompt skips lineImage while it is still null.
     */
    private Image lineImage = null, exitImage = null;
    /**
     * True while an exit or return prompt is open. While it is set, tick's music check keeps the
     * background tune stopped, and the menu handlers send keys 17 and 18 to the prompt instead of
     * the menu.
     */
    public static boolean exitPending = false;
    /**
     * Second prompt stage. Once it is set, drawExitPrompt shows exitImage full screen; in the
     * title state, key 17 then starts a LinkThread and key 18 quits.
     */
    private static boolean exitShown = false;
    /**
     * Needed to end the application in exitGame, and handed to every LinkThread started here.
     */
    private kaeruten midlet = null;
    /**
     * The constructor loads this and the following images in one try block, so a failing load
     * leaves that field and every later one null. drawRegionClipped skips a null image.
     */
    private Image challengeImage = null;
    private Image totMenuImage = null;
    private Image getRingImage = null;
    private Image modeImage = null;
    private Image offImage = null;
    private Image onImage = null;
    private Image optionImage = null;
    private Image playerImage = null;
    private Image recordImage = null;
    private Image soundImage = null;
    private Image stageImage = null;
    private Image vibrationImage = null;
    private Image startImage = null;
    private Image getImage = null;
    private Image aoneImage = null;
    private Image jueseImage = null;
    private Image newImage = null;
    private Image goodJobImage = null;
    private Image clearImage = null;
    private Image shelpImage = null;
    private Image loadingImage = null;
    private Image manuImage = null;
    private Image arrowImage = null;
    private Image srecordImage = null;
    private Image selectImage = null;
    private Image sclearImage = null;
    private Image goalImage = null;
    private Image timeUpImage = null;
    private Image hurryUpImage = null;
    private Image gameOverImage = null;
    private Image jiadanImage = null;
    private Image kunnanImage = null;
    private Image mixelWorldsImage = null;

    /**
     * Covers the 240 by 320 area at the origin in black. Once exitShown is set it shows exitImage;
     * before that it shows a text prompt. menuCursor 3 outside the title state is the in-game
     * menu's return item, so it gets the return question. All other cases draw the other question,
     * with lineImage under it once loaded.
     */
    private void drawExitPrompt(Graphics graphics) {

        if (exitShown) {
            // The clip is set at the origin rather than at offsetX and offsetY, replacing the
            // centred clip that draw() set, so the prompt starts at the top-left corner.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            if (menuCursor == 3 && baseState != 12) {
                graphics.drawString("返回首页？", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.drawString("确认退出", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                if (lineImage != null) {
                    graphics.drawImage(lineImage, 120, 295, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Stops the music and drops the player before destroyApp(false). notifyDestroyed then tells
     * the platform the MIDlet has finished, which MIDP requires when an application ends itself.
     */
    private void exitGame() {
        MidiPlayer.stop();
        audio = null;
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Keeps the MIDlet and loads the menu images from the jar root. The 39 tile and sprite images
     * come later, in state 10, from one packed resource. init() sets the font, offsets and stage
     * buffer that tick and draw use, so it has to run before either of them.
     */
    public GameScreen(kaeruten midlet)
    {
        this.midlet = midlet;
        try
        {
            challengeImage = Image.createImage("/challenge.png");
            mixelWorldsImage = Image.createImage("/mixelWorlds.png");
            totMenuImage = Image.createImage("/totmenu.png");
            getRingImage = Image.createImage("/getRing.png");
            Image.createImage("/help.png");
            modeImage = Image.createImage("/mode.png");
            offImage = Image.createImage("/off.png");
            onImage = Image.createImage("/on.png");
            optionImage = Image.createImage("/opition.png");
            playerImage = Image.createImage("/player.png");
            recordImage = Image.createImage("/recoad.png");
            soundImage = Image.createImage("/sound.png");
            stageImage = Image.createImage("/stage.png");
            vibrationImage = Image.createImage("/vibration.png");
            Image.createImage("/vol.png");
            startImage = Image.createImage("/start.png");
            newImage = Image.createImage("/new1.png");
            goodJobImage = Image.createImage("/goodJob.png");
            aoneImage = Image.createImage("/Aone.png");
            jueseImage = Image.createImage("/juese.png");
            getImage = Image.createImage("/get.png");
            clearImage = Image.createImage("/Clear.png");
            shelpImage = Image.createImage("/Shelp.png");
            loadingImage = Image.createImage("/Sloading.png");
            manuImage = Image.createImage("/Smanu.png");
            arrowImage = Image.createImage("/fangxiang.png");
            srecordImage = Image.createImage("/Srecord.png");
            selectImage = Image.createImage("/SSelect.png");
            sclearImage = Image.createImage("/Sclear.png");
            goalImage = Image.createImage("/Goal.png");
            timeUpImage = Image.createImage("/timeUp.png");
            hurryUpImage = Image.createImage("/hurryUp.png");
            gameOverImage = Image.createImage("/gameover.png");
            jiadanImage = Image.createImage("/jiadan.png");
            kunnanImage = Image.createImage("/kunnan.png");
        } catch (Exception e) {
            // A failure only logs; the images after it stay null and the game carries on.
            System.out.println(e + "load map error!");
        }
    }

    /**
     * Computes the font metrics and centring offsets, creates the stage buffer, and enters state
     * 10, whose first tick loads the tile images.
     */
    public final void init()
    {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // charWidth is used when a help line is centred by a character count rather than by its
        // measured width.
        charWidth = font.stringWidth("■");
        // offsetX centres the 240-pixel layout horizontally. offsetY is half the spare height plus
        // 16, clamped to 0 or less. A tall screen therefore keeps the layout at the top, while a
        // short one shifts it up: height 260 gives -30 + 16 = -14.
        offsetX = (host.getWidth() - 240) / 2;
        offsetY = (host.getHeight() - 320) / 2 + 16;
        if (offsetY > 0) {
            offsetY = 0;
        }
        // stageBuffer holds background tiles at screen scale; drawTitleBackdrop fills it.
        stageBuffer = Image.createImage(320, 384);
        // stageGraphics is kept so that drawTitleBackdrop can repaint the buffer with the current
        // world's background tile each time it runs.
        stageGraphics = stageBuffer.getGraphics();
        // Makes the next draw paint the full-screen patterned background once, around the centred
        // 240 by 320 area.
        needRedraw = true;
        phase = 0;
        onEvent(10);
    }

    /**
     * Advances one frame. It keeps the background music going, handles a resume, runs the branch
     * for baseState, counts shakeTimer down and requests a repaint, so each draw shows the state
     * after a complete tick.
     */
    public final void tick() {

        {
            // soundOn 0 means sound on. Music stays off in states 9, 10 and 11 and while a prompt
            // is open. Otherwise the tune is reloaded and restarted whenever channel 0 has
            // stopped, which also makes it loop.
            if (baseState != 11 && soundOn == 0 && baseState != 10 && baseState != 9 && !exitPending) {
                if (!MidiPlayer.isPlaying(0)) {
                    audio.loadMidi(0, "/sound/bgm2.mid");
                    MidiPlayer.play(0, 0);
                }
            }
            // After a resume the whole screen is repainted, because the area outside the centred
            // layout is only painted when needRedraw is set.
            if (GameCanvas.isPendingResume()) {
                GameCanvas.clearResume(false);
                needRedraw = true;
            }
        }

        switch (baseState)
        {
            case 10: {

                // One 27000-byte buffer serves all 39 images. readImage fills only the bytes from
                // each record's offset onward, so the bytes before the offset are whatever earlier
                // records left there. The records must therefore be read in file order, and the
                // buffer must not be cleared between them.
                byte imageBuf[] = new byte[27000];
                InputStream imageStream;

                // Each repaintNow redraws the loading screen, whose dots advance once per draw, so
                // the text animates while the images decode.
                loadStep = 0;
                repaintNow();
                try {
                    // The name has no leading slash, so it is resolved relative to this class's
                    // package.
                    imageStream = getClass().getResourceAsStream("image.jah");
                    for (int n = 0; n < 39; n++) {
                        tileImages[n] = readImage(imageStream, imageBuf);
                        loadStep++;
                        repaintNow();
                    }
                    imageStream.close();
                } catch (IOException ioexception) {
                }

                // Record 1 holds the settings and record 2 world 1's progress. If the store does
                // not exist yet, loadRecord returns at once and the field defaults stand.
                loadRecord(1);
                // clearKeys drops presses made during loading, so they do not act on the title
                // menu.
                host.clearKeys();
                host.setLeftSoftKey(noneKey);
                menuCursor = 0;
                worldNum = 1;
                loadRecord(worldNum + 1);
                onEvent(12);
                // A declined music prompt starts the session muted. -1 is the value the options
                // toggle produces from 0 with ~, so the two stay in step.
                if (GameCanvas.musicDeclined) {
                    soundOn = -1;
                } else {
                    soundOn = 0;
                }
                GameCanvas.setSoftKeys(0, noLabel);
                System.gc();
                break;
            }

            case 11:
                // Phase 0 takes one tick to reset the banner walker; input is read from the next
                // tick on.
                if (phase == 0) {
                    shownCharacter = 0;
                    bannerX = -40;
                    phase++;
                    playerAnim = 2;
                    break;
                }
                pollInput(0, 0);
                if (!exitPending) {
                    // Keys 16, 5 and 17 confirm in the menus. 12 and 2, 15 and 8, 13 and 4, and 14
                    // and 6 are the paired step keys. 18 goes back or opens the exit prompt.
                    if (keyCode != 16 && keyCode != 5 && keyCode != 17) {
                        if (keyCode != 12 && keyCode != 2) {
                            if (keyCode == 15 || keyCode == 8) {
                                // The cursor toggles between 0 and 1, and worldNum follows it as
                                // cursor + 1. That world's progress is reloaded from record
                                // worldNum + 1 (2 or 3), so the screens after this one show the
                                // chosen world.
                                menuCursor++;
                                if (menuCursor > 1) {
                                    menuCursor = 0;
                                    worldNum = 1;
                                } else {
                                    worldNum = 2;
                                }
                                loadRecord(worldNum + 1);
                            } else if (keyCode == 18) {
                                menuCursor = 0;
                                worldNum = 1;
                                loadRecord(worldNum + 1);
                                GameCanvas.setSoftKeys(0, noLabel);
                                onEvent(12);
                            }
                        } else {
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 1;
                                worldNum = 2;
                            } else {
                                worldNum = 1;
                            }
                            loadRecord(worldNum + 1);
                        }
                    } else {
                        // Confirming moves on to mode selection (state 20) at phase 0, with both
                        // cursors cleared.
                        prevCursor = 0;
                        menuCursor = 0;
                        phase = 0;
                        GameCanvas.setSoftKeys(0, backLabel);
                        onEvent(20);
                    }
                } else {
                    // With a prompt open here, 17 quits through exitGame, and 18 closes the prompt
                    // and restores the soft keys.
                    if (keyCode == 17) {
                        exitGame();
                    } else if (keyCode == 18) {
                        exitPending = false;
                        exitShown = false;
                        GameCanvas.setSoftKeys(0, noLabel);
                    }
                }
                // The banner character walks 4 px per tick from -40 to 168. Then the next open
                // character, up to maxCharacter, takes over.
                animTick++;
                if (animTick > 7) {
                    animTick = 0;
                }
                frameCounter++;
                facing = 0;
                bannerX += 4;
                if (bannerX > 168) {
                    bannerX = -40;
                    shownCharacter++;
                    if (shownCharacter > maxCharacter) {
                        shownCharacter = 0;
                    }
                }
                break;

            // Title menu of seven items, 0 to 6, stepped with wrap-around; confirm dispatches on
            // the selected item.
            case 12:
                pollInput(0, 0);
                if (!exitPending) {
                    if (keyCode == 16 || keyCode == 5 || keyCode == 17) {
                        phase = 0;
                        // prevCursor remembers the title item, so the record, option and help
                        // screens can put the cursor back on it when they return.
                        prevCursor = menuCursor;
                        switch (menuCursor) {
                            case 0:
                                GameCanvas.setSoftKeys(0, backLabel);
                                menuCursor = 0;
                                selectedIndex = 0;
                                // Item 0 goes to world selection with the play soft keys.
                                onEvent(11);
                                break;
                            case 1:
                                GameCanvas.setSoftKeys(noneKey, backLabel);
                                menuCursor = 0;
                                // Item 1 opens the record pages, starting at page 0.
                                onEvent(21);
                                break;
                            case 2:
                                GameCanvas.setSoftKeys(noneKey, backLabel);
                                menuCursor = 0;
                                // returnState 12 sends the help screen back here; the in-game menu
                                // sets 55 instead.
                                returnState = 12;
                                onEvent(23);
                                break;
                            // Items 3 and 5 both use state 57: menuCursor 1 shows the link prompt
                            // and 0 the help text. handleAboutScreen puts the cursor back on 3 or 5.
                            case 3:
                                // The divider image is loaded on first use and kept for later
                                // prompts.
                                if (lineImage == null) {
                                    try {
                                        lineImage = Image.createImage("/logo/line.png");
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }
                                }
                                GameCanvas.setSoftKeys(promptYesLabel, promptNoLabel);
                                menuCursor = 1;
                                onEvent(57);
                                break;
                            case 4:
                                GameCanvas.setSoftKeys(noneKey, backLabel);
                                menuCursor = 0;
                                // returnState 12 makes the options screen save and come back here.
                                returnState = 12;
                                onEvent(22);
                                break;
                            case 5:
                                GameCanvas.setSoftKeys(noneKey, backLabel);
                                menuCursor = 0;
                                onEvent(57);
                                break;
                            case 6:
                                if (lineImage == null) {
                                    try {
                                        lineImage = Image.createImage("/logo/line.png");
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }
                                }
                                // Opening the exit prompt stops the music, and exitPending keeps
                                // tick from restarting it. The soft keys change to the no label on
                                // the left and the yes label on the right.
                                exitPending = true;
                                MidiPlayer.stop();
                                GameCanvas.setSoftKeys(promptNoLabel, promptYesLabel);
                                break;
                        }
                    }
                    // 13 or 4 steps back and 14 or 6 steps forward, wrapping between 0 and 6 both
                    // ways. Drawing shows the item as row menuCursor of totMenuImage.
                    if (keyCode == 13 || keyCode == 4) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 6;
                        }
                    }
                    if (keyCode == 14 || keyCode == 6) {
                        menuCursor++;
                        if (menuCursor > 6) {
                            menuCursor = 0;
                        }
                    }
                    // Key 18 on the title opens the same exit prompt as item 6, without the cursor
                    // having to be on it.
                    if (keyCode == 18) {
                        if (lineImage == null) {
                            try {
                                lineImage = Image.createImage("/logo/line.png");
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                        }
                        exitPending = true;
                        MidiPlayer.stop();
                        GameCanvas.setSoftKeys(promptNoLabel, promptYesLabel);
                    }
                    // The banner walker moves as in world selection, but re-enters at -20 here
                    // rather than -40.
                    animTick++;
                    if (animTick > 7) {
                        animTick = 0;
                    }
                    frameCounter++;
                    facing = 0;
                    bannerX += 4;
                    if (bannerX > 168) {
                        bannerX = -20;
                        shownCharacter++;
                        if (shownCharacter > maxCharacter) {
                            shownCharacter = 0;
                        }
                    }
                } else {
                    // The prompt runs in two stages. In the first, 18 accepts, loading exitImage
                    // and setting exitShown, and 17 cancels. In the second, 17 starts a LinkThread
                    // and 18 quits.
                    if (exitShown) {
                        if (keyCode == 17) {
                            new LinkThread(midlet, true).start();
                            MidiPlayer.stop();
                            // exitPending stays set, so tick's music check does not touch the
                            // cleared audio field.
                            audio = null;
                        } else if (keyCode == 18) {
                            exitGame();
                        }
                    } else if (keyCode == 18) {
                        try {
                            exitImage = Image.createImage("/logo/exit2wap.png");
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                        exitShown = true;
                        MidiPlayer.stop();
                        // Both soft keys are blanked while exitImage covers the screen.
                        GameCanvas.setSoftKeys(noneKey, noneKey);
                    } else if (keyCode == 17) {
                        exitPending = false;
                        exitShown = false;
                        GameCanvas.setSoftKeys(0, noLabel);
                    }
                }
                break;

            // In phase 0 the mode is chosen, and challengeMode takes cursor 0 or 1. In phase 1 the
            // character is chosen (0..maxCharacter), and in challenge mode only, also the stage
            // (0..maxLevel). Normal mode always starts at stage 0.
            case 20:
                // Every tick in this state clears the coin count and sets two spare lives, so each
                // new game starts from the same values whatever the previous run left.
                stageCoins = 0;
                remainingLives = 2;
                pollInput(0, 0);
                // Stage selection works only in phase 1 of challenge mode. It is clamped to
                // 0..maxLevel without wrapping, so only stages already opened can be picked.
                if ((keyCode == 13 || keyCode == 4) && phase != 0 && challengeMode != 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                }
                if ((keyCode == 14 || keyCode == 6) && phase != 0 && challengeMode != 0) {
                    selectedIndex++;
                    if (selectedIndex > maxLevel) {
                        selectedIndex = maxLevel;
                    }
                }
                // Phase 0 stores the chosen mode and moves on to character choice. Phase 1 stores
                // the character and starts loading the stage at selectedIndex, which normal mode
                // has left at 0.
                if (keyCode == 16 || keyCode == 5 || keyCode == 17) {
                    if (phase == 0) {
                        challengeMode = menuCursor;
                        selectedIndex = 0;
                        phase = 1;
                        menuCursor = 0;
                        characterIndex = 0;
                    } else {
                        characterIndex = menuCursor;
                        phase = 0;
                        GameCanvas.setSoftKeys(noneKey, noneKey);
                        onEvent(50);
                    }
                }
                // In phase 1 these keys move the character cursor, clamped to 0..maxCharacter so
                // that locked characters cannot be chosen. In phase 0 they toggle between the two
                // mode entries with wrap-around.
                if (keyCode == 12 || keyCode == 2) {
                    if (phase != 0) {
                        menuCursor++;
                        if (menuCursor > maxCharacter) {
                            menuCursor = maxCharacter;
                        }
                        characterIndex = menuCursor;
                    } else {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 1;
                        }
                    }
                }
                if (keyCode == 15 || keyCode == 8) {
                    if (phase != 0) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 0;
                        }
                        characterIndex = menuCursor;
                    } else {
                        menuCursor++;
                        if (menuCursor > 1) {
                            menuCursor = 0;
                        }
                    }
                }
                // From phase 0, back leaves for world selection and reloads world 1's record,
                // since that screen starts on world 1. From phase 1 it returns to mode choice with
                // the cursor on the current mode.
                if (keyCode == 18) {
                    if (phase == 0) {
                        GameCanvas.setSoftKeys(0, backLabel);
                        menuCursor = 0;
                        selectedIndex = 0;
                        worldNum = 1;
                        loadRecord(worldNum + 1);
                        onEvent(11);
                    } else {
                        menuCursor = challengeMode;
                        phase = 0;
                    }
                }
                frameCounter++;
                facing = 0;
                break;

            // Record pages. Page 0 lists each open character's best normal stage, and pages 1 to
            // maxLevel / 3 + 1 show three challenge stages each. With maxLevel 8 that gives pages
            // 1 to 3, covering stages 0 to 8.
            case 21:
                pollInput(0, 0);
                if (keyCode == 13 || keyCode == 4) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                }
                if (keyCode == 14 || keyCode == 6) {
                    menuCursor++;
                    if (menuCursor > maxLevel / 3 + 1) {
                        menuCursor = maxLevel / 3 + 1;
                    }
                }
                if (keyCode == 18) {
                    // Leaving restores the title cursor saved in prevCursor.
                    menuCursor = prevCursor;
                    GameCanvas.setSoftKeys(0, noLabel);
                    onEvent(12);
                }
                frameCounter++;
                break;

            // Options. The cursor toggles between the sound and vibration rows, and the side keys
            // 13, 14, 4 and 6 flip the selected row.
            case 22:
                pollInput(0, 0);
                if (keyCode == 12 || keyCode == 2) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 1;
                    }
                }
                if (keyCode == 15 || keyCode == 8) {
                    menuCursor++;
                    if (menuCursor > 1) {
                        menuCursor = 0;
                    }
                }
                if (keyCode == 13 || keyCode == 14 || keyCode == 4 || keyCode == 6) {
                    switch (menuCursor) {
                        case 0:
                            // ~ turns 0 into -1 and -1 back into 0. Switching off stops the tune
                            // at once; switching on needs nothing here, because tick's music check
                            // restarts it.
                            soundOn = (byte)~soundOn;
                            if (soundOn != 0) {
                                MidiPlayer.stop();
                            }
                            break;
                        case 1:
                            // vibrationOff 0 means vibration on, and switching it on vibrates once
                            // as a sample.
                            if (vibrationOff == 0) {
                                vibrationOff = 1;
                            } else {
                                vibrationOff = 0;
                            }
                            if (vibrationOff == 0) {
                                shakeTimer = 5;
                                host.vibrate(100);
                            }
                            break;
                        case 2:
                            vibrationOn = (byte)~vibrationOn;
                            break;
                    }
                }
                // Leaving writes the settings to record 1, then returns to the screen in
                // returnState with the cursor from prevCursor.
                if (keyCode == 18) {
                    saveRecord(1);
                    menuCursor = prevCursor;
                    GameCanvas.setSoftKeys(0, noLabel);
                    onEvent(returnState);
                }
                break;

            // Help pages are clamped to 0..helpPageCount - 1 without wrapping; draw shows page
            // menuCursor.
            case 23:
                pollInput(0, 0);
                if (keyCode == 13 || keyCode == 4) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                }
                if (keyCode == 14 || keyCode == 6) {
                    menuCursor++;
                    if (menuCursor > StageData.helpPageCount - 1) {
                        menuCursor = StageData.helpPageCount - 1;
                    }
                }
                if (keyCode == 18) {
                    menuCursor = prevCursor;
                    GameCanvas.setSoftKeys(0, noLabel);
                    onEvent(returnState);
                }
                break;

            // Stage loading runs one phase per tick: 0 opens the file, 1 reads it in slices until
            // loadStageData reports 100, 10 closes it, 11 places the player, 12 restores the tile
            // map and 13 starts play. A retry after losing a life enters at phase 11, so it reuses
            // the loaded map and only resets the player and tiles.
            case 50:
                switch (phase) {
                    default:
                        break;

                    case 0:
                        // loadStage resets loadStep, so loadStageData starts again from its first
                        // step.
                        loadStage(selectedIndex);
                        loadProgress = 0;
                        phase++;
                        break;

                    case 1:
                        loadProgress = loadStageData();
                        // Progress 100 skips phases 2 to 9 and goes straight to closing the
                        // stream.
                        if (loadProgress == 100) {
                            phase = 10;
                        }
                        break;

                    case 10:
                        closeStageStream();
                        // Repainting before moving on lets the full bar show once before the
                        // loading screen goes.
                        repaintNow();
                        phase++;
                        break;

                    case 11:
                        // positions are 8.8 fixed point
                        playerX = 16 * startTilesX[0] << 8;
                        playerY = 16 * startTilesY[0] << 8;
                        // The camera starts 52 logical pixels up and left of the spawn point, and
                        // updateCamera then clamps it. Spawn tile (3, 2) gives player pixel (48,
                        // 32) and camera (-4, -20), which the clamps bring to (0, 0).
                        cameraX = (playerX >> 8) - 52;
                        cameraY = (playerY >> 8) - 52;
                        // -1 means no launch tile is remembered, so the first tile 4 or 5 the
                        // player touches fires.
                        lastTileX = -1;
                        lastTileY = -1;
                        prevPlayerX = playerX;
                        prevPlayerY = playerY;
                        updateCamera();
                        facing = 0;
                        prevFacing = 0;
                        timer = 0;
                        animTick = 0;
                        playerAnim = 2;
                        idleTimer = 0;
                        // Clears the launch-tile flash left over from any earlier attempt.
                        ballHit[0] = 0;
                        // collectedCount restarts for every attempt, so the result screen and the
                        // challenge best count only the last try.
                        collectedCount = 0;
                        phase++;
                        break;

                    case 12:
                        // The whole 2048-byte map is restored from backupTiles, bringing back
                        // every coin collected in an earlier attempt. The copy size does not
                        // depend on the map size.
                        for (int i = 0; i < 2048; i++) {
                            stageTiles[i] = backupTiles[i];
                        }
                        phase++;
                        // fall through
                    case 13:
                        // introTimer 0 makes play show the start banner for its first 15 ticks.
                        introTimer = 0;
                        scoreAlertShown = false;
                        stageCoins = 0;
                        onEvent(51);
                        break;
                }
                break;

            // Play. Each tick collects the tile effects the player touches. It then either runs
            // the dying sequence, or moves the player, checks the ground under it and counts the
            // time. It ends by scrolling the camera.
            case 51: {
                int tileCol, tileRow, idx;

                // The first 15 ticks only show the start banner; input and movement are frozen.
                if (introTimer < 15) {
                    introTimer++;
                    break;
                }
                // Tick 15 shows the menu soft key once; introTimer then stays at 16.
                if (introTimer == 15 && !dying) {
                    GameCanvas.setSoftKeys(menuLabel, noneKey);
                    introTimer++;
                }
                // hitResult is cleared so that last tick's collision results are not read again.
                hitResult = 0;
                // moveX holds only this tick's horizontal step, and updateCamera reads it. It
                // must be cleared here, before any movement code sets it.
                moveX = 0;
                pollInput(0, 0);
                onSlowGround = false;
                // The touch scan looks at two tiles. Pass 0 uses the tile under the midpoint of
                // last tick's and this tick's position, so a fast move does not skip over a tile.
                // Pass 1 uses the tile under the current position. The row is taken 8 pixels below
                // the player's y, the middle of its 16-pixel body.
                touchLoop:
                for (int pass = 0; pass < 2; pass++) {
                    // Shifts bind more loosely than +, so both positions are summed before
                    // halving: x 40 last tick and 56 now give (40 + 56) >> 1 = 48, which is column
                    // 3.
                    if (pass == 0) {
                        // tile between the previous and the current position
                        tileCol = (prevPlayerX >> 8) + (playerX >> 8) >> 1 >> 4;
                        tileRow = (prevPlayerY >> 8) + 8 + (playerY >> 8) + 8 >> 1 >> 4;
                    } else {
                        tileCol = playerX >> 8 >> 4;
                        tileRow = (playerY >> 8) + 8 >> 4;
                    }
                    // two tiles per byte, even index in the high nibble
                    idx = mapWidth * tileRow + tileCol;
                    if ((idx & 1) == 0) {
                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                    } else {
                        tileType = stageTiles[idx / 2] & 0xf;
                    }
                    switch (tileType) {
                        default:
                            break;

                        // Tile 3 is a coin. Taking it clears just its nibble and starts a debris
                        // effect in the first free of 20 slots, or none if all are busy. It also
                        // adds to both coin counts and vibrates.
                        case 3:
                            if ((idx & 1) == 0) {
                                // &= 0xf keeps the odd neighbour in the low nibble while clearing
                                // this even tile; &= 0xf0 does the reverse.
                                stageTiles[idx / 2] &= 0xf;
                            } else {
                                stageTiles[idx / 2] &= 0xf0;
                            }
                            for (int n = 0; n < 20; n++) {
                                if (debris[n][2] == 0) {
                                    debris[n][0] = tileCol;
                                    debris[n][1] = tileRow;
                                    debris[n][2] = 1;
                                    break;
                                }
                            }

                            stageCoins++;
                            collectedCount++;
                            host.vibrate(100);
                            // Every 100 coins give a life, capped at 9. The counter then wraps to
                            // 0, which keeps the two-digit coin display within 0..99.
                            if (stageCoins == 100) {
                                if (remainingLives < 9) {
                                    remainingLives++;
                                }
                                stageCoins = 0;
                            }
                            break;

                        // Tile 4 launches the player sideways once per contact; lastTileX and
                        // lastTileY stop the same tile firing again until they are cleared. The
                        // launch rises 3 pixels and moves 8 per tick in the facing direction for
                        // 12 ticks. The player is first snapped to the tile: tile (5, 7) puts it
                        // at pixel (88, 112).
                        case 4:
                            if (lastTileX == tileCol && lastTileY == tileRow) {
                                break;
                            }
                            moving = true;
                            falling = false;
                            attacking = false;
                            jumpFlag = true;
                            bouncing = false;
                            ascending = true;
                            jumpTimer = 0;
                            jumpLimit = 12;
                            playerAnim = 0;
                            // facing 1 is the negative-x direction, so it launches with -8.
                            if (facing != 0) {
                                jumpVelocity = -8;
                            } else {
                                jumpVelocity = 8;
                            }
                            gravity = -3;
                            lastTileY = tileRow;
                            lastTileX = tileCol;
                            ballHit[0] = 1;
                            ballHit[1] = tileCol;
                            ballHit[2] = tileRow;
                            playerX = (tileCol << 4) + 8 << 8;
                            playerY = tileRow << 4 << 8;
                            shakeTimer = 3;
                            // Leaving the scan skips pass 1, so one tick can fire only one launch.
                            break touchLoop;

                        // Tile 5 launches straight up, 8 pixels per tick for 5 ticks. ascending
                        // stays false, so the movement code lets the left and right keys steer it
                        // at 4 pixels per tick.
                        case 5:
                            if (lastTileX == tileCol && lastTileY == tileRow) {
                                break;
                            }
                            moving = true;
                            falling = false;
                            attacking = false;
                            jumpFlag = false;
                            bouncing = false;
                            ascending = false;
                            jumpTimer = 0;
                            jumpLimit = 5;
                            playerAnim = 0;
                            jumpVelocity = 0;
                            gravity = -8;
                            lastTileY = tileRow;
                            lastTileX = tileCol;
                            ballHit[0] = 1;
                            ballHit[1] = tileCol;
                            ballHit[2] = tileRow;
                            playerX = (tileCol << 4) + 8 << 8;
                            playerY = tileRow << 4 << 8;
                            shakeTimer = 3;
                            break touchLoop;

                        case 15:
                            // Tile 15 halves the walking step in updateFacing and shows the
                            // overlay drawn at slowGroundY. The flag is cleared again at the start of
                            // every tick.
                            onSlowGround = true;
                            slowGroundY = (tileRow << 4) + 12;
                            break;
                    }
                    // startTilesX[1] and startTilesY[1] mark the goal tile. Touching it in a pass
                    // stops the player, standing, on that tile, and starts the goal sequence in
                    // state 52 at phase 0.
                    if (startTilesX[1] == tileCol && startTilesY[1] == tileRow) {
                        playerX = (tileCol << 4) + 8 << 8;
                        playerY = tileRow << 4 << 8;
                        verticalSpeed = 9;
                        lastTileX = -1;
                        lastTileY = -1;
                        ballHit[0] = 0;
                        playerAnim = 2;
                        moving = false;
                        falling = false;
                        attacking = false;
                        bouncing = false;
                        ascending = false;
                        phase = 0;
                        facing = 0;
                        shakeTimer = 5;
                        GameCanvas.setSoftKeys(noneKey, noneKey);
                        onEvent(52);
                    }
                }
                // The position is saved before moving. It serves next tick's midpoint scan and the
                // wall push-back in fieldCheck.
                prevPlayerX = playerX;
                prevPlayerY = playerY;
                prevFacing = facing;
                // dying runs the lose-a-life sequence. The sprite drifts upward by driftX and driftY,
                // and once it is 100 px above the view it costs a life or shows game
                // over.
                if (dying) {
                    // phase counts the dying ticks. The soft keys are blanked at phase 1, and 10
                    // ticks pass with only the fallen body drawn. phase then stays at 11 while the
                    // drifting part rises.
                    if (phase == 1) {
                        GameCanvas.setSoftKeys(noneKey, noneKey);
                    }
                    if (phase < 10) {
                        phase++;
                    } else {
                        if (phase == 10) {
                            phase++;
                        }
                        if (phase < 12) {
                            driftX += driftDir;
                            driftY += 3;
                        }
                        // driftX swings between -4 and 4, reversing via driftDir, while
                        // driftY climbs 3 px per tick.
                        if (driftX < -4 || driftX > 4) {
                            driftDir = -driftDir;
                        }
                        // The sequence ends once the drifting part is more than 100 pixels above
                        // the top of the view. With no life left, gameOverFlag shows the game-over
                        // image, and the tick waits for key 16 or 5 before going back to the
                        // title.
                        if (playerScreenY - driftY < -100) {
                            if (remainingLives - 1 < 0) {
                                gameOverFlag = true;
                                if (keyCode == 16 || keyCode == 5) {
                                    gameOverFlag = false;
                                    phase = 0;
                                    GameCanvas.setSoftKeys(noneKey, noneKey);
                                    moving = false;
                                    falling = false;
                                    attacking = false;
                                    jumpFlag = false;
                                    bouncing = false;
                                    ascending = false;
                                    dying = false;
                                    menuCursor = 0;
                                    worldNum = 1;
                                    loadRecord(worldNum + 1);
                                    onEvent(12);
                                    GameCanvas.setSoftKeys(0, noLabel);
                                }
                            } else {
                                // Otherwise one life is spent, and state 50 is re-entered at phase
                                // 11, which puts the player back at the spawn and restores the
                                // map.
                                remainingLives--;
                                stageCoins = 0;
                                phase = 11;
                                if (challengeMode != 0) {
                                    stageCoins = 0;
                                }
                                moving = false;
                                falling = false;
                                attacking = false;
                                jumpFlag = false;
                                bouncing = false;
                                ascending = false;
                                dying = false;
                                GameCanvas.setSoftKeys(noneKey, noneKey);
                                onEvent(50);
                            }
                        }
                    }
                } else {
                    // moveBlock handles a launch in progress (moving) or, otherwise, falling,
                    // jumping and walking. Breaking out of it skips straight to fieldCheck.
                    moveBlock:
                    {
                        // A launch first moves vertically by gravity, which is negative here and
                        // so lifts the player.
                        if (moving) {
                            if (gravity < 0) {
                                // A ceiling hit puts the player just under the blocking row, read
                                // from bits 16 to 23 of hitResult by << 8 >> 24: row 4 gives y = 4
                                // × 16 + 16 = 80. The launch then ends, and if solid ground is
                                // also directly below, the player stands there.
                                hitResult = collisionCheck(playerX >> 8, 0, playerY >> 8, gravity);
                                if ((hitResult & 0x80) != 0) {
                                    playerY = (hitResult << 8 >> 24 << 4) + 16 << 8;
                                    verticalSpeed = 8;
                                    lastTileX = 0;
                                    lastTileY = 0;
                                    moving = false;
                                    if (!bouncing) {
                                        shakeTimer = 3;
                                    }
                                    bouncing = false;
                                    if ((collisionCheck(playerX >> 8, 0, playerY >> 8, 0) & 0x80) != 0) {
                                        verticalSpeed = 9;
                                        lastTileX = -1;
                                        lastTileY = -1;
                                        playerAnim = 2;
                                        falling = false;
                                        attacking = false;
                                        ascending = false;
                                    }
                                    break moveBlock;
                                }
                                // Only the integer pixel part is kept: (playerY >> 8) + gravity <<
                                // 8 drops the fraction bits.
                                playerY = (playerY >> 8) + gravity << 8;
                            }
                            // Launches that are not ascending, tile 5 launches and slope bounces,
                            // let the left and right keys set the sideways speed to ±4 each tick.
                            if (!ascending) {
                                if ((keyState & 0x4000) != 0 || (keyState & 0x40) != 0) {
                                    jumpVelocity = 4;
                                } else if ((keyState & 0x2000) != 0 || (keyState & 0x10) != 0) {
                                    jumpVelocity = -4;
                                }
                            }
                            // Moving toward negative x, a clear step moves the player and sets
                            // moveX for the camera. A blocked step puts the player 1 pixel plus
                            // halfWidth right of the blocking column's right edge: blocking column
                            // 3 gives x = 64 + 1 + 4 = 69.
                            if (jumpVelocity < 0) {
                                hitResult = collisionCheck(playerX >> 8, jumpVelocity, playerY >> 8, 0);
                                if ((hitResult & 0x80) == 0) {
                                    facing = 1;
                                    playerX = (playerX >> 8) + jumpVelocity << 8;
                                    moveX = jumpVelocity;
                                } else {
                                    playerX = ((hitResult >> 24) + 1 << 4) + 1 + halfWidth << 8;
                                    idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                                    if ((idx & 1) == 0) {
                                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                    } else {
                                        tileType = stageTiles[idx / 2] & 0xf;
                                    }
                                    // Against a non-slope tile the sideways speed reverses,
                                    // bouncing the player off the wall. When the tile under the
                                    // body is a slope, the launch becomes a slope bounce instead:
                                    // 16 pixels up and 2 sideways per tick. jumpTimer is set to 9,
                                    // so only the ticks left up to jumpLimit remain.
                                    if (tileType != 12 && tileType != 13) {
                                        facing = 0;
                                        playerX = ((hitResult >> 24) + 1 << 4) + 1 + halfWidth << 8;
                                        jumpVelocity = -jumpVelocity;
                                        if (!bouncing) {
                                            shakeTimer = 3;
                                        }
                                    } else {
                                        playerX = ((hitResult >> 24) + 1 << 4) + 1 + halfWidth << 8;
                                        moving = true;
                                        falling = false;
                                        attacking = false;
                                        jumpFlag = false;
                                        bouncing = true;
                                        ascending = false;
                                        jumpTimer = 9;
                                        jumpVelocity = -2;
                                        gravity = -16;
                                        shakeTimer = 3;
                                    }
                                }
                            } else if (jumpVelocity > 0) {
                                hitResult = collisionCheck(playerX >> 8, jumpVelocity, playerY >> 8, 0);
                                if ((hitResult & 0x80) == 0) {
                                    facing = 0;
                                    playerX = (playerX >> 8) + jumpVelocity << 8;
                                    moveX = jumpVelocity;
                                } else {
                                    // Moving toward positive x, the blocked position is 2 pixels
                                    // plus halfWidth left of the blocking column's edge: column 6
                                    // gives x = 96 - 2 - 4 = 90.
                                    playerX = (hitResult >> 24 << 4) - 2 - halfWidth << 8;
                                    idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                                    if ((idx & 1) == 0) {
                                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                    } else {
                                        tileType = stageTiles[idx / 2] & 0xf;
                                    }
                                    if (tileType != 12 && tileType != 13) {
                                        facing = 1;
                                        playerX = (hitResult >> 24 << 4) - 2 - halfWidth << 8;
                                        jumpVelocity = -jumpVelocity;
                                        if (!bouncing) {
                                            shakeTimer = 3;
                                        }
                                    } else {
                                        playerX = (hitResult >> 24 << 4) - 2 - halfWidth << 8;
                                        moving = true;
                                        falling = false;
                                        attacking = false;
                                        jumpFlag = false;
                                        bouncing = true;
                                        ascending = false;
                                        jumpTimer = 9;
                                        jumpVelocity = 2;
                                        gravity = -16;
                                        shakeTimer = 3;
                                    }
                                }
                            }
                            // When jumpTimer passes jumpLimit, the launch ends. Ascending launches
                            // (tile 4 and slope jumps) keep ascending set with verticalSpeed -3.
                            // The others start falling, at -16 after a slope bounce and -8
                            // otherwise; negative speeds move upward.
                            jumpTimer++;
                            if (jumpTimer > jumpLimit) {
                                lastTileX = -1;
                                lastTileY = -1;
                                moving = false;
                                if (ascending) {
                                    verticalSpeed = -3;
                                } else {
                                    falling = true;
                                    if (bouncing) {
                                        verticalSpeed = -16;
                                    } else {
                                        verticalSpeed = -8;
                                    }
                                }
                                bouncing = false;
                            } else if (ascending && !bouncing || !ascending) {
                                // During a launch a sparkle is spawned each tick in the first free
                                // of 20 slots, except while ascending and bouncing together.
                                // nextInt() % 5 can be negative, so the offsets run from -4 to 4
                                // pixels.
                                for (int n = 0; n < 20; n++) {
                                    if (sparkles[n][2] == 0) {
                                        sparkles[n][0] = (playerX >> 8) + rand.nextInt() % 5;
                                        sparkles[n][1] = (playerY >> 8) + rand.nextInt() % 5;
                                        sparkles[n][2] = 1;
                                        break;
                                    }
                                }

                            }
                        } else {
                            // landing holds the non-launch cases: falling, standing with nothing
                            // below, and jumping from the ground. Breaking out of it skips the
                            // rest of the fall handling.
                            landing:
                            {
                                if (falling) {
                                    // A downward fall reads the tile at the feet after this tick's
                                    // move, at y + verticalSpeed + 15. attacking marks a downward
                                    // fall for the sprite.
                                    if (verticalSpeed > 0) {
                                        attacking = true;
                                        idx = mapWidth * ((playerY >> 8) + verticalSpeed + 15 >> 4) + (playerX >> 8 >> 4);
                                        if ((idx & 1) == 0) {
                                            tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                        } else {
                                            tileType = stageTiles[idx / 2] & 0xf;
                                        }
                                        switch (tileType) {
                                            default:
                                                break;

                                            case 6:
                                            case 7:
                                            case 14:
                                                // Landing on a solid tile snaps y to the top of the
                                                // 16-pixel cell holding the new y. y 100 with speed
                                                // 5 gives 105 - (105 & 15) = 96, which puts the feet
                                                // at 111, just above row 7 starting at 112.
                                                playerY = (playerY >> 8) + verticalSpeed - ((playerY >> 8) + verticalSpeed & 0xf) << 8;
                                                verticalSpeed = 9;
                                                playerAnim = 2;
                                                falling = false;
                                                attacking = false;
                                                ascending = false;
                                                needScroll = true;
                                                break landing;

                                            case 12:
                                            case 13:
                                                // On a slope, tileX is the x within the tile and
                                                // tileY the foot's y within it. Tile 12's surface
                                                // lies where tileY equals tileX, and tile 13's where
                                                // tileY equals 15 - tileX; a foot below the line is
                                                // lifted onto it. Tile 12 with tileX 4 and tileY 10
                                                // lifts it by 6; tile 13 with tileX 10 and tileY 9
                                                // lifts it by 9 - 5 = 4.
                                                tileX = playerX >> 8 & 0xf;
                                                tileY = (playerY >> 8) + verticalSpeed + 15 & 0xf;
                                                if (tileX < tileY && tileType == 12) {
                                                    playerY = (playerY >> 8) + verticalSpeed - (tileY - tileX) << 8;
                                                    verticalSpeed = 9;
                                                    playerAnim = 2;
                                                    falling = false;
                                                    attacking = false;
                                                    ascending = false;
                                                    needScroll = true;
                                                    break landing;
                                                }
                                                if (tileX + tileY > 15 && tileType == 13) {
                                                    playerY = (playerY >> 8) + verticalSpeed - (tileY - (15 - tileX)) << 8;
                                                    verticalSpeed = 9;
                                                    playerAnim = 2;
                                                    falling = false;
                                                    attacking = false;
                                                    ascending = false;
                                                    needScroll = true;
                                                    break landing;
                                                }
                                                break;
                                        }
                                        // With no landing, the player drops by the speed, which
                                        // grows by 1 per tick up to 8.
                                        playerY = (playerY >> 8) + verticalSpeed << 8;
                                        if (verticalSpeed < 8) {
                                            verticalSpeed++;
                                        }
                                    } else if (verticalSpeed == 0) {
                                        // Zero is the top of the arc; the next tick falls at 1.
                                        verticalSpeed++;
                                    } else {
                                        // An upward speed checks the rows above. On a clear path
                                        // the player keeps rising while the speed climbs toward 0.
                                        // A ceiling puts the player under that row and turns the
                                        // speed downward at one less, unless solid ground is right
                                        // below, in which case it stands.
                                        hitResult = collisionCheck(playerX >> 8, 0, playerY >> 8, verticalSpeed);
                                        if ((hitResult & 0x80) == 0) {
                                            playerY = (playerY >> 8) + verticalSpeed << 8;
                                            verticalSpeed++;
                                        } else {
                                            playerY = (hitResult << 8 >> 24 << 4) + 16 << 8;
                                            verticalSpeed = -(verticalSpeed - 1);
                                            if ((collisionCheck(playerX >> 8, 0, playerY >> 8, 0) & 0x80) != 0) {
                                                verticalSpeed = 9;
                                                playerAnim = 2;
                                                falling = false;
                                                attacking = false;
                                                ascending = false;
                                            }
                                        }
                                    }
                                } else if ((collisionCheck(playerX >> 8, 0, playerY >> 8, 0) & 0x80) == 0 && idleTimer == 0) {
                                    // This branch runs when the player is standing, no solid tile
                                    // lies under either edge of the body, and no step-up is in
                                    // progress. On a slope the player stays put unless the jump
                                    // bits are held, which starts a slope jump: 6 pixels up and 6
                                    // sideways per tick for 5 ticks. Anywhere else it starts
                                    // falling from speed 0.
                                    idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                                    if ((idx & 1) == 0) {
                                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                    } else {
                                        tileType = stageTiles[idx / 2] & 0xf;
                                    }
                                    switch (tileType) {
                                        default:
                                            falling = true;
                                            playerAnim = 1;
                                            verticalSpeed = 0;
                                            break;

                                        case 12:
                                            // 0x1000 and 4 are the two keyState bits that trigger
                                            // a jump, and they are tested together throughout.
                                            if ((keyState & 0x1000) == 0 && (keyState & 4) == 0) {
                                                break;
                                            }
                                            moving = true;
                                            falling = false;
                                            attacking = false;
                                            jumpFlag = false;
                                            ascending = true;
                                            bouncing = true;
                                            jumpTimer = 0;
                                            jumpLimit = 5;
                                            playerAnim = 1;
                                            jumpVelocity = 6;
                                            gravity = -6;
                                            facing = 0;
                                            break;

                                        case 13:
                                            if ((keyState & 0x1000) == 0 && (keyState & 4) == 0) {
                                                break;
                                            }
                                            moving = true;
                                            falling = false;
                                            attacking = false;
                                            jumpFlag = false;
                                            ascending = true;
                                            bouncing = true;
                                            jumpTimer = 0;
                                            jumpLimit = 5;
                                            playerAnim = 1;
                                            jumpVelocity = -6;
                                            gravity = -6;
                                            facing = 1;
                                            break;
                                    }
                                } else if ((keyState & 0x1000) != 0 || (keyState & 4) != 0) {
                                    // A jump from solid ground has speed -8, or -10 for characters
                                    // 2 and 3. On a slope tile it starts the same slope jump as
                                    // above.
                                    idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                                    if ((idx & 1) == 0) {
                                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                    } else {
                                        tileType = stageTiles[idx / 2] & 0xf;
                                    }
                                    switch (tileType) {
                                        default:
                                            verticalSpeed = -8;
                                            if (characterIndex == 3 || characterIndex == 2) {
                                                verticalSpeed -= 2;
                                            }
                                            falling = true;
                                            break;

                                        case 12:
                                            moving = true;
                                            falling = false;
                                            attacking = false;
                                            jumpFlag = false;
                                            ascending = true;
                                            bouncing = true;
                                            jumpTimer = 0;
                                            jumpLimit = 5;
                                            jumpVelocity = 6;
                                            gravity = -6;
                                            break;

                                        case 13:
                                            facing = 1;
                                            moving = true;
                                            falling = false;
                                            attacking = false;
                                            jumpFlag = false;
                                            ascending = true;
                                            bouncing = true;
                                            jumpTimer = 0;
                                            jumpLimit = 5;
                                            jumpVelocity = -6;
                                            gravity = -6;
                                            break;
                                    }
                                    playerAnim = 1;
                                }
                            }
                            // animTick cycles 0 to 7 for the walk frames.
                            animTick++;
                            if (animTick > 7) {
                                animTick = 0;
                            }
                            // updateFacing sets idleTimer to 1 and this step raises it to 2 in the
                            // same tick. The next tick raises it to 3 and resets it, so it reads 2
                            // throughout the tick after a step-up starts.
                            if (idleTimer > 0) {
                                idleTimer++;
                                if (idleTimer == 3) {
                                    idleTimer = 0;
                                }
                            }
                            // The drift after an ascending launch asks the view to re-centre. The
                            // sideways speed decays by 1 per tick toward 0 while the left and
                            // right keys add ±2, and hitting a wall ends the drift.
                            if (ascending) {
                                needScroll = true;
                                int push = 0;
                                // The drift only runs while the jump bits are up or the spare jump
                                // is spent; otherwise the else branch below uses the spare jump.
                                if ((keyState & 0x1000) == 0 && (keyState & 4) == 0 || !jumpFlag) {
                                    if ((keyState & 0x4000) != 0 || (keyState & 0x40) != 0) {
                                        push = 2;
                                        facing = 0;
                                    } else if ((keyState & 0x2000) != 0 || (keyState & 0x10) != 0) {
                                        push = -2;
                                        facing = 1;
                                    }
                                    if (jumpVelocity < 0) {
                                        jumpVelocity++;
                                        hitResult = collisionCheck(playerX >> 8, jumpVelocity + push, playerY >> 8, 0);
                                        if ((hitResult & 0x80) == 0) {
                                            playerX = (playerX >> 8) + jumpVelocity + push << 8;
                                            moveX = jumpVelocity;
                                        } else {
                                            playerX = ((hitResult >> 24) + 1 << 4) + 1 + halfWidth << 8;
                                            ascending = false;
                                        }
                                    } else if (jumpVelocity > 0) {
                                        jumpVelocity--;
                                        hitResult = collisionCheck(playerX >> 8, jumpVelocity + push, playerY >> 8, 0);
                                        if ((hitResult & 0x80) == 0) {
                                            playerX = (playerX >> 8) + jumpVelocity + push << 8;
                                            moveX = jumpVelocity;
                                        } else {
                                            playerX = (hitResult >> 24 << 4) - 1 - halfWidth << 8;
                                            ascending = false;
                                        }
                                    } else {
                                        hitResult = collisionCheck(playerX >> 8, jumpVelocity + push, playerY >> 8, 0);
                                        if ((hitResult & 0x80) == 0) {
                                            playerX = (playerX >> 8) + jumpVelocity + push << 8;
                                            moveX = jumpVelocity;
                                        } else {
                                            if (push > 0) {
                                                playerX = (hitResult >> 24 << 4) - 1 - halfWidth << 8;
                                            }
                                            if (push < 0) {
                                                playerX = ((hitResult >> 24) + 1 << 4) + 1 + halfWidth << 8;
                                            }
                                            ascending = false;
                                        }
                                    }
                                } else {
                                    // The spare jump is one upward push of speed -8 with a
                                    // pickupFx burst at the player. Clearing jumpFlag limits it to
                                    // one use per tile-4 launch.
                                    verticalSpeed = -8;
                                    ascending = false;
                                    falling = true;
                                    jumpFlag = false;
                                    pickupFx[0] = playerX >> 8;
                                    pickupFx[1] = playerY >> 8;
                                    pickupFx[2] = 1;
                                    shakeTimer = 3;
                                }
                            } else {
                                // Outside a drift, walking is handled by updateFacing.
                                updateFacing();
                            }
                        }
                    }

                    // fieldCheck runs after movement. Standing on tile 7 starts dying, a body
                    // stuck in a solid tile is pushed back, and a foot on a slope is lifted onto
                    // its surface.
                    fieldCheck:
                    {
                        if (!falling && !moving) {
                            for (int side = 0; side < 2; side++) {
                                // Read the tiles just under both feet, 7 px left and right of
                                // centre. Tile 7 under either foot while standing starts the
                                // dying sequence.
                                idx = mapWidth * ((playerY >> 8) + 16 >> 4) + ((playerX >> 8) + side * 14 - 7 >> 4);
                                if ((idx & 1) == 0) {
                                    tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                } else {
                                    tileType = stageTiles[idx / 2] & 0xf;
                                }
                                // phase restarts at 0 to count the dying ticks, and the drift
                                // offsets restart at 0.
                                if (tileType == 7) {
                                    driftX = 0;
                                    driftY = 0;
                                    phase = 0;
                                    dying = true;
                                    shakeTimer = 3;
                                    host.clearKeys();
                                    break fieldCheck;
                                }
                            }
                        }
                        // The tile at the bottom of the body's centre column decides the rest.
                        // Slopes lift the foot onto the surface; any other tile leads to the
                        // corner check.
                        idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                        if ((idx & 1) == 0) {
                            tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                        } else {
                            tileType = stageTiles[idx / 2] & 0xf;
                        }
                        tileX = playerX >> 8 & 0xf;
                        tileY = (playerY >> 8) + 15 & 0xf;
                        switch (tileType) {
                            default:
                                for (int n = 0; n < 4; n++) {
                                    // The four probes are the body's corners, 4 pixels either side
                                    // of centre on its top and bottom rows, taken from dirOffsetsX
                                    // and dirOffsetsY.
                                    idx = mapWidth * ((playerY >> 8) + dirOffsetsY[n] >> 4) + ((playerX >> 8) + dirOffsetsX[n] >> 4);
                                    if ((idx & 1) == 0) {
                                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                    } else {
                                        tileType = stageTiles[idx / 2] & 0xf;
                                    }
                                    switch (tileType) {
                                        default:
                                            break;

                                        case 6:
                                        case 7:
                                        case 14: {
                                            // stuck in a wall: step back to the last position
                                            int prevIdx = mapWidth * ((prevPlayerY >> 8) + 15 >> 4) + (prevPlayerX >> 8 >> 4);
                                            // If the previous position was on a slope (tile 12 or
                                            // 13), only y is restored and x keeps this tick's
                                            // value; otherwise both are restored. continue moves
                                            // on to the next corner, which is then tested against
                                            // the restored position.
                                            int prevTile;
                                            if ((prevIdx & 1) == 0) {
                                                prevTile = (stageTiles[prevIdx / 2] & 0xf0) >> 4;
                                            } else {
                                                prevTile = stageTiles[prevIdx / 2] & 0xf;
                                            }
                                            switch (prevTile) {
                                                default:
                                                    playerX = prevPlayerX;
                                                    playerY = prevPlayerY;
                                                    verticalSpeed = 9;
                                                    playerAnim = 2;
                                                    falling = false;
                                                    attacking = false;
                                                    ascending = false;
                                                    continue;

                                                case 12:
                                                case 13:
                                                    playerY = prevPlayerY;
                                                    verticalSpeed = 9;
                                                    playerAnim = 2;
                                                    falling = false;
                                                    attacking = false;
                                                    ascending = false;
                                                    continue;
                                            }
                                        }
                                    }
                                }

                                break;

                            case 12:
                                // Same lift as in the landing case: tileX 3 and tileY 8 raise the
                                // player 5 pixels.
                                if (tileX < tileY) {
                                    playerY = (playerY >> 8) - (tileY - tileX) << 8;
                                    playerAnim = 2;
                                    falling = false;
                                    attacking = false;
                                    ascending = false;
                                }
                                break;

                            case 13:
                                if (tileX + tileY > 15) {
                                    // tileX 12 and tileY 6 sum to 18 > 15, giving a lift of 6 - 3
                                    // = 3.
                                    playerY = (playerY >> 8) - (tileY - (15 - tileX)) << 8;
                                    playerAnim = 2;
                                    falling = false;
                                    attacking = false;
                                    ascending = false;
                                }
                                break;
                        }
                    }
                    if (dying) {
                        host.clearKeys();
                    } else {
                        // Key 17 opens the in-game menu. Play resumes from there without the start
                        // banner, since introTimer stays past 15.
                        if (keyCode == 17) {
                            menuCursor = 0;
                            host.clearKeys();
                            GameCanvas.setSoftKeys(0, backLabel);
                            onEvent(55);
                        }
                        // The time check compares 100 × timer with 1000 × the limit for this
                        // world, stage and mode; a limit of 60 runs out when timer reaches 601.
                        // The mode picks the column within the stage's pair: stage 3 in challenge
                        // mode reads column (3 << 1) + 1 = 7.
                        timer++;
                        if (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] * 1000 < 100 * timer) {
                            GameCanvas.setSoftKeys(noneKey, noneKey);
                            phase = 0;
                            onEvent(53);
                        }
                    }
                }
                frameCounter++;
                // Turning while not falling asks updateCamera to re-centre the view for the new
                // facing.
                if (facing != prevFacing && !falling) {
                    needScroll = true;
                }
                updateCamera();
                // The launch-tile flash counts from 1 to 6 over 6 ticks, and drawGameField shows
                // it on the odd counts.
                if (ballHit[0] > 0) {
                    ballHit[0]++;
                    if (ballHit[0] > 6) {
                        ballHit[0] = 0;
                    }
                }
                break;
            }

            // Goal run. The camera pans 4 pixels per tick toward the goal, clamped to the map.
            // Meanwhile the player walks on in world space, then rises, bobs, and on phase 60
            // records the result.
            case 52:
                frameCounter++;
                targetCamX = (startTilesX[1] << 4) - 52;
                camVel = 0;
                if (targetCamX > cameraX) {
                    cameraX += 4;
                    if (targetCamX < cameraX) {
                        cameraX = targetCamX;
                    }
                    if (cameraX + 128 > pixelWidth) {
                        cameraX = pixelWidth - 128;
                    }
                    camVel = 4;
                } else if (targetCamX < cameraX) {
                    cameraX -= 4;
                    if (targetCamX > cameraX) {
                        cameraX = targetCamX;
                    }
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                    camVel = -4;
                }
                if (phase < 10) {
                    facing = 0;
                    animTick++;
                    if (animTick > 7) {
                        animTick = 0;
                    }
                    // bannerX is a screen x, so subtracting the pan keeps the player moving 10
                    // world pixels per tick whichever way the camera moves. Once the player is
                    // more than 36 pixels past the goal tile's left edge, the walk ends at phase
                    // 10.
                    bannerX += 10 - camVel;
                    if (bannerX + cameraX > (startTilesX[1] << 4) + 36) {
                        phase = 10;
                        newCharacter = 0;
                        animTick = 0;
                        facing = 1;
                        verticalSpeed = -3;
                        bobDir = 1;
                    }
                } else if (phase == 10) {
                    newCharacter = 0;
                    animTick = 0;
                    facing = 1;
                    verticalSpeed = -3;
                    bobDir = 1;
                } else if (phase < 14) {
                    falling = true;
                    playerAnim = 1;
                    playerScreenY -= 4;
                } else if (phase == 60) {
                    // Phase 60 stores the result in the progress fields, saves the current world's
                    // record and opens the result screen. The break skips the phase++ below.
                    if (challengeMode == 0) {
                        // In normal mode, stageReached[character] keeps that character's highest
                        // cleared stage (1-based) and maxLevel the highest stage open in challenge
                        // mode. Only stage indexes 0..7 update them.
                        if (selectedIndex + 1 <= 8) {
                            if (stageReached[characterIndex] < selectedIndex + 1) {
                                stageReached[characterIndex] = selectedIndex + 1;
                            }
                            if (selectedIndex + 1 > maxLevel) {
                                maxLevel = selectedIndex + 1;
                            }
                        }
                    } else {
                        // A challenge best only changes on a strictly higher count, which also
                        // turns on the new-record images on the result screen.
                        if (bestScores[selectedIndex] < collectedCount) {
                            bestScores[selectedIndex] = collectedCount;
                            highScoreBeat = true;
                        }
                        // In challenge mode, once all 9 best scores are at least 80, maxCharacter
                        // goes from 1 to 2, opening character 2. Unplayed stages hold -1, so they
                        // block it.
                        if (maxCharacter == 1) {
                            maxCharacter = 2;
                            for (int n = 0; n < 9; n++) {
                                if (bestScores[n] < 80) {
                                    maxCharacter = 1;
                                    break;
                                }
                            }

                            if (maxCharacter == 2) {
                                newCharacter = 2;
                                shownCharacter = 2;
                                characterIndex = 2;
                            }
                        }
                    }
                    // textOffset is reset so the result screen recomputes its layout; draw sets it
                    // to 10 when an unlock or a new record is shown.
                    textOffset = 0;
                    saveRecord(worldNum + 1);
                    GameCanvas.setSoftKeys(0, noneKey);
                    host.clearKeys();
                    onEvent(54);
                    break;
                } else {
                    // Phases 14 to 59 bob the sprite. The step swings between -3 and 3, reversing
                    // at each end.
                    playerScreenY += verticalSpeed;
                    verticalSpeed += bobDir;
                    if (verticalSpeed > 2 || verticalSpeed < -2) {
                        bobDir = -bobDir;
                    }
                }
                phase++;
                break;

            // Time up. For 50 ticks the time-up image shows. Then a life is spent and the stage
            // restarts at phase 11 of state 50; with no life left, the game returns straight to
            // the title.
            case 53:
                pollInput(0, 0);
                if (phase == 0) {
                    host.setLeftSoftKey(noneKey);
                }
                if (++phase > 50) {
                    moving = false;
                    falling = false;
                    attacking = false;
                    jumpFlag = false;
                    bouncing = false;
                    ascending = false;
                    dying = false;
                    if (remainingLives - 1 >= 0) {
                        remainingLives--;
                        if (challengeMode != 0) {
                            stageCoins = 0;
                        }
                        phase = 11;
                        host.setLeftSoftKey(noneKey);
                        onEvent(50);
                    } else {
                        phase = 0;
                        menuCursor = 0;
                        worldNum = 1;
                        loadRecord(worldNum + 1);
                        host.setLeftSoftKey(noneKey);
                        onEvent(12);
                        GameCanvas.setSoftKeys(0, noLabel);
                    }
                }
                break;

            case 54:
                handleResultScreen();
                break;

            case 55:
                handleGameMenu();
                break;

            // Ending. Confirm resets the character choice to 0 and goes back to the title with
            // world 1's record; meanwhile the banner walker crosses the screen.
            case 56:
                pollInput(0, 0);
                if (keyCode == 16 || keyCode == 5 || keyCode == 17) {
                    phase = 0;
                    menuCursor = 0;
                    shownCharacter = 0;
                    characterIndex = 0;
                    menuCursor = 0;
                    worldNum = 1;
                    loadRecord(worldNum + 1);
                    host.setLeftSoftKey(noneKey);
                    onEvent(12);
                    GameCanvas.setSoftKeys(0, noLabel);
                }
                animTick++;
                if (animTick > 7) {
                    animTick = 0;
                }
                frameCounter++;
                facing = 0;
                bannerX += 4;
                if (bannerX > 168) {
                    bannerX = -40;
                }
                break;

            case 57:
                handleAboutScreen();
                break;

            // Pause screen; the music is stopped on every tick while it shows.
            case 9:
                pollInput(0, 0);
                MidiPlayer.stop();
                // Code 17 returns to nextState with soft keys savedLeftKey and savedRightKey.
                if (keyCode == 17) {
                    GameCanvas.setSoftKeys(savedLeftKey, savedRightKey);
                    onEvent(nextState);
                    paused = 0;
                }
                break;
        }
        // With vibration off (vibrationOff non-zero) shakeTimer is held at 0; otherwise it drops by
        // one per tick.
        if (vibrationOff != 0) {
            shakeTimer = 0;
        } else if (shakeTimer != 0) {
            shakeTimer--;
        }
        // Repainting here means draw always follows a finished tick.
        repaintNow();

    }

    private void repaintNow() {
        host.repaintNow();
    }

    /**
     * Renders baseState after a tick: first the patterned border when needRedraw is set, then the
     * state's screen inside the 240 by 320 clip at offsetX, offsetY. Several branches write
     * animation or layout fields (loadingTick, fadeStep, textOffset and the effect counters in
     * drawGameField), so drawing also advances them.
     */
    public final void draw(Graphics graphics)
    {
        if (needRedraw) {
            graphics.setClip(0, 0, host.getWidth(), host.getHeight());
            needRedraw = false;
            int width = host.getWidth();
            int height = host.getHeight();
            graphics.setColor(0xa7b3a0);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0xb1bbab);
            // The pattern is lighter 16-pixel squares every 32 pixels in both directions.
            for (int x = 0; x < width; x += 32) {
                for (int y = 0; y < height; y += 32) {
                    graphics.fillRect(x, y, 16, 16);
                }

            }
        }
        graphics.setClip(offsetX, offsetY, 240, 320);
        graphics.setFont(font);

        switch (baseState) {
        default:
            break;

        case 9:
            // The pause screen uses the origin rather than the centring offsets.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.drawString("按确定键继续！", 120, 100,
                        Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确定", 2, 318,
                        Graphics.LEFT | Graphics.BOTTOM);
            break;

        case 10:
            graphics.clipRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0, 0, 0);
            // loadingTick cycles 0 to 8: draws 0 to 2 show one dot, 3 to 5 two and 6 to 8 three.
            if (loadingTick > 8) {
                loadingTick = 0;
            }
            graphics.clipRect(0, 0, 240, 320);
            if (loadingTick < 3) {
                graphics.drawString("游戏导入中.", 75, 150, Graphics.TOP | Graphics.LEFT);
            } else if (loadingTick < 6) {
                graphics.drawString("游戏导入中..", 75, 150, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString("游戏导入中...", 75, 150, Graphics.TOP | Graphics.LEFT);
            }
            loadingTick++;
            break;

        case 22:
            drawMenuBackdrop(graphics);
            // Shared screen header: the top bar from tile image 27, the screen's title image, and
            // an icon from tile image 38 on each side. drawImageScaled and drawClipped double
            // their coordinates, while drawRegionClipped takes screen pixels, with the offsets
            // added here.
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, optionImage, 94, 5, 0, 0, 52, 26);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            drawImageScaled(graphics, soundImage, 30, 50);
            if (soundOn == 0) {
                drawImageScaled(graphics, onImage, 70, 51);
            } else {
                drawImageScaled(graphics, offImage, 70, 51);
            }
            drawImageScaled(graphics, vibrationImage, 30, 80);
            if (vibrationOff == 0) {
                drawImageScaled(graphics, onImage, 70, 82);
            } else {
                drawImageScaled(graphics, offImage, 70, 82);
            }
            // The arrows sit on the selected row. drawImageScaled doubles y, so the sound row at
            // 50 lands at 100 and the vibration row at 80 lands at 160; the arrows at 104 + cursor
            // × 62 land at 104 and 166.
            drawRegionClipped(graphics, arrowImage, offsetX + 140 - 20, offsetY + 104 + menuCursor * 62, 0, 0, 9, 15);
            drawRegionClipped(graphics, arrowImage, offsetX + 140 + 20 + 10, offsetY + 104 + menuCursor * 62, 9, 0, 9, 15);
            break;

        case 52:
        case 53:
        case 51:
            drawGameField(graphics);
            break;

        case 23:
            drawMenuBackdrop(graphics);
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, shelpImage, 96, 5, 0, 0, 50, 27);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            graphics.setColor(0x646464);
            // Each line of page menuCursor is placed around x 50 in screen pixels, and its y steps
            // down by one font height plus 1.
            for (int line = 0; line < StageData.helpPages[menuCursor].length; line++) {
                String s = StageData.helpPages[menuCursor][line];
                // centering flag, character count and line number packed together
                int flags = 0x1000 | line | 0x80;
                int textX = 50;
                if ((flags & 0x1000) != 0) {
                    int chars;
                    if ((chars = flags >> 4 & 0xff) == 0) {
                        textX = 50 - font.stringWidth(s) / 2;
                    } else {
                        textX = 50 - charWidth * chars / 2;
                    }
                }
                int textY = 40 + (fontHeight + 1) * (flags & 0xf);
                graphics.drawString(s, offsetX + textX, offsetY + textY, Graphics.TOP | Graphics.LEFT);
            }

            // Page arrows show only where there is a page in that direction.
            if (menuCursor < StageData.helpPageCount - 1) {
                drawTile(graphics, 96, 133, 2482704);
            }
            if (menuCursor > 0) {
                drawTile(graphics, 4, 133, 2474512);
            }
            break;

        case 11:
            // Phase 0 is the one-tick setup and draws nothing.
            if (phase != 0) {
                drawMenuBackdrop(graphics);
                drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
                drawRegionClipped(graphics, selectImage, 95, 5, 0, 0, 51, 27);
                drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
                drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
                drawImageScaled(graphics, jiadanImage, 49, 46 - 1);
                drawImageScaled(graphics, kunnanImage, 49, 62 + 0);
                // The two arrows flank the selected world, with rows 33 pixels apart.
                drawRegionClipped(graphics, arrowImage, offsetX + 120 - 25 - 9, offsetY + 93 + 1 + menuCursor * 33, 0, 0, 9, 15);
                drawRegionClipped(graphics, arrowImage, offsetX + 120 + 25, offsetY + 93 + 1 + menuCursor * 33, 9, 0, 9, 15);
                if (exitPending) {
                    drawExitPrompt(graphics);
                }
            }
            break;

        case 54:
            drawMenuBackdrop(graphics);
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, srecordImage, 94, 5, 0, 0, 52, 27);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            // An unlock takes precedence over a new record, and either one shifts the rows below
            // up by textOffset 10.
            if (newCharacter != 0) {
                drawImageScaled(graphics, getImage, 39, 70);
                drawImageScaled(graphics, aoneImage, 60, 70);
                drawImageScaled(graphics, newImage, 43, 85);
                drawImageScaled(graphics, jueseImage, 56, 85);
                textOffset = 10;
            } else if (highScoreBeat) {
                drawImageScaled(graphics, newImage, 43, 80);
                drawImageScaled(graphics, recordImage, 56, 80);
                textOffset = 10;
            }
            drawImageScaled(graphics, stageImage, 61, 30 - textOffset);
            // drawText works in screen pixels, so the logical y is doubled here: (45 - textOffset)
            // << 1 gives 90, or 70 after a shift.
            drawText(graphics, StageData.stageNames[selectedIndex], 119, 45 - textOffset << 1, 16);
            drawImageScaled(graphics, clearImage, 39, 30 - textOffset);
            drawImageScaled(graphics, getRingImage, 39, 60 - textOffset * 3 / 2);
            // The count is zero-padded to three digits and shown out of 100.
            drawText(graphics, new StringBuffer(String.valueOf(formatScore(collectedCount))).append("/100").toString(), 119, 150 - textOffset * 3, 16);
            // Only character 2's unlock shows its sprite here; handleResultScreen keeps its walk
            // cycle running.
            if (newCharacter == 2) {
                facing = 0;
                drawPlayerSprite(graphics, 57, 96, newCharacter, 0);
            }
            break;

        case 12:
            drawTitleBackdrop(graphics);
            facing = 0;
            drawPlayerSprite(graphics, bannerX, 112, shownCharacter, 0);
            // Tile image 26 is drawn over the title scene; drawTileImage doubles (13, 20) to (26,
            // 40).
            drawTileImage(graphics, 26, 13, 20);
            // totMenuImage is a strip of 26-pixel rows, one per item, and the cursor picks row
            // menuCursor.
            drawRegionClipped(graphics, totMenuImage, offsetX + 79, offsetY + 200, 0, menuCursor * 26, 82, 26);
            drawRegionClipped(graphics, arrowImage, offsetX + 120 - 42 - 9, offsetY + 205, 0, 0, 9, 15);
            drawRegionClipped(graphics, arrowImage, offsetX + 120 + 42, offsetY + 205, 9, 0, 9, 15);
            if (exitPending) {
                drawExitPrompt(graphics);
            }
            break;

        case 20:
            drawMenuBackdrop(graphics);
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, optionImage, 94, 5, 0, 0, 51, 27);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            if (phase == 0) {
                drawImageScaled(graphics, mixelWorldsImage, 34, 45 + 2);
                drawImageScaled(graphics, modeImage, 62, 46 + 0);
                drawImageScaled(graphics, challengeImage, 34, 76);
                drawImageScaled(graphics, modeImage, 62, 76);
                // A single arrow on the left marks the mode, moving 60 pixels per row.
                drawRegionClipped(graphics, arrowImage, offsetX + 30, offsetY + 97 + menuCursor * 60, 9, 0, 9, 15);
            } else {
                drawImageScaled(graphics, stageImage, 49, 34);
                drawText(graphics, StageData.stageNames[selectedIndex], 119, 96, 16);
                drawImageScaled(graphics, playerImage, 48, 76);
                facing = 0;
                drawPlayerSprite(graphics, 57, 96, characterIndex, 1);
                if (challengeMode != 0) {
                    // Stage arrows appear only on a side where another open stage lies, and a best
                    // score of -1 shows as ---.
                    if (selectedIndex > 0) {
                        drawRegionClipped(graphics, arrowImage, offsetX + 60, offsetY + 98, 0, 0, 9, 15);
                    }
                    if (selectedIndex < maxLevel) {
                        drawRegionClipped(graphics, arrowImage, offsetX + 160 + 11, offsetY + 98, 9, 0, 9, 15);
                    }
                    if (bestScores[selectedIndex] < 0) {
                        drawText(graphics, "---", 119, 122, 16);
                    } else {
                        drawText(graphics, formatScore(bestScores[selectedIndex]), 119, 122, 16);
                    }
                }
                // Character arrows from tile image 38 appear only on a side where another open
                // character lies.
                if (characterIndex > 0) {
                    drawRegionClipped(graphics, tileImages[38], offsetX + 110, offsetY + 231 - 1, 75, 33, 15, 9);
                }
                if (characterIndex < maxCharacter) {
                    drawRegionClipped(graphics, tileImages[38], offsetX + 110, offsetY + 182, 75, 24, 15, 9);
                }
            }
            break;

        case 21:
            drawMenuBackdrop(graphics);
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, srecordImage, 94, 5, 0, 0, 52, 26);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            // Page 0 lays characters out two per column. Character n sits at logical x 48 + (n /
            // 2) × 50 and y 44 + (n % 2) × 30, so character 3 is at (98, 74), next to the name of
            // its best stage.
            if (menuCursor == 0) {
                drawImageScaled(graphics, mixelWorldsImage, 39, 34 - 1);
                drawImageScaled(graphics, modeImage, 64, 33 - 1);
                facing = 0;
                for (int n = 0; n <= maxCharacter; n++) {
                    drawPlayerSprite(graphics, 48 + n / 2 * 50, 45 - 1 + n % 2 * 30, n, 1);
                    drawText(graphics, StageData.stageNames[stageReached[n]], 144 + n / 2 * 100, 96 + n % 2 * 60, 16);
                }

            } else {
                drawImageScaled(graphics, challengeImage, 39, 30);
                drawImageScaled(graphics, modeImage, 61, 30);
                // Page p shows stages 3(p - 1) to 3(p - 1) + 2; page 3 covers stages 6, 7 and 8.
                for (int n = 0; n < 3; n++) {
                    drawText(graphics, StageData.stageNames[(menuCursor - 1) * 3 + n], 64, 102 + n * 36, 16);
                    if (bestScores[(menuCursor - 1) * 3 + n] < 0) {
                        drawText(graphics, "---", 121, 102 + n * 36, 16);
                    } else {
                        drawText(graphics, formatScore(bestScores[(menuCursor - 1) * 3 + n]), 121, 102 + n * 36, 16);
                    }
                    drawText(graphics, "/100", 180, 102 + n * 36, 16);
                }

            }
            if (menuCursor < maxLevel / 3 + 1) {
                drawTile(graphics, 96, 113, 2482704);
            }
            if (menuCursor > 0) {
                drawTile(graphics, 4, 113, 2474512);
            }
            break;

        case 50:
            // Phases 0 to 10 show the loading screen: a bevelled frame, then the green bar.
            if (phase <= 10) {
                drawMenuBackdrop(graphics);
                drawImageScaled(graphics, loadingImage, 40, 3);
                graphics.setColor(0x303030);
                fillScaledRect(graphics, 31, 51, 50, 5);
                graphics.setColor(0x505050);
                fillScaledRect(graphics, 32, 52, 49, 4);
                graphics.setColor(0x707070);
                fillScaledRect(graphics, 33, 53, 48, 3);
                graphics.setColor(0xa7a7a7);
                fillScaledRect(graphics, 31, 50, 50, 1);
                fillScaledRect(graphics, 30, 51, 1, 5);
                graphics.setColor(0xffffff);
                fillScaledRect(graphics, 31, 56, 50, 1);
                fillScaledRect(graphics, 81, 51, 1, 5);
                // onEvent resets fadeStep to 0. The first draw moves it to 1 and the next to 2,
                // and from then on every draw paints the bar. The bar is loadProgress / 2 logical
                // pixels wide: 70 percent gives 35, which is 70 screen pixels.
                switch (fadeStep) {
                default:
                    return;

                case 0:
                    if (phase > 10) {
                        fadeStep = 11;
                        return;
                    }
                    break;

                case 1:
                    fadeStep++;
                    // fall through
                case 2:
                    if (loadProgress > 1) {
                        graphics.setColor(0xa000);
                        fillScaledRect(graphics, 31, 51, loadProgress / 2, 5);
                        graphics.setColor(0x17e517);
                        fillScaledRect(graphics, 32, 52, loadProgress / 2 - 1, 4);
                    }
                    return;

                case 10:
                    break;
                }
                fadeStep++;
            }
            break;

        case 57:
            drawHelp(graphics);
            break;

        case 55:
            drawMenuBackdrop(graphics);
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, manuImage, 95, 5, 0, 0, 50, 27);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            // The five game-menu rows are fixed rows of totMenuImage, and the arrows move 30
            // pixels per cursor step.
            drawRegionClipped(graphics, totMenuImage, offsetX + 79, offsetY + 65, 0, 182, 82, 26);
            drawRegionClipped(graphics, totMenuImage, offsetX + 79, offsetY + 95, 0, 104, 82, 26);
            drawRegionClipped(graphics, totMenuImage, offsetX + 79, offsetY + 125, 0, 52, 82, 26);
            drawRegionClipped(graphics, totMenuImage, offsetX + 79, offsetY + 155, 0, 208, 82, 26);
            drawRegionClipped(graphics, totMenuImage, offsetX + 79, offsetY + 185, 0, 156, 82, 26);
            drawRegionClipped(graphics, arrowImage, offsetX + 120 - 42 - 9, offsetY + 70 + menuCursor * 30, 0, 0, 9, 15);
            drawRegionClipped(graphics, arrowImage, offsetX + 120 + 42, offsetY + 70 + menuCursor * 30, 9, 0, 9, 15);
            if (exitPending) {
                drawExitPrompt(graphics);
            }
            break;

        case 56:
            drawEndingBackdrop(graphics);
            drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
            drawRegionClipped(graphics, sclearImage, 94, 5, 0, 0, 52, 26);
            drawRegionClipped(graphics, tileImages[38], offsetX + 50, offsetY + 6, 26, 20, 16, 24);
            drawRegionClipped(graphics, tileImages[38], offsetX + 174, offsetY + 6, 26, 20, 16, 24);
            if (newCharacter != 0) {
                drawImageScaled(graphics, getImage, 39, 55);
                drawImageScaled(graphics, aoneImage, 60, 55);
                drawImageScaled(graphics, newImage, 43, 70);
                drawImageScaled(graphics, jueseImage, 56, 70);
                textOffset = 10;
            }
            drawImageScaled(graphics, goodJobImage, 32, 40 - textOffset);
            facing = 0;
            drawPlayerSprite(graphics, bannerX, 128, shownCharacter, 0);
            break;
        }
    }

    /**
     * Draws play: the background buffer and the 9 by 13 tile window under the camera, the launch
     * flash, coin and sparkle effects, the goal object around the player and the slow-ground
     * overlay. It then draws the lives, coin and time display and the state banners. The effect
     * counters advance here once per draw, not once per tick.
     */
    private void drawGameField(Graphics graphics) {
        // scrollX and scrollY are the negative sub-tile offsets of the camera: camera x 37 gives
        // -5 and first column 2. The extra 16 on y shifts the field down below the top bar.
        int scrollX = -(cameraX & 0xf);
        int scrollY = -(cameraY & 0xf) + 16;
        int firstCol = cameraX >> 4;
        int firstRow = cameraY >> 4;
        // stageBuffer holds only the uniform background tile, shifted with the grid so that it
        // scrolls in step.
        drawImageScaled(graphics, stageBuffer, scrollX, scrollY);
        int drawY = 0;
        // One extra row and column cover the partial tiles at the edges while scrolled, and the
        // bounds stop at the map edge. Tile 0 is skipped, letting the background show through.
        for (int row = firstRow; row < firstRow + 12 + 1 && row < mapHeight; row++) {
            int rowStart = mapWidth * row;
            int drawX = 0;
            for (int col = firstCol; col < firstCol + 8 + 1 && col < mapWidth; col++) {
                int idx = rowStart + col;
                if ((idx & 1) == 0) {
                    tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                } else {
                    tileType = stageTiles[idx / 2] & 0xf;
                }
                if (tileType != 0) {
                    drawTileImage(graphics, tileFrame(tileType), drawX + scrollX, drawY + scrollY);
                }
                drawX += 16;
            }

            drawY += 16;
        }

        if ((ballHit[0] & 1) == 1) {
            drawClipped(graphics, 36,
                        (ballHit[1] << 4) - cameraX,
                        (ballHit[2] << 4) - cameraY + 8 + 8,
                        72, 0, 16, 16);
        }
        // Coin debris counts 1, 2, 3 and frees its slot at 4; counts 2 and 3 are drawn, at source
        // x 32 and 40. Sparkles count 1 to 10 and free their slot at 11; counts 3 to 7 are drawn,
        // two draws per frame: 3 and 4 at source x 32, 5 and 6 at 40, and 7 at 48.
        for (int n = 0; n < 20; n++) {
            if (debris[n][2] > 0) {
                int frame = debris[n][2];
                if (2 <= frame && frame <= 4) {
                    drawClipped(graphics, 36,
                                (debris[n][0] << 4) - cameraX + 4,
                                (debris[n][1] << 4) - cameraY + 12 + 8,
                                (frame - 2 << 3) + 32, 8, 8, 8);
                }
                debris[n][2]++;
                if (debris[n][2] == 4) {
                    debris[n][2] = 0;
                }
            }
            if (sparkles[n][2] > 0) {
                int frame = sparkles[n][2];
                if (3 <= frame && frame <= 7) {
                    int frameX = (frame - 3) / 2 << 3;
                    drawClipped(graphics, 36,
                                sparkles[n][0] - cameraX - 4, sparkles[n][1] - cameraY + 4 + 8,
                                frameX + 32, 0, 8, 8);
                }
                sparkles[n][2]++;
                if (sparkles[n][2] == 11) {
                    sparkles[n][2] = 0;
                }
            }
        }

        if (pickupFx[2] > 0) {
            int frame;
            // pickupFx counts 1 to 5 and frees its slot at 6. frame is the count halved and capped
            // at 2, so counts 1, 2 to 3, and 4 to 5 show frames 0, 1 and 2. frameBits[2] = 0x2011
            // reads as source (16, 0) and a 16 by 16 size, centred on the burst point.
            if ((frame = pickupFx[2] / 2) >= 0) {
                if (frame > 2) {
                    frame = 2;
                }
                // source x/y and size in 8px cells packed into nibbles
                int bits = frameBits[frame];
                int w = ((bits >> 4 & 0xf) + 1 << 3);
                int h = ((bits & 0xf) + 1 << 3);
                drawClipped(graphics, 36,
                            pickupFx[0] - cameraX - w / 2 - 4,
                            pickupFx[1] - cameraY - h / 2 + 12 + 8,
                            (bits >> 12 & 0xf) << 3, (bits >> 8 & 0xf) << 3,
                            w, h);
            }
            pickupFx[2]++;
            if (pickupFx[2] == 6) {
                pickupFx[2] = 0;
            }
        }
        // The goal object is drawn in two 8-pixel halves, the left one before the player sprite
        // and the right one after, so the player passes between them. Both are drawn only while
        // the goal tile lies near the view.
        if (startTilesX[1] << 4 > cameraX - 16 && startTilesX[1] << 4 < cameraX + 128
            && startTilesY[1] << 4 > cameraY - 24 && startTilesY[1] << 4 < cameraY + 160) {
            drawClipped(graphics, 36,
                        (startTilesX[1] << 4) - cameraX, (startTilesY[1] << 4) - cameraY + 8,
                        56, 0, 8, 16);
            drawClipped(graphics, 36,
                        (startTilesX[1] << 4) - cameraX, (startTilesY[1] << 4) - cameraY + 16 + 8,
                        56, 8, 8, 8);
        }
        // bannerX and playerScreenY are the player's screen position, set by updateCamera.
        drawPlayerSprite(graphics, bannerX, playerScreenY + 8, characterIndex, 2);
        if (startTilesX[1] << 4 > cameraX - 16 && startTilesX[1] << 4 < cameraX + 128
            && startTilesY[1] << 4 > cameraY - 24 && startTilesY[1] << 4 < cameraY + 160) {
            drawClipped(graphics, 36,
                        (startTilesX[1] << 4) - cameraX + 8, (startTilesY[1] << 4) - cameraY + 8,
                        64, 0, 8, 16);
            drawClipped(graphics, 36,
                        (startTilesX[1] << 4) - cameraX + 8, (startTilesY[1] << 4) - cameraY + 16 + 8,
                        64, 8, 8, 8);
        }
        // The slow-ground overlay is drawn at the player's screen x and bobs 1 pixel every 4 ticks
        // of timer.
        if (onSlowGround) {
            drawClipped(graphics, 36,
                        bannerX - 8, slowGroundY - cameraY + (timer >> 2 & 1) + 8,
                        8, 8, 8, 8);
            drawClipped(graphics, 36,
                        bannerX, slowGroundY - cameraY + (timer >> 2 & 1) + 8,
                        8, 8, 8, 8);
        }
        drawClipped(graphics, 27, 0, 0, 0, 0, 240, 37);
        drawRegionClipped(graphics, tileImages[38], offsetX + 8, offsetY + 5, 0, 20, 24, 24);
        drawRegionClipped(graphics, tileImages[38], offsetX + 32, offsetY + 8, 192, 0, 16, 20);
        // Lives and coins show as two digits cut from tile image 38, 16 pixels per digit, so the
        // values must stay below 100.
        drawRegionClipped(graphics, tileImages[38], offsetX + 32 + 16, offsetY + 8, 16 * (remainingLives / 10), 0, 16, 20);
        drawRegionClipped(graphics, tileImages[38], offsetX + 32 + 32, offsetY + 8, 16 * (remainingLives % 10), 0, 16, 20);
        drawRegionClipped(graphics, tileImages[38], offsetX + 32 + 6 + 50, offsetY + 6, 26, 20, 16, 24);
        drawRegionClipped(graphics, tileImages[38], offsetX + 32 + 6 + 50 + 16, offsetY + 8, 16 * (stageCoins / 10), 0, 16, 20);
        drawRegionClipped(graphics, tileImages[38], offsetX + 32 + 6 + 50 + 32, offsetY + 8, 16 * (stageCoins % 10), 0, 16, 20);
        drawRegionClipped(graphics, tileImages[38], offsetX + 144, offsetY + 6, 43, 20, 26, 24);
        // 100 × timer / 1000 / (limit / 10) counts the elapsed tenths of the time limit: limit 60
        // and timer 300 give 30 / 6 = 5. The limit must be at least 10 for the division to work.
        // In the ninth tenth the first digit blinks every 5 ticks, and outside the goal state the
        // hurry-up image shows during the first half of that tenth.
        if (100 * timer / 1000 / (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10) == 8) {

            if ((100 * timer / 500 & 1) == 0) {
                drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 100, 20, 12, 24);
                if (100 * timer / 1000 % (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10) < StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10 / 2
                        && baseState != 52) {
                    if (!scoreAlertShown) {
                        scoreAlertShown = true;
                    }
                    drawImageScaled(graphics, hurryUpImage, 42, 40);
                }
            } else {
                drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 124, 20, 12, 24);
            }
        } else {
            // Time-up and the last two tenths use fixed frames instead of the table digit; tenths
            // 9 and 10 blink faster, about every 2.5 ticks.
            if (baseState == 53) {
                drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 124, 20, 12, 24);
            } else if (100 * timer / 1000 / (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10) == 9) {
                if ((100 * timer / 250 & 1) == 0) {
                    drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 112, 20, 12, 24);
                } else {
                    drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 124, 20, 12, 24);
                }
            } else if (100 * timer / 1000 / (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10) == 10) {
                if ((100 * timer / 250 & 1) == 0) {
                    drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 112, 20, 12, 24);
                } else {
                    drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 124, 20, 12, 24);
                }
            } else {
                // Otherwise every digit comes from the row of timeDigits picked by stageProgress,
                // the clamped tenth.
                drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26, offsetY + 6, 100 + 6 * StageData.timeDigits[stageProgress()][0], 20, 12, 24);
            }
        }
        drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26 + 12, offsetY + 6, 100 + 6 * StageData.timeDigits[stageProgress()][1], 20, 12, 24);
        drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26 + 24, offsetY + 6, 100 + 6 * StageData.timeDigits[stageProgress()][2], 20, 12, 24);
        drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26 + 36, offsetY + 6, 100 + 6 * StageData.timeDigits[stageProgress()][3], 20, 12, 24);
        drawRegionClipped(graphics, tileImages[38], offsetX + 144 + 26 + 48, offsetY + 6, 100 + 6 * StageData.timeDigits[stageProgress()][4], 20, 12, 24);
        // The start banner shows while introTimer is below 15.
        if (introTimer < 15) {
            drawImageScaled(graphics, startImage, 23, 25);
            drawImageScaled(graphics, stageImage, 38, 60);
            drawText(graphics, StageData.stageNames[selectedIndex], 128 + 24, 115 + 8, 16);
        }
        if (baseState == 53) {
            drawImageScaled(graphics, timeUpImage, 23, 50);
        }
        if (baseState == 52) {
            drawImageScaled(graphics, goalImage, 42, 28);
        }
        if (gameOverFlag) {
            drawImageScaled(graphics, gameOverImage, 23, 50);
        }
    }

    /**
     * In-game menu with five items, 0 to 4: resume, options, help, a return-to-title prompt and an
     * exit prompt; options and help come back here through returnState 55. Keys 12 or 2 and 15 or
     * 8 wrap the cursor, and 18 resumes.
     */
    private void handleGameMenu() {
        pollInput(0, 0);
        if (!exitPending) {
            if (keyCode == 16 || keyCode == 5 || keyCode == 17) {
                prevCursor = menuCursor;
                switch (menuCursor) {
                    case 0:
                        menuCursor = 0;
                        GameCanvas.setSoftKeys(menuLabel, noneKey);
                        onEvent(51);
                        break;
                    case 1:
                        menuCursor = 0;
                        GameCanvas.setSoftKeys(noneKey, backLabel);
                        returnState = 55;
                        onEvent(22);
                        break;
                    case 2:
                        menuCursor = 0;
                        GameCanvas.setSoftKeys(noneKey, backLabel);
                        returnState = 55;
                        onEvent(23);
                        break;
                    case 3:
                        exitPending = true;
                        MidiPlayer.stop();
                        GameCanvas.setSoftKeys(promptNoLabel, promptYesLabel);
                        break;
                    case 4:
                        if (lineImage == null) {
                            try {
                                lineImage = Image.createImage("/logo/line.png");
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }
                        }
                        exitPending = true;
                        MidiPlayer.stop();
                        GameCanvas.setSoftKeys(promptNoLabel, promptYesLabel);
                        break;
                }
            }
            if (keyCode == 12 || keyCode == 2) {
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = 4;
                }
            }
            if (keyCode == 15 || keyCode == 8) {
                menuCursor++;
                if (menuCursor > 4) {
                    menuCursor = 0;
                }
            }
            if (keyCode == 18) {
                menuCursor = 0;
                GameCanvas.setSoftKeys(menuLabel, noneKey);
                onEvent(51);
            }
        } else if (keyCode == 18) {
            // Confirming the prompt on item 3 resets the run's flags and goes back to the title
            // with world 1's record. Any other item loads exitImage and moves to the title state
            // with exitShown set, so the title's second prompt stage handles the choice between
            // linking and quitting.
            if (menuCursor == 3) {
                moving = false;
                falling = false;
                attacking = false;
                jumpFlag = false;
                bouncing = false;
                ascending = false;
                dying = false;
                phase = 0;
                menuCursor = 0;
                worldNum = 1;
                loadRecord(worldNum + 1);
                exitPending = false;
                onEvent(12);
                GameCanvas.setSoftKeys(0, noLabel);
            } else {
                try {
                    exitImage = Image.createImage("/logo/exit2wap.png");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                GameCanvas.setSoftKeys(noneKey, noneKey);
                onEvent(12);
                exitShown = true;
            }
        } else if (keyCode == 17) {
            // Key 17 closes the prompt and stays in the menu.
            exitPending = false;
            exitShown = false;
            GameCanvas.setSoftKeys(0, backLabel);
        }
    }

    /**
     * Result screen. Confirm clears the run's flags and then loads the next normal stage, shows
     * the ending after stage index 8, or in challenge mode goes back to character choice.
     */
    private void handleResultScreen() {
        pollInput(0, 0);
        if (keyCode == 16 || keyCode == 5 || keyCode == 17) {
            moving = false;
            falling = false;
            attacking = false;
            jumpFlag = false;
            bouncing = false;
            ascending = false;
            dying = false;
            highScoreBeat = false;
            if (challengeMode == 0) {
                // Normal mode advances one stage. Lives carry over, since state 50 is entered at
                // phase 0 without touching remainingLives.
                selectedIndex++;
                phase = 0;
                GameCanvas.setSoftKeys(noneKey, noneKey);
                // Index 9 means the last stage, 8, is done. The first clear unlocks character 1,
                // and a clear with character 2 while it is the highest unlocks character 3.
                // selectedIndex is stepped back to 8 so the stage tables stay in range.
                if (selectedIndex == 9) {
                    bannerX = -40;
                    shownCharacter = characterIndex;
                    if (maxCharacter == 0) {
                        maxCharacter = 1;
                        newCharacter = 1;
                        shownCharacter = 1;
                        characterIndex = 1;
                        saveRecord(worldNum + 1);
                    }
                    if (characterIndex == 2 && maxCharacter == 2) {
                        maxCharacter = 3;
                        newCharacter = 3;
                        shownCharacter = 3;
                        characterIndex = 3;
                        saveRecord(worldNum + 1);
                    }
                    textOffset = 0;
                    onEvent(56);
                    GameCanvas.setSoftKeys(0, noneKey);
                    selectedIndex--;
                } else {
                    onEvent(50);
                }
            } else {
                // Challenge mode returns to phase 1 of selection with the cursor on the character
                // just used.
                phase = 1;
                menuCursor = characterIndex;
                GameCanvas.setSoftKeys(0, backLabel);
                onEvent(20);
            }
        }
        // While character 2 is the highest unlocked, this keeps the walk cycle running for its
        // sprite on the result screen.
        if (maxCharacter == 2) {
            ++animTick;
            if (animTick > 7) {
                animTick = 0;
            }
            ++frameCounter;
            facing = 0;
            bannerX += 4;
            if (bannerX > 168) {
                bannerX = -40;
            }
        }
    }

    /**
     * State 57 serves two screens picked by menuCursor: 1 is the link question and 0 the help
     * text.
     */
    private void handleAboutScreen() {
        pollInput(0, 0);
        // Key 17 on the link question starts a LinkThread and sets exitPending, which also keeps
        // tick from restarting the music.
        if (keyCode == 17 && menuCursor != 0) {
            new LinkThread(midlet, true).start();
            MidiPlayer.stop();
            audio = null;
            exitPending = true;

        } else if (keyCode == 18) {
            if (menuCursor == 1) {
                menuCursor = 3;
            } else {
                menuCursor = 5;
            }
            // Going back to the title reloads world 1's record.
            worldNum = 1;
            loadRecord(worldNum + 1);
            GameCanvas.setSoftKeys(0, noLabel);
            onEvent(12);
        }
    }
    /**
     * With menuCursor 0 it draws the helpLines text over the menu backdrop, stepping each line by
     * the font height minus 2. Otherwise it draws the black link question with lineImage, which
     * state 12 loads before opening it.
     */
    private void drawHelp(Graphics graphics) {
        int y = 2;
        if (menuCursor == 0) {
            drawMenuBackdrop(graphics);
            graphics.setFont(helpFont);
            graphics.setColor(0x000000);
            for (int n = 0; n < helpLines.length; n++) {
                graphics.drawString(helpLines[n], 12, y, Graphics.TOP | Graphics.LEFT);
                y += graphics.getFont().getHeight() - 2;
            }
            return;
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("是否退出游戏联网？", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(lineImage, 120, 295, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
    }

    /**
     * Switches baseState and resets loadProgress and fadeStep so that a loading bar starts empty.
     * phase is not touched; callers set it beforehand where the new state depends on it.
     */
    public final void onEvent(int n) {
        baseState = n;
        loadProgress = 0;
        fadeStep = 0;
    }

    /**
     * Draws the character from sheet 28 + character, or 32 + character when facing 1. Mode 0 draws
     * the walk frame for animTick, mode 1 a still frame for menus, and mode 2 the play pose chosen
     * from the motion flags.
     */
    private void drawPlayerSprite(Graphics graphics, int x, int y, int character, int state) {
        int image = 28 + character;

        switch (state) {
        default:
            break;

        case 1:
            if (facing == 1) {
                image += 4;
            }
            // Mode 1 forces animTick to 0, the standing frame, which also restarts the shared walk
            // cycle.
            animTick = 0;
            break;

        case 2:
            if (dying) {
                // In the dying sequence the drifting part is drawn from phase 10 at the
                // drift offset, while the body stays where it fell.
                if (phase > 9) {
                    drawClipped(graphics, image, x + driftX - 6, y - driftY - 8, 103, 8, 16, 22);
                }
                if (facing == 1) {
                    image += 4;
                }
                drawClipped(graphics, image, x - 10, y + 6, 83, 29, 23, 14);
                return;
            }
            if (facing == 1) {
                image += 4;
            }
            // In play the launch pose comes first. Next come the standing or walking frames when
            // neither falling nor bouncing, then the downward-fall pose while attacking, and
            // otherwise the rising pose.
            if (moving && !bouncing) {
                drawClipped(graphics, image, x - 6 + 6 * facing - 3, y - 5, 64, 3, 16, 19);
                return;
            }
            if (!falling && !bouncing) {
                break;
            }
            if (attacking) {
                drawClipped(graphics, image, x - 10, y - 4, 85, 1, 17, 19);
                return;
            }
            drawClipped(graphics, image, x - 6 + 6 * facing - 3, y - 5, 64, 1, 16, 21);
            return;
        }

        // The walk cycle uses three frames: animTick 0, 1, 4 and 5 show the first, 2 and 3 the
        // second, and 6 and 7 the third.
        switch (animTick) {
        default:
            break;

        case 0:
        case 1:
        case 4:
        case 5:
            drawClipped(graphics, image, x - 5, y - 1, 0, 3, 16, 20);
            return;

        case 2:
        case 3:
            drawClipped(graphics, image, x - 6, y - 1, 19, 3, 16, 20);
            return;

        case 6:
        case 7:
            drawClipped(graphics, image, x - 6, y - 1, 42, 3, 17, 20);
            break;
        }
    }

    /**
     * Walks the player according to the left and right key bits, in steps of 4 pixels, or 6 for
     * characters 1 and 3, halved on slow ground. On a slope the step is diagonal. Against a wall
     * the player steps up 8 pixels when the tile above is open, or otherwise stops flush with the
     * wall.
     */
    private void updateFacing() {
        int idx;
        savedStep = stepSize;
        if (characterIndex != 1 && characterIndex != 3) {
            stepSize = 4;
        } else {
            stepSize = 6;
        }
        if (onSlowGround) {
            stepSize /= 2;
        }
        // 0x4000 and 0x40 move toward positive x, and 0x2000 and 0x10 toward negative x. With
        // neither held, the walk cycle rests at frame 0.
        if ((keyState & 0x4000) == 0 && (keyState & 0x40) == 0) {
            if ((keyState & 0x2000) == 0 && (keyState & 0x10) == 0) {
                animTick = 0;
            } else {
                // Walking left on slope 12 climbs: the step moves up and left diagonally unless a
                // solid tile 6, 7 or 14 is in the way. On slope 13, walking left descends. If the
                // descent is blocked, a second probe at the body's top row is made, and if that
                // cell is clear the player is snapped onto the cell edge.
                if (!falling && !ascending) {
                    idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                    if ((idx & 1) == 0) {
                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                    } else {
                        tileType = stageTiles[idx / 2] & 0xf;
                    }
                    switch (tileType) {
                        case 12:
                            idx = mapWidth * ((playerY >> 8) - stepSize + 15 >> 4) + ((playerX >> 8) - stepSize >> 4);
                            if ((idx & 1) == 0) {
                                tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                            } else {
                                tileType = stageTiles[idx / 2] & 0xf;
                            }
                            if (tileType != 6 && tileType != 7 && tileType != 14) {
                                facing = 1;
                                playerX = (playerX >> 8) - stepSize << 8;
                                moveX = -stepSize;
                                playerY = (playerY >> 8) - stepSize << 8;
                            }
                            return;

                        case 13:
                            idx = mapWidth * ((playerY >> 8) + stepSize + 15 >> 4) + ((playerX >> 8) - stepSize >> 4);
                            if ((idx & 1) == 0) {
                                tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                            } else {
                                tileType = stageTiles[idx / 2] & 0xf;
                            }
                            if (tileType != 6 && tileType != 7 && tileType != 14) {
                                facing = 1;
                                playerX = (playerX >> 8) - stepSize << 8;
                                moveX = -stepSize;
                                playerY = (playerY >> 8) + stepSize << 8;
                            } else {
                                idx = mapWidth * ((playerY >> 8) + stepSize >> 4) + ((playerX >> 8) - stepSize >> 4);
                                if ((idx & 1) == 0) {
                                    tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                                } else {
                                    tileType = stageTiles[idx / 2] & 0xf;
                                }
                                if (tileType != 6 && tileType != 7 && tileType != 14) {
                                    facing = 1;
                                    playerX = (playerX >> 8) - stepSize << 8;
                                    moveX = -stepSize;
                                    playerY = (playerY >> 8) + stepSize - ((playerY >> 8) + stepSize & 0xf) << 8;
                                    return;
                                }
                            }
                            return;

                        default:
                            break;
                    }
                }
                // Off slopes, a plain collision check decides; a clear path moves the player and
                // sets moveX for the camera.
                hitResult = collisionCheck(playerX >> 8, -stepSize, playerY >> 8, 0);
                if ((hitResult & 0x80) == 0) {
                    facing = 1;
                    playerX = (playerX >> 8) - stepSize << 8;
                    moveX = -stepSize;
                } else {
                    // tile above the blocking one decides between stepping up and stopping
                    if (!falling && (playerX >> 8) - stepSize - halfWidth >> 4 > 0) {
                        idx = mapWidth * ((playerY >> 8) - 16 + (idleTimer << 3) >> 4) + ((playerX >> 8) - stepSize - halfWidth >> 4);
                        if ((idx & 1) == 0) {
                            tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                        } else {
                            tileType = stageTiles[idx / 2] & 0xf;
                        }
                    } else {
                        tileType = 20;
                    }
                    switch (tileType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            facing = 1;
                            playerY = (playerY >> 8) - 8 << 8;
                            if (idleTimer == 0) {
                                idleTimer = 1;
                            }
                            break;
                        default:
                            facing = 1;
                            // Stopping at the wall puts the left body edge 1 pixel right of the
                            // blocking column: column 2 gives x = 48 + 1 + 4 = 53.
                            playerX = ((hitResult >> 24) + 1 << 4) + 1 + halfWidth << 8;
                            break;
                    }
                }
            }
        } else {
            // Walking right mirrors the slope rules: slope 12 descends and slope 13 climbs.
            if (!falling && !ascending) {
                idx = mapWidth * ((playerY >> 8) + 15 >> 4) + (playerX >> 8 >> 4);
                if ((idx & 1) == 0) {
                    tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                } else {
                    tileType = stageTiles[idx / 2] & 0xf;
                }
                switch (tileType) {
                    case 12:
                        idx = mapWidth * ((playerY >> 8) + stepSize + 15 >> 4) + ((playerX >> 8) + stepSize >> 4);
                        if ((idx & 1) == 0) {
                            tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                        } else {
                            tileType = stageTiles[idx / 2] & 0xf;
                        }
                        if (tileType != 6 && tileType != 7 && tileType != 14) {
                            facing = 0;
                            playerX = (playerX >> 8) + stepSize << 8;
                            moveX = stepSize;
                            playerY = (playerY >> 8) + stepSize << 8;
                        } else {
                            idx = mapWidth * ((playerY >> 8) + stepSize >> 4) + ((playerX >> 8) + stepSize >> 4);
                            if ((idx & 1) == 0) {
                                tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                            } else {
                                tileType = stageTiles[idx / 2] & 0xf;
                            }
                            if (tileType != 6 && tileType != 7 && tileType != 14) {
                                facing = 0;
                                playerX = (playerX >> 8) + stepSize << 8;
                                moveX = stepSize;
                                playerY = (playerY >> 8) + stepSize - ((playerY >> 8) + stepSize & 0xf) << 8;
                                return;
                            }
                        }
                        return;

                    case 13:
                        idx = mapWidth * ((playerY >> 8) - stepSize + 15 >> 4) + ((playerX >> 8) + stepSize >> 4);
                        if ((idx & 1) == 0) {
                            tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                        } else {
                            tileType = stageTiles[idx / 2] & 0xf;
                        }
                        if (tileType != 6 && tileType != 7 && tileType != 14) {
                            facing = 0;
                            playerX = (playerX >> 8) + stepSize << 8;
                            moveX = stepSize;
                            playerY = (playerY >> 8) - stepSize << 8;
                        }
                        return;

                    default:
                        break;
                }
            }
            hitResult = collisionCheck(playerX >> 8, stepSize, playerY >> 8, 0);
            if ((hitResult & 0x80) == 0) {
                facing = 0;
                playerX = (playerX >> 8) + stepSize << 8;
                moveX = stepSize;
            } else {
                // The step-up probe is limited to columns inside the map width.
                if (!falling && mapWidth - 1 >= (playerX >> 8) + halfWidth + stepSize >> 4) {
                    idx = mapWidth * ((playerY >> 8) - 16 + (idleTimer << 3) >> 4) + ((playerX >> 8) + halfWidth + stepSize >> 4);
                    if ((idx & 1) == 0) {
                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                    } else {
                        tileType = stageTiles[idx / 2] & 0xf;
                    }
                } else {
                    tileType = 20;
                }
                switch (tileType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        facing = 0;
                        playerY = (playerY >> 8) - 8 << 8;
                        if (idleTimer == 0) {
                            idleTimer = 1;
                        }
                        break;
                    default:
                        facing = 0;
                        // A blocking column 6 on the right gives x = 96 - 1 - 4 = 91, which puts
                        // the right body edge at 95.
                        playerX = (hitResult >> 24 << 4) - 1 - halfWidth << 8;
                        break;
                }
            }
        }
        stepSize = savedStep;
    }

    // Result: low byte flags (0x80 blocked, 1 passable, 2/4 slopes), tile column << 24, tile row << 16.
    private int collisionCheck(int x, int dx, int y, int dy) {
        // Only one axis is tested: dx 0 scans rows, dy 0 scans columns, and a call with both
        // non-zero returns 1 without testing. The scan starts at the first cell beyond the current
        // edge and ends at the cell holding the destination edge, testing both body edges. The
        // first solid tile or off-map cell returns at once with 0x80; otherwise the last tile
        // scanned decides. Coins passed over are collected on the way.
        int result = 1;
        int stepX = 1;
        int stepY = 1;

        if (dx == 0) {
            int fromRow, toRow;

            // With dy 0 the scan covers the rows below the top row, down to y + 17 just under the
            // feet: y 96 checks row 7.
            if (dy == 0) {
                fromRow = y >> 4;
                toRow = y + 16 + 1 >> 4;
            } else if (dy < 0) {
                // Upward the scan steps toward smaller rows: y 100 with dy -8 checks row 5 only.
                stepY = -1;
                fromRow = y >> 4;
                toRow = y + dy >> 4;
            } else {
                fromRow = y + 16 >> 4;
                toRow = y + 16 + dy >> 4;
            }
            // The loop stops one past toRow in the step direction, so toRow itself is tested. If
            // the move stays inside fromRow, the loop does not run and 1 is returned.
            for (int row = fromRow + stepY; row != toRow + stepY; row += stepY) {
                for (int side = 0; side < 2; side++) {
                    int col;
                    if (side == 0) {
                        // The body's edges are halfWidth either side of x.
                        col = x + halfWidth >> 4;
                    } else {
                        col = x - halfWidth >> 4;
                    }
                    // Leaving the map counts as blocked, which keeps the player inside it.
                    if (col < 0 || mapWidth <= col || row < 0 || mapHeight <= row) {
                        return 0x80 | col << 24 | row << 16;
                    }
                    int idx = mapWidth * row + col;
                    if ((idx & 1) == 0) {
                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                    } else {
                        tileType = stageTiles[idx / 2] & 0xf;
                    }
                    switch (tileType) {
                    default:
                        break;

                    case 6:
                    case 7:
                    case 14:
                        return 0x80 | col << 24 | row << 16;

                    case 12:
                        result = 2 | col << 24 | row << 16;
                        break;

                    case 13:
                        result = 4 | col << 24 | row << 16;
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        result = 1 | col << 24 | row << 16;
                        break;

                    // Sweeping over a coin collects it exactly as the touch scan does.
                    case 3:
                        if ((idx & 1) == 0) {
                            stageTiles[idx / 2] &= 0xf;
                        } else {
                            stageTiles[idx / 2] &= 0xf0;
                        }
                        for (int n = 0; n < 20; n++) {
                            if (debris[n][2] == 0) {
                                debris[n][0] = col;
                                debris[n][1] = row;
                                debris[n][2] = 1;
                                break;
                            }
                        }

                        stageCoins++;
                        collectedCount++;
                        host.vibrate(100);
                        if (stageCoins == 100) {
                            if (remainingLives < 9) {
                                remainingLives++;
                            }
                            stageCoins = 0;
                        }
                        break;
                    }
                }
            }
            return result;
        }

        if (dy == 0) {
            int fromCol, toCol;

            // Moving sideways from x 40 with dx 6 checks column 3, which holds the new edge at 50.
            // With dx 2 the edge stays in column 2 and nothing is checked.
            if (dx < 0) {
                stepX = -1;
                fromCol = x - halfWidth >> 4;
                toCol = x - halfWidth + dx >> 4;
            } else {
                fromCol = x + halfWidth >> 4;
                toCol = x + halfWidth + dx >> 4;
            }
            for (int col = fromCol + stepX; col != toCol + stepX; col += stepX) {
                for (int side = 0; side < 2; side++) {
                    int row;
                    if (side == 0) {
                        // The two rows are those of the body's top and bottom pixels, y and y +
                        // 15.
                        row = y >> 4;
                    } else {
                        row = y + 15 >> 4;
                    }
                    if (col < 0 || mapWidth <= col || row < 0 || mapHeight <= row) {
                        return 0x80 | col << 24 | row << 16;
                    }
                    int idx = mapWidth * row + col;
                    if ((idx & 1) == 0) {
                        tileType = (stageTiles[idx / 2] & 0xf0) >> 4;
                    } else {
                        tileType = stageTiles[idx / 2] & 0xf;
                    }
                    switch (tileType) {
                    default:
                        break;

                    case 6:
                    case 7:
                    case 14:
                        return 0x80 | col << 24 | row << 16;

                    case 12:
                        result = 2 | col << 24 | row << 16;
                        break;

                    case 13:
                        result = 4 | col << 24 | row << 16;
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        result = 1 | col << 24 | row << 16;
                        break;

                    case 3:
                        if ((idx & 1) == 0) {
                            stageTiles[idx / 2] &= 0xf;
                        } else {
                            stageTiles[idx / 2] &= 0xf0;
                        }
                        for (int n = 0; n < 20; n++) {
                            if (debris[n][2] == 0) {
                                debris[n][0] = col;
                                debris[n][1] = row;
                                debris[n][2] = 1;
                                break;
                            }
                        }

                        stageCoins++;
                        collectedCount++;
                        host.vibrate(100);
                        if (stageCoins == 100) {
                            if (remainingLives < 9) {
                                remainingLives++;
                            }
                            stageCoins = 0;
                        }
                        break;
                    }
                }
            }
            return result;
        }
        return 1;
    }

    /**
     * Moves the view after each tick's movement. cameraX follows moveX and eases toward the point
     * where the player sits at targetScreenX, 2 pixels per tick or 1 when one pixel off, and is
     * clamped to 0..pixelWidth - 128. cameraY keeps the player cameraOffsetY pixels below the top,
     * clamped to 0..pixelHeight - 160. It also sets bannerX and playerScreenY for drawing.
     */
    private static void updateCamera() {
        // targetScreenX is the player's x inside the view that the camera aims for. It is 60
        // for facing 0, 84 for facing 1, or 72 - 3 * moveX while walking with no scroll
        // pending, clamped to 16..112. Example: moveX 4 gives 60.
        if (!needScroll && moveX != 0) {
            targetScreenX = 72 - moveX * 3;
        } else if (facing == 0) {
            targetScreenX = 72 - 12;
        } else {
            targetScreenX = 72 + 12;
        }
        if (targetScreenX > 112) {
            targetScreenX = 112;
        } else if (targetScreenX < 16) {
            targetScreenX = 16;
        }
        cameraAdjust = 0;
        // The easing runs only while walking or after needScroll is set, and needScroll is cleared
        // once the player is exactly on target. With target 60 and the player at screen x 65, the
        // camera moves +2, bringing the player to 63 on screen.
        if (moveX != 0 || needScroll) {
            if (targetScreenX - ((playerX >> 8) - cameraX) > 0) {
                cameraAdjust = -2;
                if (targetScreenX - ((playerX >> 8) - cameraX) == 1) {
                    cameraAdjust = -1;
                }
            } else if (targetScreenX - ((playerX >> 8) - cameraX) < 0) {
                cameraAdjust = 2;
                if (targetScreenX - ((playerX >> 8) - cameraX) == -1) {
                    cameraAdjust = 1;
                }
            } else {
                cameraAdjust = 0;
                needScroll = false;
            }
        }
        cameraX += moveX + cameraAdjust;
        if (cameraX > pixelWidth - 128) {
            cameraX = pixelWidth - 128;
        } else if (cameraX < 0) {
            cameraX = 0;
        }
        bannerX = (playerX >> 8) - cameraX;
        // Within cameraMarginY of the map bottom, the view pins to the last 160 pixels: map height
        // 320 and player y 280 give cameraY 160, while player y 200 gives 130.
        if (playerY >> 8 < cameraOffsetY) {
            cameraY = 0;
        } else if (playerY >> 8 > pixelHeight - cameraMarginY) {
            cameraY = pixelHeight - 160;
        } else {
            cameraY = (playerY >> 8) - cameraOffsetY;
        }
        if (cameraY > pixelHeight - 160) {
            cameraY = pixelHeight - 160;
        } else if (cameraY < 0) {
            cameraY = 0;
        }
        playerScreenY = (playerY >> 8) - cameraY + 8;
    }

    /**
     * Opens the stage file named by worldNum, an underscore and stageFiles[i], resolved relative
     * to this class's package: a stage file "a" in world 2 opens 2_a. loadStep goes back to 0 so
     * that loadStageData starts from the header.
     */
    private void loadStage(int i) {
        loadStep = 0;
        try {
            stageStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(worldNum)).append("_").append(StageData.stageFiles[i]).toString());
        } catch (Exception e) {
            return;
        }
    }

    // Reads the stage in steps and returns the progress in percent.
    private static int loadStageData() {
        // Step 1 reads the header: the spawn and goal tiles as big-endian 16-bit pairs, then the
        // map width and height, also 16 bits each. Steps 1 to 4 each copy a quarter of the packed
        // tiles into both stageTiles and backupTiles, and step 4 adds the odd byte when width ×
        // height is odd. Step 5 skips two trailing bytes. Any exception is swallowed and the step
        // returns 0.
        int progress = 0;
        try {
            switch (loadStep) {
            case 0:
                progress = 10;
                loadStep++;
                break;

            case 1: {
                for (int i = 0; i < 2; i++) {
                    startTilesX[i] = (short)(stageStream.read() << 8 | stageStream.read());
                    startTilesY[i] = (short)(stageStream.read() << 8 | stageStream.read());
                }

                mapWidth = stageStream.read() << 8 | stageStream.read();
                mapHeight = stageStream.read() << 8 | stageStream.read();
                pixelWidth = 16 * mapWidth;
                pixelHeight = 16 * mapHeight;
                // Two tiles fit per byte. A 15 by 9 map has 135 tiles, so half is 67 and the
                // quarters end at 16, 33, 50 and 67; the odd byte lands at index 67, making 68
                // bytes in all. The map must fit in 2048 bytes, which is 4096 tiles.
                int half = mapWidth * mapHeight / 2;
                tileSplit1 = half / 4;
                tileSplit2 = (half << 1) / 4;
                tileSplit3 = half * 3 / 4;
                tileSplit4 = (half << 2) / 4;
                for (int j = 0; j < tileSplit1; j++) {
                    stageTiles[j] = (byte)stageStream.read();
                    backupTiles[j] = stageTiles[j];
                }
                progress = 30;
                loadStep++;
                break;
            }

            case 2:
                for (int j = tileSplit1; j < tileSplit2; j++) {
                    stageTiles[j] = (byte)stageStream.read();
                    backupTiles[j] = stageTiles[j];
                }
                progress = 50;
                loadStep++;
                break;

            case 3:
                for (int j = tileSplit2; j < tileSplit3; j++) {
                    stageTiles[j] = (byte)stageStream.read();
                    backupTiles[j] = stageTiles[j];
                }

                progress = 70;
                loadStep++;
                break;

            case 4: {
                int j;
                for (j = tileSplit3; j < tileSplit4; j++) {
                    stageTiles[j] = (byte)stageStream.read();
                    backupTiles[j] = stageTiles[j];
                }

                if (mapWidth * mapHeight % 2 != 0) {
                    stageTiles[j] = (byte)stageStream.read();
                    backupTiles[j] = stageTiles[j];
                }
                progress = 90;
                loadStep++;
                break;
            }

            case 5:
                stageStream.read();
                stageStream.read();
                progress = 100;
                loadStep++;
                break;

            default:
                progress = 100;
                break;
            }
        } catch (Exception exception) {
        }
        return progress;
    }

    /**
     * Closes and forgets the stage stream; errors on close are ignored.
     */
    private static void closeStageStream() {
        try {
            if (stageStream != null) {
                stageStream.close();
            }
        } catch (Exception exception) {
        }
        stageStream = null;
        System.gc();
    }

    /**
     * Prefixes three zeros and keeps the last three characters: 7 gives 007 and 100 gives 100.
     * Callers show --- for negative scores instead.
     */
    private static final String formatScore(int score) {
        String s = "000";
        s = (s + Integer.toString(score)).substring((s + Integer.toString(score)).length() - 3);
        return s;
    }

    /**
     * Clamps the elapsed tenths of the time limit to 0..10 for indexing timeDigits, which
     * therefore needs 11 rows.
     */
    private static int stageProgress() {
        if (100 * timer / 1000 / (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10) > 10) {
            return 10;
        } else if (100 * timer / 1000 / (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10) < 0) {
            return 0;
        } else {
            return 100 * timer / 1000 / (StageData.timeLimits[worldNum - 1][(selectedIndex << 1) + challengeMode] / 10);
        }
    }
    /**
     * Maps a tile type to its tileImages index, adding worldNum - 1 for types whose second-world
     * variant is stored right after the first. Types 0, 1 and 2 give 0, 2 and 3; types 3 to 5 give
     * 5 to 7; 6 gives 8 and 7 gives 10; 8 and 9 give 12 and 13. Types 10 and above give 2 × type -
     * 6, so 14 gives 22. In world 2, type 2 gives 4.
     */
    private static int tileFrame(int tile) {
        if (tile == 0) {
            return tile + (worldNum - 1);
        } else if (tile == 1) {
            return tile + 1;
        } else if (tile == 2) {
            return tile + 1 + (worldNum - 1);
        } else if (tile == 6) {
            return tile + 2 + (worldNum - 1);
        } else if (tile == 7) {
            return tile + 3 + (worldNum - 1);
        } else if (tile > 2 && tile < 6) {
            return tile + 2;
        } else if (tile > 5 && tile < 8) {
            return tile + 2 + (worldNum - 1);
        } else if (tile > 7 && tile < 10) {
            return tile + 4;
        } else {
            return (tile << 1) - 6 + (worldNum - 1);
        }
    }
    /**
     * Doubles the logical position and adds the centring offsets; the image itself is drawn at its
     * own size.
     */
    private static void drawImageScaled(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, offsetX + x * 200 / 100, offsetY + y * 200 / 100, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Same placement for a tileImages entry: (13, 20) lands at (26, 40) plus the offsets.
     */
    private static void drawTileImage(Graphics graphics, int i, int x, int y) {
        graphics.drawImage(tileImages[i], offsetX + x * 200 / 100, offsetY + y * 200 / 100, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Draws a region of tileImages[i], with every argument in logical units. The clip is the
     * doubled target rectangle, and the whole image is placed so that the doubled (srcX, srcY)
     * lands at the doubled (x, y). Before offsets, x 10, srcX 32 and w 8 clip 16 pixels at 20 and
     * place the image at 20 - 64 = -44. The clip then returns to the centred area.
     */
    private static void drawClipped(Graphics graphics, int i, int x, int y, int srcX,
                                    int srcY, int w, int h) {
        graphics.clipRect(offsetX + x * 200 / 100,
                          offsetY + y * 200 / 100,
                          w * 200 / 100, h * 200 / 100);
        graphics.drawImage(tileImages[i], offsetX + x * 200 / 100 - srcX * 200 / 100,
                           offsetY + y * 200 / 100 - srcY * 200 / 100, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(offsetX, offsetY, 240, 320);
    }

    /**
     * Like drawClipped, but with the region packed into k: the image index in bits 16 and up, the
     * source x and y in 8-pixel cells in bits 12 to 15 and 8 to 11, and the width and height in
     * cells minus one in bits 4 to 7 and 0 to 3. For example, 0x241203 gives image 36, source (8,
     * 16) and an 8 by 32 region, all doubled on screen.
     */
    private static void drawTile(Graphics graphics, int x, int y, int k) {
        int w;
        int h;
        w = ((k >> 4 & 0xf) + 1 << 3) * 200 / 100;
        h = ((k & 0xf) + 1 << 3) * 200 / 100;
        graphics.clipRect(offsetX + x * 200 / 100,
                          offsetY + y * 200 / 100, w,
                          h);
        graphics.drawImage(tileImages[k >> 16],
                           offsetX + x * 200 / 100 - ((k >> 12 & 0xf) << 3) * 200 / 100,
                           offsetY + y * 200 / 100 - ((k >> 8 & 0xf) << 3) * 200 / 100, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(offsetX, offsetY, 240, 320);
    }

    /**
     * All four values are doubled, so a rectangle 1 unit wide is 2 pixels wide.
     */
    private static void fillScaledRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(offsetX + x * 200 / 100, offsetY + y * 200 / 100,
                             w * 200 / 100, h * 200 / 100);
    }

    /**
     * Draws digits, '-' and '/' as 16 by 20 glyphs from tile image 38, at screen coordinates,
     * taking glyph cells from the sheet 13 per row. The text is centred on x: three characters
     * start 16 + 8 = 24 pixels left of it. Stage names drawn through here must use only these
     * characters to come out as glyphs.
     */
    private static void drawText(Graphics graphics, String str, int x, int y, int anchor) {
        char chars[] = str.toCharArray();
        int length = chars.length;
        int drawX = x - ((length / 2) << 4);
        if (length % 2 == 1) {
            drawX -= 8;
        }
        for (int n = 0; n < length; n++) {
            int glyph = chars[n];
            if (48 <= glyph && glyph <= 57) {
                glyph -= 48;
            } else {
                switch (glyph) {
                case 45:
                    glyph = 10;
                    break;


                case 47:
                    glyph = 11;
                    break;


                default:
                    glyph = -1;
                    break;
                }
            }
            drawRegionClipped(graphics, tileImages[38],
                              offsetX + drawX, offsetY + y, 16 * (glyph % 13), 20 * (glyph / 13),
                              16, 20);
            drawX += 16;
        }
    }

    /**
     * Reads a record made of a 16-bit offset and a 16-bit length, then reads length bytes into buf
     * starting at offset. It decodes buf from 0 to offset + length, so each image can begin with
     * bytes an earlier record left in buf. It returns null on any failure, including offset +
     * length running past buf.
     */
    private static Image readImage(InputStream stream, byte buf[]) {
        try {
            int offset = (stream.read() << 8) + stream.read();
            int length = (stream.read() << 8) + stream.read();
            new DataInputStream(stream).readFully(buf, offset, length);
            return Image.createImage(buf, 0, offset + length);
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Reads this tick's press into keyCode, or -1 if there is none, and the held bits into
     * keyState. repeatCount counts consecutive ticks with the same non-zero held bits, and
     * restarts on any press or change.
     */
    private void pollInput(int repeatDelay, int repeatRate) {
        int pressed;

        pressed = host.pollKey();
        keyState = host.takeKeyState();
        keyCode = -1;
        if (pressed != -1) {
            keyCode = pressed;
            repeatCount = 0;
        } else if (keyState != 0 && keyState == lastKeyState) {
            repeatCount++;
        } else {
            repeatCount = 0;
        }
        lastKeyState = keyState;
    }

    /**
     * Repaints stageBuffer with 9 by 10 copies of the current world's background tile and draws
     * it. It then lays the title's ground scene on top, row j drawn at y = 16 × (j + 2): types 2,
     * 8, 9 and 10 in rows 3 to 5, type 6 across row 6 and type 14 in rows 7 to 9.
     */
    private void drawTitleBackdrop(Graphics graphics) {
        int k;

        // i << 4 < 136 gives columns 0 to 8, and j << 4 < 160 gives rows 0 to 9.
        for (int i = 0; i << 4 < 136; i++) {
            for (int j = 0; j << 4 < 160; j++) {
                k = tileFrame(0);
                stageGraphics.drawImage(tileImages[k],
                                   (i << 4) * 200 / 100, (j << 4) * 200 / 100, Graphics.TOP | Graphics.LEFT);
            }

        }
        drawImageScaled(graphics, stageBuffer, 0, 0);
        for (int i = 0; i << 4 < 136; i++) {
            for (int j = 0; j << 4 < 160; j++) {
                if ((j == 3 && (i == 0 || i == 7))
                    || (j == 4 && (i == 1 || i == 6))) {
                    drawTileImage(graphics, tileFrame(2), i << 4, 16 + (j + 1 << 4));
                } else if (j == 5 && i == 3) {
                    drawTileImage(graphics, tileFrame(8), i << 4, 16 + (j + 1 << 4));
                } else if (j == 5 && i == 5) {
                    drawTileImage(graphics, tileFrame(9), i << 4, 16 + (j + 1 << 4));
                } else if ((j == 5 && (i == 0 || i == 1 || i == 6 || i == 7))
                           || (j == 4 && (i == 0 || i == 7))) {
                    drawTileImage(graphics, tileFrame(10), i << 4, 16 + (j + 1 << 4));
                } else if (j == 6) {
                    drawTileImage(graphics, tileFrame(6), i << 4, 16 + (j + 1 << 4));
                } else if (j >= 7) {
                    drawTileImage(graphics, tileFrame(14), i << 4, 16 + (j + 1 << 4));
                }
            }
        }

    }

    /**
     * Backdrop for the menu screens. After the title scene and the buffer redraw, a lower ground
     * is laid at y = 16 × (j + 1): type 8 at column 0 and type 11 at columns 3 and 5 of row 6,
     * type 6 across row 7, and type 14 below it.
     */
    private void drawMenuBackdrop(Graphics graphics) {
        drawTitleBackdrop(graphics);
        // Drawing stageBuffer again covers the ground drawTitleBackdrop just painted, leaving room
        // for a lower ground.
        drawImageScaled(graphics, stageBuffer, 0, 0);
        for (int i = 0; i << 4 < 136; i++) {
            for (int j = 0; j << 4 < 160; j++) {
                if ((i != 0 || j != 0)
                    && (i != 6 || j != 0)) {
                    if (i == 0 && j == 6) {
                        drawTileImage(graphics, tileFrame(8), i << 4, j + 1 << 4);
                    } else if ((i == 3 && j == 6)
                               || (i == 5 && j == 6)) {
                        drawTileImage(graphics, tileFrame(11), i << 4, j + 1 << 4);
                    } else if (j == 7) {
                        drawTileImage(graphics, tileFrame(6), i << 4, j + 1 << 4);
                    } else if (j > 7) {
                        drawTileImage(graphics, tileFrame(14), i << 4, j + 1 << 4);
                    }
                }
            }
        }

    }

    /**
     * The ending's scene: tile pieces in rows 2 to 5 and ground in rows 5 to 7, placed like the
     * title scene at y = 16 × (j + 2).
     */
    private void drawEndingBackdrop(Graphics graphics) {

        // Uses stageBuffer as drawTitleBackdrop last filled it.
        drawImageScaled(graphics, stageBuffer, 0, 0);
        for (int i = 0; i << 4 < 136; i++) {
            for (int j = 0; j << 4 < 160; j++) {
                if ((j != 0 || i != 0)
                    && (j != 0 || i != 6)) {
                    if ((j == 2 && i == 3)
                        || (j == 2 && i == 4)
                        || (j == 3 && i == 2)) {
                        drawTileImage(graphics, tileFrame(1), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 3 && i == 6) {
                        drawTileImage(graphics, tileFrame(2), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 4 && i == 0) {
                        drawTileImage(graphics, tileFrame(9), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 4 && i == 5) {
                        drawTileImage(graphics, tileFrame(8), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 4 && i == 6) {
                        drawTileImage(graphics, tileFrame(10), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 5 && i == 1) {
                        drawTileImage(graphics, tileFrame(12), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 5 && i == 2) {
                        drawTileImage(graphics, tileFrame(11), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 5 && i == 4) {
                        drawTileImage(graphics, tileFrame(13), i << 4, 16 + (j + 1 << 4));
                    } else if (j == 6
                               && (i == 0 || i == 1 || i == 4 || i == 5 || i == 6)) {
                        drawTileImage(graphics, tileFrame(14), i << 4, 16 + (j + 1 << 4));
                    } else if (((j == 5 && (i == 0 || i == 5 || i == 6)) || j == 6)
                               || j == 7) {
                        drawTileImage(graphics, tileFrame(6), i << 4, 16 + (j + 1 << 4));
                    }
                }
            }
        }

    }

    /**
     * Writes record i of the store: record 1 takes the three setting bytes, and records 2 and 3
     * the progress of worlds 1 and 2. On a store with no records it first adds the settings record
     * and two blank progress records, so that records 1 to 3 exist before setRecord runs. Failures
     * are swallowed, and the save is then lost.
     */
    private void saveRecord(int i) {
        RecordStore recordstore;
        try {
            recordstore = RecordStore.openRecordStore("KAERUTENSHI", true);
        } catch (Exception exception) {
            return;
        }
        try {
            if (recordstore.getNumRecords() == 0) {
                // first run: create the settings record and one record per world
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bytes);
                    dos.writeByte(0);
                    dos.writeByte(0);
                    dos.writeByte(0);
                    dos.flush();
                    byte data[] = bytes.toByteArray();
                    // reset() empties the byte stream so the same writer can build the next
                    // record.
                    bytes.reset();
                    recordstore.addRecord(data, 0, data.length);
                    // A blank progress record has no unlocked characters beyond 0, maxLevel 0,
                    // every stageReached 0 and every best score -1, meaning never played. The same
                    // bytes are added twice, once per world.
                    dos.writeByte(0);
                    dos.writeInt(0);
                    for (int j = 0; j < 4; j++) {
                        dos.writeInt(0);
                    }

                    for (int j = 0; j < 9; j++) {
                        dos.writeInt(-1);
                    }

                    dos.flush();
                    data = bytes.toByteArray();
                    bytes.reset();
                    recordstore.addRecord(data, 0, data.length);

                    recordstore.addRecord(data, 0, data.length);
                    dos.close();
                    bytes.close();
                } catch (RecordStoreFullException recordstorefullexception) {
                } catch (Exception exception) {
                }
                synchronized (this) {
                    System.gc();
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bytes);
            switch (i) {
            default:
                break;

            case 1:
                ds.writeByte(soundOn);
                ds.writeByte(vibrationOff);
                ds.writeByte(vibrationOn);
                break;

            case 2:
            case 3:
                // Progress layout is byte maxCharacter, int maxLevel, 4 ints stageReached, then 9
                // ints bestScores: 1 + 4 + 16 + 36 = 57 bytes. loadRecord reads the same order.
                ds.writeByte(maxCharacter);
                ds.writeInt(maxLevel);
                for (int j = 0; j < 4; j++) {
                    ds.writeInt(stageReached[j]);
                }

                for (int j = 0; j < 9; j++) {
                    ds.writeInt(bestScores[j]);
                }

                break;
            }
            ds.flush();
            byte abyte[] = bytes.toByteArray();
            recordstore.setRecord(i, abyte, 0, abyte.length);
            ds.close();
            bytes.close();
            recordstore.closeRecordStore();
        } catch (RecordStoreFullException recordstorefullexception) {
        } catch (Exception exception1) {
        }
        synchronized (this) {
            System.gc();
        }
    }

    /**
     * Reads record i back in the same layout saveRecord writes, without creating the store; before
     * the first save it returns at once and the field defaults stand. A read that fails part way
     * leaves the fields read so far changed.
     */
    private void loadRecord(int i) {
        RecordStore recordstore;
        try {
            recordstore = RecordStore.openRecordStore("KAERUTENSHI", false);
        } catch (Exception exception) {
            return;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordstore.getRecord(i));
            DataInputStream ds = new DataInputStream(bais);
            switch (i) {
            default:
                break;

            case 1:
                soundOn = ds.readByte();
                vibrationOff = ds.readByte();
                vibrationOn = ds.readByte();
                break;

            case 2:
            case 3:
                maxCharacter = ds.readByte();
                maxLevel = ds.readInt();
                for (int j = 0; j < 4; j++) {
                    stageReached[j] = ds.readInt();
                }

                for (int j = 0; j < 9; j++) {
                    bestScores[j] = ds.readInt();
                }

                break;
            }
            ds.close();
            bais.close();
            recordstore.closeRecordStore();
        } catch (Exception exception1) {
        }
        synchronized (this) {
            System.gc();
        }
    }

    // A negative width draws the region mirrored.
    private static void drawRegionClipped(Graphics g, Image src,
                                         int x, int y, int sx, int sy, int sw, int sh) {
        // Takes screen pixels. The target is trimmed to the screen, moving the source start by the
        // same amount: x -5 with width 16 gives x 0, width 11 and source x + 5. An empty region
        // draws nothing, and a null image is skipped. Afterwards the clip is reset to the full
        // screen, not to the centred area.
        boolean mirror = false;

        if (src == null)
            return;

        if (sw < 0) {
            mirror = true;
            sw = Math.abs(sw);
        }

        if (x < 0) {
            sw += x;
            sx -= x;
            x = 0;
        }
        if (x + sw > GameCanvas.screenWidth) {
            sw = GameCanvas.screenWidth - x;
        }

        if (y < 0) {
            sh += y;
            sy -= y;
            y = 0;
        }
        if (y + sh > GameCanvas.screenHeight) {
            sh = GameCanvas.screenHeight - y;
        }

        if (sw <= 0 || sh <= 0)
            return;

        g.setClip(x, y, sw, sh);
        // An unmirrored draw places the whole image so the source point lands at (x, y). A
        // mirrored draw uses drawRegion with Sprite.TRANS_MIRROR.
        if (!mirror){
            g.drawImage(src, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        }
        else
            g.drawRegion(src, sx, sy, sw, sh, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    /**
     * Supplies the random jitter for sparkle positions.
     */
    private static Random rand = new Random();
    /**
     * Counts loaded images in state 10, and is the step number of loadStageData; loadStage resets
     * it.
     */
    private static int loadStep = 0;
    /**
     * The state the options and help screens return to: 12 from the title, 55 from the in-game
     * menu.
     */
    private static int returnState = 0;
    /**
     * [0] is the launch-tile flash counter, 0 when idle; [1] and [2] are the tile's column and
     * row.
     */
    private static int ballHit[] = new int[3];
    /**
     * bestScores holds one entry per challenge stage, -1 until played. stageReached is each
     * character's best normal stage, 1-based, shown by name on record page 0. maxLevel is the
     * highest stage open in challenge mode, and timer the ticks played in this attempt.
     */
    private static int bestScores[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1
    }, stageReached[] = new int[4], maxLevel = 0, timer;
    /**
     * animTick is the 0..7 walk cycle; selectedIndex is the stage, 0 to 8.
     */
    private static int animTick = 0, selectedIndex = 0;
    /**
     * 1 or 2. It picks the stage file prefix, the timeLimits row, the second-world tile variants
     * and save record worldNum + 1.
     */
    private static int worldNum = 1;
    private static boolean onSlowGround = false;
    private static int slowGroundY;
    /**
     * Sub-step of the current baseState; its meaning depends on the state.
     */
    private static int phase;
    /**
     * Stage loading percentage, 0 to 100, drawn as the bar.
     */
    private static int loadProgress;
    private static int fadeStep;
    private static boolean needRedraw;
    private static Font font;
    private static int charWidth, fontHeight;
    /**
     * Centring offsets computed in init; offsetY is never positive.
     */
    private static int offsetX, offsetY;
    /**
     * Coins taken in this attempt: the result score out of 100 and the value compared with the
     * challenge best.
     */
    private static int collectedCount = 0;
    /**
     * Coins toward the next extra life, reset at 100.
     */
    private static int stageCoins = 0;
    /**
     * Up to 20 coin effects, each holding a column, a row and a frame counter that is 0 when the
     * slot is free.
     */
    private static int debris[][] = new int[20][3];
    /**
     * One cursor shared by every menu; prevCursor keeps the title item for returns.
     */
    private static int menuCursor = 0, prevCursor = 0;
    /**
     * Set the first time the hurry-up image is drawn in an attempt, and cleared when play starts.
     */
    private static boolean scoreAlertShown = false;
    /**
     * soundOn is 0 for on and -1 for off. challengeMode is 0 for normal and 1 for challenge, and
     * supplies the low bit of the time-limit column.
     */
    private static int soundOn = 0, vibrationOn = 0, challengeMode = 0;
    /**
     * Soft-key labels, as indexes into GameCanvas.imagePaths; -1 shows none.
     */
    private int noneKey = -1;
    private int noLabel = 1;
    private int backLabel = 1;
    private int reserveB = 0;
    private int menuLabel = 2;
    private int unusedD = 0;
    private int promptYesLabel = 3, promptNoLabel = 4;
    /**
     * Motion flags: moving is a launch or slope jump in progress; falling any fall or rise;
     * ascending the drift after a tile-4 launch or a slope jump; bouncing a slope bounce or slope
     * jump; attacking a downward fall; jumpFlag the spare jump still available after tile 4; dying
     * the lose-a-life sequence.
     */
    private static boolean falling = false, attacking = false, jumpFlag = false,
            bouncing = false, moving = false, ascending = false, dying = false;
    /**
     * idleTimer times a step-up. cameraOffsetY is how far below the view's top the player is kept,
     * and cameraMarginY the distance from the map bottom at which the view stops following.
     */
    private static int idleTimer = 0,
            targetScreenX = 72, cameraOffsetY = 70,
            cameraMarginY = 50;
    /**
     * playerX is the body centre and playerY its top, both in 8.8 fixed point; the body spans x ±
     * halfWidth and y to y + 15. facing 0 is toward positive x, and 1 toward negative x.
     */
    private static int playerX, playerY,
            stepSize = 4, verticalSpeed = 9,
            moveX, tileX, tileY, facing = 0;
    /**
     * maxCharacter is the highest unlocked character, 0 to 3. remainingLives is the count of spare
     * lives in the display, 0 to 9.
     */
    private static int characterIndex = 0, shownCharacter = 0, maxCharacter = 0, remainingLives = 3;
    /**
     * bannerX is the player's screen x in play and the walking banner's x on menus; playerScreenY
     * is the player's screen y.
     */
    private static int bannerX = targetScreenX, playerScreenY = 160 - cameraOffsetY + 8, cameraAdjust = 0;
    private static boolean needScroll = false;
    /**
     * jumpTimer counts launch ticks up to jumpLimit. jumpVelocity is the sideways step of a
     * launch, and gravity its vertical step, negative to rise.
     */
    private static int frameCounter = 0, playerAnim = 2,
            jumpTimer = 0, jumpLimit = 5, jumpVelocity = 0, gravity = 0;
    /**
     * The launch tile last fired, so that it does not fire again; -1 when there is none.
     */
    private static int lastTileX = -1, lastTileY = -1, tileProbe = 0;
    /**
     * Up to 20 sparkles, each holding pixel x, pixel y and a frame counter that is 0 when the slot
     * is free.
     */
    private static int sparkles[][] = new int[20][3];
    /**
     * pickupFx is the spare-jump burst: pixel x, pixel y and a frame counter. tileType is scratch
     * space written by collisionCheck and by every tile read, so it holds only the most recent
     * read.
     */
    private static int pickupFx[] = new int[3], hitResult = 0, tileType;
    /**
     * Position and facing at the start of this tick's movement.
     */
    private static int prevPlayerX, prevPlayerY, prevFacing;
    /**
     * stepSize is declared above, so it is already 4 when these arrays are built, giving corners
     * at x ± 4 on rows y and y + 15.
     */
    private static int dirOffsetsX[] = {
        -stepSize, stepSize, -stepSize, stepSize
    }, dirOffsetsY[] = {
        0, 0, 15, 15
    };
    /**
     * Background buffer at screen scale, 320 by 384.
     */
    private static Image stageBuffer;
    private static Graphics stageGraphics;
    /**
     * Set to null when exiting or opening a link.
     */
    private static MidiPlayer audio = new MidiPlayer();
    /**
     * Ticks since play started, held at 16 after the start banner.
     */
    private static int introTimer;
    private static final int frameBits[] = {
        0, 0x1000, 0x2011
    };
    /**
     * Goal sequence values: the bob direction, the target camera x and this tick's camera pan.
     */
    private static int bobDir, targetCamX, camVel;
    /**
     * Set when a challenge best is beaten, and cleared by handleResultScreen.
     */
    private static boolean highScoreBeat = false;
    /**
     * newCharacter is the character just unlocked, 0 for none. textOffset shifts the result and
     * ending layouts up.
     */
    private static int newCharacter = 0, textOffset = 0;

    /**
     * Lines drawn in order by drawHelp; the empty strings give blank lines.
     */
    private String helpLines[] = {
        "游戏名称：", "《红宝石大冒险》", "", "公司名称：",
        "示例游戏", "工作室", "", "公司网址：",
        "www.game.example", "",
        "客服电话：", "000-00000000",
        "",
        "客服邮箱：", "support@game.example"
    };
    private static Font helpFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * stepSize as it was on entry to updateFacing.
     */
    private static int savedStep;
    /**
     * Offsets of the drifting part during the dying sequence, and the direction of its sideways
     * swing.
     */
    private static int driftX, driftY, driftDir = 1;
    private static boolean gameOverFlag = false;
    /**
     * Half the player's body width in pixels, used by every collision test and wall snap.
     */
    private static int halfWidth = 4;
    private static InputStream stageStream = null;
    /**
     * Byte counts at which loadStageData's four tile-reading steps stop.
     */
    private static int tileSplit1, tileSplit2, tileSplit3,
            tileSplit4;
    /**
     * stageTiles is the live map, two 4-bit tiles per byte, changed as coins are taken.
     * backupTiles is the map as loaded, used to restore it on a retry.
     */
    private static byte stageTiles[] = new byte[2048],
            backupTiles[] = new byte[2048];
    /**
     * Map size in tiles, and in logical pixels at 16 per tile.
     */
    private static int mapWidth, mapHeight, pixelWidth, pixelHeight;
    /**
     * Top-left corner of the view in logical pixels.
     */
    private static int cameraX, cameraY;
    /**
     * Index 0 holds the spawn tile and index 1 the goal tile.
     */
    private static short startTilesX[] = new short[2],
            startTilesY[] = new short[2];
    /**
     * Loading dot counter, advanced by each draw in state 10.
     */
    private int loadingTick = 0;
    /**
     * Images read from image.jah: 0 to 25 are map tiles, 26 is drawn on the title, 27 is the top
     * bar, 28 to 35 are character sheets, 36 holds effects and 38 digits and display icons.
     */
    private static Image tileImages[] = new Image[39];
    /**
     * Ticks left of a shake, set on impacts and counted down in tick; it is kept at 0 while
     * vibration is off.
     */
    private static int shakeTimer = 0;
    /**
     * keyState holds the held key bits and keyCode this tick's press, or -1. repeatCount is the
     * number of ticks the same bits have been held.
     */
    private static int keyState, keyCode, repeatCount = 0, lastKeyState = 0;
}
