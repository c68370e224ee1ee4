package melrobex.sbw2d.service;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Collection of some useful methods to perform intersection testing among lines, circles and rectangles.
 */
public final class Collision {
	
	/**
	 * Test the intersection between a point and another point.
	 * 
	 * @param point1X First point coordinate of abscissa.
	 * @param point1Y First point coordinate of ordinate.
	 * @param point2X Second point coordinate of abscissa.
	 * @param point2Y Second point coordinate of ordinate.
	 * @return True if the two points intersects with each other, false otherwise.
	 */
	public static boolean testPointToPoint(double point1X, double point1Y, double point2X, double point2Y) {
		if (point1X == point2X && point1Y == point2Y) {
			return true;
		}
		return false;
	}
	
	/**
	 * Test the intersection between a point and a rectangle.
	 * 
	 * @param pointX Coordinate of abscissa of the point that could be in the rectangle.
	 * @param pointY Coordinate of ordinate of the point that could be in the rectangle.
	 * @param rectWidth Width of the rectangle.
	 * @param rectHeight Height of the rectangle.
	 * @param rectRotation Rotation of the rectangle.
	 * @param rectCenterX The coordinate of abscissa of the rectangle.
	 * @param rectCenterY The coordinate of ordinate of the rectangle.
	 * @return True if the point falls inside the rectangle, false otherwise.
	 */
	public static boolean testPointToRectangle(double pointX, double pointY, double rectWidth, double rectHeight, double rectRotation, double rectCenterX, double rectCenterY) {
		return testRectangleToPoint(rectWidth, rectHeight, rectRotation, rectCenterX, rectCenterY, pointX, pointY);
	}
	
	/**
	 * Test the intersection between a point and a circle.
	 * 
	 * @param pointX Coordinate of abscissa of the point that could be in the circle.
	 * @param pointY Coordinate of ordinate of the point that could be in the circle.
	 * @param circleCenterX Coordinate of abscissa of the circle.
	 * @param circleCenterY Coordinate of ordinate of the circle.
	 * @param circleRadius Radius of the circle.
	 * @return True if the point falls inside the circle, false otherwise.
	 */
	public static boolean testPointToCircle(double pointX, double pointY, double circleCenterX, double circleCenterY, double circleRadius) {
		return testCircleToPoint(circleCenterX, circleCenterY, circleRadius, pointX, pointY);
	}
	
