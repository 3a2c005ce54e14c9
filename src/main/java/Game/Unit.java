package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * distance, lateralPos, speed and vertSpeed are 16.16 fixed point; ">> 16" gives pixels. carId must be
 * a valid rider index before update or draw.
 */
public final class Unit extends Actor {
	public byte state;
	public byte imageIndex;
	public byte mode;
	public byte modeTimer;
	public byte margin = 20;
	public byte carId = -1;
	public int speed = 0;
	public int vertSpeed = 0;
	public int energy = 0;
	public int bonus = 0;

	private static final byte[] frameOffsets = new byte[]{
			0, 13, 26, 39, 52, 0, 13, 26, 39, 52, 0
	};

	/* sprite rectangles: x, y, width, height */
	private static final byte[] spriteRects = new byte[]{
			0,  0,  18, 12,
			18, 0,  17, 12,
			35, 0,  17, 12,
			0,  14, 17, 12,
			17, 12, 17, 14,
			34, 13, 17, 14,
			0,  26, 17, 10,
			17, 26, 19, 12,
			36, 27, 17, 15,
			0,  37, 13, 23,
			13, 38, 15, 18,
			28, 42, 15, 13,
			0,  59, 41, 11,
			44, 46, 9,  24
	};

	public Unit() {
		margin = 20;
		state = 0;
		imageIndex = 0;
		mode = 0;
	}

	/**
	 * Advances the rider by one tick: speed, vertical drift, animation frame,
	 * distance, lateralPos and the slope under the rider.
	 */
	public final void update() {
		// 16384 adds 0.25 px/tick each tick, plus the riderSprint bonus scaled by 128.
		speed += 16384 + ( GameMain.riderSprint[carId] << 7 );

		int rnd = GameMain.random.nextInt();
		// randomly nudge the vertical speed
		if ( ( rnd & 7 ) == 0 )
			vertSpeed += ( rnd % 131072 );

		final int nextFrame;
		switch ( GameScreen.gameMode ) {
		case 2:
			// In game mode 2 the frame advances on roughly half the ticks.
			nextFrame = ( frame + ( rnd & 1 ) );
			break;
		default:
			nextFrame = ( frame + 1 );
		}
		frame = (byte) ( nextFrame % 3 );

		// 983040 is 15.0 px/tick; the top-speed bonus is scaled by 1024.
		int maxSpeed = 983040 + ( GameMain.riderEndurance[carId] << 10 );
		int speedLoss = speed >> 6;
		int traction = 0;
		// modeTimer counts down, and when it expires the mode falls back to 1.
		if ( modeTimer > 0 ) {
			modeTimer--;
			if ( modeTimer == 0 )
				mode = 1;
		}

		if ( mode == 3 || mode == 2 ) {
			// Modes 2 and 3 cut the drag 32 times and raise the cap by 2.0 px/tick.
			speedLoss >>= 5;
			maxSpeed += 131072;

			flags &= ~0x20000;
		}

		if ( mode == 5 ) {
			speedLoss >>= 6;
			maxSpeed += 131072;

			flags &= ~0x20000;
		}

		if ( mode == 4 ) {
			traction = speed >> 5;
		}

		if ( mode == 1 || mode == 0 ) {
			traction = speed >> 6;
		}

		if ( mode == 7 ) {
			if ( modeTimer > 50 ) {
				traction = speed >> 3; // slow down a bit
			} else if ( modeTimer > 40 ) {
				traction = speed >> 1; // slow down a lot
			} else {
				// stop
				speed = 0;
			}
		}

		if ( mode == 6 ) {
			if ( modeTimer > 55 ) {
				traction = speed >> 3; // slow down a bit
			} else if ( modeTimer > 50 ) {
				traction = speed >> 1; // slow down a lot
			} else {
				// stop
				speed = 0;
			}
		}

		// Slope is -1, 0 or 1. At speed 327680 (5.0 px/tick), speed >> 4 is 20480, added on a
		// slope of 1 and taken off on -1.
		speedLoss += ( speed >> 4 ) * slope;

		// While energy is at most 300012, this overrides the traction of every mode.
		if ( energy <= 300012 )
			traction = speed >> 3;

		// A speed of 0 set by modes 6 or 7 skips the clamps, so the minimum speed does not start
		// the rider again.
		if ( speed > 0 ) {
			speed -= speedLoss + traction;

			/* min speed */
			//make sure that the speed doesn't go too low
			final int minSpeed = 196608;
			// 196608 is 3.0 px/tick.
			if ( speed < minSpeed )
				speed = minSpeed;

			/* max speed */
			if ( speed > maxSpeed )
				speed = maxSpeed;

			// Applied after the cap, so the real cap is maxSpeed - margin * 8192; margin 20 takes
			// off 163840 (2.5 px/tick).
			final int roadMargin = margin << 13;
			if ( speed > maxSpeed - roadMargin )
				speed = maxSpeed - roadMargin;
		}
		// Loses a quarter per tick and snaps to 0 below 0.5 px/tick.
		vertSpeed -= vertSpeed >> 2;
		if ( Math.abs( vertSpeed ) < 32768 )
			vertSpeed = 0;

		if ( mode == 6 )
			vertSpeed = 0;

		if ( mode == 7 ) {
			vertSpeed = 0;
			// Mode 7 pushes the rider about 1.4 px down each tick.
			lateralPos += 92000;
		}

		distance += speed;
		lateralPos += vertSpeed;

		//get track segment
		int pos = activeView.segmentIndex( distance >> 16 );
		// The slope is taken after moving and used by the next update and by draw.
		slope = activeView.slopeAt( pos );

		// The lateralPos stays between 6 raw units and 56 px.
		int maxOffset = 56 << 16;
		if ( lateralPos < 6 ) {
			lateralPos = 6;
		}
		if ( lateralPos > maxOffset ) {
			lateralPos = maxOffset;
		}

		// 2143027200 is 32700 << 16; it leaves room to add any capped speed without passing
		// Integer.MAX_VALUE.
		int maxPosition = 2143027200;
		if ( distance > maxPosition ) {
			distance = maxPosition;
		}
	}


