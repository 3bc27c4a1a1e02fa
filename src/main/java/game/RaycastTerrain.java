/*
 * Renders a heightmapped landscape column by column into an ICircularBuffer. setHeightMap,
 * setTexture and setScaling load and measure the map; setScaling must follow setHeightMap because
 * it scans heightMap. Each update clips the view to the map, widens the sampled rows by the height
 * range, and walks every second map column downward through an Interpolants helper. For each
 * sample it projects the height to a screen row, shades a decal or tile-textured texel by the
 * slope, and fills a 2-pixel-wide strip starting at the previous row's screen y.
 */
package game;

import telvavio.GCanvas;
import telvavio.RM;
import telvavio.math3D.Point3D;

public class RaycastTerrain implements ILayer
{
	private int posX, posY;

	private byte[] heightMap;
	private int heightMapWidth;
	private int heightMapHeight;

	private byte[] textureTileMap;
	private int textureTilemapWidth;
	private int textureTilemapWidthMod;
	private int textureTilemapHeightMod;

	private int textureTileShift;
	private int textureTileMod;
	private int[] texturePalette;
	private byte[] texture;

	private int minHeight;
	private int maxHeight;

	/**
	 * Patches span 32 world units; the 0x1f masks and 32-based weights in getHeight depend on this
	 * size.
	 */
	private static final int	PATCH_SHIFT_WORLD	= GCanvas.log2( 32 );
	public static final int		PATCH_SHIFT_SCREEN	= GCanvas.log2( 32 );
	public static final int		STEPS_PER_PATCH_SHIFT	= PATCH_SHIFT_SCREEN -1;
	public static final int		STEPS_PER_PATCH		= 1 << STEPS_PER_PATCH_SHIFT;

	/**
	 * Scratch rect that every update call rewrites; because it is static, all instances share it.
	 */
	private static final int clip[] = new int[ 4];

	/**
	 * Vertical extents computed by setScaling from the first and second-to-last height rows.
	 */
	private int minScreenY, maxScreenY;
	private int minWorldY, maxWorldY;

	private int numDecals;
	private int decalTextureWidth, decalTextureHeight;
	private byte[] decalTexture;
	private int[] decalTexturePalette;
	private int numCurrentDecals;
	/**
	 * decalRects holds up to 32 rects filled by setDecals; currentDecalRects holds up to 8 of them
	 * that overlap the current view, filled by queryDecals.
	 */
	private int[][] decalRects;
	private int[][] currentDecalRects;

	private Interpolants interpolants = new Interpolants();	
	
	public RaycastTerrain( )
	{
		
	}

	/**
	 * A rect id of 0 or less turns decals off by zeroing numDecals and keeps any arrays already
	 * allocated. Each row i of the rect resource gives an anchor in columns 0 and 1. The decal
	 * rect is placed one texture width and height up and left of that anchor, sized 2*(w-1) by
	 * 2*(h-1), then passed through RM.shiftRight by one bit.
	 */
	public void setDecals( int decalRects_id, int decalTexture_id )
	{	
		if ( decalRects_id > 0 )
		{
			decalTextureWidth = RM.getWidth( decalTexture_id );
			decalTextureHeight = RM.getHeight( decalTexture_id );
			decalTexturePalette = RM.getPaletteInt( decalTexture_id );
			decalTexture = RM.getPixels( decalTexture_id );
			
			if( decalRects == null )
			{
				decalRects = new int[32][4];
				currentDecalRects = new int[8][4];
			}

			int origin_x = (decalTextureWidth << 0 );
			int origin_y = (decalTextureHeight << 0 );

			numDecals = RM.getHeight( decalRects_id );
			for ( int i = 0; i < numDecals; i++ )
			{
				int decal_x = RM.getValue( decalRects_id, i, 0 ) >> 0;
				int decal_y = RM.getValue( decalRects_id, i, 1 ) >> 0;					
				int decal_main_x = decal_x - origin_x;
				int decal_main_y = decal_y - origin_y;
				int[] decalRect = decalRects[ i ];
				RM.setRect( decalRect, decal_main_x, decal_main_y, ( ( ( decalTextureWidth  -1) << 1 ) ), ( ( ( decalTextureHeight - 1) << 1 ) ) );
				RM.shiftRight( decalRect, 1 );
			}
		}
		else
		{
			numDecals = 0;
		}
	}

