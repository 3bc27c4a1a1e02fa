/*
 * Draws the sprites that Game reports inside a rectangle, reading each hit as a 5-int record from
 * Game.getCollisionQuery, with x at 0, y at 1 and image at 4. update places them relative to the
 * view in an ICircularBuffer. updateConditional draws onto a Graphics only those records whose
 * field 3 exceeds rect[3].
 */
package game;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;

public class SpriteLayer implements ILayer
{

	private int posX, posY;

	private int width, height;

	/**
	 * Query scratch rect; because it is static, all instances share it.
	 */
	private static final int qrect[] = new int[ 4];
	
	public SpriteLayer( )
	{

	}

	public void setSize( int width, int height )
	{
		this.width = width;
		this.height = height;
	}

	// worldX = mapX
	// worldY = mapY
	public void update( ICircularBuffer backBuffer, int left, int top, int worldX, int worldY, int width, int height )
	{
		worldX -= posX;
		worldY -= posY;

		RM.setRect( qrect, worldX, worldY, width, height );

		final int numSprites = Game.querySprites( qrect );
		if ( numSprites > 0 )
		{
			final int collisionResult[] = Game.getCollisionQuery();
			for (int i = 0, j = 0; i < numSprites; ++i )
			{
				int image 	= collisionResult[j+4];
				int offsetX = collisionResult[j+0];
				int offsetY = collisionResult[j+1];
								
				// clipRect is applied for each sprite, and the sprite is skipped when it returns
				// false.
				if(backBuffer.clipRect( left, top, width, height ))
					backBuffer.drawImage( image, left - worldX + offsetX, top- worldY + offsetY );
					
				j += 5;
			}
		}
	}
	
	/**
	 * Clip state is pushed before drawing and popped after; the draw x works out to posX +
	 * spriteX, whatever rect's position.
	 */
	public void updateConditional( Graphics g, int[] rect )
	{
		{
			int left = rect[0];
			int top = rect[1];
			
			int offsetX = left - posX;
			int offsetY = top - posY;
			
			final int numSprites = Game.querySprites( rect );
			if ( numSprites > 0 )
			{			
				GCanvas.pushClip(g);

				final int collisionResult[] = Game.getCollisionQuery();
				for (int i = 0, j = 0; i < numSprites; ++i )
				{
					if(collisionResult[j+3] > rect[3])
					{					
						int image 	= collisionResult[j+4];
						int spriteX = collisionResult[j+0];
						int spriteY = collisionResult[j+1];
										
						if(GCanvas.clipRect(g, rect))
						{
							GCanvas.drawImage( image, left - offsetX + spriteX, top - offsetY + spriteY, Graphics.TOP | Graphics.LEFT );
						}
					}
					
					j += 5;
				}	
				
				GCanvas.popClip(g);
			}
		}
	}
}
