/*
 * Controls the player's actor in the scene held by GameScene.instance. init sets step sizes and
 * ammo from the selected angel. update runs one tick of key input, jump gravity, bounds,
 * collisions and grabs, and render draws the head, cloth, shadow and damage marks from the same x,
 * y, jumpOffset, facing and flash fields. Ammo doubles as health: handleEvent spends one per
 * accepted hit, and at zero it marks the player finished and spawns a sprite. think drives
 * scripted movement by phase instead, with phases 2 and 3 branching on the scene's eventPhase
 * while writing their progress into stage.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * La clase Player.
 */
public class Player extends Actor{
  /**
   * Works as hit points as well: handleEvent subtracts one per accepted hit, and a grab or any
   * scripted phase 1 to 3 tick refills it to maxAmmo.
   */
  public int ammo;
  public boolean finished;
  /**
   * update moves the player only in state 1 and runs the grab in state 2; other values skip both.
   */
  public byte state;
  /**
   * -1 means moving up, 0 no vertical move and 1 moving down; render turns it into head and cloth
   * frames.
   */
  public int facing;
  public boolean airborne; //Está saltando.
  public boolean exiting;
  /**
   * Height above the ground in 1/1024 px units, negative while in the air; render divides it by
   * 1024.
   */
  public long jumpOffset;
  /**
   * Added to jumpOffset each tick; negative rises. Gravity adds 500 per update, or 256 per
   * scripted tick in think.
   */
  public long jumpSpeed;
  /**
   * think writes it as the scripted phases advance, and render reads it in phase 2.
   */
  public int stage;  //Estado de las etapas de ataque
  /**
   * Tick counter for think's scripted waits and render's phase 2 frame choice.
   */
  public int stateTimer;
  /**
   * Wander destination in phase 1; both 0 means none has been chosen yet.
   */
  public int targetX,targetY;

  /**
   * Pixel steps per update. Straight keys use verticalStep, leftStep and rightStep, and diagonal
   * keys use the slow ones. leftStep and leftSlowStep are negative.
   */
  public int verticalStep,leftStep,rightStep,rightSlowStep,leftSlowStep,slowVerticalStep;
  /**
   * Cloth x during a grab; render halves its gap to x each frame.
   */
  private int grabX;
  public Fighter target;
  public boolean flashing,showEffect;
  public int flashTimer; //Contador para el tiempo de parpadeo.
  /**
   * Updates left in a grab, starting at 3.
   */
  private byte grabTimer;
  public int maxAmmo;
  /**
   * Counts updates; paces bubble spawning and the blinking of the damage marks.
   */
  private short animTick;

  /**
   * Sets a 26 px wide, 8 px tall hitbox above the feet and the default speeds, then one angel
   * bonus: angel 0 gets maxAmmo 6, angel 1 gets rightStep 6 and leftStep -8, angel 2 gets
   * verticalStep 11 and slowVerticalStep 8.
   */
  public void init(){
    boxLeft = -13;
    boxTop = -8;
    boxRight = 13;
    boxBottom = 0;

    active = true;
    //PLAYER VELOCITY
  verticalStep=8;
   leftStep=-6;
   rightStep=4;
  rightSlowStep=2;
  leftSlowStep = -4;
  slowVerticalStep=6;
    maxAmmo=4;
    switch (GameMidlet.instance.selectedAngel) {
        case 0:
          maxAmmo += 2;
          break;
        case 1:
          rightStep += 2;
          leftStep -= 2;
          break;
        case 2:
          verticalStep += 3;
          slowVerticalStep+=2;
          break;
      }
    ammo = maxAmmo; //Pongo una cantidad de balas.
    state = 1;
  target=null;
  flashing=false;
  flashTimer=0;
  facing = 0;
  }

