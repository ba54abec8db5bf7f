package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.TileMap;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.MapSprite;
import com.quarotix.j2me.games.engine.Listener;
import javax.microedition.lcdui.Font;

/**
 * Turn resolution, effect timers and damage share static state, so only one turn or effect can be
 * processed at a time.
 */
public final class FourthSealGame extends GameScene implements Runnable, Listener {
   protected static final char CHEAT_KEY = '4';
   protected static byte gameMode = 0;
   public static final short[] skillIcons = new short[]{21, 44, 124, 14};
   protected static int frameCount = 0;
   protected static short[][] itemTable = (short[][])null;
   protected static short[][][] bonusTable = (short[][][])null;
   protected static Level level = null;
   protected static TileMap tileMap = null;
   protected static SpriteNode hero = null;
   protected static byte[] equipSlots = new byte[3];
   protected static SpriteNode[] enemies = null;
   protected static SpriteNode target = null;
   protected static byte targetCount = 0;
   protected static short actionCode = -3;
   protected static boolean dialogOpen = false;
   protected static short[] attackResult = new short[2];
   protected static FourthSealGame instance = null;
   protected static long accumTime = 0L;
   protected static long elapsedTime = 0L;
   protected static long lastHitTime = 0L;
   protected static long lastChaseTime = 0L;
   protected static boolean actionFlag = false;
   protected static int[] savedCamera = new int[2];
   protected byte animState = 0;
   protected static TextGlyphs headerFont = null;
   protected static TextGlyphs bodyFont = null;
   protected static Font font = null;
   SegmentedBar bounds = null;
   protected static StringBuffer textBuffer = null;
   protected GameInput input = null;
   protected int screenHeight = 0;
   protected static short[] singleAction = new short[1];
   protected static short[] heroStats = new short[9];
   protected static short[] heroStatMap = null;
   protected static short[] targetStatMap = null;
   protected boolean waiting = false;
   protected static boolean levelUpPending = false;
   protected static boolean levelUpShown = false;
   private static boolean gameOver = false;
   private static boolean canSkip = false;
   protected static short chapterIndex = 0;
   protected static boolean musicMuted = false;
   private static ShortMultiMap deadMap = new ShortMultiMap();
   private static SpriteNode[] deadActors = null;
   private static byte deadCount = 0;
   private static boolean inBattle = false;
   private static boolean lowHealth = false;
   private static short[][] pendingEffects = (short[][])null;
   private static byte pendingCount = 0;
   private static short[][] activeSlots = (short[][])null;
   private static byte activeCount = 0;
   private static short[] recordBuffer = null;
   private static ShortMultiMap entityMap = null;
   protected static long[] cooldownTimes = null;
   protected static boolean damageBoost = false;
   protected static boolean midiLoaded = false;

