/*
 * Tests the sketch by launching it in a real window, stopping its draw loop and stepping one frame
 * at a time with redraw(). The helpers build on each other: choose feeds a generated PNG to
 * fileSelected and waits for the 200×150 resize; toTuning confirms it, reaching state 1; toColony
 * continues to the seeded colony start. Each test then sets tile fields, mouse or key fields
 * directly on the shared sketch field s. It then calls move, keyPressed or mouse handlers and
 * checks terrain types, list sizes and thresholds.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

/** Drives the real sketch as main starts it; the loop is stopped and stepped with redraw(). */
public class colonize_v5Test {

  /**
   * These match the generated image, and choose waits until the window equals them, so every tile
   * index below assumes a row width of 200.
   */
  static final int W = 200, H = 150;
  colonize_v5 s;
  /**
   * islandPng reads these when choose runs, so a test may shrink them before calling a helper, as
   * the boat test does with 2×2.
   */
  int islandW = 80, islandH = 70;

  @Before
  public void start() throws Exception {
    s = new colonize_v5();
    // runSketch starts the sketch on its own thread; the loop waits up to about 10 s (1000 × 10
    // ms) for the first frame, which means setup has finished.
    PApplet.runSketch(new String[] { "colonize_v5" }, s);
    for (int i = 0; s.frameCount < 1; i++) {
      assertTrue("setup() did not run", i < 1000);
      Thread.sleep(10);
    }
    // With the loop stopped, frames happen only through step; the 200 ms pause lets a frame
    // already in progress finish.
    s.noLoop();
    Thread.sleep(200);
  }

  @After
  public void stop() {
    // Closing the window keeps each test's sketch separate from the next one.
    s.frame.dispose();
  }

  void step() throws InterruptedException {
    // Records the frame count, asks for one redraw and polls every 5 ms until the count moves,
    // failing after about 5 s.
    int frame = s.frameCount;
    s.redraw();
    for (int i = 0; s.frameCount == frame; i++) {
      assertTrue("draw() did not finish", i < 1000);
      Thread.sleep(5);
    }
  }

