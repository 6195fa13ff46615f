/*
 * Processing sketch that turns a chosen image into a terrain map and then runs a colony simulation
 * on it. The state field drives the flow. In state 0 the user picks and confirms an image, which
 * is turned to grayscale, inverted and saved as source.jpg. In state 1 the terrain is rebuilt
 * every frame from that file, using the two slider thresholds. State 2 runs once: it analyses
 * neighbouring tiles and launches a boat, then state 3 steps boats, people, workers and pioneers
 * over one shared row-major tiles array and the dudes and pioneers lists.
 */
import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.IntList;

public class colonize_v5 extends PApplet {

/**
 * Holds every Person and Worker; disabled ones stay in the list and are skipped when drawing and
 * moving.
 */
ArrayList<Dude> dudes;
ArrayList<Pioneer> pioneers;

Boat boat;

Slider seaLevelSlider;
Slider landHeightSlider;

FadingText instructions;

/**
 * One tile per pixel, indexed x + y * width; rebuilt by generateTerrain and read by every inner
 * class.
 */
Tile[] tiles;
/**
 * 0 = choose and confirm the image, 1 = adjust thresholds, 2 = one-frame analysis, 3 = simulation.
 */
int state = 0;
int mouseTimer = 0;
boolean mouseClicked;

PImage sourceImg;
PImage terrainMap;
boolean invert;
boolean image_chosen;

int backgroundColor; 

/**
 * Brightness cutoffs on a 0..255 scale: below waterThreshold is water, from there up to
 * landThreshold is land, and at or above it is type 2.
 */
float waterThreshold = 226;
float landThreshold = 253;
float zoom = 1;
float transX = 0;
float transY = 0;
int settlementThreshold;
Alarm personMoveTimer;
/**
 * Noise input for the animated title; it advances by 0.005 every frame.
 */
float time;

public void setup(){

  size(800,600); 
  frameRate(30);
  background(128);
  frame.setResizable(true);
  
  instructions = new FadingText("Click to confirm!");

  noSmooth();
  loadPixels();

  
  // fileSelected is called back by name once the dialog closes.
  selectInput("Choose an image to convert into terrain:", "fileSelected");

  settlementThreshold = 3;

  backgroundColor = color(65,70,210);
  personMoveTimer = new Alarm(250);
  
  dudes = new ArrayList<Dude>();
  pioneers = new ArrayList<Pioneer>();

}

public void draw(){
  loadPixels();
  noStroke();
  
  // While zoomed, the camera offset is scaled with the zoom. At zoom 1 the offset is reset to
  // minus half the window, so the view is centred when zoom next rises. With width 800, transX
  // -400 and zoom 2, the translate is 400 - 800 = -400, so world x 400 lands at -400 + 800 = 400,
  // the window centre.
  if(zoom>1){
  translate(width/2+(transX*zoom), height/2+(transY*zoom));
  scale(zoom);
  translate(0,0);
  }
  else{
    transX = -width/2;
    transY = -height/2;
  }
  
  if(state == 0){
   // Show the chosen image, or the instructions until an image is picked

  
  if(image_chosen){
     image(sourceImg, 0, 0);
     
     textSize(20);
     if(!mousePressed){
     text("click to confirm image!"  , width/2, height/2);
     }
  }
  else{
    // Each colour channel samples noise at a different offset, so the three channels drift
    // independently.
    fill(map(noise(time), 0, 1, 0, 255), map(noise(time+9383), 0, 1, 0, 255), map(noise(time-483286), 0, 1, 0, 255));
    textSize(map(noise(time+338383), 0, 1, 5, 100));
    textAlign(CENTER);
    text("Choose an image!", width/2, map(noise(time-2929200), 0, 1, 0, height));
    
    fill(255);
    textSize(30);
    text("Welcome! This program will generate a terrain map from an image file of your choice! Your generated terrain will then be colonized by hordes of ship-bound pixels, eager to exploit all of your image's precious natural resources. They will found cities, explore, farm, mine and build roads. Then, they'll spawn offspring to do it all over again! Watch as your lush virgin wilderness is converted into an barely-habitable industrial hellscape, just like in real life! Note: performance drops significantly as image size increases.", 20, 20, width-20, height-20);
  }
  }
  
  
  if( state == 1){
    // Generate the terrain from the source image and let the sliders adjust the thresholds.
  sourceImg = loadImage("source.jpg");
  terrainMap = generateTerrain(sourceImg, waterThreshold, landThreshold); 
  image(terrainMap, 0, 0);
  fill(255);
  textSize(10);
  text("Modify your terrain!", width/2, height*0.27f);
  text("Then, click anywhere to continue!", width/2, height*0.37f);
  
  stroke(255);
  fill(105,214,87);
  seaLevelSlider.update();
  seaLevelSlider.display();
  
  fill(231,178,17);
  landHeightSlider.update();
  landHeightSlider.display();
    
  // The slider values are read after drawing, so the next frame's terrain uses them.
  waterThreshold = seaLevelSlider.output_value;
  landThreshold =  landHeightSlider.output_value;
  }
  
 if(state == 2){
   // Compute each tile's flatness from its neighbours and launch the first boat.
  analyzeTerrain();
  // State 3 is set in this same frame, so the simulation block below runs immediately after the
  // analysis.
  boat = new Boat();
  println("State 3");
   state = 3;
 }
 
 if(state == 3){ // Simulation: draw the terrain, then move and draw the boat, people and pioneers
   background(backgroundColor);
   image(terrainMap, 0, 0);
   // Refreshes finished; people step only on frames where the alarm has expired.
   personMoveTimer.run();
   
   boat.move();
   boat.display();

  // tiles was sized to pixels.length when the image was confirmed, so this covers every tile.
  for(int i = 0; i < pixels.length;i++){
    tiles[i].belowPeopleDisplay();
  }

  Dude dude;
  if(dudes.size() > 0){
    // size() is re-read each pass, so Persons and Workers added during a move are also handled
    // this frame.
    for(int i = 0; i < dudes.size(); i++){
      dude = dudes.get(i);
      if(!dude.disable){
        if(personMoveTimer.finished){
      dude.move();
        }
      dude.display();
        }
      else{
        dude = null;
      }
    }
  }
  
  if(personMoveTimer.finished){
      // A fresh 100 ms alarm after each step limits people to at most one step per 100 ms. The
      // first step waits the initial 250 ms.
      personMoveTimer = new Alarm(100);
      }

  Pioneer pioneer;
  // Landed pioneers stay in the list, parked at -1000 so display draws them off-screen.
  if(pioneers.size() > 0){
    for(int i = 0; i < pioneers.size(); i++){
      pioneer = pioneers.get(i);
      pioneer.timer();
      pioneer.display();
      if(pioneer.landed){
        pioneer= null;
      }
    }
  }

  for(int i = 0; i < pixels.length;i++){
    tiles[i].abovePeopleDisplay();
  }
  
  fill(255);
  textSize(10);
  textAlign(LEFT);
  text("X: zoom in ~~~ Z: zoom out ~~~ Click: move camera", 10,height-3);
 }
 time+=0.005f;
}
  
