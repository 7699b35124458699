/*
 * Picks an ad size from a fixed list of supported dimensions so that it fits the screen measured
 * in density-independent units. The first match is cached in a static field, and later calls
 * return it without measuring again.
 */
package net.draveza.helper;

import com.alviro.sdk.AdSize;

import java.util.ArrayList;
import java.util.List;

import net.draveza.FFXStreetStyleApp;
import net.draveza.objects.Dimension;
import net.draveza.utils.Device;

public class AdHelper 
{
	/**
	 * Order matters: the first entry that fits becomes the baseline, and later entries replace it
	 * only when they are larger in both width and height.
	 */
	private static final List<Dimension> supportedDimensions;
	/**
	 * Set only when a supported dimension fits; the 480x800 fallback is never cached, so calls on
	 * such devices recompute every time.
	 */
	private static Dimension fittedDimension;
	
	static
	{
		// supported ad dimensions
		supportedDimensions = new ArrayList<Dimension>();
		supportedDimensions.add(new Dimension(540, 800));
		supportedDimensions.add(new Dimension(310, 460));
		supportedDimensions.add(new Dimension(363, 269));
		supportedDimensions.add(new Dimension(360, 533));
		supportedDimensions.add(new Dimension(350, 519));
		supportedDimensions.add(new Dimension(939, 696));
	}
	
	public static AdSize getAppropriateAdSize()
	{		
		// calculate dimensions only if not known yet
		if(fittedDimension == null)
		{
			float d = FFXStreetStyleApp.getInstance().getResources().getDisplayMetrics().density;
			
			Logger.log("test", "wh " + Device.getWidth() + ", " + Device.getHeight());
			Logger.log("test", "d " + d);
			
			// Pixel size divided by density gives dp, truncated by the int cast; for example,
			// 720x1280 px at density 2 gives 360x640.
			int width = (int) (Device.getWidth() / d);
			int height = (int) (Device.getHeight() / d);
			
			Logger.log("test", "s wh " + width + ", " + height);
			
			// iterate through supported dimensions
			for(int i=0;i<supportedDimensions.size();i++)
			{
				Dimension dimension = supportedDimensions.get(i);
				
				Logger.log("test", "compare width = " + width + " / " + dimension.getWidth());
				Logger.log("test", "compare height = " + height + " / " + dimension.getHeight());
				
				// take the first fitting dimension, then any larger one that still fits
				if(fittedDimension == null && dimension.getWidth() <= width && dimension.getHeight() <= height)
				{
					fittedDimension = dimension;
				}
				else if(fittedDimension != null && dimension.getWidth() > fittedDimension.getWidth() && dimension.getWidth() <= width && dimension.getHeight() > fittedDimension.getHeight() && dimension.getHeight() <= height)
				{
					fittedDimension = dimension;
				}
			}
			
			// a supported dimension fits the device
			if(fittedDimension != null)
			{
				Logger.log("test", "adSize(" + fittedDimension.getWidth() + "," + fittedDimension.getHeight() + ")");
				return new AdSize(fittedDimension.getWidth(), fittedDimension.getHeight());
			}
			// use default dimensions
			else
			{
				Logger.log("test", "AdSize default");
				// Used when no supported dimension fits, for example on a 300x400 dp screen.
				return new AdSize(480, 800);
			}
		}
		// return already known dimensions to prevent calculating ad dimensions again
		else
		{
			Logger.log("test", "AdSize known = " + fittedDimension.getWidth() + " , " + fittedDimension.getHeight());
			return new AdSize(fittedDimension.getWidth(), fittedDimension.getHeight());
		}
	}
}
