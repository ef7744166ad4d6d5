/*
 * Keeps one quad in direct float buffers and one GL texture name, which the load methods replace.
 * draw binds that stored name and drawWithTex binds a name passed in; both go through drawQuad,
 * which switches on the GL state it needs and off again afterwards. Pictures come from a resource,
 * a file path, or a file scaled to the surface size; each one is uploaded with linear filtering
 * and then recycled. Captions work differently: they keep a 256x256 bitmap, canvas and paint, so
 * setTextAt can redraw the text and re-upload it into the same name.
 */
package com.solnodex.loveyouroselive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A quad from -1 to 1 on x and y that draws a background, an item or a caption texture.
 */
public class Square
{
	// Triangle strip: bottom left, bottom right, top left, top right.
	private float[] vertices = { -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f };
	// Bitmap row 0 is the top of the picture, so it goes to the top vertices in the y-up projection.
	private float[] texture = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	private FloatBuffer vertexBuffer, textureBuffer;
	/**
	 * Slot 0 holds the current texture name; 0 means none yet, which uploadNew checks before
	 * deleting.
	 */
	private int[] textures = new int[1];
	private Bitmap textBitmap;
	private Canvas textCanvas;
	private Paint textPaint;

	public Square()
	{
		vertexBuffer = toBuffer(vertices);
		textureBuffer = toBuffer(texture);
	}

	/**
	 * GL10 pointer calls need direct buffers in native byte order, at 4 bytes per float, so the 12
	 * vertex floats take 48 bytes. The position is reset to 0 because put leaves it at the end,
	 * and the pointer calls read from the current position.
	 */
	private static FloatBuffer toBuffer(float[] values)
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * With enableTex false, textures[0] is not bound and the quad is drawn in the current GL
	 * colour.
	 */
	public void draw(GL10 gl, boolean enableTex)
	{
		if( enableTex ){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		}
		drawQuad(gl, enableTex);
	}

	public void drawWithTex(GL10 gl, int texture)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		drawQuad(gl, true);
	}

	private void drawQuad(GL10 gl, boolean textured)
	{
		if( textured ){
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// 12 floats / 3 gives 4 vertices, which are the two triangles of the strip.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
		// Client states and GL_TEXTURE_2D are switched off again, so a later untextured draw does
		// not pick up stale texture coordinates.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if( textured ){
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}

	public void loadGLTexture(GL10 gl, Context context, int res)
	{
		uploadNew(gl, BitmapFactory.decodeResource(context.getResources(), res));
	}

	public void loadGLTextureString(GL10 gl, Context context, String res)
	{
		uploadNew(gl, BitmapFactory.decodeFile(res));
	}

	/**
	 * Returns false and leaves textures[0] as it was when the file cannot be opened or decoded.
	 */
	public boolean loadGLTextureBgAutoSet(GL10 gl, Context context, String res, int width, int height)
	{
		Bitmap bitmap;
		try (FileInputStream in = new FileInputStream(res)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			bitmap = null;
		}
		if( bitmap == null ){
			Log.d("Square", "background " + res + " can't be read");
			return false;
		}
		// Before the first surface change the size is unknown (0): the picture keeps its own size.
		if( width > 0 && height > 0 ){
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// createScaledBitmap can return the same bitmap when the size already matches. The
			// original is therefore recycled only when a new one was made, since recycling the
			// returned bitmap would break the upload.
			if( scaled != bitmap ) bitmap.recycle();
			bitmap = scaled;
		}
		uploadNew(gl, bitmap);
		return true;
	}

	private void uploadNew(GL10 gl, Bitmap bitmap)
	{
		// Deleting the old name first keeps each reload from adding a texture. glGenTextures then
		// writes a fresh name into slot 0, and the bitmap is recycled after texImage2D has copied
		// its pixels into GL.
		if( textures[0] != 0 ){
			gl.glDeleteTextures(1, textures, 0);
		}
		gl.glGenTextures(1, textures, 0);
		upload(gl, textures[0], bitmap);
		bitmap.recycle();
	}

	private void upload(GL10 gl, int texture, Bitmap bitmap)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// GL's default minifying filter needs mipmaps, and only level 0 is uploaded, so without
		// GL_LINEAR here the texture would be incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		Log.d("Square", "texture " + texture + " uploaded, " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/**
	 * The text is drawn at x 0 with its baseline at y = size, so size 40 puts the baseline 40 px
	 * down and the glyphs stay inside the bitmap.
	 */
	public void loadTextureText(GL10 gl, String text, int size)
	{
		// MyEngine.setText centres captions in 256 pixels of width.
		textBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		textCanvas = new Canvas(textBitmap);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(size);
		// Deep crimson reads on both light backgrounds.
		textPaint.setColor(Color.rgb(150, 0, 60));
		// Generates the name that setTextAt uploads into. The bitmap, canvas and paint above
		// persist for later setTextAt calls.
		gl.glGenTextures(1, textures, 0);
		setTextAt(gl, text, (short)0, 0, size);
	}

	/**
	 * Needs loadTextureText to have run first, since that creates the bitmap, canvas and paint; y
	 * is the baseline, and index picks a slot of textures, which has only slot 0.
	 */
	public void setTextAt(GL10 gl, String text, short index, int x, int y)
	{
		// The whole bitmap is cleared to transparent so the previous text doesn't show through the
		// new one.
		textBitmap.eraseColor(Color.TRANSPARENT);
		textCanvas.drawText(text, x, y, textPaint);
		upload(gl, textures[index], textBitmap);
	}
}