   /**
    * This runs the hero's chosen action against the current targets. It returns true when the
    * costs could be paid and the action resolved. It returns false when a cost went below zero;
    * then no damage is done and pending timers are cancelled.
    */
   protected static boolean executeTurn() {
      Object unusedObject = null;
      short skill = actionCode;
      boolean nullifyDamage = false;
      boolean result = true;
      // The flag in data[9] is used up by this turn. Item skills cast while it was set deal 0
      // damage.
      if (hero.data[9] != 0) {
         hero.data[9] = 0;
         nullifyDamage = true;
      }

      short[] skills;
      if (dialogOpen) {
         // With the dialog open, the action code may combine with another into a single skill. A
         // value below -1 means several skills are used together.
         skill = resolveCombo(actionCode, (short)0);
         if (skill < -1) {
            skills = getComboSkills(actionCode);
         } else {
            skills = singleAction;
            singleAction[0] = skill;
         }
      } else {
         skills = singleAction;
         singleAction[0] = actionCode;
      }

      if (target != null) {
         getRelativeDirection(hero, target);
      }

      short[] heroData = hero.data;
      switch(getUnitField(skill, (short)3)) {
         case 0:
            targetCount = 1;
            enemies[0] = target;
            break;
         // Case 2 has no break, so it also gathers nearby units like case 3.
         case 2:
            {
               short previousState = hero.data[18];
            }
         case 3:
            collectNearby((short)1);
            break;
         default:
            break;
      }

      short manaCost = 0;
      short resourceCost = 0;
      pendingCount = 0;
      // skills 25 and 26 are paid from a second resource instead of going through applySkill
      boolean itemSkill = skill == 25 || skill == 26;
      if (!itemSkill) {
         applySkill(skill, true, (short)1);
      } else {
         // Item skill costs are paid once per target. Example: a cost of 5 with 3 targets takes
         // 15.
         for(int n = 0; n < targetCount; ++n) {
            manaCost += getUnitField(skill, (short)8);
            resourceCost += getUnitField(skill, (short)4);
         }

         hero.data[16] -= manaCost;
         hero.data[5] -= resourceCost;
      }

      // Either balance below zero skips the whole attack and goes to the refusal path below.
      if (hero.data[16] >= 0 && (!itemSkill || hero.data[5] >= 0)) {
         short heroAttack = heroData[1];
         short baseDamage = (short)randomInRange(heroStats[1], heroStats[2]);
         inBattle = true;
         instance.input.reset();
         short bonusDamage = 0;
         boolean allRanged = true;
         if (!itemSkill) {
            for(int n = 0; n < skills.length; ++n) {
               baseDamage += getUnitField(skills[n], (short)4);
               short minBonus = 0;
               short maxBonus = 0;
               short weaponType = getUnitField(skills[n], (short)7);
               if (weaponType != 2) {
                  allRanged = false;
               }

               // Weapon type 2 falls through to 1, so it adds the slot 1 bonus and the slot 2
               // bonus. Type 1 adds only the slot 2 bonus.
               switch(weaponType) {
                  case 2:
                     if (equipSlots[1] > -1) {
                        minBonus += itemTable[equipSlots[1]][1];
                        maxBonus += itemTable[equipSlots[1]][2];
                     }
                  case 1:
                     if (equipSlots[2] > -1) {
                        minBonus += itemTable[equipSlots[2]][1];
                        maxBonus += itemTable[equipSlots[2]][2];
                     }
                     break;
                  default:
                     break;
               }

               // The bonus is rolled separately for each combined skill and summed over all of
               // them.
               bonusDamage += randomInRange(minBonus, maxBonus);
            }
         }

         for(int n = 0; n < targetCount; ++n) {
            SpriteNode enemy = enemies[n];
            if (!itemSkill) {
               short enemyDefense = enemy.data[15];
               short enemyArmor = enemy.data[2];
               rollAttack(heroAttack, enemyDefense, bonusDamage, baseDamage, enemy.data[14], enemyArmor, attackResult);
               if (enemies[n].data[1] == 3 || enemies[n].data[1] == 4) {
                  // an enemy left with less than 20% of its base value runs away
                  int fleeThreshold = enemy.data[11] * 20 / 100;
                  int remaining = enemies[n].data[21] - attackResult[1];
                  if (remaining > 0 && remaining < fleeThreshold) {
                     enemies[n].moveTarget[0] = -1;
                     enemies[n].moveTarget[1] = -1;
                     enemies[n].data[0] = 6;
                     enemies[n].timer = System.currentTimeMillis();
                     // A fleeing enemy stops being the target, so later code does not aim at it.
                     if (enemies[n] == target) {
                        target = null;
                        setState((byte)0);
                     }
                  }
               }

               switch(attackResult[0]) {
                  case 0:
                  case 2:
                     addEffectSlot((short)(instance.input.getWidth() >> 1), (short)(instance.screenHeight - (instance.bounds.tileHeight << 1) - bodyFont.height), skillIcons[attackResult[0]], (short)0, (short)2);

                     // On a block or a miss, every active timed record gives back its two timer
                     // slots and is written back.
                     for(int k = 0; k < activeCount; ++k) {
                        short ownerId = activeSlots[k][1];
                        short slot = activeSlots[k][0];
                        short[] records = entityMap.getValues(ownerId);
                        int offset = slot * 11;
                        releaseSlot(records[offset + 8]);
                        releaseSlot(records[offset + 7]);
                        short recordType = records[offset + 3];
                        // A record flagged 1 at offset 9 of the next record is treated as linked.
                        // That linked record is marked with state 2.
                        if (records.length - 1 > offset + 11 && records[offset + 11 + 9] == 1) {
                           records[offset + 11 + 6] = 2;
                        }

                        saveRecord(records, ownerId, slot);
                     }
                     break;
                  case 1:
                     if (!applyDamage(enemies[n], attackResult[1])) {
                        // Slot 1 item 13 drains life only when every combined skill was ranged.
                        // The hero's health is capped at heroStats[0].
                        if (equipSlots[1] == 13 && allRanged) {
                           short drain = costOf((short)13, (short)4);
                           applyDamage(enemies[n], drain);
                           heroData[13] += drain;
                           if (heroData[13] > heroStats[0]) {
                              heroData[13] = heroStats[0];
                           }
                        }

                        if (enemy.data[1] == 0) {
                           addEffectSlot((short)(enemy.pos[0] - bodyFont.width - (short)tileMap.cameraOffset[0]), (short)(enemy.pos[1] - (short)enemy.sprite.yOffsets[enemy.row][enemy.col] - tileMap.cameraOffset[1] - (headerFont.height << 1)), (short)213, (short)0, (short)2);
                        }

                        for(int k = 0; k < activeCount; ++k) {
                           short ownerId = activeSlots[k][1];
                           short slot = activeSlots[k][0];
                           short kind = activeSlots[k][2];
                           // While an enemy is still alive, hitting it restarts its kind 1 records
                           // with fresh timer slots. This also applies to a linked record's slots
                           // that are in use.
                           if (ownerId == enemies[n].getId() && kind == 1 && enemies[n].data[21] > 0) {
                              short[] records = entityMap.getValues(ownerId);
                              int offset = slot * 11;
                              releaseSlot(records[offset + 8]);
                              records[offset + 8] = allocateSlot();
                              releaseSlot(records[offset + 7]);
                              records[offset + 7] = allocateSlot();
                              if (records.length - 1 > offset + 11 && records[offset + 11 + 9] == 1) {
                                 short linkedEnd = records[offset + 11 + 8];
                                 if (linkedEnd > -1) {
                                    releaseSlot(linkedEnd);
                                    records[offset + 11 + 8] = allocateSlot();
                                 }

                                 short linkedStart = records[offset + 11 + 7];
                                 if (linkedStart > -1) {
                                    releaseSlot(linkedStart);
                                    records[offset + 11 + 7] = allocateSlot();
                                 }
                              }
                           }
                        }
                     }
                     break;
                  default:
                     break;
               }
            } else {
               // The camera is saved before the item skill's hit, and the hit is timestamped.
               savedCamera[0] = ((TileMap)level.map).cameraOffset[0];
               savedCamera[1] = ((TileMap)level.map).cameraOffset[1];
               lastHitTime = System.currentTimeMillis();
               actionFlag = true;
               baseDamage = !nullifyDamage ? (short)(randomInRange(itemTable[14][1], itemTable[14][2]) * getUnitField(skill, (short)4)) : (short)0;
               applyDamage(enemies[n], baseDamage);
               if (enemies[n] != null) {
                  engage(enemies[n], enemies[n].data[0]);
                  short state = enemies[n].data[0];
                  // A struck enemy in any state other than 1, 3 or 4 is forced to data[0] = 0 and
                  // data[1] = 1, with data[26] at its largest short.
                  if (state != 1 && state != 3 && state != 4) {
                     enemies[n].data[0] = 0;
                     enemies[n].data[1] = 1;
                     enemies[n].data[26] = 32767;
                  }
               }
            }
         }

         // Effects queued during the turn are applied at once. They are aimed at the hero's side
         // only when the owner is the hero.
         for(int n = 0; n < pendingCount; ++n) {
            short stat = pendingEffects[n][0];
            short kind = pendingEffects[n][1];
            short amount = pendingEffects[n][2];
            short ownerId = pendingEffects[n][3];
            int side;
            if (ownerId == hero.getId()) {
               side = 0;
            } else {
               side = 2;
            }

            applyEffect(ownerId, 1, (short)-1, (short)-1, stat, amount, kind, (short)-1, (short)-1, (short)side);
         }

         collectNearby((short)-1);
         activeCount = 0;
         return result;
      }

      // On refusal, the failed balance is reset to 0 so that it does not stay negative.
      if (!itemSkill || manaCost > 0) {
         hero.data[16] = 0;
      }

      if (itemSkill && hero.data[5] < 0) {
         hero.data[5] = 0;
      }

      addEffectSlot((short)(instance.input.getWidth() >> 1), (short)(instance.screenHeight - (instance.bounds.tileHeight << 1) - bodyFont.height), (short)124, (short)0, (short)2);

      for(int k = 0; k < activeCount; ++k) {
         short ownerId = activeSlots[k][1];
         short slot = activeSlots[k][0];
         if (activeSlots[k][2] != 1) {
            short[] records = entityMap.getValues(ownerId);
            int offset = slot * 11;
            releaseSlot(records[offset + 8]);
            releaseSlot(records[offset + 7]);
            // Type 8 records undo their change by copying data[18] back into data[1] of their
            // owner.
            if (records[offset + 3] == 8) {
               SpriteNode owner = (SpriteNode)tileMap.getObject(ownerId);
               owner.data[1] = owner.data[18];
            } else if (records.length - 1 > offset + 11 && records[offset + 11 + 9] == 1) {
               records[offset + 11 + 6] = 2;
            }

            saveRecord(records, ownerId, slot);
         }
      }

      activeCount = 0;
      int unusedCounter = 0;
      return false;
   }