  /**
   * One-shot timer: the deadline is fixed in milliseconds at construction, and finished only
   * changes when run is called.
   */
  class Alarm{
  float targetMillis;
  boolean finished;
  
  Alarm(float delay_in){
    targetMillis = delay_in + millis();
  }
  
  public void run(){
    if(millis() >= targetMillis){
      finished = true;
    }
    else{
      finished = false;
    }
  }
}

/**
 * A single boat per run sails inward from a random water edge tile until it reaches land, founds a
 * settlement with 13 people, and then parks itself off-screen.
 */
class Boat{

  int x, y;
  float velX, velY;
  boolean landed  = false;
  float edge;
  int routeTries;

  Boat(){

    findStart();
    findRoute();

  }

  public void display(){


    fill(0, 255,255);
    ellipse(x, y, 3,3);

  }

  public void move(){

    int index = x+(y*width);
    index  = constrain(index, 0, tiles.length-1);
    // A boat that leaves the window before landing is replaced by a new one. After landing it sits
    // at -1000, which is also outside the window, but landed stops any further replacement.
    if(x > width || y > height || x < 0 || y < 0){
      if(!landed){
         boat = new Boat();
      }
     
    }

    if(!landed){
      // Arriving on plain land turns the tile into a settlement (type 4).
      if(tiles[index].terrainType == 1){

        tiles[index].terrainType = 4;
        tiles[index].settlementLevel++;
        PVector locVector;
        for(int k = 0; k < 13; k++){
          // Colonists are scattered over up to twice the current velocity from the landing point.
          // Those that start on water or type 2 disable themselves in the Person constructor.
          locVector = new PVector(x+random(velX*2), y+random(velY*2));

          dudes.add(new Person(PApplet.parseInt(locVector.x), PApplet.parseInt(locVector.y), x, y));
        }
        landed = true;
        x = -1000;
        y = -1000;
        velX = 0;
        velY = 0;
        }
    }

    x = (int) (x+velX);
    y = (int) (y+velY);
  }

  /**
   * Retries recursively until the chosen edge pixel is water. The margin in generateTerrain forces
   * window-edge pixels to water, so one pass usually succeeds.
   */
  public void findStart(){

    // edge picks the start edge (below 1 top, 1–2 right, 2–3 bottom, 3–4 left) and is kept so
    // findRoute can aim inward from that edge.
    edge = random(4);

    if(edge < 1){
      x = PApplet.parseInt(random(0, width-1));
      y = 0;
    }

    else if(edge < 2){
      x = width-1;
      y = PApplet.parseInt(random(0, height-1));
    }

    else if(edge < 3){
      x = PApplet.parseInt(random(0, width-1));
      y = height-1;
    }

    else if(edge < 4){
      x = 0;
      y = PApplet.parseInt(random(0, height-1));
    }

    int index = x+(y*width);
          // Edge pixels are always inside tiles: for example, the right edge gives index width-1 +
          // y * width.
          if(tiles[index].terrainType == 0){
            return;
          }
          else{ 
          findStart();
        }
  }