  /** White sea, an islandW x islandH island of grey 20 from (60, 40), a black peak at (90..109, 65..84). */
  File islandPng() throws Exception {
    BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < W; x++) {
      for (int y = 0; y < H; y++) {
        boolean island = x >= 60 && x < 60 + islandW && y >= 40 && y < 40 + islandH;
        boolean peak = island && x >= 90 && x < 110 && y >= 65 && y < 85;
        // Example pixels: (10,10) is white sea, (70,50) grey island, (100,70) black peak.
        img.setRGB(x, y, peak ? 0 : island ? 0x141414 : 0xffffff);
      }
    }
    File png = File.createTempFile("island", ".png");
    png.deleteOnExit();
    ImageIO.write(img, "png", png);
    return png;
  }

  void choose() throws Exception {
    // Bypasses the file dialog; the resize happens on the sketch thread, so poll until the size
    // matches, then pause and draw one frame.
    s.fileSelected(islandPng());
    for (int i = 0; s.width != W || s.height != H; i++) {
      assertTrue("window not resized", i < 1000);
      Thread.sleep(10);
    }
    Thread.sleep(100);
    step();
  }

  void toTuning() throws Exception {
    choose();
    // The click confirms the image (state 1); the release comes before the step because the
    // confirm test shows a second click is not taken until a release.
    s.mouseClicked();
    s.mouseReleased();
    step();
  }

  void toColony() throws Exception {
    toTuning();
    s.mouseClicked();
    // Seeding right before the step fixes where the boat starts; the lists are then cleared so
    // tests count only what they add.
    s.randomSeed(1);
    step();
    s.dudes.clear();
    s.pioneers.clear();
  }

  colonize_v5.Tile tile(int x, int y) {
    // Tiles are row-major: with width 200, tile(70, 50) is index 10070.
    return s.tiles[x + y * s.width];
  }

  /** A window-sized map whose brightness is given by the function. */
  PImage madeMap(java.util.function.IntBinaryOperator brightness) {
    PImage img = s.createImage(W, H, PApplet.RGB);
    for (int x = 0; x < W; x++) {
      for (int y = 0; y < H; y++) {
        // color() of a single value in 0..255 gives a grey of that level, so the function sets
        // each pixel's brightness.
        img.pixels[x + y * W] = s.color(brightness.applyAsInt(x, y));
      }
    }
    return img;
  }

  @Test
  public void startsOnTheWelcomeScreen() {
    // Before an image is chosen the window is 800×600.
    assertEquals(800, s.width);
    assertEquals(600, s.height);
    assertEquals(0, s.state);
    assertTrue(s.dudes.isEmpty());
    assertTrue(s.pioneers.isEmpty());
  }

  @Test
  public void choosingAnImageLoadsItAndSizesTheWindow() throws Exception {
    // A null file, as from a cancelled dialog, must leave the welcome state and no image chosen.
    s.fileSelected(null);
    assertEquals(0, s.state);
    assertFalse(s.image_chosen);

    choose();
    assertTrue(s.image_chosen);
    assertEquals(W, s.sourceImg.width);
    assertEquals(H, s.sourceImg.height);
  }

  @Test
  public void confirmAndContinueReachTheColony() throws Exception {
    choose();
    File saved = new File(s.sketchPath("source.jpg"));
    // Deleting first makes the read below see only the file written by this confirming click.
    saved.delete();
    s.mouseClicked();
    assertEquals(1, s.state);
    assertNotNull(s.seaLevelSlider);
    assertNotNull(s.landHeightSlider);
    assertEquals(W * H, s.tiles.length);
    BufferedImage jpg = ImageIO.read(saved);
    // The low byte is the blue channel; brightness comes out reversed: white 255 reads under 30,
    // the grey-20 island over 226.
    assertTrue("white sea saved dark", (jpg.getRGB(10, 10) & 0xff) < 30);
    assertTrue("dark island saved bright", (jpg.getRGB(70, 50) & 0xff) > 226);

    s.mouseClicked();
    assertEquals("the confirming click does not also continue", 1, s.state);
    s.mouseReleased();
    step();
    assertEquals(1, tile(70, 50).terrainType);
    s.mouseClicked();
    assertEquals(2, s.state);
    // The continue click gives state 2; the seeded step then launches the boat and reaches state
    // 3.
    s.randomSeed(1);
    step();
    assertEquals(3, s.state);
    assertNotNull(s.boat);
  }

  @Test
  public void aBoatSetsOutOverLittleLandAndFromTheCorner() throws Exception {
    islandW = islandH = 2;
    toTuning();
    s.mouseClicked();
    s.randomSeed(511); // the first edge point drawn is the top-left corner
    step();
    assertEquals(3, s.state);
    // After one step from (0, 0) the boat position equals its velocity.
    assertEquals("one step from the corner", s.boat.velX, s.boat.x, 0);
    assertEquals(s.boat.velY, s.boat.y, 0);
  }

  @Test
  public void terrainFollowsThresholdsAndMargin() throws Exception {
    toTuning();
    // Column x=50 has 100, below 226, giving 0; x=60 has 254, above 253, giving 2; elsewhere 240
    // gives 1. Tiles at y=10 and x=190 also have 240 yet give 0, so a border band is forced to
    // water.
    s.generateTerrain(madeMap((x, y) -> x == 50 ? 100 : x == 60 ? 254 : 240), 226, 253);
    assertEquals(0, tile(50, 50).terrainType);
    assertEquals(1, tile(70, 50).terrainType);
    assertEquals(2, tile(60, 50).terrainType);
    assertEquals("margin", 0, tile(70, 10).terrainType);
    assertEquals("margin", 0, tile(W - 10, 50).terrainType);
  }

  @Test
  public void slidersAndKeysSetTheThresholds() throws Exception {
    toTuning();
    colonize_v5.Slider sea = s.seaLevelSlider;
    s.mouseX = (int) sea.slider_location.x;
    // Placing the mouse on the handle and stepping lets draw grab it before the 10 px drag left.
    s.mouseY = (int) sea.slider_location.y;
    step();
    float before = s.waterThreshold;
    s.mouseX -= 10;
    s.mouseDragged();
    step();
    assertTrue(s.waterThreshold < before - 20);
    assertEquals(sea.output_value, s.waterThreshold, 0);

    // With the water threshold above the land threshold, a key press must bring them back into
    // order.
    s.waterThreshold = 250;
    s.landThreshold = 240;
    s.keyPressed();
    assertTrue(s.waterThreshold <= s.landThreshold);
  }

  @Test
  public void analysisMarksCoastAndMountainside() throws Exception {
    toTuning();
    s.terrainMap = s.generateTerrain(madeMap((x, y) ->
        x < 50 || x >= 100 || y < 50 || y >= 100 ? 0 : x >= 90 && y >= 70 && y < 80 ? 255 : 240), 226, 253);
    s.analyzeTerrain();
    assertTrue(tile(49, 60).landAdj);
    assertTrue(tile(50, 60).waterAdj);
    assertTrue(tile(89, 75).mountainAdj);
    colonize_v5.Tile inland = tile(70, 75);
    assertFalse(inland.waterAdj || inland.mountainAdj || inland.landAdj);
  }

  @Test
  public void boatLandingFoundsASettlementOf13() throws Exception {
    toColony();
    // Placing the boat on island tile (70,50) and moving once founds a settlement (type 4) with 13
    // dudes.
    s.boat.landed = false;
    s.boat.x = 70;
    s.boat.y = 50;
    s.boat.move();
    assertEquals(4, tile(70, 50).terrainType);
    assertEquals(13, s.dudes.size());
    assertTrue(s.boat.landed);
  }

  @Test
  public void threeDudesOnLandFoundASettlement() throws Exception {
    toColony();
    for (int k = 0; k < 3; k++) {
      colonize_v5.Dude dude = s.new Dude();
      dude.x = 70;
      dude.y = 50;
      s.dudes.add(dude);
    }
    // Moving one of three dudes on the same land tile leaves a single Person whose home is that
    // tile, at settlement level 1.
    s.dudes.get(0).move();
    assertEquals(1, s.dudes.size());
    colonize_v5.Person settler = (colonize_v5.Person) s.dudes.get(0);
    assertEquals(70, settler.homeX);
    assertEquals(50, settler.homeY);
    assertEquals(4, tile(70, 50).terrainType);
    assertEquals(1, tile(70, 50).settlementLevel);
  }

  @Test
  public void peopleTurnDarkLandToFarmsAndBrightLandToMines() throws Exception {
    toColony();
    // Columns: x, y, brightness, expected terrain type, expected job. The counters sit one below
    // their thresholds, so a single move crosses them. Brightness 70 gives type 3 and job 0;
    // brightness 90 gives type 5 and job 1.
    int[][] cases = { { 70, 50, 70, 3, 0 }, { 75, 50, 90, 5, 1 } };
    for (int[] c : cases) {
      colonize_v5.Tile here = tile(c[0], c[1]);
      here.brightness = c[2];
      here.amountFarmed = here.farmThreshold - 1;
      here.amountMined = here.mineThreshold - 1;
      colonize_v5.Person person = s.new Person(c[0], c[1], 0, 0);
      s.dudes.add(person);
      person.move();
      assertEquals(c[3], here.terrainType);
      assertTrue(person.disable);
      colonize_v5.Worker worker = (colonize_v5.Worker) s.dudes.get(s.dudes.size() - 1);
      assertEquals(c[4], worker.jobType);
    }
  }

  @Test
  public void peopleLeanTowardTheLandTheyPrefer() throws Exception {
    toColony();
    colonize_v5.Person person = s.new Person(70, 50, 70, 50);
    // All neighbours are water except two land tiles, with fertility and mineral wealth swapped:
    // 60/30 left, 30/60 right. 300 seeded moves should pick the fertile side about 60/90 of the
    // time, over 180.
    person.endurance = -1;
    person.sociability = 100;
    person.terrainPreference = 0;
    for (int i = 0; i < 9; i++) tile(69 + i % 3, 49 + i / 3).terrainType = 0;
    colonize_v5.Tile fertile = tile(69, 50), rich = tile(71, 50);
    fertile.terrainType = rich.terrainType = 1;
    fertile.fertility = rich.minWealth = 60;
    fertile.minWealth = rich.fertility = 30;
    s.randomSeed(1);
    int toFertile = 0;
    for (int k = 0; k < 300; k++) {
      person.x = 70;
      person.y = 50;
      person.move();
      if (person.x == 69) toFertile++;
    }
    assertTrue("about two in three, was " + toFertile, toFertile > 180);
  }

  @Test
  public void workersFeedAndEquipTheirSettlement() throws Exception {
    toColony();
    colonize_v5.Tile home = tile(70, 50);
    home.terrainType = 4;
    // 900 stored plus 300 carried is 1200; after one spawned Person, 200 remain.
    home.storedFood = 900;
    colonize_v5.Worker farmer = s.new Worker(70, 50, 70, 50, 75, 50, 0);
    farmer.food = 300;
    s.dudes.add(farmer);
    farmer.move();
    assertEquals(2, s.dudes.size());
    assertTrue(s.dudes.get(1) instanceof colonize_v5.Person);
    assertEquals(200, home.storedFood);

    colonize_v5.Worker miner = s.new Worker(70, 50, 70, 50, 75, 50, 1);
    // 2500 carried minerals launch one pioneer, leaving 500 stored and the threshold at 4000.
    miner.minerals = 2500;
    miner.move();
    assertEquals(1, s.pioneers.size());
    assertEquals(500, home.storedMinerals);
    assertEquals(4000, home.pioneerThreshold);
  }

  @Test
  public void pioneersSettleBeforeASettlementAndPassOverLand() throws Exception {
    toColony();
    colonize_v5.Pioneer pioneer = s.new Pioneer(70, 50);
    pioneer.velX = 1;
    pioneer.velY = 0;
    // Moving right by 1 over plain land keeps flying. With a settlement at 72 ahead, it lands on
    // 71, founds there and adds 3 dudes.
    pioneer.move();
    assertFalse(pioneer.landed);
    assertEquals(71, pioneer.x);

    tile(72, 50).terrainType = 4;
    pioneer.move();
    assertTrue(pioneer.landed);
    assertEquals(4, tile(71, 50).terrainType);
    assertEquals(3, s.dudes.size());
  }

  @Test
  public void keysFoundSettleAndZoomAndClicksRecentre() throws Exception {
    toColony();
    s.mouseX = 70;
    s.mouseY = 50;
    s.key = 's';
    // 's' founds at the mouse tile with 11 dudes; 'p' launches a pioneer from the mouse position.
    s.keyPressed();
    assertEquals(4, tile(70, 50).terrainType);
    assertEquals(11, s.dudes.size());
    s.key = 'p';
    s.keyPressed();
    assertEquals(1, s.pioneers.size());
    assertEquals(70, s.pioneers.get(0).x);

    s.key = 'x';
    // Twelve presses are more than enough to hit the limits: zoom stops at 10 going up and 1 going
    // down.
    for (int i = 0; i < 12; i++) s.keyPressed();
    assertEquals(10, s.zoom, 0);
    s.key = 'z';
    for (int i = 0; i < 12; i++) s.keyPressed();
    assertEquals(1, s.zoom, 0);

    s.zoom = 2;
    s.mouseX = 150;
    s.mouseY = 100;
    // The world point under the mouse comes from screen = width/2 + (trans + world)·zoom. After
    // the click, trans·zoom + world·zoom being 0 puts that point at the screen centre.
    float worldX = (s.mouseX - s.width / 2 - s.transX * s.zoom) / s.zoom;
    float worldY = (s.mouseY - s.height / 2 - s.transY * s.zoom) / s.zoom;
    s.mouseReleased();
    s.mouseClicked();
    assertEquals(0, s.transX * s.zoom + worldX * s.zoom, 0.001);
    assertEquals(0, s.transY * s.zoom + worldY * s.zoom, 0.001);
  }
}