   /**
    * This copies one 11-short record through the shared recordBuffer, so the buffer is overwritten
    * on each call.
    */
   protected static void saveRecord(short[] records, short ownerId, short slot) {
      System.arraycopy(records, slot * 11, recordBuffer, 0, 11);
      entityMap.put(ownerId, recordBuffer);
   }

   /**
    * This applies one tick of a timed effect and returns true once the effect has ended. A
    * negative timerSlot means the effect has no duration: it ends at once and its amount is
    * applied a single time. With a timer, the amount is applied on each interval only when a
    * tickSlot exists, and on expiry only when applyOnExpire is 1.
    */
   protected static boolean applyEffect(short ownerId, int applyOnExpire, short timerSlot, short tickSlot, short stat, short amount, short kind, short duration, short interval, short side) {
      boolean expired = false;
      boolean apply = false;
      SpriteNode owner = (SpriteNode)tileMap.getObject(ownerId);
      int sign = 1;
      short[] data;
      short heroLevel;
      short statIndex;
      if (side == 0) {
         data = hero.data;
         heroLevel = data[12];
         statIndex = heroStatMap[stat];
      } else {
         // Effects on the enemy side need a current target; without one, nothing happens and false
         // is returned.
         if (target == null) {
            return false;
         }

         data = target.data;
         heroLevel = 0;
         statIndex = targetStatMap[stat];
      }

      // odd kinds are the negative variants of the even kind below them
      switch(kind) {
         case 1:
            sign = -1;
         case 0:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               // A negative change to stat 21 is routed through applyDamage, so kills and rewards
               // are still handled.
               if (sign == -1 && stat == 21) {
                  applyDamage(owner, amount);
               } else {
                  owner.data[stat] += amount * sign;
               }
            }
            break;
         case 3:
            sign = -1;
         case 2:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               if (side == 0) {
                  // On the hero side, the change is a percentage of the table value for the hero's
                  // level. Example: a table value of 200 with amount 10 gives +20.
                  data[stat] += bonusTable[0][statIndex][heroLevel] * amount * sign / 100;
                  break;
               }

               short change = (short)(data[statIndex] * amount * sign / 100);
               if (sign == -1 && stat == 21) {
                  applyDamage(target, change);
                  break;
               }

               data[stat] += change;
            }
            break;
         case 5:
            sign = -1;
         case 4:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               // Kinds 4 and 5 add a flat amount. For the hero they change heroStats rather than
               // the live data.
               short change = (short)(amount * sign);
               if (side == 0) {
                  heroStats[statIndex] += change;
                  break;
               }