  /**
   * Draws an inward velocity for the chosen edge. parseInt truncates, so random(-4, 4) gives -3..3
   * and random(1, 3) gives 1 or 2. The boat's path is then cast height times, counting land tiles
   * hit. Cast indices are clamped into the array, so a ray leaving the window reads the first or
   * last tile.
   */
  public void findRoute(){
    
    if(edge < 1){

      velX = PApplet.parseInt(random(-4, 4));
      velY = PApplet.parseInt(random(1, 3));

    }

    else if(edge < 2){

      velX = PApplet.parseInt(random(-3, -1));
      velY = PApplet.parseInt(random(-4, 4));

    }

    else if(edge < 3){

      velX = PApplet.parseInt(random(-4, 4));
      velY = PApplet.parseInt(random(-3, -1));

    }

    else if(edge < 4){

      velX = PApplet.parseInt(random(1, 3));
      velY = PApplet.parseInt(random(-4, 4));

    }

    int raysX;
    int raysY;
    raysX = x;
    raysY = y;

    int raysHit = 0;
    int terrainHit;

    for(int i = 0; i < height; i++){
       // For example, starting at (100, 0) with velocity (2, 1), the ray checks (102, 1), (104, 2)
       // and so on.
       raysX = (int) (raysX + velX);
       raysY = (int) (raysY + velY);

       int index = constrain(raysX+(raysY*width), 0, pixels.length-1);

      terrainHit = tiles[index].terrainType;

      if(terrainHit == 1){
        raysHit++;
      }
    }
    
    println(raysHit);

    // A route needs at least 10 land hits; otherwise a new velocity is drawn for the same edge, up
    // to 100 tries, after which the boat sails the last one and is replaced if it leaves the window.
    if(raysHit >= 10 || ++routeTries >= 100){
      return;
    }
    else{
      findRoute();
    }
  }
}

/**
 * Base walker: each step marks the tile as used, and on land, farm or mine tiles it tries to found
 * a settlement.
 */
class Dude{

  boolean disable = false;
  int col;
  int x, y, loc;

  Dude(){
    col = color(255,200);
  }

  public void move(){

  loc = x + (y * terrainMap.width);
  tiles[loc].timesUsed++;

  // Types 1, 3 and 5 are the walkable working tiles, so settle only runs there.
  if(tiles[loc].terrainType ==  1 || tiles[loc].terrainType == 3 || tiles[loc].terrainType == 5){
    tiles[loc].settle();
  }
 }

 public void display(){
   fill(col);
   rect(x,y, 1,1);
 }
}

class Person extends Dude{

  int col, endurance, sociability, terrainPreference, homeX, homeY;

  /**
   * A Person placed on water (0) or type 2 is disabled at once and never moves.
   */
  Person(int x_in, int y_in, int homeXin, int homeYin){

    x = x_in;
    y = y_in;

    if(tiles[x + (y * terrainMap.width)].terrainType == 0 || tiles[x + (y * terrainMap.width)].terrainType == 2){
      disable = true;
    }

    endurance = PApplet.parseInt(random(0, 100));
    // parseInt truncates, so sociability is 1..settlementThreshold. With the threshold at 3 that
    // gives 1, 2 or 3.
    sociability = PApplet.parseInt(random(1, settlementThreshold+1));
    // 0 prefers fertile cells and 1 prefers mineral-rich cells.
    terrainPreference = PApplet.parseInt(random(2));
    homeX = homeXin;
    homeY = homeYin;


  }