  /**
   * Event 10 starts a jump and event 2 fires a shot. Any event then counts as a hit unless the
   * player is airborne or flashing, so a shot fired on the ground also costs one ammo. Nothing
   * happens once ammo is gone or while hidden.
   */
  public void handleEvent(byte evt){
    if(ammo<=0) return;
    if(hidden) return;
    if(evt==10){

      if(!airborne){
        airborne=true;
        // With gravity 500 per update this peaks after 16 updates at offset -60000, about 58 px,
        // and lands on the 32nd.
        jumpSpeed=-8000L;
      }
    }
    if(evt==2){
      // The shot starts at half the box height, y minus 4.
      Enemy shot=new Enemy((byte) 9,x,y+(boxTop/2),0,0);
      shot.origin=1000000;
      GameScene.instance.addSprite(shot);
    }
    // Being airborne or flashing absorbs the hit, so landing and each hit give a short grace
    // period.
    if(airborne || flashing) return;
    if(!GameMidlet.instance.invulnerable) ammo--; //Si soy invulnerable, no me quito munición.
    // Death spawns a kind 3 sprite whose row depends on the angel, then setState(4), which keeps
    // finished true. flashing is set after that call because setState clears it.
    if(ammo<=0){
      Enemy shot=new Enemy((byte) 3,x,y,0,0);
      switch(GameMidlet.instance.selectedAngel){
        case 0: shot.row=1;
        break;
        case 1: shot.row=0;
        break;
        case 2: shot.row=2;
        break;
      }
      GameScene.instance.addSprite(shot);
      finished=true;
      setState((byte) 4);
    }
    flashing=true;
    showEffect=true;
  }

  /**
   * Steps up to 3 px per axis toward the target, snaps an axis within 3 px and returns true once
   * both match. Example: x 10 toward 14 becomes 13, then the gap of 1 snaps it to 14.
   */
  public boolean moveTo(int tgtX,int tgtY){
    facing = 0;
    if(x < tgtX){ x+=3; }
    if(x > tgtX){ x-=3; }
    if(y < tgtY){ y+=3;
      facing=1;
    }
    if(y > tgtY){ y-=3;
      facing=-1;
    }
    if(Math.abs(x -tgtX) < 3) x=tgtX;
    if(Math.abs(y - tgtY) < 3) y=tgtY;
    return x==tgtX && y==tgtY;
  }

  /**
   * Any state change ends the hit flash; finished survives only state 4, the value handleEvent
   * sets on death.
   */
  public void setState(byte s){
    super.setState(s); //Usa el método base para cambiar de estado.
    flashing=showEffect=false;
    if (s != 4) finished = false;
  }