               data[statIndex] += change;
            }
            break;
         case 7:
            sign = -1;
         case 6:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               if (side == 0) {
                  heroStats[stat] += bonusTable[0][statIndex][heroLevel] * amount * sign / 100;
                  break;
               }

               data[statIndex] += data[statIndex] * amount * sign / 100;
            }
            break;
         // Kind 8 shows its icon on each interval while it lasts. When it ends, it restores
         // data[1] from data[18] if applyOnExpire is 1.
         case 8:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot >= 0 && System.currentTimeMillis() - cooldownTimes[tickSlot] <= interval || tickSlot <= -1) {
                  break;
               }

               cooldownTimes[tickSlot] = System.currentTimeMillis();
               addEffectSlot((short)(owner.pos[0] - bodyFont.width - (short)tileMap.cameraOffset[0]), (short)(owner.pos[1] - (short)owner.sprite.yOffsets[owner.row][owner.col] - tileMap.cameraOffset[1] - (headerFont.height << 1)), (short)213, (short)0, (short)2);
               break;
            }

            if (applyOnExpire == 1) {
               owner.data[1] = owner.data[18];
            }

            expired = true;
            releaseSlot(timerSlot);
            releaseSlot(tickSlot);
            break;
         default:
            break;
      }

      return expired;
   }

   /**
    * Negative damage is ignored.
    */
   protected static void damageHero(short damage) {
      if (damage < 0) {
         return;
      }

      hero.data[13] -= damage;
      addEffectSlot((short)(hero.pos[0] - (short)tileMap.cameraOffset[0]), (short)(hero.pos[1] - (short)hero.sprite.yOffsets[hero.row][hero.col] - font.getHeight() - tileMap.cameraOffset[1]), damage, (short)0, (short)0);
      short health = hero.data[13];
      // Health below a quarter of the level's table value marks low health. Example: 200 gives 50.
      if (health < (short)(bonusTable[0][0][hero.data[12]] >> 2)) {
         lowHealth = true;
      }

      if (health < 1) {
         gameOver = true;
      } else if (gameMode == 6) {
         setState((byte)0);
         instance.changeState((byte)12);
      }
   }

   /**
    * This returns true when the victim dies. The steps are each wrapped separately, so that one
    * failing step does not stop the later ones.
    */
   protected static boolean applyDamage(SpriteNode victim, short damage) {
      boolean killed = false;

      try {
         if (hero.data[9] != 0) {
            damage = 0;
         }

         if (hasItemEffect((byte)3, (byte)5)) {
            // Item effect (3, 5) raises the damage by the percentage in skill 24's field 7.
            damage += getUnitField((short)24, (short)7) * damage / 100;
         }
      } catch (Exception e) {
      }

      try {
         // A negative damage value is neither shown nor subtracted.
         if (damage > -1) {
            addEffectSlot((short)(victim.pos[0] - (short)tileMap.cameraOffset[0]), (short)(victim.pos[1] - (short)victim.sprite.yOffsets[victim.row][victim.col] - (short)tileMap.cameraOffset[1]), damage, (short)0, (short)1);
            victim.data[21] -= damage;
         }
      } catch (Exception e) {
      }

      if (victim.data[21] < 1) {
         killed = true;

         try {
            if (victim == target) {
               target = null;
            }

            // A positive trigger opens that chapter. A negative trigger spawns from the trigger
            // with its sign removed.
            short trigger = victim.data[25];
            if (trigger > 0) {
               chapterIndex = trigger;
               instance.changeState((byte)29);
            } else if (trigger < 0) {
               spawnFromTrigger((short)(-trigger), true);
            }
         } catch (Exception e) {
         }

         try {
            // The map cell the victim covered gets back its saved tile. Where this is read from
            // depends on how the victim was placed.
            if (victim.placement != 0) {
               tileMap.cellValues[victim.cell[1]][victim.cell[0]] = victim.savedTile;
            } else {
               tileMap.cellValues[((MapSprite)victim).tilePos[1]][((MapSprite)victim).tilePos[0]] = victim.savedTile;
            }
         } catch (Exception e) {
         }

         try {
            victim.data[0] = 0;
            victim.placement = 0;
            // The dead actor is kept for a fade of 128 ms.
            deadActors[deadCount++] = victim;
            victim.timer = System.currentTimeMillis();
            victim.fadeDuration = 128L;
            deadMap.put(victim.getId(), victim);
         } catch (Exception e) {
         }

         clearRecords(victim.getId());

         try {
            hero.data[19] += victim.data[27];
            short heroLevel = hero.data[12];
            // Only one level-up can be pending at a time. The hero must strictly pass the next
            // level's threshold, and the top level never goes higher.
            if (!levelUpPending && heroLevel < bonusTable[0][9].length - 1 && hero.data[19] > bonusTable[0][9][heroLevel + 1]) {
               addEffectSlot((short)(hero.pos[0] - bodyFont.width - tileMap.cameraOffset[0]), (short)(hero.pos[1] - hero.sprite.yOffsets[hero.row][hero.col] - tileMap.cameraOffset[1]), (short)167, (short)0, (short)2);
               playMusic("/levelup.mid");
               midiLoaded = false;
               ++hero.data[12];
               levelUpPending = true;
               levelUpShown = false;
            }
         } catch (Exception e) {
         }
      }

      return killed;
   }

   // result[0]: 0 blocked, 1 hit (damage in result[1]), 2 missed
   protected static short rollAttack(short attack, short defense, short bonusDamage, short baseDamage, short evasion, short armor, short[] result) {
      // A higher attack or a lower defense moves both thresholds up, which gives more hits and
      // fewer misses.
      int missThreshold = attack - defense + 50;
      int hitThreshold = missThreshold - evasion;
      int roll = randomInRange(0, 100);
      // The blocked band is tested first, so a roll inside it never counts as a hit or a miss.
      if (roll < missThreshold + 1 && roll > hitThreshold - 1) {
         result[0] = 0;
      } else if (roll > missThreshold) {
         result[0] = 2;
      } else if (roll < hitThreshold) {
         result[0] = 1;
         result[1] = (short)(bonusDamage + baseDamage - armor);
         // Armor larger than the damage gives a hit of 0 rather than a negative one that would
         // heal.
         if (result[1] < 0) {
            result[1] = 0;
         }
      }

      return result[0];
   }

   private static final void clearRecords(short ownerId) {
      short[] records = entityMap.getValues(ownerId);
      if (records != null) {
         // Records are stored 11 shorts each; offsets 7 and 8 hold timer slots that must be given
         // back.
         int count = records.length / 11;
         int offset = 0;

         for(int n = 0; n < count; ++n) {
            short startSlot = records[offset + 7];
            short endSlot = records[offset + 8];
            offset += 11;
            releaseSlot(endSlot);
            releaseSlot(startSlot);
         }

         entityMap.removeKey(ownerId);
         Object unusedObject = null;
      }
   }

   protected static final short resolveAttack(SpriteNode attacker, short[] result) {
      short[] heroData = hero.data;
      short attack = attacker.data[3];
      short damage = (short)randomInRange(attacker.data[23], attacker.data[22]);
      short defense = hero.data[7];
      short armor = hero.data[0];
      short evasion = heroData[3];
      clearStatusFlag();
      if (damageBoost) {
         // The boost adds half the damage again. Example: 10 becomes 15.
         damage += damage >> 1;
      }

      rollAttack(attack, defense, (short)0, damage, evasion, armor, result);
      // In game mode 12, hits on the hero deal double damage.
      if (result[0] == 1 && gameMode == 12) {
         result[1] <<= 1;
      }

      return result[0];
   }
}
