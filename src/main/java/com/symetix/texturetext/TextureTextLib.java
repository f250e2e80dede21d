/*
 * Builds bitmap font atlases for native text rendering and caches them on external storage.
 * addFont copies a font asset into the shared fonts folder once. loadTexture then parses a name of
 * the form font_size and either renders every requested character into a square power-of-two PNG
 * plus a binary region file, or reads those two cached files back. Both paths end by handing the
 * atlas path, cell metrics and per-character regions to the native addToTTextHolder. The region
 * file is written with writeInt and writeFloat and read with the matching readInt and readFloat,
 * all big-endian.
 */
package com.symetix.texturetext;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

public class TextureTextLib {
	/**
	 * Code of the space character, rendered after the requested characters without its own region
	 * entry.
	 */
	public static final int CHAR_NONE = 32;
	public static final int FONT_SIZE_MIN = 6; // Minimum char cell size in pixels.
	public static final int FONT_SIZE_MAX = 180; // Maximum char cell size in pixels.
	/**
	 * Fonts folder relative to the external storage root; addFont writes into it and loadTexture
	 * picks typefaces from it.
	 */
	public static final String fontsPath = "/SymeTix/fonts/";
	static {
		// Loads the native library that provides addToTTextHolder; it runs once, when the class is
		// first used.
		System.loadLibrary("texturetext");
	}

	/**
	 * Copies a font asset to the fonts folder as the lowercased fontName plus the asset's
	 * extension, so Arial with roboto.ttf becomes arial.ttf. Nothing is copied if any file there
	 * already begins with that name and a dot, and an asset name without a dot throws
	 * IllegalArgumentException.
	 */
	public static void addFont(AssetManager assets, String assetName, String fontName) throws IOException {
		final String fontFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +  fontsPath;
    	File ff = new File(fontFolder);
    	ff.mkdirs();
    	File existing_files[] = ff.listFiles();
    	final String fn = fontName.toLowerCase();
		System.out.println("Try copy font from assets");
		for (int i=0; i<existing_files.length; i++) {
			if (existing_files[i].getName().startsWith(fn + "."))
				return;
		}	
		System.out.println("Copy font from assets");
    	final int li = assetName.lastIndexOf(".");
		if (li > -1) {
	        final String ext = assetName.substring(li);
	        InputStream is = assets.open(assetName);
	        new File(fontFolder).mkdirs();
	        File font_f = new File(fontFolder + fn + ext);
	        if (!font_f.exists())
	        	font_f.createNewFile();
	        OutputStream os = new FileOutputStream(font_f);
	        // The finally block closes both streams even if the copy fails, and the exception
	        // still reaches the caller.
	        try {
	        	IOUtils.copy(is, os);
	        } finally {
	        	os.close();
	        	is.close();
	        }
		} else {
			throw new IllegalArgumentException("assetName should have extention");
		}
	}
	