  /**
   * Actualiza el estado del juego.
   */
  public void think(){
    // Phases 2 and 3 branch on the scene's eventPhase, not on stage.
    switch(phase){
      case 1:  {
        // Each phase 1 tick refills ammo and cancels any jump.
        ammo = maxAmmo;
        jumpOffset=0;
        airborne=false;
        stateTimer++;
        state = 1;
        // For the first 14 ticks and after tick 45 the player heads to y 132 while drifting right
        // 3 px per tick; between those it wanders.
        if(stateTimer < 15 || stateTimer > 45){
          //Bajar.
          int floor = 132;
          if(y<floor) {
            y+=3;
            if(y > floor) y = floor;
          }
          if(y>floor) {
            y -= 3;
            if(y < floor) y = floor;
          }
          x+=3;
          // exiting turns true once the left box edge passes x=176, that is x above 189.
          if(x+boxLeft>176) exiting = true; //exiting=true cuando salga por la derecha de la pantalla.
          break;
        }
        //Moverse aleatoriamente.
        if(targetX == 0 && targetY == 0){
          // Random destination starting at x 88 and y 77.
          targetX = 88 + GameMidlet.randomInt(88);
          targetY = 77 + GameMidlet.randomInt(102);
        }

        if(moveTo(targetX,targetY)){
          //Si el jugador se detuvo, inicializar un nuevo destino.
          //Nuevo destino aleatorio para que se mueva por la arena.
          targetX = 88 + GameMidlet.randomInt(88);
          targetY = 77 + GameMidlet.randomInt(102);
        }



      } break;
      case 2: {
        switch(GameScene.instance.eventPhase){
          case 0: {
            //WALK TO A CERTAIN SPOT
            ammo = maxAmmo;
            state = 1; //IDLE
            jumpOffset = 0;
            airborne=false;
            // stateTimer is zeroed every tick here, so case 1 counts its wait from arrival.
            if(moveTo(23,132)) stage = 1; //ESTA EN POSICICON
            stateTimer=0;
          } break;
          case 1:
          stateTimer++;
        // A jump at -4096 with gravity 256 peaks after 16 ticks at offset -30720, 30 px, turns to
        // falling on tick 17 and lands on tick 32, moving right 2 px per tick meanwhile.
        if (stateTimer > 25) {
          stage = 2;
          airborne = true;
          jumpOffset = 0;
          jumpSpeed = -4096;
        stateTimer = 0;
        }
          break;
          case 2:
            stateTimer++;
            jumpSpeed += 256; //Gravedad.
            jumpOffset += jumpSpeed;
            x += 2;
            if (jumpSpeed > 0) //Es decir comienza a bajar
              stage = 3; //Se prepara para atacar.
          break;
          case 3: {
          stateTimer++;
          jumpSpeed += 256;
          jumpOffset += jumpSpeed;
          x += 2;
          // Landing marks interactive sprites of kind 4 dead and halts those of kind 6. Every
          // interactive sprite is cast to Enemy.
          if (jumpOffset > 0) { //CUANDO TIERRA ACABA LA FIEBRA
            //FEVER MODE END
            stage = 4;
            jumpSpeed = 0;
            jumpOffset = 0;
            airborne = false;
            Vector list = GameScene.instance.sprites;
            for (int i = 0; i < list.size(); i++) {
              Actor entry = (Actor) list.elementAt(i);
              if (!entry.interactive) continue;
              Enemy e = (Enemy) entry;
              if (e.kind == 4) {
                e.dead = true;
                continue;
              }

              if (e.kind == 6) {
                e.halted = true;
              }

            }
          }
        }
          break;
          case 4: //ETAPA 4.
          stage = 5;
          break;
          case 5: //ETAPA 5
          exiting=true;
          removed=true;
          break;
        }
      } break;
      case 3: {
        switch(GameScene.instance.eventPhase){
          case 0: {
            //WALK TO A SPOT
            ammo = maxAmmo;
            jumpOffset = 0;
            state = 1;
            airborne=false;
            if(moveTo(44,152)) stage = 1;
            stateTimer=0;
          } break;
          case 1: {
            stateTimer++;
            // Waits past tick 22, counted from arrival because case 0 zeroed stateTimer.
            if(stateTimer > 22) {
              stage = 2;
              airborne = true;
              jumpOffset = 0;
              jumpSpeed = -4096;  } //Comenzar hacia arriba.
          } break;
          // Same arc as the phase 2 jump, but the player moves up 2 px per tick instead of right.
          case 2: //Subida al punto de ataque.
            jumpSpeed += 256; //Gravedad.
            jumpOffset+= jumpSpeed;
            y -= 2;
            if(jumpSpeed > 0) //Es decir comienza a bajar
              stage = 3; //Se prepara para atacar.
          break;
          case 3: //Dar el golpe mortal.
            jumpSpeed += 256;
            jumpOffset += jumpSpeed;
            y += 2;
            if(jumpOffset > 0){
              //Aterrizó. Volver a normal.
              stateTimer = 0;
              stage = 4;
              airborne = false;
              jumpOffset = 0;
            }
          break;
          case 4: //Huir.
            // Runs right 12 px per tick with the scene paused and is removed past x 196.
            x += 12;
            GameScene.instance.paused =true;
            if(x>196){
              stage=5;
              removed=true;
              exiting=true;
            }
          break;
        }
      }break;
      case 4:
          // Phase 4 slides left 6 px per tick until past x -20.
          x-=6;
          if(x<-20){
            removed=true;
          }
      break;
    }
  }

  /**
   * Overlap test with the player's box grown by 5 px on every side, used only while diving; never
   * matches the player itself.
   */
  private boolean collidesWith(Actor a){
    if(a==this) return false;
    return Actor.overlaps(x + boxLeft - 5,y + boxTop - 5,x + boxRight + 5,y + boxBottom + 5,a.x + a.boxLeft,
    a.y + a.boxTop,a.x + a.boxRight,a.y + a.boxBottom);
  }

