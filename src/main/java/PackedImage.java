/*
 * Turns packed image resources into Images held in a static cache keyed by name. A pack holds a
 * count, the image names, one header block shared by every image, a width, height and IHDR CRC per
 * image, then one length-prefixed data block per image; each image is rebuilt by writing a PNG
 * signature, an IHDR chunk, the shared block, its own block and an IEND chunk. loadPack decodes
 * every image of all.pck into a new cache, and getFrame wraps a cached image with its size and a
 * drawRegion transform. loadImageFromPack decodes one image without caching it, and
 * loadPaletteFrames splices a .pal chunk into a .dat PNG and adds the result to the cache.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Builds PNG images from packed image data and caches them */

public final class PackedImage
{
/**
 * Shared by every method; loadPack replaces the whole table, dropping earlier entries such as
 * palette frames.
 */
private static Hashtable cache = new Hashtable();
private int transform;
public final int width;
public final int height;
private String name;

private PackedImage(String n, int w, int h, int i) { name = n; width = w; height = h; transform = i; }



/**
 * The image is looked up by name on every draw, so after loadPack it draws the new image of that
 * name; if the image is missing, the resulting exception is swallowed.
 */
public final void draw(int x, int y, Graphics g)
{
if (cache != null)
	{
	// transform is the drawRegion transform: 0 draws as stored and 2 mirrors.
	try { g.drawRegion((Image) cache.get(name), 0, 0, width, height, transform, x, y, 20); }
	catch (Exception e) {}
	}
}

public static void loadPack()
{
cache = new Hashtable();

/* Get data that's shared between all images */

DataInputStream dataInput = MainMidlet.openResource("all.pck");
try
	{
	// The header holds the name list, then the shared block with its short length, then width,
	// height and CRC for each image.
	short numImages = dataInput.readShort();
	String[] imageName = new String[numImages];
	for (int i = 0; i < numImages; i++) imageName[i] = dataInput.readUTF();
	byte[] headerData = new byte[dataInput.readShort()];
	dataInput.readFully(headerData);
	short[] imageWidth = new short[numImages];
	short[] imageHeight = new short[numImages];
	int[] ihdrCrc = new int[numImages];
	for (int i = 0; i < numImages; i++)
		{
		imageWidth[i] = dataInput.readShort();
		imageHeight[i] = dataInput.readShort();
		ihdrCrc[i] = dataInput.readInt();
		}

	/* Get data for each image and create a PNG file in memory */

	for (int i = 0; i < numImages; i++)
		{
		// Each image's data block follows in name order, prefixed by its short length.
		byte[] imageData = new byte[dataInput.readShort()];
		dataInput.readFully(imageData);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(out);
		// Width and height are written as 4-byte ints, completing the 13-byte IHDR data with the
		// fixed bytes after them.
		dataOutput.writeInt(0x89504e47); dataOutput.writeInt(0x0d0a1a0a);	// PNG signature
		dataOutput.writeInt(0x0000000d); dataOutput.writeInt(0x49484452);	// ihdr
		dataOutput.writeInt(imageWidth[i]); dataOutput.writeInt(imageHeight[i]);
		dataOutput.writeInt(0x08030000);
		dataOutput.writeByte(0x00);
		dataOutput.writeInt(ihdrCrc[i]);

		/* Write palette data to PNG */
		dataOutput.write(headerData);

		/* Write pixel data to PNG */
		dataOutput.write(imageData);
		dataOutput.writeInt(0x00000000); dataOutput.writeInt(0x49454e44);	// iend
		dataOutput.writeInt(0xae426082);

		/* Clean up and create the Image */
		dataOutput.close();
		byte[] pngData = out.toByteArray();
		out.close();
		Image image = Image.createImage(pngData, 0, pngData.length);
		// If a name appears twice, the later image replaces the earlier one; after an error,
		// images built so far stay cached.
		cache.put(imageName[i], image);
		}
	dataInput.close();
	} catch (Exception e) { try { dataInput.close(); } catch (Exception e2) {} }

/* Clean up */

System.gc();
}

public static PackedImage getFrame(String n)
{
if (cache == null) return null;

/* Fall back to the unmirrored image, drawn with a mirror transform for "_mr" names */

Image image = (Image) cache.get(n);
int transform = 0;
if (image == null)
	{
	// The last three characters of any missing name longer than three are stripped, but only a
	// "_mr" suffix sets transform 2. For example, "ship_mr" finds "ship" and draws it mirrored.
	if (n.length() > 3)
		{
		if (n.endsWith("_mr")) transform = 2;
		n = n.substring(0, n.length() - 3);
		image = (Image) cache.get(n);
		}
	}
// The frame stores the name that was actually found, so draw looks up that image.
if (image != null) return new PackedImage(n, image.getWidth(), image.getHeight(), transform);
else return null;
}

/**
 * Returns null if the name is absent or anything fails; the image is not cached.
 */
public static Image loadImageFromPack(String n, String pack)
{
try
	{
	int i, j = -1;
	DataInputStream dataInput = MainMidlet.openResource(pack + ".pck");
	short numImages = dataInput.readShort();
	String[] imageName = new String[numImages];
	for (i = 0; i < numImages; i++)
		{
		imageName[i] = dataInput.readUTF();
		if (imageName[i].equals(n)) j = i;
		}
	if (j == -1) { dataInput.close(); return null; }
	byte[] headerData = new byte[dataInput.readShort()];
	dataInput.readFully(headerData);
	short[] imageWidth = new short[numImages];
	short[] imageHeight = new short[numImages];
	int[] ihdrCrc = new int[numImages];
	for (i = 0; i < numImages; i++)
		{
		imageWidth[i] = dataInput.readShort();
		imageHeight[i] = dataInput.readShort();
		ihdrCrc[i] = dataInput.readInt();
		}
	// The data blocks before the wanted one are skipped using their length prefixes.
	for (i = 0; i < j; i++) dataInput.skip(dataInput.readShort());
	byte[] imageData = new byte[dataInput.readShort()];
	dataInput.readFully(imageData);
	dataInput.close();

	/* Build the PNG file in memory */

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	DataOutputStream dataOutput = new DataOutputStream(out);
	dataOutput.writeInt(0x89504e47); dataOutput.writeInt(0x0d0a1a0a);
	dataOutput.writeInt(0x0000000d); dataOutput.writeInt(0x49484452);
	dataOutput.writeInt(imageWidth[j]); dataOutput.writeInt(imageHeight[j]);
	dataOutput.writeInt(0x08030000);
	dataOutput.writeByte(0x00);
	dataOutput.writeInt(ihdrCrc[j]);
	dataOutput.write(headerData);
	dataOutput.write(imageData);
	dataOutput.writeInt(0x00000000); dataOutput.writeInt(0x49454e44);
	dataOutput.writeInt(0xae426082);
	dataOutput.close();
	byte[] pngData = out.toByteArray();
	out.close();
	return Image.createImage(pngData, 0, pngData.length);
	}
catch (Exception e) { return null; }
}

/**
 * Tries a .png file first and falls back to a .jpg of the same name; returns null if neither
 * loads.
 */
public static Image loadPngOrJpg(String n)
{
Image image = null;
try { image = Image.createImage("/" + n + ".png"); }
catch (Exception e)
	{
	try { image = Image.createImage("/" + n + ".jpg"); }
	catch (Exception e2) {}
	}
return image;
}

/**
 * Flipped frames load their own "_mr" .dat file, so getFrame then finds the "_mr" key directly and
 * draws with transform 0.
 */
public static PackedImage loadPaletteFrames(String n, String pal, boolean flip)
{
String curName = "S_" + n + "_" + pal;
Image image = (Image) cache.get(flip == true ? curName + "_mr" : curName);
if (image == null)
	{
	DataInputStream dataInput = null;
	try
		{
		int datSize, chunkLength; byte[] paletteData;
		dataInput = MainMidlet.openResource(pal + ".pal");
		// The first int in the .pal file is the chunk's data length; adding 12 covers the chunk's
		// length, type and CRC fields, and the file is reopened to read the whole chunk.
		int paletteDataSize = dataInput.readInt() + 12;
		dataInput.close();
		dataInput = MainMidlet.openResource(pal + ".pal");
		datSize = 0;
		paletteData = new byte[paletteDataSize];
		dataInput.readFully(paletteData);
		dataInput.close();
		dataInput = MainMidlet.openResource((flip == true ? n + "_mr" : n) + ".dat");
		// After skipping the 8-byte signature, each chunk adds its length plus 12 until a read
		// fails at the end of the stream, so datSize is the size of the .dat file.
		dataInput.skip(8);
		datSize += 8;
		while (true)
			{
			try
				{
				chunkLength = dataInput.readInt();
				datSize += chunkLength + 12;
				dataInput.skip(chunkLength + 8);
				} catch (Exception e1) { break; }
			}
		byte[] png = new byte[datSize + paletteDataSize];
		dataInput.close();
		dataInput = MainMidlet.openResource((flip == true ? n + "_mr" : n) + ".dat");
		// The first 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk; the palette
		// chunk is placed right after them, followed by the rest of the .dat data.
		dataInput.read(png, 0, 33);
		System.arraycopy(paletteData, 0, png, 33, paletteDataSize);
		dataInput.readFully(png, 33 + paletteDataSize, datSize + paletteDataSize - paletteDataSize - 33);
		dataInput.close();
		cache.put(flip == true ? curName + "_mr" : curName, Image.createImage(png, 0, png.length));
		} catch (Exception e) { try { dataInput.close(); } catch (Exception e2) {} }
	}
return getFrame(flip == true ? curName + "_mr" : curName);
}
}