	/**
	 * Test the intersection between a line and another line.
	 * 
	 * @param lineA1X Coordinate of abscissa of one of the two points which define the first line.
	 * @param lineA1Y Coordinate of ordinate of one of the two points which define the first line.
	 * @param lineA2X Coordinate of abscissa of one of the two points which define the first line.
	 * @param lineA2Y Coordinate of ordinate of one of the two points which define the first line.
	 * @param lineB1X Coordinate of abscissa of one of the two points which define the second line.
	 * @param lineB1Y Coordinate of ordinate of one of the two points which define the second line.
	 * @param lineB2X Coordinate of abscissa of one of the two points which define the second line.
	 * @param lineB2Y Coordinate of ordinate of one of the two points which define the second line.
	 * @return True if the two lines intersects each other, false otherwise.
	 */
	public static boolean testSegmentToSegment(double lineA1X, double lineA1Y, double lineA2X, double lineA2Y, double lineB1X, double lineB1Y, double lineB2X, double lineB2Y) {
		double denominator = (lineB2Y - lineB1Y)*(lineA2X - lineA1X) - (lineB2X - lineB1X)*(lineA2Y - lineA1Y);
		if (denominator != 0) {
			// Where the two lines cross, as a fraction of the way along each segment
			double uA = ((lineB2X - lineB1X)*(lineA1Y - lineB1Y) - (lineB2Y - lineB1Y)*(lineA1X - lineB1X)) / denominator;
			double uB = ((lineA2X - lineA1X)*(lineA1Y - lineB1Y) - (lineA2Y - lineA1Y)*(lineA1X - lineB1X)) / denominator;
			if (uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Test the intersection between a line and a circle.
	 * 
	 * @param lineAX Coordinate of abscissa of one of the two points which define the line.
	 * @param lineAY Coordinate of ordinate of one of the two points which define the line.
	 * @param lineBX Coordinate of abscissa of one of the two points which define the line.
	 * @param lineBY Coordinate of ordinate of one of the two points which define the line.
	 * @param circleCenterX Coordinate of abscissa of the circle.
	 * @param circleCenterY Coordinate of ordinate of the circle.
	 * @param circleRadius Radius of the circle.
	 * @return True if the line and the circle intersect each other, false otherwise.
	 */
	public static boolean testSegmentToCircle(double lineAX, double lineAY, double lineBX, double lineBY, double circleCenterX, double circleCenterY, double circleRadius) {
		return testCircleToSegment(circleCenterX, circleCenterY, circleRadius, lineAX, lineAY, lineBX, lineBY);
	}
	
	/**
	 * Test the intersection between a rectangle and a point.
	 * 
	 * @param rectWidth Width of the rectangle.
	 * @param rectHeight Height of the rectangle.
	 * @param rectRotation Rotation of the rectangle.
	 * @param rectCenterX The coordinate of abscissa of the rectangle.
	 * @param rectCenterY The coordinate of ordinate of the rectangle.
	 * @param pointX Coordinate of abscissa of the point that could be in the rectangle.
	 * @param pointY Coordinate of ordinate of the point that could be in the rectangle.
	 * @return True if the point falls inside the rectangle, false otherwise.
	 */
	public static boolean testRectangleToPoint(double rectWidth, double rectHeight, double rectRotation, double rectCenterX, double rectCenterY, double pointX, double pointY) {
		if (rectRotation == 0) {
			if (Math.abs(rectCenterX - pointX) < rectWidth / 2 &&
				Math.abs(rectCenterY - pointY) < rectHeight / 2) {
				return true;
			}
		}
		else {
			double tx = Math.cos(rectRotation) * pointX - Math.sin(rectRotation) * pointY;
			double ty = Math.cos(rectRotation) * pointY + Math.sin(rectRotation) * pointX;
			double cx = Math.cos(rectRotation) * rectCenterX - Math.sin(rectRotation) * rectCenterY;
			double cy = Math.cos(rectRotation) * rectCenterY + Math.sin(rectRotation) * rectCenterX;
			if (Math.abs(cx - tx) < rectWidth / 2 &&
				Math.abs(cy - ty) < rectHeight / 2) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Test the intersection between a rectangle and another rectangle.
	 * 
	 * @param rect1Width Width of the first rectangle.
	 * @param rect1Height Height of the first rectangle.
	 * @param rect1Rotation Rotation of the first rectangle.
	 * @param rect1CenterX The coordinate of abscissa of the first rectangle.
	 * @param rect1CenterY The coordinate of ordinate of the first rectangle.
	 * @param rect2Width Width of the second rectangle.
	 * @param rect2Height Height of the second rectangle.
	 * @param rect2Rotation Rotation of the second rectangle.
	 * @param rect2CenterX The coordinate of abscissa of the second rectangle.
	 * @param rect2CenterY The coordinate of ordinate of the second rectangle.
	 * @return True if the two rectangles intersect each other, false otherwise.
	 */
	public static boolean testRectangleToRectangle(double rect1Width, double rect1Height, double rect1Rotation, double rect1CenterX, double rect1CenterY, double rect2Width, double rect2Height, double rect2Rotation, double rect2CenterX, double rect2CenterY) {
		AffineTransform af = new AffineTransform();
		af.rotate(rect1Rotation, rect1CenterX, rect1CenterY);
		AffineTransform bf = new AffineTransform();
		bf.rotate(rect2Rotation, rect2CenterX, rect2CenterY);
		Rectangle2D.Double rect1 = new Rectangle2D.Double(-rect1Width / 2 + rect1CenterX, -rect1Height / 2 + rect1CenterY, rect1Width, rect1Height);
		Rectangle2D.Double rect2 = new Rectangle2D.Double(-rect2Width / 2 + rect2CenterX, -rect2Height / 2 + rect2CenterY, rect2Width, rect2Height);
		Area rab = new Area(rect1);
		Area rbb = new Area(rect2);
		Area ra = rab.createTransformedArea(af);
		Area rb = rbb.createTransformedArea(bf);
		ra.intersect(rb);
		return !ra.isEmpty();
	}
	
	/**
	 * Test the intersection between a rectangle and a circle.
	 * 
	 * @param rectWidth Width of the rectangle.
	 * @param rectHeight Height of the rectangle.
	 * @param rectRotation Rotation of the rectangle.
	 * @param rectCenterX The coordinate of abscissa of the rectangle.
	 * @param rectCenterY The coordinate of ordinate of the rectangle.
	 * @param circleCenterX Coordinate of abscissa of the circle.
	 * @param circleCenterY Coordinate of ordinate of the circle.
	 * @param circleRadius Radius of the circle.
	 * @return True if the rectangle and the circle intersect each other, false otherwise.
	 */
	public static boolean testRectangleToCircle(double rectWidth, double rectHeight, double rectRotation, double rectCenterX, double rectCenterY, double circleCenterX, double circleCenterY, double circleRadius) {
		// 1. Point in rectangle check
		double tx;
		double ty;
		double cx;
		double cy;
		if (rectRotation == 0) {
			tx = circleCenterX;
			ty = circleCenterY;
			cx = rectCenterX;
			cy = rectCenterY;
		}
		else {
			tx = Math.cos(rectRotation) * circleCenterX - Math.sin(rectRotation) * circleCenterY;
			ty = Math.cos(rectRotation) * circleCenterY + Math.sin(rectRotation) * circleCenterX;
			cx = Math.cos(rectRotation) * rectCenterX - Math.sin(rectRotation) * rectCenterY;
			cy = Math.cos(rectRotation) * rectCenterY + Math.sin(rectRotation) * rectCenterX;
		}
		if (testRectangleToPoint(rectWidth, rectHeight, rectRotation, rectCenterX, rectCenterY, circleCenterX, circleCenterY)) {
			return true;
		}
		// 2. Rectangle as four segments
		if (testCircleToSegment(tx, ty, circleRadius, cx - rectWidth / 2, cy + rectHeight / 2, cx + rectWidth / 2, cy + rectHeight / 2)) {
			return true;
		}
		if (testCircleToSegment(tx, ty, circleRadius, cx + rectWidth / 2, cy + rectHeight / 2, cx + rectWidth / 2, cy - rectHeight / 2)) {
			return true;
		}
		if (testCircleToSegment(tx, ty, circleRadius, cx + rectWidth / 2, cy - rectHeight / 2, cx - rectWidth / 2, cy - rectHeight / 2)) {
			return true;
		}
		if (testCircleToSegment(tx, ty, circleRadius, cx - rectWidth / 2, cy - rectHeight / 2, cx - rectWidth / 2, cy + rectHeight / 2)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Test the intersection between a circle and a point.
	 * 
	 * @param circleCenterX Coordinate of abscissa of the circle.
	 * @param circleCenterY Coordinate of ordinate of the circle.
	 * @param circleRadius Radius of the circle.
	 * @param pointX Coordinate of abscissa of the point that could be in the circle.
	 * @param pointY Coordinate of ordinate of the point that could be in the circle.
	 * @return True if the point falls inside the circle, false otherwise.
	 */
	public static boolean testCircleToPoint(double circleCenterX, double circleCenterY, double circleRadius, double pointX, double pointY) {
		if ((circleCenterX - pointX) * (circleCenterX - pointX) + (circleCenterY - pointY) * (circleCenterY - pointY) < circleRadius * circleRadius) {
			return true;
		}
		return false;
	}
	
	/**
	 * Test the intersection between a circle and a line.
	 * 
	 * @param circleCenterX Coordinate of abscissa of the circle.
	 * @param circleCenterY Coordinate of ordinate of the circle.
	 * @param circleRadius Radius of the circle.
	 * @param lineAX Coordinate of abscissa of one of the two points which define the line.
	 * @param lineAY Coordinate of ordinate of one of the two points which define the line.
	 * @param lineBX Coordinate of abscissa of one of the two points which define the line.
	 * @param lineBY Coordinate of ordinate of one of the two points which define the line.
	 * @return True if the line and the circle intersect each other, false otherwise.
	 */
	public static boolean testCircleToSegment(double circleCenterX, double circleCenterY, double circleRadius, double lineAX, double lineAY, double lineBX, double lineBY) {
		double lineSizeSquare = (lineAX - lineBX) * (lineAX - lineBX) + (lineAY - lineBY) * (lineAY - lineBY);
		if (lineSizeSquare == 0) {
			return testCircleToPoint(circleCenterX, circleCenterY, circleRadius, lineAX, lineAY);
		}
		double u = ((circleCenterX - lineAX) * (lineBX - lineAX) + (circleCenterY - lineAY) * (lineBY - lineAY)) / lineSizeSquare;
		if (u < 0) {
			if ((circleCenterX - lineAX) * (circleCenterX - lineAX) + (circleCenterY - lineAY) * (circleCenterY - lineAY) < circleRadius * circleRadius) {
				return true;
			}
			else {
				return false;
			}
		}
		if (u > 1) {
			if ((circleCenterX - lineBX) * (circleCenterX - lineBX) + (circleCenterY - lineBY) * (circleCenterY - lineBY) < circleRadius * circleRadius) {
				return true;
			}
			else {
				return false;
			}
		}
		double ix = lineAX + u * (lineBX - lineAX);
		double iy = lineAY + u * (lineBY - lineAY);
		if ((circleCenterX - ix) * (circleCenterX - ix) + (circleCenterY - iy) * (circleCenterY - iy) < circleRadius * circleRadius) {
			return true;
		}
		return false;
	}
	
	/**
	 * Test the intersection between a circle and a rectangle.
	 * 
	 * @param circleCenterX Coordinate of abscissa of the circle.
	 * @param circleCenterY Coordinate of ordinate of the circle.
	 * @param circleRadius Radius of the circle.
	 * @param rectWidth Width of the rectangle.
	 * @param rectHeight Height of the rectangle.
	 * @param rectRotation Rotation of the rectangle.
	 * @param rectCenterX The coordinate of abscissa of the rectangle.
	 * @param rectCenterY The coordinate of ordinate of the rectangle.
	 * @return True if the circle and the rectangle intersect each other, false otherwise.
	 */
	public static boolean testCircleToRectangle(double circleCenterX, double circleCenterY, double circleRadius, double rectWidth, double rectHeight, double rectRotation, double rectCenterX, double rectCenterY) {
		return testRectangleToCircle(rectWidth, rectHeight, rectRotation, rectCenterX, rectCenterY, circleCenterX, circleCenterY, circleRadius);
	}
	
	/**
	 * Test the intersection between a circle and a circle.
	 * 
	 * @param circle1CenterX Coordinate of abscissa of the first circle.
	 * @param circle1CenterY Coordinate of ordinate of the first circle.
	 * @param circle1Radius Radius of the first circle.
	 * @param circle2CenterX Coordinate of abscissa of the second circle.
	 * @param circle2CenterY Coordinate of ordinate of the second circle.
	 * @param circle2Radius Radius of the second circle.
	 * @return True if the two circles intersect each other, false otherwise.
	 */
	public static boolean testCircleToCircle(double circle1CenterX, double circle1CenterY, double circle1Radius, double circle2CenterX, double circle2CenterY, double circle2Radius) {
		if (Math.pow(circle1CenterX - circle2CenterX, 2) + Math.pow(circle1CenterY - circle2CenterY, 2) < Math.pow(circle1Radius + circle2Radius, 2)) {
			return true;
		}
		return false;
	}
	
}