  /**
   * Actualiza el estado del jugador.
   */
  public synchronized void update(){
    // One tick: read keys, apply jump gravity, then move and collide in state 1 or continue a grab
    // in state 2, and finally age the flash.
    animTick++;
    // Kept so a collision can undo this tick's move.
    int saveX = x;
    int saveY = y;
    int dx = 0;
    int dy = 0;
    facing = 0;
    // Only a real move can start a grab in the collision code.
    boolean moving = false;
    // Later checks override earlier ones. keyDown, keyNum5 or keyNum6 beats keyUp for dy.
    // Right keys beat left keys, and the diagonal keys override both axes. Every set key flag is
    // passed through mapState and the result is stored back.
    if(GameScene.instance.keyUp != 0) {
      GameScene.instance.keyUp = GameScene.mapState(GameScene.instance.keyUp);
      dy = -verticalStep;
      facing = -1;
      moving = true;
    }
    if(GameScene.instance.keyDown != 0) {
      GameScene.instance.keyDown = GameScene.mapState(GameScene.instance.keyDown);
      dy = verticalStep;
      facing = 1;
      moving = true;
    } else if(GameScene.instance.keyNum5 != 0) {
      GameScene.instance.keyNum5 = GameScene.mapState(GameScene.instance.keyNum5);
      dy = verticalStep;
      facing = 1;
      moving = true;
    } else if(GameScene.instance.keyNum6 != 0) {
      GameScene.instance.keyNum6 = GameScene.mapState(GameScene.instance.keyNum6);
      dy = verticalStep;
      facing = 1;
      moving = true;
    }

    if(GameScene.instance.keyNum3 != 0) {
      GameScene.instance.keyNum3 = GameScene.mapState(GameScene.instance.keyNum3);
      dx = leftStep;
      moving = true;
    } else if(GameScene.instance.keyNum2 != 0) {
      GameScene.instance.keyNum2 = GameScene.mapState(GameScene.instance.keyNum2);
      dx = leftStep;
      moving = true;
    } else if(GameScene.instance.keyLeft != 0) {
      GameScene.instance.keyLeft = GameScene.mapState(GameScene.instance.keyLeft);
      dx = leftStep;
      moving = true;
    }

    if(GameScene.instance.keyRight != 0) {
      GameScene.instance.keyRight = GameScene.mapState(GameScene.instance.keyRight);
      dx = rightStep;
      moving = true;
    } else if (GameScene.instance.keyNum8 != 0) {
      GameScene.instance.keyNum8 = GameScene.mapState(GameScene.instance.keyNum8);
      dx = rightStep;
      moving = true;
    } else if (GameScene.instance.keyNum9 != 0) {
      GameScene.instance.keyNum9 = GameScene.mapState(GameScene.instance.keyNum9);
      dx = rightStep;
      moving = true;
    }
    //Movimientos diagonales.
    if(GameScene.instance.keyNum1 != 0) {
      GameScene.instance.keyNum1 = GameScene.mapState(GameScene.instance.keyNum1);
      dx = leftSlowStep;
      dy = -slowVerticalStep;
      moving = true;
      facing = -1;
    }
    if(GameScene.instance.keyNum0 != 0) {
      GameScene.instance.keyNum0 = GameScene.mapState(GameScene.instance.keyNum0);
      dx = rightSlowStep;
      dy = -slowVerticalStep;
      moving = true;
      facing = -1;
    }
    if(GameScene.instance.keyNum4 != 0) {
      GameScene.instance.keyNum4 = GameScene.mapState(GameScene.instance.keyNum4);
      dx = leftSlowStep;
      dy = slowVerticalStep;
      moving = true;
      facing = 1;
    }
    if(GameScene.instance.keyNum7 != 0) {
      GameScene.instance.keyNum7 = GameScene.mapState(GameScene.instance.keyNum7);
      dx = rightSlowStep;
      dy = slowVerticalStep;
      moving = true;
      facing = 1;
    }

    //COMPUTE SPEED ACCELERATION
    if(airborne){jumpSpeed += 500;
      // Gravity for jumps started by handleEvent.
      jumpOffset += jumpSpeed;
      // Landing starts a flash, which blocks hits for about 13 updates.
      if(jumpOffset > 0) {
        jumpOffset = 0;
        airborne = false;
        flashing=true;
        flashTimer=0;
      }
    }
    switch(state){
      case 1: {
        // Applies the chosen step, then clamps x to 0..176 and y to 77..187.
        x += dx;
        y += dy;
        //EDGE LIMIT
        if(x < 0) x = 0;
        else if(x > 176) x = 176;
        if(y < 77) y = 77;
        else if(y > 187) y = 187;

        // With any damage every third tick spawns a bubble, and below half ammo a second one.
        // Example: maxAmmo 4 and ammo 1 gives two.
        if (ammo < maxAmmo && animTick % 3 == 1) { //Dibujar burbujas al jugador cuando le pegaron
          // jumpOffset/1024 lifts the bubble with the jump.
          Enemy bub = new Enemy((byte) 8,x + 4 - 4,(y - 5) + (int) (jumpOffset / 1024) - 5,0,0);
          bub.origin = y + 5;
          GameScene.instance.sprites.addElement(bub);
          if(ammo < maxAmmo / 2) {
            bub = new Enemy((byte) 8,x + 4 - 8,(y - 5) + (int) (jumpOffset / 1024) - 4,0,0);
            bub.origin = y + 5;
            GameScene.instance.sprites.addElement(bub);
          }
        }

        //HITBOX SEGMENT
        //USE SPRITE'S INTERSECTION
        Vector list = GameScene.instance.sprites;
        // Diving means falling with less than 5000 offset units left, under 5 px. Collisions are
        // checked only then or on the ground.
        boolean diving=airborne && jumpOffset > -5000 && jumpSpeed>0;
        if(!airborne || diving) {


        for(int i=0;i<list.size();i++){
          Actor entry = (Actor) list.elementAt(i);
          if(!entry.active) continue;
          if(overlaps(entry) || (diving && collidesWith(entry))){
            boolean partial=true;
            if(entry.type==5)
              if(((Boss)entry).airborne) partial=false;
            if(entry.type==6) partial=false;
            // An airborne Boss (type 5) or a type 6 entry gets no event and no push. The player
            // still rebounds off it.
            if(partial){
              // Bumping a ready-to-fire fighter while moving searches for a grab target. Type 3
              // triggers the search, but findGrabTarget accepts only types 2, 4 and 8.
              if(moving) switch(entry.type){
                case 2:
                case 3:
                case 4:
                case 8:
                  if(((Fighter)entry).isReadyToFire()) findGrabTarget();
                break;
              }
              // The entry gets event 12 when hit by a dive, otherwise event 1.
              if(diving) entry.handleEvent((byte) 12);
              else entry.handleEvent((byte) 1);
              // Types 9 and 10 are passed through: no position undo and no push.
              if(entry.type != 10 && entry.type != 9) {
              //RECOVER LATEST POS
              x = saveX;
              y = saveY;
              //DEPTH TEST
              for(int j=0;j<6;j++){
                // Replays the move one pixel at a time for at most 6 pixels, keeping the last spot
                // without overlap, and leaves dx and dy holding the unused part. Example: dx 4
                // with overlap at the third pixel ends at x+2 with dx 1; dx 8 with no overlap ends
                // at x+6 with dx 2.
                int stepX=x;
                int stepY=y;
                if(dx != 0){
                  int div=Math.abs(dx);
                  int rad = dx / div; //Movimiento discreto. Bloques de radio.
                  x += rad;
                  dx -= rad;
                }
                if(dy != 0){
                  int div=Math.abs(dy);
                  int rad = dy / div;
                  y += rad;
                  dy -= rad;
                }
                if(overlaps(entry)) {
                  //Se volvió a solapar. Volver al estado anterior y salir del test.
                  x = stepX;
                  y = stepY;
                  j = 6;
                }
              }
              //Empujar al objeto.
              if(entry.type!=5 || !((Boss)entry).airborne)
                 if(entry.type != 7)
                {
                    // The entry shifts by minus half of the unused move, so leftover dx 2 moves
                    // entry.x by -1. An airborne Boss and type 7 are not shifted.
                    entry.x -= dx/2;
                    entry.y -= dy/2;
                }
              }
            }
          //Rebote en la dirección contraria.
          dx = -dx/2;
          // Each hit rebounds the player by minus half of what remains of dx and dy, dividing
          // toward zero, and the changed values carry into later entries of the loop. If the
          // rebound meets a bound, the entry is shifted instead.
          dy = -dy/2;
          x += dx;
          y += dy;
          if(x < 0){
            x=0;
            entry.x -= dx;
          }
          else if(x > 176) {
            x = 176;
            entry.x -= dx;
          }
          if(y < 77){
            y = 77;
            entry.y -= dy;
          }
          else if(y > 187) {
            y = 187;
            entry.y -= dy;
          }
          }
        }
      } //COLLISION FOR LOOP
      break;
      }
      case 2: {
        // The swap runs on the first grab update, right after findGrabTarget set grabTimer to 3,
        // and state returns to 1 on the third.
        if(grabTimer == 3) {
          //Cambiar de sitio con el objetivo.
          int sx = x;
          int sy = y;
          x = target.x;
          y = target.y;
          target.x = sx;
          target.y = sy;
          target.stateTimer = 30;
          //HP RECOVER
          ammo = maxAmmo;
          flashing = true;
          flashTimer = 0;
        }
        grabTimer--;
        if(grabTimer <= 0) state = 1;
      } break;
    }
    // Hits are ignored until flashTimer passes 12.
    if(flashing) {
      flashTimer++;
      if(flashTimer > 12) {
        //parpadeo
        flashing=false;
        flashTimer = 0;
      }
    }
  }


