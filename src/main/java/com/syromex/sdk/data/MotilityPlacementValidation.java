/*
 * Holds the result of checking a placement's size: the constructor stores the pixel width and
 * height and the two check flags. The density-independent width and height stay 0 until
 * setDensityDependendPixel is called with a screen density. toString prints all six values for
 * logging.
 */
package com.syromex.sdk.data;

public class MotilityPlacementValidation {
	
	private int pxWidth;
	private int pxHeight;
	private int dpWidth;
	private int dpHeight;
	private boolean toSmall;
	private boolean wrongRatio;
	
	public MotilityPlacementValidation(int width, int height, boolean isToSmall, boolean hasWrongDimensions) {
		this.pxWidth=width;
		this.pxHeight = height;
		this.toSmall = isToSmall;
		this.wrongRatio = hasWrongDimensions;
	}
	
	public int getPxWidth() {
		return pxWidth;
	}

	public int getPxHeight() {
		return pxHeight;
	}

	public int getDpWidth() {
		return dpWidth;
	}

	public int getDpHeight() {
		return dpHeight;
	}
	
	/**
	 * Divides each pixel size by density and adds 0.5 before the int cast, which rounds positive
	 * sizes to the nearest whole number; e.g. 301 px at density 1.5 gives 200.67 + 0.5, stored as
	 * 201. Calling it again overwrites both values.
	 */
	public void setDensityDependendPixel(float density) {
		this.dpWidth = (int) ((pxWidth / density) + 0.5f);
		this.dpHeight = (int) ((pxHeight / density) + 0.5f);
	}

	public boolean isToSmall() {
		return toSmall;
	}

	public boolean isWrongRatio() {
		return wrongRatio;
	}
	
	
	@Override
	public String toString() {
		return new StringBuilder("MotilityPlacementValidation [pxWidth=")
				.append(pxWidth)
				.append(", pxHeight=")
				.append(pxHeight)
				.append(", dpWidth=")
				.append(dpWidth)
				.append(", dpHeight=")
				.append(dpHeight)
				.append(", toSmall=")
				.append(toSmall)
				.append(", wrongRatio=")
				.append(wrongRatio)
				.append("]").toString();
	}
}
