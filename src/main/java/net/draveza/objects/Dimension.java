/*
 * Holds a width and height pair, built directly or from a JSON size object, and compared by value.
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Dimension
{
	private int width;
	private int height;
	
	public Dimension() { }
	
	public Dimension(int width, int height)
	{
		setWidth(width);
		setHeight(height);
	}
	
	public Dimension(JSONObject sizeAPiObject)
	{
		if(sizeAPiObject != null)
		{
			try
			{
				// A missing or non-integer width or height leaves that side at 0.
				setWidth(sizeAPiObject.getInt("width"));
			}
			catch(JSONException e) { }
			
			try
			{
				setHeight(sizeAPiObject.getInt("height"));
			}
			catch(JSONException e) { }
		}
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Matching sizes return true; anything else falls back to Object identity.
		if(o == null || !(o instanceof Dimension))
			return super.equals(o);
		else if(((Dimension) o).width == width && ((Dimension) o).height == height)
			return true;
		else
			return super.equals(o);
	}
	
	@Override
	public int hashCode()
	{
		// The sum makes 3x4 and 4x3 both hash to 7, while equals still tells them apart.
		return Integer.valueOf(height).hashCode()+Integer.valueOf(width).hashCode();
	}
}