  /**
   * Picks the nearest active Fighter of type 2, 4 or 8 in state 2 by Manhattan distance, keeping
   * the earlier one on ties. A grab starts only below distance 28. Example: gaps of 10 and 15 give
   * 25, which qualifies.
   */
  private void findGrabTarget(){
    Vector list = GameScene.instance.sprites;
    Fighter near = null;
    int dist=0;
    for(int i=0;i<list.size();i++){
      Actor entry = (Actor) list.elementAt(i);
      if(!entry.active) continue;
      if(entry==this) continue;
      switch(entry.type){
        case 2:
        case 4:
        case 8: {
          Fighter f = (Fighter)entry;
          if(f.state != 2) continue;

          int tdist = Math.abs(x - entry.x) + Math.abs(y - entry.y);
          if(near==null) {
            near = f;
            dist = tdist;
            continue;
          }
          if(tdist < dist) {
            near = f;
            dist = tdist;
            continue;
          }
        }
      }
    }
    if(near==null) return;
    if(dist<28){
      target = near;
      state = 2;
      // grabX starts at the target, so render slides the cloth from there toward the player.
      grabX = target.x;
      grabTimer = 3;
    }
  }
  /**
   * Adds 1000 while hidden in phase 2 and throughout phase 3, lifting the key above any plain y up
   * to 999.
   */
  public int getSortKey(){
    if((hidden && phase==2) || phase==3) return y + 1000;
    return y;
  }
  /** 
   * Renderizar al jugador.
   */
  public void render(Graphics g){
    // Nothing is drawn once exiting is set.
    if(exiting) return;

    int headFrame=0;
    //Dibujar por posición.
   int ax=x;
    int ay=y;
   short cloth=0;
    int clx=x;
    int cly=y;
    // Hidden faces 0. Flashing then cycles flashTimer%4 through facings 0, 1, 0, -1.
    if(hidden) facing=0;
    if(flashing){
      int it=flashTimer % 4;
      if(it == 2) facing=0;
      else if(it == 3) facing=-1;
      else facing=it;
    }
    // Facing -1 uses head frame 2, 0 uses 3 and 1 uses 1, each with a cloth frame per angel.
    switch(facing){
      case -1: headFrame=2;

      switch(GameMidlet.instance.selectedAngel){
        case 0: cloth=90;
        break;
        case 1: cloth=30;
        break;
        case 2: cloth=87;
        break;
      }     
      break;
      case 0: headFrame=3;

      switch(GameMidlet.instance.selectedAngel){
        case 0: cloth=91;
        break;
        case 1: cloth=31;
        break;
        case 2: cloth=88;
        break;
      }     
      break;
      case 1: headFrame=1;

      switch(GameMidlet.instance.selectedAngel){
        case 0: cloth=92;
        break;
        case 1: cloth=29;
        break;
        case 2: cloth=86;
        break;
      }     
      break;
    }  
    if(showEffect){
      headFrame=3;
      switch(GameMidlet.instance.selectedAngel){
        case 0:
          // showEffect is cleared once flashTimer passes 2, so only columns 0 and 1 of frameTable
          // are read. Angel 0 uses row 1 and angel 1 uses row 0.
          cloth = GameScene.instance.assetSheet.frameTable[1][flashTimer / 2];
        break;
        case 1:
          cloth = GameScene.instance.assetSheet.frameTable[0][flashTimer / 2];
        break;
        case 2:
         cloth = GameScene.instance.assetSheet.frameTable[2][flashTimer / 2];
        break;
      }     

      if(flashTimer > 2) showEffect=false;
    }
    // Cloth is drawn 3 px left of and 11 px above the body anchor.
    clx-=3;
    cly-=11;
    // Body and cloth rise by jumpOffset/1024, so offset -30720 lifts both 30 px.
    if(airborne){
     ay+=(int)(jumpOffset/1024);
      cly += (int)(jumpOffset/1024);
      if(phase==2) {
        // In phase 2 the body rises about three times the normal jump height, while the cloth rises
        // 1.5 times.
        ay+=(int)(jumpOffset / 512);
        cly+=(int)(jumpOffset / 2048);
      }
      cly-=3;
      clx-=3;
      int jf=10;
      // The shadow stays at ground y and switches from frame 10 to 18 in the last 5000 offset
      // units. The head uses frame 4 while falling and 5 while rising.
      if(jumpOffset > -5000) jf = 18;
      GameScene.instance.assetSheet.drawFrame(g,(short)jf,x - GameScene.instance.assetSheet.getFrameWidth((short)jf) / 2,y - 4,false);
        if(jumpSpeed>0) headFrame=4;
        else headFrame=5;
    }

    // A grab uses a fixed cloth frame per angel.
    if(state==2){
      switch(GameMidlet.instance.selectedAngel){
        case 0: cloth=93;
        break;
        case 1: cloth=57;
        break;
        case 2: cloth=98;
        break;
      }     
      // Each frame, the cloth's x moves halfway from grabX toward x. It lifts 4 px for each
      // grab update already spent.
      grabX = (x + grabX) / 2;
      clx = grabX;
      // Example: grabTimer 2 lifts the cloth 4 px, grabTimer 0 lifts it 12.
      cly -= 4*(3 - grabTimer);
    }
    // A finished player draws only frame 6 at the body position.
    if(finished){
      GameScene.instance.assetSheet.drawFrame(g,(short)6,ax,ay,true);
    } else
    switch (phase) {
      case 2:
        // In stages 2 and 3 of phase 2 the cloth frame advances every 10 ticks of stateTimer and
        // holds the third from tick 20. The head shows only while rising, and as frame 6 after
        // tick 7.
        if(stage>1 && stage < 4){
          int st=stateTimer / 10;
          if(st > 2) st=2;
          switch(st){
            case 0:
              switch(GameMidlet.instance.selectedAngel){
                case 0: cloth=93;
                break;
                case 1: cloth=57;
                break;
                case 2: cloth=98;
                break;
              }     
            break;
            case 1: 
            switch(GameMidlet.instance.selectedAngel){
              case 0: cloth=GameScene.instance.assetSheet.frameTable[1][1];
              break;
              case 1: cloth=GameScene.instance.assetSheet.frameTable[0][1];
              break;
              case 2: cloth=GameScene.instance.assetSheet.frameTable[2][1];
              break;
            }     
            break;
            default:
            switch(GameMidlet.instance.selectedAngel){
              case 0: cloth=99;
              break;
              case 1: cloth=94;
              break;
              case 2: cloth=95;
              break;
            }     
            break;
          }
          GameScene.instance.assetSheet.drawFrame(g,cloth,clx,cly,true);

          if(jumpSpeed <= 0){
            if(stateTimer > 7) GameScene.instance.assetSheet.drawFrame(g,(short)6,ax,ay,true);
            else GameScene.instance.assetSheet.drawFrame(g,(short)headFrame,ax,ay,true);
          }
        } else {
          GameScene.instance.assetSheet.drawFrame(g,(short)headFrame,ax,ay,true);
          GameScene.instance.assetSheet.drawFrame(g,cloth,clx,cly,true);
        }
      break;
      default: {
        GameScene.instance.assetSheet.drawFrame(g,(short)headFrame,ax,ay,true);
        GameScene.instance.assetSheet.drawFrame(g,cloth,clx,cly,true);
        // Damage marks alternate frames 110 and 117 every 2 ticks: one beside the cloth below
        // maxAmmo and a second below half. Example: maxAmmo 6 and ammo 2 draws both.
        int ind=117;
        int ind2=110;
        if(animTick / 2 % 2 == 0){
          ind=110;
          ind2=117;
        }
        if(ammo < (maxAmmo / 2)){
          GameScene.instance.assetSheet.drawFrame(g,(short)ind2,clx - 1,cly + 5,true);
        }
        if(ammo < maxAmmo){
          GameScene.instance.assetSheet.drawFrame(g,(short)ind,clx + 7,cly + 3,true);
        }

      }
    }
  }
}