	/**
	 * Resets the current decal list, copies in every stored decal rect that intersects qrect, and
	 * reports whether any matched; getDecalTexel searches only these.
	 */
	private boolean queryDecals( int[] qrect )
	{
		numCurrentDecals = 0;

		if ( decalRects != null )
		{
			final int numDecals = this.numDecals;
			for ( int i = 0; i < numDecals; i++ )
			{
				int[] decalRect = decalRects[ i ];
				if ( RM.intersects( qrect, decalRect ) )
				{
					RM.setRect( currentDecalRects[ numCurrentDecals++ ], decalRect );				
				}
			}
		}

		return ( (numCurrentDecals > 0 ) );
	}

	// Colour of the first current decal covering the texel, 0 if none
	private int getDecalTexel( final int worldX, final int worldY )
	{
		for ( int i = 0; i < numCurrentDecals; i++ )
		{
			int[] decalRect = currentDecalRects[ i ];
			if ( RM.rectContains( decalRect, worldX, worldY ) )
			{
				int dx = worldX - decalRect[ 0 ];
				int dy = worldY - decalRect[ 1 ];

				// Row-major lookup with decalTextureWidth as the stride.
				byte index = decalTexture[ ( ( dx + ( dy * decalTextureWidth ) ) ) ];
				int color = decalTexturePalette[ index & 0xff ];
				return color;
			}
		}

		// No decal found
		return 0;
	}

	// worldX = mapX
	// worldY = mapY
	public void update( ICircularBuffer backBuffer, int left, int top, int worldX, int worldY, int width, int height )
	{
		// world coordinates
		final int vr_left   = worldX - posX;
		// vr_left/vr_top is the view's corner in layer coordinates; adding vr_conv_x to a layer x,
		// or vr_conv_y to a half-scale y, gives its screen position.
		final int vr_top    = worldY - posY;
		
		final int vr_conv_x = left - vr_left;
		final int vr_conv_y = top - vr_top;

		RM.setRect( clip, vr_left, vr_top, width, height );
		RM.intersectRect( clip, 0, 0, getWidth() - 32, getHeight() - 32 );

		// Clipping has to be done before expanding the sample window!
		
		final int clip_vr_left  = clip[ 0 ];
		final int clip_vr_top   = clip[ 1 ];
		final int clip_vr_right = clip[ 2 ];
		final int clip_vr_bottom= clip[ 3 ];

		// Map rows run at twice the screen scale, so the view's rows are widened by the projected
		// height range and then doubled. For example, view rows 100..300 with minHeight -5 and
		// maxHeight 16 sample map rows 190..632.
		final int clip_mapY1 = ( clip_vr_top    + minHeight ) << 1;
		final int clip_mapY2 = ( clip_vr_bottom + maxHeight ) << 1;

		clip[ 1 ] = clip_mapY1;
		clip[ 3 ] = clip_mapY2;

		RM.shiftRight( clip, 1 );

		final boolean decal = queryDecals( clip );

		final int minY = getHeight() - 2;

		// There is nothing to draw when the sampled rows lie entirely past the map's last usable
		// row or before row 0; queryDecals has already run by this point.
		if ( clip_mapY1 >= minY )
		{
			return;
		}

		if ( clip_mapY2 <= 0 )
		{
			return;
		}

		int clamped_mapY1 = ( clip_mapY1 >= 0 ) ? clip_mapY1 : 0;
		int clamped_mapY2 = ( clip_mapY2 <= minY ) ? clip_mapY2 : minY;

		final int max_draw_y = top + height;

		final Interpolants interpolants = this.interpolants;

		// One 2-unit column per iteration; drawTexel reads texel_x as mapX >> 1.
		for ( int mapX = clip_vr_left; mapX < clip_vr_right; mapX += 2 )
		{
			interpolants.setupInterpolantsX( mapX, clamped_mapY1 );		

			final int world_x = vr_conv_x + mapX;				

			// screen y of the previous sample row
			int def_draw_y1 = Integer.MIN_VALUE;

			// setupInterpolantsY runs lazily, only once a sample in this column is actually drawn.
			boolean setup = false;

			// Stops after the last sampled row, once the previous strip starts below the view, or
			// when stepY reports the column exhausted.
			for ( int y = clamped_mapY1; y <= clamped_mapY2 && def_draw_y1 < max_draw_y; y += 2 )
			{
				final int terrainHeight = interpolants.height;

				// terrainHeight*320 >> 20 lifts the strip, so higher ground appears further up the
				// screen.
				final int draw_y1 = vr_conv_y + ( y >> 1 ) - ( terrainHeight*320 >> 20 );

				// A strip uses the previous row's y as its top, so the first sample only records
				// its position; samples above top are skipped.
				if ( ( draw_y1 >= top ) && ( def_draw_y1 > Integer.MIN_VALUE ) )
				{
					if( !setup )
					{
						interpolants.setupInterpolantsY();
						setup = true;
					}
					
					// Brightness comes from the height differences to the left and lower
					// neighbours, and drawTexel treats 256 as unshaded. For example, differences
					// 2048 and 1024 give (3072>>10)*5+250 = 265; steep drops are floored at 140.
					int light = ( ( ( ( interpolants.heightLeft - terrainHeight ) + ( interpolants.heightBottom - terrainHeight ) ) >> 10 ) * 5 ) + 250;

					if ( light < 140 )
					{
						light = 140;
					}																

					drawTexel( backBuffer, decal, mapX, world_x, def_draw_y1, y, draw_y1, light );						
				}

				// store older value
				def_draw_y1 = draw_y1;

				if( !interpolants.stepY() )
					break;
			}

		}
	}
	
