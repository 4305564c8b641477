/*
 * Interface a wheel view reads its item count, texts and maximum length from.
 */
package cn.fentelin.ufile.view.wheelview;

/**
 * Wheel adapter interface.
 */

public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);

	int getMaximumLength();
}