  public void move(){
    super.move();

    // The cutoff of 80 splits the land colour band. Its ramp runs from an average of about 62 at
    // the water threshold to about 97 at the land threshold, so the darker half, nearer the water,
    // is farmed and the brighter half is mined.
    if(tiles[loc].brightness <= 80){
      tiles[loc].amountFarmed += tiles[loc].fertility;
    }
    if(tiles[loc].brightness > 80){
       tiles[loc].amountMined += tiles[loc].minWealth;
    }
    
    // Once a land tile has been worked to 650, the Person becomes a Worker whose job is this tile.
    // The tile becomes a farm (3) or a mine (5), and the Person is disabled.
    if(tiles[loc].amountFarmed >= tiles[loc].farmThreshold && tiles[loc].terrainType == 1){
       dudes.add(new Worker(x,y,homeX,homeY, x, y, 0)); 
       disable = true;
       tiles[loc].terrainType = 3;
       return;
    }
    if(tiles[loc].amountMined >= tiles[loc].mineThreshold && tiles[loc].terrainType == 1){
       dudes.add(new Worker(x,y,homeX,homeY, x, y, 1)); 
       disable = true;
       tiles[loc].terrainType = 5;
       return;
    }
       
    int [][] weights = new int[3][3];
    
    for(int i = 0; i < 3; i ++){
      for(int j = 0; j < 3; j ++){
        weights[i][j] = 0;
      }
    }
    
    float total = 0; 
    float randNumber = 0;
    
    // Scores the 3x3 block around the Person, its own cell included. i is the x offset + 1 and j
    // the y offset + 1. A land cell earns 1, plus 1 if endurance is at least its flatness, plus 1
    // if it suits the terrain preference.
    for(int i = 0; i < 3; i++){
      for(int j = 0; j < 3; j++){
        
        int cell = x+(i-1) + ((y+(j-1))* terrainMap.width);
        cell = constrain(cell, 0, tiles.length-1);
        
        if(tiles[cell].terrainType == 1){
          weights[i][j] = 1;
        if(endurance >= tiles[cell].flatness){
          weights[i][j] += 1;
        }
        if(terrainPreference == 0){
          if(tiles[cell].fertility >= tiles[cell].minWealth){
            weights[i][j] += 1;
          }
        }
        else if(terrainPreference == 1){
          if(tiles[cell].minWealth >= tiles[cell].fertility){
            weights[i][j] += 1;
          }
        }
      }

      int count = 0;
        Dude dude;

        for(int k = 0; k < dudes.size(); k++){ // Loops through all dudes finding how many exist at the current cell
        dude = dudes.get(k);
        if(dude.x + (dude.y * width) == cell){ // Count dudes at this cell
          count++;

        }

      }
      // The crowd bonus is added outside the land check, so any cell holding at least sociability
      // dudes gains 1.
      if(sociability <= count){
        weights[i][j] += 1;
      }
        total += weights[i][j];
 
    }
  }
  
    // Roulette selection: the draw falls in one cell's slice (previous, running]. With weights 0,
    // 3, 1 in the first column and 0 elsewhere, total is 4. A draw of 2.5 lands in the second
    // slice, so the step is i=0, j=1: x-1, y+0. With total 0 no slice matches and the Person stays
    // put.
    randNumber = random(0, total);
    float previousTotal = 0;
    float runningTotal = 0;

    for(int i = 0; i < 3; i++){
      for(int j = 0; j < 3; j++){
        runningTotal += weights[i][j];
        if(randNumber > previousTotal && randNumber <= runningTotal){
          x += i-1;
          x = constrain(x, 0, width-1);
          y += j-1;
          y = constrain(y, 0, height-1);
          return;
        }
        previousTotal = runningTotal;
      }
    }
  }
}

/**
 * Travels in a straight line, one step every 250 ms. When it meets a coast, high ground or a
 * settlement ahead, it founds a new settlement with three people.
 */
class Pioneer{
  int x,y,velX, velY;
  boolean landed;
  float randomValue;
  int savedTime;
  int totalTime;

  Pioneer(int x_in, int y_in){
    x = x_in;
    y = y_in;
    // Each axis is -3..3 after truncation, so a velocity of (0, 0) is possible.
    velX = PApplet.parseInt(random(-4, 4));
    velY = PApplet.parseInt(random(-4, 4));
    landed = false;
    totalTime = 250;
    savedTime = millis();
  }

  public void timer(){
    if(millis() - savedTime > totalTime){
      move();
      savedTime = millis();
    }
  }

  public void display(){
    fill(255,255,0);
    rect(x,y, 1,1);
  }

  public void move(){
    int index = x+(y*width);
    int nextIndex = (x+velX)+((y+velY)*width);
    index  = constrain(index, 0, tiles.length-1);
    nextIndex  = constrain(nextIndex, 0, tiles.length-1);
    // Pioneers leave a heavy trail: 20 uses per step, against 1 for people.
    tiles[index].timesUsed+=20;

    if(!landed){
    // waterAdj and mountainAdj are only set on land tiles by compareTiles, while the next-tile
    // test also stops it before a settlement (4), type 2 or water.
    if(tiles[index].mountainAdj || tiles[index].waterAdj || tiles[nextIndex].terrainType == 4 || tiles[nextIndex].terrainType == 2 || tiles[nextIndex].terrainType == 0){

        tiles[index].terrainType = 4;
        tiles[index].settlementLevel++;

        
        PVector locVector;
        for(int k = 0; k < 3; k++){
          // The three colonists are placed behind the pioneer, opposite its direction of travel.
          locVector = new PVector(x-random(velX*2), y-random(velY*2));
          dudes.add(new Person(PApplet.parseInt(locVector.x), PApplet.parseInt(locVector.y), x, y));
        }
        
        x = -1000;
        y = -1000;
        velX = 0;
        velY = 0;
        landed = true;

      }

    x += velX;
    y += velY;

  }
}
}

/**
 * Per-pixel terrain state. Terrain type 0 is water, 1 land, 2 above the land threshold, 3 farm, 4
 * settlement and 5 mine. It also holds derived resource values and the food and mineral stores of
 * settlements.
 */
class Tile{