	/**
	 * Fills a 2-wide strip from draw_y1 to draw_y2 at world_x. It uses the decal colour when a
	 * decal covers the texel and the tiled terrain texture otherwise, scaling each channel by
	 * light/256 and clamping it to 0..255.
	 */
	private void drawTexel( ICircularBuffer backBuffer, boolean decal, int mapX, int world_x, int draw_y1, int mapY2, int draw_y2, int light )
	{
		final int texel_x = mapX >> 1;
		int texel_y = mapY2 >> 1;
		
		int color = 0;
		
		int indexA = 0;
		
		if ( decal )
		{
			color = getDecalTexel( texel_x, texel_y );
		}

		if(color == 0)
		{
			// Finds the position inside a tile and the tile-map cell that holds it; the masks wrap
			// the map, so tile-map dimensions need to be powers of two.
			int texel_x_mod = ( texel_x & textureTileMod );
			int texel_y_mod = ( texel_y & textureTileMod );
	
			final int quot_tileX = ( texel_x >> textureTileShift );
			final int quot_tileY = ( texel_y >> textureTileShift );
			
			final int quot_mod_tileX = ( quot_tileX & textureTilemapWidthMod );		
			final int quot_mod_tileY = ( quot_tileY & textureTilemapHeightMod );
			
			// missing texel interpolation here
			
			indexA = textureTileMap[ ( ( quot_mod_tileX + ( quot_mod_tileY * textureTilemapWidth  ) ) ) ] - 1;
			// Tile-map entries are 1-based tile numbers, and the tile image stores square tiles
			// back to back, so a texel sits at tile*side*side+phase. For example, with shift 5,
			// texel (70,40) and map entry 3: phase = 6+(8<<5) = 262 and index = (2<<10)+262 =
			// 2310.
			int phase = ( texel_x_mod + ( texel_y_mod << textureTileShift ) );		
			indexA = ( indexA << ( textureTileShift << 1 ) ) + phase;
			
			color = texturePalette[ texture[ indexA ] & 0xff ];	
		}	
		
		final int r = ( color & 0xff0000 ) >> 16;
		final int g = ( color &   0xff00 ) >> 8;
		final int b = ( color & 0xff );
		
		backBuffer.fillRect( clip( ( r * light ) >> 8 ), clip( ( g * light ) >> 8 ), clip( ( b * light ) >> 8 ), world_x, draw_y1, 2, ( draw_y2 - draw_y1 ) );
	}
	
