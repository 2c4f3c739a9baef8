/*
 * Holds a named material made of three lighting colors, image URLs for 2D and 3D texturing and a
 * 3D scale, and turns it into an AWT Paint for 2D drawing. The constructor fills in derived
 * defaults. getPaint_xjal builds the Paint on first use and caches it in a transient field, so it
 * is rebuilt after deserialization. readResolve swaps a deserialized copy for the instance
 * registered under the same name in UtilitiesColor.texturesByName. equals and hashCode compare the
 * colors, the 2D, 3D and normals URLs and the scale, but not the name or the height map.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.EngineHelpers;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import javax.imageio.ImageIO;

public class Texture implements Serializable
{

	private static final long serialVersionUID = -590137493246379374L;



	private final String name;

	private final Color ambientColor;

	private final Color diffuseColor;

	private final Color specularColor;

	private final URL texture2D, texture3D, texture3DNormals, texture3DHeightMap;

	private final double texture3DScale;

	/**
	 * Cached result of getPaint_xjal; it is null until the first call and again after
	 * deserialization.
	 */
	private transient Paint paint;

	Texture(String name, Color ambientColor, Color diffuseColor, Color specularColor, URL texture2D,
	        URL texture3D, URL texture3DNormals, URL texture3DHeightMap, double texture3DScale)
	{
		this.name = name;
		this.ambientColor = ambientColor;
		this.diffuseColor = diffuseColor;
		this.specularColor = specularColor;
		// With no 2D image the 3D image is reused, so for texture2D null and texture3D u both
		// getTexture2D and getTexture3D return u, and getPaint_xjal tiles u.
		this.texture2D = texture2D != null ? texture2D : texture3D;
		this.texture3D = texture3D;
		this.texture3DNormals = texture3DNormals;
		this.texture3DHeightMap = texture3DHeightMap;
		// The scale only counts when a 3D image exists; otherwise it becomes NaN whatever was
		// passed.
		this.texture3DScale = texture3D != null ? texture3DScale : Double.NaN;
	}

	final String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		if (name != null)
			return name;
		// Unnamed textures fall back to Object's class-and-hash form.
		return super.toString();
	}

	public Color getAmbientColor()
	{
		return ambientColor;
	}

	public Color getDiffuseColor()
	{
		return diffuseColor;
	}

	public Color getSpecularColor()
	{
		return specularColor;
	}

	public URL getTexture2D()
	{
		return texture2D;
	}

	public URL getTexture3D()
	{
		return texture3D;
	}

	public URL getTexture3DNormals_xjal()
	{
		return texture3DNormals;
	}

	public URL getTexture3DHeightMap_xjal()
	{
		return texture3DHeightMap;
	}

	public double getTexture3DScale()
	{
		return texture3DScale;
	}

	/**
	 * Prefers the 2D image and otherwise the first non-null of diffuse, ambient and specular
	 * color, ending at UtilitiesColor.transparent, so the result is never null.
	 */
	public Paint getPaint_xjal()
	{
		if (paint == null)
		{
			if (texture2D != null)
			{
				try
				{
					BufferedImage img = ImageIO.read(texture2D);
					int width = img.getWidth(), height = img.getHeight();
					boolean transparent = img.getTransparency() != Transparency.OPAQUE;
					// Pixels are copied into a fresh image from EngineHelpers.createImage, keeping
					// the source's opaque or non-opaque flag.
					int[] pixels = new int[width * height];
					img.getRGB(0, 0, width, height, pixels, 0, width);
					img = EngineHelpers.createImage(width, height, transparent);
					img.setRGB(0, 0, width, height, pixels, 0, width);
					// The anchor rectangle has the image's own size, so it tiles at one image
					// pixel per unit, e.g. a 64x32 image repeats every 64 by 32.
					paint = new TexturePaint(img, new Rectangle2D.Float(0, 0, width, height));
				}
				catch (IOException e)
				{
					// The checked read failure is rethrown unchecked, with the URL formatted into
					// the message.
					throw new RuntimeException(String.format(Messages.CANNOT_READ_TEXTURE, texture2D), e);
				}
			}
			else
				paint = diffuseColor != null ? diffuseColor :
				        ambientColor != null ? ambientColor :
				        specularColor != null ? specularColor :
				        com.xj.anylogic.engine.presentation.UtilitiesColor.transparent;
		}
		return paint;
	}

	/**
	 * When a texture with this name is registered, deserialization yields that shared instance;
	 * unnamed or unregistered ones stay as read.
	 */
	protected Object readResolve()
	{
		Texture temp;
		if (name != null && (temp = UtilitiesColor.texturesByName.get(name)) != null)
			return temp;
		return this;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (ambientColor == null ? 0 : ambientColor.hashCode());
		result = prime * result + (diffuseColor == null ? 0 : diffuseColor.hashCode());
		result = prime * result + (specularColor == null ? 0 : specularColor.hashCode());
		result = prime * result + (texture2D == null ? 0 : texture2D.hashCode());
		result = prime * result + (texture3D == null ? 0 : texture3D.hashCode());
		result = prime * result + (texture3DNormals == null ? 0 : texture3DNormals.hashCode());
		long temp;
		temp = Double.doubleToLongBits(texture3DScale);
		// Folds the scale's 64 bits into 32 by XOR of the high and low halves.
		return prime * result + (int) (temp ^ (temp >>> 32));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Texture other = (Texture) obj;
		if (ambientColor == null)
		{
			if (other.ambientColor != null)
				return false;
		}
		else
			if (!ambientColor.equals(other.ambientColor))
				return false;
		if (diffuseColor == null)
		{
			if (other.diffuseColor != null)
				return false;
		}
		else
			if (!diffuseColor.equals(other.diffuseColor))
				return false;
		if (specularColor == null)
		{
			if (other.specularColor != null)
				return false;
		}
		else
			if (!specularColor.equals(other.specularColor))
				return false;
		if (texture2D == null)
		{
			if (other.texture2D != null)
				return false;
		}
		else
			if (!texture2D.equals(other.texture2D))
				return false;
		if (texture3D == null)
		{
			if (other.texture3D != null)
				return false;
		}
		else
			if (!texture3D.equals(other.texture3D))
				return false;
		if (texture3DNormals == null)
		{
			if (other.texture3DNormals != null)
				return false;
		}
		else
			if (!texture3DNormals.equals(other.texture3DNormals))
				return false;
		// Comparing raw bits lets two NaN scales, the value stored when there is no 3D image,
		// count as equal.
		if (Double.doubleToLongBits(texture3DScale) != Double.doubleToLongBits(other.texture3DScale))
			return false;
		return true;
	}

}