  int x,y;
  int terrainType;
  float flatness;
  float timesUsed;
  int col;
  float brightness;
  boolean landAdj;
  float depth;
  boolean waterAdj;
  boolean mountainAdj; 
  float minWealth; 
  int amountMined, mineThreshold; 
  int settlementLevel, storedFood, storedMinerals, spawnThreshold, pioneerThreshold; 
  float fertility;
  int amountFarmed, farmThreshold;

  Tile(int x_in, int y_in, int terrainTypeIn, int colIn){
    x = x_in;
    y = y_in;
    terrainType = terrainTypeIn;
    col = colIn;
    // Averages the terrain colour, not the source pixel, so land brightness falls roughly within
    // 62..98.
    brightness = (red(col) + green(col) + blue(col))/3;

    if(terrainType == 0){
      depth = map(brightness, 0, waterThreshold, 0,100);
    }

    if(terrainType == 1){
      // The two maps are mirror images: brightness 62 gives fertility 100 and minerals 0, 98 gives
      // the reverse, and 80 gives 50 each.
      fertility = map(brightness,62,98,100,0);
      minWealth = map(brightness,62,98,0,100);
    }

    map(flatness, 0,100, -50, 50);
    fertility += flatness;
    if(waterAdj){
      fertility+=15;
    }
    // Rescales -50..165 to 0..100; for example, 50 becomes (50 + 50) / 215 * 100 ≈ 46.5.
    fertility=  map(fertility, -50,165, 0,100);
    timesUsed = 0;

    minWealth -= flatness;
    if(mountainAdj){
      minWealth +=15;
    }

    minWealth= map(minWealth, -50,165, 0,100);

    settlementLevel = 0;
    storedFood = 0;
    spawnThreshold = 1000;
    // Minerals needed to send out a pioneer. pioneer raises it by 2000 each time.
    pioneerThreshold = 2000;
    
    amountMined = 0;
    mineThreshold = 650;
    
    amountFarmed = 0;
    farmThreshold = 650;
  }

  /**
   * Draws translucent overlays in order: shoreline water, then a grey wear trail that grows with
   * timesUsed up to 40, then the farm or mine tint.
   */
  public void belowPeopleDisplay(){

      if(landAdj){
        fill(151,180,238);
        rect(x,y, 1,1);
      }

      if(timesUsed > 0){
        fill(150, map(timesUsed,0,40, 0, 200));
        rect(x,y, 1,1);
      }
      
      if(terrainType == 3){
        fill(255,190,0,128);
        rect(x,y,1,1);
      }
      
      if(terrainType == 5){
        fill(0,128); 
        rect(x,y,1,1);
      }
  }

  public void abovePeopleDisplay(){
    if(settlementLevel > 0){
      // The red channel rises from 120 to 170 as minerals approach the pioneer threshold, and blue
      // does the same for food and the spawn threshold.
      fill(map(storedMinerals, 0, pioneerThreshold, 120, 170), 120, map(storedFood, 0, spawnThreshold, 120, 170));
      rect(x,y, 1,1);
    }
  }

  /**
   * Counts every dude on this tile, disabled ones included. When settlementThreshold or more stand
   * on a tile that is not yet a settlement, that many are replaced by a single Person and the tile
   * becomes a settlement.
   */
  public void settle(){

    IntList personIndexList = new IntList();
    Dude person;

    for(int i = 0; i < dudes.size(); i++){
      person = dudes.get(i);
    int cell = x + (y * terrainMap.width);

    if(person.x + (person.y * terrainMap.width) == cell){
      personIndexList.append(i);
    }
  }

    if(personIndexList.size() >= settlementThreshold && settlementLevel == 0){
      println("Settlement increase!");
      // Removing the highest indices first keeps the lower stored indices valid. IntList.get
      // returns an int, so remove works by position.
      personIndexList.sortReverse();
      for(int i = 0; i < settlementThreshold; i++){
        dudes.remove(personIndexList.get(i));
      }

      dudes.add(new Person(x, y, x, y));
      terrainType = 4;
      settlementLevel++;
    }

    personIndexList.clear();

  }
  
  public void spawn(){

    dudes.add( new Person(x, y, x, y));
    println("Person was born! Woop there it is! Population: " + dudes.size() );
    // Only the threshold is subtracted, so any food above 1000 carries over toward the next birth.
    storedFood -= spawnThreshold;
  }
  
  public void pioneer(){
    pioneers.add( new Pioneer(x, y));
    // The old threshold is subtracted before it grows, so the required amounts are 2000, then
    // 4000, then 6000.
    storedMinerals -= pioneerThreshold;
    pioneerThreshold += 2000;
  }
}

/**
 * Shuttles between a job tile and its home settlement. A farmer (jobType 0) carries food home,
 * which can spawn people; a miner (1) carries minerals home, which can launch pioneers.
 */
class Worker extends Dude {
  
  int jobType, homeX, homeY, jobX, jobY, food, minerals;
  boolean returnHome, foundPath;
  