	private int clip( int color )
	{
		return ( color < 0 ) ? 0 : ( color > 255 ) ? 255 : color;		
	}

	/**
	 * Heights are signed bytes stored row-major with heightMapWidth as the stride; the map is also
	 * handed to interpolants.
	 */
	public void setHeightMap( int map_id )
	{
		// 8 bit heightmap
		heightMap = RM.getBytes( map_id );
		heightMapWidth = RM.getWidth( map_id );
		heightMapHeight = RM.getHeight( map_id );		
		
		interpolants.setMap( heightMap, heightMapWidth, heightMapHeight );
	}

	/**
	 * Drops the map and texture references, so setHeightMap and setTexture must run again before
	 * the next update.
	 */
	public void cleanUp()
	{
		interpolants.hm=null;
		
		heightMap = null;
		texture = null;
		texturePalette = null;
	}
	
	/**
	 * textureTileShift is log2 of the tile image width, so tiles are square with that side; the
	 * masks need that width to be a power of two.
	 */
	public void setTexture( int texturemap_id, int texturetile_id )
	{
		textureTileMap = RM.getBytes( texturemap_id );
		textureTilemapWidth = RM.getWidth( texturemap_id );
		textureTilemapWidthMod = textureTilemapWidth - 1;
		textureTilemapHeightMod = RM.getHeight( texturemap_id ) - 1;

		texture = RM.getPixels( texturetile_id );
		texturePalette = RM.getPaletteInt( texturetile_id );
		textureTileShift = GCanvas.log2( RM.getWidth( texturetile_id ) );
		textureTileMod = ( ( 1 << textureTileShift ) - 1 );
	}

	/**
	 * Requires setHeightMap. The global extremes, padded by 4 and scaled by 320/1024, bound how
	 * far update widens its row range. For example, bytes -10..50 give -14*320>>10 = -5 and
	 * 54*320>>10 = 16, since the shift rounds down.
	 */
	public void setScaling()
	{
		// Get pivot range
		minHeight =  Integer.MAX_VALUE;
		maxHeight = Integer.MIN_VALUE;

		final int length = heightMap.length;
		for ( int i = 0; i < length; i++ )
		{
			byte hm = heightMap[ i ];
			// Stepsize of 1 byte
			if ( hm < minHeight )
			{
				minHeight = hm;
			}
			if ( hm > maxHeight )
			{
				maxHeight = hm;
			}
		}

		minHeight -= 4;
		maxHeight += 4;
		minHeight *= 320;
		minHeight >>= 10;
		maxHeight *= 320;
		maxHeight >>= 10;

		int minHeightTop, maxHeightTop, maxHeightBottom, minHeightBottom;
		minHeightTop = minHeightBottom =  Integer.MAX_VALUE;
		maxHeightTop = maxHeightBottom = Integer.MIN_VALUE;

		// Start of the second-to-last row, the last row that getHeight interpolates from.
		int baseIndex = ( ( heightMapHeight - 2 ) * ( heightMapWidth ) );

		for ( int i = 0; i < heightMapWidth; i++ )
		{
			byte hmTop = heightMap[ i ];

			if ( hmTop < minHeightTop )
			{
				minHeightTop = hmTop;
			}
			if ( hmTop > maxHeightTop )
			{
				maxHeightTop = hmTop;
			}

			byte hmBottom = heightMap[ baseIndex + i ];
			if ( hmBottom > maxHeightBottom )
			{
				maxHeightBottom = hmBottom;
			}
			if ( hmBottom < minHeightBottom )
			{
				minHeightBottom = hmBottom;
			}

		}

		minHeightTop *= 320;
		minHeightTop >>= 10;
		maxHeightTop *= 320;
		maxHeightTop >>= 10;
		maxHeightBottom *= 320;
		maxHeightBottom >>= 10;
		minHeightBottom *= 320;
		minHeightBottom >>= 10;

		minScreenY = ( posY >> 1 ) - minHeightTop;
		maxScreenY = ( ( posY + ( ( heightMapHeight - 2 ) << PATCH_SHIFT_WORLD) ) >> 1 ) - maxHeightBottom;
		// '+' binds tighter than '<<', so this is (minScreenY + maxHeightTop) << 11.
		minWorldY = minScreenY + maxHeightTop << 1 << 10;
		maxWorldY = maxScreenY + minHeightBottom << 1 << 10;

		minScreenY >>= 0;
		maxScreenY >>= 0;
		
	}