	/**
	 * Paints the rider at its track position.
	 * Shadow, wheels, frame layer and body sprites are chosen by the slope and the mode.
	 * The focused rider also gets a marker, the finish banner and, in mode 7, the aux image.
	 * @param g
	 * @see imageIndex
	 * @see frameOffsets
	 */
	public final void draw( Graphics g ) {
		int x = ( distance >> 16 ) - activeView.cameraX;
		int y = activeView.horizonY + activeView.relativeHeight( distance >> 16 ) + ( lateralPos >> 16 );

		// Drawing changes state here: mode 6 ends once the slope is not -1 while modeTimer is
		// above 57.
		if ( mode == 6 ) {
			if ( slope != -1 && modeTimer > 57 ) {
				mode = 1;
				modeTimer = 0;
			} else {

				//draw the wheels apart from the bike
				Image image = activeView.hudImages[12];
				// frameOffsets picks the wheel column of a 13 px cell for imageIndex; frame % 3
				// picks the row.
				byte wheelOffset = frameOffsets[this.imageIndex];
				g.setClip( x - 11, y - 24, 13, 13 );
				g.drawImage( image, x - 11 - wheelOffset, y - 24 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
				g.setClip( x + 9, y - 25, 13, 13 );
				g.drawImage( image, x + 9 - wheelOffset, y - 25 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );

				image = activeView.hudImages[10];
				g.setClip( x - 5, y - 21, 19, 15 );
				g.drawImage( image, x - 5 - 20, y - 21 - 87, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );

				/* draw falling cyclist (mode 6) */
				final int ix = spriteRects[( 12 << 2 ) + 0];
				// Entry n of spriteRects starts at n << 2.
				final int iy = spriteRects[( 12 << 2 ) + 1];
				final int iw = spriteRects[( 12 << 2 ) + 2];
				final int ih = spriteRects[( 12 << 2 ) + 3];
				image = activeView.hudImages[13]; // sprites
				g.setClip( x + 15, y - 15, iw, ih );
				g.drawImage( image, x + 15 - ix, y - 15 - iy, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
				if ( this.imageIndex != 0 ) {
					image = activeView.hudImages[this.imageIndex]; // cyclist
					g.setClip( x + 15, y - 15, iw, ih );
					g.drawImage( image, x + 15 - ix, y - 15 - iy, Graphics.TOP | Graphics.LEFT );
					g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
				}
				return;
			}
		}
		//mode 7 
		if ( mode == 7 && slope != 0 ) {
			mode = 1;
			modeTimer = 0;
		}

		boolean jump = false;
		if ( mode == 5 ) {
			jump = true;
		}

		/* bike shadow */
		Image image = activeView.hudImages[10];
		// Slope -1, 0 and 1 map to cases 0, 1 and 2; any other value draws no shadow.
		switch ( slope + 1 ) {
		case 0: // downhill
			g.setClip( x - 9, y - 4, 30, 8 );
			g.drawImage( image, x - 9 - 0, y - 4 - 78 - 26, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;
		case 1: // flat
			g.setClip( x - 9, y - 1, 30, 2 );
			g.drawImage( image, x - 9 - 0, y - 1 - 84 - 28, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;
		case 2: // uphill
			g.setClip( x - 9, y - 2, 30, 5 );
			g.drawImage( image, x - 9 - 0, y - 2 - 84 - 30, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;
		default:
			break;
		}

		/* draw wheels according to slope */
		image = activeView.hudImages[12]; // wheels
		byte wheelOffset = frameOffsets[this.imageIndex];
		//animate wheels depending on the slope (cases 0, 1 and 2)
		switch ( slope + 1 ) {
		case 0:
			/* rear wheel */
			g.setClip( x - 9, y - 15, 13, 13 );
			g.drawImage( image, x - 9 - wheelOffset, y - 15 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			/* front */
			g.setClip( x + 9, y - 10, 13, 13 );
			g.drawImage( image, x + 9 - wheelOffset, y - 10 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;

		case 1:
			/* rear wheel */
			g.setClip( x - 9, y - 13, 13, 13 );
			g.drawImage( image, x - 9 - wheelOffset, y - 13 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			/* front */
			g.setClip( x + 9, y - 13, 13, 13 );
			g.drawImage( image, x + 9 - wheelOffset, y - 13 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;

		case 2:
			/* rear wheel */
			g.setClip( x - 9, y - 11, 13, 13 );
			g.drawImage( image, x - 9 - wheelOffset, y - 11 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			/* front */
			g.setClip( x + 9, y - 15, 13, 13 );
			g.drawImage( image, x + 9 - wheelOffset, y - 15 - 13 * ( frame % 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;

		default:
			break;
		}

		/* draw frame layer according to slope */
		image = activeView.hudImages[10];
		switch ( slope + 1 ) {
		case 0:
			g.setClip( x - 5, y - 21, 20, 18 );
			g.drawImage( image, x - 5 - 20 * ( frame % 3 ), y - 21 - 0, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;

		case 1:
			if ( !jump ) {
				g.setClip( x - 4, y - 21, 20, 18 );
				g.drawImage( image, x - 4 - 20 * ( frame % 3 ), y - 21 - 17, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			} else { // jump
				g.setClip( x - 4, y - 20, 20, 18 );
				g.drawImage( image, x - 4 - 20 * ( frame % 3 ), y - 20 - 51, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			}
			break;

		case 2:
			g.setClip( x - 4, y - 20, 20, 18 );
			g.drawImage( image, x - 4 - 20 * ( frame % 3 ), y - 20 - 34, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			break;

		default:
			break;
		}

		int ind = slope + 1;
		byte offs = 0;

		/* draw body */
		//update ind and offs depending on mode
		if ( mode == 4 ) {
			ind = 7;
			offs = -4;
		}

		//finish line
		int distToFinish = ( activeView.finishOffset << 16 ) - distance;
		// 12500000 is about 190 px before the finish. There the focused rider with rank below 4
		// draws sprite 13 and returns, skipping the jump and crash bodies.
		if ( ( distToFinish ) < 12500000 && carId == RaceView.focusIndex && RaceView.playerRank < 4 ) {
			//Sprite rect drawing
			final byte iix = spriteRects[( 13 << 2 ) + 0];
			final byte iiy = spriteRects[( 13 << 2 ) + 1];
			final byte iiw = spriteRects[( 13 << 2 ) + 2];
			final byte iih = spriteRects[( 13 << 2 ) + 3];
			image = activeView.hudImages[13];
			g.setClip( x - 2, y + offs - 41, iiw, iih );
			g.drawImage( image, x - 2 - iix, y + offs - 41 - iiy, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			if ( this.imageIndex != 0 ) {
				image = activeView.hudImages[this.imageIndex];
				g.setClip( x - 2, y + offs - 41, iiw, iih );
				g.drawImage( image, x - 2 - iix, y + offs - 41 - iiy, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
			}

			/* marker above the focused rider */
			image = activeView.hudImages[11];
			g.drawImage( image, x + 2, y - 50, 0 );
			return;
		}

		if ( jump && mode != 4 ) {
			ind = 4;
			y -= 3;
			x += 1;
		}

		if ( mode == 7 && modeTimer > 25 ) {
			ind = 9; // crash frame	
			offs -= 17;
			x -= 2;
		}

		final byte ix = spriteRects[( ind << 2 ) + 0];
		final byte iy = spriteRects[( ind << 2 ) + 1];
		final byte w  = spriteRects[( ind << 2 ) + 2];
		final byte h  = spriteRects[( ind << 2 ) + 3];

		image = activeView.hudImages[13]; // sprites
		g.setClip( x, y + offs - 26, w, h );
		g.drawImage( image, x - ix, y + offs - 26 - iy, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );

		//draw cyclist details
		if ( this.imageIndex != 0 ) {
			image = activeView.hudImages[this.imageIndex]; // cyclist
			g.setClip( x, y + offs - 26, w, h );
			g.drawImage( image, x - ix, y + offs - 26 - iy, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );
		}

		if ( carId == RaceView.focusIndex ) {
			/* marker above the focused rider */
			if ( mode != 7 ) {
				image = activeView.hudImages[11];
				g.drawImage( image, x + 6, y - 36, 0 );
			}

			/* finish banner */
			if ( ( RaceView.terrainType == 2 || RaceView.terrainType == 3 ) && activeView.finishedFlag != 0 ) {
				if ( slope + 1 == 2 )
				{
					// On an uphill the banner slides back by 4 per frame down to 3; otherwise it
					// slides out up to 300.
					if ( activeView.bannerPhase < 64 ) {
						activeView.finishedFlag = 2;
					}

					g.setClip( x - 30 - activeView.bannerPhase, y - 40, 38, 41 );
					g.drawImage( activeView.bannerImage, x - 30 - activeView.bannerPhase - 38 * ( frame % 3 ),
							y - 40 - 0, Graphics.TOP | Graphics.LEFT );
					g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );

					if ( activeView.bannerPhase > 3 ) {
						activeView.bannerPhase -= 4;
					}
				} else {
					if ( activeView.bannerPhase < 300 ) {
						activeView.bannerPhase += 4;
						g.setClip( x - 30 - activeView.bannerPhase, y - 40, 38, 41 );
						g.drawImage( activeView.bannerImage, x - 30 - activeView.bannerPhase - 38 * ( frame % 3 ),
								y - 40 - 0, Graphics.TOP | Graphics.LEFT );
						g.setClip( 0, 0, GameMain.screenWidth, GameMain.screenHeight );

						// Once it has slid out to 120 after phase 2, the banner is stopped by
						// setting the phase to 300.
						if ( activeView.bannerPhase >= 120 && activeView.finishedFlag == 2 ) {
							activeView.finishedFlag = 0;
							activeView.bannerPhase = 300;
						}
					}
				}
			}
			if ( mode == 7 && modeTimer < 45 ) {
				/* horizontal distance of the aux image, by the mode timer */
				int p = ( 45 - modeTimer ) << 1;
				p -= 50;

				if ( modeTimer < 20 ) {
					p = 0;
				}

				if ( modeTimer < 10 ) {
					// This equals -((9 - modeTimer) << 2), for example -36 at modeTimer 0.
					p = 50 - ( 50 + ( ( 9 - modeTimer ) << 2 ) );
				}

				g.drawImage( activeView.auxImage, p, y - 21, 0 );
			}
		}
	}
}