  Worker(int x_in, int y_in, int homeXin, int homeYin, int jobXin, int jobYin, int jobTypein){
    x=x_in;
    y=y_in;
    jobType = jobTypein; 
    
     if(tiles[x + (y * terrainMap.width)].terrainType == 0 || tiles[x + (y * terrainMap.width)].terrainType == 2){
      disable = true;
    }
    
    // The Worker is created on its job tile with returnHome already true, so its first step
    // collects from the job and heads home.
    returnHome = true;
    foundPath = true;
    homeX =  homeXin;
    homeY = homeYin;
    jobX = jobXin;
    jobY = jobYin;
    
    food = 0;
    minerals = 0;
  }
  
  public void move(){
  super.move();
   
   if(jobType == 0){
      if(x == jobX && y == jobY){
        // If the job tile has since become a settlement, the Worker turns back into a Person
        // there.
        if(tiles[loc].terrainType == 4){
          dudes.add(new Person(x,y,x,y));
          disable = true;
        }
        else{
        // The int field takes the truncated sum of the float fertility.
        food += tiles[loc].fertility;
        returnHome = true;
       }
      }
      if(x == homeX && y == homeY){
        tiles[loc].storedFood += food;
        food = 0;
        
        if(tiles[loc].storedFood >= tiles[loc].spawnThreshold){
           tiles[loc].spawn();
        }
        returnHome = false;
      }
      
      if(returnHome){
        goTo(homeX, homeY);
      }
      else if(!returnHome){
        goTo(jobX, jobY);
      }
   }
   
   else if(jobType == 1){
      if(x == jobX && y == jobY){
        if(tiles[loc].terrainType == 4){
          dudes.add(new Person(x,y,x,y));
          disable = true;
        }
        else{
        minerals += tiles[loc].minWealth;
        returnHome = true;
       }
      }
      if(x == homeX && y == homeY){
        tiles[loc].storedMinerals += minerals;
        
        if(tiles[loc].storedMinerals >= tiles[loc].pioneerThreshold){
           tiles[loc].pioneer();
        }
        
        minerals = 0;
        returnHome = false;
      }
      
      if(returnHome){
        goTo(homeX, homeY);
      }
      else if(!returnHome){
        goTo(jobX, jobY);
      }
   }
  }
  
  /**
   * Greedy step toward the target. A 3x3 grid marks water and type 2 neighbours as blocked. While
   * the last step succeeded, it moves one unit along each axis toward the target. After a blocked
   * step it tries a random offset of -1..1 per axis, and it only moves if the chosen cell is open.
   */
  public void goTo(int targetX, int targetY){
  
      int [][] moveable = new int[3][3]; 

       for(int i = 0; i < 3; i++){
      for(int j = 0; j < 3; j++){
        
        int cell = x+(i-1) + ((y+(j-1))* terrainMap.width);
        
        if(tiles[cell].terrainType == 0 || tiles[cell].terrainType == 2){
          moveable[i][j] = 0;
        }
       else{
         moveable[i][j] = 1;
       }
      }
      
    }
      
    int velX, velY;
    if(foundPath){
      if(targetX > x){
        velX = 1; 
      }
      else if(targetX < x){
        velX = -1; 
      }
      else
      {
        velX = 0;
      } 
      if(targetY > y){
        velY = 1; 
      }
      else if(targetY < y){
        velY = -1; 
      }
      else
      {
        velY = 0;
      }
    }
    else{
      velX = PApplet.parseInt(random(-2,2));
      velY = PApplet.parseInt(random(-2,2));
    }
    
   // For example, at (10, 10) heading for (7, 12) the step is (-1, +1), which is checked at
   // moveable[0][2].
   if(moveable[velX+1][velY+1] == 0){
     foundPath = false; 
   }
   else{
     foundPath = true; 
  }
   
   if(foundPath){
     x += velX;
     y += velY; 
  }
  }
  
}

/**
 * Text that loses one alpha unit per display call, so it disappears after 255 draws.
 */
class FadingText{

  PVector location;
  String text;
  float alpha;

  FadingText(String text_in){
    text = text_in;
    alpha = 255;
    location = new PVector(0,0);
  }

  public void display(float locX_in, float locY_in){
    location = new PVector(locX_in, locY_in);
    fill(255, alpha);
    textAlign(CENTER);
    text(text, location.x, location.y);
    alpha--;
 }
}


/**
 * Horizontal slider centred on location and size wide. The knob's x position is mapped linearly
 * between lowest_value at the left end and highest_value at the right.
 */
class Slider{

     PVector location;
     PVector slider_location;
     float lowest_value;
     float highest_value;
     float current_value;
     float output_value;
     float size;
     String label;
     boolean mouse_over;

     Slider(float current_value_in, float lowest_value_in, float highest_value_in, float locX_in, float locY_in, float size_in, String label_in){

     location = new PVector(locX_in, locY_in);
     lowest_value =  lowest_value_in;
     highest_value = highest_value_in;
     current_value = current_value_in;
     size = size_in;
     label = label_in;
     // The land slider is built with lowest 255 and highest 200, so it runs right to left. With
     // width 800, size is 280 and the centre is 600, so a value of 253 puts the knob at about 460
     // + 2/55 * 280 ≈ 470.
     slider_location = new PVector(map(current_value, lowest_value, highest_value, location.x-(size/2), location.x+(size/2)), location.y);
    }