	public int getMinScreenY()
	{
		return minScreenY;
	}

	public int getMaxScreenY()
	{
		return maxScreenY;
	}

	public int getMinWorldY()
	{
		return minWorldY;
	}

	public int getMaxWorldY()
	{
		return maxWorldY;
	}

	/**
	 * Map depth in world units counts every row, while getWidth drops the last column.
	 */
	public int getHeight()
	{
		return heightMapHeight << PATCH_SHIFT_WORLD;
	}

	public int getWidth()
	{
		return ( ( heightMapWidth - 1 ) << PATCH_SHIFT_WORLD );
	}

	/**
	 * Bilinear height at a world position, scaled by 320/1024. Positions outside the map clamp to
	 * the edge cell with weight 0 or 31, so the far edge never fully reaches the last row or
	 * column. For example, mapX 48 and mapY 0 between heights 10 and 20 give
	 * (16*32*10+16*32*20)>>10 = 15, then 15*320>>10 = 4.
	 */
	public final int getHeight( int mapX, int mapY )
	{
		final byte[] heightMap = this.heightMap;

		final int heightMapWidth = this.heightMapWidth;
		final int heightMapHeight = this.heightMapHeight;
		
		int index = mapX;
		int intX = index >> PATCH_SHIFT_WORLD;
		index = mapY;
		int intY = index >> PATCH_SHIFT_WORLD;
		int lerp_x = mapX&0x1f;
		int lerp_y = mapY&0x1f;
		
		if ( intX < 0 )
		{
			intX = 0;
			lerp_x=0;
		}
		if ( intX > ( heightMapWidth - 2 ) )
		{
			intX = heightMapWidth - 2;
			
			lerp_x=0x1f;
		}
		if ( intY < 0 )
		{
			intY = 0;
			lerp_y=0;
		}
		if ( intY > ( heightMapHeight - 2 ) )
		{
			intY = heightMapHeight - 2;
			
			lerp_y=0x1f;
		}

		int inv_lerp_x = 32-lerp_x;
		int inv_lerp_y = 32-lerp_y;
		
		index = ( intX + ( intY * heightMapWidth ) );
		int heightA = heightMap[ index + 0 ];
		int heightB = heightMap[ index + 1 ];
		int heightC = heightMap[ index + 1 + heightMapWidth ];
		int heightD = heightMap[ index + heightMapWidth ];	
		
		// The four weights always sum to 32*32, which the shift by 10 divides back out.
		index = (inv_lerp_x*inv_lerp_y*heightA)+(lerp_x*inv_lerp_y*heightB)+(inv_lerp_x*lerp_y*heightD)+(lerp_x*lerp_y*heightC);
		index >>= ( ( PATCH_SHIFT_WORLD << 1 ) );
		
		index*=320;
		
		index >>= 10;

		return index;
	}
	
	/**
	 * Builds a finite-difference normal from the heights 32 units to the right and below, then
	 * applies Point3D.shiftL(10). mapHeight must be on getHeight's scale for the differences to
	 * match.
	 */
	public final void getNormalAt( int mapHeight, int mapX, int mapY, Point3D n ) 
	{
		n.set
		(
			// implicit inverse				
			mapHeight - getHeight( mapX + 32, mapY ),
			mapHeight - getHeight( mapX, mapY + 32 ),
			32
		);	
		
		n.shiftL( 10 );
	}
}
