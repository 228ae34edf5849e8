/*
 * Callback interface that receives a new integer index through its single method.
 */
package app.brabedor.widgets;

public interface IndexChangeListener
{
	void onIndexChanged(int index);
}