    /**
	 * Parse font name to retrieve actual font name and size. Font name parameter must have the following format:
	 * font_size Where font is a font name and size is a font size on one-hundredth of the font unit (e.g. 1500 = 15 font size)
	 * @param chars characters to render
	 * @param fontName font name
     * @param tHolderPointer native pointer to the texture text holder
     * @param originalFolder cache folder relative to the external storage
	 * @return boolean indicating whether rendering was successful
	 */
	public static boolean loadTexture(final int[] chars, final String fontName, long tHolderPointer, String originalFolder) {
        FileOutputStream out = null;
        InputStream is = null;
        
		try {
	    	// Because isRetina is a constant true, scale is always 2, so glyphs are rendered at
	    	// twice the parsed size.
	    	float scale = 1;
	    	final boolean isRetina = true;
	    	if(isRetina)
	    		scale = 2;
	        String cacheFolder = originalFolder;
	    	if(!cacheFolder.endsWith("/"))
	    		cacheFolder += "/";
    		new File(Environment.getExternalStorageDirectory().getAbsolutePath() + cacheFolder).mkdirs();
	    	
	    	final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + cacheFolder + fontName + ".png";
			final String rgnPath = Environment.getExternalStorageDirectory().getAbsolutePath() + cacheFolder + fontName + ".rgn";

			final int fontPadX = 2;
			final int fontPadY = 2;

        	// Name and size are split at the last underscore, so Arial_1500 yields font arial and
        	// size 15. A name without an underscore returns false, and a non-numeric size throws
        	// into the outer catch, which also returns false.
        	final int li = fontName.lastIndexOf("_");
        	if(li > -1) {
            final String fn = fontName.substring(0, li).toLowerCase();
            final int size = Integer.parseInt(fontName.substring(li+1))/100;
            
    		// The atlas is rebuilt unless both the PNG and the region file already exist in the
    		// cache folder.
    		if(!new File(rgnPath).exists() || !new File(filePath).exists()) {
            	
            	final String fontFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +  fontsPath;
            	File ff = new File(fontFolder);
            	ff.mkdirs();
            	File existing_files[] = ff.listFiles();
            	
            	String the_font;
            	// Falls back to arial.ttf in the fonts folder; when several files match the name,
            	// the last one listed wins.
            	the_font = "arial.ttf";
        		for (int i=0; i<existing_files.length; i++)
        			if(existing_files[i].getName().startsWith(fn + "."))	
        				the_font = existing_files[i].getName();
            	
        		Typeface tf = Typeface.createFromFile(Environment.getExternalStorageDirectory().getAbsolutePath() +  fontsPath + the_font);

            	final Paint paint = new Paint();
		        paint.setAntiAlias(true);
		        paint.setTextSize(size*scale);
		        paint.setColor(Color.WHITE);
		        paint.setTypeface(tf);
		        paint.setAntiAlias(true);
		        paint.setSubpixelText(true);
		        final Paint.FontMetrics fm = paint.getFontMetrics();
		        // The cell height spans the top to the bottom of the font metrics, rounded up, and
		        // the descent is kept for placing the baseline later.
		        float fontHeight = (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
				final float fontDescent = (float)Math.ceil(Math.abs(fm.descent));
				// One extra slot holds the space width, so the widest-glyph measure also covers
				// the space.
				final float[] charWidths = new float[chars.length+1];
				final char[] charBuf = new char[2];
				float charWidthMax = 0;
				final float[] widths = new float[2];
				int cnt = 0;
				for (int i = 0; i < chars.length; i++) {
					charBuf[0] = (char) chars[i];
					paint.getTextWidths(charBuf, 0, 1, widths);
					charWidths[cnt] = widths[0];
					if (widths[0] > charWidthMax)
						charWidthMax = widths[0];
					cnt++;
				}

				// Add space to char list.
				charBuf[0] = (char) CHAR_NONE;
				paint.getTextWidths(charBuf, 0, 1, widths);
				charWidths[cnt]  = widths[0];
				if (widths[0] > charWidthMax)
					charWidthMax = widths[0];

				
				cnt++;
				int maxCharHeight = (int)fontHeight;
				int maxCharWidth  = (int)charWidthMax;

				// Set requested char cell width and height.
				final int requestedCharCellWidth = maxCharWidth + 2 * fontPadX;
				// Every cell has the same size: the widest glyph and the full font height, plus 2
				// pixels of padding on each side.
				final int requestedCharCellHeight = maxCharHeight + 2 * fontPadY;

				final int charCellWidth = requestedCharCellWidth;
				final int charCellHeight = requestedCharCellHeight;
				final int maxCellSize = (requestedCharCellWidth > requestedCharCellHeight ? requestedCharCellWidth : requestedCharCellHeight);
				
				// Fonts whose cell falls outside 6 to 180 pixels are rejected before any bitmap is
				// made.
				if (maxCellSize < FONT_SIZE_MIN || maxCellSize > FONT_SIZE_MAX) 
					return false;
				// Picks the square side from ceil(sqrt(count)) times the cell size, so every row
				// fits. For example, 100 chars with cell 38 give 380, so the texture is 512.
				int HW = (int)Math.ceil(Math.sqrt(chars.length)) * maxCellSize;
				// The texture side is the smallest power of two from 32 to 2048 that covers HW;
				// larger HW values are still clamped to 2048.
				int texWidth;
				if (HW <= 32) {
					texWidth = 32;
				} else if ( HW <= 64) {
					texWidth = 64;
				} else 	if (HW <= 128) {
					texWidth = 128;
				} else 	if (HW <= 256) {
					texWidth = 256;
				} else 	if (HW <= 512) {
					texWidth = 512;
				} else 	if (HW <= 1024) {
					texWidth = 1024;
				} else {
					texWidth = 2048;
				}
				System.out.println("TEXTURE SIZE: " + texWidth );
				// RGB_565 has no alpha channel, so erasing to transparent leaves a black
				// background under the white glyphs.
				final Bitmap bitmap = Bitmap.createBitmap(texWidth, texWidth, Bitmap.Config.RGB_565);
				final Canvas canvas = new Canvas(bitmap);
				bitmap.eraseColor(Color.TRANSPARENT);
				
				// Create char regions.
				CharRegion[] regions = new CharRegion[chars.length];

				float x = fontPadX;
				// The baseline sits the descent plus padding above the cell's bottom edge, so
				// descenders stay inside the cell.
				float y = charCellHeight - 1 - fontDescent - fontPadY;
				int xx = fontPadX, yy = fontPadY;
				// x and y are the drawing baseline, while xx and yy track the cell's top-left
				// corner, which is what the region records; both advance together by one cell.
				for (int i = 0; i < chars.length; i++) {
					charBuf[0] = (char) chars[i];
					canvas.drawText(charBuf, 0, 1, x, y, paint);
					// The region width is the glyph's own advance plus padding on both sides, not
					// the full cell width.
					regions[i] = new CharRegion(xx, yy, charWidths[i] + 2 * fontPadX);
					x += charCellWidth;
					xx += charCellWidth;
					// Wraps to the next row when another cell would cross the right edge.
					if ((x + charCellWidth - fontPadX) > texWidth) {
						x = fontPadX;
						y += charCellHeight;
						xx = fontPadX;
						yy += charCellHeight;
					}
				}
				// Draw the space char.
				charBuf[0] = (char) CHAR_NONE;
				// The space is drawn at the position after the last glyph.
				canvas.drawText(charBuf, 0, 1, x, y, paint);
				
				boolean result = false;
            	try {
            		out = new FileOutputStream(filePath);
            		// Any exception while writing or closing the PNG returns false, and the region
            		// file is then not written.
            		result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            		bitmap.recycle();
            	} catch (Exception e) {
            		e.printStackTrace();
            		return false;
            	}
            	finally {
            	   try {
            	       if (out != null) {
            	           out.flush();
            	           out.close();
            	       }
            	   } catch (IOException e) {
            		   e.printStackTrace();
            		   return false;
            	   }
            	}
                    if(result) {
                        out = null;
                        try {
                            // The region file is big-endian. A 20-byte header holds the font
                            // height as a float, then cell width, cell height, texture width and
                            // character count as ints. Each character follows as 16 bytes: its
                            // code, x, y and region width.
                            out = new FileOutputStream(rgnPath);
                            writeFloat(fontHeight, out);
                            writeInt(charCellWidth, out);
                            writeInt(charCellHeight, out);
                            writeInt(texWidth, out);
                            writeInt(regions.length, out);
                            for (int i = 0; i < regions.length; i++) {
                                writeInt(chars[i], out);
                                writeInt(regions[i].x, out);
                                writeInt(regions[i].y, out);
                                writeFloat(regions[i].width, out);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        finally {
                            try {
                                if (out != null) {
                                    out.flush();
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                		// The native holder is registered under the parsed lowercase name and
                		// size, with the freshly written PNG path.
                		addToTTextHolder(tHolderPointer, fn, size, filePath, fontHeight, charCellWidth, charCellHeight, texWidth, chars, regions);
                		System.out.println("Successfully saved to: " + filePath);
                        return true;
                    }
                    else {
                    	return false;
                    }
            } else {
	            	try {
	                    is = new FileInputStream(rgnPath);
						final float charHeight = readFloat(is);
	                    final int charCellWidth = readInt(is);
	                    final int charCellHeight = readInt(is);
	                    final int texWidth = readInt(is);
	                    final int charCount = readInt(is);
	                    // Subtracting the 20 header bytes leaves the bytes available for records.
	                    // The count check uses long arithmetic so a huge count cannot overflow; 95
	                    // characters need 95 × 16 = 1520 bytes.
	                    final long regionBytes = new File(rgnPath).length() - 20;
	                    // The ranges mirror what rendering can produce, so a corrupt file is
	                    // rejected with an IOException that ends in a false result.
	                    if (charCellWidth < 1 || charCellWidth > FONT_SIZE_MAX
	                            || charCellHeight < 1 || charCellHeight > FONT_SIZE_MAX
	                            || texWidth < 32 || texWidth > 2048
	                            || charCount < 0 || (long) charCount * 16 > regionBytes)
	                        throw new IOException("Invalid region file: " + rgnPath);

	                    final int[] charCodes = new int [charCount];
	                    final CharRegion[] regions = new CharRegion[charCount];
	                    // Each record is read in the order it was written: code, x, y, width.
	                    for (int i = 0; i < charCount; i++) {
	                        charCodes[i] = readInt(is);
	                        regions[i] = new CharRegion(readInt(is), readInt(is), readFloat(is));
	                    }
	        		// The cached PNG path is passed along without the image being read here.
	        		addToTTextHolder(tHolderPointer, fn, size, filePath, charHeight, charCellWidth, charCellHeight, texWidth, charCodes, regions);
	        System.out.println("Read from cache");
	        		return true;
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	return false;
	            } finally {
		            // The region stream is closed on every path; a close failure is only logged.
		            if (is != null) {
		                try {
		                    is.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
	            }
	     }
	    }
        	else {
        		return false;
        	}
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Assembles four bytes high byte first, undoing writeInt.
	 */
	public static final int readInt(InputStream reader) throws IOException {
        byte[] int4 = new byte[4];
        reader.read(int4);
        return (int4[0] & 0xff) << 24
        | (int4[1] & 0xff) << 16
        | (int4[2] & 0xff) << 8
        | int4[3] & 0xff;
	}
	/**
	 * ByteBuffer reads big-endian by default, matching writeFloat.
	 */
	public static final float readFloat(InputStream reader) throws IOException {
        byte[] float4 = new byte[4];
        reader.read(float4);
        return ByteBuffer.wrap(float4).getFloat();
	}
	/**
	 * Emits the int as four bytes, most significant first.
	 */
	public static final void writeInt(int num, OutputStream os) throws IOException {
	    byte[] scratch = new byte[4];
	    scratch[0] = (byte)(num >> 24);
	    scratch[1] = (byte)(num >> 16);
	    scratch[2] = (byte)(num >> 8);
	    scratch[3] = (byte)(num >> 0);
	    os.write(scratch);
	}

	/**
	 * Writes the IEEE 754 bits of the float big-endian, the layout readFloat expects.
	 */
	public static final void writeFloat(float num, OutputStream os) throws IOException {
	    byte[] scratch = ByteBuffer.allocate(4).putFloat(num).array();
	    os.write(scratch);
	}

    /**
     * Receives the atlas path, cell metrics and two parallel arrays of character codes and
     * regions; both callers ignore the returned long.
     */
    public static native long addToTTextHolder(long tHolderPointer, String fontName, int size, String filePath, float fontHeight, int charCellWidth, int charCellHeight, int texWidth, int charCodes[], CharRegion regions[]);
}
