/*
 * Models one game object whose numeric type selects how it moves, reacts to contacts, animates and
 * paints. Speeds are kept as non-negative magnitudes in 1/4096-pixel units, and the facingLeft and
 * facingUp flags give their direction. moveStep saves the previous position, state and facing,
 * then follows a waypoint path, aims a beam or integrates velocity. onCollision and hitTile record
 * contacts in inputFlags and snap positions; update reads those flags to run the per-type state
 * machines, animation and spawning, marks changed rectangles through Screen.markDirty and zeroes
 * inputFlags. parent and nextSibling link sprites into chains and rings whose meaning depends on
 * type, and level counters, tile lookups and sounds go through LevelScene and EventSink.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	public boolean 					active;
	public boolean					visible;
	/**
	 * Meaning depends on type. For most types update sets it true while an active sprite overlaps
	 * the panel and false once it leaves, and clearing it forces the next update to remark its
	 * rectangle. For type 128 it instead means not yet triggered, and the redraw step leaves it
	 * alone.
	 */
	public boolean					dirty;

	public int 						posX;
	public int 						posY;
	/**
	 * Copied from posX and posY at the start of moveStep; update compares against them to detect
	 * movement and erase the old rectangle.
	 */
	public int 						lastPosX;
	public int 						lastPosY;
	public int 						width;
	public int 						height;
	public int 						reducedHeight;
	/**
	 * Velocities are magnitudes and these flags give their sign: moveStep subtracts whole pixels
	 * from posX when facingLeft is set, and adds them to posY when facingUp is set, so facingUp
	 * means moving toward larger y.
	 */
	public boolean 					facingLeft;
	public boolean 					facingUp;
	public boolean 					lastFacingLeft;
	/**
	 * Units are 1/4096 pixel per second: moveStep adds velX*elapsed_ms/1000 to fracX and moves one
	 * pixel per 4096. Example: 819200 over a 50 ms tick adds 40960, which is 10 pixels.
	 */
	public int 						velX;
	public int 						velY;
	/**
	 * Sub-pixel remainder, kept below 4096 by moveStep; type 4096 reuses fracX as its beam angle
	 * in degrees times 4096.
	 */
	public int 						fracX;
	public int 						fracY;

	public int 						state;
	public int 						lastState;
	/**
	 * hitTile ORs in the touching side and onCollision sets 1 or the side; update reads the bits
	 * and zeroes the field before its normal return, so each contact counts for one update.
	 */
	public int 						inputFlags;
	/**
	 * Target depends on type: the sprite a homing or beam type follows, the owner a particle
	 * reports to, or the next member of a trigger ring that is walked until it comes back to the
	 * start.
	 */
	public Sprite					parent;
	public Sprite					nextSibling;
	/**
	 * Per-type slots with no shared layout; the constructor leaves it null, so any type that
	 * indexes it needs it set before moveStep, update or draw runs.
	 */
	public int[]					params;

	public int						pathCount;
	/**
	 * For path types, the waypoint being travelled to, with lastPathIndex the one just left. The
	 * type 1 blink reads it as a timestamp, and particles in stages above 0 keep their
	 * panel-relative x here and y in lastPathIndex.
	 */
	public int						pathIndex;
	public int						lastPathIndex;
	public int[]					pathX;
	public int[]					pathY;
	/**
	 * segmentTimes[i] is the travel time from waypoint i to i+1, used in both directions;
	 * pauseTimes[i] is the wait at waypoint i before departing.
	 */
	public int[]					segmentTimes;
	public int[]					pauseTimes;

	/**
	 * For type 1, update sets it for the hidden half of a timed flash and draw skips the sprite
	 * while it is set. For path types it selects a wrap-around waypoint order. For type 16384 it
	 * records that the one mid-flight turn has happened.
	 */
	public boolean					blinking;

	/**
	 * Type 1 state s shows frames from stateFrames[s] up to, but not including, stateFrames[s+1];
	 * for example state 1 uses frames 3 to 10 and state 4 has only frame 15, so valid states run
	 * from 0 to 6.
	 */
	public static final int[]		stateFrames =
	{0, 3, 11, 13, 15, 16, 20, 23};

	public int						frame;
	public int						type;
	/**
	 * Start of the current state or timer, in dispatch_time units. Type 128 treats 0 as not
	 * started, and particles set it in the future as a start delay.
	 */
	public int						stateTime;
	public int						lastTime;
	public int						frameCount;
	private Image					image;
	private Image[] 				frames;
	/**
	 * Backwards animation for type 1, the return leg along the path for path types, and negative
	 * sweep direction for type 4096.
	 */
	private boolean 				reverse;

	/**
	 * J2ME-safe integer sine table.
	 *
	 * Values are scaled by 4096.
	 * Angle index is degrees: 0..359.
	 */
	public static final int[]		sinTable =
	{
		0, 71, 142, 214, 285, 356, 428, 499,
		570, 640, 711, 781, 851, 921, 990, 1060,
		1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600,
		1665, 1731, 1795, 1859, 1922, 1985, 2048, 2109,
		2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577,
		2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995,
		3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355,
		3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649,
		3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872,
		3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
		4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090,
		4093, 4095, 4096, 4095, 4093, 4090, 4086, 4080,
		4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991,
		3974, 3956, 3937, 3917, 3895, 3872, 3848, 3823,
		3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582,
		3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271,
		3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896,
		2845, 2793, 2740, 2687, 2632, 2577, 2521, 2465,
		2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985,
		1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467,
		1400, 1333, 1265, 1197, 1129, 1060, 990, 921,
		851, 781, 711, 640, 570, 499, 428, 356,
		285, 214, 142, 71,
		0, -71, -142, -214, -285, -356, -428, -499,
		-570, -640, -711, -781, -851, -921, -990, -1060,
		-1129, -1197, -1265, -1333, -1400, -1467, -1534, -1600,
		-1665, -1731, -1795, -1859, -1922, -1985, -2048, -2109,
		-2170, -2230, -2290, -2349, -2407, -2465, -2521, -2577,
		-2632, -2687, -2740, -2793, -2845, -2896, -2946, -2995,
		-3043, -3091, -3137, -3183, -3227, -3271, -3313, -3355,
		-3395, -3435, -3473, -3510, -3547, -3582, -3616, -3649,
		-3681, -3712, -3741, -3770, -3797, -3823, -3848, -3872,
		-3895, -3917, -3937, -3956, -3974, -3991, -4006, -4020,
		-4033, -4045, -4056, -4065, -4073, -4080, -4086, -4090,
		-4093, -4095, -4096, -4095, -4093, -4090, -4086, -4080,
		-4073, -4065, -4056, -4045, -4033, -4020, -4006, -3991,
		-3974, -3956, -3937, -3917, -3895, -3872, -3848, -3823,
		-3797, -3770, -3741, -3712, -3681, -3649, -3616, -3582,
		-3547, -3510, -3473, -3435, -3395, -3355, -3313, -3271,
		-3227, -3183, -3137, -3091, -3043, -2995, -2946, -2896,
		-2845, -2793, -2740, -2687, -2632, -2577, -2521, -2465,
		-2407, -2349, -2290, -2230, -2170, -2109, -2048, -1985,
		-1922, -1859, -1795, -1731, -1665, -1600, -1534, -1467,
		-1400, -1333, -1265, -1197, -1129, -1060, -990, -921,
		-851, -781, -711, -640, -570, -499, -428, -356,
		-285, -214, -142, -71
	};

	/**
	 * Starts active, visible and dirty, so the first update repaints it; params, path arrays and
	 * frames stay null for the caller to fill in.
	 */
	public Sprite(int type)
	{
		this.type = type;
		active = true;
		visible = true;
		dirty = true;
	}

	/**
	 * One image goes into image and sets the size and frameCount 1. Several go into frames, and
	 * their size is taken from the first only when no single image was set earlier, since draw
	 * prefers image. null clears both references but keeps width, height and frameCount.
	 */
	public final void setFrames(Image[] frames)
	{
		if (frames == null)
		{
			image = null;
			this.frames = null;
		}
		else if (frames.length == 1)
		{
			image = frames[0];
			width = frames[0].getWidth();
			height = frames[0].getHeight();
			frameCount = 1;
		}
		else
		{
			this.frames = frames;
			frameCount = frames.length;

			if (image == null)
			{
				width = frames[0].getWidth();
				height = frames[0].getHeight();
			}
		}
	}

	/**
	 * Draws type 64 as a stack of tiles and type 4096 as a coloured line from params[0],params[1]
	 * to params[2],params[3]. Any other type is drawn from its image or its current frame at posX,
	 * posY with anchor 20, which is Graphics.TOP|Graphics.LEFT.
	 */
	public final void draw
	(
		Graphics g,
		int cx,
		int cy,
		int cw,
		int ch
	)
	{
		if (type == 64)
		{
			int x = params[0];
			int y = params[1];
			int yl;

			// Tiles frames[0] downward in 16-pixel steps until frame pixels are covered, clipping
			// the last tile to the remainder and then restoring the previous clip. Example frame
			// 40: full tiles at y and y+16, then 8 rows at y+32.
			for (yl = 0; yl < frame; yl += 16)
			{
				if (frame - yl < 16)
				{
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();

					g.clipRect(x, y, 16, frame - yl);
					g.drawImage(frames[0], x, y, 20);
					g.setClip(clipX, clipY, clipW, clipH);
				}
				else
				{
					g.drawImage(frames[0], x, y, 20);
				}

				y += 16;
			}

			// update clears params[5] when this sprite is revealed by a trigger, which lets this
			// extra frame appear.
			if (params[5] == 0)
			{
				g.drawImage(frames[1+params[4]], params[3], params[1], 20);
			}
		}
		else if (type == 4096)
		{
			int r;
			int gr;
			int b;

			switch (state)
			{
				// Ramps from blue to yellow as frame goes from 0 to 1000; at 500 each channel is
				// 127.
				case 3:
					r = 255 *frame/1000;
					gr = 255 *frame/1000;
					b = 255 *(1000 - frame)/1000;
					g.setColor(r << 16|gr << 8|b);
					g.drawLine(params[0], params[1], params[2], params[3]);
					break;

				// Draws a red line three pixels thick. Vertical lines get copies one pixel left
				// and right, horizontal lines one pixel up and down, and diagonals four copies
				// with one end nudged one pixel inward along rx and ry.
				case 4:
					int rx = 0;
					int ry = 0;

					if (params[2] < params[0])
					{
						rx = -1;
					}
					else if (params[2] > params[0])
					{
						rx = 1;
					}

					if (params[3] < params[1])
					{
						ry = -1;
					}
					else if (params[3] > params[1])
					{
						ry = 1;
					}

					g.setColor(0xFF0000);
					g.drawLine(params[0], params[1], params[2], params[3]);

					if (rx == 0)
					{
						g.drawLine(params[0]-1, params[1], params[2]-1, params[3]);
						g.drawLine(params[0]+1, params[1], params[2]+1, params[3]);
					}
					else if (ry == 0)
					{
						g.drawLine(params[0], params[1]-1, params[2], params[3]-1);
						g.drawLine(params[0], params[1]+1, params[2], params[3]+1);
					}
					else
					{
						g.drawLine(params[0]+rx, params[1], params[2]-rx, params[3]);
						g.drawLine(params[0]+rx, params[1], params[2], params[3]-ry);
						g.drawLine(params[0], params[1]+ry, params[2]-rx, params[3]);
						g.drawLine(params[0], params[1]+ry, params[2], params[3]-ry);
					}
					break;

				// Pulses green: frame 0 or 1000 gives r=0, g=100, b=0, and frame 500 peaks at
				// r=200, g=255, b=200.
				default:
					if (frame < 500)
					{
						r = 200 *frame/500;
						gr = 100+155 *frame/500;
						b = 200 *frame/500;
					}
					else
					{
						r = 200 *(1000 - frame)/500;
						gr = 100+155 *(1000 - frame)/500;
						b = 200 *(1000 - frame)/500;
					}

					g.setColor(r << 16|gr << 8|b);

					g.drawLine(params[0], params[1], params[2], params[3]);
					break;
			}
		}
		else  if (image != null)
		{
			int ox = posX;
			int oy = posY;
			int dw = width;
			int dh = height;

			// Type 8 paints a 48 by 48 region starting 7 pixels up and left of its position;
			// update marks the same box for repaint.
			if (type == 8)
			{
				ox -= 7;
				oy -= 7;
				dw = 48;
				dh = 48;
			}

			// 2 mirrors the region horizontally
			int effect = 0;

			if (this.facingLeft)
			{
				switch (this.type)
				{
					case 4:
					case 2048:
						effect = 2;
						break;
					default:
						break;
				}
			}

			g.drawRegion(image, 0, 0, dw, dh, effect, ox, oy, 20);
		}
		else if (frames != null)
		{
			// Type 1 paints a fixed 25 by 27 region 7 pixels left of posX, raised 11 pixels in
			// state 3, where update has shrunk the height to 16 and moved posY down 11. It is not
			// drawn at all while blinking.
			int fi = this.frame;
			int ox = this.posX;
			int oy = this.posY;

			if (type == 1)
			{
				ox -= 7;

				if (this.state == 3)
				{
					oy -= 11;
				}

				if (this.blinking)
				{
					return;
				}
			}

			// While update holds params[9] set as a warning flash, type 4 shows the frame two
			// further on.
			if (type == 4 && params[9] != 0)
			{
				fi += 2;
			}

			int effect = 0;
			int nw = this.width;
			int nh = this.height;

			if (type == 1)
			{
				nw = 25;
				nh = 27;
			}

			if (facingLeft)
			{
				switch (type)
				{
					case 1:
					case 4:
					case 2048:
						effect = 2;
						break;
					default:
						break;
				}
			}

			g.drawRegion(frames[fi], 0, 0, nw, nh, effect, ox, oy, 20);
		}
	}

	/**
	 * Runs one tick of logic and returns 1 when it marked a rectangle overlapping the panel
	 * panel_x, panel_y, panel_w, panel_h, otherwise 0. It compares against the lastPosX, lastPosY,
	 * lastState and lastFacingLeft values that moveStep stored. It can spawn sprites through
	 * LevelScene.addSprite and recursively updates sprites that it reveals or rearms.
	 */
	public final int update
	(
		int dispatch_time,
		int elapsed_ms,
		int panel_x,
		int panel_y,
		int panel_w,
		int panel_h
	)
	{
		int result = 0;

		if (!active)
		{
			return 0;
		}

		int oldFrame = frame;

		if (type == 1)
		{
			// Only while not moving vertically: contact bit 4 or 8 sets facingUp and turns state 5
			// into 6, and contact bit 1 or 2 in state 6 or 4 picks state 2 or 0 from velX.
			if (velY == 0)
			{
				if (!facingUp && (inputFlags & 0xc) > 0)
				{
					if (state == 5)
					{
						state = 6;
					}

					facingUp = true;
				}
				else if (facingUp && (inputFlags & 3) > 0 && (state == 6 || state == 4))
				{
					if (velX != 0)
					{
						state = 2;
					}
					else
					{
						state = 0;
					}
				}
			}

			// No contact this tick but a downward move means airborne, so the state becomes 6
			// unless it is already 4 or 6; state 4 without contact also becomes 6.
			if (inputFlags == 0)
			{
				if (posY > lastPosY && (velY <= 819200 || posY - lastPosY > 2))
				{
					// A fall faster than 819200 cuts velX to two thirds, copies it into velY, and
					// replaces this tick's drop with velY*elapsed_ms/1000>>12 pixels, clamped
					// between 2 and the distance actually moved.
					if (velY > 819200)
					{
						velX = velX*2/3;
						velY = velX;
						int dy = velY *elapsed_ms/1000 >> 12;

						if (dy < 2)
						{
							dy = 2;
						}

						if (dy > posY - lastPosY)
						{
							dy = posY - lastPosY;
						}

						posY = lastPosY+dy;
					}

					if (state != 4 && state != 6)
					{
						state = 6;
					}
				}

				if (state == 4)
				{
					state = 6;
				}
			}

			if (velX == 0)
			{
				if (state == 2 || state == 1)
				{
					state = 0;
				}
				else if ((inputFlags & 5) == 5 || (inputFlags & 0xa) == 10)
				{
					// Touching side bits 5 or 10 in state 5 or 6 with velY above 0 enters state 4.
					// Facing flips, vertical speed clears, and stateTime starts the 150-unit wait
					// that moveStep checks before key 2 may leave the state.
					if ((state == 6 || state == 5) && velY > 0)
					{
						state = 4;
						facingLeft = !facingLeft;
						velY = 0;
						facingUp = true;
						stateTime = dispatch_time;
					}
				}
			}

			// Entering state 3 moves posY down 11 and sets the height to 16 so the bottom stays
			// put. Leaving it probes one pixel above the 27-pixel top at both edges and stays in
			// state 3 if either tile has bit 4 or 8.
			if (lastState != 3 && state == 3)
			{
				posY += 11;
				height = 16;
			}
			else if (lastState == 3 && state != 3)
			{
				int tile = LevelScene.getTileFlags(posX, posY - 11 - 1) | LevelScene.getTileFlags(posX + width - 1, posY - 11 - 1);

				if ((tile & 0xc) == 0)
				{
					posY -= 11;
					height = 27;
				}
				else
				{
					state = 3;
				}
			}

			// The frame advances only when state and facing are unchanged since moveStep;
			// otherwise it resets to the first frame of the new state.
			if (lastState == state && lastFacingLeft == facingLeft)
			{
				switch (state)
				{
					// Frame time is 200-200*(velX>>12)/125/2: 200 at rest and 100 at the 512000
					// cap, where velX>>12 is 125.
					case 1:
						frame += (dispatch_time - lastTime) / (200 - (200 *(velX >> 12)/125/2));
						break;

					case 2:
						if (velX < 204800)
						{
							frame = stateFrames[state]+1;
						}
						break;

					case 3:
						++frame;
						break;

					default:
						if (reverse)
						{
							frame -= (dispatch_time - lastTime) / 200;
						}
						else
						{
							frame += (dispatch_time - lastTime) / 200;
						}
						break;
				}

				// Folds an overrun back into the state's range. Single-frame states pin to a,
				// states 0 and 6 bounce into backward play, state 3 stops on its last frame, and
				// the rest wrap; for state 1 (a=3, b=11), frame 12 becomes 4.
				int a = stateFrames[state];
				int b = stateFrames[state+1];

				if (b - a == 1)
				{
					frame = a;
				}
				else if (frame >= b)
				{
					if (state == 0 || state == 6)
					{
						reverse = true;
						// For state 0 (a=0, b=3), frame 3 becomes 1 and frame 4 becomes 0. State 6
						// steps off frame a here and below, so after its first showing it
						// alternates between 21 and 22.
						frame = b-2-(frame - b)%(b - a-1);

						if (state == 6 && frame == a)
						{
							++frame;
						}
					}
					else if (state == 3)
					{
						frame = b - 1;
					}
					else
					{
						frame = a+(frame - b)%(b - a);
					}
				}
				else if (reverse)
				{
					if (state == 6 && frame == a)
					{
						reverse = false;
						frame += 2;
					}
					else if (frame < a)
					{
						reverse = false;
						// Mirrors an underrun back into range and resumes forward play; for state
						// 0, frame -1 becomes 1.
						frame = a+(a - frame)%(b - a);
					}
				}
			}
			else
			{
				frame = stateFrames[state];
				reverse = false;
			}

			// For 3000 units after the timestamp held in pathIndex, the sprite is hidden during
			// even 200-unit slices; 250 units after it, the sprite shows.
			boolean wasBlinking = blinking;
			blinking = false;

			if (dispatch_time - pathIndex < 3000 && (dispatch_time - pathIndex)/200%2 == 0)
			{
				blinking = true;
			}

			// Clearing dirty makes the redraw step below run even when nothing moved, so the blink
			// gets repainted.
			if (wasBlinking != blinking)
			{
				dirty = false;
			}
		}
		else if (type != 4 && type != 2 && type != 8)
		{
			// Type 2048 sits beside its parent on the side the parent faces, mirrored to match. A
			// contact while the parent is in state 0 or 1 removes it and puts the parent in state
			// 2, with params[2] recording the facing that moveStep restores on the way back.
			if (type == 2048)
			{
				posX = parent.posX;
				posY = parent.posY + 3;

				if (parent.facingLeft)
				{
					posX -= width - 2;
					facingLeft = true;
				}
				else
				{
					posX += parent.width - 2;
					facingLeft = false;
				}

				if (inputFlags != 0 && parent.state <= 1)
				{
					active = false;
					dirty = false;

					parent.state = 2;
					parent.params[2] = parent.facingLeft ? 1 : 0;
					parent.stateTime = dispatch_time;

					// parent.params[8] picks the parent's next target: 0 takes the touching sprite
					// that onCollision stored in nextSibling, 1 takes that sprite's parent, and 2
					// starts state 3 from the current x.
					switch (parent.params[8])
					{
						case 0:
							parent.parent = nextSibling;
							break;

						case 1:
							parent.parent = nextSibling.parent;
							break;

						case 2:
							parent.state = 3;
							parent.params[0] = parent.posX;
							break;

						default:
							break;
					}
				}
			}
			else if (type == 16)
			{
				if (inputFlags != 0)
				{
					explode();
				}
			}
			else if (type == 4096)
			{
				// frame follows time modulo 1000 for draw's colour pulse, and style 2 below
				// overwrites it with the hold time.
				frame = dispatch_time%1000;

				if (state == 4)
				{
					if (dispatch_time - stateTime > 1000)
					{
						state = 1;
						stateTime = dispatch_time;
					}
				}
				else if (inputFlags != 0)
				{
					int style = params[8];

					// Style 2: a contact held for more than 1000 units after entering state 3
					// moves to state 4, a 1000-unit cooldown, and calls LevelScene.onTimeoutTick.
					if (style == 2)
					{
						if (state != 3)
						{
							state = 3;
							stateTime = dispatch_time;
						}

						frame = dispatch_time - stateTime;

						if (dispatch_time - stateTime > 1000)
						{
							state = 4;
							stateTime = dispatch_time;

							LevelScene.onTimeoutTick();
						}
					}
					else
					{
						if (state == 0)
						{
							state = 2;
							stateTime = dispatch_time;
						}

						// params[9] counts live shots against the limit in params[10]. Style 1
						// spaces shots more than 800 units apart, while other styles fire on every
						// contact tick under the limit.
						if (params[9] < params[10])
						{
							if (params[8] != 1 || dispatch_time - stateTime > 800)
							{
								++params[9];

								// The shot type is 32768 for style 0 and 65536 for style 1. It
								// starts centred on params[0], params[1], aims at the parent's
								// centre, and has facingUp set when the target is level or lower.
								Sprite trajectory = new Sprite(32768 << style);
								trajectory.setFrames(LevelScene.spriteImages[15+style]);
								trajectory.parent = parent;
								trajectory.nextSibling = nextSibling;
								int x = params[0];
								int y = params[1];
								trajectory.posX = x-(trajectory.width >> 1);
								trajectory.posY = y-(trajectory.height >> 1);
								int dx = parent.posX+(parent.width >> 1)-x;
								int dy = parent.posY+(parent.height >> 1)-y;

								if (dx < 0)
								{
									trajectory.facingLeft = true;
									dx = -dx;
								}

								if (dy < 0)
								{
									dy = -dy;
								}
								else
								{
									trajectory.facingUp = true;
								}

								// The speed 307200 is split along dx and dy by the distance; dx 30
								// and dy 40 give a length of 50, velX 184320 and velY 245760.
								int v = Sprite.sqrtFixed((dx*dx+dy*dy) << 12) >> 12;
								trajectory.velX = 307200*dx/v;
								trajectory.velY = 307200*dy/v;
								trajectory.stateTime = dispatch_time;
								stateTime = dispatch_time;

								LevelScene.addSprite(trajectory, 0);
							}
						}
					}
				}
				else if (state == 1 || state == 2)
				{
					// Without contact, states 1 and 2 drop back to sweep state 0 after 3000 units
					// and restore the sweep speed from params[11].
					if (dispatch_time - stateTime > 3000)
					{
						state = 0;
						stateTime = dispatch_time;
						velX = params[11];
					}
				}
				else if (state == 3)
				{
					state = 1;
					stateTime = dispatch_time;
				}

				switch (state)
				{
					case 1:
						LevelScene.setHudLevel(1);
						break;

					case 2:
						LevelScene.setHudLevel(2);
						break;

					default:
						break;
				}
			}
			else if (type == 32)
			{
				frame = 0;

				if (inputFlags != 0)
				{
					frame = 1;
					EventSink.vibrate(200);
				}
			}
			else if (type == 64)
			{
				// While the parent set by onCollision overlaps this box, frame, the drawn height,
				// shrinks by 96 pixels per second down to 0, so a 50 ms tick removes 4. When the
				// parent leaves, the link is dropped and the height resets to params[2].
				if (parent != null)
				{
					if (parent.posX < posX + width && parent.posX + parent.width >= posX && parent.posY < posY + height && parent.posY + parent.height >= posY)
					{
						frame -= elapsed_ms * 96 / 1000;

						if (frame < 0)
						{
							frame = 0;
						}
					}
					else
					{
						parent = null;
						frame = params[2];
					}
				}
			}
			else if (type != 32768 && type != 65536)
			{
				if (type == 8192)
				{
					return 0;
				}
				else if (type == 128)
				{
					// Type 128 is a trigger whose mode is params[0]: blank rearms the whole ring,
					// activateSelf fires this trigger, and activateOther marks the ring complete.
					boolean blank = false;
					boolean activateOther = false;
					boolean activateSelf = false;
					int spawnType = params[0];

					if (inputFlags != 0)
					{
						if (spawnType == 0)
						{
							activateSelf = true;
						}
						else if (spawnType == 1 || spawnType == 4)
						{
							// Modes 1 and 4 fire only in order. The walk goes through parent links
							// to the member with params[1] 0, then checks it and the next
							// params[1]-1 members; any still dirty means the touch came out of
							// order, and the ring is rearmed.
							Sprite seq = this;

							while (seq.params[1] != 0)
							{
								seq = seq.parent;
							}

							activateSelf = true;

							for (int i = params[1]-1; i >= 0; --i)
							{
								if (seq.dirty)
								{
									activateSelf = false;
									blank = true;
									break;
								}

								seq = seq.parent;
							}

							if (activateSelf)
							{
								// Mode 4 stamps its first successful touch on every ring member,
								// which starts the window that the no-contact branch checks
								// against params[2].
								if (spawnType == 4)
								{
									if (stateTime == 0)
									{
										stateTime = dispatch_time;

										if (parent != null)
										{
											for (seq = parent; seq != this; seq = seq.parent)
											{
												seq.stateTime = dispatch_time;
											}
										}
									}
								}
							}
							if (seq.params[1] > seq.parent.params[1])
							{
								activateOther = true;
							}
						}
						else if (spawnType == 2)
						{
							// Mode 2: the first touch starts a shared window and fires this
							// trigger. A touch within params[2] units also fires, and completes
							// the ring if no other member is still dirty; a later touch rearms the
							// ring.
							if (stateTime == 0)
							{
								activateSelf = true;
								stateTime = dispatch_time;

								if (parent != null)
								{
									for (Sprite par = parent; par != this; par = par.parent)
									{
										par.stateTime = dispatch_time;
									}
								}
							}
							else if (dispatch_time - stateTime <= params[2])
							{
								activateSelf = true;
								activateOther = true;

								if (parent != null)
								{
									for (Sprite par = parent; par != this; par = par.parent)
									{
										if (par.dirty)
										{
											activateOther = false;
											break;
										}
									}
								}
							}
							else
							{
								blank = true;
							}
						}
						else if (spawnType == 3)
						{
							// Mode 3 fires and completes only once contact has lasted params[2]
							// units from the first touch.
							if (stateTime == 0)
							{
								stateTime = dispatch_time;
							}
							else if (dispatch_time - stateTime >= params[2])
							{
								activateSelf = true;
								activateOther = true;
							}
						}
					}
					else if (spawnType == 2 || spawnType == 4)
					{
						// Without contact, a mode 2 or 4 window that has run past params[2] rearms
						// the ring, and a started mode 3 rearms as soon as contact is lost.
						if (stateTime != 0)
						{
							if (dispatch_time - stateTime > params[2])
							{
								blank = true;
							}
						}
					}
					else if (spawnType == 3)
					{
						if (stateTime != 0)
						{
							blank = true;
						}
					}

					// Firing adds to LevelScene.collected in stage 0 and hides the trigger. Mode 0
					// deactivates only this sprite; completion deactivates every ring member.
					if (activateSelf)
					{
						if (LevelScene.stage == 0)
						{
							LevelScene.collected++;
						}

						dirty = false;
						visible = false;

						if (spawnType == 0)
						{
							active = false;
						}
						else if (activateOther)
						{
							active = false;

							Sprite traveller = parent;

							while (traveller != null && traveller != this)
							{
								traveller.active = false;
								traveller = traveller.parent;
							}
						}

						int su = params[3];
						int sv = params[4];
						int srw = params[5];
						int srh = params[6];

						// With no nextSibling in stages 0 and below, the tiles are revealed at
						// once; otherwise particles fly to the area and reveal it when they
						// arrive.
						if (LevelScene.stage <= 0 && nextSibling == null)
						{
							LevelScene.revealTiles(su, sv, srw, srh);
						}
						else
						{
							// Centre of the tile rectangle at column params[4], row params[3],
							// size params[5] by params[6], in 16-pixel tiles; column 2 and width 4
							// give cix 64. dd, the larger side, sets the flight time.
							int cix = (sv*16+(srw*16 >> 1));
							int ciy = (su*16+(srh*16 >> 1));
							int dd = Math.max(srw*16, srh*16);

							if (nextSibling != null)
							{
								cix = nextSibling.posX+(nextSibling.width >> 1);
								ciy = nextSibling.posY+(nextSibling.height >> 1);
								dd = Math.max(nextSibling.width, nextSibling.height);
							}

							if (LevelScene.stage > 0)
							{
								cix += LevelScene.bannerX;
								ciy += LevelScene.bannerY;
							}

							Sprite nextBit = null;
							Sprite thisBit = null;
							int aix = posX+(width >> 1)-(LevelScene.effectWidth >> 1);
							int aiy = posY+(height >> 1)-(LevelScene.effectHeight >> 1);
							// Spawns 4 to 8 particles on a 10-pixel circle around this sprite,
							// starting at a random angle and spaced 360/num degrees apart.
							int num = 4+(Math.abs(LevelScene.random.nextInt())%5);
							int v = Math.abs(LevelScene.random.nextInt())%360;

							for (int i = 0; i < num; ++i)
							{
								Sprite bit = new Sprite(16384);

								if (nextSibling != null)
								{
									bit.setFrames(LevelScene.effectImages[5]);
								}
								else
								{
									bit.setFrames(LevelScene.effectImages[spawnType]);
								}

								bit.parent = this;
								// Each particle links to the previous one, and after the loop the
								// first links to the last, which closes a ring that type 16384
								// walks to see whether all have finished.
								bit.nextSibling = thisBit;

								int[] params = new int[4];
								params[0] = cix;
								params[1] = ciy;

								// params[2] is the outward flight time, (dd/2)*1000/150, so dd 64
								// gives 213; modes 1 and 3 double it. params[3] is the outward
								// angle, shared by all particles except in mode 4, which draws one
								// per particle.
								switch (spawnType)
								{
									case 0:
									case 2:
										params[3] = v;
										params[2] = (dd >> 1)*1000/150;
										break;

									case 1:
									case 3:
										params[3] = v;
										params[2] = ((2*(dd >> 1))*1000/150);
										break;

									case 4:
										params[3] = Math.abs(LevelScene.random.nextInt())%360;
										params[2] = (dd >> 1)*1000/150;
										break;

									default:
										break;
								}

								bit.params = params;
								// sinTable[(v+90)%360] is the cosine of v, so this places the
								// particle 10 pixels out at angle v.
								bit.posX = bit.lastPosX = aix +(10*Sprite.sinTable[(v+90)%360] >> 12);
								bit.posY = bit.lastPosY = aiy +(10*Sprite.sinTable[v] >> 12);

								int dx = cix-bit.posX;
								int dy = ciy-bit.posY;

								if (LevelScene.stage > 0)
								{
									dx += panel_x;
									dy += panel_y;
									bit.pathIndex = bit.posX - panel_x;
									bit.lastPathIndex = bit.posY - panel_y;
								}

								// halve until the fixed-point shift cannot overflow
								int distSq;

								for (distSq = dx*dx+dy*dy; distSq << 12 < 0; distSq >>= 1)
								{
								}

								int len = sqrtFixed(distSq << 12) >> 12;

								if (len > 0)
								{
									bit.facingLeft = false;

									if (dx < 0)
									{
										bit.facingLeft = true;
										dx = -dx;
									}

									bit.velX = (819200*dx/len);
									bit.facingUp = true;

									if (dy < 0)
									{
										bit.facingUp = false;
										dy = -dy;
									}

									bit.velY = (819200*dy/len);
								}

								// A random start delay of 0 to 99 units, during which moveStep
								// keeps the particle still and update holds its animation.
								bit.stateTime = dispatch_time+Math.abs(LevelScene.random.nextInt())%100;
								LevelScene.addSprite(bit, 0);
								v = (v+360/num)%360;
								thisBit = bit;

								if (nextBit == null)
								{
									nextBit = bit;
								}
							}

							nextBit.nextSibling = thisBit;
						}

						// Sprites queued on nextSibling are revealed, updated at once and
						// unlinked. A revealed type 64 gets width 48, and with params[4] 0 it is
						// shifted so that its right edge stays where its first frame's right edge
						// was.
						Sprite spawn = nextSibling;
						nextSibling = null;

						while (spawn != null)
						{
							spawn.visible = true;
							spawn.active = true;

							if (spawn.type == 64)
							{
								spawn.params[5] = 0;
								spawn.width = 48;

								if (spawn.params[4] == 0)
								{
									spawn.posX = spawn.lastPosX = spawn.posX+spawn.frames[0].getWidth()-48;
								}
							}

							spawn.update(dispatch_time, elapsed_ms, panel_x, panel_y, panel_w, panel_h);
							Sprite next = spawn.nextSibling;
							spawn.nextSibling = null;
							spawn = next;
						}

						// activateOther is only set in modes 1 to 4, so the index runs from 0 to
						// 3.
						if (activateOther)
						{
							int[] s = new int[]{131073, 131082, 131083, 131084};
							EventSink.playSound(s[spawnType-1]);
						}
					}

					// Walks the ring through parent links, undoing each fired member's count and
					// rearming it. Zeroing inputFlags and stateTime before the nested update means
					// that call sees no contact and no running timer, so it does not blank again.
					if (blank)
					{
						Sprite seq = this;
						boolean inactivate = false;

						do
						{
							if (!seq.dirty)
							{
								if (LevelScene.stage > 0)
								{
									LevelScene.targetsLeft++;
								}
								else
								{
									LevelScene.collected--;
								}

								inactivate = true;
							}

							seq.visible = true;
							seq.dirty = true;
							seq.inputFlags = 0;
							seq.stateTime = 0;
							seq.update(dispatch_time, elapsed_ms, panel_x, panel_y, panel_w, panel_h);
						}
						while ((seq = seq.parent) != null && seq != this);

						if (inactivate)
						{
							EventSink.playSound(131081);
							EventSink.vibrate(200);
						}
					}

					// Unfired triggers animate. Mode 1 cycles only once all earlier members have
					// fired; mode 4 shows frames 5 to 9 when ready and 0 to 4 while its window
					// runs; modes 2 and 3 cycle while their timer runs.
					if (dirty)
					{
						switch (spawnType)
						{
							case 1:
							case 4:
								Sprite seq = this;

								while (seq.params[1] != 0)
								{
									seq = seq.parent;
								}

								boolean determined = true;

								for (int i = params[1]-1; i >= 0; --i)
								{
									if (seq.dirty)
									{
										determined = false;
										break;
									}

									seq = seq.parent;
								}

								if (spawnType == 1)
								{
									if (determined)
									{
										frame = (frame+(dispatch_time - lastTime) / 200)%frameCount;
									}
									else
									{
										frame = 0;
									}
								}
								else
								{
									if (determined)
									{
										frame = 5+(dispatch_time - stateTime) / 200%5;
									}
									else if (stateTime != 0)
									{
										frame = (dispatch_time - stateTime) / 200%5;
									}
									else
									{
										frame = 0;
									}
								}
								break;

							case 2:
							case 3:
								if (stateTime != 0)
								{
									frame = (dispatch_time - stateTime) / 200%frameCount;
								}
								else
								{
									frame = 0;
								}
								break;

							default:
								break;
						}
					}
				}
				else if (type != 256 && type != 512)
				{
					if (type == 1024)
					{
						// Plays once at 150 units per frame and removes itself after the last
						// frame. On the first run lastTime is 0, and forcing oldFrame to -1 makes
						// the redraw step stamp lastTime.
						if (lastTime > 0)
						{
							frame += (dispatch_time - lastTime) / 150;

							if (frame >= frameCount)
							{
								dirty = false;
								active = false;
								LevelScene.removeActor(this);
							}
						}
						else
						{
							oldFrame = -1;
						}
					}
					else if (type == 16384)
					{
						if (dispatch_time >= stateTime)
						{
							frame = (frame+(dispatch_time - lastTime) / 150)%frameCount;
						}
						else
						{
							lastTime = dispatch_time;
						}

						int dx = params[0]-posX;
						int dy = params[1]-posY;
						int dx0 = params[0]-lastPosX;
						int dy0 = params[1]-lastPosY;

						// In stages above 0 particles move with the panel: the moveStep
						// displacement goes into the panel-relative copy, distances use that copy,
						// and posX, posY are rebuilt from panel_x, panel_y.
						if (LevelScene.stage > 0)
						{
							dx0 = params[0] - pathIndex;
							dy0 = params[1] - lastPathIndex;
							pathIndex += posX-lastPosX;
							lastPathIndex += posY-lastPosY;
							dx = params[0]-pathIndex;
							dy = params[1]-lastPathIndex;
							posX = panel_x+pathIndex;
							posY = panel_y+lastPathIndex;
						}

						int d = dx*dx+dy*dy;
						int c = dx0*dx0+dy0*dy0;

						switch (state)
						{
							case 0:
								// State 0 ends when the particle reaches the target or its squared
								// distance grows, which means it passed. It then snaps onto the
								// target, heads outward along params[3] at up to 614400, and
								// reveals its owner's tiles.
								if (d == 0 || d > c)
								{
									state = 1;
									stateTime = dispatch_time;
									velX = velY = fracX = fracY = 0;
									posX = params[0];
									posY = params[1];

									if (LevelScene.stage > 0)
									{
										posX += panel_x;
										posY += panel_y;
									}

									int theta = params[3];
									velX = 150*Sprite.sinTable[(theta+90)%360];
									facingLeft = false;

									if (velX < 0)
									{
										facingLeft = true;
										velX = -velX;
									}

									velY = 150*Sprite.sinTable[theta];
									facingUp = true;

									if (velY < 0)
									{
										facingUp = false;
										velY = -velY;
									}

									if (parent != null)
									{
										LevelScene.revealTiles(parent.params[3], parent.params[4], parent.params[5], parent.params[6]);
									}
								}
								break;

							case 1:
								// After params[2] units the particle removes itself. The last one
								// of the ring to finish unlinks the ring and, in stages above 0,
								// decrements targetsLeft.
								if (dispatch_time - stateTime > params[2])
								{
									dirty = false;
									active = false;
									LevelScene.removeActor(this);
									boolean allInactive = true;

									Sprite tree = nextSibling;

									while (tree != this)
									{
										if (tree.active)
										{
											allInactive = false;
											break;
										}

										tree = tree.nextSibling;
									}

									if (allInactive)
									{
										Sprite next = nextSibling;

										while (next != this)
										{
											nextSibling = next.nextSibling;
											next.parent = null;
											next.nextSibling = null;
											next.params = null;
											next = nextSibling;
										}

										nextSibling = null;

										if (LevelScene.stage > 0)
										{
											LevelScene.targetsLeft--;
										}
									}
								}
								else if ((parent.params[0] == 3|| parent.params[0] == 1) && !blinking)
								{
									// For owners in mode 1 or 3, halfway through the outward
									// flight the particle reverses both directions once and heads
									// back.
									if (dispatch_time - stateTime > params[2] >> 1)
									{
										blinking = true;
										facingLeft = !facingLeft;
										facingUp = !facingUp;
									}
								}
								break;

							default:
								break;
						}
					}
				}
				else
				{
					// On its first contact, type 512 decrements targetsLeft and glides from
					// params[0], params[1] to the panel centre over 500 units; at age 250 it is
					// halfway.
					if (type == 512)
					{
						if (inputFlags != 0 && state != 1)
						{
							LevelScene.targetsLeft--;
							state = 1;
							stateTime = dispatch_time;
						}

						if (state == 1)
						{
							lastPosX = posX;
							lastPosY = posY;

							int centerX = panel_x+(panel_w >> 1)-(width >> 1);
							int centerY = panel_y+(panel_h >> 1)-(height >> 1);

							int age = dispatch_time - stateTime;

							if (age < 500)
							{
								posX = params[0];
								posX += (centerX - posX)*age/500;
								posY = params[1];
								posY += (centerY - posY)*age/500;
							}
							else
							{
								posX = centerX;
								posY = centerY;
							}
						}
					}
					else if (type == 256)
					{
						if (inputFlags != 0)
						{
							active = false;
							dirty = false;

							visible = false;
						}
					}

					// In state 1 the frame steps once per update after more than 100 units since
					// the last change; otherwise it advances every 150 units and returns to 0
					// after the last frame.
					if (state == 1)
					{
						if (dispatch_time - lastTime > 100)
						{
							frame = (frame+1)%frameCount;
						}
					}
					else if (dispatch_time > lastTime)
					{
						frame += (dispatch_time - lastTime) / 150;

						if (frame >= frameCount)
						{
							frame = 0;
							// Raising the local dispatch_time also sets lastTime in the redraw
							// step 1000 units ahead, which holds frame 0 for about that long.
							dispatch_time += 1000;
							lastTime = dispatch_time;
						}
					}
				}
			}
			else
			{
				// Shots explode on contact, or after 2000 units for type 32768 and 4000 for type
				// 65536. A contact from type 1, recorded as parent by onCollision, also calls
				// onTimeoutTick.
				int grace = type == 32768 ? 2000 : 4000;

				if (inputFlags != 0 || dispatch_time - stateTime > grace)
				{
					if (inputFlags != 0)
					{
						if (parent != null)
						{
							if (parent.type == 1)
							{
								LevelScene.onTimeoutTick();
							}
						}
					}

					explode();
				}

				if (type == 65536)
				{
					frame += (dispatch_time - lastTime) / 200;
					LevelScene.setHudLevel(1);
				}
				else
				{
					frame += (dispatch_time - lastTime) / 200;
				}

				frame = frame%frameCount;
			}
		}
		else
		{
			if (inputFlags != 0)
			{
				if (type == 4)
				{
					if (parent.type == 1)
					{
						LevelScene.onTimeoutTick();
					}

					explode();
				}
				else if (type == 8 && params[0] <  1)
				{
					// params[0] counts this type 8's spawned type 4, at most one at a time, and
					// explode on that child decrements it.
					++params[0];
					Sprite traj = new Sprite(4);
					traj.params = new int[10];
					int style = params[1];
					traj.params[8] = style;
					// params[7] set to 1 makes the child explode when state 3 ends instead of
					// returning to a path; all four one-entry path arrays share a single zeroed
					// array.
					traj.params[7] = 1;

					int[] path = new int[1];
					traj.pathY = path;
					traj.pathX = path;
					traj.segmentTimes = path;
					traj.pauseTimes = path;

					traj.setFrames(frames);
					traj.state = 2;

					if (style == 1)
					{
						traj.parent = parent.parent;
					}
					else
					{
						traj.parent = parent;
					}

					traj.nextSibling = this;
					// Backdating stateTime by 800 skips the launch wait that moveStep gives style
					// 0 type 4 sprites; the child starts centred just above the panel.
					traj.stateTime = dispatch_time-800;
					traj.posX = traj.lastPosX = panel_x+(panel_w >> 1);
					traj.posY = traj.lastPosY = panel_y-traj.height;

					LevelScene.addSprite(traj, 0);
				}
			}

			if (state == 1)
			{
				int a = pathX[pathIndex];
				int b = pathY[pathIndex];

				if (posX == a && posY == b)
				{
					state = 0;
					stateTime = dispatch_time;
					velX = velY = 0;
				}
			}
			else if (state == 2)
			{
				// State 2 is homing. Style 0 explodes after 5000 units and, in its last 1000, sets
				// params[9] during even 150-unit slices.
				LevelScene.setHudLevel(1);

				if (params[8] == 0)
				{
					int diff = dispatch_time - stateTime;

					if (diff > 5000)
					{
						explode();
					}
					else
					{
						params[9] = 0;
						int remaining = 5000-diff;

						if (remaining < 1000 && (remaining/150)%2 == 0)
						{
							params[9] = 1;
						}
					}
				}
			}
			else if (state == 3)
			{
				LevelScene.setHudLevel(2);
				int elapsed = dispatch_time - stateTime;
				int limit = 0;
				params[9] = 0;

				// State 3 flashes params[9] during the pause that moveStep holds (800 units for
				// style 1, 1600 for style 2), then keeps it set through the move of 600 or 500;
				// limit is the total.
				switch (params[8])
				{
					case 1:
						limit = 800;

						if (elapsed > 800 ||(elapsed/150)%2 == 0)
						{
							params[9] = 1;
						}

						limit += 600;
						break;

					case 2:
						limit = 1600;

						if (elapsed > 1600 ||(elapsed/150)%2 == 0)
						{
							params[9] = 1;
						}

						limit += 500;
						break;

					default:
						break;
				}

				// After the move, a spawned child explodes. Otherwise, 500 units later, the sprite
				// travels from where it stopped back to its waypoint and re-enables the sprite in
				// nextSibling.
				if (elapsed > limit)
				{
					if (params[7] > 0)
					{
						explode();
					}
					else
					{
						if (elapsed - limit > 500)
						{
							state = 1;
							stateTime = dispatch_time;
							lastPathIndex = -1;

							params[0] = posX;
							params[1] = posY;

							int dx = pathX[pathIndex]-posX;
							int dy = pathY[pathIndex]-posY;
							// sqrtFixed of the squared distance shifted by 12 is the distance in
							// 20.12; multiplying by 1000/100 and shifting back gives the travel
							// time, so a distance of 50 takes 500.
							params[6] = ((sqrtFixed((dx*dx+dy*dy) << 12) * 1000/100) >> 12);
							params[9] = 0;

							if (dx < 0)
							{
								facingLeft = true;
							}
							else
							{
								facingLeft = false;
							}

							nextSibling.active = true;
							nextSibling.dirty = true;
						}
					}
				}
			}
		}

		// Repaints when something changed or dirty was cleared to force it. The old rectangle is
		// marked if the sprite moved, or always for type 4096 since its beam can turn without
		// moving, then the new one; each is marked only if it overlaps the panel.
		if (!dirty || frame != oldFrame || posX != lastPosX || posY != lastPosY)
		{
			if (frame != oldFrame)
			{
				lastTime = dispatch_time;
			}

			int px = this.lastPosX;
			int py = this.lastPosY;
			int pw = this.width;
			int ph = this.height;

			if (type == 1)
			{
				px -= 7;
				pw = 25;

				if (state == 3)
				{
					py -= 11;
					ph = 27;
				}
			}
			else if (type == 8)
			{
				px -= 7;
				py -= 7;
				pw = 48;
				ph = 48;
			}

			if (posX != lastPosX || posY != lastPosY || type == 4096)
			{
				if (px+pw > panel_x && px < panel_x+panel_w && py+ph > panel_y && py < panel_y+panel_h)
				{
					Screen.markDirty(px, py, pw, ph);
					result = 1;
				}
			}

			px = this.posX;
			py = this.posY;

			if (type == 1)
			{
				px -= 7;

				if (state == 3)
				{
					py -= 11;
				}
			}
			else if (type == 8)
			{
				px -= 7;
				py -= 7;
			}
			else if (type == 4096)
			{
				pw = width = params[12];
				ph = height = params[13];
			}

			if (px+pw > panel_x && px < panel_x+panel_w && py+ph > panel_y && py < panel_y+panel_h)
			{
				Screen.markDirty(px, py, pw, ph);
				result |= 1;

				// For every type except 128, dirty tracks whether an active sprite is on the
				// panel.
				if (this.active && this.type != 128)
				{
					this.dirty = true;
				}
			}
			else if (this.type != 128)
			{
				this.dirty = false;
			}
		}

		inputFlags = 0;
		return result;
	}

	/**
	 * Hides and removes the sprite, then releases its links by type. Every type except 32768 also
	 * spawns a type 1024 flash centred on it, with a sound and a 200 ms vibration.
	 */
	private void explode()
	{
		visible = false;
		dirty = false;
		active = false;
		LevelScene.removeActor(this);

		// A type 4 spawned by a type 8 frees the spawner's slot; otherwise the sprite in
		// nextSibling is deactivated and removed too.
		if (type == 4)
		{
			if (nextSibling != null && nextSibling.type == 8)
			{
				--nextSibling.params[0];
			}
			else
			{
				nextSibling.active = false;
				LevelScene.removeActor(nextSibling);
			}
		}
		else if (type == 16)
		{
			Sprite wpn = parent;
			Sprite obs = parent;

			parent.visible = false;
			obs.dirty = false;
			wpn.active = false;

			LevelScene.removeActor(parent);
		}
		else if (type == 32768 || type == 65536)
		{
			// Shots free a slot in the shooter's live-shot count params[9], reached through
			// nextSibling.
			--nextSibling.params[9];
		}

		if (type != 32768)
		{
			Sprite flash = new Sprite(1024);
			flash.setFrames(LevelScene.spriteImages[10]);
			flash.posX = posX+(width >> 1)-(flash.width >> 1);
			flash.posY = posY+(height >> 1)-(flash.height >> 1);
			flash.dirty = false;
			flash.visible = false;
			LevelScene.addSprite(flash, 0);

			EventSink.playSound(-1);
			EventSink.vibrate(200);
		}
	}

	// Returns false when the caller should not resolve this collision itself.
	public final boolean onCollision(Sprite other, int side, int bx, int py, int current_time)
	{
		// bx and py are the resolved position from the caller. Most branches set the other
		// sprite's inputFlags and links, so its next update reacts.
		boolean allowX = true;
		int otype = other.type;

		if (type == 1)
		{
			switch (otype)
			{
				// Landing on a type 2 from side 3 carries the sprite by the platform's movement
				// this tick, puts it on top and keeps it pressed down. It also starts a waiting
				// platform with params[0] above 0 and params[1] 0, releasing the hold in moveStep.
				case 2:
					if (side == 3)
					{
						inputFlags |= side;
						posX += other.posX - other.lastPosX;
						posY = other.posY-height;
						velY = 819201;
						facingUp = true;

						if (state == 6 || state == 4)
						{
							state = 1;
							velX = 0;
						}

						if (other.params[0] > 0 && other.params[1] == 0)
						{
							other.params[1] = 1;
							other.stateTime = current_time;
						}
					}
					break;

				case 8:
				case 32768:
				case 65536:
					other.inputFlags = 1;
					other.parent = this;
					break;

				// Landing on a type 32 launches the sprite upward in state 5 at 1024000; setting
				// stateTime 140 ahead lengthens moveStep's 300-unit boost.
				case 32:
					if (side == 3)
					{
						inputFlags |= side;
						posY = py;
						facingUp = false;
						state = 5;
						velY = 1024000;
						stateTime = current_time+140;
						other.inputFlags = 1;
					}
					break;

				// A type 64 blocks at bx when params[5] is above 0, when touched on the side
				// matching params[4], or when it has no parent and is touched on side 0. Otherwise
				// it takes this sprite as parent so update shrinks it, and false tells the caller
				// not to push back.
				case 64:
					if (other.params[5] > 0 || (other.params[4] == 0 && side == 10) || (other.params[4] != 0 && side == 5) || other.parent == null && side == 0)
					{
						posX = bx;
						velX = 0;
						break;
					}
					other.parent = this;
					allowX = false;
					break;

				case 128:
				case 512:
					other.inputFlags = 1;
					break;

				case 256:
					nextSibling = other;
					other.inputFlags = 1;
					break;

				// Stores the touching sprite in the 2048's nextSibling, where its update reads the
				// next target.
				case 2048:
					other.inputFlags = 1;
					other.nextSibling = this;
					break;

				default:
					break;
			}
		}
		else if (type == 4)
		{
			// A type 1 contact becomes the homing target. Reaching the type 8192 it homes on
			// starts state 3 from a point shifted half of params[4] or params[5] past the side it
			// hit.
			if (otype == 1)
			{
				inputFlags = 1;
				parent = other;
			}
			else if (otype == 8192 && other == parent)
			{
				state = 3;
				parent = null;
				stateTime = current_time;

				switch (side)
				{
					case 3:
						py += params[5] >> 1;
						break;

					case 5:
						bx += params[4] >> 1;
						break;

					case 10:
						bx -= params[4] >> 1;
						break;

					case 12:
						py -= params[5] >> 1;
						break;

					default:
						break;
				}

				params[0] = bx;
				params[1] = py;
			}
			else if (otype == 2 || otype == 32768 || otype == 65536 || otype == 4)
			{
				inputFlags = 1;
				parent = other;
				other.inputFlags = 1;
				other.parent = this;
			}
		}
		else if (type == 4096)
		{
			if (otype == 1)
			{
				// Tests whether the beam from params[0], params[1] to params[2], params[3] crosses
				// the box; an axis-aligned beam only needs the box to span its x or y.
				int ax = params[0];
				int ay = params[1];
				int bax = params[2];
				int good = params[3];

				int dx = bax - ax;
				int dy = good - ay;

				if (dx == 0)
				{
					if (other.posX <= ax && other.posX + other.width >= ax)
					{
						inputFlags = 1;
						parent = other;
					}
				}
				else if (dy == 0)
				{
					if (other.posY <= ay && other.posY + other.height >= ay)
					{
						inputFlags = 1;
						parent = other;
					}
				}
				else
				{
					// sxp is the beam's y at the centre's x and syp its x at the centre's y. The
					// box corner on the beam's side is chosen, and the centre's offset from the
					// beam is compared with that corner's along the same normal.
					int cx = other.posX + (other.width >> 1);
					int cy = other.posY + (other.height >> 1);

					int sxp = dy * (cx - ax) / dx + ay;
					int syp = dx * (cy - ay) / dy + ax;

					int oax = other.posX;
					int oay = other.posY;
					int obx = oax  + other.width;
					int oby = oay + other.height;

					if (cx < syp)
					{
						oax = obx;
					}

					if (cy < sxp)
					{
						oay = oby;
					}

					int mhx = syp-cx;

					if (mhx < 0)
					{
						mhx = -mhx;
					}

					int mhy = sxp-cy;

					if (mhy < 0)
					{
						mhy = -mhy;
					}

					int magsq = mhx*mhx+mhy*mhy;

					if (magsq == 0)
					{
						inputFlags = 1;
						parent = other;
					}
					else
					{
						int proj;

						if (mhy > mhx)
						{
							proj = (sxp-cy)*mhx;
						}
						else
						{
							proj = (syp-cx)*-mhy;
						}

						// Scaling by the normal (-mhy, mhx) over its squared length gives the
						// perpendicular vector; a hit needs its squared length no larger than the
						// corner's.
						int ux = proj *-mhy/magsq;
						int uy = proj * mhx/magsq;
						int lineDistSq = ux*ux+uy*uy;

						int cornerProj = ((oax-cx)*-mhy+(oay-cy)*mhx);
						int vx = cornerProj *-mhy/magsq;
						int vy = cornerProj * mhx/magsq;

						if (lineDistSq <= vx*vx+vy*vy)
						{
							inputFlags = 1;
							parent = other;
						}
					}
				}
			}
		}
		else if (type == 16)
		{
			if (otype == 2 || (otype == 32768 && other.nextSibling != this) || (otype == 65536 && other.nextSibling != this) || otype == 4)
			{
				inputFlags = 1;
				other.inputFlags = 1;
				other.parent = this;
			}
		}
		else if (type == 64)
		{
			allowX = false;
		}

		return allowX;
	}

	/**
	 * Only type 1 reacts: it snaps to bx/py, clears velocity as needed and records side in
	 * inputFlags.
	 */
	public final void hitTile(int side, int bx, int py)
	{
		// Sides 1 and 2 alone move the sprite two thirds of the way back toward bx and shift it
		// vertically by the remaining gap. Facing into the side also gives a small downward speed
		// and turns state 6 or 4 into 1.
		int ax = posX;

		if (type == 1)
		{
			switch (side)
			{
				case 1:
				case 2:
					boolean briefly_latch = false;

					if ((facingLeft && side == 1) || (!facingLeft && side == 2))
					{
						briefly_latch = true;
					}

					if (posX == bx)
					{
						posX = bx;
						posY = py;

						if (state != 5)
						{
							velY = 0;
						}
					}
					else
					{
						// Example posX=bx+6: posX becomes bx+4 and y is 4, so posY is py-4, or
						// py+3 when facing into the side. A one-pixel gap rounds to no movement,
						// so the old x is kept and y is the full gap.
						int y = (posX-bx)*2/3;
						posX = bx+y;

						if (posX == bx)
						{
							posX = ax;
							y = posX-bx;
						}

						if (y < 0)
						{
							y = -y;
						}

						if (briefly_latch)
						{
							posY = py+y-1;
						}
						else
						{
							posY = py-y;
						}

						if (state != 5)
						{
							velY = 0;
						}
					}

					if (briefly_latch)
					{
						velY = 819201;
						facingUp = true;

						if (state == 6 || state == 4)
						{
							state = 1;
						}
					}

					inputFlags |= side;
					break;

				case 4:
				case 8:
					posX = bx;
					posY = py+1;
					velX = velY = 0;
					inputFlags |= side;
					break;

				default:
					// Combined bits 1 and 2, or 4 and 8, snap to py; velY survives only in state 5
					// with bits 1 and 2.
					if ((side & 3) == 3 || (side & 0xc) == 12)
					{
						posY = py;

						if (state != 5 || (side & 0xc) == 12)
						{
							velY = 0;
						}

						inputFlags |= side;
					}

					// Bits 5 or 10 mean a wall. The tile ahead is probed 16 pixels above the
					// bottom row; a matching tile lifts the sprite so that posY+height is that
					// tile's top plus 15. Otherwise the probe repeats at py, the wall bit is
					// recorded when that tile does not match, and x stops at bx.
					if ((side & 5) == 5 || (side & 0xa) == 10)
					{
						int test_x = bx;
						int test_y = py+height-16-1;

						if (facingLeft)
						{
							test_x -= 2;
						}
						else
						{
							test_x += width+1;
						}

						int result = LevelScene.getTileFlags(test_x, test_y);
						// The result is 1 or 2 when the low four flag bits are all set except bit
						// 0 or bit 1.
						int half = (~result) & 0xf;

						if (half == 2 || half == 1)
						{
							posX = bx;
							posY =(test_y/16)*16+16-1-height;
						}
						else
						{
							test_y = py;
							result = LevelScene.getTileFlags(test_x, test_y);
							half = (~result) & 0xf;

							if (half != 2 && half != 1)
							{
								inputFlags |= side;
							}
							else if (!facingUp)
							{
								velY = 0;
							}

							posX = bx;
							velX = 0;
						}
					}
					break;
			}
		}
	}

	/**
	 * Saves the values update compares against, then moves by type: path types follow waypoints,
	 * type 4096 aims its beam, type 1 reads the keys bit mask, and homing types steer toward the
	 * parent. Only the non-path, non-beam types reach the final pixel step.
	 */
	public final void moveStep(int keys, int dispatch_time, int elapsed_ms)
	{
		if (!active)
		{
			return;
		}

		lastPosX = posX;
		lastPosY = posY;
		lastState = state;
		lastFacingLeft = facingLeft;

		// Types 2 and 8, and type 4 outside homing state 2, follow pathX and pathY and return
		// early.
		if ((type == 4 && state != 2) || type == 2 || type == 8)
		{
			int diff = dispatch_time - stateTime;
			int seg_time = pauseTimes[pathIndex];

			// With one waypoint, or a type 2 waiting for its trigger, the pause never ends.
			if (pathCount == 1)
			{
				seg_time = Integer.MAX_VALUE;
			}
			else if (type == 2 && params[0] > 0 && params[1] == 0)
			{
				seg_time = Integer.MAX_VALUE;
			}
			else if (state == 0 && diff >= seg_time)
			{
				// A triggered type 2 back at waypoint 0 after a trip clears params[1] and waits
				// for the next contact.
				if (type == 2 && params[0] > 0 && pathIndex == 0 && lastPathIndex != 0)
				{
					lastPathIndex = 0;
					params[1] = 0;
					seg_time = Integer.MAX_VALUE;
				}
				else
				{
					lastPathIndex = pathIndex;

					// Blinking cycles 0, 1, ..., n-1, 0; otherwise the order goes back and forth,
					// so pathCount 3 gives 0, 1, 2, 1, 0, 1. Stepping to 3 becomes 1 in reverse,
					// and stepping below 0 becomes 1 going forward.
					if (blinking)
					{
						pathIndex = (pathIndex+1)%pathCount;
					}
					else if (reverse)
					{
						--pathIndex;

						if (pathIndex < 0)
						{
							pathIndex = 1;
							reverse = false;
						}
					}
					else
					{
						++pathIndex;

						if (pathIndex == pathCount)
						{
							pathIndex -= 2;
							reverse = true;
						}
					}
				}
			}

			int bx = pathX[pathIndex];
			int py = pathY[pathIndex];
			int ax;
			int ay;
			int z;

			// -1 starts the leg from params[0], params[1] with params[6] as its duration; the
			// reverse leg from i+1 to i uses segmentTimes[i].
			if (lastPathIndex < 0)
			{
				ax = params[0];
				ay = params[1];
				z = params[6];
			}
			else
			{
				ax = pathX[lastPathIndex];
				ay = pathY[lastPathIndex];

				if (reverse)
				{
					z = segmentTimes[pathIndex];
				}
				else
				{
					z = segmentTimes[lastPathIndex];
				}
			}

			switch (state)
			{
				case 0:
					if (diff >= seg_time)
					{
						if (bx > ax)
						{
							facingLeft = false;
							velX = ((bx-ax) << 12)/z;
						}
						else if (bx < ax)
						{
							facingLeft = true;
							velX = ((ax-bx) << 12)/z;
						}
						else
						{
							velX = 0;
						}

						if (py > ay)
						{
							facingUp = true;
							velY = ((py-ay) << 12)/z;
						}
						else if (py < ay)
						{
							facingUp = false;
							velY = ((ay-py) << 12)/z;
						}
						else
						{
							velY = 0;
						}

						state = 1;
						stateTime = dispatch_time;
					}
					break;

				case 1:
					// Backdating stateTime by the overshoot diff-z keeps the next pause on time,
					// and clamping diff lands the position exactly on the waypoint.
					if (diff > z)
					{
						state = 0;
						stateTime = dispatch_time-(diff-z);
						diff = z;

						if (lastPathIndex < 0)
						{
							facingLeft = params[2] != 0;
						}
					}

					// Linear interpolation: from 0 to 100 with z 1000, diff 250 gives 25.
					posX = ax+(bx-ax)*diff/z;
					posY = ay+(py-ay)*diff/z;
					break;

				case 3:
					// After 800 units (style 1) or 1600 (style 2), style 1 drops 44 pixels over
					// 600 and style 2 slides 112 pixels the facing way over 500. For style 1 a gap
					// of 300 puts it 22 pixels below params[1].
					switch (params[8])
					{
						case 1:
							seg_time = 800;
							break;

						case 2:
							seg_time = 1600;
							break;

						default:
							break;
					}

					if (diff > seg_time)
					{
						int gap = diff-seg_time;

						switch (params[8])
						{
							case 1:
								if (gap > 600)
								{
									gap = 600;
								}

								posY = params[1]+44*gap/600;
								break;

							case 2:
								if (gap > 500)
								{
									gap = 500;
								}

								int dir = 1;

								if (facingLeft)
								{
									dir = -1;
								}

								posX = params[0]+dir*112*gap/500;
								break;

							default:
								break;
						}
					}
					break;

				default:
					break;
			}

			return;
		}

		// The beam is anchored at params[0], params[1] with length params[6]; fracX is its angle
		// in degrees times 4096, counter-clockwise from the right with y pointing up.
		if (type == 4096)
		{
			switch (state)
			{
				case 0:
				{
					int dir = 1;

					if (reverse)
					{
						dir = -1;
					}

					// State 0 sweeps between params[4] and params[5], pausing params[7] units at
					// each end. A velX of 368640 over a 100 ms tick turns it 36864, which is 9
					// degrees.
					if (dispatch_time - stateTime > params[7])
					{
						fracX += dir * elapsed_ms * velX/1000;
					}

					if (fracX < params[4])
					{
						fracX = params[4];
						reverse = !reverse;
						stateTime = dispatch_time;
					}
					else if (fracX > params[5])
					{
						fracX = params[5];
						reverse = !reverse;
						stateTime = dispatch_time;
					}
					break;
				}
				case 1:
				case 2:
				case 3:
				{
					int px = params[0];
					int py = params[1];

					// States 1 to 3 track the parent's centre and fall back to sweeping at
					// params[11] when it is farther than params[6].
					int cx = parent.posX + (parent.width >> 1);
					int cy = parent.posY + (parent.height >> 1);

					int f = fracX;

					int dx = cx-px;
					int dy = cy-py;
					int distSq = dx*dx+dy*dy;
					int r = params[6];

					if (distSq > r*r)
					{
						state = 0;
						velX = params[11];
					}
					else
					{
						int ad = sqrtFixed(distSq << 12) >> 12;

						if (ad > 0)
						{
							int absdx = dx;

							if (dx < 0)
							{
								absdx = -absdx;
							}

							int absdy = dy;

							if (dy < 0)
							{
								absdy = -absdy;
							}

							// asinDegrees returns the angle whose cosine is the ratio, so both
							// branches give the angle of (dx, dy) from horizontal, from 0 to 90,
							// using the larger component.
							if (absdx > absdy)
							{
								f = Sprite.asinDegrees(( absdx << 12)/ad) << 12;
							}
							else
							{
								f = 90-Sprite.asinDegrees(( absdy << 12)/ad) << 12;
							}

							// Quadrant fix with y pointing up: a parent above-left gives 180-f,
							// below-left 180+f, and below-right 360-f.
							if (dx < 0 && dy <= 0)
							{
								f = (180*4096)-f;
							}
							else if (dx <= 0 && dy > 0)
							{
								f = (180*4096)+f;
							}
							else if (dx > 0 && dy > 0)
							{
								f = (360*4096)-f;
							}
						}

						// fpos and fneg are the counter-clockwise and clockwise turns to the
						// target. The beam turns the shorter way, and within 36864, 9 degrees, it
						// snaps on.
						int fpos = (f-fracX+(360*4096))%(360*4096);
						int fneg = (fracX-f+(360*4096))%(360*4096);

						int direction = 0;

						if (fneg < fpos)
						{
							direction = -1;

							if (fneg <= 36864)
							{
								direction = 0;
								reverse = true;
							}
						}
						else
						{
							direction = 1;

							if (fpos <= 36864)
							{
								direction = 0;
								reverse = false;
							}
						}

						// While turning, state 2 falls back to 1 and velX grows by 150 degrees per
						// second each second, up to 180 degrees per second; a negative result
						// flips the turning direction.
						if (direction != 0)
						{
							if (state == 2)
							{
								state = 1;
							}

							if (reverse)
							{
								direction = -direction;
							}

							velX += direction*elapsed_ms*614400/1000;

							if (velX > 180*4096)
							{
								velX = 180*4096;
							}

							if (velX < 0)
							{
								velX = -velX;
								reverse = !reverse;
							}

							int dir = 1;

							if (reverse)
							{
								dir = -1;
							}

							fracX += dir * elapsed_ms * velX/1000;
						}
						else
						{
							if (state == 1)
							{
								state = 2;
							}

							fracX = f;
						}

						int lb = params[4];
						int ub = params[5];

						// An angle outside the arc from params[4] to params[5] is pulled to
						// whichever bound is nearer around the circle.
						if ((fracX < lb && fracX+(360*4096) > ub) || (fracX > ub && fracX-(360*4096) < lb))
						{
							fpos = (lb-fracX+(360*4096))%(360*4096);
							fneg = (fracX-ub+(360*4096))%(360*4096);

							if (fpos < fneg)
							{
								fracX = lb;
							}
							else
							{
								fracX = ub;
							}
						}
					}
					break;
				}
				default:
					break;
			}

			int ff = (fracX >> 12)%360;

			while (ff < 0)
			{
				ff = ff+360;
			}

			// The far end of the beam: ff 0 puts it params[6] to the right, and ff 90 the same
			// distance above.
			params[2] = params[0]+((params[6]*Sprite.sinTable[(ff+90)%360]) >> 12);
			params[3] = params[1]-((params[6]*Sprite.sinTable[ff]) >> 12);

			int x0 = params[0];
			int y0 = params[1];
			int x1 = params[2];
			int y1 = params[3];

			// The bounding box of both ends goes into posX, posY and params[12], params[13], sizes
			// inclusive, which update marks for repaint.
			if (x0 <= x1)
			{
				posX = x0;
				params[12] = x1-x0+1;
			}
			else
			{
				posX = x1;
				params[12] = x0-x1+1;
			}

			if (y0 <= y1)
			{
				posY = y0;
				params[13] = y1-y0+1;
			}
			else
			{
				posY = y1;
				params[13] = y0-y1+1;
			}

			// Clearing dirty makes update repaint the beam every tick.
			dirty = false;
			return;
		}

		// Key bits pick a transition: 0x20 faces right and 4 faces left, each checking the tiles
		// past that edge, 2 starts a jump at 409600 upward in state 5, and 0x40 enters state 3.
		if (type == 1)
		{
			switch (state)
			{
				case 0:
					if ((keys & 0x20) > 0)
					{
						facingLeft = false;
						int result = LevelScene.getTileFlags(posX+width, posY);
						int half = result|LevelScene.getTileFlags(posX+width, posY+height-1);

						if (half != 15)
						{
							state = 1;
							velX = 1;
						}

						break;
					}

					if ((keys & 4) > 0)
					{
						facingLeft = true;
						int result = LevelScene.getTileFlags(posX - 1, posY);
						int half = result|LevelScene.getTileFlags(posX - 1, posY+height-1);

						if (half != 15)
						{
							state = 1;
							velX = 1;
						}

						break;
					}

					if ((keys & 2) > 0)
					{
						state = 5;
						stateTime = dispatch_time;
						facingUp = false;
						velY = 409600;
						break;
					}

					if ((keys & 0x40) > 0)
					{
						state = 3;
					}
					break;

				// State 1 accelerates. Pressing against the facing or releasing the keys turns it
				// into braking state 2, and state 2 returns to 1 when the facing key is pressed.
				case 1:
					if ((keys & 0x20) > 0)
					{
						if (facingLeft)
						{
							state = 2;
						}

						break;
					}
					if ((keys & 4) > 0)
					{
						if (!facingLeft)
						{
							state = 2;
						}

						break;
					}

					if ((keys & 2) > 0)
					{
						state = 5;
						stateTime = dispatch_time;
						facingUp = false;
						velY = 409600;
						break;
					}

					if ((keys & 0x40) > 0)
					{
						state = 3;
						break;
					}

					state = 2;
					break;

				case 2:
					if ((keys & 0x20) > 0)
					{
						if (!facingLeft)
						{
							state = 1;
						}

						break;
					}
					if ((keys & 4) > 0)
					{
						if (facingLeft)
						{
							state = 1;
						}

						break;
					}

					if ((keys & 2) > 0)
					{
						state = 5;
						stateTime = dispatch_time;
						facingUp = false;
						velY = 409600;
						break;
					}

					if ((keys & 0x40) > 0)
					{
						state = 3;
					}
					break;

				case 3:
				{
					int result = LevelScene.getTileFlags(posX, posY - 1)|LevelScene.getTileFlags(posX + width - 1, posY - 1);

					if ((result & 0xc) == 0 && (keys & 0x40) == 0)
					{
						if (velX == 0)
						{
							state = 0;
						}
						else
						{
							state = 2;
						}
					}
					break;
				}

				case 4:
					// After 150 units in state 4, key 2 jumps off with sideways speed 307200.
					// Backdating stateTime by 100 cuts the boost to 200 units.
					if ((keys & 2) > 0 && dispatch_time - stateTime >= 150)
					{
						state = 5;
						stateTime = dispatch_time-100;
						facingUp = false;
						velX = 307200;
						velY = 409600;
					}
					break;

				case 5:
				{
					int diff = dispatch_time - stateTime;

					// State 5 keeps its fixed upward speed while key 2 is held, for at most 300
					// units; releasing earlier ends the rise at once.
					if ((keys & 2) != 0)
					{
						if (diff < 300)
						{
							break;
						}
					}

					// When the 300-unit limit falls inside this tick, only the part before it is
					// added to fracY at full speed, and elapsed_ms shrinks to the remainder. A
					// diff of 310 on a 50 ms tick gives 40 ms of rise, then 10.
					if (diff >= 300 && diff-elapsed_ms < 300)
					{
						fracY += (300-(diff-elapsed_ms))*velY/1000;
						elapsed_ms = diff-300;
					}

					state = 6;
					break;
				}

				default:
					break;
			}

			switch (state)
			{
				case 1:
					// 921600 per second is 225 pixels per second squared, capped at 512000, 125
					// pixels per second.
					velX += elapsed_ms * 921600 / 1000;

					if (velX > 512000)
					{
						velX = 512000;
					}
					break;

				case 2:
					velX += elapsed_ms * -655360 / 1000;

					if ((keys & 0x20) > 0)
					{
						if (facingLeft)
						{
							velX -= elapsed_ms * 921600 / 2000;
						}
					}
					else if ((keys & 4) > 0)
					{
						if (!facingLeft)
						{
							velX -= elapsed_ms * 921600 / 2000;
						}
					}

					if (velX < 0)
					{
						velX = 0;
					}
					break;

				case 3:
				{
					int result = LevelScene.getTileFlags(posX, posY - 1)|LevelScene.getTileFlags(posX + width - 1, posY - 1);

					if ((result & 0xc) == 0 && (keys & 0x40) > 0)
					{
						velX += elapsed_ms * -655360 / 2000;

						if (velX < 0)
						{
							velX = 0;
						}
					}
					break;
				}

				case 4:
					if ((keys & 4) > 0 && facingLeft)
					{
						posX -= 1;
					}
					else if ((keys & 0x20) > 0 && !facingLeft)
					{
						posX += 1;
					}
					else if ((keys & 0x40) > 0)
					{
						if (facingLeft)
						{
							posX -= 1;
						}
						else
						{
							posX += 1;
						}
					}
					else
					{
						 if ((keys & 2) > 0)
						{
							velY = (elapsed_ms * -819200 / 1000)+1;
						}

						if (facingLeft)
						{
							posX += 2;
						}
						else
						{
							posX -= 2;
						}

						velY += elapsed_ms * -614400 / 1000;
					}
					break;

				case 5:
					velX += elapsed_ms * -40960 / 1000;

					if (velX < 0)
					{
						velX = 0;
					}
					break;

				case 6:
				{
					velX += elapsed_ms * -40960 / 1000;

					if (velX < 0)
					{
						velX = 0;
					}

					int dir = 1;

					if ((keys & 0x20) > 0)
					{
						if (facingLeft)
						{
							dir = -1;
						}

						velX += dir * elapsed_ms * 614400 / 1000;

						if (velX < 0)
						{
							velX = -velX;
							facingLeft = !facingLeft;
						}

						if (velX > 512000)
						{
							velX = 512000;
						}

						break;
					}
					else if ((keys & 4) > 0)
					{
						if (!facingLeft)
						{
							dir = -1;
						}

						velX += dir * elapsed_ms * 614400 / 1000;

						if (velX < 0)
						{
							velX = -velX;
							facingLeft = !facingLeft;
						}

						if (velX > 512000)
						{
							velX = 512000;
						}

						break;
					}
					else if ((keys & 2) > 0)
					{
						// Key 2 while falling with no sideways speed, next to a tile 5 pixels out
						// whose flags include 10 or 5, steps 5 pixels toward it. velY is set so
						// that this tick's gravity below leaves exactly 1.
						if (facingUp && velX == 0)
						{
							if (facingLeft)
							{
								if ((LevelScene.getTileFlags(posX - 5, posY)&0xa) == 10)
								{
									posX = posX - 5;
									velY = (elapsed_ms * -819200 / 1000)+1;
								}
							}
							else
							{
								if ((LevelScene.getTileFlags(posX + width+5, posY)&5) == 5)
								{
									posX = posX + 5;
									velY = (elapsed_ms * -819200 / 1000)+1;
								}
							}
						}
					}
					break;
				}

				default:
					break;
			}

			// Gravity of 200 pixels per second squared toward larger y, except in state 5: a
			// rising speed shrinks until it turns negative and then flips to falling, and falling
			// in states 4 and 6 is capped at 200 pixels per second.
			if (state != 5)
			{
				int dir = 1;

				if (facingUp)
				{
					dir = -1;
				}

				velY += dir * elapsed_ms * -819200 / 1000;

				if (velY < 0)
				{
					facingUp = true;
					velY *= -1;
				}

				if (facingUp && velY > 819200)
				{
					if (state == 6 || state == 4)
					{
						velY = 819200;
					}
				}
			}
		}
		else if (type != 65536 && type != 4)
		{
			if (type == 16384)
			{
				switch (state)
				{
					case 0:
						if (dispatch_time < stateTime)
						{
							return;
						}
						break;

					default:
						break;
				}
			}
		}
		else
		{
			if (type == 4 && params[8] == 0 && dispatch_time - stateTime < 800)
			{
				return;
			}

			int player_x = parent.posX+(parent.width >> 1);
			int player_y = parent.posY+(parent.height >> 1);

			int adx = player_x-(posX+(width >> 1));
			int ady = player_y-(posY+(height >> 1));

			// Homing types 4 and 65536 steer per axis; style 0 type 4 first waits 800 units.
			// Moving away from the parent's centre decelerates at 275 pixels per second squared
			// until it reverses, and moving toward it accelerates at that rate up to 204800.
			if ((facingLeft && adx > 0) || (!facingLeft && adx < 0))
			{
				velX -= elapsed_ms * 1126400 / 1000;

				if (velX < 0)
				{
					velX = 0;
					facingLeft = !facingLeft;
				}
			}
			else if (adx != 0)
			{
				velX += elapsed_ms * 1126400 / 1000;

				if (velX > 204800)
				{
					velX = 204800;
				}
			}

			if ((facingUp && ady < 0) || (!facingUp && ady > 0))
			{
				velY -= elapsed_ms * 1126400 / 1000;

				if (velY < 0)
				{
					velY = 0;
					facingUp = !facingUp;
				}
			}
			else if (ady != 0)
			{
				velY += elapsed_ms * 1126400 / 1000;

				if (velY > 204800)
				{
					velY = 204800;
				}
			}
		}

		// sub-pixel accumulators in 20.12 fixed point
		fracX += velX * elapsed_ms / 1000;

		// Path and beam types return earlier, so fracX here holds only the non-negative sub-pixel
		// remainder. fracX 10000 moves 2 pixels and leaves 1808.
		if (fracX >= 4096)
		{
			int dir = 1;

			if (facingLeft)
			{
				dir = -1;
			}

			posX += dir * (fracX >> 12);
			fracX -= ((fracX >> 12) << 12);
		}

		fracY += velY * elapsed_ms / 1000;

		if (fracY >= 4096)
		{
			int dir = 1;

			if (facingUp)
			{
				dir = -1;
			}

			posY -= dir * (fracY >> 12);
			fracY -= ((fracY >> 12) << 12);
		}
	}

	/**
	 * Binary search over indices 90 to 270, where sinTable falls from 4096 to -4096, returning the
	 * found index minus 90: the angle whose cosine is ratio/4096. For 2048 it visits 180, 135,
	 * 157, 146, 151 and 149 and ends on 150, returning 60. Steps of 45 down to 1 keep results
	 * within 4 to 176.
	 */
	public static final int asinDegrees(int ratio)
	{
		int degrees = 180;
		int delta = 45;

		while (delta > 0)
		{
			int guess = Sprite.sinTable[degrees];

			if (guess == ratio)
			{
				return degrees-90;
			}

			if (guess < ratio)
			{
				degrees -= delta;
			}
			else if (guess > ratio)
			{
				degrees += delta;
			}

			delta >>= 1;
		}

		return degrees-90;
	}

	/**
	 * Newton iteration on a 20.12 value, returning its root in 20.12; callers pass n<<12 and shift
	 * the result right 12. Inputs below 4096 skip the loop and return 0, and the loop stops once a
	 * step changes the estimate by at most 4096.
	 */
	public static final int sqrtFixed(int value)
	{
		int r = value;
		int result = 0;

		int rx;
		while ((rx = (r >> 12)) != 0)
		{
			// Averages the estimate r with value/(r>>12), which is value divided by r in 20.12;
			// 2500<<12 converges to about 204800, 50<<12.
			result = (r + value/rx)/2;
			int d;

			if (r > result)
			{
				d = r-result;
			}
			else
			{
				d = result-r;
			}

			r = result;

			if (d <= (1 << 12))
			{
				break;
			}
		}

		return result;
	}
}