    public void update(){

      // The hover box is 10 by 20 around the knob. mouseDragged moves the knob only while this
      // flag is set.
      if(mouseX >= slider_location.x-5 && mouseX <= slider_location.x+5 && mouseY >= slider_location.y-10 && mouseY <= slider_location.y+10){
          mouse_over = true;
      }
      else{
          mouse_over = false;
      }

      // Clamping before mapping keeps output_value within the slider's two end values.
      slider_location.x = constrain(slider_location.x, location.x-(size/2), location.x+(size/2));

      output_value = map(slider_location.x, location.x-(size/2), location.x+(size/2), lowest_value, highest_value);

    }

    public void display(){
      line(location.x-(size/2), location.y, location.x+(size/2), location.y);
      line(location.x-(size/2), location.y+10, location.x-(size/2), location.y-10);
      line(location.x+(size/2), location.y+10, location.x+(size/2), location.y-10);

      rectMode(CENTER);
      rect(slider_location.x, slider_location.y, 10, 20);
      rectMode(CORNER);

      fill(255);
      textSize(10);
      text(label, location.x, location.y+10);
    }
}



/**
 * In state 1 any key clamps the thresholds so that water is at most land. In state 3, s founds a
 * settlement of 11 people at the mouse, p launches a pioneer there, and z or x zooms, limited to
 * 1..10.
 */
public void keyPressed(){
  if(state == 1){
   waterThreshold =  constrain(waterThreshold, 0, landThreshold);
   landThreshold =  constrain(landThreshold, waterThreshold, 255);
   println("Current Water Threshold: " + waterThreshold);
   println("Current Land Threshold: " + landThreshold);
  }

  if(state == 3){
  if(key == 's'){
       int index = mouseX + (mouseY * width);
       tiles[index].terrainType = 4;
       tiles[index].settlementLevel++;

       for(int k = 0; k < 11; k++){
          dudes.add(new Person(mouseX+ PApplet.parseInt(random(-2,2)), mouseY+ PApplet.parseInt(random(-2,2)), mouseX, mouseY));
        }
       
       println("fertility:" + tiles[index].fertility);
       println("brightness:" + tiles[index].brightness);
     }
     
     if(key == 'p'){
       pioneers.add(new Pioneer(mouseX, mouseY));
     }
     
     if(key == 'z'){
       zoom--;
       
     }
     if(key == 'x'){
       zoom++;
     
     }
    zoom = constrain(zoom,1,10);
    println(zoom);
  }

}

public void mouseClicked(){
  if(state == 0 && image_chosen){
  // The filters act on the window, and saveFrame writes what is shown, so source.jpg is the
  // inverted grayscale picture that state 1 reloads.
  filter(GRAY);
  filter(INVERT);
  saveFrame( "source.jpg" );
  
  seaLevelSlider = new Slider(waterThreshold, 0, 255, width*0.25f, height*0.8f, width*0.35f, "sea level");
  landHeightSlider = new Slider(landThreshold, 255, 200, width*0.75f, height*0.8f, width*0.35f, "land height");
  
  loadPixels();
  // tiles takes its size from the window's pixel count; generateTerrain fills it in state 1.
  tiles =  new Tile[pixels.length];
  
  state = 1;
  println("State 1");
  // The flag stops this same click from also passing the state 1 check below. mouseReleased clears
  // it.
  mouseClicked = true;
  }
  if(state == 1 && !mouseClicked){
    println("State 2");
    state = 2;
   mouseClicked = true;
   }
  
  if(state == 3 && !mouseClicked){
    // Panning shifts the camera by the click's offset from the centre divided by zoom. At zoom 2
    // with width 800, a click at x 600 lowers transX by 100, a screen shift of 200 that brings
    // that point to the centre.
    transX += (width/2-mouseX)/zoom;
    transY += (height/2-mouseY)/zoom;
    mouseClicked = true;
  }
}


public void mouseReleased(){

  mouseClicked = false;
}

public void mouseDragged(){
 if(state == 1){
 if(seaLevelSlider.mouse_over == true){
   // Adding mouseX minus the knob position is the same as setting the knob to mouseX.
   seaLevelSlider.slider_location.x += mouseX-(seaLevelSlider.slider_location.x);
       }
 if(landHeightSlider.mouse_over == true){
   landHeightSlider.slider_location.x += mouseX-(landHeightSlider.slider_location.x);
       }
  }
}

/**
 * For each pixel, sets flatness to the mean brightness difference from its eight neighbours and
 * sets the adjacency flags through compareTiles. Higher values mean rougher ground.
 */
public void analyzeTerrain(){

  for(int x = 0; x < terrainMap.width; x++){
        for(int y = 0; y < terrainMap.height; y++){

      int index = constrain(x + (y * terrainMap.width), 0, tiles.length-1);

      float totalFlatness = 0;
      float[] flatness  = new float[8];
      int flatnessNumber = 0;

      for(int i = 0; i < 3; i++){
        for(int j = 0; j < 3; j++){

          // Neighbour indices are clamped into the array rather than bounded per row. At x = 0 the
          // left neighbour wraps to the previous row's last pixel. A clamped index equal to the
          // tile itself is skipped, and its slot stays 0 in the division by 8.
          int neighbourIndex = constrain(tiles[index].x + (i - 1) + ((tiles[index].y + (j-1)) * terrainMap.width), 0, tiles.length-1);
          if(neighbourIndex != index){
            flatness[flatnessNumber] = determineFlatness(index, neighbourIndex);
            compareTiles(index, neighbourIndex);
            flatnessNumber++;
          }
        }
      }
      for(int k = 0; k < flatness.length; k++){
        totalFlatness += flatness[k];
      }
          
      totalFlatness = totalFlatness/flatness.length;
      tiles[index].flatness = totalFlatness;
    }
  }
}


  
/**
 * Water next to any non-water tile is marked as shoreline for drawing. Land records whether it
 * borders water or type 2, which feeds pioneer landing and resource bonuses.
 */
public void compareTiles(int here, int other){

  if(tiles[here].terrainType == 0){
  if(tiles[other].terrainType != 0){
  tiles[here].landAdj = true;
  }
}

  else if(tiles[here].terrainType == 1){
    if(tiles[other].terrainType == 0){
      tiles[here].waterAdj = true;
    }
    else if(tiles[other].terrainType == 2){
      tiles[here].mountainAdj = true;
    }
    else if(tiles[other].terrainType == 1){
    }
  }
}

public float determineFlatness(int here, int other ){
  // Both brightnesses are stretched by 100 / (landThreshold - waterThreshold). With thresholds 226
  // and 253, each brightness unit counts about 3.7, so a difference of 2.7 yields 10.
  return abs(map(tiles[here].brightness, waterThreshold, landThreshold, 0, 100) - map(tiles[other].brightness, waterThreshold, landThreshold, 0, 100));
}


public void fileSelected(File selection) {
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
  } else {
  sourceImg = loadImage(selection.getAbsolutePath());
  image_chosen = true;
  // The window is resized to the image so the pixel arrays and the tile grid match its dimensions.
  frame.setSize(sourceImg.width, sourceImg.height);
  }
}

