import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	/***************************************************************************
	 * const
	 **************************************************************************/
	//settings
	private static final int SETTING_POINTS_MULT = 9;

	//target types
	private static final byte target_empty = 0;
	private static final byte target_moving = 1;
	private static final byte target_waiting = 2;
	private static final byte target_exploded = 3;
	private static final byte target_fading = 4;

	//unit types
	private static final byte unit_empty = 0;
	private static final byte unit_walking = 1;
	private static final byte unit_attacking = 2;
	private static final byte unit_hidden = 3;
	private static final byte unit_dying = 4;
	private static final byte unit_dying2 = 5;

	//game states
	private static final byte STATE_PLAY = 1;
	private static final byte STATE_ENDGAME = 3;

	/***************************************************************************
	 * static
	 **************************************************************************/
	private static int[] tileValues;

	private static int bufferOffset;

	private static int bufferLength;

	private static byte[] iendTag = "IEND".getBytes();

	private static byte[] idatTag = "IDAT".getBytes();

	private static byte[] scratchBuffer = new byte[84868];

	private static int num_colors;

	private static int cursorIndex;

	private static int CursorState_areTilesSelectable;

	private static Font largeFont = Font.getFont(64, 1, 16);

	private static Font smallFont = Font.getFont(0, 0, 8);

	private static int lastFontIndex = -1;

	private static int accumulatedDelta;

	private static int frameDelta;

	private static boolean blinkState;

	private static int lastBlinkTime;

	private static boolean musicEnabled;

	private static int cursorCell;

	private static int touchedX;

	private static int touchedY;

	private static int previousTime;

	private static int averageInterval;

	private static int[] hudValues = new int[4];

	private static byte[] settings;

	private static boolean[] keyDown = new boolean[132];

	private static Graphics graphics;

	private static int[] effectTimers;

	private static int rippleHead;

	private static int[] particleData;

	private static int particleHead;

	private static int particleLife;

	private static int[] dirtyFlags;

	private static int gravity;

	private static int nextSpawnTime;

	private static int[] enemySlots;

	private static int waveTimer;

	private static int spawnTimer;

	private static int cooldownUntil;

	private static int bonusCount;

	private static String message;

	private static int boardLeft;

	private static int gameState;

	private static int clockTime;
	
	private static void drawPointsPopup(int row, int col, int points) {
		
		// Apply points multiplier from settings
		if (settings[SETTING_POINTS_MULT] == 1) {
			// The multiplier setting raises points by half, for example 40 becomes 60, before the
			// width is measured, so clamping uses the width of the number actually shown.
			points = points * 150 / 100;
		}

		int x = boardLeft + 4 + col * 38 + 19;
		int y = 172 + row * 38;

		int halfWidth = measureNumber(points, 95) >> 1;

		// Clamp to screen
		if (x < boardLeft + 4 + halfWidth) x = boardLeft + 4 + halfWidth;
		// Keeps the centred number inside the 304-pixel-wide board that starts 4 pixels right of
		// boardLeft. y is clamped only at the top.
		if (x > boardLeft + 4 + 304 - halfWidth) x = boardLeft + 4 + 304 - halfWidth;
		if (y < 191) y = 191;

		// Convert to fixed-point ripple coordinates
		addRipple((x - boardLeft) * 262144 / 38, (y - 168) * 262144 / 38, points);
	}
	
	private static void addRipple(int x, int y, int value) {
		// Ripples are a ring of 12 records of 4 ints: x, y, value, expiry time. A 13th ripple
		// overwrites the oldest one.
		effectTimers[rippleHead * 4] = x;
		effectTimers[rippleHead * 4 + 1] = y;
		effectTimers[rippleHead * 4 + 2] = value;
		effectTimers[rippleHead * 4 + 3] = clockTime + 700;
		rippleHead++;
		if (rippleHead == 12) rippleHead = 0;
	}

	private static void drawRipples() {
		for (int i = 0; i < 12; i++) {
			if (effectTimers[i * 4 + 3] > clockTime) {
				int px = boardLeft + (effectTimers[i * 4] * 38 >> 18);
				int py = 168 + (effectTimers[i * 4 + 1] * 38 >> 18);
				drawNumber(effectTimers[i * 4 + 2], px, py, 3, 95);
			}
		}
		// Drawing the ripples may narrow the clip, so the full 360x640 screen clip is restored for
		// whatever is drawn next.
		setClip(0, 0, 360, 640);
	}
	
	private static void drawNumber(int value, int x, int y, int alignment, int sprBase) {
		int width = measureNumber(value, sprBase);
		
		// The alignment values match the Graphics anchor constants. Digits are drawn from the
		// right, least significant first, so x is first moved to the right edge: by half the width
		// for HCENTER anchors and by the full width for LEFT anchors.
		if (alignment == 1 || alignment == 33 || alignment == 17 || alignment == 3) {
			x += width >> 1;
		} else if (alignment == 4 || alignment == 36 || alignment == 20 || alignment == 6) {
			x += width;
		}
		
		int spacing;
		if (alignment == 2 || alignment == 3 || alignment == 6 || alignment == 10) {
			spacing = 10;
		} else if (alignment == 16 || alignment == 17 || alignment == 20 || alignment == 24) {
			spacing = 24;
		} else {
			spacing = 40;
		}
		
		// The do-while makes a value of 0 still draw one "0" digit. measureNumber uses the same
		// loop so that the widths agree.
		do {
			int digit = value % 10;
			value /= 10;
			drawSprite(sprBase + digit, x, y, spacing, 0);
			x -= getCharWidth(sprBase + digit);
		} while (value > 0);
	}
	
	private static int measureNumber(int value, int sprBase) {
		int width = 0;
		do {
			int digit = value % 10;
			value /= 10;
			width += getCharWidth(sprBase + digit);
		} while (value > 0);
		return width;
	}
	
	private static void initParticles() {
		if (particleData == null) {
			particleData = new int[160 * 6];
		}
		resetParticles();
	}
	
	private static void resetParticles() {
		particleHead = 0;
		for (int i = 0; i < 160; i++) {
			particleData[i * 6 + 5] = -1;
		}
	}
	
	private static void spawnParticles(int x, int y, int count, int maxLife, int type) {
		while (count-- > 0) {
			int i = particleHead;
			
			// Convert screen position to fixed-point particle position
			particleData[i * 6] = (x - boardLeft) * 262144 / 38;
			particleData[i * 6 + 1] = (y - 168) * 262144 / 38;
			particleData[i * 6 + 5] = accumulatedDelta + maxLife;
			
			int radius = 400 - (nextRandom() % 150);
			int xCenter;
			// Types 1 and 4 narrow the sideways spread to three quarters of the radius, so these
			// bursts lean more vertical.
			if (type == 1 || type == 4) {
				xCenter = nextRandom() % (radius * 3 / 4);
			} else {
				xCenter = nextRandom() % radius;
			}
			
			int val = radius * radius - xCenter * xCenter;
			// The guess starts at val, and a zero guess is bumped to 1 so the division below
			// cannot divide by zero (this happens when xCenter equals radius).
			int guess = val;
			int sqrtResult;
			// Integer square root of (val << 8) by Newton's method
			while (true) {
				if (guess == 0) {
					guess = 1;
				}
				// The root is taken of val << 8, so the result is sqrt(val) scaled by 16. For
				// example, with radius 400 and xCenter 0: val = 160000, val << 8 = 40960000, the
				// root is 6400, and 6400 >> 4 = 400. The loop stops once a step changes the guess
				// by less than 256.
				sqrtResult = (guess + (val << 8) / guess) >> 1;
				if (guess - sqrtResult < 256 && sqrtResult - guess < 256) {
					break;
				}
				guess = sqrtResult;
			}
			int distFixed = sqrtResult;
			// The >> 4 removes the x16 scale added by the << 8, so dist is in the same units as
			// xCenter, and xCenter² + dist² is roughly radius².
			int dist = distFixed >> 4;
			
			int r = nextRandom();
			if (type == 2) {
				particleData[i * 6 + 2] = -xCenter;
			} else if (type == 3) {
				particleData[i * 6 + 2] = xCenter;
			} else {
				particleData[i * 6 + 2] = ((r & 1) == 0) ? xCenter : -xCenter;
			}
			
			if (type == 1) {
				particleData[i * 6 + 3] = -dist;
			} else if (type == 4) {
				particleData[i * 6 + 3] = dist;
			} else {
				particleData[i * 6 + 3] = ((r & 2) == 0) ? dist : -dist;
			}
			
			int colorChoice = nextRandom() % 3;
			if (colorChoice == 0) {
				particleData[i * 6 + 4] = 0xDCB017;
			} else if (colorChoice == 1) {
				particleData[i * 6 + 4] = 0xCFB866;
			} else {
				particleData[i * 6 + 4] = 0xCA9600;
			}
			
			// The particle pool is a ring of 160 records. When it is full, the oldest particle is
			// overwritten instead of the spawn being dropped.
			particleHead++;
			if (particleHead >= 160) {
				particleHead = 0;
			}
			// There is one shared lifetime for all particles. drawParticles uses half of it to
			// choose the small dot, so the latest spawn call sets it for every live particle.
			particleLife = maxLife;
		}
	}
	
	private static void drawParticles() {
		for (int i = 0; i < 160; i++) {
			// A life value of -1 marks a free record. resetParticles sets it, and nothing else in
			// this class sets it back to -1.
			if (particleData[i * 6 + 5] != -1) {
				int px = boardLeft + (particleData[i * 6] * 38 >> 18);
				int py = 168 + (particleData[i * 6 + 1] * 38 >> 18);
				graphics.setColor(particleData[i * 6 + 4]);
				// In the second half of its life, a particle is drawn 1x1 instead of 2x2.
				if (particleData[i * 6 + 5] - accumulatedDelta < particleLife >> 1) {
					graphics.fillRect(px, py, 1, 1);
				} else {
					graphics.fillRect(px, py, 2, 2);
				}
			}
		}
	}
	
	private static void initTargets() {
		gravity = 2;
		if (dirtyFlags == null) {
			// Each target is a record of 10 ints: [0] state, [1] x, [2] y, [3] sprite, [4] base x,
			// [5] resting y, [6] x speed, [7] y speed, [8] landing time, [9] copy of the sprite.
			dirtyFlags = new int[36 * 10];
		}
		
		for (int i = 0; i < 4; i++) {
			dirtyFlags[i * 10] = target_empty;
			dirtyFlags[i * 10 + 5] = 2214426;
		}
		
		int row = 0;
		// Targets 4 to 35 rest two to a row, with each row one pixel lower, starting 593 pixels
		// down the screen. Targets 0 to 3 share one fixed resting y.
		for (int i = 4; i < 36; i++) {
			dirtyFlags[i * 10] = target_empty;
			dirtyFlags[i * 10 + 5] = (row + 593 - 168) * 262144 / 38;
			dirtyFlags[i * 10 + 3] = (nextRandom() & 1) == 1 ? 20 : 19;
			dirtyFlags[i * 10 + 9] = dirtyFlags[i * 10 + 3];
			if ((i + 1) % 2 == 0) {
				row++;
			}
		}
	}
	
	private static void updateTargets() {
		int dt = frameDelta;
		
		for (int i = 0; i < 36; i++) {
			int state = dirtyFlags[i * 10];
			if (state == target_moving) {
				int vx = dirtyFlags[i * 10 + 6] * dt;
				// This is constant-acceleration motion: distance = v*dt + g*dt²/2. The speed is
				// updated only afterwards, so the step uses the speed from the start of the frame.
				int vy = dirtyFlags[i * 10 + 7] * dt + gravity * dt * dt / 2;
				
				dirtyFlags[i * 10 + 1] += vx;
				dirtyFlags[i * 10 + 2] += vy;
				dirtyFlags[i * 10 + 7] += gravity * dt;
				
				// Landing snaps y to the resting height, so the target never sinks below it.
				if (dirtyFlags[i * 10 + 2] >= dirtyFlags[i * 10 + 5]) {
					dirtyFlags[i * 10 + 2] = dirtyFlags[i * 10 + 5];
					dirtyFlags[i * 10] = target_waiting;
					dirtyFlags[i * 10 + 8] = accumulatedDelta;
					
					if (gameState == STATE_PLAY && i >= 4 && accumulatedDelta > nextSpawnTime) {
						boolean hasActiveBonus = bonusCount != 0 && message != null;
						if (!hasActiveBonus) {
							nextSpawnTime = accumulatedDelta + 1000;
						}
					}
					
					if (i >= 4) {
						spawnParticles(boardLeft + (dirtyFlags[i * 10 + 1] * 38 >> 18), 
								168 + (dirtyFlags[i * 10 + 2] * 38 >> 18), 10, 500, 1);
					}
				}
			} else if (state == target_waiting) {
				// A landed target in slots 4 and up disappears 10 seconds after landing, with a
				// particle burst.
				if (i >= 4 && accumulatedDelta > dirtyFlags[i * 10 + 8] + 10000) {
					spawnParticles(boardLeft + (dirtyFlags[i * 10 + 1] * 38 >> 18), 
							168 + (dirtyFlags[i * 10 + 2] * 38 >> 18), 10, 500, 1);
					if (i >= 0) {
						dirtyFlags[i * 10] = target_empty;
					}
				}
			}
		}
	}
	
	private static int findWaitingTarget(int yFilter) {
		for (int i = 0; i < 36; i++) {
			if (dirtyFlags[i * 10] == target_waiting) {
				if (yFilter == -1 || 
					(dirtyFlags[i * 10 + 2] >= yFilter - 6898 && 
					 dirtyFlags[i * 10 + 2] <= yFilter + 6898)) {
					dirtyFlags[i * 10] = target_exploded;
					return i;
				}
			}
		}
		return -1;
	}
	
	private static int findFreeTarget() {
		for (int i = 4; i < 36; i++) {
			if (dirtyFlags[i * 10] == target_empty) {
				return i;
			}
		}
		return -1;
	}
	
	private static void initUnits() {
		if (enemySlots == null) {
			// There are 14 unit records of 8 ints: [0] x, [1] y, [2] destination x, [3] signed
			// speed, [4] frame, [5] next frame time, [6] target index or -1, [7] state. Slots 0 to
			// 11 are side 0 and slots 12 and 13 are side 1.
			enemySlots = new int[7 * 16];
		}
		
		for (int i = 0; i < 14; i++) {
			enemySlots[i * 8 + 7] = unit_empty;
			enemySlots[i * 8] = (-16 - boardLeft) * 262144 / 38;
			enemySlots[i * 8 + 6] = -1;
			enemySlots[i * 8 + 5] = 0;
		}
		
		spawnTimer = 0;
		waveTimer = 0;
		cooldownUntil = 0;
	}
	
	private static int findFreeUnit(int side) {
		for (int i = 0; i < 12; i++) {
			if (enemySlots[i * 8 + 7] == unit_empty) {
				return i;
			}
		}
		return -1;
	}
	
	private static int findUnitSlot(int side, int y) {
		if (side == 0) {
			int py = 168 + (y * 38 >> 18);
			for (int i = 0; i < 12; i++) {
				if (enemySlots[i * 8 + 7] == unit_empty) {
					return i;
				}
				if (enemySlots[i * 8 + 7] == unit_hidden) {
					int diff = py - (168 + (enemySlots[i * 8 + 1] * 38 >> 18));
					if (diff >= -1 && diff <= 1) {
						return i;
					}
				}
			}
		} else {
			for (int i = 12; i < 14; i++) {
				if (enemySlots[i * 8 + 7] != unit_walking && enemySlots[i * 8 + 7] != unit_attacking) {
					return i;
				}
			}
		}
		return -1;
	}
	
	private static void assignTarget(int slot, int targetIdx) {
		if (slot < 0) return;
		
		enemySlots[slot * 8 + 6] = targetIdx;
		enemySlots[slot * 8 + 4] = 7;
		enemySlots[slot * 8 + 1] = dirtyFlags[targetIdx * 10 + 5];
		enemySlots[slot * 8 + 7] = unit_walking;
		enemySlots[slot * 8 + 5] = accumulatedDelta;
		
		int targetX = dirtyFlags[targetIdx * 10 + 4] + (getCharWidth(dirtyFlags[targetIdx * 10 + 3]) * 6898 >> 1);
		// 82782 and 68985 are about 12 and 10 cells of fixed-point offset from the target's
		// centre.
		int startX = (slot >= 0 && slot < 12 && dirtyFlags[targetIdx * 10 + 3] != 20) 
				? targetX - 82782 : targetX - 68985;
		
		moveUnitTo(slot, startX, 180);
	}
	
	private static void updateUnits() {
		spawnTimer += frameDelta;
		waveTimer += frameDelta;
		
		boolean canSpawn = spawnTimer > 4000;
		boolean canWave = accumulatedDelta > cooldownUntil;
		int activeCount = 0;
		
		for (int i = 0; i < 14; i++) {
			if (enemySlots[i * 8 + 7] == unit_empty) continue;
			
			activeCount++;
			
			if (accumulatedDelta > enemySlots[i * 8 + 5]) {
				int frame = enemySlots[i * 8 + 4];
				int targetIdx = enemySlots[i * 8 + 6];
				
				switch (enemySlots[i * 8 + 7]) {
				case unit_walking:
				case unit_hidden:
					// Frame 6 is held without animating. Otherwise walking and hidden units cycle
					// frames 7 to 10, and attacking units cycle frames 11 to 14, once every 100
					// ms.
					if (frame != 6 && ++frame > 10) {
						frame = 7;
					}
					break;
					
				case unit_attacking:
					if (frame != 6 && ++frame > 14) {
						frame = 11;
					}
					break;
					
				case unit_dying:
					dirtyFlags[targetIdx * 10] = target_fading;
					enemySlots[i * 8 + 7] = unit_dying2;
					break;
					
				case unit_dying2:
					enemySlots[i * 8 + 7] = unit_attacking;
					scheduleRetreat(i, 200);
					break;
				}
				
				enemySlots[i * 8 + 4] = frame;
				enemySlots[i * 8 + 5] = accumulatedDelta + 100;
			}
			
			if (enemySlots[i * 8 + 3] != 0) {
				int dx = enemySlots[i * 8 + 3] * frameDelta;
				enemySlots[i * 8] += dx;
				
				if (enemySlots[i * 8 + 7] == unit_attacking && enemySlots[i * 8 + 6] >= 0) {
					// An attacking unit carries its target, so the target's x moves by the same
					// step.
					dirtyFlags[enemySlots[i * 8 + 6] * 10 + 1] += dx;
					dirtyFlags[enemySlots[i * 8 + 6] * 10 + 2] = dirtyFlags[enemySlots[i * 8 + 6] * 10 + 2];
				}
				
				boolean reachTarget = enemySlots[i * 8 + 3] > 0 && enemySlots[i * 8] >= enemySlots[i * 8 + 2]
				|| enemySlots[i * 8 + 3] < 0 && enemySlots[i * 8] <= enemySlots[i * 8 + 2];
				
				if (reachTarget) {
					enemySlots[i * 8] = enemySlots[i * 8 + 2];
					
					if (enemySlots[i * 8 + 7] == unit_walking) {
						if (i >= 0 && i < 12) {
							// A speed within -1..1 is the slow step set by scheduleAdvance and
							// scheduleRetreat, so an arrival at that speed counts as the end of a
							// pause rather than a real move.
							if (isStalled(i)) {
								enemySlots[i * 8 + 7] = unit_dying;
								if (enemySlots[i * 8 + 3] > 0) {
									scheduleAdvance(i, 300);
								} else {
									scheduleRetreat(i, 300);
								}
								enemySlots[i * 8 + 4] = 226;
								enemySlots[i * 8 + 5] = accumulatedDelta + 100;
							} else if (enemySlots[i * 8 + 3] > 0) {
								scheduleAdvance(i, 300);
							} else {
								scheduleRetreat(i, 300);
							}
						} else {
							enemySlots[i * 8 + 7] = unit_attacking;
							if (enemySlots[i * 8 + 3] > 0) {
								scheduleAdvance(i, 300);
							} else {
								scheduleRetreat(i, 300);
							}
						}
					} else if (enemySlots[i * 8 + 7] == unit_attacking) {
						if (isStalled(i)) {
							if (i >= 0 && i < 12) {
								parkUnit(i, (-16 - boardLeft) * 262144 / 38, 180);
							} else {
								moveUnitTo(i, (-16 - boardLeft) * 262144 / 38, 150);
								enemySlots[i * 8 + 4] = 11;
							}
						} else {
							// Reset slot
							enemySlots[i * 8 + 7] = unit_empty;
							if (enemySlots[i * 8 + 6] >= 0) {
								dirtyFlags[enemySlots[i * 8 + 6] * 10] = target_empty;
							}
							enemySlots[i * 8 + 6] = -1;
						}
					} else if (enemySlots[i * 8 + 7] == unit_hidden) {
						int waitingTarget = findWaitingTarget(enemySlots[i * 8 + 1]);
						if (waitingTarget >= 0) {
							assignTarget(i, waitingTarget);
						} else if (isStalled(i)) {
							moveUnitTo(i, (nextRandom() % 376 - boardLeft) * 262144 / 38, 120);
						} else if ((nextRandom() & 1) == 0) {
							scheduleAdvance(i, 2000 + nextRandom() % 2000);
						} else {
							scheduleRetreat(i, 2000 + nextRandom() % 2000);
						}
					}
				}
			}
		}
		
		if (gameState == STATE_PLAY) {
			if (waveTimer > 1700) {
				int newTarget = findWaitingTarget(-1);
				if (newTarget >= 0) {
					spawnTimer = 0;
					int unitSlot = findUnitSlot(newTarget >= 4 ? 0 : 1, 
							dirtyFlags[newTarget * 10 + 5]);
					assignTarget(unitSlot, newTarget);
				}
				// A random negative restart makes the next wave come 1700 to about 2550 ms later.
				waveTimer = -(nextRandom() % 850);
			} else {
				boolean spawnUnit = (activeCount == 0) || 
					(canSpawn && activeCount < 3);
				
				if (spawnUnit) {
					int newUnit = findFreeUnit(0);
					if (newUnit >= 0) {
						if ((nextRandom() & 3) == 1) {
							enemySlots[newUnit * 8] = (360 - boardLeft) * 262144 / 38;
						} else {
							enemySlots[newUnit * 8] = (-16 - boardLeft) * 262144 / 38;
						}
						enemySlots[newUnit * 8 + 7] = unit_hidden;
						enemySlots[newUnit * 8 + 1] = 
							(593 + nextRandom() % 15 - 168) * 262144 / 38;
						
						moveUnitTo(newUnit, (nextRandom() % 233 + 105 - boardLeft) 
								* 262144 / 38, 120);
					}
					spawnTimer = nextRandom() % 1000;
				}
			}
		} else if (canWave && activeCount > 0 && gameState == STATE_ENDGAME) {
			for (int i = 0; i < 12; i++) {
				if (enemySlots[i * 8 + 7] != unit_empty) {
					// In the end game, one unit per 250 ms is cleared, and each unit past x 70
					// adds 200 progress with a ripple and a burst.
					if (enemySlots[i * 8] > 70) {
						addProgress(200);
						addRipple(enemySlots[i * 8] + 131072, 
								enemySlots[i * 8 + 1] - 262144, 200);
						spawnParticles(boardLeft + (enemySlots[i * 8] * 38 >> 18), 
								168 + (enemySlots[i * 8 + 1] * 38 >> 18) - 
								((glyphHeight(enemySlots[i * 8 + 4])) >> 1), 20, 600, 0);
					}
					
					enemySlots[i * 8 + 7] = unit_empty;
					enemySlots[i * 8] = (-16 - boardLeft) * 262144 / 38;
					cooldownUntil = accumulatedDelta + 250;
					break;
				}
			}
		}
	}
	
	private static void scheduleRetreat(int i, int distance) {
		// scheduleRetreat keeps the unit's current direction and scheduleAdvance reverses it. Both
		// set the speed to 1 and freeze the frame at 6 for the pause.
		int dir = enemySlots[i * 8 + 3] > 0 ? 1 : -1;
		enemySlots[i * 8 + 3] = dir;
		enemySlots[i * 8 + 2] = enemySlots[i * 8] + dir * distance;
		enemySlots[i * 8 + 4] = 6;
		enemySlots[i * 8 + 5] = accumulatedDelta + distance * 2;
	}
	
	private static void scheduleAdvance(int i, int distance) {
		int dir = enemySlots[i * 8 + 3] > 0 ? -1 : 1;
		enemySlots[i * 8 + 3] = dir;
		enemySlots[i * 8 + 2] = enemySlots[i * 8] + dir * distance;
		enemySlots[i * 8 + 4] = 6;
	}
	
	private static boolean isStalled(int i) {
		return enemySlots[i * 8 + 3] >= -1 && enemySlots[i * 8 + 3] <= 1;
	}
	
	private static void parkUnit(int i, int x, int speed) {
		moveUnitTo(i, x, speed);
		enemySlots[i * 8 + 4] = 11;
		int targetIdx = enemySlots[i * 8 + 6];
		// The unit must hold a valid target index here, because targetIdx is used without a check
		// for -1.
		dirtyFlags[targetIdx * 10] = target_fading;
	}
	
	private static void moveUnitTo(int i, int x, int speed) {
		if (speed < 0) {
			speed = -speed;
		}
		enemySlots[i * 8 + 2] = x;
		// The sign of the speed comes from which side the destination lies on. A destination equal
		// to the current x gives a negative speed.
		if (enemySlots[i * 8 + 2] > enemySlots[i * 8]) {
			enemySlots[i * 8 + 3] = speed;
		} else {
			enemySlots[i * 8 + 3] = -speed;
		}
		enemySlots[i * 8 + 4] = 7;
		enemySlots[i * 8 + 5] = accumulatedDelta;
	}
}
