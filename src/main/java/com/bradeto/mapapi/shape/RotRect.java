/*
 * Holds a rectangle fixed at construction by its centre, width, height and rotation angle, and
 * only reads these back through getters.
 */
package com.bradeto.mapapi.shape;

/**
 * A rectangle given by its centre, size and rotation in radians.
 */
public class RotRect
{
	private final float centerX;
	private final float centerY;
	private final float width;
	private final float height;
	/**
	 * In radians, unlike the degrees that MapViewRegion uses.
	 */
	private final double angleRad;

	public RotRect(float centerX, float centerY, float width, float height, double angleRad)
	{
		this.centerX = centerX;
		this.centerY = centerY;
		this.width = width;
		this.height = height;
		this.angleRad = angleRad;
	}

	public float getCenterX() { return centerX; }

	public float getCenterY() { return centerY; }

	public float getWidth() { return width; }

	public float getHeight() { return height; }

	public double getAngleRad() { return angleRad; }
}