/**
 * Classifies each source pixel by its RGB average into water, land or type 2, paints a colour ramp
 * for that band, and rebuilds every tile from the painted colour.
 */
public PImage generateTerrain(PImage sourceImgPassed, float water_level, float land_level){
  
PImage tempTerrainImg = createImage(sourceImgPassed.width, sourceImgPassed.height, RGB); 
int terrainType;

// Pixels this close to the window edge are always water
int margin =  15;



float red;
float green;
float blue;

int location = 0;
  

if(invert){
  sourceImgPassed.filter(INVERT);
}
  
sourceImgPassed.loadPixels();
tempTerrainImg.loadPixels();

 for(int x = 0; x < sourceImgPassed.width; x++){
    for(int y = 0; y < sourceImgPassed.height ;y++){
        location = x+(y* sourceImgPassed.width);
        
        float brightness = (red((sourceImgPassed.pixels[location])) + green((sourceImgPassed.pixels[location])) + blue((sourceImgPassed.pixels[location])))/3;
        // The margin is measured against the window's width and height, not the image's.
        if(brightness < water_level ||  x <= margin || x >= width - margin || y <= margin || y >= height - margin){
          red = map(brightness, 0, water_level, 65, 76);
          green = map(brightness, 0, water_level, 70, 95);
          blue = map(brightness, 0, water_level, 210, 213);
          tempTerrainImg.pixels[location] = color(red, green, blue);
          
          terrainType = 0;
        }
        else
        {
          if( brightness < land_level){
          // For example, with thresholds 226 and 253, brightness 240 is 14/27 of the way up the
          // land band: red ≈ 77.5, green ≈ 138.6, blue ≈ 24.4.
          red = map(brightness, water_level, land_level, 21, 130);
          green = map(brightness, water_level, land_level, 122,154);
          blue = map(brightness, water_level, land_level, 42,8);
          tempTerrainImg.pixels[location] = color(red, green, blue);
          
          terrainType = 1;
          }
          
          else{
          red = map(brightness, land_level, 255, 152, 182);
          green = map(brightness, land_level, 255, 113,181);
          blue = map(brightness, land_level, 255, 51,179);
          tempTerrainImg.pixels[location] = color(red, green, blue);
          
          terrainType = 2;
          }
          
           
        }
        
        // Every call replaces all tiles, so anything set on the previous tiles is discarded.
        tiles[location] = new Tile(x,y,terrainType, color(red, green, blue));

    }
  }
  tempTerrainImg.updatePixels();
  return tempTerrainImg;
}


public static void main(String[] passedArgs) {
  // Launches the sketch by class name, with any command-line arguments appended after it.
  String[] appletArgs = new String[] { "colonize_v5" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
